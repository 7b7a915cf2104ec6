import javax.microedition.lcdui.Graphics;

// The loading bar: a horizontal bar in the current colour, filled in proportion to its value.
public final class Scroller {

    private int min;

    private int max;

    private int value;

    private int width;

    // Range, start value and full width in pixels; the bar is always horizontal and has no label
    public final void setup(int min, int max, int value, int width, boolean horizontal, boolean label) {
        this.min = min;
        this.max = max;
        this.width = width;
        setValue(value);
    }

    // Sets the value, kept within the range
    public final void setValue(int v) {
        if (v < min) {
            v = min;
        } else if (v > max) {
            v = max;
        }
        value = v;
    }

    // Draws the filled part, 4 pixels high, centred on y
    public final void draw(Graphics g, int x, int y) {
        if (max > min) {
            g.fillRect(x, y - 2, width * (value - min) / (max - min), 4);
        }
    }
}
