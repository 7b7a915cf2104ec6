import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The in-game HUD: the level's clock (m:ss) on its panel where the map puts it,
// the score at the top right and the coins at the bottom left.
public final class ScoreBoard {

    private int width;

    private int top, left;

    private Image clock, clockIcon;

    private long startTime;

    private int coins, score;

    // The clock as shown, set by update
    private String timeText = "0:00";

    public final void layout(int width) {
        this.width = width;
    }

    // Loads the clock's panel and icon, shown at top, left; false when missing
    public final boolean loadImages(String clockPath, String iconPath, int top, int left) {
        try {
            clock = Image.createImage(clockPath);
            clockIcon = Image.createImage(iconPath);
        } catch (Exception e) {
            return false;
        }
        this.top = top;
        this.left = left;
        return true;
    }

    // Starts the level's board: the clock at now, no treasure and no coins
    public final void start(long now) {
        startTime = now;
        timeText = "0:00";
        coins = 0;
        score = 0;
    }

    // Resumes the clock, skipping the time since pausedAt
    public final void resume(long pausedAt) {
        startTime += System.currentTimeMillis() - pausedAt;
    }

    // Brings the clock as shown up to date
    public final void update() {
        int s = (int) (getTime() / 1000);
        timeText = (s / 60) + (s % 60 < 10 ? ":0" : ":") + (s % 60);
    }

    public final void draw(Graphics g, int screenHeight) {
        Font font = Font.getDefaultFont();
        g.setFont(font);
        int y = top + ((clock.getHeight() - font.getHeight()) >> 1);
        g.drawImage(clock, left, top, Graphics.TOP | Graphics.LEFT);
        g.drawImage(clockIcon, left + 2, top + ((clock.getHeight() - clockIcon.getHeight()) >> 1), Graphics.TOP | Graphics.LEFT);
        g.setColor(0xFFFFFF);
        g.drawString(timeText, left + clockIcon.getWidth() + 4, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(String.valueOf(score), width - 2, y, Graphics.TOP | Graphics.RIGHT);
        // The coins: a gold square and their count
        g.drawString(String.valueOf(coins), 14, screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
        g.setColor(0xFFCC00);
        g.fillRect(2, screenHeight - 2 - ((font.getHeight() + 8) >> 1), 8, 8);
    }

    public final void setCoins(int n) {
        coins = n;
    }

    public final void setScore(int n) {
        score = n;
    }

    // The level time used so far in ms
    public final long getTime() {
        return System.currentTimeMillis() - startTime;
    }
}
