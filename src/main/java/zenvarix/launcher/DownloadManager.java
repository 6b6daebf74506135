/*
 * Shows a list of downloads from a shared model, with a fixed note underneath. One set of
 * components, a panel with a title label, progress bar and status line, serves as the renderer for
 * every row: each render call fills it from one Download and returns it, so Swing paints it once
 * per row. A one-second timer repaints the list, and that repaint is how rows pick up progress
 * written by download threads; no observer is registered here. compactBytes and timeRemaining turn
 * byte counts and seconds into the short status text.
 */
package zenvarix.launcher;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

public class DownloadManager extends javax.swing.JPanel
{
    /**
     * Null when the no-argument constructor is used, in which case the list keeps its default
     * empty model.
     */
    DownloadModel downloadQueue;
    private javax.swing.JLabel downloadLabel;
    private javax.swing.JList downloadList;
    private javax.swing.JPanel downloadPanel;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JTextPane jTextPane1;
    private javax.swing.JProgressBar progressBar;
    private javax.swing.JLabel statusLabel;

    /** Creates new form DownloadManager */
    public DownloadManager()
    {
        initComponents();
    }

    public DownloadManager(DownloadModel downloadQueue)
    {
        // Builds the components first so the list exists before the model and renderer are set on
        // it.
        this();

        this.downloadQueue = downloadQueue;
        this.downloadList.setModel(downloadQueue);
        this.downloadList.setCellRenderer(new ProgressIndicator());

        // Swing timers fire on the event dispatch thread, so repaint is called where Swing expects
        // it; each repaint reruns the renderer on the visible rows.
        new javax.swing.Timer(1000, new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                downloadList.repaint();
            }
        }).start();

    }

    /**
     * The renderer panel is laid out here but never added to this container; only the scroll pane
     * and the note are.
     */
    private void initComponents()
    {

        downloadPanel = new javax.swing.JPanel();
        statusLabel = new javax.swing.JLabel();
        progressBar = new javax.swing.JProgressBar();
        downloadLabel = new javax.swing.JLabel();
        jScrollPane1 = new javax.swing.JScrollPane();
        downloadList = new javax.swing.JList();
        jTextPane1 = new javax.swing.JTextPane();

        statusLabel.setFont(new java.awt.Font("Arial", 0, 10));
        statusLabel.setText(" ");
        statusLabel.setFocusable(false);

        progressBar.setString("");

        downloadLabel.setFont(downloadLabel.getFont());
        // Placeholder text; the renderer overwrites it for every row.
        downloadLabel.setText("jLabel1");

        org.jdesktop.layout.GroupLayout downloadPanelLayout = new org.jdesktop.layout.GroupLayout(
                downloadPanel);
        downloadPanel.setLayout(downloadPanelLayout);
        downloadPanelLayout
                .setHorizontalGroup(downloadPanelLayout
                        .createParallelGroup(
                                org.jdesktop.layout.GroupLayout.LEADING)
                        .add(
                                downloadPanelLayout
                                        .createSequentialGroup()
                                        .addContainerGap()
                                        .add(
                                                downloadPanelLayout
                                                        .createParallelGroup(
                                                                org.jdesktop.layout.GroupLayout.LEADING)
                                                        .add(statusLabel,
                                                                org.jdesktop.layout.GroupLayout.PREFERRED_SIZE,
                                                                341,
                                                                org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                                                        .add(progressBar,
                                                                org.jdesktop.layout.GroupLayout.PREFERRED_SIZE,
                                                                353,
                                                                org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                                                        .add(downloadLabel))
                                        .addContainerGap(20, Short.MAX_VALUE)));
        // Vertically: 8 pixels of top space, the title, 4 pixels, an 8-pixel-tall bar, then a
        // 20-pixel status line with no gap.
        downloadPanelLayout.setVerticalGroup(downloadPanelLayout
                .createParallelGroup(
                        org.jdesktop.layout.GroupLayout.LEADING).add(
                        downloadPanelLayout
                                .createSequentialGroup()
                                .add(8, 8, 8)
                                .add(downloadLabel)
                                .add(4, 4, 4)
                                .add(progressBar,
                                        org.jdesktop.layout.GroupLayout.PREFERRED_SIZE,
                                        8,
                                        org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                                .add(0, 0, 0)
                                .add(statusLabel,
                                        org.jdesktop.layout.GroupLayout.PREFERRED_SIZE,
                                        20,
                                        org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
                                .addContainerGap(
                                        org.jdesktop.layout.GroupLayout.DEFAULT_SIZE,
                                        Short.MAX_VALUE)));

        setLayout(new java.awt.BorderLayout());

        jScrollPane1.setBorder(null);

        // Single selection, though the renderer draws selected rows the same as the others.
        downloadList
                .setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        jScrollPane1.setViewportView(downloadList);

        add(jScrollPane1, java.awt.BorderLayout.CENTER);

        jTextPane1.setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));
        // Set as HTML so the markup in the text below is rendered rather than shown.
        jTextPane1.setContentType("text/html");
        jTextPane1
                .setText("<html>\n  <head>\n\n  </head>\n  <body><font face=\"sans-serif\">\n    <p style=\"margin-top: 0\">\n      Downloads will continue while Moviestorm is running.\n<br>\n      You will need to restart Moviestorm for them to be installed.\n    </p>\n  </body>\n</html>\n");
        add(jTextPane1, java.awt.BorderLayout.SOUTH);

    }

    /**
     * add only forwards to addElement, which notifies the list, so a queued download shows up at
     * once.
     */
    static class DownloadModel extends DefaultListModel
    {
        public void add(Download download)
        {
            addElement(download);
        }
    }

    /**
     * An inner class because it writes to this panel's fields; since every row shares them, the
     * returned panel is valid only until the next render call.
     */
    class ProgressIndicator implements ListCellRenderer
    {
        @Override
        public Component getListCellRendererComponent(JList list, Object value,
                int index, boolean isSelected, boolean cellHasFocus)
        {
            Download download = (Download) value;
            downloadLabel.setText(download.getProgressString());
            // Truncates to a whole percent on the bar's default 0 to 100 range, e.g. 37.9 shows as
            // 37.
            progressBar.setValue((int) download.getProgress());

            // Even rows get a light gray background and odd rows white, so adjacent rows are easy
            // to tell apart.
            downloadPanel.setBackground(index % 2 == 0 ? new Color(230, 230,
                    230) : Color.WHITE);

            switch (download.getStatus())
            {
            case DOWNLOADING:
                // A rate under 100 bytes per second replaces the time estimate with a stall hint,
                // so a near-zero rate is never passed to timeRemaining.
                statusLabel
                        .setText(String
                                .format(
                                        "%s of %s (%s/sec)   %s",
                                        compactBytes(download.getDownloaded()),
                                        compactBytes(download.getSize()),
                                        compactBytes((long) download
                                                .getDatarate()),
                                        download.getDatarate() < 100 ? "- Stalled?"
                                                : timeRemaining(download
                                                        .getTimeRemaining())));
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
                statusLabel.setText(String.format("FAILED: %s", download
                        .getStatusMessage()));
                break;
            case COMPLETE:
                statusLabel.setText(String.format("FINISHED: %s",
                        compactBytes(download.getSize())));
                break;
            case VERIFIED:
                statusLabel.setText(String.format("VERIFIED: %s",
                        compactBytes(download.getSize())));
                break;
            case WAITING:
                // A waiting download has no size yet, so only the word is shown.
                statusLabel.setText("QUEUED");
            }

            return downloadPanel;
        }
    }

    /**
     * Uses powers of 1024: under 1024 prints bytes, and under 1 MiB prints whole KB by integer
     * division (1536 gives "1 KB"). Anything larger gets two decimals, e.g. 5,242,880 gives "5.00
     * MB". The GB bound 1024*1024*1024 still fits in an int.
     */
    static String compactBytes(long bytes)
    {
        if (bytes < 1024)
            return String.format("%d B", bytes);
        else if (bytes < 1024 * 1024)
            return String.format("%d KB", bytes / 1024);
        else if (bytes < 1024 * 1024 * 1024)
            return String.format("%3.2f MB", bytes / (1024.0f * 1024));
        else
            return String.format("%3.2f GB",
                    bytes / (1024.0f * 1024 * 1024));
    }

    /**
     * Turns seconds into a rough phrase, rounding up: under 4 gives fixed text, 45.2 becomes 46
     * secs, 61 becomes 2 mins and 3601 becomes 2 hrs.
     */
    static String timeRemaining(float time)
    {
        if (time < 4)
        {
            return "~ few secs left";
        }
        else if (time < 60)
        {
            // The space flag pads the number with a leading space.
            return String.format("~ % 2d secs left", (int) Math.ceil(time));
        }
        else if (time < 60 * 60)
        {
            return String.format("~ % 2d mins left", (int) Math
                    .ceil(time / 60));
        }
        else
        {
            return String.format("~ %d hrs left", (int) Math
                    .ceil(time / 3600));
        }
    }
}
