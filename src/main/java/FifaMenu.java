/*
 * Drives the game's front-end menus on a fixed 128 by 160 screen. It loads a locale's menu
 * resource and team data into byte arrays, lays out and paints menus described by records in
 * screenData, and turns key bits into selection, scrolling and option changes. It also runs a
 * 16-team knockout bracket and keeps settings in a record store. loadStage is called once per
 * AppMidlet.loadStep until stage 8; after that, tick paints the current menu and then handles
 * input each frame. enterMenu resets the shared static state for a menu and runs handleMenuAction
 * phase 2 and layoutItems, while confirming an entry calls handleKey and then phase 3 before the
 * next menu is entered. Every field is static, so all methods share one menu state, and
 * dirtyCounter tells paintScreen that a repaint is owed.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Constructed to load the accent table, allocate the fixed buffers and read saved settings;
 * everything after that goes through static methods and static state.
 */
public final class FifaMenu implements AudioResources {

    /**
     * Index into fontImages that drawText draws glyphs from. Values 0 to 4 are used, and 4 points
     * at the same image as 0.
     */
    public static int fontColor;
    /**
     * Five font sheets. Slots 1 and 2 are decoded with the same palette index, and slot 4 is the
     * same object as slot 0, so releaseResources clears only the first four.
     */
    public static Image[] fontImages;
    /**
     * Font metrics: the first 256 bytes map a character code to a glyph index (255 means no
     * glyph), and 6-byte glyph records start at offset 256. Byte 377 is read throughout as the
     * base unit for line spacing.
     */
    public static byte[] glyphTable;
    /**
     * Drawn at y 25 behind every menu that paintScreen redraws.
     */
    private static Image background;
    /**
     * Seven slots, of which loadStage stage 2 fills only 1, 3 and 6. Slot 3 is drawn above and
     * below the highlighted item, slot 6 at the top right and as a squad status mark, and slot 1
     * under the formation preview dots.
     */
    private static Image[] icons;
    /** Arrow sprite sheet used for the scroll arrows. */
    private static Image arrowsImage;
    /** Arrow sprite frame descriptors. */
    private static byte[] arrowsData;
    /**
     * Whole menu resource for the current locale. Offset 0 holds a little-endian record count
     * followed by 8-byte (id, offset) pairs that findRecordOffset searches.
     */
    public static byte[] screenData;
    /**
     * Shared scratch: while a menu is shown, entry i holds the option value of item i, and
     * wrapText writes its line lengths into the same array from index 0. enterMenu zeroes the
     * first 150 entries before phase 2 sets them.
     */
    private static int[] itemParams;
    /**
     * Output of formatInt: digits followed by a zero byte, later drawn with drawBytesAt.
     */
    private static byte[] textBuffer;
    /**
     * formatInt's per-digit scratch; drawCustomRow cases 62 and 64 also let decodeForm write
     * position codes into it.
     */
    private static byte[] digitBuffer;
    private static char[] charBuffer;
    /**
     * wrapText's copy of the line being measured; 300 bytes, so a wrapped record's line is assumed
     * to fit.
     */
    private static byte[] lineBuffer;
    /**
     * Snapshot of the settings taken when menu 4 opens, written back when menu 4 is left while
     * goingBack is set.
     */
    private static int[] savedSettings;
    /**
     * Indexed by the font byte of a box layout (offset 13).
     */
    private static Font[] fonts;
    /**
     * Line heights per font index; stage 4 sets index 0 to half of textSpacing and 1 and 2 to
     * textSpacing.
     */
    private static int[] fontHeights;
    /**
     * Menu whose record paintScreen and handleInput read each frame.
     */
    private static int menuId;
    /**
     * Horizontal pixel shift of the scroll box, kept between 0 and scrollMax by handleInput.
     */
    private static int scrollOffset;
    /**
     * Zero means no horizontal scrolling, which disables the left and right handling in
     * handleInput.
     */
    private static int scrollMax;
    /**
     * Pixels moved per left or right key; enterMenu resets it to 32 and menu 15 raises it to 120.
     */
    private static int scrollStep;
    /**
     * Menu reached by a back entry (customId 13); enterMenu loads it from byte 4 of the menu
     * record.
     */
    private static int parentMenu;
    /**
     * First item drawn in the item list; handleInput moves it so the selected item stays inside
     * the box.
     */
    private static int firstVisible;
    /**
     * Item under the highlight; handleSelect uses it for type-8 entries, and enterMenu stores it
     * into byte 5 of the menu being left.
     */
    private static int selectedIndex;
    /**
     * Number of rows hidden at the top of the scroll box. drawBracket also uses it, moving the
     * bracket up 15 pixels per step.
     */
    private static int subScroll;
    /**
     * Nonzero when any text, row or item list exceeds its box; paintScreen then draws the scroll
     * arrows.
     */
    private static int hasOverflow;
    /**
     * One bit per arrow sprite frame 0 to 3. Bits 0x1 and 0x2 follow the horizontal scroll; bits
     * 0x4 and 0x8 follow line and row scrolling.
     */
    private static int arrowFlags;
    /**
     * Target menu for a type-3 entry. handleSelect reads it after handleKey and phase 3 have had a
     * chance to change it.
     */
    private static int nextMenu;
    /**
     * True when bit 0 of the layout flags is clear: moving up from the first item jumps to the
     * last and down from the last jumps to the first. When false, both ends stop.
     */
    private static boolean cyclic;
    /**
     * True when bit 1 of the layout flags is clear; it adds a 14-pixel indent and the highlight
     * bar to the item list.
     */
    private static boolean hasHighlight;
    /**
     * When set, the next tick calls loadMatchTeams(true), which clears it again.
     */
    private static boolean kickOffPending;
    /**
     * Set by a back confirm (customIds 6 and 13) or by leaving menu 15. enterMenu then keeps the
     * stored parent link and clears the flag once the new menu is set up.
     */
    private static boolean goingBack;
    /**
     * Items in the current menu; itemTops and itemParams have 150 entries, so at most 149 items
     * fit.
     */
    private static int itemCount;
    /**
     * Offset of the first 4-byte item entry, which follows the rows of the menu record.
     */
    private static int itemsOffset;
    /**
     * Box index that holds the item list.
     */
    private static int itemsBox;
    /**
     * Offset of the box layout record for itemsBox, 18 bytes per box.
     */
    private static int itemsBase;
    private static short[] itemTops;
    /**
     * Row entries in the menu record; each is 4 bytes: text id, type, parameter and custom id.
     */
    private static int rowCount;
    /**
     * Offset of the first row entry, 18 bytes into the menu record.
     */
    private static int rowsBase;
    /**
     * First wrapped line shown in the text box, moved a page at a time by handleInput.
     */
    private static int scrollIndex;
    /**
     * Number of wrapped lines that wrapText produced for the current text box.
     */
    private static int totalLines;
    /**
     * Paint passes still owed. paintScreen draws only while it is positive and takes one per call,
     * and most input sets it to 1 so that one pass follows.
     */
    public static int dirtyCounter;
    /**
     * -1 until resolveLocale picks a locale; it indexes menuFiles, menuSizes and teamFiles.
     */
    public static int localeIndex = -1;
    /**
     * Indexed by localeIndex. menuSizes and teamFiles use the same order, and so does
     * localeSuffixes once resolveLocale has shortened it.
     */
    public static String[] menuFiles = new String[]{"menu_en.bin", "menu_fr.bin", "menu_de.bin", "menu_it.bin", "menu_es.bin"};
    /**
     * Byte counts passed to AppMidlet.loadResource with the matching menu file.
     */
    public static int[] menuSizes = new int[]{8660, 9748, 8964, 9268, 9756};
    /**
     * When nonzero, tick reloads the menu file for localeIndex and returns to menu 0. It is also
     * set when the settings menu is confirmed, even if the locale did not change.
     */
    public static int reloadFlag;
    public static String[] teamFiles = new String[]{"International_en", "International_fr", "International_de", "International_it", "International_es"};
    /**
     * Byte counts for the matching teamFiles entry; all five are the same size.
     */
    public static int[] teamFileSizes = new int[]{5784, 5784, 5784, 5784, 5784};
    /**
     * Pixel offsets of table columns, filled by parseColumns from a layout string.
     */
    private static int[] columnPositions;
    /**
     * Its width in fonts[2], halved, sets the gap on either side of the centre for the two-team
     * statistic rows.
     */
    private static String measureText = "xxxx";
    /**
     * Column layout for the squad screens: each run of characters other than 'x' starts a column
     * at the width of the text before it.
     */
    private static String squadColumns = "xxx8txxxxxxxxxxxxxx88x88x88x88x88x88x88xxxxxxxxxxx";
    /**
     * Column layout used when menus 25 and 26 open.
     */
    private static String shootOutColumns = "xxxxxxxxxxxxx88x";
    /**
     * 22 zero-terminated names of up to 16 bytes, drawn by drawPlayerName.
     */
    public static byte[][] playerNames;
    /**
     * Nine entries read from list 4 by readRecord, each with its length in byte 0.
     */
    public static byte[][] eventTexts;
    /**
     * Two three-letter team codes, with the length 3 stored in byte 0 by loadMatchTeams.
     */
    public static byte[][] teamCodes;
    /**
     * Nine entries read from list 3 by readRecord, length in byte 0.
     */
    public static byte[][] matchTexts;
    /**
     * Team resource: the team count is at byte 17, and 360-byte team records start at offset 24.
     */
    public static byte[] teamData;
    /**
     * Bracket of 32 slots holding round blocks of 16, 8, 4, 2 and 1 teams at offsets 0, 16, 24, 28
     * and 30; -1 marks a slot not yet decided.
     */
    private static byte[] bracketTeams;
    /**
     * Copy of the current round's block, where slots j and j + 1 form a pair for even j.
     */
    private static byte[] roundTeams;
    /**
     * Current tournament round, 0 for the first. It is saved at byte 8 of the settings record, so
     * a tournament survives a restart.
     */
    private static byte round;
    /**
     * The round the selected team went out in, shown by custom row 29.
     */
    private static byte knockoutRound;
    /**
     * Round-tripped through byte 9 of the settings record.
     */
    private static byte flagByte;
    /**
     * Maps squad row to player slot. Swapping two entries in handleKey swaps the players, and
     * loadSquad receives the mapping.
     */
    private static byte[] order;
    /**
     * Formation index, set from menu 18 or the formation picker (customId 61) and written into
     * teamStates for the user's side.
     */
    private static int teamFormation;
    /**
     * Tactic index, set from menu 19 or the tactic picker (customId 63); it also shifts the
     * formation preview dots.
     */
    private static int teamTactic;
    /**
     * Match length setting; minuteLength is ((matchLength * 2 + 3) * 60 * 256 / 90 * 1000) >> 8
     * milliseconds.
     */
    private static int matchLength;
    /**
     * 1, 2 or 3, taken from the selected item of menu 3 plus one; mode 2 runs the bracket.
     */
    public static int gameMode;
    /**
     * Team picked when the tournament started; restored into selectedTeam when the tournament menu
     * is left.
     */
    private static int tournamentTeam;
    /**
     * Only bit 0 is used to enable SoundManager.
     */
    public static int soundOn;
    public static int vibrationOn;
    /**
     * 0, 1 or 2; saving or loading it sets minHandicap to 0, 10 or 20.
     */
    public static int skillLevel;
    /**
     * Team the user controls; team slot comparisons across the bracket and match use this value.
     */
    public static int selectedTeam;
    /**
     * First team of the match; loadMatchTeams puts whichever of teamA and teamB equals
     * selectedTeam first.
     */
    public static int teamA;
    public static int teamB;
    /**
     * Squad row marked as the first half of a swap, or -1 when none is marked.
     */
    private static int markedRow;
    /**
     * Bench swaps made on menu 17 in the current match; loadMatchTeams resets it.
     */
    private static int substitutionCount;
    /**
     * Bench rows already used in a swap on menu 17; -1 fills unused slots after a new match.
     */
    private static byte[] substitutedRows;
    /**
     * Match figures kept in pairs per team. Entries 0 and 1 are the score pair, and 10 and 11 are
     * percentages derived from 12 and 13 when menu 20 opens.
     */
    public static int[] matchStats;
    /**
     * Position code for each of the 15 squad rows, used to pick the row colour and the position
     * label.
     */
    private static byte[] rowPositions;
    /**
     * Status per player slot; statuses 2 and 4 draw a red mark and make the row unselectable, and
     * status 4 also blocks swaps.
     */
    public static byte[] playerStatus;
    /**
     * Marks which team numbers shuffleBracket has already placed.
     */
    private static byte[] usedFlags;
    /**
     * Sprite sheet for the side selection on menu 12, loaded when that menu opens and dropped when
     * it is left.
     */
    private static Image userImage;
    private static byte[] userData;
    /**
     * 16-byte names cut from each team record by loadTeamData.
     */
    private static String[] teamNames;
    /**
     * Three-letter codes cut from byte 27 of each team record.
     */
    private static String[] teamCodeTexts;
    /**
     * Indexed by rowPositions entries. Index 10 is the value loadStage case 16/17 writes before
     * loadFormation overwrites some rows.
     */
    private static int[] rowColorTable = new int[]{15002871, 15002871, 15002871, 15002871, 15002871, 15002871, 15002871, 15002871, 15002871, 15002871, 12371153};
    /**
     * glyphTable[377] * 3; drawing code recomputes it right before use so it follows the current
     * font table.
     */
    public static int textSpacing = 0;
    /**
     * One key sequence per row, ended by -1. comboIndices holds how far each row has been matched,
     * and cheatsOn flips when a row completes.
     */
    private static int[][] cheatCodes = new int[][]{{4, 4, 1, 2, 8, 4, -1}, {4, 4, 4, 4, 8, 4, -1}, {1, 1, 1, 1, 2, 4, -1}, {2, 2, 2, 2, 1, 8, -1}, {8, 8, 8, 8, 4, 2, -1}};
    /**
     * Progress into each row of cheatCodes; a key that does not match resets that row to 0.
     */
    private static int[] comboIndices = new int[5];
    /**
     * Six flags, of which key sequences toggle the first five; loadMatchTeams clears all six for a
     * new match.
     */
    public static boolean[] cheatsOn = new boolean[]{false, false, false, false, false, false};
    /**
     * The array reference is final, but resolveLocale shortens entries in place, so "fr-fr"
     * becomes "fr" and "es-es" becomes "es" because no other entry starts with those two letters.
     */
    public static final String[] localeSuffixes = new String[]{"en", "fr-fr", "de", "it", "es-es"};
    /**
     * Two bytes per code from 192: the base letter to draw and measure, and the index of the
     * accent glyph to draw above it.
     */
    public static byte[] accentTable;
    /**
     * When true, every glyph is followed by one extra pixel; drawPlayerName turns it off for its
     * call.
     */
    public static boolean letterSpacing = true;
    /**
     * Raised by 2 after a win or loss by more than five goals, never allowed below minHandicap,
     * and reset to 0 when the tournament menu is left.
     */
    public static int handicap = 0;
    public static int minHandicap = 0;
    /**
     * Help page titles by helpPage; drawCustomRow case 2 draws them on menu 28.
     */
    private static byte[] helpTitleIds = new byte[]{51, 52, 53, 54, 55, 56, 57, 58, 59, 60};
    /**
     * Help page bodies by helpPage; handleKey writes the chosen one into the first row of menu 28.
     */
    private static byte[] helpTextIds = new byte[]{41, 42, 43, 44, 45, 46, 47, 48, 49, 50};
    /**
     * Help page 0 to 9; customId 1 selects page 0 and customIds 111 to 119 select pages 1 to 9.
     */
    private static int helpPage;

    /**
     * Order matters: defaults from the application properties are set first, and loadSettings runs
     * after them so that saved values replace them.
     */
    public FifaMenu() {
        // Accent pairs are needed by measureBytes and drawText before any text is drawn.
        accentTable = AppMidlet.loadResource("/accents.bin", 122);
        matchStats = new int[14];
        playerStatus = new byte[15];
        substitutedRows = new byte[3];
        playerNames = new byte[22][17];
        eventTexts = new byte[9][16];
        teamCodes = new byte[2][4];
        matchTexts = new byte[9][20];
        columnPositions = new int[10];
        bracketTeams = new byte[32];
        roundTeams = new byte[16];
        order = new byte[16];
        savedSettings = new int[6];
        usedFlags = new byte[16];
        System.gc();
        // Sound is on unless the Sound-Default property is exactly "Off" or "OFF"; any other
        // value, or no property, leaves it on.
        soundOn = 1;
        String soundDefault;
        if ((soundDefault = AppMidlet.midlet.getAppProperty("Sound-Default")) != null && (soundDefault.equals("On") || soundDefault.equals("ON"))) {
            soundOn = 1;
        } else if (soundDefault != null && (soundDefault.equals("Off") || soundDefault.equals("OFF"))) {
            soundOn = 0;
        }
        // Same rule as sound, read from the VIBRATIONDEFAULT property.
        vibrationOn = 1;
        String vibrationDefault;
        if ((vibrationDefault = AppMidlet.midlet.getAppProperty("VIBRATIONDEFAULT")) != null && (vibrationDefault.equals("On") || vibrationDefault.equals("ON"))) {
            vibrationOn = 1;
        } else if (vibrationDefault != null && (vibrationDefault.equals("Off") || vibrationDefault.equals("OFF"))) {
            vibrationOn = 0;
        }
        // Defaults that a saved record replaces in loadSettings.
        skillLevel = 0;
        matchLength = 1;
        // Identity mapping: squad row i shows player slot i until handleKey swaps entries.
        for (int i = 0; i < 16; ++i) {
            order[i] = (byte) i;
        }
        System.gc();
        // With no record store the defaults above stay; the return value is not used here.
        loadSettings();
        // Sound follows bit 0 of soundOn, whether it came from a property or from the saved
        // record.
        SoundManager.setEnabled((soundOn & 1) == 1);
    }

    /**
     * Needs localeIndex to be 0 to 4, because it indexes teamFiles and teamFileSizes directly.
     */
    private static void loadTeamData() {
        teamData = AppMidlet.loadResource(teamFiles[localeIndex], teamFileSizes[localeIndex]);
        if (teamData != null) {
            byte count;
            // Team count is a signed byte at offset 17; a count above 127 would be negative and
            // make the allocation fail.
            teamNames = new String[count = teamData[17]];
            teamCodeTexts = new String[count];
            for (int i = 0; i < count; ++i) {
                // Team i starts at 24 + i * 360, so team 2's record starts at 744 and its code at
                // 771.
                int teamRecord = 24 + i * 360;
                teamNames[i] = new String(teamData, teamRecord + 0, 16);
                teamCodeTexts[i] = new String(teamData, teamRecord + 27, 3);
            }
            System.gc();
        } else {
            // Leaves teamCodeTexts as it was; callers that draw names need teamNames to be
            // present.
            teamNames = null;
        }
    }

    public static void setFontColor(final int fontColor) {
        FifaMenu.fontColor = fontColor;
    }

    /**
     * Does one load step per call and returns true only for stage 8, which also resets
     * AppMidlet.loadStep to 0. Any other stage, including the unused numbers 6 and 7 and a stage
     * whose work throws, advances loadStep and returns false. Stage 1 must run before stage 4,
     * which reads glyphTable, and stages 0 and 3 before stage 5, which enters a menu using
     * screenData and itemParams.
     */
    public static boolean loadStage(final int stage) {
        try {
            switch (stage) {
                default: {
                    break;
                }
                case 0: {
                    if (playerStatus != null) {
                        // Runs only when playerStatus exists, which the constructor ensures.
                        for (int i = 0; i < 11; ++i) {
                            // Copies each row's status from menuData into playerStatus, using the
                            // slot index held in element 36.
                            playerStatus[AppMidlet.teamPlayers[0][i][36]] = (byte) AppMidlet.teamPlayers[0][i][32];
                        }
                    }
                    // resolveLocale changes nothing once localeIndex is set, so a saved locale
                    // from loadSettings wins over detection.
                    localeIndex = resolveLocale(localeSuffixes, localeIndex);
                    // An unresolved locale still loads the first menu file, so stage 5 can show
                    // menu 31 from it.
                    if (localeIndex < 0) {
                        screenData = AppMidlet.loadResource(menuFiles[0], menuSizes[0]);
                    } else {
                        screenData = AppMidlet.loadResource(menuFiles[localeIndex], menuSizes[localeIndex]);
                    }
                    // With localeIndex still -1 the teamFiles lookup throws; the catch below
                    // absorbs it and the stage still advances.
                    loadTeamData();
                    System.gc();
                    break;
                }
                case 1: {
                    glyphTable = null;
                    fontImages = null;
                    System.gc();
                    // Slots 1 and 2 are decoded with palette index 2, slot 3 with 1, and slot 0
                    // with 0; slot 4 reuses slot 0.
                    fontImages = new Image[5];
                    // The palette table and the PNG bytes are kept as raw arrays so that
                    // decodeImage can recolour one sheet several times.
                    final byte[] palettes = AppMidlet.loadResource("/mfpal.bin", 176);
                    final byte[] fontSheet = AppMidlet.loadResource("/mf.png", 818);
                    fontImages[0] = AppMidlet.decodeImage(fontSheet, palettes, 818, 0);
                    fontImages[2] = AppMidlet.decodeImage(fontSheet, palettes, 818, 2);
                    fontImages[1] = AppMidlet.decodeImage(fontSheet, palettes, 818, 2);
                    fontImages[3] = AppMidlet.decodeImage(fontSheet, palettes, 818, 1);
                    fontImages[4] = fontImages[0];
                    // Resets colour to sheet 0 for whatever is drawn next.
                    setFontColor(0);
                    System.gc();
                    // Loaded after the images and the gc call so that the sheets are released
                    // first when memory is short.
                    glyphTable = AppMidlet.loadResource("/mfb", 658);
                    break;
                }
                case 2: {
                    background = Image.createImage("/bg.png");
                    arrowsImage = Image.createImage("/arrows.png");
                    arrowsData = AppMidlet.loadResource("/arrows.bin", 16);
                    // Only slots 1, 3 and 6 get images; slots 0, 2, 4 and 5 stay null and must not
                    // be used by rows of type 2.
                    icons = new Image[7];
                    icons[0] = null;
                    icons[1] = Image.createImage("/sp");
                    icons[3] = Image.createImage("/divider.png");
                    icons[2] = null;
                    icons[4] = null;
                    icons[5] = null;
                    icons[6] = Image.createImage("/mea.png");
                    break;
                }
                case 5: {
                    // Menu 31 is entered when no locale is resolved; otherwise menu 0. In both
                    // cases the previous menu is also 0.
                    if (localeIndex < 0) {
                        enterMenu(31, 0);
                        break;
                    }
                    enterMenu(0, 0);
                    break;
                }
                case 3: {
                    // 150 entries bound both the item count (one slot is the height sentinel) and
                    // the wrapped line count.
                    itemTops = new short[150];
                    itemParams = new int[150];
                    charBuffer = new char[300];
                    lineBuffer = new byte[300];
                    textBuffer = new byte[128];
                    digitBuffer = new byte[16];
                    rowPositions = new byte[15];
                    break;
                }
                case 4: {
                    fonts = new Font[3];
                    fontHeights = new int[3];
                    // Example: if glyphTable[377] is 4, textSpacing is 12, so the heights are 6,
                    // 12 and 12.
                    textSpacing = glyphTable[377] * 3;
                    fontHeights[0] = textSpacing >> 1;
                    fontHeights[1] = textSpacing;
                    fontHeights[2] = textSpacing;
                    // Font.getFont(64, 0, 8) is the proportional plain small font and
                    // Font.getFont(64, 1, 0) the proportional bold medium font under the MIDP
                    // constants; fonts 0 and 1 share one object.
                    fonts[0] = (fonts[1] = Font.getFont(64, 0, 8));
                    fonts[2] = Font.getFont(64, 1, 0);
                    break;
                }
                // Final stage: the loading loop sees true and loadStep starts again from 0.
                case 8: {
                    AppMidlet.loadStep = 0;
                    return true;
                }
            }
        } catch (Exception ex) {
        }
        System.gc();
        // Reached after every stage other than 8, even one that threw.
        ++AppMidlet.loadStep;
        return false;
    }

    /**
     * Works only when currentLocale is -1; otherwise it returns it unchanged. The Force-Locale
     * property chooses a mode: missing or shorter than two letters means detect from the device
     * (mode 2); "menu" means leave the locale unset so the language menu appears (mode 1);
     * "auto-xx" means detect and fall back to xx (mode 3); any other value means use it and fall
     * back to detection (mode 4).
     */
    private static int resolveLocale(String[] suffixes, final int currentLocale) {
        String forceLocale = AppMidlet.midlet.getAppProperty("Force-Locale");
        int result;
        // result stays at currentLocale, so with mode 1 it stays -1 and loadStage stage 5 shows
        // menu 31.
        int detectLocale = result = currentLocale;
        if (currentLocale == -1) {
            int mode;
            if (forceLocale == null) {
                mode = 2;
            } else if ((forceLocale = forceLocale.toLowerCase().trim()).length() < 2) {
                mode = 2;
            } else if (forceLocale.equals("menu")) {
                mode = 1;
            } else if (forceLocale.startsWith("auto-")) {
                mode = 3;
                forceLocale = forceLocale.substring(5);
            } else {
                mode = 4;
            }
            // Shorten locale codes to two letters where that stays unambiguous.
            for (int i = 0; i < suffixes.length; ++i) {
                // Example: for "de" nothing changes; for "fr-fr" the prefix "fr" is kept because
                // no other entry starts with "fr".
                if (suffixes[i].length() > 2) {
                    final String substring = suffixes[i].substring(0, 2);
                    int unique = 1;
                    // Any other entry with the same first two letters keeps the long form, so the
                    // two locales stay distinct.
                    for (int j = 0; j < suffixes.length; ++j) {
                        if (i != j && suffixes[j].startsWith(substring)) {
                            unique = 0;
                            break;
                        }
                    }
                    if (unique != 0) {
                        suffixes[i] = substring;
                    }
                }
            }
            // Both "auto" handling and plain detection try the device locale first.
            if (mode == 2 || mode == 3) {
                detectLocale = detectLocale(suffixes);
            }
            // Mode 3 falls back to the forced value only when detection failed; mode 4 tries it
            // first.
            if (mode == 4 || (mode == 3 && detectLocale == -1)) {
                int k = 0;
                while (k < suffixes.length) {
                    // Prefix match, so a forced "de-at" still selects "de" at index 2.
                    if (forceLocale.startsWith(suffixes[k])) {
                        detectLocale = k;
                        break;
                    }
                    ++k;
                }
            }
            // Forced text that matches no entry still gets device detection.
            if (mode == 4 && detectLocale == -1) {
                detectLocale = detectLocale(suffixes);
            }
            result = detectLocale;
        }
        return result;
    }

    /**
     * Returns the index of the first entry that the lower-case device locale starts with, or -1.
     * Example: "de-DE" becomes "de-de" and returns 2.
     */
    private static int detectLocale(final String[] suffixes) {
        String property;
        String deviceLocale;
        int localeLength;
        // A missing property or one shorter than two characters yields -1.
        if ((property = System.getProperty("microedition.locale")) != null && (localeLength = (deviceLocale = property.toLowerCase().trim()).length()) >= 2) {
            for (int i = 0; i < suffixes.length; ++i) {
                // An entry longer than the device locale that extends it, such as "fr-fr" against
                // device "fr", ends the search with no match.
                if (suffixes[i].length() > localeLength && suffixes[i].startsWith(deviceLocale)) {
                    break;
                }
                if (deviceLocale.startsWith(suffixes[i])) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Drops references so the garbage collector can reclaim them; loadStage must run again before
     * anything is painted, since paintScreen reads these arrays without checks.
     */
    public static void releaseResources() {
        teamData = null;
        screenData = null;
        background = null;
        arrowsImage = null;
        arrowsData = null;
        if (icons != null) {
            icons = null;
        }
        itemTops = null;
        itemParams = null;
        charBuffer = null;
        lineBuffer = null;
        textBuffer = null;
        digitBuffer = null;
        rowPositions = null;
        // The fonts array itself is kept; only its entries are cleared.
        if (fonts != null) {
            fonts[0] = null;
            fonts[1] = null;
            fonts[2] = null;
        }
        fontHeights = null;
        // Slot 4 aliases slot 0, so clearing slot 0 here is enough for both.
        if (FifaMenu.fontImages != null) {
            FifaMenu.fontImages[0] = null;
            FifaMenu.fontImages[1] = null;
            FifaMenu.fontImages[2] = null;
            FifaMenu.fontImages[3] = null;
        }
        FifaMenu.glyphTable = null;
        teamNames = null;
        teamCodeTexts = null;
        userImage = null;
        userData = null;
        System.gc();
    }

    /**
     * Copies entry of list into array with its length in byte 0 and the text from byte 1; array
     * must hold length + 1 bytes. The length is stored as a byte, so a 5-byte text gives array[0]
     * = 5.
     */
    private static void readRecord(final int list, final int entry, final byte[] array) {
        final int rowOffset = getCellOffset(list, entry);
        // Each record starts with a little-endian 16-bit length.
        final int length = (FifaMenu.screenData[rowOffset + 0] & 0xFF) | (FifaMenu.screenData[rowOffset + 1] & 0xFF) << 8;
        System.arraycopy(FifaMenu.screenData, rowOffset + 2, array, 1, length);
        array[0] = (byte) length;
    }

    /**
     * Little-endian: bytes 16, 2, 0, 0 at offset give 16 + 2 * 256 = 528.
     */
    private static int readInt(final int offset) {
        return (FifaMenu.screenData[offset] & 0xFF) | (FifaMenu.screenData[offset + 1] & 0xFF) << 8 | (FifaMenu.screenData[offset + 2] & 0xFF) << 16 | (FifaMenu.screenData[offset + 3] & 0xFF) << 24;
    }

    /**
     * Linear search of the directory at offset 0: a count, then (id, offset) pairs 8 bytes apart.
     * Returns -1 when id is not there.
     */
    private static int findRecordOffset(final int id) {
        final int count = readInt(0);
        int index = 0;
        int nextPair = 4;
        while (true) {
            final int pair = nextPair;
            if (index >= count) {
                return -1;
            }
            if (readInt(pair) == id) {
                return readInt(pair + 4);
            }
            ++index;
            nextPair = pair + 8;
        }
    }

    /**
     * Returns the offset of entry n in table: the table record starts with an entry count, and
     * entry n's offset is at 4 + n * 4, so n = 3 reads from recordOffset + 16. Callers use table 0
     * for text records, 2 for menu records and 4 for box layouts.
     */
    private static int getRowOffset(final int n, final int table) {
        final int recordOffset = findRecordOffset(table);
        // n at or past the count gives -1, which callers pass on as an offset without checking.
        if (n < readInt(recordOffset + 0)) {
            return readInt(recordOffset + (n << 2) + 4);
        }
        return -1;
    }

    /**
     * Cells are two-level: table 1 selects a list, then index selects an entry within it.
     */
    private static int getCellOffset(final int list, final int index) {
        // Same lookup twice: the list offset from table 1, then the entry offset inside that list.
        final int rowOffset = getRowOffset(list, 1);
        if (index < readInt(rowOffset + 0)) {
            return readInt(rowOffset + (index << 2) + 4);
        }
        return -1;
    }

    /**
     * Number of entries in list, used to wrap option values.
     */
    private static int getCount(final int list) {
        return readInt(getRowOffset(list, 1) + 0);
    }

    /** Returns the box offset of the last text row (low 16 bits) together with its row index (high bits), or -1. */
    private static int findTextBox(final int menuRecord) {
        // Later matches overwrite earlier ones, so the last type-1 row wins.
        int found = -1;
        int row = 0;
        for (int box = 0; box < 4; ++box) {
            // Bytes 6 to 9 of the menu record hold the row count of each of four boxes; the global
            // row index keeps counting across boxes.
            final int rows = FifaMenu.screenData[menuRecord + 6 + box] & 0xFF;
            for (int i = 0; i < rows; ++i, ++row) {
                if ((FifaMenu.screenData[FifaMenu.rowsBase + (row << 2) + 1] & 0xFF) == 0x1) {
                    // Box offset is layout + 8 + box * 18. Callers take it back with & 0xFFFF, so
                    // it relies on the layout sitting below offset 65536. Box 1 at row 5 returns
                    // (5 << 16) | offset.
                    found = getRowOffset(FifaMenu.screenData[menuRecord + 2] & 0xFF, 4) + 8 + box * 18 | row << 16;
                }
            }
        }
        return found;
    }

    /**
     * Menu records hold: byte 0 row count, 1 item count, 2 layout id, 3 item box, 4 parent, 5
     * saved index, 6 to 9 rows per box, 10 to 17 two 4-byte soft key entries, then rows from 18
     * and items after them.
     */
    public static void enterMenu(final int newMenu, final int fromMenu) {
        final int fromRecord = getRowOffset(fromMenu, 2);
        // The old menu's selection is stored, but selectedIndex restarts at 0 below.
        FifaMenu.screenData[fromRecord + 5] = (byte) FifaMenu.selectedIndex;
        final int newRecord = getRowOffset(newMenu, 2);
        // The parent link is rewritten only on forward navigation. While goingBack the stored
        // parent is kept, so going back keeps its target.
        if (!FifaMenu.goingBack) {
            FifaMenu.screenData[newRecord + 4] = (byte) fromMenu;
        }
        // Read back even when not rewritten, so a back navigation lands on the stored parent.
        parentMenu = FifaMenu.screenData[newRecord + 4];
        menuId = newMenu;
        selectedIndex = 0;
        // Every scroll position starts at zero in a new menu; phase 2 may then raise scrollMax or
        // scrollStep.
        scrollIndex = (firstVisible = (subScroll = (FifaMenu.scrollOffset = (FifaMenu.scrollMax = 0))));
        FifaMenu.scrollStep = 32;
        final int menuRecord = getRowOffset(newMenu, 2);
        rowCount = (FifaMenu.screenData[menuRecord + 0] & 0xFF);
        FifaMenu.rowsBase = menuRecord + 18;
        itemCount = (FifaMenu.screenData[menuRecord + 1] & 0xFF);
        FifaMenu.itemsOffset = menuRecord + 18 + rowCount * 4;
        itemsBox = (FifaMenu.screenData[menuRecord + 3] & 0xFF);
        // Layout record: an int count of boxes, then byte 4 holds flags, byte 5 the row step and
        // byte 6 the scroll box, and boxes start at 8.
        final int firstBox = getRowOffset(FifaMenu.screenData[menuRecord + 2] & 0xFF, 4) + 8;
        FifaMenu.hasHighlight = (FifaMenu.cyclic = true);
        // Flag bit 0 turns off wrap-around, bit 1 turns off the highlight bar.
        if ((FifaMenu.screenData[firstBox - 4] & 0x1) != 0x0) {
            FifaMenu.cyclic = false;
        }
        if ((FifaMenu.screenData[firstBox - 4] & 0x2) != 0x0) {
            FifaMenu.hasHighlight = false;
        }
        itemsBase = firstBox + itemsBox * 18;
        // Five paint passes follow. While the counter is above 5, handleSelect ignores confirms
        // and drawCustomRow skips custom rows.
        FifaMenu.dirtyCounter = 5;
        // Option values from the previous menu would leak into this one without the reset; phase 2
        // runs afterwards so its values stick.
        for (int i = 0; i < 150; ++i) {
            itemParams[i] = 0;
        }
        // Phase 2 runs before layoutItems, so row counts and values it writes are in place for
        // layout.
        handleMenuAction(newMenu, 2);
        layoutItems();
        // Cleared only at the end, so handleMenuAction and the parent logic above see the back
        // flag.
        FifaMenu.goingBack = false;
    }

    /**
     * Measures the current menu: wraps the text box if there is one and computes item positions.
     * Both parts can set hasOverflow and the vertical arrow bits. Must follow any change to rows,
     * items or fontHeights.
     */
    private static void layoutItems() {
        FifaMenu.hasOverflow = 0;
        FifaMenu.totalLines = 0;
        FifaMenu.arrowFlags = 0;
        final int textBox;
        if ((textBox = findTextBox(getRowOffset(FifaMenu.menuId, 2))) >= 0) {
            final int textRow = textBox >> 16;
            final int textBoxOffset = textBox & 0xFFFF;
            wrapText(getRowOffset(FifaMenu.screenData[FifaMenu.rowsBase + (textRow << 2) + 0] & 0xFF, 0), FifaMenu.screenData[textBoxOffset + 16] & 0xFF);
            // Compares line count with lines that fit: a box height of 60 with a 12-pixel font
            // fits 60 / 13 = 4 lines, so 5 lines turn on the arrows.
            if (FifaMenu.totalLines > (FifaMenu.screenData[textBoxOffset + 17] & 0xFF) / (fontHeights[FifaMenu.screenData[textBoxOffset + 13]] + 1)) {
                FifaMenu.hasOverflow = 1;
                FifaMenu.arrowFlags |= 0xC;
            }
        }
        int listHeight = 0;
        // All items use the font of the item box.
        final byte font = FifaMenu.screenData[FifaMenu.itemsBase + 13];
        for (int i = 0; i < itemCount; ++i) {
            // The measured width is not stored; itemTops depend only on heights.
            measureRecord(getRowOffset(FifaMenu.screenData[FifaMenu.itemsOffset + (i << 2) + 0] & 0xFF, 0));
            // itemTops[i] is the y of item i relative to the list top. Option items get an extra
            // half line for their value row.
            itemTops[i] = (short) listHeight;
            // Option items (type 4) other than custom ids 0x4A and 0x4B need a second row for
            // their value.
            if ((FifaMenu.screenData[FifaMenu.itemsOffset + (i << 2) + 1] & 0xFF) == 0x4 && (FifaMenu.screenData[FifaMenu.itemsOffset + (i << 2) + 3] & 0xFF) != 0x4A && (FifaMenu.screenData[FifaMenu.itemsOffset + (i << 2) + 3] & 0xFF) != 0x4B) {
                listHeight += (fontHeights[font] >> 1) + 3;
            }
            // Example with fontHeights 12 for font 1: a plain item takes 6 + 3 = 9 pixels and an
            // option item 18; with font 0 a plain item takes its full height plus 1.
            if (font != 0) {
                listHeight += (fontHeights[font] >> 1) + 3;
            } else {
                listHeight += fontHeights[font] + 1;
            }
        }
        // The one-pixel allowance matches the test handleInput uses to move firstVisible.
        if (listHeight > (FifaMenu.screenData[FifaMenu.itemsBase + 17] & 0xFF) + 1) {
            FifaMenu.hasOverflow = 1;
            FifaMenu.arrowFlags |= 0xC;
        }
        // The sentinel entry holds the total height, so itemTops[i + 1] - itemTops[i] is item
        // i's height. The array has 150 entries, so at most 149 items.
        itemTops[itemCount] = (short) listHeight;
    }

    /**
     * Pixel width of count bytes from start. Accented letters are measured as their base letter, and
     * bytes without a glyph (255) fall back to glyph 0. Glyph records are 6 bytes from offset 256,
     * and byte 0 of a record is the advance.
     */
    private static int measureBytes(final byte[] array, final int start, final int count) {
        // Sum of glyph advances; letterSpacing adds one pixel per byte, so "ab" with advances 5
        // and 4 measures 11.
        int width = 0;
        for (int i = 0; i < count; ++i) {
            int code;
            // Codes 192 to 252 are replaced by their base letter, except 198, 199, 223, 230 and
            // 231, which have their own glyphs; 161 and 191 are outside the range anyway.
            if ((code = (array[i + start] & 0xFF)) >= 192 && code <= 252 && code != 199 && code != 231 && code != 230 && code != 198 && code != 161 && code != 191 && code != 223) {
                // The shift binds after the subtraction, so the pair for code 233 starts at (233 -
                // 192) * 2 = 82.
                code = FifaMenu.accentTable[code - 192 << 1];
            }
            int glyph;
            if ((glyph = (FifaMenu.glyphTable[code] & 0xFF)) == 255) {
                glyph = 0;
            }
            // Byte 0 of a glyph record is the advance width.
            width += FifaMenu.glyphTable[glyph * 6 + 0 + 256];
            if (FifaMenu.letterSpacing) {
                ++width;
            }
        }
        return width;
    }

    /**
     * Anchors: 20 draws from top-left, 17 centres horizontally, 36 and 40 lift the text by one
     * line unit (40 also right-aligns), and any other value right-aligns. The glyph images come
     * from fontImages[fontColor], so setFontColor chooses the text colour.
     */
    public static void drawText(final Graphics graphics, final byte[] array, final int start, final int count, int x, int y, final int anchor) {
        // Adjusts x and y for the anchor, then draws glyph by glyph, clipping the graphics to each
        // glyph and drawing the whole sheet shifted so that the glyph lands at x. The clip is left
        // on the last glyph, so callers set the clip again before other drawing.
        Label_0130:
        {
            // Only anchor 20 skips measuring, since it needs no width.
            if (anchor != 20) {
                final int measureBytes = measureBytes(array, start, count);
                if (anchor == 40) {
                    x -= measureBytes;
                    y -= FifaMenu.glyphTable[377];
                    break Label_0130;
                }
                if (anchor == 36) {
                    y -= FifaMenu.glyphTable[377];
                    break Label_0130;
                }
                if (anchor == 17) {
                    x -= measureBytes >> 1;
                    break Label_0130;
                }
                x -= measureBytes;
            } else {
                // Top-left text is moved down by half a line unit.
                y += (FifaMenu.glyphTable[377] >> 1);
            }
        }
        // Accent glyphs are the last records in the table, counted back from its end.
        final int length = FifaMenu.glyphTable.length;
        for (int i = 0; i < count; ++i) {
            int code;
            if ((code = (array[i + start] & 0xFF)) >= 192 && code <= 252 && code != 199 && code != 231 && code != 230 && code != 198 && code != 161 && code != 191 && code != 223) {
                // Draw the accent glyph, then fall back to the base letter.
                final int accentGlyph = ((length - 256) / 6 - 5 + FifaMenu.accentTable[(code - 192 << 1) + 1]) * 6 + 256;
                // Glyph rows sit on a baseline 11 pixels below y, raised by byte 5 of the record.
                final int accentY = y + 10 - FifaMenu.glyphTable[accentGlyph + 5] + 1;
                code = FifaMenu.accentTable[code - 192 << 1];
                // The accent is drawn at the current x without advancing, so the base letter drawn
                // next sits under it.
                graphics.setClip(x, accentY - 0, FifaMenu.glyphTable[accentGlyph + 0], FifaMenu.glyphTable[accentGlyph + 1]);
                graphics.drawImage(FifaMenu.fontImages[FifaMenu.fontColor], x - (FifaMenu.glyphTable[accentGlyph + 2] & 0xFF), accentY - (FifaMenu.glyphTable[accentGlyph + 3] & 0xFF) - 0, Graphics.TOP | Graphics.LEFT);
            }
            int n9;
            if ((n9 = (FifaMenu.glyphTable[code] & 0xFF)) != 255) {
                // Glyph record bytes: 0 width, 1 height, 2 and 3 the glyph's position in the
                // sheet, 5 vertical offset.
                final int glyphRecord = n9 * 6 + 256;
                n9 = y + 10 - FifaMenu.glyphTable[glyphRecord + 5] + 1;
                graphics.setClip(x, n9, FifaMenu.glyphTable[glyphRecord + 0], FifaMenu.glyphTable[glyphRecord + 1]);
                graphics.drawImage(FifaMenu.fontImages[FifaMenu.fontColor], x - (FifaMenu.glyphTable[glyphRecord + 2] & 0xFF), n9 - (FifaMenu.glyphTable[glyphRecord + 3] & 0xFF), Graphics.TOP | Graphics.LEFT);
                // The advance here uses byte 0 read as unsigned, as in measureBytes, so widths
                // agree with measured layouts.
                x += (FifaMenu.glyphTable[glyphRecord + 0] & 0xFF);
                if (!FifaMenu.letterSpacing) {
                    continue;
                }
                ++x;
            } else {
                // Codes without a glyph advance by the width of glyph 0 and draw nothing.
                x += (FifaMenu.glyphTable[256] & 0xFF);
            }
        }
    }

    /**
     * lineBuffer receives the bytes up to the first zero. The draw still uses the full length count
     * from the source array.
     */
    private static void drawBytesAt(final Graphics graphics, final byte[] array, int pos, int length, final int x, final int y, final int anchor) {
        // Copies of the length and start are kept because the copy loop below moves pos.
        final int drawLength = length;
        final int start = pos;
        try {
            // The catch absorbs a length that runs past the end of array, so only the buffer copy
            // is cut short.
            for (int i = 0; i < length && array[pos] != 0; ++i, ++pos) {
                lineBuffer[i] = (byte) (array[pos] & 0xFF);
            }
        } catch (Exception ex) {
        }
        // Nothing is drawn for a zero or negative length.
        if (drawLength > 0) {
            drawText(graphics, array, start, drawLength, x, y, anchor);
        }
    }

    /**
     * Looks up text record textId in table 0 and draws it.
     */
    private static void drawRecordText(final Graphics graphics, final int textId, final int x, final int y, final int anchor) {
        drawRecordAt(graphics, getRowOffset(textId, 0), x, y, anchor);
    }

    /**
     * Text records are a 16-bit little-endian length followed by the bytes.
     */
    private static void drawRecordAt(final Graphics graphics, final int record, final int x, final int y, final int anchor) {
        drawBytesAt(graphics, FifaMenu.screenData, record + 2, (FifaMenu.screenData[record + 0] & 0xFF) | (FifaMenu.screenData[record + 1] & 0xFF) << 8, x, y, anchor);
    }

    /**
     * Returns the width of all length bytes; the copy into charBuffer stops at the first zero and
     * does not affect the result.
     */
    private static int measureWrapped(final byte[] array, int pos, int length) {
        final int count = length;
        final int start = pos;
        for (int j = 0; j < length && array[pos] != 0; ++j, ++pos) {
            charBuffer[j] = (char) (array[pos] & 0xFF);
        }
        return measureBytes(array, start, count);
    }

    /**
     * Width of a text record, read from its length prefix; used by layoutItems and to place option
     * arrows.
     */
    private static int measureRecord(final int record) {
        return measureWrapped(FifaMenu.screenData, record + 2, (FifaMenu.screenData[record + 0] & 0xFF) | (FifaMenu.screenData[record + 1] & 0xFF) << 8);
    }

    /**
     * Draws a filled arrowhead: each column moves step pixels sideways and one down, and is two
     * pixels shorter. A height of 7 gives columns of 7, 5, 3 and 1.
     */
    private static void drawArrowhead(final Graphics graphics, int x, int y, int height, final int step) {
        // Each pass draws a column; step -1 moves columns left, so the arrowhead points left, and
        // step 1 points it right.
        while (height > 0) {
            graphics.drawRect(x, y, 1, height);
            x += step;
            ++y;
            height -= 2;
        }
    }

    /** Splits the record at the given offset into lines no wider than the given width; line lengths go to itemParams. */
    private static void wrapText(int n, int maxWidth) {
        // Two pixels of margin are kept inside the box width.
        maxWidth -= 2;
        final int length = (FifaMenu.screenData[n + 0] & 0xFF) | (FifaMenu.screenData[n + 1] & 0xFF) << 8;
        n += 2;
        int lineStart = 0;
        int breakAt = -1;
        int lines = 0;
        boolean mustBreak = false;
        for (int i = 0; i < length; ++i) {
            char c = (char) (FifaMenu.screenData[n + i] & 0xFF);
            // lineBuffer always holds bytes from lineStart to i, refilled after each break because
            // i is moved back.
            FifaMenu.lineBuffer[i - lineStart] = (byte) c;
            // A break is considered only at spaces, newlines and the last byte. The width is taken
            // from lineBuffer, which holds the current line so far; the last byte counts itself.
            if (i == length - 1 || c == ' ' || c == '\n') {
                final int width = measureBytes(FifaMenu.lineBuffer, 0, i - lineStart + (i == length - 1 ? 1 : 0));
                if (i == length - 1) {
                    if (width >= maxWidth) {
                        mustBreak = true;
                    }
                } else if (width < maxWidth) {
                    // Remembers the last space that still fits; a later break uses it.
                    breakAt = i;
                } else {
                    mustBreak = true;
                }
            }
            // A newline always ends the line, even when it is short.
            if (c == '\n') {
                mustBreak = true;
            }
            if (mustBreak) {
                // No space fits: step back from i until the bytes up to i fit, which splits a long
                // word.
                if (breakAt == -1) {
                    while (measureBytes(FifaMenu.lineBuffer, 0, i - lineStart + 1) >= maxWidth) {
                        --i;
                    }
                    breakAt = i;
                    // Reloaded so the newline test below looks at the byte actually ending the
                    // line.
                    c = (char) (FifaMenu.screenData[n + i] & 0xFF);
                }
                // Line lengths include the space or newline at the break, so the next line starts
                // after it.
                itemParams[lines] = breakAt - lineStart + 1;
                if (c == '\n') {
                    // Bit 16 marks a line ended by a newline; paintScreen drops that byte when
                    // drawing.
                    itemParams[lines] |= 0x10000;
                }
                lineStart = breakAt + 1;
                // The for loop increments i, so scanning resumes at breakAt + 1, the new
                // lineStart.
                i = breakAt;
                ++lines;
                breakAt = -1;
                mustBreak = false;
            }
        }
        // Bytes after the last break form the final line without a length flag.
        if (length - lineStart > 0) {
            itemParams[lines] = length - lineStart;
            ++lines;
        }
        FifaMenu.totalLines = lines;
    }

    /**
     * Redraws the whole screen only while dirtyCounter is positive, taking one from it per call.
     * It paints the background and bands, then each box of the layout: first the rows assigned to
     * that box, then the item list if it is the item box. It finishes with the scroll arrows and
     * the two soft key labels.
     */
    private static void paintScreen(final Graphics graphics) {
        if (FifaMenu.dirtyCounter > 0) {
            --FifaMenu.dirtyCounter;
            final int menuRecord = getRowOffset(FifaMenu.menuId, 2);
            graphics.setClip(0, 0, 128, 160);
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, 128, 160);
            // Menus 11 and 12 get a filled panel behind their content.
            if (FifaMenu.menuId == 12 || FifaMenu.menuId == 11) {
                graphics.drawImage(FifaMenu.background, 0, 25, Graphics.TOP | Graphics.LEFT);
                int panelX = 8;
                int panelWidth = 112;
                if (FifaMenu.menuId == 19 || FifaMenu.menuId == 18) {
                    panelX += 30;
                    panelWidth -= 60;
                }
                graphics.setColor(15002871);
                graphics.fillRect(panelX, 35, panelWidth, 104);
            } else {
                graphics.drawImage(FifaMenu.background, 0, 25, Graphics.TOP | Graphics.LEFT);
                graphics.setColor(16448250);
            }
            // Menu 20 clears the whole screen after the background, so its boxes are drawn on a
            // plain fill.
            if (FifaMenu.menuId == 20) {
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, 128, 160);
            }
            // A 25-pixel header band and a 15-pixel footer band behind the soft keys.
            graphics.setColor(15002871);
            graphics.fillRect(0, 0, 128, 25);
            graphics.setColor(16448250);
            graphics.fillRect(0, 145, 128, 15);
            // The image in slot 6 is drawn at the top right except on the squad menus 16 and 17.
            if (FifaMenu.icons[6] != null && FifaMenu.menuId != 16 && FifaMenu.menuId != 17) {
                graphics.drawImage(FifaMenu.icons[6], 104, 0, 0);
            }
            // The squad menus get a plain area from y 12 to y 146 for their table.
            if (FifaMenu.menuId == 16 || FifaMenu.menuId == 17) {
                graphics.setColor(16777215);
                graphics.fillRect(0, 12, 128, 134);
            }
            graphics.setColor(0);
            int boxOffset;
            final int boxCount = readInt(boxOffset = getRowOffset(FifaMenu.screenData[menuRecord + 2] & 0xFF, 4));
            boxOffset += 8;
            // Only one box scrolls horizontally and skips subScroll rows; its index is byte 6 of
            // the layout.
            final byte scrollBox = FifaMenu.screenData[boxOffset - 2];
            // row walks all row entries across boxes in order, matching the per-box counts at menu
            // record bytes 6 to 9.
            int row = FifaMenu.rowsBase;
            for (int box = 0; box < boxCount; ++box, boxOffset += 18) {
                final int align = FifaMenu.screenData[boxOffset + 12] & 0xFF;
                final int font = FifaMenu.screenData[boxOffset + 13] & 0xFF;
                final int clipX = FifaMenu.screenData[boxOffset + 14] & 0xFF;
                final int clipY = FifaMenu.screenData[boxOffset + 15] & 0xFF;
                final int clipW = FifaMenu.screenData[boxOffset + 16] & 0xFF;
                final int clipH = FifaMenu.screenData[boxOffset + 17] & 0xFF;
                graphics.setClip(clipX, clipY, clipW, clipH);
                int color;
                // A colour value below 3 picks a font sheet; larger values are plain RGB colours
                // for setColor.
                if ((color = readInt(boxOffset + 4)) >= 0 && color < 3) {
                    setFontColor(color);
                }
                graphics.setFont(fonts[font]);
                int x = clipX;
                // Box alignment 17 starts at the centre and 24 at the right edge, matching the
                // MIDP TOP|HCENTER and TOP|RIGHT values; any other starts one pixel in from the
                // left.
                if (align == 17) {
                    x += clipW >> 1;
                } else if (align == 24) {
                    x += clipW;
                } else {
                    x++;
                }
                int y = clipY + 1;
                final int rows = FifaMenu.screenData[menuRecord + 6 + box] & 0xFF;
                if (box == scrollBox) {
                    // The scroll box moves left by scrollOffset, so larger offsets show content
                    // further right.
                    x -= FifaMenu.scrollOffset;
                }
                for (int r = 0; r < rows; ++r, row += 4) {
                    // A row starting within 6 pixels of the box bottom marks the down arrow.
                    if (y + 6 >= clipY + clipH) {
                        FifaMenu.hasOverflow = 1;
                        FifaMenu.arrowFlags |= 0x8;
                    }
                    // Menu 20 skips rows that would start below its box, and the scroll box skips
                    // its first subScroll rows.
                    if ((FifaMenu.menuId != 20 || y + 6 < clipY + clipH) && (box != scrollBox || r >= subScroll)) {
                        final int type = FifaMenu.screenData[row + 1] & 0xFF;
                        final int param = FifaMenu.screenData[row + 2] & 0xFF;
                        int text = getRowOffset(FifaMenu.screenData[row + 0] & 0xFF, 0);
                        // Custom rows draw themselves first; a nonzero result suppresses the
                        // default drawing for the row.
                        final int custom = drawCustomRow(graphics, FifaMenu.menuId, FifaMenu.screenData[row + 3] & 0xFF, text, x, y, false);
                        if (type == 1) {
                            if (custom == 0) {
                                setFontColor(4);
                                // Moves past the lengths of lines before scrollIndex, so text + 2
                                // points at the first shown line.
                                for (int k = 0; k < FifaMenu.scrollIndex; ++k) {
                                    text += FifaMenu.itemParams[k] & 0xFFFF;
                                }
                                // Lines that fit the box; when this reaches zero with lines left,
                                // the loop stops and the down arrow stays set.
                                int linesLeft = clipH / (fontHeights[font] + 1);
                                for (int line = FifaMenu.scrollIndex; line < FifaMenu.totalLines; ++line, --linesLeft) {
                                    FifaMenu.arrowFlags |= 0xC;
                                    if (linesLeft == 0) {
                                        // On the first page the up arrow is cleared.
                                        if (FifaMenu.scrollIndex == 0) {
                                            FifaMenu.arrowFlags &= ~4;
                                        }
                                        break;
                                    }
                                    // The last line clears the down arrow, so a text that fits
                                    // shows only an up arrow once scrolled.
                                    if (line == FifaMenu.totalLines - 1) {
                                        FifaMenu.arrowFlags &= ~8;
                                    }
                                    int length;
                                    // For a newline-ended line the stored length includes the
                                    // newline, which is not drawn.
                                    if (((length = FifaMenu.itemParams[line]) & 0x10000) != 0x0) {
                                        length = (length & 0xFFFF) - 1;
                                    }
                                    final String s = new String(FifaMenu.screenData, text + 2, length);
                                    final int index;
                                    // "$VERSION$" is replaced by the MIDlet-Version property, and
                                    // anything after the placeholder on that line is dropped.
                                    if ((index = s.indexOf("$VERSION$")) >= 0) {
                                        final String withVersion = new StringBuffer().append(s.substring(0, index)).append(AppMidlet.midlet.getAppProperty("MIDlet-Version")).toString();
                                        drawBytesAt(graphics, withVersion.getBytes(), 0, withVersion.length(), x, y + 1, align);
                                    } else {
                                        drawBytesAt(graphics, FifaMenu.screenData, text + 2, length, x, y + 1, align);
                                    }
                                    text += FifaMenu.itemParams[line] & 0xFFFF;
                                    y += fontHeights[font] + 1;
                                }
                            }
                        } else if (type == 2) {
                            if (custom == 0) {
                                graphics.drawImage(FifaMenu.icons[param], x, y, align);
                            }
                        } else {
                            if (custom == 0) {
                                // Menus 2, 23 and 24 always use sheet 0 for their rows.
                                if (FifaMenu.menuId == 23 || FifaMenu.menuId == 24 || FifaMenu.menuId == 2) {
                                    setFontColor(0);
                                }
                                // Plain rows use the box's normal colour at offset 4.
                                graphics.setColor(readInt(boxOffset + 4));
                                drawRecordAt(graphics, text, x, y, align);
                            }
                            // y advances even when a custom row drew the row, so later rows keep
                            // their place.
                            y += fontHeights[font] + 1;
                        }
                        // Restores the box clip after drawText left it on a single glyph.
                        graphics.setClip(clipX, clipY, clipW, clipH);
                    }
                }
                // The item list is drawn in the box whose index equals itemsBox.
                if (box == itemsBox) {
                    // With the highlight on, item labels start 14 pixels in to leave room at the
                    // left.
                    if (hasHighlight) {
                        x += 14;
                    }
                    // Drawing starts at firstVisible, which handleInput keeps moving so the
                    // selected item stays in view.
                    int item = FifaMenu.itemsOffset + (firstVisible << 2);
                    for (int index = firstVisible; index < itemCount; ++index, item += 4) {
                        final int type = FifaMenu.screenData[item + 1] & 0xFF;
                        final int text = FifaMenu.screenData[item + 0] & 0xFF;
                        final int param = FifaMenu.screenData[item + 2] & 0xFF;
                        if (firstVisible == 0 && index == itemCount && type != 1) {
                            FifaMenu.hasOverflow = 0;
                            FifaMenu.arrowFlags = 0;
                        }
                        int height;
                        // Option items need room for a label and a value row; one that would cross
                        // the box bottom stops the list.
                        if (type == 4 && (FifaMenu.screenData[item + 3] & 0xFF) != 0x4A && (FifaMenu.screenData[item + 3] & 0xFF) != 0x4B) {
                            height = fontHeights[font] + 6;
                            if (y + height >= clipY + clipH) {
                                break;
                            }
                        } else {
                            height = (fontHeights[font] >> 1) + 2;
                        }
                        // The selection flag lets custom rows draw their own highlight.
                        final int custom = drawCustomRow(graphics, FifaMenu.menuId, FifaMenu.screenData[item + 3] & 0xFF, text, x, y, index == selectedIndex);
                        int colorOffset;
                        if (FifaMenu.hasHighlight && custom == 0) {
                            if (index == selectedIndex) {
                                // Divider images are drawn above and below the selected item,
                                // except on menus 18 and 19.
                                if (FifaMenu.hasHighlight && custom == 0 && FifaMenu.menuId != 19 && FifaMenu.menuId != 18 && FifaMenu.dirtyCounter <= 5) {
                                    graphics.setClip(0, 0, 128, 160);
                                    graphics.drawImage(FifaMenu.icons[3], 12, y - 1, Graphics.TOP | Graphics.LEFT);
                                    graphics.drawImage(FifaMenu.icons[3], 12, y + height, Graphics.TOP | Graphics.LEFT);
                                }
                                graphics.setColor(7631988);
                                if (FifaMenu.menuId == 4) {
                                    graphics.setColor(7631988);
                                }
                                graphics.fillRect(12, y, 104, height);
                                // colorOffset picks the box colour: offset 8 for the selected
                                // item, offset 4 otherwise.
                                colorOffset = 8;
                            } else {
                                graphics.setClip(0, 0, 128, 160);
                                graphics.setColor(16448250);
                                graphics.fillRect(12, y, 104, height);
                                colorOffset = 4;
                            }
                        } else {
                            colorOffset = 4;
                        }
                        // Item types 9 and 10 show only their value, not a label.
                        if (custom == 0 && type != 9 && type != 10) {
                            graphics.setColor(readInt(boxOffset + colorOffset));
                            final int itemColor;
                            if ((itemColor = readInt(boxOffset + colorOffset)) >= 0 && itemColor < 3) {
                                setFontColor(itemColor);
                            }
                            drawRecordText(graphics, text, x + 1, y - 4, align);
                        }
                        // The value shown is entry itemParams[index] of the list named by the item
                        // parameter.
                        if (custom == 0 && (type == 4 || type == 9)) {
                            if (type == 4) {
                                y += (fontHeights[font] >> 1) + 4;
                            }
                            graphics.setColor(readInt(boxOffset + colorOffset));
                            final int option;
                            // The value's width plus two 'x' characters sets where the side arrows
                            // go.
                            final int width = measureRecord(option = getCellOffset(param, FifaMenu.itemParams[index])) + fonts[font].stringWidth("xx");
                            int optionX;
                            // Custom ids 0x4A and 0x4B put the value on the label row, 73 pixels
                            // right of the item start; others put it on its own row, centred at x
                            // 64 for centred boxes.
                            if ((FifaMenu.screenData[item + 3] & 0xFF) != 0x4A && (FifaMenu.screenData[item + 3] & 0xFF) != 0x4B) {
                                if (align == 17) {
                                    optionX = 64;
                                } else {
                                    optionX = x + width / 2;
                                }
                            } else {
                                optionX = x + 73;
                                y -= (fontHeights[font] >> 1) + 2;
                            }
                            drawRecordAt(graphics, option, optionX, y - 3, 17);
                            graphics.setClip(clipX, clipY, clipW, clipH);
                            graphics.setGrayScale(255);
                            // Vertical offset that lines the arrowheads up with the value text.
                            final int arrowY = (fontHeights[font] + 1) / 2 - 9;
                            // Custom id 0x4B extends the clip 6 pixels so its arrows are not cut
                            // off.
                            if ((FifaMenu.screenData[item + 3] & 0xFF) == 0x4B) {
                                graphics.setClip(clipX, clipY, clipW, clipH + 6);
                            }
                            if (index == selectedIndex) {
                                // Only the selected option shows its left and right arrows.
                                drawArrowhead(graphics, optionX - width / 2 + 3, y + arrowY, 7, -1);
                                drawArrowhead(graphics, optionX + width / 2 - 3, y + arrowY, 7, 1);
                            }
                            if ((FifaMenu.screenData[item + 3] & 0xFF) == 0x4A || (FifaMenu.screenData[item + 3] & 0xFF) == 0x4B) {
                                y -= 2;
                            }
                        }
                        graphics.setClip(clipX, clipY, clipW, clipH);
                        // Custom rows advance by a full line, default items by half a line plus 3.
                        if (custom == 0) {
                            y += (fontHeights[font] >> 1) + 3;
                        } else {
                            y += fontHeights[font] + 4;
                        }
                        // Items that would start within 6 pixels of the bottom are not drawn; the
                        // arrows from layoutItems cover them.
                        if (y + 6 >= clipY + clipH) {
                            break;
                        }
                    }
                }
            }
            graphics.setClip(0, 0, 128, 160);
            if (FifaMenu.hasOverflow != 0) {
                // Menus 13 and 14 never show the scroll arrows.
                if (FifaMenu.menuId != 13 && FifaMenu.menuId != 14) {
                    drawArrows(graphics, FifaMenu.arrowFlags);
                }
                graphics.setClip(0, 0, 128, 160);
            }
            graphics.setColor(255, 255, 255);
            graphics.setFont(fonts[0]);
            setFontColor(0);
            for (int softKey = 0; softKey < 2; ++softKey) {
                byte softKeyText;
                // The left soft key on menu 12 in game mode 3 shows text 29 instead of the label
                // in the menu record.
                if (softKey == 0 && FifaMenu.gameMode == 3 && FifaMenu.menuId == 12) {
                    softKeyText = 29;
                } else {
                    softKeyText = FifaMenu.screenData[menuRecord + 10 + (softKey << 2)];
                }
                // Example: glyphTable[377] of 4 gives textSpacing 12 and a lift of 12 / 4 + 3 = 6
                // pixels above the bottom edge.
                FifaMenu.textSpacing = FifaMenu.glyphTable[377] * 3;
                final int softKeyLift = (FifaMenu.textSpacing >> 2) + 3;
                // A negative text id leaves that soft key blank.
                if (softKeyText >= 0) {
                    if (softKey == 0) {
                        drawRecordText(graphics, softKeyText, 1, 160 - softKeyLift, 36);
                    } else {
                        drawRecordText(graphics, softKeyText, 127, 160 - softKeyLift, 40);
                    }
                }
            }
        }
    }

    /**
     * Confirms entry, a 4-byte record: type at 1, target at 2, custom id at 3. A negative type
     * does nothing. Type 8 acts on the selected item, type 3 leaves for another menu, and any
     * other type runs only its handler and asks for a repaint.
     */
    private static void handleSelect(final int currentMenu, final int entry) {
        // A counter above 5 swallows the confirm and drops the counter to 1, so one more paint
        // runs before input is taken.
        if (FifaMenu.dirtyCounter > 5) {
            FifaMenu.dirtyCounter = 1;
            return;
        }
        byte type;
        if ((type = FifaMenu.screenData[entry + 1]) >= 0) {
            int target = entry;
            if (type == 8) {
                // Soft keys of type 8 act on the highlighted item's entry.
                target = itemsOffset + (selectedIndex << 2);
                type = FifaMenu.screenData[target + 1];
            }
            final int customId = FifaMenu.screenData[target + 3] & 0xFF;
            if (type == 3) {
                // Target menu comes from the entry, but handleKey and phase 3 below may overwrite
                // nextMenu.
                nextMenu = FifaMenu.screenData[target + 2];
                // The handler runs before the leave action, so a back confirm can set goingBack
                // and nextMenu first.
                handleKey(currentMenu, customId, 0);
                // The leave action (phase 3) runs before enterMenu, so handlers can change
                // nextMenu before it is used.
                handleMenuAction(currentMenu, 3);
                enterMenu(nextMenu, currentMenu);
                return;
            }
            // Entries that stay in the menu still get their custom handler and a repaint.
            handleKey(currentMenu, customId, 0);
            FifaMenu.dirtyCounter = 1;
        }
    }

    /**
     * Handles one frame of key bits: 0x50 confirms the left soft key entry and 0x20 the right; 0x1
     * and 0x2 move left and right, and 0x4 and 0x8 up and down. Order matters: cheat sequences,
     * soft keys, horizontal scroll, single-item vertical scroll, option values, then item
     * selection.
     */
    private static void handleInput(final int keys) {
        // Key sequences on menu 21 toggle hidden options.
        if (FifaMenu.menuId == 21 && keys != 0) {
            for (int i = 0; i < 5; ++i) {
                // Each row needs its keys in order; a matching key moves that row on by one, and
                // the -1 after the last key completes the row.
                if (keys == FifaMenu.cheatCodes[i][FifaMenu.comboIndices[i]]) {
                    if (FifaMenu.cheatCodes[i][++FifaMenu.comboIndices[i]] < 0) {
                        SoundManager.stopAll();
                        SoundManager.playSound(0);
                        FifaMenu.comboIndices[i] = 0;
                        FifaMenu.cheatsOn[i] = !FifaMenu.cheatsOn[i];
                        // With cheat 0 on, a match minute lasts 10 ms; turning it off restores the
                        // length from matchLength.
                        if (FifaMenu.cheatsOn[0]) {
                            AppMidlet.minuteLength = 10;
                        } else {
                            // Match length in ms from matchLength. For matchLength 1: 5 * 60 * 256 /
                            // 90 = 853, and (1000 * 853) >> 8 = 3332.
                            AppMidlet.minuteLength = 1000 * (((matchLength << 1) + 3) * 60 * 256 / 90) >> 8;
                        }
                        // Cheats 2, 3 and 4 act only while cheat 1 is off, and each is cleared as
                        // soon as it is used.
                        if (!FifaMenu.cheatsOn[1]) {
                            if (FifaMenu.cheatsOn[2]) {
                                FifaMenu.cheatsOn[2] = false;
                                // Cheat 2 sets the first score one above the second and cheat 3
                                // the reverse; both copy the scores into teamStates entry 8.
                                FifaMenu.matchStats[0] = FifaMenu.matchStats[1] + 1;
                                AppMidlet.teamStates[0][8] = FifaMenu.matchStats[0];
                                AppMidlet.teamStates[1][8] = FifaMenu.matchStats[1];
                                AppMidlet.minuteLength = 10;
                            } else if (FifaMenu.cheatsOn[3]) {
                                FifaMenu.cheatsOn[3] = false;
                                FifaMenu.matchStats[1] = FifaMenu.matchStats[0] + 1;
                                AppMidlet.teamStates[0][8] = FifaMenu.matchStats[0];
                                AppMidlet.teamStates[1][8] = FifaMenu.matchStats[1];
                                AppMidlet.minuteLength = 10;
                            } else if (FifaMenu.cheatsOn[4]) {
                                FifaMenu.cheatsOn[4] = false;
                                if (FifaMenu.gameMode == 2) {
                                    // Plays the bracket up to round 3: the selected team is
                                    // swapped into the first slot of its pair, scores are set to 1
                                    // and 0 so pickWinner sends it through, and advanceRound is
                                    // called.
                                    while (round < 3) {
                                        int swapped = 0;
                                        final int roundSize = 16 >> FifaMenu.round;
                                        for (int j = 0; j < roundSize; j += 2) {
                                            if (FifaMenu.roundTeams[j + 1] == FifaMenu.selectedTeam) {
                                                final byte b = FifaMenu.roundTeams[j];
                                                FifaMenu.roundTeams[j] = FifaMenu.roundTeams[j + 1];
                                                FifaMenu.roundTeams[j + 1] = b;
                                                swapped = 1;
                                            }
                                        }
                                        AppMidlet.scores[0] = 1;
                                        AppMidlet.scores[1] = 0;
                                        advanceRound();
                                        if (swapped == 1) {
                                            // After advanceRound, roundTeams holds the next round,
                                            // so the swap back walks the previous round's size
                                            // over it.
                                            final int playedRoundSize = 16 >> FifaMenu.round - 1;
                                            for (int k = 0; k < playedRoundSize; k += 2) {
                                                if (FifaMenu.roundTeams[k] == FifaMenu.selectedTeam) {
                                                    final byte selected = FifaMenu.roundTeams[k];
                                                    FifaMenu.roundTeams[k] = FifaMenu.roundTeams[k + 1];
                                                    FifaMenu.roundTeams[k + 1] = selected;
                                                }
                                            }
                                        }
                                    }
                                }
                                AppMidlet.minuteLength = 10;
                            }
                        }
                    }
                } else {
                    FifaMenu.comboIndices[i] = 0;
                }
            }
        }
        // Menu actions get phase 5 on every frame before keys are handled.
        handleMenuAction(FifaMenu.menuId, 5);
        final int rowOffset = getRowOffset(FifaMenu.menuId, 2);
        // Either confirm bit triggers the first soft key entry at menu record offset 10; bit 0x20
        // triggers the second at offset 14.
        if ((keys & 0x50) != 0x0) {
            handleSelect(FifaMenu.menuId, rowOffset + 10);
        }
        if ((keys & 0x20) != 0x0) {
            handleSelect(FifaMenu.menuId, rowOffset + 14);
        }
        // Horizontal scrolling exists only on menus that set scrollMax; the arrow bits are
        // recomputed each frame from the offset.
        if (FifaMenu.scrollMax > 0) {
            FifaMenu.arrowFlags &= 0xFFFFFFFC;
            if ((keys & 0x1) != 0x0) {
                // Example with step 32 and scrollMax 100: offsets go 0, 32, 64, 96, then clamp at
                // 100; going back, 68 and so on down to 0.
                FifaMenu.scrollOffset -= FifaMenu.scrollStep;
                if (FifaMenu.scrollOffset < 0) {
                    FifaMenu.scrollOffset = 0;
                }
                FifaMenu.dirtyCounter = 1;
            }
            if ((keys & 0x2) != 0x0) {
                FifaMenu.scrollOffset += FifaMenu.scrollStep;
                if (FifaMenu.scrollOffset > FifaMenu.scrollMax) {
                    FifaMenu.scrollOffset = FifaMenu.scrollMax;
                }
                FifaMenu.dirtyCounter = 1;
            }
            if (FifaMenu.scrollOffset > 0) {
                FifaMenu.arrowFlags |= 0x1;
            }
            if (FifaMenu.scrollOffset < FifaMenu.scrollMax) {
                FifaMenu.arrowFlags |= 0x2;
            }
        }
        // Vertical scrolling applies only when the menu has at most one item; otherwise up and
        // down move the selection.
        if (FifaMenu.itemCount <= 1) {
            final int textBox;
            if ((textBox = findTextBox(rowOffset)) >= 0) {
                final int textBoxOffset = textBox & 0xFFFF;
                // Lines per page: box height divided by line height plus 1.
                final int pageLines = (FifaMenu.screenData[textBoxOffset + 17] & 0xFF) / (fontHeights[FifaMenu.screenData[textBoxOffset + 13]] + 1);
                if ((keys & 0x4) != 0x0 && FifaMenu.scrollIndex > 0) {
                    FifaMenu.scrollIndex -= pageLines;
                    FifaMenu.dirtyCounter = 1;
                }
                // Pages move by whole pages: with 10 lines and 4 per page, scrollIndex goes 0, 4,
                // 8 and stops there because 8 is not below 6.
                if ((keys & 0x8) != 0x0 && FifaMenu.scrollIndex < FifaMenu.totalLines - pageLines) {
                    FifaMenu.scrollIndex += pageLines;
                    FifaMenu.dirtyCounter = 1;
                }
            } else {
                int maxSubScroll = 0;
                int boxOffset;
                final int boxCount = readInt(boxOffset = getRowOffset(FifaMenu.screenData[rowOffset + 2] & 0xFF, 4));
                boxOffset += 8;
                // Rows moved per key press and the scroll box come from layout bytes 5 and 6.
                final int scrollRowStep = FifaMenu.screenData[boxOffset - 3];
                final int scrollBox = FifaMenu.screenData[boxOffset - 2];
                int box = 0;
                while (box < boxCount) {
                    final int font = FifaMenu.screenData[boxOffset + 13] & 0xFF;
                    final int boxHeight = FifaMenu.screenData[boxOffset + 17] & 0xFF;
                    final int rows = FifaMenu.screenData[rowOffset + 6 + box] & 0xFF;
                    if (box == scrollBox) {
                        // Rows that do not fit the scroll box; that is how far subScroll may go.
                        if ((maxSubScroll = rows - boxHeight / (fontHeights[font] + 1)) < 0) {
                            maxSubScroll = 0;
                        }
                        FifaMenu.arrowFlags |= 0xC;
                    }
                    ++box;
                    boxOffset += 18;
                }
                if ((keys & 0x4) != 0x0) {
                    subScroll -= scrollRowStep;
                    FifaMenu.dirtyCounter = 1;
                }
                if ((keys & 0x8) != 0x0) {
                    subScroll += scrollRowStep;
                    FifaMenu.dirtyCounter = 1;
                }
                // Clamping also clears the up arrow at the top and the down arrow at the bottom.
                if (subScroll <= 0) {
                    subScroll = 0;
                    FifaMenu.arrowFlags &= 0xFFFFFFFB;
                }
                if (subScroll >= maxSubScroll) {
                    subScroll = maxSubScroll;
                    FifaMenu.arrowFlags &= 0xFFFFFFF7;
                }
            }
        }
        int item = itemsOffset + (selectedIndex << 2);
        // Option items of types 4 and 9 change value with left and right and wrap at both ends;
        // with 3 values, left from 0 gives 2 and right from 2 gives 0.
        if ((FifaMenu.screenData[item + 1] & 0xFF) == 0x4 || (FifaMenu.screenData[item + 1] & 0xFF) == 0x9) {
            final int count = getCount(FifaMenu.screenData[item + 2] & 0xFF);
            final int customId = FifaMenu.screenData[item + 3] & 0xFF;
            if ((keys & 0x1) != 0x0) {
                --FifaMenu.itemParams[FifaMenu.selectedIndex];
                if (FifaMenu.itemParams[FifaMenu.selectedIndex] < 0) {
                    FifaMenu.itemParams[FifaMenu.selectedIndex] = count - 1;
                }
                // The handler runs after the value changed, so it reads the new value from
                // itemParams.
                handleKey(FifaMenu.menuId, customId, 1);
                FifaMenu.dirtyCounter = 1;
            }
            if ((keys & 0x2) != 0x0) {
                ++FifaMenu.itemParams[FifaMenu.selectedIndex];
                if (FifaMenu.itemParams[FifaMenu.selectedIndex] >= count) {
                    FifaMenu.itemParams[FifaMenu.selectedIndex] = 0;
                }
                handleKey(FifaMenu.menuId, customId, 4);
                FifaMenu.dirtyCounter = 1;
            }
        }
        // Read again because the handler above may have changed selectedIndex.
        item = itemsOffset + (selectedIndex << 2);
        // Type-3 items also get their left and right handlers, without a value to cycle.
        if ((FifaMenu.screenData[item + 1] & 0xFF) == 0x3) {
            final int customId = FifaMenu.screenData[item + 3] & 0xFF;
            if ((keys & 0x1) != 0x0) {
                handleKey(FifaMenu.menuId, customId, 1);
                FifaMenu.dirtyCounter = 1;
            }
            if ((keys & 0x2) != 0x0) {
                handleKey(FifaMenu.menuId, customId, 4);
                FifaMenu.dirtyCounter = 1;
            }
        }
        if (FifaMenu.itemCount > 1) {
            int offTopIndex;
            int offBottomIndex;
            // On menus 16 and 17 the last two items are never selected, so the limits there are
            // itemCount - 3.
            if (FifaMenu.cyclic) {
                if (FifaMenu.menuId != 16 && FifaMenu.menuId != 17) {
                    // In wrap-around mode, up from the first item goes to the last selectable one
                    // and down past the end returns to 0; otherwise both ends stop.
                    offTopIndex = itemCount - 1;
                } else {
                    offTopIndex = itemCount - 3;
                }
                offBottomIndex = 0;
            } else {
                offTopIndex = 0;
                if (FifaMenu.menuId != 16 && FifaMenu.menuId != 17) {
                    offBottomIndex = itemCount - 1;
                } else {
                    offBottomIndex = itemCount - 3;
                }
            }
            if ((keys & 0xC) != 0x0) {
                if ((keys & 0x4) != 0x0) {
                    --FifaMenu.selectedIndex;
                    if (FifaMenu.selectedIndex < 0) {
                        FifaMenu.selectedIndex = offTopIndex;
                    }
                } else {
                    ++FifaMenu.selectedIndex;
                    if (FifaMenu.menuId != 16 && FifaMenu.menuId != 17) {
                        if (FifaMenu.selectedIndex > itemCount - 1) {
                            FifaMenu.selectedIndex = offBottomIndex;
                        }
                    } else if (FifaMenu.selectedIndex > itemCount - 3) {
                        FifaMenu.selectedIndex = offBottomIndex;
                    }
                }
                // Moving up past the top of the view scrolls the view to the selected item.
                if (FifaMenu.selectedIndex < FifaMenu.firstVisible) {
                    FifaMenu.firstVisible = FifaMenu.selectedIndex;
                }
                if (FifaMenu.menuId != 16 && FifaMenu.menuId != 17) {
                    // Moves the view down until the bottom of the selected item, or of the item
                    // two below it on menus 16 and 17, fits within the box height plus 1.
                    while (FifaMenu.itemTops[FifaMenu.selectedIndex + 1] - FifaMenu.itemTops[FifaMenu.firstVisible] > (FifaMenu.screenData[FifaMenu.itemsBase + 17] & 0xFF) + 1) {
                        ++FifaMenu.firstVisible;
                    }
                } else {
                    while (FifaMenu.itemTops[FifaMenu.selectedIndex + 3] - FifaMenu.itemTops[FifaMenu.firstVisible] > (FifaMenu.screenData[FifaMenu.itemsBase + 17] & 0xFF) + 1) {
                        ++FifaMenu.firstVisible;
                    }
                }
                FifaMenu.dirtyCounter = 1;
            }
        }
    }

    /**
     * One frame: paint first, then input, so keys act on what was just shown; reloads and match
     * starts follow the input that asked for them.
     */
    public static void tick(final Graphics graphics, final int keys) {
        paintScreen(graphics);
        handleInput(keys);
        if (reloadFlag != 0) {
            // AppMidlet.running is false while the menu file is replaced and set back only on
            // success.
            AppMidlet.running = false;
            try {
                // The old menu data is released before loading so both do not have to fit in
                // memory together.
                FifaMenu.screenData = null;
                System.gc();
                FifaMenu.screenData = AppMidlet.loadResource(FifaMenu.menuFiles[localeIndex], FifaMenu.menuSizes[localeIndex]);
                FifaMenu.reloadFlag = 0;
                enterMenu(0, 0);
                AppMidlet.running = true;
            } catch (Exception ex) {
                // A failed reload leaves reloadFlag at 1, so the next tick tries again; screenData
                // stays null until then.
                System.gc();
                FifaMenu.reloadFlag = 1;
            }
        }
        if (kickOffPending) {
            loadMatchTeams(true);
            // Keys and any pause request are cleared so the input that started the match does not
            // carry into it.
            AppMidlet.keyState = 0;
            AppMidlet.pauseRequested = false;
        }
    }

    /**
     * Writes width digits of |value| at textBuffer[i], with a '-' first when value is negative. Leading zeros
     * are dropped unless keepZeros is set, but the last digit is always written. Higher digits are lost:
     * 123 with width = 2 gives "23". Returns the index of the terminating zero, so 7 with width = 2
     * gives "7" and returns 1.
     */
    private static int formatInt(final int value, int i, final int width, final boolean trailingSpace, boolean keepZeros) {
        // Example: value -5 with width 3 writes '-' at i, then digits 0, 0 and 5 with leading
        // zeros dropped, giving "-5" and returning i + 2 when i is 0.
        int rest = value;
        int digitsStart = i;
        if (value < 0) {
            FifaMenu.textBuffer[i++] = 45;
            rest = -value;
            digitsStart = i;
        }
        // Digits are filled from the right, so only the lowest width digits of the value remain.
        for (int j = 0; j < width; ++j) {
            FifaMenu.digitBuffer[width - 1 - j] = (byte) (rest % 10);
            rest /= 10;
        }
        int end;
        // The digits are written from digitsStart, which is after the minus sign when there is
        // one.
        for (i = 0, end = digitsStart; i < width; ++i) {
            if ((keepZeros || FifaMenu.digitBuffer[i] > 0 || i == width - 1)) {
                FifaMenu.textBuffer[end++] = (byte) (FifaMenu.digitBuffer[i] + 48);
                // After the first digit written, zeros are kept, so 105 with width 3 prints "105".
                keepZeros = true;
            }
        }
        i = end;
        if (trailingSpace) {
            FifaMenu.textBuffer[end++] = 32;
            i = end;
        }
        // Terminating zero for drawBytesAt; the returned index counts the trailing space when
        // there is one.
        FifaMenu.textBuffer[i] = 0;
        return i;
    }

    /**
     * Chooses the menu shown when the front end is opened again after a match: menu 20 for mode 1,
     * menu 15 when the tournament is over or menu 20 under parent 7 for mode 2, and menu 25 for
     * mode 3. It then updates the handicap from the last score and saves.
     */
    public static void onMenuOpen() {
        FifaMenu.goingBack = false;
        switch (FifaMenu.gameMode) {
            case 1: {
                enterMenu(20, 0);
                break;
            }
            case 2: {
                if (FifaMenu.round >= 5) {
                    enterMenu(15, 0);
                    break;
                }
                enterMenu(20, 7);
                break;
            }
            case 3: {
                enterMenu(25, 0);
                break;
            }
        }

        final int difference;
        // AppMidlet.scores is read as first side minus second side.
        if ((difference = AppMidlet.scores[0] - AppMidlet.scores[1]) > 5) {
            // A win or loss by more than 5 goals raises handicap by 2. minHandicap sets its
            // floor.
            handicap += 2;
        } else if (difference < -5) {
            // A loss by more than five goals raises handicap by 2 as well.
            handicap += 2;
        }

        // Lowering the skill level lowers minHandicap, but handicap is not reduced here.
        if (handicap < minHandicap) {
            handicap = minHandicap;
        }

        saveSettings();
    }

    /**
     * Big-endian, the reverse of readInt: bytes 0, 0, 1, 2 give 258.
     */
    private static int readBigEndianInt(final byte[] data, final int offset) {
        return ((data[offset + 0] & 0xFF) << 24) | ((data[offset + 1] & 0xFF) << 16) | ((data[offset + 2] & 0xFF) << 8) | ((data[offset + 3] << 0) & 0xFF);
    }

    /**
     * Stores value most significant byte first, matching readBigEndianInt.
     */
    private static void writeBigEndianInt(final byte[] data, final int offset, final int value) {
        data[offset + 0] = (byte) (value >> 24 & 0xFF);
        data[offset + 1] = (byte) (value >> 16 & 0xFF);
        data[offset + 2] = (byte) (value >> 8 & 0xFF);
        data[offset + 3] = (byte) (value >> 0 & 0xFF);
    }

    /**
     * Sets the match teams. The selected team always comes first. With newMatch set it also resets match
     * state, the three substitutions and player statuses, and starts the game.
     */
    private static void loadMatchTeams(final boolean newMatch) {
        // userSide is 1 whenever selectedTeam is not teamA, which also covers a selectedTeam equal
        // to neither.
        int userSide;
        int firstTeam;
        int secondTeam;
        if (FifaMenu.teamA != FifaMenu.selectedTeam) {
            userSide = 1;
            firstTeam = FifaMenu.teamB;
            secondTeam = FifaMenu.teamA;
        } else {
            userSide = 0;
            firstTeam = FifaMenu.teamA;
            secondTeam = FifaMenu.teamB;
        }
        if (newMatch) {
            // A new match clears all six cheat flags, the 14 match figures, the three bench swaps
            // and all 15 player statuses.
            for (int i = 0; i < 6; ++i) {
                cheatsOn[i] = false;
            }
            for (int j = 0; j < 14; ++j) {
                matchStats[j] = 0;
            }
            for (int k = 0; k < 3; ++k) {
                FifaMenu.substitutedRows[k] = -1;
            }
            for (int l = 0; l < 15; ++l) {
                FifaMenu.playerStatus[l] = 0;
            }
            substitutionCount = 0;
            AppMidlet.needsReset = true;
            // Example: matchLength 0 gives 3 * 60 * 256 / 90 = 512 and (1000 * 512) >> 8 = 2000
            // ms; matchLength 2 gives 1194, so 4664 ms.
            AppMidlet.minuteLength = 1000 * (((matchLength << 1) + 3) * 60 * 256 / 90) >> 8;
            AppMidlet.setupMatch(FifaMenu.gameMode, userSide);
            // Codes are copied from byte 1 and byte 0 is set to 3 below, the length prefix that
            // drawing expects.
            System.arraycopy(teamCodeTexts[firstTeam].getBytes(), 0, teamCodes[0], 1, 3);
            System.arraycopy(teamCodeTexts[secondTeam].getBytes(), 0, teamCodes[1], 1, 3);
            final byte[] array = teamCodes[0];
            FifaMenu.teamCodes[1][0] = 3;
            array[0] = 3;
            // Nine texts from list 3 and nine from list 4 are copied out of screenData, so the
            // match can run after the menu data is released.
            for (int text = 0; text < 9; ++text) {
                readRecord(3, text, FifaMenu.matchTexts[text]);
            }
            for (int text = 0; text < 9; ++text) {
                readRecord(4, text, FifaMenu.eventTexts[text]);
            }
            // Mode 3 goes through screen 9 with the current screen set to 2; the other modes go to
            // screen 5.
            if (gameMode == 3) {
                AppMidlet.currentScreen = 2;
                AppMidlet.nextScreen = 9;
                AppMidlet.setState(4);
            } else {
                AppMidlet.nextScreen = 5;
                AppMidlet.setState(4);
            }
        }
        // Squads load even without newMatch; formation and tactic are written after the first
        // side's squad loads so they overrule its defaults.
        AppMidlet.loadSquad(teamData, firstTeam, order, 0, true);
        AppMidlet.teamStates[0][1] = FifaMenu.teamFormation;
        AppMidlet.teamStates[0][2] = FifaMenu.teamTactic;
        AppMidlet.loadSquad(teamData, secondTeam, order, 1, true);
        // Cheat 1 sets the low byte of field 34 of each of the opponent's 11 players to 1 and is
        // then cleared.
        if (FifaMenu.cheatsOn[1]) {
            FifaMenu.cheatsOn[1] = false;
            for (int number = 0; number < 11; ++number) {
                AppMidlet.teamPlayers[1][number][34] &= 0xFFFFFF00;
                AppMidlet.teamPlayers[1][number][34] |= 0x1;
            }
        }
        // Cleared here so tick does not start the match twice.
        FifaMenu.kickOffPending = false;
    }

    /**
     * Per-menu hooks. Phase 2 runs from enterMenu after itemParams is cleared and before layout,
     * so it seeds option values and may rewrite rows. Phase 3 runs when a type-3 entry leaves a
     * menu, before nextMenu is entered, and commits or restores values. Phase 5 runs every frame
     * from handleInput and returns at once.
     */
    private static void handleMenuAction(final int menu, final int phase) {
        switch (phase) {
            case 2:
                switch (menu) {
                    case 4: {
                        // Keeps a copy of the settings so cancelling (leave while goingBack)
                        // can restore them.
                        FifaMenu.savedSettings[0] = FifaMenu.itemParams[0] = FifaMenu.soundOn;
                        FifaMenu.savedSettings[1] = FifaMenu.itemParams[1] = FifaMenu.vibrationOn;
                        FifaMenu.savedSettings[2] = FifaMenu.itemParams[2] = FifaMenu.skillLevel;
                        FifaMenu.savedSettings[3] = FifaMenu.itemParams[3] = FifaMenu.matchLength;
                        FifaMenu.savedSettings[4] = FifaMenu.itemParams[4] = FifaMenu.localeIndex;
                        return;
                    }
                    // Menu 11 starts its second picker at team 6 and falls through, so both menus
                    // start the first picker at team 4.
                    case 11: {
                        FifaMenu.itemParams[1] = 6;
                    }
                    // falls through
                    case 10: {
                        loadTeamData();
                        // A fresh status array for the team selection screens, so statuses from an
                        // earlier match do not show.
                        FifaMenu.playerStatus = new byte[15];
                        FifaMenu.itemParams[0] = 4;
                        return;
                    }
                    case 12: {
                        // The user sprites are optional: a failure leaves them null and the menu
                        // still opens.
                        try {
                            FifaMenu.userImage = Image.createImage("/user.png");
                            FifaMenu.userData = AppMidlet.loadResource("/user.bin", 12);
                            return;
                        } catch (Exception ex) {
                            return;
                        }
                    }
                    case 15: {
                        int rows = 0;
                        // In tournament mode the bracket screen has 38 rows and scrolls 120 pixels
                        // per step over four steps, one per round column.
                        if (FifaMenu.gameMode == 2) {
                            rows = 38;
                            FifaMenu.scrollStep = 120;
                            FifaMenu.scrollMax = FifaMenu.scrollStep * 4;
                        }
                        if (FifaMenu.scrollMax < 0) {
                            FifaMenu.scrollMax = 0;
                        } else {
                            FifaMenu.arrowFlags |= 0x2;
                        }
                        // Clears the left and up arrow bits; the right arrow set above stays.
                        FifaMenu.arrowFlags &= 0xFFFFFFFA;
                        final int rowOffset = getRowOffset(FifaMenu.menuId, 2);
                        // Rewrites the first box's row count in the menu record and clears each
                        // row's custom id, so only the last row, given custom id 43, draws the
                        // bracket.
                        FifaMenu.screenData[rowOffset + 6] = (byte) (rows & 0xFF);
                        int i = FifaMenu.rowsBase;
                        int j = 0;
                        while (j < rows) {
                            FifaMenu.screenData[i + 3] = 0;
                            ++j;
                            i += 4;
                        }
                        FifaMenu.screenData[i - 4 + 3] = 43;
                        return;
                    }
                    case 16:
                    case 17: {
                        for (int k = 0; k < 15; ++k) {
                            // Rows default to position code 10 and keep its colour unless
                            // decodeForm writes another code.
                            FifaMenu.rowPositions[k] = 10;
                        }
                        AppMidlet.decodeForm(FifaMenu.teamFormation, FifaMenu.rowPositions);
                        markedRow = -1;
                        // Horizontal scroll range is the width of the squad column layout beyond
                        // the 128-pixel screen.
                        FifaMenu.scrollMax = FifaMenu.fonts[0].stringWidth(FifaMenu.squadColumns) - 128;
                        if (FifaMenu.scrollMax < 0) {
                            FifaMenu.scrollMax = 0;
                        }
                        parseColumns(FifaMenu.squadColumns);
                        return;
                    }
                    case 18: {
                        FifaMenu.itemParams[0] = FifaMenu.teamFormation;
                        return;
                    }
                    case 19: {
                        FifaMenu.itemParams[0] = FifaMenu.teamTactic;
                        return;
                    }
                    case 20: {
                        // Needs the two source figures to add up to a positive total; 3 and 1 give
                        // 75 and 25.
                        final int possessionTotal = FifaMenu.matchStats[12] + FifaMenu.matchStats[13];
                        if (possessionTotal > 0) {
                            // Percentage split from matchStats 12 and 13: 3 and 1 give 75 and 25. With
                            // both zero the previous values stay.
                            FifaMenu.matchStats[10] = FifaMenu.matchStats[12] * 100 / possessionTotal;
                            FifaMenu.matchStats[11] = 100 - FifaMenu.matchStats[10];
                            return;
                        }
                        break;
                    }
                    case 21:
                    case 22: {
                        // Items 1 and 2 of menus 21 and 22 start at the current sound and
                        // vibration settings.
                        FifaMenu.itemParams[1] = FifaMenu.soundOn;
                        FifaMenu.itemParams[2] = FifaMenu.vibrationOn;
                        break;
                    }
                    case 26:
                    case 25: {
                        parseColumns(FifaMenu.shootOutColumns);
                        return;
                    }
                    default: {
                        break;
                    }
                }
                return;
            case 3:
                switch (menu) {
                    case 1: {
                        // Leaving menu 1 in tournament mode restores the tournament team, reloads
                        // team data and resets handicap; a failure is ignored.
                        if (FifaMenu.gameMode == 2) {
                            FifaMenu.selectedTeam = FifaMenu.tournamentTeam;
                            try {
                                loadTeamData();
                                FifaMenu.handicap = 0;
                                return;
                            } catch (Exception ex) {
                                return;
                            }
                        }
                        break;
                    }
                    case 3: {
                        // Item 0 of menu 3 is mode 1, item 1 mode 2 and item 2 mode 3.
                        FifaMenu.gameMode = FifaMenu.selectedIndex + 1;
                        // Starting mode 2 while a tournament round is saved goes to menu 1 with
                        // menu 3 as its parent.
                        if (FifaMenu.gameMode == 2 && FifaMenu.round > 0 && !FifaMenu.goingBack) {
                            FifaMenu.goingBack = false;
                            FifaMenu.nextMenu = 1;
                            FifaMenu.parentMenu = 3;
                            return;
                        }
                        break;
                    }
                    case 4: {
                        // Back from the settings menu restores the snapshot from phase 2; a
                        // confirm keeps the edited values, saves them and schedules a menu reload.
                        if (FifaMenu.goingBack) {
                            FifaMenu.soundOn = FifaMenu.savedSettings[0];
                            FifaMenu.vibrationOn = FifaMenu.savedSettings[1];
                            FifaMenu.skillLevel = FifaMenu.savedSettings[2];
                            FifaMenu.matchLength = FifaMenu.savedSettings[3];
                            FifaMenu.localeIndex = FifaMenu.savedSettings[4];
                            FifaMenu.reloadFlag = 0;
                        } else {
                            FifaMenu.soundOn = FifaMenu.itemParams[0];
                            FifaMenu.vibrationOn = FifaMenu.itemParams[1];
                            FifaMenu.skillLevel = FifaMenu.itemParams[2];
                            FifaMenu.matchLength = FifaMenu.itemParams[3];
                            FifaMenu.localeIndex = FifaMenu.itemParams[4];
                            FifaMenu.reloadFlag = 1;
                            FifaMenu.minHandicap = ((FifaMenu.skillLevel == 0) ? 0 : ((FifaMenu.skillLevel == 1) ? 10 : 20));
                            saveSettings();
                        }
                        // Sound is enabled or disabled from the final value in both cases, undoing
                        // any preview from handleKey.
                        SoundManager.setEnabled((FifaMenu.soundOn & 0x1) == 0x1);
                        return;
                    }
                    case 7: {
                        // Reached from menu 1 or 2: back goes to menu 3, otherwise the current
                        // round's teams are copied from the bracket.
                        if (FifaMenu.parentMenu == 1 || FifaMenu.parentMenu == 2) {
                            if (FifaMenu.goingBack) {
                                nextMenu = 3;
                                FifaMenu.goingBack = true;
                            } else {
                                copyRoundTeams();
                            }
                        }
                        if (FifaMenu.gameMode == 2) {
                            boolean b = true;
                            // Finds the pair that holds selectedTeam and sets teamA and teamB from
                            // it; the loop runs once because b stays false.
                            while (b) {
                                b = false;
                                for (int i = 0; i < 16; i += 2) {
                                    if (FifaMenu.selectedTeam == FifaMenu.roundTeams[i]) {
                                        FifaMenu.teamA = FifaMenu.selectedTeam;
                                        FifaMenu.teamB = FifaMenu.roundTeams[i + 1];
                                        break;
                                    }
                                    if (FifaMenu.selectedTeam == FifaMenu.roundTeams[i + 1]) {
                                        FifaMenu.teamB = FifaMenu.selectedTeam;
                                        FifaMenu.teamA = FifaMenu.roundTeams[i];
                                        break;
                                    }
                                }
                            }
                        }
                        break;
                    }
                    case 10: {
                        // A forward confirm reloads team data and resets the squad order; in mode
                        // 2 it starts the bracket with the chosen team, and in modes 1 and 3 it
                        // takes both picked teams.
                        if (!FifaMenu.goingBack) {
                            loadTeamData();
                            for (int j = 0; j < 15; ++j) {
                                FifaMenu.order[j] = (byte) j;
                            }
                            if (FifaMenu.gameMode == 2) {
                                FifaMenu.selectedTeam = FifaMenu.tournamentTeam = FifaMenu.itemParams[0];
                                shuffleBracket();
                            }
                            if (FifaMenu.gameMode != 1 && FifaMenu.gameMode != 3) {
                                break;
                            }
                            FifaMenu.teamA = FifaMenu.itemParams[0];
                            FifaMenu.teamB = FifaMenu.itemParams[1];
                            return;
                        }
                        // Back from menu 10 returns to menu 3 when it was reached from menu 1 or
                        // 2.
                        if (FifaMenu.parentMenu != 1 && FifaMenu.parentMenu != 2) {
                            break;
                        }
                        nextMenu = 3;
                        return;
                    }
                    case 11: {
                        FifaMenu.teamA = FifaMenu.itemParams[0];
                        FifaMenu.teamB = FifaMenu.itemParams[1];
                        loadTeamData();
                        for (int l = 0; l < 15; ++l) {
                            FifaMenu.order[l] = (byte) l;
                        }
                        break;
                    }
                    case 12: {
                        FifaMenu.userData = null;
                        FifaMenu.userImage = null;
                        // Side item 0 picks teamA and any other value teamB; in mode 3, value 2
                        // sets AppMidlet.gameMode to 2 and anything else to 1.
                        FifaMenu.selectedTeam = ((FifaMenu.itemParams[0] == 0) ? FifaMenu.teamA : FifaMenu.teamB);
                        if (FifaMenu.gameMode == 3) {
                            if (FifaMenu.itemParams[0] == 2) {
                                AppMidlet.gameMode = 2;
                                return;
                            }
                            AppMidlet.gameMode = 1;
                            return;
                        }
                        break;
                    }
                    case 15: {
                        // Leaving the final bracket screen counts as going back, so the next menu
                        // keeps its stored parent.
                        FifaMenu.goingBack = true;
                        return;
                    }
                    case 18: {
                        FifaMenu.teamFormation = FifaMenu.itemParams[0];
                        return;
                    }
                    case 19: {
                        FifaMenu.teamTactic = FifaMenu.itemParams[0];
                        return;
                    }
                    case 20: {
                        // After the match menu, screen 6 resumes the match with the same squads,
                        // and screen 7 advances the bracket in mode 2 and saves.
                        if (AppMidlet.currentScreen == 6) {
                            loadMatchTeams(false);
                            AppMidlet.currentScreen = 3;
                            AppMidlet.setState(4);
                            return;
                        }
                        if (AppMidlet.currentScreen == 7) {
                            if (FifaMenu.gameMode == 2) {
                                advanceRound();
                            }
                            saveSettings();
                            return;
                        }
                        break;
                    }
                    case 21:
                    case 22: {
                        // Sound and vibration commit from items 1 and 2 whichever way menus 21 and
                        // 22 are left.
                        FifaMenu.soundOn = FifaMenu.itemParams[1];
                        FifaMenu.vibrationOn = FifaMenu.itemParams[2];
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            case 5:
                return;
            default:
                break;
        }
    }

    /**
     * direction is 0 for select, 1 for left and 4 for right. customId is the item's custom id, and menu is the
     * current menu.
     */
    private static void handleKey(final int menu, final int customId, final int direction) {
        // Confirm handling (direction 0), keyed on the item's custom id.
        if (direction == 0) {
            // Custom ids 121 to 125 select locale 0 to 4 and schedule a reload of the menu file.
            if (customId >= 121 && customId <= 125) {
                FifaMenu.localeIndex = customId - 121;
                FifaMenu.reloadFlag = 1;
            }
            if (customId == 1) {
                // Help page bodies are chosen by writing a text id into the first row of menu 28's
                // record.
                final int pageRecord = getRowOffset(28, 2);
                FifaMenu.screenData[pageRecord + 18 + 0] = FifaMenu.helpTextIds[0];
                FifaMenu.helpPage = 0;
            }
            if (customId >= 111 && customId <= 119) {
                // Custom id 111 opens page 1 and 119 page 9; back from the page returns to menu
                // 27.
                FifaMenu.helpPage = customId - 111 + 1;
                FifaMenu.parentMenu = 27;
                final int pageRecord = getRowOffset(28, 2);
                FifaMenu.screenData[pageRecord + 18 + 0] = FifaMenu.helpTextIds[FifaMenu.helpPage];
            }
            // Custom id 5 resets the tournament round and player statuses.
            if (customId == 5) {
                FifaMenu.round = 0;
                FifaMenu.playerStatus = new byte[15];
            }
            // Squad rows 0 to 14 are custom ids 46 to 60. The first press marks a row and the
            // second swaps the two order entries; pressing the marked row again unmarks it. Rows
            // whose player has status 4 cannot be used.
            if (customId >= 46 && customId <= 60) {
                final int row = customId - 46;
                if (FifaMenu.playerStatus[FifaMenu.order[row]] != 4) {
                    if (FifaMenu.markedRow == row) {
                        FifaMenu.markedRow = -1;
                    } else if (FifaMenu.markedRow == -1) {
                        // A row already used for a bench swap cannot be marked, and a bench row
                        // only while fewer than two bench swaps have been made.
                        if (FifaMenu.substitutedRows[0] != row && FifaMenu.substitutedRows[1] != row && FifaMenu.substitutedRows[2] != row && (row < 11 || FifaMenu.substitutionCount < 2)) {
                            FifaMenu.markedRow = row;
                        }
                    } else if (row < 11 || FifaMenu.markedRow < 11) {
                        // Swaps need at least one of the two rows among the first 11; benchRow is
                        // the bench side of the swap, or -1 when both rows are in the first 11.
                        int benchRow = -1;
                        if (row > 10) {
                            benchRow = row;
                        }
                        if (FifaMenu.markedRow > 10) {
                            benchRow = FifaMenu.markedRow;
                        }
                        if ((FifaMenu.substitutedRows[0] != benchRow && FifaMenu.substitutedRows[1] != benchRow && FifaMenu.substitutedRows[2] != benchRow || benchRow == -1) && (benchRow <= 10 || FifaMenu.substitutionCount <= 2)) {
                            // Only menu 17 counts bench swaps and records the bench row, so swaps
                            // on menu 16 are not limited by the count.
                            if (menu == 17 && benchRow >= 0) {
                                FifaMenu.substitutedRows[FifaMenu.substitutionCount] = (byte) benchRow;
                                ++FifaMenu.substitutionCount;
                            }
                            final byte b = FifaMenu.order[row];
                            FifaMenu.order[row] = FifaMenu.order[FifaMenu.markedRow];
                            FifaMenu.order[FifaMenu.markedRow] = b;
                            FifaMenu.markedRow = -1;
                        }
                    }
                }
            }
            // On menu 12 in mode 3, any confirm other than back (13) starts the match.
            if (FifaMenu.gameMode == 3 && customId != 13 && menu == 12) {
                FifaMenu.kickOffPending = true;
            }
            // Custom id 6 marks going back; 15 starts the match; 12 switches AppMidlet to state
            // 10; 73 resumes the match with current squads and saves.
            if (customId == 6) {
                FifaMenu.goingBack = true;
            } else if (customId == 15) {
                FifaMenu.kickOffPending = true;
            } else if (customId == 12) {
                AppMidlet.setState(10);
            } else if (customId == 73) {
                loadMatchTeams(false);
                AppMidlet.currentScreen = 3;
                AppMidlet.setState(4);
                saveSettings();
            } else if (customId == 13) {
                // Back (13) targets the stored parent menu.
                FifaMenu.goingBack = true;
                FifaMenu.nextMenu = FifaMenu.parentMenu;
            } else if (customId == 76) {
                // Custom id 76 clears statuses, sets screen 7, releases match resources and
                // returns to menu 0 after saving.
                for (int i = 0; i < 15; ++i) {
                    FifaMenu.playerStatus[i] = 0;
                }
                AppMidlet.currentScreen = 7;
                AppMidlet.releaseResources(true);
                FifaMenu.nextMenu = 0;
                saveSettings();
            }
        }
        // Left and right apply picker values at once: formation or tactic from item 0, locale from
        // item 4, and sound or vibration previews.
        if (direction == 1 || direction == 4) {
            if (customId == 61 || customId == 63) {
                if (customId == 61) {
                    FifaMenu.teamFormation = FifaMenu.itemParams[0];
                } else {
                    FifaMenu.teamTactic = FifaMenu.itemParams[0];
                }
            }
            if (customId == 11) {
                FifaMenu.localeIndex = FifaMenu.itemParams[4];
            }
            if (customId == 7) {
                // Sound previews switch SoundManager and play a sound when turned on; phase 3 of
                // menu 4 decides the final state.
                SoundManager.setEnabled(FifaMenu.itemParams[0] == 1);
                if (FifaMenu.itemParams[0] == 1) {
                    SoundManager.playCheer();
                }
            }
            if (customId == 74) {
                SoundManager.setEnabled(FifaMenu.itemParams[1] == 1);
                if (FifaMenu.itemParams[1] == 1) {
                    SoundManager.playSound(0);
                }
            }
            if (customId == 8) {
                // Vibration ids 8 and 75 commit at once and vibrate for 1000 ms when turned on.
                FifaMenu.vibrationOn = FifaMenu.itemParams[1];
                if (FifaMenu.itemParams[1] == 1) {
                    AppMidlet.vibrateIfEnabled(1000);
                }
            }
            if (customId == 75) {
                FifaMenu.vibrationOn = FifaMenu.itemParams[2];
                if (FifaMenu.itemParams[2] == 1) {
                    AppMidlet.vibrateIfEnabled(1000);
                }
            }
        }
        if (direction == 1) {
            // Team pickers 20 and 21 cycle through teams 0 to 15; in modes 1 and 3 they skip the
            // other picker's team, so both sides never match.
            if (customId == 20) {
                do {
                    if (--FifaMenu.itemParams[0] < 0) {
                        FifaMenu.itemParams[0] = 15;
                    }
                } while (FifaMenu.itemParams[0] == FifaMenu.itemParams[1] && (FifaMenu.gameMode == 1 || FifaMenu.gameMode == 3));
            }
            if (customId == 21) {
                do {
                    if (--FifaMenu.itemParams[1] < 0) {
                        FifaMenu.itemParams[1] = 15;
                    }
                } while (FifaMenu.itemParams[0] == FifaMenu.itemParams[1] && (FifaMenu.gameMode == 1 || FifaMenu.gameMode == 3));
            }
            // Custom id 22 chooses a side: 0 or 1, or 0 to 2 in mode 3; left from 0 wraps to the
            // highest.
            if (customId == 22 && --FifaMenu.itemParams[0] < 0) {
                if (FifaMenu.gameMode == 3) {
                    FifaMenu.itemParams[0] = 2;
                } else {
                    FifaMenu.itemParams[0] = 1;
                }
            }
        }
        if (direction == 4) {
            if (customId == 20) {
                // Right from 15 wraps to 0, then keeps moving while the value equals the other
                // picker.
                do {
                    ++FifaMenu.itemParams[0];
                    if (FifaMenu.itemParams[0] >= 16) {
                        FifaMenu.itemParams[0] = 0;
                    }
                } while (FifaMenu.itemParams[0] == FifaMenu.itemParams[1] && (FifaMenu.gameMode == 1 || FifaMenu.gameMode == 3));
            }
            if (customId == 21) {
                do {
                    ++FifaMenu.itemParams[1];
                    if (FifaMenu.itemParams[1] >= 16) {
                        FifaMenu.itemParams[1] = 0;
                    }
                } while (FifaMenu.itemParams[0] == FifaMenu.itemParams[1] && (FifaMenu.gameMode == 1 || FifaMenu.gameMode == 3));
            }
            if (customId == 22) {
                int maxSide;
                if (FifaMenu.gameMode == 3) {
                    maxSide = 2;
                } else {
                    maxSide = 1;
                }
                // Example in mode 3: right from 2 wraps to 0.
                ++FifaMenu.itemParams[0];
                if (FifaMenu.itemParams[0] > maxSide) {
                    FifaMenu.itemParams[0] = 0;
                }
            }
        }
    }

    /**
     * Leaves the clip on the bar, so the caller's next drawing is limited to it until the clip is
     * reset.
     */
    private static void drawHighlightBar(final Graphics graphics, final int y) {
        graphics.setColor(7631988);
        graphics.setClip(0, 0, 128, 160);
        graphics.setClip(12, y, 104, fontHeights[1]);
        graphics.fillRect(12, y, 104, fontHeights[1]);
        graphics.setColor(16777215);
    }

    /** Draws rows with special content; returns 1 when the row was handled here. */
    private static int drawCustomRow(final Graphics graphics, final int menu, final int customId, int text, int x, int y, final boolean selected) {
        // Returns 1 when a row was fully drawn here; case 65, case 120 and case 26 outside menu 13
        // draw or set state and still return 0, so the default drawing follows.
        int result = 0;
        // While the counter is above 5, every custom row except the title (2) is reported as drawn
        // without drawing.
        if (FifaMenu.dirtyCounter > 5 && customId != 2) {
            return 1;
        }
        switch (customId) {
            case 2: {
                setFontColor(0);
                // On menu 28 the title is the help page title instead of the row's own text.
                if (FifaMenu.menuId == 28) {
                    text = getRowOffset(FifaMenu.helpTitleIds[FifaMenu.helpPage], 0);
                }
                drawRecordAt(graphics, text, 4, 6, 20);
                result = 1;
                break;
            }
            case 14: {
                setFontColor(0);
                int title = 0;
                switch (FifaMenu.gameMode) {
                    case 1:
                    case 2:
                    case 3:
                        // The header names the game mode from entries 1 to 3 of list 0; any other
                        // mode uses offset 0.
                        title = getCellOffset(0, FifaMenu.gameMode);
                        break;
                    default:
                        break;
                }
                drawRecordAt(graphics, title, 64, 22, 17);
                result = 1;
                break;
            }
            case 17:
            case 19: {
                int team;
                int teamY;
                // Custom id 17 draws teamA's name at y 64 and 19 teamB's at y 96, both centred on
                // x 64.
                if (customId == 17) {
                    team = FifaMenu.teamA;
                    teamY = 64;
                } else {
                    team = FifaMenu.teamB;
                    teamY = 96;
                }
                final byte[] bytes = FifaMenu.teamNames[team].getBytes();
                int length = 0;
                while (length < 15 && bytes[length++] != 0) {
                }
                drawText(graphics, bytes, 0, length, 64, teamY, 17);
            }
            // falls through: the round title is drawn as well
            case 16: {
                byte roundTitle;
                // The round title is entry round of list 14 in mode 2 and entry 5 otherwise.
                if (FifaMenu.gameMode == 2) {
                    roundTitle = FifaMenu.round;
                } else {
                    roundTitle = 5;
                }
                drawRecordAt(graphics, getCellOffset(14, roundTitle), 64, 22, 17);
                result = 1;
                break;
            }
            case 18: {
                drawRecordAt(graphics, text, 64, 80, 17);
                result = 1;
                break;
            }
            case 20:
            case 21: {
                int length = 0;
                // Selected pickers draw a highlight bar, use sheet 1 and show arrows either side
                // of the name.
                if (selected) {
                    setFontColor(1);
                    drawHighlightBar(graphics, y);
                } else {
                    setFontColor(0);
                }
                byte[] bytes;
                if (customId == 20) {
                    bytes = FifaMenu.teamNames[FifaMenu.itemParams[0]].getBytes();
                } else {
                    bytes = FifaMenu.teamNames[FifaMenu.itemParams[1]].getBytes();
                }
                y += 5;
                // Name length counts bytes up to and including a zero, capped at 15 and at the
                // array length.
                while (length < 15 && length < bytes.length && bytes[length++] != 0) {
                }
                drawText(graphics, bytes, 0, length, 64, y - 2, 17);
                // Arrow spacing: name width plus one 'x' in fonts[0].
                final int width = measureBytes(bytes, 0, length) + FifaMenu.fonts[0].stringWidth("x");
                if (selected) {
                    graphics.setClip(0, 0, 128, 160);
                    FifaMenu.textSpacing = FifaMenu.glyphTable[377] * 3;
                    drawArrowhead(graphics, 64 - width / 2 - 3, y + (FifaMenu.textSpacing >> 3), 7, -1);
                    drawArrowhead(graphics, 64 + width / 2 + 1, y + (FifaMenu.textSpacing >> 3), 7, 1);
                }
                result = 1;
                break;
            }
            case 22: {
                final byte[] bytes = FifaMenu.teamNames[FifaMenu.teamA].getBytes();
                int length = 0;
                while (length < bytes.length && length < 16 && bytes[length++] != 0) {
                }
                FifaMenu.textSpacing = FifaMenu.glyphTable[377] * 3;
                // teamA's name is drawn left-aligned at x 15 and teamB's right-aligned at x 113
                // half a line lower.
                drawText(graphics, bytes, 0, length, 15, y + 1 - (FifaMenu.textSpacing >> 2), 20);
                final byte[] bytes1 = FifaMenu.teamNames[FifaMenu.teamB].getBytes();
                int length1 = 0;
                while (length1 < bytes1.length && length1 < 16 && bytes1[length1++] != 0) {
                }
                drawText(graphics, bytes1, 0, length1, 113, y + (FifaMenu.textSpacing >> 1) - 1, 24);
                // Frames follow the side value: 0 gives frames 1 and 0, 1 gives 0 and 1, and mode
                // 3's value 2 gives frame 1 on both sides.
                if (FifaMenu.gameMode == 3 && FifaMenu.itemParams[0] == 2) {
                    AppMidlet.drawSprite(graphics, FifaMenu.userImage, FifaMenu.userData, 1, 32, y + 60, false);
                    AppMidlet.drawSprite(graphics, FifaMenu.userImage, FifaMenu.userData, 1, 96, y + 60, false);
                } else {
                    AppMidlet.drawSprite(graphics, FifaMenu.userImage, FifaMenu.userData, 1 - FifaMenu.itemParams[0], 32, y + 60, false);
                    AppMidlet.drawSprite(graphics, FifaMenu.userImage, FifaMenu.userData, FifaMenu.itemParams[0], 96, y + 60, false);
                }
                graphics.setClip(0, 0, 128, 160);
                drawArrowhead(graphics, 10, 80, 7, -1);
                drawArrowhead(graphics, 116, 80, 7, 1);
                result = 1;
                break;
            }
            case 24:
            case 25: {
                setFontColor(0);
                // Custom id 24 draws at y 23 + 9 * 2 = 41 and 25 at y 50.
                drawRecordAt(graphics, text, 64, 23 + 9 * (2 + customId - 24), 17);
                result = 1;
                break;
            }
            case 26: {
                // Outside menu 13 this row is left to the default drawing.
                if (menu == 13) {
                    setFontColor(0);
                    drawRecordAt(graphics, text, 64, 23, 17);
                    result = 1;
                }
                break;
            }
            case 28: {
                // Outside tournament mode the row draws nothing but is still reported as handled,
                // so it is hidden.
                if (FifaMenu.gameMode == 2) {
                    setFontColor(0);
                    drawRecordAt(graphics, text, 64, 59, 17);
                }
                result = 1;
                break;
            }
            case 29: {
                if (FifaMenu.gameMode == 2) {
                    setFontColor(0);
                    // Entry knockoutRound of list 1 names the round the team went out in.
                    drawRecordAt(graphics, getCellOffset(1, FifaMenu.knockoutRound), 64, 68, 17);
                }
                result = 1;
                break;
            }
            // Custom id 43 paints the whole screen with the bracket and a footer strip; the x
            // passed in already includes the scroll offset.
            case 43: {
                graphics.setColor(0);
                graphics.setClip(0, 0, 128, 160);
                graphics.fillRect(0, 0, 128, 160);
                drawBracket(graphics, x, y);
                graphics.setColor(16777215);
                graphics.setClip(0, 0, 128, 160);
                setFontColor(1);
                graphics.setClip(0, 160 - (fontHeights[0] + 2), 128, fontHeights[0] + 2);
                graphics.fillRect(0, 160 - (fontHeights[0] + 2), 128, fontHeights[0] + 2);
                result = 1;
                break;
            }
            case 45: {
                graphics.setClip(0, 0, 128, 160);
                graphics.setColor(228, 238, 246);
                graphics.fillRect(0, 0, 128, 11);
                setFontColor(0);
                graphics.setColor(0);
                graphics.fillRect(0, 12, 128, 11);
                // Squad header: a title (text 31 on menu 17, 56 otherwise), then nine column
                // titles from list 5.
                y -= 5;
                int title = 56;
                if (menu == 17) {
                    title = 31;
                }
                drawRecordText(graphics, title, 1, y, 20);
                int columnX = -FifaMenu.scrollOffset;
                y += fontHeights[0] + 1;
                setFontColor(3);
                for (int i = 0; i < 9; ++i) {
                    int anchor;
                    // The first two titles are left-aligned; the rest are right-aligned at the
                    // next column start, moved down a little from the third on.
                    if (i > 1) {
                        FifaMenu.textSpacing = FifaMenu.glyphTable[377] * 3;
                        anchor = 24;
                        if (i == 2) {
                            y += (FifaMenu.textSpacing >> 3) + 1;
                        }
                    } else {
                        anchor = 20;
                    }
                    drawRecordAt(graphics, getCellOffset(5, i), columnX + 1, y, anchor);
                    // Each title after the first starts at its column position, shifted by the
                    // horizontal scroll.
                    columnX = -FifaMenu.scrollOffset + FifaMenu.columnPositions[i];
                }
                result = 1;
                break;
            }
            case 61:
            case 63: {
                setFontColor(0);
                int list;
                // Custom id 61 names the formation from list 11 and 63 the tactic from list 10,
                // each with arrows either side.
                if (customId == 61) {
                    list = 11;
                } else {
                    list = 10;
                }
                drawRecordAt(graphics, getCellOffset(list, FifaMenu.itemParams[0]), 64, 22, 17);
                final int width = measureRecord(getCellOffset(list, FifaMenu.itemParams[0])) + FifaMenu.fonts[0].stringWidth("xxx");
                graphics.setClip(0, 0, 128, 160);
                graphics.setColor(0);
                FifaMenu.textSpacing = FifaMenu.glyphTable[377] * 3;
                drawArrowhead(graphics, 64 - width / 2 - 2, 23 + (FifaMenu.textSpacing >> 3), 7, -1);
                drawArrowhead(graphics, 64 + width / 2 + 1, 23 + (FifaMenu.textSpacing >> 3), 7, 1);
                result = 1;
                break;
            }
            case 62:
            case 64: {
                AppMidlet.previewFormation(FifaMenu.teamFormation);
                AppMidlet.decodeForm(FifaMenu.teamFormation, FifaMenu.digitBuffer);
                // Custom id 64 previews the tactic being picked, 62 the committed tactic; both use
                // the committed formation.
                final int tactic = customId == 64 ? FifaMenu.itemParams[0] : FifaMenu.teamTactic;
                final int width = FifaMenu.icons[1].getWidth();
                graphics.drawImage(FifaMenu.icons[1], 64, y, Graphics.TOP | Graphics.HCENTER);
                x = 64 - width / 2;
                for (int i = 0; i < 11; ++i) {
                    // Positions in teamStates are 16.16 fixed point; y is measured up from the
                    // screen bottom.
                    int py = 160 - (AppMidlet.teamStates[2][9 + i * 2 + 1] >> 16);
                    int px = AppMidlet.teamStates[2][9 + i * 2 + 0] >> 16;
                    // Player 0 is never moved by the tactic.
                    if (i != 0) {
                        // Tactics 0 to 2 shift outfield dots by -12, 0 or +12; 3 moves only
                        // players whose position code is 9 or more; 4 widens x around 48 by 19/16
                        // (80 becomes 86) and 5 narrows it by 3/4.
                        if (tactic < 3) {
                            py += (tactic - 1) * 12;
                        } else if (tactic == 3) {
                            if (FifaMenu.digitBuffer[i] >= 9) {
                                py += 12;
                            }
                        } else if (tactic == 4) {
                            px = ((px - 48) * 19 >> 4) + 48;
                        } else if (tactic == 5) {
                            px = ((px - 48) * 3 >> 2) + 48;
                        }
                    }
                    // Pitch coordinates scale to the image: y by 150/256 and x by 100/256.
                    final int screenY = py * 150 >> 8;
                    final int screenX = px * 100 >> 8;
                    graphics.setColor(240, 0, 0);
                    // A darker square offset by one pixel is drawn first as a shadow under each
                    // dot.
                    graphics.fillRect(x + screenX + 1 + 2, y + screenY + 1, 4, 4);
                    graphics.setColor(16777215);
                    graphics.fillRect(x + screenX + 2, y + screenY, 4, 4);
                }
                result = 1;
                break;
            }
            case 65: {
                setFontColor(0);
                // The two team codes sit either side of x, half the width of "xxxx" in fonts[2]
                // away.
                final int half = FifaMenu.fonts[2].stringWidth(FifaMenu.measureText) >> 1;
                int otherTeam;
                if (FifaMenu.selectedTeam == FifaMenu.teamA) {
                    otherTeam = FifaMenu.teamB;
                } else {
                    otherTeam = FifaMenu.teamA;
                }
                final byte[] bytes = FifaMenu.teamCodeTexts[FifaMenu.selectedTeam].getBytes();
                FifaMenu.textSpacing = FifaMenu.glyphTable[377] * 3;
                y = (FifaMenu.textSpacing >> 1) * 3;
                y -= 2;
                drawText(graphics, bytes, 0, bytes.length, x - half, y - 4, 24);
                y++;
                final byte[] bytes1 = FifaMenu.teamCodeTexts[otherTeam].getBytes();
                drawText(graphics, bytes1, 0, bytes1.length, x + half, y - 8, 20);
                setFontColor(2);
                break;
            }
            case 66: {
                graphics.setColor(4868680);
                graphics.fillRect(0, y - 1, 128, fontHeights[2]);
                graphics.setGrayScale(255);
                drawRecordAt(graphics, text, 64, y - 3 + 1, 17);
                result = 1;
                break;
            }
            case 120: {
                graphics.setClip(0, 0, 128, 160);
                // Sets sheet 4 and a full clip, then lets the default drawing run.
                setFontColor(4);
                break;
            }
            default: {
                break;
            }
        }
        // Squad rows 46 to 60: colour from the row's position code, lighter when marked and dark
        // when selected, then status mark, position label, name, position and six ratings.
        if (customId >= 46 && customId <= 60) {
            int selectable = 1;
            final int index = customId - 46;
            graphics.setClip(0, 0, 128, 160);
            y += 2;
            graphics.setColor(FifaMenu.rowColorTable[FifaMenu.rowPositions[index]]);
            if (index == FifaMenu.markedRow) {
                graphics.setColor(168, 176, 189);
            }
            if (selected) {
                graphics.setColor(7631988);
            }
            graphics.fillRect(x, y, FifaMenu.columnPositions[0] - 1, fontHeights[0] + 1);
            // The second fill runs 640 pixels right to cover columns scrolled into view.
            graphics.fillRect(x + FifaMenu.columnPositions[0] - 1, y, 640, fontHeights[0] + 1);
            graphics.setColor(16777215);
            graphics.fillRect(0, y, 128, 1);
            if (selected) {
                graphics.setColor(14406869);
                graphics.fillRect(0, y - 1, 128, 1);
                graphics.fillRect(0, y + fontHeights[0], 128, 1);
            }
            y++;
            byte status;
            // Status 1 gives a yellow mark, 2 and 4 red marks that make the row unselectable, and
            // 3 the slot 6 image.
            if ((status = FifaMenu.playerStatus[FifaMenu.order[index]]) != 0) {
                if (status == 1) {
                    graphics.setColor(16776960);
                } else if (status != 4 && status != 2) {
                    if (status == 3) {
                        graphics.setColor(16777215);
                    }
                } else {
                    graphics.setColor(16711680);
                    selectable = 0;
                }
                // Marks are three quarters as wide as the font height minus 2, and one pixel
                // shorter than it.
                final int markWidth = (fontHeights[0] - 2) * 3 >> 2;
                final int markHeight = fontHeights[0] - 1;
                if (status != 2 && status != 4 && status != 1) {
                    if (status == 3) {
                        graphics.setClip(0, 0, 128, 160);
                        graphics.drawImage(FifaMenu.icons[6], x + FifaMenu.columnPositions[1] - markWidth + (markWidth * 3 >> 3) - FifaMenu.columnPositions[0] - 2, y, Graphics.TOP | Graphics.LEFT);
                    }
                } else {
                    graphics.setClip(x + FifaMenu.columnPositions[1] - markWidth - FifaMenu.columnPositions[0] + 4, y, markWidth, markHeight);
                    graphics.fillRect(x + FifaMenu.columnPositions[1] - markWidth - FifaMenu.columnPositions[0] + 4, y, markWidth, markHeight);
                }
            }
            if (selected) {
                setFontColor(3);
            } else {
                setFontColor(4);
            }
            if (index == FifaMenu.markedRow) {
                selectable = 0;
            }
            drawRecordAt(graphics, getCellOffset(6, FifaMenu.rowPositions[index]), x + 1, y - (fontHeights[0] >> 1) - 2, 20);
            // Player records are 22 bytes from byte 30 of the team record: team 1's slot 2 starts
            // at 24 + 360 + 44 + 30 = 458.
            final int player = 24 + FifaMenu.selectedTeam * 360 + FifaMenu.order[index] * 22 + 30;
            measureWrapped(FifaMenu.teamData, player, 16);
            drawBytesAt(graphics, FifaMenu.teamData, player, 16, x + FifaMenu.columnPositions[0], y - (fontHeights[0] >> 1) - 2, 20);
            // The low nibble of byte 17 of the player record is the position code.
            final int position = getCellOffset(6, FifaMenu.teamData[player + 17] & 0xF);
            FifaMenu.textSpacing = FifaMenu.glyphTable[377] * 3;
            drawRecordAt(graphics, position, x + FifaMenu.columnPositions[1] + 1, y - (FifaMenu.textSpacing >> 3) - 1, 24);
            // Three rating bytes give two values each, high nibble then low nibble; columns
            // starting past the screen edge end the loop.
            for (int i = 0; i < 3 && x + FifaMenu.columnPositions[i * 2 + 1] <= 128; ++i) {
                final int length = formatInt(FifaMenu.teamData[player + 18 + i] >> 4 & 0xF, 0, 2, false, false);
                FifaMenu.textSpacing = FifaMenu.glyphTable[377] * 3;
                drawBytesAt(graphics, FifaMenu.textBuffer, 0, length, x + FifaMenu.columnPositions[i * 2 + 2], y - (FifaMenu.textSpacing >> 3) - 1, 24);
                final int secondLength = formatInt(FifaMenu.teamData[player + 18 + i] & 0xF, 0, 2, false, false);
                drawBytesAt(graphics, FifaMenu.textBuffer, 0, secondLength, x + FifaMenu.columnPositions[i * 2 + 3], y - (FifaMenu.textSpacing >> 3) - 1, 24);
            }
            if (selected) {
                // On menu 17 a selected row cannot be used when it was already swapped from the
                // bench, when three bench swaps are made, or when it would pair with a marked row
                // from the same group.
                if (FifaMenu.menuId == 17) {
                    if (FifaMenu.substitutedRows[0] == index || FifaMenu.substitutedRows[1] == index || FifaMenu.substitutedRows[2] == index || FifaMenu.substitutionCount > 2) {
                        selectable = 0;
                    }
                    if (FifaMenu.markedRow > 0 && FifaMenu.markedRow < 11 && index < 11) {
                        selectable = 0;
                    } else if (FifaMenu.markedRow >= 11 && index >= 11) {
                        selectable = 0;
                    }
                }
                final int rowOffset = getRowOffset(FifaMenu.menuId, 2);
                // The left soft key shows text 22 when the row can be used and 68 when not; a
                // change is written into the menu record and forces another paint.
                if (FifaMenu.screenData[rowOffset + 10 + 0] != (byte) (selectable != 0 ? 22 : 68)) {
                    FifaMenu.screenData[rowOffset + 10 + 0] = (byte) (selectable != 0 ? 22 : 68);
                    ++FifaMenu.dirtyCounter;
                }
            }
            return 1;
        }
        if (customId >= 67 && customId <= 72) {
            graphics.setColor(4868680);
            // Statistic rows: a bar in two halves, then the two figures of the pair either side of
            // the centre.
            graphics.fillRect(63, y, 2, fontHeights[1] / 2);
            graphics.setColor(6385532);
            graphics.fillRect(0, y, 63, fontHeights[1] / 2);
            graphics.setColor(8490134);
            graphics.fillRect(65, y, 63, fontHeights[1] / 2);
            graphics.setGrayScale(255);
            final int half = FifaMenu.fonts[2].stringWidth(FifaMenu.measureText) >> 1;
            // Ids 67 to 72 show pairs from matchStats: id 67 uses matchStats 0 and 1, and id 72 uses 10
            // and 11 with a '%' sign.
            final int stat = customId - 67 << 1;
            // Figures use up to three digits with leading zeros dropped.
            int length = formatInt(FifaMenu.matchStats[stat + 0], 0, 3, false, false);
            // Custom id 72 shows percentages, so a '%' byte is added to each figure.
            if (customId == 72) {
                FifaMenu.textBuffer[length] = 37;
                length++;
            }
            y -= 3;
            drawBytesAt(graphics, FifaMenu.textBuffer, 0, length, x - half, y - 1, 24);
            y++;
            int secondLength = formatInt(FifaMenu.matchStats[stat + 1], 0, 3, false, false);
            if (customId == 72) {
                FifaMenu.textBuffer[secondLength] = 37;
                secondLength++;
            }
            drawBytesAt(graphics, FifaMenu.textBuffer, 0, secondLength, x + half, y - 5, 20);
            result = 1;
        }
        if (customId >= 77 && customId <= 78) {
            // When selectedTeam is teamA, 77 shows teamA and 78 teamB; otherwise 77 shows teamB
            // and 78 teamA. So 77 shows the selected team when it is one of the two.
            int team;
            if (FifaMenu.selectedTeam == FifaMenu.teamA) {
                if (customId != 77) {
                    team = FifaMenu.teamB;
                } else {
                    team = FifaMenu.teamA;
                }
            } else if (customId == 77) {
                team = FifaMenu.teamB;
            } else {
                team = FifaMenu.teamA;
            }
            final byte[] bytes = FifaMenu.teamNames[team].getBytes();
            int length = 0;
            while (bytes[length++] != 0 && length < 16 && length < bytes.length) {
            }
            final String name = new String(bytes, 0, length);
            // Score comes from matchStats 0 for custom id 77 and 1 for 78, after a space.
            final String score = new String(new StringBuffer().append(" ").append(FifaMenu.matchStats[customId - 77]).toString());
            final String line = new StringBuffer().append(name).append(score).toString();
            drawText(graphics, line.getBytes(), 0, line.length(), 64, y + 1, 17);
            result = 1;
        }
        return result;
    }

    /**
     * Draws a zero-terminated playerNames entry without the extra pixel between letters.
     */
    public static void drawPlayerName(final Graphics graphics, final int player, final int x, final int y, final int anchor) {
        int length = 0;
        // Counts up to and including the zero, so length - 1 is the name without it.
        while (FifaMenu.playerNames[player][length++] != 0) {
        }
        // Names are drawn without the extra pixel between letters, and spacing is turned back on
        // for everything else.
        FifaMenu.letterSpacing = false;
        drawText(graphics, FifaMenu.playerNames[player], 0, length - 1, x, y - 3, anchor);
        FifaMenu.letterSpacing = true;
    }

    /**
     * Draws sprite frames 0 to 3 for the four arrow bits, placed around x 64 near the bottom edge
     * from the sprite sizes in arrowsData.
     */
    private static void drawArrows(final Graphics graphics, final int flags) {
        if ((flags & 0x1) != 0x0) {
            final int x = 64 - (FifaMenu.arrowsData[0] + (FifaMenu.arrowsData[12] + 1 >> 1 & 0xFFFFFE) + 2);
            final int y = 160 - (FifaMenu.arrowsData[13] + (FifaMenu.arrowsData[1] >> 1));
            AppMidlet.drawSprite(graphics, FifaMenu.arrowsImage, FifaMenu.arrowsData, 0, x, y, true);
        }
        if ((flags & 0x2) != 0x0) {
            final int x = 64 + ((FifaMenu.arrowsData[12] + 1 >> 1 & 0xFFFFFE) + 1);
            final int y = 160 - (FifaMenu.arrowsData[13] + (FifaMenu.arrowsData[1] >> 1));
            AppMidlet.drawSprite(graphics, FifaMenu.arrowsImage, FifaMenu.arrowsData, 1, x, y, true);
        }
        if ((flags & 0x4) != 0x0) {
            final int x = 64 - (FifaMenu.arrowsData[12] + 1 >> 1);
            final int y = 160 - (FifaMenu.arrowsData[13] << 1);
            AppMidlet.drawSprite(graphics, FifaMenu.arrowsImage, FifaMenu.arrowsData, 2, x, y, true);
        }
        if ((flags & 0x8) != 0x0) {
            final int x = 64 - (FifaMenu.arrowsData[12] + 1 >> 1);
            final int y = 160 - FifaMenu.arrowsData[13];
            AppMidlet.drawSprite(graphics, FifaMenu.arrowsImage, FifaMenu.arrowsData, 3, x, y, true);
        }
    }

    private static void shuffleBracket() {
        // Only mode 2 shuffles; copyRoundTeams below also acts only in mode 2.
        if (FifaMenu.gameMode == 2) {
            for (byte b = 0; b < 16; ++b) {
                FifaMenu.usedFlags[b] = -1;
            }
            for (byte slot = 0; slot < 16; ++slot) {
                // Draws (random & 0x7F) % 16 until a team not yet placed comes up, so the first
                // round becomes a permutation of teams 0 to 15.
                do {
                    FifaMenu.bracketTeams[slot] = (byte) ((AppMidlet.nextRandom() & 0x7F) % 16);
                } while (FifaMenu.usedFlags[FifaMenu.bracketTeams[slot]] != -1);
                FifaMenu.usedFlags[FifaMenu.bracketTeams[slot]] = 1;
            }
            // Later rounds start empty; -1 tells drawBracket to leave the slot blank.
            for (byte slot = 16; slot < 32; ++slot) {
                FifaMenu.bracketTeams[slot] = -1;
            }
            FifaMenu.round = 0;
        }
        copyRoundTeams();
    }

    /**
     * Returns 1 when the final is won (round 4 and matchStats[0] > matchStats[1]), 0 while the selected
     * team is still in the current round's block, and -1 otherwise.
     */
    private static int tournamentStatus() {
        // Example for round 2: blockStart is 16 + 8 = 24 and the block holds 4 teams.
        int blockStart = 0;
        if (FifaMenu.gameMode == 2 && FifaMenu.round == 4) {
            // After the final the figures decide: matchStats[0] above matchStats[1] is a win;
            // otherwise -1 follows.
            if ((matchStats[0] > matchStats[1] ? 1 : 2) == 1) {
                return 1;
            }
        } else {
            // Round blocks in bracketTeams start at 0, 16, 24, 28 and 30 for rounds 0 to 4.
            for (int i = 0; i < FifaMenu.round; ++i) {
                blockStart += 16 >> i;
            }
            final byte blockSize = (byte) (16 >> FifaMenu.round);
            for (int i = 0; i < blockSize; ++i) {
                if (FifaMenu.bracketTeams[blockStart + i] == FifaMenu.selectedTeam) {
                    return 0;
                }
            }
        }
        return -1;
    }

    /**
     * Copies the current round's teams into roundTeams: round 2, for example, copies 4 teams from
     * offset 24.
     */
    private static void copyRoundTeams() {
        // blockStart stays small enough for a byte: at most 30 for round 4.
        if (FifaMenu.gameMode == 2) {
            byte blockStart = 0;
            for (byte earlierRound = 0; earlierRound < FifaMenu.round; ++earlierRound) {
                blockStart += (byte) (16 >> earlierRound);
            }
            for (byte blockSize = (byte) (16 >> FifaMenu.round), slot = 0; slot < blockSize; ++slot) {
                FifaMenu.roundTeams[slot] = FifaMenu.bracketTeams[blockStart + slot];
            }
        }
    }

    /**
     * Writes each pair's winner into the next round's block, then moves the round on. It ends the
     * tournament through nextMenu 13 (won) or 14 (out).
     */
    private static int advanceRound() {
        // Example for round 0: nextBlock is 16 and the winners of the eight pairs go to slots 16
        // to 23.
        int nextBlock = 0;
        if (FifaMenu.gameMode == 2) {
            for (int i = 0; i < FifaMenu.round + 1; ++i) {
                nextBlock += 16 >> i;
            }
            for (int roundSize = 16 >> FifaMenu.round, j = 0; j < roundSize; j += 2) {
                final byte pickWinner = pickWinner(FifaMenu.roundTeams[j], FifaMenu.roundTeams[j + 1]);
                // pickWinner's 1 keeps the first team of the pair; 2, or -1 outside mode 2, takes
                // the second.
                FifaMenu.bracketTeams[nextBlock + (j >> 1)] = ((pickWinner != 0 && pickWinner != 1) ? FifaMenu.roundTeams[j + 1] : FifaMenu.roundTeams[j]);
            }
            // The round moves on before the check, so tournamentStatus looks in the block just
            // filled.
            ++FifaMenu.round;
            final int tournamentStatus;
            // Winning the final resets the round and sends the user to menu 13; going out records
            // the round lost in and sends the user to menu 14.
            if ((tournamentStatus = tournamentStatus()) == 1) {
                FifaMenu.round = 0;
                FifaMenu.nextMenu = 13;
                FifaMenu.parentMenu = 0;
                return 1;
            }
            if (tournamentStatus == -1) {
                FifaMenu.knockoutRound = (byte) (FifaMenu.round - 1);
                FifaMenu.round = 0;
                FifaMenu.nextMenu = 14;
                FifaMenu.parentMenu = 0;
                return 1;
            }
            // Still in: the new round's teams become roundTeams. Returns 0 unless the tournament
            // ended.
            copyRoundTeams();
        }
        return 0;
    }

    /**
     * Returns 1 when first goes through and 2 when second does; modes other than 2 return -1.
     */
    private static byte pickWinner(final byte first, final byte second) {
        byte result = -1;
        switch (FifaMenu.gameMode) {
            default: {
                break;
            }
            case 2: {
                // Matches without the selected team are simulated.
                if (first != FifaMenu.selectedTeam && second != FifaMenu.selectedTeam) {
                    result = (byte) ((simulateMatch(first, second) == first) ? 1 : 2);
                    break;
                }
                // AppMidlet.scores holds the selected team's goals first, whichever slot it has.
                result = ((AppMidlet.scores[0] > AppMidlet.scores[1]) == (first == FifaMenu.selectedTeam)) ? (byte) 1 : (byte) 2;
                break;
            }
        }
        return result;
    }

    /**
     * Simulates a match between team numbers first and second and returns the team that goes
     * through. Each side's five strength bytes sit at offset 22 of its team record.
     */
    private static int simulateMatch(final int first, final int second) {
        final int[] goals = new int[2];
        final int[][] strength = new int[2][5];
        goals[0] = 0;
        goals[1] = 0;
        // The multiplication by 0 makes the team block start at offset 24, the same place
        // loadTeamData reads.
        final int teamsStart = 24 + FifaMenu.teamData[19] * 0;
        final int firstStrength = teamsStart + first * 360 + 22;
        final int secondStrength = teamsStart + second * 360 + 22;
        for (int i = 0; i < 5; ++i) {
            strength[0][i] = FifaMenu.teamData[firstStrength + i];
            strength[1][i] = FifaMenu.teamData[secondStrength + i];
        }
        // 7 to 14 attack steps, played once with each side starting.
        final int attacks = 7 + (AppMidlet.nextRandom() & 0x7);
        for (int j = 0; j < 2; ++j) {
            int attacker = j;
            int pos = 2;
            for (int q = 0; q < attacks; ++q) {
                // The attacker compares its strength at pos with the defender's at 4 - pos, each
                // with a random 0 to 7 added and the attacker getting 2 more. Example: 5 + 3 + 2
                // against 6 + 4 is 10 >= 10, so the attack moves on.
                if (strength[attacker][pos] + (AppMidlet.nextRandom() >> 7 & 0x7) + 2 >= strength[attacker ^ 0x1][4 - pos] + (AppMidlet.nextRandom() & 0x7)) {
                    // Reaching pos 5 is a shot: values 65 to 255 of the random byte score and
                    // restart at 2, others restart at 1, and the ball goes to the other side
                    // either way.
                    if (++pos == 5) {
                        // The goal is the attacking side's (attacker), whichever side kicked off (j).
                        if ((AppMidlet.nextRandom() >> 9 & 0xFF) > 64) {
                            ++goals[attacker];
                            pos = 2;
                        } else {
                            pos = 1;
                        }
                        attacker ^= 0x1;
                    }
                } else {
                    // A failed step gives the ball to the defender at the mirrored position, at
                    // least 1.
                    attacker ^= 0x1;
                    if ((pos = 4 - pos) <= 0) {
                        pos = 1;
                    }
                }
            }
        }
        // A draw goes to whichever side's goals plus a random 0 to 7 is greater; on a tie the
        // second side gets the goal.
        if (goals[0] == goals[1]) {
            if (goals[0] + (AppMidlet.nextRandom() >> 7 & 0x7) > goals[1] + (AppMidlet.nextRandom() & 0x7)) {
                ++goals[0];
            } else {
                ++goals[1];
            }
        }
        System.gc();
        // The side with more goals goes through (a draw was settled just above).
        if (goals[0] > goals[1]) {
            return first;
        }
        return second;
    }

    /**
     * Columns are 120 pixels apart, one per round, and boxes are spread so each sits between its
     * two feeders: spacing is 30 for round 0, 60 for round 1 and 120 for round 2, with starting
     * offsets 0, 15 and 45. Drawing stops at the first column starting off the right edge.
     */
    private static void drawBracket(final Graphics graphics, int left, final int n2) {
        // subScroll moves the whole bracket up 15 pixels per step.
        final int top = 30 - FifaMenu.subScroll * 15;
        left += 10;
        int base = 0;
        int offsetY = 0;
        int offsetX = 0;
        for (int r = 0; r < 5; ++r) {
            final int spacing = 15 + ((1 << r + 1) - 1) * 15;
            final int count = 16 >> r;
            for (int i = 0; i < count; ++i) {
                final int y = top + offsetY + i * spacing;
                graphics.setColor(7371916);
                graphics.fillRoundRect(left + offsetX, y, 100, 15, 5, 5);
                // The selected team's box gets its own colour and sheet 1.
                if (FifaMenu.bracketTeams[base + i] == FifaMenu.selectedTeam) {
                    graphics.setColor(9184276);
                    setFontColor(1);
                } else {
                    graphics.setColor(6319228);
                    setFontColor(2);
                }
                graphics.fillRoundRect(left + offsetX + 2, y + 2, 96, 11, 5, 5);
                if (FifaMenu.bracketTeams[base + i] >= 0) {
                    final byte[] bytes = FifaMenu.teamNames[FifaMenu.bracketTeams[base + i]].getBytes();
                    int length = 0;
                    while (bytes[length++] != 0 && length < 16 && length < bytes.length) {
                    }
                    drawText(graphics, bytes, 0, length, left + offsetX + 50, y + (7 - (fontHeights[0] >> 1)) - 2, 17);
                    graphics.setClip(0, 0, 128, 160);
                }
                // Boxes after the first round get a connector from the left; even boxes before the
                // final get a vertical line down to their pair.
                if (r > 0) {
                    graphics.setColor(7371916);
                    graphics.fillRect(left + offsetX - 10 + 1, y + 7 - 1, 10, 3);
                    graphics.setColor(16777215);
                    graphics.fillRect(left + offsetX - 10, y + 7, 10, 1);
                }
                if ((i & 0x1) == 0x0 && r < 4) {
                    graphics.setColor(7371916);
                    graphics.fillRect(left + offsetX + 100 + 10 - 1, y + 7 - 1, 3, spacing + 1 + 2);
                    graphics.setColor(16777215);
                    graphics.fillRect(left + offsetX + 100 + 10, y + 7, 1, spacing + 1);
                }
                if (r < 4) {
                    graphics.setColor(7371916);
                    graphics.fillRect(left + offsetX + 100, y + 7 - 1, 10, 3);
                    graphics.setColor(16777215);
                    graphics.fillRect(left + offsetX + 100, y + 7, 10, 1);
                }
            }
            offsetY = ((1 << r + 1) - 1) * 15;
            offsetX += 120;
            base += 16 >> r;
            if (left + offsetX >= 128) {
                break;
            }
        }
        graphics.setClip(0, 0, 128, 160);
        graphics.setColor(0);
        // A black strip at the top holds the round titles, one per column, spaced by scrollStep
        // and centred 50 pixels into each column.
        graphics.fillRect(0, 0, 128, 14);
        for (int i = 0; i < 5; ++i) {
            drawRecordAt(graphics, getCellOffset(14, i), left + i * FifaMenu.scrollStep + 50, 0, 17);
        }
    }

    /** Records the pixel position of each column start (first character after a run of 'x'). */
    private static void parseColumns(final String layout) {
        // Example: "xxxxxxxxxxxxx88x" gives one column at the width of thirteen 'x' bytes; each
        // later run of characters other than 'x' adds one more position.
        int column = 0;
        boolean inColumn = false;
        for (int i = 0; i < layout.length(); ++i) {
            if (layout.charAt(i) != 'x') {
                if (!inColumn) {
                    // Positions are pixel widths from measureBytes, so they follow the font and
                    // the letterSpacing setting.
                    columnPositions[column++] = measureBytes(layout.getBytes(), 0, i);
                    inColumn = true;
                }
            } else {
                inColumn = false;
            }
        }
    }

    /**
     * Reads the first record of the store into the settings; a missing store or any error leaves
     * the remaining fields as they were. Returns 1 when the store was opened, 0 otherwise.
     */
    private static int loadSettings() {
        RecordStore recordStore = null;
        try {
            // false means the store is not created when it does not exist; the exception is caught
            // below.
            recordStore = RecordStore.openRecordStore("FIFA2008IED", false);
            final byte[] array = new byte[1024];
            recordStore.getRecord(recordStore.enumerateRecords(null, null, false).nextRecordId(), array, 0);
            FifaMenu.localeIndex = readBigEndianInt(array, 0);
            FifaMenu.soundOn = (array[4] & 0xFF);
            FifaMenu.skillLevel = (array[5] & 0xFF);
            // minHandicap is derived from skill, so it is not stored in the record.
            FifaMenu.minHandicap = ((FifaMenu.skillLevel == 0) ? 0 : ((FifaMenu.skillLevel == 1) ? 10 : 20));
            matchLength = (array[6] & 0xFF);
            FifaMenu.vibrationOn = (array[7] & 0xFF);
            // Tournament round, bracket, current round and squad order are restored, so a
            // tournament continues after a restart.
            FifaMenu.round = (byte) (array[8] & 0xFF);
            FifaMenu.flagByte = (byte) (array[9] & 0xFF);
            FifaMenu.tournamentTeam = readBigEndianInt(array, 10);
            System.arraycopy(array, 14, FifaMenu.bracketTeams, 0, 32);
            System.arraycopy(array, 46, FifaMenu.roundTeams, 0, 16);
            System.arraycopy(array, 62, FifaMenu.order, 0, 16);
        } catch (Exception ex) {
        }
        if (recordStore != null) {
            try {
                recordStore.closeRecordStore();
            } catch (Exception ex2) {
            }
            return 1;
        }
        return 0;
    }

    /**
     * Layout: 0..3 locale, 4 sound, 5 skill, 6 matchLength, 7 vibration, 8 round, 9 flag byte,
     * 10..13 tournamentTeam, 14..45 bracketTeams, 46..61 roundTeams and 62..77 order. The store is deleted first
     * so it holds a single record.
     */
    public static void saveSettings() {
        // Writes all settings as one 1024-byte record; every failure is ignored.
        RecordStore openRecordStore = null;
        System.gc();
        final byte[] array = new byte[1024];
        try {
            // Deleting first fails harmlessly when no store exists, which also happens on the
            // first save.
            RecordStore.deleteRecordStore("FIFA2008IED");
        } catch (Exception ex4) {
        }
        writeBigEndianInt(array, 0, localeIndex);
        array[4] = (byte) FifaMenu.soundOn;
        array[5] = (byte) FifaMenu.skillLevel;
        array[6] = (byte) matchLength;
        array[7] = (byte) FifaMenu.vibrationOn;
        array[8] = FifaMenu.round;
        array[9] = FifaMenu.flagByte;
        writeBigEndianInt(array, 10, tournamentTeam);
        System.arraycopy(FifaMenu.bracketTeams, 0, array, 14, 32);
        System.arraycopy(FifaMenu.roundTeams, 0, array, 46, 16);
        System.arraycopy(FifaMenu.order, 0, array, 62, 16);
        try {
            // true creates the store again after the delete above.
            openRecordStore = RecordStore.openRecordStore("FIFA2008IED", true);
            openRecordStore.addRecord(array, 0, 1024);
        } catch (Exception ex5) {
        }
        if (openRecordStore != null) {
            try {
                openRecordStore.closeRecordStore();
            } catch (Exception ex2) {
            }
        }
    }
}
