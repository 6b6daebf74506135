package zenvarix.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static zenvarix.launcher.Harness.*;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;

import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

import zenvarix.AddOn;
import zenvarix.Platform;
import zenvarix.util.Util;

/** Start-up, quitting and dragging, settings and log. */
public class StartupTest {
    static Launcher launcher;
    static ByteArrayOutputStream stderr = new ByteArrayOutputStream();

    @BeforeClass
    public static void startAfterACrash() throws Exception {
        freshInstall("http.proxyHost=proxy.invalid", "http.proxyPort=3128", "https.proxyHost=proxy.invalid", "https.proxyPort=3128");
        Platform.saveUser(server().setMembership("dave", false, false, 0, null));
        new File(PROFILE, ".cache/user.xmls").renameTo(new File("boot/user.xmls"));
        write(new File(PROFILE, ".cache/launcher.lock"), "");
        final PrintStream err = System.err;
        System.setErr(new PrintStream(new OutputStream() {
            public void write(int b) {
                stderr.write(b);
                err.write(b);
            }
        }, true));
        trapExit();
        new Thread(() -> Launcher.main(new String[0])).start();
        answer("Moviestorm crashed?", "OK");
        launcher = awaitLauncher();
    }

    @Test
    public void startsAfterTheCrashPromptWithTheSettingsApplied() throws Exception {
        assertEquals(read(new File("boot/user.xmls")), read(new File(PROFILE, ".cache/user.xmls")));
        assertEquals("proxy.invalid", System.getProperty("http.proxyHost"));
        assertEquals("3128", System.getProperty("https.proxyPort"));
        assertTrue(read(new File(PROFILE, "boot.log")).contains("Moviestorm launcher starting"));
        assertTrue(stderr.toString().contains("Moviestorm launcher starting"));
        assertTrue(read(new File(PROFILE, ".cache/launcher.lock")).contains(String.valueOf(1900 + new java.util.Date().getYear())));
    }

    @Test
    public void startupMovesGoOverTheInstallFolderThenTheLauncherRestarts() throws Exception {
        write(new File("AddOn/Pack/kept.txt"), "kept");
        write(new File("AddOn/Pack/changed.txt"), "old");
        write(new File("boot/move/AddOn/Pack/changed.txt"), "new");
        write(new File("boot/move/top.txt"), "top");
        Thread mover = new Thread(() -> Launcher.doStartupMoves());
        mover.start();
        answer("Please restart Moviestorm!", "OK");
        mover.join(10000);
        assertEquals("kept", read(new File("AddOn/Pack/kept.txt")));
        assertEquals("new", read(new File("AddOn/Pack/changed.txt")));
        assertEquals("top", read(new File("top.txt")));
        assertEquals(0, new File("boot/move").list().length);
        waitFor("the restart", () -> new File("restarts.txt").exists());
        assertEquals("-restart", read(new File("restarts.txt")).trim());
    }

    @Test
    public void settingsAreMergedIntoTheProfile() throws Exception {
        assertEquals("false", Util.getMoviestormProperty("cgShaders"));
        Util.setMoviestormProperty("resolution", "800x600");
        AddOn.getAddOn("Pack").setEnabled(false);
        assertEquals("800x600", Util.getMoviestormProperty("resolution"));
        assertEquals("false", Util.getMoviestormProperty("addon.ZenvaRix.Pack.enabled"));
        assertEquals("false", Util.getMoviestormProperty("useHardwareSkinning"));
    }

    @Test
    public void theBannerDragsTheWindowAndQuitQuits() throws Exception {
        final Point before = launcher.getLocation();
        SwingUtilities.invokeAndWait(() -> {
            java.awt.Component banner = launcher.getContentPane().getComponent(0);
            banner.dispatchEvent(new MouseEvent(banner, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 100, 100, 1, false, MouseEvent.BUTTON1));
            banner.dispatchEvent(new MouseEvent(banner, MouseEvent.MOUSE_DRAGGED, 0, 0, 35, 25, 130, 120, 1, false, MouseEvent.BUTTON1));
            banner.dispatchEvent(new MouseEvent(banner, MouseEvent.MOUSE_RELEASED, 0, 0, 35, 25, 130, 120, 1, false, MouseEvent.BUTTON1));
        });
        assertEquals(new Point(before.x + 30, before.y + 20), launcher.getLocation());

        assertTrue(button(launcher.getContentPane(), "Hardware report").isShowing());
        exits.clear();
        click(button(launcher.getContentPane(), "Quit"));
        waitFor("quit", () -> exits.contains(0));
    }
}
