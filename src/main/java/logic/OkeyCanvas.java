/*
 * Runs a four-seat Okey tile game on one full-screen MIDP canvas. A frame thread repaints about
 * every 60 ms, and paint switches on screenState, whose hundreds pick the logo, menus, settings,
 * paged text, a local game against three computer seats, or a Bluetooth game. Key presses are
 * gathered into a bit mask between frames and handed to the current screen once. Play moves
 * forward through tile animations: startMoveAnimation records a move, updateAnimation advances it
 * each frame, and when it lands it calls runAction with a code that applies the move and often
 * starts the next seat's step. In Bluetooth play the device with the lowest id hosts, deals and
 * plays the computer seats, and byte messages keyed by their first byte keep the other tables in
 * step through onNetMessage; settings persist as a six-letter string in a record store.
 */
package logic;

import bluetooth.BluetoothGameSession;
import bluetooth.DeviceSearcher;
import bluetooth.Effects;
import bluetooth.GameTokens;
import bluetooth.MultiplayerSession;
import bluetooth.Overlay;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import unnamed.Okey;

/**
 * Implements Runnable for its own frame loop and GameTokens, whose public callbacks (onEvent,
 * setSeatData, sendState, onSeatLeft, onNetMessage and the getters) appear below. Almost all state
 * lives in instance fields shared by the screens, the game logic and the message handlers.
 */
public final class OkeyCanvas extends Canvas implements Runnable, GameTokens {
    /**
     * The owning MIDlet, used for the display when vibrating, for application properties and for
     * quitting.
     */
    private static Okey midlet;

    /**
     * Thread running the frame loop; stopThread sets it to null, and run returns at its next
     * check.
     */
    private static Thread thread;

    /**
     * Frame counter that run keeps between 1 and 119, wrapping to 0.
     */
    private static int frameCounter;

    /**
     * Current screen code. paint switches on its value rounded down to hundreds: 0 logo, 100 and
     * 1400 build the main or in-game menu, 300 and 1300 run them, 700 and 1700 open settings
     * returning to 100 or 1600, 800 settings, 900, 1000 and 1200 fill the pager at 1100, 1500
     * starts a local game shown at 1600, 1800 the Bluetooth game, 9000 first-frame setup and 9100
     * the quit dialog.
     */
    public static int screenState = 0;

    /**
     * 0 until the logo is first drawn; after that it times the one-second logo screen.
     */
    private static long logoStartMs;

    public static final Font titleFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE);
    private Image splashImage;

    /**
     * Shared index: the current page on the pager screen and the highlighted row in both menus;
     * initMenu resets it to 0.
     */
    private static int pageIndex;

    /**
     * Points at mainMenuItems or gameMenuItems; initMenu picks one and sizes the menu box from its
     * widest entry.
     */
    private String[] menuItems;

    private final String[] gameMenuItems = { "Devam", "Ana Menü", "Ayarlar", "Çıkış" };

    private final String[] mainMenuItems = { "Başlat", "Bluetooth Oyun", "Ayarlar", "Yardım", "Hakkında", "Çıkış" };

    /**
     * The last canvas constructed, read by static helpers such as clearSplash.
     */
    public static OkeyCanvas instance;

    private Player musicPlayer;

    /**
     * menuScreen and onlineScreen are the two session overlays, both created on the first frame.
     */
    private MultiplayerSession menuScreen;

    private BluetoothGameSession onlineScreen;

    /**
     * The overlay last started; it is null until then, and isConnected reads null as not
     * connected.
     */
    private Overlay activeScreen;

    /**
     * Prefixed to every record store name, so the settings store is this prefix followed by
     * okeyayarlar.
     */
    private static String storeKeyPrefix;

    /**
     * What the quit dialog does on yes: 1 returns to the main menu, 2 quits the MIDlet.
     */
    private int pendingOption;

    /**
     * Lines per page on the pager; showAbout, showHelp and showGameList each set their own value
     * before the pager draws.
     */
    private int rowsPerPage;

    private String headerText = "";

    private String[] pageLines;

    /**
     * Counts soft key B presses on the pager; the second one enables Effects, and paging or
     * leaving resets the count.
     */
    private int clickCount = 0;

    /**
     * The pop-up message is kept in these static fields, so only one message is shown at a time
     * and each showMessage call replaces the one before.
     */
    private static String[] messageLines;

    private static int messageX;

    private static int messageTextY;

    private static int messageWidth;

    private static int messageHeight;

    private static int messageY;

    private static long messageStartTime;

    private static long messageDuration;

    /**
     * True while the pop-up message is drawn; drawMessage clears it once the duration has passed,
     * and several screens clear it directly when they switch.
     */
    public static boolean messageVisible = false;

    private static final Font messageFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final Font normalFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);

    /**
     * Bits of the keys held right now. Each game action sets bit 1 << getGameAction, the soft keys
     * set GAME_A_PRESSED and GAME_B_PRESSED, and '#', '*' and '0' set 0x8000, 0x4000 and 0x2000.
     */
    private static int keyMask;
    /**
     * Copy of keyMask taken at each press, so a key pressed and released between two frames still
     * reaches the next paint through takeKeyMask.
     */
    private static int keyMaskPending;
    static final Font tinyFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /**
     * Geometry of the menu box in pixels, computed by initMenu; the box is centered and holds
     * menuRows rows of tinyFont.
     */
    private int menuWidth;

    private int menuHeight;

    private int menuY;

    private int menuX;

    private int menuRows;

    /**
     * Index of the first menu item shown; handleMenu moves it so the highlighted item stays inside
     * the visible rows.
     */
    private int menuScroll;

    /**
     * Time of the last key press; the main menu box hides after 5 s without input, while the
     * in-game menu refreshes this every frame.
     */
    private long lastInputTime;

    /**
     * Set once the hidden okey swap in the in-game menu has run; resetRound and dealRound clear
     * it, so it works once per deal.
     */
    private int okeyTaken;

    /**
     * Screen that settings return to: 100 for the main menu or 1600 for a running game, in which
     * the first three settings are locked.
     */
    private int returnState;

    /**
     * Tiles of each seat, 24 cells each, -1 for an empty cell. Seat 0 is this device at the
     * bottom, then 1 at the right, 2 at the top and 3 at the left, in turn order. Seat 0's cells
     * fill two rack rows of columns cells; the other seats keep their hand in cells 0 to 14, with
     * the drawn tile in cell 14.
     */
    private int[][] racks;

    /**
     * The 106 tiles of a deal in draw order, each a value 0 to 52: value / 13 is the suit and
     * value % 13 the rank, with 52 the false joker. Each value occurs twice.
     */
    private int[] deck;

    /**
     * Next deck position to draw; deck.length - deckIndex is the closed-pile count drawn on the
     * table. After a deal it is 59: indicator, one skipped entry, 56 dealt tiles and the starter's
     * fifteenth.
     */
    private int deckIndex;

    /**
     * Set when the last deck tile is drawn; the next drawNextTile then runs the empty-deck step
     * instead of reading past the end.
     */
    private boolean deckEmpty;

    /**
     * The face-up indicator; okeyTile is the next rank of its suit, and a value below 26 raises
     * the points in colored mode.
     */
    private int indicatorTile;

    /**
     * Per seat, the two latest tiles that seat threw: [0] is the top shown on the table, [1] the
     * one beneath, -1 for none. Seat k throws into slot k and seat k + 1 draws from it, so the
     * player draws from slot 3.
     */
    private int[][] discardSlots;

    private Random random = new Random();

    /**
     * Extra arrow copies next to the turn arrow, one per 8 units; each deal resets it to 0.
     */
    private int arrowSteps;

    private String[] playerNames = { "x", "x", "x", "x" };

    /**
     * Points per seat, starting at startScore; the game ends once two or more seats have 0 or
     * less.
     */
    private int[] scores;

    /**
     * Deals played so far; round % 4 is the seat that gets the fifteenth tile and starts, and -1
     * marks a finished game.
     */
    private int round;

    /**
     * The player's step: 1 must draw (closed pile with '0' or discard slot 3 with '*'), 2 must
     * discard with '#' or finish with '0', 3 waits while other seats play or the game is over.
     */
    private int phase;

    private Image stonesImage;

    private Image tableImage;

    private Image arrowImage;

    /**
     * Position of the tile being moved and where it must land; updateAnimation steps animX and
     * animY toward animTargetX and animTargetY each frame.
     */
    private int animX;

    private int animY;

    private int animTargetX;

    private int animTargetY;

    /**
     * Tile drawn during the move: a tile value, -2 for face-down, -1 for nothing. Done actions
     * read it to learn which tile arrived.
     */
    private int movingTile;

    /**
     * runAction code run on the first frame of a move; every caller in this class passes 2, which
     * does nothing.
     */
    private int animStartAction;

    /**
     * runAction code run once the move has landed and rested; drawBoard also reads it to aim the
     * turn arrow and to keep a finishing tile on the pile.
     */
    private int animDoneCode;

    /**
     * Milliseconds the tile rests at its target before the done action runs; doubled on the slow
     * speed.
     */
    private int animDelay;

    /**
     * -1 while the tile travels, then the time it reached its target.
     */
    private long animStartTime;

    private boolean animating;

    private boolean animStarted;

    /**
     * Rack cell picked with fire, or -1; a second fire swaps it with the cursor cell.
     */
    private int selectedSlot;

    /**
     * Counts draws resolved by runAction and the seat handlers in a deal; while it is below 4 a
     * seat holding the indicator can still show it, and the player's '0' only shows the indicator.
     */
    private int drawnCount;

    /**
     * Time a deal ended, or -1 during play; drawOpponentRacks shows the winner's rack while it is
     * set and, offline, starts the next deal 2 s later.
     */
    private long turnTimer;

    /**
     * Result of the last deal: the winning seat 0 to 3, 5 for an empty deck, -1 at the start of a
     * deal.
     */
    private int lastAction;

    /**
     * Player's rack cell under the cursor, 0 to 2 * columns - 1; cells from columns on are the
     * second row.
     */
    private int cursor;

    /**
     * Each setting uses the values 1 and 2, shown as Zor/Kolay, Renkli/Renksiz, Hızlı/Yavaş and
     * Açık/Kapalı; startScore is 20 or 40. Speed 1 doubles the animation step and halves the rest
     * delay, and music and vibration act only on 1.
     */
    private int difficultySetting;

    private int speedSetting;

    private int startScore;

    private int colorSetting;

    private int musicSetting;

    private int vibrateSetting;

    /**
     * Highlighted settings row, 0 to 5; the first frame sets it to -1 and enterSettings to 0.
     */
    private int settingsCursor;

    private static final String[] settingLabels = {
        "Zorluk",
        "Oyun Türü",
        "Bitiş Puanı",
        "Oyun Hızı",
        "Ses",
        "Titreşim"
    };

    /**
     * Width of the widest settings label in normalFont, so all values start in one column.
     */
    private int settingLabelWidth;

    /**
     * x of the '>' arrow, computed once on the first settings draw from the widest possible value
     * text and then kept; -1 until then.
     */
    private int settingValueX = -1;

    /**
     * Top-left of the rack image; rack cell positions and the cell lookup in runAction(15) are
     * measured from it.
     */
    public static short boardX;

    public static short boardY;

    /**
     * Set by the first indicator showing in a deal so only one is scored; resetRound and dealRound
     * clear it.
     */
    private boolean busy;

    /**
     * Groups found by the last checkMelds call, each a Vector of Integer tiles with -3 as a
     * wildcard; sortHand reads it.
     */
    public Vector melds;

    /**
     * Network messages held back while a move runs, each an Object[] of sender Byte and payload;
     * processNetQueue replays one per frame.
     */
    private Vector pendingMessages = new Vector();

    /**
     * -1 while a Bluetooth deal is in progress; otherwise the seat that finished, or 5 after an
     * empty deck, and updateWaitTimer waits for the next deal.
     */
    private int pendingAction;

    /**
     * Set once the wait prompt has been shown, so updateWaitTimer does not show it again.
     */
    private boolean actionWaiting;

    /**
     * Set when the host closes the game; paint then returns to the main menu once the overlay's
     * message is gone.
     */
    private boolean hostExited;

    private Image transparentImage;

    /**
     * Ids and names of the other devices from setSeatData; index r of one matches index r of the
     * other.
     */
    private byte[] remoteIds;

    private String[] remoteNames;

    /**
     * Device id at each seat in the host's numbering (index 0 is the host), -1 for a computer
     * seat; seatIndex and seatOffset turn it into this device's seat numbers.
     */
    private byte[] seatIds;

    /**
     * Names for seats without a device, indexed by host seat, so every device names a computer
     * seat alike.
     */
    private static final String[] defaultNames = {
        "Ben", "Ali", "Oya", "Haydari"
    };

    /**
     * True while beginSession or restoreState runs; state 1800 draws no game meanwhile.
     */
    private boolean connecting = false;

    /**
     * Set on the device with the lowest id; only it deals, plays the computer seats and sends full
     * states.
     */
    private boolean isHost;

    /**
     * False until a deal or state has arrived; until then state 1800 draws the waiting table.
     */
    private boolean connected;

    /**
     * Set once the seat table (message 3) is read, so drawConnecting can show names.
     */
    private boolean namesReady;

    /**
     * Set when a Bluetooth game has ended; handleGame then offers the host a new game and keeps
     * the in-game menu closed.
     */
    private boolean gameOver;

    /**
     * Step in progress on the host: seat * 2 while that seat draws, seat * 2 + 1 while it decides;
     * sendState and onSeatLeft read it.
     */
    private int pendingSeat;

    /**
     * When a deal arrived; for 2 s after it the game is drawn without input, and -1 turns this
     * off.
     */
    private long waitStart;

    /**
     * When the last deal ended, or -1 once a deal is accepted; a deal message is taken only 1 s
     * after it.
     */
    private long turnStart;

    /**
     * Chooses the soft key mapping in keyToMask; applyLayout sets it to false.
     */
    private boolean smallScreen;

    /**
     * Cells per rack row; the layout table replaces the default of 12.
     */
    private int columns = 12;

    /**
     * 0 to 7, advanced at each board draw to pulse the cursor frames.
     */
    private int blinkFrame;

    /**
     * Loads the background MIDI into musicPlayer and starts it looping only when music is set to
     * 1, so settings can later start or stop the same player. Each step has its own catch, so a
     * failing realize or prefetch does not stop the rest; if the player cannot be created
     * musicPlayer stays null and the settings code's catches absorb the resulting errors.
     */
    private void startMusic() {
        try {
            InputStream in = getClass().getResourceAsStream("/bg.mid");
            musicPlayer = Manager.createPlayer(in, "audio/midi");
            try { musicPlayer.realize(); } catch (Exception e) {}
            try { musicPlayer.prefetch(); } catch (Exception e) {}
            in.close();
            if (musicSetting == 1) {
                try {
                    // -1 loops without end.
                    musicPlayer.setLoopCount(-1);
                    musicPlayer.start();
                } catch (Exception e) {}
            }
        } catch (Exception e) {}
    }

    /**
     * Vibrates for the event codes 2 to 7 used by runAction, resetRound, dealRound and
     * onNetMessage: 2 an indicator shown, 3 the player finished, 4 another seat finished, 5 an
     * empty deck, 6 game won, 7 game lost. Other codes do nothing.
     */
    private void vibrateOnCode(int code) {
        switch (code) {
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
            vibrate();
            break;
        }
    }

    /**
     * Vibrates for 200 ms when vibration is set to 1; errors from the display are ignored.
     */
    private void vibrate() {
        try {
            if (vibrateSetting == 1) {
                Display.getDisplay(midlet).vibrate(200);
            }
        } catch (Exception e) {}
    }

    /**
     * Only records the MIDlet and sets screenState to 9000; images, layout, settings, music and
     * sessions are set up by the first paint of that state.
     */
    public OkeyCanvas(Okey okey) {
        setFullScreenMode(true);
        midlet = okey;
        instance = this;
        screenState = 9000;
        frameCounter = 0;
        // Prefix of every record store name used by saveRecord and loadRecord.
        storeKeyPrefix = "1.1";
    }

    /**
     * Drops the splash image before settings are shown to free memory; initMenu loads it again for
     * the main menu.
     */
    private static void clearSplash() {
        instance.splashImage = null;
    }

    /**
     * Returns the image, or null after logging when it cannot be loaded; System.gc runs after each
     * load to free memory straight away.
     */
    private static Image loadImage(String resourcePath) {
        try { Image img = Image.createImage(resourcePath); System.gc(); return img; }
        catch (Exception e) { System.err.println("fileName=" + resourcePath + ", yüklenemedi."); e.printStackTrace(); return null; }
    }

    /**
     * Starts the frame loop, then quits the MIDlet unless the application property CCHECKER equals
     * the expected text; a missing property counts as an empty string.
     */
    public final synchronized void startThread() {
        thread = new Thread(this);
        thread.start();
        String compCheck = "";
        try { compCheck = ((MIDlet) midlet).getAppProperty("CCHECKER"); } catch (Exception _fx) {}
        if (compCheck == null) compCheck = "";
        try { if (!compCheck.equals("AKZERG")) midlet.quit(); } catch (Exception _fx) {}
    }

    /**
     * Ends the frame loop: run sees a null thread at its next check and returns.
     */
    public static synchronized void stopThread() {
        thread = null;
    }

    /**
     * Repaints, then waits until the frame has lasted about 60 ms; a frame that took longer only
     * yields. Example: a 25 ms paint is followed by a 35 ms wait. Any exception ends the loop.
     */
    public final void run() {
        while (thread != null) {
            try {
                long start = System.currentTimeMillis();
                // Counts 1 to 119 and wraps to 0.
                if (++frameCounter % 120 == 0) frameCounter = 0;
                repaint();
                // Blocks until paint has finished, so the wait below is timed from a completed
                // frame.
                serviceRepaints();
                long elapsed;
                if ((elapsed = System.currentTimeMillis() - start) < 60L) {
                    synchronized (this) { wait(60L - elapsed); continue; }
                }
                Thread.yield();
            } catch (Exception e) { System.err.println("Exception [run]" + e); return; }
        }
    }

    /**
     * One frame: takes the keys pressed since the last frame, runs the current screen with them
     * and draws the Effects layer on top.
     */
    public final void paint(Graphics graphics) {
        int keys = takeKeyMask();
        // Clearing both masks right after reading them makes each press count for one frame; a
        // held key does not repeat.
        clearKeyMask();
        // While Effects is open it takes the keys and the screen beneath sees none.
        if (Effects.isOpen()) keys = 0;

        // Screen groups are hundreds; the lower two digits are not used here.
        switch (screenState - screenState % 100) {
        case 0:
            // First logo frame: draws the background and picture once and starts the one-second
            // timer; later frames draw nothing and only check the time.
            if (logoStartMs == 0L) {
                graphics.setColor(0xFB7419);
                graphics.fillRect(0, 0, setup.Layout.screenWidth, setup.Layout.screenHeight);
                Image billboard = loadImage("/akiza.png");
                graphics.drawImage(billboard, setup.Layout.screenWidth / 2, setup.Layout.screenHeight / 2 - billboard.getHeight() / 2, Graphics.HCENTER | Graphics.TOP);
                logoStartMs = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - logoStartMs > 1000L) {
                screenState = 100;
            }
            // '#' on the logo screen writes one more text line in white at the bottom edge and
            // then restores the previous color.
            if ((keys & 0x8000) != 0) {
                int color = graphics.getColor();
                graphics.setColor(0xFFFFFF);
                StringBuffer email = new StringBuffer();
                email.append('d').append('e').append('v').append('@').append('m').append('a').append('i').append('l').append('.').append('e').append('x').append('a').append('m').append('p').append('l').append('e');
                graphics.drawString(email.toString(), setup.Layout.screenWidth / 2, setup.Layout.screenHeight - 2, Graphics.HCENTER | Graphics.BOTTOM);
                graphics.setColor(color);
            }
            break;
        case 100:
        // 100 opens the main menu and 1400 the in-game menu; initMenu moves to 300 or 1300.
        case 1400:
            initMenu();
            break;
        case 300:
            handleMenu(graphics, keys, 300);
            break;
        case 700:
            // Settings opened from the main menu return to 100.
            enterSettings(100);
            break;
        case 800:
            showSettings(graphics, keys);
            break;
        case 900:
            showHelp(graphics);
            break;
        case 1000:
            showAbout(graphics);
            break;
        case 1100:
            drawPagedText(graphics, keys);
            break;
        case 1200:
            showGameList(graphics);
            break;
        case 1300:
            handleMenu(graphics, keys, 1300);
            break;
        case 1500:
            startGame();
            break;
        case 1600:
            handleGame(graphics, keys);
            break;
        case 1700:
            // Settings opened from a game return to 1600, or to 1800 when connected.
            enterSettings(1600);
            break;
        case 1800: {
            // The overlay filters the keys the game sees, while updateWaitTimer and the overlay
            // itself get them all.
            int gameKeys = activeScreen.gameKeys(keys);
            updateWaitTimer(keys);
            // Nothing of the game is drawn while beginSession or restoreState is in progress.
            if (!connecting) {
                // After the host quit, stay until the overlay's closing message is gone, then
                // reset it and go to the main menu.
                if (hostExited) {
                    if (!activeScreen.isActive()) {
                        screenState = 100;
                        activeScreen.reset();
                    }
                } else if (System.currentTimeMillis() - waitStart < 2000L && waitStart != -1L) {
                    // For 2 s after a deal arrived the table is shown without input.
                    handleGame(graphics, 0);
                } else if (!connected) {
                    // Until a deal or state arrives only the empty table with names is drawn.
                    drawConnecting(graphics);
                } else {
                    handleGame(graphics, gameKeys);
                }
            }
            // The overlay paints after the game, so its messages lie on top.
            activeScreen.paint(graphics, keys);
            // Replays at most one held-back network message per frame, after the drawing.
            processNetQueue();
            break;
        }
        case 9000:
            // First frame: the layout table is chosen from the splash image's size, then settings,
            // music and both sessions are set up, and the logo screen follows.
            if (splashImage == null) splashImage = loadImage("/Splash.png");
            applyLayout(splashImage.getWidth(), splashImage.getHeight());
            screenState = 0;
            messageVisible = false;
            messageStartTime = 0L;
            settingsCursor = -1;
            loadSettings();
            startMusic();
            menuScreen = new MultiplayerSession(this);
            onlineScreen = new BluetoothGameSession(this);
            break;
        case 9100:
            handleQuitDialog(graphics, keys);
            break;
        default:
            // Any other screen code shows a not-yet-active message.
            showMessage("Bu menu henüz aktif değil", setup.Layout.screenWidth / 2, 0, setup.Layout.screenWidth - 20, -1, 1000, 17);
            break;
        }

        // Effects draws last, over every screen.
        Effects.paint(graphics);
    }

    /**
     * Shows a confirmation, worded for a Bluetooth game when connected, and moves to state 9100;
     * type 1 leads to the main menu and 2 quits the MIDlet. The message lasts 10,000,000 ms, so it
     * stays until the dialog clears it.
     */
    private void showQuitDialog(int type) {
        String msg;
        if (isConnected()) {
            msg = "Bluetooth olarak oynadığınız oyundan çıkarsanız " + "bu oyuna devam edemezsiniz. Tekrar oynamak için yeniden ";
        } else {
            msg = "Eğer oyundan çıkarsanız, oyuna devam edemezsiniz. Tekrar oynamak için yeniden ";
        }
        msg += "oyun kurmalısınız.\nOyundan çıkmak istiyor musunuz?";
        // Anchor 3 is HCENTER | VCENTER, which centers the box on the screen.
        showMessage(msg, setup.Layout.screenWidth / 2, setup.Layout.screenHeight / 2, -1, -1, 10000000, 3);
        screenState = 9100;
        pendingOption = type;
    }

    /**
     * Draws the paused game, then a bottom bar with Evet on the left soft key and Hayır on the
     * right. Soft key A carries out pendingOption, soft key B returns to the game, other keys do
     * nothing.
     */
    private void handleQuitDialog(Graphics graphics, int keys) {
        // Passing no keys keeps the game from reacting, and handleGame does not step animations
        // while screenState is 9100.
        handleGame(graphics, 0);
        graphics.setFont(normalFont);
        graphics.setColor(0);
        graphics.fillRect(0, setup.Layout.screenHeight - normalFont.getHeight() - 3, setup.Layout.screenWidth, normalFont.getHeight() + 3);
        graphics.setColor(0xFFFFFF);
        graphics.drawLine(0, setup.Layout.screenHeight - normalFont.getHeight() - 3, setup.Layout.screenWidth, setup.Layout.screenHeight - normalFont.getHeight() - 3);
        graphics.setColor(0xFF0000);
        graphics.drawString("Evet", 3, setup.Layout.screenHeight - 1, Graphics.LEFT | Graphics.BOTTOM);
        graphics.drawString("Hayır", setup.Layout.screenWidth - 3, setup.Layout.screenHeight - 1, Graphics.RIGHT | Graphics.BOTTOM);
        if ((keys & GameCanvas.GAME_A_PRESSED) == 0) {
            if ((keys & GameCanvas.GAME_B_PRESSED) != 0) {
                screenState = isConnected() ? 1800 : 1600;
                messageVisible = false;
            }
            return;
        }
        if (pendingOption == 1) {
            // A connected game resets the overlay before leaving.
            if (isConnected()) activeScreen.reset();
            screenState = 100;
        } else if (pendingOption == 2) {
            if (isConnected()) activeScreen.reset();
            midlet.quit();
        }
        messageVisible = false;
    }

    /**
     * Fills the pager with the about text and switches to state 1100, which draws it from the next
     * frame; these pages have one row more than calcRowsPerPage gives.
     */
    private void showAbout(Graphics graphics) {
        screenState = 1100;
        pageIndex = 0;
        // Example with a 13 px normalFont, a 320 px screen and titleStart 20: (320 - 20 - 6 - 5 -
        // 13) / 14 - 1 = 18 rows.
        rowsPerPage = (setup.Layout.screenHeight - setup.Layout.titleStart - normalFont.getHeight() / 2 - 5 - normalFont.getHeight()) / (normalFont.getHeight() + 1) - 1;
        headerText = "Hakkında";
        StringBuffer sb = new StringBuffer();
        sb.append("Okey").append('\n');
        sb.append("NOVA OKEY").append('\n');
        sb.append("version 1.0").append('\n');
        sb.append("All Rights Reserved").append('\n');
        sb.append("NOVA").append('\n');
        sb.append("For more games").append('\n');
        sb.append("nova.example");
        pageLines = wrapText(sb.toString(), setup.Layout.screenWidth);
        graphics.setFont(normalFont);
    }

    /**
     * Rows of normalFont that fit between the title and the soft key bar, keeping two rows spare;
     * each row takes the font height plus 1 px.
     */
    private static int calcRowsPerPage() {
        return (setup.Layout.screenHeight - setup.Layout.titleStart - normalFont.getHeight() / 2 - 5 - normalFont.getHeight()) / (normalFont.getHeight() + 1) - 2;
    }

    /**
     * Loads the key and rules text into the pager and switches to state 1100; wrapText splits it
     * at '\n' and then by screen width.
     */
    private void showHelp(Graphics graphics) {
        screenState = 1100;
        pageIndex = 0;
        rowsPerPage = calcRowsPerPage();
        headerText = "Yardım";
        StringBuffer sb = new StringBuffer();
        sb.append("    TUŞLAR").append('\n');
        sb.append("* - Taş çekme").append('\n');
        sb.append("# - Taş atma").append('\n');
        sb.append("5 - Seçme / yerleştirme").append('\n');
        sb.append("2 - Yukarı hareket ").append('\n');
        sb.append("8 - Aşağı hareket").append('\n');
        sb.append("4 - Sola hareket").append('\n');
        sb.append("6 - Sağa hareket ").append('\n');
        sb.append("0 - Okey Eli aç").append('\n');
        sb.append('\n');
        sb.append("TAŞLAR").append('\n');
        sb.append("OKEY; 1'den 13'e kadar 4 ayrı renkte sıralanmış 2'şer adet taş seti ve 2 adet  sahte okey taşıyla oynanır. ").append('\n');
        sb.append('\n');
        sb.append("SAHTE OKEY").append('\n');
        sb.append("Yere açılan taş ile aynı renkteki bir üst sayılı taş okey taşıdır. Sahte okey taşı, okey taşı değeriyle işlem görür.").append('\n');
        sb.append('\n');
        sb.append("GÖSTERGE").append('\n');
        sb.append("Oyun açılınca, yerde açık olan taşın aynı olan diğeri, el ilk dağıtıldığında gelirse gösterge olur. Gösterge'si olduğunu oyunun başında belirten oyuncu diğer oyunculardan 1 puan düşülmesini sağlar 2 KAT PUAN Elini bitirmeye hazır bir oyuncu, oyunu bitirmeyip dönmeyi tercih edebilir. 15. taş olarak yere Okey taşını atarsa, diğer oyunculardan 2 kat puan düşülür. ").append('\n');
        sb.append('\n');
        sb.append("ELİ BİTİRME").append('\n');
        sb.append("Elindeki 14 taşı ilk olarak gruplayan 0 tuşuna basan oyuncu eli bitirir. 15. taşı yere açılan taşın üstüne koyarak elin bittiğini ilan eder. Oyunu bitirebilmesi için aynı renkten taşları sıralamalı ve/veya ayrı renkten aynı numaralı taşları gruplamış olmalıdır.").append('\n');
        sb.append("Not: 13 numaralı taşın ardından sadece 1 numaralı taş gelebilir.").append('\n');
        sb.append('\n');
        sb.append("OYUNU BİTİTRME").append('\n');
        sb.append("Oyun başında, her oyuncunun 20 puanı vardır. El kaybeden oyunculardan 2 puan düşülür. Gösterge gösteren oyuncu harincindeki oyunculardan 1 puan düşülür. Herhangi bir oyuncu 0 olduğunda oyun biter. En yüksek puanda olan oyuncu oyunu kazanır. ");
        pageLines = wrapText(sb.toString(), setup.Layout.screenWidth);
        graphics.setFont(normalFont);
    }

    /**
     * Builds pager lines from the application properties OYUN-1, OYUN-2 and on, stopping at the
     * first missing number. Each value is split at '/' into a name and a number and becomes five
     * lines plus a blank one, and rowsPerPage is set to 6 so each page shows one entry.
     */
    private void showGameList(Graphics graphics) {
        screenState = 1100;
        pageIndex = 0;
        rowsPerPage = calcRowsPerPage();
        headerText = "";
        graphics.setFont(normalFont);
        String entry = "";
        Vector gameList = new Vector();
        int idx = 1;
        String prop;
        while ((prop = midlet.getAppProperty("OYUN-" + idx)) != null) {
            entry = entry + prop;
            gameList.addElement(prop);
            idx++;
        }
        String carrierNo = midlet.getAppProperty("PUBLISHERNO");
        Vector result = new Vector();
        for (int i = 0; i < gameList.size(); i++) {
            String item = (String) gameList.elementAt(i);
            int sep = item.indexOf("/");
            String gameName = item.substring(0, sep);
            String gameNum = item.substring(sep + 1);
            result.addElement(gameName);
            result.addElement("Kısa mesajla");
            result.addElement(gameNum + " yaz");
            result.addElement(carrierNo + " no'ya gonder");
            result.addElement("oyun cebine gelsin");
            result.addElement("");
        }
        // Drops the blank line after the last entry.
        result.removeElementAt(result.size() - 1);
        gameList.removeAllElements();
        String[] lines = new String[result.size()];
        for (int i = 0; i < result.size(); i++) {
            lines[i] = result.elementAt(i).toString();
        }
        result.removeAllElements();
        System.gc();
        pageLines = lines;
        rowsPerPage = 6;
    }

    /**
     * Pages through pageLines, rowsPerPage lines at a time: right or down goes forward while lines
     * remain, left or up goes back, fire or soft key A returns to the main menu.
     */
    private void drawPagedText(Graphics graphics, int keys) {
        if (keys != 0) {
            if ((keys & GameCanvas.RIGHT_PRESSED) != 0 || (keys & GameCanvas.DOWN_PRESSED) != 0) {
                // Example: 20 lines at 6 per page allow pages 0 to 3, since at page 3 the test 4 *
                // 6 = 24 < 20 fails.
                if ((pageIndex + 1) * rowsPerPage < pageLines.length) {
                    pageIndex++;
                }
                clickCount = 0;
            } else if ((keys & GameCanvas.LEFT_PRESSED) != 0 || (keys & GameCanvas.UP_PRESSED) != 0) {
                if (pageIndex > 0) {
                    pageIndex--;
                }
                clickCount = 0;
            } else if ((keys & GameCanvas.GAME_A_PRESSED) != 0 || (keys & GameCanvas.FIRE_PRESSED) != 0) {
                screenState = 100;
                clickCount = 0;
            } else if ((keys & GameCanvas.GAME_B_PRESSED) != 0) {
                // Two soft key B presses without paging or leaving in between enable Effects.
                clickCount++;
                if (clickCount == 2) {
                    Effects.enable();
                }
            }
        }
        graphics.setColor(0x820006);
        graphics.fillRect(0, 0, setup.Layout.screenWidth, setup.Layout.screenHeight);
        graphics.setColor(0xFFFFFF);
        drawTitle(graphics, headerText);
        graphics.setFont(normalFont);
        for (int i = rowsPerPage * pageIndex; i < rowsPerPage * (pageIndex + 1); i++) {
            int row = i - rowsPerPage * pageIndex;
            if (i < pageLines.length) {
                graphics.drawString(pageLines[i], setup.Layout.screenWidth / 2, setup.Layout.titleStart + titleFont.getHeight() + 2 + row * (graphics.getFont().getHeight() + 1), Graphics.HCENTER | Graphics.TOP);
            }
        }
        graphics.setColor(0);
        graphics.fillRect(0, setup.Layout.screenHeight - setup.Layout.ingameMenuHeight, setup.Layout.screenWidth, setup.Layout.ingameMenuHeight);
        graphics.setColor(0xFFFFFF);
        graphics.drawLine(0, setup.Layout.screenHeight - setup.Layout.ingameMenuHeight, setup.Layout.screenWidth, setup.Layout.screenHeight - setup.Layout.ingameMenuHeight);
        // The right label is page / total, with the total rounded up: 20 lines at 6 per page give
        // 19 / 6 + 1 = 4.
        drawSoftKeys(graphics, "Menü", (pageIndex + 1) + "/" + ((pageLines.length - 1) / rowsPerPage + 1));
    }

    /**
     * Lays out the single pop-up message and starts its timer; drawMessage shows it. The text is
     * wrapped to the screen width minus 10, anchor takes Graphics anchor bits placing the box
     * relative to (anchorX, anchorY), and duration is in milliseconds.
     */
    private static void showMessage(String text, int anchorX, int anchorY, int maxWidth, int minHeight, int duration, int anchor) {
        int boxWidth = setup.Layout.screenWidth - 10;
        int searchPos = -1;
        boolean hasMore = true;
        Vector items = new Vector();
        String widest = "";
        if (boxWidth == -1) {
            while (hasMore) {
                int pos;
                if ((pos = text.indexOf("\n", searchPos + 1)) > -1) {
                    items.addElement(text.substring(searchPos + 1, pos));
                    searchPos = pos;
                } else {
                    items.addElement(text.substring(searchPos + 1, text.length()));
                    hasMore = false;
                }
            }
            messageLines = new String[items.size()];
            for (int i = 0; i < items.size(); i++) {
                messageLines[i] = (String) items.elementAt(i);
                if (messageLines[i].length() > widest.length())
                    widest = messageLines[i];
            }
        } else {
            messageLines = wrapText(text, boxWidth);
            for (int i = 0; i < messageLines.length; i++) {
                if (messageLines[i].length() > widest.length())
                    widest = messageLines[i];
            }
        }
        if (boxWidth == -1) {
            char[] buf = widest.toCharArray();
            boxWidth = messageFont.charsWidth(buf, 0, buf.length) + 14;
        } else {
            char[] buf = widest.toCharArray();
            // The box widens to the longest line plus 14 px when that exceeds the wrap width; the
            // longest line is picked by character count, not pixels.
            if (messageFont.charsWidth(buf, 0, buf.length) + 14 > boxWidth)
                boxWidth = messageFont.charsWidth(buf, 0, buf.length) + 14;
        }
        messageWidth = boxWidth;
        // Each line takes the font height plus 2, plus 4 px in all. With a minimum height one
        // spare line is added and the result is at least minHeight. Example: 2 lines in a 12 px
        // font with no minimum give 2 * 14 + 4 = 32.
        messageHeight = minHeight == -1 ?
            messageLines.length * (messageFont.getHeight() + 2) + 2 + 2 :
            (messageLines.length + 1) * (messageFont.getHeight() + 2) + 2 + 2 > minHeight ?
            (messageLines.length + 1) * (messageFont.getHeight() + 2) + 2 + 2 :
            minHeight;
        // Example: anchor 3 (HCENTER | VCENTER) at (120, 160) for a 200 x 32 box gives x 20 and y
        // 144.
        messageX = ((anchor & Graphics.RIGHT) != 0 ? anchorX - messageWidth - 1 :
            (anchor & Graphics.HCENTER) != 0 ? anchorX - messageWidth / 2 : anchorX);
        messageY = ((anchor & Graphics.BOTTOM) != 0 ? anchorY - messageHeight - 1 :
            (anchor & Graphics.VCENTER) != 0 ? anchorY - messageHeight / 2 : anchorY);
        // Starts the text so the block of lines sits centered in the box.
        messageTextY = messageY + (messageHeight - messageLines.length * (messageFont.getHeight() + 2)) / 2 + 2;
        messageStartTime = System.currentTimeMillis();
        messageDuration = duration;
        messageVisible = true;
    }

    /**
     * Draws the current message box with a white frame and centered lines in messageFont, then
     * restores the caller's font. Once the duration has passed it clears messageVisible but still
     * draws this last frame.
     */
    private static void drawMessage(Graphics graphics) {
        if (!messageVisible) {
            return;
        }
        if (System.currentTimeMillis() - messageStartTime > messageDuration) {
            messageVisible = false;
        }
        Font oldFont = graphics.getFont();
        graphics.setFont(messageFont);
        graphics.setColor(0);
        graphics.fillRect(messageX, messageY, messageWidth, messageHeight);
        graphics.setColor(0xFFFFFF);
        graphics.drawRect(messageX, messageY, messageWidth, messageHeight);
        for (int i = 0; i < messageLines.length; i++) {
            graphics.drawString(messageLines[i], messageX + messageWidth / 2, messageTextY + i * (messageFont.getHeight() + 1), Graphics.HCENTER | Graphics.TOP);
        }
        graphics.setFont(oldFont);
    }

    /**
     * Splits text into lines at '\n', trims them, then fills each line greedily with words while
     * their normalFont width stays within maxWidth. A word wider than maxWidth gets a line of its
     * own, and null gives a single line holding one space.
     */
    private static String[] wrapText(String text, int maxWidth) {
        if (text == null) {
            return new String[]{" "};
        }
        Vector lines = new Vector();
        int prev = -1;
        int pos;
        // First pass: one entry per '\n'-separated piece.
        while ((pos = text.indexOf('\n', prev + 1)) >= 0) {
            lines.addElement(text.substring(prev + 1, pos).trim());
            prev = pos;
        }
        lines.addElement(text.substring(prev + 1, text.length()).trim());
        System.gc();
        Vector result = new Vector();
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            Vector wrapped = new Vector();
            int start = 0;
            int index;
            boolean more = true;
            while (more) {
                // No further space after start: the rest is the final piece of this line.
                if ((index = line.indexOf(" ", start + 1)) <= 0) {
                    wrapped.addElement(line.substring(start, line.length()).trim());
                    more = false;
                } else {
                    // Pieces run from one space to the next, so each keeps its leading space; trim
                    // removes it where a line starts.
                    String word = line.substring(start, index);
                    start = index;
                    if (textWidth(word) > maxWidth) {
                        wrapped.addElement(word.trim());
                    } else {
                        boolean fits;
                        // Adds following words while the joined width stays within maxWidth; the
                        // first that overflows closes the line and starts the next piece.
                        for (fits = true; fits && (index = line.indexOf(" ", start + 1)) > 0;) {
                            if (textWidth(word + line.substring(start, index)) > maxWidth) {
                                fits = false;
                                wrapped.addElement(word.trim());
                            } else {
                                word += line.substring(start, index);
                                start = index;
                            }
                        }
                        if (fits) {
                            String last;
                            // The last word joins the line only when the result is strictly
                            // narrower than maxWidth; otherwise it goes on a line of its own.
                            if (textWidth((word + line.substring(start, line.length())).trim()) < maxWidth) {
                                last = word + line.substring(start, line.length());
                            } else {
                                wrapped.addElement(word.trim());
                                last = line.substring(start, line.length());
                            }
                            wrapped.addElement(last.trim());
                            more = false;
                        }
                    }
                }
            }
            for (index = 0; index < wrapped.size(); index++) {
                result.addElement(wrapped.elementAt(index));
            }
        }
        if (result.size() == 0) {
            return new String[]{" "};
        }
        String[] output = new String[result.size()];
        for (int i = 0; i < output.length; i++) {
            output[i] = (String) result.elementAt(i);
        }
        return output;
    }

    /**
     * Width of s in normalFont, the font wrapped lines are measured with.
     */
    private static int textWidth(String s) {
        char[] buf = s.toCharArray();
        return normalFont.charsWidth(buf, 0, buf.length);
    }

    /**
     * Returns the keys held now plus any pressed since the last frame, and empties the pending
     * set.
     */
    private static final int takeKeyMask() {
        int k = keyMask | keyMaskPending;
        keyMaskPending = 0;
        return k;
    }

    /**
     * Forgets all key state; paint calls it every frame right after takeKeyMask.
     */
    private static void clearKeyMask() {
        keyMaskPending = keyMask = 0;
    }

    /**
     * Maps a key code to one bit of the key mask: the two soft keys to GAME_A_PRESSED and
     * GAME_B_PRESSED, '#', '*' and '0' to their own high bits, '1', '3', '7' and '9' to nothing,
     * and any other key to the bit of its game action, such as 1 << UP for UP.
     */
    private final int keyToMask(int keyCode) {
        int mask;
        // With smallScreen the soft keys are key codes 21 and 22 of either sign; otherwise their
        // codes come from the layout values.
        if (smallScreen) {
            if (Math.abs(keyCode) == 21) mask = GameCanvas.GAME_A_PRESSED;
            else if (Math.abs(keyCode) == 22) mask = GameCanvas.GAME_B_PRESSED;
            else {
                switch (keyCode) {
                case KEY_POUND:
                    mask = 0x8000;
                    break;
                case KEY_STAR:
                    mask = 0x4000;
                    break;
                case KEY_NUM0:
                    mask = 0x2000;
                    break;
                case KEY_NUM1:
                case KEY_NUM3:
                case KEY_NUM7:
                case KEY_NUM9:
                    // These digits set no bit; '3' and '9' have their own handling in keyPressed.
                    mask = 0;
                    break;
                default: mask = 1 << getGameAction(keyCode); break;
                }
            }
        } else {
            if (keyCode == setup.Layout.gameAKeycode) mask = GameCanvas.GAME_A_PRESSED;
            else if (keyCode == setup.Layout.gameBKeycode) mask = GameCanvas.GAME_B_PRESSED;
            else {
                switch (keyCode) {
                case KEY_POUND:
                    mask = 0x8000;
                    break;
                case KEY_STAR:
                    mask = 0x4000;
                    break;
                case KEY_NUM0:
                    mask = 0x2000;
                    break;
                case KEY_NUM1:
                case KEY_NUM3:
                case KEY_NUM7:
                case KEY_NUM9:
                    mask = 0;
                    break;
                default: mask = 1 << getGameAction(keyCode); break;
                }
            }
        }

        return mask;
    }

    /**
     * Adds the key's bit to the held and pending masks and passes the mask to Effects; '3' also
     * toggles Effects and '9' calls DeviceSearcher.dumpState.
     */
    public final void keyPressed(int keyCode) {
        // Any key counts as input for the main menu's 5 s idle timeout.
        lastInputTime = System.currentTimeMillis();
        keyMask |= keyToMask(keyCode);
        keyMaskPending = keyMask;
        Effects.keyPressed(keyMask);
        if (keyCode == KEY_NUM3) {
            Effects.toggle();
        } else if (keyCode == KEY_NUM9) {
            DeviceSearcher.dumpState();
        }
    }

    /**
     * Clears the key's bit from the held mask, leaving pending presses for the next frame, and
     * tells Effects which game action was released.
     */
    public final void keyReleased(int keyCode) {
        keyMask &= ~keyToMask(keyCode);
        Effects.keyReleased(1 << getGameAction(keyCode));
    }

    /**
     * Builds a menu from screenState: group 1 gives the main menu and state 300, group 14 the
     * in-game menu and state 1300. The box is as wide as the widest item plus the two selection
     * stars, at least three quarters of the screen, four rows high and centered.
     */
    private void initMenu() {
        int groupId = screenState / 100;
        if (groupId == 1) {
            pageIndex = 0;
            if (splashImage == null) splashImage = loadImage("/Splash.png");
            menuItems = mainMenuItems;
            screenState = 300;
            messageVisible = false;
        } else if (groupId == 14) {
            pageIndex = 0;
            menuItems = gameMenuItems;
            screenState = 1300;
        }

        menuWidth = tinyFont.stringWidth(menuItems[0]);
        for (int i = 1; i < menuItems.length; i++) {
            int width;
            if ((width = tinyFont.stringWidth(menuItems[i])) > menuWidth) {
                menuWidth = width;
            }
        }
        // Room for the '*' marks drawn on both sides of the highlighted row.
        menuWidth += 6 + tinyFont.stringWidth("*  *");
        // Example: on a 240 px screen the box is at least 180 px wide.
        if (menuWidth < (setup.Layout.screenWidth * 3) / 4) menuWidth = (setup.Layout.screenWidth * 3) / 4;
        // Four rows show at a time; longer menus scroll.
        menuRows = 4;
        menuHeight = (tinyFont.getHeight() + 1) * menuRows + 4;
        menuY = setup.Layout.screenHeight / 2 - menuHeight / 2;
        menuX = setup.Layout.screenWidth / 2 - menuWidth / 2;
        pageIndex = 0;
        menuScroll = 0;
        lastInputTime = System.currentTimeMillis();
    }

    /**
     * Runs the main menu (menuId 300) or the in-game menu (1300): up and down move the highlight
     * with wrap-around, fire or soft key A picks the item, and the box is drawn over the splash or
     * the paused game.
     */
    private void handleMenu(Graphics graphics, int keys, int menuId) {
        int oldIndex = pageIndex;
        if ((keys & GameCanvas.DOWN_PRESSED) != 0) {
            pageIndex = (pageIndex + 1) % menuItems.length;
        } else if ((keys & GameCanvas.UP_PRESSED) != 0) {
            pageIndex = (pageIndex + menuItems.length - 1) % menuItems.length;
        } else if (keys != 0) {
            if (menuId == 300) {
                if ((keys & GameCanvas.GAME_A_PRESSED) != 0 || (keys & GameCanvas.FIRE_PRESSED) != 0) {
                    switch (pageIndex) {
                    case 0:
                        screenState = 1500;
                        return;
                    case 1:
                        // Bluetooth play first sets up a local game for its images and arrays,
                        // then starts the online session and waits in state 1800; pendingAction -1
                        // keeps updateWaitTimer idle.
                        startGame();
                        pendingAction = -1;
                        onlineScreen.start();
                        activeScreen = onlineScreen;
                        screenState = 1800;
                        return;
                    case 2:
                        screenState = 700;
                        return;
                    case 3:
                        screenState = 900;
                        return;
                    case 4:
                        screenState = 1000;
                        return;
                    case 5:
                        midlet.quit();
                        return;
                    }
                }
            } else if (menuId == 1300) {
                if ((keys & GameCanvas.GAME_A_PRESSED) != 0 || (keys & GameCanvas.FIRE_PRESSED) != 0) {
                    switch (pageIndex) {
                    case 0:
                        screenState = isConnected()?1800:1600;
                        return;
                    case 1:
                        showQuitDialog(1);
                        return;
                    case 2:
                        screenState = 1700;
                        return;
                    case 3:
                        showQuitDialog(2);
                        return;
                    }
                } else if ((keys & GameCanvas.GAME_B_PRESSED) != 0 && pageIndex == 2 && okeyTaken == 0) {
                    // Soft key B on the third item, once per deal: the first okey tile still in
                    // the closed pile is swapped with the tile in the player's last rack cell,
                    // index 23, when that cell holds one.
                    okeyTaken++;
                    int i = deckIndex;
                    while (i < deck.length) {
                        if (deck[i] == okeyTile()) {
                            if (racks[0][23] != -1) {
                                int held = racks[0][23];
                                racks[0][23] = okeyTile();
                                deck[i] = held;
                                showMessage("Okey Çaldın :)", setup.Layout.screenWidth / 2, setup.Layout.screenHeight / 2, -1, -1, 500, 3);
                            }
                            break;
                        }
                        i++;
                    }
                }
            }
        }
        if (oldIndex == menuItems.length - 1 && pageIndex == 0) {
            // Moved from the last item to the first: scroll back to the top.
            menuScroll = 0;
            pageIndex = 0;
        } else if (oldIndex == 0 && pageIndex == menuItems.length - 1) {
            // Moved from the first item to the last: show the last four items.
            pageIndex = menuItems.length - 1;
            if (menuItems.length >= 4) menuScroll = menuItems.length - 4;
            else menuScroll = 0;
        } else if (oldIndex > pageIndex) {
            // Moved above the visible window: scroll up one row.
            if (pageIndex - menuScroll < 0) menuScroll--;
        } else if (pageIndex - menuScroll == menuRows) {
            // Moved past the fourth visible row: scroll down one row.
            menuScroll++;
        }
        int i;
        if (menuId == 300) {
            graphics.drawImage(splashImage, setup.Layout.screenWidth / 2, setup.Layout.screenHeight, Graphics.HCENTER | Graphics.BOTTOM);
        } else {
            // The paused game is drawn without keys under the in-game menu, and refreshing
            // lastInputTime keeps that menu shown.
            lastInputTime = System.currentTimeMillis();
            handleGame(graphics, 0);
        }
        // The main menu box hides after 5 s without a key press, leaving only the splash.
        if (System.currentTimeMillis() - lastInputTime < 5000L) {
            graphics.setClip(menuX, menuY, menuWidth, menuHeight);
            // The translucent image is drawn centered but clipped to the menu box, so only the box
            // is shaded.
            graphics.drawImage(getTransparentImage(), setup.Layout.screenWidth / 2, setup.Layout.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
            graphics.setColor(0xFFFFFF);
            graphics.drawRect(menuX, menuY, menuWidth - 1, menuHeight - 1);
            graphics.setFont(tinyFont);
            for (i = 0; i < menuRows; i++) {
                if (i + menuScroll < menuItems.length) {
                    if (i + menuScroll == pageIndex) {
                        graphics.setColor(0xFFFF00);
                        graphics.drawString("*", menuX + 2, menuY + i * (tinyFont.getHeight() + 1), Graphics.LEFT | Graphics.TOP);
                        graphics.drawString("*", menuX - 2 + menuWidth, menuY + i * (tinyFont.getHeight() + 1), Graphics.RIGHT | Graphics.TOP);
                    }
                    graphics.drawString(menuItems[i + menuScroll], setup.Layout.screenWidth / 2, menuY + i * (tinyFont.getHeight() + 1), Graphics.HCENTER | Graphics.TOP);
                    if (i + menuScroll == pageIndex) {
                        graphics.setColor(0xFFFFFF);
                    }
                }
            }
        }
    }

    /**
     * Opens settings with the screen to return to (100 or 1600), frees the splash image,
     * highlights the first row and measures the widest label for the value column.
     */
    private void enterSettings(int returnScreen) {
        returnState = returnScreen;
        clearSplash();
        screenState = 800;
        settingsCursor = 0;
        settingLabelWidth = 0;
        for (int i = 0; i < settingLabels.length; i++) {
            char[] buf = settingLabels[i].toCharArray();
            if (normalFont.charsWidth(buf, 0, buf.length) > settingLabelWidth) {
                settingLabelWidth = normalFont.charsWidth(buf, 0, buf.length);
            }
        }
    }

    /**
     * Draws title centered on the layout's title line in titleFont and restores the previous font;
     * null draws nothing.
     */
    private static void drawTitle(Graphics graphics, String title) {
        if (title == null) return;
        graphics.setColor(0xFFFFFF);
        Font oldFont = graphics.getFont();
        graphics.setFont(titleFont);
        graphics.drawString(title, setup.Layout.screenWidth / 2, setup.Layout.titleStart, Graphics.HCENTER | Graphics.TOP);
        graphics.setFont(oldFont);
    }

    /**
     * Draws the left and right soft key labels in the bottom corners in normalFont; a null label
     * is skipped.
     */
    private static void drawSoftKeys(Graphics graphics, String left, String right) {
        graphics.setColor(0xFFFFFF);
        graphics.setFont(normalFont);
        if (left != null) {
            graphics.drawString(left, setup.Layout.menuStartX, setup.Layout.screenHeight - setup.Layout.fontHeightGap, Graphics.LEFT | Graphics.BOTTOM);
        }
        if (right != null) {
            graphics.drawString(right, setup.Layout.screenWidth - setup.Layout.menuStartX, setup.Layout.screenHeight - setup.Layout.fontHeightGap, Graphics.RIGHT | Graphics.BOTTOM);
        }
    }

    /**
     * Stores value as one UTF string in record 1 of the store named prefix + recordName, creating
     * the store and record on first use and overwriting record 1 after that. IO and store errors
     * are ignored.
     */
    private static void saveRecord(String recordName, String value) {
        String store = storeKeyPrefix + recordName;
        RecordStore rs = null;
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        try {
            rs = RecordStore.openRecordStore(store, true);
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            dos.writeUTF(value);
            byte[] data = baos.toByteArray();
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
        } catch (IOException e) {
        } catch (RecordStoreException e) {
        } finally {
            if (dos != null) try { dos.close(); } catch (IOException e) {}
            if (baos != null) try { baos.close(); } catch (IOException e) {}
            if (rs != null) try { rs.closeRecordStore(); } catch (RecordStoreException e) {}
        }
    }

    /**
     * Reads the UTF string from record 1, or returns "" when the store does not exist or cannot be
     * read; the store is never created here.
     */
    private static String loadRecord(String recordName) {
        String storeKey = storeKeyPrefix + recordName;
        String value = "";
        RecordStore rs = null;
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;
        try {
            rs = RecordStore.openRecordStore(storeKey, false);
            byte[] data = rs.getRecord(1);
            bais = new ByteArrayInputStream(data);
            dis = new DataInputStream(bais);
            value = dis.readUTF();
        } catch (IOException e) {
        } catch (RecordStoreException e) {
        } finally {
            if (dis != null) try { dis.close(); } catch (IOException e) {}
            if (bais != null) try { bais.close(); } catch (IOException e) {}
            if (rs != null) try { rs.closeRecordStore(); } catch (RecordStoreException e) {}
        }
        return value;
    }

    /**
     * Uppercases with Turkish letters: 'i' becomes dotted 'İ' and 'ı' plain 'I' before
     * toUpperCase, and ş, ğ, ç and ö are mapped explicitly. Example: "Bitiş" becomes "BİTİŞ".
     */
    private static String toTurkishUpper(String s) {
        s = s.replace('i', 'İ');
        s = s.replace('ı', 'I');
        s = s.replace('ş', 'Ş');
        s = s.replace('ğ', 'Ğ');
        s = s.replace('ç', 'Ç');
        s = s.replace('ö', 'Ö');
        return s.toUpperCase();
    }

    /**
     * Draws and edits the six settings. Up and down move the highlight, right sets value 1 (or 40
     * points) and left value 2 (or 20), fire or soft key A saves and returns, soft key B restores
     * the stored values and returns. Music starts or stops at once.
     */
    private void showSettings(Graphics graphics, int keys) {
        int baseY;
        if (isConnected()) activeScreen.paint(graphics, 0);
        graphics.setColor(0x820006);
        graphics.fillRect(0, 0, setup.Layout.screenWidth, setup.Layout.screenHeight);
        drawTitle(graphics, toTurkishUpper("Ayarlar"));
        baseY = setup.Layout.titleStart + titleFont.getHeight() + setup.Layout.textGap;
        graphics.setFont(normalFont);
        if ((keys & GameCanvas.UP_PRESSED) != 0) {
            settingsCursor = settingsCursor == 0 ? settingsCursor : settingsCursor - 1;
        } else if ((keys & GameCanvas.DOWN_PRESSED) != 0) {
            settingsCursor = settingsCursor == settingLabels.length - 1 ? settingsCursor : settingsCursor + 1;
        } else if ((keys & GameCanvas.RIGHT_PRESSED) != 0) {
            switch (settingsCursor) {
            case 0:
                // Difficulty, game type and end score cannot change while returning to a running
                // game.
                if (returnState != 1600) {
                    difficultySetting = 1;
                }
                break;
            case 1:
                if (returnState != 1600) {
                    colorSetting = 1;
                }
                break;
            case 2:
                if (returnState != 1600) {
                    startScore = 40;
                }
                break;
            case 3:
                speedSetting = 1;
                break;
            case 4:
                musicSetting = 1;
                try {
                    // a tune that is already playing is not restarted
                    if (musicPlayer.getState() != Player.STARTED) {
                        musicPlayer.setLoopCount(-1);
                        musicPlayer.start();
                    }
                    break;
                } catch (Exception e) {
                    break;
                }
            case 5:
                vibrateSetting = 1;
                break;
            }

        } else if ((keys & GameCanvas.LEFT_PRESSED) != 0) {
            switch (settingsCursor) {
            case 0:
                if (returnState != 1600) {
                    difficultySetting = 2;
                }
                break;
            case 1:
                if (returnState != 1600) {
                    colorSetting = 2;
                }
                break;
            case 2:
                if (returnState != 1600) {
                    startScore = 20;
                }
                break;
            case 3:
                speedSetting = 2;
                break;
            case 4:
                musicSetting = 2;
                try {
                    if (musicPlayer.getState() == Player.STARTED) {
                        musicPlayer.stop();
                    }
                    break;
                } catch (Exception e) {
                    break;
                }
            case 5:
                vibrateSetting = 2;
                break;
            }

        } else if ((keys & GameCanvas.FIRE_PRESSED) != 0 || (keys & GameCanvas.GAME_A_PRESSED) != 0) {
            // Saved before leaving, so the loadSettings in startGame sees them; a returnState
            // other than 100 or 1600 stays on this screen.
            saveSettings();
            if (returnState == 100) {
                screenState = 100;
            } else if (returnState == 1600) {
                screenState = isConnected() ? 1800 : 1600;
            } else {
                return;
            }
            return;
        } else {
            if ((keys & GameCanvas.GAME_B_PRESSED) != 0) {
                // a game's locked settings, which a guest has from the host, stay as they are
                int color = colorSetting;
                int score = startScore;
                // Reloads the stored values over the edits; the music player is then put back in
                // the matching state.
                loadSettings();
                if (returnState == 1600) {
                    colorSetting = color;
                    startScore = score;
                }
                if (musicSetting == 1) {
                    try {
                        if (musicPlayer.getState() != Player.STARTED) {
                            musicPlayer.setLoopCount(-1);
                            musicPlayer.start();
                        }
                    } catch (Exception e) {
                    }
                } else {
                    try {
                        if (musicPlayer.getState() == Player.STARTED) {
                            musicPlayer.stop();
                        }
                    } catch (Exception e) {
                    }
                }
                if (returnState == 100) {
                    screenState = 100;
                } else if (returnState == 1600) {
                    screenState = isConnected() ? 1800 : 1600;
                } else {
                    return;
                }
                return;
            }
        }
        String val = "";
        for (int row = 0; row < settingLabels.length; row++) {
            switch (row) {
            case 0:
                val = difficultySetting == 2 ? "Kolay" : "Zor";
                break;
            case 1:
                val = colorSetting == 2 ? "Renksiz" : "Renkli";
                break;
            case 2:
                val = startScore == 20 ? "20" : "40";
                break;
            case 3:
                val = speedSetting == 1 ? "Hızlı" : "Yavaş";
                break;
            case 4:
                val = musicSetting == 2 ? "Kapalı" : "Açık";
                break;
            case 5:
                val = vibrateSetting == 2 ? "Kapalı" : "Açık";
                break;
            }

            // Columns from left: '*' marker, labels, '<', the value, and '>' at settingValueX.
            int labelX = setup.Layout.menuStartX + graphics.getFont().charWidth('*') + 3;
            int arrowX = settingLabelWidth + labelX + 5;
            int valueX = arrowX + graphics.getFont().charWidth('<') + graphics.getFont().charWidth(' ');
            // Computed once, since it depends only on the widths of the possible value texts, not
            // on the current values.
            if (settingValueX == -1) {
                settingValueX = graphics.getFont().stringWidth("Kolay");
                if (graphics.getFont().stringWidth("Zor") > settingValueX) settingValueX = graphics.getFont().stringWidth("Zor");
                if (graphics.getFont().stringWidth("Hızlı") > settingValueX) settingValueX = graphics.getFont().stringWidth("Hızlı");
                if (graphics.getFont().stringWidth("Yavaş") > settingValueX) settingValueX = graphics.getFont().stringWidth("Yavaş");
                if (graphics.getFont().stringWidth("Kapalı") > settingValueX) settingValueX = graphics.getFont().stringWidth("Kapalı");
                if (graphics.getFont().stringWidth("Açık") > settingValueX) settingValueX = graphics.getFont().stringWidth("Açık");
                if (graphics.getFont().stringWidth("20") > settingValueX) settingValueX = graphics.getFont().stringWidth("20");
                if (graphics.getFont().stringWidth("40") > settingValueX) settingValueX = graphics.getFont().stringWidth("40");
                if (graphics.getFont().stringWidth("Renkli") > settingValueX) settingValueX = graphics.getFont().stringWidth("Renkli");
                if (graphics.getFont().stringWidth("Renksiz") > settingValueX) settingValueX = graphics.getFont().stringWidth("Renksiz");
                settingValueX += valueX + 2;
            }
            if (row == settingsCursor) {
                graphics.setColor(0xFFFF00);
                graphics.drawString("*", setup.Layout.menuStartX, baseY, Graphics.LEFT | Graphics.TOP);
                if (returnState == 1600 && settingsCursor < 3) {
                    // these settings are locked during a running game
                    graphics.setColor(0x999900);
                } else {
                    graphics.drawString("<", arrowX, baseY, Graphics.LEFT | Graphics.TOP);
                    graphics.drawString(">", settingValueX, baseY, Graphics.LEFT | Graphics.TOP);
                }
                graphics.drawString(val, valueX, baseY, Graphics.LEFT | Graphics.TOP);
                graphics.setColor(0xFFFF00);
            } else {
                graphics.setColor(0xFFFFFF);
                graphics.drawString(val, valueX, baseY, Graphics.LEFT | Graphics.TOP);
            }
            graphics.drawString(settingLabels[row], labelX, baseY, Graphics.LEFT | Graphics.TOP);
            baseY += graphics.getFont().getHeight() + setup.Layout.textGap;
        }

        graphics.setColor(0);
        graphics.fillRect(0, setup.Layout.screenHeight - setup.Layout.ingameMenuHeight, setup.Layout.screenWidth, setup.Layout.ingameMenuHeight);
        graphics.setColor(0xFFFFFF);
        graphics.drawLine(0, setup.Layout.screenHeight - setup.Layout.ingameMenuHeight, setup.Layout.screenWidth, setup.Layout.screenHeight - setup.Layout.ingameMenuHeight);
        drawSoftKeys(graphics, "Tamam", "İptal");
    }

    /**
     * Encodes the six settings as letters in row order and stores them. Example: difficulty 1,
     * colorSetting 1, 40 points, speed 1, music 1 and vibration 2 give "zrkhak".
     */
    private void saveSettings() {
        String data = "";
        data += difficultySetting == 1 ? "z" : "k";
        data += colorSetting == 2 ? "z" : "r";
        data += startScore == 40 ? "k" : "y";
        data += speedSetting == 2 ? "y" : "h";
        data += musicSetting == 1 ? "a" : "k";
        data += vibrateSetting == 1 ? "a" : "k";
        saveRecord("okeyayarlar", data);
    }

    /**
     * Reads the six-letter string back; a missing or wrong-length record is first replaced by the
     * current fields. On first launch all fields are 0, which stores "kryhkk" and loads difficulty
     * 2, colorSetting 1, 20 points, speed 1, music 2 and vibration 2.
     */
    private void loadSettings() {
        String data = loadRecord("okeyayarlar");
        if (data == null || data.length() != 6) {
            saveSettings();
        }
        data = loadRecord("okeyayarlar");
        difficultySetting = data.charAt(0) == 'z' ? 1 : 2;
        colorSetting = data.charAt(1) == 'z' ? 2 : 1;
        startScore = data.charAt(2) == 'k' ? 40 : 20;
        speedSetting = data.charAt(3) == 'y' ? 2 : 1;
        musicSetting = data.charAt(4) == 'a' ? 1 : 2;
        vibrateSetting = data.charAt(5) == 'a' ? 1 : 2;
    }

    /**
     * Starts a local game: reloads settings, loads the table, tile and arrow images once, fills
     * every score with startScore and deals round 0 through resetRound, in which the player
     * starts. restoreState also calls it to get images and arrays before overwriting them.
     */
    private void startGame() {
        loadSettings();
        if (tableImage == null) {
            tableImage = loadImage("/tahta.png");
            // Centers the table image; when it is wider than the screen the negative offset is
            // turned positive. Example: a 250 px image on a 240 px screen gives (240 - 250) / 2 =
            // -5, which becomes 5.
            boardX = (short) ((setup.Layout.screenWidth - tableImage.getWidth()) / 2);
            if (tableImage.getWidth() > setup.Layout.screenWidth) boardX *= -1;
            // The table sits 3 px above the bottom edge.
            boardY = (short) (setup.Layout.screenHeight - tableImage.getHeight() - 3);
        }
        if (stonesImage == null) stonesImage = loadImage("/stones.png");
        if (arrowImage == null) arrowImage = loadImage("/arrow.png");
        playerNames = new String[4];
        scores = new int[4];
        scores[0] = startScore;
        scores[1] = startScore;
        scores[2] = startScore;
        scores[3] = startScore;
        playerNames[0] = "Ben";
        playerNames[1] = "Ali";
        playerNames[2] = "Oya";
        playerNames[3] = "Haydar";
        round = 0;
        resetRound();
        screenState = 1600;
        selectedSlot = -1;
        cursor = 0;
    }

    /**
     * Starts the next local deal, or ends the game when two or more seats have 0 or fewer points.
     * A deal fills every rack cell and discard slot with -1, shuffles the 106 tiles, turns up an
     * indicator, gives 14 tiles to each seat and a fifteenth to seat round % 4, which starts.
     */
    private void resetRound() {
        busy = false;
        int eliminated = 0;
        for (int i = 0; i < scores.length; i++) {
            if (scores[i] <= 0) {
                eliminated++;
            }
        }
        // Game over: a result message and a 3 s motionless move whose done code 26 returns to the
        // main menu.
        if (eliminated >= 2) {
            String victoryMsg;
            if (scores[0] > 0) {
                vibrateOnCode(6);
                victoryMsg = "Tebrikler\nOyunu Kazandınız!";
            } else {
                vibrateOnCode(7);
                victoryMsg = "Oyunu Kaybettiniz!";
            }
            showMessage(victoryMsg, 2, setup.Layout.screenHeight / 2, setup.Layout.screenWidth - 4, normalFont.getHeight() * 2, 3000, 6);
            // Skipped when code 26 is already the pending done code, so a second call does not
            // restart the 3 s wait.
            if (animDoneCode != 26) {
                startMoveAnimation(-2, setup.Layout.centerClosedX, setup.Layout.centerClosedY, setup.Layout.centerClosedX, setup.Layout.centerClosedY, 2, 26, 3000);
            }
            // phase 3 blocks the player's moves and round -1 marks the game as finished.
            phase = 3;
            round = -1;
            turnTimer = -1L;
            return;
        }
        racks = new int[4][24];
        for (int i = 0; i < racks.length; i++) {
            for (int j = 0; j < racks[i].length; j++) {
                racks[i][j] = -1;
            }
        }
        discardSlots = new int[4][2];
        for (int i = 0; i < discardSlots.length; i++) {
            for (int j = 0; j < discardSlots[i].length; j++) {
                discardSlots[i][j] = -1;
            }
        }
        indicatorTile = -1;
        deck = new int[106];
        deckIndex = 0;
        deckEmpty = false;
        Vector deckPool = new Vector();
        for (int i = 0; i < 106; i++) {
            deckPool.addElement(new Integer(i));
        }
        // Shuffles by picking a random remaining pool entry for each deck position.
        for (int i = 0; i < deck.length; i++) {
            int slot = Math.abs(random.nextInt()) % deckPool.size();
            deck[i] = ((Integer) deckPool.elementAt(slot)).intValue();
            deckPool.removeElementAt(slot);
        }
        // Values 0 to 105 fold to 0 to 52, so each tile, the false joker 52 included, appears
        // twice.
        for (int i = 0; i < deck.length; i++) {
            deck[i] %= 53;
        }
        // the indicator may not be a false joker
        if (deck[deckIndex] == 52) {
            int temp;
            // Example: a deck starting 52, 52, 17 becomes 17, 52, 52.
            if (deck[deckIndex + 1] == 52) {
                temp = deck[deckIndex];
                deck[deckIndex] = deck[deckIndex + 2];
                deck[deckIndex + 2] = temp;
            } else {
                temp = deck[deckIndex];
                deck[deckIndex] = deck[deckIndex + 1];
                deck[deckIndex + 1] = temp;
            }
        }
        // The indicator is the first deck tile; the next entry is skipped, so dealing starts at
        // deck index 2.
        indicatorTile = drawNextTile();
        deckIndex++;
        // Seats are filled from round % 4 onward, 14 tiles each, into cells 0 to 13.
        for (int p = 0; p < 4; p++) {
            for (int t = 0; t < 14; t++) {
                int tile = drawNextTile();
                racks[(round + p) % 4][t] = tile;
            }
        }
        selectedSlot = -1;
        animating = false;
        arrowSteps = 0;
        drawnCount = 0;
        turnTimer = -1L;
        lastAction = -1;
        // Seat round % 4 takes the fifteenth tile. When that is the player, phase 2 lets them
        // discard; otherwise runAction starts that computer seat's decision at once.
        if (round % 4 == 0) {
            phase = 2;
            racks[0][14] = drawNextTile();
        } else if (round % 4 == 1) {
            phase = 3;
            racks[1][14] = drawNextTile();
            runAction(4);
        } else if (round % 4 == 2) {
            phase = 3;
            racks[2][14] = drawNextTile();
            runAction(8);
        } else if (round % 4 == 3) {
            phase = 3;
            racks[3][14] = drawNextTile();
            runAction(12);
            showMessage((round + 1) + ". El Başladı", setup.Layout.screenWidth / 2, setup.Layout.screenHeight / 2, -1, -1, 1000, 3);
        }
        okeyTaken = 0;
    }

    /**
     * Handles the player's keys and draws the table. Soft key A opens the in-game menu, fire
     * selects or swaps rack cells, the arrows move the cursor, '0' draws from the closed pile in
     * phase 1 or finishes (or shows the indicator) in phase 2, '*' takes seat 3's throw in phase 1
     * and '#' discards the selected tile in phase 2. Moves are carried out by animations whose
     * done actions update the racks.
     */
    private void handleGame(Graphics graphics, int keys) {
        // In a finished Bluetooth game soft key A answers the new-game question further down
        // instead.
        if ((keys & GameCanvas.GAME_A_PRESSED) != 0) {
            if (!isConnected() || !gameOver) {
                screenState = 1400;
            }
        } else if ((keys & GameCanvas.FIRE_PRESSED) != 0) {
            // Fire on an empty cell with nothing selected does nothing; with a selection it swaps,
            // which moves a tile into an empty cell.
            if (selectedSlot == -1) {
                if (racks[0][cursor] != -1) {
                    selectedSlot = cursor;
                }
            } else {
                int temp = racks[0][cursor];
                racks[0][cursor] = racks[0][selectedSlot];
                racks[0][selectedSlot] = temp;
                selectedSlot = -1;
            }
        } else if ((keys & GameCanvas.UP_PRESSED) != 0) {
            // Up and down jump one row of columns cells; left and right wrap across both rows.
            // Example with 10 columns: right from 9 goes to 10, left from 0 to 19.
            if (cursor >= columns) {
                cursor -= columns;
            }
        } else if ((keys & GameCanvas.DOWN_PRESSED) != 0) {
            if (cursor < columns) {
                cursor += columns;
            }
        } else if ((keys & GameCanvas.RIGHT_PRESSED) != 0) {
            cursor = (cursor + 1) % (columns * 2);
        } else if ((keys & GameCanvas.LEFT_PRESSED) != 0) {
            cursor = (cursor + columns * 2 - 1) % (columns * 2);
        } else if ((keys & 0x2000) != 0) {
            // '0' while the player must draw: takes the closed pile's top tile.
            if (phase == 1 && !animating) {
                phase = 2;
                int drawn = drawNextTile();
                int tx = cursor % columns * setup.Layout.tileWidth + boardX + setup.Layout.rackXGap;
                int ty = (cursor >= columns ? setup.Layout.row2Gap : setup.Layout.row1Gap) + boardY;
                // When the cursor cell is taken the target becomes the last empty cell, since the
                // loop keeps the highest free index.
                if (racks[0][cursor] != -1) {
                    for (int i = 0; i < racks[0].length; i++) {
                        if (racks[0][i] == -1) {
                            tx = i % columns * setup.Layout.tileWidth + boardX + setup.Layout.rackXGap;
                            ty = (i >= columns ? setup.Layout.row2Gap : setup.Layout.row1Gap) + boardY;
                        }
                    }
                }
                // Done code 15 puts the tile into the cell under the move's target.
                startMoveAnimation(drawn, setup.Layout.centerClosedX, setup.Layout.centerClosedY, tx, ty, 2, 15, 200);
                // Tells the other devices that the player drew from the closed pile.
                sendTurnMessage((byte) 5);
                selectedSlot = -1;
            } else if (phase == 2 && !animating) {
                if (selectedSlot != -1) {
                    // While drawnCount is below 4, '0' only shows the indicator: the selected tile
                    // must equal it, and code 8 reports the showing to the other devices.
                    if (drawnCount < 4) {
                        if (indicatorTile == racks[0][selectedSlot]) {
                            runAction(27);
                            sendTurnMessage((byte) 8);
                        } else {
                            showMessage("Seçtiğiniz Taş Gösterge Değil", setup.Layout.screenWidth / 2, setup.Layout.screenHeight / 2, -1, -1, 1000, 3);
                        }
                    } else if (checkMelds(0, selectedSlot)) {
                        // The rest of the rack forms a winning hand: the selected tile goes onto
                        // the closed pile and done code 19 books the win.
                        phase = 3;
                        int tile = racks[0][selectedSlot];
                        int sx = selectedSlot % columns * setup.Layout.tileWidth + boardX + setup.Layout.rackXGap;
                        int sy = (selectedSlot >= columns ? setup.Layout.row2Gap : setup.Layout.row1Gap) + boardY;
                        racks[0][selectedSlot] = -1;
                        startMoveAnimation(tile, sx, sy, setup.Layout.centerClosedX, setup.Layout.centerClosedY, 2, 19, 100);
                        // Ends the after-deal pause; turnStart lets the next deal message be
                        // accepted one second later.
                        waitStart = -1L;
                        actionWaiting = false;
                        turnStart = System.currentTimeMillis();
                    } else {
                        showMessage("Eliniz Bitmemiş!", setup.Layout.screenWidth / 2, setup.Layout.screenHeight / 2, -1, -1, 1000, 3);
                    }
                } else {
                    showMessage("Önce Taş Seçin!", setup.Layout.screenWidth / 2, setup.Layout.screenHeight / 2, -1, -1, 1000, 3);
                }
            }
        } else if ((keys & 0x4000) != 0) {
            // '*' in the draw phase takes the top of discard slot 3, which seat 3 threw.
            if (phase == 1 && !animating) {
                phase = 2;
                int prevTile = popDiscard(3);
                int atx = cursor % columns * setup.Layout.tileWidth + boardX + setup.Layout.rackXGap;
                int aty = (cursor >= columns ? setup.Layout.row2Gap : setup.Layout.row1Gap) + boardY;
                if (racks[0][cursor] != -1) {
                    for (int i = 0; i < racks[0].length; i++) {
                        if (racks[0][i] == -1) {
                            atx = i % columns * setup.Layout.tileWidth + boardX + setup.Layout.rackXGap;
                            aty = (i >= columns ? setup.Layout.row2Gap : setup.Layout.row1Gap) + boardY;
                        }
                    }
                }
                startMoveAnimation(prevTile, setup.Layout.discard3X, setup.Layout.discard3Y, atx, aty, 2, 15, 200);
                selectedSlot = -1;
                sendTurnMessage((byte) 4);
            }
        } else if ((keys & 0x8000) != 0) {
            // '#' in phase 2 throws the selected tile onto discard slot 0; done code 3 then starts
            // seat 1's draw.
            if (phase == 2 && !animating) {
                if (selectedSlot != -1) {
                    int discardTile = racks[0][selectedSlot];
                    int dx = selectedSlot % columns * setup.Layout.tileWidth + boardX + setup.Layout.rackXGap;
                    int dy = (selectedSlot >= columns ? setup.Layout.row2Gap : setup.Layout.row1Gap) + boardY;
                    phase = 3;
                    racks[0][selectedSlot] = -1;
                    selectedSlot = -1;
                    startMoveAnimation(discardTile, dx, dy, setup.Layout.discard0X, setup.Layout.discard0Y, 2, 3, 500);
                    if (isConnected()) {
                        // Connected with an empty closed pile: the deal is dropped, the others are
                        // told with code 18, and the group waits for a new deal with pendingAction
                        // 5.
                        if (deck.length - deckIndex == 0) {
                            waitStart = -1L;
                            actionWaiting = false;
                            turnStart = System.currentTimeMillis();
                            showMessage("Yerde kapalı taş kalmadığından dolayı, oyun yeniden başlatılacak", setup.Layout.screenWidth / 2, setup.Layout.screenHeight / 2, -1, -1, 1000, 3);
                            sendTurnMessage((byte) 18);
                            turnStart = System.currentTimeMillis();
                            turnTimer = System.currentTimeMillis();
                            lastAction = 5;
                            pendingAction = 5;
                            round++;
                        } else {
                            // Otherwise the throw goes out as message 7.
                            sendAction((byte) 7, (byte) discardTile);
                        }
                    }
                } else {
                    showMessage("Önce Taş Seçin!", setup.Layout.screenWidth / 2, setup.Layout.screenHeight / 2, -1, -1, 1000, 3);
                }
            }
        }
        drawBoard(graphics);
        // Moves pause while a menu or the quit dialog covers the game, which also pauses the game
        // logic run by their done actions.
        if (screenState != 1300 && screenState != 9100) {
            updateAnimation(graphics);
        }
        drawOpponentRacks(graphics);
        drawMessage(graphics);
        // The rest applies only to a finished Bluetooth game, once the result message is gone.
        if (!gameOver || !isConnected() || messageVisible) return;
        if (!activeScreen.isActive()) {
            turnTimer = -1L;
            String waitMsg;
            if (isHost) {
                waitMsg = "Yeni oyun başlatmak istiyormusunuz?";
                activeScreen.showMessage(waitMsg, 1000000, 0, setup.Layout.screenHeight / 2, false, Graphics.VCENTER);
            } else {
                waitMsg = "Yöneticinin oyununu başlatması bekleniyor";
                activeScreen.showMessage(waitMsg, 1000000, 0, setup.Layout.screenHeight / 2, false, Graphics.VCENTER);
            }
        }
        // Only the host gets the Evet / Hayır bar for a new game.
        if (!isHost) return;
        graphics.setClip(0, setup.Layout.screenHeight - setup.Layout.ingameMenuHeight, setup.Layout.screenHeight, setup.Layout.ingameMenuHeight);
        graphics.drawImage(transparentImage, 0, 0, Graphics.LEFT | Graphics.TOP);
        graphics.setColor(0xFFBFA0);
        graphics.drawRect(1, setup.Layout.screenHeight - setup.Layout.ingameMenuHeight, setup.Layout.screenWidth - 2, setup.Layout.ingameMenuHeight - 2);
        graphics.setColor(0xFFFFFF);
        graphics.setFont(normalFont);
        graphics.drawString("Evet", 2 * setup.Layout.textGap, setup.Layout.screenHeight - setup.Layout.ingameMenuHeight / 2 - normalFont.getHeight() / 2, Graphics.LEFT | Graphics.TOP);
        graphics.drawString("Hayır", setup.Layout.screenWidth - 2 * setup.Layout.textGap,
            setup.Layout.screenHeight - setup.Layout.ingameMenuHeight / 2 - normalFont.getHeight() / 2, Graphics.RIGHT | Graphics.TOP);
        // Yes: tells the others with code 22, resets scores and round, and deals.
        if ((keys & GameCanvas.GAME_A_PRESSED) != 0) {
            sendTurnMessage((byte) 22);
            scores[0] = startScore;
            scores[1] = startScore;
            scores[2] = startScore;
            scores[3] = startScore;
            round = 0;
            dealRound();
        } else if ((keys & GameCanvas.GAME_B_PRESSED) != 0) {
            // No: tells the others with code 21 and leaves for the main menu.
            sendTurnMessage((byte) 21);
            screenState = 100;
            activeScreen.reset();
        }
    }

    /**
     * True when the indicator is in suit 0 or 1 (values 0 to 25); in colored mode these suits
     * double the points.
     */
    private boolean isIndicatorLow() {
        if (indicatorTile < 26) {
            return true;
        }
        return false;
    }

    /**
     * Dispatches step codes, mostly run as done actions of moves. 3, 7 and 11 resolve a throw onto
     * discard slot 0, 1 or 2 and start the next seat's draw; 4, 8 and 12 let seat 1, 2 or 3 finish
     * or discard; 23 settles seat 3's throw and gives the player the draw; 15 places the player's
     * drawn tile; 19 to 22 book a finished deal for seat 0 to 3; 25 handles an empty deck; 26
     * leaves a finished game; 27 to 30 score an indicator shown by seat 0 to 3.
     */
    private void runAction(int action) {
        switch (action) {
            // 2 is the start action of every move and does nothing.
            case 2: return;
            case 3: {
                int tile = movingTile;
                // Connected: the throw is recorded and handleSeatDraw decides whether this device
                // must play seat 1 as a computer.
                if (activeScreen != null && activeScreen.isVisible()) {
                    pushDiscard(0, tile);
                    handleSeatDraw(1);
                    drawnCount++;
                } else {
                    // Offline computer seat 1: while drawnCount is below 4 it shows the indicator
                    // if it holds it.
                    if (drawnCount < 4) {
                        for (int i = 0; i < racks[1].length; i++) {
                            if (racks[1][i] == indicatorTile) runAction(28);
                        }
                    }
                    // If the thrown tile would join no group in seat 1's hand, it stays on the
                    // pile and seat 1 draws face-down from the closed pile; otherwise seat 1 takes
                    // it. Both moves end off-screen at the right with code 4.
                    if (fitsNoGroup(1, tile)) {
                        pushDiscard(0, tile);
                        racks[1][14] = drawNextTile();
                        startMoveAnimation(-2, setup.Layout.centerClosedX, setup.Layout.centerClosedY, setup.Layout.screenWidth + setup.Layout.tileWidth * 2, (setup.Layout.discard1Y + setup.Layout.discard0Y) / 2, 2, 4, 500);
                    } else {
                        racks[1][14] = tile;
                        startMoveAnimation(tile, setup.Layout.discard0X, setup.Layout.discard0Y, setup.Layout.screenWidth + setup.Layout.tileWidth * 2, (setup.Layout.discard1Y + setup.Layout.discard0Y) / 2, 2, 4, 500);
                    }
                    drawnCount++;
                }
                return;
            }
            case 4: {
                if (isConnected()) {
                    handleSeatTurn(1);
                } else if (tryCompleteHand(1)) {
                    // Seat 1's hand is complete: the tile left in cell 14 goes onto the closed
                    // pile and code 20 books the win.
                    int newTile = racks[1][14];
                    racks[1][14] = -1;
                    startMoveAnimation(newTile, setup.Layout.screenWidth + setup.Layout.tileWidth * 2, (setup.Layout.discard1Y + setup.Layout.discard0Y) / 2, setup.Layout.centerClosedX, setup.Layout.centerClosedY, 2, 20, 500);
                } else {
                    // Otherwise cell 14, the last place in checkHand's order of melds, then pairs,
                    // then the rest, is thrown to discard slot 1, and code 7 starts seat 2's draw.
                    int oldTile = racks[1][14];
                    racks[1][14] = -1;
                    startMoveAnimation(oldTile, setup.Layout.screenWidth + setup.Layout.tileWidth * 2, (setup.Layout.discard1Y + setup.Layout.discard0Y) / 2, setup.Layout.discard1X, setup.Layout.discard1Y, 2, 7, 500);
                }
                return;
            }
            // Seat 1's throw has landed on slot 1: as code 3, now for seat 2, with code 8 next.
            case 7: {
                int tile = movingTile;
                if (isConnected()) {
                    pushDiscard(1, tile);
                    handleSeatDraw(2);
                    drawnCount++;
                } else {
                    if (drawnCount < 4) {
                        for (int i = 0; i < racks[2].length; i++) {
                            if (racks[2][i] == indicatorTile) runAction(29);
                        }
                    }
                    if (fitsNoGroup(2, tile)) {
                        pushDiscard(1, tile);
                        racks[2][14] = drawNextTile();
                        startMoveAnimation(-2, setup.Layout.centerClosedX, setup.Layout.centerClosedY, setup.Layout.screenWidth / 2, -2 * setup.Layout.tileHeight, 2, 8, 500);
                    } else {
                        racks[2][14] = tile;
                        startMoveAnimation(tile, setup.Layout.discard1X, setup.Layout.discard1Y, setup.Layout.screenWidth / 2, -2 * setup.Layout.tileHeight, 2, 8, 500);
                    }
                    drawnCount++;
                }
                return;
            }
            // Seat 2's decision, as code 4; a throw goes to slot 2 and code 11 follows.
            case 8: {
                if (activeScreen != null && activeScreen.isVisible()) {
                    handleSeatTurn(2);
                } else if (tryCompleteHand(2)) {
                    int newTile = racks[2][14];
                    racks[2][14] = -1;
                    startMoveAnimation(newTile, setup.Layout.screenWidth / 2, -2 * setup.Layout.tileHeight, setup.Layout.centerClosedX, setup.Layout.centerClosedY, 2, 21, 500);
                } else {
                    int oldTile = racks[2][14];
                    racks[2][14] = -1;
                    startMoveAnimation(oldTile, setup.Layout.screenWidth / 2, -2 * setup.Layout.tileHeight, setup.Layout.discard2X, setup.Layout.discard2Y, 2, 11, 500);
                }
                return;
            }
            // Seat 2's throw has landed on slot 2: seat 3 draws, with code 12 next.
            case 11: {
                int tile = movingTile;
                if (activeScreen != null && activeScreen.isVisible()) {
                    pushDiscard(2, tile);
                    handleSeatDraw(3);
                    drawnCount++;
                } else {
                    if (drawnCount < 4) {
                        for (int i = 0; i < racks[3].length; i++) {
                            if (racks[3][i] == indicatorTile) runAction(30);
                        }
                    }
                    if (fitsNoGroup(3, tile)) {
                        pushDiscard(2, tile);
                        racks[3][14] = drawNextTile();
                        startMoveAnimation(-2, setup.Layout.centerClosedX, setup.Layout.centerClosedY, -2 * setup.Layout.tileWidth, (setup.Layout.discard1Y + setup.Layout.discard0Y) / 2, 2, 12, 500);
                    } else {
                        racks[3][14] = tile;
                        startMoveAnimation(tile, setup.Layout.discard2X, setup.Layout.discard2Y, -2 * setup.Layout.tileWidth, (setup.Layout.discard1Y + setup.Layout.discard0Y) / 2, 2, 12, 500);
                    }
                    drawnCount++;
                }
                return;
            }
            // Seat 3's decision; a throw goes to slot 3 and code 23 follows.
            case 12: {
                if (activeScreen != null && activeScreen.isVisible()) {
                    handleSeatTurn(3);
                } else if (tryCompleteHand(3)) {
                    int newTile = racks[3][14];
                    racks[3][14] = -1;
                    startMoveAnimation(newTile, -2 * setup.Layout.tileWidth, (setup.Layout.discard1Y + setup.Layout.discard0Y) / 2, setup.Layout.centerClosedX, setup.Layout.centerClosedY, 2, 22, 500);
                } else {
                    int oldTile = racks[3][14];
                    racks[3][14] = -1;
                    startMoveAnimation(oldTile, -2 * setup.Layout.tileWidth, (setup.Layout.discard1Y + setup.Layout.discard0Y) / 2, setup.Layout.discard3X, setup.Layout.discard3Y, 2, 23, 500);
                }
                return;
            }
            // The player's drawn tile has landed: the cell is worked out back from the target
            // position. Example: boardX 5, rackXGap 5, tileWidth 20 and target x 70 give column 3,
            // and a target on the second row adds columns (10), giving cell 13. A taken cell falls
            // back to the next free one, wrapping around.
            case 15: {
                int col = (animTargetX - boardX - setup.Layout.rackXGap) / setup.Layout.tileWidth;
                int slot = col + (animTargetY == setup.Layout.row2Gap + boardY ? columns : 0);
                if (racks[0][slot] == -1) {
                    racks[0][slot] = movingTile;
                } else {
                    for (int i = 0; i < 2 * columns; i++) {
                        if (racks[0][(i + slot) % racks[0].length] == -1) {
                            racks[0][(i + slot) % racks[0].length] = movingTile;
                            break;
                        }
                    }
                }
                return;
            }
            // The player finished: scores are booked and, when connected, message 6 carries the
            // thrown tile and the rack so the others can show it.
            case 19: {
                vibrateOnCode(3);
                showMessage("Tebrikler!", setup.Layout.screenWidth / 2, setup.Layout.screenHeight / 2, -1, -1, 1000, 3);
                endTurn(0);
                if (isConnected()) {
                    pendingAction = 0;
                    // Message 6 layout: type, thrown tile, then the 24 rack cells as bytes.
                    byte[] msgData = new byte[2 + racks[0].length];
                    msgData[0] = 6;
                    msgData[1] = (byte) movingTile;
                    for (int i = 0; i < racks[0].length; i++) {
                        msgData[2 + i] = (byte) racks[0][i];
                    }
                    activeScreen.sendData((byte) 15, msgData);
                }
                return;
            }
            // Seats 1 to 3 finished; endTurn books the points.
            case 20: vibrateOnCode(4); endTurn(1); return;
            case 21: vibrateOnCode(4); endTurn(2); return;
            case 22: vibrateOnCode(4); endTurn(3); return;
            // Seat 3's throw has landed on slot 3: the player's draw phase begins.
            case 23: {
                phase = 1;
                pushDiscard(3, movingTile);
                drawnCount++;
                return;
            }
            // Closed pile used up: a deal without points, and endTurn(5) moves to the next round.
            case 25: {
                showMessage("Taşlar Bitti\nEl Yeniden Başlıyor", setup.Layout.screenWidth / 2, setup.Layout.screenHeight / 2, -1, -1, 2000, 3);
                vibrateOnCode(5);
                endTurn(5);
                return;
            }
            // End of the game-over wait: back to the main menu.
            case 26: {
                screenState = 100;
                messageVisible = false;
                return;
            }
            // Indicator shown by seat action - 27. Each other seat loses the penalty, taken from
            // all four and given back to the shower. Example: penalty 2 with every score at 20
            // leaves the shower at 20 and the rest at 18.
            case 27: case 28: case 29: case 30: {
                // Only the first showing in a deal counts; busy is cleared when the next deal
                // starts.
                if (busy) return;
                busy = true;
                int seat = action - 27;
                vibrateOnCode(2);
                // 2 points in colored mode with the indicator in suit 0 or 1, otherwise 1.
                int penalty = colorSetting == 1 ? (isIndicatorLow() ? 2 : 1) : 1;
                scores[0] -= penalty;
                scores[1] -= penalty;
                scores[2] -= penalty;
                scores[3] -= penalty;
                scores[seat] += penalty;
                String indMsg = playerNames[seat] + " " + "Gösterge gösterdi!";
                if (seat == 0) indMsg = "Gösterge gösterdin!";
                showMessage(indMsg, setup.Layout.screenWidth / 2, setup.Layout.screenHeight / 2, -1, -1, 1000, 3);
                return;
            }
            default: return;
        }
    }

    /**
     * Tests whether seat can finish with the turn rules of checkHand; afterwards cell 14 holds the
     * tile to throw.
     */
    private boolean tryCompleteHand(int seat) {
        return checkHand(seat, true);
    }

    /**
     * Reorders cells 0 to 14 of seat's rack as melds first, then pairs and two-tile runs, then the
     * rest, and returns true when the melds hold exactly 14 tiles. While grouping the real okey
     * acts as a wildcard (-3) and false jokers as the okey value; both are turned back afterwards.
     * The rack changes in place, which is why fitsNoGroup works on a copy it restores.
     */
    private boolean checkHand(int seat, boolean forTurn) {
        int[] rankValues = new int[14];
        // rankValues maps positions 0 to 13 to ranks 0, 1 … 12, 0: rank 0 is checked again after
        // 12, so a run may go on from the highest rank to the lowest.
        rankValues[1] = 1;
        rankValues[2] = 2;
        rankValues[3] = 3;
        rankValues[4] = 4;
        rankValues[5] = 5;
        rankValues[6] = 6;
        rankValues[7] = 7;
        rankValues[8] = 8;
        rankValues[9] = 9;
        rankValues[10] = 10;
        rankValues[11] = 11;
        rankValues[12] = 12;
        // scratch holds rack cells of the current run or other-suit values of a set; meldBuffer
        // collects melded tiles and looseBuffer pairs and short runs, 15 places each for a full
        // hand.
        int[] scratch = new int[14];
        int[] meldBuffer = new int[15];
        int meldLen = 0;
        int[] looseBuffer = new int[15];
        int looseLen = 0;

        // the real okey becomes a wildcard (-3), false jokers take the okey value
        for (int i = 0; i < 15; i++) {
            if (racks[seat][i] == okeyTile()) {
                racks[seat][i] = -3;
            }
        }
        for (int i = 0; i < 15; i++) {
            if (racks[seat][i] == 52) {
                racks[seat][i] = okeyTile();
            }
        }

        // Runs: a streak of three or more consecutive ranks of one suit moves to the melds when a
        // gap ends it; with a duplicate value the later cell is used.
        for (int suit = 0; suit < 4; suit++) {
            int streakLen = 0;
            for (int rank = 0; rank < 14; rank++) {
                int found = -1;
                for (int k = 0; k < 15; k++) {
                    if (rankValues[rank] + suit * 13 == racks[seat][k]) {
                        found = k;
                    }
                }
                if (found != -1) {
                    scratch[streakLen] = found;
                    streakLen++;
                } else {
                    if (streakLen > 2) {
                        for (int k = 0; k < streakLen; k++) {
                            meldBuffer[meldLen] = racks[seat][scratch[k]];
                            meldLen++;
                            racks[seat][scratch[k]] = -1;
                        }
                    }
                    streakLen = 0;
                }
            }
        }

        // Sets: for each remaining tile the same rank is looked up in the other three suits. Two
        // or more matches make a meld of three or four, one match a loose pair.
        int[] slotMap = new int[4];
        for (int i = 0; i < 15; i++) {
            int matchCount = 0;
            int off = 0;
            if (racks[seat][i] != -1) {
                for (int suit = 0; suit < 4; suit++) {
                    if (racks[seat][i] / 13 != suit) {
                        scratch[off] = racks[seat][i] % 13 + suit * 13;
                        off++;
                    }
                }
                for (int k = 0; k < 15; k++) {
                    for (int e = 0; e < off; e++) {
                        if (racks[seat][k] == scratch[e]) {
                            slotMap[matchCount] = k;
                            scratch[e] = -2;
                            matchCount++;
                        }
                    }
                }
                if (matchCount > 1) {
                    slotMap[matchCount] = i;
                    matchCount++;
                    for (int k = 0; k < matchCount; k++) {
                        meldBuffer[meldLen] = racks[seat][slotMap[k]];
                        meldLen++;
                        racks[seat][slotMap[k]] = -1;
                    }
                } else if (matchCount > 0) {
                    slotMap[matchCount] = i;
                    matchCount++;
                    for (int k = 0; k < matchCount; k++) {
                        looseBuffer[looseLen] = racks[seat][slotMap[k]];
                        looseLen++;
                        racks[seat][slotMap[k]] = -1;
                    }
                }
            }
        }

        for (int suit = 0; suit < 4; suit++) {
            int run = 0;
            for (int rank = 0; rank < 14; rank++) {
                int found = -1;
                for (int k = 0; k < 15; k++) {
                    if (rankValues[rank] + suit * 13 == racks[seat][k]) {
                        found = k;
                    }
                }
                if (found != -1) {
                    scratch[run] = found;
                    run++;
                } else {
                    // Then two-tile runs of one suit go to the loose tiles.
                    if (run > 1) {
                        for (int k = 0; k < run; k++) {
                            looseBuffer[looseLen] = racks[seat][scratch[k]];
                            looseLen++;
                            racks[seat][scratch[k]] = -1;
                        }
                    }
                    run = 0;
                }
            }
        }

        // Wildcards count as melded.
        for (int i = 0; i < 15; i++) {
            if (racks[seat][i] == -3) {
                meldBuffer[meldLen] = -3;
                meldLen++;
                racks[seat][i] = -1;
            }
        }

        boolean complete = false;
        // Exactly 14 melded tiles make a finished hand.
        if (meldLen == 14) {
            for (int i = 0; i < meldLen; i++) {
                racks[seat][i] = meldBuffer[i];
            }
            for (int i = 0; i < 15; i++) {
                if (racks[seat][i] == okeyTile()) {
                    racks[seat][i] = 52;
                }
            }
            for (int i = 0; i < 15; i++) {
                if (racks[seat][i] == -3) {
                    racks[seat][i] = okeyTile();
                }
            }
            complete = true;
        }

        for (int i = 0; i < looseLen; i++) {
            meldBuffer[meldLen] = looseBuffer[i];
            meldLen++;
        }
        // Tiles in no group follow, up to 15 in all.
        for (int i = 0; i < 15; i++) {
            if (racks[seat][i] != -1) {
                if (meldLen < meldBuffer.length) {
                    meldBuffer[meldLen] = racks[seat][i];
                    meldLen++;
                }
            }
        }

        for (int i = 0; i < meldLen; i++) {
            racks[seat][i] = meldBuffer[i];
        }
        // Undoes the substitution: okey-valued tiles were false jokers (52), and -3 goes back to
        // the okey value.
        for (int i = 0; i < 15; i++) {
            if (racks[seat][i] == okeyTile()) {
                racks[seat][i] = 52;
            }
        }
        for (int i = 0; i < 15; i++) {
            if (racks[seat][i] == -3) {
                racks[seat][i] = okeyTile();
            }
        }

        // For a turn: an okey left in cell 14 is swapped into cell 13 so it is not thrown; seat 3
        // on difficulty 1 adjusts its throw with sortHand; and if the melds missed a win,
        // checkMelds tests the rack in its new order without cell 14.
        if (forTurn) {
            if (racks[seat][14] == okeyTile()) {
                int temp = racks[seat][13];
                racks[seat][13] = racks[seat][14];
                racks[seat][14] = temp;
            }
            if (seat == 3 && difficultySetting == 1) {
                sortHand(3);
            }
            if (!complete) {
                complete = checkMelds(seat, 14);
            }
        }
        return complete;
    }

    /**
     * Used for seat 3 on difficulty 1; seat 3 throws onto the slot the player draws from. It
     * groups the player's own rack with checkMelds and tests whether seat's cell 14 tile would
     * extend one of the player's multi-tile groups; if so it steps back to lower cells, stopping
     * at a wildcard or cell 0. When state is not 2 at the end it swaps cell 14 with the cell
     * reached; when it is 2 the swap runs for each cell where both racks hold the same tile.
     */
    private void sortHand(int seat) {
        checkMelds(0, -1);
        int oi = 14;
        int val = racks[seat][14];
        int state = 0;

        for (int groupIndex = 0; groupIndex < melds.size(); groupIndex++) {
            Vector group;
            // Single-tile groups are skipped.
            if ((group = (Vector) melds.elementAt(groupIndex)).size() != 1) {
                state = 0;
                if (fitsSet(val, group) || fitsRun(val, true, group) || fitsRun(val, false, group) || fitsGroup(val, group)) {
                    int next = 2;
                    while (true) {
                        state = next;
                        if (oi <= 0 || racks[seat][--oi] == -3 || groupIndex == -1) {
                            break;
                        }
                        val = racks[seat][oi];
                        groupIndex = -1;
                        next = 3;
                    }
                }
            }
        }

        if (state != 2) {
            int tmp = racks[seat][14];
            racks[seat][14] = racks[seat][oi];
            racks[seat][oi] = tmp;
            return;
        }
        for (int j = 0; j < racks[0].length; j++) {
            if (racks[0][j] == racks[seat][j] && racks[seat][j] != -3 && racks[0][j] != -1) {
                int tmp = racks[seat][14];
                racks[seat][14] = racks[seat][oi];
                racks[seat][oi] = tmp;
            }
        }
    }

    /**
     * Splits the seat's tiles, leaving out slot skip, into consecutive groups in rack order and
     * stores them in melds. Returns true when the groups form a winning 14. Example: a rack laid
     * out 1-2-3-4 | 7-7-7 | 9-10-11-12 | 5-5-5 of the right suits wins.
     */
    private boolean checkMelds(int seat, int skip) {
        int[] sortable = new int[15];
        int si = 0;
        // Collects up to 15 tiles in rack order, skipping empty cells and the skip cell; a false
        // joker stands for the okey value and the real okey becomes the wildcard -3.
        for (int j = 0; j < 24; j++) {
            if (racks[seat][j] != -1 && j != skip) {
                if (racks[seat][j] == 52) {
                    sortable[si] = okeyTile();
                } else if (racks[seat][j] == okeyTile()) {
                    sortable[si] = -3;
                } else {
                    sortable[si] = racks[seat][j];
                }
                si++;
            }
        }

        // Only the first 14 tiles are grouped.
        int[] flat = new int[14];
        for (int fi = 0; fi < flat.length; fi++) {
            flat[fi] = sortable[fi];
        }

        Vector result = new Vector();
        int prev = -1;
        for (int idx = 0; idx < 14; idx++) {
            // No open group: start one with any leading wildcards and the next real tile.
            if (prev == -1) {
                Vector group = new Vector();
                for (int j = idx; j < 14; j++) {
                    if (flat[j] != -3) {
                        prev = flat[j];
                        group.addElement(new Integer(prev));
                        idx = j;
                        break;
                    }
                    group.addElement(new Integer(-3));
                }
                result.addElement(group);
            } else {
                Vector group;
                group = (Vector) result.elementAt(result.size() - 1);
                // A wildcard joins the open group unless it already has 4 tiles; then it joins
                // only when the first two real tiles share a suit, a run, since a set holds at
                // most four.
                if (flat[idx] == -3) {
                    if (group.size() != 4) {
                        group.addElement(new Integer(-3));
                        continue;
                    }
                    int first = -1;
                    int second = -1;
                    for (int j = 0; j < group.size(); j++) {
                        int val = ((Integer) group.elementAt(j)).intValue();
                        if (first != -1) {
                            second = val;
                            break;
                        }
                        first = val;
                    }
                    if (first / 13 == second / 13) {
                        group.addElement(new Integer(-3));
                        continue;
                    }
                    prev = -1;
                } else {
                    int firstWildPos = -1;
                    int wildCount = 0;
                    int c1 = -1;
                    int c2 = -1;
                    int c1Pos = -1;
                    int c2Pos = -1;
                    boolean needCard = true;
                    boolean needWild = true;
                    // Finds the first two real tiles c1 and c2 with their positions, and counts up
                    // to two wildcards.
                    for (int j = 0; j < group.size() && (needWild || needCard); j++) {
                        int val = ((Integer) group.elementAt(j)).intValue();
                        if (val == -3) {
                            if (firstWildPos == -1) {
                                firstWildPos = j;
                                wildCount++;
                            } else {
                                wildCount++;
                                needWild = false;
                            }
                        } else if (c1 == -1) {
                            c1 = val;
                            c1Pos = j;
                        } else {
                            c2 = val;
                            needCard = false;
                            c2Pos = j;
                        }
                    }

                    // With at most one real tile the group may grow into an upward run, a downward
                    // run or a set.
                    if (group.size() - wildCount <= 1) {
                        if (fitsRun(flat[idx], true, group) || fitsRun(flat[idx], false, group) || fitsGroup(flat[idx], group)) {
                            group.addElement(new Integer(flat[idx]));
                            continue;
                        }
                        prev = -1;
                    } else {
                        // Two real tiles of one suit form a run whose direction comes from their
                        // order; c1 > c2 means descending.
                        if (c1 / 13 == c2 / 13) {
                            if (c1 > c2) {
                                if (fitsRun(flat[idx], false, group)) {
                                    group.addElement(new Integer(flat[idx]));
                                    continue;
                                }
                                prev = -1;
                            } else if ((c1 - c1Pos) % 13 == 0 && c1 - c1Pos + 13 == c2 + c2Pos) {
                                // c1 below c2 is normally ascending, but the lowest rank followed
                                // by the highest, such as values 0 and 12 at positions 0 and 1 (0
                                // - 0 + 13 == 12 + 1), is a descending run wrapping from lowest to
                                // highest.
                                if (fitsRun(flat[idx], false, group)) {
                                    group.addElement(new Integer(flat[idx]));
                                    continue;
                                }
                                prev = -1;
                            } else {
                                if (fitsRun(flat[idx], true, group)) {
                                    group.addElement(new Integer(flat[idx]));
                                    continue;
                                }
                                prev = -1;
                            }
                        } else {
                            // Two real tiles of different suits form a set of one rank.
                            if (fitsGroup(flat[idx], group)) {
                                group.addElement(new Integer(flat[idx]));
                                continue;
                            }
                            prev = -1;
                        }
                    }
                }
                // The tile did not fit: the group closes and this tile is read again as the start
                // of a new one.
                idx--;
            }
        }

        // Publishes the groups for sortHand.
        melds = null;
        System.gc();
        melds = result;

        // A first group under three tiles cannot be part of a win.
        if (((Vector) result.elementAt(0)).size() < 3) {
            return false;
        }

        if (isWinningHand(result)) {
            return true;
        }

        // try moving trailing tiles of a group into the short group after it
        for (int j = 1; j < result.size(); j++) {
            Vector prevGroup = (Vector) result.elementAt(j - 1);
            Vector nextGroup = (Vector) result.elementAt(j);
            // Repair pass: a two-tile group may take the last tile of a group of four or more
            // before it when that tile fits beside its first tile. Example: blue 2-3-4-5 | red 5,
            // black 5 becomes blue 2-3-4 | red 5, black 5, blue 5.
            if (nextGroup.size() == 2) {
                if (prevGroup.size() < 4) {
                    return false;
                }
                int tile;
                if (fitsSet(tile = ((Integer) prevGroup.elementAt(prevGroup.size() - 1)).intValue(), nextGroup)) {
                    prevGroup.removeElementAt(prevGroup.size() - 1);
                    nextGroup.addElement(new Integer(tile));
                }
                if (isWinningHand(result)) {
                    return true;
                }
                continue;
            }
            // A one-tile group may take a wildcard from the end of a group of five or more before
            // it, then also that group's new last tile if it fits.
            if (nextGroup.size() == 1) {
                if (prevGroup.size() < 5) {
                    return false;
                }
                int tile;
                if ((tile = ((Integer) prevGroup.elementAt(prevGroup.size() - 1)).intValue()) != -3) {
                    return false;
                }
                prevGroup.removeElementAt(prevGroup.size() - 1);
                nextGroup.addElement(new Integer(-3));
                if (fitsSet(tile = ((Integer) prevGroup.elementAt(prevGroup.size() - 1)).intValue(), nextGroup)) {
                    prevGroup.removeElementAt(prevGroup.size() - 1);
                    nextGroup.addElement(new Integer(tile));
                }
                if (isWinningHand(result)) {
                    return true;
                }
                continue;
            }
        }

        if (isWinningHand(result)) return true;
        return false;
    }

    /**
     * Tells whether tile can sit beside the group's first real tile v1. For a run (first two real
     * tiles in one suit) it must be a wildcard or a same-suit neighbour of v1, the highest rank
     * counting as next to the lowest. For a set it needs v1's rank and no duplicate, and a
     * wildcard fits only while the group has under four tiles. With one real tile both cases are
     * tried.
     */
    private static boolean fitsSet(int tile, Vector group) {
        int v1 = -1;
        int v2 = -1;
        for (int i = 0; i < group.size(); i++) {
            int val = ((Integer) group.elementAt(i)).intValue();
            if (val != -3) {
                if (v1 == -1) {
                    v1 = val;
                } else {
                    v2 = val;
                    break;
                }
            }
        }
        if (v2 != -1) {
            if (v1 / 13 == v2 / 13) {
                if (tile == -3) {
                    return true;
                }
                if (tile / 13 != v1 / 13) {
                    return false;
                }
                if (tile + 1 == v1 || tile - 1 == v1) {
                    return true;
                }
                // v1 at the highest rank accepts the lowest rank of its suit, e.g. v1 12 and tile
                // 0.
                if (v1 % 13 == 12 && tile % 13 == 0) {
                    return true;
                }
                return false;
            }
            if (group.size() < 4 && tile == -3) {
                return true;
            }
            if (group.size() >= 4 && tile == -3) {
                return false;
            }
            if (tile % 13 != v1 % 13) {
                return false;
            }
            for (int i = 0; i < group.size(); i++) {
                int val = ((Integer) group.elementAt(i)).intValue();
                if (val == tile) {
                    return false;
                }
            }
            return true;
        }
        // Only one real tile: a tile of the same suit must be its neighbour, one of another suit
        // must share its rank.
        if (tile / 13 == v1 / 13) {
            if (tile + 1 == v1 || tile - 1 == v1) {
                return true;
            }
            if (v1 % 13 == 12 && tile % 13 == 0) {
                return true;
            }
            return false;
        }
        if (tile % 13 != v1 % 13) {
            return false;
        }
        for (int i = 0; i < group.size(); i++) {
            int val = ((Integer) group.elementAt(i)).intValue();
            if (val == tile) {
                return false;
            }
        }
        return true;
    }

    /**
     * Counts each group as blocks of 3, 4 or 5 tiles (6 as 3 + 3, 10 as 4 + 3 + 3, 14 as 4 + 4 + 3
     * + 3 and so on) and wins on exactly two 4s and two 3s, or one 5 and three 3s, both totalling
     * 14. Sizes 1, 2, 12 and 13 count for nothing.
     */
    private static boolean isWinningHand(Vector groups) {
        int count4 = 0;
        int count5 = 0;
        int count3 = 0;
        for (int i = 0; i < groups.size(); i++) {
            Vector tiles = (Vector) groups.elementAt(i);
            if (tiles.size() == 3) {
                count3++;
            } else if (tiles.size() == 4) {
                count4++;
            } else if (tiles.size() == 5) {
                count5++;
            } else if (tiles.size() == 6) {
                count3 += 2;
            } else if (tiles.size() == 7) {
                count3++;
                count4++;
            } else if (tiles.size() == 8) {
                count4 += 2;
            } else if (tiles.size() == 9) {
                count3 += 3;
            } else if (tiles.size() == 10) {
                count4++;
                count3 += 2;
            } else if (tiles.size() == 11) {
                count5++;
                count3 += 2;
            } else if (tiles.size() == 14) {
                count4 += 2;
                count3 += 2;
            }
        }
        if (count4 == 2 && count3 == 2) {
            return true;
        }
        if (count5 == 1 && count3 == 3) {
            return true;
        }
        return false;
    }

    /**
     * Tells whether tile continues the group as a run in the given direction, judged from the
     * first real tile val at position i: the expected value is val + (size - i) going up or val -
     * (size - i) going down, in val's suit. Example: group [-3, 5] ascending expects 5 + (2 - 1) =
     * 6.
     */
    private static boolean fitsRun(int tile, boolean ascending, Vector group) {
        for (int i = 0; i < group.size(); i++) {
            int val = ((Integer) group.elementAt(i)).intValue();
            if (val != -3) {
                if (tile / 13 != val / 13) {
                    return false;
                }
                if (ascending) {
                    if (val + group.size() - i == tile) {
                        return true;
                    }
                    // Going up past the highest rank reaches a multiple of 13, and the lowest rank
                    // of the suit is then accepted. Example: group [11, 12] expects 13, so tile 0
                    // fits.
                    if ((val + group.size() - i) % 13 == 0 && tile % 13 == 0) {
                        return true;
                    }
                    return false;
                }
                if (val - group.size() + i == tile) {
                    return true;
                }
                // Going down from the lowest rank wraps to the highest. Example: group [0] expects
                // 0 + 13 - 1 = 12.
                if ((val + i) % 13 == 0) {
                    val += 13;
                    if (val - group.size() + i == tile) {
                        return true;
                    }
                }
                return false;
            }
        }
        return false;
    }

    /**
     * Tells whether tile can join a set: the group must have under four tiles, and every real tile
     * must share tile's rank without being the same value; wildcards are ignored.
     */
    private static boolean fitsGroup(int tile, Vector group) {
        if (group.size() == 4) {
            return false;
        }
        for (int i = 0; i < group.size(); i++) {
            int val = ((Integer) group.elementAt(i)).intValue();
            if (val != -3) {
                if (tile % 13 != val % 13) {
                    return false;
                }
                if (tile == val) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Replays the oldest held message once no move is running; one per frame, so each replay can
     * start its own move first.
     */
    private void processNetQueue() {
        Object[] record;
        if (pendingMessages.size() == 0 || animating) {
            return;
        }
        record = (Object[]) pendingMessages.elementAt(0);
        byte fromId = ((Byte) record[0]).byteValue();
        byte[] payload = (byte[]) record[1];
        // Removed before dispatch, since onNetMessage may queue it again at the end.
        pendingMessages.removeElement(record);
        onNetMessage(fromId, payload);
    }

    /**
     * Between Bluetooth deals (pendingAction not -1): shows a wait prompt once when no message is
     * on screen, and on the host starts the next deal at a key press made at least 2 s after the
     * deal ended. Other devices only wait for the host's deal message.
     */
    private void updateWaitTimer(int keys) {
        if (pendingAction != -1) {
            if (!actionWaiting && !messageVisible) {
                actionWaiting = true;
                if (isHost) {
                    activeScreen.showMessage("Oyunu başlatmak için bir tuşa basın", 1000000, 0, 0, false, Graphics.TOP);
                } else {
                    activeScreen.showMessage("Yöneticinin oyunu başlatması bekleniyor..", 1000000, 0, 0, false, Graphics.TOP);
                }
            }
            // Nothing happens without a key, within 2 s of turnTimer, or while turnTimer is -1.
            if (keys == 0 || System.currentTimeMillis() - turnTimer <= 2000L || turnTimer == -1L) {
                return;
            }
            if (isHost) {
                pendingAction = -1;
                dealRound();
            }
        }
    }

    /**
     * Applies one message from device fromId, whose byte 0 is the type: 1 a deal, 3 the seat
     * table, 4, 5, 9 and 10 draws, 6 and 11 a finished hand, 7 and 12 throws, 8 and 13 indicators,
     * 17 the next deck tiles, 18 an empty deck, 19 and 20 the game result, 21 the host leaving, 22
     * a restart, 23 the host's settings, 24 a full state. Types 9 to 13 name a seat in host
     * numbering for a computer seat. Empty payloads are ignored.
     */
    public final void onNetMessage(byte fromId, byte[] nbuf) {
        int i;
        int j;
        if (nbuf == null || nbuf.length == 0) {
            return;
        }
        switch (nbuf[0]) {
        // Deal: [1, indicator, starting seat in host numbering, 1, 24 rack cells].
        case 1: {
            if (nbuf.length < 3) {
                return;
            }
            // Taken only when at least 1 s has passed since turnStart and turnStart is not -1;
            // otherwise it is queued for a later frame.
            if (System.currentTimeMillis() - turnStart >= 1000L && turnStart != -1L) {
                gameOver = false;
                deckEmpty = false;
                movingTile = -1;
                turnStart = -1L;
                busy = false;
                drawnCount = 0;
                activeScreen.hide();
                deck = new int[106];
                indicatorTile = nbuf[1];
                discardSlots = new int[4][2];
                for (i = 0; i < discardSlots.length; i++) {
                    for (j = 0; j < discardSlots[i].length; j++) {
                        discardSlots[i][j] = -1;
                    }
                }
                activeScreen.showMessage("\nYeni El Başlıyor..\n", 1500, 0, 0, false, Graphics.TOP);
                pendingAction = -1;
                turnTimer = -1L;
                // This device discards first when the starting seat is its own.
                phase = seatOffset(nbuf[2]) == 0 ? 2 : 3;
                // Matches the host's count: indicator, one skipped entry, 56 dealt tiles and the
                // fifteenth give 59.
                deckIndex = 59;
                // The rack is copied only when the message has exactly 4 + 24 bytes.
                if (racks[0].length + 4 == nbuf.length) {
                    for (j = 4; j < nbuf.length; j++) {
                        racks[0][j - 4] = nbuf[j];
                    }
                }
                connected = true;
                // Starts the 2 s view without input in paint state 1800.
                waitStart = System.currentTimeMillis();
                return;
            }
            // Too early: hold the message for processNetQueue to retry.
            boolean alreadyQueued = false;
            for (int k = 0; k < pendingMessages.size(); k++) {
                Object[] queued = (Object[]) pendingMessages.elementAt(k);
                if (queued[0] == nbuf) {
                    alreadyQueued = true;
                }
            }
            if (!alreadyQueued) {
                Object[] record = new Object[] { new Byte(fromId), nbuf };
                pendingMessages.addElement(record);
            }
            return;
        }
        // Seat table: [3, device ids at host seats 0 to 3]. Names are rotated so this device is
        // seat 0: local seat j is host seat (i - 1 + j) % 4, with i this device's 1-based
        // position.
        case 3: {
            if (nbuf.length < 5) {
                return;
            }
            seatIds = new byte[4];
            for (i = 1; i <= seatIds.length; i++) {
                seatIds[i - 1] = nbuf[i];
            }
            playerNames = new String[4];
            playerNames[0] = defaultNames[0];
            for (i = 1; i <= seatIds.length; i++) {
                if (nbuf[i] == activeScreen.getPlayerId()) {
                    for (j = 1; j < 4; j++) {
                        // A computer seat gets the default name of its host seat, the same on
                        // every device.
                        if (nbuf[(i + j - 1) % 4 + 1] != -1) {
                            for (int r = 0; r < remoteIds.length; r++) {
                                if (remoteIds[r] == nbuf[(i + j - 1) % 4 + 1]) {
                                    playerNames[j] = remoteNames[r];
                                    break;
                                }
                            }
                        } else {
                            playerNames[j] = defaultNames[(i + j + 3) % 4];
                        }
                    }
                    break;
                }
            }
            // Names still missing, such as ids not found in remoteIds, become "x".
            for (i = 0; i < playerNames.length; i++) {
                if (playerNames[i] == null) {
                    playerNames[i] = "x";
                }
            }
            namesReady = true;
            return;
        }
        // Draws: 4 from the sender's left discard, 5 from the closed pile, and 9 and 10 the same
        // for the computer seat in byte 1.
        case 4:
        case 5:
        case 9:
        case 10: {
            // Held until the current move has finished.
            if (animating) {
                boolean alreadyQueued = false;
                for (int k = 0; k < pendingMessages.size(); k++) {
                    Object[] queued = (Object[]) pendingMessages.elementAt(k);
                    if (queued[0] == nbuf) {
                        alreadyQueued = true;
                    }
                }
                if (!alreadyQueued) {
                    Object[] record = new Object[] { new Byte(fromId), nbuf };
                    pendingMessages.addElement(record);
                }
                return;
            }
            byte seat = seatIndex(fromId);
            if (seat < 0 || seat >= racks.length || (nbuf[0] >= 9 && nbuf.length < 2)) {
                return;
            }
            // The host keeps every seat's rack: the drawn tile goes into the sender's first empty
            // cell.
            if (isHost) {
                for (i = 0; i < racks[seat].length; i++) {
                    if (racks[seat][i] == -1) {
                        if (nbuf[0] == 4) {
                            // The left discard of seat s is slot (s + 3) % 4.
                            racks[seat][i] = discardSlots[(seat + 3) % 4][0];
                            break;
                        }
                        if (nbuf[0] == 5) {
                            racks[seat][i] = deck[deckIndex];
                        }
                        break;
                    }
                }
            }
            // For 9 and 10 the seat comes from byte 1, turned into this device's numbering.
            if (nbuf[0] == 9 || nbuf[0] == 10) {
                seat = seatOffset(nbuf[1]);
                if (seat < 0 || seat >= racks.length) {
                    return;
                }
            }
            int px;
            int py;
            int tx;
            int ty;
            int doneCode;
            // The move ends at the seat's off-screen hand; its done code (4, 8, 12) runs that
            // seat's decision, which on the host plays a computer seat and otherwise only records
            // whose step it is.
            if (seat == 1) {
                px = setup.Layout.discard0X;
                py = setup.Layout.discard0Y;
                tx = setup.Layout.screenWidth + setup.Layout.tileWidth * 2;
                ty = (setup.Layout.discard1Y + setup.Layout.discard0Y) / 2;
                doneCode = 4;
            } else if (seat == 2) {
                px = setup.Layout.discard1X;
                py = setup.Layout.discard1Y;
                tx = setup.Layout.screenWidth / 2;
                ty = -2 * setup.Layout.tileHeight;
                doneCode = 8;
            } else if (seat == 3) {
                px = setup.Layout.discard2X;
                py = setup.Layout.discard2Y;
                tx = -2 * setup.Layout.tileWidth;
                ty = (setup.Layout.discard1Y + setup.Layout.discard0Y) / 2;
                doneCode = 12;
            } else {
                px = 0;
                py = 0;
                tx = 0;
                ty = 0;
                doneCode = 2;
            }
            int tile;
            // From a discard, the top of the previous seat's slot moves; from the closed pile a
            // face-down tile moves and the deck index advances.
            if (nbuf[0] != 5 && nbuf[0] != 10) {
                tile = seat > 0 ? popDiscard(seat - 1) : -1;
            } else {
                px = setup.Layout.centerClosedX;
                py = setup.Layout.centerClosedY;
                tile = -2;
                drawNextTile();
            }
            startMoveAnimation(tile, px, py, tx, ty, 2, doneCode, 500);
            return;
        }
        // Finished hand: 6 from the finishing device [6, tile, rack], 11 from the host for a
        // computer seat [11, seat, tile, rack].
        case 6:
        case 11: {
            waitStart = -1L;
            int seat;
            int tile;
            int rackStart;
            if (nbuf[0] == 6) {
                if (nbuf.length < 2) {
                    return;
                }
                seat = seatIndex(fromId);
                tile = nbuf[1];
                rackStart = 2;
            } else {
                if (nbuf.length < 3) {
                    return;
                }
                seat = seatOffset(nbuf[1]);
                tile = nbuf[2];
                rackStart = 3;
            }
            if (seat < 0 || seat >= racks.length) {
                return;
            }
            // pendingAction becomes the winner, which makes updateWaitTimer wait for the next
            // deal.
            pendingAction = seat;
            int centerX = setup.Layout.centerClosedX;
            int centerY = setup.Layout.centerClosedY;
            int doneCode;
            int handX;
            int handY;
            if (pendingAction == 1) {
                handX = setup.Layout.screenWidth + setup.Layout.tileWidth * 2;
                handY = (setup.Layout.discard1Y + setup.Layout.discard0Y) / 2;
                doneCode = 20;
            } else if (pendingAction == 2) {
                handX = setup.Layout.screenWidth / 2;
                handY = -2 * setup.Layout.tileHeight;
                doneCode = 21;
            } else {
                handX = -2 * setup.Layout.tileWidth;
                handY = (setup.Layout.discard1Y + setup.Layout.discard0Y) / 2;
                doneCode = 22;
            }
            startMoveAnimation(tile, handX, handY, centerX, centerY, 2, doneCode, 500);
            // Copies the winner's rack, which drawOpponentRacks shows once the deal is booked.
            for (int pos = rackStart; pos < nbuf.length && pos - rackStart < racks[pendingAction].length; pos++) {
                racks[pendingAction][pos - rackStart] = nbuf[pos];
            }
            showMessage(playerNames[seat] + " oyunu bitirdi!", setup.Layout.screenWidth / 2, setup.Layout.screenHeight / 2, -1, -1, 1000, 3);
            actionWaiting = false;
            return;
        }
        // Throws: 7 from the throwing device [7, tile], 12 from the host for a computer seat [12,
        // seat, tile].
        case 7:
        case 12: {
            if (animating) {
                boolean alreadyQueued = false;
                for (int k = 0; k < pendingMessages.size(); k++) {
                    Object[] queued = (Object[]) pendingMessages.elementAt(k);
                    if (queued[0] == nbuf) {
                        alreadyQueued = true;
                    }
                }
                if (!alreadyQueued) {
                    Object[] record = new Object[] { new Byte(fromId), nbuf };
                    pendingMessages.addElement(record);
                }
                return;
            }
            byte seat = seatIndex(fromId);
            if (seat < 0 || seat >= racks.length || nbuf.length < (nbuf[0] == 12 ? 3 : 2)) {
                return;
            }
            // The host removes the thrown tile from the sender's rack.
            if (isHost) {
                for (i = 0; i < racks[seat].length; i++) {
                    if (racks[seat][i] == nbuf[1]) {
                        racks[seat][i] = -1;
                        break;
                    }
                }
            }
            int tile = nbuf[1];
            if (nbuf[0] == 12) {
                seat = seatOffset(nbuf[1]);
                tile = nbuf[2];
            }
            int px;
            int py;
            int tx;
            int ty;
            int doneCode;
            if (seat == 1) {
                px = setup.Layout.discard1X;
                py = setup.Layout.discard1Y;
                tx = setup.Layout.screenWidth + setup.Layout.tileWidth * 2;
                ty = (setup.Layout.discard1Y + setup.Layout.discard0Y) / 2;
                doneCode = 7;
            } else if (seat == 2) {
                px = setup.Layout.discard2X;
                py = setup.Layout.discard2Y;
                tx = setup.Layout.screenWidth / 2;
                ty = -2 * setup.Layout.tileHeight;
                doneCode = 11;
            } else if (seat == 3) {
                px = setup.Layout.discard3X;
                py = setup.Layout.discard3Y;
                tx = -2 * setup.Layout.tileWidth;
                ty = (setup.Layout.discard1Y + setup.Layout.discard0Y) / 2;
                doneCode = 23;
            } else {
                tx = 0;
                ty = 0;
                px = 0;
                py = 0;
                doneCode = 2;
            }
            // From the seat's off-screen hand to its discard slot; done codes 7, 11 and 23 go on
            // with the next seat's draw.
            startMoveAnimation(tile, tx, ty, px, py, 2, doneCode, 500);
            return;
        }
        // Indicator shown: 8 from the showing device, 13 [13, seat] from the host for a computer
        // seat.
        case 8:
        case 13: {
            if (nbuf[0] == 13 && nbuf.length < 2) {
                return;
            }
            byte seat;
            if ((seat = nbuf[0] == 13 ? seatOffset(nbuf[1]) : seatIndex(fromId)) == 1) {
                runAction(28);
                return;
            }
            if (seat == 2) {
                runAction(29);
                return;
            }
            if (seat == 3) {
                runAction(30);
                return;
            }
            break;
        }
        // Next closed-pile tiles: up to five values written from deckIndex on.
        case 17:
            for (i = 1; i < 6 && i < nbuf.length; i++) {
                if (i - 1 + deckIndex < deck.length) {
                    deck[i - 1 + deckIndex] = nbuf[i];
                }
            }
            return;
        // Empty closed pile: the deal is dropped without points and the group waits, with
        // pendingAction 5, for a new one.
        case 18:
            gameOver = false;
            waitStart = -1L;
            actionWaiting = false;
            turnStart = System.currentTimeMillis();
            showMessage("Yerde kapalı taş kalmadığından dolayı, oyun yeniden başlatılacak", setup.Layout.screenWidth / 2, setup.Layout.screenHeight / 2, -1, -1, 1000, 3);
            turnStart = System.currentTimeMillis();
            turnTimer = System.currentTimeMillis();
            lastAction = 5;
            pendingAction = 5;
            round++;
            return;
        // Game results the host sends each device: 19 won, 20 lost.
        case 19:
            activeScreen.hide();
            vibrateOnCode(6);
            showMessage("Tebrikler\nOyunu Kazandınız!", 2, setup.Layout.screenHeight / 2, setup.Layout.screenWidth - 4, normalFont.getHeight() * 2, 3000, 6);
            phase = 3;
            gameOver = true;
            return;
        case 20:
            activeScreen.hide();
            vibrateOnCode(7);
            showMessage("Oyunu Kaybettiniz!", 2, setup.Layout.screenHeight / 2, setup.Layout.screenWidth - 4, normalFont.getHeight() * 2, 3000, 6);
            phase = 3;
            gameOver = true;
            return;
        case 21:
            activeScreen.hide();
            // paint state 1800 leaves for the main menu once this message is gone.
            hostExited = true;
            activeScreen.showMessage("Yönetici Bluetooth oyunu kapattığı için, oyun kapatılıyor", 2000, 0, setup.Layout.screenHeight / 2, false, Graphics.VCENTER);
            return;
        // The host restarted the game: scores and round reset, and its deal follows.
        case 22:
            scores[0] = startScore;
            scores[1] = startScore;
            scores[2] = startScore;
            scores[3] = startScore;
            round = 0;
            return;
        // The host's game settings [23, colorSetting, startScore], which also reset the scores.
        case 23:
            if (nbuf.length < 3) {
                break;
            }
            colorSetting = nbuf[1];
            startScore = nbuf[2];
            scores[0] = startScore;
            scores[1] = startScore;
            scores[2] = startScore;
            scores[3] = startScore;
            break;
        // Full table state, as built by sendState.
        case 24:
            restoreState(nbuf);
            return;
        default:
            break;
        }
    }

    /**
     * Turns a seat number in host numbering into this device's numbering by subtracting this
     * device's host seat. Example: for a device at host seat 1, host seat 0 becomes (0 - 1 + 4) %
     * 4 = 3, the left seat. -1 when no seat table is known or this device is not in it.
     */
    private byte seatOffset(byte seat) {
        if (seatIds == null) {
            return -1;
        }
        for (int i = 0; i < seatIds.length; i++) {
            if (seatIds[i] == activeScreen.getPlayerId()) {
                return (byte) ((seat - i + 4) % 4);
            }
        }
        return -1;
    }

    /**
     * Local seat of device id: its host seat minus this device's, modulo 4. Example: seatIds {5,
     * 9, -1, 7} seen from device 9 put device 7 at (3 - 1 + 4) % 4 = 2, across the table. -1 when
     * either id is not found.
     */
    private byte seatIndex(byte id) {
        if (seatIds == null) {
            return -1;
        }
        for (int i = 0; i < seatIds.length; i++) {
            if (seatIds[i] == activeScreen.getPlayerId()) {
                for (int j = 0; j < seatIds.length; j++) {
                    if (seatIds[j] == id) return (byte)((j - i + 4) % 4);
                }
            }
        }
        return -1;
    }

    /**
     * Handles session events: 1 with resumeToken returns to the main menu, 3 starts the game with
     * the gathered devices, 4 shows a found-game message.
     */
    public final void onEvent(int event, Object data) {
        switch (event) {
        case 1:
            if (data == GameTokens.resumeToken) {
                screenState = 100;
                return;
            }
            break;
        case 3:
            beginSession();
            return;
        case 4:
            activeScreen.showMessage("Bluetooth oyun bulundu.\nSekronizasyon yapılıyor..", -1, 0, setup.Layout.screenHeight / 2, false, Graphics.VCENTER);
            break;
        default:
            break;
        }
    }

    /**
     * Makes menuScreen the active overlay and starts it; the seat names are marked as not yet
     * known.
     */
    public final void showLocalMenu() {
        pendingAction = -1;
        menuScreen.start();
        activeScreen = menuScreen;
        namesReady = false;
    }

    /**
     * Makes onlineScreen the active overlay and starts it; the seat names are marked as not yet
     * known.
     */
    public final void showOnlineMenu() {
        pendingAction = -1;
        onlineScreen.start();
        activeScreen = onlineScreen;
        namesReady = false;
    }

    /**
     * Loads the translucent overlay image on first use.
     */
    public final Image getTransparentImage() {
        if (transparentImage == null) transparentImage = loadImage("/trans.png");
        return transparentImage;
    }

    /**
     * Reports the layout size rather than the canvas's own; applyLayout reads the real size
     * through super.
     */
    public final int getWidth() {
        return setup.Layout.screenWidth;
    }

    public final int getHeight() {
        return setup.Layout.screenHeight;
    }

    /**
     * Returns a fixed identifier string for this game.
     */
    public final String getGameId() {
        return "C9555988E13D43B9A016F423F995DF01";
    }

    /**
     * Returns the fixed service name.
     */
    public final String getServiceName() {
        return "bt_okey";
    }

    /**
     * Starts a Bluetooth game with the devices from setSeatData. The lowest id hosts: it seats the
     * players, names all four seats, sends the seat table and its settings, and deals. Other
     * devices show a dealing message and wait for messages 3, 23 and 1.
     */
    private void beginSession() {
        connecting = true;
        // Set 5 s back so the first deal message passes the 1 s check at once.
        turnStart = System.currentTimeMillis() - 5000L;
        pendingAction = -1;
        waitStart = -1L;
        actionWaiting = true;
        hostExited = false;
        // the device with the lowest id hosts the game
        byte lowest = activeScreen.getPlayerId();
        for (int i = 0; i < remoteIds.length; i++) {
            if (remoteIds[i] < lowest) {
                lowest = remoteIds[i];
            }
        }
        connected = false;
        playerNames = new String[4];
        isHost = false;
        // The host takes seat 0. With two ids only the opposite seat 2 is taken, with three seats
        // 2 and 3, with four seats 2, 3 and 1, each the next higher id after the previous seat.
        // Free seats stay -1 and are played by the host.
        if (lowest == activeScreen.getPlayerId()) {
            connected = true;
            isHost = true;
            seatIds = new byte[4];
            seatIds[0] = activeScreen.getPlayerId();
            seatIds[1] = -1;
            seatIds[2] = -1;
            seatIds[3] = -1;
            scores = new int[4];
            scores[0] = startScore;
            scores[1] = startScore;
            scores[2] = startScore;
            scores[3] = startScore;
            if (remoteIds.length == 2) {
                seatIds[2] = nearestSeat(activeScreen.getPlayerId(), remoteIds);
            } else if (remoteIds.length == 3) {
                seatIds[2] = nearestSeat(activeScreen.getPlayerId(), remoteIds);
                seatIds[3] = nearestSeat(seatIds[2], remoteIds);
            } else if (remoteIds.length == 4) {
                seatIds[2] = nearestSeat(activeScreen.getPlayerId(), remoteIds);
                seatIds[3] = nearestSeat(seatIds[2], remoteIds);
                seatIds[1] = nearestSeat(seatIds[3], remoteIds);
            }
            playerNames[0] = defaultNames[0];
            // A seat takes its device's name, otherwise the default name for that seat.
            for (int seat = 1; seat < seatIds.length; seat++) {
                if (seatIds[seat] != -1) {
                    boolean found = false;
                    for (int r = 0; r < remoteIds.length; r++) {
                        if (remoteIds[r] == seatIds[seat]) {
                            playerNames[seat] = remoteNames[r];
                            found = true;
                            break;
                        }
                    }
                    if (found) continue;
                }
                playerNames[seat] = defaultNames[seat];
            }
            for (int k = 0; k < playerNames.length; k++) {
                if (playerNames[k] == null) playerNames[k] = "";
            }
            round = 0;
            byte[] msgSeatIds = new byte[seatIds.length + 1];
            msgSeatIds[0] = 3;
            System.arraycopy(seatIds, 0, msgSeatIds, 1, seatIds.length);
            // The seat table [3, ids] is sent with target 15, like every message here not
            // addressed to one device id, followed by [23, colorSetting, startScore].
            activeScreen.sendData((byte) 15, msgSeatIds);
            byte[] colorMsg = new byte[] { 23, (byte) colorSetting, (byte) startScore };
            activeScreen.sendData((byte) 15, colorMsg);
            // Deals round 0, in which the host starts.
            dealRound();
        } else {
            activeScreen.hide();
            activeScreen.showMessage("Taşlar dağıtılıyor...", -1, 0, setup.Layout.screenHeight / 2, false, Graphics.VCENTER);
        }
        for (int k = 0; k < playerNames.length; k++) {
            if (playerNames[k] == null) playerNames[k] = "";
        }
        connecting = false;
    }

    /**
     * The host's version of resetRound: checks for game over, shuffles and deals, then sends each
     * device its rack and everyone the next deck tiles. On game over each device is sent 19 or 20
     * and the host shows its own result.
     */
    private void dealRound() {
        pendingSeat = -1;
        gameOver = false;
        pendingAction = -1;
        activeScreen.hide();
        busy = false;
        int eliminated = 0;
        movingTile = -1;
        for (int i = 0; i < scores.length; i++) {
            if (scores[i] <= 0) {
                eliminated++;
            }
        }
        if (eliminated >= 2) {
            for (int k = 1; k < scores.length; k++) {
                if (seatIds[k] != -1) {
                    // A device whose seat has 0 or fewer points gets 20, the others 19.
                    activeScreen.sendData(seatIds[k], new byte[] { scores[k] <= 0 ? (byte) 20 : (byte) 19 });
                }
            }
            String endMsg;
            if (scores[0] > 0) {
                vibrateOnCode(6);
                endMsg = "Tebrikler\nOyunu Kazandınız!";
            } else {
                vibrateOnCode(7);
                endMsg = "Oyunu Kaybettiniz!";
            }
            showMessage(endMsg, 2, setup.Layout.screenHeight / 2, setup.Layout.screenWidth - 4, normalFont.getHeight() * 2, 3000, 6);
            phase = 3;
            round = -1;
            gameOver = true;
            return;
        }
        racks = new int[4][24];
        for (int i = 0; i < racks.length; i++) {
            for (int j = 0; j < racks[i].length; j++) {
                racks[i][j] = -1;
            }
        }
        discardSlots = new int[4][2];
        for (int i = 0; i < discardSlots.length; i++) {
            for (int j = 0; j < discardSlots[i].length; j++) {
                discardSlots[i][j] = -1;
            }
        }
        indicatorTile = -1;
        deck = new int[106];
        deckIndex = 0;
        deckEmpty = false;
        Vector deckPool = new Vector();
        for (int i = 0; i < 106; i++) {
            deckPool.addElement(new Integer(i));
        }
        for (int i = 0; i < deck.length; i++) {
            int slot = Math.abs(random.nextInt()) % deckPool.size();
            deck[i] = ((Integer) deckPool.elementAt(slot)).intValue();
            deckPool.removeElementAt(slot);
        }
        for (int i = 0; i < deck.length; i++) {
            deck[i] %= 53;
        }
        if (deck[deckIndex] == 52) {
            int temp;
            if (deck[deckIndex + 1] == 52) {
                temp = deck[deckIndex];
                deck[deckIndex] = deck[deckIndex + 2];
                deck[deckIndex + 2] = temp;
            } else {
                temp = deck[deckIndex];
                deck[deckIndex] = deck[deckIndex + 1];
                deck[deckIndex + 1] = temp;
            }
        }
        indicatorTile = drawNextTile();
        deckIndex++;
        for (int p = 0; p < 4; p++) {
            for (int t = 0; t < 14; t++) {
                int tile = drawNextTile();
                racks[(round + p) % 4][t] = tile;
            }
        }
        selectedSlot = -1;
        arrowSteps = 0;
        drawnCount = 0;
        turnTimer = -1L;
        lastAction = -1;
        if (round % 4 == 0) {
            phase = 2;
            racks[0][14] = drawNextTile();
        } else if (round % 4 == 1) {
            phase = 3;
            racks[1][14] = drawNextTile();
            // A computer or remote starter begins after an invisible 2 s move off-screen whose
            // done code starts that seat's decision, giving the devices time to take the deal.
            startMoveAnimation(0, -100, -100, -100, -100, 2, 4, 2000);
        } else if (round % 4 == 2) {
            phase = 3;
            racks[2][14] = drawNextTile();
            startMoveAnimation(0, -100, -100, -100, -100, 2, 8, 2000);
        } else if (round % 4 == 3) {
            phase = 3;
            racks[3][14] = drawNextTile();
            startMoveAnimation(0, -100, -100, -100, -100, 2, 12, 2000);
        }
        activeScreen.showMessage("\nYeni El Başlıyor..\n", 1500, 0, 0, false, Graphics.TOP);
        okeyTaken = 0;
        // Deal message per device: [1, indicator, round % 4 as the starting host seat, 1, its 24
        // rack cells].
        byte[][] msgs = new byte[4][];
        for (int seat = 1; seat < seatIds.length; seat++) {
            if (seatIds[seat] != -1) {
                msgs[seat] = new byte[4 + racks[seat].length];
                msgs[seat][0] = 1;
                msgs[seat][1] = (byte) indicatorTile;
                msgs[seat][2] = (byte) (round % 4);
                msgs[seat][3] = 1;
                for (int i = 0; i < racks[seat].length; i++) {
                    msgs[seat][4 + i] = (byte) racks[seat][i];
                }
                activeScreen.sendData(seatIds[seat], msgs[seat]);
            }
        }
        // Then the next five closed-pile tiles go to everyone.
        sendTurnMessage((byte) 17);
        selectedSlot = -1;
        cursor = 0;
    }

    /**
     * Connected means an active overlay that is visible.
     */
    private boolean isConnected() {
        if (activeScreen == null) {
            return false;
        }
        return activeScreen.isVisible();
    }

    /**
     * Sends [action, tile] to everyone when connected; after a throw (7) the host also sends the
     * next five deck tiles.
     */
    private void sendAction(byte action, byte tile) {
        if (activeScreen == null) {
            return;
        }
        if (!activeScreen.isVisible()) {
            return;
        }
        byte[] msg = new byte[] { action, tile };
        activeScreen.sendData((byte) 15, msg);
        if (action == 7 && isHost) {
            sendTurnMessage((byte) 17);
        }
    }

    /**
     * Sends a one-byte code to everyone when connected, except 17, which carries the next five
     * deck tiles as [17, t0 … t4]; places past the end of the deck stay 0.
     */
    private void sendTurnMessage(byte code) {
        if (activeScreen == null) {
            return;
        }
        if (!activeScreen.isVisible()) {
            return;
        }
        byte[] msg;
        if (code == 17) {
            msg = new byte[6];
            msg[0] = 17;
            for (int i = 0; i < 5; i++) {
                if (deckIndex + i < deck.length) {
                    msg[1 + i] = (byte) deck[i + deckIndex];
                }
            }
        } else {
            msg = new byte[] { code };
        }
        activeScreen.sendData((byte) 15, msg);
    }

    /**
     * A seat's decision step. It records pendingSeat = seat * 2 + 1, and plays only when the seat
     * is a computer and this device hosts: finish if the hand is complete (message 11), restart
     * when the closed pile is empty (message 18), else throw cell 14 onto the seat's discard slot
     * (message 12). Human seats throw from their own device.
     */
    private void handleSeatTurn(int seat) {
        pendingSeat = seat * 2 + 1;
        if (seatIds[seat] != -1) return;
        if (!isHost) return;

        int finishAction = 0;
        int discardAction = 0;
        int closedX = setup.Layout.centerClosedX;
        int closedY = setup.Layout.centerClosedY;
        int startX;
        int startY;
        int targetX;
        int targetY;

        switch (seat) {
        case 1:
            startX = setup.Layout.screenWidth + setup.Layout.tileWidth * 2;
            startY = (setup.Layout.discard1Y + setup.Layout.discard0Y) / 2;
            targetX = setup.Layout.discard1X;
            targetY = setup.Layout.discard1Y;
            finishAction = 20;
            discardAction = 7;
            break;
        case 2:
            startX = setup.Layout.screenWidth / 2;
            startY = -2 * setup.Layout.tileHeight;
            targetX = setup.Layout.discard2X;
            targetY = setup.Layout.discard2Y;
            finishAction = 21;
            discardAction = 11;
            break;
        case 3:
            startX = -2 * setup.Layout.tileWidth;
            startY = (setup.Layout.discard1Y + setup.Layout.discard0Y) / 2;
            targetX = setup.Layout.discard3X;
            targetY = setup.Layout.discard3Y;
            finishAction = 22;
            discardAction = 23;
            break;
        default:
            startX = -2 * setup.Layout.tileWidth;
            startY = (setup.Layout.discard1Y + setup.Layout.discard0Y) / 2;
            targetX = setup.Layout.discard3X;
            targetY = setup.Layout.discard3Y;
            break;
        }

        if (tryCompleteHand(seat)) {
            int tile = racks[seat][14];
            racks[seat][14] = -1;
            startMoveAnimation(tile, startX, startY, closedX, closedY, 2, finishAction, 500);
            pendingAction = seat;
            actionWaiting = false;
            byte[] msg = new byte[3 + racks[seat].length];
            msg[0] = 11;
            msg[1] = (byte) seat;
            msg[2] = (byte) tile;
            for (int i = 0; i < racks[seat].length; i++) {
                msg[3 + i] = (byte) racks[seat][i];
            }
            activeScreen.sendData((byte) 15, msg);
            showMessage(playerNames[seat] + " oyunu bitirdi!", setup.Layout.screenWidth / 2, setup.Layout.screenHeight / 2, -1, -1, 1000, 3);
            return;
        }

        // Closed pile empty: no throw, and the group waits for a new deal.
        if (deck.length - deckIndex == 0) {
            waitStart = -1L;
            actionWaiting = false;
            turnStart = System.currentTimeMillis();
            showMessage("Yerde kapalı taş kalmadığından dolayı, oyun yeniden başlatılacak", setup.Layout.screenWidth / 2, setup.Layout.screenHeight / 2, -1, -1, 1000, 3);
            sendTurnMessage((byte) 18);
            turnStart = System.currentTimeMillis();
            turnTimer = System.currentTimeMillis();
            lastAction = 5;
            pendingAction = 5;
            round++;
            return;
        }

        int tile = racks[seat][14];
        racks[seat][14] = -1;
        startMoveAnimation(tile, startX, startY, targetX, targetY, 2, discardAction, 500);
        byte[] msg = new byte[] { 12, (byte) seat, (byte) tile };
        activeScreen.sendData((byte) 15, msg);
    }

    /**
     * A seat's draw step after the previous seat threw. It records pendingSeat = seat * 2, and
     * only the host plays a computer seat: while drawnCount is below 4 it may show the indicator
     * (message 13), then it takes the thrown tile if it fits a group (message 9) or draws from the
     * closed pile (message 10).
     */
    private void handleSeatDraw(int seat) {
        pendingSeat = seat * 2;

        if (seatIds[seat] != -1) {
            return;
        }
        if (!isHost) {
            return;
        }

        int startX = setup.Layout.centerClosedX;
        int startY = setup.Layout.centerClosedY;
        int handX;
        int handY;
        int discardX;
        int discardY;
        int turnAction;
        int indicatorAction;

        switch (seat) {
        case 1:
            handX = setup.Layout.screenWidth + setup.Layout.tileWidth * 2;
            handY = (setup.Layout.discard1Y + setup.Layout.discard0Y) / 2;
            discardX = setup.Layout.discard0X;
            discardY = setup.Layout.discard0Y;
            turnAction = 4;
            indicatorAction = 28;
            break;
        case 2:
            handX = setup.Layout.screenWidth / 2;
            handY = -2 * setup.Layout.tileHeight;
            discardX = setup.Layout.discard1X;
            discardY = setup.Layout.discard1Y;
            turnAction = 8;
            indicatorAction = 29;
            break;
        default:
            handX = -2 * setup.Layout.tileWidth;
            handY = (setup.Layout.discard1Y + setup.Layout.discard0Y) / 2;
            discardX = setup.Layout.discard2X;
            discardY = setup.Layout.discard2Y;
            turnAction = 12;
            indicatorAction = 30;
            break;
        }

        if (drawnCount < 4) {
            for (int k = 0; k < racks[seat].length; k++) {
                if (racks[seat][k] == indicatorTile) {
                    runAction(indicatorAction);
                    byte[] msg = new byte[] { 13, (byte) seat };
                    activeScreen.sendData((byte) 15, msg);
                }
            }
        }

        int drawnTile = popDiscard(seat - 1);

        // fitsNoGroup only tests the tile, so the discard is put back before the seat draws from
        // the deck.
        if (fitsNoGroup(seat, drawnTile)) {
            racks[seat][14] = drawNextTile();
            startMoveAnimation(-2, startX, startY, handX, handY, 2, turnAction, 500);
            byte[] msg = new byte[] { 10, (byte) seat };
            activeScreen.sendData((byte) 15, msg);
            pushDiscard(seat - 1, drawnTile);
            return;
        }
        racks[seat][14] = drawnTile;
        startMoveAnimation(drawnTile, discardX, discardY, handX, handY, 2, turnAction, 500);
        byte[] msg = new byte[] { 9, (byte) seat };
        activeScreen.sendData((byte) 15, msg);
    }

    private static byte nearestSeat(byte from, byte[] ids) {
        byte best = from;
        byte bestDistance = 127;
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] > from && Math.abs(ids[i] - from) < bestDistance) {
                bestDistance = (byte) Math.abs(ids[i] - from);
                best = ids[i];
            }
        }

        return best;
    }

    public final void drawConnecting(Graphics graphics) {
        graphics.setClip(0, 0, setup.Layout.screenWidth, setup.Layout.screenHeight);
        graphics.setColor(0x820006);
        graphics.fillRect(0, 0, setup.Layout.screenWidth, setup.Layout.screenHeight);
        graphics.drawImage(tableImage, boardX, boardY, Graphics.LEFT | Graphics.TOP);
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(setup.Layout.discard0X - 1, setup.Layout.discard0Y - 1, setup.Layout.tileWidth + 2, setup.Layout.tileHeight + 2);
        graphics.fillRect(setup.Layout.discard1X - 1, setup.Layout.discard1Y - 1, setup.Layout.tileWidth + 2, setup.Layout.tileHeight + 2);
        graphics.fillRect(setup.Layout.discard2X - 1, setup.Layout.discard2Y - 1, setup.Layout.tileWidth + 2, setup.Layout.tileHeight + 2);
        graphics.fillRect(setup.Layout.discard3X - 1, setup.Layout.discard3Y - 1, setup.Layout.tileWidth + 2, setup.Layout.tileHeight + 2);
        graphics.setColor(0x333366);
        graphics.fillRect(setup.Layout.discard0X, setup.Layout.discard0Y, setup.Layout.tileWidth, setup.Layout.tileHeight);
        graphics.fillRect(setup.Layout.discard1X, setup.Layout.discard1Y, setup.Layout.tileWidth, setup.Layout.tileHeight);
        graphics.fillRect(setup.Layout.discard2X, setup.Layout.discard2Y, setup.Layout.tileWidth, setup.Layout.tileHeight);
        graphics.fillRect(setup.Layout.discard3X, setup.Layout.discard3Y, setup.Layout.tileWidth, setup.Layout.tileHeight);
        if (namesReady) {
            graphics.setColor(0xFFFFFF);
            graphics.setFont(normalFont);
            int y = setup.Layout.row1Gap + boardY - setup.Layout.fontHeightGap;
            graphics.drawString(playerNames[0], setup.Layout.screenWidth / 2, y - (setup.Layout.fontHeightGap + graphics.getFont().getHeight()), Graphics.HCENTER | Graphics.BOTTOM);
            graphics.drawString(playerNames[1], setup.Layout.screenWidth - setup.Layout.fontWidthGap, (setup.Layout.discard1Y + setup.Layout.discard0Y) / 2, Graphics.RIGHT | Graphics.TOP);
            graphics.drawString(playerNames[2], setup.Layout.screenWidth / 2, setup.Layout.fontHeightGap, Graphics.HCENTER | Graphics.TOP);
            graphics.drawString(playerNames[3], setup.Layout.fontWidthGap, (setup.Layout.discard1Y + setup.Layout.discard0Y) / 2, Graphics.LEFT | Graphics.TOP);
        }
        drawTile(graphics, -2, setup.Layout.centerOpenX, setup.Layout.centerOpenY);
        drawTile(graphics, -2, setup.Layout.centerClosedX, setup.Layout.centerClosedY);
    }

    public final void setSeatData(byte[] ids, String[] names) {
        remoteIds = ids;
        remoteNames = names;
    }

    public final void sendState(byte deviceId) {
        int seatForTarget;
        byte turnByte;
        byte[] stateMsg;
        if (isHost) {
            stateMsg = new byte[100];
            int pos = 0;
            stateMsg[pos] = 24;
            pos++;
            stateMsg[pos] = (byte) deckIndex;
            pos++;
            for (int i = 0; i < 5; i++) {
                if (deckIndex + i < deck.length) {
                    stateMsg[pos] = (byte) deck[i + deckIndex];
                    pos++;
                }
            }
            seatForTarget = seatIndex(deviceId);
            if (seatForTarget < 0 || seatForTarget >= racks.length) {
                return;
            }
            for (int i = 0; i < racks[seatForTarget].length; i++) {
                stateMsg[pos] = (byte) racks[seatForTarget][i];
                pos++;
            }
            for (int i = 0; i < scores.length; i++) {
                stateMsg[pos] = (byte) scores[i];
                pos++;
            }
            for (int i = 0; i < discardSlots.length; i++) {
                stateMsg[pos] = (byte) discardSlots[i][0];
                pos++;
                stateMsg[pos] = (byte) discardSlots[i][1];
                pos++;
            }
            for (int i = 0; i < seatIds.length; i++) {
                stateMsg[pos] = seatIds[i];
                pos++;
            }
            int targetSeat = -1;
            for (int i = 0; i < seatIds.length; i++) {
                if (seatIds[i] == deviceId) {
                    targetSeat = i;
                    break;
                }
            }
            if (targetSeat * 2 == pendingSeat) {
                turnByte = 1;
            } else if (targetSeat * 2 + 1 == pendingSeat) {
                turnByte = 2;
            } else {
                turnByte = 3;
            }
            stateMsg[pos] = turnByte;
            pos++;
            stateMsg[pos] = (byte) indicatorTile;
            pos++;

            byte[] exact = new byte[pos];
            System.arraycopy(stateMsg, 0, exact, 0, exact.length);
            activeScreen.sendData(deviceId, exact);
        }
    }

    private boolean isCompleteState(byte[] nbuf) {
        if (nbuf.length < 2 || nbuf[1] < 0 || nbuf[1] > 106) return false;
        int seatPos = 2 + Math.min(5, 106 - nbuf[1]) + 24 + 4 + 8;
        if (nbuf.length < seatPos + 4 + 2) return false;
        for (int i = 0; i < 4; i++) {
            if (nbuf[seatPos + i] == activeScreen.getPlayerId()) return true;
        }
        return false;
    }

    private void restoreState(byte[] nbuf) {
        if (!isCompleteState(nbuf)) {
            return;
        }
        connected = false;
        startGame();
        connecting = true;
        turnStart = System.currentTimeMillis() - 5000L;
        pendingAction = -1;
        actionWaiting = true;
        hostExited = false;
        playerNames = new String[4];
        isHost = false;
        for (int i = 0; i < playerNames.length; i++) {
            if (playerNames[i] == null) {
                playerNames[i] = "";
            }
        }
        int pos = 0;
        pos++;
        deckIndex = nbuf[1];
        pos++;
        for (int i = 0; i < 5; i++) {
            if (deckIndex + i < deck.length) {
                deck[i + deckIndex] = nbuf[pos];
                pos++;
            }
        }

        for (int i = 0; i < racks[0].length; i++) {
            racks[0][i] = nbuf[pos];
            pos++;
        }

        int[] savedScores = new int[scores.length];
        for (int i = 0; i < scores.length; i++) {
            savedScores[i] = nbuf[pos];
            pos++;
        }

        int[][] savedDiscards = new int[4][2];
        for (int i = 0; i < discardSlots.length; i++) {
            savedDiscards[i][0] = nbuf[pos];
            pos++;
            savedDiscards[i][1] = nbuf[pos];
            pos++;
        }

        seatIds = new byte[4];
        for (int i = 0; i < seatIds.length; i++) {
            seatIds[i] = nbuf[pos];
            pos++;
        }
        byte[] seatMsg = new byte[5];
        seatMsg[0] = 3;
        seatMsg[1] = seatIds[0];
        seatMsg[2] = seatIds[1];
        seatMsg[3] = seatIds[2];
        seatMsg[4] = seatIds[3];
        onNetMessage((byte) 0, seatMsg);
        byte offset = seatIndex(seatIds[0]);

        for (int i = 0; i < scores.length; i++) {
            scores[(offset + i) % 4] = savedScores[i];
        }

        for (int i = 0; i < discardSlots.length; i++) {
            discardSlots[(offset + i) % 4][0] = savedDiscards[i][0];
            discardSlots[(offset + i) % 4][1] = savedDiscards[i][1];
        }

        phase = nbuf[pos];
        pos++;
        indicatorTile = nbuf[pos];
        screenState = 1800;
        connecting = false;
        connected = true;
        waitStart = -1L;
        activeScreen.hide();
    }

    public final void onSeatLeft(byte deviceId) {
        String[] names = new String[4];
        System.arraycopy(playerNames, 0, names, 0, 4);
        byte[] seats = new byte[4];
        byte[] ids = new byte[remoteIds.length - 1];
        String[] remaining = new String[remoteNames.length - 1];
        int count = 0;
        String leaverName = "friend";
        int leftSeat = -1;
        for (int i = 0; i < remoteIds.length; i++) {
            if (remoteIds[i] != deviceId) {
                ids[count] = remoteIds[i];
                remaining[count] = remoteNames[i];
                count++;
            } else {
                leaverName = remoteNames[i];
            }
        }
        activeScreen.showMessage(leaverName + " yerine yapay zeka ile oyuna devam edeceksiniz.", 3000, 0, setup.Layout.screenHeight / 2, true, Graphics.VCENTER);
        System.arraycopy(seatIds, 0, seats, 0, 4);
        for (int i = 0; i < seatIds.length; i++) {
            if (seatIds[i] == deviceId) {
                leftSeat = i;
                names[seatOffset((byte) i)] = defaultNames[i];
                seats[i] = -1;
                break;
            }
        }

        seatIds = seats;
        playerNames = names;
        remoteIds = ids;
        remoteNames = remaining;
        // the leaver was on turn: replay its step so the AI takes over
        if (phase == 3 && (leftSeat * 2 == pendingSeat || leftSeat * 2 + 1 == pendingSeat)) {
            int doneCode;
            switch (pendingSeat) {
            case 2:
                doneCode = 3;
                break;
            case 3:
                doneCode = 4;
                break;
            case 4:
                doneCode = 7;
                break;
            case 5:
                doneCode = 8;
                break;
            case 6:
                doneCode = 11;
                break;
            case 7:
                doneCode = 12;
                break;
            default:
                return;
            }
            startMoveAnimation(-1, -setup.Layout.tileWidth, -setup.Layout.tileHeight, -setup.Layout.tileWidth, -setup.Layout.tileHeight, 2, doneCode, 2000);
        }
    }

    private void applyLayout(int width, int height) {
        try {
            String key = width + "x" + height;
            smallScreen = false;
            Hashtable values;
            Enumeration names = (values = layoutValues(key)).keys();
            while (names.hasMoreElements()) {
                String name = names.nextElement().toString();
                values.put(name, values.get(name).toString().trim());
            }
            setup.Layout.screenWidth = Short.parseShort(values.get("SCREENWIDTH").toString());
            setup.Layout.screenHeight = Short.parseShort(values.get("SCREENHEIGHT").toString());
            setup.Layout.menuStartX = Short.parseShort(values.get("MENU_START_X").toString());
            setup.Layout.textGap = Short.parseShort(values.get("TEXT_GAP_4_NORMAL_FONT").toString());
            setup.Layout.titleStart = Short.parseShort(values.get("BASLIKLAR_START").toString());
            setup.Layout.ingameMenuHeight = Short.parseShort(values.get("INGAME_MENU_HEIGHT").toString());
            setup.Layout.fontHeightGap = Short.parseShort(values.get("FONT_HEIGT_GAP").toString());
            setup.Layout.fontWidthGap = Short.parseShort(values.get("FONT_WIDHT_GAP").toString());
            setup.Layout.tileWidth = Short.parseShort(values.get("TASLAR_WIDTH").toString());
            setup.Layout.tileHeight = Short.parseShort(values.get("TASLAR_HEIGHT").toString());
            setup.Layout.discard0X = Short.parseShort(values.get("ATILANLAR_0_X").toString());
            setup.Layout.discard0Y = Short.parseShort(values.get("ATILANLAR_0_Y").toString());
            setup.Layout.discard1X = Short.parseShort(values.get("ATILANLAR_1_X").toString());
            setup.Layout.discard1Y = Short.parseShort(values.get("ATILANLAR_1_Y").toString());
            setup.Layout.discard2X = Short.parseShort(values.get("ATILANLAR_2_X").toString());
            setup.Layout.discard2Y = Short.parseShort(values.get("ATILANLAR_2_Y").toString());
            setup.Layout.discard3X = Short.parseShort(values.get("ATILANLAR_3_X").toString());
            setup.Layout.discard3Y = Short.parseShort(values.get("ATILANLAR_3_Y").toString());
            setup.Layout.centerOpenX = Short.parseShort(values.get("ORTA_ACIKTAS_X").toString());
            setup.Layout.centerOpenY = Short.parseShort(values.get("ORTA_ACIKTAS_Y").toString());
            setup.Layout.centerClosedX = Short.parseShort(values.get("ORTA_KAPALITAS_X").toString());
            setup.Layout.centerClosedY = Short.parseShort(values.get("ORTA_KAPALITAS_Y").toString());
            setup.Layout.animSpeedX = Short.parseShort(values.get("ANIMATION_V_X").toString());
            setup.Layout.animSpeedY = Short.parseShort(values.get("ANIMATION_V_Y").toString());
            setup.Layout.row1Gap = Short.parseShort(values.get("TAHTA_1SATIR_Y_GAP").toString());
            setup.Layout.row2Gap = Short.parseShort(values.get("TAHTA_2SATIR_Y_GAP").toString());
            setup.Layout.rackXGap = Short.parseShort(values.get("TAHTA_X_GAP").toString());
            setup.Layout.arrowHeight = Short.parseShort(values.get("ARROW_HEIGHT").toString());
            setup.Layout.arrowWidth = Short.parseShort(values.get("ARROW_WIDTH").toString());
            columns = Short.parseShort(values.get("column_sayisi").toString());
            setup.Layout.screenWidth = (short) super.getWidth();
            setup.Layout.screenHeight = (short) super.getHeight();
            if (setup.Layout.screenWidth == 176 && setup.Layout.screenHeight < 208) {
                setup.Layout.screenHeight = 208;
            }
            Object code;
            if ((code = values.get("GAME_A_KEYCODE")) != null) {
                setup.Layout.gameAKeycode = Short.parseShort(code.toString());
            }
            Object codeB;
            if ((codeB = values.get("GAME_B_KEYCODE")) != null) {
                setup.Layout.gameBKeycode = Short.parseShort(codeB.toString());
            }
        } catch (Exception e) {
        }
    }

    private static Hashtable layoutValues(String size) throws Exception {
        Hashtable hashtable = new Hashtable();
        if (size.equals("240x320")) {
            hashtable.put("SCREENWIDTH", "240");
            hashtable.put("SCREENHEIGHT", "320");
            hashtable.put("TASLAR_WIDTH", "20");
            hashtable.put("TASLAR_HEIGHT", "30");
            hashtable.put("ARROW_HEIGHT", "15");
            hashtable.put("ARROW_WIDTH", "15");
            hashtable.put("TAHTA_1SATIR_Y_GAP", "2");
            hashtable.put("TAHTA_2SATIR_Y_GAP", "36");
            hashtable.put("ATILANLAR_2_X", "30");
            hashtable.put("ATILANLAR_2_Y", "30");
            hashtable.put("ATILANLAR_3_X", "30");
            hashtable.put("ATILANLAR_3_Y", "210");
            hashtable.put("ATILANLAR_0_X", "190");
            hashtable.put("ATILANLAR_0_Y", "210");
            hashtable.put("ATILANLAR_1_X", "190");
            hashtable.put("ATILANLAR_1_Y", "30");
            hashtable.put("ANIMATION_V_X", "8");
            hashtable.put("ANIMATION_V_Y", "8");
            hashtable.put("TAHTA_X_GAP", "5");
            hashtable.put("ORTA_ACIKTAS_X", "98");
            hashtable.put("ORTA_ACIKTAS_Y", "120");
            hashtable.put("ORTA_KAPALITAS_X", "122");
            hashtable.put("ORTA_KAPALITAS_Y", "120");
            hashtable.put("INGAME_MENU_HEIGHT", "40");
            hashtable.put("FONT_HEIGT_GAP", "7");
            hashtable.put("FONT_WIDHT_GAP", "7");
            hashtable.put("MENU_START_X", "10");
            hashtable.put("TEXT_GAP_4_NORMAL_FONT", "3");
            hashtable.put("BASLIKLAR_START", "20");
            hashtable.put("column_sayisi", "10");
        } else {
            hashtable.put("SCREENWIDTH", "176");
            hashtable.put("SCREENHEIGHT", "220");
            hashtable.put("INGAME_MENU_HEIGHT", "25");
            hashtable.put("FONT_HEIGT_GAP", "5");
            hashtable.put("FONT_WIDHT_GAP", "5");
            hashtable.put("TASLAR_WIDTH", "16");
            hashtable.put("TASLAR_HEIGHT", "25");
            hashtable.put("ATILANLAR_0_X", "141");
            hashtable.put("ATILANLAR_0_Y", "122");
            hashtable.put("ATILANLAR_1_X", "141");
            hashtable.put("ATILANLAR_1_Y", "20");
            hashtable.put("ATILANLAR_2_X", "20");
            hashtable.put("ATILANLAR_2_Y", "20");
            hashtable.put("ATILANLAR_3_X", "22");
            hashtable.put("ATILANLAR_3_Y", "122");
            hashtable.put("ORTA_ACIKTAS_X", "73");
            hashtable.put("ORTA_ACIKTAS_Y", "72");
            hashtable.put("ORTA_KAPALITAS_X", "90");
            hashtable.put("ORTA_KAPALITAS_Y", "72");
            hashtable.put("ANIMATION_V_X", "4");
            hashtable.put("ANIMATION_V_Y", "4");
            hashtable.put("TAHTA_X", "3");
            hashtable.put("TAHTA_Y", "160");
            hashtable.put("TAHTA_1SATIR_Y_GAP", "3");
            hashtable.put("TAHTA_2SATIR_Y_GAP", "30");
            hashtable.put("TAHTA_X_GAP", "6");
            hashtable.put("ARROW_HEIGHT", "15");
            hashtable.put("ARROW_WIDTH", "15");
            hashtable.put("MENU_START_X", "5");
            hashtable.put("TEXT_GAP_4_NORMAL_FONT", "2");
            hashtable.put("BASLIKLAR_START", "5");
            hashtable.put("column_sayisi", "10");
        }
        return hashtable;
    }

    private static void drawFrame(Graphics graphics, int color, int x, int y, int growLeft, int growRight, int growY) {
        graphics.setColor(color);
        graphics.drawRect(x - growLeft, y - growY, setup.Layout.tileWidth - 1 + growLeft + growRight, setup.Layout.tileHeight - 1 + 2 * growY);
        graphics.drawRect(x + 1 - growLeft, y + 1 - growY, setup.Layout.tileWidth - 3 + growLeft + growRight, setup.Layout.tileHeight - 3 + growY * 2);
    }

    private void drawTurnMarker(Graphics graphics) {
        graphics.setClip(0, 0, setup.Layout.screenWidth, setup.Layout.screenHeight);
        blinkFrame = (blinkFrame + 1) % 8;
        int pulse = 0;
        switch (blinkFrame / 2) {
        case 0:
            pulse = 0;
            break;
        case 1:
            pulse = 1;
            break;
        case 2:
            pulse = 2;
            break;
        case 3:
            pulse = 1;
            break;
        default:
            break;
        }
        int cursorX = boardX + setup.Layout.rackXGap + cursor % columns * setup.Layout.tileWidth;
        int cursorY = (cursor >= columns ? setup.Layout.row2Gap : setup.Layout.row1Gap) + boardY;
        int selectedX = -1;
        int selectedY = -1;
        int tile;
        if (selectedSlot >= 0 && selectedSlot < racks[0].length && (tile = racks[0][selectedSlot]) >= 0 && tile <= 52) {
            selectedX = boardX + setup.Layout.rackXGap + selectedSlot % columns * setup.Layout.tileWidth;
            selectedY = (selectedSlot >= columns ? setup.Layout.row2Gap : setup.Layout.row1Gap) + boardY;
        }
        if (selectedX != -1) {
            if (selectedSlot == cursor) {
                drawFrame(graphics, 0xFF0000, selectedX, selectedY, pulse, pulse, pulse);
                return;
            }
            if (selectedSlot - 1 == cursor) {
                drawFrame(graphics, 0xFF0000, selectedX, selectedY, 0, pulse, pulse);
                drawFrame(graphics, 0x0000FF, cursorX, cursorY, pulse, 0, pulse);
                return;
            }
            if (selectedSlot + 1 == cursor) {
                drawFrame(graphics, 0xFF0000, selectedX, selectedY, pulse, 0, pulse);
                drawFrame(graphics, 0x0000FF, cursorX, cursorY, 0, pulse, pulse);
                return;
            }
            drawFrame(graphics, 0xFF0000, selectedX, selectedY, pulse, pulse, pulse);
        }
        drawFrame(graphics, 0x0000FF, cursorX, cursorY, pulse, pulse, pulse);
    }

    private void drawTile(Graphics graphics, int index, int x, int y) {
        if (index == -2) {
            index = 53;
        }
        if (index != -1) {
            graphics.setClip(x, y, setup.Layout.tileWidth, setup.Layout.tileHeight);
            int srcX = index * setup.Layout.tileWidth % stonesImage.getWidth();
            int srcY = index / (stonesImage.getWidth() / setup.Layout.tileWidth) * setup.Layout.tileHeight;
            graphics.drawImage(stonesImage, x - srcX, y - srcY, Graphics.LEFT | Graphics.TOP);
            graphics.setClip(0, 0, setup.Layout.screenWidth, setup.Layout.screenHeight);
        }
    }

    private void startMoveAnimation(int tile, int startX, int startY, int targetX, int targetY, int startAction, int doneCode, int time) {
        animating = true;
        animStarted = false;
        animX = startX;
        animY = startY;
        animTargetX = targetX;
        animTargetY = targetY;
        movingTile = tile;
        animStartAction = startAction;
        animDoneCode = doneCode;
        animDelay = speedSetting == 1 ? time : time * 2;
        animStartTime = -1L;
    }

    private void updateAnimation(Graphics graphics) {
        if (animating) {
            if (!animStarted) {
                animStarted = true;
                runAction(animStartAction);
            }
            drawTile(graphics, movingTile, animX, animY);
            if (animX > animTargetX) {
                animX -= speedSetting == 2 ? setup.Layout.animSpeedX : setup.Layout.animSpeedX * 2;
                if (animX < animTargetX) {
                    animX = animTargetX;
                }
            } else if (animX < animTargetX) {
                animX += speedSetting == 2 ? setup.Layout.animSpeedX : setup.Layout.animSpeedX * 2;
                if (animX > animTargetX) {
                    animX = animTargetX;
                }
            }

            if (animY > animTargetY) {
                animY -= speedSetting == 2 ? setup.Layout.animSpeedY : setup.Layout.animSpeedY * 2;
                if (animY < animTargetY) {
                    animY = animTargetY;
                }
            } else if (animY < animTargetY) {
                animY += speedSetting == 2 ? setup.Layout.animSpeedY : setup.Layout.animSpeedY * 2;
                if (animY > animTargetY) {
                    animY = animTargetY;
                }
            }
            if (animX == animTargetX && animY == animTargetY) {
                if (animStartTime == -1L) {
                    animStartTime = System.currentTimeMillis();
                    return;
                }
                if (System.currentTimeMillis() - animStartTime > animDelay) {
                    animating = false;
                    runAction(animDoneCode);
                }
            }
        }
    }

    private int okeyTile() {
        int val;
        if ((val = indicatorTile + 1) % 13 == 0) {
            val -= 13;
        }
        return val;
    }

    private boolean fitsNoGroup(int seat, int tile) {
        int[] backup = new int[racks[seat].length];
        for (int i = 0; i < backup.length; i++) {
            backup[i] = racks[seat][i];
        }
        racks[seat][14] = tile;
        checkHand(seat, false);
        if (racks[seat][14] == tile) {
            for (int i = 0; i < backup.length; i++) {
                racks[seat][i] = backup[i];
            }
            return true;
        }
        for (int i = 0; i < backup.length; i++) {
            racks[seat][i] = backup[i];
        }
        return false;
    }

    private int popDiscard(int seat) {
        if (discardSlots[seat][0] != -1) {
            int tile = discardSlots[seat][0];
            discardSlots[seat][0] = discardSlots[seat][1];
            return tile;
        }
        int tile = discardSlots[seat][1];
        discardSlots[seat][1] = -1;
        return tile;
    }

    private void pushDiscard(int seat, int tile) {
        discardSlots[seat][1] = discardSlots[seat][0];
        discardSlots[seat][0] = tile;
    }

    private int drawNextTile() {
        if (deckEmpty) {
            runAction(25);
            return -1;
        }
        int tile = deck[deckIndex];
        deckIndex++;
        if (deckIndex == deck.length) {
            deckEmpty = true;
        }
        return tile;
    }

    private void drawBoard(Graphics graphics) {
        try {
            graphics.setColor(0x820006);
            graphics.fillRect(0, 0, setup.Layout.screenWidth, setup.Layout.screenHeight);
            graphics.drawImage(tableImage, boardX, boardY, Graphics.LEFT | Graphics.TOP);
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(setup.Layout.discard0X - 1, setup.Layout.discard0Y - 1, setup.Layout.tileWidth + 2, setup.Layout.tileHeight + 2);
            graphics.fillRect(setup.Layout.discard1X - 1, setup.Layout.discard1Y - 1, setup.Layout.tileWidth + 2, setup.Layout.tileHeight + 2);
            graphics.fillRect(setup.Layout.discard2X - 1, setup.Layout.discard2Y - 1, setup.Layout.tileWidth + 2, setup.Layout.tileHeight + 2);
            graphics.fillRect(setup.Layout.discard3X - 1, setup.Layout.discard3Y - 1, setup.Layout.tileWidth + 2, setup.Layout.tileHeight + 2);
            graphics.setColor(0x333366);
            graphics.fillRect(setup.Layout.discard0X, setup.Layout.discard0Y, setup.Layout.tileWidth, setup.Layout.tileHeight);
            graphics.fillRect(setup.Layout.discard1X, setup.Layout.discard1Y, setup.Layout.tileWidth, setup.Layout.tileHeight);
            graphics.fillRect(setup.Layout.discard2X, setup.Layout.discard2Y, setup.Layout.tileWidth, setup.Layout.tileHeight);
            graphics.fillRect(setup.Layout.discard3X, setup.Layout.discard3Y, setup.Layout.tileWidth, setup.Layout.tileHeight);
            for (int i = 0; i < racks[0].length; i++) {
                int tile;
                if ((tile = racks[0][i]) != -1) {
                    drawTile(graphics, tile, boardX + setup.Layout.rackXGap + i % columns * setup.Layout.tileWidth, (i >= columns ? setup.Layout.row2Gap : setup.Layout.row1Gap) + boardY);
                }
            }

            int top0 = discardSlots[0][0] != -1 ? discardSlots[0][0] : discardSlots[0][1] != -1 ? discardSlots[0][1] : -1;
            int top1 = discardSlots[1][0] != -1 ? discardSlots[1][0] : discardSlots[1][1] != -1 ? discardSlots[1][1] : -1;
            int top2 = discardSlots[2][0] != -1 ? discardSlots[2][0] : discardSlots[2][1] != -1 ? discardSlots[2][1] : -1;
            int top3 = discardSlots[3][0] != -1 ? discardSlots[3][0] : discardSlots[3][1] != -1 ? discardSlots[3][1] : -1;

            drawTile(graphics, top0, setup.Layout.discard0X, setup.Layout.discard0Y);
            drawTile(graphics, top1, setup.Layout.discard1X, setup.Layout.discard1Y);
            drawTile(graphics, top2, setup.Layout.discard2X, setup.Layout.discard2Y);
            drawTile(graphics, top3, setup.Layout.discard3X, setup.Layout.discard3Y);
            drawTile(graphics, indicatorTile, setup.Layout.centerOpenX, setup.Layout.centerOpenY);
            drawTile(graphics, -2, setup.Layout.centerClosedX, setup.Layout.centerClosedY);
            graphics.setClip(0, 0, setup.Layout.screenWidth, setup.Layout.screenHeight);
            graphics.setColor(0xFFFFFF);
            graphics.setFont(normalFont);
            int y = setup.Layout.row1Gap + boardY - setup.Layout.fontHeightGap;
            graphics.drawString(playerNames[0], setup.Layout.screenWidth / 2, y -
                (setup.Layout.fontHeightGap + graphics.getFont().getHeight()), Graphics.HCENTER | Graphics.BOTTOM);
            graphics.drawString("" + scores[0], setup.Layout.screenWidth / 2, y, Graphics.HCENTER | Graphics.BOTTOM);
            graphics.drawString(playerNames[1], setup.Layout.screenWidth - setup.Layout.fontWidthGap,
                (setup.Layout.discard1Y + setup.Layout.discard0Y) / 2, Graphics.RIGHT | Graphics.TOP);
            graphics.drawString("" + scores[1], setup.Layout.screenWidth - setup.Layout.fontWidthGap,
                (setup.Layout.discard1Y + setup.Layout.discard0Y) / 2 + (normalFont.getHeight() + setup.Layout.fontHeightGap),
                Graphics.RIGHT | Graphics.TOP);
            graphics.drawString(playerNames[2], setup.Layout.screenWidth / 2, setup.Layout.fontHeightGap, Graphics.HCENTER | Graphics.TOP);
            graphics.drawString("" + scores[2], setup.Layout.screenWidth / 2,
                setup.Layout.fontHeightGap + (setup.Layout.fontHeightGap + normalFont.getHeight()),
                Graphics.HCENTER | Graphics.TOP);
            graphics.drawString(playerNames[3], setup.Layout.fontWidthGap,
                (setup.Layout.discard1Y + setup.Layout.discard0Y) / 2, Graphics.LEFT | Graphics.TOP);
            graphics.drawString("" + scores[3], setup.Layout.fontWidthGap,
                (setup.Layout.discard1Y + setup.Layout.discard0Y) / 2 + (normalFont.getHeight() + setup.Layout.fontHeightGap),
                Graphics.LEFT | Graphics.TOP);
            graphics.drawString("" + (deck.length - deckIndex), setup.Layout.centerClosedX +
                setup.Layout.tileWidth / 2, setup.Layout.centerClosedY - 2, Graphics.HCENTER | Graphics.BOTTOM);
            drawTurnMarker(graphics);
            graphics.setClip(0, 0, setup.Layout.screenWidth, setup.Layout.screenHeight);
            if (phase == 1) {
                graphics.setColor(0xFFFFFF);
                graphics.drawString("*", setup.Layout.discard3X + setup.Layout.tileWidth + 2,
                    setup.Layout.discard3Y + setup.Layout.tileHeight / 2 - graphics.getFont().getHeight() / 2,
                    Graphics.LEFT | Graphics.TOP);
                graphics.drawString("0", setup.Layout.centerClosedX + setup.Layout.tileWidth / 2,
                    setup.Layout.centerClosedY + setup.Layout.tileHeight + 2, Graphics.HCENTER | Graphics.TOP);
            } else if (phase == 2 && selectedSlot != -1) {
                graphics.setColor(0xFFFFFF);
                graphics.drawString("0", setup.Layout.centerClosedX + setup.Layout.tileWidth / 2,
                    setup.Layout.centerClosedY + setup.Layout.tileHeight + 2, Graphics.HCENTER | Graphics.TOP);
                graphics.drawString("#", setup.Layout.discard0X - 2,
                    setup.Layout.discard0Y + setup.Layout.tileHeight / 2 - graphics.getFont().getHeight() / 2,
                    Graphics.RIGHT | Graphics.TOP);
            }

            switch (animDoneCode) {
                case 3:
                case 4: {
                    int arrowX = setup.Layout.centerClosedX + setup.Layout.tileWidth;
                    int arrowY = setup.Layout.centerClosedY + setup.Layout.tileHeight / 2 - setup.Layout.arrowHeight / 2;
                    int frameOffset = setup.Layout.arrowWidth * 1;
                    graphics.setClip(arrowX, arrowY, setup.Layout.arrowWidth, setup.Layout.arrowHeight);
                    graphics.drawImage(arrowImage, arrowX - frameOffset, arrowY, Graphics.LEFT | Graphics.TOP);

                    for (int step = 0; step < arrowSteps; step += 8) {
                        graphics.setClip(arrowX, arrowY, setup.Layout.arrowWidth, setup.Layout.arrowHeight);
                        graphics.drawImage(arrowImage, arrowX - frameOffset, arrowY, Graphics.LEFT | Graphics.TOP);
                        arrowX += setup.Layout.arrowWidth / 3;
                    }
                    break;
                }
                case 7:
                case 8: {
                    int arrowX = setup.Layout.centerOpenX - 2;
                    int arrowY = setup.Layout.centerClosedY - setup.Layout.arrowHeight;
                    int frameOffset = setup.Layout.arrowWidth * 2;
                    graphics.setClip(arrowX, arrowY, setup.Layout.arrowWidth, setup.Layout.arrowHeight);
                    graphics.drawImage(arrowImage, arrowX - frameOffset, arrowY, Graphics.LEFT | Graphics.TOP);

                    for (int step = 0; step < arrowSteps; step += 8) {
                        graphics.setClip(arrowX, arrowY, setup.Layout.arrowWidth, setup.Layout.arrowHeight);
                        graphics.drawImage(arrowImage, arrowX - frameOffset, arrowY, Graphics.LEFT | Graphics.TOP);
                        arrowY -= setup.Layout.arrowHeight / 3;
                    }
                    break;
                }
                case 11:
                case 12: {
                    int arrowX = setup.Layout.centerOpenX - setup.Layout.arrowWidth;
                    int arrowY = setup.Layout.centerClosedY + setup.Layout.tileHeight / 2 - setup.Layout.arrowHeight / 2;
                    int frameOffset = setup.Layout.arrowWidth * 3;
                    graphics.setClip(arrowX, arrowY, setup.Layout.arrowWidth, setup.Layout.arrowHeight);
                    graphics.drawImage(arrowImage, arrowX - frameOffset, arrowY, Graphics.LEFT | Graphics.TOP);

                    for (int step = 0; step < arrowSteps; step += 8) {
                        graphics.setClip(arrowX, arrowY, setup.Layout.arrowWidth, setup.Layout.arrowHeight);
                        graphics.drawImage(arrowImage, arrowX - frameOffset, arrowY, Graphics.LEFT | Graphics.TOP);
                        arrowX -= setup.Layout.arrowWidth / 3;
                    }
                    break;
                }
                default: {
                    if (phase != 1 && phase != 2) {
                        break;
                    }
                    int arrowX = setup.Layout.centerOpenX;
                    int arrowY = setup.Layout.centerClosedY + setup.Layout.tileHeight;
                    graphics.setClip(arrowX, arrowY, setup.Layout.arrowWidth, setup.Layout.arrowHeight);
                    graphics.drawImage(arrowImage, arrowX - 0, arrowY, Graphics.LEFT | Graphics.TOP);

                    for (int step = 0; step < arrowSteps; step += 8) {
                        graphics.setClip(arrowX, arrowY, setup.Layout.arrowWidth, setup.Layout.arrowHeight);
                        graphics.drawImage(arrowImage, arrowX - 0, arrowY, Graphics.LEFT | Graphics.TOP);
                        arrowY += setup.Layout.arrowHeight / 3;
                    }
                    break;
                }
            }

            graphics.setClip(0, 0, setup.Layout.screenWidth, setup.Layout.screenHeight);
            switch (animDoneCode) {
                case 19:
                case 20:
                case 21:
                case 22: {
                    if (animTargetX == animX && animTargetY == animY) {
                        drawTile(graphics, movingTile, setup.Layout.centerClosedX, setup.Layout.centerClosedY);
                    }
                    break;
                }
                default: break;
            }
        } catch (Exception e) {
        }
    }

    private void drawOpponentRacks(Graphics graphics) {
        if (isConnected()) {
            if (turnTimer != -1L && lastAction > 0 && racks != null && lastAction < 5) {
                int y = setup.Layout.screenHeight / 2 - tableImage.getHeight() / 2;
                graphics.drawImage(tableImage, boardX, y, Graphics.LEFT | Graphics.TOP);
                for (int i = 0; i < racks[lastAction].length; i++) {
                    int tile;
                    if ((tile = racks[lastAction][i]) != -1) {
                        drawTile(graphics, tile, boardX + setup.Layout.rackXGap + i % columns * setup.Layout.tileWidth, (i >= columns ? setup.Layout.row2Gap : setup.Layout.row1Gap) + y);
                    }
                }
                return;
            }
        } else if (turnTimer != -1L) {
            if (System.currentTimeMillis() - turnTimer > 2000L) {
                resetRound();
                return;
            }
            if (lastAction > 0 && racks != null && lastAction < 5) {
                int y = setup.Layout.screenHeight / 2 - tableImage.getHeight() / 2;
                graphics.drawImage(tableImage, boardX, y, Graphics.LEFT | Graphics.TOP);
                for (int i = 0; i < racks[lastAction].length; i++) {
                    int tile;
                    if ((tile = racks[lastAction][i]) != -1) {
                        drawTile(graphics, tile, boardX + setup.Layout.rackXGap + i % columns * setup.Layout.tileWidth, (i >= columns ? setup.Layout.row2Gap : setup.Layout.row1Gap) + y);
                    }
                }
                return;
            }
        }
    }

    /**
     * Books the result of a deal. winner 0 to 3 is the seat that finished, and 5 is an empty
     * deck with no points. Every other seat loses the points while the winner keeps its score.
     * Example: colorSetting 1, indicator below 26 and an okey thrown gives 8 points.
     */
    private void endTurn(int winner) {
        turnTimer = System.currentTimeMillis();
        lastAction = winner;
        if (winner == 5) {
            round++;
            return;
        }
        int penaltyAmt = colorSetting == 1
            ? (isIndicatorLow() ? 4 * (movingTile == okeyTile() ? 2 : 1) : 2 * (movingTile == okeyTile() ? 2 : 1))
            : 2 * (movingTile == okeyTile() ? 2 : 1);
        scores[0] -= penaltyAmt;
        scores[1] -= penaltyAmt;
        scores[2] -= penaltyAmt;
        scores[3] -= penaltyAmt;
        scores[winner] += penaltyAmt;
        round++;
        turnStart = System.currentTimeMillis();
    }

}
