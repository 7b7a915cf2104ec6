/*
 * Parses key=value text resources from the jar into Hashtables kept by path in the static files
 * table, so a file that reads successfully is parsed only once. getInt, getDuration and getFlag
 * look values up through that cache and fall back to 0 or false. load reads one such file into the
 * static key codes that the static getters return; those codes stay 0 until a load assigns them.
 * intersects is a separate overlap test for two boxes given as x, y, width and height.
 */
import java.io.InputStream;
import java.util.Hashtable;

// Reads key=value settings files from the jar and keeps the key codes of keys.cfg.
public final class GameConfig {

    // Settings files already read: path -> Hashtable of key -> value
    private static Hashtable files = new Hashtable();

    // Key codes, filled by load()
    private static int leftKey, rightKey, upKey, downKey;
    private static int leftKeyAlt, rightKeyAlt, upKeyAlt, downKeyAlt;
    private static int actionKey, actionKeyAlt;
    private static int upLeftKey, upRightKey, downLeftKey, downRightKey;
    private static int specialKey, menuKey, fireKey, selectKey;
    private static int confirmKey, acceptKey, cancelKey, declineKey;

    // Reads the key codes; false when the file or a key is missing
    public final boolean load(String path) {
        // The key fields are static, so a load on any instance changes the codes every caller of
        // the getters sees.
        Hashtable keys = read(path);
        if (keys == null) {
            return false;
        }
        // Keys are parsed in this order, so when one fails, the keys before it keep their new
        // codes and the rest keep their old ones.
        try {
            leftKey = key(keys, "LEFT");
            rightKey = key(keys, "RIGHT");
            upKey = key(keys, "UP");
            downKey = key(keys, "DOWN");
            leftKeyAlt = key(keys, "LEFT_ALT");
            rightKeyAlt = key(keys, "RIGHT_ALT");
            upKeyAlt = key(keys, "UP_ALT");
            downKeyAlt = key(keys, "DOWN_ALT");
            actionKey = key(keys, "ACTION");
            actionKeyAlt = key(keys, "ACTION_ALT");
            upLeftKey = key(keys, "UP_LEFT");
            upRightKey = key(keys, "UP_RIGHT");
            downLeftKey = key(keys, "DOWN_LEFT");
            downRightKey = key(keys, "DOWN_RIGHT");
            specialKey = key(keys, "SPECIAL");
            menuKey = key(keys, "MENU");
            fireKey = key(keys, "FIRE");
            selectKey = key(keys, "SELECT");
            confirmKey = key(keys, "CONFIRM");
            acceptKey = key(keys, "ACCEPT");
            cancelKey = key(keys, "CANCEL");
            declineKey = key(keys, "DECLINE");
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    private static int key(Hashtable keys, String name) {
        // A missing name gives a null value whose trim throws NullPointerException, and a
        // non-number throws NumberFormatException; load catches both and returns false.
        return Integer.parseInt(((String) keys.get(name)).trim());
    }

    // Reads a settings file once; null when it is missing
    private static Hashtable read(String path) {
        Hashtable values = (Hashtable) files.get(path);
        if (values != null) {
            return values;
        }
        try {
            // A missing resource returns null here without caching anything, so later calls try
            // the file again.
            InputStream in = GameConfig.class.getResourceAsStream(path);
            if (in == null) {
                return null;
            }
            StringBuffer text = new StringBuffer();
            int c;
            // Each byte becomes one char and the text is not decoded, so a multi-byte character
            // turns into several chars.
            while ((c = in.read()) != -1) {
                text.append((char) c);
            }
            in.close();
            values = new Hashtable();
            int start = 0;
            String all = text.toString();
            while (start < all.length()) {
                // Lines end at '\n'; the trim below removes a trailing '\r' from CRLF files.
                int end = all.indexOf('\n', start);
                if (end < 0) {
                    end = all.length();
                }
                String line = all.substring(start, end).trim();
                // eq > 0 skips lines without '=' and lines with an empty key such as "=5"; only
                // the first '=' splits, so a value may itself contain '='.
                int eq = line.indexOf('=');
                // Lines starting with # are comments
                if (eq > 0 && !line.startsWith("#")) {
                    // A key that appears twice keeps its last value.
                    values.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
                }
                start = end + 1;
            }
            // The file is cached only after all of it has parsed; an exception returns null and
            // leaves nothing cached.
            files.put(path, values);
        } catch (Exception e) {
            return null;
        }
        return values;
    }

    // The value of a key, or null when the file or the key is missing
    private static String value(String file, String key) {
        Hashtable values = read(file);
        if (values == null) {
            return null;
        }
        return (String) values.get(key);
    }

    // An int setting, 0 when missing or not a number
    public final int getInt(String file, String key) {
        try {
            // Integer.parseInt throws on a null or non-numeric value, so "x=12" gives 12, while
            // "x=abc" or a missing key gives 0.
            return Integer.parseInt(value(file, key));
        } catch (Exception e) {
            return 0;
        }
    }

    // A duration in milliseconds, 0 when missing
    public final int getDuration(String file, String key) {
        // Read exactly like getInt: the value is a bare count of milliseconds with no unit.
        return getInt(file, key);
    }

    // A flag: 1, true, yes or on; false when missing
    public final boolean getFlag(String file, String key) {
        String v = value(file, key);
        if (v == null) {
            return false;
        }
        // The value is lowercased first, so "Yes" and "ON" count as true; any other text, such as
        // "2", is false.
        v = v.toLowerCase();
        return v.equals("1") || v.equals("true") || v.equals("yes") || v.equals("on");
    }

    public static int getLeftKey() { return leftKey; }
    public static int getRightKey() { return rightKey; }
    public static int getUpKey() { return upKey; }
    public static int getDownKey() { return downKey; }
    public static int getLeftKeyAlt() { return leftKeyAlt; }
    public static int getRightKeyAlt() { return rightKeyAlt; }
    public static int getUpKeyAlt() { return upKeyAlt; }
    public static int getDownKeyAlt() { return downKeyAlt; }
    public static int getActionKey() { return actionKey; }
    public static int getActionKeyAlt() { return actionKeyAlt; }
    public static int getUpLeftKey() { return upLeftKey; }
    public static int getUpRightKey() { return upRightKey; }
    public static int getDownLeftKey() { return downLeftKey; }
    public static int getDownRightKey() { return downRightKey; }
    public static int getSpecialKey() { return specialKey; }
    public static int getMenuKey() { return menuKey; }
    public static int getFireKey() { return fireKey; }
    public static int getSelectKey() { return selectKey; }
    public static int getConfirmKey() { return confirmKey; }
    public static int getAcceptKey() { return acceptKey; }
    public static int getCancelKey() { return cancelKey; }
    public static int getDeclineKey() { return declineKey; }

    // True when the two boxes overlap
    public static boolean intersects(int x, int y, int w, int h, int x2, int y2, int w2, int h2) {
        // Edges are exclusive, so boxes that only touch do not overlap: x=0, w=10 against x2=10
        // gives 10 < 10, which is false.
        return x < x2 + w2 && x2 < x + w && y < y2 + h2 && y2 < y + h;
    }
}
