package zenvarix.hardware;

import java.util.Vector;

/** Provides a way to run batches of tests.
 * To create a test harness, extend this class, then implement
 * an initialise() method. In the initialise() method, add instances
 * of Diagnostic objects. You can use one of the provided testing objects,
 * or subclass Diagnostic and add your own. Then call runTests() at
 * the appropriate moment.
 * 
 */
abstract class TestHarness
{

    /** Creates a new instance of TestHarness */
    protected TestHarness()
    {
    }
    /** Adds a test to the list of object's tests.
     * @param test A new test to add.
     */
    public void addTest(Diagnostic test)
    {
        // Insertion order is both run order and summary order. Adding the same test twice runs it
        // twice.
        tests.add(test);
    }

    /** Should be called to populate a harness with tests.
     * This method is abstract so as to enforce the idea that
     * initialisation of tests is done in the implementing source,
     * allowing for removal or exclusion of tests based on compilation
     * settings. It also provides cleaner management of complex init steps.
     */
    public abstract void initialise();
    public float getFractionPassed()
    {
        // An empty harness returns 0 rather than NaN. Otherwise it reflects the last run, for
        // example 2 of 3 gives 0.667.
        return tests.isEmpty() ? 0 : (float) passCount / tests.size();
    }
    /**
     * Resets all results on every call and does not stop at the first failure. An empty harness
     * returns true.
     */
    public boolean runTests()
    {
        passCount = 0;
        summary = "";
        criticalFailure = false;

        boolean passed = true;
        for (Diagnostic test : tests)
        {
            summary += test.getName() + ": ";
            if (test.runTest())
            {
                summary += "ok<br/>";
                passCount++;
            }
            else
            {
                // A failing test that set no message shows as "null".
                summary += test.getErrorMessage() + "<br/>";
                passed = false;
                if (test.isCritical())
                {
                    criticalFailure = true;
                }
            }
        }
        return passed;
    }

    public boolean getCriticalFailure()
    {
        return criticalFailure;
    }
    public String getSummary()
    {
        return summary;
    }

    private String summary = "";
    private Vector<Diagnostic> tests = new Vector<Diagnostic>();
    private int passCount;
    private boolean criticalFailure;
}
