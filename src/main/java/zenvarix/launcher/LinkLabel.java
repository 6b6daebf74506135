/*
 * A blue label that shows a hand cursor while hovered and opens its url in the web browser when
 * clicked.
 */
package zenvarix.launcher;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;

import zenvarix.util.SystemSpecifics;

public class LinkLabel extends JLabel {
	/**
	 * Null until setUrl is called; each click passes the current value.
	 */
	private String url;
	
	public LinkLabel() {
		setForeground(Color.BLUE);
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent e) {
				setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			}
			@Override
			public void mouseExited(MouseEvent e) {
				setCursor(Cursor.getDefaultCursor());
			}
			@Override
			public void mouseClicked(MouseEvent e) {
				SystemSpecifics.launchWebBrowser(url);
			}
		});
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
	
	
}
