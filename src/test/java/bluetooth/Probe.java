package bluetooth;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Hashtable;

import javax.bluetooth.DataElement;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.microedition.lcdui.Image;

import bluetooth.core.L2capSession;
import bluetooth.core.SessionListener;
import logic.Phone;

/** Checks run inside a phone's own class loader, on the host's session of that phone. */
public class Probe {

    /** A record at address; with asked, each connection URL asked for is counted and none is given. */
    private static ServiceRecord record(final String address, final int[] asked) {
        // The subclass is needed because RemoteDevice's constructor is protected.
        final RemoteDevice device = new RemoteDevice(address) {
        };
        return new ServiceRecord() {
            public DataElement getAttributeValue(int attrID) { return null; }
            public RemoteDevice getHostDevice() { return device; }
            public int[] getAttributeIDs() { return new int[0]; }
            public boolean populateRecord(int[] attrIDs) { return false; }
            // With asked set, the null URL makes L2capSession.open return null, so asked counts
            // the open attempts.
            public String getConnectionURL(int requiredSecurity, boolean mustBeMaster) {
                if (asked != null) {
                    asked[0]++;
                    return null;
                }
                return "btl2cap://" + address + ":1001";
            }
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
        // The host's MultiplayerSession is read from menuScreen once the local menu is shown.
        host.canvas.showLocalMenu();
        MultiplayerSession session = (MultiplayerSession) host.get("menuScreen");
        SessionListener listener = (SessionListener) Phone.read(session, "listener");
        Hashtable gates = session.gatesById;
        // Gate 1 holds a session to the address ending in 09.
        gates.put(new Integer(1), new ClientGate((byte) 1, L2capSession.open(listener, record("0B1000000009", null), 0)));
        // A failure at another address must leave gate 1 in place, which gives the "1".
        listener.onConnectFailed(L2capSession.open(listener, record("0B100000000A", null), 0));
        String left = gates.containsKey(new Integer(1)) ? "1" : "-";
        // A failure at gate 1's own address must remove it, which gives the "-".
        listener.onConnectFailed(L2capSession.open(listener, record("0B1000000009", null), 0));
        return left + "," + (gates.isEmpty() ? "-" : "1");
    }

    /**
     * Two phones' services found one after the other, then a service search that completes after
     * the search was stopped: returns how often each service was opened and the searches left
     * running, as "1,1,0".
     */
    public static String searches(Object phone) throws Exception {
        Phone host = (Phone) phone;
        host.canvas.showLocalMenu();
        MultiplayerSession session = (MultiplayerSession) host.get("menuScreen");
        DeviceSearcher searcher = new DeviceSearcher(null, session, "102030405060708090A0B0C0D0E0F010", DiscoveryAgent.GIAC);
        searcher.stopThread();
        int[] first = new int[1], second = new int[1];
        searcher.startSearch();
        // Each record counts its URL requests, so a service opened once per find leaves 1 in each.
        searcher.servicesDiscovered(1, new ServiceRecord[] { record("0B100000000B", first) });
        searcher.servicesDiscovered(2, new ServiceRecord[] { record("0B100000000C", second) });

        Field running = DeviceSearcher.class.getDeclaredField("serviceSearchesInProgress");
        running.setAccessible(true);
        // One running service search is set so that the completion after stopSearch has one to
        // count down, which should leave 0.
        running.setInt(searcher, 1);
        searcher.stopSearch();
        searcher.serviceSearchCompleted(3, DiscoveryListener.SERVICE_SEARCH_TERMINATED);
        return first[0] + "," + second[0] + "," + running.getInt(searcher);
    }

    /** Two messages, the second one due later, then the queue cleared: returns what a frame shows after it is due. */
    public static String clearedQueue(Object phone) throws Exception {
        GameOverlay.initInstance(((Phone) phone).canvas);
        GameOverlay overlay = GameOverlay.instance;
        overlay.enqueueMessage("bir", -1, 0, 0, false, 2);
        overlay.enqueueMessage("iki", -1, 20, 0, false, 2);
        overlay.clearQueue();
        // This sleeps past when the second message is due, so a frame would show it if clearing
        // had left it waiting.
        Thread.sleep(40);
        overlay.paintMessages(Image.createImage(176, 220).getGraphics(), 0);
        return "" + overlay.showing;
    }

    /** A joined phone told of a drop, then of the return, of an id it has no name for: returns the message shown. */
    public static String unknownReturn(Object phone) throws Exception {
        Phone guest = (Phone) phone;
        guest.canvas.showOnlineMenu();
        Method packet = BluetoothGameSession.class.getDeclaredMethod("handlePacket", new Class[] { byte.class, byte.class, byte[].class });
        packet.setAccessible(true);
        Object session = guest.get("onlineScreen");
        // The guest has no name for id 9. The first call is the drop and the second is the return.
        packet.invoke(session, new Object[] { new Byte((byte) 0), new Byte((byte) 10), new byte[] { 9 } });
        packet.invoke(session, new Object[] { new Byte((byte) 0), new Byte((byte) 15), new byte[] { 9 } });
        return ((String[]) Phone.read(GameOverlay.instance, "currentLines"))[0];
    }
}
