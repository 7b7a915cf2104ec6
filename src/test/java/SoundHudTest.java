import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

// The diver, the HUD and the sounds in a level: drawn, and the music and the
// clock stopping at the pause menu and going on after it.
public class SoundHudTest {

    static final Class[] NONE = new Class[0];

    @Test
    public void aLevelDrawsTheDiverAndHudAndPausesMusicAndClock() throws Exception {
        GameScreen screen = Phone.boot();
        Phone.set(screen, "soundEnabled", Boolean.TRUE);
        assertEquals(Boolean.TRUE, Phone.call(screen, "loadAssets", NONE, null));
        Player diver = (Player) Phone.get(screen, "player");
        ScoreBoard hud = (ScoreBoard) Phone.get(screen, "scoreBoard");
        SpriteGroup music = (SpriteGroup) Phone.get(screen, "music");
        diver.spawnAt(100, 100);
        // The level goes on (as after a pause) with 10 s on the clock
        Phone.set(screen, "levelStart", new Long(System.currentTimeMillis()));
        // The clock starts 10 s back, as if 10 s of the level had passed before the pause.
        hud.start(System.currentTimeMillis() - 10000);
        Phone.call(screen, "resumeLevel", NONE, null);
        assertEquals("started", music.getSlotState(0));
        Image img = Image.createImage(screen.getWidth(), screen.getHeight());
        diver.draw(img.getGraphics());
        hud.draw(img.getGraphics(), screen.getHeight());
        // The diver is drawn at its camera position, so one pixel inside that corner shows the
        // diver's colour.
        assertEquals(0xE0A040, Phone.pixel(img, diver.getCameraX() + 1, diver.getCameraY() + 1));
        assertEquals(0xFFFFFF, Phone.pixel(img, ((Integer) Phone.get(hud, "left")).intValue() + 3, ((Integer) Phone.get(hud, "top")).intValue() + 3));
        // The air meter under water
        ((JClosure) Phone.get(diver, "airMeter")).setActive(true);
        diver.drawAirMeter(img.getGraphics());
        assertEquals(0x40C0FF, Phone.pixel(img, diver.getCameraX() + 1, diver.getCameraY() - 27));
        // The pause menu stops the music; the pause lasts 5 s
        screen.setState(10);
        screen.update();
        assertEquals("stopped", music.getSlotState(0));
        // Moving levelStart back 5000 ms stands for a 5 s pause without the test waiting.
        Phone.age(screen, "levelStart", 5000);
        screen.setState(12);
        screen.update();
        assertEquals("started", music.getSlotState(0));
        // The 500 ms tolerance covers the time the test itself takes between the calls.
        assertEquals(5000, hud.getTime(), 500);
        // A treasure and a coin taken, then the next level started from its intro: the board
        // shows the counts a new board does
        ScoreBoard fresh = new ScoreBoard();
        fresh.layout(screen.getWidth());
        fresh.loadImages("/clock.png", "/clockicon.png", ((Integer) Phone.get(hud, "top")).intValue(), ((Integer) Phone.get(hud, "left")).intValue());
        fresh.start(0);
        // The start stands beside the treasure with a coin below, so holding key -4 for 30 frames
        // takes both.
        ObjectsTest.play(new String[] {"#", "#", "# S$   #", "#   c", "########"});
        ObjectsTest.key(-4, 30);
        assertEquals(1, diver.getScore());
        assertEquals(1, ((Integer) Phone.get(diver, "coins")).intValue());
        // State 8 is the next level's intro; one press of -5 and one frame lead into the level
        // (state 9).
        screen.setState(8);
        Phone.press(-5);
        Phone.step(1);
        assertEquals(9, Phone.state());
        // Compared pixel by pixel: after the intro the old board must draw exactly as a new one
        // does.
        assertArrayEquals(board(fresh), board(hud));
    }

    // The pixels of a board drawn on a black screen
    static int[] board(ScoreBoard hud) {
        // A black ground, so every pixel the board draws shows in the array.
        Image img = Image.createImage(Phone.screen.getWidth(), Phone.screen.getHeight());
        Graphics g = img.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        hud.draw(g, img.getHeight());
        int[] px = new int[img.getWidth() * img.getHeight()];
        img.getRGB(px, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
        return px;
    }

    @Test
    public void slotsPlayWhatThePhoneCanWithTheSoundOn() throws Exception {
        GameScreen screen = Phone.boot();
        SpriteGroup sg = new SpriteGroup();
        sg.create(screen, 3);
        // A resource that does not exist makes load fail.
        assertFalse(sg.load(0, "/none", "audio/midi", 1));
        assertTrue(sg.load(0, "/pl0", "audio/amr", 2));
        assertTrue(sg.load(1, "/g0", "audio/midi", 1));
        assertTrue(sg.load(2, "/g0", "audio/midi", 2));
        // Sound off: nothing plays
        assertFalse(sg.play(1, 1, false));
        Phone.set(screen, "soundEnabled", Boolean.TRUE);
        // Slot 0 loads but does not play on this phone, and it is left with no state.
        assertFalse(sg.play(0, 0, false));
        assertNull(sg.getSlotState(0));
        assertTrue(sg.play(1, 1, false));
        assertTrue(sg.play(2, 1, false));
        assertEquals("started", sg.getSlotState(1));
        // Both end (the phone closes a player at its end): a polled track starts over
        javax.microedition.media.Player[] p = (javax.microedition.media.Player[]) Phone.get(sg, "players");
        p[1].close();
        p[2].close();
        // Slot 1 was loaded with last argument 1 and starts over when polled after closing; slot
        // 2, loaded with 2, stays closed.
        sg.poll(1);
        sg.poll(2);
        assertEquals("started", sg.getSlotState(1));
        assertEquals("closed", sg.getSlotState(2));
        // After a stop a poll does not start the track again.
        sg.stop(1, false);
        sg.poll(1);
        assertEquals("stopped", sg.getSlotState(1));
    }

    @Test
    public void theClockShowsMinutesAndSecondsAndNeedsItsImages() throws Exception {
        Phone.boot();
        ScoreBoard hud = new ScoreBoard();
        // One missing image is enough to make loadImages fail.
        assertFalse(hud.loadImages("/clock.png", "/none.png", 0, 0));
        // 65500 ms is 65.5 s: 1 minute and 5 s, with the half second dropped.
        hud.start(System.currentTimeMillis() - 65500);
        hud.update();
        assertEquals("1:05", Phone.get(hud, "timeText"));
    }
}
