import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The suite starts on the phone: the ad stand-in hands the MIDlet over,
// GameScreen.initialize succeeds and the loop shows the logo (state 1).
public class StartTest {

    @Test
    public void startsThroughTheAdStandInToTheLogo() throws Exception {
        GameScreen screen = Phone.boot();
        assertTrue(VservManager.startMainApp);
        assertEquals(1, Phone.state());
    }
}
