package zenvarix.launcher;

import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.Permission;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

import downloadserver.DownloadServer;
import uk.co.moviestorm.msdb.domain.user.User;
import uk.co.moviestorm.msdb.services.user.UserService;
import uk.co.moviestorm.msdb.services.user.UserServiceFactory;
import zenvarix.util.FileUtil;

/**
 * Test helpers: a fresh install folder in the working folder (target/test-run), the download server stand-in
 * over its served/ folder, and ways to reach and use the launcher's windows.
 */
public final class Harness {
    public static final File REPO = new File("../..").getAbsoluteFile();
    public static final File PROFILE = new File(System.getenv("MOVIESTORM_PROFILE"));
    public static final File SERVED = new File("served");
    public static final List<Integer> exits = new CopyOnWriteArrayList<Integer>();
    public static Server server;
    public static String url;

    /** Wipes the working folder, copies the repository's boot/ files and serves served/ with the given settings. */
    public static void freshInstall(String... settings) throws Exception {
        for (File f : new File(".").getAbsoluteFile().listFiles()) {
            if (f.isDirectory()) FileUtil.deleteDir(f); else f.delete();
        }
        PROFILE.mkdirs();
        FileUtil.copyDirectoryContent(new File(REPO, "boot"), new File("boot"), true);
        SERVED.mkdirs();
        server = DownloadServer.start(SERVED, 0);
        url = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/";
        write(new File("boot/boot-win.properties"), "download.URL=" + url + "\naddons.URL=" + url + "addons/\nmotd.URL="
                + url + "motd/\npatch.URL=" + url + "patches/\n" + String.join("\n", settings) + "\n");
        // stands in for Moviestorm.exe on the PATH: notes how the launcher restarts
        write(new File("bin/Moviestorm.exe"), "#!/bin/sh\necho \"$@\" >> restarts.txt\n");
        new File("bin/Moviestorm.exe").setExecutable(true);
    }

    /** Starts the launcher as Boot does and waits until the hardware check has built its window. */
    public static Launcher start(final String... args) throws Exception {
        trapExit();
        new Thread(new Runnable() {
            public void run() {
                Launcher.main(args);
            }
        }).start();
        return awaitLauncher();
    }

    public static Launcher awaitLauncher() throws Exception {
        waitFor("the launcher window", new Callable<Boolean>() {
            public Boolean call() {
                return Launcher.instance != null && Launcher.instance.graphicsInfo != null;
            }
        });
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                // the hardware check's window is built on the event thread: this runs once it is done
            }
        });
        return Launcher.instance;
    }

    /** A jar in served/ from name and content pairs (a null content makes a folder), with its .md5. */
    public static File serve(String path, Object... entries) throws Exception {
        File jar = new File(SERVED, path);
        jar.getParentFile().mkdirs();
        JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
        for (int n = 0; n < entries.length; n += 2) {
            out.putNextEntry(new ZipEntry((String) entries[n]));
            Object content = entries[n + 1];
            if (content != null) {
                out.write(content instanceof byte[] ? (byte[]) content : ((String) content).getBytes(StandardCharsets.UTF_8));
            }
            out.closeEntry();
        }
        out.close();
        write(new File(jar.getPath() + ".md5"), md5(Files.readAllBytes(jar.toPath())) + " *" + jar.getName() + "\n");
        return jar;
    }

    public static String md5(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    public static void write(File file, String text) throws IOException {
        file.getAbsoluteFile().getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    public static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    public static UserService server() throws Exception {
        return UserServiceFactory.getInstance().getService();
    }

    /** Makes a paying member on the server stand-in, through its test-only call. */
    public static User member(String name, int plan) throws Exception {
        return server().setMembership(name, true, false, plan, new java.util.Date(System.currentTimeMillis() + 30L * 24 * 3600 * 1000));
    }

    /** Logs in through the login dialog that the launcher shows. */
    public static LoginPanel login(String name, String password) throws Exception {
        final LoginPanel panel = find(window("Please log in to use Moviestorm"), LoginPanel.class, null);
        final javax.swing.JTextField nameField = find(panel, javax.swing.JTextField.class, new Predicate<javax.swing.JTextField>() {
            public boolean test(javax.swing.JTextField f) {
                return !(f instanceof javax.swing.JPasswordField);
            }
        });
        final javax.swing.JPasswordField passwordField = find(panel, javax.swing.JPasswordField.class, null);
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                nameField.setText(name);
                passwordField.setText(password);
                button(panel, "Log in").doClick();
            }
        });
        return panel;
    }

    /** The showing window with this title. */
    public static Window window(final String title) throws Exception {
        final Window[] found = new Window[1];
        waitFor("window " + title, new Callable<Boolean>() {
            public Boolean call() {
                for (Window w : Window.getWindows()) {
                    String t = w instanceof JFrame ? ((JFrame) w).getTitle() : w instanceof JDialog ? ((JDialog) w).getTitle() : null;
                    if (w.isShowing() && title.equals(t)) {
                        found[0] = w;
                        return true;
                    }
                }
                return false;
            }
        });
        synchronized (found[0].getTreeLock()) {
            // the window is shown in full once this lock is free: its shown event is queued before any click
        }
        return found[0];
    }

    /** Presses a button of the dialog with this title, as the user answers a question. */
    public static void answer(String title, String buttonText) throws Exception {
        click(button(window(title), buttonText));
    }

    public static AbstractButton button(Container root, final String text) {
        return find(root, AbstractButton.class, new Predicate<AbstractButton>() {
            public boolean test(AbstractButton b) {
                return text.equals(b.getText()) || text.equals(b.getToolTipText());
            }
        });
    }

    public static javax.swing.JLabel label(Container root, final String text) {
        return find(root, javax.swing.JLabel.class, new Predicate<javax.swing.JLabel>() {
            public boolean test(javax.swing.JLabel l) {
                return text.equals(l.getText());
            }
        });
    }

    /** Clicks later on the event thread, so that a modal dialog that the click opens does not hold the test. */
    public static void click(final AbstractButton button) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                button.doClick();
            }
        });
    }

    @SuppressWarnings("unchecked")
    public static <T extends Component> T find(Container root, Class<T> type, Predicate<T> test) {
        for (Component c : root.getComponents()) {
            if (type.isInstance(c) && (test == null || test.test((T) c))) {
                return (T) c;
            }
            if (c instanceof Container) {
                T found = find((Container) c, type, test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
            Thread.sleep(100);
        }
        fail("timed out waiting for " + what);
    }

    /** Turns the launcher's System.exit into a noted exception, so that the test's JVM stays. */
    public static void trapExit() {
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkPermission(Permission perm, Object context) {
            }

            @Override
            public void checkExit(int status) {
                for (StackTraceElement e : new Throwable().getStackTrace()) {
                    if (e.getMethodName().equals("setDefaultCloseOperation") || e.getClassName().startsWith("org.apache.maven.surefire")) {
                        return; // only asks whether EXIT_ON_CLOSE may be set, or the test run ends
                    }
                }
                exits.add(status);
                throw new SecurityException("exit " + status);
            }
        });
    }

    private Harness() {
    }
}
