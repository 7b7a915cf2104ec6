import javax.microedition.lcdui.Graphics;
// Skeleton: issue 4 writes it for real.
public final class AnimatedSprite {
    public final boolean create(int n) { return true; }
    public final boolean addAnimation(int id, String path, int x, int y, int w, int h, int frames, int time, int type, boolean reset) { return true; }
    public final boolean deriveAnimation(int from, int to, int transform) { return true; }
    public final void selectAnimation(int id) { }
    public final int getFrameCount() { return 1; }
    public final int getCurrentFrame() { return 0; }
    public final void setCurrentFrame(int f) { }
    public final boolean nextFrame() { return false; }
    public final void previousFrame() { }
    public final void animate() { }
    public final void render(Graphics g, int x, int y) { }
    public final void renderTransformed(Graphics g, int x, int y, int transform, boolean flag) { }
}
