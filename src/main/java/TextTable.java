import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

// The game's texts in one language: <language>/text, one line a string (UTF-8).
public final class TextTable {

    // The lines of the language read last
    public static String[] lines = null;

    // Reads the text file; false when it is missing
    public static boolean load(GameConfig config, String path) {
        try {
            InputStream in = TextTable.class.getResourceAsStream(path);
            if (in == null) {
                return false;
            }
            InputStreamReader reader = new InputStreamReader(in, "UTF-8");
            Vector read = new Vector();
            StringBuffer line = new StringBuffer();
            int c;
            // '\r' is dropped so CRLF files give the same lines, and U+FEFF is dropped wherever it
            // appears.
            while ((c = reader.read()) != -1) {
                if (c == '\n') {
                    read.addElement(line.toString());
                    line.setLength(0);
                } else if (c != '\r' && c != 0xFEFF) {
                    line.append((char) c);
                }
            }
            // A last line with no newline is kept; a trailing newline adds no empty line.
            if (line.length() > 0) {
                read.addElement(line.toString());
            }
            reader.close();
            // Refill the same array, or a longer one for a longer text: GameScreen
            // takes it again after each load
            if (lines == null || lines.length < read.size()) {
                lines = new String[read.size()];
            }
            for (int i = 0; i < lines.length; i++) {
                lines[i] = i < read.size() ? (String) read.elementAt(i) : null;
            }
        } catch (Exception e) {
            // A failed read leaves lines untouched, because the array is refilled only after the
            // whole file is read.
            return false;
        }
        return true;
    }
}
