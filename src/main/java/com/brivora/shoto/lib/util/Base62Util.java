/*
 * Converts between numbers and base-62 strings whose digits are ALPHABET's characters: 0-9, then
 * a-z, then A-Z. fromString reads a hexadecimal string and returns its base-62 form. toString
 * reads a base-62 string and returns lowercase hexadecimal, reusing ALPHABET's first sixteen
 * characters as hex digits.
 */
package com.brivora.shoto.lib.util;

import java.math.BigInteger;

public class Base62Util {

    public static final String ALPHABET = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
    public static final BigInteger BASE = BigInteger.valueOf(62);

    /**
     * One step of repeated division: it appends the least significant digit and returns the
     * quotient, so the digits come out in reverse order.
     */
    private static BigInteger fromBase10(BigInteger b, StringBuilder s) {
        BigInteger base = BigInteger.valueOf(62);

        BigInteger remainder = b.remainder(base);
        s.append(ALPHABET.charAt(remainder.intValue()));
        return b.divide(base);
    }

    /**
     * For 62, the loop yields digit 0 and then 1, which reverse to "10". Zero or a negative number
     * gives an empty string, because the loop never runs.
     */
    public static String fromBase10(BigInteger b) {
        StringBuilder s = new StringBuilder("");
        BigInteger number = b;
        while (number.compareTo(BigInteger.ZERO)>0){
            number = fromBase10(number, s);
        }
        return s.reverse().toString();
    }

    public static String fromString(String s){
        BigInteger b = new BigInteger(s,16);
        return fromBase10(b);
    }

    /**
     * Maps a character code to its ALPHABET position: 'a' (97) gives 10, 'A' (65) gives 36, and
     * '0' (48) gives 0.
     */
    private static int alphabetValueOf(byte b){
        if (Character.isLowerCase(b)){
            return b - 87;

        }
        if (Character.isUpperCase(b)){
            return b - 29;
        }
        else {
            return b - 48;
        }
    }

    /**
     * For "10", the sum is 0*1 + 1*62 = 62. Then 62 = 3*16 + 14, which gives "3e".
     */
    public static String toString(String s){
        BigInteger result = BigInteger.ZERO;
        BigInteger base = BigInteger.ONE;
        StringBuilder builder = new StringBuilder("");

        // last character is the least significant digit
        byte[] bytes = s.getBytes();
        for (int i = bytes.length - 1; i >= 0; i--){
            result = result.add(base.multiply(BigInteger.valueOf(alphabetValueOf(bytes[i]))));
            base = base.multiply(Base62Util.BASE);
        }

        // converts the value to hexadecimal
        BigInteger hexBase =  BigInteger.valueOf(16);

        while (result.compareTo(BigInteger.ZERO)>0){
            BigInteger quotient = result.divide(hexBase);
            builder.append(ALPHABET.charAt((result.subtract(quotient.multiply(hexBase))).intValue()));
            result = quotient;
        }
        return builder.reverse().toString();

    }
}
