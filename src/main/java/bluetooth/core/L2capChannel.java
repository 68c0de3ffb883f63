/*
 * Wraps one accepted L2CAP connection for a ReceiveListener. start runs run on a new thread, which
 * hands each received packet to onData until close sets closed or receive throws. send writes on
 * the caller's thread and answers with onReady or onWriteError.
 */
package bluetooth.core;

import java.io.IOException;

import javax.bluetooth.L2CAPConnection;

/**
 * An accepted L2CAP link: start runs its receive loop, send writes one packet.
 */
public final class L2capChannel implements Runnable {
	private final L2CAPConnection connection;
	private final ReceiveListener listener;
	private volatile boolean closed;

	L2capChannel(L2CAPConnection connection, ReceiveListener listener) {
		this.connection = connection;
		this.listener = listener;
	}

	public final void start() {
		new Thread(this).start();
	}

	public final void run() {
		try {
			while (!closed) {
				listener.onData(receive(connection));
			}
		} catch (IOException e) {
			// An IOException raised after close has already run is not reported as a drop.
			if (!closed) {
				close(0);
				listener.onClosed();
			}
		}
	}

	// one received packet, cut to its length
	static byte[] receive(L2CAPConnection connection) throws IOException {
		// Sized to the receive MTU so any packet fits; the copy trims it to the bytes received.
		byte[] buffer = new byte[connection.getReceiveMTU()];
		int length = connection.receive(buffer);
		byte[] data = new byte[length];
		System.arraycopy(buffer, 0, data, 0, length);
		return data;
	}

	public final void send(byte[] data) {
		try {
			connection.send(data);
			listener.onReady();
		} catch (IOException e) {
			listener.onWriteError();
		}
	}

	public final void close(int reason) {
		closed = true;
		try {
			connection.close();
		} catch (IOException ignored) {
		}
	}
}
