/**
 * Holds shared constants: sound effect names, one loading label per language, and four panel
 * coordinates.
 */
public interface GameResources {

    public static final String[] SOUND_NAMES = {"whistle1", "whistle2", "cheer"};
    public static final String[] LOADING_TEXTS = {"LOADING", "CHARGEMENT",
        "LADEVORGANG", "CARICAMENTO", "CARGANDO"};
    public static final int[] PANEL_COORDS = {216, 232, 56, 68};
}
