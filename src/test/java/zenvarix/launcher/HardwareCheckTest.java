package zenvarix.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static zenvarix.launcher.Harness.*;

import java.awt.Window;
import java.io.File;

import org.junit.Test;

import zenvarix.util.Util;

/** The hardware check as the launcher starts. */
public class HardwareCheckTest {

    @Test
    public void reportIsWrittenShownSavedAndSent() throws Exception {
        freshInstall();
        Launcher launcher = start();
        Window report = window("Hardware Report");
        String detailed = read(new File(PROFILE, "hardware-report.html"));
        assertTrue(detailed.contains("Moviestorm may run slowly and the visual quality may be poor."));
        assertTrue(detailed.contains("Graphics device stand-in"));
        assertTrue(read(new File(PROFILE, "hardware-report-summary.html")).contains("automatically selected the best settings"));
        assertEquals("false", Util.getMoviestormProperty("cgShaders"));
        assertEquals("partial", launcher.graphicsInfo.verdictClass);
        waitFor("the report sent", () -> server().getHardwareReports().toString().contains("partial: Graphics device stand-in"));

        click(button(report, "Show detailed report"));
        waitFor("the detailed report", () -> find(report, javax.swing.JScrollPane.class, null).isShowing());
        click(button(report, "OK"));
        waitFor("the report closed", () -> !report.isShowing());

        waitFor("the hardware button", () -> button(launcher.getContentPane(), "Hardware report").isEnabled());
        click(button(launcher.getContentPane(), "Hardware report"));
        waitFor("the report again", () -> report.isShowing());
        assertFalse(find(report, javax.swing.JScrollPane.class, null).isShowing());
    }
}
