/*
 * Lists the add-on packs whose licences have expired as checkbox rows, prices the chosen ones
 * against the user's points balance and buys a renewal for each. The constructor builds the
 * widgets, then init fills the list and preselects packs that expired after the last startup.
 * Every selection change updates the shared selectedAddOns set and calls updateCost. updateCost
 * prices the set on a background thread and posts the result to the event thread, where
 * costRequest keeps only the newest result.
 */
package zenvarix.launcher;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import org.jdesktop.layout.GroupLayout;

import zenvarix.AddOn;
import zenvarix.Platform;
import zenvarix.util.SystemSpecifics;

import uk.co.moviestorm.msdb.domain.user.User;
import uk.co.moviestorm.msdb.exceptions.DatabaseException;
import uk.co.moviestorm.msdb.exceptions.FactoryException;
import uk.co.moviestorm.msdb.services.contentpack.ContentPackServiceFactory;
import uk.co.moviestorm.msdb.services.user.UserServiceFactory;

public class LicenseRenewalForm extends JPanel {
	Launcher launcher;
	AddOnManager addOnManager;
	/**
	 * A copy-on-write set lets the pricing thread iterate over a snapshot while the event thread
	 * adds or removes packs, without a ConcurrentModificationException.
	 */
	Set<AddOn> selectedAddOns = new CopyOnWriteArraySet<AddOn>(); // read by the pricing threads
	/**
	 * Each updateCost increments this and captures the new value; a result is applied only if the
	 * counter still holds that value on the event thread.
	 */
	int costRequest; // only the latest pricing shows
    /**
     * initComponents must run first, because init adds rows to addonsPanel and updateCost sets the
     * labels and buttons it creates.
     */
    public LicenseRenewalForm(Launcher launcher) {
    	this.launcher = launcher;
        initComponents();
        init();
    }
    
    void init() {
    	List<AddOn> expiredAddOns = new ArrayList<AddOn>();
    	for (AddOn addon : AddOn.getAddOns()) {
    		if (addon.hasExpired()) {
    			expiredAddOns.add(addon);
    		}
    	}
    	// Comparing o2 with o1 puts the latest expiry first: a pack that expired in March is
    	// listed above one that expired in January.
    	Collections.sort(expiredAddOns, new Comparator<AddOn>() {
    		public int compare(AddOn o1, AddOn o2) {
    			return o2.licenceConditions.getExpiryDate().compareTo(o1.licenceConditions.getExpiryDate());
    		}
    	});
    	GridBagConstraints c = new GridBagConstraints();
    	for (AddOn addon : expiredAddOns) {
    		// This must happen before the row is built, because AddOnCheckBox reads selectedAddOns
    		// for its initial checked state.
    		if (addon.expiredAfter(Platform.getLastStartup())) {
    			selectedAddOns.add(addon);
    		}
    		AddOnCheckBox checkBox = new AddOnCheckBox(addon);
    		// gridx 0 with the default relative gridy stacks each row below the last; weightx and
    		// horizontal fill stretch it across the panel.
    		c.weightx = 1;
    		c.gridx = 0;
    		c.fill = GridBagConstraints.HORIZONTAL;
    		addonsPanel.add(checkBox, c);
    	}
    	// add struts
		JPanel strut = new JPanel();
		// The filler reuses c, so it takes the next row, and its weighty of 1 absorbs spare height
		// so the pack rows stay at the top.
		c.weighty = 1;
		addonsPanel.add(strut, c);
    	
    	updateCost();
    }
    
    /**
     * Touches Swing components directly, so it is called on the event thread or before the panel
     * is shown.
     */
    void updateCost() {
    	busyLabel.setText("Contacting server");
    	busyLabel.setVisible(true);
    	totalLabel.setVisible(false);
    	walletLabel.setVisible(false);
    	// Two quick clicks start requests 1 and 2; if request 1 finishes last, costRequest is
    	// already 2 and its result is dropped.
    	final int request = ++costRequest;
    	new Thread() {
    		@Override
    		public void run() {
    			try {
    				// Both server calls run on this worker thread; a failure in either goes to the
    				// catch block.
    				final int cost = computeCost();
    				final int points = UserServiceFactory.getInstance().getService().getPoints(Platform.getUser().getId());
    				SwingUtilities.invokeLater(new Runnable() {
    					public void run() {
    						if (request != costRequest) {
    							return;
    						}
		    				totalLabel.setText(String.format("Total: %d MSP", cost));
		    				walletLabel.setText(String.format("You have %d MSP", points));
		    				busyLabel.setVisible(false);
		    		    	totalLabel.setVisible(true);
		    		    	walletLabel.setVisible(true);
		    		    	// Exactly one button shows: a total of 300 with a balance of 250 shows
		    		    	// only top-up, a balance of 300 or more only renew.
		    		    	renewButton.setVisible(points >= cost);
		    		    	pointsButton.setVisible(points < cost);
	    		    	}
    				});
    			} catch (Exception ex) {
    				// If this request is still the newest, the busy text changes and renewal is
    				// hidden; total and wallet stay hidden from the start of updateCost.
    				Platform.log.printf("Failed to get pricing data for license renewal: %s\n", ex.getMessage());
    				SwingUtilities.invokeLater(new Runnable() {
    					public void run() {
    						if (request == costRequest) {
    							busyLabel.setText("Failed to connect");
    							renewButton.setVisible(false);
    						}
    					}
    				});
    			}
    		}
    	}.start();
    	
    }
    
    /**
     * One service lookup per selected pack, summed over a snapshot of the set; an empty selection
     * gives 0 and a failed lookup propagates to updateCost.
     */
    int computeCost() throws FactoryException, DatabaseException {
    	int totalCost = 0;
		for (AddOn addon : selectedAddOns) {
			totalCost += ContentPackServiceFactory.getInstance().getService().get(addon.productID).getMonthRentalPrice();
		}
		return totalCost;
    }

    /**
     * Centres the packed dialog on the launcher: launcher x 100, width 800 and dialog width 400
     * give dx 400 and x 300. The JDialog(owner, title) constructor makes it modeless, so this
     * returns right after showing it.
     */
    public static void show(Launcher launcher) {
	    JDialog frame = new JDialog(launcher, "Expired Content Packs");
	    frame.setContentPane(new LicenseRenewalForm(launcher));
	    frame.pack();
	    Dimension size = frame.getSize();
	    Rectangle bounds = launcher.getBounds();
	    int dx = bounds.width - size.width;
	    int dy = bounds.height - size.height;
	    frame.setLocation(bounds.x + dx / 2, bounds.y + dy / 2);
	    frame.setVisible(true);
    }

    public static void showIfAnyExpired(Launcher launcher) {
		if (AddOn.anyExpiredSinceLastLogin()) {
			show(launcher);	
		}
	}

	/**
	 * One row: the checkbox with the pack name on the left and its monthly price on the right; a
	 * click updates selectedAddOns and re-prices the selection.
	 */
	class AddOnCheckBox extends JPanel {
    	AddOn addOn;
    	JCheckBox checkBox;
    	JLabel nameLabel;
    	JLabel costLabel;
		AddOnCheckBox(AddOn addOn_) {
			addOn = addOn_;
			try {
				setLayout(new BorderLayout());
				setBorder(new EmptyBorder(8, 4, 4, 8));
				checkBox = new JCheckBox(addOn.getFriendlyName(), selectedAddOns.contains(addOn));
				checkBox.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						if (checkBox.isSelected()) {
							selectedAddOns.add(addOn);
						} else {
							selectedAddOns.remove(addOn);
						}
						updateCost();
					}
				});
				add(checkBox, BorderLayout.WEST);
				// Looked up synchronously while the row is built; if this throws, the catch only
				// logs and the row has no price label.
				int cost = ContentPackServiceFactory.getInstance().getService().get(addOn.productID).getMonthRentalPrice();
				costLabel = new JLabel(cost + " MSP"); 
				add(costLabel, BorderLayout.EAST);
			} catch (Exception ex) {
				Platform.log.printf("Failed to get pricing for addon %s\n", addOn.getName());
			}
		}
		
		/**
		 * JCheckBox.setSelected fires no ActionEvent, so the listener above does not run; the set
		 * is updated here and the caller must call updateCost.
		 */
		void setSelected(boolean selected) {
			checkBox.setSelected(selected);
			if (selected) {
				selectedAddOns.add(addOn);
			} else {
				selectedAddOns.remove(addOn);
			}
		}
    }
    
    
    /** This method is called from within the constructor to
     * initialize the form.
     */
    // GEN-BEGIN:initComponents
    private void initComponents() {

        busyLabel = new JLabel();
        renewButton = new JButton();
        jScrollPane1 = new JScrollPane();
        addonsPanel = new JPanel();
        totalLabel = new JLabel();
        walletLabel = new JLabel();
        selectAllButton = new JCheckBox();
        jLabel1 = new JLabel();
        pointsButton = new JButton();

        busyLabel.setText("Contacting server");

        renewButton.setText("Renew for 1 month");
        renewButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                renewButtonActionPerformed(evt);
            }
        });

        addonsPanel.setLayout(new GridBagLayout());
        jScrollPane1.setViewportView(addonsPanel);

        // Placeholder texts; updateCost hides these labels and fills them only when a pricing
        // result arrives.
        totalLabel.setText("Total: xxxx MSP");

        walletLabel.setText("You have xxxx MSP");

        selectAllButton.setText("Select All");
        selectAllButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                selectAllButtonActionPerformed(evt);
            }
        });

        jLabel1.setText("The following content packs have expired:");

        pointsButton.setText("Top Up Points");
        pointsButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                pointsButtonActionPerformed(evt);
            }
        });

        // The heading and scroll list stretch from a preferred width of 360, with the three label
        // and button rows right-aligned beneath.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(org.jdesktop.layout.GroupLayout.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING)
                    .add(org.jdesktop.layout.GroupLayout.LEADING, jScrollPane1, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 360, Short.MAX_VALUE)
                    .add(layout.createSequentialGroup()
                        .add(pointsButton)
                        .add(18, 18, 18)
                        .add(renewButton))
                    .add(layout.createSequentialGroup()
                        .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING)
                            .add(layout.createSequentialGroup()
                                .add(busyLabel)
                                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, 106, Short.MAX_VALUE)
                                .add(walletLabel))
                            .add(layout.createSequentialGroup()
                                .add(selectAllButton)
                                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, 148, Short.MAX_VALUE)
                                .add(totalLabel)))
                        .add(21, 21, 21))
                    .add(org.jdesktop.layout.GroupLayout.LEADING, jLabel1, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 360, Short.MAX_VALUE))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(org.jdesktop.layout.GroupLayout.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .add(jLabel1)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(jScrollPane1, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 294, Short.MAX_VALUE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(totalLabel)
                    .add(selectAllButton))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(walletLabel)
                    .add(busyLabel))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                    .add(renewButton)
                    .add(pointsButton))
                .addContainerGap())
        );
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Buys each selected pack in turn on the event thread, blocking the UI per call. The first
     * failure stops the loop, leaving later packs unbought and the dialog open.
     */
    private void renewButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_renewButtonActionPerformed
    	User user = Platform.getUser();
    	String purchases = "";
    	for (AddOn addOn : selectedAddOns) {
    		try {
    			UserServiceFactory.getInstance().getService().buyLicence(user, addOn.productID, 2);
    			// Enabled only after its purchase call returned without throwing.
    			addOn.setEnabled(true);
    			purchases += addOn.getFriendlyName() + "\n";
    		} catch (Exception ex) {
    			// Example: A bought and then B failing with message M gives M, a blank line, the
    			// heading and A.
    			if (purchases.length() > 0) {
    				launcher.refreshLicenses();
    				purchases = "\n\nRenewed these packs:\n" + purchases;
    			}
    			JOptionPane.showMessageDialog(null, ex.getMessage() + purchases, "Failed to buy content pack!", JOptionPane.ERROR_MESSAGE);
    			// Runs after the modal error message is dismissed.
    			SystemSpecifics.launchWebBrowserTagged("http://shop.example/points");
    			return;
    		}
    	}
    	// With no selection the loop does nothing, so an empty message shows and the dialog still
    	// closes.
    	launcher.refreshLicenses();
    	JOptionPane.showMessageDialog(null, purchases, "Renewed these packs", JOptionPane.PLAIN_MESSAGE);
    	// Finds the dialog from show; null when the panel is outside a window, and then nothing
    	// closes.
    	Window window = SwingUtilities.getWindowAncestor(this);
    	if (window != null) {
    		window.dispose();
    	}
    }//GEN-LAST:event_renewButtonActionPerformed

    /**
     * The instanceof test skips the filler panel; pricing then runs once rather than once per row.
     */
    private void selectAllButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_selectAllButtonActionPerformed
        for (Component component : addonsPanel.getComponents()) {
        	if (component instanceof AddOnCheckBox) {
        		((AddOnCheckBox) component).setSelected(selectAllButton.isSelected());
        	}
        }
        updateCost();
    }//GEN-LAST:event_selectAllButtonActionPerformed

    private void pointsButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_pointsButtonActionPerformed
    	SystemSpecifics.launchWebBrowserTagged("http://shop.example/points");
    }//GEN-LAST:event_pointsButtonActionPerformed

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JPanel addonsPanel;
    private JLabel busyLabel;
    private JLabel jLabel1;
    private JScrollPane jScrollPane1;
    private JButton pointsButton;
    private JButton renewButton;
    private JCheckBox selectAllButton;
    private JLabel totalLabel;
    private JLabel walletLabel;
    // End of variables declaration//GEN-END:variables

}
