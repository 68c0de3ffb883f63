package bluetooth;

import java.util.Vector;

/**
 * One L2CAP packet of the game: byte 0 holds the sender id (high 4 bits) and the target id (low
 * 4 bits, 15 for every peer), byte 1 the type (high 4 bits) and the flags (low 4 bits), and the
 * payload follows. Packets are queued per link and written by processQueue, once a frame.
 */
public final class Packet {
	// a link counts as busy this long after a write began, unless the write reports done first
	private static final long SEND_INTERVAL = 1050L;
	/**
	 * Each entry is an Object[] holding the target ClientGate or BluetoothGameSession, then the
	 * encoded bytes.
	 */
	private static final Vector queue = new Vector();
	private static Object session;

	private byte sender;
	private byte target;
	private byte type;
	private byte flags;
	private byte[] payload;
	String error;

	public Packet(byte sender, byte target, byte type, byte[] payload) {
		this.sender = sender;
		this.target = target;
		this.type = type;
		this.payload = payload;
	}

	/**
	 * Reads a received packet. A packet that came through a gate is taken as sent by that gate's
	 * id, so the host relays it under the right sender.
	 */
	public Packet(byte[] data, ClientGate gate) {
		// A packet shorter than two bytes has no full header, so its fields stay zero and its
		// payload stays null.
		if (data == null || data.length < 2) {
			error = "kisa paket";
			return;
		}
		// The mask after the shift undoes sign extension. For example, 0x82 >> 4 is -8 as a byte,
		// and & 0x0F gives type 8.
		sender = (byte) ((data[0] >> 4) & 0x0F);
		target = (byte) (data[0] & 0x0F);
		type = (byte) ((data[1] >> 4) & 0x0F);
		flags = (byte) (data[1] & 0x0F);
		payload = new byte[data.length - 2];
		System.arraycopy(data, 2, payload, 0, payload.length);
		if (gate != null) {
			sender = gate.clientId;
		}
	}

	public final boolean isValid() {
		return error == null;
	}

	public final byte getSender() {
		return sender;
	}

	public final byte getTarget() {
		return target;
	}

	public final byte getType() {
		return type;
	}

	public final byte getFlags() {
		return flags;
	}

	public final byte[] getPayload() {
		return payload;
	}

	private byte[] toBytes() {
		int length = payload == null ? 0 : payload.length;
		byte[] data = new byte[2 + length];
		// Only the low 4 bits of each field are kept. Sender 3 and target 15 give 0x3F.
		data[0] = (byte) ((sender & 0x0F) << 4 | (target & 0x0F));
		data[1] = (byte) ((type & 0x0F) << 4 | (flags & 0x0F));
		if (length > 0) {
			System.arraycopy(payload, 0, data, 2, length);
		}
		return data;
	}

	public final void send(ClientGate gate) {
		queue.addElement(new Object[] { gate, toBytes() });
	}

	public final void send(BluetoothGameSession link) {
		queue.addElement(new Object[] { link, toBytes() });
	}

	public static void setSession(Object current) {
		session = current;
	}

	/**
	 * Drops what was queued for a gate whose link is replaced.
	 */
	public static void resetGate(ClientGate gate) {
		// Walking backwards means a removal never shifts an entry that is still to be checked.
		for (int i = queue.size() - 1; i >= 0; i--) {
			if (((Object[]) queue.elementAt(i))[0] == gate) {
				queue.removeElementAt(i);
			}
		}
	}

	/**
	 * Writes the queued packets in order on the links of the current session; a link that is
	 * still busy keeps its packets, and those of another session are dropped.
	 */
	public static void processQueue() {
		Vector held = new Vector();
		// i advances only when an entry stays, because a removal moves the next entry into slot i.
		for (int i = 0; i < queue.size();) {
			Object[] entry = (Object[]) queue.elementAt(i);
			long now = System.currentTimeMillis();
			if (entry[0] instanceof ClientGate && session instanceof MultiplayerSession) {
				ClientGate gate = (ClientGate) entry[0];
				// Once a gate is held, its later entries are held too, so its packets still go out
				// in queue order.
				if (held.contains(gate) || now - gate.lastActivity < SEND_INTERVAL) {
					held.addElement(gate);
					i++;
					continue;
				}
				queue.removeElementAt(i);
				gate.lastActivity = now;
				gate.buffer = (byte[]) entry[1];
				gate.connection.send(gate.buffer);
			} else if (entry[0] == session) {
				BluetoothGameSession link = (BluetoothGameSession) entry[0];
				BluetoothGameSession.SessionListener listener = link.listener;
				// A closed link or one with no channel keeps its packets. A busy link waits until
				// its write reports done or 1050 ms have passed.
				if (!link.isLinkOpen() || listener == null || listener.channel == null
						|| link.busy && now - link.lastActivity < SEND_INTERVAL) {
					i++;
					continue;
				}
				queue.removeElementAt(i);
				link.busy = true;
				link.lastActivity = now;
				link.buffer = (byte[]) entry[1];
				listener.channel.send(link.buffer);
			} else {
				// This drops gate entries outside a MultiplayerSession and links that are not the
				// current session.
				queue.removeElementAt(i);
			}
		}
	}

	public static String dump(byte[] data) {
		if (data == null) {
			return "null";
		}
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < data.length; i++) {
			// OR-ing with 0x100 and cutting the first digit pads each byte to two hex digits, so
			// 0x0A gives "10a" and then "0a".
			sb.append(Integer.toHexString((data[i] & 0xFF) | 0x100).substring(1)).append(' ');
		}
		return sb.toString();
	}

	/**
	 * For { 0x3F, 0x82, 1, 2 } this gives "[3>15][T8][F2]01 02 ".
	 */
	public static String describe(byte[] data) {
		Packet packet = new Packet(data, null);
		if (!packet.isValid()) {
			return packet.error + ":" + dump(data);
		}
		return "[" + packet.sender + ">" + packet.target + "][T" + packet.type + "][F" + packet.flags + "]" + dump(packet.payload);
	}
}
