import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

// A language's texts reach the screen, and the font draws them, accents included.
public class LanguageTest {

    @Test
    public void germanTextsReachTheScreensArray() throws Exception {
        GameScreen screen = Phone.boot();
        // Loading a language fills the screen's texts array as well as the table.
        assertTrue(TextTable.load(new GameConfig(), "/de/text"));
        String[] texts = (String[]) Phone.get(screen, "texts");
        assertEquals("Neues Spiel", texts[0]);
        assertEquals("Die Untiefen", texts[58]);
        assertEquals("Der Abgrund", texts[67]);
        assertEquals("Schwierigkeit: ", texts[28]);
    }

    @Test
    public void aLanguageWithMoreLinesThanTheLastOneReachesTheScreen() throws Exception {
        GameScreen screen = Phone.boot();
        // The language read before had a line fewer
        String[] shorter = new String[69];
        System.arraycopy(TextTable.lines, 0, shorter, 0, 69);
        TextTable.lines = shorter;
        Phone.set(screen, "texts", shorter);
        // Without a saved game the main menu has no Continue entry, and the key sequence below
        // counts on that.
        Phone.set(screen, "continued", false);
        // State 6 turns into the main menu, state 7, on the next frame.
        Phone.call(screen, "setState", new Class[] {int.class}, new Object[] {6});
        Phone.step(1);
        // Options, Language, Français
        int[] keys = {-2, -5, -2, -2, -2, -5, -2, -5};
        for (int i = 0; i < keys.length; i++) {
            Phone.press(keys[i]);
        }
        Phone.step(1);
        String[] texts = (String[]) Phone.get(screen, "texts");
        assertEquals("/fr", screen.getLanguagePath());
        assertEquals("Les Hauts-fonds", texts[58]);
        assertEquals("Niveau terminé", texts[69]);
    }

    // Counts the lit pixels of a box after drawing on black
    static int lit(Image img, int x, int y, int w, int h) {
        int[] rgb = new int[w * h];
        img.getRGB(rgb, 0, w, x, y, w, h);
        int n = 0;
        for (int i = 0; i < rgb.length; i++) {
            // Alpha is masked off, so only colour counts as lit.
            if ((rgb[i] & 0xFFFFFF) != 0) {
                n++;
            }
        }
        return n;
    }

    static Image draw(String s, int w, int h) throws Exception {
        FontSet font = (FontSet) Phone.get(Phone.boot(), "fontSet");
        Image img = Image.createImage(48, 48);
        Graphics g = img.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 48, 48);
        // Draws all of s inside a w x h box at the origin.
        font.drawText(g, s, 0, 0, w, h, 0, s.length());
        return img;
    }

    @Test
    public void fontDrawsAccentsSkipsUnknownCharsAndWrapsWords() throws Exception {
        assertTrue(lit(draw("É", 48, 48), 0, 0, 8, 8) > 0);
        // The second char is checked at x 8, so the accent char after ü takes the second 8-pixel
        // cell.
        assertTrue(lit(draw("ü¿", 48, 48), 8, 0, 8, 8) > 0);
        // An unknown char draws nothing, the next one keeps its place
        Image img = draw("\u20ACA", 48, 48);
        // The euro sign is unknown: the first 8-pixel column, full height, stays black.
        assertEquals(0, lit(img, 0, 0, 8, 48));
        assertTrue(lit(img, 8, 0, 8, 8) > 0);
        // Three chars a line: "a bc" breaks at the space, "bc" starts the second line
        img = draw("a bc", 24, 48);
        // 24 pixels hold three 8-pixel chars. "a bc" needs four, so nothing is drawn right of "a"
        // on the first line.
        assertEquals(0, lit(img, 8, 0, 40, 8));
        // "c", the second char of the second line, lies at x 8.
        assertTrue(lit(img, 8, 10, 8, 8) > 0);
        // The box's bottom stops the text
        img = draw("a bc", 24, 12);
        // A 12-pixel box has room for one line only, so nothing is lit from y 8 down.
        assertEquals(0, lit(img, 0, 8, 48, 40));
        // The font fails to load when its second image is missing.
        assertFalse(((FontSet) Phone.get(Phone.screen, "fontSet")).load(Phone.midlet, "/font_en.png", "/none.png", 8, 8, 2));
    }
}
