package bluetooth.core;

import java.io.IOException;

import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.ServiceRecord;
import javax.microedition.io.Connector;

import bluetooth.DeviceSearcher;

/**
 * The host's link to one joined phone: start connects and then receives, in its own thread.
 */
public final class L2capSession implements Runnable {
	private final SessionListener listener;
	private final ServiceRecord record;
	private final String url;
	private L2CAPConnection connection;
	private volatile boolean closed;

	/**
	 * Instances come only from open, which has already checked that the record gives a URL.
	 */
	private L2capSession(SessionListener listener, ServiceRecord record, String url) {
		this.listener = listener;
		this.record = record;
		this.url = url;
	}

	/**
	 * securityMode is the requiredSecurity of ServiceRecord.getConnectionURL; null when the
	 * record gives no URL.
	 */
	public static L2capSession open(SessionListener listener, ServiceRecord record, int securityMode) {
		String url = record.getConnectionURL(securityMode, false);
		if (url == null) {
			return null;
		}
		return new L2capSession(listener, record, url);
	}

	public final void start() {
		new Thread(this).start();
	}

	public final void run() {
		try {
			// Connector.open blocks, which is why connecting happens on this session's own thread.
			connection = (L2CAPConnection) Connector.open(url);
		} catch (Exception e) {
			// the search was paused for this attempt
			DeviceSearcher.setServerConnectionProcess(3, false);
			listener.onConnectFailed(this);
			return;
		}
		DeviceSearcher.setServerConnectionProcess(4, false);
		// onConnected is called before the first receive, so the listener can send before any data
		// arrives.
		listener.onConnected(this);
		try {
			while (!closed) {
				listener.onData(this, L2capChannel.receive(connection));
			}
		} catch (IOException e) {
			// A close from this side sets closed first, so only a link that failed reports
			// onClosed.
			if (!closed) {
				// a dropped link is closed here too, or the stack keeps its port taken
				close(0);
				listener.onClosed(this);
			}
		}
	}

	/**
	 * Called before the connection is open, the null connection is caught here and reported
	 * through onError.
	 */
	public final void send(byte[] data) {
		try {
			connection.send(data);
			listener.onSent(this);
		} catch (Exception e) {
			listener.onError(this, "" + e);
		}
	}

	public final void close(int reason) {
		closed = true;
		try {
			if (connection != null) {
				connection.close();
			}
		} catch (IOException ignored) {
		}
	}

	public final ServiceRecord getServiceRecord() {
		return record;
	}
}
