import javax.microedition.lcdui.Graphics;
// Skeleton: issue 3 writes it for real.
public final class Playfield {
    public final boolean setStyle(FontSet font, int back, int border, int rowHeight) { return true; }
    public final boolean open(GameScreen screen, int left, int top, int width, int height, boolean slide, boolean showContinue, boolean languageOnly, boolean loadLang) { return true; }
    public final boolean activate(GameScreen screen) { return true; }
    public final void suspend() { }
    public final void update() { }
    public final void handleKey(int keyCode) { }
    public final int getSelection() { return -1; }
    public final void draw(Graphics g, int w, int h) { }
    public final void release() { }
}
