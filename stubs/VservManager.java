// Stand-in for the Vserv ad SDK (an ad service): it shows no ad. Its start point
// hands the MIDlet over to the game, its end point ends the MIDlet.
import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

public class VservManager {

    // Set once the start point has handed the MIDlet over
    public static boolean startMainApp = false;

    private MIDlet midlet;

    public VservManager(MIDlet midlet, Hashtable config) {
        this.midlet = midlet;
    }

    // Start point: no ad, the game starts
    public void showAtStart() {
        startMainApp = true;
        MIDletBase game = (MIDletBase) midlet;
        game.constructorMainApp();
        try {
            game.startMainApp();
        } catch (Exception e) {
        }
    }

    // End point: no ad, the MIDlet ends
    public void showAtEnd() {
        midlet.notifyDestroyed();
    }
}
