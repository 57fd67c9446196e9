/*
 * Parses one Intel HEX record line: the byte count comes from characters 1–2, the 16-bit address
 * from 3–6, the type from 7–8, then the data digits. The checksum is not read.
 */
package com.mireria.utopicstandart.UtopicApi;

class HexDataLine {

    public int DataByteLength = 0;
    public int StartAddress = 0;
    public String Data = "";
    public byte[] DataByte = new byte[16];
    public boolean isEnd = false;
    public String CheckSum = "";


    public HexDataLine(String aLine) {

        DataByteLength = Integer.parseInt(aLine.substring(1,3),16);
        StartAddress = Integer.parseInt(aLine.substring(3,7),16);
        Data = aLine.substring(9,DataByteLength*2+9);
        // isEnd is true for every record type other than 00.
        if(aLine.substring(7,9).equals("00")){
            isEnd= false;
        }
        else{
            isEnd=true;
        }

        for (int i = 0; i < DataByte.length; ++i) {
            DataByte[i] = (byte)0xFF;
        }


        DataByte = hexStringToByteArray(Data);
    }


    /**
     * Uses two hex digits per byte; with odd length, the last digit is dropped because the failing
     * charAt is caught.
     */
    byte[] hexStringToByteArray(String hex){
        int l = hex.length();
        byte[] data = new byte[l/2];
        try {


            for (int i = 0; i < l; i+=2 ){
                data[i/2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4) + Character.digit(hex.charAt(i+1), 16));

            }
        }
        catch(Exception e){

        }

        return data;
    };



}
