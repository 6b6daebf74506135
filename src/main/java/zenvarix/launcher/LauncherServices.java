/*
 * Callbacks for restarting the launcher or its programs, and queueing a component download.
 */
package zenvarix.launcher;

public interface LauncherServices
{
    void restartModshop();

    void restartMoviestorm();

    void queueDownload(String component);

    void restartLauncher();
}
