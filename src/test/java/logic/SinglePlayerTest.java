/*
 * Drives the game through a simulated Phone with key presses and frames, reading and writing its
 * fields by name to check single-player play: menus, the deal, drawing and throwing against three
 * computer seats, the indicator and finishing rules, the end of a game, the in-game menu, saved
 * settings with music, paged text and the debug console. Most tests start from game(), which
 * reaches screen 1600 with a fresh deal, and holdRack then overwrites the local rack so rule
 * checks see a known hand. The helpers all work on the shared phone field, so each test assigns it
 * before using them.
 */
package logic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

import bluetooth.Effects;

public class SinglePlayerTest {
    // okey is 39 under indicator 51; this rack wins as 0-1-2-3 | 13-14-15-16 | 26-27-28 | 5-18-31, with 10 to throw
    private static final int[] WINNING = { 0, 1, 2, 3, 13, 14, 15, 16, 26, 27, 28, 5, 18, 31, 10 };

    /**
     * Set by game() or directly by a test; every helper below reads it.
     */
    private Phone phone;

    /**
     * From a new Phone to the main menu, FIRE on the starting selection and one frame to deal;
     * 1600 is the screen the in-game assertions return to.
     */
    private Phone game() {
        phone = new Phone();
        phone.toMainMenu();
        phone.press(Phone.FIRE);
        phone.frame();
        assertEquals(1600, phone.screen());
        return phone;
    }

    // soft key A during a game, and the frame that builds the menu
    private void inGameMenu() {
        phone.press(Phone.SOFT_A);
        phone.frame();
    }

    /**
     * Polls through Phone.until for at most millis and returns false on timeout, so the caller's
     * assertTrue fails instead of hanging.
     */
    private boolean waitScreen(final int screen, long millis) {
        return phone.until(new Phone.Check() { public boolean holds() { return phone.screen() == screen; } }, millis);
    }

    private boolean waitPhase(final int phase, long millis) {
        // Also requires animating to be false, so a phase reached mid-animation does not count
        // until the seat can act on keys.
        return phone.until(new Phone.Check() { public boolean holds() { return phone.getInt("phase") == phase && !((Boolean) phone.get("animating")).booleanValue(); } }, millis);
    }

    /**
     * -1 marks an empty slot, so this counts the tiles held.
     */
    private static int count(int[] rack) {
        int n = 0;
        for (int i = 0; i < rack.length; i++) {
            if (rack[i] != -1) n++;
        }
        return n;
    }

    /**
     * Joins the wrapped messageLines with single spaces so a message compares as one string; trim
     * drops the trailing space.
     */
    private String message() {
        StringBuffer sb = new StringBuffer();
        String[] lines = (String[]) phone.get("messageLines");
        for (int i = 0; i < lines.length; i++) sb.append(lines[i]).append(' ');
        return sb.toString().trim();
    }

    // a rack of 15 set up for the local seat, drawnCount discards into the deal, the cursor on slot 14
    private void holdRack(int[] tiles, int drawnCount) {
        // racks()[0] is the local seat's rack, written in place; slots past tiles.length become
        // -1.
        int[] rack = phone.racks()[0];
        for (int i = 0; i < rack.length; i++) rack[i] = i < tiles.length ? tiles[i] : -1;
        // Indicator 51 fixes the okey that WINNING depends on.
        phone.set("indicatorTile", new Integer(51));
        phone.set("drawnCount", new Integer(drawnCount));
        // These moves put the cursor on slot 14 from where the deal leaves it; the assertion stops
        // the test early if that path changes.
        phone.press(Phone.DOWN);
        for (int i = 0; i < 4; i++) phone.press(Phone.RIGHT);
        phone.press(Phone.FIRE);
        assertEquals(14, phone.getInt("selectedSlot"));
    }

    @Test
    public void startShowsTheLogoThenTheMainMenu() {
        phone = new Phone();
        phone.frame();
        // The first frame shows screen 0, before toMainMenu is called.
        assertEquals(0, phone.screen());
        phone.toMainMenu();
        assertEquals(300, phone.screen());
        for (int i = 0; i < 3; i++) phone.press(Phone.DOWN);
        // The main menu cursor lives in pageIndex.
        assertEquals(3, phone.getInt("pageIndex"));
        // UP returns to index 2, the entry that DOWN, DOWN, FIRE opens in other tests; SOFT_A
        // confirms it like FIRE and the frame builds screen 800.
        phone.keys(Phone.UP, Phone.SOFT_A);
        phone.frame();
        assertEquals(800, phone.screen());
    }

    @Test
    public void aHandIsDealtAndPlayedAgainstTheComputer() {
        game();
        int[][] racks = phone.racks();
        // The local seat holds 15 and must throw first; each computer seat holds 14.
        assertEquals(15, count(racks[0]));
        assertEquals(14, count(racks[1]));
        assertEquals(14, count(racks[2]));
        assertEquals(14, count(racks[3]));
        assertTrue(phone.getInt("indicatorTile") >= 0 && phone.getInt("indicatorTile") < 52);
        assertEquals(2, phone.getInt("phase"));

        int first = racks[0][0], second = racks[0][1];
        // FIRE picks slot 0, RIGHT moves on and FIRE on slot 1 swaps the two tiles.
        phone.keys(Phone.FIRE, Phone.RIGHT, Phone.FIRE);
        assertEquals(second, racks[0][0]);
        assertEquals(first, racks[0][1]);

        // FIRE picks the cursor slot and POUND throws it, leaving 14.
        phone.keys(Phone.FIRE, Phone.POUND);
        assertEquals(14, count(phone.racks()[0]));
        // the three computer seats draw and discard in turn, then the local seat draws
        assertTrue(waitPhase(1, 20000));
        // drawnCount stands at 4 once the three computer seats have each drawn.
        assertEquals(3, phone.getInt("drawnCount") - 1);
        int deckIndex = phone.getInt("deckIndex");
        // ZERO in phase 1 draws from the deck: the rack goes back to 15 and deckIndex moves by
        // one.
        phone.press(Phone.ZERO);
        assertTrue(waitPhase(2, 3000));
        assertEquals(15, count(phone.racks()[0]));
        assertEquals(deckIndex + 1, phone.getInt("deckIndex"));

        phone.keys(Phone.FIRE, Phone.POUND);
        assertTrue(waitPhase(1, 20000));
        // Row 3 of discardSlots holds the tile STAR picks up; it is cloned because taking the tile
        // changes the live array.
        int[] left = (int[]) ((int[][]) phone.get("discardSlots"))[3].clone();
        phone.press(Phone.STAR);
        assertTrue(waitPhase(2, 3000));
        assertEquals(15, count(phone.racks()[0]));
        // Whichever of the two entries is filled is the tile that must now be in the rack.
        assertTrue(contains(phone.racks()[0], left[0] != -1 ? left[0] : left[1]));
    }

    /**
     * Linear search; false when the tile is absent.
     */
    private static boolean contains(int[] rack, int tile) {
        for (int i = 0; i < rack.length; i++) {
            if (rack[i] == tile) return true;
        }
        return false;
    }

    @Test
    public void theIndicatorIsShownOnlyWithTheRightTile() {
        game();
        int[] tiles = (int[]) WINNING.clone();
        // 50 is not the indicator, so showing it is refused and no score changes.
        tiles[14] = 50;
        holdRack(tiles, 0);
        phone.press(Phone.ZERO);
        assertEquals("Seçtiğiniz Taş Gösterge Değil", message());
        assertArrayEquals(new int[] { 20, 20, 20, 20 }, (int[]) phone.get("scores"));

        // 51 equals indicatorTile, so showing it costs each other seat one point: 20 becomes 19.
        phone.racks()[0][14] = 51;
        phone.press(Phone.ZERO);
        assertEquals("Gösterge gösterdin!", message());
        assertArrayEquals(new int[] { 20, 19, 19, 19 }, (int[]) phone.get("scores"));
        // once a deal
        phone.press(Phone.ZERO);
        assertArrayEquals(new int[] { 20, 19, 19, 19 }, (int[]) phone.get("scores"));
    }

    @Test
    public void aFinishedHandIsBookedAndTheNextDealFollows() {
        game();
        int[] tiles = (int[]) WINNING.clone();
        // 19 in place of 18 breaks the 5-18-31 group, so ZERO reports the hand unfinished and the
        // phase stays 2.
        tiles[12] = 19;
        holdRack(tiles, 4);
        phone.press(Phone.ZERO);
        assertEquals("Eliniz Bitmemiş!", message());
        assertEquals(2, phone.getInt("phase"));

        // With 18 back the rack completes; the round counter moves to 1 and each other seat loses
        // two points, 20 to 18.
        phone.racks()[0][12] = 18;
        phone.press(Phone.ZERO);
        assertTrue(phone.until(new Phone.Check() { public boolean holds() { return phone.getInt("round") == 1; } }, 5000));
        assertArrayEquals(new int[] { 20, 18, 18, 18 }, (int[]) phone.get("scores"));
        // seat 1 starts the next deal with 15 tiles and plays at once
        assertTrue(phone.until(new Phone.Check() { public boolean holds() { return ((Long) phone.get("turnTimer")).longValue() == -1L; } }, 5000));
        // Phase is 3 while seat 1 plays its opening throw.
        assertEquals(3, phone.getInt("phase"));
        assertTrue(waitPhase(1, 20000));
        // By the time the local seat may draw again it holds 14.
        assertEquals(14, count(phone.racks()[0]));
    }

    @Test
    public void theGameEndsWhenTwoSeatsReachZero() {
        game();
        // Two seats at 2 fall to zero on the two-point loss of a finished hand, which ends the
        // game.
        phone.set("scores", new int[] { 20, 2, 2, 20 });
        holdRack(WINNING, 4);
        phone.press(Phone.ZERO);
        // Waits for the visible message with that prefix, since messages from the hand itself may
        // show first.
        assertTrue(phone.until(new Phone.Check() { public boolean holds() { return ((Boolean) phone.get("messageVisible")).booleanValue() && message().startsWith("Tebrikler Oyunu"); } }, 6000));
        assertEquals("Tebrikler Oyunu Kazandınız!", message());
        // After the message the game returns to screen 300 by itself.
        assertTrue(waitScreen(300, 10000));
    }

    @Test
    public void theInGameMenuResumesLeavesAndLocksSettings() {
        game();
        inGameMenu();
        // Soft key A opens screen 1300; FIRE on its starting entry resumes at 1600.
        assertEquals(1300, phone.screen());
        phone.press(Phone.FIRE);
        assertEquals(1600, phone.screen());

        inGameMenu();
        // DOWN, DOWN, FIRE opens the settings screen 800 from inside a game.
        phone.keys(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        phone.frame();
        assertEquals(800, phone.screen());
        int difficulty = phone.getInt("difficultySetting");
        // LEFT from 1, RIGHT otherwise; either way difficultySetting must not change while a game
        // runs.
        phone.press(difficulty == 1 ? Phone.LEFT : Phone.RIGHT);
        assertEquals(difficulty, phone.getInt("difficultySetting"));
        phone.press(Phone.SOFT_A);
        assertEquals(1600, phone.screen());

        inGameMenu();
        phone.keys(Phone.DOWN, Phone.FIRE);
        // DOWN, FIRE opens the confirm screen 9100; SOFT_B cancels back to the game, SOFT_A
        // confirms and lands on 300.
        assertEquals(9100, phone.screen());
        phone.press(Phone.SOFT_B);
        assertEquals(1600, phone.screen());
        inGameMenu();
        phone.keys(Phone.DOWN, Phone.FIRE, Phone.SOFT_A);
        phone.frame();
        assertEquals(300, phone.screen());
    }

    @Test
    public void quittingFromTheGameEndsTheMidlet() throws Exception {
        game();
        // The static thread field is set through reflection so the test can see it cleared to null
        // when the midlet ends.
        java.lang.reflect.Field thread = OkeyCanvas.class.getDeclaredField("thread");
        thread.setAccessible(true);
        thread.set(null, new Thread());
        inGameMenu();
        // UP from the menu's starting entry lands on index 3.
        phone.press(Phone.UP);
        assertEquals(3, phone.getInt("pageIndex"));
        phone.press(Phone.FIRE);
        assertEquals(9100, phone.screen());
        phone.press(Phone.SOFT_A);
        assertEquals(null, thread.get(null));
    }

    @Test
    public void settingsAreSavedAndTheMusicFollowsThem() {
        phone = new Phone();
        phone.toMainMenu();
        phone.keys(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        phone.frame();
        assertEquals(800, phone.screen());
        // Alternating RIGHT and LEFT down five rows gives the values checked after the restart;
        // the last RIGHT turns music on and starts the player.
        phone.keys(Phone.RIGHT, Phone.DOWN, Phone.LEFT, Phone.DOWN, Phone.RIGHT, Phone.DOWN, Phone.LEFT, Phone.DOWN, Phone.RIGHT);
        Player player = (Player) phone.get("musicPlayer");
        assertEquals(Player.STARTED, player.getState());
        // SOFT_A saves the settings and leaves for screen 100.
        phone.press(Phone.SOFT_A);
        assertEquals(100, phone.screen());

        // after a restart the saved settings are back
        phone = new Phone();
        phone.frame();
        assertEquals(1, phone.getInt("difficultySetting"));
        assertEquals(2, phone.getInt("colorSetting"));
        assertEquals(40, phone.getInt("startScore"));
        assertEquals(2, phone.getInt("speedSetting"));
        assertEquals(1, phone.getInt("musicSetting"));
        player = (Player) phone.get("musicPlayer");
        assertEquals(Player.STARTED, player.getState());

        phone.toMainMenu();
        phone.keys(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        phone.frame();
        // Four DOWNs reach the music row; LEFT turns it off and stops the player.
        for (int i = 0; i < 4; i++) phone.press(Phone.DOWN);
        phone.press(Phone.LEFT);
        assertTrue(player.getState() != Player.STARTED);
        // UP, RIGHT change speed, then SOFT_B drops both changes: music and speed revert and the
        // player starts again.
        phone.keys(Phone.UP, Phone.RIGHT, Phone.SOFT_B);
        assertEquals(1, phone.getInt("musicSetting"));
        assertEquals(2, phone.getInt("speedSetting"));
        assertEquals(Player.STARTED, player.getState());
        assertEquals(100, phone.screen());

        // back to the defaults for the other tests
        phone.frame();
        phone.keys(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        phone.frame();
        // The opposite presses undo each saved change; the final LEFT turns music off again.
        phone.keys(Phone.LEFT, Phone.DOWN, Phone.RIGHT, Phone.DOWN, Phone.LEFT, Phone.DOWN, Phone.RIGHT, Phone.DOWN, Phone.LEFT, Phone.SOFT_A);
        assertTrue(player.getState() != Player.STARTED);
    }

    @Test
    public void helpAndAboutArePagedText() {
        phone = new Phone();
        phone.toMainMenu();
        for (int i = 0; i < 3; i++) phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.frame();
        // Screen 1100 shows paged text; RIGHT and LEFT move pageIndex one page at a time.
        assertEquals(1100, phone.screen());
        assertEquals("Yardım", phone.get("headerText"));
        phone.keys(Phone.RIGHT, Phone.RIGHT);
        assertEquals(2, phone.getInt("pageIndex"));
        phone.press(Phone.LEFT);
        assertEquals(1, phone.getInt("pageIndex"));
        phone.press(Phone.SOFT_A);
        phone.frame();
        assertEquals(300, phone.screen());

        for (int i = 0; i < 4; i++) phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.frame();
        assertEquals("Hakkında", phone.get("headerText"));
        // the last page does not move on
        for (int i = 0; i < 5; i++) phone.press(Phone.RIGHT);
        String[] lines = (String[]) phone.get("pageLines");
        int rows = phone.getInt("rowsPerPage");
        // The last page index is (lines - 1) / rows; with 10 lines and 4 rows that is 9 / 4 = 2.
        assertEquals((lines.length - 1) / rows, phone.getInt("pageIndex"));
    }

    @Test
    public void theDebugConsoleIsUnlockedOnATextPage() {
        phone = new Phone();
        phone.toMainMenu();
        // On the main menu '3' alone does not open the console.
        phone.press('3');
        assertFalse(Effects.isOpen());
        for (int i = 0; i < 3; i++) phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.frame();
        // On a text page SOFT_B, SOFT_B, '3' opens it.
        phone.keys(Phone.SOFT_B, Phone.SOFT_B, '3');
        assertTrue(Effects.isOpen());
        // the game gets no keys while it is open
        phone.press(Phone.RIGHT);
        assertEquals(0, phone.getInt("pageIndex"));
        phone.press('9');
        // keyPressed and keyReleased are called directly so DOWN stays held across three frames
        // while the console has the keys.
        phone.canvas.keyPressed(Phone.DOWN);
        phone.frames(3);
        phone.canvas.keyReleased(Phone.DOWN);
        // '3' closes the console, after which RIGHT reaches the page again.
        phone.press('3');
        assertFalse(Effects.isOpen());
        phone.press(Phone.RIGHT);
        assertEquals(1, phone.getInt("pageIndex"));
    }
}
