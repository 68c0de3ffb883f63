/*
 * Holds the record of one client on an L2CAP session: a byte id, the remote address resolved once
 * at construction, a state among five byte constants that starts at ON_AIR, offer and accept
 * flags, timestamps and a buffer. toString reports id, name, address and state name.
 */
package bluetooth;

import bluetooth.core.L2capSession;

public final class ClientGate {

	int state;

	String address;

	byte clientId;

	L2capSession connection;

	byte offerState = 0;

	byte acceptState = 0;

	long connectTime;

	long lastActivity;

	byte[] buffer;

	boolean closed;

	String friendlyName;

	ClientGate(byte pClientId, L2capSession session) {
		closed = false;
		clientId = pClientId;
		connection = session;
		address = session.getServiceRecord().getHostDevice().getBluetoothAddress();
		state = ON_AIR;
	}

	public final String toString() {
		return "<ClientGate>[ID:" + clientId + "][name:" + getFriendlyName() + "][address:" + address + "][" + stateName() + "]";
	}

	private String stateName() {
		switch (state) {
			case ON_AIR:
				return "ON_AIR";
			case ON_OFFER_GAME:
				return "ON_OFFER_GAME";
			case ON_ACCEPT_GAME_OFFER:
				return "ON_ACCEPT_GAME_OFFER";
			case ON_REJECT_GAME_OFFER:
				return "ON_REJECT_GAME_OFFER";
			case CONNECTED:
				return "CONNECTED";
			default:
				return "UNKNOWNSTATE";
		}
	}

	final String getFriendlyName() {

		// The name is looked up through the session's host device and cached. A failed lookup is
		// not cached, so later calls retry it and return the address until then.
		if ( friendlyName == null ) {
			try {
				friendlyName = connection.getServiceRecord().getHostDevice().getFriendlyName(false);
				return friendlyName ;
			} catch ( Exception e) {
				return connection.getServiceRecord().getHostDevice().getBluetoothAddress();
			}
		} else {
			return friendlyName;
		}

	}

	final static byte ON_AIR = 1,
	ON_OFFER_GAME = 2,
	ON_ACCEPT_GAME_OFFER = 3,
	ON_REJECT_GAME_OFFER = 4,
	CONNECTED = 5;
}
