/*
 * Finds out what the default screen's OpenGL and Cg setup can do, and turns this into an HTML
 * verdict, a details report and saved render settings. acquire() records the display modes at
 * once, then puts a GLCanvas in the given frame and shows it. When the canvas first creates its GL
 * context, the Gatherer listener fills this instance's private fields, runs the GL and Cg test
 * harnesses and passes the instance to the Receiver. The fields are only filled after that
 * callback, so verdict(), report() and the getters belong in the receiver or later. verdict() sets
 * shadersOk and hwSkinningOk, which setBestGraphics() reads, so verdict() must run first.
 */
package zenvarix.hardware;

import com.sun.opengl.cg.CGcontext;
import com.sun.opengl.cg.CGprogram;
import com.sun.opengl.cg.CgGL;

import java.awt.DisplayMode;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.InputStream;
import java.io.StringBufferInputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;

import javax.media.opengl.GL;
import javax.media.opengl.GLAutoDrawable;
import javax.media.opengl.GLCanvas;
import javax.media.opengl.GLCapabilities;
import javax.media.opengl.GLEventListener;
import javax.swing.JFrame;

import zenvarix.Platform;
import zenvarix.util.Util;

/** Gather information about the graphics card.
 * The GraphicsInfo gathers hardware information specific to the graphics.
 * Information about the graphics device is passed to an object implementing
 * the Receiver interface.
 */
public class GraphicsInfo
{
    /** You can't create a Graphics instance like this. */
    GraphicsInfo()
    {
    }
    /**
     * Returns without waiting; the results reach receiver.receive only after the canvas has
     * created its GL context.
     */
    public static void gather(JFrame frame, Receiver receiver)
    {
        GraphicsInfo g = new GraphicsInfo();
        g.acquire(frame, receiver);
    }

    /**
     * Display modes need no GL context and are read here. Everything else waits for Gatherer.init,
     * which needs the canvas to be in a frame that is visible.
     */
    public void acquire(JFrame frame, Receiver receiver)
    {
        GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice device = env.getDefaultScreenDevice();
        displayModes = device.getDisplayModes(); // get list of video modes

        GLCapabilities caps =  new GLCapabilities();
        GLCanvas canvas = new GLCanvas(caps);
        // Gatherer is an inner class, so it writes straight into this instance's fields and hands
        // over GraphicsInfo.this.
        canvas.addGLEventListener(new GraphicsInfo.Gatherer(receiver));

        frame.getContentPane().add(canvas);
        frame.setVisible(true);

        canvas.requestFocusInWindow();
    }

    /**
     * Maps a vendor substring to a driver page. verdict() lower-cases both the key and the GL
     * vendor string before matching. A key with a trailing space matches only if the vendor string
     * has a space after that word.
     */
    static Map<String, String> driverHomeForManufacturer;
    static
    {
        driverHomeForManufacturer = new HashMap<String, String>();
        driverHomeForManufacturer.put("ATi ", "http://ati.amd.com/support/driver.HTML");
        driverHomeForManufacturer.put("AMD ", "http://ati.amd.com/support/driver.HTML");
        driverHomeForManufacturer.put("nVidia ", "http://www.nvidia.com/page/drivers.html");
        driverHomeForManufacturer.put("Intel", "http://downloadcenter.intel.com/");
    }
    /**
     * verdictClass is always one of "fail", "partial" or "pass", and it becomes the CSS class of
     * the verdict div.
     */
    public String verdict;
    public String verdictClass;
    /**
     * Driver advice in HTML. It stays empty until verdict() runs, and on macOS it is set only when
     * the GL version is below 1.4 with a software driver.
     */
    public String drivers="";
    /**
     * Before verdict() runs these say shaders off, skinning on and no advanced rendering.
     * setBestGraphics() reads the first two.
     */
    boolean shadersOk = false;
    boolean hwSkinningOk = true;
    boolean advancedRender = false;
    /**
     * Checks run from most to least severe, and the first that matches sets verdict, verdictClass
     * and the flags. Example: GL 2.1, GL tests passed, not a known bad card, Cg with profile
     * "fp30", Cg tests passed and numFBOs 2 reaches the numFBOs < 4 branch: "partial", with
     * shadersOk true.
     */
    public String verdict()
    {
        StringBuilder report = new StringBuilder();
        if (!System.getProperties().getProperty("os.name").toLowerCase().contains("mac"))
        {
            drivers = "For best results, we recommend that you ensure your graphics drivers are up to date.<br/>";
            // Each vendor key found in the vendor string adds its own line, so more than one can
            // match.
            for (Entry<String, String> e : driverHomeForManufacturer.entrySet())
            {
                if (this.openGlVendor.toLowerCase().contains(e.getKey().toLowerCase()))
                {
                    drivers += "You appear to have a " + e.getKey() + " graphics card. <br/>The following link should help: <a href='" + e.getValue()  + "'>" + e.getValue() + "</a><br/>";
                }
            }
        }
        // A version string that cannot be parsed counts as 1.0, so it also ends up in this failing
        // branch.
        if (this.getOpenGLVersionNumeric() < 1.4f)
        {
            verdict = "Your graphics card (or the device driver) is not capable of running Moviestorm.";
            verdictClass = "fail";
            report.append("Moviestorm requires OpenGL version 1.4 or higher to run. ");
            // A vendor string containing "microsoft" is taken as a software driver. drivers is
            // then replaced with every driver page in the map, on any OS.
            if (openGlVendor.toLowerCase().contains("microsoft"))
            {
                report.append("<br />It appears that you have a software device driver. Try installing drivers from your vendor.");
                drivers = "Your graphics card does not have device drivers installed. The following links might help:<br/>";
                for (Entry<String, String> e : driverHomeForManufacturer.entrySet())
                {
                    drivers += e.getValue() + "<br/>";
                }
            }
            else
            {
                report.append("<br />Your graphics card version is " + openGlVersion + ". ");
            }
        }
        else if (!glTestsPassed)
        {
            // Only reached when the version is at least 1.4, so this means the GL test harness
            // reported a failure.
            verdict = "Your graphics card (or the device driver) is not capable of running Moviestorm.";
            verdictClass = "fail";
            report.append("Critical OpenGL hardware tests failed. Try installing the latest graphics card drivers from your vendor. See below for more details of the failed tests.");
        }
        else if (isKnownFailure())
        {
            // The renderer is matched against knownFailures with a case-sensitive substring test.
            verdict = "Your graphics card is not capable of running Moviestorm.";
            verdictClass = "fail";
            report.append("Your graphics card was reported as failing to perform adequately during hardware tests.");
        }
        else if ( isKnownPoorShader())
        {
            verdict = "Your graphics card is not capable of running Moviestorm with shaders - visual quality and performance may be poor.";
            verdictClass = "partial";
            report.append("Your graphics card was reported as performing badly with shaders during hardware tests. Shaders have been turned off. You can re-enable them in the Settings panel.");
            // shadersOk keeps its default false here too, so setBestGraphics() turns off both
            // shaders and skinning.
            hwSkinningOk = false;
        }
        else if (!supportsCG || cgFragmentProfileName.equals("fp10"))
        {
            // Reached when the two ARB Cg profiles are not both supported, or the latest fragment
            // profile is "fp10". shadersOk stays false.
            verdict = "Moviestorm may run slowly and the visual quality may be poor.";
            verdictClass = "partial";
            report.append("Moviestorm requires a graphics card with shader support (Shader Model 3.0 or higher preferred) to deliver the best visual results. ");
        }
        else if (!cgTestsPassed)
        {
            // The first Cg test is the only critical one. If it fails, shaders stay off whatever
            // the other tests did.
            if (cgTests.getCriticalFailure())
            {
                verdict = "Your graphics card (or the device driver) is not capable of running Moviestorm with shaders - visual quality and performance may be poor.";
                verdictClass = "partial";
                report.append("Critical CG hardware tests failed. Try installing the latest graphics card drivers from your vendor. See below for more details of the failed tests.");
                hwSkinningOk = false;
            }
            else
            {
                // Just some failures - need to work out which.
                float passRate = cgTests.getFractionPassed();
                // Here the critical test passed, so with the three Cg tests the rate is 1/3 or
                // 2/3. One failure gives 2/3 and the last sub-branch; two failures give 1/3 and
                // the < 0.5 sub-branch.
                if (passRate == 0.0f)
                {
                    verdict = "Your graphics card (or the device driver) is not capable of running Moviestorm with shaders - visual quality and performance may be poor.";
                    verdictClass = "partial";
                    report.append("Critical CG hardware tests failed. Try installing the latest graphics card drivers from your vendor. See below for more details of the failed tests.");
                    hwSkinningOk = false;
                }
                else if (passRate < 0.5f)
                {
                    verdict = "Moviestorm may be unstable, or run slowly and the visual quality may be poor.";
                    verdictClass = "partial";
                    report.append("Moviestorm requires a graphics card with shader support (Shader Model 3.0 or higher preferred) to deliver best visual results. ");
                    report.append("<br/> Critical Cg (shader) hardware tests failed. See below for more details of the failed tests.");
                    // Shaders stay on, but hardware skinning is turned off.
                    shadersOk = true;
                    hwSkinningOk = false;
                }
                else
                {
                    verdict = "Moviestorm may run slowly and the visual quality will not be the best.";
                    verdictClass = "partial";
                    report.append("Moviestorm requires a graphics card with Shader Model 3.0 or higher to deliver the best visual results. ");
                    report.append("<br/> Moviestorm will not be able to render more advanced visual effects such as dynamic shadows, and may run slowly.");
                    shadersOk = true;
                }
            }
        }
        else if (cgFragmentProfileName.equals("fp20"))
        {
            // All Cg tests passed, but the fp20 fragment profile means reduced effects. Shaders
            // stay on.
            verdict = "Moviestorm may run slowly and the visual quality will not be the best.";
            verdictClass = "partial";
            report.append("Moviestorm requires a graphics card with Shader Model 3.0 or higher to deliver the best visual results. ");
            report.append("<br/> Moviestorm will not be able to render more advanced visual effects such as dynamic shadows, and may run slowly.");
            shadersOk = true;
        }
        else if (numFBOs == 0)
        {
            // numFBOs is also 0 when the framebuffer-object extension is missing, because
            // Gatherer.init sets it only when the extension is present.
            verdict = "Moviestorm will not be capable of its best visual quality.";
            verdictClass = "partial";
            report.append("Moviestorm requires a graphics card with support for FrameBufferObjects (FBOs) to deliver the best visual results. ");
            report.append("<br/> Moviestorm will not be able to render more advanced visual effects such as dynamic shadows, and may run slowly.");
            shadersOk = true;
        }
        else if (numFBOs < 4)
        {
            verdict = "Moviestorm will not be capable of its best visual quality.";
            verdictClass = "partial";
            report.append("Moviestorm requires a graphics card with support for at least 4 FrameBufferObjects (FBOs) to deliver the best visual results. ");
            shadersOk = true;
        }
        else
        {
            verdict = "Moviestorm should be capable of its best visual quality.";
            verdictClass = "pass";
            report.append("Moviestorm should be able to render advanced visual effects such as dynamic shadows and depth-of-field blur.");
            shadersOk = true;
            // This is the only branch that sets advancedRender.
            advancedRender = true;
        }
        // verdict and report text are inserted into the HTML as they are, without escaping.
        return "<div id='verdict' class='" + verdictClass + "'> <h2>" + verdict + "</h2><p>"+ report.toString() + "</p> </div>";
    }
    /**
     * Writes nothing when both flags are true. It relies on verdict() having run, because
     * shadersOk defaults to false.
     */
    public void setBestGraphics()
    {
        if (!shadersOk || !hwSkinningOk)
        {
            Properties propsToSet = new Properties();
            if (!shadersOk)
            {
                // Turning shaders off also turns off hardware skinning.
                propsToSet.put("cgShaders", "false");
                propsToSet.put("useHardwareSkinning", "false");
            }
            else if (!hwSkinningOk)
            {
                propsToSet.put("useHardwareSkinning", "false");
            }
            Util.setMoviestormProperties(propsToSet);
        }
    }
 
    /**
     * Lists the raw gathered values. The extensions line shows the Set's toString form, and both
     * summaries are empty until the harnesses have run.
     */
    public String report()
    {
        StringBuilder report = new StringBuilder();
        report.append("<h3>Graphics Support</h3>");
        report.append("<table border='0'>");
        report.append("<tr><td> OpenGL vendor: </td><td>" + openGlVendor +"</td></tr>");
        report.append("<tr><td> OpenGL version: </td><td>" + openGlVersion +"</td></tr>");
        report.append("<tr><td> OpenGL renderer: </td><td>" + renderer +"</td></tr>");
        report.append("<tr><td> Supports VBOs: </td><td>" + supportsVBO +"</td></tr>");
        report.append("<tr><td> Supports FBOs: </td><td>" + numFBOs +"</td></tr>");
        report.append("<tr><td> Max texture size: </td><td>" + maxTextureSize +"</td></tr>");
        report.append("<tr><td> Cg shader version: </td><td>" + (supportsCG ? cgVersion : "NO") +"</td></tr>");
        report.append("<tr><td> Cg vertex profile: </td><td>" + cgVertexProfileName +"</td></tr>");
        report.append("<tr><td> Cg fragment profile: </td><td>" + cgFragmentProfileName +"</td></tr>");
        report.append("</table>");
        report.append("<h4>OpenGL Extensions</h4>");
        report.append("<p>" + openGlExtensions + "</p>");
        report.append("<h4>OpenGL Test Summary</h4>");
        report.append("<p>" + getGlTestSummary() + "</p>");
        report.append("<h4>Cg Test Summary</h4>");
        report.append("<p>" + getCgTestSummary() + "</p>");
        return report.toString();
    }
    public String getOpenGlVersion()
    {
        return openGlVersion;
    }
    public float getOpenGLVersionNumeric()
    {
        // Keeps only major.minor. Example: "2.1.2 Build 7" splits into ["2","1","2","Build","7"]
        // and gives 2.1. A single-part or non-numeric version throws and gives 1.
        String[] versionSplit = openGlVersion.trim().split("[. ]+");
        try
        {
            return Float.parseFloat(versionSplit[0] + "." + versionSplit[1]);
        }
        catch (Exception X)
        {
            return 1;
        }
    }
    public String getOpenGlVendor()
    {
        return openGlVendor;
    }

    public String getRenderer()
    {
        return renderer;
    }

    /**
     * This only says whether the extension is present; getMaxFrameBuffers() gives the count.
     */
    public boolean supportsFrameBufferObjects()
    {
        return supportsFBO;
    }
    public boolean supportsVertexBufferObjects()
    {
        return supportsVBO;
    }

    /**
     * The value is GL_MAX_COLOR_ATTACHMENTS_EXT, and it stays 0 without the framebuffer-object
     * extension.
     */
    public int getMaxFrameBuffers()
    {
        return numFBOs;
    }

    public int getMaxTextureSize()
    {
        return maxTextureSize;
    }

    public boolean supportsCg()
    {
        return supportsCG;
    }

    public String getCgVersion()
    {
        return cgVersion;
    }
    public String getCgFragmentProfile()
    {
        return cgFragmentProfileName;
    }
    public String getCgVertexProfile()
    {
        return cgVertexProfileName;
    }
    /**
     * Vertex and fragment profile names joined by a single space.
     */
    public String getCgProfile()
    {
        return cgVertexProfileName + " " + cgFragmentProfileName;
    }
    /**
     * Returns the stored set itself, so changes made by the caller change this instance.
     */
    public Set<String> getOpenGlExtensions()
    {
        return openGlExtensions;
    }
    public DisplayMode[] getDisplayModes()
    {
        return displayModes;
    }
    public boolean cgTestsPassed()
    {
        return cgTestsPassed;
    }
    public boolean glTestsPassed()
    {
        return glTestsPassed;
    }
    /**
     * The HTML summary from the last runTests(); it is empty before Gatherer.init has run.
     */
    public String getCgTestSummary()
    {
        return cgTests.getSummary();
    }
    public String getGlTestSummary()
    {
        return glTests.getSummary();
    }
    /**
     * True if any entry is a case-sensitive substring of the renderer string. An empty set gives
     * false.
     */
    boolean isKnownFailure()
    {
        for (String knownFailure : knownFailures)
        {
            if (renderer.contains(knownFailure))
                return true;
        }
        return false;
    }
    /**
     * Vendor keys are lower case and are matched against the lower-cased vendor string; renderer
     * fragments are matched case-sensitively. Example: vendor "NVIDIA Corporation" with a renderer
     * containing "6200" gives true.
     */
    boolean isKnownPoorShader()
    {
        for (Entry<String, List<String> > e : knownPoorShaders.entrySet())
        {
            if (openGlVendor.toLowerCase().contains(e.getKey()))
            {
                for (String failure : e.getValue())
                {
                    if (renderer.contains(failure))
                       return true;
                }
            }
        }
        return false;
    }
    /** The interface that objects must implement in order to get graphics information.
     * Objects implementing this interface can use the data they receive any way they please.
     */
    public interface Receiver
    {
        /**
         * Called once the GL info, the test results and both harness summaries are all set.
         */
        void receive(GraphicsInfo g);
    }

    static Set<String> knownFailures = new HashSet<String>();
    static Map<String, List<String>> knownPoorShaders = new HashMap<String, List<String>>();
    static
    {
        // Renderer name fragments, per vendor, of cards that claim shader support
        // but perform badly when using shaders.
        knownPoorShaders.put("ati", Arrays.asList( "X1550", "X1300") );
        // Renderer fragments are plain substrings, so "5300" also matches any renderer name that
        // contains it inside a longer number.
        knownPoorShaders.put("nvidia", Arrays.asList("8400","5300", "5500", "5950", "5200", "6200", "6800", "6500", "6150", "5700", "7100" ) );
    }
    /**
     * All set in Gatherer.init; before that, strings are null, numbers are 0 and booleans are
     * false.
     */
    private String openGlVersion;
    private String openGlVendor;
    private String renderer;
    private boolean supportsFBO;
    private boolean supportsVBO;
    private int numFBOs;
    private int maxTextureSize;
    private boolean supportsCG;
    private String cgVersion;
    /**
     * Profile ids are passed to Cg for compile options and program creation. The names are their
     * string forms, which verdict() compares with "fp10" and "fp20".
     */
    private int cgFragmentProfile;
    private int cgVertexProfile;
    private String cgFragmentProfileName;
    private String cgVertexProfileName;
    private Set<String> openGlExtensions;
    private DisplayMode[] displayModes;
    private boolean cgTestsPassed;
    private boolean glTestsPassed;
    /**
     * Created just before the Cg tests in Gatherer.init and destroyed just after them, so it is
     * only usable while those tests run.
     */
    private CGcontext cgContext;

    // A test that gets compiled with Cg.
    private class CGCompileTest extends Diagnostic
    {
        /**
         * The name is a file name, resolved under user.dir/boot/tests when the test runs.
         */
        public CGCompileTest(String fileName)
        {
            super(fileName);
        }
        public CGCompileTest(String fileName, boolean critical)
        {
            super(fileName, critical);
        }

        @Override
        public boolean runTest()
        {
            // Fails without setting a message, so the harness summary shows "null" for this test.
            if (cgContext == null)
                return false;
            // An error left over from earlier Cg calls fails the test before anything is compiled.
            if (! checkError())
                return false;
            String userDir = System.getProperty("user.dir");
            String path = userDir + "/boot/tests/" + getName();
            File programFile = new File(path);
            try
            {
                String programSource = Util.readFullyAsString(programFile);
                // An unreadable file fails the test without setting a message.
                if (programSource == null)
                {
                    return false;
                }

                // The same source is compiled twice: once with entry point "vertex" for the latest
                // vertex profile, and once with "fragment" for the latest fragment profile.
                CgGL.cgGLSetOptimalOptions(cgVertexProfile);
                // Each compile gets a new stream, because the previous one has already been read
                // to the end.
                InputStream vss = new StringBufferInputStream(programSource);
                CGprogram vertexShader = CgGL.cgCreateProgramFromStream(cgContext,
                                                                        CgGL.CG_SOURCE,
                                                                        vss,
                                                                        cgVertexProfile,
                                                                        "vertex",
                                                                        null);
                if (! checkError())
                {
                    // checkError has already stored the error string; the compiler listing goes to
                    // the log.
                    Platform.log.println(CgGL.cgGetLastListing(cgContext));
                    return false;
                }
                else if (vertexShader == null)
                {
                    setErrorMessage("null vertex shader");
                    return false;
                }

                CgGL.cgGLSetOptimalOptions(cgFragmentProfile);
                InputStream fss = new StringBufferInputStream(programSource);
                CGprogram fragmentShader = CgGL.cgCreateProgramFromStream(cgContext,
                                                                        CgGL.CG_SOURCE,
                                                                        fss,
                                                                        cgFragmentProfile,
                                                                        "fragment",
                                                                        null);
                if (! checkError())
                {
                    Platform.log.println(CgGL.cgGetLastListing(cgContext));
                    return false;
                }

                else if (fragmentShader == null)
                {
                    setErrorMessage("null fragment shader");
                    return false;
                }
                return true;
            }
            catch (Exception e)
            {
                setErrorMessage(e.getMessage());
                return false;
            }
        }

        /**
         * Reads the current Cg error code, stores its text as the error message when it is not
         * CG_NO_ERROR, and returns false in that case.
         */
        private boolean checkError()
        {
            int rc = CgGL.cgGetError();
            if (rc != CgGL.CG_NO_ERROR)
            {
                setErrorMessage(CgGL.cgGetErrorString(rc));
                return false;
            }
            return true;
        }
    }

    /**
     * Each initialise() call adds three more tests, so it must run only once per harness. Only
     * CG_TEST1 is critical.
     */
    private class CGTestHarness extends TestHarness
    {
        @Override
        public void initialise()
        {
            addTest( new CGCompileTest("CG_TEST1.cg", true) );
            addTest( new CGCompileTest("CG_TEST2.cg") );
            addTest( new CGCompileTest("CG_TEST3.cg") );
        }
    }

    /**
     * Adds no tests, so runTests() returns true with an empty summary and getFractionPassed()
     * returns 0.
     */
    private class GLTestHarness extends TestHarness
    {
        @Override
        public void initialise()
        {

        }
    }

    private TestHarness cgTests = new CGTestHarness();
    private TestHarness glTests = new GLTestHarness();

    // GLEventListener for grabbing info. Calls back with a GraphicsInfo instance.
    private class Gatherer implements GLEventListener
    {
        Receiver receiver;

        Gatherer(Receiver receiver)
        {
            this.receiver = receiver;
        }

        /**
         * Runs when the canvas creates its GL context. The order matters: GL queries and GL tests
         * first, then Cg profile lookups, which the compile tests need, then creating the Cg
         * context, running the tests and destroying the context. The receiver is called only after
         * all of this.
         */
        public void init(GLAutoDrawable drawable)
        {
            int[] argBuffer = new int[1];

            GL gl = drawable.getGL();

            // Extract the information.
            openGlVendor = gl.glGetString(GL.GL_VENDOR);
            openGlVersion = gl.glGetString(GL.GL_VERSION);
            renderer = gl.glGetString(GL.GL_RENDERER);

            String extensionString = gl.glGetString(GL.GL_EXTENSIONS);
            // Splits on single spaces. Each part is trimmed and stored, and repeated names
            // collapse in the set.
            String[] extensions = extensionString.split(" ");
            openGlExtensions = new HashSet<String>();
            for (String ext : extensions)
            {
                getOpenGlExtensions().add(ext.trim());
            }

            supportsVBO = gl.isExtensionAvailable("GL_ARB_vertex_buffer_object");
            supportsFBO = gl.isExtensionAvailable("GL_EXT_framebuffer_object");
            // numFBOs is only written when the extension exists; otherwise it keeps its default 0.
            if (supportsFBO)
            {
                gl.glGetIntegerv(GL.GL_MAX_COLOR_ATTACHMENTS_EXT, argBuffer, 0);
                numFBOs = argBuffer[0];
            }
            // argBuffer is reused; it holds one int per query.
            gl.glGetIntegerv(GL.GL_MAX_TEXTURE_SIZE, argBuffer, 0);
            maxTextureSize = argBuffer[0];

            // Basic GL functionality tests.
            glTests.initialise();
            glTestsPassed = glTests.runTests();

            // Now for the CG stuff.
            cgVersion = CgGL.cgGetString(CgGL.CG_VERSION);
            cgVertexProfile = CgGL.cgGLGetLatestProfile(CgGL.CG_GL_VERTEX);
            cgVertexProfileName = CgGL.cgGetProfileString(cgVertexProfile);
            cgFragmentProfile = CgGL.cgGLGetLatestProfile(CgGL.CG_GL_FRAGMENT);
            cgFragmentProfileName = CgGL.cgGetProfileString(cgFragmentProfile);
            // Depends only on the two ARB profiles, not on the latest profiles found above.
            supportsCG = CgGL.cgGLIsProfileSupported(CgGL.CG_PROFILE_ARBVP1) && CgGL.cgGLIsProfileSupported(CgGL.CG_PROFILE_ARBFP1);

            cgContext = CgGL.cgCreateContext();
            // Test runner for Cg.
            cgTests.initialise();
            cgTestsPassed = cgTests.runTests();
            // Runs after the Cg tests have finished, which no longer need the programs they
            // compiled.
            CgGL.cgDestroyContext(cgContext); // frees the test programs with it
        
            // Now pass the data to the receiver.
            receiver.receive(GraphicsInfo.this);
        }

        /**
         * Gathering happens only in init, so the display, reshape and displayChanged callbacks do
         * nothing.
         */
        public void display(GLAutoDrawable drawable)
        {
        }

        public void reshape(GLAutoDrawable drawable,
                            int x, int y, int width, int height)
        {
        }

        public void displayChanged(GLAutoDrawable drawable,
                                   boolean modeChanged,
                                   boolean deviceChanged)
        {
        }
    }
}
