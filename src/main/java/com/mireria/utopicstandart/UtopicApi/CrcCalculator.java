package com.mireria.utopicstandart.UtopicApi;

class CrcCalculator {

    final static long crc_table[] = {
    };
    private static long Crc = 0;

    public static long crc_init() {
        return 0;
    }

    public static void crc_add(long ch) {
        Crc = (crc_table[(int) (((Crc >> 8) ^ ch) & 0xff)] ^ (Crc << 8));
    }

    public static long crc_finalize(long crc) {
        return crc;
    }

    public static long crc_calculate(int[] byte_array) {
        Crc = crc_init();
        for (int i = 0; i < byte_array.length; i++)
            crc_add(byte_array[i]);
        Crc = crc_finalize((int) Crc);
        return Crc & 0xFFFF;
    }
}
