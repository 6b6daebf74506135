/*
 * Shows a scrollable list of every add-on from AddOn.getAddOns, one AddOnPanel row each, with
 * buttons below to install .addon files, download every licensed add-on and renew expired
 * licences. The constructor builds the widgets, fills the list through refresh, then scrolls back
 * to the top on a later event-queue turn. The button handlers hand the work to the shared Launcher
 * through its queue methods and finish with queueUpdates. The folder used for installs is
 * remembered in the launcher's statuses properties under addOn.home. A row calls refresh again
 * after an uninstall, so the list is rebuilt rather than patched.
 */
package zenvarix.launcher;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

import zenvarix.AddOn;
import zenvarix.util.ScrollPanel;

public class AddOnManager extends javax.swing.JPanel {

    /**
     * Shared with every row: AddOnPanel reads this field directly instead of keeping its own
     * reference to the launcher.
     */
    Launcher launcher;
    /**
     * Sorted copy taken at the last refresh; the Download All handler walks this list, so it sees
     * add-on state as of that refresh.
     */
    List<AddOn> addOns;
    private JPanel addOnsPanel;
    private JScrollPane addOnsScroller;
    private JButton downloadAllButton;
    private JButton installButton;
    private LinkLabel linkLabel;
    private JButton renewAllButton;

    /**
     * Creates new form AddOnManager
     */
    public AddOnManager(final Launcher mainWindow) {
        this.launcher = mainWindow;

        initComponents();
        // refresh needs addOnsPanel, renewAllButton and addOnsScroller, so initComponents has to
        // run first.
        refresh();
        validate();
        // The scroll reset is queued so that it runs after the events already waiting, such as the
        // layout work that refresh and validate trigger, have been handled.
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                addOnsScroller.getVerticalScrollBar().setValue(
                    addOnsScroller.getVerticalScrollBar().getMinimum());
            }
        });
    }

    /**
     * Rebuilds the list from scratch: it copies and sorts the add-ons, removes the old rows, adds
     * one new AddOnPanel per add-on and enables Renew Expired only when AddOn.anyExpired is true.
     * An empty add-on list leaves an empty panel.
     */
    void refresh() {
        // Sorting a fresh ArrayList leaves the order of the list returned by AddOn.getAddOns
        // unchanged; the order comes from AddOn's natural ordering.
        addOns = new ArrayList<AddOn>(AddOn.getAddOns());
        Collections.sort(addOns);
        addOnsPanel.removeAll();
        for (AddOn addOn : addOns) {
            addOnsPanel.add(new AddOnPanel(this, addOn));
        }
        renewAllButton.setEnabled(AddOn.anyExpired());
        // Rows were swapped out directly, so the scroller is revalidated to make the viewport
        // recompute its size.
        addOnsScroller.revalidate();
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        addOnsScroller = new JScrollPane();
        addOnsPanel = new ScrollPanel();
        installButton = new JButton();
        downloadAllButton = new JButton();
        linkLabel = new LinkLabel();
        renewAllButton = new JButton();

        addOnsScroller.setHorizontalScrollBarPolicy(javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

        // A vertical BoxLayout stacks the rows one under another in the sorted order that refresh
        // adds them.
        addOnsPanel.setLayout(new javax.swing.BoxLayout(addOnsPanel, javax.swing.BoxLayout.Y_AXIS));
        addOnsScroller.setViewportView(addOnsPanel);

        installButton.setText("Install AddOn File");
        installButton.setToolTipText("Install a new add on (such as a 3rd party mod) where supplied as a .addon file ");
        installButton.setName("add on manager install button"); // NOI18N
        installButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                installButtonActionPerformed(evt);
            }
        });

        downloadAllButton.setText("Download All");
        downloadAllButton.setToolTipText("Download all addons that I've got a licence for");
        downloadAllButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                downloadAllButtonActionPerformed(evt);
            }
        });

        linkLabel.setHorizontalAlignment(SwingConstants.CENTER);
        linkLabel.setText("Get more AddOns!");
        linkLabel.setUrl("http://www.moviestorm.co.uk/MSDB/StorePageServlet");

        renewAllButton.setText("Renew Expired");
        renewAllButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                renewAllButtonActionPerformed(evt);
            }
        });

        // Lays out the three buttons in one bottom row, spaced apart by stretchable gaps, with the
        // scroller filling the space above them and the link label aligned to the right at the
        // top.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(GroupLayout.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .add(installButton)
                .addPreferredGap(LayoutStyle.UNRELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .add(renewAllButton)
                .addPreferredGap(LayoutStyle.UNRELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .add(downloadAllButton)
                .addContainerGap())
            .add(addOnsScroller, GroupLayout.DEFAULT_SIZE, 453, Short.MAX_VALUE)
            .add(GroupLayout.TRAILING, layout.createSequentialGroup()
                .addContainerGap(318, Short.MAX_VALUE)
                .add(linkLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(GroupLayout.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .add(linkLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(addOnsScroller, GroupLayout.DEFAULT_SIZE, 181, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(downloadAllButton, GroupLayout.PREFERRED_SIZE, 46, GroupLayout.PREFERRED_SIZE)
                    .add(installButton, GroupLayout.PREFERRED_SIZE, 46, GroupLayout.PREFERRED_SIZE)
                    .add(renewAllButton))
                .addContainerGap())
        );
        // Gives the three buttons one shared height; renewAllButton has no fixed 46-pixel height
        // of its own.
        layout.linkSize(new Component[] {downloadAllButton, installButton, renewAllButton}, GroupLayout.VERTICAL);

    }


    /**
     * Opens a multi-select chooser in the remembered folder, or in the user.home directory when
     * none is saved. Each selected file is queued for install, then updates are queued once. The
     * parent folder of the last file is saved as addOn.home. Cancelling returns without queuing or
     * saving anything.
     */
    private void installButtonActionPerformed(ActionEvent evt) {
        FileFilter addOnFilter = new javax.swing.filechooser.FileFilter() {

            @Override
            public boolean accept(File pathname) {
                // Directories pass the filter so the user can move between folders. The suffix
                // test is case-sensitive, so a file named X.ADDON is not listed.
                return pathname.isDirectory() || pathname.getName().endsWith(".addon");
            }

            @Override
            public String getDescription() {
                return "Moviestorm AddOn";
            }
        };
        String addOnHome = launcher.statuses.getProperty("addOn.home", (String) System.getProperties().get("user.home"));
        JFileChooser fileChooser = new JFileChooser(new File(addOnHome));
        fileChooser.setFileFilter(addOnFilter);
        fileChooser.setMultiSelectionEnabled(true);

        int answer = fileChooser.showOpenDialog(this);
        File[] files = fileChooser.getSelectedFiles();
        if (answer != JFileChooser.APPROVE_OPTION || files == null) {
            return;
        }
        for (File f : files) {
            launcher.queueInstall(f);
            // Overwritten on every pass, so the folder of the last selected file is the one
            // remembered.
            addOnHome = f.getParent();
        }
        launcher.queueUpdates();
        launcher.statuses.setProperty("addOn.home", addOnHome);
        launcher.saveProperties();

    }

    /**
     * Queues a download and install for every add-on whose status is LICENCED in the list from the
     * last refresh, then calls queueUpdates even when nothing was queued. If no add-on matched,
     * the user is told there is nothing to download.
     */
    private void downloadAllButtonActionPerformed(ActionEvent evt) {
        boolean downloaded = false;
        for (AddOn addOn : addOns) {
            if (addOn.getStatus() == AddOn.Status.LICENCED) {
                launcher.queueDownloadAndInstall(addOn.productID);
                downloaded = true;
            }
        }
        launcher.queueUpdates();
        if (!downloaded) {
            JOptionPane.showMessageDialog(this, "You have already downloaded all the packs you own.",
                "Nothing to download", JOptionPane.DEFAULT_OPTION);
        }
    }

    /**
     * Checks AddOn.anyExpired again at click time, because the button's enabled state was only set
     * at the last refresh.
     */
    private void renewAllButtonActionPerformed(ActionEvent evt) {
        if (AddOn.anyExpired()) {
            LicenseRenewalForm.show(launcher);
        } else {
            JOptionPane.showMessageDialog(this, "You do not have any expired licences.",
                "No packs to renew!", JOptionPane.DEFAULT_OPTION);
        }
    }
}
