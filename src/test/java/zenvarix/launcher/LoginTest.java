package zenvarix.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static zenvarix.launcher.Harness.*;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

import zenvarix.Platform;

/** Log in and out through the launcher's login dialog; with update=no no update is looked for. */
public class LoginTest {
    static Launcher launcher;

    @BeforeClass
    public static void startLauncher() throws Exception {
        freshInstall("update=no");
        write(new File(SERVED, "patches/patch-info.xml"),
                "<vector><patch><component>CORE</component><revision>9</revision><length>1</length></patch></vector>");
        launcher = start();
    }

    @Test
    public void logInRefusesEmptyFieldsUnknownNamesAndNonMembersThenLetsAMemberInAndOut() throws Exception {
        LoginPanel panel = login("", "");
        assertTrue(window("Please log in to use Moviestorm").isShowing());
        assertTrue(label(panel, "Please enter your user name and password.").isShowing());

        login("nobody", "pw");
        waitFor("an unknown name refused", () -> label(panel, "Login failed: please check your user name and password.") != null);

        server().setMembership("bob", false, false, 0, null);
        login("bob", "pw");
        waitFor("no active membership", () -> label(launcher, "You have no active membership! Please renew.") != null);
        assertNull(Platform.getUser());
        assertFalse(Platform.getCacheFile("user.xmls").exists());

        member("carol", 1);
        click(button(launcher.getContentPane(), "Log out"));
        login("carol", "secret");
        waitFor("carol logged in", () -> label(launcher, "Logged in as carol") != null);
        assertEquals("carol", Platform.getUser().getName());
        assertTrue(Platform.getCacheFile("user.xmls").exists());

        click(button(launcher.getContentPane(), "Log out"));
        waitFor("logged out", () -> Platform.getUser() == null && !Platform.getCacheFile("user.xmls").exists());
        assertTrue(label(launcher, "Please log in - you must be registered to use Moviestorm").isShowing());
    }

    @Test
    public void updateNoLooksForNoUpdate() throws Exception {
        launcher.executor.submit(() -> { }).get(); // the update check queued at start is done
        assertFalse(button(launcher.getContentPane(), "Update").isVisible());
        assertNull(launcher.updates);
        assertNull(launcher.patchInfoPane.getDocument());
    }
}
