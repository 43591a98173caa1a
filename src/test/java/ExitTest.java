/*
 * Checks that a setting changed in the running game survives a restart of the emulator, whether
 * the player leaves through the menu's exit confirmation or destroyApp is called directly. Each
 * test starts the MIDlet, changes one setting field by reflection, ends the MIDlet, then uses
 * Game.restart to start a new emulator over the same record store and reads the field back.
 */
import static org.junit.Assert.assertEquals;

import java.util.concurrent.Callable;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void exitFromTheMenuSavesAndDestroysTheMidlet() throws Exception {
        final MIDlet midlet = Game.start("Force-Locale", "en");
        Game.waitForInt("AppMidlet", "gameState", 2, 20000);
        Game.set("FifaMenu", "soundOn", 0); // a setting not saved yet
        Game.press(Game.UP); // EXIT
        Game.press(Game.FIRE);
        Game.waitForInt("FifaMenu", "menuId", 23, 3000);
        Game.press(Game.FIRE); // YES
        Game.waitForInt("AppMidlet", "gameState", 10, 3000);
        // The exit counts as complete only once the emulator's current MIDlet is no longer the one
        // started here.
        Game.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return MIDletBridge.getCurrentMIDlet() != midlet; // notifyDestroyed
            }
        }, 3000);
        Game.restart();
        assertEquals(0, Game.getInt("FifaMenu", "soundOn"));
    }

    @Test
    public void destroyAppSaves() throws Exception {
        MIDlet midlet = Game.start("Force-Locale", "en");
        Game.waitForInt("AppMidlet", "gameState", 2, 20000);
        Game.set("FifaMenu", "vibrationOn", 0);
        // Ends the MIDlet with no menu involved, so only destroyApp can have stored the setting.
        midlet.getClass().getMethod("destroyApp", boolean.class).invoke(midlet, true);
        Game.restart();
        assertEquals(0, Game.getInt("FifaMenu", "vibrationOn"));
    }
}
