package com.welromex.serialize;

import net.sf.saxon.trans.XPathException;

/**
 * A HexBinaryEmitter implements the saxon:hexBinary serialization method: the text content of the
 * result is taken as hexBinary and the decoded octets are written to the output stream.
 */

public class HexBinaryEmitter extends Base64BinaryEmitter {

    @Override
    protected byte[] decode(String text) throws XPathException {
        String hex = text.replaceAll("\\s+", "");
        // Every octet needs two digits, so an odd count cannot be decoded.
        if (hex.length() % 2 != 0) {
            throw new XPathException("Output is not valid hexBinary: odd number of digits", "SEPM0016");
        }
        byte[] octets = new byte[hex.length() / 2];
        for (int i = 0; i < octets.length; i++) {
            int hi = Character.digit(hex.charAt(2 * i), 16);
            int lo = Character.digit(hex.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) {
                throw new XPathException("Output is not valid hexBinary: " + hex.substring(2 * i, 2 * i + 2), "SEPM0016");
            }
            // For example, "A7" gives hi 10 and lo 7, which makes the octet 0xA7.
            octets[i] = (byte) ((hi << 4) | lo);
        }
        return octets;
    }
}
