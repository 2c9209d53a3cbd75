/*
 * Loads a font file made of a three-byte header (fixed width, height, glyph count), a three-byte
 * record per glyph and an embedded sheet image, then measures and draws text from it. Each glyph
 * is drawn by clipping to its cell and drawing the whole sheet shifted, so the clip set last is
 * left in place. The wrapping, centred and highlighted helpers all build on stringWidth and
 * drawString. load must run before any other method, since they all read the glyph table.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {

    private Image image = null;
    private int glyphCount = 0;
    /**
     * One row per glyph: sheet x, sheet y (stored signed, read as 0–255 when drawing) and pixel
     * width.
     */
    private byte[][] glyphs;
    private int fixedWidth;
    public int height;
    /**
     * Nothing in this class sets this to false; when false, every character advances by fixedWidth
     * instead of its own width.
     */
    private boolean proportional = true;

    public final void load(String file) {
        byte[] data = GameAssets.getEntryBytes(file);
        int pos = 0;
        this.fixedWidth = data[pos++];
        this.height = data[pos++];
        // Header bytes are signed, so width, height and count must each stay below 128.
        this.glyphCount = data[pos++];
        this.glyphs = new byte[this.glyphCount][3];

        // Each glyph: x offset, y offset, width
        for (int i = 0; i < this.glyphCount; ++i) {
            this.glyphs[i][0] = data[pos++];
            this.glyphs[i][1] = data[pos++];
            this.glyphs[i][2] = data[pos++];
        }

        // The image bytes are everything after the last glyph record.
        this.image = Image.createImage(data, pos, data.length - pos);
    }

    // Maps a character to its glyph index; unsupported characters map to 0
    private int glyphIndex(char c) {
        byte index;
        if (c < 32) {
            index = 0;
        } else if (c < 96) {
            // Printable ASCII 32–95 maps straight to glyphs 0–63; for example 'A' (65) gives glyph
            // 33.
            index = (byte) (c - 32);
        } else {
            // Extra characters sit after the 64 ASCII glyphs, so the character at position i of
            // this list uses glyph 64 + i.
            for (int i = 0; i < "\u00c4\u00c1\u00c0\u00da\u00d9\u00dc\u00c9\u00c8\u00ca\u00c7\u00cd\u00cc\u00ce\u00cf\u00d6\u00d3\u00d2\u00d1\u00df\u00a1\u00bf\u011e\u0130\u015e".length(); ++i) {
                if ("\u00c4\u00c1\u00c0\u00da\u00d9\u00dc\u00c9\u00c8\u00ca\u00c7\u00cd\u00cc\u00ce\u00cf\u00d6\u00d3\u00d2\u00d1\u00df\u00a1\u00bf\u011e\u0130\u015e".charAt(i) == c) {
                    return 64 + i;
                }
            }
            index = 0;
        }

        return index;
    }

    public final int stringWidth(String text) {
        int width = 0;

        for (int i = 0; i < text.length(); ++i) {
            if (this.proportional) {
                // Each character adds its glyph width plus a one-pixel gap; glyphs of width 5 and
                // 6 give 13.
                width += this.glyphs[this.glyphIndex(text.charAt(i))][2] + 1;
            } else {
                width += this.fixedWidth + 1;
            }
        }

        return width;
    }

    private int drawChar(Graphics g, int x, int y, char c) {
        // Characters off screen are skipped but still advance x, so text past either edge is cut
        // rather than moved.
        if (x >= 0 && x <= GameScreen.screenW && y >= -20 && y <= GameScreen.screenH) {
            int index = this.glyphIndex(c);
            byte glyphWidth = this.glyphs[index][2];
            g.setClip(x, y, glyphWidth, this.height);
            int offsetY;
            // Rows above 127 come back negative from the byte, so 256 is added to read the row as
            // unsigned.
            if ((offsetY = this.glyphs[index][1]) < 0) {
                offsetY += 256;
            }

            // The whole sheet is drawn shifted so only this glyph shows through the clip.
            g.drawImage(this.image, x - this.glyphs[index][0], y - offsetY, Graphics.TOP | Graphics.LEFT);
            if (this.proportional) {
                return glyphWidth + 1;
            }
            return this.fixedWidth;
        } else {
            // The advance matches the drawn case, so text stays aligned whether or not it is
            // visible.
            return this.proportional ? this.glyphs[this.glyphIndex(c)][2] + 1 : this.fixedWidth;
        }
    }

    public final int drawString(Graphics g, int x, int y, String text) {
        for (int i = 0; i < text.length(); ++i) {
            x += this.drawChar(g, x, y, text.charAt(i));
        }

        // Returns the y for a following line, one pixel below this one.
        return y + this.height + 1;
    }

    public final int drawStringCentered(Graphics g, int x, int y, String text) {
        int width = this.stringWidth(text);
        this.drawString(g, x - width / 2, y, text);
        return y + this.height;
    }

    public final int drawHighlighted(Graphics g, int x, int y, String text) {
        int width = stringWidth(text) / 2;

        // drawString leaves the clip on its last glyph cell, so it is reset before each line is
        // drawn.
        GameScreen.setClipToScreen(g);
        g.setColor(0xFFFFFF);
        // The lines are centred on the screen centre, not on x, and span the text's measured
        // width.
        g.drawLine(GameScreen.centerX - width, y - 1, GameScreen.centerX + width, y - 1);
        drawString(g, x - width + 1, y + 1, text);
        GameScreen.setClipToScreen(g);
        int lineY = y + this.height + 1;
        g.drawLine(GameScreen.centerX - width, lineY, GameScreen.centerX + width, lineY);
        return lineY;
    }

    public final int drawWrapped(Graphics g, int x, int y, String text, int maxWidth) {
        // The line length in characters comes from the fixed width even when glyphs are
        // proportional; maxWidth 40 with fixedWidth 8 gives 5 characters.
        int charsPerLine = maxWidth / this.fixedWidth;
        int pos = 0;
        int lineY = y;
        int line = 0;

        if (text.length() <= charsPerLine) {
            drawStringCentered(g, x, y, text);
        } else {
            while (pos < text.length()) {
                // Break the line at the last space within reach
                int end = pos + charsPerLine;

                // Positions past the end count as spaces, so a short last line takes all its
                // remaining text. With 5 per line, "ab cd ef" breaks at index 2 into "ab", "cd"
                // and "ef". A word with no space within reach is cut at pos + charsPerLine.
                for (int i = pos; i < pos + charsPerLine; i++) {
                    char ch = i >= text.length() ? ' ' : text.charAt(i);
                    if (ch == ' ') {
                        end = i;
                    }
                }

                String lineText = "";
                for (int i = pos; i < end; i++) {
                    if (i < text.length()) {
                        lineText = (new StringBuffer()).append(lineText).append(text.charAt(i)).toString();
                    }
                }
                pos = end;
                // The space at the break is skipped so the next line does not start with it.
                if (end < text.length() && text.charAt(end) == ' ') {
                    pos++;
                }
                // Wrapped lines are spaced exactly one font height apart, without the gap
                // drawString adds.
                lineY = y + this.height * line;
                drawStringCentered(g, x, lineY, lineText);
                line++;
            }
        }

        return lineY + this.height;
    }
}
