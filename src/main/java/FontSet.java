import javax.microedition.lcdui.Graphics;
// Skeleton: issue 2 writes it for real.
public final class FontSet {
    public final boolean load(MIDletBase midlet, String latin, String accented, int w, int h, int spacing) { return true; }
    public final void drawString(Graphics g, String s, int x, int y) { }
    public final void drawText(Graphics g, String s, int x, int y, int w, int h, int from, int to) { }
    public final int getCharWidth() { return 8; }
    public final int getCharHeight() { return 8; }
    public final int getSpacing() { return 2; }
}
