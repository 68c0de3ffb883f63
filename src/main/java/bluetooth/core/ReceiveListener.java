package bluetooth.core;

/**
 * Callbacks of the joining phone's link to the host.
 */
public interface ReceiveListener {
	/**
	 * This is called on L2capServer's thread. The channel receives nothing until its start runs.
	 */
	void bindConnection(L2capChannel channel);

	void onData(byte[] data);

	/**
	 * This follows each send that did not throw.
	 */
	void onReady();

	void onClosed();

	void onWriteError();
}
