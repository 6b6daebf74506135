package zenvarix.launcher;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import zenvarix.AddOn;

/**
 * Lists the packs that are not installed yet; choosing one queues its download and install.
 */
public class StarterPackChooser extends JPanel {
    Launcher launcher;

    public StarterPackChooser(Launcher launcher) {
        this.launcher = launcher;
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setBorder(new EmptyBorder(8, 8, 8, 8));
        add(new JLabel("Choose a pack to get started:"));
        for (final AddOn addOn : AddOn.getAddOns()) {
            if (addOn.getStatus() == AddOn.Status.INSTALLED) {
                continue;
            }
            JButton button = new JButton(addOn.getFriendlyName());
            button.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    StarterPackChooser.this.launcher.queueDownloadAndInstall(addOn.productID);
                    SwingUtilities.getWindowAncestor(StarterPackChooser.this).dispose();
                }
            });
            add(button);
        }
    }
}
