/*
 * Shows a purchase panel for one add-on, with its thumbnail, name and blurb, a choice of licence
 * terms priced in points, and buttons to buy, top up points or read more. The constructor builds
 * the widgets with the options area and buy button hidden, then starts a background thread that
 * loads the content pack and the user's point balance from the services. The loaded results are
 * applied on the Swing event thread. That step reveals the options, picks a default term and calls
 * updateCost, which shows either the buy button or the top-up button depending on whether the
 * balance covers the price. Buying sends a licence request with a numeric term code, refreshes the
 * launcher's licences, queues a download if the add-on is not installed, and closes the enclosing
 * window.
 */
package zenvarix.launcher;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicTextAreaUI;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

import zenvarix.AddOn;
import zenvarix.Platform;
import zenvarix.util.SystemSpecifics;

import uk.co.moviestorm.msdb.domain.contentpack.ContentPack;
import uk.co.moviestorm.msdb.domain.user.User;
import uk.co.moviestorm.msdb.services.contentpack.ContentPackServiceFactory;
import uk.co.moviestorm.msdb.services.user.UserServiceFactory;

public class BuyAddOnPanel extends JPanel 
{
	Launcher launcher;
	AddOn addOn;
	/**
	 * The list entry that opened this panel; it supplies the add-on shown here, and its buy button
	 * is turned off after a successful purchase.
	 */
	AddOnPanel addOnPanel;
	/**
	 * Written by the loader thread and read later on the event thread; it stays null until a load
	 * succeeds, and updateCost dereferences it, so anything calling updateCost must wait for the
	 * load.
	 */
	ContentPack cp;
	/**
	 * Balance reported by the user service, compared against the selected term's price in
	 * updateCost.
	 */
	int points;
	
	/**
	 * Builds the widgets only: nothing is loaded, and launcher, addOn, addOnPanel and cp stay
	 * null.
	 */
	public BuyAddOnPanel() {
        
        initComponents();
    }
	public BuyAddOnPanel(Launcher launcher, AddOnPanel addOnPanel) 
	{
		this.launcher = launcher;
		this.addOnPanel = addOnPanel;
		this.addOn = addOnPanel.addOn;
		initComponents();
		
		label.setText(addOn.getFriendlyName());
		blurbText.setUI(new BasicTextAreaUI());
		
		// Everything that depends on server data stays hidden until the loader fills it in;
		// meanwhile only the name, the thumbnail and the busy label show, while the month and buy
		// options are hidden with their enclosing options panel.
		optionsPanel.setVisible(false);
		dayOption.setVisible(false);
		weekTrialOption.setVisible(false);
		buyButton.setVisible(false);
		
		// The thumbnail file is optional; when it is missing, neither the icon nor the blurb text
		// is set, so the blurb area keeps its empty default.
		if(addOn.getThumb().exists()){
			thumbIcon.setIcon(new ImageIcon(addOn.getThumb().toString()));
			blurbText.setText(addOn.getBlurb());
		}
		busyLabel.setVisible(true);
		// Fetch pack details off the UI thread
		new Thread(){
			public void run(){ getContentPackInfo(); };
		}.start();
	}

	/**
	 * Runs on the loader thread: it queries the services, then hands every widget change to the
	 * event thread.
	 */
	void getContentPackInfo()
	{
		try
		{
			cp = ContentPackServiceFactory.getInstance().getService().get(addOn.productID);
			// The balance is read before the pack is checked for null, so both service calls run
			// even when the pack is unknown.
			points = UserServiceFactory.getInstance().getService().getPoints(Platform.getUser().getId());
			// A null pack turns the busy label into the failure text and leaves the options
			// hidden.
			if(cp==null){
				showFailure();
				return;
			}
			// The free-trial question needs both the user and the pack, so it is asked only once
			// cp is known; it is final so the runnable below can capture it.
			final boolean hadFree = UserServiceFactory.getInstance().getService().hadFreeContentPack(Platform.getUser(), cp);
			
			// All widget changes go through invokeLater because this method is off the event
			// thread; the posting also makes the cp and points written here visible when the
			// runnable reads them.
			SwingUtilities.invokeLater(new Runnable() { public void run()
			{
				// The 7-day trial is offered only to users who have not yet had this pack free.
				weekTrialOption.setVisible(!hadFree);
				cp.getLoyaltyPointPrice();
				cp.getMonthRentalPrice();
				cp.getDayRentalPrice();
				// A pack that cannot be rented allows only outright purchase, so the rental and
				// trial choices are disabled and hidden as needed, and buy is preselected;
				// otherwise month is the default. A selection must exist before updateCost reads
				// it.
				if(!cp.isRentable()){
					monthOption.setEnabled(false);
					dayOption.setEnabled(false);
                    weekTrialOption.setEnabled(false);
                    weekTrialOption.setVisible(false);
					buyOption.setSelected(true);
				}else
					monthOption.setSelected(true);
				pointsLabel.setText(String.format("You have %d MSP", points));
				optionsPanel.setVisible(true);
				busyLabel.setVisible(false);
				// Runs after the default selection so the first price shown matches it.
				updateCost();
				// Packing resizes the window to fit the newly visible options panel; when the
				// panel has no window ancestor yet, the resize is skipped.
				JFrame frame = (JFrame)SwingUtilities.getWindowAncestor(BuyAddOnPanel.this);
				if(frame!=null) frame.pack();
			}});
		}
		catch(Exception ex)
		{
			// Any service failure, including one thrown before the null check, is logged and
			// reported the same way as a missing pack.
			ex.printStackTrace(Platform.log);
			showFailure();
		}
	}

	void showFailure()
	{
		// Only the label text changes; the label stays visible and the options panel stays hidden,
		// while the Find Out More and Top Up Points buttons remain available.
		SwingUtilities.invokeLater(new Runnable() { public void run()
		{
			busyLabel.setText("Failed to contact server");
		}});
	}
	
	/**
	 * Looks up the price of the selected term in cp, shows it and swaps the buy and top-up
	 * buttons. The trial, and the case where nothing is selected, both cost 0. Equality counts as
	 * affordable: with a month price of 150, a balance of 150 shows Get It Now, while 149 hides it
	 * and shows Top Up Points instead. Clicks can only arrive after a successful load, because the
	 * radio buttons sit inside the options panel that the load reveals.
	 */
	void updateCost()
	{
		int cost = monthOption.isSelected() ? cp.getMonthRentalPrice() :
		           dayOption.isSelected() ? cp.getDayRentalPrice() :
                   buyOption.isSelected() ? cp.getLoyaltyPointPrice() : weekTrialOption.isSelected() ? 0 : 0;
		           
		costPane.setText(""+cost);
		boolean canAfford = cost<=points;
		buyButton.setVisible(canAfford);
		pointsButton.setVisible(!canAfford);
	}
    
    /**
     * Lays out the panel as a GridBagLayout with four rows: the bordered header with thumbnail,
     * name and blurb at row 0, the options panel at row 1, the busy label at row 2 and the buttons
     * at row 3. Placeholder texts set here, such as the cost and the points line, are replaced
     * once data loads.
     */
    private void initComponents() {
        optionsGroup = new ButtonGroup();
        jLabel1 = new JLabel();
        jPanel1 = new JPanel();
        optionsPanel = new JPanel();
        pointsLabel = new JLabel();
        jPanel3 = new JPanel();
        costPane = new JLabel();
        jLabel3 = new JLabel();
        jPanel4 = new JPanel();
        buyOption = new JRadioButton();
        monthOption = new JRadioButton();
        dayOption = new JRadioButton();
        weekTrialOption = new JRadioButton();
        buttonsPanel = new JPanel();
        browseButton = new JButton();
        pointsButton = new JButton();
        buyButton = new JButton();
        jPanel2 = new JPanel();
        thumbIcon = new JLabel();
        blurbText = new JTextArea();
        label = new JLabel();
        busyLabel = new JLabel();

        jLabel1.setText("jLabel1");

        setLayout(new GridBagLayout());

        pointsLabel.setHorizontalAlignment(SwingConstants.CENTER);
        pointsLabel.setText("You have xxxx MSP");

        jPanel3.setLayout(new GridBagLayout());

        costPane.setFont(costPane.getFont().deriveFont(costPane.getFont().getStyle() | Font.BOLD, costPane.getFont().getSize()+5));
        costPane.setText("X00");
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        // The cost spans rows 1 and 2 anchored to the bottom, so it sits directly above the unit
        // label in row 3.
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridheight = 2;
        gridBagConstraints.anchor = GridBagConstraints.SOUTH;
        gridBagConstraints.weightx = 1.0;
        jPanel3.add(costPane, gridBagConstraints);

        jLabel3.setFont(jLabel3.getFont().deriveFont(jLabel3.getFont().getSize()+2f));
        jLabel3.setHorizontalAlignment(SwingConstants.CENTER);
        jLabel3.setText("MSP");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 3;
        jPanel3.add(jLabel3, gridBagConstraints);

        jPanel4.setLayout(new GridBagLayout());

        // All four terms share one ButtonGroup, so selecting one clears the others and updateCost
        // sees at most one selected.
        optionsGroup.add(buyOption);
        buyOption.setText("Buy forever");
        buyOption.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                updateCost(evt);
            }
        });
        // Within jPanel4, month sits at row 1, day at row 2 and buy at row 3.
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        jPanel4.add(buyOption, gridBagConstraints);

        optionsGroup.add(monthOption);
        monthOption.setText("Use for a month");
        monthOption.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                updateCost(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        jPanel4.add(monthOption, gridBagConstraints);

        optionsGroup.add(dayOption);
        dayOption.setText("Try for a day");
        dayOption.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                updateCost(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        jPanel4.add(dayOption, gridBagConstraints);

        optionsGroup.add(weekTrialOption);
        weekTrialOption.setText("Try for 7 days (free)");
        weekTrialOption.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                weekTrialOptionActionPerformed(evt);
            }
        });
        // Default constraints place the trial option relatively instead of at a numbered row like
        // the other three.
        jPanel4.add(weekTrialOption, new GridBagConstraints());

        GroupLayout optionsPanelLayout = new GroupLayout(optionsPanel);
        optionsPanel.setLayout(optionsPanelLayout);
        // The term list and the price block sit side by side between stretchable gaps of at least
        // 40 pixels, keeping them centred as the window widens; the points label spans the full
        // width beneath them.
        optionsPanelLayout.setHorizontalGroup(
            optionsPanelLayout.createParallelGroup(GroupLayout.LEADING)
            .add(GroupLayout.TRAILING, optionsPanelLayout.createSequentialGroup()
                .addContainerGap(40, Short.MAX_VALUE)
                .add(jPanel4, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jPanel3, GroupLayout.DEFAULT_SIZE, 144, Short.MAX_VALUE)
                .addContainerGap(40, Short.MAX_VALUE))
            .add(pointsLabel, GroupLayout.DEFAULT_SIZE, 379, Short.MAX_VALUE)
        );
        // The term list and the price block share trailing vertical alignment, and the price
        // block's height is fixed at a preferred 69 pixels, with the points label below both.
        optionsPanelLayout.setVerticalGroup(
            optionsPanelLayout.createParallelGroup(GroupLayout.LEADING)
            .add(optionsPanelLayout.createSequentialGroup()
                .add(optionsPanelLayout.createParallelGroup(GroupLayout.TRAILING)
                    .add(jPanel4, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(1, jPanel3, GroupLayout.PREFERRED_SIZE, 69, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(pointsLabel))
        );

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.insets = new Insets(8, 8, 8, 8);
        add(optionsPanel, gridBagConstraints);

        // The buttons form one horizontal row; once a price is computed, updateCost shows exactly
        // one of the top-up and buy buttons.
        buttonsPanel.setLayout(new BoxLayout(buttonsPanel, BoxLayout.LINE_AXIS));

        browseButton.setText("Find Out More");
        browseButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                browseButtonActionPerformed(evt);
            }
        });
        buttonsPanel.add(browseButton);

        pointsButton.setText("Top Up Points");
        pointsButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                pointsButtonActionPerformed(evt);
            }
        });
        buttonsPanel.add(pointsButton);

        buyButton.setText("Get It Now!");
        buyButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                buyButtonActionPerformed(evt);
            }
        });
        buttonsPanel.add(buyButton);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.insets = new Insets(8, 8, 16, 8);
        add(buttonsPanel, gridBagConstraints);

        // A 2-pixel white line border frames the header.
        jPanel2.setBorder(BorderFactory.createLineBorder(new Color(255, 255, 255), 2));
        jPanel2.setLayout(new GridBagLayout());

        thumbIcon.setVerticalAlignment(SwingConstants.TOP);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridheight = 2;
        gridBagConstraints.insets = new Insets(4, 8, 4, 0);
        jPanel2.add(thumbIcon, gridBagConstraints);

        // The blurb is read-only and wraps at word boundaries; because it is not opaque, the
        // header's background shows through.
        blurbText.setColumns(20);
        blurbText.setEditable(false);
        blurbText.setLineWrap(true);
        blurbText.setWrapStyleWord(true);
        blurbText.setOpaque(false);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(4, 8, 0, 8);
        jPanel2.add(blurbText, gridBagConstraints);

        label.setFont(label.getFont().deriveFont(label.getFont().getStyle() | Font.BOLD, label.getFont().getSize()+5));
        label.setForeground(Color.decode("0xFF6D22"));
        label.setText("AddOn Name");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(4, 8, 0, 0);
        jPanel2.add(label, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        add(jPanel2, gridBagConstraints);

        busyLabel.setText("Contacting server");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        add(busyLabel, gridBagConstraints);
    }


    /**
     * Requests a licence for the selected term, updates local state, reports the outcome in a
     * dialog and then closes the enclosing window.
     */
    private void buyButtonActionPerformed(ActionEvent evt) {
		User user = Platform.getUser();
		int type;
		try
		{
			// 2 = month, 1 = day, 3 = week trial, 0 = buy outright
			type = monthOption.isSelected() ? 2 : dayOption.isSelected() ? 1 : weekTrialOption.isSelected() ? 3 : 0;
			UserServiceFactory.getInstance().getService().buyLicence(user, addOn.productID, type);
			// After the licence is granted, the add-on is enabled locally, the launcher reloads
			// its licences, and the originating entry's buy button is turned off.
			addOn.setEnabled(true);
	    	launcher.refreshLicenses();
	    	addOnPanel.setBuyButtonEnabled(false);
	    			    	
	    	// An add-on that is not installed yet is queued for download once the dialog is
	    	// closed, through the static Launcher.instance and not the launcher field.
	    	if (addOn.getStatus() != AddOn.Status.INSTALLED)
	    	{
		    	// These dialogs are modal, so each one blocks until it is dismissed before the
		    	// following code runs.
		    	JOptionPane.showMessageDialog(null,
			    	    "Downloading...",
			    	    "Got " + addOn.getFriendlyName(),
			    	    JOptionPane.INFORMATION_MESSAGE);
		    	
		    	Launcher.instance.queueDownloadAndInstall(addOn.productID);
	    	}
	    	else
	    	{
		    	JOptionPane.showMessageDialog(null,
		    	    "You can now use " + addOn.getFriendlyName(),
		    	    "Got " + addOn.getFriendlyName(),
		    	    JOptionPane.INFORMATION_MESSAGE);
	    	}
		} catch (Exception ex)
		{
			// Any failure, whether in the licence request or the local follow-up steps, shows the
			// exception message and then opens the points purchase page in the browser.
			JOptionPane.showMessageDialog(null, ex.getMessage(), "Failed to buy content pack!", JOptionPane.ERROR_MESSAGE);
			SystemSpecifics.launchWebBrowserTagged("http://www.store.example/MSDB/PointsServlet");
		}
		// Reached on both success and failure, after any modal dialog has been dismissed.
		Window window = SwingUtilities.getWindowAncestor(this);
		window.dispose();
    }                                         
     
    private void browseButtonActionPerformed(ActionEvent evt) {                                             
    	// Opens the add-on's own home page when it has one, otherwise a general store page.
    	SystemSpecifics.launchWebBrowserTagged(addOn.getHomeUrl()!=null ? addOn.getHomeUrl() : "http://www.store.example/MSDB/StorePageServlet");
    }                                            

    /**
     * Listener adapter so that each selection of a paid option recomputes the price.
     */
    private void updateCost(ActionEvent evt) {                                    
        updateCost();
    }                                   

    private void pointsButtonActionPerformed(ActionEvent evt) {                                             
        SystemSpecifics.launchWebBrowserTagged("http://www.store.example/MSDB/PointsServlet");
    }                                            

    /**
     * Has the same effect as the paid options' listener; the trial always costs 0 in updateCost.
     */
    private void weekTrialOptionActionPerformed(ActionEvent evt) {                                                
        updateCost();
    }                                               


    // Variables declaration - do not modify
    private JTextArea blurbText;
    private JButton browseButton;
    private JLabel busyLabel;
    private JPanel buttonsPanel;
    private JButton buyButton;
    private JRadioButton buyOption;
    /**
     * Shows only the number; the unit text is the separate jLabel3 placed beneath it.
     */
    private JLabel costPane;
    private JRadioButton dayOption;
    private JLabel jLabel1;
    private JLabel jLabel3;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JPanel jPanel3;
    private JPanel jPanel4;
    private JLabel label;
    private JRadioButton monthOption;
    /**
     * Holds the four term radio buttons, so only one of them can be selected at a time.
     */
    private ButtonGroup optionsGroup;
    private JPanel optionsPanel;
    private JButton pointsButton;
    private JLabel pointsLabel;
    private JLabel thumbIcon;
    private JRadioButton weekTrialOption;
    // End of variables declaration                   
}
