/*
 * Stand-in for Moviestorm itself (mscope.Machinimascope), a host program that is not rebuilt here: a plain
 * window titled for Moviestorm, or for the Modder's Workshop with -modders_workshop, that shows the arguments
 * it was started with and offers the launcher's services (zenvarix.launcher.LauncherServices) as the game does.
 * It is built into a jar of its own that reaches an install folder's lib/ only inside the CORE pack.
 */
package mscope;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

import zenvarix.launcher.Launcher;
import zenvarix.launcher.LauncherServices;

public class Machinimascope {

    public static void start(String[] args) {
        boolean workshop = Arrays.asList(args).contains("-modders_workshop");
        final LauncherServices services = Launcher.instance;
        JFrame frame = new JFrame(workshop ? "Moviestorm Modder's Workshop" : "Moviestorm");
        frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        frame.getContentPane().add(new JLabel("<html><h2>" + frame.getTitle() + " (stand-in)</h2>"
                + "This window stands in for the game, which is not part of the launcher.<br>"
                + "Started with arguments: " + Arrays.toString(args)), BorderLayout.CENTER);

        JPanel buttons = new JPanel(new FlowLayout());
        final JTextField addOn = new JTextField(10);
        String[] actions = { "Restart launcher", "Restart Moviestorm", "Restart Workshop", "Download add-on:" };
        for (final String action : actions) {
            JButton button = new JButton(action);
            button.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    if (action.equals("Restart launcher")) {
                        services.restartLauncher();
                    } else if (action.equals("Restart Moviestorm")) {
                        services.restartMoviestorm();
                    } else if (action.equals("Restart Workshop")) {
                        services.restartModshop();
                    } else {
                        services.queueDownload(addOn.getText().trim());
                    }
                }
            });
            buttons.add(button);
        }
        buttons.add(addOn);
        frame.getContentPane().add(buttons, BorderLayout.SOUTH);
        frame.pack();
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
    }
}
