/*
 * Stand-in for JSR-75 javax.microedition.pim.PIMException (MicroEmulator has no PIM package).
 */
package javax.microedition.pim;

public class PIMException extends Exception {

    public PIMException() {
    }

    public PIMException(String detailMessage) {
        super(detailMessage);
    }
}
