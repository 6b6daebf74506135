package zenvarix.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static zenvarix.launcher.Harness.*;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import javax.swing.JButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.tools.ToolProvider;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import zenvarix.util.FileUtil;

/** The Workshop (-modshop) and Moviestorm started from lib/, and the services for the game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartMoviestormTest {
    static Launcher launcher;

    @BeforeClass
    public static void startAsAPublisher() throws Exception {
        freshInstall();
        write(new File("boot/status.properties"), "CORE=INSTALLED\n");
        new File("lib").mkdirs();
        FileUtil.copyFile(new File("../moviestorm.jar"), new File("lib/moviestorm.jar"), true);
        write(new File("AddOn/Extra/.AddOn"), "");
        new File("AddOn/Extra/lib").mkdirs();
        write(new File("extra/Extra.java"), "package extra; public class Extra {}");
        ToolProvider.getSystemJavaCompiler().run(null, null, null, "extra/Extra.java");
        serve("addons/Extra.jar", "extra/Extra.class", Files.readAllBytes(new File("extra/Extra.class").toPath()));
        new File(SERVED, "addons/Extra.jar").renameTo(new File("AddOn/Extra/lib/extra.jar"));
        serve("addons/Pack9.addon", "pack9.txt", "pack9");
        write(new File(PROFILE, ".licenses/pat.publisher"), "publisher"); // fetched on an earlier start
        member("pat", 1);
        launcher = start("-modshop");
        login("pat", "pw");
    }

    static String arguments(String title) throws Exception {
        Window game = window(title);
        return find(game, javax.swing.JLabel.class, null).getText().replaceAll(".*arguments: ", "");
    }

    @Test
    public void a_minusModshopStartsTheWorkshopForAPublisher() throws Exception {
        assertEquals("[-modders_workshop]", arguments("Moviestorm Modder's Workshop"));
    }

    @Test
    public void b_startRunsMoviestormFromLibWithTheAddOnJars() throws Exception {
        launcher.releaseMutex(); // the Workshop has ended
        final JButton start = find(launcher.getContentPane(), JButton.class, b -> String.valueOf(b.getIcon()).contains("Start_Button"));
        waitFor("Start enabled", () -> start.isEnabled());
        click(start);
        assertEquals("[]", arguments("Moviestorm"));
        final ClassLoader[] game = new ClassLoader[1];
        SwingUtilities.invokeAndWait(() -> game[0] = Thread.currentThread().getContextClassLoader());
        assertNotNull(game[0].loadClass("extra.Extra"));
        assertEquals(new File("lib/moviestorm.jar").getCanonicalFile(),
                new File(game[0].loadClass("mscope.Machinimascope").getProtectionDomain().getCodeSource().getLocation().toURI()).getCanonicalFile());
    }

    @Test
    public void c_theGameRestartsAndQueuesDownloadsThroughTheLauncher() throws Exception {
        Window game = window("Moviestorm");
        for (String action : new String[] { "Restart Moviestorm", "Restart Workshop", "Restart launcher" }) {
            click(button(game, action));
        }
        final File restarts = new File("restarts.txt");
        waitFor("three restarts", () -> restarts.exists() && Files.readAllLines(restarts.toPath()).size() == 3);
        assertEquals(new HashSet<String>(Arrays.asList("-restart -moviestorm", "-restart -modshop", "-restart")),
                new HashSet<String>(Files.readAllLines(restarts.toPath())));

        final JTextField addOn = find(game, JTextField.class, null);
        SwingUtilities.invokeAndWait(() -> addOn.setText("Pack9"));
        click(button(game, "Download add-on:"));
        waitFor("Pack9 downloaded", () -> launcher.getStatus("Pack9") == Launcher.Status.DOWNLOADED);
        window("Moviestorm Downloads");
    }
}
