import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// The level: 62 x 47 tiles of 24 pixels, read from /lv0 .. /lv9, one text line a row,
// one character a tile:
//   terrain   '#' solid (1), 'H' ladder (2), 'U' ladder under water (3), ' ' empty (0),
//             '~' water (-1), '-' water surface (-2), ':' cave background (-3)
//   items     '=' hatch (91, in the tile above a ladder's top), '$' treasure (10),
//             'c' coin (11), 'L' lock (12), 'o' air bubbles (13), 'x' hazard (14),
//             'B' a 48 x 48 block (its top-left tile), 'e' an enemy; an object's own tile
//             is water or cave when the tile above is
//   special   'E' the exit (20), 'S' the diver's start
public final class TileMap {

    /**
     * The map is 62 x 24 = 1488 by 47 x 24 = 1128 pixels; a tile's index in a layer is row * COLS
     * + column.
     */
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

    // ---- The level, its tiles, moving through them and drawing ----
    // The art: tileset_mid a strip of 24 x 24 cells (0 cave background, 1 rock, 2 ladder,
    // 3 ladder under water), tileset_front the exit, the water fill, the surface strip
    // (48 x 24, scrolled) and the light drawn around the diver
    static Image mid, front, light, waterfill, river;

    // The screen's size
    static int width, height;

    // The surface strip's scroll, a pixel a frame
    static int wave;

    /**
     * loadLevel and the object updates call the player set here, so this must run first.
     */
    public final boolean initialize(Player player, int w, int h) {
        TileMap.player = player;
        width = w;
        height = h;
        return true;
    }

    // Loads the art, moving the loading bar 600 on; false when an image is missing
    public final boolean loadImages(String mid, String front, String objS, String objL, String light, String waterfill, String river, String bubble, String hazard, GameScreen screen, int progress) {
        // Every image is tried even after one fails; only the final check reports a missing one.
        TileMap.mid = image(mid);
        progress = screen.stepScroll(progress, 1);
        TileMap.front = image(front);
        progress = screen.stepScroll(progress, 1);
        TileMap.light = image(light);
        progress = screen.stepScroll(progress, 1);
        TileMap.waterfill = image(waterfill);
        progress = screen.stepScroll(progress, 1);
        TileMap.river = image(river);
        progress = screen.stepScroll(progress, 1);
        this.objS = image(objS);
        this.objL = image(objL);
        bubbleImg = image(bubble);
        hazardImg = image(hazard);
        progress = screen.stepScroll(progress, 1);
        return TileMap.mid != null && TileMap.front != null && TileMap.light != null
            && TileMap.waterfill != null && TileMap.river != null
            && this.objS != null && this.objL != null && bubbleImg != null && hazardImg != null;
    }

    private static Image image(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * startX and startY are set only by an 'S', so a level without one keeps the previous level's
     * start; a failed parse leaves the diver where he was.
     */
    public final boolean loadLevel(int stage, int difficulty) {
        if (!parse(readRows("/lv" + stage))) {
            return false;
        }
        player.spawnAt(startX, startY);
        return true;
    }

    // On resume from the pause menu: the map keeps no clock, so nothing to undo
    public final void resetLevel() { }

    public final void update(int camX, int camY) {
        // wave stays in 0..23. drawBackdrop passes it as a negative cell, so the surface cut
        // starts wave pixels into the 48-pixel strip (wave 23: pixels 23 to 46).
        wave = (wave + 1) % TILE;
        updateObjects();
    }

    // Behind everything: the cave background and the ladders out of the water
    public final void drawBack(Graphics g, int camX, int camY) {
        drawCells(g, tiles, -3, mid, 0, camX, camY, width, height);
        drawCells(g, tiles, 2, mid, 2, camX, camY, width, height);
    }

    // In front of the diver: rock and the ladders under water
    public final void drawMiddle(Graphics g, int camX, int camY) {
        drawCells(g, tiles, 1, mid, 1, camX, camY, width, height);
        drawCells(g, tiles, 3, mid, 3, camX, camY, width, height);
        drawObjects(g, camX, camY);
    }

    // The exit
    public final void drawFront(Graphics g, int camX, int camY) {
        drawCells(g, specials, 20, front, 0, camX, camY, width, height);
    }

    // The water behind the diver: the fill, and the scrolled strip on the surface row
    public static void drawBackdrop(Graphics g, int camX, int camY, int w, int h) {
        drawCells(g, tiles, -1, waterfill, 0, camX, camY, w, h);
        // Ladders under water get the water fill here and the ladder itself in drawMiddle.
        drawCells(g, tiles, 3, waterfill, 0, camX, camY, w, h);
        drawCells(g, tiles, -2, river, -wave, camX, camY, w, h);
    }

    // The light around the diver
    public final void drawOverlay(Graphics g) {
        g.drawImage(light, player.getCameraX() + (TILE >> 1), player.getCameraY() + 18, Graphics.HCENTER | Graphics.VCENTER);
    }

    // Where ScoreBoard puts the HUD on the screen
    public final int getHudTop() { return 2; }
    public final int getHudLeft() { return 2; }

    // Draws each visible cell of the layer holding value with cell of the strip img
    // (a negative cell: that many pixels into the strip's first cells)
    private static void drawCells(Graphics g, byte[] layer, int value, Image img, int cell, int camX, int camY, int w, int h) {
        // A negative camera clamps to the first tile, and the last column and row may be partly
        // off screen. Camera x 30 with width 240 gives columns 1 to 11.
        int c0 = camX < 0 ? 0 : camX / TILE;
        int r0 = camY < 0 ? 0 : camY / TILE;
        int c1 = Math.min(COLS - 1, (camX + w) / TILE);
        int r1 = Math.min(ROWS - 1, (camY + h) / TILE);
        // A cell of -5 cuts from pixel 5; cell 2 cuts from pixel 48.
        int sx = cell < 0 ? -cell : cell * TILE;
        for (int r = r0; r <= r1; r++) {
            for (int c = c0; c <= c1; c++) {
                if (layer[r * COLS + c] == value) {
                    g.drawRegion(img, sx, 0, TILE, TILE, Sprite.TRANS_NONE, c * TILE - camX, r * TILE - camY, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    // Reads a level's rows into the layers; false when a row is missing
    static boolean parse(String[] rows) {
        if (rows == null) {
            return false;
        }
        // Counters are reset before any row is read; a missing row returns false with the rows
        // above it already overwritten.
        blocks = enemies = treasure = coinsHeld = 0;
        hatchOpen = false;
        for (int r = 0; r < ROWS; r++) {
            if (r >= rows.length || rows[r] == null) {
                return false;
            }
            for (int c = 0; c < COLS; c++) {
                // Short rows are padded with empty tiles; characters past column 61 are ignored.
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
                    case 'E': specials[i] = 20; break;
                    case 'S': startX = c * TILE; startY = r * TILE; break;
                    // parseObject reads the tile above, which has already been set because rows go
                    // in order. 'S' and 'E' leave an empty tile.
                    case '$': case 'c': case 'L': case 'o': case 'x': case '=': case 'B': case 'e': parseObject(ch, i); break;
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
            // Lines missing from the file stay null, and parse rejects them.
            String[] rows = new String[ROWS];
            StringBuffer line = new StringBuffer();
            int r = 0;
            int c;
            // Each byte becomes one char, so only ASCII level files read as written; reading stops
            // after 47 lines.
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
            // Negative pixels are caught before dividing, because -5 / 24 is 0 in Java and would
            // read tile 0.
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

    /**
     * Off the map, terrain reads as rock, and items and specials read as nothing.
     */
    public static byte getTile(int x, int y, boolean pixels) { return at(tiles, x, y, pixels, (byte) 1); }
    public static byte getItemTile(int x, int y, boolean pixels) { return at(items, x, y, pixels, (byte) 0); }
    public static byte getSpecialTile(int x, int y, boolean pixels) { return at(specials, x, y, pixels, (byte) 0); }

    // Box tests: a box of w x h pixels at x, y. The result holds the side of the box
    // that hit in its low four bits (1 left, 2 right, 4 top, 8 bottom) and above them
    // the pixels to add to x (1, 2) or y (4, 8) to get out: (correction << 4) | side.
    // Kind 1 counts rock only; kind 2 also the top of a ladder (a ladder tile with none
    // above) as a floor, while the feet are in its upper half.

    // Where a tile of exactly kind overlaps the box: 1 when the tile is left of the
    // box's middle, else 2, with the correction out of it sideways
    public static int collide(int x, int y, int w, int h, byte kind) {
        // Rows go top first and columns left first; only the first tile found is reported.
        for (int r = y / TILE; r <= (y + h - 1) / TILE; r++) {
            for (int c = x / TILE; c <= (x + w - 1) / TILE; c++) {
                if (at(tiles, c, r, false, (byte) 1) == kind) {
                    // Example: box x 30, w 20, with column 1 (pixels 24..47) matching. The tile's
                    // middle 36 is left of the box's middle 40, so the result is (48 - 30) << 4 |
                    // 1 = 289. Right-side corrections are negative, so decode them with >> 4 and
                    // the side with & 15: -12 gives -190, and -190 >> 4 = -12.
                    if (c * TILE + (TILE >> 1) < x + (w >> 1)) {
                        return (((c + 1) * TILE - x) << 4) | 1;
                    }
                    return ((c * TILE - x - w) << 4) | 2;
                }
            }
        }
        return 0;
    }

    // Across (flag true): rock in the box's left or right column of tiles, 1 or 2 (the
    // smaller correction when both). Up and down (flag false): the highest floor under
    // the box's bottom edge in any of its columns, 8 (the feet touching it count), else
    // rock in its top row, 4.
    public static int collideSide(int x, int y, int w, int h, byte kind, boolean flag) {
        if (flag) {
            int left = wall(x / TILE, y, h) ? (x / TILE + 1) * TILE - x : 0;
            int right = wall((x + w - 1) / TILE, y, h) ? (x + w - 1) / TILE * TILE - x - w : 0;
            // left is positive and right negative; the smaller of the two wins, and left wins a
            // tie.
            if (left != 0 && (right == 0 || left <= -right)) {
                return (left << 4) | 1;
            }
            return right != 0 ? (right << 4) | 2 : 0;
        }
        int floor = -1;
        int ceiling = -1;
        for (int c = x / TILE; c <= (x + w - 1) / TILE; c++) {
            int f = floorAt(c, y, h, kind);
            // The smallest y is the highest floor.
            if (f != -1 && (floor == -1 || f < floor)) {
                floor = f;
            }
            f = ceilingAt(c, y, h);
            // The largest y is the lowest underside of rock above.
            if (f > ceiling) {
                ceiling = f;
            }
        }
        // A floor outranks rock above.
        if (floor != -1) {
            return ((floor - y - h) << 4) | 8;
        }
        return ceiling != -1 ? ((ceiling - y) << 4) | 4 : 0;
    }

    // The floor (mask 8) or the rock above (mask 4) in one column of tiles: the box's
    // right one when flag is set, else its left one
    public static int collideMask(int x, int y, int w, int h, int mask, boolean flag, byte kind) {
        // Floor is checked before ceiling when both bits are asked for.
        int c = (flag ? x + w - 1 : x) / TILE;
        int f;
        if ((mask & 8) != 0 && (f = floorAt(c, y, h, kind)) != -1) {
            return ((f - y - h) << 4) | 8;
        }
        if ((mask & 4) != 0 && (f = ceilingAt(c, y, h)) != -1) {
            return ((f - y) << 4) | 4;
        }
        return 0;
    }

    // The top of the floor in column c that the box's bottom edge touches or sinks into,
    // -1 none (rock standing higher than the box is a wall, not a floor)
    private static int floorAt(int c, int y, int h, byte kind) {
        // r is the row holding the pixel just under the box, so feet resting exactly on a floor
        // find it: y 0 with h 24 gives row 1, at pixel 24.
        int r = (y + h) / TILE;
        byte t = at(tiles, c, r, false, (byte) 1);
        // A ladder top counts as a floor only for kind 2, only with no ladder above it, and only
        // while y + h is less than 12 pixels into its row.
        if (t == 2 && kind == 2 && !ladder(c, r - 1) && y + h - r * TILE < (TILE >> 1)) {
            return r * TILE;
        }
        if (t != 1) {
            return -1;
        }
        // This climbs the run of rock in the column. If the run reaches the box's top y, it is a
        // wall and -1 is returned: y 10, h 40 with rows 2, 1 and 0 all rock gives -1.
        while (r * TILE > y && at(tiles, c, r - 1, false, (byte) 1) == 1) {
            r--;
        }
        return r * TILE > y ? r * TILE : -1;
    }

    // The underside of the rock in column c at the box's top row, -1 none
    private static int ceilingAt(int c, int y, int h) {
        int r = y / TILE;
        if (at(tiles, c, r, false, (byte) 1) != 1) {
            return -1;
        }
        // This walks down the run of rock while its underside is still above the box's bottom;
        // rock reaching the bottom is a wall, and -1 is returned.
        while ((r + 1) * TILE < y + h && at(tiles, c, r + 1, false, (byte) 1) == 1) {
            r++;
        }
        return (r + 1) * TILE < y + h ? (r + 1) * TILE : -1;
    }

    // Rock in column c between y and y + h
    private static boolean wall(int c, int y, int h) {
        for (int r = y / TILE; r <= (y + h - 1) / TILE; r++) {
            if (at(tiles, c, r, false, (byte) 1) == 1) {
                return true;
            }
        }
        return false;
    }

    private static boolean ladder(int c, int r) {
        byte t = at(tiles, c, r, false, (byte) 1);
        return t == 2 || t == 3;
    }

    // The x of the first column of rock within the given number of tiles ahead of x,
    // between y and y + h; -1 none
    public static int findWall(int x, int y, int h, int tiles, boolean facingRight, boolean flag, byte kind) {
        // The parameter tiles is a count and hides the layer field here; wall still reads the
        // layer. The search starts one column past x's own.
        for (int i = 1; i <= tiles; i++) {
            int c = facingRight ? x / TILE + i : x / TILE - i;
            if (wall(c, y, h)) {
                return c * TILE;
            }
        }
        return -1;
    }

    // An edge of tiles of exactly kind by the box: across (flag true) the x of the box's
    // column holding one between y and y + h (its middle column first); up and down
    // (flag false) the y of the first top of a run of them in its middle column,
    // between y and y + h; -1 none
    public static int findEdge(int x, int y, int w, int h, boolean flag, byte kind) {
        int c = (x + (w >> 1)) / TILE;
        if (flag) {
            for (int i = 0; i < 2; i++) {
                // The second column is the neighbour on the side of the tile-half that the box's
                // middle is in.
                int cc = i == 0 ? c : (x + (w >> 1) < c * TILE + (TILE >> 1) ? c - 1 : c + 1);
                // Rows run to (y + h) / TILE, so the row just under the box is searched too.
                for (int r = y / TILE; r <= (y + h) / TILE; r++) {
                    if (at(tiles, cc, r, false, (byte) 1) == kind) {
                        return cc * TILE;
                    }
                }
            }
            return -1;
        }
        for (int r = y / TILE; r <= (y + h) / TILE; r++) {
            // Outside the map reads as rock, so for kind 1 a tile in row 0 never counts as a top.
            if (at(tiles, c, r, false, (byte) 1) == kind && at(tiles, c, r - 1, false, (byte) 1) != kind) {
                return r * TILE;
            }
        }
        return -1;
    }

    // Water: '~', '-' and the ladders under water ('U')
    private static boolean water(byte t) {
        return t == -1 || t == -2 || t == 3;
    }

    // Under water: the diver's head (at x, headY) is below the surface row
    public static boolean isSubmerged(int x, int y, int h, int headY) {
        // Only '~' and 'U' count here; the surface row '-' does not.
        byte t = getTile(x, headY, true);
        return t == -1 || t == 3;
    }

    // A swimming step: pos[0], pos[1] the box's place, speed[0], speed[1] its speeds
    // (to the facing side; up when flag is set, else down), speed[2], speed[3] what they
    // lose a step. The box moves across, then up or down, and stops at the first tile that
    // is not water (the surface row's top is the water's top): against it across, a pixel
    // short of it up and down, so that Player's drifting box (a pixel smaller all round)
    // leaves the diver's top on the surface row; it never moves back, and its outer pixels
    // do not hold it. A speed that stops is 0. Writes the place and speeds back; false
    // when the box holds no water (the diver is out of it).
    public static boolean move(int[] pos, int w, int h, int headY, int unused, int[] speed, boolean facingRight, boolean flag) {
        int x = pos[0] + (facingRight ? speed[0] : -speed[0]);
        int y = pos[1];
        // Only the leading column is tested, over pixels y + 1 to y + h - 1.
        if (x != pos[0] && !water(x > pos[0] ? x + w - 1 : x, y + 1, 0, h - 2)) {
            int c = (x > pos[0] ? x + w - 1 : x) / TILE;
            // Moving right puts the box's right edge against the tile (c * TILE - w); moving left
            // puts it against the tile's right side ((c + 1) * TILE). Math.max and Math.min keep
            // it from moving back.
            x = x > pos[0] ? Math.max(pos[0], c * TILE - w) : Math.min(pos[0], (c + 1) * TILE);
            speed[0] = 0;
        }
        y += flag ? -speed[1] : speed[1];
        // Only the leading row is tested, over pixels x + 1 to x + w - 1.
        if (y != pos[1] && !water(x + 1, y > pos[1] ? y + h - 1 : y, w - 2, 0)) {
            int r = (y > pos[1] ? y + h - 1 : y) / TILE;
            // Going down stops at r * TILE - h - 1, going up at (r + 1) * TILE + 1. Example: with
            // surface row 5 (120..143) under dry row 4, rising stops with the top at 121.
            y = y > pos[1] ? Math.max(pos[1], r * TILE - h - 1) : Math.min(pos[1], (r + 1) * TILE + 1);
            speed[1] = 0;
        }
        pos[0] = x;
        pos[1] = y;
        // Speeds decay after the move and never go below 0.
        speed[0] = Math.max(0, speed[0] - speed[2]);
        speed[1] = Math.max(0, speed[1] - speed[3]);
        // Any water tile in the whole box counts here, its outer pixels included.
        for (int r = y / TILE; r <= (y + h - 1) / TILE; r++) {
            for (int c = x / TILE; c <= (x + w - 1) / TILE; c++) {
                if (water(at(tiles, c, r, false, (byte) 1))) {
                    return true;
                }
            }
        }
        return false;
    }

    // Every tile from x, y to x + w, y + h is water
    private static boolean water(int x, int y, int w, int h) {
        for (int r = y / TILE; r <= (y + h) / TILE; r++) {
            for (int c = x / TILE; c <= (x + w) / TILE; c++) {
                if (!water(at(tiles, c, r, false, (byte) 1))) {
                    return false;
                }
            }
        }
        return true;
    }

    // ---- Blocks, items, air, hazards and enemies ----
    // Item codes
    static final byte TREASURE = 10, COIN = 11, LOCK = 12, BUBBLES = 13, HAZARD = 14, HATCH = 91;

    // Blocks, 48 x 48 ('B' at the top-left tile): position in pixels, the slide still to go
    // in pixels (its sign the direction) and its speed in pixels a frame
    static final int BLOCK = 48;

    /**
     * At most 32 'B' are kept as blocks and at most 32 'e' as enemies.
     */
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
        // A surface tile above gives water, water or cave above is copied, and anything else (or
        // row 0) gives an empty tile.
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
            // The code follows each character's position in the string: '$' 10, 'c' 11, 'L' 12,
            // 'o' 13, 'x' 14.
            items[i] = ch == '=' ? HATCH : (byte) (TREASURE + "$cLox".indexOf(ch));
            if (ch == '$') {
                treasure++;
            }
        }
    }

    // Draws the items, the closed hatches, the blocks and the enemies
    private void drawObjects(Graphics g, int camX, int camY) {
        // obj_s.png: treasure, coin, lock, hatch, enemy
        for (int k = TREASURE; k <= HAZARD; k++) {
            // Treasure, coin and lock use objS cells 0 to 2; bubbles and hazards use their own
            // image's first cell.
            drawCells(g, items, k, k < BUBBLES ? objS : k == BUBBLES ? bubbleImg : hazardImg, k < BUBBLES ? k - TREASURE : 0,
                      camX, camY, width, height);
        }
        if (!hatchOpen) {
            // An opened level hides its hatches but keeps them in items.
            drawCells(g, items, HATCH, objS, 3, camX, camY, width, height);
        }
        for (int p = 0; p < blocks; p++) {
            g.drawImage(objL, blockX[p] - camX, blockY[p] - camY, Graphics.TOP | Graphics.LEFT);
        }
        for (int e = 0; e < enemies; e++) {
            // The enemy is cell 4 of objS (x 96), mirrored when it walks left.
            g.drawRegion(objS, 96, 0, 24, 24, enemyDir[e] < 0 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE,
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
                // The pushing box is 12 pixels wide from posX + 6 and spans y + 2 to y + 34; it
                // must touch the block's side exactly.
                if (py + 2 < blockY[p] + BLOCK && py + 34 > blockY[p]
                    && (right ? px + 12 == blockX[p] : px == blockX[p] + BLOCK)) {
                    // 6 pixels at 6 a frame is one frame of sliding, set again each frame the push
                    // holds.
                    setPlatformState(6, 6, right, p);
                }
            }
            // falls 8 pixels a frame while nothing holds it, else slides on while the way is free
            int s = blockSlide[p] > 0 ? 1 : -1;
            for (int d = 0; d < 8; d++) {
                // Falling is tried first in each of the 8 steps and clears any slide, so a block
                // that starts to fall stops sliding.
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
            // The turn is decided on the next position; ahead is the enemy's leading pixel column
            // there.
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
            // The hit is tested at the enemy's place after this frame's move or turn.
            if (player.checkHit(enemyX[e] + 12, y + 12, 8, true)) {
                sound(3);
            }
        }
    }

    // Plays an effect: 0 a pickup, 1 a coin, 2 a lock, 3 a hit
    private static void sound(int slot) {
        if (player != null) {
            player.playEffect(slot);
        }
    }

    // The first tile in the box that holds the item, scanning each row from the left or from
    // the right; -1 none
    private static int findItem(int x, int y, int w, int h, byte code, boolean fromLeft) {
        int c0 = x / TILE;
        int c1 = (x + w - 1) / TILE;
        for (int r = y / TILE; r <= (y + h - 1) / TILE; r++) {
            for (int k = c0; k <= c1; k++) {
                // fromLeft false mirrors the column order within the box.
                int c = fromLeft ? k : c0 + c1 - k;
                // Tiles off the map are skipped.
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
                // This samples a 3 x 3 grid at offsets 0, 23 and 47. Only rock stops a block, and
                // outside the map reads as rock.
                if (getTile(x + (a * 47 >> 1), y + (b * 47 >> 1), true) == 1) {
                    return false;
                }
            }
        }
        return findBlock(x, y, BLOCK, BLOCK, p) < 0;
    }

    // The level's treasure: the tally shows found / this, all of it gives a bonus
    public final int getTreasureCount() { return treasure; }

    // Takes the treasure that the box touches, at most amount a frame (2 while jumping), the
    // ones ahead first; returns how many
    public final int collectItems(int x, int y, int w, int h, int amount, boolean facingRight) {
        int n = 0;
        // Facing right scans from the right, so the treasure ahead is taken first.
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
        // down may be 0, so a box resting on the top gives 8 with no correction.
        if (down < 0 || up <= 0 || right <= 0 || left <= 0) {
            return 0;
        }
        if (Math.min(down, up) <= Math.min(right, left)) {
            // Bottom gives a negative correction (up), top a positive one.
            return down <= up ? (-down << 4) | 8 : (up << 4) | 4;
        }
        return right < left || right == left && facingRight ? (-right << 4) | 2 : (left << 4) | 1;
    }

    // The first block that overlaps the box or that the box rests on; -1 none
    public static int findPlatform(int x, int y, int w, int h) { return findBlock(x, y, w, h + 1, -1); }

    // The block resting on p's top (dir 4, the only side asked); -1 none
    public static int findLinkedPlatform(int p, int dir) {
        // This looks at the one-pixel row just above p's top, skipping p itself.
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
    public static boolean touchesAir(int x, int y, int w, int h) { return take(findItem(x, y, w, h, BUBBLES, true), 0); }

    // A hazard within r of the point
    public static boolean touchesHazard(int cx, int cy, int r) {
        // The square runs from cx - r to cx + r - 1; r 8 gives 16 x 16.
        if (findItem(cx - r, cy - r, r << 1, r << 1, HAZARD, true) < 0) {
            return false;
        }
        sound(3);
        return true;
    }

    // The special key at a closed lock (in the 24 x 24 square at x, y) with a coin in hand:
    // the coin opens the lock and with it the level's hatches
    public static boolean openLock(int x, int y) {
        // The coin is checked before the lock is taken, so a lock stays when no coin is held.
        if (coinsHeld == 0 || !take(findItem(x + 12, y + 12, 1, 1, LOCK, true), 2)) {
            return false;
        }
        coinsHeld--;
        // One lock opens every hatch of the level.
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
