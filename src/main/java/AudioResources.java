/**
 * Adds the music track names to the inherited sound, loading-text and panel constants.
 */
public interface AudioResources extends GameResources {
	public static final String[] MUSIC_NAMES = { "music" };
}
