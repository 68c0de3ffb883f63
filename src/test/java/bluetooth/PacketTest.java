/*
 * Checks that Packet decodes a received header and its payload, and that a one-byte array is
 * invalid.
 */
package bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PacketTest {

    @Test
    public void aReceivedPacketIsReadFromItsHeaderAndAShortOneIsInvalid() {
        // 0x3F gives sender 3 and target 15, 0x82 gives type 8 and flags 2, and bytes 1 and 2 are
        // the payload.
        byte[] data = { 0x3F, (byte) 0x82, 1, 2 };
        Packet packet = new Packet(data, null);
        assertTrue(packet.isValid());
        assertEquals(3, packet.getSender());
        assertEquals(15, packet.getTarget());
        assertEquals(8, packet.getType());
        assertEquals(2, packet.getFlags());
        assertArrayEquals(new byte[] { 1, 2 }, packet.getPayload());

        Packet shortOne = new Packet(new byte[] { 0x3F }, null);
        assertFalse(shortOne.isValid());
        // For an invalid packet, describe puts the error text before the hex dump.
        assertTrue(Packet.describe(new byte[] { 0x3F }).startsWith(shortOne.error));
    }
}
