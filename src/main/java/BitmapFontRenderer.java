import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws text from bitmap glyph sheets and reads '<'-headed text records from /data into fixed
 * tables; a record header is '<' id, then '+'-separated ints, then lines ending in '\n'.
 */
public final class BitmapFontRenderer
{
    public int lineCount;
    public int dataLength;
    public int cursor;
    public byte[] dataBuffer;
    public byte[][] commonText;
    public int screenWidth;
    public int screenHeight;
    public Image fontSmall = null;
    public Image fontMedium = null;
    public Image fontLarge = null;
    public Image fontDigits = null;
    public Graphics graphics = null;
    public int[] values = new int[30];
    public int missingValue = -1000;
    public byte[][] pageText;
    public byte[][] menuText;
    public static byte[] digitBuffer;
    
    public BitmapFontRenderer(final Graphics graphics, int width, int height) {
        super();
        this.graphics = graphics;
        this.screenWidth = width;
        this.screenHeight = height;
        // digitBuffer is static, so every instance shares it and each new instance replaces it.
        BitmapFontRenderer.digitBuffer = new byte[1];
        this.dataBuffer = new byte[9000];
        this.pageText = new byte[30][21];
        this.menuText = new byte[25][21];
        this.commonText = new byte[27][21];
    }
    
    public final void loadFonts() {
        try {
            this.fontSmall = Image.createImage("/img/font_0.png");
            this.fontMedium = Image.createImage("/img/font_1.png");
            this.fontLarge = Image.createImage("/img/font_2.png");
            // createImage runs in order, so one failed load leaves that font and every later one
            // null.
            this.fontDigits = Image.createImage("/img/font_3.png");
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    // Draws n right to left from x; digits == 0 means all digits of n
    public final void drawNumber(int n, int digits, int x, int y, int style) {
        int digit = 0;
        int len = 0;
        if (digits == 0) {
            digits = String.valueOf(n).length();
        }
        for (int i = 0; i < digits; ++i) {
            len = 10;
            for (int j = 0; j < i; ++j) {
                len *= 10;
            }
            // digit = n / 10^i % 10, with 0 used once n < 10^i; n=42, digits=4 draws "0042", with
            // the last digit at x.
            if (i > 0 && n < len / 10) {
                digit = 0;
            } else {
                digit = n / (len / 10);
                digit %= 10;
            }
            // A negative n gives a negative digit, which stops drawing at once.
            if (digit > 9 || digit < 0) {
                break;
            }
            if (style == 0) {
                BitmapFontRenderer.digitBuffer[0] = (byte)(digit + 48);
                this.drawSmallBytes(BitmapFontRenderer.digitBuffer, x - 8 * i, y, 0);
            } else if (style == 1) {
                BitmapFontRenderer.digitBuffer[0] = (byte)(digit + 48);
                this.drawMediumBytes(BitmapFontRenderer.digitBuffer, x - 6 * i, y, 0);
            } else if (style == 2) {
                this.drawGlyph(x - 11 * i, y, this.fontLarge, digit * 10, 0, (byte)10, (byte)14);
            }
        }
    }
    
    // Glyph sheets hold 32 characters per row, starting at code 32
    private void drawSmallBytes(final byte[] p, final int x, final int y, final int align) {
        int shift = 0;
        int k = 0;
        if (p == null) {
            return;
        }
        int len = p.length;
        switch (align) {
            case 0: {
                shift = 0;
                break;
            }
            case 1: {
                // Centre alignment for 5 characters shifts left by (5-1)/2*8 = 16 pixels; align 2
                // puts the last character at x.
                shift = (len - 1) / 2 * 8;
                break;
            }
            case 2: {
                shift = (len - 1) * 8;
                break;
            }
        }
        for (k = 0; k < len; ++k) {
            int unsignedOffset = 0;
            int rowShift = 0;
            if (p[k] < 0) {
                unsignedOffset = 256;
                rowShift = -2;
            }
            // Glyph cell is 7x9; byte 65 gives code 33, so column 1 (srcX 7) and row 1 (srcY 9).
            // Bytes 128-255 are read unsigned and moved two sheet rows up, so 192 gives row 5-2=3
            // (srcY 27).
            this.drawGlyph(x - shift + k * 8, y, this.fontSmall, (p[k] + unsignedOffset - 32) % 32 * 7, (rowShift + (p[k] + unsignedOffset - 32 >> 5)) * 9, (byte)7, (byte)9);
        }
    }
    
    private void drawMediumBytes(final byte[] p, final int x, final int y, final int align) {
        int shift = 0;
        int k = 0;
        if (p == null) {
            return;
        }
        int len = p.length;
        switch (align) {
            case 0: {
                shift = 0;
                break;
            }
            case 1: {
                shift = (len - 1) / 2 * 6;
                break;
            }
            case 2: {
                shift = (len - 1) * 6;
                break;
            }
        }
        for (k = 0; k < len; ++k) {
            int unsignedOffset = 0;
            int rowShift = 0;
            if (p[k] < 0) {
                unsignedOffset = 256;
                rowShift = -2;
            }
            this.drawGlyph(x - shift + k * 6, y, this.fontMedium, (p[k] + unsignedOffset - 32) % 32 * 5, (rowShift + (p[k] + unsignedOffset - 32 >> 5)) * 8, (byte)5, (byte)8);
        }
    }
    
    public final void drawString(final String s, final int x, final int y, final int align) {
        final byte[] p = s.getBytes();
        this.drawMediumBytes(p, x, y, align);
    }
    
    public final void drawLabel(final int x, final int y, final int index) {
        if (index == 0) {
            this.drawGlyph(x, y, this.fontDigits, 0, 0, (byte)10, (byte)14);
        } else {
            this.drawGlyph(x, y, this.fontDigits, 10, 0, (byte)10, (byte)14);
        }
    }
    
    public final void drawTextSmall(final byte[][] p, final int x, final int y, final int align, final int row) {
        int shift = 0;
        int k = 0;
        if (p == null) {
            return;
        }
        int len = p[row].length;
        switch (align) {
            case 0: {
                shift = 0;
                break;
            }
            case 1: {
                shift = (len - 1) / 2 * 8;
                break;
            }
            case 2: {
                shift = (len - 1) * 8;
                break;
            }
        }
        for (k = 0; k < len; ++k) {
            int unsignedOffset = 0;
            int rowShift = 0;
            if (p[row][k] < 0) {
                unsignedOffset = 256;
                // Here bytes 128-255 move only one sheet row up, so 192 gives row 4 (srcY 36),
                // unlike drawSmallBytes.
                rowShift = -1;
            }
            this.drawGlyph(x - shift + k * 8, y, this.fontSmall, (p[row][k] + unsignedOffset - 32) % 32 * 7, (rowShift + (p[row][k] + unsignedOffset - 32 >> 5)) * 9, (byte)7, (byte)9);
        }
    }
    
    public final void drawText(final byte[][] p, final int x, final int y, final int align, final int row) {
        int shift = 0;
        int k = 0;
        if (p == null) {
            return;
        }
        int len = p[row].length;
        switch (align) {
            case 0: {
                shift = 0;
                break;
            }
            case 1: {
                shift = (len - 1) / 2 * 6;
                break;
            }
            case 2: {
                shift = (len - 1) * 6;
                break;
            }
        }
        for (k = 0; k < len; ++k) {
            int unsignedOffset = 0;
            int rowShift = 0;
            if (p[row][k] < 0) {
                unsignedOffset = 256;
                rowShift = -1;
            }
            // A zero byte gives srcY (-1)*8 = -8, which places the sheet below the clip, so zero
            // padding in fixed-width rows draws nothing.
            this.drawGlyph(x - shift + k * 6, y, this.fontMedium, (p[row][k] + unsignedOffset - 32) % 32 * 5, (rowShift + (p[row][k] + unsignedOffset - 32 >> 5)) * 8, (byte)5, (byte)8);
        }
    }
    
    private void drawGlyph(final int x, final int y, final Image img, final int srcX, final int srcY, final byte width, final byte height) {
        this.graphics.setClip(x, y, width, height);
        // Shifts the whole sheet so (srcX, srcY) lands at (x, y) under the glyph-sized clip; 20 is
        // TOP|LEFT. The clip is then reset to the full screen, dropping any clip the caller had
        // set.
        this.graphics.drawImage(img, x - srcX, y - srcY, 20);
        this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
    }
    
    public final void loadData(final String name) {
        // Load /data/<name>.txt into dataBuffer and count lines
        try {
            final InputStream is = getClass().getResourceAsStream("/data/" + name + ".txt");
            // A stream may deliver the file in parts: read them all, keeping room for the closing 0
            this.dataLength = 0;
            int count;
            // Asking for length - 1 - dataLength keeps one byte for the terminator; once the
            // buffer is full the request becomes 0, read returns 0 and the loop stops, so only the
            // first 8999 bytes are kept.
            while ((count = is.read(this.dataBuffer, this.dataLength, this.dataBuffer.length - 1 - this.dataLength)) > 0) {
                this.dataLength += count;
            }
            // A missing resource throws inside the try and is ignored, leaving dataLength at 0 and
            // an empty buffer.
            this.dataBuffer[this.dataLength] = 0;
            is.close();
        }
        catch (Exception ex) {}
        this.countLines();
        this.cursor = 0;
    }
    
    // Reads values[0] lines of record n into table, or those there are; returns the count read
    public final int loadText(final byte[][] table, final int n) {
        // Reposition cursor to the requested record
        this.seekRecord(n);
        // values[0] from the header is the line count; with no header value it stays -1000,
        // nothing is read and -1000 is returned.
        for (int i = 0; i < this.values[0]; ++i) {
            final byte[] row = this.readLine();
            if (row == null)
                return i;
            // Each row is replaced by an array exactly as long as its line, so drawText draws the
            // whole row with no padding.
            table[i] = new byte[row.length];
            copyRow(table, i, row, 0, row.length);
        }
        return this.values[0];
    }
    
    // Reads the first line of a record and word-wraps it into pageText.
    // record = record index, width = line width in characters; returns the number of wrapped lines.
    public final int loadPage(final int record, final int width) {
        // maxLength / charWidth works out to width characters per line.
        int maxLength = width * 5;
        int charWidth = 5;
        this.seekRecord(record);
        byte[] line = this.readLine();
        // The first pass with a null table only counts lines; the second one fills pageText.
        int lines = splitWords(null, line, maxLength, charWidth);
        int lineLength = divide(maxLength, charWidth);
        if (this.pageText != null) {
            this.pageText = new byte[50][lineLength];
        }
        splitWords(this.pageText, line, maxLength, charWidth);
        return lines;
    }

    // Positions the cursor at record '<n>' and reads its '+'-separated header values
    public final int seekRecord(final int n) {
        // Header slots that the record does not supply read back as missingValue (-1000).
        for (int i = 0; i < 30; ++i) {
            this.values[i] = this.missingValue;
        }
        this.cursor = this.findRecord(n);
        if (this.cursor == -1) {
            // When the record is missing, later reads start from the beginning of the data.
            this.cursor = 0;
            return -1;
        }
        int i = 0;
        // For header "<3+2+5", values[0]=2 and values[1]=5, and the method returns 2.
        while (this.seekChar('+')) {
            this.values[i] = this.parseIntAt(this.cursor);
            ++i;
        }
        // Moves from the byte before the header's '\n' to the start of the record's first line.
        this.cursor += 2;
        return i;
    }

    // Returns the next line at the cursor, or null at a record start ('<') or end of data
    private byte[] readLine() {
        int i = this.cursor;
        byte[] res = null;
        while (i < this.dataLength) {
            // A '<' is not consumed, so every later call also returns null until the cursor is
            // moved.
            if (this.dataBuffer[i] == 60) {
                this.cursor = i;
                return null;
            }
            if (this.dataBuffer[i] == 10) {
                try {
                    res = new byte[i - this.cursor];
                    copyBytes(this.dataBuffer, this.cursor, i - this.cursor, res);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            }
            ++i;
        }
        this.cursor = i + 1;
        return res;
    }

    // Copy a range of data into an existing row of a byte[][]
    private static void copyRow(final byte[][] table, final int rowIndex, final byte[] data, final int startIdx, final int length) {
        for (int k = 0; k < length; ++k) {
            table[rowIndex][k] = data[startIdx + k];
        }
    }
    
    // Copy a range of source into target
    private static void copyBytes(final byte[] source, final int startIdx, final int length, final byte[] target) {
        for (int k = 0; k < length; ++k) {
            target[k] = source[startIdx + k];
        }
    }

    // Zero all rows of pageText
    public final void clearTable() {
        for (int r = 0; r < pageText.length; ++r) {
            for (int c = 0; c < pageText[r].length; ++c) {
                pageText[r][c] = 0;
            }
        }
    }

    private void countLines() {
        // Scan the data buffer and count newline characters
        this.lineCount = 0;
        for (int i = 0; i < this.dataLength; ++i) {
            // Counts only '\n' bytes, so a last line without one is not counted.
            if (this.dataBuffer[i] == 10) {
                ++this.lineCount;
            }
        }
    }

    private int parseIntAt(final int start) {
        // Skip to the first digit or '-' from 'start', then parse a possibly negative integer
        int i = start;
        while (i < this.dataLength && (this.dataBuffer[i] < 48 || this.dataBuffer[i] > 57) && this.dataBuffer[i] != 45) {
            ++i;
        }
        int result = 0;
        boolean neg = false;
        // A '-' anywhere in the run negates the whole number, so "5-3" parses as -53.
        while (i < this.dataLength && ((this.dataBuffer[i] >= 48 && this.dataBuffer[i] <= 57) || this.dataBuffer[i] == 45)) {
            if (this.dataBuffer[i] == 45) {
                neg = true;
            }
            else {
                result = result * 10 + (this.dataBuffer[i] - 48);
            }
            ++i;
        }
        if (neg) {
            result *= -1;
        }
        this.cursor = i;
        return result;
    }
    
    private boolean seekChar(final char ch) {
        // Advance cursor to the next occurrence of ch; returns false if a line end or the end of data comes first
        int i = this.cursor;
        while (i < this.dataLength) {
            if (this.dataBuffer[i] == 10) {
                // Stops one byte before '\n' so the caller's cursor += 2 lands on the first byte
                // of the next line.
                this.cursor = i - 1;
                return false;
            }
            if (this.dataBuffer[i] == ch) {
                this.cursor = i;
                return true;
            }
            ++i;
        }
        this.cursor = i;
        return false;
    }
    
    private int findRecord(final int n) {
        // Locate byte index where the header with value n starts
        for (int i = 0; i < this.dataLength; ++i) {
            // parseIntAt moves the cursor; seekRecord overwrites it with the result.
            if (this.dataBuffer[i] == 60 && this.parseIntAt(i) == n) {
                return i;
            }
        }
        return -1;
    }

    private static int divide(final int value, final int divisor) {
        return value / divisor;
    }

    // C-string length: first 0 byte terminates; otherwise full length
    private static int cStringLength(final byte[] arr) {
        if (arr == null) return -1;
        int len = 0;
        // A leading 0 byte gives length 0; with no 0 byte the full array length is returned.
        for (int i = 0; i < arr.length && arr[i] != 0; ++i) len++;
        return len;
    }

    // Index of value in arr from startIndex, or a negative code
    private static int indexOf(byte[] arr, int value, int startIndex) {
        if (arr == null) return -2;                 // null reference
        if (arr.length < startIndex) return -3;     // startIndex too large
        int result = -1;
        int limit = arr.length;
        for (int i = startIndex; i < limit; ++i) {
            if (arr[i] == value) {
                result = i;
                break;
            }
        }
        return result;
    }

    // Copies src[off..end) into data; positions past src.length are written as 0
    private static int copyRange(final byte[] data, final byte[] src, final int off, final int end) {

        // Null reference checks
        if (data == null) return -1;
        if (src == null)  return -2;

        // Basic parameter guards
        if (off < 0)      return -3;  // offset negative
        if (off > src.length) return -4; // offset beyond source length
        if (end < 0)      return -5;  // end negative

        final int srcLen = src.length;
        final int count = end - off;

        for (int k = 0; k < count; ++k) {
            // Positions past the end of src are written as 0, which zero-fills the rest of a
            // fixed-width row.
            if (off + k > srcLen) {
                data[k] = 0;
            } else data[k] = src[off + k];
        }
        return 1;
    }

    // Word-wraps the zero-terminated text at spaces into lines of fewer than maxLength / charWidth
    // characters. Lines are written to outTable unless it is null; returns the line count, or -1
    // if the text is null.
    private static int splitWords(byte[][] outTable, byte[] text, int maxLength, int charWidth) {
        if (text == null) {
            return -1;
        }
        final int lineLimit = divide(maxLength, charWidth);
        int lineWidth = 0;
        int lineStart = 0;
        int scanPos = 0;
        boolean firstLine = true;
        int lines = 0;
        int textLength = cStringLength(text);
        while (lineStart <= textLength) {
            int nextSpace = indexOf(text, 32, scanPos + 1);
            // Not found (-1) and a start past the end (-3) both mean no more spaces, so the rest
            // of the text is treated as the last word.
            if (nextSpace < 0) {
                nextSpace = textLength + 1;
                lineWidth += textLength - 1 - scanPos;
            } else {
                // The width counts the space before the word, so for "ab cd" the second word adds
                // 3.
                lineWidth += nextSpace - scanPos;
            }
            if (lineWidth < lineLimit && nextSpace <= textLength) {
                scanPos = nextSpace;
                continue;
            }
            if (lineWidth < lineLimit) {
                scanPos = nextSpace;
            } else if (scanPos == lineStart) {
                // A word longer than a line is broken at the line's width
                scanPos = lineStart + lineLimit - 1;
            }
            // Lines after the first skip the separating space at lineStart
            if (scanPos > textLength) {
                if (firstLine) {
                    if (outTable != null) {
                        copyRange(outTable[lines], text, lineStart, textLength);
                    }
                    firstLine = false;
                } else if (outTable != null) {
                    copyRange(outTable[lines], text, lineStart + 1, textLength);
                }
            } else if (firstLine) {
                if (outTable != null) {
                    copyRange(outTable[lines], text, lineStart, scanPos);
                }
                firstLine = false;
            } else if (outTable != null) {
                copyRange(outTable[lines], text, lineStart + 1, scanPos);
            }
            lineStart = scanPos;
            ++lines;
            lineWidth = 0;
            // The rest of a broken word starts the next line as the first line starts, with no space to skip
            firstLine = scanPos < textLength && text[scanPos] != 32;
        }
        return lines;
    }

}
