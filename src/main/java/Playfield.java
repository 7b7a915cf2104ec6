import javax.microedition.lcdui.Graphics;

// The menus: the first-start language list, the main menu with its options and the pause menu.
// Each list is rows of a text line and what choosing it does; submenus open over their parent.
public final class Playfield {

    // What a row does besides returning an id: leave the list, or open list OPEN + n
    private static final int BACK = 99;

    private static final int OPEN = 100;

    // Leaving the options returns this id (GameScreen saves them)
    private static final int SAVE = 18;

    // The lists, pairs of a line of TextTable.lines and its action
    private static final int[][] LISTS = {
        {24, 11, 25, 12, 26, 13, 27, 14, 32, 15},                     // 0 languages
        {1, 1, 0, 0, 2, OPEN + 3, 3, 10},                             // 1 main menu
        {19, 1, 4, OPEN + 4, 13, OPEN + 6, 21, 10},                   // 2 pause menu
        {4, OPEN + 4, 5, OPEN + 5, 13, OPEN + 6, 16, OPEN, 18, BACK}, // 3 options
        {10, 2, 11, 3, 12, 4},                                        // 4 sound
        {29, 7, 30, 8, 31, 9},                                        // 5 difficulty
        {14, 16, 15, 17}                                              // 6 controls
    };

    private FontSet font;

    private int fill;

    private int border;

    private int rowHeight;

    private int left;

    private int top;

    private int width;

    private int height;

    private boolean showContinue;

    private boolean loadLang;

    // The open lists, the shown one last, and the highlighted row of each
    private int[] lists = new int[3];

    private int[] cursors = new int[3];

    private int depth;

    // The rows of the shown list, pairs as in LISTS
    private int[] rows;

    private int selection = -1;

    private boolean active;

    private int tick;

    // One line of the fill colour, drawn row by row to keep its alpha
    private int[] line;

    // Font, fill colour (ARGB), border colour and row height
    public final boolean setStyle(FontSet font, int back, int border, int rowHeight) {
        this.font = font;
        this.fill = back;
        this.border = border;
        this.rowHeight = rowHeight;
        line = null;
        return font != null;
    }

    // Opens the language list, the pause menu (slide: it is drawn over the game) or the main menu,
    // in the given area of the screen
    public final boolean open(GameScreen screen, int left, int top, int width, int height, boolean slide, boolean showContinue, boolean languageOnly, boolean loadLang) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
        this.showContinue = showContinue;
        this.loadLang = loadLang;
        depth = 0;
        selection = -1;
        enter(languageOnly ? 0 : (slide ? 2 : 1));
        return true;
    }

    // Starts the highlight's blinking
    public final boolean activate(GameScreen screen) {
        active = true;
        return rows != null;
    }

    public final void suspend() {
        active = false;
    }

    public final void update() {
        if (active) {
            tick++;
        }
    }

    // Shows a list over the one open
    private void enter(int list) {
        lists[depth] = list;
        cursors[depth] = 0;
        depth++;
        showRows();
    }

    // Goes back to the parent list
    private void leave() {
        depth--;
        if (lists[depth] == 3) {
            selection = SAVE;
        }
        showRows();
    }

    private void showRows() {
        int[] all = LISTS[lists[depth - 1]];
        int[] shown = new int[all.length];
        int n = 0;
        for (int i = 0; i < all.length; i += 2) {
            // Continue only once a game was started, Language only with LOAD_LANG
            if ((all[i] == 1 && !showContinue) || (all[i + 1] == OPEN && !loadLang)) {
                continue;
            }
            shown[n++] = all[i];
            shown[n++] = all[i + 1];
        }
        int[] r = new int[n];
        System.arraycopy(shown, 0, r, 0, n);
        rows = r;
    }

    public final void handleKey(int keyCode) {
        if (rows == null) {
            return;
        }
        int count = rows.length >> 1;
        int cursor = cursors[depth - 1];
        if (keyCode == GameConfig.getUpKey() || keyCode == GameConfig.getUpKeyAlt()) {
            // Up and down wrap around the ends
            cursors[depth - 1] = (cursor + count - 1) % count;
        } else if (keyCode == GameConfig.getDownKey() || keyCode == GameConfig.getDownKeyAlt()) {
            cursors[depth - 1] = (cursor + 1) % count;
        } else if (keyCode == GameConfig.getFireKey()
                   || keyCode == GameConfig.getSelectKey()
                   || keyCode == GameConfig.getConfirmKey()) {
            int action = rows[(cursor << 1) + 1];
            if (action >= OPEN) {
                enter(action - OPEN);
            } else if (action == BACK) {
                leave();
            } else {
                selection = action;
                // A setting chosen in a submenu goes back to its parent list
                if (depth > 1) {
                    leave();
                }
            }
        } else if (keyCode == GameConfig.getCancelKey() && depth > 1) {
            leave();
        }
    }

    // The id chosen last, once; -1 when none
    public final int getSelection() {
        int id = selection;
        selection = -1;
        return id;
    }

    // Draws the box centred in the menu's area, a row a label, and the soft key labels
    public final void draw(Graphics g, int w, int h) {
        // Locals: the loop may release the menu while the phone paints it
        int[] r = rows;
        FontSet font = this.font;
        if (r == null || font == null) {
            return;
        }
        int n = r.length >> 1;
        int cw = font.getCharWidth();
        int ch = font.getCharHeight();
        int longest = 0;
        for (int i = 0; i < n; i++) {
            longest = Math.max(longest, text(r[i << 1]).length());
        }
        int bw = Math.min(width, longest * cw + (rowHeight << 1));
        int bh = (n + 1) * rowHeight;
        int bx = left + ((width - bw) >> 1);
        int by = top + ((height - bh) >> 1);
        int[] line = this.line;
        if (line == null || line.length < bw) {
            line = new int[bw];
            for (int i = 0; i < bw; i++) {
                line[i] = fill;
            }
            this.line = line;
        }
        for (int y = by; y < by + bh; y++) {
            g.drawRGB(line, 0, bw, bx, y, bw, 1, true);
        }
        g.setColor(border & 0xFFFFFF);
        g.drawRect(bx, by, bw - 1, bh - 1);
        int cursor = cursors[depth - 1];
        int y = by + (rowHeight >> 1);
        for (int i = 0; i < n; i++) {
            if (i == cursor) {
                // The highlight, its outline blinking while the menu is active
                g.setColor(border & 0xFFFFFF);
                g.fillRect(bx + 2, y, bw - 4, rowHeight);
                if (!active || (tick & 4) == 0) {
                    g.setColor(0xFFFFFF);
                    g.drawRect(bx + 2, y, bw - 5, rowHeight - 1);
                }
            }
            String s = text(r[i << 1]);
            font.drawString(g, s, bx + ((bw - s.length() * cw) >> 1), y + ((rowHeight - ch) >> 1));
            y += rowHeight;
        }
        y = h - (ch + font.getSpacing());
        font.drawString(g, text(22), 0, y);
        if (depth > 1) {
            font.drawString(g, text(18), w - text(18).length() * cw, y);
        }
    }

    // A line of the current language
    private static String text(int i) {
        String s = TextTable.lines[i];
        return s == null ? "" : s;
    }

    public final void release() {
        rows = null;
        line = null;
        font = null;
        active = false;
    }
}
