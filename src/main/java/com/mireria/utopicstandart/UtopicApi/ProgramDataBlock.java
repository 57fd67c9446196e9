package com.mireria.utopicstandart.UtopicApi;

class ProgramDataBlock {

    public int StartAddress = 0;
    public int[] DataByte;

    public ProgramDataBlock(int startAdress,byte[] dataByte) {
        DataByte = new int[dataByte.length];

        for (int i = 0; i < dataByte.length; ++i) {
            DataByte[i] = dataByte[i];
        }
        StartAddress  = startAdress;
    }

    public byte[] GetByteData() {
        byte[] b =  new byte[DataByte.length];
        for ( int i=0;i<b.length;i++){
            b[i] = (byte)DataByte[i];
        }
        return b;
    }

    public int getCrc(){
        long crc = CrcCalculator.crc_calculate(DataByte);
        int crcInt = (int)crc;
        return  crcInt;
    }
}
