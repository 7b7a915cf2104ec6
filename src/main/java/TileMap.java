import javax.microedition.lcdui.Graphics;

// Skeleton: issues 5 and 6 write it for real.
public final class TileMap {
    // ---- issue 5: level, tiles, movement, drawing ----
    public final boolean initialize(Player player, int w, int h) { return true; }
    public final boolean loadImages(String mid, String front, String objS, String objL, String light, String waterfill, String river, String bubble, String hazard, GameScreen screen, int progress) { return true; }
    public final boolean loadLevel(int stage, int difficulty) { return true; }
    public final void resetLevel() { }
    public final void update(int camX, int camY) { }
    public final void drawBack(Graphics g, int camX, int camY) { }
    public final void drawMiddle(Graphics g, int camX, int camY) { }
    public final void drawFront(Graphics g, int camX, int camY) { }
    public static void drawBackdrop(Graphics g, int camX, int camY, int w, int h) { }
    public final void drawOverlay(Graphics g) { }
    public final int getHudTop() { return 0; }
    public final int getHudLeft() { return 0; }
    public static byte getTile(int x, int y, boolean pixels) { return 0; }
    public static byte getItemTile(int x, int y, boolean pixels) { return 0; }
    public static byte getSpecialTile(int x, int y, boolean pixels) { return 0; }
    public static int collide(int x, int y, int w, int h, byte kind) { return 0; }
    public static int collideSide(int x, int y, int w, int h, byte kind, boolean flag) { return 0; }
    public static int collideMask(int x, int y, int w, int h, int mask, boolean flag, byte kind) { return 0; }
    public static int findWall(int x, int y, int h, int tiles, boolean facingRight, boolean flag, byte kind) { return -1; }
    public static int findEdge(int x, int y, int w, int h, boolean flag, byte kind) { return -1; }
    public static boolean isSubmerged(int x, int y, int h, int feetY) { return false; }
    public static boolean move(int[] pos, int w, int h, int feetY, int unused, int[] speed, boolean facingRight, boolean flag) { return false; }
    // ---- issue 6: platforms, items, air, hazards, enemies ----
    public final int getEnemyCount() { return 0; }
    public final int collectItems(int x, int y, int w, int h, int amount, boolean facingRight) { return 0; }
    public final boolean canEnter(int x, int y, boolean flag) { return false; }
    public final boolean isOccupied(int x, int y, int w, int h) { return false; }
    public static int collidePlatform(int x, int y, int w, int h, boolean facingRight, int platform) { return 0; }
    public static int findPlatform(int x, int y, int w, int h) { return -1; }
    public static int findLinkedPlatform(int p, int dir) { return -1; }
    public static int getPlatformX(int p) { return -1; }
    public static int getPlatformY(int p) { return -1; }
    public static int getPlatformSize() { return 24; }
    public static boolean isPlatformLocked(int p) { return false; }
    public static void setPlatformState(int a, int b, boolean faceLeft, int p) { }
    public static boolean touchesArea(int x, int y, int w, int h) { return false; }
    public static boolean touchesHazard(int cx, int cy, int r) { return false; }
    public static boolean isTrap(int x, int y) { return false; }
    public static boolean touchesCoin(int x, int y, int w, int h) { return false; }
}
