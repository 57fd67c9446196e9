/*
 * Reads or changes one bit of an int; setBit(5, 1, true) gives 7, and checkBit(5, 2) is true.
 */
package com.mireria.utopicstandart.Utility;

public class MathUtility {

    public static boolean checkBit(int value, int bitIndex) {
        return ((value >> bitIndex) & 1) == 1;
    }

    public static int setBit(int value, int bitIndex, boolean on) {
        return on ? value | (1 << bitIndex) : value & ~(1 << bitIndex);
    }
}
