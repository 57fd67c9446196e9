/*
 * Turns Intel HEX text into 64-byte blocks aligned from 0x800: each line's bytes are placed by
 * address into 0xFF-filled blocks, and blocks left entirely 0xFF are dropped. Callers then read
 * each block's data, start address and CRC by index.
 */
package com.mireria.utopicstandart.UtopicApi;

import java.util.ArrayList;

public class UpdateDataManager {
    private final int START_ADDRESS = 0x800;

    private ArrayList<HexDataLine> Lines = new ArrayList<HexDataLine>();
    private ArrayList<ProgramDataBlock> Blocks  = new ArrayList<ProgramDataBlock>();
// HEX TO DATA
    public  UpdateDataManager(String hexStr){
        // create a hex line object for each line

        String[] lines = hexStr.split("\n");

        // split drops trailing empty strings, so a final newline adds no line; a line too short
        // for its fields makes HexDataLine throw.
        for(int i=0;i<lines.length;i++){

            Lines.add(new HexDataLine(lines[i]));
        }

        linesToBlocks();
    }

    private void linesToBlocks(){
        // create 64 byte blocks
        int blockCount = 0;
        // Ceiling of each line's end offset past 0x800 over 64: 16 bytes at 0x840 give
        // (64+16+63)/64 = 2.
        for(int l =0;l<Lines.size();l++)
            blockCount = Math.max(blockCount, (Lines.get(l).StartAddress + Lines.get(l).DataByte.length - START_ADDRESS + 63) / 64);

        for(int i =0;i < blockCount;i++){
            byte[] block = new byte[64];
            for(int b = 0; b < block.length;b++)block[b]  = (byte)0xFF;
            int minAddress = START_ADDRESS + (64* i);
            int maxAddress  = minAddress+64;
            for(int l =0;l<Lines.size();l++){
                HexDataLine hl = Lines.get(l);
                for (int j=0;j<hl.DataByte.length;j++){
                    // Record type is not checked; later lines overwrite earlier bytes at the same
                    // address.
                    if(hl.StartAddress+j >=minAddress && hl.StartAddress+j < maxAddress)
                        block[(hl.StartAddress-minAddress)+j] = hl.DataByte[j];
                }
            }

            Blocks.add(new ProgramDataBlock(minAddress,block));

        }

        for(int i = 0 ;i <Blocks.size();i++){
            byte [] b = Blocks.get(i).GetByteData();

            boolean isEmpty = true;
            for(int j = 0;j < b.length;j++){
                if(b[j] != (byte)0xFF)  isEmpty = false;

            }
            if(isEmpty){
                Blocks.remove(i);
                // Steps back so the element shifted into index i is also checked.
                i--;
            }



        }



    }

    //get 64 byte data for given block
    public byte[] getBlockData(int index){
        return Blocks.get(index).GetByteData();


    }

    /**
     * After removal, indices no longer follow addresses, so callers need this start address.
     */
    public int getBlockStartAdress(int index){return Blocks.get(index).StartAddress;   }

    public int getCrcOfBlock(int index){
        return Blocks.get(index).getCrc();
    }

    //get number of 64 byte blocks
    public int getBlockSize(){
        return Blocks.size();
    }

}
