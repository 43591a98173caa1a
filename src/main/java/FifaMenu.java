import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;

/**
 * Static holder for the whole menu system: screens come from the locale's menu file in screenData,
 * text is drawn with the bitmap font in glyphTable, and settings persist in a record store.
 */
public final class FifaMenu implements AudioResources {

    public static int state;
    public static Image[] menuImages;
    public static byte[] glyphTable;
    private static Image background;
    private static Image[] icons;
    /** Arrow sprite sheet used for the scroll arrows. */
    private static Image arrowsImage;
    /** Arrow sprite frame descriptors. */
    private static byte[] arrowsData;
    public static byte[] screenData;
    private static int[] itemParams;
    private static byte[] textBuffer;
    private static byte[] digitBuffer;
    private static char[] charBuffer;
    private static byte[] lineBuffer;
    private static int[] savedSettings;
    private static Font[] fonts;
    private static int[] fontHeights;
    private static int menuId;
    private static int scrollOffset;
    private static int scrollMax;
    private static int scrollStep;
    private static int nextState;
    private static int firstVisible;
    private static int selectedIndex;
    private static int subScroll;
    private static int hasOverflow;
    private static int arrowFlags;
    private static int pendingCommand;
    private static boolean cyclic;
    private static boolean hasHighlight;
    private static boolean needsRefresh;
    private static boolean inTransition;
    private static int itemCount;
    private static int itemsOffset;
    private static int visibleRows;
    private static int itemsBase;
    private static short[] rowOffsets;
    private static int rowCount;
    private static int rowsBase;
    private static int scrollIndex;
    private static int totalLines;
    public static int dirtyCounter;
    public static int localeIndex = -1;
    /**
     * Indexed by localeIndex. menuSizes and localeNames use the same order, and so does
     * localeSuffixes once resolveLocale has shortened it.
     */
    public static String[] menuFiles = new String[]{"menu_en.bin", "menu_fr.bin", "menu_de.bin", "menu_it.bin", "menu_es.bin"};
    public static int[] menuSizes = new int[]{8660, 9748, 8964, 9268, 9756};
    public static int reloadFlag;
    public static String[] localeNames = new String[]{"International_en", "International_fr", "International_de", "International_it", "International_es"};
    public static int[] localeSizes = new int[]{5784, 5784, 5784, 5784, 5784};
    private static int[] columnPositions;
    private static String measureText = "xxxx";
    private static String longText = "xxx8txxxxxxxxxxxxxx88x88x88x88x88x88x88xxxxxxxxxxx";
    private static String helpText = "xxxxxxxxxxxxx88x";
    public static byte[][] menuTexts;
    public static byte[][] slotData;
    public static byte[][] teamCodes;
    public static byte[][] playerSlots;
    public static byte[] teamData;
    private static byte[] lineup;
    private static byte[] teamIds;
    private static byte round;
    private static byte lastChoice;
    private static byte flagByte;
    private static byte[] order;
    private static int savedIndexA;
    private static int savedIndexB;
    private static int difficulty;
    public static int gameMode;
    private static int savedKey;
    public static int soundOn;
    public static int vibrationOn;
    public static int skillLevel;
    public static int selectedTeam;
    public static int teamA;
    public static int teamB;
    private static int hoverIndex;
    private static int pickCount;
    private static byte[] picks;
    public static int[] scores;
    private static byte[] rowColors;
    public static byte[] rowStatus;
    private static byte[] usedFlags;
    private static Image userImage;
    private static byte[] userData;
    private static String[] teamNames;
    private static String[] teamCodeTexts;
    /**
     * Indexed by rowColors entries. Index 10 is the value loadStage case 16/17 writes before
     * loadFormation overwrites some rows.
     */
    private static int[] rowColorTable = new int[]{15002871, 15002871, 15002871, 15002871, 15002871, 15002871, 15002871, 15002871, 15002871, 15002871, 12371153};
    public static int textSpacing = 0;
    /**
     * One key sequence per row, ended by -1. comboIndices holds how far each row has been matched,
     * and toggled flips when a row completes.
     */
    private static int[][] choiceTable = new int[][]{{4, 4, 1, 2, 8, 4, -1}, {4, 4, 4, 4, 8, 4, -1}, {1, 1, 1, 1, 2, 4, -1}, {2, 2, 2, 2, 1, 8, -1}, {8, 8, 8, 8, 4, 2, -1}};
    private static int[] comboIndices = new int[5];
    public static boolean[] toggled = new boolean[]{false, false, false, false, false, false};
    /**
     * resolveLocale may shorten these entries in place, for example "fr-fr" to "fr", when no other
     * entry shares the first two letters.
     */
    public static final String[] localeSuffixes = new String[]{"en", "fr-fr", "de", "it", "es-es"};
    public static byte[] accentTable;
    public static boolean letterSpacing = true;
    public static int scrollAccel = 0;
    public static int minScroll = 0;
    private static byte[] keyCodesA = new byte[]{51, 52, 53, 54, 55, 56, 57, 58, 59, 60};
    private static byte[] keyCodesB = new byte[]{41, 42, 43, 44, 45, 46, 47, 48, 49, 50};
    private static int helpPage;

    /**
     * Allocates the persistent buffers and applies the JAD defaults. Saved settings are loaded
     * last, so they override the "Sound-Default" and "VIBRATIONDEFAULT" properties.
     */
    public FifaMenu() {
        accentTable = AppMidlet.loadResource("/accents.bin", 122);
        scores = new int[14];
        rowStatus = new byte[15];
        picks = new byte[3];
        menuTexts = new byte[22][17];
        slotData = new byte[9][16];
        teamCodes = new byte[2][4];
        playerSlots = new byte[9][20];
        columnPositions = new int[10];
        lineup = new byte[32];
        teamIds = new byte[16];
        order = new byte[16];
        savedSettings = new int[6];
        usedFlags = new byte[16];
        System.gc();
        soundOn = 1;
        String appProperty;
        // A missing or unrecognised property keeps the default of on.
        if ((appProperty = AppMidlet.midlet.getAppProperty("Sound-Default")) != null && (appProperty.equals("On") || appProperty.equals("ON"))) {
            soundOn = 1;
        } else if (appProperty != null && (appProperty.equals("Off") || appProperty.equals("OFF"))) {
            soundOn = 0;
        }
        vibrationOn = 1;
        String appProperty1;
        if ((appProperty1 = AppMidlet.midlet.getAppProperty("VIBRATIONDEFAULT")) != null && (appProperty1.equals("On") || appProperty1.equals("ON"))) {
            vibrationOn = 1;
        } else if (appProperty1 != null && (appProperty1.equals("Off") || appProperty1.equals("OFF"))) {
            vibrationOn = 0;
        }
        skillLevel = 0;
        difficulty = 1;
        // Identity order: order[i] maps a lineup slot to a player index, and swaps in handleKey
        // permute it.
        for (int i = 0; i < 16; ++i) {
            order[i] = (byte) i;
        }
        System.gc();
        loadSettings();
        // Sound is enabled from bit 0 only, so any odd soundOn value counts as on.
        SoundManager.setEnabled((soundOn & 1) == 1);
    }

    /**
     * Team records are 360 bytes each, starting at byte 24. The team count is at byte 17, the name
     * takes 16 bytes at the record start, and the three-letter code sits at +27. Team 2, for
     * example, starts at 24 + 720 = 744.
     */
    private static void loadTeamData() {
        teamData = AppMidlet.loadResource(localeNames[localeIndex], localeSizes[localeIndex]);
        if (teamData != null) {
            byte count;
            teamNames = new String[count = teamData[17]];
            teamCodeTexts = new String[count];
            for (int i = 0; i < count; ++i) {
                int n = 24 + i * 360;
                teamNames[i] = new String(teamData, n + 0, 16);
                teamCodeTexts[i] = new String(teamData, n + 27, 3);
            }
            System.gc();
        } else {
            teamNames = null;
        }
    }

    public static void setState(final int state) {
        FifaMenu.state = state;
    }

    /**
     * Runs one loading step per call. Exceptions are swallowed, so loadStep still advances and a
     * failed stage just leaves its fields unset. Later stages rely on earlier ones: case 4 reads
     * glyphTable from case 1, and case 5 needs the buffers from case 3 and the fonts from case 4.
     */
    public static boolean loadStage(final int n) {
        try {
            switch (n) {
                default: {
                    break;
                }
                case 0: {
                    if (rowStatus != null) {
                        for (int i = 0; i < 11; ++i) {
                            // Copies each row's status from menuData into rowStatus, using the
                            // slot index held in element 36.
                            rowStatus[AppMidlet.teamPlayers[0][i][36]] = (byte) AppMidlet.teamPlayers[0][i][32];
                        }
                    }
                    localeIndex = resolveLocale(localeSuffixes, localeIndex);
                    // With no resolved locale the first menu file is loaded, and case 5 opens
                    // screen 31 instead of screen 0.
                    if (localeIndex < 0) {
                        screenData = AppMidlet.loadResource(menuFiles[0], menuSizes[0]);
                    } else {
                        screenData = AppMidlet.loadResource(menuFiles[localeIndex], menuSizes[localeIndex]);
                    }
                    loadTeamData();
                    System.gc();
                    break;
                }
                case 1: {
                    glyphTable = null;
                    menuImages = null;
                    System.gc();
                    menuImages = new Image[5];
                    final byte[] loadResource = AppMidlet.loadResource("/mfpal.bin", 176);
                    final byte[] loadResource2 = AppMidlet.loadResource("/mf.png", 818);
                    menuImages[0] = AppMidlet.decodeImage(loadResource2, loadResource, 818, 0);
                    menuImages[2] = AppMidlet.decodeImage(loadResource2, loadResource, 818, 2);
                    menuImages[1] = AppMidlet.decodeImage(loadResource2, loadResource, 818, 2);
                    menuImages[3] = AppMidlet.decodeImage(loadResource2, loadResource, 818, 1);
                    // Slot 4 shares slot 0's image. releaseResources clears only slots 0 to 3, so
                    // slot 4 keeps its reference.
                    menuImages[4] = menuImages[0];
                    setState(0);
                    System.gc();
                    glyphTable = AppMidlet.loadResource("/mfb", 658);
                    break;
                }
                case 2: {
                    background = Image.createImage("/bg.png");
                    arrowsImage = Image.createImage("/arrows.png");
                    arrowsData = AppMidlet.loadResource("/arrows.bin", 16);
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
                    if (localeIndex < 0) {
                        enterMenu(31, 0);
                        break;
                    }
                    enterMenu(0, 0);
                    break;
                }
                case 3: {
                    rowOffsets = new short[150];
                    itemParams = new int[150];
                    charBuffer = new char[300];
                    lineBuffer = new byte[300];
                    textBuffer = new byte[128];
                    digitBuffer = new byte[16];
                    rowColors = new byte[15];
                    break;
                }
                case 4: {
                    fonts = new Font[3];
                    fontHeights = new int[3];
                    // glyphTable[377] is the base unit of the text line height. fontHeights[0] is
                    // half of textSpacing, and the other two fonts use the full value.
                    textSpacing = glyphTable[377] * 3;
                    fontHeights[0] = textSpacing >> 1;
                    fontHeights[1] = textSpacing;
                    fontHeights[2] = textSpacing;
                    fonts[0] = (fonts[1] = Font.getFont(64, 0, 8));
                    fonts[2] = Font.getFont(64, 1, 0);
                    break;
                }
                case 8: {
                    AppMidlet.loadStep = 0;
                    // The only path that returns true. It also resets loadStep, so a later load
                    // sequence starts from stage 0.
                    return true;
                }
            }
        } catch (Exception ex) {
        }
        System.gc();
        ++AppMidlet.loadStep;
        return false;
    }

    /**
     * Force-Locale modes: absent or shorter than two letters uses the device locale; "menu"
     * returns -1 so the player chooses; "auto-xx" tries the device locale and falls back to xx;
     * anything else tries itself and falls back to the device locale. A locale that is already
     * resolved (n != -1) is returned unchanged.
     */
    private static int resolveLocale(String[] array, final int n) {
        String appProperty = AppMidlet.midlet.getAppProperty("Force-Locale");
        int n2;
        int detectLocale = n2 = n;
        if (n == -1) {
            int n4;
            if (appProperty == null) {
                n4 = 2;
            } else if ((appProperty = appProperty.toLowerCase().trim()).length() < 2) {
                n4 = 2;
            } else if (appProperty.equals("menu")) {
                n4 = 1;
            } else if (appProperty.startsWith("auto-")) {
                n4 = 3;
                appProperty = appProperty.substring(5);
            } else {
                n4 = 4;
            }
            // Shorten locale codes to two letters where that stays unambiguous.
            for (int i = 0; i < array.length; ++i) {
                if (array[i].length() > 2) {
                    final String substring = array[i].substring(0, 2);
                    int n5 = 1;
                    for (int j = 0; j < array.length; ++j) {
                        if (i != j && array[j].startsWith(substring)) {
                            n5 = 0;
                            break;
                        }
                    }
                    if (n5 != 0) {
                        array[i] = substring;
                    }
                }
            }
            if (n4 == 2 || n4 == 3) {
                detectLocale = detectLocale(array);
            }
            // Prefix match, so "fr-ca" selects "fr" once the suffix table has been shortened to
            // two letters.
            if (n4 == 4 || (n4 == 3 && detectLocale == -1)) {
                int k = 0;
                while (k < array.length) {
                    if (appProperty.startsWith(array[k])) {
                        detectLocale = k;
                        break;
                    }
                    ++k;
                }
            }
            if (n4 == 4 && detectLocale == -1) {
                detectLocale = detectLocale(array);
            }
            n2 = detectLocale;
        }
        return n2;
    }

    /**
     * Returns the first entry that prefixes the lower-cased microedition.locale. The search stops
     * without a match as soon as an entry longer than the device locale starts with it, since that
     * locale is too short to tell the entries apart. Returns -1 when the property is missing or
     * shorter than two characters.
     */
    private static int detectLocale(final String[] array) {
        String property;
        String lowerCase;
        int n;
        if ((property = System.getProperty("microedition.locale")) != null && (n = (lowerCase = property.toLowerCase().trim()).length()) >= 2) {
            for (int i = 0; i < array.length; ++i) {
                if (array[i].length() > n && array[i].startsWith(lowerCase)) {
                    break;
                }
                if (lowerCase.startsWith(array[i])) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Drops the menu-only assets so the game screen has memory. A later return to the menu must
     * run loadStage again.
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
        rowOffsets = null;
        itemParams = null;
        charBuffer = null;
        lineBuffer = null;
        textBuffer = null;
        digitBuffer = null;
        rowColors = null;
        if (fonts != null) {
            fonts[0] = null;
            fonts[1] = null;
            fonts[2] = null;
        }
        fontHeights = null;
        if (FifaMenu.menuImages != null) {
            FifaMenu.menuImages[0] = null;
            FifaMenu.menuImages[1] = null;
            FifaMenu.menuImages[2] = null;
            FifaMenu.menuImages[3] = null;
        }
        FifaMenu.glyphTable = null;
        teamNames = null;
        teamCodeTexts = null;
        userImage = null;
        userData = null;
        System.gc();
    }

    /**
     * Copies a cell's text into array[1..]. The length is stored in array[0] as a byte, so the
     * destination must hold length + 1 bytes.
     */
    private static void readRecord(final int n, final int n2, final byte[] array) {
        final int rowOffset = getCellOffset(n, n2);
        // Cell text is prefixed by a little-endian 16-bit length.
        final int n3 = (FifaMenu.screenData[rowOffset + 0] & 0xFF) | (FifaMenu.screenData[rowOffset + 1] & 0xFF) << 8;
        System.arraycopy(FifaMenu.screenData, rowOffset + 2, array, 1, n3);
        array[0] = (byte) n3;
    }

    /**
     * Little-endian: bytes 01 00 00 00 read as 1.
     */
    private static int readInt(final int n) {
        return (FifaMenu.screenData[n] & 0xFF) | (FifaMenu.screenData[n + 1] & 0xFF) << 8 | (FifaMenu.screenData[n + 2] & 0xFF) << 16 | (FifaMenu.screenData[n + 3] & 0xFF) << 24;
    }

    /**
     * The file header is a count at offset 0, followed by 8-byte pairs of (id, offset) starting at
     * 4. Returns -1 when the id is absent.
     */
    private static int findRecordOffset(final int n) {
        final int int1 = readInt(0);
        int n2 = 0;
        int n3 = 4;
        while (true) {
            final int n4 = n3;
            if (n2 >= int1) {
                return -1;
            }
            if (readInt(n4) == n) {
                return readInt(n4 + 4);
            }
            ++n2;
            n3 = n4 + 8;
        }
    }

    /**
     * Tables hold a count followed by 4-byte offsets, so entry n lives at table + 4 + 4n. Indices
     * at or past the count return -1.
     */
    private static int getRowOffset(final int n, final int n2) {
        final int recordOffset = findRecordOffset(n2);
        if (n < readInt(recordOffset + 0)) {
            return readInt(recordOffset + (n << 2) + 4);
        }
        return -1;
    }

    /**
     * Cells are two-level: table 1 selects a list, then n2 selects an entry within it.
     */
    private static int getCellOffset(final int n, final int n2) {
        final int rowOffset = getRowOffset(n, 1);
        if (n2 < readInt(rowOffset + 0)) {
            return readInt(rowOffset + (n2 << 2) + 4);
        }
        return -1;
    }

    private static int getCount(final int n) {
        return readInt(getRowOffset(n, 1) + 0);
    }

    /** Returns the box offset of the last text row (low 16 bits) together with its row index (high bits), or -1. */
    private static int findSelectable(final int n) {
        int found = -1;
        int row = 0;
        for (int box = 0; box < 4; ++box) {
            final int rows = FifaMenu.screenData[n + 6 + box] & 0xFF;
            for (int i = 0; i < rows; ++i, ++row) {
                if ((FifaMenu.screenData[FifaMenu.rowsBase + (row << 2) + 1] & 0xFF) == 0x1) {
                    found = getRowOffset(FifaMenu.screenData[n + 2] & 0xFF, 4) + 8 + box * 18 | row << 16;
                }
            }
        }
        return found;
    }

    /**
     * Menu record layout: 0 = row count, 1 = item count, 2 = layout id, 3 = index of the box
     * holding the items, 4 = parent menu, 5 = saved selection, 6..9 = rows per box, 10 and 14 =
     * soft-key entries, and 4-byte rows from 18 followed by 4-byte items.
     */
    public static void enterMenu(final int n, final int n2) {
        final int rowOffset = getRowOffset(n2, 2);
        // Remembers the selection of the menu being left in its own record byte 5.
        FifaMenu.screenData[rowOffset + 5] = (byte) FifaMenu.selectedIndex;
        final int rowOffset2 = getRowOffset(n, 2);
        // The parent link is rewritten only on forward navigation. While inTransition the stored
        // parent is kept, so going back keeps its target.
        if (!FifaMenu.inTransition) {
            FifaMenu.screenData[rowOffset2 + 4] = (byte) n2;
        }
        nextState = FifaMenu.screenData[rowOffset2 + 4];
        menuId = n;
        selectedIndex = 0;
        // Every scroll position restarts at zero for the new menu.
        scrollIndex = (firstVisible = (subScroll = (FifaMenu.scrollOffset = (FifaMenu.scrollMax = 0))));
        FifaMenu.scrollStep = 32;
        final int rowOffset3 = getRowOffset(n, 2);
        rowCount = (FifaMenu.screenData[rowOffset3 + 0] & 0xFF);
        FifaMenu.rowsBase = rowOffset3 + 18;
        itemCount = (FifaMenu.screenData[rowOffset3 + 1] & 0xFF);
        FifaMenu.itemsOffset = rowOffset3 + 18 + rowCount * 4;
        visibleRows = (FifaMenu.screenData[rowOffset3 + 3] & 0xFF);
        final int n3 = getRowOffset(FifaMenu.screenData[rowOffset3 + 2] & 0xFF, 4) + 8;
        FifaMenu.hasHighlight = (FifaMenu.cyclic = true);
        // Layout flag bit 0 turns wrap-around selection off; bit 1 turns the item highlight bar
        // off.
        if ((FifaMenu.screenData[n3 - 4] & 0x1) != 0x0) {
            FifaMenu.cyclic = false;
        }
        if ((FifaMenu.screenData[n3 - 4] & 0x2) != 0x0) {
            FifaMenu.hasHighlight = false;
        }
        itemsBase = n3 + visibleRows * 18;
        // Five paint passes follow. While the counter is above 5, handleSelect ignores confirms
        // and measureTextRow skips custom rows.
        FifaMenu.dirtyCounter = 5;
        // Option values for the items are cleared before the enter action (phase 2) fills them for
        // this menu.
        for (int i = 0; i < 150; ++i) {
            itemParams[i] = 0;
        }
        handleMenuAction(n, 2);
        layoutItems();
        FifaMenu.inTransition = false;
    }

    /**
     * Measures the text block and the item list, and sets the arrow flags when either is taller
     * than its box.
     */
    private static void layoutItems() {
        FifaMenu.hasOverflow = 0;
        FifaMenu.totalLines = 0;
        FifaMenu.arrowFlags = 0;
        final int selectable;
        if ((selectable = findSelectable(getRowOffset(FifaMenu.menuId, 2))) >= 0) {
            final int n = selectable >> 16;
            final int n2 = selectable & 0xFFFF;
            wrapText(getRowOffset(FifaMenu.screenData[FifaMenu.rowsBase + (n << 2) + 0] & 0xFF, 0), FifaMenu.screenData[n2 + 16] & 0xFF);
            // Lines that fit equal the box height divided by the line pitch (font height + 1).
            if (FifaMenu.totalLines > (FifaMenu.screenData[n2 + 17] & 0xFF) / (fontHeights[FifaMenu.screenData[n2 + 13]] + 1)) {
                FifaMenu.hasOverflow = 1;
                FifaMenu.arrowFlags |= 0xC;
            }
        }
        int n3 = 0;
        final byte b = FifaMenu.screenData[FifaMenu.itemsBase + 13];
        for (int i = 0; i < itemCount; ++i) {
            measureRecord(getRowOffset(FifaMenu.screenData[FifaMenu.itemsOffset + (i << 2) + 0] & 0xFF, 0));
            // rowOffsets[i] is the y of item i relative to the list top. Option items get an extra
            // half line for their value row.
            rowOffsets[i] = (short) n3;
            if ((FifaMenu.screenData[FifaMenu.itemsOffset + (i << 2) + 1] & 0xFF) == 0x4 && (FifaMenu.screenData[FifaMenu.itemsOffset + (i << 2) + 3] & 0xFF) != 0x4A && (FifaMenu.screenData[FifaMenu.itemsOffset + (i << 2) + 3] & 0xFF) != 0x4B) {
                n3 += (fontHeights[b] >> 1) + 3;
            }
            if (b != 0) {
                n3 += (fontHeights[b] >> 1) + 3;
            } else {
                n3 += fontHeights[b] + 1;
            }
        }
        if (n3 > (FifaMenu.screenData[FifaMenu.itemsBase + 17] & 0xFF) + 1) {
            FifaMenu.hasOverflow = 1;
            FifaMenu.arrowFlags |= 0xC;
        }
        // The sentinel entry holds the total height, so rowOffsets[i + 1] - rowOffsets[i] is item
        // i's height. The array has 150 entries, so at most 149 items.
        rowOffsets[itemCount] = (short) n3;
    }

    /**
     * Pixel width of n2 bytes from n. Accented letters are measured as their base letter, and
     * bytes without a glyph (255) fall back to glyph 0. Glyph records are 6 bytes from offset 256,
     * and byte 0 of a record is the advance.
     */
    private static int measureBytes(final byte[] array, final int n, final int n2) {
        int n3 = 0;
        for (int i = 0; i < n2; ++i) {
            int n4;
            // Latin-1 letters from 192 to 252 are split into base plus accent, apart from the
            // listed codes, which keep their own glyphs.
            if ((n4 = (array[i + n] & 0xFF)) >= 192 && n4 <= 252 && n4 != 199 && n4 != 231 && n4 != 230 && n4 != 198 && n4 != 161 && n4 != 191 && n4 != 223) {
                n4 = FifaMenu.accentTable[n4 - 192 << 1];
            }
            int n5;
            if ((n5 = (FifaMenu.glyphTable[n4] & 0xFF)) == 255) {
                n5 = 0;
            }
            n3 += FifaMenu.glyphTable[n5 * 6 + 0 + 256];
            if (FifaMenu.letterSpacing) {
                ++n3;
            }
        }
        return n3;
    }

    /**
     * Anchors: 20 draws from top-left, 17 centres horizontally, 36 and 40 lift the text by one
     * line unit (40 also right-aligns), and any other value right-aligns. The glyph images come
     * from menuImages[state], so setState chooses the text colour.
     */
    public static void drawText(final Graphics graphics, final byte[] array, final int n, final int n2, int n3, int n4, final int n5) {
        Label_0130:
        {
            if (n5 != 20) {
                final int measureBytes = measureBytes(array, n, n2);
                if (n5 == 40) {
                    n3 -= measureBytes;
                    n4 -= FifaMenu.glyphTable[377];
                    break Label_0130;
                }
                if (n5 == 36) {
                    n4 -= FifaMenu.glyphTable[377];
                    break Label_0130;
                }
                if (n5 == 17) {
                    n3 -= measureBytes >> 1;
                    break Label_0130;
                }
                n3 -= measureBytes;
            } else {
                n4 += (FifaMenu.glyphTable[377] >> 1);
            }
        }
        final int length = FifaMenu.glyphTable.length;
        for (int i = 0; i < n2; ++i) {
            int n6;
            if ((n6 = (array[i + n] & 0xFF)) >= 192 && n6 <= 252 && n6 != 199 && n6 != 231 && n6 != 230 && n6 != 198 && n6 != 161 && n6 != 191 && n6 != 223) {
                // Draw the accent glyph, then fall back to the base letter.
                final int n7 = ((length - 256) / 6 - 5 + FifaMenu.accentTable[(n6 - 192 << 1) + 1]) * 6 + 256;
                final int n8 = n4 + 10 - FifaMenu.glyphTable[n7 + 5] + 1;
                n6 = FifaMenu.accentTable[n6 - 192 << 1];
                graphics.setClip(n3, n8 - 0, FifaMenu.glyphTable[n7 + 0], FifaMenu.glyphTable[n7 + 1]);
                graphics.drawImage(FifaMenu.menuImages[FifaMenu.state], n3 - (FifaMenu.glyphTable[n7 + 2] & 0xFF), n8 - (FifaMenu.glyphTable[n7 + 3] & 0xFF) - 0, 20);
            }
            int n9;
            if ((n9 = (FifaMenu.glyphTable[n6] & 0xFF)) != 255) {
                final int n10 = n9 * 6 + 256;
                n9 = n4 + 10 - FifaMenu.glyphTable[n10 + 5] + 1;
                graphics.setClip(n3, n9, FifaMenu.glyphTable[n10 + 0], FifaMenu.glyphTable[n10 + 1]);
                graphics.drawImage(FifaMenu.menuImages[FifaMenu.state], n3 - (FifaMenu.glyphTable[n10 + 2] & 0xFF), n9 - (FifaMenu.glyphTable[n10 + 3] & 0xFF), 20);
                n3 += (FifaMenu.glyphTable[n10 + 0] & 0xFF);
                if (!FifaMenu.letterSpacing) {
                    continue;
                }
                ++n3;
            } else {
                n3 += (FifaMenu.glyphTable[256] & 0xFF);
            }
        }
    }

    /**
     * lineBuffer receives the bytes up to the first zero. The draw still uses the full n2 count
     * from the source array.
     */
    private static void drawBytesAt(final Graphics graphics, final byte[] array, int n, int n2, final int n3, final int n4, final int n5) {
        final int n6 = n2;
        final int n7 = n;
        try {
            for (int i = 0; i < n2 && array[n] != 0; ++i, ++n) {
                lineBuffer[i] = (byte) (array[n] & 0xFF);
            }
        } catch (Exception ex) {
        }
        if (n6 > 0) {
            drawText(graphics, array, n7, n6, n3, n4, n5);
        }
    }

    private static void drawRecordText(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
        drawRecordAt(graphics, getRowOffset(n, 0), n2, n3, n4);
    }

    private static void drawRecordAt(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
        drawBytesAt(graphics, FifaMenu.screenData, n + 2, (FifaMenu.screenData[n + 0] & 0xFF) | (FifaMenu.screenData[n + 1] & 0xFF) << 8, n2, n3, n4);
    }

    private static int measureWrapped(final byte[] array, int n, int i) {
        final int n2 = i;
        final int n3 = n;
        for (int j = 0; j < i && array[n] != 0; ++j, ++n) {
            charBuffer[j] = (char) (array[n] & 0xFF);
        }
        return measureBytes(array, n3, n2);
    }

    private static int measureRecord(final int n) {
        return measureWrapped(FifaMenu.screenData, n + 2, (FifaMenu.screenData[n + 0] & 0xFF) | (FifaMenu.screenData[n + 1] & 0xFF) << 8);
    }

    /**
     * Draws a filled arrowhead: each column moves n4 pixels sideways and one down, and is two
     * pixels shorter. A height of 7 gives columns of 7, 5, 3 and 1.
     */
    private static void drawDottedLine(final Graphics graphics, int n, int n2, int n3, final int n4) {
        while (n3 > 0) {
            graphics.drawRect(n, n2, 1, n3);
            n += n4;
            ++n2;
            n3 -= 2;
        }
    }

    /** Splits the record at the given offset into lines no wider than the given width; line lengths go to itemParams. */
    private static void wrapText(int n, int n2) {
        // Two pixels of the box width are reserved as margin.
        n2 -= 2;
        final int n3 = (FifaMenu.screenData[n + 0] & 0xFF) | (FifaMenu.screenData[n + 1] & 0xFF) << 8;
        n += 2;
        int lineStart = 0;
        int breakAt = -1;
        int lines = 0;
        boolean mustBreak = false;
        for (int i = 0; i < n3; ++i) {
            char c = (char) (FifaMenu.screenData[n + i] & 0xFF);
            FifaMenu.lineBuffer[i - lineStart] = (byte) c;
            // A break is considered only at spaces, newlines and the last byte. The width is taken
            // from lineBuffer, which holds the current line so far; the last byte counts itself.
            if (i == n3 - 1 || c == ' ' || c == '\n') {
                final int width = measureBytes(FifaMenu.lineBuffer, 0, i - lineStart + (i == n3 - 1 ? 1 : 0));
                if (i == n3 - 1) {
                    if (width >= n2) {
                        mustBreak = true;
                    }
                } else if (width < n2) {
                    breakAt = i;
                } else {
                    mustBreak = true;
                }
            }
            if (c == '\n') {
                mustBreak = true;
            }
            if (mustBreak) {
                // No earlier space fits, so the word is split by backing off characters until the
                // rest fits.
                if (breakAt == -1) {
                    while (measureBytes(FifaMenu.lineBuffer, 0, i - lineStart + 1) >= n2) {
                        --i;
                    }
                    breakAt = i;
                    c = (char) (FifaMenu.screenData[n + i] & 0xFF);
                }
                itemParams[lines] = breakAt - lineStart + 1;
                if (c == '\n') {
                    // Bit 16 marks a line that ended at a newline. The low 16 bits count the
                    // newline, and the painter drops it before drawing.
                    itemParams[lines] |= 0x10000;
                }
                lineStart = breakAt + 1;
                // The loop resumes right after the break, so the remaining characters are scanned
                // again for the next line.
                i = breakAt;
                ++lines;
                breakAt = -1;
                mustBreak = false;
            }
        }
        if (n3 - lineStart > 0) {
            itemParams[lines] = n3 - lineStart;
            ++lines;
        }
        FifaMenu.totalLines = lines;
    }

    /**
     * Repaints the whole 128x160 screen only while dirtyCounter is positive, and counts down one
     * per pass.
     */
    private static void paintScreen(final Graphics graphics) {
        if (FifaMenu.dirtyCounter > 0) {
            --FifaMenu.dirtyCounter;
            final int rowOffset = getRowOffset(FifaMenu.menuId, 2);
            graphics.setClip(0, 0, 128, 160);
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, 128, 160);
            if (FifaMenu.menuId == 12 || FifaMenu.menuId == 11) {
                graphics.drawImage(FifaMenu.background, 0, 25, 20);
                int n2 = 8;
                int n3 = 112;
                if (FifaMenu.menuId == 19 || FifaMenu.menuId == 18) {
                    n2 += 30;
                    n3 -= 60;
                }
                graphics.setColor(15002871);
                graphics.fillRect(n2, 35, n3, 104);
            } else {
                graphics.drawImage(FifaMenu.background, 0, 25, 20);
                graphics.setColor(16448250);
            }
            if (FifaMenu.menuId == 20) {
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, 128, 160);
            }
            graphics.setColor(15002871);
            graphics.fillRect(0, 0, 128, 25);
            graphics.setColor(16448250);
            graphics.fillRect(0, 145, 128, 15);
            if (FifaMenu.icons[6] != null && FifaMenu.menuId != 16 && FifaMenu.menuId != 17) {
                graphics.drawImage(FifaMenu.icons[6], 104, 0, 0);
            }
            if (FifaMenu.menuId == 16 || FifaMenu.menuId == 17) {
                graphics.setColor(16777215);
                graphics.fillRect(0, 12, 128, 134);
            }
            graphics.setColor(0);
            int boxOffset;
            final int boxCount = readInt(boxOffset = getRowOffset(FifaMenu.screenData[rowOffset + 2] & 0xFF, 4));
            boxOffset += 8;
            final byte scrollBox = FifaMenu.screenData[boxOffset - 2];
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
                // Box colours 0 to 2 select a glyph image (font colour) rather than an RGB colour.
                if ((color = readInt(boxOffset + 4)) >= 0 && color < 3) {
                    setState(color);
                }
                graphics.setFont(fonts[font]);
                int x = clipX;
                if (align == 17) {
                    x += clipW >> 1;
                } else if (align == 24) {
                    x += clipW;
                } else {
                    x++;
                }
                int y = clipY + 1;
                final int rows = FifaMenu.screenData[rowOffset + 6 + box] & 0xFF;
                // Only the layout's scroll box moves sideways with scrollOffset and skips its
                // first subScroll rows.
                if (box == scrollBox) {
                    x -= FifaMenu.scrollOffset;
                }
                for (int r = 0; r < rows; ++r, row += 4) {
                    if (y + 6 >= clipY + clipH) {
                        FifaMenu.hasOverflow = 1;
                        FifaMenu.arrowFlags |= 0x8;
                    }
                    if ((FifaMenu.menuId != 20 || y + 6 < clipY + clipH) && (box != scrollBox || r >= subScroll)) {
                        final int type = FifaMenu.screenData[row + 1] & 0xFF;
                        final int param = FifaMenu.screenData[row + 2] & 0xFF;
                        int text = getRowOffset(FifaMenu.screenData[row + 0] & 0xFF, 0);
                        final int custom = measureTextRow(graphics, FifaMenu.menuId, FifaMenu.screenData[row + 3] & 0xFF, text, x, y, false);
                        if (type == 1) {
                            if (custom == 0) {
                                setState(4);
                                // Skips the lines already scrolled past, using the stored line
                                // lengths.
                                for (int k = 0; k < FifaMenu.scrollIndex; ++k) {
                                    text += FifaMenu.itemParams[k] & 0xFFFF;
                                }
                                int linesLeft = clipH / (fontHeights[font] + 1);
                                for (int line = FifaMenu.scrollIndex; line < FifaMenu.totalLines; ++line, --linesLeft) {
                                    FifaMenu.arrowFlags |= 0xC;
                                    if (linesLeft == 0) {
                                        if (FifaMenu.scrollIndex == 0) {
                                            FifaMenu.arrowFlags &= ~4;
                                        }
                                        break;
                                    }
                                    if (line == FifaMenu.totalLines - 1) {
                                        FifaMenu.arrowFlags &= ~8;
                                    }
                                    int length;
                                    // A newline-terminated line drops its trailing newline byte
                                    // from the draw.
                                    if (((length = FifaMenu.itemParams[line]) & 0x10000) != 0x0) {
                                        length = (length & 0xFFFF) - 1;
                                    }
                                    final String s = new String(FifaMenu.screenData, text + 2, length);
                                    final int index;
                                    // "$VERSION$" and any text after it are replaced by the
                                    // MIDlet-Version property.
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
                                if (FifaMenu.menuId == 23 || FifaMenu.menuId == 24 || FifaMenu.menuId == 2) {
                                    setState(0);
                                }
                                graphics.setColor(readInt(boxOffset + 4));
                                drawRecordAt(graphics, text, x, y, align);
                            }
                            y += fontHeights[font] + 1;
                        }
                        graphics.setClip(clipX, clipY, clipW, clipH);
                    }
                }
                // The item list is drawn in the box whose index equals visibleRows.
                if (box == visibleRows) {
                    if (hasHighlight) {
                        x += 14;
                    }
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
                        if (type == 4 && (FifaMenu.screenData[item + 3] & 0xFF) != 0x4A && (FifaMenu.screenData[item + 3] & 0xFF) != 0x4B) {
                            height = fontHeights[font] + 6;
                            if (y + height >= clipY + clipH) {
                                break;
                            }
                        } else {
                            height = (fontHeights[font] >> 1) + 2;
                        }
                        final int custom = measureTextRow(graphics, FifaMenu.menuId, FifaMenu.screenData[item + 3] & 0xFF, text, x, y, index == selectedIndex);
                        int colorOffset;
                        // A custom row (custom != 0) draws its own selection, so the standard bar
                        // is skipped for it.
                        if (FifaMenu.hasHighlight && custom == 0) {
                            if (index == selectedIndex) {
                                if (FifaMenu.hasHighlight && custom == 0 && FifaMenu.menuId != 19 && FifaMenu.menuId != 18 && FifaMenu.dirtyCounter <= 5) {
                                    graphics.setClip(0, 0, 128, 160);
                                    graphics.drawImage(FifaMenu.icons[3], 12, y - 1, 20);
                                    graphics.drawImage(FifaMenu.icons[3], 12, y + height, 20);
                                }
                                graphics.setColor(7631988);
                                if (FifaMenu.menuId == 4) {
                                    graphics.setColor(7631988);
                                }
                                graphics.fillRect(12, y, 104, height);
                                // The selected item takes its colour from the box's second colour
                                // at +8; others use +4.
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
                        if (custom == 0 && type != 9 && type != 10) {
                            graphics.setColor(readInt(boxOffset + colorOffset));
                            final int itemColor;
                            if ((itemColor = readInt(boxOffset + colorOffset)) >= 0 && itemColor < 3) {
                                setState(itemColor);
                            }
                            drawRecordText(graphics, text, x + 1, y - 4, align);
                        }
                        if (custom == 0 && (type == 4 || type == 9)) {
                            if (type == 4) {
                                y += (fontHeights[font] >> 1) + 4;
                            }
                            graphics.setColor(readInt(boxOffset + colorOffset));
                            final int option;
                            // The option value is centred at 64 in centred layouts, otherwise half
                            // its padded width to the right of x.
                            final int width = measureRecord(option = getCellOffset(param, FifaMenu.itemParams[index])) + fonts[font].stringWidth("xx");
                            int optionX;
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
                            final int arrowY = (fontHeights[font] + 1) / 2 - 9;
                            if ((FifaMenu.screenData[item + 3] & 0xFF) == 0x4B) {
                                graphics.setClip(clipX, clipY, clipW, clipH + 6);
                            }
                            if (index == selectedIndex) {
                                drawDottedLine(graphics, optionX - width / 2 + 3, y + arrowY, 7, -1);
                                drawDottedLine(graphics, optionX + width / 2 - 3, y + arrowY, 7, 1);
                            }
                            if ((FifaMenu.screenData[item + 3] & 0xFF) == 0x4A || (FifaMenu.screenData[item + 3] & 0xFF) == 0x4B) {
                                y -= 2;
                            }
                        }
                        graphics.setClip(clipX, clipY, clipW, clipH);
                        if (custom == 0) {
                            y += (fontHeights[font] >> 1) + 3;
                        } else {
                            y += fontHeights[font] + 4;
                        }
                        if (y + 6 >= clipY + clipH) {
                            break;
                        }
                    }
                }
            }
            graphics.setClip(0, 0, 128, 160);
            if (FifaMenu.hasOverflow != 0) {
                if (FifaMenu.menuId != 13 && FifaMenu.menuId != 14) {
                    drawArrows(graphics, FifaMenu.arrowFlags);
                }
                graphics.setClip(0, 0, 128, 160);
            }
            graphics.setColor(255, 255, 255);
            graphics.setFont(fonts[0]);
            setState(0);
            for (int l = 0; l < 2; ++l) {
                byte b;
                // In game mode 3 on menu 12, the left soft key shows text record 29 instead of the
                // menu's own.
                if (l == 0 && FifaMenu.gameMode == 3 && FifaMenu.menuId == 12) {
                    b = 29;
                } else {
                    b = FifaMenu.screenData[rowOffset + 10 + (l << 2)];
                }
                FifaMenu.textSpacing = FifaMenu.glyphTable[377] * 3;
                final int n64 = (FifaMenu.textSpacing >> 2) + 3;
                if (b >= 0) {
                    if (l == 0) {
                        drawRecordText(graphics, b, 1, 160 - n64, 36);
                    } else {
                        drawRecordText(graphics, b, 127, 160 - n64, 40);
                    }
                }
            }
        }
    }

    /**
     * Runs a soft-key or item entry. Type 8 forwards to the selected item, and type 3 leaves for
     * the menu in the entry's param. Ignored while the first repaints are still pending.
     */
    private static void handleSelect(final int n, final int n2) {
        if (FifaMenu.dirtyCounter > 5) {
            FifaMenu.dirtyCounter = 1;
            return;
        }
        byte b;
        if ((b = FifaMenu.screenData[n2 + 1]) >= 0) {
            int n3 = n2;
            if (b == 8) {
                n3 = itemsOffset + (selectedIndex << 2);
                b = FifaMenu.screenData[n3 + 1];
            }
            final int n4 = FifaMenu.screenData[n3 + 3] & 0xFF;
            if (b == 3) {
                pendingCommand = FifaMenu.screenData[n3 + 2];
                handleKey(n, n4, 0);
                // The leave action (phase 3) runs before enterMenu, so handlers can change
                // pendingCommand before it is used.
                handleMenuAction(n, 3);
                enterMenu(pendingCommand, n);
                return;
            }
            handleKey(n, n4, 0);
            FifaMenu.dirtyCounter = 1;
        }
    }

    /**
     * Bits: 1 and 2 are left/right, 4 and 8 are up/down, 0x10 or 0x40 is the left soft key, and
     * 0x20 is the right soft key.
     */
    private static void handleInput(final int n) {
        // Key sequences on menu 21 toggle hidden options.
        if (FifaMenu.menuId == 21 && n != 0) {
            for (int i = 0; i < 5; ++i) {
                if (n == FifaMenu.choiceTable[i][FifaMenu.comboIndices[i]]) {
                    // A matched key advances the row. Reaching the -1 terminator completes the
                    // sequence. Any other key resets that row to its start.
                    if (FifaMenu.choiceTable[i][++FifaMenu.comboIndices[i]] < 0) {
                        SoundManager.stopAll();
                        SoundManager.playSound(0);
                        FifaMenu.comboIndices[i] = 0;
                        FifaMenu.toggled[i] = !FifaMenu.toggled[i];
                        if (FifaMenu.toggled[0]) {
                            AppMidlet.minuteLength = 10;
                        } else {
                            // Match length in ms from difficulty. For difficulty 1: 5 * 60 * 256 /
                            // 90 = 853, and (1000 * 853) >> 8 = 3332.
                            AppMidlet.minuteLength = 1000 * (((difficulty << 1) + 3) * 60 * 256 / 90) >> 8;
                        }
                        if (!FifaMenu.toggled[1]) {
                            if (FifaMenu.toggled[2]) {
                                FifaMenu.toggled[2] = false;
                                FifaMenu.scores[0] = FifaMenu.scores[1] + 1;
                                AppMidlet.teamStates[0][8] = FifaMenu.scores[0];
                                AppMidlet.teamStates[1][8] = FifaMenu.scores[1];
                                AppMidlet.minuteLength = 10;
                            } else if (FifaMenu.toggled[3]) {
                                FifaMenu.toggled[3] = false;
                                FifaMenu.scores[1] = FifaMenu.scores[0] + 1;
                                AppMidlet.teamStates[0][8] = FifaMenu.scores[0];
                                AppMidlet.teamStates[1][8] = FifaMenu.scores[1];
                                AppMidlet.minuteLength = 10;
                            } else if (FifaMenu.toggled[4]) {
                                FifaMenu.toggled[4] = false;
                                if (FifaMenu.gameMode == 2) {
                                    // Plays rounds until the selected team is in the final,
                                    // swapping it into the winning first slot of each pair, and
                                    // afterwards back to its original side.
                                    while (round < 3) {
                                        int n2 = 0;
                                        final int n4 = 16 >> FifaMenu.round;
                                        for (int j = 0; j < n4; j += 2) {
                                            if (FifaMenu.teamIds[j + 1] == FifaMenu.selectedTeam) {
                                                final byte b = FifaMenu.teamIds[j];
                                                FifaMenu.teamIds[j] = FifaMenu.teamIds[j + 1];
                                                FifaMenu.teamIds[j + 1] = b;
                                                n2 = 1;
                                            }
                                        }
                                        AppMidlet.scores[0] = 1;
                                        AppMidlet.scores[1] = 0;
                                        advanceRound();
                                        if (n2 == 1) {
                                            final int n5 = 16 >> FifaMenu.round - 1;
                                            for (int k = 0; k < n5; k += 2) {
                                                if (FifaMenu.teamIds[k] == FifaMenu.selectedTeam) {
                                                    final byte b2 = FifaMenu.teamIds[k];
                                                    FifaMenu.teamIds[k] = FifaMenu.teamIds[k + 1];
                                                    FifaMenu.teamIds[k + 1] = b2;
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
        handleMenuAction(FifaMenu.menuId, 5);
        final int rowOffset = getRowOffset(FifaMenu.menuId, 2);
        if ((n & 0x50) != 0x0) {
            handleSelect(FifaMenu.menuId, rowOffset + 10);
        }
        if ((n & 0x20) != 0x0) {
            handleSelect(FifaMenu.menuId, rowOffset + 14);
        }
        if (FifaMenu.scrollMax > 0) {
            FifaMenu.arrowFlags &= 0xFFFFFFFC;
            if ((n & 0x1) != 0x0) {
                FifaMenu.scrollOffset -= FifaMenu.scrollStep;
                if (FifaMenu.scrollOffset < 0) {
                    FifaMenu.scrollOffset = 0;
                }
                FifaMenu.dirtyCounter = 1;
            }
            if ((n & 0x2) != 0x0) {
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
        // With at most one item, up/down scroll the text block by a page, or the scroll box row by
        // row.
        if (FifaMenu.itemCount <= 1) {
            final int selectable;
            if ((selectable = findSelectable(rowOffset)) >= 0) {
                final int n2 = selectable & 0xFFFF;
                final int n3 = (FifaMenu.screenData[n2 + 17] & 0xFF) / (fontHeights[FifaMenu.screenData[n2 + 13]] + 1);
                if ((n & 0x4) != 0x0 && FifaMenu.scrollIndex > 0) {
                    FifaMenu.scrollIndex -= n3;
                    FifaMenu.dirtyCounter = 1;
                }
                if ((n & 0x8) != 0x0 && FifaMenu.scrollIndex < FifaMenu.totalLines - n3) {
                    FifaMenu.scrollIndex += n3;
                    FifaMenu.dirtyCounter = 1;
                }
            } else {
                int n9 = 0;
                int n7;
                final int int1 = readInt(n7 = getRowOffset(FifaMenu.screenData[rowOffset + 2] & 0xFF, 4));
                n7 += 8;
                final int n5 = FifaMenu.screenData[n7 - 3];
                final int n6 = FifaMenu.screenData[n7 - 2];
                int n8 = 0;
                while (n8 < int1) {
                    final int n10 = FifaMenu.screenData[n7 + 13] & 0xFF;
                    final int n11 = FifaMenu.screenData[n7 + 17] & 0xFF;
                    final int n12 = FifaMenu.screenData[rowOffset + 6 + n8] & 0xFF;
                    if (n8 == n6) {
                        // The last scroll row shows the final rows flush with the box bottom,
                        // clamped at 0.
                        if ((n9 = n12 - n11 / (fontHeights[n10] + 1)) < 0) {
                            n9 = 0;
                        }
                        FifaMenu.arrowFlags |= 0xC;
                    }
                    ++n8;
                    n7 += 18;
                }
                if ((n & 0x4) != 0x0) {
                    subScroll -= n5;
                    FifaMenu.dirtyCounter = 1;
                }
                if ((n & 0x8) != 0x0) {
                    subScroll += n5;
                    FifaMenu.dirtyCounter = 1;
                }
                if (subScroll <= 0) {
                    subScroll = 0;
                    FifaMenu.arrowFlags &= 0xFFFFFFFB;
                }
                if (subScroll >= n9) {
                    subScroll = n9;
                    FifaMenu.arrowFlags &= 0xFFFFFFF7;
                }
            }
        }
        int i2 = itemsOffset + (selectedIndex << 2);
        if ((FifaMenu.screenData[i2 + 1] & 0xFF) == 0x4 || (FifaMenu.screenData[i2 + 1] & 0xFF) == 0x9) {
            final int count = getCount(FifaMenu.screenData[i2 + 2] & 0xFF);
            final int n14 = FifaMenu.screenData[i2 + 3] & 0xFF;
            // Option values wrap around in both directions within the list's count.
            if ((n & 0x1) != 0x0) {
                --FifaMenu.itemParams[FifaMenu.selectedIndex];
                if (FifaMenu.itemParams[FifaMenu.selectedIndex] < 0) {
                    FifaMenu.itemParams[FifaMenu.selectedIndex] = count - 1;
                }
                handleKey(FifaMenu.menuId, n14, 1);
                FifaMenu.dirtyCounter = 1;
            }
            if ((n & 0x2) != 0x0) {
                ++FifaMenu.itemParams[FifaMenu.selectedIndex];
                if (FifaMenu.itemParams[FifaMenu.selectedIndex] >= count) {
                    FifaMenu.itemParams[FifaMenu.selectedIndex] = 0;
                }
                handleKey(FifaMenu.menuId, n14, 4);
                FifaMenu.dirtyCounter = 1;
            }
        }
        i2 = itemsOffset + (selectedIndex << 2);
        if ((FifaMenu.screenData[i2 + 1] & 0xFF) == 0x3) {
            final int n15 = FifaMenu.screenData[i2 + 3] & 0xFF;
            if ((n & 0x1) != 0x0) {
                handleKey(FifaMenu.menuId, n15, 1);
                FifaMenu.dirtyCounter = 1;
            }
            if ((n & 0x2) != 0x0) {
                handleKey(FifaMenu.menuId, n15, 4);
                FifaMenu.dirtyCounter = 1;
            }
        }
        if (FifaMenu.itemCount > 1) {
            int n16;
            int n17;
            if (FifaMenu.cyclic) {
                // On menus 16 and 17 the last two items are never reached by up/down.
                if (FifaMenu.menuId != 16 && FifaMenu.menuId != 17) {
                    n16 = itemCount - 1;
                } else {
                    n16 = itemCount - 3;
                }
                n17 = 0;
            } else {
                n16 = 0;
                if (FifaMenu.menuId != 16 && FifaMenu.menuId != 17) {
                    n17 = itemCount - 1;
                } else {
                    n17 = itemCount - 3;
                }
            }
            if ((n & 0xC) != 0x0) {
                if ((n & 0x4) != 0x0) {
                    --FifaMenu.selectedIndex;
                    if (FifaMenu.selectedIndex < 0) {
                        FifaMenu.selectedIndex = n16;
                    }
                } else {
                    ++FifaMenu.selectedIndex;
                    if (FifaMenu.menuId != 16 && FifaMenu.menuId != 17) {
                        if (FifaMenu.selectedIndex > itemCount - 1) {
                            FifaMenu.selectedIndex = n17;
                        }
                    } else if (FifaMenu.selectedIndex > itemCount - 3) {
                        FifaMenu.selectedIndex = n17;
                    }
                }
                if (FifaMenu.selectedIndex < FifaMenu.firstVisible) {
                    FifaMenu.firstVisible = FifaMenu.selectedIndex;
                }
                if (FifaMenu.menuId != 16 && FifaMenu.menuId != 17) {
                    // Scrolls the window down until the bottom of the selected item fits within
                    // the box height + 1.
                    while (FifaMenu.rowOffsets[FifaMenu.selectedIndex + 1] - FifaMenu.rowOffsets[FifaMenu.firstVisible] > (FifaMenu.screenData[FifaMenu.itemsBase + 17] & 0xFF) + 1) {
                        ++FifaMenu.firstVisible;
                    }
                } else {
                    while (FifaMenu.rowOffsets[FifaMenu.selectedIndex + 3] - FifaMenu.rowOffsets[FifaMenu.firstVisible] > (FifaMenu.screenData[FifaMenu.itemsBase + 17] & 0xFF) + 1) {
                        ++FifaMenu.firstVisible;
                    }
                }
                FifaMenu.dirtyCounter = 1;
            }
        }
    }

    /**
     * One frame: paint, then input, then any pending locale reload or match setup.
     */
    public static void tick(final Graphics graphics, final int n) {
        paintScreen(graphics);
        handleInput(n);
        if (reloadFlag != 0) {
            AppMidlet.running = false;
            try {
                FifaMenu.screenData = null;
                System.gc();
                // A failed reload keeps reloadFlag set, so the next tick retries after a
                // collection.
                FifaMenu.screenData = AppMidlet.loadResource(FifaMenu.menuFiles[localeIndex], FifaMenu.menuSizes[localeIndex]);
                FifaMenu.reloadFlag = 0;
                enterMenu(0, 0);
                AppMidlet.running = true;
            } catch (Exception ex) {
                System.gc();
                FifaMenu.reloadFlag = 1;
            }
        }
        if (needsRefresh) {
            applySettings(true);
            AppMidlet.keyState = 0;
            AppMidlet.pauseRequested = false;
        }
    }

    /**
     * Writes n2 digits of |n| at textBuffer[i], with a '-' first when n is negative. Leading zeros
     * are dropped unless b2 is set, but the last digit is always written. Higher digits are lost:
     * 123 with n2 = 2 gives "23". Returns the index of the terminating zero, so 7 with n2 = 2
     * gives "7" and returns 1.
     */
    private static int formatInt(final int n, int i, final int n2, final boolean b, boolean b2) {
        int n3 = n;
        int n5 = i;
        if (n < 0) {
            FifaMenu.textBuffer[i++] = 45;
            n3 = -n;
            n5 = i;
        }
        for (int j = 0; j < n2; ++j) {
            FifaMenu.digitBuffer[n2 - 1 - j] = (byte) (n3 % 10);
            n3 /= 10;
        }
        int n6;
        for (i = 0, n6 = n5; i < n2; ++i) {
            if ((b2 || FifaMenu.digitBuffer[i] > 0 || i == n2 - 1)) {
                FifaMenu.textBuffer[n6++] = (byte) (FifaMenu.digitBuffer[i] + 48);
                b2 = true;
            }
        }
        i = n6;
        if (b) {
            FifaMenu.textBuffer[n6++] = 32;
            i = n6;
        }
        FifaMenu.textBuffer[i] = 0;
        return i;
    }

    /**
     * Called when play returns to the menu. In tournament mode it shows the result screen after
     * round 5, otherwise the next-match screen.
     */
    public static void onMenuOpen() {
        FifaMenu.inTransition = false;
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
        if ((difference = AppMidlet.scores[0] - AppMidlet.scores[1]) > 5) {
            // A win or loss by more than 5 goals raises scrollAccel by 2. minScroll sets its
            // floor.
            scrollAccel += 2;
        } else if (difference < -5) {
            scrollAccel += 2;
        }

        if (scrollAccel < minScroll) {
            scrollAccel = minScroll;
        }

        saveSettings();
    }

    /**
     * Big-endian, the opposite byte order to readInt. It is used only for the settings record.
     */
    private static int readBigEndianInt(final byte[] array, final int n) {
        return ((array[n + 0] & 0xFF) << 24) | ((array[n + 1] & 0xFF) << 16) | ((array[n + 2] & 0xFF) << 8) | ((array[n + 3] << 0) & 0xFF);
    }

    private static void writeBigEndianInt(final byte[] array, final int n, final int n2) {
        array[n + 0] = (byte) (n2 >> 24 & 0xFF);
        array[n + 1] = (byte) (n2 >> 16 & 0xFF);
        array[n + 2] = (byte) (n2 >> 8 & 0xFF);
        array[n + 3] = (byte) (n2 >> 0 & 0xFF);
    }

    /**
     * Sets the match teams. The selected team always comes first. With b set it also resets match
     * state, the three picks and row statuses, and starts the game.
     */
    private static void applySettings(final boolean b) {
        int n;
        int firstTeam;
        int n2;
        if (FifaMenu.teamA != FifaMenu.selectedTeam) {
            n = 1;
            firstTeam = FifaMenu.teamB;
            n2 = FifaMenu.teamA;
        } else {
            n = 0;
            firstTeam = FifaMenu.teamA;
            n2 = FifaMenu.teamB;
        }
        if (b) {
            for (int i = 0; i < 6; ++i) {
                toggled[i] = false;
            }
            for (int j = 0; j < 14; ++j) {
                scores[j] = 0;
            }
            for (int k = 0; k < 3; ++k) {
                FifaMenu.picks[k] = -1;
            }
            for (int l = 0; l < 15; ++l) {
                FifaMenu.rowStatus[l] = 0;
            }
            pickCount = 0;
            AppMidlet.needsReset = true;
            AppMidlet.minuteLength = 1000 * (((difficulty << 1) + 3) * 60 * 256 / 90) >> 8;
            AppMidlet.setupMatch(FifaMenu.gameMode, n);
            System.arraycopy(teamCodeTexts[firstTeam].getBytes(), 0, teamCodes[0], 1, 3);
            System.arraycopy(teamCodeTexts[n2].getBytes(), 0, teamCodes[1], 1, 3);
            final byte[] array = teamCodes[0];
            // Each team code is a length-prefixed 3-byte string.
            FifaMenu.teamCodes[1][0] = 3;
            array[0] = 3;
            for (int n3 = 0; n3 < 9; ++n3) {
                readRecord(3, n3, FifaMenu.playerSlots[n3]);
            }
            for (int n4 = 0; n4 < 9; ++n4) {
                readRecord(4, n4, FifaMenu.slotData[n4]);
            }
            if (gameMode == 3) {
                AppMidlet.currentScreen = 2;
                AppMidlet.nextScreen = 9;
                AppMidlet.setState(4);
            } else {
                AppMidlet.nextScreen = 5;
                AppMidlet.setState(4);
            }
        }
        AppMidlet.loadSquad(teamData, firstTeam, order, 0, true);
        AppMidlet.teamStates[0][1] = FifaMenu.savedIndexA;
        AppMidlet.teamStates[0][2] = FifaMenu.savedIndexB;
        AppMidlet.loadSquad(teamData, n2, order, 1, true);
        if (FifaMenu.toggled[1]) {
            FifaMenu.toggled[1] = false;
            for (int n5 = 0; n5 < 11; ++n5) {
                AppMidlet.teamPlayers[1][n5][34] &= 0xFFFFFF00;
                AppMidlet.teamPlayers[1][n5][34] |= 0x1;
            }
        }
        FifaMenu.needsRefresh = false;
    }

    /**
     * Phase 2 runs on entering menu n, phase 3 on leaving it through a select, and phase 5 on
     * every input.
     */
    private static void handleMenuAction(final int n, final int n2) {
        switch (n2) {
            case 2:
                switch (n) {
                    case 4: {
                        // Keeps a copy of the settings so cancelling (leave while inTransition)
                        // can restore them.
                        FifaMenu.savedSettings[0] = FifaMenu.itemParams[0] = FifaMenu.soundOn;
                        FifaMenu.savedSettings[1] = FifaMenu.itemParams[1] = FifaMenu.vibrationOn;
                        FifaMenu.savedSettings[2] = FifaMenu.itemParams[2] = FifaMenu.skillLevel;
                        FifaMenu.savedSettings[3] = FifaMenu.itemParams[3] = FifaMenu.difficulty;
                        FifaMenu.savedSettings[4] = FifaMenu.itemParams[4] = FifaMenu.localeIndex;
                        return;
                    }
                    // Menu 11 preselects team 6 for the second side, then shares menu 10's setup.
                    case 11: {
                        FifaMenu.itemParams[1] = 6;
                    }
                    // falls through
                    case 10: {
                        loadTeamData();
                        FifaMenu.rowStatus = new byte[15];
                        FifaMenu.itemParams[0] = 4;
                        return;
                    }
                    case 12: {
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
                        if (FifaMenu.gameMode == 2) {
                            rows = 38;
                            FifaMenu.scrollStep = 120;
                            // The bracket is scrolled 120 px per step over four steps, and the
                            // scroll box gets 38 rows.
                            FifaMenu.scrollMax = FifaMenu.scrollStep * 4;
                        }
                        if (FifaMenu.scrollMax < 0) {
                            FifaMenu.scrollMax = 0;
                        } else {
                            FifaMenu.arrowFlags |= 0x2;
                        }
                        FifaMenu.arrowFlags &= 0xFFFFFFFA;
                        final int rowOffset = getRowOffset(FifaMenu.menuId, 2);
                        FifaMenu.screenData[rowOffset + 6] = (byte) (rows & 0xFF);
                        int i = FifaMenu.rowsBase;
                        int j = 0;
                        while (j < rows) {
                            FifaMenu.screenData[i + 3] = 0;
                            ++j;
                            i += 4;
                        }
                        // The last bracket row gets custom id 43, which draws the whole bracket.
                        FifaMenu.screenData[i - 4 + 3] = 43;
                        return;
                    }
                    case 16:
                    case 17: {
                        for (int k = 0; k < 15; ++k) {
                            FifaMenu.rowColors[k] = 10;
                        }
                        AppMidlet.decodeForm(FifaMenu.savedIndexA, FifaMenu.rowColors);
                        hoverIndex = -1;
                        // Horizontal scroll covers the part of the stats header wider than the 128
                        // px screen.
                        FifaMenu.scrollMax = FifaMenu.fonts[0].stringWidth(FifaMenu.longText) - 128;
                        if (FifaMenu.scrollMax < 0) {
                            FifaMenu.scrollMax = 0;
                        }
                        parseColumns(FifaMenu.longText);
                        return;
                    }
                    case 18: {
                        FifaMenu.itemParams[0] = FifaMenu.savedIndexA;
                        return;
                    }
                    case 19: {
                        FifaMenu.itemParams[0] = FifaMenu.savedIndexB;
                        return;
                    }
                    case 20: {
                        final int n3 = FifaMenu.scores[12] + FifaMenu.scores[13];
                        if (n3 > 0) {
                            // Percentage split from scores 12 and 13: 3 and 1 give 75 and 25. With
                            // both zero the previous values stay.
                            FifaMenu.scores[10] = FifaMenu.scores[12] * 100 / n3;
                            FifaMenu.scores[11] = 100 - FifaMenu.scores[10];
                            return;
                        }
                        break;
                    }
                    case 21:
                    case 22: {
                        FifaMenu.itemParams[1] = FifaMenu.soundOn;
                        FifaMenu.itemParams[2] = FifaMenu.vibrationOn;
                        break;
                    }
                    case 26:
                    case 25: {
                        parseColumns(FifaMenu.helpText);
                        return;
                    }
                    default: {
                        break;
                    }
                }
                return;
            case 3:
                switch (n) {
                    case 1: {
                        if (FifaMenu.gameMode == 2) {
                            FifaMenu.selectedTeam = FifaMenu.savedKey;
                            try {
                                loadTeamData();
                                FifaMenu.scrollAccel = 0;
                                return;
                            } catch (Exception ex) {
                                return;
                            }
                        }
                        break;
                    }
                    case 3: {
                        // Game mode follows the selected item, counted from 1. A tournament
                        // already in progress is resumed instead of restarted.
                        FifaMenu.gameMode = FifaMenu.selectedIndex + 1;
                        if (FifaMenu.gameMode == 2 && FifaMenu.round > 0 && !FifaMenu.inTransition) {
                            FifaMenu.inTransition = false;
                            FifaMenu.pendingCommand = 1;
                            FifaMenu.nextState = 3;
                            return;
                        }
                        break;
                    }
                    case 4: {
                        if (FifaMenu.inTransition) {
                            FifaMenu.soundOn = FifaMenu.savedSettings[0];
                            FifaMenu.vibrationOn = FifaMenu.savedSettings[1];
                            FifaMenu.skillLevel = FifaMenu.savedSettings[2];
                            FifaMenu.difficulty = FifaMenu.savedSettings[3];
                            FifaMenu.localeIndex = FifaMenu.savedSettings[4];
                            FifaMenu.reloadFlag = 0;
                        } else {
                            FifaMenu.soundOn = FifaMenu.itemParams[0];
                            FifaMenu.vibrationOn = FifaMenu.itemParams[1];
                            FifaMenu.skillLevel = FifaMenu.itemParams[2];
                            FifaMenu.difficulty = FifaMenu.itemParams[3];
                            FifaMenu.localeIndex = FifaMenu.itemParams[4];
                            FifaMenu.reloadFlag = 1;
                            // Skill 0, 1 and higher map to minimum scroll values of 0, 10 and 20.
                            FifaMenu.minScroll = ((FifaMenu.skillLevel == 0) ? 0 : ((FifaMenu.skillLevel == 1) ? 10 : 20));
                            saveSettings();
                        }
                        SoundManager.setEnabled((FifaMenu.soundOn & 0x1) == 0x1);
                        return;
                    }
                    case 7: {
                        if (FifaMenu.nextState == 1 || FifaMenu.nextState == 2) {
                            if (FifaMenu.inTransition) {
                                pendingCommand = 3;
                                FifaMenu.inTransition = true;
                            } else {
                                copyLineup();
                            }
                        }
                        if (FifaMenu.gameMode == 2) {
                            boolean b = true;
                            // Finds the pair holding the selected team and sets teamA and teamB to
                            // that pair.
                            while (b) {
                                b = false;
                                for (int i = 0; i < 16; i += 2) {
                                    if (FifaMenu.selectedTeam == FifaMenu.teamIds[i]) {
                                        FifaMenu.teamA = FifaMenu.selectedTeam;
                                        FifaMenu.teamB = FifaMenu.teamIds[i + 1];
                                        break;
                                    }
                                    if (FifaMenu.selectedTeam == FifaMenu.teamIds[i + 1]) {
                                        FifaMenu.teamB = FifaMenu.selectedTeam;
                                        FifaMenu.teamA = FifaMenu.teamIds[i];
                                        break;
                                    }
                                }
                            }
                        }
                        break;
                    }
                    case 10: {
                        if (!FifaMenu.inTransition) {
                            loadTeamData();
                            for (int j = 0; j < 15; ++j) {
                                FifaMenu.order[j] = (byte) j;
                            }
                            if (FifaMenu.gameMode == 2) {
                                FifaMenu.selectedTeam = FifaMenu.savedKey = FifaMenu.itemParams[0];
                                shuffleLineup();
                            }
                            if (FifaMenu.gameMode != 1 && FifaMenu.gameMode != 3) {
                                break;
                            }
                            FifaMenu.teamA = FifaMenu.itemParams[0];
                            FifaMenu.teamB = FifaMenu.itemParams[1];
                            return;
                        }
                        if (FifaMenu.nextState != 1 && FifaMenu.nextState != 2) {
                            break;
                        }
                        pendingCommand = 3;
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
                        FifaMenu.inTransition = true;
                        return;
                    }
                    case 18: {
                        FifaMenu.savedIndexA = FifaMenu.itemParams[0];
                        return;
                    }
                    case 19: {
                        FifaMenu.savedIndexB = FifaMenu.itemParams[0];
                        return;
                    }
                    case 20: {
                        if (AppMidlet.currentScreen == 6) {
                            applySettings(false);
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
     * n3 is 0 for select, 1 for left and 4 for right. n2 is the item's custom id, and n is the
     * current menu.
     */
    private static void handleKey(final int n, final int n2, final int n3) {
        if (n3 == 0) {
            // Ids 121 to 125 pick locales 0 to 4 and reload the menu file on the next tick.
            if (n2 >= 121 && n2 <= 125) {
                FifaMenu.localeIndex = n2 - 121;
                FifaMenu.reloadFlag = 1;
            }
            if (n2 == 1) {
                final int rowOffset = getRowOffset(28, 2);
                FifaMenu.screenData[rowOffset + 18 + 0] = FifaMenu.keyCodesB[0];
                FifaMenu.helpPage = 0;
            }
            if (n2 >= 111 && n2 <= 119) {
                FifaMenu.helpPage = n2 - 111 + 1;
                FifaMenu.nextState = 27;
                final int rowOffset2 = getRowOffset(28, 2);
                FifaMenu.screenData[rowOffset2 + 18 + 0] = FifaMenu.keyCodesB[FifaMenu.helpPage];
            }
            if (n2 == 5) {
                FifaMenu.round = 0;
                FifaMenu.rowStatus = new byte[15];
            }
            // Ids 46 to 60 are lineup rows 0 to 14. The first select marks a row, and a second
            // select swaps it with the marked row in order. Rows with status 4 cannot be selected.
            // Moving a row at index 11 or above on menu 17 uses up one of three picks.
            if (n2 >= 46 && n2 <= 60) {
                final int n4 = n2 - 46;
                if (FifaMenu.rowStatus[FifaMenu.order[n4]] != 4) {
                    if (FifaMenu.hoverIndex == n4) {
                        FifaMenu.hoverIndex = -1;
                    } else if (FifaMenu.hoverIndex == -1) {
                        if (FifaMenu.picks[0] != n4 && FifaMenu.picks[1] != n4 && FifaMenu.picks[2] != n4 && (n4 < 11 || FifaMenu.pickCount < 2)) {
                            FifaMenu.hoverIndex = n4;
                        }
                    } else if (n4 < 11 || FifaMenu.hoverIndex < 11) {
                        int n5 = -1;
                        if (n4 > 10) {
                            n5 = n4;
                        }
                        if (FifaMenu.hoverIndex > 10) {
                            n5 = FifaMenu.hoverIndex;
                        }
                        if ((FifaMenu.picks[0] != n5 && FifaMenu.picks[1] != n5 && FifaMenu.picks[2] != n5 || n5 == -1) && (n5 <= 10 || FifaMenu.pickCount <= 2)) {
                            if (n == 17 && n5 >= 0) {
                                FifaMenu.picks[FifaMenu.pickCount] = (byte) n5;
                                ++FifaMenu.pickCount;
                            }
                            final byte b = FifaMenu.order[n4];
                            FifaMenu.order[n4] = FifaMenu.order[FifaMenu.hoverIndex];
                            FifaMenu.order[FifaMenu.hoverIndex] = b;
                            FifaMenu.hoverIndex = -1;
                        }
                    }
                }
            }
            if (FifaMenu.gameMode == 3 && n2 != 13 && n == 12) {
                FifaMenu.needsRefresh = true;
            }
            if (n2 == 6) {
                FifaMenu.inTransition = true;
            } else if (n2 == 15) {
                FifaMenu.needsRefresh = true;
            } else if (n2 == 12) {
                AppMidlet.setState(10);
            } else if (n2 == 73) {
                applySettings(false);
                AppMidlet.currentScreen = 3;
                AppMidlet.setState(4);
                saveSettings();
            } else if (n2 == 13) {
                FifaMenu.inTransition = true;
                FifaMenu.pendingCommand = FifaMenu.nextState;
            } else if (n2 == 76) {
                for (int i = 0; i < 15; ++i) {
                    FifaMenu.rowStatus[i] = 0;
                }
                AppMidlet.currentScreen = 7;
                AppMidlet.releaseResources(true);
                FifaMenu.pendingCommand = 0;
                saveSettings();
            }
        }
        if (n3 == 1 || n3 == 4) {
            if (n2 == 61 || n2 == 63) {
                if (n2 == 61) {
                    FifaMenu.savedIndexA = FifaMenu.itemParams[0];
                } else {
                    FifaMenu.savedIndexB = FifaMenu.itemParams[0];
                }
            }
            if (n2 == 11) {
                FifaMenu.localeIndex = FifaMenu.itemParams[4];
            }
            if (n2 == 7) {
                SoundManager.setEnabled(FifaMenu.itemParams[0] == 1);
                if (FifaMenu.itemParams[0] == 1) {
                    SoundManager.playCheer();
                }
            }
            if (n2 == 74) {
                SoundManager.setEnabled(FifaMenu.itemParams[1] == 1);
                if (FifaMenu.itemParams[1] == 1) {
                    SoundManager.playSound(0);
                }
            }
            if (n2 == 8) {
                FifaMenu.vibrationOn = FifaMenu.itemParams[1];
                if (FifaMenu.itemParams[1] == 1) {
                    AppMidlet.vibrateIfEnabled(1000);
                }
            }
            if (n2 == 75) {
                FifaMenu.vibrationOn = FifaMenu.itemParams[2];
                if (FifaMenu.itemParams[2] == 1) {
                    AppMidlet.vibrateIfEnabled(1000);
                }
            }
        }
        if (n3 == 1) {
            if (n2 == 20) {
                do {
                    // The team pickers wrap through 0 to 15 and, in modes 1 and 3, skip the team
                    // chosen on the other side.
                    if (--FifaMenu.itemParams[0] < 0) {
                        FifaMenu.itemParams[0] = 15;
                    }
                } while (FifaMenu.itemParams[0] == FifaMenu.itemParams[1] && (FifaMenu.gameMode == 1 || FifaMenu.gameMode == 3));
            }
            if (n2 == 21) {
                do {
                    if (--FifaMenu.itemParams[1] < 0) {
                        FifaMenu.itemParams[1] = 15;
                    }
                } while (FifaMenu.itemParams[0] == FifaMenu.itemParams[1] && (FifaMenu.gameMode == 1 || FifaMenu.gameMode == 3));
            }
            // Side choice wraps over 0..1, or 0..2 in mode 3 where 2 means both players.
            if (n2 == 22 && --FifaMenu.itemParams[0] < 0) {
                if (FifaMenu.gameMode == 3) {
                    FifaMenu.itemParams[0] = 2;
                } else {
                    FifaMenu.itemParams[0] = 1;
                }
            }
        }
        if (n3 == 4) {
            if (n2 == 20) {
                do {
                    final int[] itemParams4 = FifaMenu.itemParams;
                    final int n8 = 0;
                    ++itemParams4[n8];
                    if (FifaMenu.itemParams[0] >= 16) {
                        FifaMenu.itemParams[0] = 0;
                    }
                } while (FifaMenu.itemParams[0] == FifaMenu.itemParams[1] && (FifaMenu.gameMode == 1 || FifaMenu.gameMode == 3));
            }
            if (n2 == 21) {
                do {
                    final int[] itemParams5 = FifaMenu.itemParams;
                    final int n9 = 1;
                    ++itemParams5[n9];
                    if (FifaMenu.itemParams[1] >= 16) {
                        FifaMenu.itemParams[1] = 0;
                    }
                } while (FifaMenu.itemParams[0] == FifaMenu.itemParams[1] && (FifaMenu.gameMode == 1 || FifaMenu.gameMode == 3));
            }
            if (n2 == 22) {
                int n10;
                if (FifaMenu.gameMode == 3) {
                    n10 = 2;
                } else {
                    n10 = 1;
                }
                final int[] itemParams6 = FifaMenu.itemParams;
                final int n11 = 0;
                ++itemParams6[n11];
                if (FifaMenu.itemParams[0] > n10) {
                    FifaMenu.itemParams[0] = 0;
                }
            }
        }
    }

    private static void drawHeader(final Graphics graphics, final int n) {
        graphics.setColor(7631988);
        graphics.setClip(0, 0, 128, 160);
        graphics.setClip(12, n, 104, fontHeights[1]);
        graphics.fillRect(12, n, 104, fontHeights[1]);
        graphics.setColor(16777215);
    }

    /** Draws rows with special content; returns 1 when the row was handled here. */
    private static int measureTextRow(final Graphics graphics, final int n, final int n2, int n3, int n4, int n5, final boolean b) {
        int result = 0;
        if (FifaMenu.dirtyCounter > 5 && n2 != 2) {
            return 1;
        }
        switch (n2) {
            case 2: {
                setState(0);
                if (FifaMenu.menuId == 28) {
                    n3 = getRowOffset(FifaMenu.keyCodesA[FifaMenu.helpPage], 0);
                }
                drawRecordAt(graphics, n3, 4, 6, 20);
                result = 1;
                break;
            }
            case 14: {
                setState(0);
                int title = 0;
                switch (FifaMenu.gameMode) {
                    case 1:
                    case 2:
                    case 3:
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
                if (n2 == 17) {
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
                drawRecordAt(graphics, n3, 64, 80, 17);
                result = 1;
                break;
            }
            case 20:
            case 21: {
                int length = 0;
                if (b) {
                    setState(1);
                    drawHeader(graphics, n5);
                } else {
                    setState(0);
                }
                byte[] bytes;
                if (n2 == 20) {
                    bytes = FifaMenu.teamNames[FifaMenu.itemParams[0]].getBytes();
                } else {
                    bytes = FifaMenu.teamNames[FifaMenu.itemParams[1]].getBytes();
                }
                n5 += 5;
                while (length < 15 && length < bytes.length && bytes[length++] != 0) {
                }
                drawText(graphics, bytes, 0, length, 64, n5 - 2, 17);
                final int width = measureBytes(bytes, 0, length) + FifaMenu.fonts[0].stringWidth("x");
                if (b) {
                    graphics.setClip(0, 0, 128, 160);
                    FifaMenu.textSpacing = FifaMenu.glyphTable[377] * 3;
                    drawDottedLine(graphics, 64 - width / 2 - 3, n5 + (FifaMenu.textSpacing >> 3), 7, -1);
                    drawDottedLine(graphics, 64 + width / 2 + 1, n5 + (FifaMenu.textSpacing >> 3), 7, 1);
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
                drawText(graphics, bytes, 0, length, 15, n5 + 1 - (FifaMenu.textSpacing >> 2), 20);
                final byte[] bytes1 = FifaMenu.teamNames[FifaMenu.teamB].getBytes();
                int length1 = 0;
                while (length1 < bytes1.length && length1 < 16 && bytes1[length1++] != 0) {
                }
                drawText(graphics, bytes1, 0, length1, 113, n5 + (FifaMenu.textSpacing >> 1) - 1, 24);
                if (FifaMenu.gameMode == 3 && FifaMenu.itemParams[0] == 2) {
                    AppMidlet.drawSprite(graphics, FifaMenu.userImage, FifaMenu.userData, 1, 32, n5 + 60, false);
                    AppMidlet.drawSprite(graphics, FifaMenu.userImage, FifaMenu.userData, 1, 96, n5 + 60, false);
                } else {
                    AppMidlet.drawSprite(graphics, FifaMenu.userImage, FifaMenu.userData, 1 - FifaMenu.itemParams[0], 32, n5 + 60, false);
                    AppMidlet.drawSprite(graphics, FifaMenu.userImage, FifaMenu.userData, FifaMenu.itemParams[0], 96, n5 + 60, false);
                }
                graphics.setClip(0, 0, 128, 160);
                drawDottedLine(graphics, 10, 80, 7, -1);
                drawDottedLine(graphics, 116, 80, 7, 1);
                result = 1;
                break;
            }
            case 24:
            case 25: {
                setState(0);
                // Ids 24 and 25 draw at y 41 and 50.
                drawRecordAt(graphics, n3, 64, 23 + 9 * (2 + n2 - 24), 17);
                result = 1;
                break;
            }
            case 26: {
                if (n == 13) {
                    setState(0);
                    drawRecordAt(graphics, n3, 64, 23, 17);
                    result = 1;
                }
                break;
            }
            case 28: {
                if (FifaMenu.gameMode == 2) {
                    setState(0);
                    drawRecordAt(graphics, n3, 64, 59, 17);
                }
                result = 1;
                break;
            }
            case 29: {
                if (FifaMenu.gameMode == 2) {
                    setState(0);
                    drawRecordAt(graphics, getCellOffset(1, FifaMenu.lastChoice), 64, 68, 17);
                }
                result = 1;
                break;
            }
            case 43: {
                graphics.setColor(0);
                graphics.setClip(0, 0, 128, 160);
                graphics.fillRect(0, 0, 128, 160);
                drawBracket(graphics, n4, n5);
                graphics.setColor(16777215);
                graphics.setClip(0, 0, 128, 160);
                setState(1);
                graphics.setClip(0, 160 - (fontHeights[0] + 2), 128, fontHeights[0] + 2);
                graphics.fillRect(0, 160 - (fontHeights[0] + 2), 128, fontHeights[0] + 2);
                result = 1;
                break;
            }
            case 45: {
                graphics.setClip(0, 0, 128, 160);
                graphics.setColor(228, 238, 246);
                graphics.fillRect(0, 0, 128, 11);
                setState(0);
                graphics.setColor(0);
                graphics.fillRect(0, 12, 128, 11);
                n5 -= 5;
                int title = 56;
                if (n == 17) {
                    title = 31;
                }
                drawRecordText(graphics, title, 1, n5, 20);
                int columnX = -FifaMenu.scrollOffset;
                n5 += fontHeights[0] + 1;
                setState(3);
                for (int i = 0; i < 9; ++i) {
                    int anchor;
                    if (i > 1) {
                        FifaMenu.textSpacing = FifaMenu.glyphTable[377] * 3;
                        anchor = 24;
                        if (i == 2) {
                            n5 += (FifaMenu.textSpacing >> 3) + 1;
                        }
                    } else {
                        anchor = 20;
                    }
                    drawRecordAt(graphics, getCellOffset(5, i), columnX + 1, n5, anchor);
                    columnX = -FifaMenu.scrollOffset + FifaMenu.columnPositions[i];
                }
                result = 1;
                break;
            }
            case 61:
            case 63: {
                setState(0);
                int list;
                if (n2 == 61) {
                    list = 11;
                } else {
                    list = 10;
                }
                drawRecordAt(graphics, getCellOffset(list, FifaMenu.itemParams[0]), 64, 22, 17);
                final int width = measureRecord(getCellOffset(list, FifaMenu.itemParams[0])) + FifaMenu.fonts[0].stringWidth("xxx");
                graphics.setClip(0, 0, 128, 160);
                graphics.setColor(0);
                FifaMenu.textSpacing = FifaMenu.glyphTable[377] * 3;
                drawDottedLine(graphics, 64 - width / 2 - 2, 23 + (FifaMenu.textSpacing >> 3), 7, -1);
                drawDottedLine(graphics, 64 + width / 2 + 1, 23 + (FifaMenu.textSpacing >> 3), 7, 1);
                result = 1;
                break;
            }
            case 62:
            case 64: {
                AppMidlet.previewFormation(FifaMenu.savedIndexA);
                AppMidlet.decodeForm(FifaMenu.savedIndexA, FifaMenu.digitBuffer);
                final int tactic = n2 == 64 ? FifaMenu.itemParams[0] : FifaMenu.savedIndexB;
                final int width = FifaMenu.icons[1].getWidth();
                graphics.drawImage(FifaMenu.icons[1], 64, n5, 17);
                n4 = 64 - width / 2;
                for (int i = 0; i < 11; ++i) {
                    // Formation positions are 16.16 fixed point. They are scaled by 150/256 and
                    // 100/256 to fit the pitch icon, and y is flipped.
                    int py = 160 - (AppMidlet.teamStates[2][9 + i * 2 + 1] >> 16);
                    int px = AppMidlet.teamStates[2][9 + i * 2 + 0] >> 16;
                    if (i != 0) {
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
                    // A y of 128 maps to 75 pixels.
                    final int screenY = py * 150 >> 8;
                    final int screenX = px * 100 >> 8;
                    graphics.setColor(240, 0, 0);
                    graphics.fillRect(n4 + screenX + 1 + 2, n5 + screenY + 1, 4, 4);
                    graphics.setColor(16777215);
                    graphics.fillRect(n4 + screenX + 2, n5 + screenY, 4, 4);
                }
                result = 1;
                break;
            }
            case 65: {
                setState(0);
                final int half = FifaMenu.fonts[2].stringWidth(FifaMenu.measureText) >> 1;
                int otherTeam;
                if (FifaMenu.selectedTeam == FifaMenu.teamA) {
                    otherTeam = FifaMenu.teamB;
                } else {
                    otherTeam = FifaMenu.teamA;
                }
                final byte[] bytes = FifaMenu.teamCodeTexts[FifaMenu.selectedTeam].getBytes();
                FifaMenu.textSpacing = FifaMenu.glyphTable[377] * 3;
                n5 = (FifaMenu.textSpacing >> 1) * 3;
                n5 -= 2;
                drawText(graphics, bytes, 0, bytes.length, n4 - half, n5 - 4, 24);
                n5++;
                final byte[] bytes1 = FifaMenu.teamCodeTexts[otherTeam].getBytes();
                drawText(graphics, bytes1, 0, bytes1.length, n4 + half, n5 - 8, 20);
                setState(2);
                break;
            }
            case 66: {
                graphics.setColor(4868680);
                graphics.fillRect(0, n5 - 1, 128, fontHeights[2]);
                graphics.setGrayScale(255);
                drawRecordAt(graphics, n3, 64, n5 - 3 + 1, 17);
                result = 1;
                break;
            }
            case 120: {
                graphics.setClip(0, 0, 128, 160);
                setState(4);
                break;
            }
            default: {
                break;
            }
        }
        if (n2 >= 46 && n2 <= 60) {
            int selectable = 1;
            final int index = n2 - 46;
            graphics.setClip(0, 0, 128, 160);
            n5 += 2;
            graphics.setColor(FifaMenu.rowColorTable[FifaMenu.rowColors[index]]);
            if (index == FifaMenu.hoverIndex) {
                graphics.setColor(168, 176, 189);
            }
            if (b) {
                graphics.setColor(7631988);
            }
            // Width 640 paints past the right edge so horizontally scrolled columns stay filled.
            graphics.fillRect(n4, n5, FifaMenu.columnPositions[0] - 1, fontHeights[0] + 1);
            graphics.fillRect(n4 + FifaMenu.columnPositions[0] - 1, n5, 640, fontHeights[0] + 1);
            graphics.setColor(16777215);
            graphics.fillRect(0, n5, 128, 1);
            if (b) {
                graphics.setColor(14406869);
                graphics.fillRect(0, n5 - 1, 128, 1);
                graphics.fillRect(0, n5 + fontHeights[0], 128, 1);
            }
            n5++;
            byte status;
            if ((status = FifaMenu.rowStatus[FifaMenu.order[index]]) != 0) {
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
                final int markWidth = (fontHeights[0] - 2) * 3 >> 2;
                final int markHeight = fontHeights[0] - 1;
                if (status != 2 && status != 4 && status != 1) {
                    if (status == 3) {
                        graphics.setClip(0, 0, 128, 160);
                        graphics.drawImage(FifaMenu.icons[6], n4 + FifaMenu.columnPositions[1] - markWidth + (markWidth * 3 >> 3) - FifaMenu.columnPositions[0] - 2, n5, 20);
                    }
                } else {
                    graphics.setClip(n4 + FifaMenu.columnPositions[1] - markWidth - FifaMenu.columnPositions[0] + 4, n5, markWidth, markHeight);
                    graphics.fillRect(n4 + FifaMenu.columnPositions[1] - markWidth - FifaMenu.columnPositions[0] + 4, n5, markWidth, markHeight);
                }
            }
            if (b) {
                setState(3);
            } else {
                setState(4);
            }
            if (index == FifaMenu.hoverIndex) {
                selectable = 0;
            }
            drawRecordAt(graphics, getCellOffset(6, FifaMenu.rowColors[index]), n4 + 1, n5 - (fontHeights[0] >> 1) - 2, 20);
            // Player records are 22 bytes, starting 30 bytes into the team record. Byte 17 low
            // nibble is the position, and bytes 18 to 20 each hold two stats in their nibbles.
            final int player = 24 + FifaMenu.selectedTeam * 360 + FifaMenu.order[index] * 22 + 30;
            measureWrapped(FifaMenu.teamData, player, 16);
            drawBytesAt(graphics, FifaMenu.teamData, player, 16, n4 + FifaMenu.columnPositions[0], n5 - (fontHeights[0] >> 1) - 2, 20);
            final int position = getCellOffset(6, FifaMenu.teamData[player + 17] & 0xF);
            FifaMenu.textSpacing = FifaMenu.glyphTable[377] * 3;
            drawRecordAt(graphics, position, n4 + FifaMenu.columnPositions[1] + 1, n5 - (FifaMenu.textSpacing >> 3) - 1, 24);
            // Stops at the first column that starts past the 128 px screen edge.
            for (int i = 0; i < 3 && n4 + FifaMenu.columnPositions[i * 2 + 1] <= 128; ++i) {
                final int length = formatInt(FifaMenu.teamData[player + 18 + i] >> 4 & 0xF, 0, 2, false, false);
                FifaMenu.textSpacing = FifaMenu.glyphTable[377] * 3;
                drawBytesAt(graphics, FifaMenu.textBuffer, 0, length, n4 + FifaMenu.columnPositions[i * 2 + 2], n5 - (FifaMenu.textSpacing >> 3) - 1, 24);
                final int length2 = formatInt(FifaMenu.teamData[player + 18 + i] & 0xF, 0, 2, false, false);
                drawBytesAt(graphics, FifaMenu.textBuffer, 0, length2, n4 + FifaMenu.columnPositions[i * 2 + 3], n5 - (FifaMenu.textSpacing >> 3) - 1, 24);
            }
            if (b) {
                if (FifaMenu.menuId == 17) {
                    if (FifaMenu.picks[0] == index || FifaMenu.picks[1] == index || FifaMenu.picks[2] == index || FifaMenu.pickCount > 2) {
                        selectable = 0;
                    }
                    if (FifaMenu.hoverIndex > 0 && FifaMenu.hoverIndex < 11 && index < 11) {
                        selectable = 0;
                    } else if (FifaMenu.hoverIndex >= 11 && index >= 11) {
                        selectable = 0;
                    }
                }
                final int rowOffset = getRowOffset(FifaMenu.menuId, 2);
                // The left soft key shows label 22 or 68 depending on whether the hovered row can
                // be chosen. A change forces one more repaint.
                if (FifaMenu.screenData[rowOffset + 10 + 0] != (byte) (selectable != 0 ? 22 : 68)) {
                    FifaMenu.screenData[rowOffset + 10 + 0] = (byte) (selectable != 0 ? 22 : 68);
                    ++FifaMenu.dirtyCounter;
                }
            }
            return 1;
        }
        if (n2 >= 67 && n2 <= 72) {
            graphics.setColor(4868680);
            graphics.fillRect(63, n5, 2, fontHeights[1] / 2);
            graphics.setColor(6385532);
            graphics.fillRect(0, n5, 63, fontHeights[1] / 2);
            graphics.setColor(8490134);
            graphics.fillRect(65, n5, 63, fontHeights[1] / 2);
            graphics.setGrayScale(255);
            final int half = FifaMenu.fonts[2].stringWidth(FifaMenu.measureText) >> 1;
            // Ids 67 to 72 show pairs from scores: id 67 uses scores 0 and 1, and id 72 uses 10
            // and 11 with a '%' sign.
            final int stat = n2 - 67 << 1;
            int length = formatInt(FifaMenu.scores[stat + 0], 0, 3, false, false);
            if (n2 == 72) {
                FifaMenu.textBuffer[length] = 37;
                length++;
            }
            n5 -= 3;
            drawBytesAt(graphics, FifaMenu.textBuffer, 0, length, n4 - half, n5 - 1, 24);
            n5++;
            int length2 = formatInt(FifaMenu.scores[stat + 1], 0, 3, false, false);
            if (n2 == 72) {
                FifaMenu.textBuffer[length2] = 37;
                length2++;
            }
            drawBytesAt(graphics, FifaMenu.textBuffer, 0, length2, n4 + half, n5 - 5, 20);
            result = 1;
        }
        if (n2 >= 77 && n2 <= 78) {
            int team;
            if (FifaMenu.selectedTeam == FifaMenu.teamA) {
                if (n2 != 77) {
                    team = FifaMenu.teamB;
                } else {
                    team = FifaMenu.teamA;
                }
            } else if (n2 == 77) {
                team = FifaMenu.teamB;
            } else {
                team = FifaMenu.teamA;
            }
            final byte[] bytes = FifaMenu.teamNames[team].getBytes();
            int length = 0;
            while (bytes[length++] != 0 && length < 16 && length < bytes.length) {
            }
            final String name = new String(bytes, 0, length);
            final String score = new String(new StringBuffer().append(" ").append(FifaMenu.scores[n2 - 77]).toString());
            final String line = new StringBuffer().append(name).append(score).toString();
            drawText(graphics, line.getBytes(), 0, line.length(), 64, n5 + 1, 17);
            result = 1;
        }
        return result;
    }

    /**
     * Draws a zero-terminated menuTexts entry without the extra pixel between letters.
     */
    public static void drawChoiceText(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
        int n5 = 0;
        while (FifaMenu.menuTexts[n][n5++] != 0) {
        }
        FifaMenu.letterSpacing = false;
        drawText(graphics, FifaMenu.menuTexts[n], 0, n5 - 1, n2, n3 - 3, n4);
        FifaMenu.letterSpacing = true;
    }

    /**
     * Flags: 1 is left, 2 is right, 4 is up and 8 is down. Frames 0 to 3 of the arrows sprite
     * sheet match them in that order.
     */
    private static void drawArrows(final Graphics graphics, final int n) {
        if ((n & 0x1) != 0x0) {
            final int n2 = 64 - (FifaMenu.arrowsData[0] + (FifaMenu.arrowsData[12] + 1 >> 1 & 0xFFFFFE) + 2);
            final int n3 = 160 - (FifaMenu.arrowsData[13] + (FifaMenu.arrowsData[1] >> 1));
            AppMidlet.drawSprite(graphics, FifaMenu.arrowsImage, FifaMenu.arrowsData, 0, n2, n3, true);
        }
        if ((n & 0x2) != 0x0) {
            final int n2 = 64 + ((FifaMenu.arrowsData[12] + 1 >> 1 & 0xFFFFFE) + 1);
            final int n3 = 160 - (FifaMenu.arrowsData[13] + (FifaMenu.arrowsData[1] >> 1));
            AppMidlet.drawSprite(graphics, FifaMenu.arrowsImage, FifaMenu.arrowsData, 1, n2, n3, true);
        }
        if ((n & 0x4) != 0x0) {
            final int n2 = 64 - (FifaMenu.arrowsData[12] + 1 >> 1);
            final int n3 = 160 - (FifaMenu.arrowsData[13] << 1);
            AppMidlet.drawSprite(graphics, FifaMenu.arrowsImage, FifaMenu.arrowsData, 2, n2, n3, true);
        }
        if ((n & 0x8) != 0x0) {
            final int n2 = 64 - (FifaMenu.arrowsData[12] + 1 >> 1);
            final int n3 = 160 - FifaMenu.arrowsData[13];
            AppMidlet.drawSprite(graphics, FifaMenu.arrowsImage, FifaMenu.arrowsData, 3, n2, n3, true);
        }
    }

    /**
     * Random permutation of teams 0 to 15 into the first 16 bracket slots, by rejection sampling.
     * Slots 16 to 31 hold later rounds and start at -1.
     */
    private static void shuffleLineup() {
        if (FifaMenu.gameMode == 2) {
            for (byte b = 0; b < 16; ++b) {
                FifaMenu.usedFlags[b] = -1;
            }
            for (byte b2 = 0; b2 < 16; ++b2) {
                do {
                    FifaMenu.lineup[b2] = (byte) ((AppMidlet.nextRandom() & 0x7F) % 16);
                } while (FifaMenu.usedFlags[FifaMenu.lineup[b2]] != -1);
                FifaMenu.usedFlags[FifaMenu.lineup[b2]] = 1;
            }
            for (byte b3 = 16; b3 < 32; ++b3) {
                FifaMenu.lineup[b3] = -1;
            }
            FifaMenu.round = 0;
        }
        copyLineup();
    }

    /**
     * Returns 1 when the final is won (round 4 and scores[0] > scores[1]), 0 while the selected
     * team is still in the current round's block, and -1 otherwise.
     */
    private static int validatePick() {
        int n = 0;
        if (FifaMenu.gameMode == 2 && FifaMenu.round == 4) {
            if ((scores[0] > scores[1] ? 1 : 2) == 1) {
                return 1;
            }
        } else {
            // Round blocks in lineup start at 0, 16, 24, 28 and 30 for rounds 0 to 4.
            for (int i = 0; i < FifaMenu.round; ++i) {
                n += 16 >> i;
            }
            final byte b = (byte) (16 >> FifaMenu.round);
            for (int i = 0; i < b; ++i) {
                if (FifaMenu.lineup[n + i] == FifaMenu.selectedTeam) {
                    return 0;
                }
            }
        }
        return -1;
    }

    /**
     * Copies the current round's teams into teamIds: round 2, for example, copies 4 teams from
     * offset 24.
     */
    private static void copyLineup() {
        if (FifaMenu.gameMode == 2) {
            byte b = 0;
            for (byte b2 = 0; b2 < FifaMenu.round; ++b2) {
                b += (byte) (16 >> b2);
            }
            for (byte b3 = (byte) (16 >> FifaMenu.round), b4 = 0; b4 < b3; ++b4) {
                FifaMenu.teamIds[b4] = FifaMenu.lineup[b + b4];
            }
        }
    }

    /**
     * Writes each pair's winner into the next round's block, then moves the round on. It ends the
     * tournament through pendingCommand 13 (won) or 14 (out).
     */
    private static int advanceRound() {
        int n = 0;
        if (FifaMenu.gameMode == 2) {
            for (int i = 0; i < FifaMenu.round + 1; ++i) {
                n += 16 >> i;
            }
            for (int n2 = 16 >> FifaMenu.round, j = 0; j < n2; j += 2) {
                final byte pickWinner = pickWinner(FifaMenu.teamIds[j], FifaMenu.teamIds[j + 1]);
                FifaMenu.lineup[n + (j >> 1)] = ((pickWinner != 0 && pickWinner != 1) ? FifaMenu.teamIds[j + 1] : FifaMenu.teamIds[j]);
            }
            ++FifaMenu.round;
            final int validatePick;
            if ((validatePick = validatePick()) == 1) {
                FifaMenu.round = 0;
                FifaMenu.pendingCommand = 13;
                FifaMenu.nextState = 0;
                return 1;
            }
            if (validatePick == -1) {
                FifaMenu.lastChoice = (byte) (FifaMenu.round - 1);
                FifaMenu.round = 0;
                FifaMenu.pendingCommand = 14;
                FifaMenu.nextState = 0;
                return 1;
            }
            copyLineup();
        }
        return 0;
    }

    private static byte pickWinner(final byte b, final byte b2) {
        byte b3 = -1;
        switch (FifaMenu.gameMode) {
            default: {
                break;
            }
            case 2: {
                if (b != FifaMenu.selectedTeam && b2 != FifaMenu.selectedTeam) {
                    b3 = (byte) ((simulateMatch(b, b2) == b) ? 1 : 2);
                    break;
                }
                // AppMidlet.scores holds the selected team's goals first, whichever slot it has.
                b3 = ((AppMidlet.scores[0] > AppMidlet.scores[1]) == (b == FifaMenu.selectedTeam)) ? (byte) 1 : (byte) 2;
                break;
            }
        }
        return b3;
    }

    private static int simulateMatch(final int n, final int n2) {
        final int[] array = new int[2];
        final int[][] array2 = new int[2][5];
        array[0] = 0;
        array[1] = 0;
        final int n3 = 24 + FifaMenu.teamData[19] * 0;
        final int n4 = n3 + n * 360 + 22;
        final int n5 = n3 + n2 * 360 + 22;
        for (int i = 0; i < 5; ++i) {
            array2[0][i] = FifaMenu.teamData[n4 + i];
            array2[1][i] = FifaMenu.teamData[n5 + i];
        }
        // Each side gets from 7 to 14 attacking steps.
        final int n6 = 7 + (AppMidlet.nextRandom() & 0x7);
        for (int j = 0; j < 2; ++j) {
            int k = j;
            int pos = 2;
            for (int q = 0; q < n6; ++q) {
                if (array2[k][pos] + (AppMidlet.nextRandom() >> 7 & 0x7) + 2 >= array2[k ^ 0x1][4 - pos] + (AppMidlet.nextRandom() & 0x7)) {
                    if (++pos == 5) {
                        // The goal is the attacking side's (k), whichever side kicked off (j).
                        if ((AppMidlet.nextRandom() >> 9 & 0xFF) > 64) {
                            ++array[k];
                            pos = 2;
                        } else {
                            pos = 1;
                        }
                        k ^= 0x1;
                    }
                } else {
                    k ^= 0x1;
                    if ((pos = 4 - pos) <= 0) {
                        pos = 1;
                    }
                }
            }
        }
        if (array[0] == array[1]) {
            if (array[0] + (AppMidlet.nextRandom() >> 7 & 0x7) > array[1] + (AppMidlet.nextRandom() & 0x7)) {
                ++array[0];
            } else {
                ++array[1];
            }
        }
        System.gc();
        // The side with more goals goes through (a draw was settled just above).
        if (array[0] > array[1]) {
            return n;
        }
        return n2;
    }

    private static void drawBracket(final Graphics graphics, int n, final int n2) {
        // Rows of the bracket move up 15 px for each subScroll step.
        final int top = 30 - FifaMenu.subScroll * 15;
        n += 10;
        int base = 0;
        int offsetY = 0;
        int offsetX = 0;
        for (int r = 0; r < 5; ++r) {
            // Vertical spacing doubles with each round: 30, 60, 120 and so on, so each box lines
            // up between the two boxes that feed it.
            final int spacing = 15 + ((1 << r + 1) - 1) * 15;
            final int count = 16 >> r;
            for (int i = 0; i < count; ++i) {
                final int y = top + offsetY + i * spacing;
                graphics.setColor(7371916);
                graphics.fillRoundRect(n + offsetX, y, 100, 15, 5, 5);
                if (FifaMenu.lineup[base + i] == FifaMenu.selectedTeam) {
                    graphics.setColor(9184276);
                    setState(1);
                } else {
                    graphics.setColor(6319228);
                    setState(2);
                }
                graphics.fillRoundRect(n + offsetX + 2, y + 2, 96, 11, 5, 5);
                if (FifaMenu.lineup[base + i] >= 0) {
                    final byte[] bytes = FifaMenu.teamNames[FifaMenu.lineup[base + i]].getBytes();
                    int length = 0;
                    while (bytes[length++] != 0 && length < 16 && length < bytes.length) {
                    }
                    drawText(graphics, bytes, 0, length, n + offsetX + 50, y + (7 - (fontHeights[0] >> 1)) - 2, 17);
                    graphics.setClip(0, 0, 128, 160);
                }
                if (r > 0) {
                    graphics.setColor(7371916);
                    graphics.fillRect(n + offsetX - 10 + 1, y + 7 - 1, 10, 3);
                    graphics.setColor(16777215);
                    graphics.fillRect(n + offsetX - 10, y + 7, 10, 1);
                }
                if ((i & 0x1) == 0x0 && r < 4) {
                    graphics.setColor(7371916);
                    graphics.fillRect(n + offsetX + 100 + 10 - 1, y + 7 - 1, 3, spacing + 1 + 2);
                    graphics.setColor(16777215);
                    graphics.fillRect(n + offsetX + 100 + 10, y + 7, 1, spacing + 1);
                }
                if (r < 4) {
                    graphics.setColor(7371916);
                    graphics.fillRect(n + offsetX + 100, y + 7 - 1, 10, 3);
                    graphics.setColor(16777215);
                    graphics.fillRect(n + offsetX + 100, y + 7, 10, 1);
                }
            }
            offsetY = ((1 << r + 1) - 1) * 15;
            offsetX += 120;
            base += 16 >> r;
            if (n + offsetX >= 128) {
                break;
            }
        }
        graphics.setClip(0, 0, 128, 160);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 14);
        for (int i = 0; i < 5; ++i) {
            drawRecordAt(graphics, getCellOffset(14, i), n + i * FifaMenu.scrollStep + 50, 0, 17);
        }
    }

    /** Records the pixel position of each column start (first character after a run of 'x'). */
    private static void parseColumns(final String s) {
        int n = 0;
        boolean b = false;
        for (int i = 0; i < s.length(); ++i) {
            if (s.charAt(i) != 'x') {
                if (!b) {
                    columnPositions[n++] = measureBytes(s.getBytes(), 0, i);
                    b = true;
                }
            } else {
                b = false;
            }
        }
    }

    /**
     * Reads the first record into the defaults. On any failure the current values stay, and fields
     * read before the failure remain set. Returns 1 when the store could be opened.
     */
    private static int loadSettings() {
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("FIFA2008IED", false);
            final byte[] array = new byte[1024];
            recordStore.getRecord(recordStore.enumerateRecords((RecordFilter) null, (RecordComparator) null, false).nextRecordId(), array, 0);
            FifaMenu.localeIndex = readBigEndianInt(array, 0);
            FifaMenu.soundOn = (array[4] & 0xFF);
            FifaMenu.skillLevel = (array[5] & 0xFF);
            FifaMenu.minScroll = ((FifaMenu.skillLevel == 0) ? 0 : ((FifaMenu.skillLevel == 1) ? 10 : 20));
            difficulty = (array[6] & 0xFF);
            FifaMenu.vibrationOn = (array[7] & 0xFF);
            FifaMenu.round = (byte) (array[8] & 0xFF);
            FifaMenu.flagByte = (byte) (array[9] & 0xFF);
            FifaMenu.savedKey = readBigEndianInt(array, 10);
            System.arraycopy(array, 14, FifaMenu.lineup, 0, 32);
            System.arraycopy(array, 46, FifaMenu.teamIds, 0, 16);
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
     * Layout: 0..3 locale, 4 sound, 5 skill, 6 difficulty, 7 vibration, 8 round, 9 flag byte,
     * 10..13 savedKey, 14..45 lineup, 46..61 teamIds and 62..77 order. The store is deleted first
     * so it holds a single record.
     */
    public static void saveSettings() {
        RecordStore openRecordStore = null;
        System.gc();
        final byte[] array = new byte[1024];
        try {
            RecordStore.deleteRecordStore("FIFA2008IED");
        } catch (Exception ex4) {
        }
        writeBigEndianInt(array, 0, localeIndex);
        array[4] = (byte) FifaMenu.soundOn;
        array[5] = (byte) FifaMenu.skillLevel;
        array[6] = (byte) difficulty;
        array[7] = (byte) FifaMenu.vibrationOn;
        array[8] = FifaMenu.round;
        array[9] = FifaMenu.flagByte;
        writeBigEndianInt(array, 10, savedKey);
        System.arraycopy(FifaMenu.lineup, 0, array, 14, 32);
        System.arraycopy(FifaMenu.teamIds, 0, array, 46, 16);
        System.arraycopy(FifaMenu.order, 0, array, 62, 16);
        try {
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
