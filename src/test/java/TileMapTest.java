import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

// The level: the tile queries Player reads, the ten levels (a start and a reachable
// exit), and a level played by keys from its start to its exit.
public class TileMapTest {

    // A floor (row 12) with a ledge one tile high (row 11), a ladder (column 12) up to an
    // upper floor (row 6), a pool (surface row 5) with its bank, and the exit; rock around
    static final String[] LEVEL = {
        "##############################",
        "#                            #",
        "#                            #",
        "#                            #",
        "#                          E #",
        "#                --------    #",
        "############H####~~~~~~~~#####",
        "#           H   #~~~~~~~~#####",
        "#           H   #~~~~~~~~#####",
        "#           H   ##########",
        "#  S        H   #####",
        "#       #########",
    };

    static final int C = TileMap.COLS, R = TileMap.ROWS;

    static void load(String[] level) {
        String[] rows = new String[R];
        for (int r = 0; r < R; r++) {
            StringBuffer row = new StringBuffer(r < level.length ? level[r] : "");
            while (row.length() < C) {
                row.append('#');
            }
            rows[r] = row.toString();
        }
        assertTrue(TileMap.parse(rows));
    }

    // A box test's side flags and correction
    static int hit(int correction, int side) {
        // Correction in the high bits and side in the low four; the shift keeps the sign, so
        // hit(-6, 2) is -96 | 2 = -94.
        return (correction << 4) | side;
    }

    @Test
    public void tileQueriesGiveTheFlagsAndCorrectionsPlayerReads() throws Exception {
        Phone.boot();
        load(LEVEL);
        // Tiles are 24 px: (72, 288) is column 3, row 12, the floor; a point left of the map reads
        // as rock.
        assertEquals(1, TileMap.getTile(72, 288, true));
        assertEquals(2, TileMap.getTile(290, 170, true));
        assertEquals(-1, TileMap.getTile(432, 170, true));
        assertEquals(-2, TileMap.getTile(432, 125, true));
        assertEquals(1, TileMap.getTile(-1, 100, true));
        // (650, 100) is column 27, row 4, where the E stands.
        assertEquals(20, TileMap.getSpecialTile(650, 100, true));
        assertEquals(72, TileMap.startX);
        // Across: the ledge ahead on the right, the wall on the left, nothing
        assertEquals(hit(-6, 2), TileMap.collideSide(186, 254, 12, 32, (byte) 1, true));
        // The left wall ends at x 24, 4 px right of the box.
        assertEquals(hit(4, 1), TileMap.collideSide(20, 254, 12, 32, (byte) 1, true));
        assertEquals(0, TileMap.collideSide(100, 254, 12, 32, (byte) 1, true));
        // Up and down: feet on the floor, sunk into it, level with the ledge's foot (up onto
        // it), inside a wall (no floor), under the roof
        assertEquals(hit(0, 8), TileMap.collideSide(100, 252, 12, 36, (byte) 2, false));
        assertEquals(hit(-5, 8), TileMap.collideSide(100, 257, 12, 36, (byte) 2, false));
        // Column 9 holds the ledge, whose top at 264 is 24 above the feet.
        assertEquals(hit(-24, 8), TileMap.collideSide(216, 252, 12, 36, (byte) 2, false));
        assertEquals(0, TileMap.collideSide(388, 150, 12, 36, (byte) 2, false));
        assertEquals(hit(4, 4), TileMap.collideSide(100, 20, 12, 36, (byte) 1, false));
        // The ladder's top: a floor for kind 2 from above only, never for kind 1
        assertEquals(hit(0, 8), TileMap.collideSide(292, 108, 12, 36, (byte) 2, false));
        assertEquals(0, TileMap.collideSide(292, 108, 12, 36, (byte) 1, false));
        assertEquals(0, TileMap.collideSide(292, 128, 12, 36, (byte) 2, false));
        // One column: the right one is over the ledge, the left one is not
        assertEquals(hit(0, 8), TileMap.collideMask(186, 228, 12, 36, 8, true, (byte) 2));
        assertEquals(0, TileMap.collideMask(186, 228, 12, 36, 8, false, (byte) 2));
        assertEquals(hit(4, 4), TileMap.collideMask(100, 20, 12, 36, 4, false, (byte) 1));
        // Exactly the kind: the ladder, on the box's right or left
        assertEquals(hit(-14, 2), TileMap.collide(290, 160, 12, 30, (byte) 2));
        assertEquals(hit(10, 1), TileMap.collide(302, 160, 12, 30, (byte) 2));
        assertEquals(0, TileMap.collide(290, 160, 12, 30, (byte) 3));
        // The ledge two tiles ahead, none behind or one tile ahead
        assertEquals(192, TileMap.findWall(150, 254, 32, 2, true, true, (byte) 1));
        assertEquals(-1, TileMap.findWall(150, 254, 32, 2, false, true, (byte) 1));
        assertEquals(-1, TileMap.findWall(150, 254, 32, 1, true, true, (byte) 1));
        // The ladder's column (the middle one first, then the other) and its top
        assertEquals(288, TileMap.findEdge(280, 180, 24, 36, true, (byte) 2));
        assertEquals(288, TileMap.findEdge(270, 180, 24, 36, true, (byte) 2));
        assertEquals(-1, TileMap.findEdge(200, 180, 24, 36, true, (byte) 2));
        // The ladder's top is row 6, at y 144.
        assertEquals(144, TileMap.findEdge(288, 120, 24, 36, false, (byte) 2));
        // The head in the surface row breathes, below it not
        assertFalse(TileMap.isSubmerged(432, 120, 36, 129));
        assertTrue(TileMap.isSubmerged(432, 150, 36, 159));
        // Swimming up stops a pixel under the surface row's top; across, against the rock;
        // a speed that stops is 0, the others lose their step; out of the water: false
        int[] pos = {432, 150, 0, 0};
        int[] speed = {0, 40, 0, 0};
        assertTrue(TileMap.move(pos, 24, 36, 159, -1, speed, true, true));
        // The surface row starts at 120, so the swim stops one pixel below it at 121.
        assertEquals(121, pos[1]);
        assertEquals(0, speed[1]);
        pos = new int[] {540, 150, 0, 0};
        speed = new int[] {30, 6, 1, 2};
        assertTrue(TileMap.move(pos, 36, 24, 159, -1, speed, true, false));
        // The rock at column 25 starts at 600, so a 36 px box stops at 564.
        assertEquals(564, pos[0]);
        assertEquals(156, pos[1]);
        assertEquals(0, speed[0]);
        // Speed 6 loses its step of 2, leaving 4.
        assertEquals(4, speed[1]);
        pos = new int[] {100, 200, 0, 0};
        assertFalse(TileMap.move(pos, 24, 36, 209, -1, new int[4], true, false));
    }

    @Test
    public void loadingStepsTheBarAndFailsOnMissingArt() throws Exception {
        GameScreen screen = Phone.boot();
        Scroller bar = new Scroller();
        bar.setup(0, 1600, 0, 100, true, false);
        Phone.set(screen, "scroller", bar);
        TileMap map = new TileMap();
        assertTrue(map.loadImages("/tileset_mid.png", "/tileset_front.png", "/obj_s.png", "/obj_l.png", "/light.png",
                                  "/waterfill.png", "/river.png", "/bubble.png", "/hazard.png", screen, 400));
        // The bar ends at 1000 for this setup and a load given 400.
        assertEquals(1000, ((Integer) Phone.get(bar, "value")).intValue());
        assertFalse(map.loadImages("/none.png", "/tileset_front.png", "/obj_s.png", "/obj_l.png", "/light.png",
                                   "/waterfill.png", "/river.png", "/bubble.png", "/hazard.png", screen, 0));
        // The ten levels are lv0 to lv9; one past them does not parse.
        assertFalse(TileMap.parse(TileMap.readRows("/lv10")));
    }

    @Test
    public void everyLevelHasAStartAndAReachableExit() throws Exception {
        Phone.boot();
        for (int stage = 0; stage < 10; stage++) {
            String[] rows = TileMap.readRows("/lv" + stage);
            assertNotNull(rows);
            int starts = 0;
            int exits = 0;
            for (int r = 0; r < R; r++) {
                // Every row must be exactly C wide, or parse and the tile queries would read the
                // wrong place.
                assertEquals("lv" + stage + " row " + r, C, rows[r].length());
                for (int c = 0; c < C; c++) {
                    starts += rows[r].charAt(c) == 'S' ? 1 : 0;
                    exits += rows[r].charAt(c) == 'E' ? 1 : 0;
                }
            }
            assertEquals(1, starts);
            assertEquals(1, exits);
            assertTrue(TileMap.parse(rows));
            assertTrue("lv" + stage, reachable());
        }
    }

    static int t(int c, int r) {
        return TileMap.getTile(c, r, false);
    }

    // Room for the diver's body: air, cave or ladder
    static boolean free(int c, int r) {
        int t = t(c, r);
        // Tile codes: 0 air, -3 cave, 2 ladder, 1 rock; -1 water, -2 its surface, 3 a ladder under
        // water.
        return t == 0 || t == -3 || t == 2;
    }

    static boolean water(int c, int r) {
        int t = t(c, r);
        return t == -1 || t == -2 || t == 3;
    }

    static boolean ladder(int c, int r) {
        return t(c, r) == 2 || t(c, r) == 3;
    }

    // The diver stands with his feet in row r: rock or a ladder's top under them
    static boolean stand(int c, int r) {
        // A ladder's top counts as a floor only when the feet are not on the ladder itself.
        return free(c, r) && free(c, r - 1) && (t(c, r + 1) == 1 || t(c, r + 1) == 2 && !ladder(c, r));
    }

    // Nodes: standing places (k 0) and water tiles (k 1); -1 none
    static int node(int k, int c, int r) {
        return (k * R + r) * C + c;
    }

    // Falling from row r: onto a floor at most five rows down, or into the water
    static int fall(int c, int r) {
        for (int k = 0; r + k < R; k++) {
            if (water(c, r + k)) {
                return node(1, c, r + k);
            }
            if (!free(c, r + k)) {
                return -1;
            }
            if (stand(c, r + k)) {
                // A drop of more than five rows is not counted as a way on.
                return k <= 5 ? node(0, c, r + k) : -1;
            }
        }
        return -1;
    }

    // Up a ladder from row r to its top (no hatch on the way or above it), standing on it
    static int climb(int c, int r) {
        int top = r;
        while (ladder(c, top - 1)) {
            top--;
        }
        for (int i = top - 1; i <= r; i++) {
            // Item tile 91 shuts the ladder; it is checked in the row above the top as well.
            if (TileMap.getItemTile(c, i, false) == 91) {
                return -1;
            }
        }
        return t(c, top) == 2 && stand(c, top - 1) ? node(0, c, top - 1) : -1;
    }

    // Down a ladder from its top at row r: onto rock, into water or falling
    static int descend(int c, int r) {
        while (ladder(c, r)) {
            r++;
        }
        return t(c, r) == 1 ? node(0, c, r - 1) : water(c, r) ? node(1, c, r) : fall(c, r - 1);
    }

    // From the start: walking and falling, a jump onto a ledge one tile high (with the
    // room the jump needs), ladders, swimming and climbing out onto a bank
    static boolean reachable() {
        boolean[] seen = new boolean[2 * C * R];
        int[] todo = new int[2 * C * R];
        int n = 0;
        // startY is one tile above the feet, so the standing node is one row lower.
        todo[n++] = node(0, TileMap.startX / 24, TileMap.startY / 24 + 1);
        while (n > 0) {
            int v = todo[--n];
            int c = v % C;
            int r = v / C % R;
            // At most 7 ways on from a node: 6 from the two sides plus a climb.
            int[] out = new int[8];
            int m = 0;
            if (v < C * R) {
                // Targets from descend and the bank are made without the room check, so it is done
                // here.
                if (!stand(c, r)) {
                    continue;
                }
                // The exit counts in the body's upper row, one above the feet.
                if (TileMap.getSpecialTile(c, r - 1, false) == 20) {
                    return true;
                }
                for (int d = -1; d <= 1; d += 2) {
                    if (free(c + d, r - 1) && (free(c + d, r) || water(c + d, r))) {
                        out[m++] = fall(c + d, r);
                    }
                    // A ledge is one rock tile above the floor beside the feet, with two free rows
                    // overhead.
                    boolean jump = t(c + d, r) == 1 && t(c + d, r + 1) == 1 && free(c, r - 2) && free(c, r - 3);
                    for (int i = 1; i <= 3; i++) {
                        // Each of the three landing tiles must be standable, with a free row at
                        // head height.
                        jump &= stand(c + d * i, r - 1) && free(c + d * i, r - 3);
                    }
                    if (jump) {
                        out[m++] = node(0, c + d, r - 1);
                    }
                }
                if (ladder(c, r) || ladder(c, r - 1)) {
                    out[m++] = climb(c, ladder(c, r) ? r : r - 1);
                }
                // A ladder below the feet leads down unless the tile has a hatch.
                if (t(c, r + 1) == 2 && TileMap.getItemTile(c, r, false) != 91) {
                    out[m++] = descend(c, r + 1);
                }
            } else {
                for (int d = -1; d <= 1; d += 2) {
                    out[m++] = water(c + d, r) ? node(1, c + d, r) : -1;
                    out[m++] = water(c, r + d) ? node(1, c, r + d) : -1;
                    // Only from the surface row, onto a bank whose rock lies under it.
                    if (t(c, r) == -2 && free(c + d, r) && free(c + d, r - 1) && t(c + d, r + 1) == 1) {
                        out[m++] = node(0, c + d, r);
                    }
                }
                if (t(c, r) == 3) {
                    out[m++] = climb(c, r);
                }
            }
            for (int i = 0; i < m; i++) {
                // Each node is pushed once at most, so the stack of 2*C*R holds every push.
                if (out[i] >= 0 && !seen[out[i]]) {
                    seen[out[i]] = true;
                    todo[n++] = out[i];
                }
            }
        }
        return false;
    }

    static GameScreen screen;

    static Player diver;

    // Frames of the loop; Player's timed waits have passed at each
    static Image frames(int n) throws Exception {
        Image img = null;
        for (int i = 0; i < n; i++) {
            // Aging both timers makes every timed wait in Player over at each frame.
            Phone.age(diver, "timer", 1000);
            Phone.age(diver, "nextTick", 1000);
            img = Phone.step(1);
        }
        return img;
    }

    // Holds a key for n frames
    static Image hold(int key, int n) throws Exception {
        Phone.press(key);
        frames(n);
        Phone.release(key);
        // One more frame after the release lets the loop see the key come up.
        return frames(1);
    }

    @Test
    public void aLevelIsPlayedByKeysFromItsStartToItsExit() throws Exception {
        screen = Phone.boot();
        assertEquals(Boolean.TRUE, Phone.call(screen, "loadAssets", new Class[0], null));
        diver = (Player) Phone.get(screen, "player");
        load(LEVEL);
        diver.spawnAt(TileMap.startX, TileMap.startY);
        screen.setState(9);
        Image img = frames(2);
        // Standing on the floor; the rock drawn where the camera puts it
        assertEquals(0, diver.getState());
        // Feet at 288, the top of floor row 12.
        assertEquals(288, diver.getPosY() + 36);
        int camX = ((Integer) Phone.get(screen, "cameraX")).intValue();
        int camY = ((Integer) Phone.get(screen, "cameraY")).intValue();
        // (100, 300) is in row 12, the rock, shown at its place less the camera.
        assertEquals(0x806040, Phone.pixel(img, 100 - camX, 300 - camY));
        // Run to the ledge, jump onto it
        hold(-4, 14);
        assertTrue(diver.getPosX() + 18 <= 192);
        hold(-1, 8);
        // Feet at 264, the ledge's top.
        assertEquals(264, diver.getPosY() + 36);
        // Up the ladder onto the upper floor
        hold(-4, 6);
        hold(-1, 40);
        assertEquals(0, diver.getState());
        // Feet at 144, the top of row 6, the upper floor.
        assertEquals(144, diver.getPosY() + 36);
        // Off its edge into the water: under water, drawn behind the diver
        img = hold(-4, 30);
        assertTrue(TileMap.isSubmerged(diver.getPosX(), diver.getPosY(), 24, diver.getPosY() + 9));
        camX = ((Integer) Phone.get(screen, "cameraX")).intValue();
        camY = ((Integer) Phone.get(screen, "cameraY")).intValue();
        // (520, 200) is water in row 8.
        assertEquals(0x2060C0, Phone.pixel(img, 520 - camX, 200 - camY));
        // Up to the surface, across to the bank, out onto it
        hold(-1, 20);
        assertFalse(TileMap.isSubmerged(diver.getPosX(), diver.getPosY(), 24, diver.getPosY() + 9));
        hold(-4, 45);
        hold(-1, 8);
        assertEquals(0, diver.getState());
        // The bank's top is row 6 again, at 144.
        assertEquals(144, diver.getPosY() + 36);
        // On to the exit: the level ends with the tally
        Phone.press(-4);
        // Twenty frames at most to reach the exit.
        for (int i = 0; i < 20 && !((Boolean) Phone.get(diver, "atExit")).booleanValue(); i++) {
            frames(1);
        }
        // The tally waits on the timer; aging it lets one update reach state 14.
        Phone.age(diver, "timer", 1000);
        screen.update();
        assertEquals(14, Phone.state());
    }
}
