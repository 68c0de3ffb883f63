package bluetooth.core;

/**
 * Callbacks of the host's links, one L2capSession per joined phone.
 */
public interface SessionListener {
	void onConnected(L2capSession session);

	void onConnectFailed(L2capSession session);

	/**
	 * onConnected, onData and onClosed come from the session's own thread, while onSent and
	 * onError come from the sender's.
	 */
	void onData(L2capSession session, byte[] data);

	void onSent(L2capSession session);

	void onClosed(L2capSession session);

	void onError(L2capSession session, String message);
}
