package com.mireria.utopicstandart.UtopicApi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UpdateDataManagerTest {

    static int crc16Xmodem(byte[] data) {
        int crc = 0;
        for (byte b : data) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++)
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
        }
        return crc & 0xFFFF;
    }

    @Test
    public void hexTextBecomesNonEmptyBlocksWithXmodemCrc() {
        String hex = ":10080000000102030405060708090A0B0C0D0E0FF0\n"
                + ":10081000F0E1D2C3B4A5968778695A4B3C2D1E0F00\n"
                + ":04088000DEADBEEF00\n";
        UpdateDataManager manager = new UpdateDataManager(hex);

        assertEquals(2, manager.getBlockSize()); // 0x840 is all 0xFF and dropped
        assertEquals(0x800, manager.getBlockStartAdress(0));
        assertEquals(0x880, manager.getBlockStartAdress(1));
        byte[] block = manager.getBlockData(0);
        assertEquals(64, block.length);
        assertEquals((byte) 0xF0, block[16]);
        assertEquals((byte) 0xFF, block[32]);
        assertEquals(crc16Xmodem(block), manager.getCrcOfBlock(0));
        assertEquals(crc16Xmodem(manager.getBlockData(1)), manager.getCrcOfBlock(1));

        byte[] write = DeviceUpdater.writeFlashMemory(0x880, 1, manager.getBlockData(1));
        assertEquals(70, write.length);
        assertArrayEquals(new byte[]{0x0F, 0x02, (byte) 0x80, 0x08, 1, (byte) 0xDE}, java.util.Arrays.copyOf(write, 6));
        assertEquals(0x04, write[69]);
        assertArrayEquals(new byte[]{0x0F, 0x03, (byte) 0xC0, 0x7F, (byte) 0xF0, 0x04}, DeviceUpdater.eraseFlashMemory(0x7FC0, 0xF0));
    }
}
