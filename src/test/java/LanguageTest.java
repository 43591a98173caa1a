/*
 * Chooses German from the startup language menu, checks the main menu's item texts, and checks
 * that the friendly team pickers load team data. It then closes and restarts the MIDlet and finds
 * German still chosen, with the game opening on the main menu instead of the language menu.
 * Finally it switches back to English through the LANGUAGE item. items() reads the texts straight
 * from the loaded menu data, so the check does not depend on what is drawn.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class LanguageTest {

    /** The texts of the shown menu's items, read from the loaded menu file. */
    static String items() throws Exception {
        // Each item takes 4 bytes from itemsOffset, and its first byte is passed to getRowOffset.
        // The text found there starts with a little-endian 16-bit length followed by ISO-8859-1
        // bytes: for example, length bytes 7 and 0 give a 7-byte text.
        byte[] data = (byte[]) Game.get("FifaMenu", "screenData");
        int at = Game.getInt("FifaMenu", "itemsOffset");
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < Game.getInt("FifaMenu", "itemCount"); i++) {
            int text = (Integer) Game.call("FifaMenu", "getRowOffset", data[at + 4 * i] & 0xFF, 0);
            int length = (data[text] & 0xFF) | (data[text + 1] & 0xFF) << 8;
            s.append(i == 0 ? "" : " ").append(new String(data, text + 2, length, "ISO-8859-1"));
        }
        return s.toString();
    }

    @Test
    public void theChosenLanguageIsLoadedAndKept() throws Exception {
        Object midlet = Game.start("Force-Locale", "menu");
        Game.waitForInt("FifaMenu", "menuId", 31, 20000);
        Game.press(Game.DOWN, 2);
        Game.press(Game.LEFT_SOFT); // DEUTSCH
        // reloadFlag returning to 0 is taken as the new language's files having loaded.
        Game.waitForInt("FifaMenu", "reloadFlag", 0, 3000);
        assertEquals(2, Game.getInt("FifaMenu", "localeIndex"));
        assertEquals(0, Game.getInt("FifaMenu", "menuId"));
        assertEquals("SPIELEN OPTIONEN SPRACHE HILFE INFO BEENDEN", items());
        Game.press(Game.FIRE); // PLAY
        Game.press(Game.FIRE); // FRIENDLY: the team pickers read the locale's team file
        Game.waitForInt("FifaMenu", "menuId", 11, 3000);
        assertNotNull(Game.get("FifaMenu", "teamData"));

        midlet.getClass().getMethod("destroyApp", boolean.class).invoke(midlet, true); // closed
        Game.restart();
        Game.waitForInt("AppMidlet", "gameState", 2, 20000);
        assertEquals(2, Game.getInt("FifaMenu", "localeIndex"));
        assertEquals(0, Game.getInt("FifaMenu", "menuId"));

        Game.press(Game.DOWN, 2);
        // go repeats FIRE until menu 31 shows, because a single press can be dropped while a menu
        // slides in.
        MatchTest.go(Game.FIRE, 31); // SPRACHE
        Game.press(Game.LEFT_SOFT); // ENGLISH
        Game.waitForInt("FifaMenu", "menuId", 0, 3000);
        Game.waitForInt("FifaMenu", "reloadFlag", 0, 3000);
        assertEquals(0, Game.getInt("FifaMenu", "localeIndex"));
        assertEquals("PLAY OPTIONS LANGUAGE HELP ABOUT EXIT", items());
    }
}
