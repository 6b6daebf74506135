package zenvarix.hardware;

/** Represents some kind of test or diagnostic.
 * To create a new test, extend this abstract class. Then override
 * all abstract methods.
 **/
abstract class Diagnostic
{
    /** Creates a new instance of Diagnostic */
    protected Diagnostic(String name)
    {
        // Defaults to non-critical, so this test failing alone never sets the harness's
        // critical-failure flag.
        this(name, false);
    }
    protected Diagnostic(String name, boolean critical)
    {
        this.name = name;
        this.critical = critical;
    }
    /** Runs the test.
     * This method should run its test and report back with
     * any specific failure reasons or other information.
     * @return False if the test failed, true otherwise.
     */
    public abstract boolean runTest();
    /** Requests that the test indicates if it is a critical test or not.
     * @return True if this is crititcal test, false if not.
     */
    public boolean isCritical()
    {
        return critical;
    }
    /** Gets the name of the test.
     * @return The name of the test as a string.
     */    
    public String getName()
    {
        return name;
    }
    /** Gets the error message from the last run.
     * This method should only be called after running a test, and
     * if the test failed and there is an error message available.
     * @return A string containing failure information or null.
     */    
    public String getErrorMessage()
    {
        // Null until a subclass sets it. Nothing clears it between runs, so after a passing run it
        // may still hold an earlier failure's text.
        return errorMessage;
    }
    /** Sets the error message.
     * To be called by subclasses.
     * @param msg The message to set.
     */        
    protected void setErrorMessage(String msg)
    {
        errorMessage = msg;
    }
    
    private String name;
    private String errorMessage;
    private boolean critical;
}
