/*
 * Holds one block and its start address, with the bytes stored as ints for the CRC routine.
 */
package com.mireria.utopicstandart.UtopicApi;

class ProgramDataBlock {

    public int StartAddress = 0;
    public int[] DataByte;

    public ProgramDataBlock(int startAddress,byte[] dataByte) {
        DataByte = new int[dataByte.length];

        // Widening sign-extends, so 0xFF is held as -1; GetByteData narrows the values back to the
        // same bytes.
        for (int i = 0; i < dataByte.length; ++i) {
            DataByte[i] = dataByte[i];
        }
        StartAddress  = startAddress;
    }

    public byte[] GetByteData() {
        byte[] b =  new byte[DataByte.length];
        for ( int i=0;i<b.length;i++){
            b[i] = (byte)DataByte[i];
        }
        return b;
    }

    public int getCrc(){
        return (int) CrcCalculator.crc_calculate(DataByte);
    }
}
