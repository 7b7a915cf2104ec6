import javax.microedition.lcdui.Graphics;
// Skeleton: issue 3 writes it for real.
public final class Scroller {
    public final void setup(int min, int max, int value, int width, boolean a, boolean b) { }
    public final void setValue(int v) { }
    public final void draw(Graphics g, int x, int y) { }
}
