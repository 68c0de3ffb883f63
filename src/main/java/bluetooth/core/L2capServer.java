/*
 * The constructor starts the thread. run opens the notifier, accepts one connection and passes it
 * to bindConnection, wrapped in an L2capChannel that shares this listener. close may run on
 * another thread at any point, and the lock on this keeps the opening and the closing of the
 * notifier from interleaving.
 */
package bluetooth.core;

import java.io.IOException;

import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.microedition.io.Connector;

/**
 * The joining phone's side: opens the L2CAP service at url and hands the host's connection to
 * the listener, from its own thread.
 */
public final class L2capServer implements Runnable {
	private final String url;
	private final ReceiveListener listener;
	private L2CAPConnectionNotifier notifier;
	private boolean closed;

	public L2capServer(String url, ReceiveListener listener) {
		this.url = url;
		this.listener = listener;
		new Thread(this).start();
	}

	public final void run() {
		try {
			synchronized (this) {
				if (closed) {
					return;
				}
				notifier = (L2CAPConnectionNotifier) Connector.open(url);
			}
			L2CAPConnection connection = notifier.acceptAndOpen();
			if (closed) {
				connection.close();
				return;
			}
			listener.bindConnection(new L2capChannel(connection, listener));
		} catch (IOException e) {
			// An error that comes after close is expected and is not printed.
			if (!closed) {
				System.out.println("L2capServer:" + e);
			}
		}
	}

	public final synchronized void close() {
		closed = true;
		if (notifier != null) {
			try {
				notifier.close();
			} catch (IOException ignored) {
			}
		}
	}
}
