/*
 * Drives one to three emulated phones through the Bluetooth menu. It covers opening and leaving
 * the menu, a host search with nobody in, declined and accepted requests and offers, and the first
 * deal, where the host's settings pass to the guest. The last test runs Probe checks inside a
 * phone. Screens and session states are checked by their numbers, and texts by the game's Turkish
 * messages.
 */
package logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** The Bluetooth menu, creating a game, joining it, up to the first deal. */
public class BluetoothJoinTest {

    @Test
    public void theBluetoothMenuOpensAndSoftKeyBGoesBack() throws Exception {
        RemotePhone[] phones = { new RemotePhone() };
        try {
            RemotePhone phone = phones[0];
            // Reaching the Bluetooth menu gives screen 1800; SOFT_B goes back to 100 even with
            // another entry selected.
            Table.toBluetoothMenu(phone);
            assertEquals(1800, phone.screen());
            phone.press(Phone.DOWN);
            phone.press(Phone.SOFT_B);
            assertEquals(100, phone.screen());
        } finally {
            Table.close(phones);
        }
    }

    @Test
    public void stoppingASearchWithNobodyInAsksWhetherToGoOn() throws Exception {
        final RemotePhone[] phones = { new RemotePhone() };
        try {
            final RemotePhone host = phones[0];
            Table.toBluetoothMenu(host);
            // FIRE on the first entry starts the host's search, session state 2.
            host.press(Phone.FIRE);
            assertTrue(Table.inState(host, 2, phones));
            assertTrue(Table.shows(host, "Oyuncu Aranıyor...", phones));
            assertTrue(Table.shows(host, "Şu anda oyunda kimse yok.", phones));
            // Stopping with nobody in gives state 5 and a question. SOFT_A searches again, and two
            // more SOFT_B presses end the Bluetooth game.
            host.press(Phone.SOFT_B);
            assertEquals(5, host.sessionState());
            assertTrue(host.overlay().startsWith("Oyuncu bulunamadı, aramaya devam etmek istiyor musunuz?"));
            host.press(Phone.SOFT_A);
            assertTrue(Table.inState(host, 2, phones));
            host.press(Phone.SOFT_B);
            host.press(Phone.SOFT_B);
            assertFalse(((Boolean) host.call("bluetoothGameRunning")).booleanValue());
        } finally {
            Table.close(phones);
        }
    }

    @Test
    public void aPhoneTheHostDeclinesIsNotAskedForAgainAndIsToldWhenTheHostStops() throws Exception {
        final RemotePhone[] phones = { new RemotePhone(), new RemotePhone() };
        try {
            final RemotePhone host = phones[0], guest = phones[1];
            Table.toBluetoothMenu(host);
            Table.toBluetoothMenu(guest);
            // DOWN then FIRE has the guest look for a game, while the host's FIRE starts its
            // search.
            guest.press(Phone.DOWN);
            guest.press(Phone.FIRE);
            host.press(Phone.FIRE);
            assertTrue(Table.shows(host, "'i oyuna eklemek istiyor musunuz?", phones));
            // SOFT_B declines the request, and the host goes back to searching.
            host.press(Phone.SOFT_B);
            assertTrue(Table.inState(host, 2, phones));
            // Half a second later the host is still in state 2, so it has not asked again about
            // the declined phone.
            Table.pause(500, phones);
            assertEquals(2, host.sessionState());

            // nobody is in: the host leaves, and the guest, never offered a game, has lost its link
            host.press(Phone.SOFT_B);
            assertEquals(5, host.sessionState());
            host.press(Phone.SOFT_B);
            assertTrue(Table.shows(guest, "ile olan bağlantınız koptu. Oyunu tekrar aramak istiyor musunuz?", phones));
            // SOFT_A has the guest search again, in state 9.
            guest.press(Phone.SOFT_A);
            assertEquals(9, guest.sessionState());
            assertTrue(guest.overlay().startsWith("Oyun aranıyor..."));
        } finally {
            Table.close(phones);
        }
    }

    @Test
    public void aDeclinedOfferLeavesThePhoneWaitingAndAnAcceptedOneIsDealtIn() throws Exception {
        // A host and two phones looking for a game.
        final RemotePhone[] phones = { new RemotePhone(), new RemotePhone(), new RemotePhone() };
        try {
            final RemotePhone host = phones[0];
            for (int i = 0; i < phones.length; i++) {
                Table.toBluetoothMenu(phones[i]);
            }
            phones[1].press(Phone.DOWN);
            phones[1].press(Phone.FIRE);
            phones[2].press(Phone.DOWN);
            phones[2].press(Phone.FIRE);
            assertTrue(Table.shows(phones[1], "Oyun aranıyor...", phones));
            host.press(Phone.FIRE);

            RemotePhone[] asked = new RemotePhone[2];
            // In each round the host accepts one request, and the phone offered the game, in state
            // 3, answers: the first declines and the second accepts.
            for (int round = 0; round < 2; round++) {
                assertTrue(Table.shows(host, "'i oyuna eklemek istiyor musunuz?", phones));
                host.press(Phone.SOFT_A);
                assertTrue(Table.until(new RemotePhone.Check() {
                    public boolean holds() { return phones[1].sessionState() == 3 || phones[2].sessionState() == 3; }
                }, 30000, phones));
                // Which phone is offered the game first is not fixed, so it is found by its state.
                asked[round] = phones[1].sessionState() == 3 ? phones[1] : phones[2];
                assertTrue(asked[round].overlay().endsWith("'in oyun teklifini kabul ediyor musunuz?"));
                if (round == 0) {
                    asked[0].press(Phone.SOFT_B);
                    assertTrue(Table.shows(host, "oyun teklifinizi kabul etmedi", phones));
                    // A phone that declined goes back to state 2 and is still there after the
                    // deal.
                    assertEquals(2, asked[0].sessionState());
                } else {
                    asked[1].press(Phone.SOFT_A);
                    assertTrue(Table.shows(asked[1], "'in oyunu başlatması bekleniyor...", phones));
                    assertTrue(Table.shows(host, "oyun teklifinizi kabul etti", phones));
                }
                assertTrue(Table.inState(host, 2, phones));
            }
            final RemotePhone guest = asked[1];
            // SOFT_B ends the search with one player in; SOFT_A then starts the game.
            host.press(Phone.SOFT_B);
            assertTrue(Table.shows(host, "Şu anda oyunda 1 oyuncu var.", phones));
            // the host's start score is not the guest's saved one
            host.set("startScore", Integer.valueOf(40));
            host.press(Phone.SOFT_A);
            // The guest reaches state 5 and then marks itself connected.
            assertTrue(Table.inState(guest, 5, phones));
            assertTrue(Table.until(new RemotePhone.Check() {
                public boolean holds() { return ((Boolean) guest.get("connected")).booleanValue(); }
            }, 30000, phones));

            // the guest sits across the table, between the computer seats
            String hostName = (String) ((String[]) host.get("playerNames"))[2];
            String[] names = (String[]) guest.get("playerNames");
            // The guest's own seat is "Ben", the host is at index 2, and "Haydari" and "Ali" fill
            // the computer seats.
            assertEquals(Arrays.asList(new String[] { "Ben", "Haydari", names[2], "Ali" }), Arrays.asList(names));
            // Both names are the emulated devices' names, and each phone shows the other's.
            assertTrue(names[2].startsWith("EmuDevice") && hostName.startsWith("EmuDevice") && !names[2].equals(hostName));
            // the first deal: the host starts with 15 tiles, the guest holds its own 14 and the host's settings
            assertEquals(15, count(((int[][]) host.get("racks"))[0]));
            assertEquals(2, host.getInt("phase"));
            int[] rack = ((int[][]) guest.get("racks"))[0];
            assertEquals(14, count(rack));
            // The guest's rack matches seat 2 of the host's racks, so it was dealt by the host.
            assertTrue(Arrays.equals(rack, ((int[][]) host.get("racks"))[2]));
            assertEquals(host.get("indicatorTile"), guest.get("indicatorTile"));
            // startScore 40 was set only on the host, so the guest got it from the host.
            assertEquals(40, guest.getInt("startScore"));
            assertEquals(3, guest.getInt("phase"));
            assertEquals(2, asked[0].sessionState());

            // the guest's settings, left with İptal, keep the host's; no keys for two seconds after a deal
            Table.pause(2100, phones);
            // SOFT_A opens the in-game menu; two DOWN presses and FIRE reach settings screen 800,
            // which SOFT_B leaves.
            guest.press(Phone.SOFT_A);
            guest.frame();
            guest.press(Phone.DOWN);
            guest.press(Phone.DOWN);
            guest.press(Phone.FIRE);
            guest.frame();
            assertEquals(800, guest.screen());
            guest.press(Phone.SOFT_B);
            assertEquals(40, guest.getInt("startScore"));
            assertEquals(host.get("colorSetting"), guest.get("colorSetting"));
        } finally {
            Table.close(phones);
        }
    }

    @Test
    public void aFailedConnectionDropsOnlyItsOwnGateAFoundServiceIsOpenedOnceAndStoppedSearchesEnd() throws Exception {
        RemotePhone[] phones = { new RemotePhone() };
        try {
            phones[0].frames(2);
            // "1,-" means a failure at another address leaves gate 1, and a failure at gate 1's
            // own address removes it.
            assertEquals("1,-", phones[0].probe("bluetooth.Probe", "failedConnections"));
            // "1,1,0" means each found service is opened once, and no service search is still
            // counted as running after the stop.
            assertEquals("1,1,0", phones[0].probe("bluetooth.Probe", "searches"));
            // a message still waiting when the queue is cleared is not shown
            assertEquals("false", phones[0].probe("bluetooth.Probe", "clearedQueue"));
        } finally {
            Table.close(phones);
        }
    }

    /**
     * Counts the tiles in a rack; -1 marks an empty slot.
     */
    static int count(int[] rack) {
        int n = 0;
        for (int i = 0; i < rack.length; i++) {
            if (rack[i] != -1) n++;
        }
        return n;
    }
}
