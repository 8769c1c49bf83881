/*
 * Reads the picture dimensions from an H.264 sequence parameter set NAL unit. The constructor
 * checks that the unit is type 7 and strips emulation-prevention bytes into `data`. `bits` and the
 * Exp-Golomb readers then walk `data` through the shared cursor `pos`. `size` consumes the fields
 * in the order the standard lays them out up to the frame cropping values, and returns both the
 * coded and the cropped size. Every malformed or out-of-range input ends in an
 * IllegalArgumentException.
 */
package com.calvanex.display;

import java.io.ByteArrayOutputStream;

final class Sps {
    /**
     * RBSP bytes after the NAL header, and the bit cursor into them; `pos` only moves forward.
     */
    byte[] data; int pos;

    Sps(byte[] nal) {
        ByteArrayOutputStream rbsp = new ByteArrayOutputStream();
        // A result of 0 is treated as invalid; the byte at `start` is read as the NAL header,
        // whose low five bits must be 7.
        int start = WireProtocol.startCode(nal, 0);
        if (start == 0 || nal.length <= start || (nal[start] & 0x1F) != 7) {
            throw new IllegalArgumentException("Invalid SPS NAL");
        }
        for (int i = start + 1; i < nal.length; i++) {
            // Drops a 0x03 that follows two zero bytes (00 00 03), restoring the payload bytes
            // that the encoder had escaped.
            if (i >= start + 3 && nal[i] == 3 && nal[i - 1] == 0 && nal[i - 2] == 0) continue;
            rbsp.write(nal[i] & 0xFF);
        }
        data = rbsp.toByteArray();
    }

    /**
     * Reads `count` bits MSB-first, e.g. bits(3) on 101… gives 5; running past the end throws
     * rather than padding with zeros.
     */
    int bits(int count) {
        int value = 0;
        for (int i = 0; i < count; i++) {
            if (pos >= data.length * 8) throw new IllegalArgumentException("Truncated SPS");
            int bit = (data[pos / 8] >> (7 - (pos % 8))) & 1;
            value = (value << 1) | bit;
            pos++;
        }
        return value;
    }

    /**
     * Maps codeNum to the signed series: 1 → 1, 2 → −1, 3 → 2, 4 → −2.
     */
    int readSignedExpGolomb() {
        int value = readUnsignedExpGolomb();
        return (value % 2 == 1 ? value + 1 : -value) / 2;
    }

    /**
     * Counts leading zeros, then reads that many bits: 00101 gives zeros=2, suffix 01, so 3 + 1 =
     * 4; more than 30 zeros is rejected because the value would overflow an int.
     */
    int readUnsignedExpGolomb() {
        int zeros = 0;
        while (bits(1) == 0) {
            zeros++;
            if (zeros > 30) throw new IllegalArgumentException("Invalid SPS");
        }
        return ((1 << zeros) - 1) + bits(zeros);
    }

    static int[] size(byte[] nal) {
        Sps sps = new Sps(nal);
        int profile = sps.bits(8); sps.bits(8); sps.bits(8);
        sps.readUnsignedExpGolomb();
        int chroma = 1;
        int separateColour = 0;
        // Only these profiles carry chroma format, bit depth and scaling matrices; for others,
        // chroma stays 1 (4:2:0).
        if (profile == 100 || profile == 110 || profile == 122 || profile == 244
                || profile == 44 || profile == 83 || profile == 86 || profile == 118
                || profile == 128 || profile == 138 || profile == 139 || profile == 134
                || profile == 135) {
            chroma = sps.readUnsignedExpGolomb();
            if (chroma > 3) throw new IllegalArgumentException("Invalid chroma");
            if (chroma == 3) separateColour = sps.bits(1);
            sps.readUnsignedExpGolomb();
            sps.readUnsignedExpGolomb();
            sps.bits(1);
            if (sps.bits(1) == 1) {
                int lists = (chroma == 3) ? 12 : 8;
                // Scaling lists are parsed only to advance the cursor; the first six are 4×4 (16
                // entries) and the rest 8×8 (64).
                for (int i = 0; i < lists; i++) {
                    if (sps.bits(1) == 1) {
                        int last = 8;
                        int next = 8;
                        int count = i < 6 ? 16 : 64;
                        for (int j = 0; j < count; j++) {
                            if (next != 0) next = (last + sps.readSignedExpGolomb() + 256) % 256;
                            if (next != 0) last = next;
                        }
                    }
                }
            }
        }
        sps.readUnsignedExpGolomb();
        int poc = sps.readUnsignedExpGolomb();
        if (poc == 0) sps.readUnsignedExpGolomb();
        else if (poc == 1) {
            sps.bits(1); sps.readSignedExpGolomb(); sps.readSignedExpGolomb();
            int count = sps.readUnsignedExpGolomb();
            if (count > 256) throw new IllegalArgumentException("SPS cycle");
            for (int i = 0; i < count; i++) sps.readSignedExpGolomb();
        }
        sps.readUnsignedExpGolomb();
        sps.bits(1);
        int widthMb = sps.readUnsignedExpGolomb();
        int heightMbUnits = sps.readUnsignedExpGolomb();
        // Caps macroblock counts before multiplying, so a width or height never exceeds 512 × 16
        // per unit.
        if (widthMb > 511 || heightMbUnits > 511) throw new IllegalArgumentException("SPS too large");
        int width = (widthMb + 1) * 16;
        int frameMbsOnly = sps.bits(1);
        // With frame_mbs_only = 0, the height units count field pairs, so the height doubles.
        int height = (2 - frameMbsOnly) * (heightMbUnits + 1) * 16;
        if (frameMbsOnly == 0) sps.bits(1);
        sps.bits(1);
        int cropLeft = 0, cropRight = 0, cropTop = 0, cropBottom = 0;
        if (sps.bits(1) == 1) {
            cropLeft = sps.readUnsignedExpGolomb();
            cropRight = sps.readUnsignedExpGolomb();
            cropTop = sps.readUnsignedExpGolomb();
            cropBottom = sps.readUnsignedExpGolomb();
        }
        // Crop units depend on chroma subsampling, e.g. 1920×1088 coded with 4:2:0 and
        // crop_bottom=4 gives 1088 − 4·2 = 1080.
        int effectiveChroma = separateColour == 1 ? 0 : chroma;
        int subWidth = effectiveChroma == 0 || effectiveChroma == 3 ? 1 : 2;
        int subHeight = effectiveChroma == 1 ? 2 : 1;
        long visibleWidth = width - ((long) cropLeft + cropRight) * subWidth;
        long visibleHeight = height - ((long) cropTop + cropBottom) * subHeight * (2 - frameMbsOnly);
        int outputWidth = (int) visibleWidth;
        int outputHeight = (int) visibleHeight;
        if (visibleWidth <= 0 || visibleHeight <= 0) {
            throw new IllegalArgumentException("Invalid crop");
        }
        if (outputWidth <= 0 || outputHeight <= 0 || width > 8192 || height > 8192) {
            throw new IllegalArgumentException("Invalid SPS size");
        }
        // Returns coded width, coded height, visible width and visible height.
        return new int[] { width, height, outputWidth, outputHeight };
    }
}
