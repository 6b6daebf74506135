/*
 * Paints push buttons with one of four textured backgrounds picked from the button model's state,
 * then draws the icon, the plain or HTML text and the focus on top. createUI makes the button
 * transparent, gives it fixed text padding and turns rollover on. installUI caches the textures
 * through overridable getters, and paint reads those cached fields, so installUI must run before
 * the first paint.
 */
package zenvarix.ui;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.FocusEvent;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicButtonListener;
import javax.swing.plaf.basic.BasicButtonUI;
import javax.swing.plaf.basic.BasicHTML;
import javax.swing.text.View;

public class MScopeButtonUI extends BasicButtonUI {


	/**
	 * Read only through isIconButton(); when true, paint skips the texture even for buttons that
	 * have text.
	 */
	private boolean isIconButton = false;

	/**
	 * One instance per state, shared by every button; the edges are tiled, and the 12,12,11,12
	 * corners are the same size in the image and on screen.
	 */
	private static Border DEFAULT_normalBorder = new TextureBorder( "i_blank_text.png" ,new Insets(12, 12, 11, 12));
	private static Border DEFAULT_hoverBorder = new TextureBorder( "i_blank_text_h.png" ,new Insets(12, 12, 11, 12));
	private static Border DEFAULT_downBorder = new TextureBorder( "i_blank_text_p.png" ,new Insets(12, 12, 11, 12));
	private static Border DEFAULT_disabledBorder = new TextureBorder( "i_blank_text_d.png" ,new Insets(12, 12, 11, 12));
	/**
	 * Applied as an EmptyBorder so layout reserves this padding around the text; the textures are
	 * still painted over the whole bounds.
	 */
	private static Insets TEXT_INSETS = new Insets(3, 10, 4, 10);

	protected Border normalBorder;
	protected Border hoverBorder;
	protected Border downBorder;
	protected Border disabledBorder;

	public MScopeButtonUI() {
	}

	/**
	 * Returns a new UI for each component and also changes the component: it stops being opaque so
	 * transparent parts of the texture show the parent, and its border is replaced. Components
	 * that are not JButtons fail the cast.
	 */
	public static ComponentUI createUI(JComponent c) {

		c.setOpaque(false);
		c.setBorder(new EmptyBorder(TEXT_INSETS));
		((JButton) c).setRolloverEnabled(true);

		return new MScopeButtonUI();
	}
	/**
	 * Focus callbacks are emptied, so the base listener's focus handling never runs; press,
	 * release and rollover handling stay inherited.
	 */
	protected BasicButtonListener createButtonListener(AbstractButton b) {
	    return new BasicButtonListener(b) {
	      public void focusGained(FocusEvent e) {}

	      public void focusLost(FocusEvent e) {}
	    };
	  }

	/**
	 * Only buttons with non-empty text get a texture, so a button with just an icon paints only
	 * that icon.
	 */
	protected boolean wantBorder( AbstractButton button ) {
		return button.getText() != null && button.getText().length() != 0;
	}

    protected void paintButtonPressed( Graphics g, AbstractButton b ) {
    	super.paintButtonPressed(g, b);
    }
    
	/**
	 * Configure the receiver for the specified component. Invokes super, caches the state borders and installs the
	 * button colors and font.
	 * 
	 * @param comp
	 *            The Component to configure the receiver for
	 */
	public void installUI(JComponent comp) {
		super.installUI(comp);

		AbstractButton b = (AbstractButton) comp;
		// Cache the state borders.
		normalBorder = getNormalBorder();
		hoverBorder = getHoverBorder();
		downBorder = getDownBorder();
		disabledBorder = getDisabledBorder();
		// Takes colors and font from the Button.* defaults, replacing only values that are unset
		// or UIResources.
		LookAndFeel.installColorsAndFont(b, "Button.background", "Button.foreground", "Button.font");
		b.setRolloverEnabled(true);
	}

	static Insets buttonTextInsets = new Insets(0, 4, 0, 4);
	/**
	 * Static, so every button shares these rectangles; paint resets or refills them on each call,
	 * and they hold valid data only during that call.
	 */
	static Rectangle viewRect = new Rectangle();
	static Rectangle textRect = new Rectangle();
	static Rectangle iconRect = new Rectangle();

	public void paint(Graphics g, JComponent c) {

		AbstractButton b = (AbstractButton) c;
		ButtonModel model = b.getModel();

		Font f = c.getFont();
		g.setFont(f);
		FontMetrics fm = b.getFontMetrics(f);

		Insets i = c.getInsets();

		viewRect.x = i.left;
		viewRect.y = i.top;

		// The area inside the insets: a 100x30 button with the 3,10,4,10 padding gives an 80x23
		// area starting at (10,3).
		viewRect.width = b.getWidth() - (i.right + viewRect.x);
		viewRect.height = b.getHeight() - (i.bottom + viewRect.y);

		textRect.x = textRect.y = textRect.width = textRect.height = 0;
		iconRect.x = iconRect.y = iconRect.width = iconRect.height = 0;

		// layout the text and icon
		String text = SwingUtilities.layoutCompoundLabel(c, fm, b.getText(), b.getIcon(), b.getVerticalAlignment(), b
				.getHorizontalAlignment(), b.getVerticalTextPosition(), b.getHorizontalTextPosition(), viewRect, iconRect,
				textRect, b.getText() == null ? 0 : b.getIconTextGap());

		// The text returned by the layout may be shortened to fit textRect, and that is what
		// paintText draws. Clearing the shift offset keeps the text from moving while the button
		// is pressed.
		clearTextShiftOffset();

		if (!isIconButton() && wantBorder(b)) {
			// Precedence runs pressed, then rollover or selected, then disabled, then normal.
			if (model.isArmed() && model.isPressed()) {
				downBorder.paintBorder(b, g, 0, 0, b.getWidth(), b.getHeight());
			} else if (model.isRollover() || model.isSelected()) {
				hoverBorder.paintBorder(b, g, 0, 0, b.getWidth(), b.getHeight());
			} else if (!model.isEnabled()) {
				disabledBorder.paintBorder(b, g, 0, 0, b.getWidth(), b.getHeight());
			} else {
				normalBorder.paintBorder(b, g, 0, 0, b.getWidth(), b.getHeight());
			}
		}

		// Draw the Icon
		if (b.getIcon() != null) {
			paintIcon(g, c, iconRect);
		}

		// Draw the Text
		if (b.getText() != null && (!b.getText().equals(""))) {
			// For HTML text the base UI stores a View under this key; the View is drawn into
			// textRect instead of the plain string.
			View v = (View) c.getClientProperty(BasicHTML.propertyKey);
			if (v != null) {
				v.paint(g, textRect);
			} else {

				paintText(g, b, textRect, text);
			}
		}

		// Paint the Focus
		if (b.isFocusPainted() && b.hasFocus()) {
			paintFocus(g, b, viewRect, textRect, iconRect);
		}

	}


	/**
	 * installUI reads these getters once, so a subclass that returns other textures sees the
	 * change only at the next installUI.
	 */
	protected Border getNormalBorder() {
		return DEFAULT_normalBorder;
	}

	protected Border getHoverBorder() {
		return DEFAULT_hoverBorder;
	}


	protected Border getDownBorder() {
		return DEFAULT_downBorder;
	}

	public boolean isIconButton() {
		return isIconButton;
	}

	protected Border getDisabledBorder() {
		return DEFAULT_disabledBorder;
	}

}
