/*
 * Stand-in for the graphics device (JOGL 1.1): the served JOGL jar has no native libraries, so this plain
 * stand-in holds just the members that zenvarix.hardware.GraphicsInfo calls.
 */
package javax.media.opengl;

public interface GLAutoDrawable {
    GL getGL();
}
