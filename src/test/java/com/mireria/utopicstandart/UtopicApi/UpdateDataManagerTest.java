package com.mireria.utopicstandart.UtopicApi;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UpdateDataManagerTest {

    @Test
    public void bytesAcrossABlockEdgeAndAfterAGapKeepTheirAddresses() {
        // 16 bytes from 0x838 run into the block at 0x840; the 4 bytes at 0xC00 lie beyond 64 bytes per hex line
        UpdateDataManager data = new UpdateDataManager(":10083800000102030405060708090A0B0C0D0E0F38\n:040C0000A1A2A3A466\n:00000001FF");
        assertEquals(3, data.getBlockSize());
        assertEquals(0x800, data.getBlockStartAdress(0));
        assertEquals(0x07, data.getBlockData(0)[63]);
        assertEquals(0x840, data.getBlockStartAdress(1));
        assertEquals(0x0F, data.getBlockData(1)[7]);
        assertEquals((byte) 0xFF, data.getBlockData(1)[8]);
        assertEquals(0xC00, data.getBlockStartAdress(2));
        assertEquals((byte) 0xA4, data.getBlockData(2)[3]);
    }
}
