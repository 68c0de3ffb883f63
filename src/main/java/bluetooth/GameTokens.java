/*
 * Holds the shared marker object that the session passes when it hands control back.
 */
package bluetooth;

public interface GameTokens {
	Object resumeToken = new Object();
}
