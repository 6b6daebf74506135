/*
 * Holds one mounted volume's root path, set by the package-private constructor that SystemInfo
 * uses for each writable root, together with capacity and free-space values.
 */
package zenvarix.hardware;

import java.io.File;

/** Contains information about a mounted volume.
 */
public class VolumeInfo implements Info
{
    /** Creates a new instance of VolumeInfo */
    public VolumeInfo()
    {
    }
    VolumeInfo(String volumeName)
    {
        this.volumeName = volumeName;
    }
    public void acquire()
    {
        new File(volumeName);
    }
    public String getVolumeName()
    {
        return volumeName;
    }
    public long getCapacity()
    {
        return capacity;
    }
    public long getFreeSpace()
    {
        return freeSpace;
    }
    private String volumeName;
    private long capacity;
    private long freeSpace;
}
