/*
 * Drives a host and its guest phones, each a RemotePhone from Table.dealt, through a dealt
 * Bluetooth game by pressing keys and patching canvas fields, then polls with Table.until until
 * the other phones catch up. The phase, same and message checks are the polling conditions, and
 * winningRack, bySeat and scores set up positions. Each phone keeps scores in its own order,
 * starting from its own seat, so a guest at host seat 2 sees the host's array rotated by two.
 * Every test closes its phones in a finally block, so a failed wait still ends each session.
 */
package logic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A dealt Bluetooth game: moves, the ends of a hand and of the game. */
public class BluetoothPlayTest {
    // okey is 39 under indicator 51; wins as 0-1-2-3 | 13-14-15-16 | 26-27-28 | 5-18-31, with 10 to throw
    static final int[] WINNING = { 0, 1, 2, 3, 13, 14, 15, 16, 26, 27, 28, 5, 18, 31, 10 };

    /**
     * Holds once the phone is in the given phase and its animating flag is false, so the fields
     * read next are not taken in the middle of an animation.
     */
    static RemotePhone.Check phase(final RemotePhone phone, final int phase) {
        return new RemotePhone.Check() {
            public boolean holds() {
                return phone.getInt("phase") == phase && !((Boolean) phone.get("animating")).booleanValue();
            }
        };
    }

    /**
     * Delegates to Table.sameTable for one seat of the host's table; the tests pass 2, the guest's
     * seat, after each move so that the next key is pressed only once both phones agree.
     */
    static RemotePhone.Check same(final RemotePhone host, final RemotePhone guest, final int seat) {
        return new RemotePhone.Check() {
            public boolean holds() {
                return Table.sameTable(host, guest, seat);
            }
        };
    }

    /**
     * Substring match: message() joins the box's lines with spaces and trims, so the text may sit
     * inside a longer message or run across two lines.
     */
    static RemotePhone.Check message(final RemotePhone phone, final String text) {
        return new RemotePhone.Check() {
            public boolean holds() {
                return phone.message().indexOf(text) >= 0;
            }
        };
    }

    /** The winning rack in the phone's slots 0 to 14 with the indicator 51 on every phone, slot 14 selected. */
    static void winningRack(RemotePhone phone, RemotePhone[] phones) {
        // Every phone gets indicator 51, not only the finisher, so that the okey is 39 on each
        // table that checks or books the finish.
        for (int i = 0; i < phones.length; i++) {
            phones[i].set("indicatorTile", Integer.valueOf(51));
        }
        int[] rack = ((int[][]) phone.get("racks"))[0];
        for (int i = 0; i < rack.length; i++) {
            // Slots past the 15 listed tiles become -1, so no tile left over from the deal can
            // join or spoil a group.
            rack[i] = i < WINNING.length ? WINNING[i] : -1;
        }
        phone.set("drawnCount", Integer.valueOf(4));
        // Slot 14 holds 10, the one tile outside the four groups, so that tile is the one thrown
        // to finish.
        phone.set("selectedSlot", Integer.valueOf(14));
    }

    @Test
    public void everyMoveOfOnePhoneShowsOnTheOther() throws Exception {
        // Table.dealt(1) gives the host at index 0 and one guest at index 1, which sits at seat 2
        // of the host's table as the same checks below show.
        final RemotePhone[] phones = Table.dealt(1);
        try {
            final RemotePhone host = phones[0], guest = phones[1];
            // the host shows the indicator: the others lose a point on both phones
            host.set("indicatorTile", Integer.valueOf(51));
            // Set on both phones so that the guest can also recognise tile 51 as the indicator
            // when the showing arrives.
            guest.set("indicatorTile", Integer.valueOf(51));
            ((int[][]) host.get("racks"))[0][0] = 51;
            host.press(Phone.FIRE);
            host.press(Phone.ZERO);
            // Index 0 is the host's own seat and keeps 20; each of seats 1 to 3 loses one point.
            assertArrayEquals(new int[] { 20, 19, 19, 19 }, (int[]) host.get("scores"));
            assertTrue(Table.until(new RemotePhone.Check() {
                public boolean holds() { return ((int[]) guest.get("scores"))[0] == 19; }
            }, 10000, phones));
            // Rotated by two: guest index 0 is absolute seat 2 (19), index 2 is the host (20), so
            // the host's unchanged score shows as the guest's third entry.
            assertArrayEquals(new int[] { 19, 19, 20, 19 }, (int[]) guest.get("scores"));

            // the host discards, the computer seat it plays moves, then the guest draws and discards
            host.press(Phone.POUND);
            // A long wait, since the computer seat between host and guest plays its whole turn
            // before the guest reaches phase 1.
            assertTrue(Table.until(phase(guest, 1), 20000, phones));
            assertTrue(Table.until(same(host, guest, 2), 5000, phones));
            guest.press(Phone.ZERO);
            assertTrue(Table.until(phase(guest, 2), 5000, phones));
            assertTrue(Table.until(same(host, guest, 2), 5000, phones));
            // The host's copy of seat 2 holds 15 tiles after the guest's draw and 14 after its
            // discard, showing each move crossed over.
            assertEquals(15, BluetoothJoinTest.count(((int[][]) host.get("racks"))[2]));
            guest.press(Phone.FIRE);
            // Read before POUND, while slot 0 still holds the tile the guest is about to throw.
            int thrown = ((int[][]) guest.get("racks"))[0][0];
            guest.press(Phone.POUND);
            assertTrue(Table.until(phase(host, 1), 20000, phones));
            assertTrue(Table.until(same(host, guest, 2), 5000, phones));
            assertEquals(14, BluetoothJoinTest.count(((int[][]) host.get("racks"))[2]));

            // the host takes the left discard
            int left = ((int[][]) host.get("discardSlots"))[3][0];
            host.press(Phone.STAR);
            assertTrue(Table.until(phase(host, 2), 5000, phones));
            assertTrue(Table.until(same(host, guest, 2), 5000, phones));
            // An empty left pile gives -1, in which case nothing can be checked about what the
            // host took.
            assertTrue(left == -1 || contains(((int[][]) host.get("racks"))[0], left));
            assertTrue(thrown != -1);
        } finally {
            // In finally so that a failed assertion still closes every phone before the next test
            // deals.
            Table.close(phones);
        }
    }

    /**
     * Linear scan of a rack; also true for -1 when any slot is empty, so callers pass real tiles.
     */
    static boolean contains(int[] rack, int tile) {
        for (int i = 0; i < rack.length; i++) {
            if (rack[i] == tile) return true;
        }
        return false;
    }

    @Test
    public void aFinishedHandIsShownAndBookedOnEveryPhoneThenTheHostDealsAgain() throws Exception {
        final RemotePhone[] phones = Table.dealt(1);
        try {
            final RemotePhone host = phones[0], guest = phones[1];
            // the host shows the indicator, which counts once a deal
            host.set("indicatorTile", Integer.valueOf(51));
            guest.set("indicatorTile", Integer.valueOf(51));
            ((int[][]) host.get("racks"))[0][0] = 51;
            host.press(Phone.FIRE);
            host.press(Phone.ZERO);
            host.press(Phone.POUND);
            assertTrue(Table.until(phase(guest, 1), 20000, phones));
            assertTrue(((Boolean) guest.get("busy")).booleanValue());
            guest.press(Phone.ZERO);
            assertTrue(Table.until(phase(guest, 2), 5000, phones));
            // Placed after the guest has drawn (phase 2), so its next ZERO ends the hand with the
            // 15 winning tiles.
            winningRack(guest, phones);
            // a computer seat that held the indicator may have shown it: every seat but the guest's loses 2
            final int[] before = (int[]) ((int[]) host.get("scores")).clone();
            guest.press(Phone.ZERO);
            String name = ((String[]) host.get("playerNames"))[2];
            // The finisher's name is taken from the host's playerNames at seat 2, the guest's
            // seat.
            assertTrue(Table.until(message(host, name + " oyunu bitirdi!"), 5000, phones));
            assertTrue(Table.until(new RemotePhone.Check() {
                public boolean holds() { return ((int[]) host.get("scores"))[0] == before[0] - 2; }
            }, 5000, phones));
            int[] after = { before[0] - 2, before[1] - 2, before[2], before[3] - 2 };
            assertArrayEquals(after, (int[]) host.get("scores"));
            assertArrayEquals(new int[] { after[2], after[3], after[0], after[1] }, (int[]) guest.get("scores"));
            // the finisher's rack is on the host's screen
            assertEquals(2, host.getInt("lastAction"));
            // 31 belongs only to the winning rack, so finding it proves the finisher's tiles
            // reached the host's screen.
            assertTrue(BluetoothPlayTest.contains(((int[][]) host.get("racks"))[2], 31));

            assertTrue(Table.shows(host, "Oyunu başlatmak için bir tuşa basın", phones));
            assertTrue(Table.shows(guest, "Yöneticinin oyunu başlatması bekleniyor..", phones));
            // Waits past the two seconds after which a key counts, as the third test's comment
            // gives.
            Table.pause(2100, phones);
            host.press(Phone.FIRE);
            // round 1: the computer seat after the host starts
            assertTrue(Table.until(new RemotePhone.Check() {
                // The guest holding 14 tiles with deckIndex 59 is taken as the sign that the new
                // deal has reached it.
                public boolean holds() { return BluetoothJoinTest.count(((int[][]) guest.get("racks"))[0]) == 14 && guest.getInt("deckIndex") == 59; }
            }, 10000, phones));
            assertEquals(1, host.getInt("round"));
            // The host's seat 2 rack and the guest's own rack 0 must be one and the same deal.
            assertArrayEquals(((int[][]) host.get("racks"))[2], ((int[][]) guest.get("racks"))[0]);
            // the guest counts the new deal's discards and its indicator showing from nothing, as the host does
            assertTrue(Table.until(new RemotePhone.Check() {
                public boolean holds() { return host.getInt("drawnCount") == guest.getInt("drawnCount") && host.get("busy").equals(guest.get("busy")); }
            }, 5000, phones));
        } finally {
            Table.close(phones);
        }
    }

    @Test
    public void aComputerSeatsFinishAsksTheHostForAKeyThenTheHostDealsAgain() throws Exception {
        final RemotePhone[] phones = Table.dealt(1);
        try {
            final RemotePhone host = phones[0], guest = phones[1];
            // the computer seat after the host holds the winning groups; the host's discard and the
            // deck's next tile are both 10, which joins no group, so it finishes on either draw
            int deckIndex = host.getInt("deckIndex");
            for (int i = 0; i < phones.length; i++) {
                phones[i].set("indicatorTile", Integer.valueOf(51));
                ((int[]) phones[i].get("deck"))[deckIndex] = 10;
            }
            int[][] racks = (int[][]) host.get("racks");
            // Slot 0 of the host's rack becomes 10, the tile FIRE and POUND then throw as the
            // host's discard.
            racks[0][0] = 10;
            for (int i = 0; i < racks[1].length; i++) {
                // Seat 1 gets the first 14 WINNING tiles, without the trailing 10, and -1 in every
                // slot beyond.
                racks[1][i] = i < 14 ? WINNING[i] : -1;
            }
            host.press(Phone.FIRE);
            host.press(Phone.POUND);
            // Seat 1's name, the computer seat that finishes, as the host lists it.
            String name = ((String[]) host.get("playerNames"))[1];
            assertTrue(Table.until(message(host, name + " oyunu bitirdi!"), 20000, phones));
            assertTrue(Table.shows(host, "Oyunu başlatmak için bir tuşa basın", phones));
            assertTrue(Table.shows(guest, "Yöneticinin oyunu başlatması bekleniyor..", phones));
            // the key counts two seconds after the finishing tile lands
            assertTrue(Table.until(phase(host, 3), 5000, phones));
            Table.pause(2100, phones);
            host.press(Phone.FIRE);
            assertTrue(Table.until(new RemotePhone.Check() {
                // Both phones back at pendingAction -1 is the sign that the host dealt again and
                // the guest followed.
                public boolean holds() { return guest.getInt("pendingAction") == -1 && host.getInt("pendingAction") == -1; }
            }, 10000, phones));
        } finally {
            Table.close(phones);
        }
    }

    @Test
    public void anEmptyDeckEndsTheDealAndTheHostDealsAgainAfterAKey() throws Exception {
        final RemotePhone[] phones = Table.dealt(1);
        try {
            final RemotePhone host = phones[0], guest = phones[1];
            host.set("deckIndex", Integer.valueOf(104));
            // Set on both phones so that whichever one handles the next draw finds no face-down
            // tile left.
            guest.set("deckIndex", Integer.valueOf(104));
            final String text = "Yerde kapalı taş kalmadığından dolayı, oyun yeniden başlatılacak";
            // Latched with |= because message() is empty again once the box hides, and the two
            // phones may show the text at different moments.
            final boolean[] seen = new boolean[2];
            assertTrue(Table.play(new RemotePhone.Check() {
                public boolean holds() {
                    seen[0] |= host.message().startsWith(text);
                    seen[1] |= guest.message().startsWith(text);
                    return seen[0] && seen[1] && host.getInt("pendingAction") == 5 && guest.getInt("pendingAction") == 5;
                }
            }, 30000, phones));
            assertTrue(Table.shows(guest, "Yöneticinin oyunu başlatması bekleniyor..", phones));
            // the host deals after a key, once the deal's end has been shown for two seconds
            assertTrue(Table.until(new RemotePhone.Check() {
                // Starts at 0, so the first pass presses FIRE at once; after that at most one
                // press per 2100 ms, since a key counts only once the deal's end has shown for two
                // seconds.
                long last;
                public boolean holds() {
                    if (System.currentTimeMillis() - last > 2100) {
                        last = System.currentTimeMillis();
                        host.press(Phone.FIRE);
                    }
                    return guest.getInt("deckIndex") == 59 && host.getInt("pendingAction") == -1;
                }
            }, 20000, phones));
            // Both phones must agree on the new deal's deck index.
            assertEquals(59, host.getInt("deckIndex"));
        } finally {
            Table.close(phones);
        }
    }

    /** Seat of each phone on the host's table: host 0, then the guests as the host placed them. */
    static RemotePhone[] bySeat(RemotePhone[] phones) {
        // Seats left null belong to computer players.
        RemotePhone[] seats = new RemotePhone[4];
        // The host's seatIds is the seat map; each phone's own player id is looked up in it.
        byte[] ids = (byte[]) phones[0].get("seatIds");
        for (int i = 0; i < phones.length; i++) {
            byte id = ((Byte) phones[i].call("playerId")).byteValue();
            for (int s = 0; s < 4; s++) {
                if (ids[s] == id) seats[s] = phones[i];
            }
        }
        return seats;
    }

    /** Sets the scores, given by absolute seat, on every phone in its own order. */
    static void scores(RemotePhone[] seats, int[] absolute) {
        // Entry k of the phone at seat s is absolute seat (k + s) % 4; with {20,2,20,2}, seat 3
        // gets {2,20,2,20}. Writes go into the array returned by get, the phone's own field.
        for (int s = 0; s < 4; s++) {
            if (seats[s] != null) {
                int[] mine = (int[]) seats[s].get("scores");
                for (int k = 0; k < 4; k++) mine[k] = absolute[(k + s) % 4];
            }
        }
    }

    @Test
    public void theGameEndsWithEachPhonesOwnResultAndTheHostRestartsOrCloses() throws Exception {
        // Two guests, so seats 2 and 3 are phones and only seat 1 is a computer.
        final RemotePhone[] phones = Table.dealt(2);
        try {
            final RemotePhone[] seats = bySeat(phones);
            final RemotePhone host = seats[0];
            assertTrue(seats[2] != null && seats[3] != null);
            // Game 0 takes the restart key and game 1 the close key; scores are reset at the top
            // of each pass.
            for (int game = 0; game < 2; game++) {
                // the host finishes: the computer seat 1 and seat 3 reach 0
                scores(seats, new int[] { 20, 2, 20, 2 });
                winningRack(host, phones);
                host.press(Phone.ZERO);
                assertTrue(Table.until(new RemotePhone.Check() {
                    // Index 0 of each phone's array is its own seat's score, so these read seat 3
                    // and seat 2.
                    public boolean holds() { return ((int[]) seats[3].get("scores"))[0] == 0 && ((int[]) seats[2].get("scores"))[0] == 18; }
                }, 10000, phones));
                Table.pause(2100, phones);
                host.press(Phone.FIRE);
                assertTrue(Table.until(message(seats[2], "Tebrikler Oyunu Kazandınız!"), 10000, phones));
                assertTrue(Table.until(message(seats[3], "Oyunu Kaybettiniz!"), 10000, phones));
                // The host and seat 2 get the winning text, seat 3 the losing one.
                assertEquals("Tebrikler Oyunu Kazandınız!", host.message());
                assertTrue(Table.shows(host, "Yeni oyun başlatmak istiyormusunuz?", phones));
                assertTrue(Table.shows(seats[3], "Yöneticinin oyununu başlatması bekleniyor", phones));
                if (game == 0) {
                    host.press(Phone.SOFT_A);
                    assertTrue(Table.until(new RemotePhone.Check() {
                        // Restarted: seat 3 back to 20 with a new deal at deckIndex 59 and
                        // gameOver cleared on both guests.
                        public boolean holds() { return ((int[]) seats[3].get("scores"))[0] == 20 && seats[3].getInt("deckIndex") == 59 && !((Boolean) seats[3].get("gameOver")).booleanValue()
                            && !((Boolean) seats[2].get("gameOver")).booleanValue(); }
                    }, 10000, phones));
                    assertArrayEquals(new int[] { 20, 20, 20, 20 }, (int[]) seats[2].get("scores"));
                    assertEquals(15, BluetoothJoinTest.count(((int[][]) host.get("racks"))[0]));
                    // The host's copy of seat 3 must equal seat 3's own rack 0 in the new deal.
                    assertArrayEquals(((int[][]) host.get("racks"))[3], ((int[][]) seats[3].get("racks"))[0]);
                } else {
                    host.press(Phone.SOFT_B);
                    assertEquals(100, host.screen());
                    assertTrue(Table.shows(seats[2], "Yönetici Bluetooth oyunu kapattığı için, oyun kapatılıyor", phones));
                    assertTrue(Table.until(new RemotePhone.Check() {
                        // After the closing notice both guests are back at screen 300, the screen
                        // toMainMenu waits for.
                        public boolean holds() { return seats[2].screen() == 300 && seats[3].screen() == 300; }
                    }, 10000, phones));
                }
            }
        } finally {
            Table.close(phones);
        }
    }
}
