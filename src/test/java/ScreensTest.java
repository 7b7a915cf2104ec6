/*
 * JUnit tests that drive the screens around the game, each by setting GameScreen's fields or
 * calling its private methods by reflection, pressing keys and running frames through Phone. Phone
 * boots one screen per JVM, so every test shares it, along with whatever an earlier test left in
 * its fields and in the record store. The screens covered are the first-start language menu,
 * loading, the sound prompt, the level intro, the pause menu and continuing a saved game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

// The screens around the game as GameScreen's loop drives them.
public class ScreensTest {

    /**
     * YES (-6) is the key the sound prompt accepts as yes; BACK answers no.
     */
    static final int UP = -1, DOWN = -2, FIRE = -5, YES = -6, BACK = -7;

    GameScreen s;

    /**
     * Reuses the screen Phone booted earlier instead of starting a new one.
     */
    @Before
    public void boot() throws Exception {
        s = Phone.boot();
    }

    /**
     * Calls the private setState without running a frame.
     */
    void state(int n) throws Exception {
        Phone.call(s, "setState", new Class[] {int.class}, new Object[] {n});
    }

    /**
     * Only presses keys; the caller decides how many frames then run.
     */
    void keys(int... k) throws Exception {
        for (int key : k) {
            Phone.press(key);
        }
    }

    /**
     * Runs the loading state for one frame only if no earlier test has loaded the assets, so the
     * slow load happens once.
     */
    void loaded() throws Exception {
        if (!(Boolean) Phone.get(s, "assetsLoaded")) {
            state(4);
            Phone.step(1);
        }
    }

    /**
     * Paints the current fields into a fresh image without calling update first.
     */
    Image paint() throws Exception {
        Image img = Image.createImage(s.getWidth(), s.getHeight());
        Phone.call(s, "paint", new Class[] {Graphics.class}, new Object[] {img.getGraphics()});
        return img;
    }

    @Test
    public void firstStartAsksTheLanguageOnceAndSavesIt() throws Exception {
        // Deletes the saved store, so initialize sees a first start; an exception when the store
        // is missing is ignored.
        try {
            RecordStore.deleteRecordStore("DWSave");
        } catch (Exception e) {
        }
        s.initialize("/logo.png");
        Phone.step(1);
        // Moving stateTime back 2001 ms ends the logo's wait, and two frames then reach the
        // language menu (state 3).
        Phone.age(s, "stateTime", 2001);
        Phone.step(2);
        assertEquals(3, Phone.state());
        // DOWN then UP returns the cursor to the first entry; FIRE picks "/en" and moves to
        // loading (state 4).
        keys(DOWN, UP, FIRE);
        Phone.step(1);
        assertEquals(4, Phone.state());
        assertEquals("/en", s.getLanguagePath());
        // A later start reads the language and, as SAVE_LANG=0 says, skips the menu
        s.initialize("/logo.png");
        Phone.step(1);
        assertEquals("/en", s.getLanguagePath());
        Phone.age(s, "stateTime", 2001);
        Phone.step(1);
        assertEquals(4, Phone.state());
    }

    @Test
    public void loadingFillsTheBar() throws Exception {
        // Clearing assetsLoaded makes state 4 load again; one frame later the sound prompt is up
        // (state 5).
        Phone.set(s, "assetsLoaded", false);
        state(4);
        Phone.step(1);
        assertEquals(5, Phone.state());
        // The bar as stepScroll moves it: a quarter, then the whole width
        Scroller bar = new Scroller();
        // The bar covers 0 to 1600 over the screen width, so the 400 returned by the first
        // stepScroll call is a quarter and fills pixels up to w/4.
        bar.setup(0, 1600, 0, s.getWidth(), true, false);
        Phone.set(s, "scroller", bar);
        // The state field is set directly to 4 so that paint draws the loading screen without
        // setState running.
        Phone.set(s, "state", 4);
        int w = s.getWidth(), y = s.getHeight() / 2;
        assertEquals(400, s.stepScroll(0, 4));
        Image img = paint();
        assertEquals(0xFF0000, Phone.pixel(img, w / 4 - 1, y));
        assertEquals(0, Phone.pixel(img, w / 4 + 1, y));
        s.stepScroll(400, 12);
        assertEquals(0xFF0000, Phone.pixel(paint(), w - 1, y));
    }

    @Test
    public void soundPromptTakesYesNoOrTimesOut() throws Exception {
        state(5);
        Phone.step(1);
        // A YES within the prompt's first 2000 ms is ignored.
        Phone.press(YES);
        assertEquals(5, Phone.state());
        Phone.age(s, "stateTime", 2001);
        Phone.press(YES);
        assertEquals(6, Phone.state());
        assertTrue(s.isSoundEnabled());
        state(5);
        Phone.age(s, "stateTime", 2001);
        Phone.press(BACK);
        assertEquals(6, Phone.state());
        assertFalse(s.isSoundEnabled());
        // If no key comes within 30000 ms, the prompt moves on with sound off, even though
        // soundEnabled was set to true.
        state(5);
        Phone.set(s, "soundEnabled", true);
        Phone.age(s, "stateTime", 30001);
        Phone.step(1);
        assertEquals(6, Phone.state());
        assertFalse(s.isSoundEnabled());
    }

    @Test
    public void fireOnTheLevelIntroStartsTheLevel() throws Exception {
        loaded();
        state(8);
        Phone.step(1);
        Phone.press(FIRE);
        // FIRE only sets pendingConfirm; the level itself starts on the next frame.
        assertTrue((Boolean) Phone.get(s, "pendingConfirm"));
        Phone.step(1);
        assertEquals(9, Phone.state());
    }

    @Test
    public void pauseMenuFromTheMenuKeyAndWhenThePhoneHidesTheGame() throws Exception {
        loaded();
        // The field is set directly, so the level is in play (state 9) without setState's work.
        Phone.set(s, "state", 9);
        Phone.step(1);
        Phone.press(BACK);
        Phone.step(2);
        assertEquals(11, Phone.state());
        keys(DOWN, FIRE, FIRE);
        Phone.step(1);
        assertTrue(s.isSoundEnabled() && s.isEffectsOnly());
        keys(DOWN, FIRE, DOWN, FIRE);
        Phone.step(1);
        assertTrue(s.isAltControl());
        keys(UP, UP, FIRE);
        Phone.step(2);
        assertEquals(9, Phone.state());
        // Hiding and showing the screen brings up the pause menu (state 11) at the next frame.
        Phone.call(s, "hideNotify", new Class[0], new Object[0]);
        Phone.call(s, "showNotify", new Class[0], new Object[0]);
        Phone.step(1);
        assertEquals(11, Phone.state());
        keys(UP, FIRE);
        Phone.step(1);
        assertEquals(6, Phone.state());
    }

    @Test
    public void minimisingAndRestoringThePhoneLeavesTheLevelInThePauseMenu() throws Exception {
        loaded();
        Phone.set(s, "state", 9);
        Phone.step(1);
        // Pausing and restarting the MIDlet also lands in the pause menu, and resuming from it
        // clears both the screen's and the MIDlet's paused flags.
        Phone.call(Phone.midlet, "pauseApp", new Class[0], new Object[0]);
        Phone.call(Phone.midlet, "startApp", new Class[0], new Object[0]);
        Phone.step(1);
        assertEquals(11, Phone.state());
        keys(DOWN, UP, FIRE);
        Phone.step(2);
        assertEquals(9, Phone.state());
        assertFalse(s.isPaused() || (Boolean) Phone.get(Phone.midlet, "paused"));
    }

    @Test
    public void continueAfterARestartResumesTheSavedGame() throws Exception {
        Phone.set(s, "stage", 3);
        Phone.set(s, "difficulty", 2);
        Phone.set(s, "altControl", true);
        Phone.set(s, "languagePath", "/en");
        Phone.set(s, "continued", true);
        // Writes the fields set above to the record store; initialize then leaves the difficulty
        // at 0 until a frame runs and reads 2, the control mode and the language back.
        Phone.call(s, "saveProgress", new Class[] {boolean.class, boolean.class}, new Object[] {false, false});
        s.initialize("/logo.png");
        assertEquals(0, s.getDifficulty());
        Phone.step(1);
        assertEquals(2, s.getDifficulty());
        assertTrue(s.isAltControl());
        assertEquals("/en", s.getLanguagePath());
        state(6);
        Phone.step(1);
        // FIRE on the main menu's first entry goes to the intro (state 8) with stage 3 kept, not
        // reset to 0.
        keys(FIRE);
        Phone.step(1);
        assertEquals(8, Phone.state());
        assertEquals(3, Phone.get(s, "stage"));
    }
}
