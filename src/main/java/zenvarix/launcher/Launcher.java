/*
 * Runs the desktop launcher: it probes graphics hardware, signs the user in, downloads and
 * installs the core pack and licensed add-ons, applies patches, then hands over to Loader. Control
 * runs from main through settings and proxy setup into the constructor, whose GraphicsInfo
 * callback rebuilds the form and calls init, which starts helper threads. Downloads, installs,
 * update checks and readiness checks share one single-thread executor, so submission order is run
 * order and each install follows its download. Per-component Status values live in the static
 * statuses table, saved after every change, and a static semaphore keeps installs and a launch
 * apart.
 */
package zenvarix.launcher;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.StringBufferInputStream;
import java.net.Authenticator;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarInputStream;
import java.util.zip.ZipEntry;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.xhtmlrenderer.simple.XHTMLPanel;
import org.xhtmlrenderer.swing.BasicPanel;
import org.xhtmlrenderer.swing.LinkListener;
import org.xhtmlrenderer.swing.NaiveUserAgent;

import zenvarix.AddOn;
import zenvarix.Platform;
import zenvarix.hardware.GraphicsInfo;
import zenvarix.hardware.Registry;
import zenvarix.patcher.PatchInfo;
import zenvarix.patcher.PatchStatus;
import zenvarix.patcher.PatchTask;
import zenvarix.patcher.PatchUtil;
import zenvarix.util.FileUtil;
import zenvarix.util.SystemSpecifics;
import zenvarix.util.Util;

import uk.co.moviestorm.msdb.domain.user.User;
import uk.co.moviestorm.msdb.exceptions.DatabaseException;
import uk.co.moviestorm.msdb.exceptions.FactoryException;
import uk.co.moviestorm.msdb.services.user.UserService;
import uk.co.moviestorm.msdb.services.user.UserServiceFactory;

/**
 * The Moviestorm launcher questions the Registry, runs the hardware report, 
 * and then auto-configures Moviestorm to run at the best possible graphics
 * settings on the user's machine.
 */
public class Launcher extends JFrame implements GraphicsInfo.Receiver, LauncherServices {
    /**
     * Static handle to the frame, assigned in the constructor once the work lists exist.
     */
    public static Launcher instance;
    /**
     * Cleared by the -noinstall argument; when false every download, install or patch request goes
     * to restartAsAdmin instead, and restart launches the non-admin executable name.
     */
    public static boolean canInstall = true;

    /**
     * Set by the -moviestorm and -modshop arguments, which restartMoviestorm and restartModshop
     * pass again; CheckReadyTask clears each one when it clicks the matching start button, so each
     * request fires only once.
     */
    public static boolean startMoviestorm = false;
    public static boolean startModshop = false;

    /**
     * Single worker thread: DownloadTask, InstallOnlyTask, PatchTask, CheckUpdatesTask,
     * CheckReadyTask and FetchLicensesTask run strictly in submission order, which is what makes
     * an install wait for its download and a ready check follow an install.
     */
    ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Runs the message-of-the-day task and, on first runs, the rotating teaser slides; both start
     * handlers shut it down before loading.
     */
    ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

    /**
     * Applicable patches from the last checkForUpdates pass that found the update property
     * enabled; update iterates this list.
     */
    Vector<PatchInfo> updates;
    GraphicsInfo graphicsInfo;

    /**
     * Plan id compared against User.getActivePlan in FetchLicensesTask; users on this plan skip
     * the server-side plan and expiry comparison.
     */
    private static int SITE_MEMBERSHIP = 10;

    /**
     * Two panes: infoPane shows slides and messages, patchInfoPane shows release notes;
     * checkForUpdates swaps the scroller's view to patchInfoPane.
     */
    XHTMLPanel infoPane;
    XHTMLPanel patchInfoPane;

    static File installDir;

    /**
     * Content pane size pinned as minimum, preferred and maximum before every pack, so the frame
     * keeps a constant 600 by 620 layout; BANNER_SIZE is also the source and destination rectangle
     * used when painting bannerImage.
     */
    Dimension EXPECTED_SIZE = new Dimension(600, 620);
    Dimension BANNER_SIZE = new Dimension(600, 107);


    /**
     * Result of the patch list fetch started in init on its own thread; checkForUpdates blocks on
     * get() until that fetch finishes.
     */
    Future<Vector<PatchInfo>> availablePatches;


    BufferedImage bannerImage;

    Dimension screenSize;
    /**
     * Patches already handed to a download in update, so a repeated update call does not queue the
     * same patch twice.
     */
    private Set<PatchInfo> patchesDownloading;
    /**
     * Seconds left in restartLauncherIn5; starts at 5 and is decremented once per timer tick.
     */
    private int countdown;
    private JDialog addOnDialog;

    /**
     * Builds the frame in two rounds: first a bare, constant-size frame while hardware is probed,
     * then, through GraphicsInfo.gather calling receive, the full form. The work lists and queues
     * are created before gather because init, run by receive, queues downloads and installs into
     * them. A missing banner image is only logged, leaving bannerImage null.
     */
    public Launcher() {
        try {
            bannerImage = ImageIO.read(new File("boot/Data/UI/MS_LOGO_New_600w.png"));
        } catch (IOException X) {
            Platform.log.printf("Failed to load banner image!\n");
            X.printStackTrace(Platform.log);
        }
        patchesDownloading = new HashSet<PatchInfo>();
        countdown = 5;
        installsQueued = new ArrayList<String>();
        installsCompleted = new ArrayList<String>();
        downloadQueue = new DownloadManager.DownloadModel();
        numDownloads = 0;
        started = false;

        infoPaneLocked = false;

        slideQueue = new ConcurrentLinkedQueue<String>();

        instance = this;

        ToolTipManager.sharedInstance().setInitialDelay(100);
        ToolTipManager.sharedInstance().setReshowDelay(100);

        screenSize = Toolkit.getDefaultToolkit().getScreenSize();

        setTitle("Moviestorm - checking hardware");
        // Pins the content pane to EXPECTED_SIZE before pack so centre works on the final window
        // size; the same calls repeat after gather because receive replaces the pane's children.
        getContentPane().setSize(EXPECTED_SIZE);
        getContentPane().setMinimumSize(EXPECTED_SIZE);
        getContentPane().setPreferredSize(EXPECTED_SIZE);
        getContentPane().setMaximumSize(EXPECTED_SIZE);
        pack();
        centre(this);

        // The frame is both the parent component and the GraphicsInfo.Receiver, so receive on this
        // object gets the gathered data.
        GraphicsInfo.gather(this,this);

        getContentPane().setMinimumSize(EXPECTED_SIZE);
        getContentPane().setPreferredSize(EXPECTED_SIZE);
        getContentPane().setMaximumSize(EXPECTED_SIZE);
        pack();
        centre(this);

        try {
            setIconImage(ImageIO.read(new File("boot/Data/UI/Moviestorm.png")));
        } catch (IOException ex) {
            ex.printStackTrace(Platform.log);
        }
    }

    /**
     * Second-stage setup, called by receive once the form exists: sets initial button states,
     * wires the info panes and downloads window, then starts the sign-in thread, the patch list
     * fetch and the required-pack check. Everything here uses fields created by initComponents, so
     * it must run after it.
     */
    public void init() {
        disabledButtonBugFixer.attach(startModshopButton);
        disabledButtonBugFixer.attach(startButton);
        setProgressBarVisible(false);
        startModshopButton.setVisible(false);
        startButton.setEnabled(false);
        addOnsButton.setEnabled(false);

        // The update property selects the update button's role: "yes" keeps it visible but
        // disabled until checkForUpdates finds patches, "auto" and "no" hide it, and auto later
        // applies patches without asking; any other value leaves the generated default.
        if (properties.getProperty("update", "yes").equalsIgnoreCase("yes")) {
            updateButton.setEnabled(false);
        } else if (properties.getProperty("update", "yes").equalsIgnoreCase("auto")) {
            updateButton.setVisible(false);
        } else if (properties.getProperty("update", "yes").equalsIgnoreCase("no")) {
            updateButton.setVisible(false);
        }

        unreadMsgsLabel.setVisible(false);

        // Both panes are created here; the scroller starts on infoPane and only moves to
        // patchInfoPane when release notes are shown.
        infoPane = new InfoPane();
        patchInfoPane = new InfoPane();
        infoScroller.getViewport().setView(infoPane);
        infoScroller.getVerticalScrollBar().setUnitIncrement(20);

        if (SystemSpecifics.IS_MAC) {
            loginButton.setOpaque(false);
        }

        summaryHWReportText.addHyperlinkListener(new HyperlinkListener() {
            public void hyperlinkUpdate(HyperlinkEvent e) {
                if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                    SystemSpecifics.launchWebBrowser(e.getURL().toString());
                }
            }
        });

        // The downloads window shares downloadQueue with every DownloadTask and patch Download, so
        // items appear in it as soon as they are queued.
        downloadsFrame = new JFrame("Moviestorm Downloads");
        downloadsFrame.setContentPane(new DownloadManager(downloadQueue));

        bannerPanel.setSize(BANNER_SIZE);
        bannerPanel.setMinimumSize(BANNER_SIZE);
        bannerPanel.setPreferredSize(BANNER_SIZE);
        bannerPanel.setMaximumSize(BANNER_SIZE);

        getContentPane().setMinimumSize(EXPECTED_SIZE);
        getContentPane().setPreferredSize(EXPECTED_SIZE);
        getContentPane().setMaximumSize(EXPECTED_SIZE);
        pack();
        centre(this);

        Platform.getHomeDir().mkdirs();

        timeSoFar("Kickoff");

        // A run counts as first-time when CORE is not INSTALLED; with no status file CORE reads as
        // NO, so a fresh install is first-time.
        boolean firstTime = getStatus("CORE")!=Status.INSTALLED;

        // Delay zero: the message of the day is shown as soon as the scheduler thread runs it,
        // unless checkForUpdates has already locked the info pane.
        scheduler.schedule(new MOTDTask(firstTime), 0, TimeUnit.SECONDS);

        // On a first run the best graphics settings are chosen, the hardware report window is
        // shown, the report is sent to the server on its own thread, and teaser slides start
        // rotating.
        if (firstTime) {
            graphicsInfo.setBestGraphics();
            showHardwareReport();
            new Thread(new ReportHardwareTask()).start();
            // Teasers first appear 30 seconds after this call and then change every 10 seconds,
            // each tick doing nothing while infoPaneLocked is set.
            scheduler.scheduleAtFixedRate(new TeaserTask(), firstTime ? 30 : 60, 10, TimeUnit.SECONDS);
        }

        // Creates only the download folder itself in the working directory; InstallOnlyTask later
        // calls mkdirs on the same folder.
        DOWNLOAD_FOLDER.mkdir();

        // Sign-in runs off the event thread because siteLogin and noteLogin may contact the user
        // service. With a site install the site licence is used; otherwise the saved user, if any,
        // is shown and the login dialog opens when nobody is signed in.
        new Thread(new Runnable() {
            public void run() {
                timeSoFar("Discovery begin");
                if (properties.getProperty("siteInstall", "no").equalsIgnoreCase("yes")) {
                    siteLogin();
                } else {
                    noteLogin();
                    if (Platform.getUser() == null) {
                        loginButtonActionPerformed(null);
                    }
                }
                timeSoFar("Discovery end");
            }
        }).start();

        // Wrapped in a FutureTask so the fetch starts now while checkForUpdates, which runs later
        // on the executor, can wait on availablePatches.get() for the same result instead of
        // fetching again.
        FutureTask<Vector<PatchInfo>> fetchPatchesTask = new FutureTask<Vector<PatchInfo>>(new Callable<Vector<PatchInfo>>() {
            public Vector<PatchInfo> call() throws Exception {
                timeSoFar("Fetch Patches begin");
                Vector<PatchInfo> patches = PatchInfo.getAvailablePatches("");
                timeSoFar("Fetch Patches end");
                return patches;
            }
        });
        availablePatches = fetchPatchesTask;

        new Thread(fetchPatchesTask).start();

        // Runs on the calling thread at the end of init; it only queues work, so the first
        // downloads begin on the executor.
        checkRequiredAddOns();
    }

    /**
     * Must run before initComponents: UIManager defaults are read when components are created, so
     * buttons built afterwards pick up the font, the custom ButtonUI class, the f_button border
     * key, 4-pixel insets and white text.
     */
    void initLAF() {
        // Initialise the look and feel (LAF).
        final Font defaultFont = new Font("Helvetica", Font.PLAIN, 12);
        UIManager.put("Label.font", defaultFont);
        UIManager.put("Button.font", defaultFont);
        UIManager.put("TextArea.font", defaultFont);
        UIManager.put("TextField.font", defaultFont);
        UIManager.put("ButtonUI", "zenvarix.ui.MScopeButtonUI");

        UIManager.put("Button.opaque", false);
        final Insets buttonInsets = new Insets(4, 4, 4, 4);
        UIManager.put("Button.border", "f_button");
        UIManager.put("Button.insets", buttonInsets);
        UIManager.put("Button.foreground", Color.WHITE);
    }

    /**
     * The progress bar, the status line under it and the Downloads button are always shown or
     * hidden together.
     */
    void setProgressBarVisible(boolean visible) {
        progressBar.setVisible(visible);
        statusLabel.setVisible(visible);
        showDownloadsButton.setVisible(visible);
    }

    /**
     * Callback from GraphicsInfo.gather. Rebuilds the whole form, stores the gathered data, writes
     * the hardware report files and runs init; any exception in this chain is only printed to
     * standard error, leaving the frame as far as it got.
     */
    public void receive(GraphicsInfo graphicsInfo) {
        try {
            // Replace the entire content pane with a new version.
            getContentPane().removeAll();
            initLAF();
            initComponents();

            this.graphicsInfo = graphicsInfo;

            // The result is discarded here; createHardwareReport calls verdict again and uses the
            // returned text.
            graphicsInfo.verdict();

            createHardwareReport();

            init();
            centre(this);

            System.out.printf("Size: %d x %d\n", getWidth(), getHeight());
            System.out.printf("Banner Size: %d x %d\n", bannerPanel.getWidth(), bannerPanel.getHeight());

            // A "partial" verdict shares the pass icon, so it loads
            // boot/Data/UI/hwstatus_pass.png, while "fail" loads hwstatus_fail.png.
            String verdictClass = graphicsInfo.verdictClass.equals("partial") ? "pass" : graphicsInfo.verdictClass;
            hardwareButton.setIcon(new ImageIcon("boot/Data/UI/hwstatus_" + verdictClass + ".png"));
        } catch (Exception X) {
            X.printStackTrace();
        }
    }

    /**
     * Refreshes the banner from the cached user and queues follow-up work. A non-subscriber sees a
     * renewal message and is logged out; FetchLicensesTask reads Platform.getUser again and
     * returns early once it is null. Two CheckReadyTask submissions bracket FetchLicensesTask on
     * the single executor, so the start button is evaluated both before and after licences and
     * add-ons are checked.
     */
    private void noteLogin() {
        User user = Platform.getUser();

        if (user != null) {
            Platform.log.printf("Logged in as %s\n", user.getName());
            signedOnLabel.setText("Logged in as " + user.getName());
            if (user.isSubscriber()) {
                subsLabel.setIcon(new ImageIcon("boot/Data/UI/subscriber.png"));
            } else {
                subsLabel.setIcon(new ImageIcon("boot/Data/UI/nonsubscriber.png"));
                subsLabel.setToolTipText("If you have subscribed recently, please log in again to get the status update.");
                signedOnLabel.setText("You have no active membership! Please renew.");
                Platform.logout(); // logout the user, as they have expired.
            }
        } else {
            signedOnLabel.setText("Please log in - you must be registered to use Moviestorm");
            signedOnLabel.setIcon(null);
            unreadMsgsLabel.setVisible(false);
        }

        loginButton.setText(user != null ? "Log out" : "Log in");

        executor.submit(new CheckReadyTask());

        if (user != null) {
            executor.submit(new FetchLicensesTask());
            // The mail count is fetched on its own thread, so a slow message service does not hold
            // up the executor queue.
            new Thread(new FetchMailTask()).start();
        }

        executor.submit(new CheckReadyTask());
        invalidate();
    }

    /**
     * Signs in with a site licence instead of a personal account, taken either from a
     * boot/user.xmls file shipped with the install or from the siteName and siteKey properties.
     * Either way the login and add-ons buttons are hidden. An expired shipped licence skips the
     * licence fetch and ready check, so the start button stays disabled; any exception is only
     * logged.
     */
    private void siteLogin() {
        try {
            File userXML = new File("boot/user.xmls");
            boolean expired = false;
            if (userXML.exists()) {
                FileUtil.copyFile(userXML, Platform.getCacheFile("user.xmls"), true);
                FileUtil.copyDirectoryContent(new File("boot/.licenses"), Platform.getHomeFile(".licenses"), true);
                User user = Platform.getUser(true); // forced refresh.
                if (user.isSubscriber()) {
                    signedOnLabel.setText("Site licence: " + user.getName());
                } else {
                    signedOnLabel.setText("Site licence expired");
                    expired = true;
                }
            } else {
                String username = properties.getProperty("siteName");
                String password = properties.getProperty("siteKey");
                signedOnLabel.setText("Site licence: " + username);

                // A null result means the service did not sign the site account in; the launcher
                // then shows an error and exits the JVM, so no later line runs without a user.
                User user = UserServiceFactory.getInstance().getService().checkLoginCredentials(username, password);
                if (user == null) {
                    JOptionPane.showMessageDialog(this, "Failed to contact server or too many concurrent users.\nPlease try again or contact your administrator if it persists.", "Failed to login", JOptionPane.ERROR_MESSAGE);
                    System.exit(0);
                }
                // This path saves the returned user and moves on; no subscriber or expiry check is
                // made here.
                Platform.saveUser(user);
            }

            loginButton.setVisible(false);
            addOnsButton.setVisible(false);

            if (!expired) {
                executor.submit(new FetchLicensesTask());
                executor.submit(new CheckReadyTask());
            }
            invalidate();
        } catch (Exception ex) {
            ex.printStackTrace(Platform.log);
        }
    }

    /**
     * Same queueing as noteLogin without touching the banner: licences are rechecked only when
     * someone is signed in, while the ready check always runs.
     */
    public void refreshLicenses() {
        User user = Platform.getUser();
        if (user != null) {
            executor.submit(new FetchLicensesTask());
        }
        executor.submit(new CheckReadyTask());
    }

    /**
     * Queues CORE and every required add-on that is not yet INSTALLED, then an update check.
     * queueDownloadAndInstall drops duplicates, so CORE also listed in requiredAddOns (the default
     * list is just CORE) is queued once; the update check lands behind those downloads and
     * installs on the executor.
     */
    private void checkRequiredAddOns() {
        if (getStatus("CORE") != Status.INSTALLED) {
            queueDownloadAndInstall("CORE");
        }

        for (String addOn : getRequiredAddOns()) {
            if (getStatus(addOn) != Status.INSTALLED) {
                queueDownloadAndInstall(addOn);
            }
        }
        executor.submit(new CheckUpdatesTask());
    }

    /**
     * Runs at the end of FetchLicensesTask on the executor thread. With a signed-in user it
     * rescans add-ons, offers renewal for expired ones and queues downloads. If any add-on is
     * LICENCED, BASE becomes a required add-on and is queued too. Each add-on is queued when its
     * pack is already DOWNLOADED, when it is licensed, autodownload is on and it is not excluded,
     * or when autoresume is on and an earlier download was left DOWNLOADING and not installed this
     * session.
     */
    private void checkAddOns() {
        timeSoFar("checkAddOns begin");

        // Both flags default to yes; any other value, such as "no", turns that path off.
        // Exclusions come from the comma, space or tab separated excludedAddOns property.
        boolean autodownload = properties.getProperty("autodownload", "yes").equalsIgnoreCase("yes");
        boolean autoresume = properties.getProperty("autoresume", "yes").equalsIgnoreCase("yes");
        Set<String> excludedAddOns = new HashSet<String>(Arrays.asList(getExcludedAddOns()));

        User user = Platform.getUser();
        if (user != null) {
            try {
                AddOn.scanAddOns();

                LicenseRenewalForm.showIfAnyExpired(this);

                // Automatically download the Component Base if any add ons have been licensed. 
                boolean shouldGetBase = false;
                for (AddOn addOn : AddOn.getAddOns()) {
                    if (addOn.getStatus() == AddOn.Status.LICENCED) {
                        shouldGetBase = true;
                    }
                }
                if (shouldGetBase) {
                    addRequiredAddOns("BASE");
                    queueDownloadAndInstall("BASE");
                }

                for (AddOn addOn : AddOn.getAddOns()) {
                    if (getStatus(addOn.productID) == Status.DOWNLOADED) {
                        downloadAddOn(addOn);
                    } else if (autodownload && addOn.getStatus() == AddOn.Status.LICENCED && !excludedAddOns.contains(addOn.productID)) {
                        downloadAddOn(addOn);
                    } else if (autoresume && !installsCompleted.contains(addOn.productID) && getStatus(addOn.productID) == Status.DOWNLOADING) {
                        downloadAddOn(addOn);
                    }
                }

            } catch (Exception X) {
                X.printStackTrace(Platform.log);
                Util.checkForTimestampErrors(X);
            }
            // The add-ons button is enabled even if the scan failed, but stays hidden whenever the
            // login button is hidden, which siteLogin does for a site licence.
            addOnsButton.setEnabled(true);
            addOnsButton.setVisible(loginButton.isVisible()); // hidden for a site licence
        }

        timeSoFar("checkAddOns end");
        // Submitted after the downloads and installs queued above, so on the single executor it
        // runs once they have finished.
        executor.submit(new CheckUpdatesTask());
    }

    /**
     * Enables the add-on before queuing its download and install; the queue call ignores
     * components already queued, completed or INSTALLED.
     */
    private void downloadAddOn(AddOn addOn) {
        addOn.setEnabled(true);
        queueDownloadAndInstall(addOn.productID);
    }

    /**
     * Decides whether patches can be applied and shows their release notes. It returns at once
     * when the update property is "no" or PatchTask.forbidden is set. Otherwise it blocks on the
     * patch list fetched in init, filters it with PatchUtil, and when anything remains locks the
     * info pane, renders all notes in patchInfoPane, then starts update or shows the update
     * button. It runs on executor threads, from CheckUpdatesTask and inline from CheckReadyTask.
     */
    private void checkForUpdates() {
        timeSoFar("Updates begin");

        if (properties.getProperty("update", "yes").equalsIgnoreCase("no")) {
            return; // updates disabled.
        }

        if (PatchTask.forbidden) {
            return; // remote update downloads disabled.
        }

        try {
            updates = PatchUtil.getApplicablePatches(availablePatches.get());

            if (updates.size() > 0) {
                // Locking stops MOTDTask and TeaserTask from replacing the release notes; nothing
                // in this class clears the flag again.
                infoPaneLocked = true;

                StringBuilder releaseNotesText = new StringBuilder();
                releaseNotesText.append("<html><head><title>Release Notes</title><link rel='stylesheet' type='text/css' href='boot/slideshow/stylesheets/loading.css'/></head>");
                releaseNotesText.append("<body id='update_report'><h3>New updates are available!<br /></h3>");
                // A patch whose notes cannot be read still gets a heading: for component CORE
                // revision 12 the text reads "Update CORE-12:" followed by "No release notes". The
                // failure is logged but does not stop the loop.
                for (PatchInfo update : updates) {
                    try {
                        releaseNotesText.append(update.getReleaseNotes() + "<hr/>");
                    } catch (Throwable X) {
                        Platform.log.print(String.format("Release notes missing for update %s-%d: %s\n", update.component, update.revision, X.getMessage()));
                        X.printStackTrace(Platform.log);
                        releaseNotesText.append(String.format("<h1>Update %s-%d: </h1><h2>No release notes</h2>\n", update.component, update.revision));
                    }
                }
                releaseNotesText.append("</body></html>");

                try {
                    // The document is loaded on the current thread, while the viewport switch is
                    // posted to the event thread with invokeLater.
                    patchInfoPane.setDocument(new StringBufferInputStream(releaseNotesText.toString()), null);
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            infoScroller.getViewport().setView(patchInfoPane);
                        }
                    });
                } catch (Exception X) {
                    X.printStackTrace(Platform.log);
                }

                scrollInfoPaneToTop();

                // With update=auto the patches are applied immediately; otherwise the button
                // becomes visible and enabled so the user chooses when.
                if (properties.getProperty("update", "yes").equalsIgnoreCase("auto")) {
                    update();
                } else {
                    updateButton.setVisible(true);
                    updateButton.setEnabled(true);
                }
            }
        } catch (Exception X) {
            X.printStackTrace(Platform.log);
            Util.checkForTimestampErrors(X);
        }

        timeSoFar("Updates end");
    }

    /**
     * Applies the patches in updates. Each patch not already in progress is recorded in
     * patchesDownloading; its file in the download folder is reused when its length matches,
     * otherwise a Download is created, observed and submitted. One PatchTask then receives both
     * lists; the in-order executor starts it after those downloads, and a CheckReadyTask follows
     * to re-enable Start. Without install rights the user is offered a restart as admin instead.
     */
    private void update() {
        if (canInstall) {
            updateButton.setEnabled(false);
            startButton.setEnabled(false);
            startButton.setToolTipText("Updating...");
            startModshopButton.setEnabled(false);
            Vector<PatchInfo> patches = new Vector<PatchInfo>();
            Vector<Download> patchDownloads = new Vector<Download>();

            for (PatchInfo patchInfo : updates) {
                String title = "Update " + patchInfo.component + " " + patchInfo.revision;
                File patchFile = new File("download", patchInfo.getPatchFilename());

                // Skipped patches are left out of this PatchTask too, so a second call only covers
                // patches added since the first.
                if (patchesDownloading.contains(patchInfo)) { 
                    continue;
                }
                patches.add(patchInfo);
                patchesDownloading.add(patchInfo);

                // Example: a 10 MB patch whose file holds 6 MB is downloaded again, while a file
                // of exactly patchInfo.length bytes is used as is.
                if (!patchFile.exists() || patchFile.length()!=patchInfo.length) {
                    try {
                        Download download = new Download(title, DOWNLOAD_FOLDER, patchInfo.getPatchURL(), true);
                        // A title whose saved status is ERROR has its temporary file deleted, so
                        // the download starts from zero instead of resuming the partial file.
                        if (getStatus(title) == Status.ERROR) {
                            download.getTmpFile().delete();
                        }
                        download.checkIncomplete();
                        download.addObserver(new DownloadObserver());
                        downloadQueue.add(download);
                        executor.submit(download);
                        patchDownloads.add(download);
                    } catch (IOException x) {
                        x.printStackTrace(Platform.log);
                    }
                }
            }

            // ok() is the success hook: it hides the update button and clears the "Updating..."
            // tooltip.
            executor.submit(new PatchTask(patches, patchDownloads, progressBar, statusLabel) {
                public void ok() {
                    updateButton.setVisible(false);
                    startButton.setToolTipText(null);
                }
            });
            executor.submit(new CheckReadyTask());
        } else {
            restartAsAdmin();
        }
    }

    /**
     * Posted to the event thread; scrolls infoPane so its top-left pixel is visible.
     */
    private void scrollInfoPaneToTop() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                infoPane.scrollRectToVisible(new Rectangle(0, 0, 1, 1));
            }
        });
    }

    /**
     * Uses the screen size read in the constructor. Example: a 600 by 620 window on a 1920 by 1080
     * screen is placed at (660, 230).
     */
    private void centre(Window window) {
        window.setLocation((screenSize.width - window.getWidth()) / 2, (screenSize.height - window.getHeight()) / 2);
    }

    /**
     * Writes two HTML files in the user's home folder: a short summary, also shown in the report
     * window's text pane, and the full report with verdict, system and graphics details styled by
     * the slideshow stylesheet. Only a "fail" verdict changes the summary wording; the driver text
     * is appended either way. The full report file is returned for display.
     */
    private File createHardwareReport() throws IOException {
        String verdict = graphicsInfo.verdict();
        String verdictClass = graphicsInfo.verdictClass.equals("partial") ? "pass" : graphicsInfo.verdictClass;
        File summaryFile = Platform.getHomeFile("hardware-report-summary.html");
        File reportFile = Platform.getHomeFile("hardware-report.html");

        StringBuffer summary = new StringBuffer();
        summary.append("<html><body><font face='sans-serif'>");

        if (graphicsInfo.verdictClass.equals("fail")) {
            summary.append("<b>Your hardware may not be sufficient to run Moviestorm</b>");
            summary.append("<br><br>You can still try running Moviestorm, by clicking \"Start\" on the Moviestorm Launcher.<br>");
        } else {
            summary.append("<b>Moviestorm has automatically selected the best settings for your hardware.</b>");
            summary.append("<br><br>You can change these later on, using the Settings menu in Moviestorm.<br>");
        }
        summary.append(graphicsInfo.drivers);
        summary.append("</body></html>");

        StringBuffer report = new StringBuffer();
        report.append("<html><head><title>Moviestorm Hardware Report</title><link rel='stylesheet' type='text/css' href='boot/slideshow/stylesheets/loading.css'/></head>");
        report.append("<body id='hardware_report'>");
        report.append("<div id='verdict' class='" + graphicsInfo.verdictClass + "'>");
        report.append(verdict);

        report.append(Registry.getSystemInfo().report());
        report.append(graphicsInfo.report());
        report.append("</div></body></html>");

        summaryHWReportText.setText(summary.toString());

        System.out.println(summary);

        // An IOException from either write propagates to the caller; receive and
        // showHardwareReport both catch it.
        FileWriter writer = new FileWriter(summaryFile);
        writer.write(summary.toString());
        writer.close();

        writer = new FileWriter(reportFile);
        writer.write(report.toString());
        writer.close();

       return reportFile;
    }

    /* Bring up a report frame so that the user can see what was sensed, and what has not. */
    void showHardwareReport() {
        // A fresh InfoPane each time, so reopening the report reloads the file; the detailed part
        // stays hidden until "Show detailed report" is pressed.
        XHTMLPanel infoPane = new InfoPane();
        reportScroller.getViewport().setView(infoPane);
        reportScroller.getVerticalScrollBar().setUnitIncrement(20);
        reportScroller.setVisible(false);

        try {
            File report = createHardwareReport();
            // The working folder's URI is passed as the base so relative links such as
            // boot/slideshow/stylesheets/loading.css resolve.
            infoPane.setDocument(new FileInputStream(report), new File(".").toURI().toString());
        } catch (Exception X) {
            X.printStackTrace(Platform.log);
        }

        reportFrame.validate();
        reportFrame.pack();
        // Centres the report window on the launcher rather than the screen: for a launcher at
        // (660, 230) sized 600 by 620 and a 560 by 300 report, it lands at (680, 390).
        reportFrame.setLocation(getX() + (getWidth() - reportFrame.getWidth()) / 2, getY() + (getHeight() - reportFrame.getHeight()) / 2);
        reportFrame.setVisible(true);
    }

    /**
     * Offers StarterPackChooser in a non-modal dialog placed by showWindow.
     */
    void showStarterPacks() {
        JDialog dialog = new JDialog(this, "Choose a pack to get started");
        dialog.setContentPane(new StarterPackChooser(this));
        showWindow(dialog);
    }


    /**
     * Starts a new launcher process with -restart plus the given arguments, which tells main to
     * skip the lock-file prompt, then always exits this JVM through the finally block, even if
     * exec failed. On macOS "open -n" starts a new instance of ../.. while this one is still
     * alive; elsewhere the executable name follows canInstall.
     */
    public static void restart(String args) {
        try {
            if (SystemSpecifics.IS_MAC) {
                // -n means open a new instance, even if it's already open.
                Runtime.getRuntime().exec("open -n ../.. --args -restart " + args);
            } else {
                Runtime.getRuntime().exec((canInstall ? "Moviestorm.exe" : "Moviestorm_VistaUser.exe") + " -restart " + args);
            }
        } catch (Exception X) {
            X.printStackTrace(Platform.log);
        } finally {
            System.exit(0);
        }
    }

    public void restartLauncher() {
        dispose();
        restart("");
    }

    /**
     * Counts down on the event thread with a one-second Swing Timer. Ticks show 5, 4, 3, 2, 1 in
     * the progress bar; the tick that finds countdown at 0 disposes the frame and restarts, which
     * exits. The bar value is (5 - countdown) fifths of its maximum, so with maximum 100 and
     * countdown 3 it shows 40.
     */
    public void restartLauncherIn5() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                final Timer timer = new Timer(1000, new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        System.out.printf("Restart in %d at %d\n", countdown, System.currentTimeMillis());
                        if (countdown == 0) {
                            dispose();
                            restart("");
                        }
                        setProgressBarVisible(true);
                        progressBar.setString("Moviestorm is restarting in " + countdown + "...");
                        progressBar.setValue((5 - countdown) * progressBar.getMaximum() / 5);
                        progressBar.repaint();
                        countdown--;
                    }
                });
                timer.start();
            }
        });
    }

    /**
     * Restarts with -moviestorm, so the new launcher's CheckReadyTask clicks Start as soon as
     * everything is ready.
     */
    public void restartMoviestorm() {
        Platform.log.println("Restarting Moviestorm...");
        dispose();
        restart("-moviestorm");
    }

    /**
     * Same as restartMoviestorm but passes -modshop, so the workshop button is clicked once ready.
     */
    public void restartModshop() {
        dispose();
        restart("-modshop");
    }

    /**
     * Asks whether to relaunch with the admin executable; on Yes it execs it with -restart and
     * exits, and if exec fails it shows the exception and keeps running. On No nothing happens and
     * the caller's request is dropped.
     */
    private static void restartAsAdmin() {
        String message = "Moviestorm needs Admin privileges to download and install.\nClick Yes to shut down Moviestorm and\nthen start Moviestorm instead of Moviestorm for non-admin users.";
        if (JOptionPane.showConfirmDialog(null, message, "Restart Moviestorm as Admin?", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
            try {
                Runtime.getRuntime().exec("Moviestorm.exe -restart");
                System.exit(0);
            } catch (Exception X) {
                JOptionPane.showMessageDialog(null, X, "Failed to start Moviestorm as Admin", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Places the downloads window beside the launcher's right edge with the bottom edges aligned:
     * for a launcher at (660, 230) sized 600 by 650 and a 400 by 300 window, it goes to (1260,
     * 580).
     */
    void showDownloadManager() {
        downloadsFrame.setResizable(true);
        downloadsFrame.pack();
        Rectangle bounds = getBounds();
        downloadsFrame.setBounds(
                bounds.x + bounds.width,
                bounds.y + bounds.height - downloadsFrame.getHeight(),
                downloadsFrame.getPreferredSize().width,
                downloadsFrame.getPreferredSize().height
                );
        downloadsFrame.setVisible(true);
    }

    /**
     * Gives the window a 500 by 500 box offset 200 right and 200 up from the launcher, then clamps
     * it on screen. On a 1920 by 1080 screen with the launcher at (660, 230) it goes to (860, 30);
     * with the launcher at (1600, 100), x is clamped to 1420 and y to 0.
     */
    void showWindow(Window window) {
        Rectangle bounds = new Rectangle(getBounds());
        bounds.height = 500;
        bounds.width = 500;
        bounds.x += 200;
        bounds.y -= 200;
        bounds.x = Math.max(0, Math.min(Toolkit.getDefaultToolkit().getScreenSize().width - bounds.width, bounds.x));
        bounds.y = Math.max(0, Math.min(Toolkit.getDefaultToolkit().getScreenSize().height - bounds.height, bounds.y));
        window.setBounds(bounds);
        window.setVisible(true);
    }

    /** This method is called from within the constructor to
     * initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is
     * always regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {

        jPanel1 = new javax.swing.JPanel();
        reportFrame = new javax.swing.JFrame();
        reportScroller = new javax.swing.JScrollPane();
        showDetailedHWReportButton = new javax.swing.JButton();
        summaryHWReportText = new javax.swing.JTextPane();
        jButton1 = new javax.swing.JButton();
        hardwareButton = new javax.swing.JButton();
        subsLabel = new javax.swing.JLabel();
        quitButton = new javax.swing.JButton();
        infoScroller = new javax.swing.JScrollPane();
        // Paints the top-left 600 by 107 pixels of bannerImage unscaled in place of the default
        // panel background.
        bannerPanel =  new JPanel() {
            @Override public void paintComponent(Graphics g) {
                g.drawImage(bannerImage, 0, 0, BANNER_SIZE.width, BANNER_SIZE.height,
                                             0, 0, BANNER_SIZE.width, BANNER_SIZE.height,
                null);
            }
        };
        loginButton = new javax.swing.JButton();
        signedOnLabel = new javax.swing.JLabel();
        unreadMsgsLabel = new zenvarix.launcher.LinkLabel();
        jPanel2 = new javax.swing.JPanel();
        startButton = new javax.swing.JButton();
        updateButton = new javax.swing.JButton();
        addOnsButton = new javax.swing.JButton();
        startModshopButton = new javax.swing.JButton();
        progressBar = new javax.swing.JProgressBar();
        jPanel3 = new javax.swing.JPanel();
        statusLabel = new javax.swing.JLabel();
        showDownloadsButton = new javax.swing.JButton();

        org.jdesktop.layout.GroupLayout jPanel1Layout = new org.jdesktop.layout.GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(0, 100, Short.MAX_VALUE)
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(0, 100, Short.MAX_VALUE)
        );

        reportFrame.setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        reportFrame.setTitle("Hardware Report");

        reportScroller.setHorizontalScrollBarPolicy(javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        reportScroller.setVerticalScrollBarPolicy(javax.swing.ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);

        showDetailedHWReportButton.setText("Show detailed report");
        showDetailedHWReportButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                showDetailedHWReportButtonActionPerformed(evt);
            }
        });

        summaryHWReportText.setContentType("text/html");
        summaryHWReportText.setEditable(false);
        summaryHWReportText.setText("<html>Moviestorm has automatically selected the best settings for your hardware.\n<br><br>You can change these in the Settings menu in Moviestorm\n");
        summaryHWReportText.setOpaque(false);

        jButton1.setText("OK");
        jButton1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton1ActionPerformed(evt);
            }
        });

        org.jdesktop.layout.GroupLayout reportFrameLayout = new org.jdesktop.layout.GroupLayout(reportFrame.getContentPane());
        reportFrame.getContentPane().setLayout(reportFrameLayout);
        reportFrameLayout.setHorizontalGroup(
            reportFrameLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(reportScroller, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 555, Short.MAX_VALUE)
            .add(reportFrameLayout.createSequentialGroup()
                .addContainerGap()
                .add(reportFrameLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(reportFrameLayout.createSequentialGroup()
                        .add(summaryHWReportText, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 515, Short.MAX_VALUE)
                        .addContainerGap())
                    .add(reportFrameLayout.createSequentialGroup()
                        .add(showDetailedHWReportButton)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, 86, Short.MAX_VALUE)
                        .add(jButton1)
                        .addContainerGap(201, Short.MAX_VALUE))))
        );
        reportFrameLayout.setVerticalGroup(
            reportFrameLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(org.jdesktop.layout.GroupLayout.TRAILING, reportFrameLayout.createSequentialGroup()
                .addContainerGap()
                .add(summaryHWReportText, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 144, Short.MAX_VALUE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
                .add(reportFrameLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(showDetailedHWReportButton, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 29, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                    .add(jButton1))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
                .add(reportScroller, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 353, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .add(20, 20, 20))
        );

        reportFrameLayout.linkSize(new java.awt.Component[] {jButton1, showDetailedHWReportButton}, org.jdesktop.layout.GroupLayout.VERTICAL);

        hardwareButton.setToolTipText("Hardware report");
        hardwareButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                hardwareButtonActionPerformed(evt);
            }
        });

        quitButton.setIcon(new javax.swing.ImageIcon("boot/Data/UI/i_quit_small.png")); // NOI18N
        quitButton.setToolTipText("Quit");
        quitButton.setBorder(null);
        quitButton.setPressedIcon(new javax.swing.ImageIcon("boot/Data/UI/i_quit_small_p.png")); // NOI18N
        quitButton.setRolloverIcon(new javax.swing.ImageIcon("boot/Data/UI/i_quit_small_h.png")); // NOI18N
        quitButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                quitButtonActionPerformed(evt);
            }
        });

        // Closing the main frame exits the JVM, which also removes the launcher.lock file
        // registered with deleteOnExit in main.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setTitle("Moviestorm");
        setBackground(new java.awt.Color(0, 0, 0));

        infoScroller.setBackground(new java.awt.Color(0, 0, 0));
        infoScroller.setBorder(null);
        infoScroller.setHorizontalScrollBarPolicy(javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        infoScroller.setVerticalScrollBarPolicy(javax.swing.ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        infoScroller.setOpaque(false);
        infoScroller.setPreferredSize(new java.awt.Dimension(600, 467));

        bannerPanel.setPreferredSize(new java.awt.Dimension(600, 107));
        bannerPanel.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mousePressed(java.awt.event.MouseEvent evt) {
                bannerPanelMousePressed(evt);
            }
            public void mouseReleased(java.awt.event.MouseEvent evt) {
                bannerPanelMouseReleased(evt);
            }
        });
        bannerPanel.addMouseMotionListener(new java.awt.event.MouseMotionAdapter() {
            public void mouseDragged(java.awt.event.MouseEvent evt) {
                bannerPanelMouseDragged(evt);
            }
        });

        loginButton.setText("Log in");
        loginButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                loginButtonActionPerformed(evt);
            }
        });

        signedOnLabel.setFont(signedOnLabel.getFont().deriveFont(signedOnLabel.getFont().getStyle() | java.awt.Font.BOLD));
        signedOnLabel.setForeground(new java.awt.Color(255, 255, 255));
        signedOnLabel.setText("Please sign in - you must be registered to use Moviestorm");

        unreadMsgsLabel.setText("(0)");
        unreadMsgsLabel.setFont(unreadMsgsLabel.getFont().deriveFont(unreadMsgsLabel.getFont().getStyle() | java.awt.Font.BOLD));

        org.jdesktop.layout.GroupLayout bannerPanelLayout = new org.jdesktop.layout.GroupLayout(bannerPanel);
        bannerPanel.setLayout(bannerPanelLayout);
        bannerPanelLayout.setHorizontalGroup(
            bannerPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(bannerPanelLayout.createSequentialGroup()
                .add(35, 35, 35)
                .add(loginButton)
                .add(18, 18, 18)
                .add(signedOnLabel)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(unreadMsgsLabel, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .add(hardwareButton)
                .add(subsLabel)
                .add(quitButton)
                .addContainerGap(137, Short.MAX_VALUE))
        );
        bannerPanelLayout.setVerticalGroup(
            bannerPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(org.jdesktop.layout.GroupLayout.TRAILING, bannerPanelLayout.createSequentialGroup()
                .addContainerGap(84, Short.MAX_VALUE)
                .add(bannerPanelLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(signedOnLabel)
                    .add(loginButton)
                    .add(unreadMsgsLabel, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                    .add(hardwareButton)
                    .add(subsLabel)
                    .add(quitButton)))
        );

        jPanel2.setBackground(new java.awt.Color(0, 0, 0));

        // Enabled later by CheckReadyTask; while disabled the wait icon is shown.
        startButton.setIcon(new javax.swing.ImageIcon("boot/Data/UI/Start_Button_Normal_80px.png")); // NOI18N
        startButton.setToolTipText("Getting ready...");
        startButton.setDisabledIcon(new javax.swing.ImageIcon("boot/Data/UI/Start_Button_Wait_80px.png")); // NOI18N
        startButton.setEnabled(false);
        startButton.setPressedIcon(new javax.swing.ImageIcon("boot/Data/UI/Start_Button_Click_80px.png")); // NOI18N
        startButton.setRolloverIcon(new javax.swing.ImageIcon("boot/Data/UI/Start_Button_Highlight_80px.png")); // NOI18N
        startButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                startButtonActionPerformed(evt);
            }
        });

        updateButton.setText("Update");
        updateButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                updateButtonActionPerformed(evt);
            }
        });

        addOnsButton.setText("<html><p align=center>Get More<br>Content</p>");
        addOnsButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                addOnsButtonActionPerformed(evt);
            }
        });

        startModshopButton.setText("<html><p align=center>Modder's<br>Workshop</p>");
        startModshopButton.setEnabled(false);
        startModshopButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                startModshopButtonActionPerformed(evt);
            }
        });

        progressBar.setOpaque(true);
        progressBar.setString("");
        progressBar.setStringPainted(true);
        progressBar.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                progressBarMouseClicked(evt);
            }
        });

        jPanel3.setOpaque(false);

        statusLabel.setFont(new java.awt.Font("Arial", 0, 10)); // NOI18N
        statusLabel.setForeground(new java.awt.Color(255, 255, 255));
        statusLabel.setText(" ");
        statusLabel.setFocusable(false);

        showDownloadsButton.setFont(showDownloadsButton.getFont().deriveFont(showDownloadsButton.getFont().getSize()-2f));
        showDownloadsButton.setText("Downloads");
        showDownloadsButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                showDownloadsButtonActionPerformed(evt);
            }
        });

        org.jdesktop.layout.GroupLayout jPanel3Layout = new org.jdesktop.layout.GroupLayout(jPanel3);
        jPanel3.setLayout(jPanel3Layout);
        jPanel3Layout.setHorizontalGroup(
            jPanel3Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(jPanel3Layout.createSequentialGroup()
                .add(statusLabel, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 350, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(showDownloadsButton))
        );
        jPanel3Layout.setVerticalGroup(
            jPanel3Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(jPanel3Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                .add(statusLabel, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 20, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .add(showDownloadsButton))
        );

        org.jdesktop.layout.GroupLayout jPanel2Layout = new org.jdesktop.layout.GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .add(jPanel2Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING, false)
                    .add(jPanel2Layout.createSequentialGroup()
                        .add(0, 0, 0)
                        .add(addOnsButton)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(updateButton)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(startModshopButton))
                    .add(progressBar, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 455, Short.MAX_VALUE)
                    .add(jPanel3, 0, 455, Short.MAX_VALUE))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, 44, Short.MAX_VALUE)
                .add(startButton, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, 93, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
        );

        // linkSize makes the three small buttons share one width here and one height below.
        jPanel2Layout.linkSize(new java.awt.Component[] {addOnsButton, startModshopButton, updateButton}, org.jdesktop.layout.GroupLayout.HORIZONTAL);

        jPanel2Layout.setVerticalGroup(
            jPanel2Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(jPanel2Layout.createSequentialGroup()
                .add(4, 4, 4)
                .add(jPanel2Layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(addOnsButton)
                    .add(updateButton)
                    .add(startModshopButton))
                .add(0, 0, 0)
                .add(progressBar, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .add(0, 0, 0)
                .add(jPanel3, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .add(0, 0, 0))
            .add(startButton, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 93, Short.MAX_VALUE)
        );

        jPanel2Layout.linkSize(new java.awt.Component[] {addOnsButton, startModshopButton, updateButton}, org.jdesktop.layout.GroupLayout.VERTICAL);

        org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(bannerPanel, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 602, Short.MAX_VALUE)
            .add(infoScroller, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 602, Short.MAX_VALUE)
            .add(jPanel2, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .add(bannerPanel, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                .add(0, 0, 0)
                .add(infoScroller, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 378, Short.MAX_VALUE)
                .add(0, 0, 0)
                .add(jPanel2, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * With nobody signed in, opens a modal login dialog; LoginPanel.login calls back into
     * noteLogin and closes the dialog only for a non-null user, so a failed attempt leaves it
     * open. With a user signed in the button logs out and refreshes the banner. Other code calls
     * this with a null event.
     */
    private void loginButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_loginButtonActionPerformed
        // Show "Login" dialog
        if (Platform.getUser() == null) {
            // If we bring this dialog up by the "Login" label or the "Sign-in" button,
            // and the user selects and OK, then that user will now be the effective user.
            final JDialog dialog = new JDialog(this, "Please log in to use Moviestorm", true);
            final LoginPanel login = new LoginPanel() {
                public @Override void login(User user) {
                    noteLogin();
                    if (user != null) {
                        dialog.dispose();
                    }
                }
            };
            dialog.setContentPane(login);
            dialog.pack();
            centre(dialog);
            login.focus();
            // Modal: this call blocks the calling thread until the dialog is disposed or closed.
            dialog.setVisible(true);
        } else {
            Platform.logout();
            noteLogin();
        }
    }//GEN-LAST:event_loginButtonActionPerformed

    /**
     * Requires install rights. The dialog is created once and reused, but gets a fresh
     * AddOnManager every time it opens.
     */
    private void addOnsButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_addOnsButtonActionPerformed
        if (canInstall) {
            if (addOnDialog == null) {
                addOnDialog = new JDialog(this, "Content Packs");
            }
            addOnDialog.setContentPane(new AddOnManager(this));
            showWindow(addOnDialog);
        } else {
            restartAsAdmin();
        }
    }//GEN-LAST:event_addOnsButtonActionPerformed

    /**
     * Launches the main application. If downloads are still running the user may cancel, or
     * continue with the downloads window shown. The launcher is disposed, then the shared mutex is
     * polled; each failed try shows a "busy" message, so the launch waits for any running install.
     * The scheduler is stopped, the hardware report is sent on a new thread, and Loader takes over
     * on this thread.
     */
    private void startButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_startButtonActionPerformed
        if (downloadsOutstanding()) {
            int answer = JOptionPane.showConfirmDialog(this, "Moviestorm is currently downloading additional content packs or patches.\nDo you want to start Moviestorm while the downloads continue in the background?", "Start immediately?", JOptionPane.YES_NO_OPTION);
            if (answer == JOptionPane.NO_OPTION) {
                return;
            }
            showDownloadManager();
        }
        dispose();
        // tryAcquireMutex also disables the start button; the permit is not released on this path.
        while (!tryAcquireMutex()) {
            JOptionPane.showMessageDialog(this, "Moviestorm is currently busy.\nPlease wait.", "Please Wait", JOptionPane.INFORMATION_MESSAGE);
        }

        scheduler.shutdown();
        new Thread(new ReportHardwareTask()).start();
        Loader.loadMoviestorm();

    }//GEN-LAST:event_startButtonActionPerformed

    private void updateButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_updateButtonActionPerformed
        update();
    }//GEN-LAST:event_updateButtonActionPerformed

    private void hardwareButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_hardwareButtonActionPerformed
        showHardwareReport();
    }//GEN-LAST:event_hardwareButtonActionPerformed

    /**
     * Same sequence as the start button, ending in Loader.loadModShop; no hardware report is sent.
     */
    private void startModshopButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_startModshopButtonActionPerformed
        if (downloadsOutstanding()) {
            int answer = JOptionPane.showConfirmDialog(
                    this, "Moviestorm is currently downloading additional content packs or patches.\nDo you want to start Moviestorm while the downloads continue in the background?",
                    "Start immediately?", JOptionPane.YES_NO_OPTION);
            if (answer == JOptionPane.NO_OPTION) {
                return;
            }
            showDownloadManager();
        }
        dispose();
        while (!tryAcquireMutex()) {
            JOptionPane.showMessageDialog(this, "Moviestorm is currently busy.\nPlease wait.", "Please Wait", JOptionPane.INFORMATION_MESSAGE);
        }
        scheduler.shutdown();
        Loader.loadModShop();
    }//GEN-LAST:event_startModshopButtonActionPerformed

    private void progressBarMouseClicked(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_progressBarMouseClicked
    }//GEN-LAST:event_progressBarMouseClicked

    /**
     * Reveals the detailed report under the summary and packs the window so it grows to fit.
     */
    private void showDetailedHWReportButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_showDetailedHWReportButtonActionPerformed
        reportScroller.setVisible(true);
        reportFrame.pack();
    }//GEN-LAST:event_showDetailedHWReportButtonActionPerformed

    /**
     * Only hides the report window; it is reused by the next showHardwareReport.
     */
    private void jButton1ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton1ActionPerformed
        reportFrame.setVisible(false);
    }//GEN-LAST:event_jButton1ActionPerformed

    private void showDownloadsButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_showDownloadsButtonActionPerformed
        showDownloadManager();
    }//GEN-LAST:event_showDownloadsButtonActionPerformed

    /**
     * Moves the frame by the pointer's travel since the press: pressing at (700, 250) with the
     * frame at (660, 230) and dragging to (750, 300) moves it to (710, 280). Drags with no
     * recorded press are ignored.
     */
    private void bannerPanelMouseDragged(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_bannerPanelMouseDragged
        if (mouseStart!=null) {
            setLocation(evt.getLocationOnScreen().x-mouseStart.x+frameStart.x, evt.getLocationOnScreen().y-mouseStart.y+frameStart.y);
        }
    }//GEN-LAST:event_bannerPanelMouseDragged

    private void bannerPanelMousePressed(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_bannerPanelMousePressed
        mouseStart = new Point(evt.getLocationOnScreen());
        frameStart = new Point(getLocationOnScreen());
    }//GEN-LAST:event_bannerPanelMousePressed

    private void bannerPanelMouseReleased(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_bannerPanelMouseReleased
        mouseStart = null;
    }//GEN-LAST:event_bannerPanelMouseReleased

    /**
     * Exits at once; queued downloads and installs stop with the JVM, and deleteOnExit removes the
     * lock file.
     */
    private void quitButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_quitButtonActionPerformed
        System.exit(0);
    }//GEN-LAST:event_quitButtonActionPerformed

    /**
     * Pointer and frame positions in screen coordinates at the last press on the banner;
     * mouseStart is null when no drag is in progress.
     */
    private Point mouseStart;
    private Point frameStart;



    /**
     * Launcher settings read from the platform's boot properties file; this class reads them but
     * never writes them back.
     */
    public static Properties properties = new Properties();
    /**
     * Persistent per-component Status values plus the requiredAddOns list; every saveStatus or
     * addRequiredAddOns call writes the whole table back to boot/status.properties.
     */
    public static Properties statuses = new Properties();


    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton addOnsButton;
    private javax.swing.JPanel bannerPanel;
    private javax.swing.JButton hardwareButton;
    private javax.swing.JScrollPane infoScroller;
    private javax.swing.JButton jButton1;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JPanel jPanel3;
    private javax.swing.JButton loginButton;
    private javax.swing.JProgressBar progressBar;
    private javax.swing.JButton quitButton;
    private javax.swing.JFrame reportFrame;
    private javax.swing.JScrollPane reportScroller;
    private javax.swing.JButton showDetailedHWReportButton;
    private javax.swing.JButton showDownloadsButton;
    private javax.swing.JLabel signedOnLabel;
    private javax.swing.JButton startButton;
    private javax.swing.JButton startModshopButton;
    private javax.swing.JLabel statusLabel;
    private javax.swing.JLabel subsLabel;
    private javax.swing.JTextPane summaryHWReportText;
    private zenvarix.launcher.LinkLabel unreadMsgsLabel;
    private javax.swing.JButton updateButton;
    // End of variables declaration//GEN-END:variables
    private JFrame downloadsFrame;

    /**
     * Reads boot-mac or boot-win properties by platform, and the status file when present; a
     * missing or unreadable settings file is only logged. The three server URLs are then taken
     * from the properties, falling back to the built-in defaults, so main must call this before
     * anything downloads.
     */
    static void loadProperties() {
        File bootProperties = new File(installDir, SystemSpecifics.IS_MAC ? "boot/boot-mac.properties" : "boot/boot-win.properties");
        File statusProperties = new File(installDir, "boot/status.properties");
        try {
            FileInputStream in = new FileInputStream(bootProperties);
            properties.load(in);
            in.close();
        } catch (Exception X) {
            X.printStackTrace(Platform.log);
        }

        if (statusProperties.exists()) {
            try {
                FileInputStream in = new FileInputStream(statusProperties);
                statuses.load(in);
                in.close();
            } catch (Exception X) {
                X.printStackTrace(Platform.log);
            }
        }
        DOWNLOAD_ROOT = properties.getProperty("download.URL", "http://www.studio.example/download/");
        ADDON_DOWNLOAD_ROOT = properties.getProperty("addons.URL", "http://www.studio.example/download/addons/");
        MOTD_URL = properties.getProperty("motd.URL", "http://www.studio.example/download/motd/");
    }

    /**
     * Rewrites the whole status file with the "Launcher Status" header each time; failures are
     * only logged, so the in-memory statuses can differ from the file.
     */
    static void saveProperties() {
        try {
            File statusProperties = new File(installDir, "boot/status.properties");
            FileOutputStream out = new FileOutputStream(statusProperties);
            statuses.store(out, "Launcher Status");
            out.close();
        } catch (Exception X) {
            X.printStackTrace(Platform.log);
        }
    }

    /**
     * Applies files left in boot/move: each entry is copied over the matching path in the install
     * folder, then removed from boot/move. Without install rights it asks to restart as admin
     * instead. If at least one entry moved, it shows a restart notice and restarts, which exits;
     * entries that failed are logged and stay for the next start.
     */
    static void doStartupMoves() {
        File finalMoveDir = new File(installDir, "boot/move");
        // list() returns null when the folder is absent; isDirectory is checked first so that case
        // reads as nothing to move.
        boolean stuffToMove = finalMoveDir.isDirectory() && finalMoveDir.list().length > 0;

        if (!stuffToMove) {
            return;
        }

        if (!canInstall) {
            restartAsAdmin();
            return;
        }
        boolean moved = false;

        for (String name : finalMoveDir.list()) {
            File targetFile = new File(installDir, name);
            File tempFile = new File(finalMoveDir, name);
            try {
                if (tempFile.isDirectory()) {
                    targetFile.mkdir();
                    FileUtil.copyDirectoryContent(tempFile, targetFile, true);
                    FileUtil.deleteDir(tempFile);
                } else {
                    FileUtil.copyFile(tempFile, targetFile, true);
                    tempFile.delete();
                }
                moved = true;
            } catch (IOException ex) {
                Platform.log.printf("Failed to move %s -> %s due to %s\n", tempFile, targetFile, ex);
            }
        }

        if (moved) {
            JOptionPane.showMessageDialog(null, null, "Please restart Moviestorm!", JOptionPane.INFORMATION_MESSAGE);
            restart("");
        }
    }

    /**
     * Entry point. Order matters: arguments set canInstall and the auto-start flags before
     * doStartupMoves and CheckReadyTask read them; the lock file is checked and rewritten;
     * settings are loaded before proxies are configured from them and before firewalledUserLogin
     * seeds the cache; and the frame is created last, on the event thread.
     */
    public static void main(String[] args) {
        installDir = new File(".");
        installDir.mkdirs();
        new File(installDir, "boot").mkdirs();

        boolean restart = false;
        for (String arg : args) {
            if ("-noinstall".equalsIgnoreCase(arg)) {
                canInstall = false;
            } else if ("-moviestorm".equalsIgnoreCase(arg)) {
                startMoviestorm = true;
            } else if ("-modshop".equalsIgnoreCase(arg)) {
                startModshop = true;
            } else if ("-restart".equalsIgnoreCase(arg)) {
                restart = true;
            }
        }

        try {
            Platform.setLogFile(Platform.getHomeFile("boot.log"), restart);
            if (restart) {
                Platform.log.println("RESTARTED");
            }
        } catch (Exception X) {
            X.printStackTrace();
        }

        // An existing lock file without -restart means an earlier launcher did not exit normally
        // or is still running; Cancel exits, OK continues and overwrites the lock.
        File lock = Platform.getCacheFile("launcher.lock");
        if (lock.exists() && !restart) { // This check is not concurrent-proof, but simple to use.
            if (JOptionPane.showConfirmDialog(null,
                        "It looks like Moviestorm has crashed, or is still running.\n\nClick OK to start Moviestorm again, so you can Resume your movie.\nClick Cancel if you are currently using Moviestorm.\n\nPlease do not use more than one instance of Moviestorm \nat once, as this may corrupt your project files.",
                        "Moviestorm crashed?",
                        JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE)!=JOptionPane.OK_OPTION) {
                System.exit(0);
            }
        }
        // The lock holds the current date as text; a failed write is ignored, and deleteOnExit
        // removes the file on a normal JVM exit.
        try {
            FileWriter lockWriter = new FileWriter(lock);
            lockWriter.write(new Date().toString());
            lockWriter.close();
        } catch (IOException ex) {}
        lock.deleteOnExit();
        doStartupMoves();

        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {
            e.printStackTrace(Platform.log);
        }

        // user.dir is set to the absolute install path only after the startup moves have run.
        System.setProperty("user.dir", installDir.getAbsolutePath());

        Platform.log.printf("Moviestorm launcher starting %s %s\n", new File(".").getAbsolutePath(), new Date());

        loadProperties();
        configureProxies();
        firewalledUserLogin();

        // The frame is built on the event dispatch thread; its constructor starts the hardware
        // gathering.
        java.awt.EventQueue.invokeLater(new Runnable() {

            public void run() {
                new Launcher().setVisible(true);
            }
        });
    }

    /**
     * Copies proxy settings from the launcher properties into the JVM's system properties, only
     * when all four HTTP and HTTPS host and port values are present. A default Authenticator with
     * the configured user and password is installed only when both are non-empty; with no proxy
     * set, the authentication settings are ignored.
     */
    private static void configureProxies() {
        final String httpProxyHost = properties.getProperty("http.proxyHost");
        final String httpProxyPort = properties.getProperty("http.proxyPort");
        final String httpsProxyHost = properties.getProperty("https.proxyHost");
        final String httpsProxyPort = properties.getProperty("https.proxyPort");
        if (httpProxyHost != null && httpProxyPort != null && httpsProxyHost != null && httpsProxyPort != null) {
            Properties systemSettings = System.getProperties();
            systemSettings.put("http.proxyHost", httpProxyHost);
            systemSettings.put("http.proxyPort", httpProxyPort);
            systemSettings.put("https.proxyHost", httpsProxyHost);
            systemSettings.put("https.proxyPort", httpsProxyPort);
            System.setProperties(systemSettings);

            final String proxyAuthUser = properties.getProperty("http.proxy.auth.user");
            final String proxyAuthPassword = properties.getProperty("http.proxy.auth.password");
            if (proxyAuthUser != null && proxyAuthUser.length() > 0 && proxyAuthPassword != null && proxyAuthPassword.length() > 0) {
                Authenticator.setDefault(new Authenticator() {

                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(proxyAuthUser, proxyAuthPassword.toCharArray());
                    }
                });
            }
        }
    }

    /**
     * Seeds the user's cache with boot/user.xmls when the cache has no user file yet; an existing
     * cached file is never overwritten, and a failed copy is only logged.
     */
    static void firewalledUserLogin() {
        // if we have a user.xml in the boot directory then we want to install it here...
        File defaultUserXml = new File("boot", "user.xmls");
        File cacheDir = Platform.getHomeFile(".cache");
        File userXml = new File(cacheDir, "user.xmls");
        if (!userXml.exists() && defaultUserXml.exists()) {
            try {
                cacheDir.mkdirs();
                FileUtil.copyFile(defaultUserXml, userXml, true);
            } catch (Exception X) {
                Platform.log.printf("Failed to install user.xml due to: %s\n", X.getMessage());
                X.printStackTrace(Platform.log);
            }
        }
    }

    /**
     * Lifecycle of a component in statuses: NO, then DOWNLOADING while a DownloadTask runs,
     * DOWNLOADED or ERROR when it ends, and INSTALLED after InstallOnlyTask unpacks it.
     * queueInstall resets a replaced add-on back to NO.
     */
    public enum Status {
        NO, DOWNLOADING, DOWNLOADED, INSTALLED, ERROR
    }

    /**
     * A key with no saved entry reads as NO; a stored value that is not one of the enum names
     * makes valueOf throw IllegalArgumentException.
     */
    Status getStatus(String key) {
        return Status.valueOf(statuses.getProperty(key, Status.NO.toString()));
    }

    /* Used by the download and install tasks. */
    public void saveStatus(String key, Status status) {
        // Persists immediately, so statuses survive a crash or restart between steps.
        statuses.setProperty(key, status.toString());
        saveProperties();
    }

    /**
     * The list saved in statuses wins over the launcher property, and with neither the answer is
     * just CORE. Entries are split on runs of commas, spaces or tabs, so "CORE, BASE" gives CORE
     * and BASE.
     */
    String[] getRequiredAddOns() {
        String requiredAddOns = statuses.getProperty("requiredAddOns");
        if (requiredAddOns == null) {
            requiredAddOns = properties.getProperty("requiredAddOns");
        }
        return requiredAddOns != null ? requiredAddOns.split("[\\, \t]+") : new String[] { "CORE" };
    }

    /**
     * Merges the current list with the given names, keeping first-seen order and dropping repeats,
     * then saves it to statuses: for a current list CORE and argument BASE the stored value is
     * "CORE, BASE".
     */
    void addRequiredAddOns(String... addons) {
        List<String> requiredAddOns = new ArrayList<String>();
        for (String addon : getRequiredAddOns()) {
            if (!requiredAddOns.contains(addon)) {
                requiredAddOns.add(addon);
            }
        }
        for (String addon : addons) {
            if (!requiredAddOns.contains(addon)) {
                requiredAddOns.add(addon);
            }
        }

        StringBuffer property = new StringBuffer();
        for (String addOn : requiredAddOns) {
            property.append(addOn).append(", ");
        }

        // The substring removes the trailing ", " left by the join loop.
        statuses.setProperty("requiredAddOns", property.substring(0, property.length() - 2));
        saveProperties();
    }

    /**
     * No property means no exclusions; entries use the same separators as getRequiredAddOns.
     */
    String[] getExcludedAddOns() {
        String excludedAddOns = properties.getProperty("excludedAddOns");
        return excludedAddOns != null ? excludedAddOns.split("[\\, \t]+") : new String[0];
    }




    /**
     * Queues a download followed by an install unless the component is already queued, completed
     * this session or INSTALLED. CORE and BASE are jar packs unpacked into the install folder; any
     * other name is an .addon pack unpacked into AddOn/<name>. The InstallOnlyTask constructor
     * adds the component to installsQueued right away, so a second call made before either task
     * runs is ignored.
     */
    public void queueDownloadAndInstall(String component) {
        if (installsQueued.contains(component)) { return; }
        if (installsCompleted.contains(component)) { return; }
        if (getStatus(component)==Status.INSTALLED) { return; }

        if (canInstall) {
            String packFilename;
            String targetDir;
            if (component.equals("CORE")) {
                packFilename = "Moviestorm-core.jar";
                targetDir = ".";
            } else if (component.equals("BASE")) {
                packFilename = "Moviestorm-base.jar";
                targetDir = ".";
            } else {
                packFilename = component + ".addon";
                targetDir = "AddOn/" + component;
            }
            // queueDownload submits nothing when the pack is already DOWNLOADED, and the install
            // task then uses the existing file.
            queueDownload(component, packFilename);
            executor.submit(new InstallOnlyTask(component, component, new File(DOWNLOAD_FOLDER, packFilename), targetDir));
        } else {
            restartAsAdmin();
        }
    }

    /**
     * Download only: no install is queued here, and the downloads window is brought up to show
     * progress.
     */
    public void queueDownload(String component) {
        queueDownload(component,component+".addon");
        showDownloadManager();
    }

    /**
     * Submits a DownloadTask only for NO, ERROR or DOWNLOADING; DOWNLOADING is included so a
     * download left in that state by an earlier run is started again. DOWNLOADED and INSTALLED
     * submit nothing.
     */
    public void queueDownload(String component, String packFilename) {
        switch (getStatus(component)) {
            case ERROR:
            case NO:
            case DOWNLOADING:
                executor.submit(new DownloadTask(component, packFilename));
                break;
        }
    }

    /**
     * Installs a pack file chosen from disk. The add-on name is the file name before its last
     * ".addon", so Props.addon gives Props; the name must contain ".addon". Replacing an INSTALLED
     * add-on needs confirmation, uninstalls the existing one and resets its status to NO before
     * the install is queued.
     */
    public void queueInstall(File addOnFile) {
        String addOn = addOnFile.getName().substring(0, addOnFile.getName().lastIndexOf(".addon"));

        if (getStatus(addOn) == Status.INSTALLED) {
            int replace = JOptionPane.showConfirmDialog(null, addOn + " has already been installed.\nDo you really want to uninstall it and replace it with this version?", "Re-install " + addOn + " ?", JOptionPane.YES_NO_OPTION);
            if (replace != JOptionPane.YES_OPTION) {
                return;
            }
            AddOn existing = AddOn.getAddOn(addOn);
            if (existing!=null) {
                existing.uninstall();
            }
            saveStatus(addOn, Status.NO);
        }
        if (canInstall) {
            executor.submit(new InstallOnlyTask(addOn, addOn, addOnFile, "AddOn/" + addOn));
        } else {
            restartAsAdmin();
        }
    }


    /* Download and install an add-on, then check for updates. */
    public void queueDownloadInstallAndPatch(String component) {
        // Same guards as queueDownloadAndInstall, but always treats the component as an .addon
        // pack; the update check queued last runs only after the install on the single executor.
        if (installsQueued.contains(component)) { return; }
        if (installsCompleted.contains(component)) { return; }
        if (getStatus(component)==Status.INSTALLED) { return; }

        if (canInstall) {
            String packFilename = component + ".addon";
            String targetDir = "AddOn/" + component;

            queueDownload(component, packFilename);
            executor.submit(new InstallOnlyTask(component, component, new File(DOWNLOAD_FOLDER, packFilename), targetDir));
            queueUpdates();
        } else {
            restartAsAdmin();
        }
    }

    public void queueUpdates() {
        executor.submit(new CheckUpdatesTask());
    }

    /* Progress suffix such as " (2/5)" while several installs are pending. */
    String getNofM() {
        // Counts the current install as completed + 1 out of queued plus completed. Example: 1
        // completed and 3 queued gives " (2/4)"; with 0 completed and 1 queued, 1 is not below 1,
        // so the suffix is empty.
        int completed = installsCompleted.size();
        int total = installsQueued.size() + completed;
        return completed + 1 < total ? String.format(" (%d/%d)", completed + 1, total) : "";
    }

    /**
     * Components whose InstallOnlyTask is pending, added at task construction and removed when it
     * finishes or gives up; installsCompleted holds those that went through install this session.
     */
    List<String> installsQueued;
    List<String> installsCompleted;
    /**
     * Shared model behind the downloads window; every DownloadTask adds itself on construction and
     * update adds patch downloads.
     */
    DownloadManager.DownloadModel downloadQueue;
    /**
     * Count of DownloadTask runs that have ended, whatever their outcome.
     */
    int numDownloads;
    boolean started;
    boolean infoPaneLocked;

    /**
     * Mirrors a Download's progress into the launcher's bar and status line on every notification.
     * The bar text is the download's own progress string plus the getNofM suffix, and its tooltip
     * lists the components waiting to install. Only DOWNLOADING moves the bar; other states just
     * rewrite the status line.
     */
    private class DownloadObserver implements Observer {
        public void update(Observable o, Object arg) {
            Download download = (Download)o;

            setProgressBarVisible(true);
            progressBar.setString(download.getProgressString() + getNofM());
            progressBar.setToolTipText(installsQueued.toString());
            switch (download.getStatus()) {
                case DOWNLOADING:
                    progressBar.setMaximum(100);
                    progressBar.setValue((int)download.getProgress());
                    // Example: "12.50 MB of 40.00 MB (350 KB/sec)" followed by the time estimate;
                    // a rate under 100 bytes per second replaces the estimate with "- Stalled?".
                    statusLabel.setText(String.format("%s of %s (%s/sec)   %s",
                            compactBytes(download.getDownloaded()),
                            compactBytes(download.getSize()),
                            compactBytes((long)download.getDatarate()),
                            download.getDatarate() < 100 ? "- Stalled?" : timeRemaining(download.getTimeRemaining())));
                    break;

                case CANCELLED:
                statusLabel.setText(String.format("CANCELLED: %s of %s",
                        compactBytes(download.getDownloaded()),
                        compactBytes(download.getSize())));
                break;

                case PAUSED:
                statusLabel.setText(String.format("PAUSED: %s of %s",
                        compactBytes(download.getDownloaded()),
                        compactBytes(download.getSize())));
                break;

                case STALLED:
                statusLabel.setText(String.format("STALLED: %s of %s",
                        compactBytes(download.getDownloaded()),
                        compactBytes(download.getSize())));
                break;

                case ERROR:
                statusLabel.setText(String.format("FAILED: %s", download.getStatusMessage()));
                break;

                case COMPLETE:
                statusLabel.setText(String.format("FINISHED: %s",
                        compactBytes(download.getSize())));
                break;

                case VERIFIED:
                statusLabel.setText(String.format("VERIFIED: %s",
                        compactBytes(download.getSize())));
            }
        }
    }

    /**
     * Downloads that are running, stalled or waiting count as outstanding; paused, cancelled,
     * failed, complete or verified ones do not.
     */
    boolean downloadsOutstanding() {
        for (int n = 0; n < downloadQueue.size(); n++) {
            switch (((Download) downloadQueue.get(n)).getStatus()) {
                case DOWNLOADING:
                case STALLED:
                case WAITING:
                    return true;
            }
        }
        return false;
    }

    /**
     * A Download bound to one component's pack, run on the executor. Its URL is built only in run,
     * from the add-on or the general download root depending on the .addon suffix, so the roots
     * set by loadProperties apply. It records DOWNLOADING before transferring and DOWNLOADED or
     * ERROR afterwards.
     */
    private class DownloadTask extends Download {
        String addOn;
        String packFilename;

        DownloadTask(String addOn) {
            this(addOn, addOn+".addon");
        }

        DownloadTask(String addOn, String packFilename) {
            super(addOn, DOWNLOAD_FOLDER,null,true);
            this.addOn = addOn;
            this.packFilename = packFilename;
            // Added to the shared model at construction, so the downloads window lists it while it
            // still waits on the executor.
            downloadQueue.add(this);
        }

        public void run() {
            try {
                // Example: "Props.addon" resolves against ADDON_DOWNLOAD_ROOT, while the CORE and
                // BASE jar packs use DOWNLOAD_ROOT.
                url = new URL((packFilename.endsWith(".addon") ? ADDON_DOWNLOAD_ROOT : DOWNLOAD_ROOT) + packFilename);

                // After a failed attempt the temporary file is deleted so this run starts from
                // zero.
                if (Launcher.this.getStatus(addOn) == Launcher.Status.ERROR) {
                    getTmpFile().delete();
                }
                checkIncomplete();

                addObserver(new DownloadObserver());

                saveStatus(addOn, Launcher.Status.DOWNLOADING);

                super.run();
                numDownloads++;
                // Only COMPLETE counts as success; every other end state, including cancelled or
                // paused, is recorded as ERROR, which makes the next run delete the partial file.
                if (getStatus() == Download.Status.COMPLETE) {
                    saveStatus(addOn, Launcher.Status.DOWNLOADED);
                } else {
                    saveStatus(addOn, Launcher.Status.ERROR);
                }
            } catch (MalformedURLException x) {
                x.printStackTrace(Platform.log);
            }
        }
    }

    /**
     * Unpacks one downloaded pack into its target folder. Queued right behind the matching
     * DownloadTask, it checks at run time rather than at construction whether the pack exists. The
     * unpacking runs only while holding the shared mutex, so it cannot overlap a launch.
     */
    private class InstallOnlyTask implements Runnable {
        String key;
        String title;
        File packFile;
        File targetDir;

        /**
         * targetDir is taken relative to installDir. The key is added to installsQueued here, on
         * the caller's thread, which lets the queue methods reject a duplicate before the task
         * runs.
         */
        InstallOnlyTask(String key, String title, File packFile, String targetDir) {
            this.key = key;
            this.title = title;
            DOWNLOAD_FOLDER.mkdirs();
            this.packFile = packFile;
            this.targetDir = new File(installDir, targetDir);
            installsQueued.add(key);
        }

        /**
         * Returns quietly if the component is already INSTALLED or its pack file is missing, for
         * example after a failed download. If the mutex is taken because a launch has begun,
         * nothing is installed; a pack left DOWNLOADED is queued again by checkAddOns on a later
         * run. After install, the key moves from installsQueued to installsCompleted whether it
         * succeeded or not.
         */
        public void run() {
            Status status = getStatus(key);
            if (status == Status.INSTALLED) {
                installsQueued.remove(key);
                return;
            }
            if (!packFile.exists()) {
                Platform.log.printf("Cannot install %s - missing!\n", packFile);
                installsQueued.remove(key);
                return;
            }
            setProgressBarVisible(true);

            if (!tryAcquireMutex()) {
                Platform.log.printf("Moviestorm is running, deferring install until restart.\n");
                return;
            }

            Platform.log.printf("Installing AddOn %s\n", key);

            // releaseMutex sits in finally, so a failing install still frees the mutex and queues
            // a ready check.
            try {
                install();
            } finally {
                releaseMutex();
            }
            installsQueued.remove(key);
            installsCompleted.add(key);
        }

        /**
         * Streams the jar entries straight to disk: directories are created, files are written
         * after making their parent folders. The bar's maximum is the pack size and its value is
         * the bytes already taken from the file, so a 50 MB pack with 20 MB read shows 40%.
         * INSTALLED is saved only after the last entry; on an exception the failure is shown
         * instead. PatchStatus is cleared either way.
         */
        public void install() {
            targetDir.mkdir();
            int length = (int) packFile.length();
            setProgressBarVisible(true);
            progressBar.setMaximum(length);
            progressBar.setString("Installing " + title + getNofM());
            progressBar.setStringPainted(true);
            JarInputStream in = null;
            try {
                FileInputStream fileIn = new FileInputStream(packFile);
                in = new JarInputStream(new BufferedInputStream(fileIn));
                while (true) {
                    ZipEntry entry = in.getNextEntry();
                    if (entry == null) {
                        break;
                    }

                    Platform.log.printf("Installing %s\n", entry.getName());
                    statusLabel.setText(entry.getName());
                    File file = FileUtil.inside(targetDir, entry.getName());
                    if (entry.isDirectory()) {
                        file.mkdirs();
                    } else {
                        file.getParentFile().mkdirs();
                        FileUtil.writeFile(file, in);
                    }
                    progressBar.setValue(length - fileIn.available());
                }
                progressBar.setString("Finished installing " + title);
                statusLabel.setText("FINISHED");
                saveStatus(key, Status.INSTALLED);
                AddOn.getAddOn(key).setStatus(AddOn.Status.INSTALLED);
            } catch (Exception X) {
                X.printStackTrace(Platform.log);
                progressBar.setString("Failed to install " + title);
                statusLabel.setText("FAILED: " + X.getMessage());
            } finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (IOException X) {}
            }
            PatchStatus.clear();
        }
    }

    /**
     * Runnable wrapper so checkForUpdates runs at its place in the executor queue.
     */
    private class CheckUpdatesTask implements Runnable {
        public void run() {
            checkForUpdates();
        }
    }

    /**
     * Decides whether the start buttons may be enabled: a user must be signed in and CORE plus
     * every required add-on must be INSTALLED. When ready it first runs an update check inline on
     * this executor thread, then enables Start, shows the workshop button for modders with install
     * rights, and performs any requested auto-start.
     */
    private class CheckReadyTask implements Runnable {
        public void run() {
            timeSoFar("Check Ready begin");
            hardwareButton.setEnabled(true);
            boolean requiredInstalled = getStatus("CORE")==Status.INSTALLED;
            for (String addOn : getRequiredAddOns()) {
                if (getStatus(addOn)!=Status.INSTALLED) {
                    requiredInstalled = false;
                }
            }
            // Without a user the start buttons are disabled whatever is installed.
            if (Platform.getUser()==null) {
                startButton.setEnabled(false);
                startButton.setToolTipText("Please log in first...");
                startModshopButton.setEnabled(false);
            } else if (requiredInstalled) {
                checkForUpdates();
                timeSoFar("READY TO START");
                startButton.setEnabled(true);
                startButton.setToolTipText(null);
                if (canInstall && Platform.isModder()) {
                    startModshopButton.setVisible(true);
                    startModshopButton.setEnabled(true);
                }
                // The autostart property is checked on every ready pass, while the -moviestorm
                // flag is cleared here so it triggers only once. The click is posted to the event
                // thread, where startButtonActionPerformed runs.
                if (startMoviestorm || "yes".equals(properties.getProperty("autostart","no"))) {
                    startMoviestorm = false;
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            startButton.doClick();
                        }
                    });
                } else if (startModshop) {
                    startModshop = false;
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            startModshopButton.doClick();
                        }
                    });
                }
            }
        }
    }

    /**
     * Slide file names, relative to boot/slideshow, that TeaserTask shows in order before
     * returning to its rotation.
     */
    ConcurrentLinkedQueue<String> slideQueue;

    /**
     * Shows the first slide at once and also queues every slide, the first included, so TeaserTask
     * shows slides[0] again on its next tick before the rest. Null or empty input does nothing.
     */
    public void queueSlides(String[] slides) {
        if (slides==null || slides.length==0) return;

        try { infoPane.setDocument(new File("boot/slideshow", slides[0])); } catch (Exception ex) { ex.printStackTrace(Platform.log); }

        for (String slide: slides) {  
            slideQueue.offer(slide);
        }
    }

    /**
     * Rotates the HTML slides in boot/slideshow, except welcome.html and motd.html, in sorted file
     * order, preferring any slides queued by queueSlides. Each tick does nothing once
     * infoPaneLocked is set.
     */
    private class TeaserTask implements Runnable {
        File slidesFolder = new File("boot/slideshow");
        /**
         * The file list is read when the task is created, so slides added later are not picked up.
         */
        List<File> teasers = Arrays.asList(slidesFolder.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return !name.equals("welcome.html") && !name.equals("motd.html") && name.endsWith("html");
            }
        }));
        int index;

        private TeaserTask() {
            Collections.sort(teasers);
            index = 0;
        }

        public void run() {
            if (infoPaneLocked) {
                return;
            }

            try {
            if (slideQueue.isEmpty()) {
                // index keeps counting and the modulo wraps it, so with three teasers ticks show
                // 0, 1, 2, 0 and so on. With no teasers the modulo by zero throws
                // ArithmeticException, which the catch below logs.
                infoPane.setDocument(teasers.get(index++ % teasers.size()));
            } else {
                infoPane.setDocument(new File(slidesFolder,slideQueue.poll()));
            }
            } catch (Exception X) {
                X.printStackTrace(Platform.log);
            }
        }
    }

    /**
     * Fills the info pane at startup: the welcome page on a first run, otherwise the local
     * motd.html followed by a remote page chosen by the user's account type. It does nothing if
     * release notes have already locked the pane.
     */
    private class MOTDTask implements Runnable {
        boolean firstTime;

        MOTDTask(boolean firstTime) {
            this.firstTime = firstTime;
        }


        public void run() {
            if (infoPaneLocked) {
                return;
            }

            try {
            timeSoFar("MOTD begin");
            if (firstTime) {
                infoPane.setDocument(new File("boot/slideshow/welcome.html"));
            } else {
                infoPane.setDocument(new File("boot/slideshow/motd.html"));
                User user = Platform.getUser();
                // No user gives motd.html, a trial user motd-trial.html, a subscriber
                // motd-sub.html and anyone else motd-expired.html, all under MOTD_URL.
                String motd = user == null ? "motd.html" : (user.isTrial() ? "motd-trial.html" : (user.isSubscriber() ? "motd-sub.html" : "motd-expired.html"));
                Platform.log.printf("MOTD: %s\n", (MOTD_URL + motd));
                infoPane.setDocument(MOTD_URL + motd);
            }
            timeSoFar("MOTD end");
            } catch (Exception X) {
                X.printStackTrace(Platform.log);
            }
        }
    }

    /**
     * Sends the OS, CPU type, Java version and a graphics summary for the current user to the user
     * service; errors are only logged. The graphics text joins verdictClass, ": ", vendor and
     * version with no separator between the last two, then renderer and Cg profile separated by
     * spaces.
     */
    private class ReportHardwareTask implements Runnable {
        public void run() {
            try {
                timeSoFar("HW Report begin");
                // graphicsInfo is set by receive before init can start this task.
                UserServiceFactory.getInstance().getService().submitHardwareReport(Platform.getUser(),
                        Registry.getSystemInfo().getOsName(),
                        Registry.getSystemInfo().getCpuType(),
                        graphicsInfo.verdictClass + ": " + graphicsInfo.getOpenGlVendor() + graphicsInfo.getOpenGlVersion() + " " +
                            graphicsInfo.getRenderer() + " " + graphicsInfo.getCgProfile(),
                        Registry.getSystemInfo().getJavaVersion());
                timeSoFar("HW Report end");
            } catch (Exception ex) {
                ex.printStackTrace(Platform.log);
            }
        }
    }

    /**
     * Executor task that checks the cached account against the service, then runs checkAddOns.
     * Nothing happens without a signed-in user. Any failure in the account check is logged and
     * checkAddOns still runs.
     */
    private class FetchLicensesTask implements Runnable {
        public void run() {
            User user = Platform.getUser();
            if (user == null) {
                return;
            }

            timeSoFar("Fetch Licenses begin");

            try {
                final UserService userService = UserServiceFactory.getInstance().getService();
                // Check that activePlan hasn't changed, and that the expiry date is the same.
                if (user.getActivePlan() != SITE_MEMBERSHIP) {
                    // A changed plan, or two known expiry dates that differ, forces a logout, a
                    // notice and a new login dialog; an expiry missing on either side is not
                    // compared.
                    User userLatest = userService.get(user.getId());
                    if ((user.getActivePlan() != userLatest.getActivePlan()) ||
                            (user.getExpiresDate() != null && userLatest.getExpiresDate() != null && !user.getExpiresDate().equals(userLatest.getExpiresDate()))) {
                        Platform.logout();
                        noteLogin();
                        JOptionPane.showMessageDialog(Launcher.this, "Your subscription status or expiry date has changed.", "Please log in again", JOptionPane.PLAIN_MESSAGE);
                        loginButtonActionPerformed(null);
                    }
                }
            } catch (Throwable X) {
                Platform.log.println("Problem encountered when fetching licenses:");
                X.printStackTrace(Platform.log);
            }

            // Runs even when the check above failed or forced a logout; without a user checkAddOns
            // only queues an update check.
            checkAddOns();

            timeSoFar("Fetch Licenses end");
        }
    }

    /**
     * Shows the unread message count, with the new-mail icon when it is above zero, and links the
     * label to MAILBOX_URL. Only DatabaseException and FactoryException are caught; on those the
     * label stays hidden.
     */
    private class FetchMailTask implements Runnable {
        public void run() {
            try {
                int msgs = UserServiceFactory.getInstance().getService().getUnreadMessageCount(Platform.getUser());
                unreadMsgsLabel.setText("( " + msgs + " )");
                unreadMsgsLabel.setIcon(new ImageIcon(msgs > 0 ? "boot/Data/UI/mail_new.png" : "boot/Data/UI/mail.png"));
                unreadMsgsLabel.setToolTipText("You have " + msgs + " unread messages");
                unreadMsgsLabel.setUrl(MAILBOX_URL);
                unreadMsgsLabel.setVisible(true);
            } catch (DatabaseException ex) {
                Platform.log.printf("Failed to get unread messages: %s\n", ex.getMessage());
                ex.printStackTrace();
            } catch (FactoryException ex) {
                Platform.log.printf("Failed to get unread messages: %s\n", ex.getMessage());
                ex.printStackTrace();
            }
        }
    }



    /**
     * XHTMLPanel used for slides, messages, release notes and the hardware report: black
     * background, links opened in the system web browser, and painting errors swallowed so a bad
     * page does not break the window.
     */
    private class InfoPane extends XHTMLPanel {
        private class HelpPanelMouseListener extends LinkListener {
            public void linkClicked(BasicPanel basicPanel, String filename) {
                try {
                    SystemSpecifics.launchWebBrowser(filename);
                } catch (Exception e) {
                    e.printStackTrace(Platform.log);
                }
            }
        }

        InfoPane() {
            super(new NaiveUserAgent() {
                @Override
                public String resolveURI(String uri) {
                    uri = super.resolveURI(uri);
                    uri = uri.replace("/./", "/");
                    uri = uri.replaceAll("([^:])//", "$1/");
                    uri=uri.replaceAll("/[^/]+/\\.\\./", "/");
                    System.out.printf("URI: %s\n", uri);
                    return uri;
                }
            });
            addMouseTrackingListener(new HelpPanelMouseListener());
            setBackground(Color.BLACK);
        }
        
        @Override public void paintComponent(Graphics g) {
            // Ignore rendering failures.
            try { super.paintComponent(g); } catch (Throwable X) {}
        }
    }



    /**
     * Binary units in steps of 1024: 900 gives "900 B", 1536 gives "1 KB" by integer division,
     * 5,242,880 gives "5.00 MB", and anything from 1024 MB up is shown in GB.
     */
    static String compactBytes(final long bytes) {
        if (bytes < 1024) {
            return String.format("%d B", bytes);
        } else if (bytes < 1024 * 1024) {
            return String.format("%d KB", bytes / 1024);
        } else if (bytes < 1024 * 1024 * 1024) {
            return String.format("%3.2f MB", bytes / 1024f / 1024f);
        } else {
            return String.format("%3.2f GB", bytes / 1024f / 1024f / 1024f);
        }
    }

    /**
     * Takes seconds and rounds up: 3.5 gives "~ few secs left", 42.2 gives 43 seconds, 90 gives 2
     * minutes and 5400 gives 2 hours. The "% 2d" pattern pads one-digit values to two characters
     * and adds a leading space.
     */
    static String timeRemaining(float time) {
        if (time < 4) {
            return "~ few secs left";
        } else if (time < 60) {
            return String.format("~ % 2d secs left", (int) Math.ceil(time));
        } else if (time < 60 * 60) {
            return String.format("~ % 2d mins left", (int) Math.ceil(time / 60));
        } else {
            return String.format("~ %d hrs left", (int) Math.ceil(time / 60 / 60));
        }
    }

    /**
     * Relative to the working directory; DownloadTask, update and the install tasks all use it.
     */
    private static File DOWNLOAD_FOLDER = new File("download");
    /**
     * Defaults only; loadProperties replaces them with download.URL and addons.URL when those are
     * set.
     */
    private static String DOWNLOAD_ROOT = "http://www.studio.example/download/";
    private static String ADDON_DOWNLOAD_ROOT = "http://www.studio.example/download/addons/";

    /**
     * MOTD_URL can be replaced by motd.URL; MAILBOX_URL is not read from the properties.
     */
    static String MOTD_URL = "http://www.studio.example/download/motd/";
    static String MAILBOX_URL = "http://www.studio.example/community/index.php?page=mailbox";



    /* A mutex is used to ensure that:
     * a) the Moviestorm/Modshop Start buttons are disabled while the other is running.
     * b) changes that could affect the running of Moviestorm/Modshop are prevented. 
     *  e.g. installing modshop while Moviestorm is running.
     */
    private static Semaphore mutex = new Semaphore(1);
    
    /**
     * Non-blocking: takes the single permit if free and disables Start while it is held. The start
     * handlers retry until it succeeds; InstallOnlyTask gives up on failure.
     */
    public boolean tryAcquireMutex() {
        if (mutex.tryAcquire()) {
            startButton.setEnabled(false);
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Blocking variant; it leaves the start button untouched.
     */
    public void acquireMutex() throws InterruptedException {
        mutex.acquire();
    }

    /**
     * The ready check is submitted before the permit is released; it runs later on the executor
     * and re-enables Start once the requirements hold.
     */
    public void releaseMutex() {
        executor.submit(new CheckReadyTask()); // enables the correct startXXX button needed.
        mutex.release();
    }

    /**
     * Reference point for timeSoFar, taken when the class loads; timeSoFar logs the seconds
     * elapsed, so 1.5e9 nanoseconds prints as 1.50.
     */
    static long t0 = System.nanoTime();
    static public void timeSoFar(String place) {
        Platform.log.printf("Time to %s: %3.2f\n", place, (System.nanoTime()-t0)/1e9);
    }

    /**
     * One shared listener instance; init attaches it to both start buttons.
     */
    private static final SunBug4783068Fixer disabledButtonBugFixer = new SunBug4783068Fixer();

    /**
     * Resets a button's text colour whenever its enabled property changes, to the
     * Button.foreground default when enabled and Button.disabledText when disabled; after initLAF
     * the enabled colour is white.
     */
    public static final class SunBug4783068Fixer implements PropertyChangeListener {

        /**
         * Removes before adding, so attaching the same button twice still leaves one registration.
         */
        public void attach(AbstractButton to) {
            to.removePropertyChangeListener(this);
            to.addPropertyChangeListener(this);
        }

        public void remove(AbstractButton from) {
            from.removePropertyChangeListener(this);
        }

        public void propertyChange(PropertyChangeEvent evt) {
            if (evt.getSource() instanceof AbstractButton && "enabled".equals(evt.getPropertyName())) {
                AbstractButton target = (AbstractButton) evt.getSource();
                target.setForeground(target.isEnabled() ? (Color) UIManager.getDefaults().get("Button.foreground") : (Color) UIManager.getDefaults().get("Button.disabledText"));
            }
        }
    }
}
