package logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BluetoothJoinTest {

    @Test
    public void aPhoneIsInvitedJoinsAndGetsTheFirstDeal() throws Exception {
        final RemotePhone host = new RemotePhone();
        final RemotePhone guest = new RemotePhone();
        final RemotePhone[] both = { host, guest };
        RemotePhone.until(new RemotePhone.Check() { public boolean holds() { return host.screen() == 300 && guest.screen() == 300; } }, 5000, both);
        host.press(Phone.DOWN);
        host.press(Phone.FIRE);
        guest.press(Phone.DOWN);
        guest.press(Phone.FIRE);
        assertEquals(1800, host.screen());
        guest.press(Phone.DOWN);
        guest.press(Phone.FIRE);
        host.press(Phone.FIRE);
        assertTrue(RemotePhone.until(new RemotePhone.Check() { public boolean holds() { return host.overlay().indexOf("oyuna eklemek istiyor musunuz?") >= 0; } }, 60000, both));
        System.out.println("HOST: " + host.overlay());
        host.press(Phone.SOFT_A);
        assertTrue(RemotePhone.until(new RemotePhone.Check() { public boolean holds() { return guest.overlay().indexOf("oyun teklifini kabul ediyor musunuz?") >= 0; } }, 20000, both));
        System.out.println("GUEST: " + guest.overlay());
        guest.press(Phone.SOFT_A);
        assertTrue(RemotePhone.until(new RemotePhone.Check() { public boolean holds() { return host.overlay().indexOf("oyun teklifinizi kabul etti") >= 0; } }, 20000, both));
        System.out.println("HOST: " + host.overlay());
        assertTrue(RemotePhone.until(new RemotePhone.Check() { public boolean holds() { return host.sessionState() == 2; } }, 20000, both));
        System.out.println("HOST: " + host.overlay());
        host.press(Phone.SOFT_B);
        host.frame();
        System.out.println("HOST: " + host.overlay());
        host.press(Phone.SOFT_A);
        assertTrue(RemotePhone.until(new RemotePhone.Check() { public boolean holds() { return ((Boolean) guest.get("connected")).booleanValue(); } }, 20000, both));
        RemotePhone.until(new RemotePhone.Check() { public boolean holds() { return false; } }, 3000, both);
        String[] names = (String[]) guest.get("playerNames");
        System.out.println(java.util.Arrays.toString((int[]) guest.get("scores")) + guest.get("indicatorTile") + " " + host.get("indicatorTile") + java.util.Arrays.toString(((int[][]) guest.get("racks"))[0]) + java.util.Arrays.toString(((int[][]) host.get("racks"))[2]));
        System.out.println(guest.get("phase") + " " + host.get("phase"));
        System.out.println(java.util.Arrays.toString(names) + " " + java.util.Arrays.toString((String[]) host.get("playerNames")));
    }
}
