import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen {

    private static Object[] objectCache;
    private static DataInputStream dataStream;
    private static boolean skipLineDraw;
    private static Font font;
    private static Widget currentItem;
    private static Image[] images;
    private static int textFlags;
    private static byte mode;
    private static byte gapX;
    private static byte gapY;
    public static byte lineHeight;
    public static int[] coordStack;
    public static int[] fadeTable;
    private static long[] accumulators;
    public static GameCanvas canvas;
    public static Widget activeWidget;
    public static int byteIndex;
    public static int stringWidthCache;
    public static boolean visible;
    public static int menuX;
    public static int menuY;
    public static int menuWidth;
    public static int menuHeight;
    public static int cursorX;
    public static int cursorY;
    public static int cursorIndex;
    public static int fadeTimer;

    public static void drawMarkupText(Graphics g, String text, int x, int y, int anchor) {
        if (anchor == 1) {
            // With anchor 1 the first run is drawn without the offset copy and in the other color.
            // The flag is cleared after that first run.
            skipLineDraw = true;
        }
        int lineStartX = x;
        int lineStartY = y - 1;
        textFlags = anchor;
        // The clip is reset to the full 176x220 area, because each run narrows it below.
        g.setClip(0, 0, 176, 220);
        g.setFont(font);
        boolean hasText = true;
        boolean newLine = true;
        int modeOverride = 0;
        int charIdx = 0;
        int iconId = 0;
        String pendingText = null;
        int tmpLen = 0;
        byte[] tmpBuf = new byte[800];
        byte[] textBytes = null;
        try { textBytes = text.getBytes("UTF-8"); } catch (Exception e) {}
        while (hasText) {
            if (pendingText != null) {
                x += keyState(pendingText);
            }
            if (modeOverride == 1) {
                modeOverride = 0;
            }
            // Markup is handled here. An underscore followed by 1 or 2 sets the flags, and any
            // other character after it sets them to 0. A bar or DEL breaks the line, a caret
            // followed by a code draws an icon, and %t is dropped.
            while (charIdx < textBytes.length) {
                if (textBytes[charIdx] == 95) { // '_'
                    // Flags change only before a run has text; otherwise the pending run is
                    // flushed first.
                    if (!newLine) { break; }
                    charIdx += 1;
                    if (charIdx >= textBytes.length) { break; }
                    int newFlags = 0;
                    if (textBytes[charIdx] == 49) { newFlags = 1; } // '1'
                    else if (textBytes[charIdx] == 50) { newFlags = 2; } // '2'
                    modeOverride = 1;
                    textFlags = newFlags;
                } else if (textBytes[charIdx] == 92) { // backslash
                    g.setColor(16777215);
                    g.drawChar((char) 169, x - 5, lineStartY, 0);
                } else if (textBytes[charIdx] == 37 && charIdx + 1 < textBytes.length && textBytes[charIdx + 1] == 116) { // '%', 't'
                    charIdx++;
                } else if (textBytes[charIdx] == 124 || textBytes[charIdx] == 127) { // '|' or DEL
                    if (newLine) {
                        x = lineStartX;
                        lineStartY += lineHeight;
                    } else {
                        // Stepping back means the increment after the flush re-reads the line
                        // break, so it is handled once the run has been drawn.
                        charIdx--;
                        break;
                    }
                } else if (textBytes[charIdx] == 94) { // '^'
                    System.out.println(x + "~~~" + lineStartY);
                    charIdx += 1;
                    if (charIdx >= textBytes.length) { break; }
                    switch (textBytes[charIdx]) {
                        case 63: // '?'
                            // An unknown code after the caret reuses the previous icon id.
                            iconId = 77;
                            break;
                        case 100: // 'd'
                            iconId = 74;
                            break;
                        case 108: // 'l'
                            iconId = 75;
                            break;
                        case 114: // 'r'
                            iconId = 76;
                            break;
                        case 117: // 'u'
                            iconId = 73;
                            break;
                        default:
                            break;
                    }
                    currentItem.painter.drawFrame(currentItem, iconId, x, lineStartY, 0, g);
                    // Each icon advances the pen by a fixed 12 pixels.
                    x += 12;
                } else {
                    try {
                        // The buffer holds 800 bytes. Overflowing bytes are logged and dropped
                        // rather than ending the draw.
                        tmpBuf[tmpLen++] = textBytes[charIdx];
                    } catch (Exception e) {
                    	System.out.println(new StringBuffer().append("strTmpIndex = ").append(tmpLen).append("  iIndex = ").append(charIdx).toString());
                    }
                    newLine = false;
                }
                charIdx++;
            }
            if (charIdx >= textBytes.length) {
                hasText = false;
            }
            if (!newLine) {
                try { pendingText = new String(tmpBuf, 0, tmpLen, "UTF-8"); } catch (Exception e2) {}
                if (!skipLineDraw) {
                    g.setColor(606105);
                    // This is a copy offset by one pixel, drawn first so the main text lands on
                    // top of it.
                    g.setClip(x + 1, lineStartY + 1, font.stringWidth(pendingText), 16);
                    g.drawString(pendingText, x + 1, lineStartY + 1, 20);
                }
                g.setColor(skipLineDraw ? 606105 : 16777215);
                g.setClip(x, lineStartY, font.stringWidth(pendingText), 16);
                g.drawString(pendingText, x, lineStartY, 20);
                tmpLen = 0;
                charIdx++;
                newLine = true;
                // The pen moves by the run's width so the next run or icon follows it.
                x += font.stringWidth(pendingText);
                skipLineDraw = false;
            }
        }
    }

    private static int keyState(String s) {
        return font.stringWidth(s);
    }

    private static void setTextMetrics(int i, int j, int k, int l) {
    	// The casts wrap values outside -128..127.
    	mode = (byte)i;
    	gapX = (byte)j;
    	gapY = (byte)k;
    	lineHeight = (byte)l;
    }

    private static void resetDefaults() {
        mode = -1;
        gapX = 3;
        gapY = 8;
        lineHeight = 13;
    }

    private static void preloadModelActors() {
    	// A non-null first image means loading already ran.
    	if (MenuScreen.images[0] != null) {
    		return;
    	}
    	markLoaded(6);
    	markLoaded(45);
    	loadResources(-1);
    	MenuScreen.images[0] = getImage(45);
    	currentItem = new Widget(6, -1);
    	currentItem.frames = new Image[1];
    	currentItem.frames[0] = MenuScreen.images[0];
    	markUnloaded(45);
    	markUnloaded(6);
    	markLoaded(46);
    	loadResources(-1);
    	MenuScreen.images[1] = getImage(46);
    	loadResources(-1);
    	resetDefaults();
    }

    // fixed-point square root (result scaled by 128) using the lookup table
    public static int approxLog(int i)
    {
        int j = Math.abs(i);
        // Zero yields 1, not 0.
        if(j == 0)
            return 1;
        if(j >= 65536)
        {
            int k = 0;
            int l = 0;
            if(j >= 0x1000000)
            {
                if(j >= 0x10000000)
                {
                    if(j >= 0x40000000)
                    {
                        // Only Integer.MAX_VALUE reaches this point; it returns a fixed cap.
                        if(j >= 0x7fffffff)
                            return 1023;
                        k = 8;
                        l = fadeTable[j >> 24];
                    } else
                    {
                        k = 7;
                        l = fadeTable[j >> 22];
                    }
                } else
                if(j >= 0x4000000)
                {
                    k = 6;
                    l = fadeTable[j >> 20];
                } else
                {
                    k = 5;
                    l = fadeTable[j >> 18];
                }
            } else
            if(j >= 0x100000)
            {
                if(j >= 0x400000)
                {
                    k = 4;
                    l = fadeTable[j >> 16];
                } else
                {
                    k = 3;
                    l = fadeTable[j >> 14];
                }
            } else
            if(j >= 262144)
            {
                k = 2;
                l = fadeTable[j >> 12];
            } else
            {
                k = 1;
                l = fadeTable[j >> 10];
            }
            l <<= k;
            l = (l + 1 + j / l) / 2;
            if(l * l > j)
                l--;
            return i <= 0 ? -(l << 7) : l << 7;
        }
        if(j >= 256)
        {
            int i1 = 0;
            int j1 = 0;
            if(j >= 4096)
            {
                if(j >= 16384)
                {
                    i1 = 0;
                    j1 = fadeTable[j >> 8];
                } else
                {
                    i1 = 1;
                    j1 = fadeTable[j >> 6];
                }
            } else
            if(j >= 1024)
            {
                i1 = 2;
                j1 = fadeTable[j >> 4];
            } else
            {
                i1 = 3;
                j1 = fadeTable[j >> 2];
            }
            j1 >>= i1;
            j1++;
            if(j1 * j1 > j)
                j1--;
            return i <= 0 ? -(j1 << 7) : j1 << 7;
        } else
        {
            int k1 = fadeTable[j];
            k1 = (k1 >> 4) << 7;
            return i <= 0 ? -k1 : k1;
        }
    }

    public static int sinLookup(int i)
    {
        // Angles are in 256ths of a turn. coordStack holds one quarter wave indexed 0..64, so it
        // needs at least 65 entries.
        i &= 0xff;
        if(i < 64)
            return coordStack[i];
        if(i < 128)
            return coordStack[128 - i];
        if(i < 192)
            return -coordStack[i - 128];
        else
            return -coordStack[256 - i];
    }

    public static int cosLookup(int i)
    {
        i &= 0xff;
        if(i < 64)
            return coordStack[64 - i];
        if(i < 128)
            return -coordStack[i - 64];
        if(i < 192)
            return -coordStack[192 - i];
        else
            return coordStack[i - 192];
    }

    /**
     * 1048576 is 64 << 14, a quarter turn with 14 fractional bits, so sin(a) = cos(quarter - a).
     */
    private static int sinInterp(int angle) { return cosInterp(1048576 - angle); }

    // angle has 14 fractional bits; interpolates between table entries
    private static int cosInterp(int angle)
    {
        int frac = angle & 16383;
        angle >>= 14;
        int index = angle & 0xff;
        // At index 255, index + 1 is masked back to 0 inside cosLookup, so interpolation wraps
        // across the full turn.
        int lo = cosLookup(index);
        lo = lo + (int)((long)frac * (cosLookup(index + 1) - lo) >> 14);
        return lo;
    }

    public static void initTables()
    {
        if(coordStack == null)
        {
            markLoaded(100);
            markLoaded(101);
            loadResources(-1);
            byte abyte0[] = getByteResource(100);
            int i = abyte0.length >> 2;
            coordStack = new int[i];
            int k = 0;
            // Table length is the byte count divided by 4; trailing bytes are ignored.
            for(int l = 0; l < i; k += 4)
            {
            	coordStack[l] = readInt(abyte0, k);
                l++;
            }
        }
        if(fadeTable == null)
        {
            byte abyte1[] = getByteResource(101);
            int j = abyte1.length >> 2;
            fadeTable = new int[j];
            int i1 = 0;
            for(int j1 = 0; j1 < j; i1 += 4) {
            	fadeTable[j1] = readInt(abyte1, i1);
                j1++;
            }
            // Both resources are released here, only when fadeTable was built in this call.
            markUnloaded(101);
            markUnloaded(100);
        }
    }

    // polynomial arctangent approximation, result in 256ths of a turn
    private static int atanFixed(int i)
    {
        // Tangents beyond +/-1.0 (16384) use the complementary angle. Here 2^42 / i >> 14 equals
        // the reciprocal with 14 fractional bits.
        if(i > 16384)
            return 64 - atanFixed((int)(0x40000000000L / (long)i >> 14));
        if(i < -16384)
            return 192 - atanFixed((int)(0x40000000000L / (long)i >> 14));
        // This gives 16 fractional bits for the polynomial.
        i <<= 2;
        long sq = (long)i * (long)i >> 16;
        long poly = 1365L * sq >> 16;
        poly = (poly - 5579L) * sq >> 16;
        poly = (poly + 11805L) * sq >> 16;
        poly = (poly - 21646L) * sq >> 16;
        poly = (poly + 65527L) * (long)i >> 16;
        return (int)((poly << 8) / 0x6487fL & 255L);
    }

    public static int atan2Fixed(int i, int j)
    {
        // Here i is y and j is x. A zero x maps straight to a quarter or three-quarter turn, which
        // avoids division by zero.
        if(j == 0)
            if(i < 0)
                return 192;
            else
                return 64;
        if(j < 0)
            return (128 - atanFixed((int)(((long)i << 28) / (long)(-j) >> 14))) & 255;
        else
            return atanFixed((int)(((long)i << 28) / (long)j >> 14)) & 255;
    }

    public static int[] makeVector(int i, int j)
    {
        return (new int[] { i, j });
    }

    public static int[] copyVector(int ai[])
    {
        return (new int[] { ai[0], ai[1] });
    }

    private static void setVector(int ai[], int ai1[])
    {
        ai[0] = ai1[0];
        ai[1] = ai1[1];
    }

    public static void setVectorXY(int aaint[], int x, int y) {
    	aaint[0] = x;
    	aaint[1] = y;
    }

    /**
     * Vectors use 14 fractional bits, so 16384 is 1.0. Axis-aligned vectors skip the square-root
     * approximation.
     */
    public static int vectorLength(int ai[])
    {
        if(ai[0] == 0)
            return Math.abs(ai[1]);
        if(ai[1] == 0)
            return Math.abs(ai[0]);
        else
            return approxLog((int)((long)ai[0] * (long)ai[0] >> 14) + (int)((long)ai[1] * (long)ai[1] >> 14));
    }

    public static int vectorLengthSquared(int ai[])
    {
        return (int)((long)ai[0] * (long)ai[0] >> 14) + (int)((long)ai[1] * (long)ai[1] >> 14);
    }

    public static void normalizeVector(int ai[])
    {
        // A zero-length vector stays zero instead of being divided.
        int i = vectorLength(ai);
        if(i != 0)
        {
            ai[0] = (int)(((long)ai[0] << 28) / (long)i >> 14);
            ai[1] = (int)(((long)ai[1] << 28) / (long)i >> 14);
        } else
        {
            ai[0] = 0;
            ai[1] = 0;
        }
    }

    public static void addVector(int ai[], int ai1[])
    {
        ai[0] += ai1[0];
        ai[1] += ai1[1];
    }

    public static void subtractVector(int ai[], int ai1[])
    {
        ai[0] -= ai1[0];
        ai[1] -= ai1[1];
    }

    public static void scaleVector(int ai[], int i)
    {
        ai[0] = (int)((long)ai[0] * (long)i >> 14);
        ai[1] = (int)((long)ai[1] * (long)i >> 14);
    }

    /**
     * A zero divisor throws ArithmeticException.
     */
    public static void divideVector(int ai[], int i)
    {
        ai[0] = (int)(((long)ai[0] << 28) / (long)i >> 14);
        ai[1] = (int)(((long)ai[1] << 28) / (long)i >> 14);
    }

    public static int dotVector(int ai[], int ai1[])
    {
        return (int)((long)ai[0] * (long)ai1[0] >> 14) + (int)((long)ai[1] * (long)ai1[1] >> 14);
    }

    public static void rotateQuarter(int ai[])
    {
        int i = ai[0];
        ai[0] = -ai[1];
        ai[1] = i;
    }

    private static void rotateVector(int ai[], int i)
    {
        int j = cosInterp(i);
        i = sinInterp(i);
        int k = ai[0];
        ai[0] = (int)((long)k * (long)j >> 14) - (int)((long)ai[1] * (long)i >> 14);
        ai[1] = (int)((long)k * (long)i >> 14) + (int)((long)ai[1] * (long)j >> 14);
    }

    private static long adler32Update(long l, byte abyte0[], int i, int j)
    {
        // The low 16 bits hold sum A and the high 16 bits hold sum B. Both are reduced modulo
        // 65521 after every byte; a fresh checksum starts from 1.
        long l1 = l & 65535L;
        for(l = l >> 16 & 65535L; j-- > 0;)
        {
            l1 += (long)abyte0[i++] & 255L;
            l += l1;
            l1 %= 65521L;
            l %= 65521L;
        }

        return l << 16 | l1;
    }

    private static void initCrcTable()
    {
        // The table is built lazily on first use with the reflected CRC-32 polynomial.
        if(accumulators != null)
            return;
        accumulators = new long[256];
        for(int i = 0; i < 256; i++)
        {
            long j = i;
            for(int k = 0; k < 8; k++)
                if((j & 1L) != 0L)
                    j = 0xedb88320L ^ j >> 1;
                else
                    j >>= 1;

            accumulators[i] = j;
        }
    }

    private static long crc32Update(long crc, byte[] data, int offset, int length)
    {
        initCrcTable();
        for(int i = offset; i < offset + length; i++)
        {
            int j = ((int)crc ^ data[i]) & 0xff;
            crc = accumulators[j] ^ crc >> 8;
        }
        return crc;
    }

    private static int crc32(byte abyte0[], int i, int j)
    {
        // This uses the standard CRC-32 preset and final inversion.
        return (int)(crc32Update(4294967295L, abyte0, i, j) ^ 0xffffffffL);
    }

    private static int readInt32(byte data[], int index)
    {
        // Big-endian, the byte order PNG uses.
        return ((data[index] & 0xFF) << 24) + ((data[index + 1] & 0xFF) << 16) + ((data[index + 2] & 0xFF) << 8) + (data[index + 3] & 0xFF);
    }

    /**
     * Returns the index just past the written bytes so writes can be chained.
     */
    private static int writeInt32(byte data[], int index, int value) {
    	data[index] = (byte)((value >> 24) & 0xFF);
        data[index + 1] = (byte)((value >> 16) & 0xFF);
        data[index + 2] = (byte)((value >> 8) & 0xFF);
        data[index + 3] = (byte)(value & 0xFF);
        return index + 4;
    }

    public static void insertPayload(byte[] abyte0, byte[] abyte1)
    {
        // For a PNG, offset 33 is the length field of the chunk after IHDR (8 signature bytes plus
        // 25 IHDR bytes). The type follows at 37 and the data at 41.
        int i = readInt32(abyte0, 33);
        // The copy is capped at the declared length, so the length field never needs rewriting.
        i = Math.min(i, abyte1.length);
        System.arraycopy(abyte1, 0, abyte0, 41, i);
        // The CRC is written directly after the copied bytes and covers the 4 type bytes plus the
        // copied length.
        writeInt32(abyte0, 41 + i, crc32(abyte0, 37, i + 4));
    }

    // Mirrors (mode 1) or vertically flips (mode 2) an uncompressed PNG in place
    // and rewrites the Adler-32 and CRC checksums of the image data.
    public static void decodePng(byte[] abyte0, int i) {
    	try {
    		DataInputStream stream = new DataInputStream(new ByteArrayInputStream(abyte0));
            int j1 = 0;
            int i2 = 0;
            boolean flag5 = false;
            stream.skip(8L);
            do {
            	int k = stream.readInt();
                int l = stream.readInt();
                switch(l) {
                    case 1229472850: // IHDR
                        int i1 = stream.readInt();
                        j1 = stream.readInt();
                        byte b0 = stream.readByte();
                        stream.readByte();
                        stream.skip(3L);
                        // Row stride includes the leading filter byte. Example: width 16 at bit
                        // depth 4 gives 1 + 16*4/8 = 9 bytes per row.
                        i2 = 1 + i1 * b0 / 8;
                        // At 4 bits per sample one byte holds two pixels, so mirroring must also
                        // swap the nibbles inside each byte.
                        flag5 = b0 == 4;
                        break;
                    case 1229209940: // IDAT
                        // This is the offset of the chunk type field. The chunk CRC covers the
                        // type plus the data, which is why it is computed over k + 4 bytes from
                        // here.
                        int j4 = abyte0.length - stream.available() - 4;
                        // The first scanline's filter byte sits 11 bytes after the chunk type: 4
                        // type bytes, a 2-byte zlib header and a 5-byte stored-block header. This
                        // holds only when the image data is one stored block.
                        int j2 = 11 + j4;
                        // This is the number of byte pairs swapped per row. The filter byte is
                        // excluded, and for an odd count the middle byte stays put.
                        int k4 = (i2 - 1) >> 1;
                        int l4 = j2 + (j1 * i2);
                        // Only half the rows are visited, since each swap moves two rows. Example:
                        // with height 4, row 0 swaps with row 3 and row 1 with row 2.
                        int i5 = j1 >> 1;
                        byte abyte1[] = new byte[i == 2 ? i2 : 1];
                        int j5;
                        // Skipping the data leaves the stream at the CRC, so the skip after the
                        // switch lands on the next chunk. The array itself is edited through
                        // offsets.
                        stream.skip(k);
                        for(j5 = 0; j5 < j1; j5++) {
                            if(i == 1) {
                                int k5 = (j2 + i2) - 1;
                                // Starting one past the row start leaves the filter byte in place.
                                int i3 = j2 + 1;
                                for(int j6 = 0; j6 < k4; j6++)
                                {
                                    abyte1[0] = abyte0[k5];
                                    byte b1 = abyte0[i3];
                                    abyte0[i3++] = flag5 ? (byte)((abyte1[0] & 0xf) << 4 | (abyte1[0] & 0xf0) >> 4) : abyte1[0];
                                    abyte0[k5--] = flag5 ? (byte)((b1 & 0xf) << 4 | (b1 & 0xf0) >> 4) : b1;
                                }
                            } else {
                                // Any mode other than 1 or 2 leaves the pixels untouched and only
                                // rewrites the checksums.
                                if(i != 2) {
                                    j2 = l4;
                                    break;
                                }
                                int l3 = l4 - (j5 + 1) * i2;
                                System.arraycopy(abyte0, j2, abyte1, 0, i2);
                                System.arraycopy(abyte0, l3, abyte0, j2, i2);
                                System.arraycopy(abyte1, 0, abyte0, l3, i2);
                                // With height 1, half is 0, so the single row is swapped with
                                // itself and the loop stops.
                                if(j5 + 1 >= i5) {
                                    j2 = l4;
                                    break;
                                }
                            }
                            j2 += i2;
                        }

                        int j3 = i2 * j1;
                        // The Adler-32 covers every row byte, filter bytes included, and is
                        // written directly after the last row. The returned offset then places the
                        // chunk CRC right behind it.
                        j2 = writeInt32(abyte0, j2, (int)adler32Update(1L, abyte0, j2 - j3, j3));
                        writeInt32(abyte0, j2, crc32(abyte0, j4, k + 4));
                        break;
                    case 1229278788: // IEND
                    	 return;
                    default:
                    	stream.skip(k);
                        break;
                }
                // skip chunk CRC
                stream.skip(4L);
            } while(true);
		} catch (Exception e) {
			// Malformed or truncated input ends here silently, and edits already made stay in the
			// array.
			return;
		}
    }

    private static int nextByte(int index) {
    	 int value = 0;
         byte[] data = getByteResource(index);
         value = (data[byteIndex++] & 0xff);
         // byteIndex is reset after every read, so the next call reads from index 0 unless it is
         // set again.
         byteIndex = 0;
         return value;
    }
}
