/*
 * Checks wrapText on the about and controls texts at box widths 124 and 64: each line measures
 * under the box less 2, breaks at a newline are flagged, no line breaks before a word that would
 * still fit, and the line lengths add up to the whole text.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WrapTextTest {

    private static int width(String s) throws Exception {
        // Trailing spaces and newlines are dropped before measuring, so a line is judged by its
        // text up to the break.
        byte[] b = s.replaceAll("[ \n]+$", "").getBytes("ISO-8859-1");
        return (Integer) Game.call("FifaMenu", "measureBytes", b, 0, b.length);
    }

    @Test
    public void linesBreakAtTheLastSpaceThatFits() throws Exception {
        Game.start("Force-Locale", "en");
        Game.waitForInt("AppMidlet", "gameState", 2, 20000);
        Game.set("AppMidlet", "running", false); // the painter shares the buffers
        Thread.sleep(250);
        byte[] data = (byte[]) Game.get("FifaMenu", "screenData");
        for (int text : new int[] {41, 42}) { // about and controls pages
            int at = (Integer) Game.call("FifaMenu", "getRowOffset", text, 0);
            // The text is preceded by a little-endian 16-bit length; bytes 0x2C, 0x01 give 300
            // characters.
            String s = new String(data, at + 2, (data[at] & 0xFF) | (data[at + 1] & 0xFF) << 8, "ISO-8859-1");
            for (int box : new int[] {124, 64}) {
                Game.call("FifaMenu", "wrapText", at, box);
                int[] lines = (int[]) Game.get("FifaMenu", "itemParams");
                int start = 0;
                for (int i = 0; i < Game.getInt("FifaMenu", "totalLines"); i++) {
                    // Each itemParams entry holds the line's length in its low 16 bits and sets
                    // 0x10000 when the line ends at a newline.
                    String line = s.substring(start, start += lines[i] & 0xFFFF);
                    String rest = s.substring(start);
                    assertTrue(line, width(line) < box - 2);
                    assertTrue(line, !line.endsWith("\n") || (lines[i] & 0x10000) != 0);
                    if (line.endsWith(" ") && rest.length() > 0) { // the next word would not fit
                        assertTrue(line, width(line + rest.split(" ")[0]) >= box - 2);
                    }
                }
                assertEquals(s.length(), start);
            }
        }
    }
}
