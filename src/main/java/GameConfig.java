// Skeleton: issue 2 writes it for real.
public final class GameConfig {
    public final boolean load(String path) { return true; }
    public final int getInt(String file, String key) { return 0; }
    public final int getDuration(String file, String key) { return 0; }
    public final boolean getFlag(String file, String key) { return false; }
    public static int getLeftKey() { return -3; }
    public static int getRightKey() { return -4; }
    public static int getUpKey() { return -1; }
    public static int getDownKey() { return -2; }
    public static int getLeftKeyAlt() { return 52; }
    public static int getRightKeyAlt() { return 54; }
    public static int getUpKeyAlt() { return 50; }
    public static int getDownKeyAlt() { return 56; }
    public static int getActionKey() { return 53; }
    public static int getActionKeyAlt() { return 48; }
    public static int getUpLeftKey() { return 49; }
    public static int getUpRightKey() { return 51; }
    public static int getDownLeftKey() { return 55; }
    public static int getDownRightKey() { return 57; }
    public static int getSpecialKey() { return 35; }
    public static int getMenuKey() { return -7; }
    public static int getFireKey() { return -5; }
    public static int getSelectKey() { return 53; }
    public static int getConfirmKey() { return -6; }
    public static int getAcceptKey() { return -6; }
    public static int getCancelKey() { return -7; }
    public static int getDeclineKey() { return -7; }
    public static boolean intersects(int x, int y, int w, int h, int x2, int y2, int w2, int h2) { return false; }
}
