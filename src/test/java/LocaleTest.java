/*
 * Calls resolveLocale directly for pairs of Force-Locale value and device locale, and checks the
 * chosen index into a list of language suffixes, where -1 means none was chosen. It also checks
 * that the call rewrites the suffix array to two-letter codes.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.app.util.MIDletSystemProperties;

public class LocaleTest {

    private static String[] suffixes;

    /** resolveLocale for a Force-Locale value (null: absent) on a device with the given locale. */
    private static int resolve(String forceLocale, String device) throws Exception {
        // Each call starts a new MIDlet so that the JAD carries the wanted Force-Locale. The
        // device locale is set after the start, and the array is made fresh because the call
        // changes it.
        if (forceLocale == null) {
            Game.start();
        } else {
            Game.start("Force-Locale", forceLocale);
        }
        MIDletSystemProperties.setProperty("microedition.locale", device);
        suffixes = new String[] {"en", "fr-fr", "de", "it", "es-es"};
        return (Integer) Game.call("FifaMenu", "resolveLocale", suffixes, -1);
    }

    @Test
    public void forceLocaleModes() throws Exception {
        assertEquals(2, resolve(null, "de-DE"));
        assertArrayEquals(new String[] {"en", "fr", "de", "it", "es"}, suffixes);
        assertEquals(-1, resolve(null, "e"));
        assertEquals(-1, resolve("menu", "de"));
        assertEquals(1, resolve("auto-it", "fr-CA"));
        assertEquals(3, resolve("auto-it", "pt-BR"));
        assertEquals(4, resolve("es-MX", "de"));
        assertEquals(3, resolve("pt", "it-IT"));
    }
}
