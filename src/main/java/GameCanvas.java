import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, Constants
{
  public static boolean active;
  private static byte[] data;
  public static int keyState;
  private static Font font;
  private static boolean loadingActive;
  public static int loadStep;
  private static int splashStartTime;
  private static int splashIndex;
  private static int loadDelay;
  public static int nextScreen;
  public static int currentMode;
  private static Image[] splashImages;
  private static byte[] pmBytes;
  private static Image pitchImage;
  private static Image homePlayerImage;
  private static Image awayPlayerImage;
  private static byte[] kitColors;
  private static byte[] pbData;
  private static Image penaltiesImage;
  private static byte[] penaltiesData;
  private static Image tpImage;
  private static Image imageG;
  private static Image imageB;
  private static Image imageM;
  private static byte[] gbData;
  private static byte[] mbData;
  private static boolean matchPending;
  private static byte gameMode = 0;
  private static int[] teamValues;
  private static byte[] playerStates;
  private static int[] objectState;
  private static byte[][] horizontalGrid;
  private static byte[][] verticalGrid;
  private static byte[][] teamBuffers;
  private static int[][] teamPlayerValues;
  private static int[] playerOrder;
  private static byte[] directionBytes;
  private static int[] playerTargets;
  private static byte[] slotBytes;
  private static byte[] horizontalBorder;
  private static byte[] verticalBorder;
  private static byte[] columnFlags;
  private static int movedMask;
  private static int[][] teamArrays;
  private static int directionLock;
  private static int lockedDirection;
  public static int dashCooldown;
  public static int dashReady;
  private static boolean dashQueued;
  private static boolean dashActive;
  private static boolean dashUpdate;
  private static boolean isPaused;
  // Maps the low four key bits to one of the eight directions
  private static byte[] keyToDirection = {0, 5, 1, 0, 7, 6, 0, 0, 3, 4, 2, 0, 0, 0, 0, 0};
  public static byte[] teamColors;
  private static int[] sinTable;
  private static byte[] colorBuffer;

  private static void updateLoading(Graphics g) {
    drawLoading(g);
    loadDelay--;
    if (loadDelay < 0) {
      if (loadStep == 0) {
        Resources.start();
      }
      // Modes 3 and 6 load without the full set, keeping the match grids and penalty data. They
      // then go to screen 9 if a match is pending, else to screen 5.
      if (currentMode != 3 && currentMode != 6) {
        if (loadNext(true, loadStep)) {
          setScreen(nextScreen);
        }
      } else if (loadNext(false, loadStep)) {
        if (matchPending) {
          nextScreen = 9;
        } else {
          nextScreen = 5;
        }
        setScreen(nextScreen);
        return;
      }
    }
  }

  private static void updateUnloading(Graphics g) {
    drawLoading(g);
    loadDelay--;
    if (loadDelay < 0) {
      // Moving to screen 3 or 8 keeps the match arrays and penalty data. Any other screen frees
      // everything.
      releaseResources(nextScreen != 3 && nextScreen != 8);
      if (Resources.loadPart(loadStep)) {
        if (currentMode == 7) {
          Resources.reset();
        }
        System.gc();
        setScreen(nextScreen);
      }
    }
  }

  private static void drawSplash(Graphics g) {
    if (splashIndex == 2) {
      g.setGrayScale(0);
    } else {
      g.setGrayScale(255);
    }
    g.fillRect(0, 0, 128, 160);
    if (splashIndex == 1 && Resources.variant == 1) {
      // Anchor 20 is TOP|LEFT, 40 is BOTTOM|RIGHT, and 3 is HCENTER|VCENTER, on the 128x160
      // screen.
      g.drawImage(splashImages[splashIndex], 0, 0, 20);
      try {
        g.drawImage(Image.createImage("/logo3.png"), 128, 160, 40);
      } catch (Exception ignored) {}
    } else {
      g.drawImage(splashImages[splashIndex], 64, 80, 3);
    }
    // Both times are truncated to int. The difference stays correct across wraparound for gaps
    // under about 24 days.
    int elapsed = (int) System.currentTimeMillis() - splashStartTime;
    int unused = 0;
    if (elapsed > 2000) {
      splashStartTime = (int) System.currentTimeMillis();
      splashIndex++;
      if (splashIndex == 3) {
        for (int i = 0; i < 3; i++) {
          splashImages[i] = null;
        }
        splashImages = null;
        System.gc();
        // Blocks until Resources finishes the step before screen 2 is shown.
        while (!Resources.loadPart(loadStep)) {}
        setScreen(2);
      }
    }
  }

  // Loads one step of the resources; returns true once every step is done
  private static boolean loadNext(boolean full, int step) {
    try {
      switch (step) {
      case 0:
        System.gc();
        pitchImage = Image.createImage("/pch");
        break;
      case 1:
        {
          System.gc();
          System.gc();
          System.gc();
          int homeKit = 1;
          int awayKit = 7;
          teamColors = loadResource("/tcol.bin", 325);
          // Pick kits whose colours differ from each other
          if (teamColors[kitColors[1] + 260] == teamColors[kitColors[7] + 260]) {
            awayKit = 5;
          }
          if (teamColors[kitColors[1] + 260] == teamColors[kitColors[awayKit] + 260]) {
            awayKit = 5;
          }
          if (teamColors[kitColors[1] + 260] == teamColors[kitColors[awayKit] + 260]) {
            homeKit = 3;
          }
          System.gc();
          byte[] playerBytes;
          // Each kit uses the colour pair at kitColors[kit - 1] and kitColors[kit]. Both teams are
          // tinted from the same /p bytes.
          homePlayerImage = createTeamImage(playerBytes = loadResource("/p", 2702), 2702, kitColors[homeKit - 1], kitColors[homeKit]);
          awayPlayerImage = createTeamImage(playerBytes, 2702, kitColors[awayKit - 1], kitColors[awayKit]);
          // teamColors is dropped once both team images exist, so the table is only held during
          // this step.
          Object released = null;
          teamColors = null;
          System.gc();
          break;
        }
      case 2:
        pbData = loadResource("/pb", 240);
        break;
      case 3:
        pmBytes = loadResource("/pm", 5184);
        drawMapToImage(pitchImage, pmBytes, 144, 36);
        gbData = loadResource("/gb", 16);
        imageG = Image.createImage("/g");
        imageM = Image.createImage("/m");
        imageB = Image.createImage("/b");
        prepareImages();
        colorBuffer = new byte[520];
        break;
      case 4:
        mbData = loadResource("/mb", 72);
        playerStates = loadResource("/pstate.bin", 200);
        break;
      case 5:
        {
          byte[] abBytes;
          // Bytes 24..31 of /ab go after the eight 64-byte palettes built below, filling 520 = 8 *
          // 64 + 8 bytes. This step needs the colorBuffer allocated in step 3.
          System.arraycopy(abBytes = loadResource("/ab", 32), 24, colorBuffer, 512, 8);
          int index = 0;
          int offset = 0;
          while (index < 16) {
            buildPalette(abBytes, abBytes[index], offset, abBytes[index + 1]);
            index += 2;
            offset += 64;
          }
          System.gc();
          // Only the first 44 of the 51 flags start at -1; the last 7 stay 0.
          columnFlags = new byte[51];
          for (int i = 0; i < 44; i++) {
            columnFlags[i] = -1;
          }
          break;
        }
      case 6:
        if (full) {
          penaltiesImage = Image.createImage("/penalties.png");
          penaltiesData = loadResource("/penalties.bin", 24);
        }
        if (full) {
          horizontalGrid = new byte[24][44];
          verticalGrid = new byte[32][44];
          teamBuffers = new byte[2][384];
          teamPlayerValues = new int[2][11];
          objectState = new int[19];
          horizontalBorder = new byte[24];
          verticalBorder = new byte[32];
          teamValues = new int[2];
          teamArrays = new int[2][];
          playerOrder = new int[11];
          directionBytes = new byte[8];
          playerTargets = new int[11];
          slotBytes = new byte[32];
        }
        // Without full the border arrays are not allocated here. They must still exist from an
        // earlier full load, which releaseResources(false) keeps.
        for (int i = 0; i < 24; i++) {
          if (i < 2) {
            // Only the two entries at each end are set. verticalBorder below does the same with
            // four at each end.
            horizontalBorder[i] = -32;
          } else if (i > 21) {
            horizontalBorder[i] = 14;
          } else {
            horizontalBorder[i] = 0;
          }
        }
        for (int i = 0; i < 32; i++) {
          if (i < 4) {
            verticalBorder[i] = 56;
          } else if (i > 27) {
            verticalBorder[i] = -125;
          } else {
            verticalBorder[i] = 0;
          }
        }
        break;
      case 7:
        {
          // Dash and pause state are reset on every load, including partial loads.
          dashCooldown = 5;
          dashActive = false;
          dashUpdate = false;
          dashQueued = false;
          dashReady = 5;
          isPaused = false;
          Resources.fontData = null;
          System.gc();
          Resources.fontData = loadResource("/font.bin", 670);
          byte[] charPerWidth = loadResource("/fontpal.bin", 92);
          byte[] buffer = loadResource("/font.png", 601);
          Resources.imgFont[0] = null;
          Resources.imgFont[1] = null;
          Resources.imgFont[2] = null;
          Resources.imgFont[0] = createTintedImage(buffer, charPerWidth, 601, 2);
          Resources.selectFont(0);
          break;
        }
      case 8:
        gameMode = 0;
        tpImage = Image.createImage("/tp");
        // Only this last step returns true. It resets loadStep to 0 so the next load starts over.
        loadingActive = false;
        loadStep = 0;
        return true;
      default:
        break;
      }
    } catch (Exception ignored) {
      return false;
    }
    System.gc();
    loadStep++;
    return false;
  }

  public static void releaseResources(boolean full) {
    clearCaches();
    pitchImage = null;
    pmBytes = null;
    homePlayerImage = null;
    awayPlayerImage = null;
    pbData = null;
    gbData = null;
    imageG = null;
    imageM = null;
    imageB = null;
    tpImage = null;
    mbData = null;
    playerStates = null;
    sinTable = null;
    colorBuffer = null;
    columnFlags = null;
    gameMode = 0;
    if (full) {
      penaltiesImage = null;
      penaltiesData = null;
      horizontalGrid = (byte[][]) null;
      verticalGrid = (byte[][]) null;
      teamBuffers = (byte[][]) null;
      teamPlayerValues = (int[][]) null;
      objectState = null;
      verticalBorder = null;
      horizontalBorder = null;
      teamValues = null;
      if (teamArrays != null) {
        int[][] arrays = teamArrays;
        teamArrays[1] = null;
        arrays[0] = null;
      }
      teamArrays = (int[][]) null;
      playerOrder = null;
      directionBytes = null;
      playerTargets = null;
      slotBytes = null;
    }
    System.gc();
  }

  private static void handleDirection(int[] player, boolean setMotion) {
    if ((keyState & 0xf) != 0) {
      // While the lock is set, holding the same key does nothing, so a held key turns only one
      // step per lock.
      if (directionLock > 0 && lockedDirection == (keyState & 0xf)) {
        return;
      }
      int direction = keyToDirection[keyState & 0xf];
      // player[25] holds direction << 2 (written below as angle >> 3), so shifting back gives
      // 0..7. For example, direction 3 gives angle 96 and player[25] 12.
      int current = player[25] >> 2;
      if ((movedMask & player[7]) != 0) {
        int diff = direction - current;
        // Raw differences of -6 or +6 across the 7/0 wrap are rewritten as a quarter turn of +2 or
        // -2.
        if (direction == 1 && current == 7) {
          diff = 2;
        }
        if (direction == 7 && current == 1) {
          diff = -2;
        }
        if (direction == 0 && current == 6) {
          diff = 2;
        }
        if (direction == 6 && current == 0) {
          diff = -2;
        }
        int absDiff = diff;
        if (diff < 0) {
          absDiff = -absDiff;
        }
        // A quarter turn is taken one step at a time and the key is held off briefly
        if (absDiff == 2) {
          int turned;
          if (diff > 0) {
            turned = current + 1;
          } else {
            turned = current - 1;
          }
          // The & 7 wraps the step, so 7 + 1 becomes 0 and 0 - 1 becomes 7.
          direction = turned & 7;
          directionLock = 3;
          lockedDirection = keyState & 0xf;
        }
      }
      player[6] = 10000;
      if ((movedMask & player[7]) == 0 || direction != current) {
        player[17] = 6;
        movedMask |= player[7];
        int angle = direction << 5;
        player[25] = angle >> 3;
        // Offset of 64 in the sine table gives the cosine
        player[3] = sinTable[angle] * (player[34] & 0xff) >> 7;
        // (angle + 64) & 0xff wraps into the 256-entry table, so angle 224 reads entry 32.
        player[4] = sinTable[angle + 64 & 0xff] * (player[34] & 0xff) >> 7;
        if (setMotion) {
          int factor;
          if ((movedMask & player[7]) == 0) {
            factor = 2;
          } else {
            factor = 3;
          }
          objectState[17] = sinTable[angle] * factor;
          objectState[18] = sinTable[angle + 64 & 0xff] * factor;
        }
      }
    }
  }
}
