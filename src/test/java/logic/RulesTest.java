/*
 * Checks, on a single headless Phone with a dealt table, the rules OkeyCanvas applies: which 14
 * tiles make a winning hand, which tile is the okey for an indicator, how ending a hand changes
 * the scores and what a discard pile keeps after a pop. Private canvas methods are reached by
 * reflection through call, and wins fills rack 0 before asking checkMelds.
 */
package logic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

/** The hand and scoring rules that the game rests on, on a dealt table. */
public class RulesTest {

    /**
     * Presses FIRE on the main menu and paints one more frame before fixing the indicator at 51,
     * so the okey in the tests below is 39.
     */
    private Phone table() {
        Phone phone = new Phone();
        phone.toMainMenu();
        phone.press(Phone.FIRE);
        phone.frame();
        phone.set("indicatorTile", new Integer(51));
        return phone;
    }

    /**
     * Looks up a private method on OkeyCanvas by exact parameter types and invokes it on this
     * phone's canvas.
     */
    private static Object call(Phone phone, String name, Class[] types, Object[] args) throws Exception {
        Method method = OkeyCanvas.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(phone.canvas, args);
    }

    private static boolean wins(Phone phone, int[] tiles) throws Exception {
        int[] rack = phone.racks()[0];
        // Slots past the given tiles become -1; checkMelds then inspects slots 0 to 14 of seat 0.
        for (int i = 0; i < rack.length; i++) rack[i] = i < tiles.length ? tiles[i] : -1;
        return ((Boolean) call(phone, "checkMelds", new Class[] { int.class, int.class }, new Object[] { new Integer(0), new Integer(14) })).booleanValue();
    }

    @Test
    public void handsWinAsFourFourThreeThreeOrFiveThreeThreeThreeWithTheOkeyAsAnyTile() throws Exception {
        Phone phone = table();
        // the comment's example: 1-2-3-4 | 7-7-7 | 9-10-11-12 | 5-5-5, and the 15th tile left out
        assertTrue(wins(phone, new int[] { 0, 1, 2, 3, 6, 19, 32, 21, 22, 23, 24, 4, 17, 30, 50 }));
        assertTrue(wins(phone, new int[] { 0, 1, 2, 3, 4, 13, 14, 15, 26, 27, 28, 8, 21, 34, 50 }));
        // the okey (39 under indicator 51) stands in for the missing 3
        assertTrue(wins(phone, new int[] { 0, 1, 39, 3, 6, 19, 32, 21, 22, 23, 24, 4, 17, 30, 50 }));
        // Twelve of these tiles form three groups, but 29, 5 and 7 fit none, so the hand is
        // rejected.
        assertFalse(wins(phone, new int[] { 0, 1, 2, 3, 13, 14, 15, 16, 26, 27, 28, 29, 5, 7, 50 }));
        assertEquals(39, ((Integer) call(phone, "okeyTile", new Class[0], new Object[0])).intValue());
        phone.set("indicatorTile", new Integer(12));
        // With indicator 12 the okey is tile 0.
        assertEquals(0, ((Integer) call(phone, "okeyTile", new Class[0], new Object[0])).intValue());
    }

    @Test
    public void throwingTheOkeyToFinishDoublesThePointsAndDiscardPilesKeepTheTileUnderneath() throws Exception {
        Phone phone = table();
        phone.set("scores", new int[] { 20, 20, 20, 20 });
        phone.set("movingTile", new Integer(39));
        // Ending on the okey, tile 39, doubles the loss: seat 2 keeps 20 and each other seat drops
        // by 4.
        call(phone, "endTurn", new Class[] { int.class }, new Object[] { new Integer(2) });
        assertArrayEquals(new int[] { 16, 16, 20, 16 }, (int[]) phone.get("scores"));
        phone.set("movingTile", new Integer(10));
        call(phone, "endTurn", new Class[] { int.class }, new Object[] { new Integer(0) });
        // A plain finish by seat 0 costs each other seat 2: {16,16,20,16} becomes {16,14,18,14}.
        assertArrayEquals(new int[] { 16, 14, 18, 14 }, (int[]) phone.get("scores"));

        int[][] piles = (int[][]) phone.get("discardSlots");
        piles[1] = new int[] { 5, 9 };
        assertEquals(5, ((Integer) call(phone, "popDiscard", new Class[] { int.class }, new Object[] { new Integer(1) })).intValue());
        // Popping {5,9} returns the top 5 and leaves the tile underneath in both slots.
        assertArrayEquals(new int[] { 9, 9 }, piles[1]);
        piles[1] = new int[] { -1, 9 };
        assertEquals(9, ((Integer) call(phone, "popDiscard", new Class[] { int.class }, new Object[] { new Integer(1) })).intValue());
        // With the top slot empty, the tile underneath, 9, is returned and the pile is left with
        // -1 in both slots.
        assertArrayEquals(new int[] { -1, -1 }, piles[1]);
    }
}
