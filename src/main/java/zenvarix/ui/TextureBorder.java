/*
 * Paints an image as a nine-slice frame. The corners are scaled from source to destination sizes,
 * the four edges are either stretched or tiled, and the center is stretched over what remains. The
 * constructors read the image from a file under UI_FOLDER and log any failure; the image then
 * stays null, and painting draws nothing. Flags for each side control which slices are drawn and
 * which sides report insets, and an optional alpha blends the whole frame. Static factories build
 * stretched borders from graphics and content insets, including a set of normal, hover and pressed
 * borders.
 */
package zenvarix.ui;

import java.awt.AlphaComposite;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.border.AbstractBorder;

import zenvarix.Platform;

public class TextureBorder extends AbstractBorder {
	/**
	 * sInsets gives the slice sizes in image pixels and dInsets their sizes on screen; insets is
	 * only what getBorderInsets reports for layout and plays no part in painting.
	 */
	BufferedImage image;
	Insets sInsets;
	Insets dInsets;
	
	Insets insets;
	/**
	 * True scales the edge slices and false tiles them; the center is scaled either way.
	 */
	boolean stretch = false;
	boolean paintCenter = true;
	protected boolean northEdge = true;
	protected boolean southEdge = true;
	protected boolean westEdge = true;
	protected boolean eastEdge = true;

	/**
	 * When false, paintBorder replaces the target width or height with the image's own.
	 */
	private boolean stretchY = true;
	private boolean stretchX = true;
	private float alpha = 1;
	private String imagePath;

	/**
	 * A relative path, so files resolve against the process's working directory.
	 */
	public static String UI_FOLDER = "boot/Data/UI";
	public static String defaultImage = "bg_panel.png";
	public static Insets defaultInsets = new Insets(24, 20, 20, 20);
	public static Insets zeroInsets = new Insets(0, 0, 0, 0);


	/**
	 * Loads defaultImage, logging a failure instead of throwing.
	 */
	public TextureBorder() {
		try {
			image = ImageIO.read(new File(UI_FOLDER, defaultImage));
		} catch (Exception X) {
			Platform.log.println("Problem encountered loading background image " + defaultImage);
			X.printStackTrace(Platform.log);
		}
	}

	public TextureBorder(String imagePath, boolean tiles, boolean paintCenter, Insets sourceInsets, Insets destInsets) {
		// Layout insets default to half the source insets with integer division: source
		// 12,12,11,12 reports 6,6,5,6.
		this(imagePath, tiles, paintCenter, sourceInsets, destInsets, new Insets(sourceInsets.top/2, sourceInsets.left/2, sourceInsets.bottom/2, sourceInsets.right/2));
	}

	public TextureBorder(String imagePath, boolean tiles, boolean paintCenter, Insets sourceInsets, Insets destInsets, Insets insets) {
		this( imagePath, tiles, paintCenter, sourceInsets, destInsets, insets, 1 );
	}
	/**
	 * tiles is inverted into stretch. A failed read is logged to Platform.log with its stack trace
	 * and leaves image null instead of throwing.
	 */
	public TextureBorder(String imagePath, boolean tiles, boolean paintCenter, Insets sourceInsets, Insets destInsets, Insets insets, float alpha) {
		this.sInsets = sourceInsets;
		this.dInsets = destInsets;
		this.insets = insets;
		this.stretch = !tiles;
		this.paintCenter = paintCenter;
		this.imagePath = imagePath;
		this.alpha = alpha;
		try {
			image = ImageIO.read(new File(UI_FOLDER, imagePath));
		} catch (Exception X) {
			Platform.log.println("Problem encountered loading background image " + imagePath);
			X.printStackTrace(Platform.log);
		}
	}

	public TextureBorder(String imagePath, Insets insets) {
		// The same insets serve as source and destination, so corners are drawn at their native
		// size and edges are tiled.
		this(imagePath, true, true, insets, insets);
	}

	/**
	 * The insets are cloned so the copy can change them on its own; getSubimage over the full
	 * bounds gives a new image object that shares the original's pixel data.
	 */
	private TextureBorder( TextureBorder b ){
		sInsets = (Insets)b.sInsets.clone();
		dInsets = (Insets)b.dInsets.clone();
		insets = (Insets)b.insets.clone();
		this.stretch = b.stretch;
		paintCenter = b.paintCenter;
		this.stretchX = b.stretchX;
		this.stretchY = b.stretchY;

		this.northEdge = b.northEdge;
		this.westEdge = b.westEdge;
		this.southEdge = b.southEdge;
		this.eastEdge = b.eastEdge;

		this.imagePath = b.imagePath;
		image = b.image.getSubimage(0, 0, b.image.getWidth(), b.image.getHeight());
	}


	public Insets getBorderInsets(Component component) {
		// A side whose edge is switched off reports zero, so content can reach that side.
		return new Insets(northEdge ? insets.top : 0, westEdge ? insets.left : 0, southEdge ? insets.bottom : 0, eastEdge ? insets.right : 0);
	}

	public Insets getBorderInsets(Component component, Insets insets) {
		// Fills the caller's object instead of allocating a new one; this.insets is the field and
		// insets is the argument.
		insets.set(northEdge ? this.insets.top : 0, westEdge ? this.insets.left : 0, southEdge ? this.insets.bottom : 0, eastEdge ? this.insets.right : 0);
		return insets;
	}


	public void paintBorder(Component c, Graphics g, int x, int y, int w, int h) {
		if (image != null) {
			
			Graphics2D g2 = (Graphics2D)g;
	        Composite outer_composite = g2.getComposite();
	        
	        // The composite saved above is restored at the end, so the alpha affects only this
	        // border's drawing.
	        if( alpha < 1 ) g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
	        
			int iw = image.getWidth();
			int ih = image.getHeight();

			// With stretching locked on an axis, the frame is drawn at the image's own size on
			// that axis from (x,y), whatever size the component has.
			if (!stretchX) {
				w = iw;
			}
			if (!stretchY) {
				h = ih;
			}

			// Do top row
			if(northEdge && westEdge) {
				// A corner is drawn only when both of its adjacent edges are on, and it is scaled
				// from sInsets to dInsets, never tiled.
				g.drawImage(image, x, y, x + dInsets.left, y + dInsets.top, 0, 0, sInsets.left, sInsets.top, null);
			}
			if(northEdge) {
				// The top edge spans the gap between the corners. In tile mode, with a 40x30
				// image, insets 12,12,11,12 and w=100, destination x 12 to 88 takes source x 12 to
				// 28, so drawChunk lays 16-pixel tiles at 12, 28, 44 and 60 and a 12-pixel cropped
				// tile at 76.
				drawChunk(image, g, x + dInsets.left, y, x + w - dInsets.right, y + dInsets.top, sInsets.left, 0, iw
						- sInsets.right, sInsets.top, true);
			}
			if(northEdge && eastEdge) {
				g.drawImage(image, x + w - dInsets.right, y, x + w, y + dInsets.top, iw - sInsets.right, 0, iw, sInsets.top, null);
			}

			// Do the right column
			if(eastEdge) {
				// Columns pass false so tiling runs downward; rows pass true so it runs across.
				drawChunk(image, g, x + w - dInsets.right, y + dInsets.top, x + w, y + h - dInsets.bottom, iw
						- sInsets.right, sInsets.top, iw, ih - sInsets.bottom, false);
			}
			if(southEdge && eastEdge) {
				g.drawImage(image, x + w - dInsets.right, y + h - dInsets.bottom, x + w, y + h, iw - sInsets.right, ih
						- sInsets.bottom, iw, ih, null);
			}

			// Do the bottom row
			if(southEdge) {
				drawChunk(image, g, x + dInsets.left, y + h - dInsets.bottom, x + w - dInsets.right, y + h,
						sInsets.left, ih - sInsets.bottom, iw - sInsets.right, ih, true);
			}
			if(southEdge && westEdge) {
				g.drawImage(image, x, y + h - dInsets.bottom, x + dInsets.left, y + h, 0, ih - sInsets.bottom,
						sInsets.left, ih, null);
			}
			
			// Do the left column
			if(westEdge) {
				drawChunk(image, g, x, y + dInsets.top, x + dInsets.left, y + h - dInsets.bottom, 0, sInsets.top,
						sInsets.left, ih - sInsets.bottom, false);
			}
			
			if (paintCenter) {
				// The center grows into the margin of any side whose edge is off, and it is always
				// scaled, even in tile mode.
				g.drawImage(image, westEdge ? x + dInsets.left : x , northEdge ? y + dInsets.top : y, eastEdge ? x + w - dInsets.right : x + w, southEdge ? y + h - dInsets.bottom : y + h, sInsets.left,
						sInsets.top, iw - sInsets.right, ih - sInsets.bottom, null);
			}
			g2.setComposite(outer_composite);
		}
	}

	// Stretches the source chunk over the target area, or tiles it along one axis when not stretching.
	private void drawChunk(Image image, Graphics g, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2,
			int sy2, boolean xDirection) {
		if (stretch) {
			g.drawImage(image, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, null);
		} else {

			// Tiles are drawn unscaled: each piece copies as many source pixels as it covers, so
			// the last piece is cropped, not squeezed. Tiling steps along one axis only; on the
			// other axis each piece is capped at the slice size.
			int xSize = sx2 - sx1;
			int ySize = sy2 - sy1;
			int deltaX = 0;
			int deltaY = 0;
			if (xDirection) {
				deltaX = xSize;
			} else {
				deltaY = ySize;
			}
			// A slice with zero or negative size along the step axis would never advance dx1 or
			// dy1, so such a slice draws nothing.
			if (deltaX > 0 || deltaY > 0) {
				while (dx1 < dx2 && dy1 < dy2) {

					int newDX2 = Math.min(dx2, dx1 + xSize);
					int newDY2 = Math.min(dy2, dy1 + ySize);
					g.drawImage(image, dx1, dy1, newDX2, newDY2, sx1, sy1, sx1 + newDX2 - dx1, sy1 + newDY2 - dy1, null);
					dx1 += deltaX;
					dy1 += deltaY;
				}
			}
		}
	}
	
    /**
     * Returns the live image and insets, so changes the caller makes affect later painting.
     */
    public BufferedImage getImage() {
		return image;
	}

	public Insets getSourceInsets() {
		return sInsets;
	}

	/**
	 * createBorder calls these for its lock flags; nothing shown turns stretching back on.
	 */
	public void setDontStretchY() {
		this.stretchY = false;
	}

	public void setDontStretchX() {
		this.stretchX = false;		
	}
	
	public boolean isNorthEdge() {
		return northEdge;
	}

	/**
	 * Each edge flag changes both which slices paintBorder draws and what getBorderInsets reports
	 * for that side.
	 */
	public void setNorthEdge(boolean northEdge) {
		this.northEdge = northEdge;
	}

	public boolean isSouthEdge() {
		return southEdge;
	}

	public void setSouthEdge(boolean southEdge) {
		this.southEdge = southEdge;
	}

	public boolean isWestEdge() {
		return westEdge;
	}

	public void setWestEdge(boolean westEdge) {
		this.westEdge = westEdge;
	}

	public boolean isEastEdge() {
		return eastEdge;
	}

	public void setEastEdge(boolean eastEdge) {
		this.eastEdge = eastEdge;
	}

	/**
	 * Indices into the array that createThreeStateBorder returns.
	 */
	public static final int NORM = 0;
	public static final int HOVER = 1;
	public static final int PRESSED = 2;

	
	/**
	 * The graphics insets size the slices and serve as both source and destination; the content
	 * insets are what layout sees. Edges are stretched, not tiled.
	 */
	public static TextureBorder createBorder( String fileName, int graphicsTop, int graphicsLeft, int graphicsBottom, int graphicsRight, int contentTop, int contentLeft, int contentBottom, int contentRight  ){
		return createBorder(fileName, graphicsTop, graphicsLeft, graphicsBottom, graphicsRight, contentTop, contentLeft, contentBottom, contentRight, false, false);
	}
	
	public static TextureBorder createBorder( String fileName, int graphicsTop, int graphicsLeft, int graphicsBottom, int graphicsRight, int contentTop, int contentLeft, int contentBottom, int contentRight, boolean lockH, boolean lockV  ){
		Insets graphics = new Insets(graphicsTop, graphicsLeft, graphicsBottom, graphicsRight);
		Insets content = new Insets(contentTop, contentLeft, contentBottom, contentRight);

		TextureBorder b = new TextureBorder(fileName, false, true , graphics, graphics, content ); 
		// lockH fixes the width, and lockV the height, to the image's own.
		if( lockH ) b.setDontStretchX();
		if( lockV ) b.setDontStretchY();
		return b;
	}


	/**
	 * Loads fileName with the suffixes .png, _h.png and _p.png, so "btn" yields btn.png, btn_h.png
	 * and btn_p.png; a file that fails to load gives a border that paints nothing.
	 */
	public static TextureBorder[] createThreeStateBorder( String fileName, int graphicsTop, int graphicsLeft, int graphicsBottom, int graphicsRight, int contentTop, int contentLeft, int contentBottom, int contentRight  ){
		TextureBorder borderArray[]  = new TextureBorder[3];
		
		
		borderArray[NORM] = createBorder(fileName+".png", graphicsTop, graphicsLeft, graphicsBottom, graphicsRight, contentTop, contentLeft, contentBottom, contentRight);
		borderArray[HOVER] = createBorder(fileName+"_h.png", graphicsTop, graphicsLeft, graphicsBottom, graphicsRight, contentTop, contentLeft, contentBottom, contentRight);
		borderArray[PRESSED] = createBorder(fileName+"_p.png", graphicsTop, graphicsLeft, graphicsBottom, graphicsRight, contentTop, contentLeft, contentBottom, contentRight);
		
		
		return borderArray;
	}
	
	
	
	
}
