/*
 * Drives emulated phones through Table and RemotePhone to check what the host and the guests see
 * when a guest's link drops mid-game. The cases are waiting for the guest to come back to the same
 * state, handing its seat to the computer, and leaving from the in-game menu. Expected texts are
 * the game's own Turkish messages, matched in full or in part.
 */
package logic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** A joined phone's link drops during play, and phones leave the game. */
public class BluetoothDropTest {

    /**
     * A shallow clone, so the snapshot keeps the values read before the drop even if that array
     * changes later.
     */
    static int[] copy(int[] values) {
        return (int[]) values.clone();
    }

    @Test
    public void theReturnOfAPhoneWithNoNameIsShownWithoutOne() throws Exception {
        RemotePhone[] phones = { new RemotePhone() };
        try {
            phones[0].frames(2);
            // Probe.unknownReturn feeds a drop and then a return for an id with no name, so the
            // message shows "x" in place of a name.
            assertEquals("x tekrar oyuna bağlandı.", phones[0].probe("bluetooth.Probe", "unknownReturn"));
        } finally {
            Table.close(phones);
        }
    }

    @Test
    public void aDroppedPhoneIsWaitedForAndPlaysOnWhereItLeft() throws Exception {
        // One host and one guest, already dealt.
        final RemotePhone[] phones = Table.dealt(1);
        try {
            final RemotePhone host = phones[0], guest = phones[1];
            host.press(Phone.FIRE);
            host.press(Phone.POUND);
            // Waits up to 20 seconds for the guest to reach phase 1, the phase it must be back in
            // after the return.
            assertTrue(Table.until(BluetoothPlayTest.phase(guest, 1), 20000, phones));
            assertTrue(Table.until(BluetoothPlayTest.same(host, guest, 2), 5000, phones));
            // Snapshots of the guest's state before the drop, compared after it reconnects.
            int[] rack = copy(((int[][]) guest.get("racks"))[0]);
            int[] scores = copy((int[]) guest.get("scores"));
            int[][] discards = (int[][]) guest.get("discardSlots");
            String before = Arrays.deepToString(discards);
            // Each phone keeps the other at index 2, so these are the guest's name as the host
            // knows it and the host's name as the guest knows it.
            String guestName = ((String[]) host.get("playerNames"))[2];
            String hostName = ((String[]) guest.get("playerNames"))[2];

            guest.dropLink();
            // Both sides are asked a question: the host whether to wait, the guest whether to
            // search again.
            assertTrue(Table.shows(host, guestName + "'in bağlantısı koptu. Tekrar bağlanmasını beklemek istiyor musunuz?", phones));
            assertTrue(Table.shows(guest, hostName + " ile olan bağlantınız koptu. Oyunu tekrar aramak istiyor musunuz?", phones));
            // SOFT_A answers yes: the host waits, and below the guest searches.
            host.press(Phone.SOFT_A);
            assertTrue(Table.shows(host, guestName + "'in tekrar bağlanması bekleniyor...", phones));
            guest.press(Phone.SOFT_A);
            assertTrue(guest.overlay().startsWith("Oyun aranıyor..."));
            // Allows up to 60 seconds for the rejoin to finish on both sides.
            assertTrue(Table.until(new RemotePhone.Check() {
                public boolean holds() { return host.sessionState() == 9 && guest.sessionState() == 5 && ((Boolean) guest.get("connected")).booleanValue(); }
            }, 60000, phones));

            // the same rack, scores, discards and turn, and the names of the others
            assertArrayEquals(rack, ((int[][]) guest.get("racks"))[0]);
            assertArrayEquals(scores, (int[]) guest.get("scores"));
            assertEquals(before, Arrays.deepToString((int[][]) guest.get("discardSlots")));
            // Still phase 1, as when the link dropped.
            assertEquals(1, guest.getInt("phase"));
            assertEquals(hostName, ((String[]) guest.get("playerNames"))[2]);
            // ZERO moves the guest on to phase 2, and the host's copy of seat 2 must follow with
            // 15 tiles, showing that play goes on over the new link.
            guest.press(Phone.ZERO);
            assertTrue(Table.until(BluetoothPlayTest.phase(guest, 2), 5000, phones));
            assertTrue(Table.until(new RemotePhone.Check() {
                public boolean holds() { return BluetoothJoinTest.count(((int[][]) host.get("racks"))[2]) == 15; }
            }, 5000, phones));

            // the host quits from its in-game menu: the guest has lost it
            host.press(Phone.SOFT_A);
            // A frame lets the menu open before UP and FIRE pick the quit entry.
            host.frame();
            host.press(Phone.UP);
            host.press(Phone.FIRE);
            // 9100 is the confirmation screen whose message warns about leaving a Bluetooth game.
            assertEquals(9100, host.screen());
            assertTrue(host.message().startsWith("Bluetooth olarak oynadığınız oyundan çıkarsanız"));
            host.press(Phone.SOFT_A);
            // After the host confirms, the guest sees the lost-link message.
            assertTrue(Table.shows(guest, "ile olan bağlantınız koptu.", phones));
        } finally {
            Table.close(phones);
        }
    }

    @Test
    public void aDroppedPhoneIsHandedToTheComputerAndTheGameGoesOn() throws Exception {
        // Two guests; bySeat orders the phones by seat, so the phones at seat 2 and seat 3 are
        // known.
        final RemotePhone[] phones = Table.dealt(2);
        try {
            final RemotePhone[] seats = BluetoothPlayTest.bySeat(phones);
            final RemotePhone host = seats[0], gone = seats[2], other = seats[3];
            host.press(Phone.FIRE);
            host.press(Phone.POUND);
            // seat 2 is on turn when its link drops
            assertTrue(Table.until(BluetoothPlayTest.phase(gone, 1), 20000, phones));
            String name = ((String[]) host.get("playerNames"))[2];
            gone.dropLink();
            // The other guest is told that the host is deciding.
            assertTrue(Table.shows(other, name + " koptu, yöneticinin kararı bekleniyor...", phones));
            assertTrue(Table.shows(host, "'in bağlantısı koptu.", phones));
            // SOFT_B declines to wait, so seat 2 goes to the computer, named "Oya" on the host.
            host.press(Phone.SOFT_B);
            assertTrue(Table.shows(host, name + " yerine yapay zeka ile oyuna devam edeceksiniz.", phones));
            assertTrue(Table.shows(other, name + " yerine yapay zeka ile oyuna devam edeceksiniz.", phones));
            assertEquals("Oya", ((String[]) host.get("playerNames"))[2]);
            // the computer plays seat 2, then seat 3 is on turn
            assertTrue(Table.until(BluetoothPlayTest.phase(other, 1), 20000, new RemotePhone[] { host, other }));

            // Stepped again, the dropped phone sees its lost link; SOFT_B gives up and it ends on
            // screen 300.
            assertTrue(Table.shows(gone, "ile olan bağlantınız koptu.", phones));
            gone.press(Phone.SOFT_B);
            assertTrue(Table.shows(gone, "Bluetooth oyundan çıkıyorsunuz", phones));
            assertTrue(Table.until(new RemotePhone.Check() { public boolean holds() { return gone.screen() == 300; } }, 10000, phones));
        } finally {
            Table.close(phones);
        }
    }

    @Test
    public void aGuestLeavingFromItsMenuEndsItsSession() throws Exception {
        final RemotePhone[] phones = Table.dealt(1);
        try {
            final RemotePhone host = phones[0], guest = phones[1];
            // no keys for two seconds after a deal
            Table.pause(2100, phones);
            // SOFT_A and a frame open screen 1300, where DOWN and FIRE pick leaving.
            guest.press(Phone.SOFT_A);
            guest.frame();
            assertEquals(1300, guest.screen());
            guest.press(Phone.DOWN);
            guest.press(Phone.FIRE);
            assertEquals(9100, guest.screen());
            assertTrue(guest.message().startsWith("Bluetooth olarak oynadığınız oyundan çıkarsanız"));
            guest.press(Phone.SOFT_A);
            // Confirming takes the guest to screen 100 with its session hidden, and the host then
            // learns of the drop.
            assertEquals(100, guest.screen());
            assertTrue(!((Boolean) guest.call("sessionVisible")).booleanValue());
            assertTrue(Table.shows(host, "'in bağlantısı koptu.", phones));
        } finally {
            Table.close(phones);
        }
    }
}
