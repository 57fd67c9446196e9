package com.mireria.utopicstandart.UtopicApi;

/**
 * Firmware update frames (binary, address low byte first):
 * erase [0x0F, 0x03, addrLo, addrHi, count, 0x04] (count 64-byte rows downwards from addr), ack [0x0F, 0x03, addrLo, addrHi, 0x04];
 * write [0x0F, 0x02, addrLo, addrHi, count, 64 data bytes, 0x04] (70 bytes), ack [0x0F, 0x02, addrLo, addrHi, 0x04];
 * verify [0x0F, 0x01, addrLo, addrHi, count, 0x04], reply [0x0F, crcLo, crcHi, 0x04] (CrcCalculator over the 64 stored bytes);
 * stop [0x0F, 0x05, 0x04], no reply.
 */
public class DeviceUpdater {

    private static byte[] frame(int command, int address, int count, byte[] data) {
        byte[] frame = new byte[6 + data.length];
        frame[0] = 0x0F;
        frame[1] = (byte) command;
        frame[2] = (byte) address;
        frame[3] = (byte) (address >> 8);
        frame[4] = (byte) count;
        System.arraycopy(data, 0, frame, 5, data.length);
        frame[frame.length - 1] = 0x04;
        return frame;
    }

    public static byte[] eraseFlashMemory(int address, int count) {
        return frame(0x03, address, count, new byte[0]);
    }

    public static byte[] writeFlashMemory(int address, int count, byte[] data) {
        return frame(0x02, address, count, data);
    }

    public static byte[] verifyFlashMemory(int address, int count) {
        return frame(0x01, address, count, new byte[0]);
    }

    public static byte[] stopUpdateMode() {
        return new byte[]{0x0F, 0x05, 0x04};
    }
}
