/*
 * Two JUnit tests of the menus. The first boots the emulated phone through Phone and forces
 * GameScreen into state 6. It then presses keys and runs frames, checking the settings GameScreen
 * reports, the int saved in the "DWSave" record store and the states reached, down to the MIDlet
 * leaving. The second drives a Playfield object directly with handleKey and reads getSelection,
 * without GameScreen's loop.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

// The main menu as GameScreen drives it, then the menus' rules.
public class MenuTest {

    /**
     * Key codes passed both to Playfield.handleKey and to GameScreen's keyPressed.
     */
    static final int UP = -1, DOWN = -2, FIRE = -5, BACK = -7;

    /**
     * Used only by the second test, which reopens it with different flags for each menu.
     */
    Playfield m = new Playfield();

    /**
     * Feeds the keys to the menu in order and then reads the selection; with no keys it only reads
     * it, which shows that a returned id is not reported again.
     */
    int pick(int... keys) {
        for (int k : keys) {
            m.handleKey(k);
        }
        return m.getSelection();
    }

    /**
     * Presses all the keys before a single update-and-paint frame runs.
     */
    void keys(int... keys) throws Exception {
        for (int k : keys) {
            Phone.press(k);
        }
        Phone.step(1);
    }

    @Test
    public void mainMenuSetsTheOptionsSavesThemAndExits() throws Exception {
        GameScreen s = Phone.boot();
        Phone.set(s, "continued", false);
        Phone.set(s, "stage", 4);
        // setState is private, so it is reached by reflection; one frame later the screen shows
        // the main menu as state 7.
        Phone.call(s, "setState", new Class[] {int.class}, new Object[] {6});
        Phone.step(1);
        assertEquals(7, Phone.state());
        keys(DOWN, FIRE, FIRE, DOWN, FIRE);
        assertTrue(s.isSoundEnabled() && !s.isEffectsOnly());
        keys(DOWN, FIRE, UP, FIRE);
        assertEquals(2, s.getDifficulty());
        keys(DOWN, FIRE, DOWN, FIRE);
        assertTrue(s.isAltControl());
        keys(DOWN, FIRE, FIRE);
        assertEquals("/en", s.getLanguagePath());
        // BACK leaves the options and saves them: record 1 then begins with the difficulty 2
        // chosen above.
        keys(BACK);
        RecordStore rs = RecordStore.openRecordStore("DWSave", false);
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
        rs.closeRecordStore();
        assertEquals(2, saved.readInt());
        // With continued false, this choice resets the stage (set to 4 above) to 0 and moves to
        // state 8.
        keys(UP, FIRE);
        assertEquals(8, Phone.state());
        assertEquals(0, Phone.get(s, "stage"));
        Phone.call(s, "setState", new Class[] {int.class}, new Object[] {6});
        Phone.step(1);
        // The same two keys now lead to state 16, and 2001 ms after it one frame ends the MIDlet.
        keys(UP, FIRE);
        assertEquals(16, Phone.state());
        Phone.age(s, "stateTime", 2001);
        Phone.step(1);
        assertNotSame(Phone.midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void menusOfferOnlyTheirIdsWrapAndReturnEachOnce() throws Exception {
        Phone.boot();
        m.setStyle(new FontSet(), 0xDD333366, 0xFF666699, 14);
        // Main menu without Continue and Language
        m.open(null, 0, 0, 176, 220, false, false, false, false);
        // FIRE on the first entry returns id 0, and each later pick returns only the id chosen by
        // its own keys.
        assertEquals(0, pick(FIRE));
        assertEquals(-1, pick());
        assertEquals(-1, pick(BACK));
        assertEquals(10, pick(UP, FIRE));
        assertEquals(0, pick(DOWN, FIRE));
        assertEquals(18, pick(DOWN, FIRE, DOWN, DOWN, DOWN, FIRE));
        // A setting goes back to its list; the back key leaves a submenu, then the options
        assertEquals(3, pick(FIRE, FIRE, DOWN, FIRE));
        assertEquals(2, pick(FIRE, FIRE));
        assertEquals(-1, pick(FIRE, BACK));
        assertEquals(18, pick(BACK));
        // With Continue and Language
        m.open(null, 0, 0, 176, 220, false, true, false, true);
        assertEquals(1, pick(FIRE));
        assertEquals(15, pick(DOWN, DOWN, FIRE, UP, UP, FIRE, UP, FIRE));
        // The first-start languages only, and no way out of them
        m.open(null, 0, 0, 176, 220, false, true, true, true);
        // FIRE returns each language id from 11 to 15 in turn, and DOWN moves to the next one.
        for (int id = 11; id <= 15; id++) {
            assertEquals(id, pick(FIRE));
            m.handleKey(DOWN);
        }
        // After the fifth DOWN the cursor has wrapped back to 11; BACK does not leave this menu.
        assertEquals(11, pick(BACK, 53));
        // The pause menu: Resume whatever showContinue says, no options to save
        m.open(null, 0, 0, 176, 220, true, false, false, false);
        assertEquals(1, pick(FIRE));
        assertEquals(10, pick(UP, FIRE));
        assertEquals(-1, pick(DOWN, DOWN, FIRE, BACK));
        // Here key 56 and then -6 return id 17.
        assertEquals(17, pick(DOWN, FIRE, 56, -6));
    }
}
