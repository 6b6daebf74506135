/*
 * Stand-in for the graphics device (JOGL 1.1): the served JOGL jar has no native libraries, so this plain
 * stand-in holds just the members that zenvarix.hardware.GraphicsInfo calls.
 */
package javax.media.opengl;

public interface GLEventListener {
    void init(GLAutoDrawable drawable);

    void display(GLAutoDrawable drawable);

    void reshape(GLAutoDrawable drawable, int x, int y, int width, int height);

    void displayChanged(GLAutoDrawable drawable, boolean modeChanged, boolean deviceChanged);
}
