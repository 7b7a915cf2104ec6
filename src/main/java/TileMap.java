import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// The level: 62 x 47 tiles of 24 pixels, read from /lv0 .. /lv9, one text line a row,
// one character a tile:
//   terrain   '#' solid (1), 'H' ladder (2), 'U' ladder under water (3), ' ' empty (0),
//             '~' water (-1), '-' water surface (-2), ':' cave background (-3)
//   items     '=' hatch (91, over a ladder), and what issue 6 places: '$' treasure (10),
//             'c' coin (11), 'L' lock (12), 'o' air bubbles (13), 'x' hazard (14),
//             'B' a 48 x 48 block (its top-left tile), 'e' an enemy; an object's own tile
//             is water or cave when the tile above is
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
    public final boolean loadImages(String mid, String front, String objS, String objL, String light, String waterfill, String river, String bubble, String hazard, GameScreen screen, int progress) {
        try {
            loadObjects(objS, objL, bubble, hazard);
        } catch (Exception e) {
            return false;
        }
        return true;
    }
    public final boolean loadLevel(int stage, int difficulty) {
        if (!parse(readRows("/lv" + stage))) {
            return false;
        }
        player.spawnAt(startX, startY);
        return true;
    }
    public final void resetLevel() { }
    public final void update(int camX, int camY) { updateObjects(); }
    public final void drawBack(Graphics g, int camX, int camY) { }
    public final void drawMiddle(Graphics g, int camX, int camY) { drawObjects(g, camX, camY); }
    public final void drawFront(Graphics g, int camX, int camY) { }
    public static void drawBackdrop(Graphics g, int camX, int camY, int w, int h) { }
    public final void drawOverlay(Graphics g) { }
    public final int getHudTop() { return 0; }
    public final int getHudLeft() { return 0; }
    // Reads a level's rows into the layers; false when a row is missing
    static boolean parse(String[] rows) {
        blocks = enemies = treasure = coinsHeld = 0;
        hatchOpen = false;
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
                    case '$': case 'c': case 'L': case 'o': case 'x': case 'B': case 'e': parseObject(ch, i); break;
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
    // Item codes (fixed with issue 5)
    static final byte TREASURE = 10, COIN = 11, LOCK = 12, BUBBLES = 13, HAZARD = 14, HATCH = 91;

    // Blocks, 48 x 48 ('B' at the top-left tile): position in pixels, the slide still to go
    // in pixels (its sign the direction) and its speed in pixels a frame
    static final int BLOCK = 48;

    static int[] blockX = new int[32], blockY = new int[32], blockSlide = new int[32], blockSpeed = new int[32];

    static int blocks;

    // Enemies, 24 x 24 ('e' at their tile): position in pixels, direction (1 right, -1 left)
    static int[] enemyX = new int[32], enemyY = new int[32], enemyDir = new int[32];

    static int enemies;

    // The level's treasure, the coins in hand, whether a lock has opened the level's hatches
    static int treasure, coinsHeld;

    static boolean hatchOpen;

    private Image objS, objL, bubbleImg, hazardImg;

    // An object character: its tile takes the water or the cave of the tile above
    private static void parseObject(char ch, int i) {
        byte up = i >= COLS ? tiles[i - COLS] : 0;
        tiles[i] = up == -2 ? -1 : up < 0 ? up : 0;
        int x = i % COLS * TILE;
        int y = i / COLS * TILE;
        if (ch == 'B' && blocks < 32) {
            blockX[blocks] = x;
            blockY[blocks] = y;
            blockSlide[blocks++] = 0;
        } else if (ch == 'e' && enemies < 32) {
            enemyX[enemies] = x;
            enemyY[enemies] = y;
            enemyDir[enemies++] = 1;
        } else {
            items[i] = (byte) (TREASURE + "$cLox".indexOf(ch));
            if (ch == '$') {
                treasure++;
            }
        }
    }

    // Loads the images of the objects
    private void loadObjects(String s, String l, String bubble, String hazard) throws java.io.IOException {
        objS = Image.createImage(s);
        objL = Image.createImage(l);
        bubbleImg = Image.createImage(bubble);
        hazardImg = Image.createImage(hazard);
    }

    // Draws the items, the closed hatches, the blocks and the enemies
    private void drawObjects(Graphics g, int camX, int camY) {
        if (objS == null) {
            return;
        }
        for (int i = 0; i < COLS * ROWS; i++) {
            int x = i % COLS * TILE - camX;
            int y = i / COLS * TILE - camY;
            int k = items[i];
            if (k == BUBBLES) {
                g.drawImage(bubbleImg, x, y, Graphics.TOP | Graphics.LEFT);
            } else if (k == HAZARD) {
                g.drawImage(hazardImg, x, y, Graphics.TOP | Graphics.LEFT);
            } else if (k >= TREASURE && k <= LOCK || k == HATCH && !hatchOpen) {
                // obj_s.png: treasure, coin, lock, hatch, enemy
                g.drawRegion(objS, k == HATCH ? 72 : (k - TREASURE) * 24, 0, 24, 24, 0, x, y, Graphics.TOP | Graphics.LEFT);
            }
        }
        for (int p = 0; p < blocks; p++) {
            g.drawImage(objL, blockX[p] - camX, blockY[p] - camY, Graphics.TOP | Graphics.LEFT);
        }
        for (int e = 0; e < enemies; e++) {
            g.drawRegion(objS, 96, 0, 24, 24, enemyDir[e] < 0 ? Sprite.TRANS_MIRROR : 0,
                         enemyX[e] - camX, enemyY[e] - camY, Graphics.TOP | Graphics.LEFT);
        }
    }

    // A frame of the blocks and the enemies
    private static void updateObjects() {
        for (int p = 0; p < blocks; p++) {
            // the running diver pushes a free block on the side he faces
            if (player.getState() == 1 && !isPlatformLocked(p)) {
                int px = player.getPosX() + 6;
                int py = player.getPosY();
                boolean right = player.isFacingRight();
                if (py + 2 < blockY[p] + BLOCK && py + 34 > blockY[p]
                    && (right ? px + 12 == blockX[p] : px == blockX[p] + BLOCK)) {
                    setPlatformState(6, 6, right, p);
                }
            }
            // falls 8 pixels a frame while nothing holds it, else slides on while the way is free
            int s = blockSlide[p] > 0 ? 1 : -1;
            for (int d = 0; d < 8; d++) {
                if (fits(p, blockX[p], blockY[p] + 1)) {
                    blockY[p]++;
                    blockSlide[p] = 0;
                } else if (d < blockSpeed[p] && blockSlide[p] != 0) {
                    if (fits(p, blockX[p] + s, blockY[p])) {
                        blockX[p] += s;
                        blockSlide[p] -= s;
                    } else {
                        blockSlide[p] = 0;
                    }
                }
            }
        }
        // an enemy patrols 2 pixels a frame, turning at a wall or a block and, out of the
        // water, at the edge of its floor; it kills the diver it meets
        for (int e = 0; e < enemies; e++) {
            int x = enemyX[e] + 2 * enemyDir[e];
            int y = enemyY[e];
            int ahead = enemyDir[e] > 0 ? x + 23 : x;
            byte t = getTile(x + 12, y + 12, true);
            if (getTile(ahead, y + 12, true) == 1 || findBlock(x, y, 24, 24, -1) >= 0
                || t != -1 && t != -2 && getTile(ahead, y + 24, true) != 1) {
                enemyDir[e] = -enemyDir[e];
            } else {
                enemyX[e] = x;
            }
            if (player.checkHit(enemyX[e] + 12, y + 12, 8, true)) {
                sound(3);
            }
        }
    }

    // Plays an effect: 0 a pickup, 1 a coin, 2 a lock, 3 a hit
    private static void sound(int slot) {
        if (player != null) {
            player.applyDamage(slot);
        }
    }

    // The first tile in the box that holds the item, scanning each row from the left or from
    // the right; -1 none
    private static int findItem(int x, int y, int w, int h, byte code, boolean fromLeft) {
        int c0 = x / TILE;
        int c1 = (x + w - 1) / TILE;
        for (int r = y / TILE; r <= (y + h - 1) / TILE; r++) {
            for (int k = c0; k <= c1; k++) {
                int c = fromLeft ? k : c0 + c1 - k;
                if (r >= 0 && r < ROWS && c >= 0 && c < COLS && items[r * COLS + c] == code) {
                    return r * COLS + c;
                }
            }
        }
        return -1;
    }

    // Takes the item at i with a sound; false when there is none
    private static boolean take(int i, int slot) {
        if (i < 0) {
            return false;
        }
        items[i] = 0;
        sound(slot);
        return true;
    }

    // The first block (other than skip) that overlaps the box; -1 none
    private static int findBlock(int x, int y, int w, int h, int skip) {
        for (int p = 0; p < blocks; p++) {
            if (p != skip && x < blockX[p] + BLOCK && x + w > blockX[p] && y < blockY[p] + BLOCK && y + h > blockY[p]) {
                return p;
            }
        }
        return -1;
    }

    // Block p would be clear of solid ground and of the other blocks at (x, y)
    private static boolean fits(int p, int x, int y) {
        for (int a = 0; a < 3; a++) {
            for (int b = 0; b < 3; b++) {
                if (getTile(x + (a * 47 >> 1), y + (b * 47 >> 1), true) == 1) {
                    return false;
                }
            }
        }
        return findBlock(x, y, BLOCK, BLOCK, p) < 0;
    }

    // The level's treasure: the tally shows found / this, all of it gives a bonus
    public final int getEnemyCount() { return treasure; }

    // Takes the treasure that the box touches, at most amount a frame (2 while jumping), the
    // ones ahead first; returns how many
    public final int collectItems(int x, int y, int w, int h, int amount, boolean facingRight) {
        int n = 0;
        while (n < amount && take(findItem(x, y, w, h, TREASURE, !facingRight), 0)) {
            n++;
        }
        return n;
    }

    // A hatch lets the diver through once a lock of the level has opened
    public final boolean canEnter(int x, int y, boolean flag) {
        return hatchOpen || getItemTile(x, y, true) != HATCH;
    }

    // A block stands in the box: nothing there can be taken
    public final boolean isOccupied(int x, int y, int w, int h) {
        return findBlock(x, y, w, h, -1) >= 0;
    }

    // The box against block p, flags and correction as the tile box tests: the side of least
    // overlap is the one hit (a box resting on the top: bottom, no correction); facingRight
    // settles a tie between left and right
    public static int collidePlatform(int x, int y, int w, int h, boolean facingRight, int p) {
        if (p < 0 || p >= blocks) {
            return 0;
        }
        int down = y + h - blockY[p];
        int up = blockY[p] + BLOCK - y;
        int right = x + w - blockX[p];
        int left = blockX[p] + BLOCK - x;
        if (down < 0 || up <= 0 || right <= 0 || left <= 0) {
            return 0;
        }
        if (Math.min(down, up) <= Math.min(right, left)) {
            return down <= up ? (-down << 4) | 8 : (up << 4) | 4;
        }
        return right < left || right == left && facingRight ? (-right << 4) | 2 : (left << 4) | 1;
    }

    // The first block that overlaps the box or that the box rests on; -1 none
    public static int findPlatform(int x, int y, int w, int h) { return findBlock(x, y, w, h + 1, -1); }

    // The block resting on p's top (dir 4, the only side asked); -1 none
    public static int findLinkedPlatform(int p, int dir) {
        return p < 0 || p >= blocks ? -1 : findBlock(blockX[p], blockY[p] - 1, BLOCK, 1, p);
    }

    public static int getPlatformX(int p) { return p < 0 || p >= blocks ? -1 : blockX[p]; }

    public static int getPlatformY(int p) { return p < 0 || p >= blocks ? -1 : blockY[p]; }

    public static int getPlatformSize() { return BLOCK; }

    // A block with another on top can be neither climbed nor pushed
    public static boolean isPlatformLocked(int p) { return findLinkedPlatform(p, 4) >= 0; }

    // Slides block p dist pixels at speed pixels a frame, to the right when toRight (Player's
    // faceLeft: its checks send the block away from the diver)
    public static void setPlatformState(int dist, int speed, boolean toRight, int p) {
        if (p >= 0 && p < blocks) {
            blockSlide[p] = toRight ? dist : -dist;
            blockSpeed[p] = speed;
        }
    }

    // Air bubbles in the box give a step of air: each is taken once
    public static boolean touchesArea(int x, int y, int w, int h) { return take(findItem(x, y, w, h, BUBBLES, true), 0); }

    // A hazard within r of the point
    public static boolean touchesHazard(int cx, int cy, int r) {
        if (findItem(cx - r, cy - r, r << 1, r << 1, HAZARD, true) < 0) {
            return false;
        }
        sound(3);
        return true;
    }

    // The special key at a closed lock (in the 24 x 24 square at x, y) with a coin in hand:
    // the coin opens the lock and with it the level's hatches
    public static boolean isTrap(int x, int y) {
        if (coinsHeld == 0 || !take(findItem(x + 12, y + 12, 1, 1, LOCK, true), 2)) {
            return false;
        }
        coinsHeld--;
        hatchOpen = true;
        return true;
    }

    // Takes a coin that the box touches: each is taken once and held until a lock uses it
    public static boolean touchesCoin(int x, int y, int w, int h) {
        if (!take(findItem(x, y, w, h, COIN, true), 1)) {
            return false;
        }
        coinsHeld++;
        return true;
    }
}
