import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The level's objects as the game loop drives the diver among them: blocks, treasure,
// coins and locks, air bubbles, hazards and enemies.
public class ObjectsTest {

    /**
     * Shared across tests, with the assets loaded and the player taken only on the first call.
     * spawnAt places the diver anew each time.
     */
    static GameScreen s;

    static Player diver;

    // A small level from its top rows (the rest empty), the diver at 'S', the game in play
    static Player play(String[] lines) throws Exception {
        s = Phone.boot();
        if (diver == null) {
            assertEquals(Boolean.TRUE, Phone.call(s, "loadAssets", new Class[0], new Object[0]));
            diver = (Player) Phone.get(s, "player");
        }
        // The level always has 47 rows, and rows not given are empty.
        String[] rows = new String[47];
        for (int r = 0; r < 47; r++) {
            rows[r] = r < lines.length ? lines[r] : "";
        }
        assertTrue(TileMap.parse(rows));
        diver.spawnAt(TileMap.startX, TileMap.startY);
        s.setState(9);
        return diver;
    }

    // Frames of the loop, each letting 100 ms pass for the diver's timed steps
    static void frames(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            // Ageing the diver's timer by 100 ms makes each frame a timed step, whatever the real
            // time.
            Phone.age(diver, "timer", 100);
            Phone.step(1);
        }
    }

    static void key(int k, int n) throws Exception {
        Phone.press(k);
        frames(n);
        // The extra frame lets the release take effect before the test checks.
        Phone.release(k);
        frames(1);
    }

    static int air() throws Exception {
        return ((Integer) Phone.get(Phone.get(diver, "airMeter"), "position")).intValue();
    }

    @Test
    public void blocksFallAndStackAndTheDiverStandsOnThem() throws Exception {
        // Positions are in pixels, 24 to a tile. The floor row 8 is at y 192 and a block is 48
        // high, so the lower block rests at 144 and the upper at 96.
        play(new String[] {"#", "#  S", "#", "#  B", "#", "#", "#  B", "#", "##########"});
        frames(20);
        // the upper block fell onto the lower one, which rests on the floor
        assertEquals(96, TileMap.getPlatformY(0));
        assertEquals(144, TileMap.getPlatformY(1));
        assertEquals(0, TileMap.findLinkedPlatform(1, 4));
        assertEquals(-1, TileMap.findLinkedPlatform(0, 4));
        // The lower block carries the upper one, so it is locked.
        assertTrue(TileMap.isPlatformLocked(1));
        assertEquals(0, diver.getState());
        // He stands on the top block: 96 less his 36-pixel height.
        assertEquals(96 - 36, diver.getPosY());
    }

    @Test
    public void theRunningDiverPushesABlockIntoAPitAndRunsOverIt() throws Exception {
        // Blocks are numbered in reading order: 0 at column 14 of row 0, 1 at column 5 of row 2, 2
        // under block 0.
        play(new String[] {"#             B", "#", "# S  B        B", "#", "##########  ######", "##########  ######", "##################"});
        // -4 holds right until the release below.
        Phone.press(-4);
        frames(70);
        assertEquals(240, TileMap.getPlatformX(1));
        // The pit, columns 10 and 11 and rows 4 and 5, is 48 deep. The block sinks to its floor at
        // 144, so its top is flush with the ground at 96.
        assertEquals(96, TileMap.getPlatformY(1));
        // a block with another on top does not move
        assertTrue(TileMap.isPlatformLocked(2));
        assertEquals(336, TileMap.getPlatformX(2));
        assertEquals(1, diver.getState());
        assertEquals(336 - 18, diver.getPosX());
        assertEquals(60, diver.getPosY());
        Phone.release(-4);
    }

    @Test
    public void theDiverClimbsOntoABlockFromTheWater() throws Exception {
        // '-' is the water's surface and '~' the water. By three frames the diver has fallen in
        // (state 6).
        play(new String[] {"#", "#", "#", "#-S---------", "#~~~~~~B~~~#", "#~~~~~~~~~~#", "############"});
        frames(3);
        assertEquals(6, diver.getState());
        key(-4, 25);
        key(-1, 1);
        assertEquals(4, diver.getState());
        frames(10);
        assertEquals(0, diver.getState());
        assertEquals(TileMap.getPlatformX(0), diver.getPosX());
        assertEquals(96 - 36, diver.getPosY());
    }

    @Test
    public void treasureCountsOnceTowardsTheLevelsTotal() throws Exception {
        // Three '$' in a row. Walking right and back must still count three.
        play(new String[] {"#", "#", "# S $$ $      #", "#", "###############"});
        assertEquals(3, ((TileMap) Phone.get(s, "tileMap")).getTreasureCount());
        key(-4, 30);
        assertEquals(3, diver.getScore());
        key(-3, 30);
        assertEquals(3, diver.getScore());
        // all found: the tally's bonus
        Phone.set(s, "difficulty", new Integer(0));
        s.setState(14);
        // With difficulty 0: 500 for each treasure, plus 50000 for finding them all.
        assertEquals(3 * 500 + 50000, ((Integer) Phone.get(s, "score")).intValue());
        // the next level counts its own
        play(new String[] {"#", "#", "# S $", "#", "######"});
        assertEquals(1, ((TileMap) Phone.get(s, "tileMap")).getTreasureCount());
        // The block count is static and starts again at 0 with a new level.
        assertEquals(0, TileMap.blocks);
    }

    @Test
    public void aCoinIsTakenOnceAndALockNeedsOneToOpenTheHatch() throws Exception {
        // The lock 'L' is at (96, 72), the coin 'c' at (144, 72), the hatch 'H' at x 48.
        play(new String[] {"#", "#", "# S    #", "# = L c#", "##H#####", "# H", "# H", "#####"});
        // down on the closed hatch: he stays on the floor
        key(-2, 3);
        assertEquals(0, diver.getState());
        assertEquals(60, diver.getPosY());
        Phone.set(diver, "posX", new Integer(96));
        // no coin in hand: the special key does nothing at the lock
        key(48, 1);
        assertEquals(0, diver.getState());
        // Tile 12 is the closed lock, and it stays while he has no coin.
        assertEquals(12, TileMap.getItemTile(96, 72, true));
        Phone.set(diver, "posX", new Integer(144));
        frames(5);
        assertEquals(1, ((Integer) Phone.get(diver, "coins")).intValue());
        assertEquals(0, TileMap.getItemTile(144, 72, true));
        Phone.set(diver, "posX", new Integer(96));
        key(48, 1);
        assertEquals(0, ((Integer) Phone.get(diver, "coins")).intValue());
        assertEquals(0, TileMap.getItemTile(96, 72, true));
        // the lock opened the hatch: down takes him onto the ladder
        Phone.set(diver, "posX", new Integer(48));
        frames(1);
        Phone.press(-2);
        frames(3);
        assertEquals(9, diver.getState());
        assertTrue(diver.getPosY() > 60);
        Phone.release(-2);
    }

    @Test
    public void bubblesGiveAStepOfAirOnce() throws Exception {
        // The bubble 'o' is in column 4, row 4, at (96, 96).
        play(new String[] {"#", "#", "#", "#-S-------", "#~~~o~~~~#", "#~~~~~~~~#", "##########"});
        frames(2);
        assertEquals(6, diver.getState());
        // Air is set one step below what the assertion expects, so the bubble adds exactly one
        // step.
        Phone.set(Phone.get(diver, "airMeter"), "position", new Integer(3));
        Phone.set(diver, "posX", new Integer(90));
        frames(3);
        assertEquals(4, air());
        assertEquals(0, TileMap.getItemTile(96, 96, true));
    }

    @Test
    public void aHazardTakesTwoStepsAndTheDiverBlinks() throws Exception {
        play(new String[] {"#", "#", "# S", "# x", "#####"});
        frames(1);
        assertEquals(4, air());
        boolean seen = ((Boolean) Phone.get(diver, "visible")).booleanValue();
        frames(1);
        // While blinking, his visibility toggles each frame and the hazard takes no more air.
        assertEquals(!seen, ((Boolean) Phone.get(diver, "visible")).booleanValue());
        assertEquals(4, air());
        // after the blink it hurts again
        Phone.age(diver, "blinkStart", 3100);
        frames(2);
        assertEquals(2, air());
    }

    @Test
    public void anEnemyPatrolsAndItsHitEndsTheGame() throws Exception {
        play(new String[] {"#", "#", "# S      ", "#        e   #", "##############"});
        frames(20);
        // The enemy first walks right.
        assertEquals(1, TileMap.enemyDir[0]);
        // At most 200 frames, so a missed hit fails the test instead of hanging it.
        for (int i = 0; i < 200 && diver.getState() != 18; i++) {
            frames(1);
        }
        // it turned at the wall and came back
        assertEquals(-1, TileMap.enemyDir[0]);
        assertEquals(18, diver.getState());
        assertEquals(0, air());
        // Ageing the timer ends the game-over wait, state 13. Ageing stateTime leads on to state
        // 6.
        Phone.age(diver, "timer", 3100);
        Phone.step(1);
        assertEquals(13, Phone.state());
        Phone.age(s, "stateTime", 5000);
        Phone.step(1);
        assertEquals(6, Phone.state());
    }
}
