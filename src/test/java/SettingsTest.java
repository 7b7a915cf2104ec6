import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Settings files read through GameConfig: the key codes of the boot, ints, flags,
// missing keys and a missing file.
public class SettingsTest {

    @Test
    public void readsKeysIntsAndFlagsAndMissingOnesGiveNothing() throws Exception {
        Phone.boot();
        // Phone.boot sets the key codes, so they can be read statically before any GameConfig is
        // made.
        assertEquals(-3, GameConfig.getLeftKey());
        assertEquals(-7, GameConfig.getMenuKey());
        GameConfig config = new GameConfig();
        assertEquals(72, config.getInt("/player.cfg", "JUMP_RANGE_X"));
        assertTrue(config.getFlag("/game.cfg", "LOAD_LANG"));
        assertFalse(config.getFlag("/game.cfg", "SAVE_LANG"));
        // A key the file lacks gives 0 as an int and false as a flag, and a missing file makes
        // load return false.
        assertEquals(0, config.getInt("/player.cfg", "NO_SUCH_KEY"));
        assertFalse(config.getFlag("/game.cfg", "NO_SUCH_KEY"));
        assertFalse(config.load("/missing.cfg"));
    }
}
