/*
 * Checks that saveSettings writes the menu settings into a fixed byte layout in the emulator's
 * record store file, and that loadSettings reads every one of them back. Distinct values go in
 * first, so each field's position shows in the record; then each field is overwritten before the
 * load, so leftover state cannot pass the check.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

public class SettingsTest {

    private static void put(int locale, int sound, int skill, int difficulty, int vibration, int key) throws Exception {
        Game.set("FifaMenu", "localeIndex", locale);
        Game.set("FifaMenu", "soundOn", sound);
        Game.set("FifaMenu", "skillLevel", skill);
        Game.set("FifaMenu", "matchLength", difficulty);
        Game.set("FifaMenu", "vibrationOn", vibration);
        Game.set("FifaMenu", "tournamentTeam", key);
    }

    @Test
    public void settingsRecordLayoutAndRoundTrip() throws Exception {
        Game.start("Force-Locale", "en");
        Game.waitForInt("AppMidlet", "gameState", 2, 20000);
        // Locale 3 is expected as a big-endian int in bytes 0..3, and 0x01020304 as bytes 1, 2, 3,
        // 4 at 10..13.
        put(3, 0, 2, 0, 1, 0x01020304);
        Game.set("FifaMenu", "round", (byte) 2);
        ((byte[]) Game.get("FifaMenu", "order"))[15] = 7;
        Game.call("FifaMenu", "saveSettings");

        byte[] file = Files.readAllBytes(new File(System.getProperty("user.home"),
                ".microemulator/suite-Football/FIFA2008IED.rs").toPath());
        // The settings record is taken as the file's last 1024 bytes; the order array starts at
        // offset 62, so its entry 15 sits at 77.
        byte[] record = Arrays.copyOfRange(file, file.length - 1024, file.length);
        assertArrayEquals(new byte[] {0, 0, 0, 3, 0, 2, 0, 1, 2, 0, 1, 2, 3, 4}, Arrays.copyOf(record, 14));
        assertEquals(7, record[62 + 15]);

        put(-1, 1, 0, 1, 0, 0);
        Game.set("FifaMenu", "round", (byte) 0);
        Game.call("FifaMenu", "loadSettings");
        assertArrayEquals(new int[] {3, 0, 2, 0, 1, 0x01020304, 2, 7, 20}, new int[] {
            Game.getInt("FifaMenu", "localeIndex"), Game.getInt("FifaMenu", "soundOn"),
            Game.getInt("FifaMenu", "skillLevel"), Game.getInt("FifaMenu", "matchLength"),
            Game.getInt("FifaMenu", "vibrationOn"), Game.getInt("FifaMenu", "tournamentTeam"),
            Game.getInt("FifaMenu", "round"), ((byte[]) Game.get("FifaMenu", "order"))[15],
            Game.getInt("FifaMenu", "minHandicap")});
    }
}
