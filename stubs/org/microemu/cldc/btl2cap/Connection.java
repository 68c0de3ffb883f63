/*
 * Stand-in wiring for the radio, not part of the game: MicroEmulator's Connector looks up this
 * class for btl2cap URLs before BlueCove's own handler. bluecove-emu 2.1.0 leaves a link accepted
 * by an L2CAP notifier with a transmit MTU of -1 unless the server URL names TransmitMTU, so this
 * adds it to btl2cap://localhost URLs and hands every URL on to BlueCove.
 */
package org.microemu.cldc.btl2cap;

import java.io.IOException;

import org.microemu.microedition.io.ConnectionImplementation;

import com.intel.bluetooth.MicroeditionConnector;

public class Connection implements ConnectionImplementation {

	public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
		if (name.startsWith("btl2cap://localhost") && name.indexOf("TransmitMTU") == -1) {
			name = name + ";TransmitMTU=672";
		}
		return MicroeditionConnector.open(name, mode, timeouts);
	}
}
