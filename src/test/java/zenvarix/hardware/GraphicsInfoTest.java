package zenvarix.hardware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.media.opengl.GL;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.Test;

import com.sun.opengl.cg.CgGL;

import zenvarix.launcher.Harness;
import zenvarix.util.FileUtil;
import zenvarix.util.Util;

/** The verdict rules of the hardware check, fed by the graphics device stand-in's values. */
public class GraphicsInfoTest {

    @Before
    public void freshProfile() {
        FileUtil.deleteDir(Harness.PROFILE);
        Harness.PROFILE.mkdirs();
        GL.version = "2.1 stand-in";
        GL.vendor = "Graphics device stand-in";
        GL.renderer = "Stand-in renderer";
    }

    static GraphicsInfo gather() throws Exception {
        final CompletableFuture<GraphicsInfo> info = new CompletableFuture<GraphicsInfo>();
        SwingUtilities.invokeAndWait(() -> GraphicsInfo.gather(new JFrame(), g -> info.complete(g)));
        GraphicsInfo g = info.get(20, TimeUnit.SECONDS);
        g.verdict();
        g.setBestGraphics();
        return g;
    }

    @Test
    public void openGlBelow14Fails() throws Exception {
        GL.version = "1.3.1";
        GraphicsInfo g = gather();
        assertEquals("fail", g.verdictClass);
        assertTrue(g.verdict().contains("OpenGL version 1.4 or higher"));
    }

    @Test
    public void aKnownPoorShaderCardHasShadersTurnedOff() throws Exception {
        GL.vendor = "NVIDIA Corporation";
        GL.renderer = "GeForce FX 5200/AGP/SSE2";
        GraphicsInfo g = gather();
        assertEquals("partial", g.verdictClass);
        assertTrue(g.verdict().contains("Shaders have been turned off"));
        assertEquals("false", Util.getMoviestormProperty("cgShaders"));
        assertEquals("false", Util.getMoviestormProperty("useHardwareSkinning"));
    }

    @Test
    public void noCgIsPartial() throws Exception {
        GraphicsInfo g = gather();
        assertEquals("partial", g.verdictClass);
        assertTrue(g.verdict().contains("shader support"));
    }

    @Test
    public void allPassingKeepsTheBestSettings() throws Exception {
        CgGL.supported = true;
        GL.extensions = "GL_ARB_vertex_buffer_object GL_EXT_framebuffer_object";
        GL.maxColorAttachments = 4;
        for (int n = 1; n <= 3; n++) {
            Harness.write(new File("boot/tests/CG_TEST" + n + ".cg"), "void vertex() {} void fragment() {}");
        }
        try {
            GraphicsInfo g = gather();
            assertEquals("pass", g.verdictClass);
            assertEquals(4, g.getMaxFrameBuffers());
            assertNull(Util.getMoviestormProperty("cgShaders"));
        } finally {
            CgGL.supported = false;
            GL.extensions = "";
            GL.maxColorAttachments = 0;
        }
    }
}
