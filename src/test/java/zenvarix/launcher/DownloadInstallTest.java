package zenvarix.launcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static zenvarix.launcher.Harness.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Executors;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** Required packs downloaded, checked and installed; and the welcome slide on the first start. */
public class DownloadInstallTest {
    static Launcher launcher;

    @BeforeClass
    public static void firstStart() throws Exception {
        freshInstall("requiredAddOns=CORE, Extra");
        serve("Moviestorm-core.jar", "lib/", null, "lib/core.txt", "core", "patches/", null);
        serve("addons/Extra.addon", ".AddOn", "", "extra.txt", "extra");
        launcher = start();
    }

    @Test
    public void theWelcomeSlideShowsOnTheFirstStart() throws Exception {
        waitFor("the welcome slide", () -> launcher.infoPane.getDocument() != null
                && launcher.infoPane.getDocument().getDocumentElement().getTextContent().contains("Welcome to Moviestorm!"));
    }

    @Test
    public void requiredPacksAreDownloadedVerifiedAndInstalled() throws Exception {
        waitFor("CORE and Extra installed", () -> launcher.getStatus("CORE") == Launcher.Status.INSTALLED
                && launcher.getStatus("Extra") == Launcher.Status.INSTALLED);
        assertEquals("core", read(new File("lib/core.txt")));
        assertTrue(new File("patches").isDirectory());
        assertEquals("extra", read(new File("AddOn/Extra/extra.txt")));
        assertTrue(read(new File("boot/status.properties")).contains("CORE=INSTALLED"));
        List<String> titles = new ArrayList<String>();
        for (Object download : launcher.downloadQueue.toArray()) {
            titles.add(((Download) download).getTitle());
        }
        assertTrue(titles.containsAll(Arrays.asList("CORE", "Extra")));
        click(button(launcher.getContentPane(), "Downloads"));
        window("Moviestorm Downloads");
    }

    @Test
    public void aPackFailingItsMd5CheckEndsInErrorAndIsNotInstalled() throws Exception {
        serve("addons/Broken.addon", "broken.txt", "broken");
        write(new File(SERVED, "addons/Broken.addon.md5"), "0123456789abcdef0123456789abcdef *Broken.addon\n");
        launcher.queueDownloadAndInstall("Broken");
        waitFor("the error", () -> launcher.getStatus("Broken") == Launcher.Status.ERROR);
        Thread.sleep(500);
        assertFalse(new File("AddOn/Broken/broken.txt").exists());
        assertFalse(new File("download/Broken.addon").exists());
        assertFalse(new File("download/Broken.addon.part").exists());
    }

    @Test
    public void aPackIsUnpackedOnlyInsideItsOwnFolder() throws Exception {
        serve("addons/Outside.addon", ".AddOn", "", "../outside.txt", "outside");
        launcher.queueDownloadAndInstall("Outside");
        waitFor("the install tried", () -> launcher.installsCompleted.contains("Outside"));
        assertFalse(new File("AddOn/outside.txt").exists());
        assertEquals(Launcher.Status.DOWNLOADED, launcher.getStatus("Outside"));
    }

    @Test
    public void aPartialDownloadIsResumed() throws Exception {
        byte[] content = new byte[300000];
        new Random(7).nextBytes(content);
        Files.write(new File(SERVED, "big.bin").toPath(), content);
        write(new File(SERVED, "big.bin.md5"), md5(content) + " *big.bin\n");
        File folder = new File("resume");
        folder.mkdirs();
        FileOutputStream part = new FileOutputStream(new File(folder, "big.bin.part"));
        part.write(content, 0, 120000);
        part.close();

        Download download = new Download("big", folder, new URL(url + "big.bin"), true);
        download.checkIncomplete();
        assertEquals(120000, download.getDownloaded());
        download.run();
        assertEquals(Download.Status.COMPLETE, download.getStatus());
        assertArrayEquals(content, Files.readAllBytes(new File(folder, "big.bin").toPath()));
        assertFalse(Arrays.asList(folder.list()).contains("big.bin.part"));

        // a server that ignores the Range sends the whole file again, slowly enough to pause and resume
        HttpServer plain = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        plain.createContext("/", x -> {
            x.sendResponseHeaders(200, content.length);
            try (OutputStream body = x.getResponseBody()) {
                for (int n = 0; n < content.length; n += 30000) {
                    body.write(content, n, Math.min(30000, content.length - n));
                    body.flush();
                    Thread.sleep(100);
                }
            } catch (InterruptedException e) {
            }
        });
        plain.setExecutor(Executors.newCachedThreadPool());
        plain.start();
        String plainUrl = "http://127.0.0.1:" + plain.getAddress().getPort() + "/";
        try {
            part = new FileOutputStream(new File(folder, "whole.bin.part"));
            part.write(content, 0, 120000);
            part.close();
            Download whole = new Download("whole", folder, new URL(plainUrl + "whole.bin"), false);
            whole.checkIncomplete();
            whole.run();
            assertEquals(Download.Status.COMPLETE, whole.getStatus());
            assertArrayEquals(content, Files.readAllBytes(new File(folder, "whole.bin").toPath()));

            Download slow = new Download("slow", folder, new URL(plainUrl + "slow.bin"), false);
            slow.start();
            waitFor("the first bytes", () -> slow.getDownloaded() > 0);
            slow.pause();
            slow.resume();
            waitFor("the download", () -> new File(folder, "slow.bin").exists());
            assertArrayEquals(content, Files.readAllBytes(new File(folder, "slow.bin").toPath()));
        } finally {
            plain.stop(0);
        }
    }
}
