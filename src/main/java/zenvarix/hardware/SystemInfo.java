package zenvarix.hardware;

import java.io.File;
import java.util.Properties;
import java.util.Vector;

/** Gather information about the system.
 * The SystemInfo gathers general hardware information. It provides
 * information about memory, processors, the operating system and volumes.
 */
public class SystemInfo implements Info
{
    /** You can't create a SystemInfo like this. */
    SystemInfo()
    {
        
    }
    /** Gets the hardware information.
     */
    public void acquire()
    {
        Runtime runtime = Runtime.getRuntime();
        // Heap size at the moment of acquire. The runtime may grow it later.
        systemMemory = runtime.totalMemory();
        numProcessors = runtime.availableProcessors();

        Properties sysProperties = System.getProperties();
        osName = sysProperties.getProperty("os.name");
        locale = sysProperties.getProperty("user.country");
        javaVersion = sysProperties.getProperty("java.vm.version");
        // Not every JVM sets this property. The empty default makes cpuType "Unknown".
        String cpuInfo = sysProperties.getProperty("sun.cpu.isalist", "").toLowerCase();
        osArch = sysProperties.getProperty("os.arch");
        if (cpuInfo.contains("pentium"))
        {
            cpuType = "Intel Pentium";
        }
        else if (cpuInfo.contains("amd"))
        {
            cpuType = "AMD";
        }
        else
        {
            cpuType = "Unknown";
        }
        // There is no space before the parenthesis, for example "Unknown(amd64)".
        cpuType += "(" + osArch + ")";

        volumeInfo = new Vector<VolumeInfo>();
        // Only writable roots are recorded.
        File[] roots = File.listRoots();
        for (File root : roots)
        {
            if (root.canWrite())
            {
                // Each volume is acquired as it is recorded.
                VolumeInfo driveInfo = new VolumeInfo(root.getPath());
                driveInfo.acquire();
                volumeInfo.add(driveInfo);
            }
        }
    }

    public String report()
    {
        StringBuilder report = new StringBuilder();
        report.append("<h3>System Info</h3>");
        report.append("<table border='0'>");
        // For example, 4 processors on amd64 gives "4x amd64", while one processor shows only the
        // architecture.
        report.append("<tr><td> Processor: </td><td> " + (numProcessors > 1 ? numProcessors + "x " : "") + osArch +"</td></tr>");
        report.append("<tr><td> Operating System: </td><td> " + osName +"</td></tr>");
        report.append("<tr><td> Java Version: </td><td> " + javaVersion +"</td></tr>");
        report.append("<tr><td> Locale: </td><td> " + locale +"</td></tr>");
        report.append("</table>");
        return report.toString();
    }
    /** The amount of system memory available to Java.
     * This is based on the total memory allocated to the Java runtime. It is not
     * the total physical memory in the machine.
     * @return The total memory available to the Java system in bytes.
     */
    public long getSystemMemory()
    {
        return systemMemory;
    }
    /** The number of processors available to Java.
     * This might not represent all the processors in the machine.
     */
    public int getNumProcessors()
    {
        return numProcessors;
    }
    /** Information on all volumes. */
    public Vector<VolumeInfo> getVolumeInfo()
    {
        // Returns the internal vector, which is null before acquire.
        return volumeInfo;
    }
    public String getOsName()
    {
        return osName;
    }
    public String getLocale()
    {
        return locale;
    }
    public String getJavaVersion()
    {
        return javaVersion;
    }
    public String getCpuType()
    {
        return cpuType;
    }
    private long systemMemory;
    private int numProcessors;
    private String osName;
    private String locale;
    private String javaVersion;
    private String osArch;
    private String cpuType;
    private Vector<VolumeInfo> volumeInfo;
}
