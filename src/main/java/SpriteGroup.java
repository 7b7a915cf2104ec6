// Skeleton: issue 4 writes it for real.
public final class SpriteGroup {
    public final boolean create(GameScreen screen, int slots) { return true; }
    public final boolean load(int i, String path, String contentType, int kind) { return true; }
    public final boolean play(int i, int loops, boolean flag) { return false; }
    public final boolean start(int i) { return false; }
    public final void stop(int i, boolean flag) { }
    public final void release(int i) { }
    public final void poll(int i) { }
    public final String getSlotState(int i) { return null; }
}
