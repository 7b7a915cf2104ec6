// Skeleton: issue 2 writes it for real.
public final class TextTable {
    public static String[] lines = new String[80];
    public static boolean load(GameConfig config, String path) { return true; }
}
