package com.torrotix.commons.util.checksum;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;

import java.util.zip.Checksum;

/**
 * The checksum of the POSIX cksum command: a CRC-32 with the polynomial 0x04C11DB7, most
 * significant bit first, over the data and then its length (least significant byte first, as
 * few bytes as it needs), complemented.
 */
@BridgeMethodsAdded
public class Cksum
        implements Checksum {
    private static final int POLYNOMIAL = 0x04C11DB7;

    private static final int[] TABLE = new int[256];

    static {
        for (int i = 0; i < TABLE.length; i++) {
            int crc = i << 24;

            for (int bit = 0; bit < 8; bit++) {
                crc = (crc < 0) ? (crc << 1) ^ POLYNOMIAL : crc << 1;
            }

            TABLE[i] = crc;
        }
    }

    private int crc;
    private long length;

    @Override
    public void update(int b) {
        this.crc = step(this.crc, b);
        this.length++;
    }

    @Override
    public void update(byte[] b, int off, int len) {
        for (int i = off; i < off + len; i++) {
            this.crc = step(this.crc, b[i]);
        }

        this.length += len;
    }

    /**
     * Folds the length in on a copy, so that more data may still be added.
     */
    @Override
    public long getValue() {
        int value = this.crc;

        for (long n = this.length; n != 0; n >>>= 8) {
            value = step(value, (int)n);
        }

        return ~value & 0xFFFFFFFFL;
    }

    @Override
    public void reset() {
        this.crc = 0;
        this.length = 0;
    }

    private static int step(int crc, int b) {
        return (crc << 8) ^ TABLE[((crc >>> 24) ^ b) & 0xFF];
    }
}
