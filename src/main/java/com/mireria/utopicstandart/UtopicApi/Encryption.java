/*
 * Builds a 20-byte framed command: settings flags are folded into the device id, a session key is
 * derived from the 64-bit master key, and a block holding the counter, options and latch setting
 * goes through a 528-round shift-register cipher. The public encrypt runs normalKeygen and then
 * afterNormalKeygen; these pass results only through the mutable fields, so that order is
 * required.
 */
package com.mireria.utopicstandart.UtopicApi;

import java.util.StringTokenizer;

public class Encryption {

    private long NFL= 979137582;
    /**
     * Master key halves, copied into KEYH/KEYL before each key-derivation decrypt.
     */
    private long KEY_HIGH= 0x00000000;
    private long KEY_LOW=0x00000000;
    private long SEED=0;
    private long CSR=0;
    /**
     * Working key for the cipher rounds, with KEYL supplying bits 0–31 and KEYH bits 32–63; after
     * normalKeygen it holds the session key.
     */
    private long KEYL=0;
    private long KEYH=0;
    private long CWORDH=0;
    private long CWORDL=0;
    private long COUNTER=0;
    /**
     * Device id; encrypt rewrites bits 24–27 with settings flags, and they stay in the field
     * afterward.
     */
    private long CID=0;
    private long CWORDLL=0;

    /**
     * key needs at least 16 hex digits: the first eight form KEY_HIGH and the next eight KEY_LOW,
     * otherwise substring or parseLong throws.
     */
    public Encryption(long cid, String key) {
        CID = cid;
        KEY_HIGH = Long.parseLong(key.substring(0, 8),16);
        KEY_LOW = Long.parseLong(key.substring(8,16),16);
    }

    public byte[] encrypt(long counter, long options, DeviceSettings settings) {

        COUNTER = counter;

        // Each flag sets or clears its own bit, so bits 24–27 reflect only the current settings:
        // buzzer, counter-clockwise motor, delayed lock, and bit 27 set when autolock (UT_R) or
        // semi-auto mode (other types) is off.
        if(settings.getBuzzer() == true) CID |= 0x01000000;
        else CID &= 0xFEFFFFFFL;
        if (settings.getMotorDirection() == DeviceSettings.MotorDirection.CCW) CID |= 0x02000000;
        else CID &= 0xFDFFFFFFL;
        if (settings.getDelayedLock()) CID |= 0x04000000;
        else CID &= 0xFBFFFFFFL;
        if (settings.getDeviceType() == DeviceSettings.DeviceType.UT_R) {
            if (settings.getAutolock()) CID &= 0xF7FFFFFFL;
            else CID |= 0x08000000;
        }else{
            if (settings.getSemiAutoMode()) CID &= 0xF7FFFFFFL;
            else CID |= 0x08000000;
        }

        // The 28-bit seed includes the settings flags, so they change the derived key.
        SEED = CID & 0x0FFFFFFF;
        normalKeygen();
        String prevCwords = afterNormalKeygen(options, getSettingsByte1(settings));

        StringTokenizer tokens = new StringTokenizer(prevCwords, ".");
        String fprevword = tokens.nextToken(); //first prev cword
        String lprevword = tokens.nextToken(); //last prev cword

        // reverse the byte order of the first cword
        fprevword = fprevword.substring(6,8) + fprevword.substring(4,6)
                + fprevword.substring(2,4) + fprevword.substring(0,2);

        char[] st = (fprevword + lprevword).toCharArray();

        // Swaps the two digits of each byte; with the reversal above, a first word 12345678
        // becomes 78563412 and then 87654321.
        for (int i=0; i < st.length-1; i=i+2 ){
            char a = st[i];
            st[i] = st[i+1];
            st[i+1] = a;
        }

        byte[] b = new String(st).getBytes();

        // Layout is '<', 16 digit bytes, settings byte 2, '>'; COM[19] is never written and stays
        // 0.
        byte[] COM = new byte[20];
        COM[0] = (byte)'<';
        COM[1] = b[0];
        COM[2] = b[1];
        COM[3] = b[2];
        COM[4] = b[3];
        COM[5] = b[4];
        COM[6] = b[5];
        COM[7] = b[6];
        COM[8] = b[7];
        COM[9] = b[8];
        COM[10] = b[9];
        COM[11] = b[10];
        COM[12] = b[11];
        COM[13] = b[12];
        COM[14] = b[13];
        COM[15] = b[14];
        COM[16] = b[15];
        COM[17] = (byte)getSettingsByte2(settings);
        COM[18] = (byte)'>';

        return COM;
    }

    /**
     * Round r uses key bit r mod 64 and the NFL bit indexed by data bits 1, 9, 20, 26, 31 (weights
     * 1 to 16); data shifts right and bit0 ^ bit16 ^ table bit ^ key bit enters bit 31, so a
     * 32-bit input stays 32-bit.
     */
    private long encrypt(long data){
        for (long round = 0; round < 33 * 16; round++){
            long bit_n = (round) & 0x003F;
            // key bit from KEYL or KEYH
            long bit = 0;
            if (bit_n < 0x20) bit= bitRead(this.KEYL,bit_n); else bit = bitRead(this.KEYH,(bit_n - 0x20));
            long  f = bitRead(data,9) * 2 + bitRead(data,20) * 4 + bitRead(data,26) * 8 + bitRead(data,31) * 16 + 1 * bitRead(data,1);
            long guts =  (bitRead(data,0) ^ bitRead(data,16) ^ bitRead(this.NFL,f));
            guts = guts^bit;
            data = (data >> 1) ^ (guts << 31);
        }
        return data;
    }
    /**
     * Inverse of encrypt: 528 mod 64 = 16, so encrypt ends on key bit 15, and this loop starts
     * there and counts down, wrapping from 0 to 63. Bits shifted above 31 stay in the long, but
     * callers here read only bits 0–31.
     */
    private long decrypt(long data){
        for (long round = 0; round < 33 * 16; round++){
            long bit_n = (15 - round) & 0x003F;
            // key bit from KEYL or KEYH
            long bit = 0;
            if (bit_n < 0x20) bit= bitRead(this.KEYL,bit_n); else bit = bitRead(this.KEYH,(bit_n - 0x20));
            long  f = bitRead(data,8) * 2 + bitRead(data,19) * 4 + bitRead(data,25) * 8 + bitRead(data,30) * 16 + 1 * bitRead(data,0);
            long guts = (bitRead(data,31) ^ bitRead(data,15) ^ bitRead(this.NFL,f) ^ bit);
            data = (data << 1) ^ (guts);
        }
        return data;
    }
    /**
     * Decrypting SEED|0x20000000 and SEED|0x60000000 under the master key yields the session key's
     * low and high halves; KEYL is replaced last because the second decrypt still needs the master
     * key.
     */
    private void normalKeygen(){

        this.CSR = this.SEED | 0x20000000;
        this.KEYH = this.KEY_HIGH;
        this.KEYL = this.KEY_LOW;
        this.CWORDH = this.decrypt(this.CSR);
        this.CSR = this.SEED | 0x60000000;
        this.KEYH = this.KEY_HIGH;
        this.KEYL = this.KEY_LOW;
        this.KEYH = this.decrypt(this.CSR);
        this.KEYL = this.CWORDH;
    }
    private String afterNormalKeygen(long OPTION, int settingsByte1){

        // Reverses the CID bytes, taking only bits 24–27 from the top byte: CID 0x0B123456 gives
        // 0x5634120B.
        this.CWORDL = ((CID << 24) & 0xFF000000L) | ((CID <<  8) & 0xFF0000) | ((CID >> 8)  & 0xFF00) | ((CID >> 24)  & 0x0F);
        // CSR carries CID bits 0–7 in bits 16–23 and CID bits 8–9 in bits 24–25.
        this.CSR  = ((CID << 16) & 0x03000000) | ((CID << 16) & 0x00FF0000);

        // Option bits 0–3 set bits 5, 7, 4, 6 of CWORDL and bits 29, 31, 28, 30 of CSR.
        if ((OPTION & 0x01) == 0x01) {this.CWORDL = this.CWORDL | 0x20; this.CSR = this.CSR | 0x20000000;};
        if ((OPTION & 0x02) == 0x02) {this.CWORDL = this.CWORDL | 0x80; this.CSR = this.CSR | 0x80000000L;};
        if ((OPTION & 0x04) == 0x04) {this.CWORDL = this.CWORDL | 0x10; this.CSR = this.CSR | 0x10000000;};
        if ((OPTION & 0x08) == 0x08) {this.CWORDL = this.CWORDL | 0x40; this.CSR = this.CSR | 0x40000000;};

        // Latch value 3 sets CSR bits 26 and 27, 2 sets only 27, and 1 sets only 26.
        if (settingsByte1 == 3) this.CSR = this.CSR | 0x8000000 | 0x4000000;
        else if (settingsByte1 == 2) this.CSR = this.CSR | 0x8000000;
        else if (settingsByte1 == 1) this.CSR = this.CSR | 0x4000000;

        // Only the counter's low 16 bits are used.
        this.CSR = this.CSR | ((this.COUNTER & 0xFF00) | (this.COUNTER & 0xFF));
        this.CWORDH = this.encrypt(this.CSR);

        // The int cast keeps the low 32 bits, and %08X prints them as eight uppercase digits even
        // when bit 31 is set.
        return String.format("%08X",(int)this.CWORDH) + "." + String.format("%08X",(int)this.CWORDL) ;
    }

    private static long bitRead(long byteVar, long pos){
        byteVar = byteVar >> pos;
        return (byteVar & 1);
    }

    /**
     * Latch hold time as 0–3 (SEC1, SEC3, SEC6, HOLD); any other value gives 0.
     */
    private int getSettingsByte1(DeviceSettings settings) {
        int byte1 = 0;
        byte1 = setBit(byte1, 0, false);
        byte1 = setBit(byte1, 1, false);


        if(settings.getLatchHoldTime() != DeviceSettings.LatchHoldTime.SEC1){
            if(settings.getLatchHoldTime() == DeviceSettings.LatchHoldTime.SEC3){
                byte1 = setBit(byte1, 0, true);
            }else if(settings.getLatchHoldTime() == DeviceSettings.LatchHoldTime.SEC6){
                byte1 = setBit(byte1, 1, true);
            }else if(settings.getLatchHoldTime() == DeviceSettings.LatchHoldTime.HOLD){
                byte1 = setBit(byte1, 0, true);
                byte1 = setBit(byte1, 1, true);
            }
        }


        return byte1;
    }


    /**
     * Bits 0–1 hold autolock time (SEC15 0 to SEC60 3), bit 2 full autolock, bit 3 autolock on
     * UT_2 only, bits 4–5 motor power (VERYLOW 0 to HIGH 3), bit 6 power hold and bit 7 coreless;
     * unlisted values leave their bits 0. SEC45, FULL, UT_2 with autolock, MODERATE, no hold and
     * NORMAL give 0x2E.
     */
    private int getSettingsByte2(DeviceSettings settings){
        int byte2 = 0;

        if(settings.getAutolockTime() == DeviceSettings.AutoLockTime.SEC15){
            byte2 = setBit(byte2, 0, false);
            byte2 = setBit(byte2, 1, false);
        }else if(settings.getAutolockTime() == DeviceSettings.AutoLockTime.SEC30){
            byte2 = setBit(byte2, 0, true);
            byte2 = setBit(byte2, 1, false);
        }else if(settings.getAutolockTime() == DeviceSettings.AutoLockTime.SEC45){
            byte2 = setBit(byte2, 0, false);
            byte2 = setBit(byte2, 1, true);
        }else if(settings.getAutolockTime() == DeviceSettings.AutoLockTime.SEC60){
            byte2 = setBit(byte2, 0, true);
            byte2 = setBit(byte2, 1, true);
        }

        if(settings.getAutolockType() == DeviceSettings.AutoLockType.SINGLE){
            byte2 = setBit(byte2,2, false);
        }else if(settings.getAutolockType() == DeviceSettings.AutoLockType.FULL){
            byte2 = setBit(byte2,2,true);
        }

        if(settings.getDeviceType() == DeviceSettings.DeviceType.UT_2){
            if(settings.getAutolock() == true)byte2 = setBit(byte2,3,true);
            else byte2 = setBit(byte2,3,false);
        }

        if(settings.getMotorPower() == DeviceSettings.MotorPower.VERYLOW){
            byte2 = setBit(byte2,4,false);
            byte2 = setBit(byte2,5,false);
        }else if(settings.getMotorPower() == DeviceSettings.MotorPower.LOW){
            byte2 = setBit(byte2,4,true);
            byte2 = setBit(byte2,5,false);
        }else if(settings.getMotorPower() == DeviceSettings.MotorPower.MODERATE){
            byte2 = setBit(byte2,4,false);
            byte2 = setBit(byte2,5,true);
        }else if(settings.getMotorPower() == DeviceSettings.MotorPower.HIGH){
            byte2 = setBit(byte2,4,true);
            byte2 = setBit(byte2,5,true);
        }

        byte2 = setBit(byte2,6,settings.getPowerHold());

        if(settings.getMotorType() == DeviceSettings.MotorType.NORMAL){
            byte2 = setBit(byte2, 7, false);
        }else if(settings.getMotorType() == DeviceSettings.MotorType.CORELESS){
            byte2 = setBit(byte2, 7, true);
        }

        return byte2;
    }


    private static int setBit(int data, int pos, boolean val) {
        if(val == true)data |= 1 << pos;
        else data &= ~(1 << pos);
        return data;
    }
}
