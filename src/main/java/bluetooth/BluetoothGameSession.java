/*
 * Runs the joining side of a Bluetooth card session as a screen overlay. It opens an L2CAP server,
 * answers game offers, and forwards game data once play starts. Each painted frame shows either
 * the main menu or the message overlay, then advances a numbered state machine in handleInput.
 * Incoming packets reach handlePacket through SessionListener.onData and update the friends table,
 * the ids and the state. A lost link from onClosed or onWriteError moves to state 7, which offers
 * a new search. paint does nothing until start has been called, and reset ends the session.
 */
package bluetooth;

import bluetooth.core.L2capServer;
import bluetooth.core.L2capChannel;
import bluetooth.core.ReceiveListener;
import logic.OkeyCanvas;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class BluetoothGameSession implements Overlay {
	/**
	 * Security options that openConnection appends to the server URL; the static initializer sets
	 * them all false, and they are read again each time a server is opened.
	 */
	public static boolean authenticate;
	public static boolean authorize;
	public static boolean encrypt;
	private String address = "";
	/**
	 * Session state shared by handleInput, handlePacket and the listener: 1 open server, 2
	 * searching, 3 offer shown, 6 accepted and waiting, 5 playing, 7 link lost, 8 asking to search
	 * again, 9 searching again, 10 and 13 resynchronising, 11 waiting after a drop, 12 leaving.
	 */
	private int state;
	/**
	 * Own id written into outgoing packets; it stays -1 until a type 1 or type 12 packet assigns
	 * one.
	 */
	private byte playerId;
	private String friendlyName;
	/**
	 * Id of the player whose id or rejoin packet arrived last; state 3 sends its accept or decline
	 * to it.
	 */
	private byte friendId;
	/**
	 * Maps Integer player ids to display names; the seat arrays list these after the local player
	 * at index 0.
	 */
	private Hashtable friends;
	byte[] buffer;
	long pingTime;
	long lastActivity;
	private String lastTemplate;
	private String lastName;
	private String cachedText;
	private boolean showIntro;
	private OkeyCanvas canvas;
	private boolean gameStarted;
	private L2capServer connection;
	private boolean linkOpen;
	boolean busy;
	SessionListener listener;
	/**
	 * FIFO of Byte ids taken from disconnect notices (type 10) and matched front-first by
	 * reconnect notices (type 15).
	 */
	private Vector pendingRequests;
	int reserved;
	byte reservedByte;
	private boolean running;
	/**
	 * Static, so it outlives session objects; it is true once the main menu has returned a choice,
	 * and paint then runs the message overlay instead of the menu.
	 */
	static boolean gameRunning;
	private final String gameId;
	private final String gameName;
	private final String gameUrl;

	public BluetoothGameSession(OkeyCanvas canvas) {
		this.pendingRequests = new Vector();
		GameOverlay.initInstance(canvas);
		this.gameStarted = false;
		this.canvas = canvas;

		try {
			// If the local device can't be read, the address stays empty and is logged that way.
			this.address = LocalDevice.getLocalDevice().getBluetoothAddress();
		} catch (Exception ignored) {
		}

		Log.write("EVENTS", "AD:" + this.address);
		this.friends = new Hashtable();
		this.friendId = -1;

		try {
			// The fallback name is used as seat 0 when the device's friendly name can't be read.
			this.friendlyName = LocalDevice.getLocalDevice().getFriendlyName();
		} catch (Exception ignored) {
			this.friendlyName = "BEN";
		}

		this.playerId = -1;
		this.running = false;
		this.gameId = canvas.getGameId();
		this.gameName = canvas.getServiceName();
		// Server URL without options; openConnection appends the security flags and a service name
		// to it.
		this.gameUrl = "btl2cap://localhost:" + this.gameId;
	}

	// Replaces the "<friend>" tag with the given name; the last result is cached by reference.
	private String replaceFriendTag(String template, String userName) {
		if (this.lastTemplate == template && this.lastName == userName) {
			return this.cachedText;
		} else {
			this.lastTemplate = template;
			this.lastName = userName;
			// Only the first tag is replaced. For example, "<friend> tekrar oyuna bağlandı." with
			// name "P2" becomes "P2 tekrar oyuna bağlandı.", and a template without the tag comes
			// back unchanged.
			int index = template.indexOf("<friend>");
			if (index == 0) {
				template = userName + template.substring("<friend>".length(), template.length());
			} else if (index > 0) {
				template = template.substring(0, index) + userName + template.substring(index + "<friend>".length(), template.length());
			}

			this.cachedText = template;
			return template;
		}
	}

	// The name stored for a player id, or "x" for an id with none.
	private String friendName(int id) {
		Object name = this.friends.get(new Integer(id));
		return name == null ? "x" : name.toString();
	}

	/**
	 * Guards the handlers that index the payload, so a null or too-short payload makes them ignore
	 * the packet.
	 */
	private static boolean hasBytes(byte[] data, int count) {
		return data != null && data.length >= count;
	}

	/**
	 * Drops any earlier listener and server. State 1 then makes the next handled frame open a new
	 * server.
	 */
	public final void start() {
		System.out.println("C");
		Packet.setSession(this);
		this.linkOpen = false;
		this.busy = false;
		this.showIntro = true;
		this.gameStarted = false;
		this.closeConnection();
		this.running = true;
		this.state = 1;
		GameOverlay.instance.updateLayout();
	}

	/**
	 * Draws one frame and advances the session; nothing happens until start has set running.
	 */
	public final void paint(Graphics g, int event) {
		if (this.running) {
			// The connecting screen is drawn first until play reaches state 5, and then stays off
			// until the next start.
			if (this.showIntro) {
				this.canvas.drawConnecting(g);
				if (this.state == 5) {
					this.showIntro = false;
				}
			}

			if (!gameRunning) {
				int choice;
				// Choices 0 and 1 hand over to the canvas's local and online menus; any other
				// choice ends the session and resumes the game with the shared token.
				if ((choice = GameOverlay.instance.runMainMenu(g, event)) != -1) {
					gameRunning = true;
					if (choice == 0) {
						this.canvas.showLocalMenu();
					} else if (choice == 1) {
						this.canvas.showOnlineMenu();
					} else {
						this.reset();
						this.canvas.onEvent(1, GameTokens.resumeToken);
					}
				}
			} else {
				GameOverlay.instance.paintMessages(g, event);
				this.handleInput(event);
				GameOverlay.instance.paintMessageBox(g);
			}

			// Runs the packet queue once per painted frame, after this frame's input has been
			// handled.
			Packet.processQueue();
		}
	}

	/**
	 * Closing the channel and dropping the listener makes the next openConnection build a fresh
	 * listener with no channel.
	 */
	private void closeConnection() {
		if (this.listener != null) {
			if (this.listener.channel != null) {
				this.listener.channel.close(5);
			}

			this.listener.channel = null;
			this.listener = null;
		}

		if (this.connection != null) {
			this.connection.close();
		}

	}

	public final boolean isVisible() {
		return this.running;
	}

	/**
	 * Makes the device discoverable with GIAC so a peer's inquiry can find it, ignoring failure,
	 * then starts an L2CAP server whose listener receives the link callbacks.
	 */
	private void openConnection() {
		this.linkOpen = false;
		this.busy = false;
		if (this.listener == null) {
			this.listener = new SessionListener();
		}

		try {
			LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
		} catch (BluetoothStateException ignored) {
		}

		String url = this.gameUrl;
		if (authenticate) {
			url = url + ";authenticate=true";
		} else {
			url = url + ";authenticate=false";
		}

		if (authorize) {
			url = url + ";authorize=true";
		} else {
			url = url + ";authorize=false";
		}

		if (encrypt) {
			url = url + ";encrypt=true";
		} else {
			url = url + ";encrypt=false";
		}

		// With all flags false the URL is gameUrl followed by
		// ";authenticate=false;authorize=false;encrypt=false;name=btl2capEcho".
		url = url + ";name=btl2capEcho";
		Packet.setSession(this);
		this.connection = new L2capServer(url, this.listener);
	}

	public final String toString() {
		String id;
		// Single-character ids get a leading zero: id 7 gives "CLI[07]", while -1 already has two
		// characters and gives "CLI[-1]".
		if ((id = (new StringBuffer()).append(this.playerId).toString()).length() < 2) {
			id = '0' + id;
		}

		return (new StringBuffer()).append("CLI[").append(id).append("]").toString();
	}

	private void sendPacket(byte recipient, byte type, byte[] payload) {
		new Packet(this.playerId, recipient, type, payload).send(this);
	}

	/**
	 * Dispatches on packet type, with packetId being the sender's id. Types 1, 5, 6 and 13 only
	 * update ids and names. The others move the state machine, and several of them act only in a
	 * matching state.
	 */
	private void handlePacket(byte packetId, byte packetType, byte[] data) {
		String userName;
		switch (packetType) {
			case 1:
				if (!hasBytes(data, 1)) {
					return;
				}
				// Byte 0 of the payload becomes our own id, and the sender is remembered as the
				// peer to answer.
				this.playerId = data[0];
				this.friendId = packetId;
				Log.write("EVENTS", "YeniID:" + this.playerId);
				return;
			case 2:
				// Offers are taken only while searching; handleInput reads the panel's answer in
				// state 3.
				if (this.state != 2) {
					Log.write("EVENTS", "WTJMY - yanlış statede");
					return;
				} else {
					userName = new String(data);
					Integer friendKey = new Integer(this.friendId);
					if (this.friends.containsKey(friendKey)) {
						this.friends.remove(this.friends.get(friendKey));
					}

					Log.write("EVENTS", "WTJMY-" + friendKey.intValue() + ":" + userName);
					// The name is stored under friendId, which the latest type 1 packet set to the
					// offering player.
					this.friends.put(friendKey, userName);
					String question = this.replaceFriendTag("<friend>'in oyun teklifini kabul ediyor musunuz?", userName);
					GameOverlay.instance.setPanelText("kapali", question, "Evet", "Hayır", false);
					this.state = 3;
					return;
				}
			case 5:
				userName = new String(data);
				// Names the sender itself, with the whole payload as the name.
				this.friends.put(new Integer(packetId), userName);
				Log.write("EVENTS", "friend:" + packetId + ":" + userName);
				return;
			case 6: {
				// A player's id changed: move the stored name to the new id.
				if (!hasBytes(data, 2)) {
					return;
				}
				byte oldId = data[0];
				byte newId = data[1];
				// Keys are compared by int value, so a byte id such as -3 matches the key -3. An
				// old id that isn't stored changes nothing.
				Enumeration keys = this.friends.keys();
				Integer found = null;
				while (keys.hasMoreElements()) {
					Integer key;
					if ((key = (Integer) keys.nextElement()).intValue() == oldId) {
						found = key;
						break;
					}
				}
				if (found != null) {
					userName = (String) this.friends.get(found);
					this.friends.remove(found);
					this.friends.put(new Integer(newId), userName);
					return;
				} else {
					return;
				}
			}
			case 7:
				if (this.state != 6) {
					return;
				} else {
					// The local player sits at index 0 and every friend follows in Hashtable
					// enumeration order, so only seat 0 has a fixed place. For example, two
					// friends give arrays of length 3.
					byte[] ids = new byte[this.friends.size() + 1];
					String[] names = new String[this.friends.size() + 1];
					ids[0] = this.playerId;
					names[0] = this.friendlyName;
					Enumeration keys = this.friends.keys();
					int index = 1;

					while (keys.hasMoreElements()) {
						Integer key = (Integer) keys.nextElement();
						ids[index] = (byte) key.intValue();
						names[index] = (String) this.friends.get(key);
						++index;
					}

					this.canvas.setSeatData(ids, names);
					GameOverlay.instance.clearQueue();
					this.showMessage("Oyun başlıyor...", 2000, 0, this.canvas.getHeight() / 2, true, Graphics.VCENTER);
					GameOverlay.instance.setPanelText("cennet", "", "", "", true);
					// State 5 is play: gameKeys now passes keys through, and paint turns off the
					// connecting screen.
					this.state = 5;
					this.gameStarted = true;
					this.canvas.onEvent(3, null);
					return;
				}
			case 8:
				// The host closing the game (21) is no lost link: the session leaves in state 12
				// once the canvas's message has been shown.
				if (hasBytes(data, 1) && data[0] == 21) {
					this.state = 12;
				}
				this.canvas.onNetMessage(packetId, data);
				return;
			case 10: {
				if (!hasBytes(data, 1)) {
					return;
				}
				userName = this.friendName(data[0]);
				this.showMessage(this.replaceFriendTag("<friend> koptu, yöneticinin kararı bekleniyor...", userName), -1, 0, this.canvas.getHeight() / 2, false, Graphics.VCENTER);
				// handleInput does nothing in state 11, so only a type 11 or 15 packet, or a link
				// loss, leaves it.
				this.state = 11;
				this.pendingRequests.addElement(new Byte(data[0]));
				return;
			}
			case 11:
				if (!hasBytes(data, 1)) {
					return;
				}
				// The seat is removed from the canvas and from the friends table, and play resumes
				// in state 5.
				this.canvas.onSeatLeft(data[0]);
				this.friends.remove(new Integer(data[0]));
				this.state = 5;
				return;
			case 12:
				if (!hasBytes(data, 1) || this.state != 9 && this.state != 2) {
					return;
				} else {
					// The synchronisation message is shown here, before the state snapshot that
					// follows this packet can hide it.
					this.hide();
					this.canvas.onEvent(4, null);
					// State 10 lasts one handled frame: handleInput moves it to 13, which waits
					// for the overlay to empty before play resumes.
					this.state = 10;
					this.friendId = packetId;
					// Payload layout: byte 0 is our new id and the remaining bytes are the
					// sender's name, stored under the sender's id. A one-byte payload gives an
					// empty name.
					byte[] nameBytes = new byte[data.length - 1];
					System.arraycopy(data, 1, nameBytes, 0, nameBytes.length);
					this.playerId = data[0];
					this.friends.put(new Integer(this.friendId), new String(nameBytes));
					byte[] ids = new byte[this.friends.size() + 1];
					String[] names = new String[this.friends.size() + 1];
					ids[0] = this.playerId;
					names[0] = this.friendlyName;
					Enumeration keys = this.friends.keys();

					int i;
					for (i = 1; keys.hasMoreElements(); ++i) {
						Integer key = (Integer) keys.nextElement();
						ids[i] = (byte) key.intValue();
						names[i] = (String) this.friends.get(key);
					}

					this.canvas.setSeatData(ids, names);
					GameOverlay.instance.setPanelText("cennet", "", "", "", true);
					this.gameStarted = true;
					Log.write("SEC", "ESKIsername:" + new String(nameBytes));
					return;
				}
			case 13: {
				if (!hasBytes(data, 1)) {
					return;
				}
				byte[] nameBytes = new byte[data.length - 1];
				System.arraycopy(data, 1, nameBytes, 0, nameBytes.length);
				// Unlike type 5, the id comes from byte 0, so the sender can announce another
				// player's name.
				this.friends.put(new Integer(data[0]), new String(nameBytes));
				Log.write("EVENTS", "friend2:" + data[0] + ":" + new String(nameBytes));
				Log.write("SEC", "ESKIsername:" + new String(nameBytes));
				return;
			}
			case 15: {
				if (!hasBytes(data, 1)) {
					return;
				}
				userName = "";
				// Only the oldest pending disconnect is matched; a different id leaves the queue
				// as it is and shows an empty name. An unknown id shows "x", as its drop did.
				if (this.pendingRequests.size() != 0) {
					byte pendingId = ((Byte) this.pendingRequests.elementAt(0)).byteValue();
					if (pendingId == data[0]) {
						this.pendingRequests.removeElementAt(0);
						userName = this.friendName(pendingId);
					}
				}

				String reconnected = this.replaceFriendTag("<friend> tekrar oyuna bağlandı.", userName);
				this.hide();
				this.showMessage(reconnected, 2000, 0, this.canvas.getHeight() / 2, false, Graphics.VCENTER);
				// Play resumes whether or not the id matched.
				this.state = 5;
				return;
			}
			default:
		}
	}

	/**
	 * All session messages go through the shared overlay queue, which hide empties.
	 */
	public final void showMessage(String text, int duration, int delay, int y, boolean dismissable, int anchor) {
		GameOverlay.instance.enqueueMessage(text, duration, delay, y, dismissable, anchor);
	}

	public final void hide() {
		GameOverlay.instance.clearQueue();
	}

	/**
	 * True while the overlay still shows a message; states 12 and 13 wait for it to turn false.
	 */
	public final boolean isActive() {
		return GameOverlay.instance.showing;
	}

	/**
	 * Called once per frame while gameRunning. Each state either acts once and moves on, or waits
	 * for a key.
	 */
	private void handleInput(int keyEvent) {
		// The soft keys, GAME_A_PRESSED and GAME_B_PRESSED in keyEvent, accept and decline on the panel.
		switch (this.state) {
			case 1:
				// The server is opened here, on the first handled frame, not in start.
				this.openConnection();
				this.state = 2;
				GameOverlay.instance.setPanelText("kapali", "Oyun aranıyor...", "", "Durdur", true);
				return;
			case 2:
				// The panel is redrawn each frame while searching. B stops the server and, by
				// clearing gameRunning, brings the main menu back.
				GameOverlay.instance.setPanelText("istanbul", "Oyun aranıyor...", "istanbul", "istanbul", true);
				if ((keyEvent & GameCanvas.GAME_B_PRESSED) != 0) {
					this.closeConnection();
					gameRunning = false;
				}

				return;
			case 3:
				if ((keyEvent & GameCanvas.GAME_A_PRESSED) != 0) {
					// Type 3 accepts and type 4 declines; both go to the offering player with no
					// payload.
					this.sendPacket(this.friendId, (byte) 3, null);
					this.showMessage(this.replaceFriendTag("<friend>\'in oyunu başlatması bekleniyor...", this.friendName(this.friendId)), -1, 0, this.canvas.getHeight() / 2, false, Graphics.VCENTER);
					GameOverlay.instance.setPanelText("cennet", null, null, null, false);
					this.state = 6;
				} else if ((keyEvent & GameCanvas.GAME_B_PRESSED) != 0) {
					this.sendPacket(this.friendId, (byte) 4, null);
					this.state = 2;
				}

				return;
			case 4:
			case 5:
			case 6:
			case 11:
			default:
				return;
			case 7:
				// A link lost before any offer has no friend yet, and shows "x" as the name.
				String lostMessage = this.replaceFriendTag("<friend> ile olan bağlantınız koptu.\nOyunu tekrar aramak istiyor musunuz?", this.friendName(this.friendId));
				GameOverlay.instance.clearQueue();
				// Either answer in state 8 removes this message through hide.
				GameOverlay.instance.enqueueMessage(lostMessage, 10000000, 0, this.canvas.getHeight() / 2, false, Graphics.VCENTER);
				GameOverlay.instance.setPanelText("kapali", null, "Evet", "Hayır", false);
				this.state = 8;
				// Closing here leaves the listener null, so a yes in state 8 builds a new server
				// and listener.
				this.closeConnection();
				return;
			case 8:
				if ((keyEvent & GameCanvas.GAME_A_PRESSED) != 0) {
					this.openConnection();
					// State 9 waits for the rejoin packet (type 12); B returns to state 7, which
					// asks again.
					this.state = 9;
					String connecting = this.replaceFriendTag("Oyun aranıyor...", this.friendName(this.friendId));
					this.hide();
					GameOverlay.instance.setPanelText("kapali", connecting, null, "Durdur", true);
				} else if ((keyEvent & GameCanvas.GAME_B_PRESSED) != 0) {
					this.hide();
					this.showMessage("Bluetooth oyundan çıkıyorsunuz", 1000, 0, this.canvas.getHeight() / 2, false, Graphics.VCENTER);
					// State 12 resets the session once this farewell message has left the overlay.
					this.state = 12;
					GameOverlay.instance.setPanelText("cennet", null, null, null, false);
				}

				return;
			case 9:
				if ((keyEvent & GameCanvas.GAME_B_PRESSED) != 0) {
					this.state = 7;
				}

				return;
			case 10:
				GameOverlay.instance.setPanelText("cennet", null, null, null, false);
				this.state = 13;
				return;
			case 12:
				if (!this.isActive()) {
					// Ends the session and resumes the main game with the shared token, as the
					// menu's exit choice does.
					this.reset();
					this.canvas.onEvent(1, GameTokens.resumeToken);
				}

				return;
			case 13:
				if (!this.isActive()) {
					this.state = 5;
				}

				return;
		}
	}

	final boolean isLinkOpen() {
		return this.linkOpen;
	}

	public final byte getPlayerId() {
		return this.playerId;
	}

	/**
	 * Game data travels as type 8, which the receiving session hands to its canvas; nothing is
	 * sent before play has started.
	 */
	public final void sendData(byte recipient, byte[] data) {
		if (this.gameStarted) {
			new Packet(this.playerId, recipient, (byte) 8, data).send(this);
		}

	}

	/**
	 * Keys reach the game only during play (state 5); in every other state 0 is returned.
	 */
	public final int gameKeys(int keys) {
		if (this.state != 5) {
			return 0;
		} else {
			return keys;
		}
	}

	/**
	 * Also clears gameRunning, so after the next start the main menu is shown again.
	 */
	public final void reset() {
		this.gameStarted = false;
		gameRunning = false;
		this.closeConnection();
		this.running = false;
	}

	// Receives the connection callbacks and keeps the open channel.
	final class SessionListener implements ReceiveListener {
		/**
		 * Set by bindConnection, then closed and cleared by closeConnection.
		 */
		L2capChannel channel;

		/**
		 * The channel is started before the link is marked open, so isLinkOpen reports true only
		 * for a started channel.
		 */
		public final void bindConnection(L2capChannel newChannel) {
			this.channel = newChannel;
			newChannel.start();
			BluetoothGameSession.this.linkOpen = true;
			BluetoothGameSession.this.busy = false;
		}

		public final void onData(byte[] data) {
			Packet packet = new Packet(data, null);
			Log.write("gelen", Packet.describe(data));
			if (packet.isValid()) {
				byte sender = packet.getSender();
				BluetoothGameSession.this.handlePacket(sender, packet.getType(), packet.getPayload());
			}

		}

		public final void onReady() {
			BluetoothGameSession.this.lastActivity = System.currentTimeMillis() - 1050L;
		}

		public final void onClosed() {
			BluetoothGameSession.this.linkOpen = false;
			BluetoothGameSession.this.busy = false;
			// A close while leaving keeps state 12, so the exit still completes.
			if (BluetoothGameSession.this.state == 12) {
				return;
			}
			if (BluetoothGameSession.this.state != 5 && BluetoothGameSession.this.state != 6) {
				Log.write("ERROR", "stateER:" + BluetoothGameSession.this.state);
			}

			// Any other close moves to state 7, which asks whether to search again; a close outside
			// play is logged as well.
			BluetoothGameSession.this.state = 7;
			Log.write("ERROR", "handleClose");
		}

		/**
		 * Unlike onClosed, no state is exempt here: every write error moves to state 7.
		 */
		public final void onWriteError() {
			BluetoothGameSession.this.linkOpen = false;
			BluetoothGameSession.this.busy = false;
			Log.write("ERROR", "handleErrorClose");
			if (BluetoothGameSession.this.state != 5 && BluetoothGameSession.this.state != 6) {
				Log.write("ERROR", "stateER:" + BluetoothGameSession.this.state);
			}

			BluetoothGameSession.this.state = 7;
		}
	}

	static {
		authenticate = authorize = encrypt = false;
		gameRunning = false;
	}
}
