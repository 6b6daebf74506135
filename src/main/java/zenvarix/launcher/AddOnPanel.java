/*
 * Renders one add-on as a row with its thumbnail, name, blurb, status text and action buttons, and
 * handles those buttons. The constructor builds a fixed grid; init then fills in the values and
 * picks which buttons are shown, and their labels, from the add-on's status. The Download handler
 * sets the status to DOWNLOADING and calls init again so that the row updates at once. Buy opens a
 * separate window holding a BuyAddOnPanel that is given this row. Uninstall deletes the add-on
 * after a confirmation and then asks the owning AddOnManager to rebuild the whole list.
 */
package zenvarix.launcher;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import zenvarix.AddOn;

public class AddOnPanel extends JPanel {

    AddOn addOn;
    Launcher launcher;
    /**
     * Kept so that the uninstall handler can call refresh on the manager that owns this row.
     */
    AddOnManager addOnManager; // for callbacks
    private JTextArea blurbText;
    private JButton buyButton;
    private JButton deleteButton;
    private JButton downloadButton;
    private JCheckBox enabledCheckBox;
    private JLabel label;
    private JLabel statusLabel;
    private JLabel thumbIcon;

    /** Creates new form AddOnPanel */
    public AddOnPanel(final AddOnManager addOnManager, AddOn addOn) {
        this.addOnManager = addOnManager;
        // Taken from the manager, so every row and the manager use the same Launcher.
        launcher = addOnManager.launcher;
        this.addOn = addOn;
        initComponents();
        init();
    }

    /**
     * The check box and Uninstall are hidden first, so only the INSTALLED case shows Uninstall.
     * Every case sets the visibility of both Buy and Download, so calling init again after a
     * status change recomputes both.
     */
    void init() {
        label.setText(addOn.getName());
        // A null or empty blurb hides the text area, so the row reserves no empty line for it.
        if (addOn.blurb != null && !addOn.blurb.equals("")) {
            blurbText.setText(addOn.blurb);
        } else {
            blurbText.setVisible(false);
        }
        // The thumbnail is only looked for as thumbnail.jpg in the add-on's own directory.
        File thumb = new File(addOn.getDir(), "thumbnail.jpg");
        if (thumb.exists()) {
            thumbIcon.setIcon(new ImageIcon(thumb.toString()));
        } else {
            // With no image the label keeps its 115-pixel width from initComponents but gets a
            // height of 0. Text columns therefore stay lined up with rows that do have a
            // thumbnail, while the row is not forced to 75 pixels tall.
            thumbIcon.setPreferredSize(new Dimension(thumbIcon.getPreferredSize().width, 0));
        }
        enabledCheckBox.setVisible(false);
        deleteButton.setVisible(false);
        switch (addOn.getStatus()) {
            case INSTALLED:
                buyButton.setVisible(false);
                downloadButton.setVisible(false);
                deleteButton.setVisible(true);
                // With recorded licence conditions, their text becomes the status and Buy
                // reappears as Renew once they have expired. Without recorded conditions the
                // status reads Installed either way, and Buy is shown only when hasValidLicence is
                // false.
                if (addOn.licenceConditions != null) { // has known licence
                    // if expired, allow renewal
                    if ((addOn.licenceConditions != null && addOn.licenceConditions.hasExpired())) {
                        buyButton.setVisible(true);
                        buyButton.setText("Renew");
                    }
                    statusLabel.setText(addOn.licenceConditions.toString());
                } else {
                    if (addOn.hasValidLicence()) { // has unrecorded licence
                        statusLabel.setText("Installed");
                    } else { // no licence
                        statusLabel.setText("Installed");
                        buyButton.setVisible(true);
                    }
                }
                break;
            // Buy is always shown here. It is relabelled Renew only when licence conditions are
            // recorded; otherwise the status just reads Installed.
            case EXPIRED:
                buyButton.setVisible(true);
                downloadButton.setVisible(false);
                if (addOn.licenceConditions != null) {
                    statusLabel.setText(addOn.licenceConditions.toString());
                    if (addOn.getStatus() == AddOn.Status.EXPIRED) {
                        buyButton.setText("Renew");
                    }
                } else {
                    statusLabel.setText("Installed");
                }
                break;
            case DOWNLOADING:
                buyButton.setVisible(false);
                downloadButton.setVisible(false);
                statusLabel.setText("Downloading...");
                break;
            case LICENCED:
                buyButton.setVisible(false);
                downloadButton.setVisible(true);
                // The label changes when the launcher already reports DOWNLOADING for this product
                // ID even though the add-on itself is LICENCED.
                if (launcher.getStatus(addOn.productID) == Launcher.Status.DOWNLOADING) {
                    downloadButton.setText("Resume Download");
                } 
                statusLabel.setText("");
                break;
            case PREVIEW:
                downloadButton.setVisible(false);
                buyButton.setVisible(true);
                statusLabel.setText("");
                break;
            // Covers every status not listed above: only Buy is offered, and the status text is
            // blank.
            default: // no licence
                downloadButton.setVisible(false);
                buyButton.setVisible(true);
                statusLabel.setText("");
                break;
        }
        validate();
    }

    /**
     * Lets code holding this row toggle Buy without re-running init.
     */
    void setBuyButtonEnabled(boolean enabled) {
        buyButton.setEnabled(enabled);
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        blurbText = new JTextArea();
        enabledCheckBox = new JCheckBox();
        label = new JLabel();
        downloadButton = new JButton();
        thumbIcon = new JLabel();
        buyButton = new JButton();
        statusLabel = new JLabel();
        deleteButton = new JButton();

        // The grey matches the blurb's background so the text area blends into the row, and the
        // 2-pixel white border marks off neighbouring rows.
        setBackground(new Color(231, 230, 230));
        setBorder(BorderFactory.createLineBorder(new Color(255, 255, 255), 2));
        // Column 0 holds the thumbnail across all rows. Row 0 holds the name and row 1 the blurb.
        // Row 2 holds the check box, status, Download, Buy and Uninstall in columns 1 to 5.
        setLayout(new java.awt.GridBagLayout());

        blurbText.setBackground(new Color(231, 230, 230));
        blurbText.setColumns(10);
        blurbText.setEditable(false);
        blurbText.setFont(new java.awt.Font("Arial", 0, 12)); // NOI18N
        blurbText.setLineWrap(true);
        blurbText.setWrapStyleWord(true);
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(0, 8, 0, 8);
        add(blurbText, gridBagConstraints);

        enabledCheckBox.setSelected(true);
        enabledCheckBox.setEnabled(false);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.weightx = 1.0;
        add(enabledCheckBox, gridBagConstraints);

        // The name keeps its font face but is bold and 5 points larger; for example, 12-point text
        // becomes 17-point bold.
        label.setFont(label.getFont().deriveFont(label.getFont().getStyle() | java.awt.Font.BOLD, label.getFont().getSize()+5));
        label.setForeground(Color.decode("0xFF6D22"));
        label.setText("AddOn Name");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(4, 8, 0, 0);
        add(label, gridBagConstraints);

        downloadButton.setText("Download");
        downloadButton.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                downloadButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 3;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.insets = new Insets(0, 4, 0, 8);
        add(downloadButton, gridBagConstraints);

        // Default 115 by 75 slot for the thumbnail; init sets its height to 0 when no image file
        // exists.
        thumbIcon.setPreferredSize(new Dimension(115, 75));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridheight = GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
        gridBagConstraints.insets = new Insets(4, 8, 4, 0);
        add(thumbIcon, gridBagConstraints);

        buyButton.setText("Buy");
        buyButton.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                buyButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 4;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.insets = new Insets(0, 0, 0, 8);
        add(buyButton, gridBagConstraints);

        statusLabel.setText("status");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(0, 0, 4, 16);
        add(statusLabel, gridBagConstraints);

        deleteButton.setText("Uninstall");
        deleteButton.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                deleteButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 5;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.insets = new Insets(0, 0, 0, 8);
        add(deleteButton, gridBagConstraints);
    }


    /**
     * Clicks are ignored while the status is already DOWNLOADING. Setting that status before
     * queueing and then calling init hides the Download button at once, so a second click cannot
     * queue the product twice.
     */
    private void downloadButtonActionPerformed(ActionEvent evt) {
        if (addOn.getStatus() != AddOn.Status.DOWNLOADING) {
            addOn.setStatus(AddOn.Status.DOWNLOADING);
            launcher.queueDownloadInstallAndPatch(addOn.productID);
            init();
        }
    }

    /**
     * The purchase window spans the full width of the window containing this row, keeps its packed
     * height and is centred vertically on that window. For example, a window at y=100 with height
     * 600 and a packed height of 200 give dy=400, so the frame is placed at y=300.
     */
    private void buyButtonActionPerformed(ActionEvent evt) {
        JFrame frame = new JFrame(addOn.getName());
        frame.setIconImage(launcher.getIconImage());
        frame.setContentPane(new BuyAddOnPanel(launcher, this));
        frame.pack();

        Dimension size = frame.getSize();

        Rectangle bounds = SwingUtilities.getWindowAncestor(this).getBounds();
        int dy = bounds.height - size.height;
        frame.setSize(bounds.width, size.height);
        frame.setLocation(bounds.x, bounds.y + dy / 2);
        frame.setVisible(true);
    }

    /**
     * The confirmation names the directory whose files will be deleted. After uninstall and the
     * notice, refresh is queued with invokeLater because it removes this row from its parent. The
     * rebuild therefore runs once this handler has returned, instead of while its button event is
     * still being dispatched.
     */
    private void deleteButtonActionPerformed(ActionEvent evt) {
        if (JOptionPane.showConfirmDialog(launcher,
            "This operation will delete all files in \n" + addOn.getDir(),
            "Uninstall " + addOn.getFriendlyName() + " ?",
            JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
            addOn.uninstall();
            JOptionPane.showMessageDialog(launcher, "Finished deleting " + addOn.getFriendlyName(),
                addOn.getFriendlyName() + " uninstalled.", JOptionPane.INFORMATION_MESSAGE);
            SwingUtilities.invokeLater(new Runnable() {

                public void run() {
                    addOnManager.refresh();
                }
            });
        }
    }
}
