import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Animations cut from sprite sheets: each one a row of frames side by side,
// drawn with a Sprite.TRANS_* transform of its own (derived animations).
public final class AnimatedSprite {

    // The sheets, loaded once a path
    private static Hashtable cache = new Hashtable();

    // Each animation: its sheet, first frame's place and size, frame count,
    // ms a frame, type (0 loop, 1 once), reset when selected, transform
    private Image[] sheets;

    private int[] frameX, frameY, frameW, frameH, frames, times, types, transforms;

    private boolean[] resets;

    private int current;

    private int frame;

    private long lastTick;

    // Makes room for n animations
    public final boolean create(int n) {
        sheets = new Image[n];
        frameX = new int[n];
        frameY = new int[n];
        frameW = new int[n];
        frameH = new int[n];
        frames = new int[n];
        times = new int[n];
        types = new int[n];
        transforms = new int[n];
        resets = new boolean[n];
        current = 0;
        frame = 0;
        return true;
    }

    // Adds animation id: count frames of w x h from x, y of the sheet at path;
    // false when the sheet is missing or too small for them
    public final boolean addAnimation(int id, String path, int x, int y, int w, int h, int count, int time, int type, boolean reset) {
        Image img = (Image) cache.get(path);
        if (img == null) {
            try {
                img = Image.createImage(path);
            } catch (Exception e) {
                return false;
            }
            cache.put(path, img);
        }
        if (count < 1 || x + count * w > img.getWidth() || y + h > img.getHeight()) {
            return false;
        }
        sheets[id] = img;
        frameX[id] = x;
        frameY[id] = y;
        frameW[id] = w;
        frameH[id] = h;
        frames[id] = count;
        times[id] = time;
        types[id] = type;
        resets[id] = reset;
        transforms[id] = 0;
        return true;
    }

    // Makes animation to a copy of from, drawn with the given transform
    public final boolean deriveAnimation(int from, int to, int transform) {
        if (sheets[from] == null) {
            return false;
        }
        sheets[to] = sheets[from];
        frameX[to] = frameX[from];
        frameY[to] = frameY[from];
        frameW[to] = frameW[from];
        frameH[to] = frameH[from];
        frames[to] = frames[from];
        times[to] = times[from];
        types[to] = types[from];
        resets[to] = resets[from];
        transforms[to] = combine(transforms[from], transform);
        return true;
    }

    // Chooses the animation to play; a new one with reset starts at its first frame
    public final void selectAnimation(int id) {
        if (id != current) {
            current = id;
            if (resets[id]) {
                frame = 0;
                lastTick = System.currentTimeMillis();
            }
            setCurrentFrame(frame);
        }
    }

    public final int getFrameCount() {
        return frames[current];
    }

    public final int getCurrentFrame() {
        return frame;
    }

    public final void setCurrentFrame(int f) {
        if (f >= frames[current]) {
            f = frames[current] - 1;
        }
        frame = f < 0 ? 0 : f;
    }

    // Steps to the next frame; true once the last one is passed:
    // a loop starts over, a once-animation stays at its last frame
    public final boolean nextFrame() {
        if (frame < frames[current] - 1) {
            frame++;
            return false;
        }
        if (types[current] == 0) {
            frame = 0;
        }
        return true;
    }

    // Steps back a frame, from the first to the last
    public final void previousFrame() {
        frame = (frame > 0 ? frame : frames[current]) - 1;
    }

    // Steps a frame each time the animation's frame time has passed
    public final void animate() {
        long now = System.currentTimeMillis();
        if (now - lastTick >= times[current]) {
            lastTick = now;
            nextFrame();
        }
    }

    public final void render(Graphics g, int x, int y) {
        renderTransformed(g, x, y, 0, true);
    }

    // Draws the current frame with its top left at x, y, turned by transform
    // on top of the animation's own (add true) or instead of it (add false)
    public final void renderTransformed(Graphics g, int x, int y, int transform, boolean add) {
        int id = current;
        if (sheets[id] != null) {
            if (add) {
                transform = combine(transforms[id], transform);
            }
            g.drawRegion(sheets[id], frameX[id] + frame * frameW[id], frameY[id], frameW[id], frameH[id],
                         transform, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    // The transform that does first, then second (Sprite.TRANS_* values: bit 2
    // mirrors x, bit 1 mirrors y, bit 4 then swaps x and y)
    private static int combine(int first, int second) {
        int x = 1;
        int y = 2;
        int t = first;
        for (int i = 0; i < 2; i++) {
            if ((t & 2) != 0) {
                x = -x;
            }
            if ((t & 1) != 0) {
                y = -y;
            }
            if ((t & 4) != 0) {
                int s = x;
                x = y;
                y = s;
            }
            t = second;
        }
        t = 0;
        if (x == 2 || x == -2) {
            int s = x;
            x = y;
            y = s;
            t = 4;
        }
        return t | (x < 0 ? 2 : 0) | (y < 0 ? 1 : 0);
    }
}
