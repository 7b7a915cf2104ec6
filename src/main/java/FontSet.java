import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// A bitmap font: glyphs cut from two sheets of cells, 16 a row.
// The first sheet holds ASCII 32..126, the second the accented letters in ACCENTED order.
public final class FontSet {

    // The chars of the accented sheet, in cell order
    private static final String ACCENTED = "ÀÁÂÄÆÇÈÉÊËÌÍÎÏÑÒÓÔÖŒÙÚÛÜŸàáâäæçèéêëìíîïñòóôöœùúûüÿß¡¿";

    // Cells a row in both sheets
    private static final int COLUMNS = 16;

    private Image latin = null;

    private Image accented = null;

    private int charWidth = 8;

    private int charHeight = 8;

    private int spacing = 2;

    // Loads both sheets; false when one is missing
    public final boolean load(MIDletBase midlet, String latinPath, String accentedPath, int w, int h, int space) {
        try {
            latin = Image.createImage(latinPath);
            accented = Image.createImage(accentedPath);
        } catch (Exception e) {
            latin = null;
            accented = null;
            return false;
        }
        charWidth = w;
        charHeight = h;
        spacing = space;
        return true;
    }

    // Draws one char with its top-left at x, y; a char the font lacks draws nothing
    private void drawChar(Graphics g, char c, int x, int y) {
        if (c == ' ' || latin == null) {
            return;
        }
        Image sheet = latin;
        int cell = c - 32;
        if (c > 126 || c < 32) {
            sheet = accented;
            cell = ACCENTED.indexOf(c);
            if (cell < 0) {
                return;
            }
        }
        g.drawRegion(sheet, (cell % COLUMNS) * charWidth, (cell / COLUMNS) * charHeight, charWidth, charHeight,
                     Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
    }

    // Draws a line of text with its top-left at x, y
    public final void drawString(Graphics g, String s, int x, int y) {
        for (int i = 0; i < s.length(); i++) {
            drawChar(g, s.charAt(i), x + i * charWidth, y);
        }
    }

    // Draws the chars from..to of s wrapped at word boundaries inside the box
    public final void drawText(Graphics g, String s, int x, int y, int w, int h, int from, int to) {
        int perLine = w / charWidth;
        if (perLine < 1) {
            return;
        }
        int pos = from;
        int top = y;
        while (pos < to && top + charHeight <= y + h) {
            // A line does not start with a space
            while (pos < to && s.charAt(pos) == ' ') {
                pos++;
            }
            int end = pos + perLine;
            if (end >= to) {
                end = to;
            } else {
                // Break at the last space that fits, or cut a word longer than the line
                int space = s.lastIndexOf(' ', end);
                if (space > pos) {
                    end = space;
                }
            }
            drawString(g, s.substring(pos, end), x, top);
            pos = end;
            top += charHeight + spacing;
        }
    }

    public final int getCharWidth() {
        return charWidth;
    }

    public final int getCharHeight() {
        return charHeight;
    }

    public final int getSpacing() {
        return spacing;
    }
}
