package zenvarix.patcher;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

import zenvarix.launcher.Harness;
import zenvarix.util.FileUtil;

/** Which patches apply: CORE always, an add-on's only where it is installed, newer than the revision it has. */
public class PatchRulesTest {

    @Test
    public void onlyNewerPatchesOfInstalledPartsApply() throws Exception {
        FileUtil.deleteDir(new File("patches"));
        FileUtil.deleteDir(new File("AddOn"));
        new File("patches").mkdirs();
        PatchStatus.save(new Vector<PatchStatus>(Arrays.asList(new PatchStatus("CORE", 3), new PatchStatus("CORE", 2))));
        Harness.write(new File("AddOn/Pack/version.xml"), "<patch><component>Pack</component><revision>2</revision></patch>");
        new File("AddOn/Plain").mkdirs();
        PatchStatus.clear();

        Vector<PatchInfo> available = new Vector<PatchInfo>();
        for (Object[] p : new Object[][] { { "CORE", 3 }, { "CORE", 4 }, { "Pack", 2 }, { "Pack", 3 }, { "Plain", 1 }, { "Missing", 1 } }) {
            available.add(new PatchInfo((String) p[0], (Integer) p[1], 1));
        }
        assertEquals(Arrays.asList(new PatchInfo("CORE", 4, 1), new PatchInfo("Pack", 3, 1), new PatchInfo("Plain", 1, 1)),
                PatchUtil.getApplicablePatches(available));
        assertEquals(3, PatchStatus.getPatchStatuses().get("CORE").getRevision());
    }
}
