import javax.microedition.lcdui.Graphics;
// Skeleton: issue 4 writes it for real.
public final class ScoreBoard {
    public final void layout(int width) { }
    public final boolean loadImages(String clock, String icon, int top, int left) { return true; }
    public final void start(long now) { }
    public final void resume(long pausedAt) { }
    public final void update() { }
    public final void draw(Graphics g, int screenHeight) { }
    public final void setCoins(int n) { }
    public final void setScore(int n) { }
    public final long getTime() { return 0; }
}
