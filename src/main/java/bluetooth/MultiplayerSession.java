/*
 * Runs the lobby and in-game link handling of a Bluetooth multiplayer game as an overlay drawn
 * over the game canvas, handing out one-byte client ids to the phones that connect. start()
 * creates a SessionListener and a DeviceSearcher and sets state 1; from then on each paint() call
 * advances updateState(), a switch over an integer state that searches, asks the user whether to
 * invite each found phone, waits for its answer, starts the game and, during play, handles closed
 * links and reconnects. The listener callbacks and updateState share gatesById, the gates keyed by
 * client id, and pendingGates, the queue of gates whose link closed during play. Incoming packets
 * are parsed in onData and then handled locally through handleMessage, passed to their target
 * gate, or both, for the broadcast id 15. reset() flushes queued packets, closes each gate's link
 * and turns the overlay off.
 */
package bluetooth;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import bluetooth.core.L2capSession;
import bluetooth.core.SessionListener;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import logic.OkeyCanvas;

public final class MultiplayerSession implements Overlay
{
    /**
     * Current step of the updateState switch; the listener callbacks and handleMessage also write
     * it, so it can change between two paint calls.
     */
    int state;
    /**
     * nextState, timerStart and timeoutMillis are set together by waitFor: state 7 moves to
     * nextState once more than timeoutMillis have passed since timerStart.
     */
    private int nextState;
    private long timerStart;
    private int timeoutMillis;
    int lastState;


    /**
     * Bluetooth friendly name of this phone, or "Default" if the lookup throws; it is the payload
     * of the invitation and of the reconnect greeting, and the name of seat 0.
     */
    private String localName;
    private final String gameId;
    private DeviceSearcher searcher;
    private OkeyCanvas canvas;

    /**
     * Gates keyed by an Integer of their clientId; the key must match the gate's clientId, which
     * is why onConnected removes the old key before it puts the gate back under the new id.
     */
    Hashtable gatesById;

    /**
     * Gates whose link closed during play, oldest first; states 11 to 14 work on element 0 only,
     * and handleClosed queues each address at most once.
     */
    Vector pendingGates = new Vector();

    private SessionListener listener;

    /**
     * While true, paint draws the connecting screen first; it is cleared the first time paint sees
     * state 9.
     */
    private boolean drawPending;

    /**
     * Sender id of this phone in every packet it builds, set to 0 by start; nextFreeId never hands
     * it out to a gate.
     */
    private byte localId;
    private String targetName;

    /**
     * Cache of the last formatMessage call: template, argument and result.
     */
    private String lastTemplate;
    private String lastArgument;
    private String lastResult;
    /**
     * Gate being offered a seat, chosen in state 3 and read in state 6 and by handleMessage in
     * state 8.
     */
    private ClientGate targetGate;
    private boolean active;
    /**
     * Checked by sendData; it is set only when the game starts in state 10 and cleared by start
     * and reset.
     */
    private boolean ready;

    /**
     * Stops the searcher thread and closes each gate's connection with the code 101 before
     * forgetting every gate.
     */
    private void disconnectAll()
    {
        if (searcher != null)
        {
            searcher.stopThread();
        }

        Enumeration gates = gatesById.elements();
        while (gates.hasMoreElements())
        {
            ClientGate gate = (ClientGate)gates.nextElement();

            gate.connection.close(101);

        }
        // closed gates would keep their phones from being found by the next search
        gatesById.clear();
    }

    /**
     * Only prepares the session: the shared GameOverlay instance is created for this canvas and
     * the game id is read, but nothing is searched for until start().
     */
    public MultiplayerSession(OkeyCanvas gameCanvas)
    {
        gatesById = new Hashtable();

        this.canvas = gameCanvas;

        GameOverlay.initInstance(gameCanvas);
        this.active = false;

        gameId = canvas.getGameId();

        try
        {
            localName = LocalDevice.getLocalDevice().getFriendlyName();
        }
        catch (Exception e)
        {
            // Any exception from the local device lookup falls back to this fixed name, so
            // localName is never left null.
            localName = "Default";
        }

        ready = false;
    }

    /**
     * Can be called again after reset: the listener is built once and reused, while a new
     * DeviceSearcher replaces the old one and the pending queue is emptied.
     */
    public final void start()
    {
        System.out.println("S");
        this.localId = 0;

        this.drawPending = true;

        if (listener == null)
        {
            listener = new SessionListener()
            {

                // Acts only during play (state 9): finds the gate with the closed link's address
                // and, if that address is not queued yet, appends the gate to pendingGates with
                // gate state 6 and moves the session to state 11, which asks whether to wait for a
                // reconnect. A close outside state 9, or for an address already queued, changes no
                // state.
                private void handleClosed(L2capSession handler)
                {
                    if (state == 9)
                    {
                        boolean ok = false;
                        Enumeration en = gatesById.elements();
                        String address = handler.getServiceRecord().getHostDevice().getBluetoothAddress();

                        Log.write("ERROR","CLOSED["+address+"]");


                        // The loop stops at the first gate with the address, so one close queues
                        // at most one gate.
                        while (en.hasMoreElements())
                        {
                            boolean exist = false;
                            ClientGate gate = (ClientGate)en.nextElement();
                            if (gate.address.equals(address))
                            {
                                for (int i=0; i<pendingGates.size(); i++)
                                {
                                    ClientGate queued = (ClientGate)pendingGates.elementAt(i);
                                    if (queued.address.equals(gate.address))
                                    {
                                        exist = true;
                                        gate.closed = false;
                                        break;
                                    }
                                }

                                if (!exist)
                                {
                                    pendingGates.addElement(gate);
                                    gate.state = 6;
                                    ok = true;
                                    Log.write("ERROR","GATE["+gate+"]");
                                    gate.closed = false;
                                }

                                break;
                            }
                        }
                        if (ok)
                        {
                            state = 11;
                        }
                    }
                }

                // Two cases: in state 13 the link counts as the awaited reconnect only if it comes
                // from the address at the head of pendingGates, and it moves the session to state
                // 14, where updateState re-admits that gate; in the lobby states 1, 2, 3, 6 and 8
                // the link either replaces a known gate's link or becomes a new gate. A state 13
                // link from another address is ignored, and a link in any other state is only
                // printed as an error.
                public void onConnected(L2capSession handler)
                {


                    String address = handler.getServiceRecord().getHostDevice().getBluetoothAddress();


                    if (state == 13)
                    {
                        if (pendingGates.size() != 0)
                        {
                            ClientGate gate = (ClientGate)pendingGates.elementAt(0);

                            if (gate.address.equals(address))
                            {
                                state = 14;
                                gate.connection = handler;
                                return;
                            }
                        }
                    }
                    else
                    {
                        if (
                                state == 2 ||
                                state == 1 ||
                                state == 6 ||
                                state == 3 ||
                                state == 8)
                        {

                            // A phone already known by address keeps its gate but gets a fresh id.
                            // Example: with ids 1 and 2 taken and the phone holding id 1,
                            // nextFreeId runs while key 1 is still present and returns 3; key 1 is
                            // then removed, the gate is put under 3, each other gate receives the
                            // pair [1, 3] in a type-6 packet addressed to 15, and the phone itself
                            // receives a type-1 packet whose one-byte payload is 3.
                            Enumeration en = gatesById.keys();
                            while (en.hasMoreElements())
                            {
                                Integer id = (Integer)en.nextElement();
                                ClientGate exGate = (ClientGate)gatesById.get(id);

                                if (exGate.address.equals(address))
                                {
                                    byte oldId = exGate.clientId;
                                    byte newId = nextFreeId();

                                    gatesById.remove(id);

                                    exGate.clientId = newId;
                                    gatesById.put(new Integer(exGate.clientId), exGate);
                                    if (handler == exGate.connection)
                                    {
                                        Log.write("EVENTS","handler == gate.handler");
                                    }

                                    // The gate takes the new link even when it is the same object
                                    // as the old one, which is only logged.
                                    exGate.connection = handler;

                                    byte[] idData = new byte[1];
                                    idData[0] = newId;
                                    Packet packet = new Packet(localId, exGate.clientId, (byte) 1, idData);

                                    Enumeration others = gatesById.elements();
                                    byte[] idChange = new byte[2];
                                    idChange[0] = oldId;
                                    idChange[1] = newId;
                                    while (others.hasMoreElements())
                                    {
                                        ClientGate other = (ClientGate)others.nextElement();
                                        if (other != exGate)
                                        {
                                            Packet changePacket = new Packet(localId, (byte) 15, (byte) 6, idChange);
                                            changePacket.send(other);
                                        }
                                    }

                                    packet.send(exGate);
                                    return;
                                }
                            }

                            // unknown device: register it as a new gate and introduce it to the others
                            byte newId = nextFreeId();
                            // With local id 0, once ids 1 to 14 are all taken nextFreeId returns
                            // -1, and the gate is stored under that key.
                            ClientGate newGate = new ClientGate(newId, handler);
                            gatesById.put(new Integer(newId), newGate);
                            // a phone found while searching is asked about at once, in state 3
                            if (state == 2)
                            {
                                state = 3;
                            }

                            // The new phone first learns its own id from a type-1 packet, before
                            // any names arrive.
                            byte[] idData = new byte[1];
                            idData[0] = newId;
                            Packet packet = new Packet(localId, newGate.clientId, (byte) 1, idData);
                            packet.send(newGate);

                            // Names are then exchanged pair by pair with type-5 packets: each
                            // existing gate receives the newcomer's friendly name as sent from the
                            // newcomer's id, and the newcomer receives each existing gate's name
                            // as sent from that gate's id, so every phone learns every other
                            // phone's name.
                            String name = newGate.getFriendlyName();
                            Enumeration others = gatesById.elements();
                            byte[] nameData = new byte[newGate.getFriendlyName().getBytes().length + 1];
                            nameData[0] = newGate.clientId;
                            while (others.hasMoreElements())
                            {
                                ClientGate other = (ClientGate)others.nextElement();
                                if (other != newGate)
                                {
                                    Packet toOther = new Packet(newGate.clientId, other.clientId, (byte) 5, name.getBytes());
                                    toOther.send(other);
                                    Packet toNew = new Packet(other.clientId, newGate.clientId, (byte) 5, other.getFriendlyName().getBytes());
                                    toNew.send(newGate);
                                }
                            }
                            return;
                        }

                        System.err.println("_HATA: eklenemedi!!!!!:"+state+":"+address);
                    }
                }

                public void onConnectFailed(L2capSession handler)
                {
                    // Only the gate with the failed address is removed; with no such gate nothing
                    // is.
                    Enumeration keys = gatesById.keys();
                    String address = handler.getServiceRecord().getHostDevice().getBluetoothAddress();
                    Integer oldKey = null;

                    while (keys.hasMoreElements())
                    {
                        Integer key = (Integer)keys.nextElement();
                        ClientGate exGate = (ClientGate)gatesById.get(key);
                        if (exGate.address.equals(address))
                        {
                            // Only the key is kept here; the gate leaves gatesById after the loop
                            // has ended.
                            oldKey = key;
                            Log.write("ERROR",">"+exGate.getFriendlyName()+" will be erased!");
                            exGate.closed = false;
                            break;
                        }
                    }

                    if (oldKey != null)
                    {
                        gatesById.remove(oldKey);
                    }
                }

                // Routes raw bytes from a link: the sending gate is found by the link's address
                // and the bytes are parsed into a Packet. A valid packet for the local id is
                // handled here; one for 15 is handled here and also sent unchanged to every gate
                // but the sender; one for any other id is only passed to the first gate with that
                // clientId, and is dropped if none has it. An invalid packet only logs its error.
                public void onData(L2capSession handler, byte[] data)
                {
                    String address = handler.getServiceRecord().getHostDevice().getBluetoothAddress();

                    Enumeration gates = gatesById.keys();
                    boolean exists = false;
                    while (gates.hasMoreElements())
                    {

                        Integer id = (Integer)gates.nextElement();
                        ClientGate exGate = (ClientGate)gatesById.get(id);

                        if (exGate.address.equals(address))
                        {
                            Log.write("gelen",exGate.getFriendlyName()+","+Packet.dump(data));

                            // The loop does not stop at a match, so a second gate with the same
                            // address would parse and route the same bytes again; that second
                            // match is logged.
                            if (exists)
                            {
                                Log.write("EVENTS","!iki ayn\u0131 device");
                            }
                            exists = true;
                            Packet packet = new Packet(data, exGate);
                            if (packet.isValid())
                            {
                                Log.write("M","ava");
                                if (packet.getTarget() != localId)
                                {
                                    if (packet.getTarget() == 15)
                                    {
                                        handleMessage(exGate.clientId, packet.getType(), packet.getPayload());

                                        Enumeration others = gatesById.elements();
                                        while (others.hasMoreElements())
                                        {
                                            ClientGate other = (ClientGate)others.nextElement();
                                            if (other != exGate)
                                            {
                                                packet.send(other);
                                            }
                                        }
                                    }
                                    else
                                    {
                                        Enumeration others = gatesById.elements();
                                        while (others.hasMoreElements())
                                        {
                                            ClientGate other = (ClientGate)others.nextElement();
                                            if (other.clientId == packet.getTarget())
                                            {
                                                packet.send(other);
                                                break;
                                            }
                                        }
                                    }
                                }
                                else
                                {
                                    handleMessage(exGate.clientId, packet.getType(), packet.getPayload());
                                }
                            }
                            else
                            {
                                Log.write("M","err:"+packet.error);
                            }
                        }
                    }

                    // Bytes from an address that no gate has are only logged.
                    if (!exists)
                    {
                        Log.write("gelen","C[YOK]:"+Packet.dump(data));

                    }
                }

                // Stamps lastActivity with the current time minus 1050 ms on every gate with the
                // link's address, logging when more than one gate has it.
                public void onSent(L2capSession handler)
                {
                    boolean exists = false;

                    String address = handler.getServiceRecord().getHostDevice().getBluetoothAddress();

                    Enumeration gates = gatesById.elements();
                    while (gates.hasMoreElements())
                    {
                        ClientGate exGate = (ClientGate)gates.nextElement();
                        if (exGate.address.equals(address))
                        {
                            exGate.lastActivity = System.currentTimeMillis()-1050L;
                            if (exists)
                            {
                                Log.write("ERROR","AYNI ADRESE SAHIP IKI GATE VAR!:"+exGate.getFriendlyName());
                            }
                            exists = true;
                        }
                    }
                }

                // A close and an error both go through handleClosed, so during play either one
                // queues the gate for the reconnect question.
                public void onClosed(L2capSession handler)
                {
                    Log.write("ERROR","Handle close!!");
                    handleClosed(handler);
                }

                public void onError(L2capSession handler, String message)
                {
                    Log.write("ERROR","Handle close!!2:"+message);
                    handleClosed(handler);
                }
            };
        }

        try
        {
            // A failure here is only printed; start carries on and still creates the searcher.
            LocalDevice.getLocalDevice();
        }
        catch (Exception e)
        {
            System.out.println("hata!!!:"+e);
        }

        // The searcher gets the listener, so links it opens report back through the callbacks
        // above; GIAC is the general inquiry access code, which finds any discoverable phone.
        searcher = new DeviceSearcher(this.listener, this, this.gameId, DiscoveryAgent.GIAC);
        this.active = true;
        GameOverlay.instance.updateLayout();

        // State 1 starts the search on the next update. ready stays false until a game begins in
        // state 10, so sendData sends nothing before then.
        this.state = 1;
        ready = false;

        // The queue is reused when it exists, so gates left queued from an earlier session are
        // dropped here.
        if (pendingGates == null)
        {
            pendingGates  = new Vector();
        }
        else
        {
            pendingGates.removeAllElements();
        }

        Packet.setSession(this);
    }

    /**
     * Reports whether a session is running; isActive, below, instead reports whether the overlay
     * is still showing a message, which states 11 and 15 wait on.
     */
    public boolean isVisible()
    {
        return active;
    }

    public boolean isActive()
    {
        return GameOverlay.instance.showing;
    }

    // replaces "<friend>" in the template; the last result is cached by reference
    private String formatMessage(String template, String argument)
    {
        // The cache compares with ==, so a new String with the same text misses it; the count
        // strings built with StringBuffer in states 1 and 2 always miss.
        if (lastTemplate == template && lastArgument == argument)
        {
            return lastResult;
        }

        lastTemplate = template;
        lastArgument = argument;

        // Only the first "<friend>" is replaced, and a template without it (index -1) comes back
        // unchanged. Example: "<friend>'in ..." gives index 0, so the result is the argument
        // followed by the text after the eight-character marker; with the count "3" and the
        // template of state 1, the index is past 0 and "3" is spliced between the two halves.
        int index = template.indexOf("<friend>");
        if (index == 0)
        {
            template = argument + template.substring("<friend>".length(), template.length());
        }
        else if (index > 0)
        {
            template = template.substring(0, index) +
                       argument +
                       template.substring(index + "<friend>".length(), template.length());
        }

        lastResult = template;
        return template;
    }


    /**
     * Queues text on the shared overlay; callers in this class pass duration -1 for questions and
     * 2000 for short notices.
     */
    public void showMessage(String text, int duration, int delay, int y, boolean dismissable, int anchor)
    {
        GameOverlay.instance.enqueueMessage(text, duration, delay, y, dismissable, anchor);
    }


    /**
     * Clears every queued overlay message, which also ends isActive's wait in states 11 and 15.
     */
    public void hide()
    {

        GameOverlay.instance.clearQueue();
    }

    /**
     * One frame: when no session runs only overlay messages are drawn. Otherwise the connecting
     * screen comes first until state 9 is reached; then, with no game running, the main menu
     * decides between the local menu (0), the online menu (1) or, for any other choice, a reset
     * followed by event 1 with the resume token; with a game running, the state machine takes one
     * step between drawing the messages and the message box.
     */
    public void paint(final Graphics graphics, final int keyCode)
    {
        if (!active)
        {
            GameOverlay.instance.paintMessages(graphics, keyCode);
            return;
        }


        if (drawPending)
        {
            canvas.drawConnecting(graphics);
            if (state == 9)
            {
                drawPending = false;
            }
        }

        // A static flag shared with BluetoothGameSession; declining in state 5 and reset clear it,
        // which brings the main menu back on the next frame.
        if (!BluetoothGameSession.gameRunning)
        {
            final int choice = GameOverlay.instance.runMainMenu(graphics, keyCode);
            if (choice != -1)
            {
                BluetoothGameSession.gameRunning = true;
                if (choice == 0)
                {
                    this.canvas.showLocalMenu();
                }
                else if (choice == 1)
                {
                    this.canvas.showOnlineMenu();
                }
                else
                {
                    reset();
                    this.canvas.onEvent(1, GameTokens.resumeToken);
                }
            }
        }
        else
        {
            GameOverlay.instance.paintMessages(graphics, keyCode);
            this.updateState(keyCode);
            GameOverlay.instance.paintMessageBox(graphics);
        }

        // Runs last, so packets queued by this frame's step are processed in the same frame.
        Packet.processQueue();
    }

    /**
     * Takes one step per frame with the keys of that frame; most steps set the panel text and wait
     * for a key, the rest move on at once.
     */
    private void updateState(final int keyCode)
    {
        System.out.println("state:"+state);

        if (this.state != this.lastState)
        {
            this.lastState = this.state;
        }

        // In the searching and waiting states 2 and 8 the joined list is refreshed every frame,
        // but showPlayerList only posts it while no message is showing.
        if (state == 2 || state == 8)
        {
            System.out.println("gelenleri ekliyorumm");
            showPlayerList();
        }


        switch (state)
        {
        // State 1 lasts one frame: the search starts and state 2 follows at once, though a stop
        // key pressed in that same frame is still handled here.
        case 1:
            // start searching for players
            this.searcher.startSearch();
            this.state = 2;
            GameOverlay.instance.setPanelText("kapali", "Oyuncu Aran\u0131yor...", "", "Durdur", true);
            // GAME_B_PRESSED is the stop/decline key and GAME_A_PRESSED the accept key in every
            // state below. Stopping with no players asks whether to keep searching; with players,
            // it offers to start with the computer filling the empty seats.
            if ((keyCode & GameCanvas.GAME_B_PRESSED) != 0)
            {
                this.searcher.stopSearch();
                int count;
                if ((count = this.countConnected()) == 0)
                {
                    this.state = 5;
                    GameOverlay.instance.setPanelText("kapali", "Oyuncu bulunamad\u0131, aramaya devam etmek istiyor musunuz?", "Evet", "Hay\u0131r", false);
                }
                else
                {
                    this.state = 10;

                    String message = formatMessage("\u015eu anda oyunda <friend> oyuncu var. Oyunu b\u00f6yle ba\u015flat\u0131rsan\u0131z, bo\u015f olan yerler i\u00e7in bilgisayar oynayacak.\nOyunu b\u00f6yle ba\u015flatmak istiyor musunuz?", new StringBuffer().append(count).toString());
                    this.showMessage(message, -1, 0, this.canvas.getHeight() / 2, false, Graphics.VCENTER);
                    GameOverlay.instance.setPanelText("kapali", null, "Evet", "Hay\u0131r", false);
                }
            }
            break;
        // Repeats the stop handling of state 1 while the search runs; onConnected moves state 2 to
        // 3 when a new phone links.
        case 2:
            GameOverlay.instance.setPanelText("istanbul", "Oyuncu Aran\u0131yor...", "istanbul", "istanbul", true);
            if ((keyCode & GameCanvas.GAME_B_PRESSED) != 0)
            {
                this.searcher.stopSearch();
                int count;
                if ((count = this.countConnected()) == 0)
                {
                    this.state = 5;
                    GameOverlay.instance.setPanelText("kapali", "Oyuncu bulunamad\u0131, aramaya devam etmek istiyor musunuz?", "Evet", "Hay\u0131r", false);
                }
                else
                {
                    this.state = 10;

                    String message = formatMessage("\u015eu anda oyunda <friend> oyuncu var. Oyunu b\u00f6yle ba\u015flat\u0131rsan\u0131z, bo\u015f olan yerler i\u00e7in bilgisayar oynayacak.\nOyunu b\u00f6yle ba\u015flatmak istiyor musunuz?", new StringBuffer().append(count).toString());
                    this.showMessage(message, -1, 0, this.canvas.getHeight() / 2, false, Graphics.VCENTER);
                    GameOverlay.instance.setPanelText("kapali", null, "Evet", "Hay\u0131r", false);
                }
            }
            break;
        // Offers the first gate found in gate state 1 and moves to 6; with none left the search
        // restarts through state 1. Which gate comes first depends on the Hashtable's order.
        case 3:
            Enumeration gates = this.gatesById.keys();
            while (gates.hasMoreElements())
            {
                Integer id = (Integer)gates.nextElement();
                ClientGate gate = (ClientGate)this.gatesById.get(id);
                if (gate.state != 1)
                {
                    continue;
                }

                this.targetName = gate.getFriendlyName();
                this.targetGate = gate;
                String format = formatMessage("<friend>'i oyuna eklemek istiyor musunuz?", this.targetName);
                GameOverlay.instance.setPanelText("kapali", format, "Evet", "Hay\u0131r", false);

                state = 6;
                break;
            }
            if (state != 6)
            {
                this.state = 1;
            }

            break;
        // Accept searches again from state 1; decline closes every link and clears the running
        // flag, so paint shows the main menu next.
        case 5:
            if ((keyCode & GameCanvas.GAME_A_PRESSED) != 0)
            {
                this.state = 1;
            }
            else if ((keyCode & GameCanvas.GAME_B_PRESSED) != 0)
            {
                this.disconnectAll();
                BluetoothGameSession.gameRunning = false;
            }
            break;
        case 6:
            // Accept sends localName as a type-2 packet to the target gate and waits in state 8
            // until handleMessage sees the answer.
            if ((keyCode & GameCanvas.GAME_A_PRESSED) != 0)
            {
                String question = formatMessage("<friend>'nin kabul mesaj\u0131 bekleniyor", this.targetName);

                GameOverlay.instance.setPanelText("istanbul", question, "", "", true);

                this.state = 8;


                sendToPeers(this.targetGate, (byte) 2, localName.getBytes());
            }
            else if ((keyCode & GameCanvas.GAME_B_PRESSED) != 0)
            {
                // The declined device is dropped from the discovered services so that it can be
                // found again, and its gate takes state 4, as a declined offer does, so that it is
                // not offered again. The search resumes from state 3 after 100 ms in state 7.
                this.searcher.discoveredServices.remove(this.targetGate.address);
                this.targetGate.state = 4;
                GameOverlay.instance.setPanelText("istanbul", "Oyuncu Ara", "", "Durdur", true);
                this.waitFor(100, 3);
            }
            break;
        // Timed wait set by waitFor; it is checked only once a frame, so the real wait is at least
        // timeoutMillis and up to one frame longer.
        case 7:
            if (System.currentTimeMillis() - timerStart > timeoutMillis)
            {
                this.state = nextState;
            }
            break;
        // Nothing is done here: handleMessage leaves state 8 on any message, moving back to state
        // 3 after a type-3 or type-4 answer or any other type.
        case 8:
            break;
        // Stopping the search every frame keeps it from running during play, including after a
        // reconnect search from state 12.
        case 9:
            this.searcher.stopSearch();
            break;
        case 10:
            // Accept builds the seat list: seat 0 is this phone, then each gate in gate state 5,
            // which handleMessage sets on a type-3 answer, in enumeration order, each also sent a
            // type-7 packet addressed to 15. Example: with accepted gates 2 and 3 the ids array
            // becomes [0, 2, 3] or [0, 3, 2] and names holds the matching friendly names.
            if ((keyCode & GameCanvas.GAME_A_PRESSED) != 0)
            {
                int joined = 0;
                Enumeration accepted = gatesById.elements();
                while (accepted.hasMoreElements())
                {
                    ClientGate gate = (ClientGate)accepted.nextElement();
                    if (gate.state == 5)
                    {
                        joined++;
                    }
                }


                byte[] ids = new byte[joined+1];
                String[] names = new String[joined+1];
                ids[0] = localId;
                names[0] = this.localName;
                gates = gatesById.elements();
                int count = 1;
                Packet startPacket = new Packet(this.localId, (byte) 15, (byte) 7, null);

                while (gates.hasMoreElements())
                {
                    ClientGate gate = (ClientGate)gates.nextElement();
                    if (gate.state != 5)
                    {
                        continue;
                    }
                    // Stops before writing past the arrays if more gates are in state 5 than were
                    // counted above.
                    if (count >= ids.length)
                    {
                        break;
                    }
                    startPacket.send(gate);
                    ids[count] = gate.clientId;
                    names[count] = gate.getFriendlyName();
                    count++;
                }


                canvas.setSeatData(ids, names);

                // ready is set before the canvas is told, so sendData works from that call on.
                this.ready = true;
                canvas.onEvent(3, null);
                this.state = 9;
                GameOverlay.instance.setPanelText("cennet", null, "", "", true);

            }
            else if ((keyCode & GameCanvas.GAME_B_PRESSED) != 0)
            {
                GameOverlay.instance.clearQueue();
                this.state = 1;



            }
            break;
        // Handles the head of pendingGates: every gate in gatesById, the dropped one included, is
        // sent a type-10 packet carrying the dropped id, and the user is asked whether to wait.
        // With the queue empty, play resumes once no message is showing.
        case 11:
            if (pendingGates.size() != 0)
            {
                hide();

                ClientGate gate = (ClientGate)pendingGates.elementAt(0);
                this.broadcast((byte) 10, new byte[]{gate.clientId});

                String format = formatMessage("<friend>'in ba\u011flant\u0131s\u0131 koptu.\nTekrar ba\u011flanmas\u0131n\u0131 beklemek istiyor musunuz?", gate.getFriendlyName());
                this.showMessage(format, -1, 0, this.canvas.getHeight() / 2, false, Graphics.VCENTER);
                GameOverlay.instance.setPanelText("kapali", null, "Evet", "Hay\u0131r", false);
                state = 12;
            }
            else
            {
                if (!this.isActive())
                {
                    state = 9;
                }
            }
            break;
        case 12:
            // Accept restarts the search and waits in state 13 for onConnected to see the head
            // gate's address again.
            if ((keyCode & GameCanvas.GAME_A_PRESSED) != 0)
            {
                hide();
                state = 13;

                ClientGate gate = (ClientGate)pendingGates.elementAt(0);
                String format = formatMessage("<friend>'in tekrar ba\u011flanmas\u0131 bekleniyor...", gate.getFriendlyName());
                GameOverlay.instance.setPanelText("kapali", format, null, "Durdur", true);
                searcher.startSearch();
            }
            else if ((keyCode & GameCanvas.GAME_B_PRESSED) != 0)
            {
                ClientGate gate = (ClientGate)pendingGates.elementAt(0);
                GameOverlay.instance.setPanelText("cennet", null, null, null, false);
                hide();

                pendingGates.removeElement(gate);
                Enumeration keys = gatesById.keys();
                while (keys.hasMoreElements())
                {
                    Integer id = (Integer)keys.nextElement();
                    ClientGate other = (ClientGate)gatesById.get(id);
                    if (other.address.equals(gate.address))
                    {
                        gatesById.remove(id);
                    }
                }

                canvas.onSeatLeft(gate.clientId);
                broadcast((byte) 11, new byte[]{gate.clientId});

                if (pendingGates.size() != 0)
                {
                    state = 11;
                }
                else
                {
                    state = 9;
                }
            }
            break;
        // Stopping returns to state 11, which asks again about the same head gate, since it is
        // still first in the queue.
        case 13:
            if ((keyCode & GameCanvas.GAME_B_PRESSED) != 0)
            {
                this.searcher.stopSearch();
                state = 11;
            }
            break;
        // Re-admits the head gate: its packet state is reset, it leaves the queue with gate state
        // 5, the returning phone gets a type-13 packet for each other gate (that gate's id then
        // its name), each other gate gets a type-15 packet with the returning id, the returning
        // phone gets type 12 with its own id then this phone's name, and the canvas sends it the
        // game state.
        case 14:
            Log.write("SEC","sec start");
            if (pendingGates.size() == 0)
            {
                Log.write("ERROR","breakser size 0 olamaml\u0131");
            }


            ClientGate pending = (ClientGate)pendingGates.elementAt(0);
            Packet.resetGate(pending);
            Log.write("SEC","sec start1:"+pending.getFriendlyName());

            pendingGates.removeElementAt(0);
            pending.buffer = null;
            pending.offerState = 0;
            pending.connectTime = 0L;
            pending.state = 5;

            byte[] hostData = new byte[1+localName.getBytes().length];
            hostData[0] = pending.clientId;
            System.arraycopy(localName.getBytes(), 0, hostData, 1, hostData.length-1);

            Enumeration others = gatesById.elements();
            byte[] returningId = new byte[1];
            returningId[0] = pending.clientId;
            while (others.hasMoreElements())
            {
                ClientGate gate = (ClientGate)others.nextElement();
                if (!gate.address.equals(pending.address))
                {
                    byte[] data = new byte[1+gate.getFriendlyName().getBytes().length];
                    System.arraycopy(gate.getFriendlyName().getBytes(), 0, data, 1, data.length-1);
                    data[0] = gate.clientId;

                    Log.write("SEC","sec other:"+gate.clientId+","+pending.getFriendlyName());

                    sendToPeers(pending, (byte) 13, data);

                    sendToPeers(gate, (byte) 15, returningId);
                }
            }


            Log.write("SEC","sec 2");

            sendToPeers(pending, (byte) 12, hostData);

            canvas.sendState(pending.clientId);

            hide();

            GameOverlay.instance.setPanelText("cennet", null, null, null, false);
            String format = formatMessage("<friend> ile ba\u011flant\u0131 sa\u011fland\u0131.\nOyuna ekleniyor...", pending.getFriendlyName());
            showMessage(format, 2000, 0, canvas.getHeight()/2, false, Graphics.VCENTER);

            // State 15 waits until the joined notice is no longer showing, then play resumes in
            // state 9.
            state = 15;
            Log.write("SEC","sec son");
            break;
        case 15:
            if (!isActive())
            {
                state = 9;
            }
            break;
        }
    }

    /**
     * Ends the search the same way as the stop key in states 1 and 2, with an error notice put in
     * front of the question.
     */
    final void onSearchFailed()
    {
        this.searcher.stopSearch();
        int count;
        if ((count = this.countConnected()) == 0)
        {
            this.state = 5;
            GameOverlay.instance.setPanelText("kapali", "Aramada bir hata olu\u015ftu! Aramaya devam etmek istiyor musunuz?", "Evet", "Hay\u0131r", false);
        }
        else
        {
            this.state = 10;

            String message = formatMessage("Aramada bir hata olu\u015ftu! \n\u015eu anda oyunda <friend> oyuncu var. Oyunu b\u00f6yle ba\u015flat\u0131rsan\u0131z, bo\u015f olan yerler i\u00e7in bilgisayar oynayacak.\nOyunu b\u00f6yle ba\u015flatmak istiyor musunuz?", new StringBuffer().append(count).toString());
            this.showMessage(message, -1, 0, this.canvas.getHeight() / 2, false, Graphics.VCENTER);
            GameOverlay.instance.setPanelText("kapali", null, "Evet", "Hay\u0131r", false);
        }
    }

    /**
     * Example: waitFor(100, 3) from state 6 puts the session in state 7, which passes to state 3
     * on the first frame more than 100 ms later.
     */
    private void waitFor(final int t, final int ns)
    {
        timerStart = System.currentTimeMillis();
        nextState = ns;
        timeoutMillis = t;
        state = 7;
    }

    public String toString()
    {
        // Pads the id to two digits: local id 0 gives "SER[00]", 12 gives "SER[12]".
        String val = ""+localId;
        if (val.length() < 2)
        {
            val = "0"+val;
        }

        return "SER["+val+"]";
    }

    // lowest id that is neither the local one, the broadcast id 15 nor already taken
    private byte nextFreeId()
    {
        boolean exists;

        // exists here ends up true only for a free id. Scanning 0 to 15 with local id 0 and keys
        // {1, 2} returns 3.
        for (int i=0; i<16; i++)
        {
            exists = true;

            if (i == localId)
            {
                exists = false;
            }
            else if (i == 15)
            {
                exists = false;
            }
            else
            {
                Enumeration keys = gatesById.keys();
                while (keys.hasMoreElements())
                {
                    int value = ((Integer)keys.nextElement()).intValue();
                    if (value == i)
                    {
                        exists = false;
                        break;
                    }
                }
            }

            if (exists)
            {
                return (byte)i;
            }
        }

        return -1;
    }

    /**
     * Sends to each gate with the same address as the given gate, usually just that one, with the
     * packet addressed to the given gate's clientId.
     */
    private void sendToPeers(ClientGate gate, byte type, byte[] data)
    {
        Packet packet;
        ClientGate peer;
        Enumeration en = this.gatesById.elements();
        while (en.hasMoreElements())
        {
            peer = (ClientGate)en.nextElement();
            if (peer.address.equals(gate.address))
            {
                packet = new Packet(this.localId, gate.clientId, type, data);
                packet.send(peer);
            }
        }
    }

    /**
     * Builds a separate packet for each gate, addressed to that gate's own clientId rather than to
     * 15.
     */
    private void broadcast(byte type, byte[] data)
    {
        Packet packet;
        ClientGate gate;
        Enumeration en = this.gatesById.elements();
        while (en.hasMoreElements())
        {
            gate = (ClientGate)en.nextElement();

            packet = new Packet(localId, gate.clientId, type, data);
            packet.send(gate);
        }
    }

    /**
     * Synchronized on this session, as showPlayerList is. Acts only in state 8, where any message
     * ends the wait for an answer, and in state 9, where type-8 payloads, the type sendData uses,
     * go to the canvas with the sender id; anything else is ignored.
     */
    private synchronized void handleMessage(byte senderId, byte type, byte[] data)
    {
        String format;
        if (state == 8)
        {
            if (type == 3)
            {
                this.targetGate.state = 5;
                format = formatMessage("<friend> oyun teklifinizi kabul etti", this.targetName);

                hide();
                showMessage(format, 2000, 0, this.canvas.getHeight() / 2, true, Graphics.VCENTER);
            }
            else if (type == 4)
            {
                this.targetGate.state = 4;
                format = formatMessage("<friend> oyun teklifinizi kabul etmedi", this.targetName);

                this.showMessage(format, 2000, 0, this.canvas.getHeight() / 2, true, Graphics.VCENTER);
            }

            GameOverlay.instance.setPanelText("cennet", null, "", "", false);
            this.state = 3;
        }
        else if (state == 9)
        {
            if (type == 8)
            {
                this.canvas.onNetMessage(senderId, data);
            }
        }
    }

    /**
     * Example: gates in gate states 1, 4 and 5 count as one player; the local phone is never
     * counted.
     */
    private int countConnected()
    {
        if (this.gatesById.size() == 0)
        {
            return 0;
        }

        int count = 0;
        Enumeration enumeration = this.gatesById.elements();
        while (enumeration.hasMoreElements())
        {
            ClientGate gate = (ClientGate)enumeration.nextElement();
            // Gates still in gate state 1 and declined ones, either way, in state 4, are not
            // counted as players.
            if (gate.state != 1 && gate.state != 4)
            {
                ++count;
            }
        }
        return count;
    }

    public byte getPlayerId()
    {
        return this.localId;
    }

    /**
     * Sends game data as type 8: for target 15 one packet object is sent to every gate; any other
     * target goes only to the gate stored under that id. Unknown targets, and all calls before the
     * game starts, are dropped without notice.
     */
    public void sendData(byte target, byte[] data)
    {
        if (!ready)
        {
            return;
        }


        Packet packet = new Packet(this.localId, target, (byte) 8, data);

        if (target == 15)
        {
            Enumeration gates = gatesById.elements();
            while (gates.hasMoreElements())
            {
                ClientGate gate = (ClientGate)gates.nextElement();
                packet.send(gate);
            }
        }
        else
        {
            Integer id = new Integer(target);
            if (gatesById.containsKey(id))
            {
                ClientGate gate = (ClientGate)gatesById.get(id);
                packet.send(gate);
            }
        }
    }

    public int gameKeys(int keys)
    {
        // Outside the running game, no key reaches the game.
        if (this.state != 9)
        {
            return 0;
        }
        // During play the keys pass through unchanged.
        return keys;
    }



    /**
     * Ends the session: afterwards sendData drops everything, paint shows only overlay messages,
     * and a new search needs start() again.
     */
    public void reset()
    {
        this.ready = false;
        // what is queued, such as the closing message, is written before the links close
        Packet.processQueue();
        this.disconnectAll();
        this.active = false;
        BluetoothGameSession.gameRunning = false;
    }

    private synchronized void showPlayerList()
    {
        // Posts the list only while no message is showing, so it never replaces a question or
        // notice.
        if (!this.isActive())
        {
            String display = null;
            if (this.gatesById.size() != 0)
            {
                display = "GELENLER\n\n";
                Enumeration enumeration = this.gatesById.elements();
                while (enumeration.hasMoreElements())
                {
                    ClientGate gate = (ClientGate)enumeration.nextElement();
                    // Names are appended with no separator, so gates named A and B read as "AB"
                    // after the heading; with no gates a fixed notice follows the heading instead.
                    display = display + gate.getFriendlyName();
                }
            }
            else
            {
                display = "GELENLER\n\n" + "\u015eu anda oyunda kimse yok.";
            }
            this.showMessage(display, -1, 0, 2, false, Graphics.TOP);
        }
    }

}
