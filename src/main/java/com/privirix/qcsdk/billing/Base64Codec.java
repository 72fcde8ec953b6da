/*
 * Encodes a string's bytes as standard Base64 text with '=' padding, using lookup tables that the
 * static initializer fills once. The main loop turns each full 3-byte group into four table
 * characters, placed by the position helpers. One or two leftover bytes are then padded out to a
 * last group of four characters.
 */
package com.privirix.qcsdk.billing;

final public class Base64Codec {

    /**
     * Maps each ASCII code to its 6-bit Base64 value, for example 'a' to 26 and '/' to 63; every
     * other code holds -1.
     */
    public static byte[] decodeTable = new byte[128];

    /**
     * Inverse of decodeTable: index 0..25 gives 'A'..'Z', 26..51 gives 'a'..'z', 52..61 gives the
     * digits, and 62 and 63 give '+' and '/'.
     */
    public static char[] encodeTable = new char[64];

    static {
        // Every entry is set to -1 first, so only the 64 alphabet characters end up with a real
        // value.
        for (int i = 0; i < 128; i++) {
            decodeTable[i] = (byte)-1;
        }

        for (int i = (int)'Z'; i >= (int)'A'; i--) {
            decodeTable[i] = (byte)(i - (int)'A');
        }

        for (int i = (int)'z'; i >= (int)'a'; i--) {
            decodeTable[i] = (byte)(i - (int)'a' + 26);
        }

        for (int i = (int)'9'; i >= (int)'0'; i--) {
            decodeTable[i] = (byte)(i - (int)'0' + 52);
        }

        decodeTable['+'] = 62;
        decodeTable['/'] = 63;

        for (int i = 0; i<=25; i++) {
            encodeTable[i] = (char)('A' + i);
        }

        for (int i=0, j=26; i<=25; i++, j++) {
            encodeTable[j] = (char)('a' + i);
        }

        for (int i=0, j=52; i<=9; i++, j++) {
            encodeTable[j] = (char)('0' + i);
        }

        encodeTable[62] = '+';
        encodeTable[63] = '/';
    }

    public static String encode(String str) {
        String tmpStr = null;
        // Uses the platform default charset, so the output for non-ASCII text depends on that
        // charset.
        byte[]  data = str.getBytes();

        if (data == null)
            return tmpStr;

        int     i = 0;
        int     modulus = 0;
        int     dataLength = 0;
        int     b1 = 0;
        int     b2 = 0;
        int     b3 = 0;
        byte    d1, d2, d3;
        byte    d4, d5, d6;

        dataLength = data.length * 8;
        if (dataLength == 0) {
            return "";
        }

        // Counts are in bits: a remainder of 8 means one leftover byte and 16 means two. outLength
        // rounds up, so five bytes (40 bits) give two groups, which is eight characters.
        modulus = dataLength % 24;
        int     outLength = dataLength/24;

        if (modulus != 0) {
            outLength += 1;
        }

        char[]  out = new char[outLength*4];
        int     dataPos = 0;

        try {
            for (i = 0; i < dataLength/24; i++) {
                d1 = data[dataPos++];
                d2 = data[dataPos++];
                d3 = data[dataPos++];

                b2 = (d2 & 0x0f);
                b1 = (d1 & 0x03);
                // Java's >> keeps the sign, so for a negative byte the XOR clears the copied high
                // bits. For 0x80 (-128), the shift gives -32, and the XOR plus the byte cast give
                // 32, keeping the index in 0..63.
                d4 = (byte)(((d1 & 0x80) == 0) ?
                        (d1 >> 2) : ((d1 >> 2)^0xc0));
                d5 = (byte)(((d2 & 0x80) == 0) ?
                        (d2 >> 4) : ((d2 >> 4)^0xf0));
                b3 = (d3 & 0x3f);
                d6 = (byte)(((d3 & 0x80) == 0) ?  (d3 >> 6)
                        : ((d3 >> 6)^0xfc));

                // Worked example: "Man" is 77, 97, 110. 77>>2 = 19 gives 'T', (1<<4|6) = 22 gives
                // 'W', (1<<2|1) = 5 gives 'F', and 110&63 = 46 gives 'u', so the result is "TWFu".
                out[b3Pos(i)] = encodeTable[d4 % 64];
                out[b2Pos(i)] =
                        encodeTable[(b1 << 4 | d5) % 64];
                out[b1Pos(i)] =
                        encodeTable[(b2 << 2 | d6) % 64];
                out[b0Pos(i)] = encodeTable[b3];
            }

            // i now equals the number of full groups, so pos is the first free character after
            // them.
            int pos = outPos(i);
            // One leftover byte: "M" (77) yields 'T', then (1<<4) = 16 gives 'Q', then two '='
            // signs, for "TQ==".
            if  ( modulus == 8 ) {
                d1 = data[dataPos++];
                b1 = (d1 & 0x03);
                d4 = (byte)(((d1 & 0x80) == 0) ?
                        (d1 >> 2) : ((d1 >> 2)^0xc0));

                out[pos++] = encodeTable[d4 % 64];
                out[pos++] = encodeTable[(b1 << 4) % 64];
                out[pos++] = '=';
                out[pos]   = '=';

            } else if ( modulus == 16 ) {

                // Two leftover bytes produce three characters and one '='.
                d1 = data[dataPos++];
                d2 = data[dataPos];

                b1 = (d1 & 0x03);
                b2 = (d2 & 0x0f);
                d4 = (byte)(((d1 & 0x80) == 0) ?
                        (d1 >> 2) : ((d1 >> 2)^0xc0));
                d5 = (byte)(((d2 & 0x80) == 0) ?
                        (d2 >> 4) : ((d2 >> 4)^0xf0));

                out[pos++] = encodeTable[d4 % 64];
                out[pos++] = encodeTable[(b1 << 4 | d5) % 64];
                out[pos++] = encodeTable[(b2 << 2) % 64];
                out[pos]   = '=';
            }

            tmpStr = new String(out);

        } catch (Exception e) {
            // Any runtime failure is printed, and the method returns an empty string instead of
            // throwing.
            e.printStackTrace();
            tmpStr = new String();
        }

        return tmpStr;
    }

    /**
     * The helpers give the slots of group base, from 4*base to 4*base+3; b3Pos is the first
     * character of the group and b0Pos the last.
     */
    private static int b0Pos(int base) {
        return (base * 4) + 3;
    }

    private static int b1Pos(int base) {
        return (base * 4) + 2;
    }

    private static int b2Pos(int base) {
        return (base * 4) + 1;
    }

    private static int b3Pos(int base) {
        return (base * 4);
    }

    private static int outPos(int base) {
        return (base * 4);
    }
}
