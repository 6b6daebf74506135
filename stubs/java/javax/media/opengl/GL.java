/*
 * Stand-in for the graphics device (JOGL 1.1): the served JOGL jar has no native libraries, so this plain
 * stand-in holds just the members that zenvarix.hardware.GraphicsInfo calls.
 */
package javax.media.opengl;

import java.util.Arrays;

/** Answers from plain values that say what it is; tests may set them. */
public class GL {
    public static final int GL_VENDOR = 0x1F00;
    public static final int GL_RENDERER = 0x1F01;
    public static final int GL_VERSION = 0x1F02;
    public static final int GL_EXTENSIONS = 0x1F03;
    public static final int GL_MAX_TEXTURE_SIZE = 0x0D33;
    public static final int GL_MAX_COLOR_ATTACHMENTS_EXT = 0x8CDF;

    public static String vendor = "Graphics device stand-in";
    public static String renderer = "Stand-in renderer (no graphics device)";
    public static String version = "2.1 stand-in";
    public static String extensions = "";
    public static int maxTextureSize = 2048;
    public static int maxColorAttachments = 0;

    public String glGetString(int name) {
        switch (name) {
            case GL_VENDOR: return vendor;
            case GL_RENDERER: return renderer;
            case GL_VERSION: return version;
            case GL_EXTENSIONS: return extensions;
            default: return null;
        }
    }

    public boolean isExtensionAvailable(String extension) {
        return Arrays.asList(extensions.split(" ")).contains(extension);
    }

    public void glGetIntegerv(int name, int[] params, int offset) {
        params[offset] = name == GL_MAX_TEXTURE_SIZE ? maxTextureSize : name == GL_MAX_COLOR_ATTACHMENTS_EXT ? maxColorAttachments : 0;
    }
}
