/*
 * Builds a Bluetooth table from RemotePhone instances and drives them together; every wait goes
 * through RemotePhone.until with the whole array so all phones keep painting and their sessions
 * advance while one is checked. dealt takes the host through accepting each guest in turn and
 * starting the game, then waits until every phone reports connected. play then automates turns,
 * drawing with ZERO in phase 1 and throwing the first filled slot with POUND in phase 2, and
 * sameTable compares a guest's view with the host's.
 */
package logic;

import static org.junit.Assert.assertTrue;

/** Phones brought to a Bluetooth table: the first creates the game, the others join it. */
public class Table {

    public static boolean until(RemotePhone.Check check, long millis, RemotePhone[] phones) {
        // Returns false if the check has not held within millis.
        return RemotePhone.until(check, millis, phones);
    }

    /** Paints every phone for the given time. */
    public static void pause(long millis, RemotePhone[] phones) {
        // A check that never holds makes until run its full time.
        until(new RemotePhone.Check() { public boolean holds() { return false; } }, millis, phones);
    }

    public static void close(RemotePhone[] phones) {
        for (int i = 0; i < phones.length; i++) {
            // Entries may be null when dealt fails before every phone is created.
            if (phones[i] != null) {
                phones[i].close();
            }
        }
    }

    /** From the first frame to the Bluetooth menu. */
    public static void toBluetoothMenu(final RemotePhone phone) {
        // Waits up to 5 s for screen 300, then DOWN, FIRE opens the next menu.
        assertTrue(until(new RemotePhone.Check() { public boolean holds() { return phone.screen() == 300; } }, 5000, new RemotePhone[] { phone }));
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
    }

    public static boolean shows(final RemotePhone phone, final String text, RemotePhone[] phones) {
        // Searches the overlay text, painting all phones for up to 60 s.
        return until(new RemotePhone.Check() { public boolean holds() { return phone.overlay().indexOf(text) >= 0; } }, 60000, phones);
    }

    public static boolean inState(final RemotePhone phone, final int state, RemotePhone[] phones) {
        return until(new RemotePhone.Check() { public boolean holds() { return phone.sessionState() == state; } }, 30000, phones);
    }

    /** A host and the given number of guests, every guest accepted and the game started and dealt. */
    public static RemotePhone[] dealt(int guests) throws Exception {
        // Slot 0 is the host; the guests follow.
        RemotePhone[] phones = new RemotePhone[guests + 1];
        try {
            return deal(phones, guests);
        } catch (Throwable e) {
            // a host left searching would take the next test's guests
            close(phones);
            throw e;
        }
    }

    private static RemotePhone[] deal(final RemotePhone[] phones, int guests) throws Exception {
        for (int i = 0; i < phones.length; i++) {
            phones[i] = new RemotePhone();
            toBluetoothMenu(phones[i]);
        }
        for (int i = 1; i < phones.length; i++) {
            // Guests choose the entry below the one the host picks with FIRE.
            phones[i].press(Phone.DOWN);
            phones[i].press(Phone.FIRE);
        }
        final RemotePhone host = phones[0];
        host.press(Phone.FIRE);
        // One guest per pass: the host accepts the join prompt, the guest whose session reaches
        // state 3 confirms, and the host must be back in state 2 before the next guest.
        for (int joined = 0; joined < guests; joined++) {
            assertTrue(shows(host, "oyuna eklemek istiyor musunuz?", phones));
            host.press(Phone.SOFT_A);
            // A one-element array lets the anonymous check hand back the phone it found.
            final RemotePhone[] asked = new RemotePhone[1];
            assertTrue(until(new RemotePhone.Check() {
                public boolean holds() {
                    for (int i = 1; i < phones.length; i++) {
                        if (phones[i].sessionState() == 3) {
                            asked[0] = phones[i];
                            return true;
                        }
                    }
                    return false;
                }
            }, 30000, phones));
            asked[0].press(Phone.SOFT_A);
            assertTrue(shows(host, "oyun teklifinizi kabul etti", phones));
            assertTrue(inState(host, 2, phones));
        }
        // SOFT_B moves the host to state 10 and SOFT_A starts the game.
        host.press(Phone.SOFT_B);
        assertTrue(inState(host, 10, phones));
        host.press(Phone.SOFT_A);
        assertTrue(until(new RemotePhone.Check() {
            public boolean holds() {
                for (int i = 0; i < phones.length; i++) {
                    if (!((Boolean) phones[i].get("connected")).booleanValue()) {
                        return false;
                    }
                }
                return true;
            }
        }, 30000, phones));
        return phones;
    }

    /**
     * Plays the turns: a phone whose turn it is draws from the deck, then throws its first tile,
     * until the check holds.
     */
    public static boolean play(RemotePhone.Check check, long millis, RemotePhone[] phones) throws Exception {
        // Deadline for the loop; the check is tested before each round of frames.
        long end = System.currentTimeMillis() + millis;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            for (int i = 0; i < phones.length; i++) {
                RemotePhone phone = phones[i];
                phone.frame();
                // Animating or disconnected phones only get their frame this round.
                if (((Boolean) phone.get("animating")).booleanValue() || !((Boolean) phone.get("connected")).booleanValue()) {
                    continue;
                }
                int phase = phone.getInt("phase");
                if (phase == 1) {
                    phone.press(Phone.ZERO);
                } else if (phase == 2) {
                    int[] rack = ((int[][]) phone.get("racks"))[0];
                    // Finds the first filled slot; the scan relies on the rack holding at least
                    // one tile.
                    int slot = 0;
                    while (rack[slot] == -1) {
                        slot++;
                    }
                    // Sets selectedSlot directly instead of moving the cursor with keys.
                    phone.set("selectedSlot", Integer.valueOf(slot));
                    phone.press(Phone.POUND);
                }
            }
            // A 30 ms pause between rounds lets the radio links carry messages.
            Thread.sleep(30);
        }
        return true;
    }

    /** The phone at absolute seat "seat" sees the host's table turned by that seat. */
    public static boolean sameTable(RemotePhone host, RemotePhone guest, int seat) {
        // Guest row k must equal host row (k + seat) % 4; for seat 1, guest row 0 matches host row
        // 1 and guest row 3 matches host row 0.
        int[][] mine = (int[][]) host.get("discardSlots");
        int[][] theirs = (int[][]) guest.get("discardSlots");
        for (int k = 0; k < 4; k++) {
            if (mine[(k + seat) % 4][0] != theirs[k][0] || mine[(k + seat) % 4][1] != theirs[k][1]) {
                return false;
            }
        }
        return host.getInt("deckIndex") == guest.getInt("deckIndex");
    }
}
