package zenvarix.launcher;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

import zenvarix.Platform;
import zenvarix.util.Util;

import uk.co.moviestorm.msdb.domain.user.User;
import uk.co.moviestorm.msdb.services.user.UserServiceFactory;

/**
 * Asks for the user name and password and checks them with the Moviestorm server.
 * Whoever shows the panel overrides login(User) to hear the outcome.
 */
public class LoginPanel extends javax.swing.JPanel {

    /** Creates new form LoginPanel */
    public LoginPanel() {
        initComponents();
        nameField.setText(Platform.lastUsername);
    }

    /**
     * Called once the server has answered: with the saved user, or null when the login failed.
     */
    public void login(User user) {
    }

    public void focus() {
        nameField.requestFocusInWindow();
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        nameLabel = new JLabel();
        nameField = new JTextField();
        passwordLabel = new JLabel();
        passwordField = new JPasswordField();
        loginButton = new JButton();
        messageLabel = new JLabel();

        nameLabel.setText("User name:");

        nameField.setColumns(16);

        passwordLabel.setText("Password:");

        passwordField.setColumns(16);
        passwordField.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                loginButtonActionPerformed(evt);
            }
        });

        loginButton.setText("Log in");
        loginButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                loginButtonActionPerformed(evt);
            }
        });

        messageLabel.setForeground(new Color(204, 0, 0));
        messageLabel.setText(" ");

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(GroupLayout.LEADING)
                    .add(layout.createSequentialGroup()
                        .add(layout.createParallelGroup(GroupLayout.LEADING)
                            .add(nameLabel)
                            .add(passwordLabel))
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(layout.createParallelGroup(GroupLayout.LEADING)
                            .add(nameField)
                            .add(passwordField)))
                    .add(messageLabel, 0, 360, Short.MAX_VALUE)
                    .add(GroupLayout.TRAILING, loginButton))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(nameLabel)
                    .add(nameField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(passwordLabel)
                    .add(passwordField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(messageLabel)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(loginButton)
                .addContainerGap())
        );
    }

    private void loginButtonActionPerformed(ActionEvent evt) {
        String name = nameField.getText().trim();
        String password = new String(passwordField.getPassword());
        if (name.length() == 0 || password.length() == 0) {
            messageLabel.setText("Please enter your user name and password.");
            return;
        }
        User user = null;
        try {
            user = UserServiceFactory.getInstance().getService().checkLoginCredentials(name, password);
            if (user == null) {
                messageLabel.setText("Login failed: please check your user name and password.");
            } else {
                user = Platform.saveUser(user);
            }
        } catch (Exception X) {
            X.printStackTrace(Platform.log);
            Util.checkForTimestampErrors(X);
            messageLabel.setText("Failed to contact the Moviestorm server: " + X.getMessage());
            user = null;
        }
        login(user);
    }

    // Variables declaration - do not modify
    private JButton loginButton;
    private JLabel messageLabel;
    private JTextField nameField;
    private JLabel nameLabel;
    private JPasswordField passwordField;
    private JLabel passwordLabel;
    // End of variables declaration
}
