import java.io.InputStream;

import javax.microedition.media.Manager;

// Sounds in slots, a MMAPI player each. A slot of kind 1 is a looping track:
// poll starts it over once it has played to its end; kind 2 plays once.
// A slot whose type the phone cannot play stays silent (no player).
public final class SpriteGroup {

    private GameScreen screen;

    private javax.microedition.media.Player[] players;

    private String[] paths, types;

    private int[] kinds;

    // Started by play/start and not stopped since
    private boolean[] playing;

    /**
     * Slot numbers run from 0 to slots - 1.
     */
    public final boolean create(GameScreen screen, int slots) {
        this.screen = screen;
        players = new javax.microedition.media.Player[slots];
        paths = new String[slots];
        types = new String[slots];
        kinds = new int[slots];
        playing = new boolean[slots];
        return true;
    }

    // Loads the sound at path into slot i; false only when the resource is missing
    public final boolean load(int i, String path, String contentType, int kind) {
        // The resource is looked up before release, so a missing one leaves the slot's old player
        // in place.
        InputStream in = getClass().getResourceAsStream(path);
        if (in == null) {
            return false;
        }
        release(i);
        paths[i] = path;
        types[i] = contentType;
        kinds[i] = kind;
        javax.microedition.media.Player p = null;
        try {
            p = Manager.createPlayer(in, contentType);
            if (p != null) {
                p.realize();
                p.prefetch();
            }
        } catch (Exception e) {
            // No player for this type on the phone: the slot stays silent
            if (p != null) {
                // A player that was made but failed to realize or prefetch is closed, not left
                // open.
                p.close();
            }
            p = null;
        }
        // The stream is closed only here; a player made from it keeps it open to read from.
        if (p == null) {
            // No player took the stream
            try {
                in.close();
            } catch (Exception e) {
            }
        }
        players[i] = p;
        return true;
    }

    // The slot's player, null when empty, silent or out of range
    private javax.microedition.media.Player get(int i) {
        if (players == null || i < 0 || i >= players.length) {
            return null;
        }
        return players[i];
    }

    // Plays slot i loops times (-1 forever, 0 once), where it stopped (resume
    // true) or from the start; true when it plays. Nothing plays with the sound off.
    public final boolean play(int i, int loops, boolean resume) {
        javax.microedition.media.Player p = get(i);
        if (p == null || !screen.isSoundEnabled()) {
            return false;
        }
        try {
            // load replaces players[i], so p is fetched again; if the reload fails, the calls
            // below throw and play returns false.
            if (p.getState() == javax.microedition.media.Player.CLOSED) {
                // Closed itself at its end: load it again
                load(i, paths[i], types[i], kinds[i]);
                p = get(i);
            } else if (p.getState() == javax.microedition.media.Player.STARTED) {
                // MMAPI rejects setLoopCount on a started player with IllegalStateException, so it
                // is stopped first.
                p.stop();
            }
            if (!resume) {
                p.setMediaTime(0);
            }
            // MMAPI rejects a loop count of 0, so 0 asks for one play, as 1 does.
            p.setLoopCount(loops == 0 ? 1 : loops);
        } catch (Exception e) {
            return false;
        }
        return start(i);
    }

    // Starts slot i where it stands; true when it plays
    public final boolean start(int i) {
        javax.microedition.media.Player p = get(i);
        if (p == null || !screen.isSoundEnabled()) {
            return false;
        }
        try {
            if (p.getState() != javax.microedition.media.Player.STARTED) {
                p.start();
            }
        } catch (Exception e) {
            return false;
        }
        // Set only once start has succeeded; poll restarts a looping slot only while this holds.
        playing[i] = true;
        return true;
    }

    // Stops slot i: back to the start (rewind true) or paused where it is
    public final void stop(int i, boolean rewind) {
        javax.microedition.media.Player p = get(i);
        if (p != null) {
            // Cleared first, so poll leaves the slot alone even when stop or the seek throws.
            playing[i] = false;
            try {
                if (p.getState() == javax.microedition.media.Player.STARTED) {
                    p.stop();
                }
                if (rewind) {
                    p.setMediaTime(0);
                }
            } catch (Exception e) {
            }
        }
    }

    // Closes slot i's player and empties the slot
    public final void release(int i) {
        javax.microedition.media.Player p = get(i);
        if (p != null) {
            p.close();
            players[i] = null;
            playing[i] = false;
        }
    }

    // Starts a looping slot over once it has played to its end
    public final void poll(int i) {
        javax.microedition.media.Player p = get(i);
        // Any state but STARTED counts as ended, whether the track reached its end or was stopped
        // some other way. With the sound off, play fails and playing stays set, so the next poll
        // tries again.
        if (p != null && kinds[i] == 1 && playing[i] && p.getState() != javax.microedition.media.Player.STARTED) {
            play(i, 1, false);
        }
    }

    // "started", "stopped" or "closed"; null for an empty or silent slot
    public final String getSlotState(int i) {
        javax.microedition.media.Player p = get(i);
        if (p == null) {
            return null;
        }
        if (p.getState() == javax.microedition.media.Player.STARTED) {
            return "started";
        }
        // REALIZED and PREFETCHED both read as stopped.
        return p.getState() == javax.microedition.media.Player.CLOSED ? "closed" : "stopped";
    }
}
