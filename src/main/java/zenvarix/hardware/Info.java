package zenvarix.hardware;

/** All information gathering classes implement this interface.
 * It serves to provide a common abstraction layer for the gathering
 * of hardware information.
 * 
 */

interface Info
{
    /** Acquires the information.
     * Subclasses should provide statistics and other information
     * that is valuable and accessible immediately after calling this
     * method.
     */
    void acquire();
}
