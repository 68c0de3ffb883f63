package bluetooth;

import java.util.Hashtable;

import javax.bluetooth.DataElement;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;

import bluetooth.core.L2capSession;
import bluetooth.core.SessionListener;
import logic.Phone;

/** Checks run inside a phone's own class loader, on the host's session of that phone. */
public class Probe {

    private static ServiceRecord record(final String address) {
        final RemoteDevice device = new RemoteDevice(address) {
        };
        return new ServiceRecord() {
            public DataElement getAttributeValue(int attrID) { return null; }
            public RemoteDevice getHostDevice() { return device; }
            public int[] getAttributeIDs() { return new int[0]; }
            public boolean populateRecord(int[] attrIDs) { return false; }
            public String getConnectionURL(int requiredSecurity, boolean mustBeMaster) { return "btl2cap://" + address + ":1001"; }
            public void setDeviceServiceClasses(int classes) { }
            public boolean setAttributeValue(int attrID, DataElement attrValue) { return false; }
        };
    }

    /**
     * A joined phone's gate, then a failed connection to another address and one to the joined
     * phone's: returns the gate ids left after each, as "1,-".
     */
    public static String failedConnections(Object phone) throws Exception {
        Phone host = (Phone) phone;
        host.canvas.showLocalMenu();
        MultiplayerSession session = (MultiplayerSession) host.get("menuScreen");
        SessionListener listener = (SessionListener) Phone.read(session, "listener");
        Hashtable gates = session.gatesById;
        gates.put(new Integer(1), new ClientGate((byte) 1, L2capSession.open(listener, record("0B1000000009"), 0)));
        listener.onConnectFailed(L2capSession.open(listener, record("0B100000000A"), 0));
        String left = gates.containsKey(new Integer(1)) ? "1" : "-";
        listener.onConnectFailed(L2capSession.open(listener, record("0B1000000009"), 0));
        return left + "," + (gates.isEmpty() ? "-" : "1");
    }
}
