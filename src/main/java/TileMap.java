import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

// The level: 62 x 47 tiles of 24 pixels, read from /lv0 .. /lv9, one text line a row,
// one character a tile:
//   terrain   '#' solid (1), 'H' ladder (2), 'U' ladder under water (3), ' ' empty (0),
//             '~' water (-1), '-' water surface (-2), ':' cave background (-3)
//   items     '=' hatch (91, over a ladder), and what issue 6 places: '$' treasure,
//             'c' coin, 'L' lock, 'o' air bubbles, 'x' hazard, 'B' block, 'e' enemy
//   special   'E' the exit (20), 'S' the diver's start
public final class TileMap {

    static final int TILE = 24;

    static final int COLS = 62;

    static final int ROWS = 47;

    // The three layers, a byte a tile, row by row
    static byte[] tiles = new byte[COLS * ROWS];

    static byte[] items = new byte[COLS * ROWS];

    static byte[] specials = new byte[COLS * ROWS];

    // The diver's start in pixels
    static int startX, startY;

    // The diver, handed over by initialize
    static Player player;

    // ---- issue 5: level, tiles, movement, drawing ----
    public final boolean initialize(Player player, int w, int h) { TileMap.player = player; return true; }
    public final boolean loadImages(String mid, String front, String objS, String objL, String light, String waterfill, String river, String bubble, String hazard, GameScreen screen, int progress) { return true; }
    public final boolean loadLevel(int stage, int difficulty) {
        if (!parse(readRows("/lv" + stage))) {
            return false;
        }
        player.spawnAt(startX, startY);
        return true;
    }
    public final void resetLevel() { }
    public final void update(int camX, int camY) { }
    public final void drawBack(Graphics g, int camX, int camY) { }
    public final void drawMiddle(Graphics g, int camX, int camY) { }
    public final void drawFront(Graphics g, int camX, int camY) { }
    public static void drawBackdrop(Graphics g, int camX, int camY, int w, int h) { }
    public final void drawOverlay(Graphics g) { }
    public final int getHudTop() { return 0; }
    public final int getHudLeft() { return 0; }
    // Reads a level's rows into the layers; false when a row is missing
    static boolean parse(String[] rows) {
        if (rows == null) {
            return false;
        }
        for (int r = 0; r < ROWS; r++) {
            if (r >= rows.length || rows[r] == null) {
                return false;
            }
            for (int c = 0; c < COLS; c++) {
                char ch = c < rows[r].length() ? rows[r].charAt(c) : ' ';
                int i = r * COLS + c;
                tiles[i] = 0;
                items[i] = 0;
                specials[i] = 0;
                switch (ch) {
                    case '#': tiles[i] = 1; break;
                    case 'H': tiles[i] = 2; break;
                    case 'U': tiles[i] = 3; break;
                    case '~': tiles[i] = -1; break;
                    case '-': tiles[i] = -2; break;
                    case ':': tiles[i] = -3; break;
                    case '=': tiles[i] = 2; items[i] = 91; break;
                    case 'E': specials[i] = 20; break;
                    case 'S': startX = c * TILE; startY = r * TILE; break;
                }
            }
        }
        return true;
    }

    // Reads the rows of a level file from the jar; null when it is missing
    static String[] readRows(String path) {
        try {
            InputStream in = TileMap.class.getResourceAsStream(path);
            if (in == null) {
                return null;
            }
            String[] rows = new String[ROWS];
            StringBuffer line = new StringBuffer();
            int r = 0;
            int c;
            while ((c = in.read()) != -1 && r < ROWS) {
                if (c == '\n') {
                    rows[r++] = line.toString();
                    line.setLength(0);
                } else if (c != '\r') {
                    line.append((char) c);
                }
            }
            if (r < ROWS && line.length() > 0) {
                rows[r] = line.toString();
            }
            in.close();
            return rows;
        } catch (Exception e) {
            return null;
        }
    }

    // The layer's value at a point; coordinates in pixels when the flag is set, else in tiles.
    // Outside the map the terrain is solid.
    private static byte at(byte[] layer, int x, int y, boolean pixels, byte outside) {
        if (pixels) {
            if (x < 0 || y < 0) {
                return outside;
            }
            x /= TILE;
            y /= TILE;
        }
        if (x < 0 || y < 0 || x >= COLS || y >= ROWS) {
            return outside;
        }
        return layer[y * COLS + x];
    }

    public static byte getTile(int x, int y, boolean pixels) { return at(tiles, x, y, pixels, (byte) 1); }
    public static byte getItemTile(int x, int y, boolean pixels) { return at(items, x, y, pixels, (byte) 0); }
    public static byte getSpecialTile(int x, int y, boolean pixels) { return at(specials, x, y, pixels, (byte) 0); }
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
