package zenvarix.launcher;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static zenvarix.launcher.Harness.*;

import java.io.File;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import zenvarix.Platform;

/** A site licence from boot/user.xmls and boot/.licenses, or a site account; and the message of the day on a later start. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SiteLicenceTest {

    @Test
    public void a_aSiteAccountThatTheServerDoesNotKnowIsRefused() throws Exception {
        freshInstall("siteInstall=yes", "siteName=anyschool", "siteKey=guess");
        write(new File("boot/status.properties"), "CORE=INSTALLED\n");
        final Launcher launcher = start();
        answer("Failed to login", "OK");
        waitFor("the exit", () -> exits.contains(0));
        launcher.executor.submit(() -> { }).get();
        assertFalse(find(launcher.getContentPane(), javax.swing.JButton.class, b -> String.valueOf(b.getIcon()).contains("Start_Button")).isEnabled());
        launcher.dispose();
        Launcher.instance = null;
    }

    @Test
    public void b_theSiteLoginIsTakenAndTheNewsOfTheDayShown() throws Exception {
        freshInstall("siteInstall=yes");
        write(new File("boot/status.properties"), "CORE=INSTALLED\n");
        write(new File(SERVED, "motd/motd-sub.html"), "<html><body><h1>News for members</h1></body></html>");
        Platform.saveUser(member("school", 10));
        new File(PROFILE, ".cache/user.xmls").renameTo(new File("boot/user.xmls"));
        write(new File("boot/.licenses/school-Studio-Pack1.lic"), "licence");

        final Launcher launcher = start();
        waitFor("the site login", () -> label(launcher, "Site licence: school") != null);
        assertTrue(new File(PROFILE, ".licenses/school-Studio-Pack1.lic").exists());
        waitFor("Log in and Get More Content hidden", () -> !button(launcher.getContentPane(), "Log in").isVisible()
                && !find(launcher.getContentPane(), javax.swing.JButton.class, b -> b.getText().contains("Get More")).isVisible());
        waitFor("Start enabled", () -> launcher.getStatus("CORE") == Launcher.Status.INSTALLED
                && button(launcher.getContentPane(), "Getting ready...") == null);

        waitFor("the message of the day", () -> launcher.infoPane.getDocument() != null
                && launcher.infoPane.getDocument().getDocumentElement().getTextContent().contains("News for members"));
    }
}
