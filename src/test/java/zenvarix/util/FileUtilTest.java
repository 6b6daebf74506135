package zenvarix.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.util.jar.JarInputStream;

import org.junit.Test;

import zenvarix.launcher.Harness;

/** The file rules that installs, patches and startup moves rest on. */
public class FileUtilTest {

    @Test
    public void writeFileLeavesTheArchiveOpenForItsNextEntry() throws Exception {
        File jar = Harness.serve("files.jar", "a.txt", "first", "b.txt", "second");
        JarInputStream in = new JarInputStream(new FileInputStream(jar));
        File dir = new File("unpacked");
        dir.mkdirs();
        for (int n = 0; n < 2; n++) {
            FileUtil.writeFile(new File(dir, in.getNextEntry().getName()), in);
        }
        in.close();
        assertEquals("first", Harness.read(new File(dir, "a.txt")));
        assertEquals("second", Harness.read(new File(dir, "b.txt")));
    }

    @Test
    public void copyingAFolderWithoutOverwriteKeepsWhatIsThere() throws Exception {
        FileUtil.deleteDir(new File("to"));
        Harness.write(new File("from/sub/new.txt"), "new");
        Harness.write(new File("from/same.txt"), "from");
        Harness.write(new File("to/same.txt"), "to");
        FileUtil.copyDirectoryContent(new File("from"), new File("to"), false);
        assertEquals("to", Harness.read(new File("to/same.txt")));
        assertEquals("new", Harness.read(new File("to/sub/new.txt")));
    }
}
