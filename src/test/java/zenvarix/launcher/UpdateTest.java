package zenvarix.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static zenvarix.launcher.Harness.*;

import java.io.File;
import java.net.URL;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JProgressBar;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import zenvarix.patcher.PatchInfo;
import zenvarix.patcher.PatchStatus;
import zenvarix.patcher.PatchTask;
import zenvarix.patcher.PatchUtil;

/** Updates: a CORE patch found, its release notes shown, downloaded, checked and applied. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UpdateTest {
    static Launcher launcher;

    @BeforeClass
    public static void startWithAPatchServed() throws Exception {
        freshInstall();
        write(new File("boot/status.properties"), "CORE=INSTALLED\n");
        write(new File("lib/replaced.txt"), "old");
        write(new File("old.txt"), "to be removed");
        new File("patches").mkdirs();
        File patch = serve("patches/patch-CORE-5.jar", "added.txt", "added", "lib/replaced.txt", "new", "DELETIONS", "old.txt\n");
        write(new File(SERVED, "patches/release-notes-CORE-5.html"), "<h2>Better lighting</h2>");
        write(new File(SERVED, "patches/patch-info.xml"), "<vector><patch><component>CORE</component><revision>5</revision><length>"
                + patch.length() + "</length></patch></vector>");
        launcher = start();
    }

    @Test
    public void a_anUpdateIsShownDownloadedAndApplied() throws Exception {
        waitFor("the Update button", () -> button(launcher.getContentPane(), "Update").isEnabled());
        assertTrue(launcher.patchInfoPane.getDocument().getDocumentElement().getTextContent().contains("Better lighting"));
        click(button(launcher.getContentPane(), "Update"));
        waitFor("the update applied", () -> !button(launcher.getContentPane(), "Update").isVisible());
        assertEquals("added", read(new File("added.txt")));
        assertEquals("new", read(new File("lib/replaced.txt")));
        assertTrue(read(new File("patches/status.xml")).contains("<revision>5</revision>"));
        File log = new File("patches").listFiles((dir, name) -> name.startsWith("PATCH-LOG"))[0];
        assertTrue(read(log).contains("Removing old.txt"));

        PatchStatus.clear();
        assertEquals(0, PatchUtil.getApplicablePatches(launcher.availablePatches.get()).size());
    }

    @Test
    public void b_aPatchWhoseDownloadFailedIsNotApplied() throws Exception {
        PatchInfo patch = new PatchInfo("CORE", 6, 10);
        Download failed = new Download("Update CORE 6", new File("download"), new URL(url + "patches/patch-CORE-6.jar"), true);
        new Thread(new PatchTask(new Vector<PatchInfo>(Arrays.asList(patch)), new Vector<Download>(Arrays.asList(failed)),
                new JProgressBar(), new JLabel())).start();
        answer("Updates Failed", "OK");
        waitFor("the launcher to quit", () -> exits.contains(0));
        assertEquals(Launcher.Status.ERROR, launcher.getStatus("Update CORE 6"));
        assertTrue(read(new File("patches/status.xml")).contains("<revision>5</revision>"));
    }
}
