/*
 * Stand-in for the graphics device (JOGL 1.1): the served JOGL jar has no native libraries, so this plain
 * stand-in holds just the members that zenvarix.hardware.GraphicsInfo calls.
 */
package javax.media.opengl;

import java.awt.Canvas;
import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.List;

/** Once shown, calls init and then display of its listeners on the event thread, as JOGL does with a real context. */
public class GLCanvas extends Canvas implements GLAutoDrawable {
    private final List<GLEventListener> listeners = new ArrayList<GLEventListener>();
    private final GL gl = new GL();

    public GLCanvas(GLCapabilities capabilities) {
    }

    public void addGLEventListener(GLEventListener listener) {
        listeners.add(listener);
    }

    public GL getGL() {
        return gl;
    }

    @Override
    public void addNotify() {
        super.addNotify();
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                for (GLEventListener listener : listeners) {
                    listener.init(GLCanvas.this);
                }
                for (GLEventListener listener : listeners) {
                    listener.display(GLCanvas.this);
                }
            }
        });
    }
}
