import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class AppMidlet extends Canvas implements Runnable, AudioResources {

	public static   MIDlet  midlet;       // Main application instance.
	public static   boolean running;      // True once the canvas is ready to paint.
	private static  Thread  gameThread;   // The main game loop thread.

	private static String[] keyNames = GameResources.keyNames;
	private static String[] labelNames = AudioResources.labels;

	private static int[] animationFrames = {
	0, 1, 2, 1
	};

	// Maps the low byte of a key code to input bits.
	private static byte[] keyCodeMap;

	// Input bits collected since the last frame.
	public static   int     keyState;

	private static Font     font;

	public static   GameMenu engine;

	private static   boolean actionPending;

	public static boolean running2 = false; // Set to request the pause screen.
	public static int   loadStep;
	private static int  frameTimer;
	private static int  gameState2;
	private static int  delayFrames;

	public static   int     gameState;
	public static   int     nextScreen;
	public static   int     currentScreen;

	private static int  counterP;
	private static int counterQ;

	public static byte[] scores;

	private static Image[] logoImages;

	private static int  counterR;

	private static byte[] pmBytes;
	private static Image  backgroundImage;
	private static Image  leftCarImage;
	private static Image  pieceImage2;

	private static byte[] byteBufferG;
	private static byte[] byteBufferH;

	private static Image digitImage;
	private static byte[] bgData;

	// Low-memory device: the smaller scroll buffer is used.
	private static boolean  letterboxed;

	// Height of the off-screen scroll buffer (136 or 168).
	private static int bufferHeight;

	// Visible map height used when clamping the view (128 or 160).
	private static int scrollHeightLimit;

	private static Image finishFlagImage;
	private static Image frameImage;
	private static Image bImage;
	private static Image iconSheet;

	private static byte[]   byteBufferJ;
	private static byte[] byteBufferK;

	private static int roundIndex;

	public static   int gameMode;

	private static boolean modeFlag;

	private static int      lastIndex = -1;
	private static int     frameStartTime;
	private static int     prevFrameTime;
	private static int     frameDelta;
	private static byte     flagByte = 0; // Skips the frame-time check on the first game frame.
	private static int[]    colorTemp;    // Scratch x/y position used by updateSpriteGroup.
	private static byte[] actionTable;
	private static byte[] attackTable = { 30, 0, 5, 30, 2, 4, 31, 1, 4, 31, 3, 5 };

	private static int[]    paletteTable = GameResources.paletteTable;

	private static short[] markerCoords = { 213, 197, 212, 195, 867, 27, 867, 26 };

	private static boolean flagI;

	private static int cameraPanX;

	private static int      bonusLevel;
	private static int[] defaultSizes = { 10, 10 };

	private static byte[]   byteBufferN = new byte[10];

	private static byte flagB;

	private static int[]  playerState;
	private static int  animPhase;
	private static int  playerIndex;
	public static int[][] carMeta;
	public static int[][][] carFrames;
	private static byte[][] frameTablesA;
	private static byte[][] frameTablesB;
	private static byte[][] frameTablesC;
	private static int[][] intGrid;
	private static int[] slotValues;
	private static byte[] slotFlags;
	private static int[] rowValues;
	private static byte[] rowFlags;
	private static byte[] colFlags;
	private static byte[] stepFlags;
	private static byte[] markFlags;
	public static byte[] digitBuffer;
	private static int stepCount;
	private static int tickCount;
	private static int phaseIndex;
	private static int cursorIndex;
	private static int spanValue;
	private static int strideValue;
	private static int depthValue;
	private static int levelValue;
	private static int totalCount;
	private static int limitValue;
	private static int offsetValue;
	private static int markerIndex;
	private static int amountValue;
	private static int rangeValue;
	private static int stageIndex;
	private static int slotIndex;
	private static int turnCount;
	private static int[][] valueGrid;
	private static int waitTicks;
	private static int holdTicks;
	private static int moveTicks;
	private static int restTicks;
	private static int lagTicks;

	private static int      cooldown2;
	private static int     counterAa;
	private static int     controlledPlayer;
	private static int      counterAc;
	private static int      counterAd;
	private static int      counterAe;
	private static boolean  animating;
	private static boolean  canDash;
	private static boolean  canBoost;
	private static int     counterAf;
	private static byte[] hitTable = { 50, 50, 30, 10, 10, 10, 30, 50 };
	private static long randomState = -739132197L;
	private static int     counterAg;
	private static int     counterAh;
	private static int     counterAi;
	private static int     counterAj;
	private static int     bonusValue;
	private static int     pauseOffset;
	public static int     tickLength;
	private static int     choice;
	private static int     sideSwap;
	private static int     counterAo;
	private static int      activeSide;
	public static   boolean     needsReset;
	public static   boolean     controlsEnabled;
	public static   int     dashEnergyA;
	public static   int      altPhaseTimer;
	private static boolean    dashingA;
	private static boolean  fadeOn;
	private static boolean  dashingB;
	private static boolean  flagP;
	private static boolean  attackLocked;
	private static int      counterAq;
	private static int      counterAr;
	private static int     counterAs;
	private static byte      aimCounter;
	private static boolean  flagR;
	public static boolean exitRequested;

	private static byte[] dirTable = {
	0, 5, 1, 0,
	7, 6, 0, 0,
	3, 4, 2, 0,
	0, 0, 0, 0
	};

	public static byte[] paletteData;

	// Frames left before a pause is requested after a long frame stall.
	public int pauseFrames = 0;


	// ===================================================================
	// Scrolling tile-map renderer
	// ===================================================================

	// Tile numbers of the map, row by row.
	private static byte[] tileRowData;
	private static Image  tileImage;
	private static Image  tileBuffer;
	private static Graphics bufferGraphics;
	private static int tileWidthCells;
	private static int tileHeightCells;
	private static int lastTileX; // Last drawn view position, used to detect movement.
	private static int lastTileY;


	// ===================================================================
	// Lookup tables
	// ===================================================================

	// 16.16 fixed-point sine table, one full turn in 256 steps.
	private static int[]    sinTable;

	// Arctangent lookup table, indexed by octant bits and slope.
	private static byte[] angleTable;

	// X coordinate computed by lineIntersect.
	public static   int  intersectX;

	private static int counterAx;
	private static int      counterAy;

	private static int[]    bestDistances = { 1, 1 };
	private static int[] bestIndexes = { 1, 1 };

	public static int layoutOffset = 0;

	public static byte[] dataBytes;

	public AppMidlet( MIDlet aMidlet ) {
		setFullScreenMode(true);
		midlet = aMidlet;
		loadStep = 0;
		font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
		font.getHeight();
		keyCodeMap = new byte[256];
		scores = new byte[2];
		byteBufferG = new byte[ 8 ];

		// Loads sound assets.
		new SoundManager(midlet);
		SoundManager.loadSounds(keyNames,3,labelNames,1);

		// Devices with little heap use the smaller scroll buffer.
		if( Runtime.getRuntime().totalMemory() < 212040 ) {
			letterboxed = true;
		} else {
			letterboxed = false;
		}

		engine = new GameMenu();

		for( int i = 0; i < 256; i++ ) {
			keyCodeMap[i] = 0;
		}

		// Numeric keypad.
		keyCodeMap['2'] = 4;
		keyCodeMap['8'] = 8;
		keyCodeMap['4'] = 1;
		keyCodeMap['6'] = 2;
		keyCodeMap['5'] = 16;
		keyCodeMap['#'] = 16;
		keyCodeMap['*'] = 32;
		// Diagonal keys combine two keypad bits: '1' = 5 = the bits of '4' and '2'.
		keyCodeMap['1'] = 5;
		keyCodeMap['3'] = 6;
		keyCodeMap['7'] = 9;
		keyCodeMap['9'] = 10;

		// Low byte of the negative navigation and soft-key codes.
		keyCodeMap[253] = 1;
		keyCodeMap[252] = 2;
		keyCodeMap[255] = 4;
		keyCodeMap[254] = 8;
		keyCodeMap[251] = 16;
		// Bit 64 is the one paint checks to request the pause screen.
		keyCodeMap[250] = 64;
		keyCodeMap[249] = 32;

		try {
			logoImages = new Image[3];
			// The first logo that fails to load stops the loop and leaves the later entries null.
			for( int i = 0; i < logoImages.length; i++ ) {
				logoImages[i] = Image.createImage( "/logo" + i + ".png" );
			}
		} catch( Exception e ) {
			// ignore — logos are non-critical.
		}

		flagI = false;

		carMeta = new int[ 3 ][31];
		carFrames = new int[ 2 ][11][37];

		loadForms();

		digitBuffer = new byte[30];

		System.gc();

		animPhase = 0;

		// Advance the random generator by a time-dependent amount.
		for( int i = ( int )( System.currentTimeMillis() & 0xFF ); i > 0; i-- ) {
			// Between 0 and 255 extra steps, taken from the clock's low byte.
			nextRandom();
		}

		setState( 0 );

		// paint draws nothing until this is set, so it comes after every table is built.
		AppMidlet.running = true;

		exitRequested = false;
	}

	public final synchronized void startThread() {
		if( gameThread == null ) {
			gameThread = new Thread( this );
			gameThread.start();
		}
	}

	private static synchronized void stopThread() {
		// Clear the reference so the loop exits.
		gameThread = null;
	}

	@Override
	public final void hideNotify() {
		running2 = true;
	}

	@Override
	public final void showNotify() {

		startThread();

		// Drop keys pressed while hidden.
		keyState = 0;

		running2 = true;

		// Move the time reference so no time appears to have passed while hidden.
		if( gameState == 5 ) {
			pauseOffset = (int) System.currentTimeMillis() - (bonusValue * tickLength);
		}

		if( engine != null ) {
			GameMenu.drawMode = 5;
		}
	}

	public final void run() {
		while( gameThread != null ) {
			long lastTime = System.currentTimeMillis();
			// The pause screen is only entered from states 5 and 9.
			if( gameState == 5 || gameState == 9 ) {
				if (running2) {
					// Switch to the pause screen.
					running2 = false;
					nextScreen = 3;
					currentScreen = 5;
					setState( 1 );
				}
			}
			repaint();
			serviceRepaints();
			try {
				// Aim for 100 ms per frame.
				Thread.sleep(100-(System.currentTimeMillis()-lastTime));
				Thread.yield();
			} catch( Exception e ) {
			}

			if( gameState == 10 ) {
				// Clearing gameThread ends this loop after the current pass.
				stopThread();
				GameMenu.saveSettings();
				midlet.notifyDestroyed();
			}
		}
	}

	public final void paint( Graphics gc ) {
		if( running ) {
			switch( gameState ) {
				case 0: {
					drawSplash( gc );
					break;
				}
				case 1: {
					drawAndAdvance(gc);
					break;
				}
				case 2:
				case 3:
				case 6: {
					GameMenu.tick(gc, keyState);
					// Cleared after the menu reads it so one press counts once.
					keyState = 0;
					break;
				}
				case 4: {
					// Setting both here makes the first state-5/9 frame measure from the last
					// loading frame.
					frameStartTime = prevFrameTime = (int) System.currentTimeMillis();
					drawStep( gc );
					break;
				}
				case 5:
				case 9: {

					frameStartTime = (int) System.currentTimeMillis();
					frameDelta = frameStartTime - prevFrameTime;
					prevFrameTime = frameStartTime;

					// A frame that took longer than 2.5 s requests a pause shortly after.
					if(flagByte > 0) {
						if (frameDelta > 2500) {
							if (!running2) {
								// pauseFrames is decremented at the end of this same call, so
								// running2 is set on the next paint and one more frame is drawn
								// first.
								pauseFrames = 2;
								exitRequested = true;
							}
						}
					} else
						flagByte++;

					if( backgroundImage == null ) {
						break;
					}

					// Bit 0x40 comes from key low byte 250. While it is set, update and drawing
					// are skipped for the frame.
					if((keyState & 0x40) != 0) {
						running2 = true;
					} else {
						update();
						drawTrack( gc );
					}

					break;
				}
				default:
					break;
			}
		}
		if( pauseFrames > 0 ) {
			pauseFrames--;
			if( pauseFrames == 0 )
			 {
				running2 = true;
			}
		}
	}

	/*
	 * Reads up to size bytes of a resource; returns null if it cannot be read.
	 */
	public static byte[] loadResource( String name, int size ) {
		byte[] data;
		try {
			// A missing resource gives a null stream; the read then throws and the method returns
			// null.
			InputStream in = midlet.getClass().getResourceAsStream( name );
			data = new byte[size];
			int remaining = size;
			int offset = 0;
			int read;
			// Stops early at end of stream. A shorter resource still returns a size-byte array
			// with a zero tail.
			while( remaining > 0 && ( ( read = in.read( data, offset, remaining ) ) >= 0 ) ) {
				offset += read;
				remaining -= read;
			}
			in.close();
		} catch( Exception e ) {
			data = null;
		}
		return data;
	}

	// -----------------------------------------------------------------------
	// Scroll buffer initialization
	// -----------------------------------------------------------------------

	/**
	 * Prepares the scroll renderer for a tile map of the given size in tiles
	 * and creates the off-screen buffer (136×136 on low-memory devices,
	 * 136×168 otherwise).
	 */
	private static void initScrollBuffer(
			Image anImage,
			byte[] anArray,
			int aWidth, int aHeight ){
		tileImage = anImage;
		tileRowData = anArray;
		tileWidthCells = aWidth;
		tileHeightCells = aHeight;
		// MAX_VALUE makes the next drawScrolledMap rebuild the whole buffer. This method must run
		// before drawScrolledMap, which draws through bufferGraphics.
		lastTileX = Integer.MAX_VALUE;
		lastTileY = Integer.MAX_VALUE;

		if( letterboxed ) {
			bufferHeight = 136;
			scrollHeightLimit = 128;
		} else {
			bufferHeight = 168;
			scrollHeightLimit = 160;
		}
		// 136 pixels is 17 tiles, one more than the 128-pixel view, so a partly scrolled column
		// fits. The height is likewise one tile more than scrollHeightLimit.
		tileBuffer = Image.createImage( 136, bufferHeight );
		bufferGraphics = tileBuffer.getGraphics();
	}

	private static void clearScrollBuffer() {
		tileImage = null;
		tileRowData = null;
		bufferGraphics = null;
		tileBuffer = null;
	}

	/**
	 * Draws the tile map into {@code gc} with world position {@code (x, y)}
	 * at the top-left corner.
	 * <p>
	 * Tiles are kept in a wrapping off-screen buffer. When the view moved by
	 * at most one tile only the newly exposed column and row are redrawn,
	 * otherwise the whole buffer is rebuilt.
	 */
	private static void drawScrolledMap(
			int x, int y,
			Graphics gc ) {
		// Keep the view inside the map.
		if( x >= ( tileWidthCells << 3 ) - 128 ) {
			// The largest x is the map width minus the 128-pixel view minus one. A 40-tile map
			// (320 px) stops at x = 191, so reading 16 columns past the left tile stays inside the
			// row.
			x = ( tileWidthCells << 3 ) - 128 - 1;
		}
		if( x < 0 ) {
			x = 0;
		}
		if( y >= ( tileHeightCells << 3 ) - scrollHeightLimit ) {
			// Same rule vertically, using the visible height for this device.
			y = ( tileHeightCells << 3 ) - scrollHeightLimit - 1;
		}
		if( y < 0 ) {
			y = 0;
		}

		int bx = x;
		int by = y;
		Graphics g = bufferGraphics;
		// Map pixel (x, y) lives at buffer position (x mod 136, y mod bufferHeight); (dx, dy) is
		// where the view's top-left corner sits in the buffer.
		int dx = bx % 136;
		int dy = by % bufferHeight;
		// A jump of more than 8 pixels on either axis rebuilds the whole buffer. lastTileX starts
		// at Integer.MAX_VALUE, so the first call after initScrollBuffer always rebuilds.
		int dw = bx - lastTileX;
		int dh = by - lastTileY;
		if( dw < 0 ) {
			dw = -dw;
		}
		if( dh < 0 ) {
			dh = -dh;
		}
		int pixelsx = dx >> 3 << 3;
		int pixelsy = dy & ~7;
		// A move of at most 8 pixels per axis exposes at most one new tile column and one new row.
		final int CLIP_W = 8;
		final int CLIP_H = 8;
		// A tile's image sits in the sheet at column (tile / 16), row (tile % 16), 8 pixels each.
		if( dw <= CLIP_W && dh <= CLIP_H ) {

			// The view moved into a new tile column: draw that column.
			if( bx >> 3 != lastTileX >> 3 ) {
				int colX = dx >> 3 << 3;
				int colY = dy & ~7;
				int tileMapBase = ( by >> 3 ) * tileWidthCells + ( bx >> 3 );
				if( bx > lastTileX ) {
					// Moving right: new column is at the right edge.
					colX += 128;
					if( colX >= 136 ) {
						colX -= 136;
					}
					// The right edge column is 16 tiles (128 px) past the left tile; it fills the
					// buffer's 17th column.
					tileMapBase += 16;
				}
				// Starts one row above because the loop advances ty before reading.
				int ty = tileMapBase - tileWidthCells;
				// One tile per buffer row, 17 or 21 of them, with colY wrapping at the buffer
				// bottom.
				for( int i = bufferHeight >> 3; i > 0; i-- ) {
					// Example: tile 37 gives 296, and 296 >> 7 << 3 = 16, 296 & 0x7F = 40. The
					// sheet is shifted by (16, 40), so the 8×8 clip shows sheet column 2, row 5.
					// Tile bytes run 0..255, which is 16 columns by 16 rows.
					int tile = ( tileRowData[( ty += tileWidthCells )] & 0xFF ) << 3;
					g.setClip( colX, colY, CLIP_W, CLIP_H );
					g.drawImage( tileImage,
							colX - ( tile >> 7 << 3 ),
							colY - ( tile & 0x7F ),
							Graphics.TOP | Graphics.LEFT );
					colY += CLIP_H;
					if( colY >= bufferHeight ) {
						colY = 0;
					}
				}
			}

			// The view moved into a new tile row: draw that row.
			if( by >> 3 != lastTileY >> 3 ) {
				int rowX = dx >> 3 << 3;
				int rowY = dy & ~7;
				int tileMapBase = ( by >> 3 ) * tileWidthCells + ( bx >> 3 );
				if( by > lastTileY ) {
					// Moving down: new row is at the bottom edge.
					rowY += scrollHeightLimit;
					if( rowY >= bufferHeight ) {
						rowY -= bufferHeight;
					}
					// The bottom row is scrollHeightLimit / 8 rows (16 or 20) below the top one.
					tileMapBase += ( scrollHeightLimit >> 3 ) * tileWidthCells;
				}
				// Starts one tile early because the loop pre-increments.
				tileMapBase--;
				// 17 tiles cover the 128-pixel view plus the partly shown tile.
				for( int tx = 17; tx > 0; tx-- ) {
					int tile = ( tileRowData[++tileMapBase] & 0xFF ) << 3;
					g.setClip( rowX, rowY, CLIP_W, CLIP_H );
					g.drawImage( tileImage,
							rowX - ( tile >> 7 << 3 ),
							rowY - ( tile & 0x7F ),
							Graphics.TOP | Graphics.LEFT );
					rowX += CLIP_W;
					if( rowX >= 136 ) {
						rowX = 0;
					}
				}
			}
		} else {
			// Rebuild the whole buffer.
			for( int col = 0; col < 17; col++ ) {
				int ty = ( by >> 3 ) * tileWidthCells + ( bx >> 3 ) + col - tileWidthCells;
				// Each column makes a full cycle of bufferHeight, so pixelsy ends where it
				// started, ready for the next column.
				for( int i = bufferHeight >> 3; i > 0; i-- ) {
					int tile = ( tileRowData[( ty += tileWidthCells )] & 0xFF ) << 3;
					g.setClip(pixelsx, pixelsy, CLIP_W, CLIP_H);
					g.drawImage( tileImage,
							pixelsx - ( tile >> 7 << 3 ),
							pixelsy - ( tile & 0x7F ),
							Graphics.TOP | Graphics.LEFT );
					pixelsy += CLIP_H;
					if( pixelsy >= bufferHeight ) {
						pixelsy = 0;
					}
				}
				pixelsx += CLIP_W;
				if( pixelsx >= 136 ) {
					pixelsx = 0;
				}
			}
		}
		// Copy the wrapping buffer to the screen in four pieces.
		gc.drawImage(tileBuffer, -dx,  -dy,  Graphics.TOP | Graphics.LEFT);
		// The visible area can straddle the buffer's wrap edges, so the buffer is drawn at four
		// offsets. Example with dx = 100: buffer x 100..135 lands on screen x 0..35, and the copy
		// at 36 supplies buffer x 0..91 for screen x 36..127.
		gc.drawImage(tileBuffer, -dx + 136,  -dy,   Graphics.TOP | Graphics.LEFT);
		gc.drawImage(tileBuffer, -dx,  -dy + bufferHeight,  Graphics.TOP | Graphics.LEFT);
		gc.drawImage(tileBuffer, -dx + 136,  -dy + bufferHeight,  Graphics.TOP | Graphics.LEFT);

		lastTileX = bx;
		lastTileY = by;
	}

	// -----------------------------------------------------------------------
	// Math & geometric helpers
	// -----------------------------------------------------------------------

	/**
	 * Generate a pseudo-random integer (Linear Congruential Generator).
	 * Formula: {@code state = state*1103515245 + 12345}, shifted right 16.
	 */
	public static int nextRandom() {
		// The state is a full long that is never masked. The result is bits 16..47, so it can be
		// negative.
		randomState = 1103515245L * randomState + 12345L;
		return ( int )( randomState >> 16 );
	}

	/**
	 * Looks up the angle of the vector {@code (dx, dy)} in the angle table.
	 * The signs and the larger axis select an octant; the slope selects the entry.
	 */
	private static int approximateAngle( int dx, int dy ) {
		int octant = 0;
		if( dx < 0 ) {
			// Bits 256 (x negative), 128 (y negative) and 64 (|y| < |x|, axes swapped) pick one of
			// eight 64-entry blocks.
			octant = 256;
			dx = -dx;
		}
		if( dy < 0 ) {
			octant |= 128;
			dy = -dy;
		}
		int bText;
		if( dx == dy ) {
			// Exact diagonal.
			bText = angleTable[512 + ( octant >> 6 )] & 0xFF;
		} else {
			if( dy < dx ) {
				octant |= 64;
				int tmp = dx;
				dx = dy;
				dy = tmp;
			}
			if( dy == 0 ) {
				bText = angleTable[octant] & 0xFF;
			} else {
				// After the swap dx < dy, so the slope index is 0..63. Example: dx = 3, dy = 12
				// gives 16.
				bText = angleTable[( dx << 6 ) / dy + octant] & 0xFF;
			}
		}
		return bText;
	}

	/**
	 * Integer square root via Newton's method.
	 * x_{n+1} = (x_n + value/x_n) >> 1.  Returns 1 for value <= 0.
	 */
	private static int integerSqrt( int value ) {
		if( value <= 0 ) {
			return 1;
		}
		int prevX = value;
		while( true ) {
			// Starts at value and stops once the estimate stops decreasing, which gives the floor
			// root. Example: 10 → 5 → 3 → 3, returning 3.
			int newX = ( prevX + value / prevX ) >> 1;
			if( newX >= prevX || newX <= 0 ) {
				return newX;
			}
			prevX = newX;
		}
	}

	/*
	 Fills 64 entries of angleTable from offset octantV: starting at octantY,
	 the value grows by octantYX for every set bit of the bitmap read from byte 16 on.
	 */
	private static void expandBitmap(
			byte[] bitmap,
			int octantY,
			int octantV,
			int octantYX ) {
		int idex = octantY;
		// Bits are read from bitmap[16] on, highest bit first; 64 bits use bytes 16..23.
		int polYX = 64 / 4;
		int hexYX = 0;
		int exponentYX = 8 - 1;
		for( int i = 64; i > 0; i-- ) {
			// Each entry is written before the step, so entry 0 is always octantY.
			angleTable[octantV + hexYX] = ( byte )idex;
			if( ( bitmap[polYX] & ( 1 << exponentYX ) ) != 0 ) {
				idex += octantYX;
			}
			if( --exponentYX < 0 ) {
				exponentYX = 8 - 1;
				polYX++;
			}
			hexYX++;
		}
	}

	/**
	 * Load the 16.16 fixed-point sine table (256 values, one full turn).
	 * <p>
	 * The first quarter is read from <code>/sin.bin</code> and mirrored for
	 * the second; the second half is the first half negated.
	 */
	private static void loadSinTable() {
		sinTable = new int[256];
		int v = 0;
		// 128 bytes hold 64 little-endian 16-bit values, for entries 0..63.
		byte[] buf = loadResource( "/sin.bin", 128 );
		final int shift = 2;
		for( int sign = 0; sign < 2; sign++ ) {
			int delta = shift;
			int lvl = 0;
			int offset = 0;
			while( lvl < 128 ) {
				int pot;
				// Entry 64 is 1.0 (65536). After it the offset walks back, so entry 64 + j copies
				// entry 64 − j: entry 65 equals entry 63, and entry 127 equals entry 1.
				if( lvl != 64 ) {
					pot = ( buf[( offset + 0 )] & 0xFF ) | ( buf[( offset + 1 )] & 0xFF ) << 8;
				} else {
					// Peak value; read the quarter backwards from here.
					pot = 1 << 16;
					delta = -delta;
				}
				if( sign == 1 ) {
					// The second pass repeats the first half negated: entry 128 + k = −entry k.
					pot = -pot;
				}
				sinTable[v++] = pot;
				lvl++;
				offset += delta;
			}
		}
		System.gc();
	}

	/**
	 * Intersects the line through (x0,y0)-(x1,y1) with the line through
	 * (x2,y2)-(x3,y3) and stores the x coordinate of the crossing in
	 * {@link #intersectX}.
	 *
	 * @return {@code false} if the lines are parallel.
	 */
	private static boolean lineIntersect(
			int x0, int y0, int x1, int y1,
			int x2, int y2, int x3, int y3 ) {
		int top = ( x3 - x2 ) * ( y0 - y2 ) - ( y3 - y2 ) * ( x0 - x2 );
		int bot = ( y3 - y2 ) * ( x1 - x0 ) - ( x3 - x2 ) * ( y1 - y0 );
		if( bot == 0 ) {
			return false;
		}
		// top / bot is the fraction along (x0,y0)-(x1,y1) in 8.8 fixed point. Example:
		// (0,0)-(10,10) against (0,10)-(10,0) gives top = −100 and bot = −200. The fraction is 128
		// (0.5), so intersectX = 5.
		intersectX = x0 + ( ( ( top << 8 ) / bot * ( x1 - x0 ) ) >> 8 );
		return true;
	}

	/**
	 * Sets up a team record and resets its 11 units.
	 *
	 * @param sprite Team record to populate.
	 * @param colIndex Team index.
	 * @param side Side the team plays on.
	 */
	private static void initSprite(
			int[] sprite, int colIndex, int side ) {
		sprite[0] = colIndex;
		sprite[6] = side;
		sprite[4] = 0;
		sprite[3] = 0;
		buildTables( sprite, frameTablesA, frameTablesB );
		decodeForm( sprite[1], digitBuffer );
		for (int i = 0; i < 11; i++) {
			resetUnit(carFrames[colIndex][i], sprite, i);
			// Unit field 15 holds the unit's formation spot from decodeForm.
			carFrames[colIndex][i][15] = digitBuffer[i];
		}
	}

	/**
	 * Rebuilds a team's tables and copies the formation spots to its units.
	 *
	 * @param sprite Team record.
	 * @param colIndex Team index.
	 */
	private static void updateSprite(
			int[] sprite, int colIndex ) {
		int inverted = 0;
		buildTables( sprite, frameTablesA, frameTablesB );
		decodeForm( sprite[1], digitBuffer );
		for( int i = 0; i < 11; i++ ) {
			carFrames[colIndex][i][15] = digitBuffer[i];
			// inverted stays 0 only if every unit's field 10 is 4.
			if( carFrames[colIndex][i][10] != 4 ) {
				inverted = 1;
			}
		}
		if( inverted == 0 && sprite[4] == 9 && playerIndex == colIndex ) {
			int two = findNearestSprite( colIndex, 5 );
			int apole;
			final int pole = playerState[0];
			// 3 * 1024 * 1024 is 48.0 in 16.16 (48 << 16). The unit goes 2.0 (128 * 1024) to the
			// left or 3.0 (192 * 1024) to the right.
			if( pole < 3 * 1024 * 1024 ) {
				apole = pole - ( 128 * 1024 );
			} else {
				apole = pole + ( 192 * 1024 );
			}
			setPosition( carFrames[colIndex][two], apole, playerState[1] );
			applyAction(carFrames[colIndex][two], sprite, 0, 0, 26 );
		}
	}

	/**
	 * Finds the unit on the next formation spot beside {@code post} (direction
	 * depends on the ball's half and the team's side), falling back to the unit
	 * on {@code post} itself and then to unit 9.
	 *
	 * @param colIndex Team index.
	 * @param post Formation spot.
	 * @return Unit index.
	 */
	private static int findNearestSprite( int colIndex, int post ) {
		final int res = post;
		int aim;
		final int palplayer = playerState[0];
		// The spot after post is chosen for side 1 left of 48.0 and for side 0 right of it.
		if( ( palplayer < 3 * 1024 * 1024 && carMeta[colIndex][6] == 1 ) || ( palplayer > 3 * 1024 * 1024 && carMeta[colIndex][6] == 0 ) ) {
			aim = res + 1;
		} else {
			aim = res - 1;
		}
		int bia = -1;
		int space = -1;
		for( int i = 0; i < 11; i++ ) {
			// Units whose field 32 is 3 or more are never chosen here.
			if( carFrames[colIndex][i][32] < 3 ) {
				final int align = carFrames[colIndex][i][15];
				if( align == aim ) {
					// If several units share a spot, the last one wins.
					bia = i;
				}
				if( align == res ) {
					space = i;
				}
			}
		}
		int cont = bia;
		if( cont == -1 ) {
			cont = space;
		}
		if( cont == -1 ) {
			// Unit 9 is returned whatever its field 32 holds.
			cont = 9;
		}
		return cont;
	}

	/**
	 * Moves a team's units to their formation positions for the current ball position.
	 *
	 * @param sprites The team's units.
	 * @param sprite Team record.
	 * @param updateCtrls {@code true} = place units that are free to move; {@code false} = only apply the positions.
	 */
	private static void updateSpriteGroup(
			int[][] sprites, int[] sprite, boolean updateCtrls ) {
		int cent = 0;
		int sum = 0;
		int funcIndex = 0;
		if( sprite[4] == 12 ) {
			funcIndex = 1;
		}
		int func = sprite[0];
		// Each slot has four formation entries; for team indexes 0 and 1, i picks one of 0..3.
		int i = ( playerIndex << 1 ) + func;
		final byte[] forms = frameTablesA[playerState[9]];
		final byte[] form24s = frameTablesB[playerState[10]];
		int boat = playerState[10];
		int led = boat;
		if( sprite[6] == 0 ) {
			// Side 0 counts from the other end: 31 − led.
			led = 31 - led;
		}
		// The opponent's formation is pulled back while the ball is in its half.
		int boatled;
		if( playerIndex != func && led < 16 ) {
			if( led < 4 ) {
				led = 4;
			}
			// led is clamped to 4, so boatled runs 1..12.
			boatled = 16 - led;
		} else {
			boatled = 0;
		}
		for( int slot = 0; slot < 11; slot++ ) {
			// The form byte plus 48 becomes a 16.16 x. Example: form −10 gives 38 << 16.
			colorTemp[0] = ( ( forms[( slot << 2 ) + i] + 48 ) & 0xFF ) << 16;
			if( boatled > 0 ) {
				// Removes form × boatled / 32 whole units. Example: form 20 with boatled 12 moves
				// 7.5 units toward x = 48.
				colorTemp[0] -= ( forms[( slot << 2 ) + i] << 11 ) * boatled;
			}
			colorTemp[1] = ( form24s[( slot << 2 ) + i] & 0xFF ) << 16;
			// Slot 0 is never moved by polePosition. colorTemp is shared scratch, so nothing may
			// reuse it before it is read below.
			if( slot != 0 && ( playerIndex != func || funcIndex == 1 ) ) {
				polePosition( colorTemp, funcIndex );
			}
			if( updateCtrls ) {
				final int next = sprites[slot][10];
				if( next != 15 && next != 14 && next != 30 && next != 29 && next != 35 && next != 26 && next != 25
						&& next != 36 && next != 31 && sprites[slot][32] != 2 && sprites[slot][32] != 4 ) {
					setPosition( sprites[slot], colorTemp[0], colorTemp[1] );
					applyAction( sprites[slot], sprite, 0, 0, 4 );
					sum = 1;
				} else if( next == 25 || next == 14 || next == 29 || next == 35 || next == 31 ) {
					setPosition( sprites[slot], sprites[slot][0] + sprites[slot][6] * sprites[slot][3], sprites[slot][1] + sprites[slot][6] * sprites[slot][4] );
					applyAction( sprites[slot], sprite, 0, 0, sprites[slot][11] );
					sum = 1;
				}
				if( sprites[slot][10] == 26 ) {
					cent = 1;
				}
			} else {
				applyAction( sprites[slot], sprite, colorTemp[0], colorTemp[1], 5 );
			}
		}
		// Runs only if no unit already has action 26 and at least one unit was placed this pass.
		if( cent == 0 && sprite[4] == 9 && playerIndex == func && sum != 0 ) {
			int two = findNearestSprite( func, 5 );
			int apole;
			final int pole = playerState[0];
			if( pole < 3 * 1024 * 1024 ) {
				apole = pole - ( 128 * 1024 );
			} else {
				apole = pole + ( 192 * 1024 );
			}
			setPosition( sprites[two], apole, playerState[1] );
			applyAction( sprites[two], sprite, 0, 0, 26 );
		}
	}
}
