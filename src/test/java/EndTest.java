import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import org.microemu.MIDletBridge;

// A start with a resource missing fails, and the end ad ends the MIDlet.
public class EndTest {

    @Test
    public void missingLogoFailsTheStartAndTheEndAdEndsTheMIDlet() throws Exception {
        GameScreen screen = Phone.boot();
        // A logo that cannot be read makes initialize answer false.
        assertFalse(screen.initialize("/missing.png"));
        Phone.midlet.showEndAd();
        assertFalse(((Boolean) Phone.get(Phone.midlet, "running")).booleanValue());
        assertTrue(((Boolean) Phone.get(Phone.midlet, "destroyed")).booleanValue());
        // Once destroyed, the MIDlet is no longer the emulator's current one.
        assertNotSame(Phone.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
