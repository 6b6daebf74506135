package zenvarix.hardware;

/** <p>A central repository of hardware information.</p>
 * The registry holds information about the system. It provides various
 * static methods for retrieving information, for example getSystemInfo()
 * and getGraphicsInfo(). These methods provide access to further
 * methods for getting the detailed information required by diagnostics.
 * 
 */

public final class Registry
{
    private static SystemInfo sysInfo;
    private static GraphicsInfo gfxInfo;
     
    public static final SystemInfo getSystemInfo()
    {
        return sysInfo;
    }
    public static final GraphicsInfo getGraphicsInfo()
    {
        return gfxInfo;
    }
    /**
     * Runs once, at class load. SystemInfo is acquired at once, but GraphicsInfo is only
     * constructed, so its fields stay unset until acquire is called on it.
     */
    private static void initialise()
    {
        sysInfo = new SystemInfo();
        sysInfo.acquire();
        gfxInfo = new GraphicsInfo();
    }
    static
    {
        // fire up and initialise.
        initialise();   
    }

    // Don't allow instances.
    private Registry()
    {

    }
}
