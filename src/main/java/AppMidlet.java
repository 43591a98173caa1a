import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Extends Canvas for full-screen drawing and key events and implements Runnable for its own frame
 * loop; every game field is static, so all instances share one match.
 */
public final class AppMidlet extends Canvas implements Runnable, AudioResources {

	public static   MIDlet  midlet;       // Main application instance.
	public static   boolean running;      // True once the canvas is ready to paint.
	private static  Thread  gameThread;   // The main game loop thread.

	/**
	 * Passed together with musicNames to SoundManager.loadSounds in the constructor.
	 */
	private static String[] soundEffectNames = GameResources.SOUND_NAMES;
	private static String[] musicNames = AudioResources.MUSIC_NAMES;

	/**
	 * Walk cycle used by drawMatch: player[8] >> 2 (0..3) picks an entry, so the running frames go
	 * 0, 1, 2, 1 and repeat.
	 */
	private static int[] animationFrames = {
	0, 1, 2, 1
	};

	// Maps the low byte of a key code to input bits.
	private static byte[] keyCodeMap;

	// Input bits collected since the last frame.
	public static   int     keyState;

	private static Font     font;

	/**
	 * Created in the constructor; showNotify only marks the screen dirty while it is non-null.
	 */
	public static   FifaMenu engine;

	/**
	 * Set by runCommand for commands 7, 9 and 11. While it is set, the first key press in phase
	 * 16384, 65536 or 131072 makes update place both teams on their formation spots at once, and
	 * update then clears it.
	 */
	private static   boolean actionPending;

	public static boolean pauseRequested = false; // Set to request the pause screen.
	/**
	 * Index of the next resource step. loadNext advances it by one per successful step and zeroes
	 * it after step 8; drawLoadingScreen turns it into a progress bar of 8 px per step, capping it
	 * at 8.
	 */
	public static int   loadStep;
	/**
	 * Frame countdown for timed match phases (values such as 18, 30, 36 and 72); during the splash
	 * (state 0) it holds the millisecond time of the last logo change instead.
	 */
	private static int  frameTimer;
	/**
	 * Current match phase, each a single-bit value from 2 up to 1048576 so groups can be tested
	 * with masks such as 0xC0000. Values of 4096 and above are handled in update, lower ones in
	 * drawMatch; during the splash it is the index of the logo shown.
	 */
	private static int  matchPhase;
	/**
	 * Frames that updateLoading or updateUnloading wait before doing any work; setState sets it to
	 * 20 for states 1 and 4.
	 */
	private static int  delayFrames;

	/**
	 * State dispatched by paint: 0 splash, 1 unloading, 2, 3 and 6 the external menu tick, 4
	 * loading, 5 match, 9 shoot-out; run saves settings and ends the program when it reads 10.
	 */
	public static   int     gameState;
	/**
	 * State that setState enters when the current loading or unloading sequence finishes.
	 */
	public static   int     nextScreen;
	/**
	 * State that started the load: updateLoading keeps the match arrays (loadNext with full false)
	 * when it is 3 or 6, and updateUnloading calls onMenuOpen when it is 7.
	 */
	public static   int     currentScreen;

	/**
	 * Phase and team command saved by awardFoul while a card is on screen; drawMatch applies both
	 * when phase 256 or 512 runs out.
	 */
	private static int  nextMatchPhase;
	private static int pendingTeamCommand;

	/**
	 * Final score copied in setState(7): index 0 is side 0's goal count from matchStats, index 1
	 * the other side's.
	 */
	public static byte[] scores;

	/**
	 * Three splash images loaded in the constructor; drawSplash drops them after the third has
	 * been shown.
	 */
	private static Image[] logoImages;

	/**
	 * Frames by which players with status 2 have stretched the card phase; drawMatch stops adding
	 * once it reaches 60.
	 */
	private static int  sendOffExtraFrames;

	private static byte[] pitchMapData;
	private static Image  backgroundImage;
	private static Image  homePlayersImage;
	private static Image  awayPlayersImage;

	/**
	 * Four palette indexes per team (team 0 at 0..3, team 1 at 4..7) copied by loadSquad; loadNext
	 * step 1 tints the two player sheets with one pair from each team.
	 */
	private static byte[] kitColors;
	/**
	 * Six-byte drawSprite records, one per player animation frame; byte 5 is the anchor height
	 * that drawMatch also uses to place icons above a player.
	 */
	private static byte[] playerSpriteData;

	private static Image penaltyImage;
	private static byte[] penaltySpriteData;

	// Low-memory device: the smaller scroll buffer is used.
	private static boolean  letterboxed;

	// Height of the off-screen scroll buffer (136 or 168).
	private static int bufferHeight;

	// Visible map height used when clamping the view (128 or 160).
	private static int scrollHeightLimit;

	private static Image aimTargetImage;
	private static Image goalImage;
	private static Image ballImage;
	private static Image iconSheet;

	private static byte[]   goalSpriteData;
	private static byte[] iconSpriteData;

	/**
	 * Number of shoot-out kicks started. drawMatch increments it before each kick, so afterwards
	 * the kicking side is (roundIndex - 1) & 1.
	 */
	private static int roundIndex;

	/**
	 * Set to 1 when a match or shoot-out starts. Side 1 is driven by the keys (set-piece aim,
	 * power bar, shoot-out kick) only when it is 2.
	 */
	public static   int gameMode;

	/**
	 * True during a penalty shoot-out, whether entered through state 9 or after a drawn match in
	 * drawMatch.
	 */
	private static boolean inShootout;

	/**
	 * Shoot-out dive chosen by updateKeeper: -1 means none drawn yet, 0..7 is kept for the rest of
	 * the kick.
	 */
	private static int      keeperDive = -1;
	private static int     frameStartTime;
	private static int     prevFrameTime;
	private static int     frameDelta;
	private static byte     lagCheckArmed = 0; // Skips the frame-time check on the first game frame.
	private static int[]    scratchPosition;    // Scratch x/y position used by moveTeamToFormation.
	/**
	 * Four bytes per action from /pstate.bin: animation base (player[17]), a value for player[16],
	 * the follow-up action (player[11]) and the setup flags applyAction tests.
	 */
	private static byte[] actionTable;
	/**
	 * Three animation numbers per row. drawMatch picks the row from facing >> 3 plus aimCounter
	 * and the column from the player's jump height (high, middle, low).
	 */
	private static byte[] attackTable = { 30, 0, 5, 30, 2, 4, 31, 1, 4, 31, 3, 5 };

	/**
	 * Screen-depth values of the four goal pieces; drawMatch subtracts the camera y and files each
	 * visible piece in depthBuckets.
	 */
	private static int[]    goalPieceDepths = GameResources.PANEL_COORDS;

	/**
	 * Map-pixel x,y pairs of the four goal pieces, drawn by drawGoalFrame after the camera offset
	 * is removed.
	 */
	private static short[] goalPieceCoords = { 213, 197, 212, 195, 867, 27, 867, 26 };

	/**
	 * Asks update to re-rank and switch side 0's controlled player on the next frame even when no
	 * key is pressed.
	 */
	private static boolean playerSwitchPending;

	/**
	 * Horizontal aim for penalties and shoot-out kicks, kept in -30..30 by updateSetPieceAim and
	 * rescaled by shootAtGoal when the kick is taken.
	 */
	private static int aimOffset;

	/**
	 * Set-piece shot height, kept in 0..55 by updateSetPieceAim; nonzero lifts the shot, and
	 * drawMatch raises the aim marker by it.
	 */
	private static int      aimHeight;
	/**
	 * Current shoot-out taker slot for each side; drawMatch steps each one down from 10, skipping
	 * sent-off players.
	 */
	private static int[] penaltyTakers = { 10, 10 };

	/**
	 * Shoot-out results drawn by drawScoreLine: -1 not yet decided, 0 missed, 1 scored. Entries 8
	 * and 9 are reused for every kick after the tenth.
	 */
	private static byte[]   penaltyResults = new byte[10];

	/**
	 * Slot number of the last player to touch the ball. 0 means a keeper, which makes scoreGoal
	 * credit the touch to the other team and stops a period from ending.
	 */
	private static byte lastTouchNumber;

	/**
	 * Ball record of 19 values: 0..2 position and height and 3..5 their velocities, all 16.16;
	 * 6..8 the position saved for a restart; 9 and 10 the grid column and row used during
	 * restarts; 11 is 1 while a player holds it; 12 is 1 after a pass and 0 after a shot or take;
	 * 13 the side whose half it is in; 14 a keeper deflection flag; 15 a depth-sort nudge; 16 the
	 * spin frame; 17 and 18 the carry offset.
	 */
	private static int[]  ballState;
	/**
	 * Selects which group of four ball frames drawMatch uses.
	 */
	private static int  ballFrameSet;
	/**
	 * Team that holds the ball or takes the next restart. Many helpers read it, which is why
	 * awardFoul calls releaseBall before overwriting it.
	 */
	private static int  possessionSide;
	/**
	 * Three team records of 31 ints: [0] team index, [1] form, [2] tactic, [4] last command, [5] a
	 * count of players ready, [6] orientation, [8] goals, and from [9] eleven x,y slot targets.
	 * Record 2 is only used by previewFormation.
	 */
	public static int[][] teamStates;
	/**
	 * Per-player records of 37 ints for 2 teams of 11 slots. Among them: 0,1 position; 2 jump
	 * height; 3,4 velocity; 5 jump lift; 6 frames left on a move; 7 the player's movingPlayerBits
	 * bit; 10 action; 11 follow-up action; 12 slot; 14 holds the ball; 15 formation role; 18
	 * orientation; 22 delay; 24 y direction of +1 or -1; 25 facing 0..28 in steps of 4; 26..28
	 * chosen receivers; 32 status (4 = off the pitch); 33 name index; 34 packed skills; 35 32768
	 * divided by speed.
	 */
	public static int[][][] teamPlayers;
	/**
	 * Formation x offsets from x 48: 24 rows indexed by the ball's grid column, 44 columns (11
	 * slots times 4 layouts).
	 */
	private static byte[][] formationXTable;
	/**
	 * Formation y spots in pixels: 32 rows indexed by the ball's grid row, with the same 44
	 * columns.
	 */
	private static byte[][] formationYTable;
	/**
	 * Per team, how many players stand in each cell of a grid of 8-unit squares, 16 cells per row,
	 * 384 in all; updateAI keeps the counts up to date incrementally.
	 */
	private static byte[][] playersPerCell;
	/**
	 * Cell each player was last counted in, or -1 when it was off the grid.
	 */
	private static int[][] playerCells;
	/**
	 * For each defending slot, the pressureWeights index it currently adds to opponentPressure, or
	 * -1.
	 */
	private static int[] opponentSlots;
	/**
	 * Number of defenders within 12 units of the ball for each pressure index.
	 */
	private static byte[] slotOpponentCounts;
	/**
	 * Direction sector of each defender within 30 units of the ball, or -1.
	 */
	private static int[] opponentSectors;
	/**
	 * Defenders per 32-step direction sector around the ball; updateAI and update treat a sector
	 * with a count as blocked.
	 */
	private static byte[] sectorOpponentCounts;
	/**
	 * Bit k set forbids direction slot k for a dribbler while the ball is in that grid column;
	 * filled in loadNext step 6.
	 */
	private static byte[] columnBlockedDirections;
	/**
	 * The same forbidden-direction bits for each ball grid row.
	 */
	private static byte[] rowBlockedDirections;
	/**
	 * Draw-order slots indexed by screen y divided by 4; each holds one drawable code or -1. It
	 * has 51 entries and drawMatch reads the first 44.
	 */
	private static byte[] depthBuckets;
	/**
	 * Scratch text buffer shared by the clock, the score line and decodeForm's role list.
	 */
	public static byte[] digitBuffer;
	/**
	 * Receiver chosen while a set piece waits in action 17 or 28 and passed to when the player
	 * reaches action 19.
	 */
	private static int pendingReceiver;
	/**
	 * Side 0's receivers while dribbling: near, far and forward slots, each -1 when unset;
	 * drawMatch marks them and update passes to them.
	 */
	private static int nearReceiver;
	private static int farReceiver;
	private static int forwardReceiver;
	/**
	 * Screen position and edge (-1 for none) of the arrow pinned to the screen edge for an
	 * off-screen far receiver; the near-receiver and controlled-player sets below work the same
	 * way.
	 */
	private static int farReceiverArrowX;
	private static int farReceiverArrowY;
	private static int farReceiverArrowEdge;
	private static int nearReceiverArrowX;
	private static int nearReceiverArrowY;
	private static int nearReceiverArrowEdge;
	private static int controlledArrowX;
	private static int controlledArrowY;
	private static int controlledArrowEdge;
	/**
	 * Slot (1..10) whose formation target update refreshes this frame; it cycles, so each slot is
	 * refreshed every tenth frame.
	 */
	private static int rangeValue;
	/**
	 * One bit per player (its player[7]) set while it moves; movePlayers and drawMatch consume it
	 * one bit per player, slot 10 down to 0, team 0 before team 1.
	 */
	private static int movingPlayerBits;
	/**
	 * Frames left before lastKickerBit is forgotten; kickBall and releaseBall set it to 5, and
	 * 1000 means idle.
	 */
	private static int lastKickerTimer;
	/**
	 * player[7] of the last kicker, who cannot touch the ball again in movePlayers until the timer
	 * runs out; -1 when none.
	 */
	private static int lastKickerBit;
	/**
	 * Player record through which each team acts; update's per-side switch reads its action.
	 */
	private static int[][] activePlayers;
	/**
	 * Frames until side 0's switch candidates are re-ranked; -1 forces a re-rank at the next
	 * chance.
	 */
	private static int switchRankTimer;
	/**
	 * Camera centre in screen space, moved toward the focus point by at most 8 px per frame; 1 <<
	 * 30 means not placed yet.
	 */
	private static int cameraX;
	private static int cameraY;
	/**
	 * Lead added to the focus point during play, set each frame toward the possessing team's
	 * direction.
	 */
	private static int cameraLeadX;
	private static int cameraLeadY;

	/**
	 * Frames during which handleDirection ignores cooldownKey, the direction bits that started a
	 * two-step turn.
	 */
	private static int      keyCooldown;
	private static int     cooldownKey;
	/**
	 * Slot side 0 controls this frame, or -1; drawMatch marks it and keeps an edge arrow for it.
	 */
	private static int     controlledPlayer;
	/**
	 * Edge saved by handleBallOut for awardRestart: 1 the sides, 2 the low-y end, 3 the high-y
	 * end.
	 */
	private static int      outOfPlayEdge;
	/**
	 * Slot and team of the player being sent off; drawMatch sets his status to 4 when phase 512
	 * ends.
	 */
	private static int      sentOffNumber;
	private static int      sentOffTeam;
	/**
	 * True when players may touch the ball: in open play and in the shoot-out and post-kick
	 * phases.
	 */
	private static boolean  ballInPlay;
	/**
	 * Both set true by setState; side 0 needs them to charge or release a shot or pass.
	 */
	private static boolean  shotAllowed;
	private static boolean  passAllowed;
	/**
	 * Sum of pressureWeights for defenders within 12 units of the ball; it raises the AI
	 * dribbler's load.
	 */
	private static int     opponentPressure;
	/**
	 * Weight per pressure index, where a defender's index is ((dx + 2) >> 2) & 7 of its offset
	 * from the ball.
	 */
	private static byte[] pressureWeights = { 50, 50, 30, 10, 10, 10, 30, 50 };
	/**
	 * Generator state for nextRandom; the constructor advances it by a time-based count.
	 */
	private static long randomState = -739132197L;
	/**
	 * Becomes 1 once the ball has been inside the grid in open play; after that an edge crossing
	 * calls handleBallOut, which zeroes it.
	 */
	private static int     outOfPlayArmed;
	/**
	 * Global name index (player[33]) of the player named in event messages and cards.
	 */
	private static int     cardPlayerSlot;
	/**
	 * Slot of the last player to take the ball; scoreGoal copies it to scorerNumber.
	 */
	private static int     lastHolderNumber;
	private static int     scorerNumber;
	/**
	 * Minutes of the current period, computed as (now - clockStartTime) / minuteLength during
	 * play.
	 */
	private static int     clockMinute;
	private static int     clockStartTime;
	/**
	 * Milliseconds per game minute; set outside this class.
	 */
	public static int     minuteLength;
	/**
	 * 0 in normal time; setState(6) adds 1 after each second half, and once it is nonzero the
	 * clock starts at 90 with a limit of 105.
	 */
	private static int     extraTimeStage;
	/**
	 * 0 or 1, flipped at each half-time; with teamASide it decides who kicks off.
	 */
	private static int     halfIndex;
	/**
	 * Match type from setupMatch: 3 chooses menu 22 over 21 in state 3, and 2 changes where a tied
	 * second half goes.
	 */
	private static int     matchType;
	/**
	 * Side given to setupMatch; it decides which team is listed first in the score line and who
	 * kicks off.
	 */
	private static int      teamASide;
	/**
	 * Makes setState rebuild the whole match on entering state 5 or 9; half-time sets it again.
	 */
	public static   boolean     needsReset;
	/**
	 * True from a reset until kick-off; while it is false in phase 2 the camera follows the ball.
	 */
	public static   boolean     controlsEnabled;
	/**
	 * Charge of side 0's shot and pass: 5 when idle, rising by 5 per held frame to 70;
	 * drawPowerBar shows them.
	 */
	public static   int     shotPower;
	public static   int      passPower;
	/**
	 * Charging and released flags for the shot and pass keys; update sets them and resetTurnState
	 * clears them.
	 */
	private static boolean    shotCharging;
	private static boolean  shotReleased;
	private static boolean  passCharging;
	private static boolean  passReleased;
	/**
	 * True while an event message is on screen; getTarget then releases no receiver.
	 */
	private static boolean  attackLocked;
	/**
	 * Frames the current message phase has lasted; the message shows from frame 10 to 35.
	 */
	private static int      cardTimer;
	/**
	 * Receiver under selection for a set piece: -1 until chooseTarget's 18th call, then a slot.
	 */
	private static int      passTarget;
	/**
	 * Calls of chooseTarget since the set piece began; setting it to 8 shortens the wait.
	 */
	private static int     passTargetTicks;
	/**
	 * Added to the facing row when drawMatch looks up attackTable.
	 */
	private static byte      aimCounter;
	/**
	 * True when nobody holds the ball; update recomputes it from ballState[11] at the start of
	 * each frame.
	 */
	private static boolean  ballLoose;
	/**
	 * Set after a stalled frame; update rebases the match clock and clears it.
	 */
	public static boolean frameStalled;

	// Maps the low four key bits to one of the eight directions
	private static byte[] dirTable = {
	0, 5, 1, 0,
	7, 6, 0, 0,
	3, 4, 2, 0,
	0, 0, 0, 0
	};

	/**
	 * Colour table loaded and dropped again within loadNext step 1.
	 */
	public static byte[] paletteData;

	// Frames left before a pause is requested after a long frame stall.
	public int pauseFrames = 0;

	// ===================================================================
	// Scrolling tile-map renderer
	// ===================================================================

	// Tile numbers of the map, row by row.
	private static byte[] tileRowData;
	/**
	 * Tile sheet: tile t sits at column t / 16 and row t % 16 in 8 px cells.
	 */
	private static Image  tileImage;
	/**
	 * Wrapping off-screen buffer, 136 px wide, that drawScrolledMap keeps up to date tile by tile.
	 */
	private static Image  tileBuffer;
	private static Graphics bufferGraphics;
	/**
	 * Map size in 8 px tiles.
	 */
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

	/**
	 * Index (0 or 1) into bestIndexes of the next player side 0 switches to.
	 */
	private static int switchCandidate;
	/**
	 * Highest value switchCandidate reaches before it wraps to 0.
	 */
	private static int      lastSwitchCandidate;

	/**
	 * Squared distances and slots of the two nearest candidates found by rankNearestPlayers.
	 */
	private static int[]    bestDistances = { 1, 1 };
	private static int[] bestIndexes = { 1, 1 };

	/**
	 * Set by drawScorePanel from the font table; it moves the panel boxes down.
	 */
	public static int layoutOffset = 0;

	/**
	 * Form definitions from /forms.bin: 5 rows of 11 bytes per form, 385 bytes for 7 forms.
	 */
	public static byte[] formData;

	/**
	 * Sets up input mapping, sounds, team arrays and forms, then starts the splash and marks the
	 * canvas ready.
	 */
	public AppMidlet( MIDlet aMidlet ) {
		setFullScreenMode(true);
		midlet = aMidlet;
		loadStep = 0;
		font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
		font.getHeight();
		// 256 entries so keyPressed can index by keyCode & 255, which also covers negative key
		// codes.
		keyCodeMap = new byte[256];
		scores = new byte[2];
		kitColors = new byte[ 8 ];

		// Loads sound assets.
		new SoundManager(midlet);
		SoundManager.loadSounds(soundEffectNames,3,musicNames,1);

		// Devices with little heap use the smaller scroll buffer.
		if( Runtime.getRuntime().totalMemory() < 212040 ) {
			letterboxed = true;
		} else {
			letterboxed = false;
		}

		engine = new FifaMenu();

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
		keyCodeMap[250] = 64;
		keyCodeMap[249] = 32;

		try {
			logoImages = new Image[3];
			for( int i = 0; i < logoImages.length; i++ ) {
				logoImages[i] = Image.createImage( "/logo" + i + ".png" );
			}
		} catch( Exception e ) {
			// ignore — logos are non-critical.
		}

		playerSwitchPending = false;

		// The third record is a scratch team used only by previewFormation.
		teamStates = new int[ 3 ][31];
		// 37 fields per player; see teamPlayers.
		teamPlayers = new int[ 2 ][11][37];

		loadForms();

		digitBuffer = new byte[30];

		System.gc();

		ballFrameSet = 0;

		// Advance the random generator by a time-dependent amount.
		for( int i = ( int )( System.currentTimeMillis() & 0xFF ); i > 0; i-- ) {
			nextRandom();
		}

		// Starts the splash: frameTimer takes the current time and matchPhase, the logo index,
		// becomes 0.
		setState( 0 );

		AppMidlet.running = true;

		frameStalled = false;
	}

	/**
	 * Creates the loop thread only when none exists, so showNotify can call it every time the
	 * canvas is shown.
	 */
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
		// run turns this into the pause screen only in states 5 and 9.
		pauseRequested = true;
	}

	@Override
	public final void showNotify() {

		startThread();

		// Drop keys pressed while hidden.
		keyState = 0;

		// Any return to the canvas during a match shows the pause screen.
		pauseRequested = true;

		// Move the time reference so no time appears to have passed while hidden.
		if( gameState == 5 ) {
			clockStartTime = (int) System.currentTimeMillis() - (clockMinute * minuteLength);
		}

		if( engine != null ) {
			FifaMenu.dirtyCounter = 5;
		}
	}

	/**
	 * One frame per pass: pause check, synchronous repaint, then sleep for what is left of 100 ms.
	 */
	public final void run() {
		while( gameThread != null ) {
			long lastTime = System.currentTimeMillis();
			if( gameState == 5 || gameState == 9 ) {
				if (pauseRequested) {
					// Switch to the pause screen.
					pauseRequested = false;
					// The pause screen is reached through unloading (state 1) and then state 3;
					// because nextScreen is 3, releaseResources keeps the match arrays.
					nextScreen = 3;
					currentScreen = 5;
					setState( 1 );
				}
			}
			repaint();
			// serviceRepaints blocks until paint has run, so the frame is finished before the
			// sleep is measured.
			serviceRepaints();
			try {
				// Aim for 100 ms per frame.
				Thread.sleep(100-(System.currentTimeMillis()-lastTime));
				Thread.yield();
			} catch( Exception e ) {
			}

			// Exit: stop the loop, save settings, then tell the platform the MIDlet is finished.
			if( gameState == 10 ) {
				stopThread();
				FifaMenu.saveSettings();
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
					updateUnloading(gc);
					break;
				}
				case 2:
				case 3:
				case 6: {
					// Key bits are handed to the menu tick and then cleared every frame.
					FifaMenu.tick(gc, keyState);
					keyState = 0;
					break;
				}
				case 4: {
					// Setting both timestamps while loading keeps the first match frame from
					// measuring a long delta.
					frameStartTime = prevFrameTime = (int) System.currentTimeMillis();
					updateLoading( gc );
					break;
				}
				case 5:
				case 9: {

					frameStartTime = (int) System.currentTimeMillis();
					frameDelta = frameStartTime - prevFrameTime;
					prevFrameTime = frameStartTime;

					// A frame that took longer than 2.5 s requests a pause shortly after.
					if(lagCheckArmed > 0) {
						if (frameDelta > 2500) {
							if (!pauseRequested) {
								// pauseFrames is decremented at the end of this same call, so
								// pauseRequested is set on the next paint and one more frame is drawn
								// first.
								pauseFrames = 2;
								frameStalled = true;
							}
						}
					} else
						lagCheckArmed++;

					// No match images are loaded yet, so nothing is updated or drawn.
					if( backgroundImage == null ) {
						break;
					}

					// The pause key skips update and drawing this frame; run opens the pause
					// screen on its next pass.
					if((keyState & 0x40) != 0) {
						pauseRequested = true;
					} else {
						update();
						drawMatch( gc );
					}

					break;
				}
				default:
					break;
			}
		}
		// Runs in every state, after the frame has been drawn.
		if( pauseFrames > 0 ) {
			pauseFrames--;
			if( pauseFrames == 0 )
			 {
				pauseRequested = true;
			}
		}
	}

	/*
	 * Reads up to size bytes of a resource; returns null if it cannot be read.
	 */
	public static byte[] loadResource( String name, int size ) {
		// A resource shorter than size leaves the rest of the array zero. getResourceAsStream
		// returns null for a missing name, so the read throws and null is returned.
		byte[] data;
		try {
			InputStream in = midlet.getClass().getResourceAsStream( name );
			data = new byte[size];
			int remaining = size;
			int offset = 0;
			int read;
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
			Image tileSheet,
			byte[] tileMap,
			int widthCells, int heightCells ){
		tileImage = tileSheet;
		tileRowData = tileMap;
		tileWidthCells = widthCells;
		tileHeightCells = heightCells;
		// Sentinel: the first drawScrolledMap sees a huge movement and rebuilds the whole buffer.
		lastTileX = Integer.MAX_VALUE;
		lastTileY = Integer.MAX_VALUE;

		// The buffer is one tile larger than the view in each direction: 17 tiles for the 128 px
		// width and 17 or 21 tiles for a visible height of 128 or 160.
		if( letterboxed ) {
			bufferHeight = 136;
			scrollHeightLimit = 128;
		} else {
			bufferHeight = 168;
			scrollHeightLimit = 160;
		}
		tileBuffer = Image.createImage( 136, bufferHeight );
		bufferGraphics = tileBuffer.getGraphics();
	}

	private static void clearScrollBuffer() {
		// Dropping the references lets releaseResources free the buffer and sheet.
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
			// Largest x is the map width minus the 128 px view minus 1; the 144-tile pitch map
			// gives 1023.
			x = ( tileWidthCells << 3 ) - 128 - 1;
		}
		if( x < 0 ) {
			x = 0;
		}
		if( y >= ( tileHeightCells << 3 ) - scrollHeightLimit ) {
			// Same for y with scrollHeightLimit; the 36-tile map gives 288 - 160 - 1 = 127 with
			// the taller buffer.
			y = ( tileHeightCells << 3 ) - scrollHeightLimit - 1;
		}
		if( y < 0 ) {
			y = 0;
		}

		int bx = x;
		int by = y;
		Graphics g = bufferGraphics;
		// Position of the view's top-left corner inside the wrapping buffer.
		int dx = bx % 136;
		int dy = by % bufferHeight;
		int movedX = bx - lastTileX;
		int movedY = by - lastTileY;
		if( movedX < 0 ) {
			movedX = -movedX;
		}
		if( movedY < 0 ) {
			movedY = -movedY;
		}
		// Tile-aligned buffer position where a full rebuild starts drawing.
		int pixelsx = dx >> 3 << 3;
		int pixelsy = dy & ~7;
		final int CLIP_W = 8;
		final int CLIP_H = 8;
		// A tile's image sits in the sheet at column (tile / 16), row (tile % 16), 8 pixels each.
		if( movedX <= CLIP_W && movedY <= CLIP_H ) {

			// The view moved into a new tile column: draw that column.
			if( bx >> 3 != lastTileX >> 3 ) {
				int colX = dx >> 3 << 3;
				int colY = dy & ~7;
				// Map index of the view's top-left tile.
				int tileMapBase = ( by >> 3 ) * tileWidthCells + ( bx >> 3 );
				if( bx > lastTileX ) {
					// Moving right: new column is at the right edge.
					colX += 128;
					if( colX >= 136 ) {
						colX -= 136;
					}
					tileMapBase += 16;
				}
				// Starts one row early because the loop adds tileWidthCells before every read.
				int ty = tileMapBase - tileWidthCells;
				// One column is bufferHeight / 8 tiles tall and wraps to the top of the buffer.
				for( int i = bufferHeight >> 3; i > 0; i-- ) {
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
					// The new bottom row lies scrollHeightLimit / 8 tiles below the view's top
					// row.
					tileMapBase += ( scrollHeightLimit >> 3 ) * tileWidthCells;
				}
				// Pre-decremented because the loop increments before reading; 17 tiles fill the
				// 136 px buffer width.
				tileMapBase--;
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
				// Map index of the col-th column, one row early as in the column update.
				int ty = ( by >> 3 ) * tileWidthCells + ( bx >> 3 ) + col - tileWidthCells;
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
		gc.drawImage(tileBuffer, -dx + 136,  -dy,   Graphics.TOP | Graphics.LEFT);
		gc.drawImage(tileBuffer, -dx,  -dy + bufferHeight,  Graphics.TOP | Graphics.LEFT);
		gc.drawImage(tileBuffer, -dx + 136,  -dy + bufferHeight,  Graphics.TOP | Graphics.LEFT);

		// Remembered so the next call can measure how far the view moved.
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
		// The state is a 64-bit long that wraps on overflow; the returned int is bits 16..47 of
		// it, and callers take the bits they need with & masks.
		randomState = 1103515245L * randomState + 12345L;
		return ( int )( randomState >> 16 );
	}

	/**
	 * Looks up the angle of the vector {@code (dx, dy)} in the angle table.
	 * The signs and the larger axis select an octant; the slope selects the entry.
	 */
	private static int approximateAngle( int dx, int dy ) {
		// Flag bits: 256 for negative dx, 128 for negative dy and, below, 64 when the axes are
		// swapped; each combination selects a 64-entry block of the 520-byte table.
		int octant = 0;
		if( dx < 0 ) {
			octant = 256;
			dx = -dx;
		}
		if( dy < 0 ) {
			octant |= 128;
			dy = -dy;
		}
		int angle;
		if( dx == dy ) {
			// Exact diagonal.
			angle = angleTable[512 + ( octant >> 6 )] & 0xFF;
		} else {
			if( dy < dx ) {
				// Swapping puts the smaller magnitude in dx, so the slope below is always under 1.
				octant |= 64;
				int tmp = dx;
				dx = dy;
				dy = tmp;
			}
			if( dy == 0 ) {
				angle = angleTable[octant] & 0xFF;
			} else {
				// The slope (dx << 6) / dy lies in 0..63. Example: dx 10 and dy 20 read entry 32
				// of the block.
				angle = angleTable[( dx << 6 ) / dy + octant] & 0xFF;
			}
		}
		// The result is an angle in 0..255 for a full turn, the same scale sinTable uses.
		return angle;
	}

	/**
	 * Integer square root via Newton's method.
	 * x_{n+1} = (x_n + value/x_n) >> 1.  Returns 1 for value <= 0.
	 */
	private static int integerSqrt( int value ) {
		// Returns 1, not 0, for zero or negative input, so callers may divide by the result.
		if( value <= 0 ) {
			return 1;
		}
		int prevX = value;
		while( true ) {
			// Newton steps downward from value. Example: 10 gives 5, then 3, then 3 again, so 3
			// (the floor of the root) is returned.
			int newX = ( prevX + value / prevX ) >> 1;
			if( newX >= prevX || newX <= 0 ) {
				return prevX;
			}
			prevX = newX;
		}
	}

	/*
	 Fills 64 entries of angleTable from offset tableOffset: starting at startValue,
	 the value grows by increment for every set bit of the bitmap read from byte 16 on.
	 */
	private static void expandBitmap(
			byte[] bitmap,
			int startValue,
			int tableOffset,
			int increment ) {
		int value = startValue;
		// Every call starts at bitmap byte 16 and reads 8 bytes most significant bit first, so all
		// 64-entry blocks share the same step pattern and differ only in start value and
		// increment.
		int byteIndex = 64 / 4;
		int entryIndex = 0;
		int bitIndex = 8 - 1;
		for( int i = 64; i > 0; i-- ) {
			// Each entry is written before the step, so entry 0 is always startValue.
			angleTable[tableOffset + entryIndex] = ( byte )value;
			if( ( bitmap[byteIndex] & ( 1 << bitIndex ) ) != 0 ) {
				// increment is a signed byte, so a block may count down as well as up; entries are
				// stored as bytes and read back with & 0xFF.
				value += increment;
			}
			if( --bitIndex < 0 ) {
				bitIndex = 8 - 1;
				byteIndex++;
			}
			entryIndex++;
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
		int tableIndex = 0;
		// 128 bytes hold 64 little-endian 16-bit values for entries 0..63 of the quarter turn.
		byte[] buf = loadResource( "/sin.bin", 128 );
		final int bytesPerValue = 2;
		for( int sign = 0; sign < 2; sign++ ) {
			int delta = bytesPerValue;
			int entryIndex = 0;
			int offset = 0;
			while( entryIndex < 128 ) {
				int entryValue;
				// Entries 0..63 read offsets 0..126; entry 64 is exactly 1.0 and reverses the
				// step, so entries 65..127 read offsets 126 down to 2 and mirror entries 63..1.
				if( entryIndex != 64 ) {
					entryValue = ( buf[( offset + 0 )] & 0xFF ) | ( buf[( offset + 1 )] & 0xFF ) << 8;
				} else {
					// Peak value; read the quarter backwards from here.
					entryValue = 1 << 16;
					delta = -delta;
				}
				// The second pass fills entries 128..255 with the same 128 values negated.
				if( sign == 1 ) {
					entryValue = -entryValue;
				}
				sinTable[tableIndex++] = entryValue;
				entryIndex++;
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
		// top and bot are the cross products of the usual two-line intersection, and top / bot is
		// the fraction t along the first line.
		int top = ( x3 - x2 ) * ( y0 - y2 ) - ( y3 - y2 ) * ( x0 - x2 );
		int bot = ( y3 - y2 ) * ( x1 - x0 ) - ( x3 - x2 ) * ( y1 - y0 );
		if( bot == 0 ) {
			return false;
		}
		// t is taken in steps of 1/256. Example: t = 0.5 on a line from x 10 to x 30 gives 10 +
		// ((128 * 20) >> 8) = 20.
		intersectX = x0 + ( ( ( top << 8 ) / bot * ( x1 - x0 ) ) >> 8 );
		return true;
	}

	/**
	 * Sets up a team record and resets its 11 units.
	 *
	 * @param teamState Team record to populate.
	 * @param teamIndex Team index.
	 * @param side Side the team plays on.
	 */
	private static void initTeam(
			int[] teamState, int teamIndex, int side ) {
		teamState[0] = teamIndex;
		teamState[6] = side;
		// No command has run yet for the new team record.
		teamState[4] = 0;
		teamState[3] = 0;
		// Writes this team's attacking and defending layouts into its own columns of the shared
		// formation tables.
		buildTables( teamState, formationXTable, formationYTable );
		// decodeForm leaves each slot's role in digitBuffer, which the loop copies into
		// player[15].
		decodeForm( teamState[1], digitBuffer );
		for (int i = 0; i < 11; i++) {
			// resetPlayer keeps fields 32..36 (status, name index and skills set by loadSquad) and
			// clears the rest.
			resetPlayer(teamPlayers[teamIndex][i], teamState, i);
			teamPlayers[teamIndex][i][15] = digitBuffer[i];
		}
	}

	/**
	 * Rebuilds a team's tables and copies the formation spots to its units.
	 *
	 * @param teamState Team record.
	 * @param teamIndex Team index.
	 */
	private static void refreshTeam(
			int[] teamState, int teamIndex ) {
		// Used when a match resumes without a reset: roles and tables are rebuilt while positions
		// and actions stay as they were.
		int anyOtherAction = 0;
		buildTables( teamState, formationXTable, formationYTable );
		decodeForm( teamState[1], digitBuffer );
		for( int i = 0; i < 11; i++ ) {
			teamPlayers[teamIndex][i][15] = digitBuffer[i];
			// anyOtherAction stays 0 only if every unit's field 10 is 4.
			if( teamPlayers[teamIndex][i][10] != 4 ) {
				anyOtherAction = 1;
			}
		}
		// If the team was waiting at a corner restart (command 9) with every player standing, its
		// taker is put back beside the ball in action 26.
		if( anyOtherAction == 0 && teamState[4] == 9 && possessionSide == teamIndex ) {
			int takerSlot = findSetPieceTaker( teamIndex, 5 );
			int takerX;
			final int ballX = ballState[0];
			// Left of centre the taker stands 2 units left of the ball (128 * 1024 is 2 << 16);
			// otherwise 3 units to its right (192 * 1024).
			if( ballX < 3 * 1024 * 1024 ) {
				takerX = ballX - ( 128 * 1024 );
			} else {
				takerX = ballX + ( 192 * 1024 );
			}
			setPosition( teamPlayers[teamIndex][takerSlot], takerX, ballState[1] );
			applyAction(teamPlayers[teamIndex][takerSlot], teamState, 0, 0, 26 );
		}
	}

	/**
	 * Finds the unit on the next formation spot beside {@code formationSpot} (direction
	 * depends on the ball's half and the team's side), falling back to the unit
	 * on {@code formationSpot} itself and then to unit 9.
	 *
	 * @param teamIndex Team index.
	 * @param formationSpot Formation spot.
	 * @return Unit index.
	 */
	private static int findSetPieceTaker( int teamIndex, int formationSpot ) {
		// Searches by formation role (player[15]), not by slot.
		final int baseSpot = formationSpot;
		int nextSpot;
		final int ballX = ballState[0];
		// The spot after formationSpot is chosen for side 1 left of 48.0 and for side 0 right of it.
		if( ( ballX < 3 * 1024 * 1024 && teamStates[teamIndex][6] == 1 ) || ( ballX > 3 * 1024 * 1024 && teamStates[teamIndex][6] == 0 ) ) {
			nextSpot = baseSpot + 1;
		} else {
			nextSpot = baseSpot - 1;
		}
		int nextSpotSlot = -1;
		int spotSlot = -1;
		for( int i = 0; i < 11; i++ ) {
			// Players with status 3 or 4 are skipped; when two players share a role the higher
			// slot wins, because later matches overwrite earlier ones.
			if( teamPlayers[teamIndex][i][32] < 3 ) {
				final int playerSpot = teamPlayers[teamIndex][i][15];
				if( playerSpot == nextSpot ) {
					nextSpotSlot = i;
				}
				if( playerSpot == baseSpot ) {
					spotSlot = i;
				}
			}
		}
		int slot = nextSpotSlot;
		if( slot == -1 ) {
			slot = spotSlot;
		}
		if( slot == -1 ) {
			slot = 9;
		}
		return slot;
	}

	/**
	 * Moves a team's units to their formation positions for the current ball position.
	 *
	 * @param players The team's units.
	 * @param teamState Team record.
	 * @param placeInstantly {@code true} = place units that are free to move; {@code false} = only apply the positions.
	 */
	private static void moveTeamToFormation(
			int[][] players, int[] teamState, boolean placeInstantly ) {
		int takerAtBall = 0;
		int anyPlaced = 0;
		int waypointMode = 0;
		// Command 12 switches keepSpotClearOfBall to its penalty mode.
		if( teamState[4] == 12 ) {
			waypointMode = 1;
		}
		int teamIndex = teamState[0];
		// Each slot has four formation entries; for team indexes 0 and 1, formEntry picks one of 0..3.
		int formEntry = ( possessionSide << 1 ) + teamIndex;
		// The rows come from the ball cell stored in ballState[9] and [10], which the restarts
		// set.
		final byte[] columnSlots = formationXTable[ballState[9]];
		final byte[] rowSlots = formationYTable[ballState[10]];
		int ballRow = ballState[10];
		int rowFromOwnEnd = ballRow;
		if( teamState[6] == 0 ) {
			// Side 0 counts from the other end: 31 − rowFromOwnEnd.
			rowFromOwnEnd = 31 - rowFromOwnEnd;
		}
		// The opponent's formation is pulled back while the ball is in its half.
		int squeeze;
		if( possessionSide != teamIndex && rowFromOwnEnd < 16 ) {
			if( rowFromOwnEnd < 4 ) {
				rowFromOwnEnd = 4;
			}
			// rowFromOwnEnd is clamped to 4, so squeeze runs 1..12.
			squeeze = 16 - rowFromOwnEnd;
		} else {
			squeeze = 0;
		}
		for( int slot = 0; slot < 11; slot++ ) {
			// x is offset + 48; offsets stay within -44..44, so the & 0xFF never wraps.
			scratchPosition[0] = ( ( columnSlots[( slot << 2 ) + formEntry] + 48 ) & 0xFF ) << 16;
			if( squeeze > 0 ) {
				// Removes form × squeeze / 32 whole units. Example: form 20 with squeeze 12 moves
				// 7.5 units toward x = 48.
				scratchPosition[0] -= ( columnSlots[( slot << 2 ) + formEntry] << 11 ) * squeeze;
			}
			scratchPosition[1] = ( rowSlots[( slot << 2 ) + formEntry] & 0xFF ) << 16;
			// Slot 0 is never moved by keepSpotClearOfBall. scratchPosition is shared scratch, so nothing may
			// reuse it before it is read below.
			if( slot != 0 && ( possessionSide != teamIndex || waypointMode == 1 ) ) {
				keepSpotClearOfBall( scratchPosition, waypointMode );
			}
			// Players not busy with a set-piece action or a card status jump straight to their
			// spot and stand.
			if( placeInstantly ) {
				final int playerAction = players[slot][10];
				if( playerAction != 15 && playerAction != 14 && playerAction != 30 && playerAction != 29 && playerAction != 35 && playerAction != 26 && playerAction != 25
						&& playerAction != 36 && playerAction != 31 && players[slot][32] != 2 && players[slot][32] != 4 ) {
					setPosition( players[slot], scratchPosition[0], scratchPosition[1] );
					applyAction( players[slot], teamState, 0, 0, 4 );
					anyPlaced = 1;
				} else if( playerAction == 25 || playerAction == 14 || playerAction == 29 || playerAction == 35 || playerAction == 31 ) {
					setPosition( players[slot], players[slot][0] + players[slot][6] * players[slot][3], players[slot][1] + players[slot][6] * players[slot][4] );
					applyAction( players[slot], teamState, 0, 0, players[slot][11] );
					anyPlaced = 1;
				}
				// Records whether a taker already waits at the ball in action 26.
				if( players[slot][10] == 26 ) {
					takerAtBall = 1;
				}
			} else {
				// Without placeInstantly every player walks to its spot in action 5.
				applyAction( players[slot], teamState, scratchPosition[0], scratchPosition[1], 5 );
			}
		}
		// A corner restart that placed someone but has no taker yet gets one beside the ball, as
		// in refreshTeam.
		if( takerAtBall == 0 && teamState[4] == 9 && possessionSide == teamIndex && anyPlaced != 0 ) {
			int takerSlot = findSetPieceTaker( teamIndex, 5 );
			int takerX;
			final int ballX = ballState[0];
			if( ballX < 3 * 1024 * 1024 ) {
				takerX = ballX - ( 128 * 1024 );
			} else {
				takerX = ballX + ( 192 * 1024 );
			}
			setPosition( players[takerSlot], takerX, ballState[1] );
			applyAction( players[takerSlot], teamState, 0, 0, 26 );
		}
	}

    /**
     * Starts command cmd for the team in teamState. Each team has 11 players, and teamState[9 + 2 * i] and
     * teamState[10 + 2 * i] hold slot i's x and y. teamState[5] first counts players in state 3 or higher.
     */
    private static void runCommand(int[] teamState, int cmd, boolean includeKeeper) {
        // [4] keeps the command so refreshTeam and moveTeamToFormation can check it later.
        teamState[4] = cmd;
        int team = teamState[0];
        int[][] players = teamPlayers[team];
        int count = 0;
        for (int i = 0; i < 11; ++i) {
            if (players[i][32] >= 3) {
                ++count;
            }
        }
        teamState[5] = count;
        switch (cmd) {
            // Kick-off entry: players are first placed in a line off the left touchline (x -10
            // minus 8 per slot) and then aimed at x 13 so they walk on; layoutSlots then sets
            // their kick-off spots.
            case 0: {
                resetTurnState();
                setupLeftSlots(teamState);
                for (int j = 0; j < 11; ++j) {
                    if (players[j][32] < 3) {
                        applyAction(players[j], teamState, 0, 0, 0);
                        setPosition(players[j], teamState[9 + j * 2 + 0], teamState[9 + j * 2 + 1]);
                    }
                }
                setupRightSlots(teamState);
                final int teamIndex = teamState[0];
                for (int k = 0; k < 11; ++k) {
                    if (players[k][32] < 3) {
                        aimAt(players[k], teamState[9 + k * 2 + 0], teamState[9 + k * 2 + 1]);
                    }
                }
                // With kickOff true, slots 9 and 10 get fixed spots near the centre.
                layoutSlots(teamState, possessionSide, true, false);
                // Slot 10 acts for the team first.
                activePlayers[teamIndex] = players[10];
                break;
            }
            // After a goal: a fresh layout, and action 1 sends every player still on the pitch to
            // its slot target.
            case 1: {
                layoutSlots(teamState, possessionSide, true, false);
                for (int l = 0; l < 11; ++l) {
                    if (players[l][32] < 4) {
                        applyAction(players[l], teamState, 0, 0, 1);
                    }
                }
                activePlayers[team] = players[10];
                break;
            }
            // Kick-off itself: everyone stands, and the team with the ball has slot 10 pass
            // (action 2) to slot 9, whose [27] entry update case 2 reads.
            case 2: {
                resetTurnState();
                for (int i = 0; i < 11; ++i) {
                    applyAction(players[i], teamState, 0, 0, 4);
                }
                if (possessionSide == team) {
                    applyAction(players[9], teamState, 0, 0, 9);
                    applyAction(players[10], teamState, 0, 0, 2);
                    players[10][27] = 9;
                    players[10][26] = 9;
                    players[9][27] = -1;
                    players[9][26] = -1;
                    // Side 0 also marks slot 9 as its near and far receiver.
                    if (possessionSide == 0) {
                        nearReceiver = (farReceiver = 9);
                    }
                }
                activePlayers[team] = players[10];
                break;
            }
            // The scorer and slots 5..10 run to one point: on 127 of 256 draws the scorer's own
            // position, otherwise a point on goal line y 1 or 159 that lies 1..25 units in from
            // the nearer touchline.
            case 3: {
                final int slot = AppMidlet.scorerNumber;
                int y;
                int x;
                if (((y = (nextRandom() & 0xFF)) > 128)) {
                    x = players[slot][0] >> 16;
                    y = players[slot][1] >> 16;
                }
                else {
                    final int offset = y * 48 >> 8;
                    if (players[slot][0] < 3145728) {
                        x = offset + 1;
                    }
                    else {
                        x = 95 - offset;
                    }

                    y = 1;
                    if ((teamState[6] == 1)) {
                        y = 159;
                    }
                }
                final int targetX = x << 16;
                final int targetY = y << 16;
                applyAction(players[slot], teamState, targetX, targetY, 5);
                // Subtracting the slot number cuts each runner's remaining frames, so the runners
                // stop at different distances short of the point.
                players[slot][6] -= slot;
                for (int i = 5; i < 11; ++i) {
                    if (players[i][32] < 4) {
                        applyAction(players[i], teamState, targetX, targetY, 5);
                        players[i][6] -= i;
                    }
                }
                break;
            }
            // Everyone stands; includeKeeper false leaves slot 0 in its current action.
            case 4: {
                int start;
                if (includeKeeper) {
                    start = 0;
                }
                else {
                    start = 1;
                }
                for (int i = start; i < 11; ++i) {
                    applyAction(players[i], teamState, 0, 0, 4);
                }
                break;
            }
            // Period end: everyone walks in action 24 to the off-pitch line that setupLeftSlots
            // writes.
            case 5: {
                setupLeftSlots(teamState);
                for (int i = 0; i < 11; ++i) {
                    applyAction(players[i], teamState, teamState[9 + i * 2 + 0], teamState[9 + i * 2 + 1], 24);
                }
                break;
            }
            case 6: {
                break;
            }
            // Restart after the ball left over a side: everyone walks to the formation, and the
            // team with the ball sends its taker to 2 units beside the ball in action 14.
            case 7: {
                moveTeamToFormation(players, teamState, false);
                AppMidlet.actionPending = true;
                if (possessionSide == team) {
                    final int nearest = findSetPieceTaker(team, 5);
                    int offsetX;
                    if (AppMidlet.ballState[0] < 48) {
                        offsetX = -131072;
                    }
                    else {
                        offsetX = 131072;
                    }
                    AppMidlet.passTargetTicks = 0;
                    applyAction(players[nearest], teamState, AppMidlet.ballState[0] + offsetX, AppMidlet.ballState[1], 14);
                    activePlayers[team] = players[nearest];
                    break;
                }
                break;
            }
            // Restart from the goal line: players 1..10 walk to the layout, and the team with the
            // ball sends its keeper to the ball, 4 units (player[24] << 18) against its direction,
            // in action 16.
            case 8: {
                layoutSlots(teamState, possessionSide, false, false);
                for (int i = 1; i < 11; ++i) {
                    applyAction(players[i], teamState, teamState[9 + i * 2 + 0], teamState[9 + i * 2 + 1], 5);
                }
                if (possessionSide == team) {
                    AppMidlet.passTargetTicks = 0;
                    final int offsetY = players[0][24] << 18;
                    final int targetY = AppMidlet.ballState[1] - offsetY;
                    applyAction(players[0], teamState, AppMidlet.ballState[0], targetY, 16);
                    activePlayers[team] = players[0];
                    break;
                }
                break;
            }
            // Corner: everyone walks to the formation, and the taker goes 2 units beside the ball
            // on the side of the nearer touchline in action 25.
            case 9: {
                moveTeamToFormation(players, teamState, false);
                AppMidlet.actionPending = true;
                if (possessionSide == team) {
                    final int nearest = findSetPieceTaker(team, 5);
                    AppMidlet.passTargetTicks = 0;
                    final int ballX = AppMidlet.ballState[0];
                    int targetX;
                    if (ballX < 3145728) {
                        targetX = ballX - 131072;
                    }
                    else {
                        targetX = ballX + 131072;
                    }
                    applyAction(players[nearest], teamState, targetX, AppMidlet.ballState[1], 25);
                    activePlayers[team] = players[nearest];
                    break;
                }
                break;
            }
            // Keeper holds the ball: players 1..10 walk to the layout, and unless includeKeeper is
            // false the keeper walks to (48, 10) or (48, 150) by orientation in action 27.
            case 10: {
                layoutSlots(teamState, possessionSide, false, false);
                for (int i = 1; i < 11; ++i) {
                    applyAction(players[i], teamState, teamState[9 + i * 2 + 0], teamState[9 + i * 2 + 1], 5);
                }
                if (possessionSide == team && includeKeeper) {
                    int targetY = 10;
                    if ((teamState[6] == 0)) {
                        targetY = 150;
                    }
                    AppMidlet.passTargetTicks = 0;
                    applyAction(players[0], teamState, 3145728, targetY << 16, 27);
                    activePlayers[team] = players[0];
                    break;
                }
                break;
            }
            // Free kick: the defending team builds a wall with formWall, and the taker walks to
            // the ball in action 29.
            case 11: {
                moveTeamToFormation(players, teamState, false);
                AppMidlet.actionPending = true;
                if (possessionSide != team) {
                    formWall(team);
                    break;
                }
                final int nearest = findSetPieceTaker(team, 5);
                AppMidlet.passTargetTicks = 0;
                applyAction(players[nearest], teamState, AppMidlet.ballState[0], AppMidlet.ballState[1], 29);
                activePlayers[team] = players[nearest];
                break;
            }
            // Penalty: formation walk in penalty mode; the role 9 taker walks to 2 units from the
            // ball on the side away from the goal it attacks, in action 31.
            case 12: {
                moveTeamToFormation(players, teamState, false);
                if (possessionSide == team) {
                    final int nearest = findSetPieceTaker(team, 9);
                    int offsetY = -131072;
                    if ((teamState[6] == 0)) {
                        offsetY = -offsetY;
                    }
                    applyAction(players[nearest], teamState, AppMidlet.ballState[0], AppMidlet.ballState[1] + offsetY, 31);
                    activePlayers[team] = players[nearest];
                    break;
                }
                break;
            }
            // Send-off: everyone stands and the sent-off player walks to (-20, 80), off the left
            // touchline.
            case 13: {
                for (int i = 10; i >= 0; --i) {
                    applyAction(players[i], teamState, 0, 0, 4);
                }
                if (AppMidlet.sentOffTeam == team) {
                    applyAction(players[AppMidlet.sentOffNumber], teamState, -1310720, 5242880, 5);
                    break;
                }
                break;
            }
            // Shoot-out kick: outfield players wait at (24, 80), and the kicking team's role 9
            // taker is reset, placed at (48, 120) and sent toward the ball in action 31.
            case 14: {
                positionForShootout(players, teamState);
                if (possessionSide == team) {
                    final int nearest = findSetPieceTaker(team, 9);
                    resetPlayer(players[nearest], teamState, nearest);
                    players[nearest][0] = 3145728;
                    players[nearest][1] = 7864320;
                    applyAction(players[nearest], teamState, AppMidlet.ballState[0], AppMidlet.ballState[1] - 3, 31);
                    activePlayers[team] = players[nearest];
                    break;
                }
                break;
            }
        }
    }
    
    /**
     * Places every player still on the pitch directly on its layout spot, standing; slot 9 of the
     * team with the ball stands 4 units along its [24] direction, and [5] = 11 marks the team
     * ready for drawMatch's phase 2 check.
     */
    private static void snapToFormation(int[] teamState) {
        layoutSlots(teamState, possessionSide, true, false);
        final int team = teamState[0];
        for (int i = 0; i < 11; ++i) {
            if (teamPlayers[team][i][32] < 4) {
                if (team == possessionSide && i == 9) {
                    setPosition(teamPlayers[team][i], teamState[9 + i * 2 + 0], teamState[9 + i * 2 + 1] + (4 * teamPlayers[team][i][24] << 16));
                }
                else {
                    setPosition(teamPlayers[team][i], teamState[9 + i * 2 + 0], teamState[9 + i * 2 + 1]);
                }
                applyAction(teamPlayers[team][i], teamState, 0, 0, 4);
            }
        }
        teamState[5] = 11;
    }
    
    private static void formWall(final int team) {
        boolean inRange = false;
        // Goal posts are taken as x 42 and 54; the post on the ball's side of centre counts as
        // near.
        final boolean leftHalf = ballState[0] < 3145728;
        int nearPostX;
        int farPostX;
        if (leftHalf) {
            nearPostX = 42;
            farPostX = 54;
        }
        else {
            nearPostX = 54;
            farPostX = 42;
        }
        int depth;
        // Distance to the goal line, which is y = 160 when teamStates[team][6] is 0 and y = 0
        // otherwise.
        if (teamStates[team][6] == 0) {
            depth = 160 - (ballState[1] >> 16);
        }
        else {
            depth = ballState[1] >> 16;
        }
        final int dx1 = nearPostX - (ballState[0] >> 16);
        final int dx2 = farPostX - (ballState[0] >> 16);
        final int dist1Sq = dx1 * dx1 + depth * depth;
        final int dist2Sq = dx2 * dx2 + depth * depth;
        // A wall forms only when the ball is at least 11 units from the goal line and both posts
        // are within 64 units (4096 is 64 squared).
        if (depth >= 11 && dist1Sq < 4096) {
            inRange = (dist2Sq < 4096);
        }
        if (!inRange) {
            return;
        }
        final int dist1 = integerSqrt(dist1Sq);
        final int dist2 = integerSqrt(dist2Sq);
        if (dist1 <= 0 || dist2 <= 0) {
            return;
        }
        if ((teamStates[team][6] == 1)) {
            depth = -depth;
        }
        // Points 10 units from the ball toward each post; the wall line runs from the first toward
        // the second.
        final int ux1 = dx1 * 10 / dist1;
        final int uy1 = depth * 10 / dist1;
        final int ux2 = dx2 * 10 / dist2;
        final int uy2 = depth * 10 / dist2;
        final int lineX = ux2 - ux1;
        final int lineY = uy2 - uy1;
        final int lineLength = integerSqrt(lineX * lineX + lineY * lineY);
        if (lineLength <= 0) {
            return;
        }
        // Spread four units evenly along the line between both posts
        final int stepX = (lineX * 3 << 16) / lineLength;
        final int stepY = (lineY * 3 << 16) / lineLength;
        int x = (ux1 << 16) + ballState[0];
        int y = (uy1 << 16) + ballState[1];
        for (int i = 0; i < 4; ++i) {
            applyAction(teamPlayers[team][i + 7], teamStates[team], x, y, 35);
            x += stepX;
            y += stepY;
        }
    }
    
    private static void positionForShootout(final int[][] players, final int[] teamState) {
        final int teamIndex = teamState[0];
        for (int i = 0; i < 11; ++i) {
            if (i != 0) {
                scratchPosition[0] = 1572864;
                scratchPosition[1] = 5242880;
                applyAction(players[i], teamState, scratchPosition[0], scratchPosition[1], 5);
            }
            else {
                if (teamIndex == possessionSide) {
                    // The keeper goes to x 16 for the controlled team and 48 otherwise, at y 158.
                    // The others walk to (24, 80); scratchPosition is only scratch.
                    scratchPosition[0] = 1048576;
                }
                else {
                    scratchPosition[0] = 3145728;
                }
                scratchPosition[1] = 10354688;
                setPosition(players[i], scratchPosition[0], scratchPosition[1]);
                applyAction(players[i], teamState, scratchPosition[0], scratchPosition[1], 4);
                // The keeper takes orientation 0 and direction -1 whatever its team.
                players[i][24] = -1;
                players[i][18] = 0;
            }
        }
    }
    
    private static void resetPlayer(final int[] player, final int[] teamState, final int slot) {
        // Fields 32..36 survive the reset, keeping status, name index and skills.
        for (int i = 0; i < 32; ++i) {
            player[i] = 0;
        }
        player[12] = slot;
        player[18] = teamState[6];
        // Shift binds after + and *, so this is 1 << ((10 - slot) * 2 + team). Each of the 22
        // units gets its own movingPlayerBits bit: slot 10 of team 0 is bit 0, slot 0 of team 1 is bit 21.
        player[7] = 1 << (10 - slot) * 2 + teamState[0];
        // [24] is +1 for orientation 1 and -1 for orientation 0; many checks multiply by it to
        // tell ahead from behind.
        if (player[18] == 1) {
            player[24] = 1;
        }
        else {
            player[24] = -1;
        }
    }
    
    /**
     * Clears charges, release flags and the three receivers; called whenever possession or a kick
     * changes.
     */
    private static void resetTurnState() {
        shotCharging = (passCharging = false);
        farReceiver = (nearReceiver = (forwardReceiver = -1));
        shotPower = (passPower = 5);
        shotCharging = (passCharging = false);
        passPower = 5;
        passReleased = (shotReleased = false);
    }
    
    /**
     * Sets a player's action and the table-driven setup for it, then does the action's own aiming.
     * Moves started through aimAt also set the moving bit.
     */
    private static void applyAction(final int[] player, final int[] teamState, final int targetX, final int targetY, int action) {
        // Players with status 4 (off the pitch) never change action.
        if (player[32] == 4) {
            return;
        }
        // Team 0's chase actions 20 and 21 become 12, which update drives from the keys.
        if (teamState[0] == 0) {
            if ((action == 20)) {
                action = 12;
            }
            else if ((action == 21)) {
                action = 12;
            }
        }
        // -1 stands for "stand still".
        if ((action == -1)) {
            action = 4;
        }
        final int row = action << 2;
        final int slot = player[12];
        player[10] = action;
        player[17] = (actionTable[row + 0] & 0xFF);
        player[16] = actionTable[row + 1];
        player[11] = actionTable[row + 2];
        // Delay and animation step restart with every new action.
        player[22] = 0;
        player[8] = 0;
        // The fourth byte of each table row selects extra setup steps
        final byte flags;
        // Bit 0x1 aims at the target and 0x2 clears the moving bit. 0x4 counts the player in
        // teamState[5], 0x8 and 0x10 set a facing, 0x20 fills player[22] from skill, and 0x40 copies
        // clockMinute.
        if (((flags = actionTable[row + 3]) & 0x1) != 0x0) {
            aimAt(player, targetX, targetY);
        }
        if ((flags & 0x2) != 0x0) {
            movingPlayerBits &= ~player[7];
        }
        if ((flags & 0x4) != 0x0) {
            ++teamState[5];
        }
        if ((flags & 0x8) != 0x0) {
            if (player[0] < 3145728) {
                player[25] = 8;
            }
            else {
                player[25] = 24;
            }
        }
        if ((flags & 0x10) != 0x0) {
            if (player[18] == 0) {
                player[25] = 16;
            }
            else {
                player[25] = 0;
            }
        }
        if ((flags & 0x20) != 0x0) {
            // Example: skill 0 gives 18 - (18 >> 2) = 14 frames, skill 1 gives 18 and skill 2
            // gives 18 - (-18 >> 2) = 23.
            player[22] = 18 - ((1 - FifaMenu.skillLevel) * 18 >> 2);
        }
        if ((flags & 0x40) != 0x0) {
            player[21] = clockMinute;
        }
        // Standing faces the ball: the angle is rounded to 8 sectors, and sectors 3..6 give facing
        // 16 while the rest give 0.
        if ((action == 4)) {
            final int dx = AppMidlet.ballState[0] - player[0] >> 16;
            final int dy = AppMidlet.ballState[1] - player[1] >> 16;
            int facing;
            // Closer than 3 pixels, facing comes from the player's side instead of the angle.
            if (dx * dx + dy * dy < 9) {
                if (player[18] == 0) {
                    facing = 4;
                }
                else {
                    facing = 0;
                }
            }
            else {
                final int sector = (approximateAngle(dx, dy) + 16 & 0xE0) >> 5;
                if (sector > 2 && sector <= 6) {
                    facing = 4;
                }
                else {
                    facing = 0;
                }
            }
            player[25] = facing << 2;
            movingPlayerBits &= ~player[7];
            return;
        }
        // Action 1 walks the player to its own slot target in teamState.
        if ((action == 1)) {
            aimAt(player, teamState[9 + slot * 2 + 0], teamState[9 + slot * 2 + 1]);
            return;
        }
        if ((action == 18)) {
            aimAt(player, AppMidlet.ballState[0], AppMidlet.ballState[1]);
            return;
        }
        // A receiver starts with 9 frames of waiting before update sends it chasing a loose ball.
        if ((action == 9)) {
            player[21] = 9;
            return;
        }
        // Starting a dribble: [6] = 10000 keeps the move from timing out, receivers and charges
        // are cleared, and the ball is carried 2 units along [24] through ballState[18].
        if ((action == 10)) {
            player[21] = 0;
            player[30] = 0;
            player[6] = 10000;
            player[27] = -1;
            player[28] = (player[26] = -1);
            player[14] = 1;
            player[3] = 0;
            passPower = 5;
            shotPower = 5;
            passReleased = (shotReleased = false);
            shotCharging = (passCharging = false);
            if (teamState[0] == 0) {
                // & -17 clears bit 16, the pass key, so the press that won the ball does not pass
                // it straight away.
                AppMidlet.keyState &= -17;
            }
            else {
                // AI dribblers get a random shooting-range change of -7..8 in [31].
                player[31] = (((nextRandom() & 0xFF) & 0xF) - 7);
            }
            // Computes (player[24] * speed) << 9, a starting y velocity along the player's direction.
            player[4] = (player[24] * (player[34] & 0xFF) << 9);
            movingPlayerBits |= player[7];
            AppMidlet.ballState[17] = 0;
            AppMidlet.ballState[18] = player[24] * 2 << 16;
            if (player[18] == 0) {
                player[25] = 16;
                return;
            }
            player[25] = 0;
            return;
        }
        else if ((action == 12)) {
            if (teamState[0] == 0) {
                player[6] = 10000;
                // A team 0 player that is still moving keeps its course. Otherwise it stops and bit
                // 16 of keyState is cleared.
                if ((movingPlayerBits & player[7]) != 0x0) {
                    return;
                }
                AppMidlet.keyState &= -17;
                player[17] = 30;
                player[3] = (player[4] = 0);
                if (player[18] == 0) {
                    player[25] = 16;
                    return;
                }
                player[25] = 0;
                return;
            }
            else {
                // Team 1 in action 12 closes on the opposing active player, leading 16 frames of
                // its velocity while it moves, and records its facing in [20].
                final int[] opponent = activePlayers[teamState[0] ^ 0x1];
                int aimX;
                int aimY;
                if ((movingPlayerBits & opponent[7]) != 0x0) {
                    aimX = opponent[0] + (opponent[3] << 4);
                    aimY = opponent[1] + (opponent[4] << 4);
                }
                else {
                    aimX = opponent[0];
                    aimY = opponent[1];
                }
                player[20] = opponent[25];
                aimAt(player, aimX, aimY);
                return;
            }
        }
        else if ((action == 20 || action == 21 || action == 45)) {
            int aimX;
            int aimY;
            if (action == 20 || action == 45) {
                if (AppMidlet.ballState[11] == 0) {
                    aimX = AppMidlet.ballState[0] + (AppMidlet.ballState[3] << 2);
                    aimY = AppMidlet.ballState[1] + (AppMidlet.ballState[4] << 2);
                }
                else {
                    aimX = AppMidlet.ballState[0];
                    aimY = AppMidlet.ballState[1];
                }
            }
            else {
                final int[] opponent = activePlayers[teamState[0] ^ 0x1];
                if ((movingPlayerBits & opponent[7]) != 0x0) {
                    aimX = opponent[0] + (opponent[3] << 4);
                    aimY = opponent[1] + (opponent[4] << 4);
                }
                else {
                    aimX = opponent[0];
                    aimY = opponent[1];
                }
            }
            aimAt(player, aimX, aimY);
            player[6] = 100;
            player[20] = 40000;
            player[21] = 8;
            return;
        }
        else if ((action == 39 || action == 40)) {
            final int savedSpeed = player[34];
            // Speed is doubled only while aimAt runs, giving double velocity and half the travel
            // count. The saved word and its reciprocal are restored so the upper bytes of player[34]
            // survive. The low byte must be nonzero or the division fails.
            player[34] = (player[34] & 0xFF) << 1;
            player[35] = 32768 / player[34];
            aimAt(player, targetX, targetY);
            player[34] = savedSpeed;
            player[35] = 32768 / (savedSpeed & 0xFF);
            return;
        }
        else if ((action == 33)) {
            player[25] = (approximateAngle(AppMidlet.ballState[0] + (AppMidlet.ballState[3] >> 1) - player[0] >> 16, AppMidlet.ballState[1] + (AppMidlet.ballState[4] >> 1) - player[1] >> 16) >> 3);
            movingPlayerBits |= player[7];
            final int index = player[25] << 3;
            player[3] = sinTable[index] * (player[34] & 0xFF) >> 8;
            player[4] = sinTable[(index + 64 & 0xFF)] * (player[34] & 0xFF) >> 8;
            player[6] = 13;
            return;
        }
        else if ((action == 15)) {
            AppMidlet.ballState[11] = 1;
            AppMidlet.ballState[0] = player[0];
            AppMidlet.ballState[1] = player[1];
            AppMidlet.ballState[2] = 204800;
            player[14] = 1;
            return;
        }
        else {
            if ((action == 44)) {
                final int savedSpeed = player[34];
                player[34] = ((player[34] & 0xFF) * 3 >> 1);
                player[35] = 32768 / player[34];
                aimAt(player, targetX, targetY);
                player[34] = savedSpeed;
                player[35] = 32768 / (savedSpeed & 0xFF);
                return;
            }
            if ((action == 5 && player[12] == 0)) {
                if (targetY < 0 || targetY >= 10485760) {
                    if (targetY < 0) {
                        aimAt(player, targetX, 100);
                    }
                    else {
                        aimAt(player, targetX, 10420224);
                    }
                }
            }
            return;
        }
    }
    
    private static void setPosition(final int[] player, final int x, final int y) {
        player[0] = x;
        player[1] = y;
    }
    
    private static void aimAt(final int[] player, final int targetX, final int targetY) {
        if (player[32] <= 4) {
            // Positions are 16.16 fixed point; work in whole pixels here
            final int dx = targetX - player[0] >> 16;
            final int dy = targetY - player[1] >> 16;
            final int distance = integerSqrt(dx * dx + dy * dy);
            final int angle = approximateAngle(dx, dy);
            // player[35] holds 32768 / speed, so the count is about distance * 128 / speed; 64
            // pixels at speed 32 gives 256.
            player[6] = distance * player[35] >> 8;
            player[3] = sinTable[angle] * (player[34] & 0xFF) >> 7;
            player[4] = sinTable[(angle + 64 & 0xFF)] * (player[34] & 0xFF) >> 7;
            player[8] = (nextRandom() & 3) << 2;
            player[25] = (angle + 16 & 0xE0) >> 3;
            // A set bit marks the player as moving; action 4 and table flag 0x2 clear it.
            movingPlayerBits |= player[7];
        }
    }
    
    private static void turnToward(final int[] player, final int targetX, final int targetY) {
        final int dx = targetX - player[0] >> 16;
        final int dy = targetY - player[1] >> 16;
        final int distance = integerSqrt(dx * dx + dy * dy);
        final int angle = approximateAngle(dx, dy);
        final int turn;
        // The difference is wrapped to -16..15, and the update happens only when the new direction
        // is within 8 steps of the current one, either way.
        if ((turn = (((angle + 16 & 0xE0) >> 3) - player[25] + 16 & 0x1F) - 16) >= -8 && turn <= 8) {
            player[6] = distance * player[35] >> 8;
            player[3] = sinTable[angle] * (player[34] & 0xFF) >> 7;
            player[4] = sinTable[(angle + 64 & 0xFF)] * (player[34] & 0xFF) >> 7;
            player[25] = (angle + 16 & 0xE0) >> 3;
        }
    }
    
    private static void kickBall(final int[] player, final int angle, final int speed) {
        ballState[3] = sinTable[angle] * speed >> 7;
        ballState[4] = sinTable[(angle + 64 & 0xFF)] * speed >> 7;
        ballState[5] = 0;
        lastKickerTimer = 5;
        // Records the shooter's bit; player[14] and ballState[11] are cleared here and set to 1 by
        // action 15.
        lastKickerBit = player[7];
        player[14] = 0;
        ballState[11] = 0;
        resetTurnState();
    }
    
    private static boolean shootAtGoal(final int[] player, final int team, final int spread, final boolean precise) {
        int charge = AppMidlet.shotPower;
        AppMidlet.shotPower = 5;
        shotReleased = false;
        final boolean setPiece = (AppMidlet.matchPhase & 0xC0000) != 0x0;
        // A powered shot needs open play, no precise flag and charge above 35. Team 1 also loses
        // the chance on half of its random draws.
        final boolean powered = !setPiece && !precise && (team != 1 || (nextRandom() & 0x1) != 0x1) && charge > 35;
        boolean wild = false;
        int angle;
        if (setPiece) {
            int base = 0;
            if (!inShootout) {
                // base is 0 or 128 (a half turn), chosen by the player's side; a shoot-out always uses
                // 0.
                base = 128 * (1 - player[18]);
            }
            if (aimOffset > 0 && aimOffset < 55) {
                aimOffset = aimOffset * 3 >> 1;
            }
            else {
                aimOffset = (aimOffset << 1) / 3;
            }
            if ((AppMidlet.ballState[1] >> 16 < 80)) {
                angle = (base - aimOffset & 0xFF);
            }
            else {
                angle = (base + aimOffset & 0xFF);
            }
        }
        else {
            int dx;
            if ((dx = 48 - (player[0] >> 16)) > 0) {
                dx += spread;
            }
            else {
                dx -= spread;
            }
            int dy;
            if ((player[18] == 0)) {
                dy = -(player[1] >> 16);
            }
            else {
                dy = 160 - (player[1] >> 16);
            }
            if (dy < -100 || dy > 100) {
                wild = true;
            }
            int direction = approximateAngle(dx, dy);
            int deviation;
            // This is the gap between goal direction and facing on the 256-step circle, folded
            // into 0..128. Above 96, an imprecise shot goes where the player faces.
            if ((deviation = (direction - (player[25] << 3))) < 0) {
                deviation = -deviation;
            }
            if (deviation > 128) {
                deviation = 256 - deviation;
            }
            if (wild) {
                direction = 128 * (1 - player[18]);
            }
            else if (!precise && deviation > 96) {
                direction = player[25] << 3;
            }
            // Power in byte 2 of player[34] narrows the scatter; power 160 gives 64 - 20 = 44.
            final int scatter = 64 - ((player[34] >> 16 & 0xFF) >> 3);
            angle = (direction + (scatter >> 1) - (((nextRandom() & 0x7F) + (nextRandom() & 0x7F)) * scatter >> 8) & 0xFF);
        }
        if (wild) {
            charge = 0;
        }
        else {
            ++FifaMenu.matchStats[2 + team];
        }
        if (wild) {
            kickBall(player, angle, 50 + (player[34] >> 16 & 0xFF));
        }
        else if (!setPiece && !powered) {
            kickBall(player, angle, player[34] >> 16 & 0xFF);
        }
        else {
            kickBall(player, angle, ((player[34] >> 16 & 0xFF) * ((charge << 16) / 70) >> 15) + 1);
        }
        // Below ballState[2] of 2 << 16, the lift starts at 69632 (1.0625 << 16).
        if (ballState[2] < 131072) {
            ballState[5] = 69632;
        }
        if (setPiece) {
            if (aimHeight != 0) {
                ballState[5] = 86016 + (charge << 8);
            }
            if ((nextRandom() & 0xFF) < 168 && charge > 52) {
                ballState[5] += 8192 + charge << 3;
            }
        }
        else if (wild) {
            ballState[5] = 100000;
        }
        else if (powered) {
            ballState[5] = 69632 + (charge << 7);
        }
        ballState[12] = 0;
        return true;
    }

    private static void passBall(int[] player, int team, int speed, int receiverSlot) {
        // a negative speed asks for one derived from the distance
        int autoSpeed = (speed < 0) ? 1 : 0;
        if (autoSpeed == 0) {
            speed = speed * 3 >> 1;
        }
        passPower = 5;
        passCharging = false;
        passReleased = false;
        if (possessionSide == 1) {
            switchRankTimer = -1;
        }
        int[] receiver = teamPlayers[team][receiverSlot];
        int offsetY = receiver[18] * 2 << 16;
        int dx = receiver[0] - ballState[0] >> 16;
        int dy = receiver[1] + offsetY - ballState[1] >> 16;
        int angle = approximateAngle(dx, dy);
        int distanceSq = dx * dx + dy * dy;
        int upSpeed = 0;
        // Lift is only computed beyond 20 units (400 squared) or when the speed is automatic;
        // otherwise upSpeed stays 0.
        if ((distanceSq > 400) || (autoSpeed != 0)) {
            int dist = integerSqrt(distanceSq);
            if (autoSpeed != 0) {
                if ((speed = dist << 6 >> 4) < 4) {
                    speed = 4;
                }
                if (speed > 150) {
                    speed = 150;
                }
            }
            // Distance 50 at speed 150 gives a lift of 5461, or 6229 in auto mode. upSpeed below is lift
            // * 24.
            int lift = (dist << 14) / speed;
            if (autoSpeed != 0) {
                lift += 768;
                speed <<= 1;
            }
            upSpeed = (lift * 12288) >> 9;
        }
        kickBall(player, angle, speed);
        ballState[5] = upSpeed;
        applyAction(receiver, teamStates[team], 0, 0, 9);
        if (autoSpeed != 0) {
            receiver[21] = 72;
            receiver[22] = 72;
        }
        ballState[12] = 1;
    }

    /**
     * Each team record is 360 bytes after a 24-byte header. Bytes 16-21 fill teamStates and
     * kitColors, and eleven 22-byte entries start at byte 30, each a 16-byte name followed by
     * packed nibbles.
     */
    public static void loadSquad(byte[] buffer, int teamId, byte[] lineup, int team, boolean doBoost) {
        int offset = 24 + teamId * 360;
        teamStates[team][1] = buffer[offset + 16] & 0xff;
        teamStates[team][2] = buffer[offset + 17] & 0xff;
        kitColors[team * 4 + 0] = (byte) (buffer[offset + 18] & 0xff);
        kitColors[team * 4 + 1] = (byte) (buffer[offset + 19] & 0xff);
        kitColors[team * 4 + 2] = (byte) (buffer[offset + 20] & 0xff);
        kitColors[team * 4 + 3] = (byte) (buffer[offset + 21] & 0xff);
        int boost;
        // For side 0, boost is -12, 0 or 20 at skill 0, 1 or 2, and skill 0 is then quadrupled to
        // -48. Because boost is subtracted, a negative value raises shot power and runSpeed.
        if (team == 0) {
            boost = (FifaMenu.skillLevel - 1) * 12;
            if (FifaMenu.skillLevel == 2) {
                boost += 8;
            }
            if (FifaMenu.gameMode == 2) {
                boost += FifaMenu.handicap;
            }
        } else {
            if (doBoost) {
                // Shifts teamStates[1][2], freshly read from the buffer, by the difference of the two
                // [8] counters that scoreGoal increments, then keeps it within 0..10.
                int difficulty = teamStates[1][8] - teamStates[0][8];
                teamStates[1][2] += difficulty;
                if (teamStates[1][2] < 0) {
                    teamStates[1][2] = 0;
                }
                if (teamStates[1][2] > 10) {
                    teamStates[1][2] = 10;
                }
            }
            boost = 0;
            if (FifaMenu.gameMode == 2) {
                boost = -FifaMenu.handicap;
            }
        }
        if ((team == 0) && (FifaMenu.skillLevel == 0)) {
            boost <<= 2;
        }
        int pos = offset + 30;
        for (int num = 0; num < 11; num++) {
            int[] player = teamPlayers[team][num];
            int storedIndex;
            // A null lineup keeps the stored order; otherwise lineup[num] picks which stored
            // entry fills slot num.
            if (lineup == null) {
                storedIndex = num;
            } else {
                storedIndex = lineup[num];
            }
            int dataPos = pos + storedIndex * 22;
            if (team == 0) {
                player[32] = FifaMenu.playerStatus[storedIndex];
            }
            player[36] = storedIndex;
            System.arraycopy(buffer, dataPos, FifaMenu.playerNames[11 * team + num], 0, 16);
            int speedBase = (num == 0) ? 100 : 128;
            // player[33] is the global slot 0..21, which also indexes playerNames.
            player[33] = 11 * team + num;
            int tech = (buffer[dataPos + 16] >> 4) & 0xf;
            // Shot power is nibble * 128 / 10 + 170 - boost. Nibble 5 at boost 0 gives 234, while
            // nibble 7 gives 259 and is clamped.
            int shotStrength = (buffer[dataPos + 16] & 0xf) << 7;
            shotStrength /= 10;
            shotStrength += 170 - boost;
            int tackling = (buffer[dataPos + 18] >> 4) & 0xf;
            tackling *= 128;
            tackling /= 10;
            tackling += 64;
            // Run speed is (nibble * 32 / 10 + base - boost) / 2, with a base of 100 for slot 0 and
            // 128 otherwise. Nibble 10 with base 128 gives 80, so player[35] is 32768 / 80 = 409.
            // player[35] uses the unclamped runSpeed, so runSpeed must stay positive.
            int runSpeed = (buffer[dataPos + 17] & 0xf) << 5;
            runSpeed /= 10;
            runSpeed += speedBase - boost;
            runSpeed >>= 1;
            if ((team == 1) && (FifaMenu.cheatsOn[1])) {
                runSpeed = 1;
            }
            player[35] = 32768 / runSpeed;
            if (shotStrength > 254) {
                shotStrength = 254;
            }
            if (tech > 254) {
                tech = 254;
            }
            if (tackling > 254) {
                tackling = 254;
            }
            if (runSpeed > 254) {
                runSpeed = 254;
            }
            player[34] = tech << 24 | shotStrength << 16 | tackling << 8 | runSpeed;
        }
    }

    /**
     * Acts only while a player holds the ball, matchPhase has neither 0x800 nor 0x100000 set, and
     * keeper[10] is 4, or keeper[10] is 5 within about 11 units (under 120 squared). It aims where
     * ballState will be two ticks ahead.
     */
    private static void positionKeeper(int[] keeper, int team) {
        int ballX = ballState[0] + (ballState[3] << 1);
        int ballY = ballState[1] + (ballState[4] << 1);
        int diffVectX = ballX - keeper[0] >> 8;
        int diffVectY = ballY - keeper[1] >> 8;
        if ((!ballLoose) && ((keeper[10] == 4) || ((((diffVectX * diffVectX + diffVectY * diffVectY) >> 16) < 120) && (keeper[10] == 5))) && (((matchPhase & 0x100800) == 0))) {
            int goalDistance = ballY;
            if (goalDistance < 0) {
                goalDistance = -goalDistance;
            }
            if (teamStates[team][6] == 0) {
                goalDistance = 10485760 - goalDistance;
            }
            int targetX = 20768 * (ballX >> 16) + 2162688;
            int targetY = 12320 * (goalDistance >> 16);
            if (teamStates[team][6] == 0) {
                targetY = 10485760 - targetY;
            }
            int offX = targetX - keeper[0] >> 8;
            int offY = targetY - keeper[1] >> 8;
            if ((((diffVectX * diffVectX + diffVectY * diffVectY) >> 16) < 0) && ((offX > 50) || (offX < -50))) {
                applyAction(keeper, teamStates[team], ballState[0], targetY, 5);
                return;
            }
            // The action is only re-issued when the keeper is more than about 0.77 units off target.
            if (((offX * offX + offY * offY) >> 8 > 150) || ((offX * offX + offY * offY) >> 8 < -150)) {
                applyAction(keeper, teamStates[team], targetX, targetY, 5);
            }
        }
    }

    public static Image decodeImage(byte[] backbuffer, byte[] image, int size, int num) {
        int w = (image[4] & 0xff) | (((image[5] & 0xff) << 8));
        System.arraycopy(image, 8 + w * num, backbuffer, (image[0] & 0xff) | (((image[1] & 0xff) << 8)), w);
        return Image.createImage(backbuffer, 0, size);
    }

    // CRC-32 over the four bytes before start up to end
    private static int crc32(byte[] buf, int start, int end) {
        start -= 4;
        end -= start;
        int crc = -1;
        for (int i = 0; i < end; i++) {
            int j, t8 = crc ^ (buf[i + start] & 0xff);
            t8 &= 0xff;
            for (j = 0; j < 8; j++) {
                if ((t8 & 1) != 0) {
                    t8 = 0xedb88320 ^ (t8 >>> 1);
                } else {
                    t8 = t8 >>> 1;
                }
            }
            crc = crc >>> 8 ^ t8;
        }
        return ~crc;
    }

    // Writes two shaded colour ramps into the image data and recomputes the checksum after it
    private static Image createTintedImage(byte[] buffer, int size, int firstColorIndex, int secondColorIndex) {
        int firstColor = ((paletteData[firstColorIndex * 4 + 0] & 0xff) | (((paletteData[firstColorIndex * 4 + 1] & 0xff) << 8) | ((paletteData[firstColorIndex * 4 + 2] & 0xff) << 16) | ((paletteData[firstColorIndex * 4 + 3] & 0xff) << 24))), secondColor = ((paletteData[secondColorIndex * 4 + 0] & 0xff) | (((paletteData[secondColorIndex * 4 + 1] & 0xff) << 8) | ((paletteData[secondColorIndex * 4 + 2] & 0xff) << 16) | ((paletteData[secondColorIndex * 4 + 3] & 0xff) << 24)));
        int dataLen = ((buffer[33] & 0xff) << 24) | ((buffer[34] & 0xff) << 16) | ((buffer[35] & 0xff) << 8) | (buffer[36] & 0xff);
        // Palette entries 0-2 come from secondColor and 3-5 from firstColor, three bytes each. Row y
        // darkens every channel by (50 - 10y) * y, which is 0, 40 or 60, floored at 0, so a
        // channel of 200 gives 200, 160 and 140. The chunk must hold at least 18 data bytes.
        for (int y = 0; y < 3; y++) {
            for (int x = 0; x < 3; x++) {
                int shade = ((firstColor >> ((2 - x) << 3)) & 0xff) - (((50 - y * 10)) * y);
                if (shade < 0) {
                    shade = 0;
                }
                buffer[(9 + y * 3) + x + 41] = (byte) (shade & 0xff);
                shade = ((secondColor >> ((2 - x) << 3)) & 0xff) - (((50 - y * 10)) * y);
                if (shade < 0) {
                    shade = 0;
                }
                buffer[(0 + y * 3) + x + 41] = (byte) (shade & 0xff);
            }
        }
        int crc = crc32(buffer, 41, 41 + dataLen);
        buffer[41 + dataLen + 0] = (byte) ((crc >> 24) & 0xff);
        buffer[41 + dataLen + 1] = (byte) ((crc >> 16) & 0xff);
        buffer[41 + dataLen + 2] = (byte) ((crc >> 8) & 0xff);
        buffer[41 + dataLen + 3] = (byte) ((crc >> 0) & 0xff);
        return Image.createImage(buffer, 0, size);
    }

    /**
     * Records are 4 bytes (width, height, source x, source y) when unanchored is true. Otherwise they
     * are 6 bytes, and bytes 4 and 5 are an anchor subtracted from the position. The clip limits
     * the sheet to one cell and is still set on return.
     */
    public static void drawSprite(Graphics dc, Image image, byte[] spriteData, int index, int x, int y, boolean unanchored) {
        int offset = index * ((unanchored) ? 4 : 6);
        if (!unanchored) {
            x -= spriteData[offset + 4] & 0xff;
            y -= spriteData[offset + 5] & 0xff;
        }
        dc.setClip(x, y, spriteData[offset + 0] & 0xff, spriteData[offset + 1] & 0xff);
        dc.drawImage(image, x - (spriteData[offset + 2] & 0xff), y - (spriteData[offset + 3] & 0xff), Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Scores [2 + possessionSide] before releaseBall, because releaseBall clears ballState[11].
     */
    private static void handleBallOut(int edge) {
        outOfPlayArmed = 0;
        if (ballState[11] == 1) {
            FifaMenu.matchStats[2 + possessionSide]++;
        }
        releaseBall();
        resetTurnState();
        int px = ballState[0];
        px >>= 16;
        px -= 48;
        int scored;
        // A goal needs x within 8 units of 48, height under 6, and edge other than 1.
        // Otherwise x, y and height are saved into [6..8] for awardRestart.
        if ((edge != 1) && (px > -8) && (px < 8) && (ballState[2] < (6 << 16))) {
            scoreGoal(edge);
            scored = 1;
        } else {
            outOfPlayEdge = edge;
            System.arraycopy(ballState, 0, ballState, 6, 3);

            frameTimer = 30;
            matchPhase = 32;
            runCommand(teamStates[0], 4, false);
            runCommand(teamStates[1], 4, false);
            scored = 0;
            if (!inShootout) {
                SoundManager.playSound(0);
            }
        }
        if (inShootout) {
            keeperDive = -1;
            int slot = roundIndex;
            if (slot > 10) {
                slot = 8 + ((slot - 1) & 1);
            } else {
                slot--;
            }
            if (penaltyResults[slot] == -1) {
                penaltyResults[slot] = (byte) scored;
                SoundManager.playSound(0);
            }
        }
    }

    private static void scoreGoal(int c) {
        int lastTeam = possessionSide;
        if (lastTouchNumber == 0) {
            lastTeam = lastTeam ^ 1;
        }
        if (c == 2) {
            // 147456 is 2.25 << 16. The new side is c ^ teamStates[0][6].
            ballState[1] -= 147456;
            c = 1;
        } else {
            ballState[1] += 147456;
            c = 0;
        }
        possessionSide = (c ^ teamStates[0][6]);
        ballState[3] = 0;
        ballState[4] = 0;
        ballState[5] = 0;
        vibrateIfEnabled(300);
        SoundManager.playSound(2);

        FifaMenu.matchStats[possessionSide ^ 1]++;
        if (lastTeam != possessionSide) {
            FifaMenu.matchStats[4 + (possessionSide ^ 1)]++;
        }
        teamStates[possessionSide ^ 1][8]++;
        scorerNumber = lastHolderNumber;

        if (inShootout) {
            keeperDive = -1;
            frameTimer = 36;
            matchPhase = 2048;

        } else {
            frameTimer = 36;
            if (lastTeam == possessionSide) {
                matchPhase = 128;
                c = 4;
            } else {
                matchPhase = 64;
                c = 3;
            }
            runCommand(teamStates[possessionSide ^ 1], c, false);
            runCommand(teamStates[possessionSide], 4, false);

        }
    }

    private static void awardRestart(int edge) {
        ballState[3] = 0;
        ballState[4] = 0;
        ballState[5] = 0;
        if (!inShootout) {
            // Restores the position handleBallOut saved in [6..8]; a shoot-out keeps the current
            // position instead.
            System.arraycopy(ballState, 6, ballState, 0, 3);
        }
        int lastTeam = possessionSide;
        if (edge == 1) {
            if (inShootout) {
                keeperDive = -1;
                frameTimer = 18;
                matchPhase = 2048;
            } else {
                possessionSide = (lastTeam ^ 1);
                runCommand(teamStates[0], 7, false);
                runCommand(teamStates[1], 7, false);
                matchPhase = 16384;
                if (ballState[8] > 196608) {
                    ballState[2] = 196608;
                }
            }
            return;
        }
        int x, y, angle;
        int flip;
        if (edge == 2) {
            flip = 1;
        } else {
            flip = 0;
        }
        int defendingTeam = (flip ^ teamStates[0][6]);
        possessionSide = defendingTeam;
        int px = ballState[0];
        px >>= 16;
        px -= 48;
        if (defendingTeam != lastTeam) {
            angle = 16;
            x = 48;
            y = 153;
        } else {
            SoundManager.playSound(4);
            possessionSide = defendingTeam ^ 1;
            if (px >= 0) {
                x = 94;
            } else {
                x = 0;
            }
            y = 159;
            angle = 28;
        }
        if (edge == 2) {
            y = 160 - y;
            angle = 32 - angle;
        }
        if (inShootout) {
            keeperDive = -1;
            frameTimer = 18;
            matchPhase = 2048;
        } else {
            ballState[0] = x << 16;
            ballState[1] = y << 16;
            ballState[2] = 0;
            ballState[9] = 12;
            ballState[10] = angle;
            if (defendingTeam != lastTeam) {
                runCommand(teamStates[0], 8, false);
                runCommand(teamStates[1], 8, false);
                matchPhase = 32768;

            } else {

                FifaMenu.matchStats[6 + (defendingTeam ^ 1)]++;
                runCommand(teamStates[0], 9, false);
                runCommand(teamStates[1], 9, false);
                matchPhase = 65536;
            }
        }

    }

    private static void updatePhysics() {
        if (ballState[11] == 0) {
            int fromCenter, pixelY;
            int oldPixelY = ballState[1] >> 16;
            int oldHeight = ballState[2];
            ballState[5] -= 3 << 12;
            ballState[0] += ballState[3];
            ballState[1] += ballState[4];
            ballState[2] += ballState[5];
            if (ballState[2] <= 0) {
                ballState[2] = 0;
                ballState[5] = -(ballState[5] * 11 >> 4);
            }
            if (ballState[2] == 0) {
                ballState[3] = ballState[3] * 60 >> 6;
                ballState[4] = ballState[4] * 60 >> 6;
            }
            fromCenter = ballState[0] >> 16;
            fromCenter -= 48;
            pixelY = ballState[1];
            pixelY >>= 16;

            if (
                    ((((pixelY) < 0) && (oldPixelY >= 0)) || ((pixelY) >= ((160)) && (oldPixelY < ((160)))))
                            && (ballState[2] < (6 << 16))
                            && (
                            ((fromCenter <= -8)
                                    && (fromCenter > -10))
                                    || (
                                    (fromCenter < 10)
                                            && (fromCenter >= 8)))
                    ) {
                if (pixelY < 0) {
                    ballState[1] = 0;
                } else {
                    ballState[1] = 159 << 16;
                }
                ballState[3] = ballState[3] * 3 >> 2;
                ballState[4] = -(ballState[4] * 3 >> 2);

            }
            if ((((pixelY) < 0) && ((pixelY) >= -(5))) || ((pixelY) >= ((160)) && ((pixelY) <= ((160)) + (5)))) {//check for bouncing off the top
                if (
                        (fromCenter >= -10)
                                && (fromCenter <= 10)
                                && (oldHeight >= (6 << 16)) //was at height 6 or above, now below it
                                && (ballState[2] < (6 << 16))) {
                    ballState[2] = (6 << 16);
                    ballState[5] = -(ballState[5] * 3 >> 2);
                }
            }
            if ((ballState[2] < (6 << 16)) && ((pixelY >= ((160)) + (5))) && ((pixelY < ((160)) + (7)))) {
                ballState[1] = 164 << 16;
            }
        }
        if (ballState[1] > (80 << 16)) {
            ballState[13] = teamStates[0][6];
        } else {
            ballState[13] = teamStates[0][6] ^ 1;
        }
    }

    private static void keepSpotClearOfBall(int[] spot, int penaltyMode) {
        int x = spot[0];
        int y = spot[1];
        int angleStep = 64;
        if (penaltyMode == 1) {
            if (ballState[1] >> 16 < 80) {
                int limit = 30 << 16;
                if (y < limit) {
                    y = limit;
                }
            } else {
                int limit = 130 << 16;
                if (y > limit) {
                    y = limit;
                }
            }
        } else {
            if (ballState[0] >> 16 > 48) {
                angleStep = -64;
            }
            if (ballState[1] >> 16 > 80) {
                angleStep = -angleStep;
            }
        }
        int cx = x - ballState[0] >> 16;
        int cy = y - ballState[1] >> 16;
        // A target nearer than 24 units is replaced by a point 24 units from the player. It starts
        // at the angle toward the target and steps by angleStep, a quarter of the 256-step circle, until
        // the point lies inside 4..96 by 8..160; index + 64 reads cosine.
        if (cx * cx + cy * cy < 576) {
            int angle = approximateAngle(cx, cy);
            for (; ; ) {
                x = sinTable[angle] * 24 + ballState[0];
                y = sinTable[angle + 64 & 0xff] * 24 + ballState[1];
                if ((x > 4 << 16) && ((x < 96 << 16))) {
                    if ((y > 8 << 16) && ((y < 160 << 16))) {
                        break;
                    }
                }
                angle += angleStep;
                if (angle >= 256) {
                    angle -= 256;
                }
                if (angle < 0) {
                    angle += 256;
                }
            }
        }
        spot[0] = x;
        spot[1] = y;
    }

    private static void awardFoul(int fouledTeam, int[] offender) {
        resetTurnState();
        FifaMenu.matchStats[8 + (fouledTeam ^ 1)]++;
        // releaseBall finds the holder through possessionSide, so it must run before possessionSide is
        // overwritten.
        releaseBall();
        possessionSide = fouledTeam;
        int px = ballState[0];
        px >>= 16;
        px -= 48;
        int rowFromGoal = ballState[1];
        rowFromGoal >>= 16;
        // For side 1, rowFromGoal is mirrored so it measures distance from that side's own line.
        if (teamStates[fouledTeam][6] == 1) {
            rowFromGoal = 160 - rowFromGoal;
        }
        vibrateIfEnabled(300);
        SoundManager.playSound(0);
        ballState[2] = 0;
        ballState[3] = 0;
        ballState[4] = 0;
        ballState[5] = 0;
        int command = 11;
        int nextState = 128 << 10;
        if ((rowFromGoal < 26) && (px > -25) && (px < 25)) {
            frameTimer = 18;
            ballState[0] = 46 << 16;
            if (teamStates[fouledTeam][6] == 0) {
                ballState[1] = 17 << 16;
            } else {
                ballState[1] = 145 << 16;
            }
            ballState[6] = ballState[0];
            ballState[7] = ballState[1];
            ballState[2] = 0;
            nextState = 1024;
            command = 12;
        }
        // Taken with probability 200/256. offender[32] then counts 0, 1, 2, 4, skipping 3, and the
        // values 2 and 4 also save a pending player and side.
        if (((nextRandom() & 0xff) < 200)
                &&
                ((offender[12] < 9)
                        ||
                        (offender[32] == 0))
        ) {
            frameTimer = 36;
            sendOffExtraFrames = 0;
            ballState[6] = ballState[0];
            ballState[7] = ballState[1];
            cardPlayerSlot = offender[33];
            offender[32]++;
            if (offender[32] == 3) {
                offender[32] = 4;
            }
            nextMatchPhase = nextState;
            pendingTeamCommand = command;
            if ((offender[32] == 4) || (offender[32] == 2)) {
                sentOffNumber = offender[12];
                sentOffTeam = possessionSide ^ 1;
                nextState = 32 << 4;
                command = 13;
            } else {
                nextState = 16 << 4;
                command = 4;
            }
        }
        matchPhase = nextState;
        ballState[9] = (ballState[0] >> 16) * 192 / 96 >> 3;
        ballState[10] = ((ballState[1] >> 16 << 8) / 160) >> 3;
        runCommand(teamStates[0], command, false);
        runCommand(teamStates[1], command, false);
    }

    /**
     * Returns false only when the player takes control through the normal path; every early exit and
     * the immediate shot return true.
     */
    private static boolean tryTakeBall(int[] player, int team) {

        if (player[32] == 4) {
            return true;
        }
        if (player[12] == 0) {
            if (ballState[14] == 1) {
                ballState[14] = 0;
                return true;
            }
            int vx = (ballState[3] >> 16);
            int vy = (ballState[4] >> 16);
            int speedSquared = (vx * vx + vy * vy);
            if ((nextRandom() & 0xff) <= 128) {
                return true;
            }
            if ((speedSquared > 3) && ((nextRandom() & 0xff) < 128)) {
                lastTouchNumber = 0;
                possessionSide = team;
                ballState[4] = (nextRandom() % 1) * ballState[4];
                ballState[3] = (nextRandom() % 1) * ballState[3];
                ballState[14] = 1;
                return true;
            }
            if (((matchPhase & 0x100800) != 0) && ((nextRandom() & 0xff) < 128)) {
                return true;
            }
        } else {
            if ((player[22] > 0) && (player[10] != 9)) {
                return true;
            }
            ballState[14] = 0;
        }

        // the player takes the ball
        boolean shootAtOnce = (player[12] != 0) && (player[2] != 0) && (ballState[2] > (3 << 15));
        ballState[14] = 0;
        cardPlayerSlot = player[33];
        lastHolderNumber = player[12];
        lastTouchNumber = (byte) lastHolderNumber;
        lastKickerBit = -1;
        possessionSide = team;
        ballState[11] = 1;
        ballState[12] = 0;
        ballState[3] = 0;
        ballState[4] = 0;
        ballState[5] = 0;
        player[14] = 1;
        activePlayers[team] = player;
        resetTurnState();

        // An outfield player with nonzero player[2], while the height is above 1.5 units, shoots at
        // once instead of holding.
        if (shootAtOnce) {
            shootAtGoal(player, team, 4, true);
            applyAction(player, teamStates[team], 0, 0, 4);
            return true;
        }

        ballState[2] = 0;
        if (player[12] == 0) {
            if ((matchPhase & 0x100800) != 0) {
                ballState[0] = player[0];
                ballState[1] = player[1] - (3 << 16);
            } else {
                ballState[9] = 12;
                ballState[10] = 16;
                boolean includeKeeper = player[10] >= 39 && player[10] <= 42;
                includeKeeper = !includeKeeper;
                runCommand(teamStates[0], 10, includeKeeper);
                runCommand(teamStates[1], 10, includeKeeper);
                matchPhase = 8192;
            }
        } else {
            if (player[16] != 1) {
                applyAction(player, teamStates[team], 0, 0, 10);
            }
        }
        return false;
    }

    /**
     * Acts only while ballState[11] is 1. It clears motion and the holder's [14], sets
     * lastKickerTimer to 5 and keeps the holder's [7].
     */
    private static void releaseBall() {
        if (ballState[11] == 1) {
            int slot = possessionSide;
            ballState[3] = 0;
            ballState[4] = 0;
            ballState[5] = 0;
            ballState[11] = 0;
            activePlayers[slot][14] = 0;
            lastKickerTimer = 5;
            lastKickerBit = activePlayers[slot][7];
        }
    }

    /**
     * Finds the two slots in 1..10 nearest a point shifted by -teamPlayers[0][0][24] * 8 in y,
     * skipping [32] == 4 and nonzero [22]. Squared distances of 32000 or more are never picked,
     * leaving the index at -1, and ties keep the earlier slot.
     */
    private static void rankNearestPlayers() {
        switchRankTimer = 27;
        switchCandidate = 0;

        // keep the two nearest candidates
        bestDistances[0] = bestDistances[1] = 32000;
        bestIndexes[0] = bestIndexes[1] = -1;
        int px = ballState[0] >> 16;
        int py = ballState[1] >> 16;
        py -= teamPlayers[0][0][24] << 3;
        for (int i = 1; i < 11; i++) {
            int[] player = teamPlayers[0][i];
            if (player[32] == 4) {
                continue;
            }
            if (player[22] != 0) {
                continue;
            }
            int distance = (((player[0] >> 16) - px) * ((player[0] >> 16) - px)) + (((player[1] >> 16) - py) * ((player[1] >> 16) - py));
            if (distance < bestDistances[0]) {
                bestDistances[1] = bestDistances[0];
                bestIndexes[1] = bestIndexes[0];
                bestDistances[0] = distance;
                bestIndexes[0] = i;
            } else if (distance < bestDistances[1]) {
                bestDistances[1] = distance;
                bestIndexes[1] = i;
            }
        }
        lastSwitchCandidate = 1;
    }

    // Picks the nearest team-mate first, then lets the direction keys move the choice
    private static void chooseTarget(int team, int number, int keys) {
        passTargetTicks++;
        if (passTargetTicks < 18) {
            passTarget = -1;
            return;
        }
        if (passTargetTicks == 18) {
            int fromX = teamPlayers[team][number][0];
            if (team == 1 && (nextRandom() & 0xff) > 64) {
                fromX = 3145728;
            }
            int fromY = teamPlayers[team][number][1];
            int best = 0;
            int bestDistance = Integer.MAX_VALUE;
            for (int other = 1; other < 11; other++) {
                if (other != number && teamPlayers[team][other][32] < 3) {
                    int dx = teamPlayers[team][other][0] - fromX >> 16;
                    int dy = teamPlayers[team][other][1] - fromY >> 16;
                    int distance;
                    if ((distance = dx * dx + dy * dy) < bestDistance) {
                        bestDistance = distance;
                        best = other;
                    }
                }
            }
            passTarget = best;
            return;
        }
        if ((keys & 0xf) == 0) {
            return;
        }
        // Here passTarget is a valid number, because the 18th call always stores one (0 if
        // nobody qualifies).
        int current = passTarget;
        int currentX = teamPlayers[team][current][0] >> 16;
        int currentY = teamPlayers[team][current][1] >> 16;
        int stepX = 1;
        int stepY = 1;
        int vertical = 0;
        if (keys == 1) {
            stepX = -4;
        }
        if (keys == 2) {
            stepX = 4;
        }
        if (keys == 4) {
            stepY = 4;
            vertical = 1;
        }
        if (keys == 8) {
            stepY = -4;
            vertical = 1;
        }
        int best = -1;
        int bestDistance = Integer.MAX_VALUE;
        for (int other = 1; other < 11; other++) {
            if (other != number && other != current && teamPlayers[team][other][32] < 4) {
                int relX = ((teamPlayers[team][other][0] >> 16) - currentX) / stepX;
                int relY = ((teamPlayers[team][other][1] >> 16) - currentY) / stepY;
                int ahead;
                if (vertical == 0) {
                    ahead = relX;
                } else {
                    ahead = relY;
                }
                int distance;
                if (ahead > 0 && (distance = relX * relX + relY * relY) < bestDistance) {
                    best = other;
                    bestDistance = distance;
                }
            }
        }
        if (best != -1) {
            passTarget = best;
        }
    }

    /**
     * Returns -1 unless a target is released this frame; player 0 side releases on key bit 0x10,
     * the other side once teamStates[0][5] + teamStates[1][5] reaches the threshold.
     */
    private static int getTarget(int[] player, int team, int threshold) {
        int target = -1;
        if (!attackLocked) {
            if (team == 0) {
                controlledPlayer = player[12];
                chooseTarget(0, controlledPlayer, keyState);
                if ((keyState & 0x10) != 0) {
                    target = passTarget;
                }
                keyState = 0;
            } else {
                chooseTarget(1, player[12], 0);
                if (teamStates[0][5] + teamStates[1][5] >= threshold) {
                    target = passTarget;
                }
            }
        }
        return target;
    }

    private static void assignPlayer(int team, int number, int action) {
        if (number != -1) {
            if (activePlayers[team][12] != number) {
                if (activePlayers[team][22] == 0) {
                    applyAction(activePlayers[team], teamStates[team], 0, 0, 4);
                }
                activePlayers[team] = teamPlayers[team][number];
            }
            int current;
            if ((current = activePlayers[team][10]) != 12 && current != 13 && current != 20 && current != 21 && current != 33 && current != 9) {
                applyAction(activePlayers[team], teamStates[team], 0, 0, action);
            }
        }
    }

    private static void updateSetPieceAim() {
        if ((keyState & 1) == 1) {
            aimOffset -= 3;
        }
        if ((keyState & 2) == 2) {
            aimOffset += 3;
        }
        if (aimOffset < -30) {
            aimOffset = -30;
        }
        if (aimOffset > 30) {
            aimOffset = 30;
        }
        if ((keyState & 4) != 0) {
            aimHeight += 5;
        }
        if ((keyState & 8) != 0) {
            aimHeight -= 5;
        }
        if (aimHeight < 0) {
            aimHeight = 0;
        }
        if (aimHeight > 55) {
            aimHeight = 55;
        }
    }

    private static void updateAI(int holderNumber, int direction, int threshold) {
        int aheadNumber = -1;
        int behindNumber = -1;
        int ownNumber = -1;
        int aheadDistance = 40000;
        int behindDistance = 40000;
        int opponentDistance = 40000;
        int ownDistance = 40000;
        int ballX = ballState[0];
        int ballY = ballState[1];
        int bestFarScore = 0;
        int bestNearScore = 0;
        if (holderNumber >= 0) {
            activePlayers[possessionSide][27] = -1;
            activePlayers[possessionSide][26] = -1;
        }
        for (int number = 10; number >= 1; number--) {
            for (int team = 0; team < 2; team++) {
                int[] player;
                if ((player = teamPlayers[team][number])[32] < 3) {
                    if (player[10] == 36 && matchPhase == 4096) {
                        applyAction(player, teamStates[team], 0, 0, 4);
                    }
                    int x = player[0];
                    int y = player[1];
                    int oldCell;
                    // Removing the old cell before adding the new one keeps playersPerCell equal to
                    // the number of players per cell; -1 marks a player left off the grid.
                    if ((oldCell = playerCells[team][number]) >= 0) {
                        playersPerCell[team][oldCell]--;
                    }
                    int cell;
                    if (x >= 0 && y >= 0) {
                        if ((cell = (y >> 19 << 4) + (x >> 19)) >= 384) {
                            cell = 383;
                        }
                        playersPerCell[team][cell]++;
                    } else {
                        cell = -1;
                    }
                    playerCells[team][number] = cell;
                    int dx = x - ballX >> 16;
                    int dy = y - ballY >> 16;
                    int distance;
                    int ballDistance = distance = dx * dx + dy * dy;
                    if (team == possessionSide) {
                        if (holderNumber >= 0) {
                            if (activePlayers[team][12] != number) {
                                int rowFromGoal;
                                if (player[18] == 0) {
                                    rowFromGoal = player[1] >> 16;
                                } else {
                                    rowFromGoal = 160 - (player[1] >> 16);
                                }
                                if (rowFromGoal < 35) {
                                    int offsetFromCenter;
                                    if ((offsetFromCenter = (player[0] >> 16) - 48) < 0) {
                                        offsetFromCenter = -offsetFromCenter;
                                    }
                                    if (offsetFromCenter < 35) {
                                        if (ballDistance > 1000) {
                                            activePlayers[team][28] = number;
                                        } else {
                                            activePlayers[team][27] = number;
                                        }
                                    }
                                }
                                int angle;
                                int angleDiff;
                                if ((angleDiff = (angle = approximateAngle(dx, dy)) - direction) < 0) {
                                    angleDiff = -angleDiff;
                                }
                                if (angleDiff > 128) {
                                    angleDiff = 256 - angleDiff;
                                }
                                if (angleDiff <= 64) {
                                    int sector = angle + 4 >> 3 & 0x1f;
                                    int score = 128 - angleDiff;
                                    if (team == 0) {
                                        // Free lanes without nearby opponents score higher
                                        if (sectorOpponentCounts[sector] == 0 && sectorOpponentCounts[sector + 1 & 0x1f] == 0 && sectorOpponentCounts[sector - 1 & 0x1f] == 0) {
                                            score += 20;
                                        }
                                        if (ballDistance < 1600) {
                                            if (score > bestNearScore) {
                                                bestNearScore = score;
                                                activePlayers[team][27] = number;
                                            }
                                        } else if (score > bestFarScore && player[0] > 0 && player[1] > 0) {
                                            bestFarScore = score;
                                            activePlayers[team][26] = number;
                                        }
                                    } else {
                                        int cellX = (player[0] >> 16) - 4 >> 3;
                                        int cellY = (player[1] >> 16) - 4 >> 3;
                                        if (cellX >= 0 && cellY >= 0) {
                                            int cellIndex = (cellY << 4) + cellX;
                                            int otherTeam = team ^ 1;
                                            if (4 - (playersPerCell[otherTeam][cellIndex] + playersPerCell[otherTeam][cellIndex + 1] + playersPerCell[otherTeam][cellIndex + 16]
                                                    + playersPerCell[otherTeam][cellIndex + 17]) << 6 > threshold && sectorOpponentCounts[sector] == 0
                                                    && sectorOpponentCounts[sector + 1 & 0x1f] == 0 && sectorOpponentCounts[sector - 1 & 0x1f] == 0) {
                                                if (sector < 2500) {
                                                    if (score > bestNearScore) {
                                                        bestNearScore = score;
                                                        activePlayers[team][27] = number;
                                                    }
                                                } else if (score > bestFarScore) {
                                                    bestFarScore = score;
                                                    activePlayers[team][26] = number;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        } else if (number != 0 && player[22] == 0 && distance < ownDistance) {
                            ownDistance = distance;
                            ownNumber = number;
                        }
                    } else {
                        if (distance < opponentDistance) {
                            opponentDistance = distance;
                        }
                        if (number != 0 && player[22] == 0) {
                            if (dy * player[24] < 0) {
                                if (distance < aheadDistance) {
                                    aheadDistance = distance;
                                    aheadNumber = number;
                                }
                            } else if (distance < behindDistance) {
                                behindDistance = distance;
                                behindNumber = number;
                            }
                        }
                        int oldPressureIndex;
                        // Old pressure and sector entries are withdrawn before new ones are added,
                        // so the running totals never count a player twice.
                        if ((oldPressureIndex = opponentSlots[number]) >= 0) {
                            opponentSlots[number] = -1;
                            opponentPressure -= pressureWeights[oldPressureIndex];
                            slotOpponentCounts[oldPressureIndex]--;
                        }
                        int oldSector;
                        if ((oldSector = opponentSectors[number]) >= 0) {
                            opponentSectors[number] = -1;
                            sectorOpponentCounts[oldSector]--;
                        }
                        if (distance < 900) {
                            int sector = approximateAngle(dx, dy) + 4 >> 3 & 0x1f;
                            sectorOpponentCounts[sector]++;
                            opponentSectors[number] = sector;
                            if (distance < 144) {
                                int pressureIndex = dx + 2 >> 2 & 7;
                                opponentPressure += pressureWeights[pressureIndex];
                                slotOpponentCounts[pressureIndex]++;
                                opponentSlots[number] = pressureIndex;
                            }
                        }
                    }
                }
            }
        }
        if (matchPhase == 4096) {
            int action;
            int number;
            if (ballLoose) {
                action = 20;
                if (aheadDistance < behindDistance) {
                    number = aheadNumber;
                } else {
                    number = behindNumber;
                }
                if (ballState[12] == 0) {
                    assignPlayer(possessionSide, ownNumber, 20);
                }
            } else {
                if (activePlayers[possessionSide][18] == 0) {
                    action = activePlayers[possessionSide][1] >> 16;
                } else {
                    action = 160 - (activePlayers[possessionSide][1] >> 16);
                }
                number = -1;
                if (action < 40) {
                    number = aheadNumber;
                    action = 12;
                }
                if (number == -1) {
                    if (behindDistance < aheadDistance >> 2) {
                        action = 21;
                        number = behindNumber;
                    } else {
                        action = 12;
                        number = aheadNumber;
                    }
                }
            }
            if (possessionSide == 0) {
                assignPlayer(possessionSide ^ 1, number, action);
            }
        }
        activePlayers[possessionSide][19] = opponentDistance;
    }

    /**
     * Each visit consumes one bit of movingPlayerBits in loop order, bit 2 * (10 - number) + team, so team
     * 0 number 10 is bit 0 and team 0's keeper is bit 20; the skip path shifts too to keep later
     * bits aligned.
     */
    private static void movePlayers() {
        int ballX = ballState[0];
        int ballY = ballState[1];
        int mask = movingPlayerBits;
        for (int number = 10; number >= 0; number--) {
            for (int team = 0; team < 2; team++) {
                int[] player;
                if ((player = teamPlayers[team][number])[32] < 4 && matchPhase != 2) {
                    int pitchX = player[0] >> 16;
                    int pitchY = player[1] >> 16;
                    // Players far off the pitch are skipped this frame
                    if (pitchX < -50 || pitchX > 146 || pitchY < -50 || pitchY > 210) {
                        mask >>= 1;
                        continue;
                    }
                }
                if (player[22] > 0 && --player[22] <= 0) {
                    applyAction(player, teamStates[team], 0, 0, player[11]);
                }
                if ((mask & 1) != 0) {
                    player[0] += player[3];
                    player[1] += player[4];
                }
                if (player[5] != 0 || player[2] != 0) {
                    int oldLift = player[5];
                    player[2] += player[5];
                    if (player[2] < 0) {
                        player[2] = 0;
                        player[5] = 0;
                    }
                    player[5] -= 8;
                    if (oldLift == player[5]) {
                        player[5] = 0;
                    }
                }
                // A player in action 10 carries the ball at half the ballState[17], ballState[18] offset, on
                // the ground.
                if (player[10] == 10) {
                    ballState[0] = player[0] + (ballState[17] >> 1);
                    ballState[1] = player[1] + (ballState[18] >> 1);
                    ballState[2] = 0;
                }
                if (ballLoose) {
                    int offsetX = player[0] - ballX;
                    int offsetY = player[1] - ballY;
                    int reachX = player[10] != 33 && (player[10] < 39 || player[10] > 42) ? 1024 : 1280;
                    int reachY = player[12] == 0 ? 150 : 350;
                    if (inShootout) {
                        reachY = 350;
                        if (player[12] == 0 && (player[10] == 5 || player[10] == 4 || player[10] == 49)) {
                            reachY = 200;
                            reachX = 512;
                        } else if (player[12] != 0) {
                            reachY = -500;
                        }
                    }
                    int rangeX = reachX << 8;
                    int rangeY = reachY << 8;
                    if (offsetX >= -rangeX && offsetX <= rangeX && offsetY >= -rangeY && offsetY < rangeY) {
                        int reachHeight;
                        if (number == 0) {
                            reachHeight = player[2] + 393216 & 0x3fffffff;
                        } else {
                            reachHeight = (sinTable[player[2]] << 1) + 196608;
                        }
                        // player[7] equal to lastKickerBit cannot touch again.
                        if (ballInPlay && player[7] != lastKickerBit && ballState[2] <= reachHeight && (player[22] == 0 || player[10] == 9 || player[12] == 0)) {
                            if (player[12] == 0) {
                                if (ballState[2] >= 0) {
                                    if (player[10] != 39 && player[10] != 40 && player[10] != 41 && player[10] != 42) {
                                        applyAction(player, teamStates[team], 0, 0, 4);
                                    }
                                    if (possessionSide != team) {
                                        FifaMenu.matchStats[4 + (team ^ 1)]++;
                                    }
                                    player[20] = 0;
                                    if (number != 0 && (matchPhase & 0x100800) != 0) {
                                        break;
                                    }
                                    ballLoose = tryTakeBall(player, team);
                                    if (!ballLoose && (matchPhase & 0x100800) != 0) {
                                        ballState[3] = ballState[4] = ballState[5] = 0;
                                    }
                                    if (!ballLoose && (matchPhase & 0x100800) != 0 && matchPhase != 32) {
                                        handleBallOut(1);
                                    }
                                }
                            } else {
                                int previousTeam = possessionSide;
                                ballLoose = tryTakeBall(player, team);
                                if (!ballLoose && possessionSide == 1 && previousTeam == 0) {
                                    playerSwitchPending = true;
                                }
                            }
                        }
                    }
                }
                mask >>= 1;
            }
        }
    }

    private static void updateKeeper() {
        // ballState[13] selects the team; the other team's keeper is put back to action 4 every frame.
        int team = ballState[13];
        if (teamPlayers[team ^ 1][0][10] != 4) {
            applyAction(teamPlayers[team ^ 1][0], teamStates[team], 0, 0, 4);
        }
        int[] keeper;
        if ((keeper = teamPlayers[team][0])[10] == 43) {
            if (keeper[14] != 0) {
                runCommand(teamStates[0], 10, true);
                runCommand(teamStates[1], 10, true);
                matchPhase = 8192;
                return;
            }
            applyAction(keeper, teamStates[team], 0, 0, 4);
            return;
        }
        if (keeper[22] != 0) {
            return;
        }
        if (keeper[16] == 0) {
            positionKeeper(keeper, team);
            int distance = 1000;
            if ((matchPhase & 0xc0000) == 0) {
                int opponent = team ^ 1;
                if (activePlayers[opponent][14] == 1) {
                    int dx = keeper[0] - activePlayers[opponent][0] >> 16;
                    int dy = keeper[1] - activePlayers[opponent][1] >> 16;
                    if ((distance = dx * dx + dy * dy) < 16) {
                        ballLoose = tryTakeBall(keeper, team);
                        if (!ballLoose) {
                            keeper[20] = 0;
                            activePlayers[opponent][14] = 0;
                            applyAction(activePlayers[opponent], teamStates[opponent], 0, 0, 4);
                            return;
                        }
                    }
                }
            }
            if (ballState[4] * keeper[24] <= 0 && (ballLoose || distance < 256)) {
                int endX = ballState[0] + ballState[3] * 30 >> 16;
                int endY = ballState[1] + ballState[4] * 30 >> 16;
                // Does the ball's path over the next 30 frames cross the keeper's line?
                if (lineIntersect(ballState[0] >> 16, ballState[1] >> 16, endX, endY, keeper[0] >> 16, keeper[1] >> 16, (keeper[0] >> 16) + 10, keeper[1] >> 16)) {
                    // In a shoot-out one dive is drawn and kept until keeperDive is set back to
                    // -1: 0..2 aim at x 56, 3..5 at x 40, 6..7 stay put. Case -1 keeps the
                    // previous intersectX.
                    if (inShootout && keeperDive == -1) {
                        keeperDive = nextRandom() & 7;
                    }
                    if (!inShootout) {
                        keeperDive = -1;
                    }
                    switch (keeperDive) {
                        case -1:
                            break;
                        case 0:
                        case 1:
                        case 2:
                            intersectX = 56;
                            break;
                        case 3:
                        case 4:
                        case 5:
                            intersectX = 40;
                            break;
                        default:
                            intersectX = keeper[0] >> 16;
                            break;
                    }
                    int fromCenter = intersectX - 48;
                    int fromKeeper = intersectX - (keeper[0] >> 16);
                    int gapY = ballState[1] - keeper[1];
                    int framesToReach;
                    if (ballState[4] != 0) {
                        framesToReach = gapY / ballState[4];
                    } else {
                        framesToReach = 9;
                    }
                    if (framesToReach < 0) {
                        framesToReach = -framesToReach;
                    }
                    if (fromCenter < 15 && fromCenter > -15) {
                        if (fromKeeper <= -2 && fromKeeper > -25 && framesToReach < 8) {
                            applyAction(keeper, teamStates[team], intersectX << 16, keeper[1], 39);
                            keeper[5] = 40;
                            keeper[2] = 0;
                            return;
                        }
                        if (fromKeeper > 2 && fromKeeper < 25 && framesToReach < 8) {
                            applyAction(keeper, teamStates[team], intersectX << 16, keeper[1], 40);
                            keeper[5] = 40;
                            keeper[2] = 0;
                            return;
                        }
                        if (inShootout) {
                            if (intersectX > 52) {
                                intersectX = 50;
                            } else if (intersectX < 44) {
                                intersectX = 46;
                            }
                        }
                        int shift = keeper[0] - (intersectX << 16) >> 8;
                        if (shift * shift > 65536) {
                            applyAction(keeper, teamStates[team], intersectX << 16, keeper[1], 5);
                            return;
                        }
                        // && binds tighter than ||: a ball above 6 pixels with ballState[5] under
                        // 10000, or a shoot-out ball with ballState[5] over 70000.
                        if (ballState[2] > 393216 && ballState[5] < 10000 || inShootout && ballState[5] > 70000) {
                            keeper[5] = 10;
                            keeper[2] = 0;
                            applyAction(keeper, teamStates[team], keeper[0], keeper[1], 49);
                        }
                    }
                }
            }
        }
    }

    public static void setupMatch(int type, int side) {
        matchType = type;
        halfIndex = 0;
        extraTimeStage = 0;
        teamASide = side;
        inShootout = false;
        teamStates[0][8] = 0;
        teamStates[1][8] = 0;
    }

    public static void setState(int newState) {
        keyState = 0;
        gameState = newState;
        if (newState == 2) {
            SoundManager.playCheer();
        } else {
            SoundManager.stopAll();
        }
        switch (newState) {
            case 0:
                frameTimer = (int) System.currentTimeMillis();
                matchPhase = 0;
                return;
            case 1:
            case 4:
                pauseRequested = false;
                delayFrames = 20;
                return;
            case 3:
                if (matchType == 3) {
                    FifaMenu.enterMenu(22, 0);
                    return;
                }
                FifaMenu.enterMenu(21, 0);
                return;
            case 5:
            case 9:
                if (needsReset) {
                    movingPlayerBits = 0;
                    for (int index = 0; index < 19; index++) {
                        ballState[index] = 0;
                    }
                    ballState[0] = 3145728;
                    ballState[1] = 5242880;
                    if (extraTimeStage == 0) {
                        clockMinute = 0;
                    } else {
                        clockMinute = 90;
                    }
                    possessionSide = halfIndex ^ teamASide;
                    int opponentSide = possessionSide ^ 1;
                    initTeam(teamStates[0], 0, opponentSide);
                    initTeam(teamStates[1], 1, opponentSide ^ 1);
                    runCommand(teamStates[0], 0, true);
                    runCommand(teamStates[1], 0, true);
                    shotAllowed = true;
                    passAllowed = true;
                    if (newState == 9) {
                        // Penalty shoot-out
                        frameTimer = 0;
                        roundIndex = 0;
                        for (int index = 0; index < 10; index++) {
                            penaltyResults[index] = -1;
                        }
                        penaltyTakers[0] = penaltyTakers[1] = 10;
                        inShootout = true;
                        keeperDive = -1;
                        matchPhase = 2048;
                    } else {
                        gameMode = 1;
                        matchPhase = 2;
                        ballInPlay = false;
                    }
                    cameraX = 1073741824;
                    keyCooldown = 0;
                    switchRankTimer = -1;
                    lastKickerTimer = 1000;
                    lastKickerBit = -1;
                    passTarget = -1;
                    passTargetTicks = 0;
                    rangeValue = 1;
                    opponentPressure = 0;
                    for (int index = 0; index < 11; index++) {
                        playerCells[0][index] = -1;
                        playerCells[1][index] = -1;
                        opponentSectors[index] = -1;
                        opponentSlots[index] = -1;
                    }
                    for (int index = 0; index < 8; index++) {
                        slotOpponentCounts[index] = 0;
                    }
                    for (int index = 0; index < 32; index++) {
                        sectorOpponentCounts[index] = 0;
                    }
                    for (int index = 0; index < 384; index++) {
                        playersPerCell[0][index] = 0;
                        playersPerCell[1][index] = 0;
                    }
                    needsReset = false;
                    controlsEnabled = true;
                } else {
                    refreshTeam(teamStates[0], 0);
                    refreshTeam(teamStates[1], 1);
                }
                // Backdating the start puts the clock at this half's first minute; e.g. 90 minutes
                // at minuteLength 500 starts it 45000 ms earlier.
                clockStartTime = (int) System.currentTimeMillis() - clockMinute * minuteLength;
                return;
            case 6:
                currentScreen = 6;
                nextScreen = 8;
                // extraTimeStage advances on every second call, when halfIndex goes from 1 back to 0.
                if (halfIndex == 1) {
                    extraTimeStage++;
                }
                halfIndex ^= 1;
                needsReset = true;
                setState(1);
                return;
            case 7:
                {
                    // FifaMenu.loadMatchTeams always loads the selected team as side 0, whether
                    // it is teamA or teamB, so side 0's goals are the user's.
                    int userTeam = 0;
                    scores[0] = (byte) FifaMenu.matchStats[userTeam];
                    scores[1] = (byte) FifaMenu.matchStats[userTeam ^ 1];
                    nextScreen = 2;
                    currentScreen = 7;
                    setState(1);
                    break;
                }
            case 8:
                FifaMenu.enterMenu(20, 0);
                gameState = 2;
                return;
            default:
                break;
        }
    }

  /**
   * Runs one game frame: the per-side behaviour switch, the formation and movement decisions, the
   * match clock and the state changes. movePlayers runs at the end on every frame, whatever the
   * state.
   */
  private static void update()
  {
    int[] squeeze = { 0, 0 };

    System.gc();

    if (keyCooldown > 0) {
      keyCooldown--;
    }
    // Reset every frame. Only the controlled-player cases below set it again, so it stays -1 when no
    // player is under control.
    controlledPlayer = -1;
    ballLoose = ballState[11] == 0;

    updatePhysics();
    if ((matchPhase != 4096) || (frameStalled))
    {
      // Rebases the clock so that (now - clockStartTime) / minuteLength still equals clockMinute. With
      // clockMinute 30 and minuteLength 1000, clockStartTime becomes now - 30000. The match time
      // therefore freezes in every state except 4096 and resumes without a jump.
      clockStartTime = ((int)System.currentTimeMillis() - clockMinute * minuteLength);
      frameStalled = false;
    }
    if (matchPhase >= 4096)
    {
      if (((matchPhase & 0x34000) != 0) && (keyState != 0) && (actionPending))
      {
        moveTeamToFormation(teamPlayers[0], teamStates[0], true);
        moveTeamToFormation(teamPlayers[1], teamStates[1], true);
        actionPending = false;
      }
      if ((matchPhase & 0xC0000) != 0) {
        updateSetPieceAim();
      }
      if (lastKickerTimer-- <= 0)
      {
        lastKickerTimer = 1000;
        lastKickerBit = -1;
      }
      int ballColumn;
      int ballRow;
      if ((matchPhase & 0x1A000) != 0) {
        ballColumn = ballState[9];
        ballRow = ballState[10];
      } else {
        ballColumn = (ballState[0] >> 16) * 192 / 96 >> 3;
        ballRow = (ballState[1] >> 16 << 8) / 160 >> 3;
      }
      // clamp to the 24x32 grid and remember which edge was crossed
      int edgeHit = 0;
      if (ballColumn < 0)
      {
        ballColumn = 0;
        edgeHit = 1;
      }
      if (ballColumn > 23)
      {
        ballColumn = 23;
        edgeHit = 1;
      }
      if (ballRow < 0)
      {
        ballRow = 0;
        edgeHit = 2;
      }
      if (ballRow > 31)
      {
        ballRow = 31;
        edgeHit = 3;
      }
      if (outOfPlayArmed == 1)
      {
        if (edgeHit != 0) {
          handleBallOut(edgeHit);
        }
      }
      else if ((edgeHit == 0) && (matchPhase == 4096)) {
        // The out-of-play check at the edges is armed only after the ball has been seen inside the grid during
        // normal play. Nothing in this method clears the flag again.
        outOfPlayArmed = 1;
      }
      int blockedDirections = columnBlockedDirections[ballColumn] | rowBlockedDirections[ballRow];
      for (int side = 0; side < 2; side++)
      {
        squeeze[side] = ballRow;
        if (teamStates[side][6] == 0) {
          squeeze[side] = (31 - squeeze[side]);
        }
        if ((possessionSide != side) && (squeeze[side] < 16))
        {
          if (squeeze[side] < 4) {
            squeeze[side] = 4;
          }
          squeeze[side] = (16 - squeeze[side]);
        }
        else
        {
          squeeze[side] = 0;
        }
      }
      byte[] columnSlots = formationXTable[ballColumn];
      byte[] rowSlots = formationYTable[ballRow];
      int cellKey = (ballRow << 8) + ballColumn;
      if (((matchPhase & 0x7A000) == 0) && (!inShootout))
      {
        int slot = (rangeValue << 2) + (possessionSide << 1);
        for (int team = 0; team < 2; team++)
        {
          int[] player = teamPlayers[team][rangeValue];
          // player[9] caches the last cell, so a player gets a new target only when the ball changes
          // cell.
          if ((player[16] == 0) && (player[9] != cellKey))
          {
            player[9] = cellKey;
            int x = (columnSlots[slot] + 48 & 0xFF) << 16;
            if (squeeze[team] > 0) {
              x -= (columnSlots[slot] << 11) * squeeze[team];
            }
            applyAction(player, teamStates[team], x, (rowSlots[slot] & 0xFF) << 16, 5);
          }
          slot++;
        }
        rangeValue++;
        if (rangeValue > 10) {
          rangeValue = 1;
        }
      }
      if ((matchPhase & 0x123800) != 0) {
        updateKeeper();
      }
      switchRankTimer--;
      if ((possessionSide != 0) && ((matchPhase & 0xA000) == 0) && (((keyState & 0x10) != 0) || (playerSwitchPending)))
      {
        if ((switchRankTimer < 0) || (playerSwitchPending)) {
          rankNearestPlayers();
        }
        if (matchPhase == 4096)
        {
          assignPlayer(0, bestIndexes[switchCandidate], 20);
          switchCandidate++;
          if (switchCandidate > lastSwitchCandidate) {
            switchCandidate = 0;
          }
          playerSwitchPending = false;
        }
        if (activePlayers[0][10] != 9) {
          // The 0x10 press is consumed unless the active player is in state 9, where it is still read
          // below.
          keyState &= ~0x10;
        }
      }
      int heading = 0;
      int holderNumber = -1;
      int pressure = 1000;
      for (int side = 0; side < 2; side++)
      {
        // -1 means the player's action is left unchanged this frame. Any other value is applied after
        // the switch.
        int nextAction = -1;
        int[] player = activePlayers[side];
        switch (player[10])
        {
        case 2:
          keyState = 0;
          passBall(player, side, 128, player[27]);
          activePlayers[side] = teamPlayers[side][player[27]];
          nextAction = player[11];
          if (side == 1)
          {
            playerSwitchPending = true;
            switchRankTimer = -1;
          }
          break;
        case 9:
        case 44:
        case 45:
          if (player[14] == 1)
          {
            nextAction = 10;
            player[21] = 0;
            break;
          }
          if (!ballLoose)
          {
            nextAction = 4;
            player[21] = 0;
            break;
          }
          // player[21] is the remaining hold time. When it expires the player goes back to chasing the
          // ball.
          if (--player[21] < 0)
          {
            ballState[12] = 0;
            nextAction = 20;
            player[21] = 0;
            break;
          }
          if (side == 0)
          {
            controlledPlayer = player[12];
            if ((keyState & 0x10) != 0)
            {
              if (ballState[2] > 300) {
                player[2] = 128;
              }
              keyState = 0;
            }
          }
          break;
        case 10:
          ballState[11] = 1;
          if (side == 0)
          {
            if (((keyState & 0x20) != 0) && (shotAllowed))
            {
              shotCharging = true;
              shotPower += 5;
              if (shotPower > 70) {
                shotPower = 70;
              }
            }
            else if (shotPower > 5)
            {
              shotReleased = true;
            }
            if (((keyState & 0x10) != 0) && (passAllowed))
            {
              passCharging = true;
              passPower += 5;
              if (passPower > 70) {
                passPower = 70;
              }
            }
            else if (passPower > 5)
            {
              passReleased = true;
            }
            if ((!shotCharging) && (!passCharging))
            {
              forwardReceiver = (farReceiver = nearReceiver = -1);
            }
            controlledPlayer = player[12];
            handleDirection(player, true);
            player[30] += 1;
            holderNumber = player[12];
            pressure = 0;
            if ((!passCharging) && (!shotCharging))
            {
              int dx = (player[0] >> 16) - 48;
              int dy = player[1] >> 16;
              if (teamStates[side][6] == 1) {
                dy = 160 - dy;
              }
              // Near its own end and more than 30 px off centre, the player prefers the forward
              // receiver in player[28].
              if ((dy < 60) && ((dx < -30) || (dx > 30)) && (player[28] != -1))
              {
                farReceiver = (forwardReceiver = player[28]);
                nearReceiver = -1;
              }
              else
              {
                nearReceiver = player[27];
                farReceiver = player[26];
              }
            }
            if ((passReleased) && (passAllowed))
            {
              if ((nearReceiver == -1) && (farReceiver == -1) && (forwardReceiver == -1))
              {
                // Without any receiver, the player carries the ball forward, but only after more than
                // 4 frames of possession.
                if (player[30] > 4) {
                  kickBall(player, player[25] << 3, 250);
                  nextAction = 20;
                }
              }
              else
              {
                int power = 200;
                int receiver = -1;
                if (passPower < 30)
                {
                  if (forwardReceiver != -1)
                  {
                    power = -1;
                    receiver = forwardReceiver;
                  }
                  else if (nearReceiver != -1)
                  {
                    receiver = nearReceiver;
                  }
                  else
                  {
                    receiver = farReceiver;
                  }
                  passBall(player, side, power, receiver);
                  activePlayers[side] = teamPlayers[side][receiver];
                }
                else
                {
                  if (forwardReceiver != -1)
                  {
                    power = -1;
                    receiver = forwardReceiver;
                  }
                  else if (farReceiver != -1)
                  {
                    receiver = farReceiver;
                  }
                  else
                  {
                    receiver = nearReceiver;
                  }
                  passBall(player, side, power, receiver);
                  activePlayers[side] = teamPlayers[side][receiver];
                }
                nextAction = 4;
              }
              keyState &= ~0x10;
            } else if ((shotAllowed) && (shotReleased)) {
              shootAtGoal(player, side, 4, false);
              playerSwitchPending = true;
              nextAction = 20;

              keyState &= ~0x20;
            }
          }
          else
          {
            if (player[21] > 0) {
              player[21] -= 1;
            }
            int load = opponentPressure;
            if (blockedDirections != 0) {
              load += 100;
            }
            int fitness;
            if ((fitness = player[19]) < 100)
            {
              load += 100 - fitness;
              if (load > 256) {
                load = 256;
              }
            }
            // Load is scaled by the top byte of player[34]. Load 150 with a byte of 5 gives 256 - 75
            // = 181. The 256 cap applies only when fitness is below 100, and the result is not
            // clamped.
            pressure = 256 - load * (player[34] >> 24 & 0xFF) / 10;

            int formationSlot;
            if (side == 0) {
              formationSlot = (player[12] << 2) + 0;
            } else {
              formationSlot = (player[12] << 2) + 3;
            }
            int depth;
            if (player[18] == 0) {
              depth = player[1] >> 16;
            } else {
              depth = 160 - (player[1] >> 16);
            }
            int offsetX;
            // Far from its own end the player lines up on its formation column. Within 30 px it lines
            // up on the field centre (x 48).
            if (depth > 30) {
              offsetX = player[0] - ((columnSlots[formationSlot] + 48 & 0xFF) << 16) >> 16;
            } else {
              offsetX = (player[0] >> 16) - 48;
            }
            int idealSlot;
            if (player[18] == 0)
            {
              // Within 12 px the ideal direction is straight (4 or 0, by player[18]). Otherwise it is
              // the diagonal toward the centre.
              if ((offsetX > -13) && (offsetX < 13)) {
                idealSlot = 4;
              } else if (offsetX < 0) {
                idealSlot = 3;
              } else {
                idealSlot = 5;
              }
            }
            else if ((offsetX > -13) && (offsetX < 13)) {
              idealSlot = 0;
            } else if (offsetX < 0) {
              idealSlot = 1;
            } else {
              idealSlot = 7;
            }
            int centerDistance = (player[0] >> 16) - 48;
            if (centerDistance < 0) {
              centerDistance = -centerDistance;
            }
            player[30] += 1;
            // Decisions start on the second frame of possession. player[30] counts those frames.
            if (player[30] > 1)
            {
              holderNumber = player[12];
              // Shoots only when within 24 px of centre and close enough to the goal line, with
              // player[31] shortening the range.
              if ((centerDistance < 24) && (depth < 24 - player[31]))
              {
                if (shootAtGoal(player, side, 4, false)) {
                  nextAction = 4;
                }
              }
              else if ((player[27] != -1) && (player[30] > 20))
              {
                passBall(player, side, 188, player[27]);
                activePlayers[side] = teamPlayers[side][player[27]];
                nextAction = 4;
                switchRankTimer = -1;
              }
              else if ((fitness < 144) && (player[21] == 0))
              {
                int currentSlot = player[25] >> 2;
                int fallbackSlot;
                if (player[18] == 0) {
                  fallbackSlot = 4;
                } else {
                  fallbackSlot = 0;
                }
                // current direction is blocked: take the nearest free one
                if ((slotOpponentCounts[currentSlot] != 0) || ((blockedDirections & 1 << currentSlot) != 0))
                {
                  int chosenSlot;
                  if ((slotOpponentCounts[idealSlot] == 0) && ((blockedDirections & 1 << idealSlot) == 0)) {
                    chosenSlot = idealSlot;
                  } else if ((slotOpponentCounts[fallbackSlot] == 0) && ((blockedDirections & 1 << fallbackSlot) == 0)) {
                    chosenSlot = fallbackSlot;
                  } else {
                    int rightSlot = currentSlot + 1 & 7;
                    if ((slotOpponentCounts[rightSlot] == 0) && ((blockedDirections & 1 << rightSlot) == 0)) {
                      chosenSlot = rightSlot;
                    } else {
                      int leftSlot = currentSlot - 1 & 7;
                      if ((slotOpponentCounts[leftSlot] == 0) && ((blockedDirections & 1 << leftSlot) == 0)) {
                        chosenSlot = leftSlot;
                      } else {
                        int farRightSlot = currentSlot + 2 & 7;
                        if ((slotOpponentCounts[farRightSlot] == 0) && ((blockedDirections & 1 << farRightSlot) == 0)) {
                          chosenSlot = farRightSlot;
                        } else {
                          int farLeftSlot = currentSlot - 2 & 7;
                          if ((slotOpponentCounts[farLeftSlot] == 0) && ((blockedDirections & 1 << farLeftSlot) == 0)) {
                            chosenSlot = farLeftSlot;
                          } else {
                            chosenSlot = currentSlot + 4 & 7;
                          }
                        }
                      }
                    }
                  }
                  player[21] = 8;
                  player[25] = (chosenSlot << 2);
                  // Slots are 32 steps apart on the 256-entry sine table. Adding 64 is a quarter
                  // turn, giving the cosine. The low byte of player[34] is the speed, and 128 is unit
                  // scale.
                  int angle = chosenSlot << 5;
                  player[3] = (sinTable[angle] * (player[34] & 0xFF) >> 7);
                  player[4] = (sinTable[(angle + 64 & 0xFF)] * (player[34] & 0xFF) >> 7);

                  // The ball follows the player's new direction at three times the unit velocity.
                  ballState[17] = (sinTable[angle] * 3);
                  ballState[18] = (sinTable[(angle + 64 & 0xFF)] * 3);
                }
              }
              else if ((player[25] >> 2 != idealSlot) && (slotOpponentCounts[idealSlot] == 0) && ((blockedDirections & 1 << idealSlot) == 0) && (player[21] == 0))
              {
                player[21] = 8;
                player[25] = (idealSlot << 2);
                int angle = idealSlot << 5;
                player[3] = (sinTable[(angle & 0xFF)] * (player[34] & 0xFF) >> 7);
                player[4] = (sinTable[(angle + 64 & 0xFF)] * (player[34] & 0xFF) >> 7);

                ballState[17] = (sinTable[(angle & 0xFF)] * 3);
                ballState[18] = (sinTable[(angle + 64 & 0xFF)] * 3);
              }
            }
          }
          // player[25] holds the direction in 0..31, and <<3 turns it into a 0..255 table angle.
          heading = player[25] << 3;
          break;
        case 12:
        {
          int[] opponent = activePlayers[side ^ 1];
          int dx = player[0] - opponent[0] >> 16;
          int dy = player[1] - opponent[1] >> 16;
          int distSq = dx * dx + dy * dy;
          if (side == 0)
          {
            controlledPlayer = player[12];
            handleDirection(player, false);
            if (ballLoose) {
              turnToward(player, ballState[0] + ballState[3], ballState[1] + ballState[4]);
            }
            // Keeps the player within 10 px of the field: x in -10..106, y in -10..170, in 16.16.
            if (player[0] < -655360) {
              player[0] = -655360;
            }
            if (player[0] > 6946816) {
              player[0] = 6946816;
            }
            if (player[1] < -655360) {
              player[1] = -655360;
            }
            if (player[1] > 11141120) {
              player[1] = 11141120;
            }
            if ((keyState & 0x20) != 0)
            {
              nextAction = 33;
              keyState &= ~0x20;
              break;
            }
            // Within 3 px of the holder, the steal chance is byte 1 of player[34] out of 256.
            if ((distSq < 9) && (opponent[14] == 1) && ((nextRandom() & 0xFF) < (player[34] >> 8 & 0xFF)))
            {
              opponent[14] = 0;
              activePlayers[side ^ 1][14] = 0;
              applyAction(opponent, teamStates[side ^ 1], 0, 0, 23);
              ballLoose = tryTakeBall(player, side);
            }
            break;
          }
          if (player[24] > 0) {
            // Flipped so that a positive dy means the player is between the holder and its own end.
            dy = -dy;
          }
          if (opponent[14] == 0)
          {
            nextAction = 20;
            break;
          }
          if (dy < 0)
          {
            nextAction = 21;
            break;
          }
          // Re-aims only beyond 12 px, and only when the holder's direction (opponent[25]) differs
          // from the one stored in player[20]. It leads by 16 frames of velocity when the holder's
          // action is in movingPlayerBits.
          if ((distSq > 144) && (player[20] != opponent[25]))
          {
            int aimX;
            int aimY;
            if ((movingPlayerBits & opponent[7]) != 0)
            {
              aimX = opponent[0] + (opponent[3] << 4);
              aimY = opponent[1] + (opponent[4] << 4);
            }
            else
            {
              aimX = opponent[0];
              aimY = opponent[1];
            }
            player[20] = opponent[25];
            aimAt(player, aimX, aimY);
            break;
          }
          if ((distSq < 49) && (distSq > 25) && ((nextRandom() & 0xFF) < (player[34] >> 8 & 0xFF) >> 3))
          {
            nextAction = 33;
            break;
          }
          if ((distSq < 9) && ((nextRandom() & 0xFF) < (player[34] >> 8 & 0xFF)))
          {
            opponent[14] = 0;
            applyAction(opponent, teamStates[side ^ 1], 0, 0, 23);
            int velX = player[3] >> 8;
            int velY = player[4] >> 8;
            if (velX * velX + velY * velY > 2000) {
              vibrateIfEnabled(300);
            }
          }
          break;
        }
        case 13:
        {
          int[] opponent = activePlayers[side ^ 1];
          int dx = player[0] - opponent[0] >> 16;
          int dy = player[1] - opponent[1] >> 16;
          int distSq = dx * dx + dy * dy;
          if (player[24] > 0) {
            dy = -dy;
          }
          if ((dy >= 0) && (opponent[14] != 0))
          {
            if (distSq < 9)
            {
              opponent[14] = 0;
              applyAction(opponent, teamStates[side ^ 1], 0, 0, 23);
              ballLoose = tryTakeBall(player, side);
              playerSwitchPending = true;
              break;
            }
            if ((distSq > 144) && (player[20] != opponent[25])) {
              nextAction = 12;
            }
            break;
          }
          nextAction = 4;
          break;
        }
        case 15:
        {
          int pick;
          if ((pick = getTarget(player, side, 0)) >= 0)
          {
            player[27] = pick;
            player[8] = 0;
            passBall(player, side, 184, pick);
            nextAction = 4;
            switchRankTimer = -1;
            activePlayers[side] = teamPlayers[side][player[27]];
            matchPhase = 4096;
            passTarget = -1;
            if (side == 1) {
              playerSwitchPending = true;
            }
          }
          break;
        }
        case 17:
        {
          if ((side == 1) && ((keyState & 0x10) != 0) && (keyCooldown <= 0))
          {
            snapToFormation(teamStates[0]);
            snapToFormation(teamStates[1]);
            nextAction = 17;
            keyCooldown = 12;
            passTargetTicks = 8;
          }
          int pick;
          if ((pick = getTarget(player, side, 12)) >= 0)
          {
            pendingReceiver = pick;
            passTarget = -1;
            nextAction = 18;
          }
          break;
        }
        case 19:
          player[27] = pendingReceiver;
          passBall(player, side, 192, pendingReceiver);
          switchRankTimer = -1;
          activePlayers[side] = teamPlayers[side][player[27]];
          nextAction = 4;
          if (side == 1) {
            playerSwitchPending = true;
          }
          matchPhase = 4096;
          break;
        case 20:
        {
          int dx = player[0] - ballState[0] >> 16;
          int dy = player[1] - ballState[1] >> 16;
          int distSq = dx * dx + dy * dy;
          if (!ballLoose)
          {
            if (player[24] > 0) {
              dy = -dy;
            }
            if (side == possessionSide)
            {
              nextAction = 4;
              break;
            }
            if (dy > 0)
            {
              nextAction = 12;
              break;
            }
            nextAction = 21;
            break;
          }
          if (distSq > 9)
          {
            // Re-aims every 8 frames, or sooner when the ball gets farther away. It leads by four
            // frames of ball velocity. player[20] keeps the last squared distance.
            if ((player[21]-- <= 0) || (distSq > player[20]))
            {
              aimAt(player, ballState[0] + (ballState[3] << 2), ballState[1] + (ballState[4] << 2));
              player[21] = 8;
            }
            player[20] = distSq;
          }
          break;
        }
        case 21:
        {
          int[] opponent = activePlayers[side ^ 1];
          int dx = player[0] - opponent[0] >> 16;
          int dy = player[1] - opponent[1] >> 16;
          int distSq = dx * dx + dy * dy;
          if (ballLoose)
          {
            nextAction = 20;
            break;
          }
          if (player[24] > 0) {
            dy = -dy;
          }
          if (side == possessionSide) {
            nextAction = 4;
          } else if (dy > 0) {
            nextAction = 12;
          } else {
            if ((player[21]-- <= 0) || (distSq > player[20]))
            {
              aimAt(player, opponent[0], opponent[1]);
              player[21] = 8;
            }
            if (distSq < 9)
            {
              int levelGap;
              if ((levelGap = teamStates[side ^ 1][8] - teamStates[side][8]) < 0) {
                levelGap = 0;
              }
              int tackleChance = (levelGap << 5) + 32;
              // A holder whose action is outside movingPlayerBits loses the ball without a roll.
              if ((movingPlayerBits & opponent[7]) == 0)
              {
                opponent[14] = 0;
                applyAction(opponent, teamStates[side ^ 1], 0, 0, 23);
                ballLoose = tryTakeBall(player, side);
                playerSwitchPending = true;
              }
              else if ((nextRandom() & 0xFF) < tackleChance)
              {
                nextAction = 33;
              }
            }
          }
          player[20] = distSq;
          break;
        }
        case 26:
        {
          int pick;
          if ((pick = getTarget(player, side, 20)) >= 0)
          {
            int[] receiverPlayer = teamPlayers[side][pick];
            int dx = player[0] - receiverPlayer[0] >> 16;
            int dy = player[1] - receiverPlayer[1] >> 16;
            // Within 15 px the pass goes straight to player[27]. Otherwise the receiver is stored in
            // player[28] and placed with power -1.
            if (dx * dx + dy * dy < 225)
            {
              player[27] = pick;
              passBall(player, side, 192, pick);
              switchRankTimer = -1;
            }
            else
            {
              player[28] = pick;
              passBall(player, side, -1, pick);
            }
            activePlayers[side] = teamPlayers[side][pick];
            nextAction = 4;
            matchPhase = 4096;
            passTarget = -1;
            if (side == 1) {
              playerSwitchPending = true;
            }
          }
          break;
        }
        case 28:
        {
          if ((side == 1) && ((keyState & 0x10) != 0) && (keyCooldown <= 0))
          {
            snapToFormation(teamStates[0]);
            snapToFormation(teamStates[1]);
            nextAction = 28;
            keyCooldown = 12;
            passTargetTicks = 8;
          }
          int pick;
          if ((pick = getTarget(player, side, 12)) >= 0)
          {
            pendingReceiver = pick;
            passTarget = -1;
            nextAction = 19;
          }
        }
        // falls through: the ball is also placed in front of the player
        case 27:
        {
          int angle = player[25] << 3;
          ballState[0] = player[0] + sinTable[angle] * 2;
          ballState[1] = player[1] + sinTable[(angle + 64 & 0xFF)] * 2;
          ballState[2] = 0;
          break;
        }
        case 30:
        {
          int pick;
          if ((pick = getTarget(player, side, 20)) >= 0)
          {
            cardPlayerSlot = player[33];
            lastHolderNumber = player[12];
            lastTouchNumber = (byte)lastHolderNumber;
            int depth;
            if (player[18] == 0) {
              depth = player[1] >> 16;
            } else {
              depth = 160 - (player[1] >> 16);
            }
            if ((side == 1) && ((nextRandom() & 0xFF) < 196) && (depth < 53))
            {
              shootAtGoal(player, side, (nextRandom() & 1) * 16 - 6, false);
            }
            else
            {
              player[27] = pick;
              passBall(player, side, 184, pick);
              activePlayers[side] = teamPlayers[side][player[27]];
            }
            nextAction = 4;
            matchPhase = 4096;
            passTarget = -1;
            switchRankTimer = -1;
            if (side == 1) {
              playerSwitchPending = true;
            }
          }
          break;
        }
        case 32:
          if (!attackLocked)
          {
            int ready = 0;
            // Side 0 always takes the button path. Side 1 takes it only when gameMode is 2;
            // otherwise it waits until the two teamStates[..][5] values total at least 22.
            if ((side != 0) && ((side != 1) || (gameMode != 2)))
            {
              if (teamStates[0][5] + teamStates[1][5] >= 22) {
                ready = 1;
              }
            }
            else
            {
              if ((keyState & 0x20) != 0)
              {
                shotPower += 5;
                if (shotPower > 70) {
                  shotPower = 70;
                }
              }
              else if (shotPower > 5)
              {
                shotReleased = true;
                controlledPlayer = player[12];
                ready = 1;
              }
              frameTimer = 36;
            }
            if ((inShootout) && (side == 1) && (frameTimer-- <= 0)) {
              ready = 1;
            }
            if (ready == 1)
            {
              cardPlayerSlot = player[33];
              lastHolderNumber = player[12];
              lastTouchNumber = (byte)lastHolderNumber;
              if ((side == 1) && (gameMode == 1))
              {
                aimOffset = (nextRandom() & 0x3F) - 31 >> 1;
                aimHeight = nextRandom() & 7;
                shotPower = 70 * ((nextRandom() & 0x20) + 224) >> 8;
              }
              shootAtGoal(player, side, 1, false);
              nextAction = 4;
              if (matchPhase == 524288)
              {
                frameTimer = 72;
                matchPhase = 1048576;
                break;
              }
              matchPhase = 4096;
            }
          }
          break;
        case 33:
        {
          int dx = player[0] - ballState[0] >> 16;
          int dy = player[1] - ballState[1] >> 16;
          if ((dx * dx + dy * dy < 6) && (activePlayers[side ^ 1][14] == 1))
          {
            if ((nextRandom() & 0xFF) > 102)
            {
              activePlayers[side ^ 1][14] = 0;
              applyAction(activePlayers[side ^ 1], teamStates[side ^ 1], 0, 0, 34);
              vibrateIfEnabled(300);
              ballLoose = tryTakeBall(player, side);
              if (side == 1) {
                playerSwitchPending = true;
              }
              break;
            }
            awardFoul(possessionSide, player);
          }
          break;
        }
        default:
          break;
        }
        if (nextAction != -1) {
          applyAction(player, teamStates[side], 0, 0, nextAction);
        }
      }
      int[] player = activePlayers[possessionSide];
      if (player[14] == 1) {
        if ((player[25] > 4) && (player[25] < 16)) {
          ballState[15] = 2;
        } else {
          ballState[15] = -2;
        }
      } else {
        ballState[15] = 0;
      }
      updateAI(holderNumber, heading, pressure);
      if ((matchPhase == 4096) || (matchPhase == 8192))
      {
        clockMinute = (((int)System.currentTimeMillis() - clockStartTime) / minuteLength);

        int timeLimit = extraTimeStage == 0 ? 45 :
          105;

        int canEnd;
        if (halfIndex == 0) {
          // The period cannot end while the ball is in the holder's attacking zone (y above 120 or
          // below 40, depending on halfIndex). It also cannot end while lastTouchNumber is 0. Until
          // then the clock holds at the limit.
          canEnd = ((possessionSide == 0) && ((ballState[1] >> 16) - 120 > 0)) || ((possessionSide == 1) && ((ballState[1] >> 16) - 40 < 0)) ? 0 : 1;
        } else {
          canEnd = ((possessionSide == 1) && ((ballState[1] >> 16) - 120 > 0)) || ((possessionSide == 0) && ((ballState[1] >> 16) - 40 < 0)) ? 0 : 1;
        }
        if (lastTouchNumber == 0) {
          canEnd = 0;
        }
        if (clockMinute > timeLimit) {
          clockMinute = timeLimit;
        }
        if ((clockMinute >= timeLimit) && (canEnd != 0))
        {
          clockMinute = timeLimit;
          SoundManager.playSound(1);
          keyState = 0;
          resetTurnState();
          frameTimer = 72;
          runCommand(teamStates[0], 5, false);
          runCommand(teamStates[1], 5, false);
          matchPhase = 16;
        }
      }
      if (matchPhase == 1048576)
      {
        frameTimer -= 1;
        if (frameTimer < 0)
        {
          if (roundIndex >= 1)
          {
            // penaltyResults entries at -1 are unmarked. Each is cleared to 0 with a sound only once.
            // Rounds from 10 on share entries 8 and 9 by parity.
            if ((roundIndex < 10) && (penaltyResults[(roundIndex - 1)] == -1))
            {
              penaltyResults[(roundIndex - 1)] = 0;
              SoundManager.playSound(0);
            }
            else if (penaltyResults[(8 + (roundIndex - 1 & 0x1))] == -1)
            {
              penaltyResults[(8 + (roundIndex - 1 & 0x1))] = 0;
              SoundManager.playSound(0);
            }
          }
          frameTimer = 36;
          matchPhase = 2048;
        }
      }
    }
    movePlayers();
  }

	/**
	 * Runs one frame of the match phase machine held in matchPhase and then draws the pitch. World
	 * positions are 16.16 fixed point.
	 */
	private static void drawMatch(final Graphics graphics) {
		if (AppMidlet.letterboxed) {
			graphics.translate(0, 16);
		}
		int mx = 0;
		int my = 0;
		if (AppMidlet.matchPhase >= 4096) {
			mx = AppMidlet.ballState[0];
			my = AppMidlet.ballState[1];
			AppMidlet.cameraLeadX = 0;
			if (AppMidlet.matchPhase == 262144) {
				// The camera leads by 16 << 16 in state 262144, otherwise by 6 << 16, in the
				// direction given by teamStates[..][6].
				if (AppMidlet.teamStates[AppMidlet.possessionSide][6] == 1) {
					AppMidlet.cameraLeadY = 1048576;
				} else {
					AppMidlet.cameraLeadY = -1048576;
				}
			} else if (AppMidlet.teamStates[AppMidlet.possessionSide][6] == 1) {
				AppMidlet.cameraLeadY = 393216;
			} else {
				AppMidlet.cameraLeadY = -393216;
			}
			if ((AppMidlet.matchPhase & 0x13e000) != 0x0 && AppMidlet.possessionSide == 0 && AppMidlet.passTarget != -1
					&& AppMidlet.passTargetTicks >= 18) {
				mx = AppMidlet.teamPlayers[0][AppMidlet.passTarget][0];
				my = AppMidlet.teamPlayers[0][AppMidlet.passTarget][1];
			}
			if (AppMidlet.activePlayers[0][10] == 9) {
				if (AppMidlet.activePlayers[0][1] >> 16 < 80) {
					if (AppMidlet.ballState[1] >> 16 > AppMidlet.activePlayers[0][1] >> 16) {
						mx = AppMidlet.activePlayers[0][0];
						my = AppMidlet.activePlayers[0][1];
					}
				} else if (AppMidlet.ballState[1] >> 16 < AppMidlet.activePlayers[0][1] >> 16) {
					mx = AppMidlet.activePlayers[0][0];
					my = AppMidlet.activePlayers[0][1];
				}
			}
			mx += AppMidlet.cameraLeadX;
			my += AppMidlet.cameraLeadY;

		} else {
			mx = AppMidlet.ballState[6] + AppMidlet.cameraLeadX;
			my = AppMidlet.ballState[7] + AppMidlet.cameraLeadY;
			int[] target = AppMidlet.teamPlayers[AppMidlet.possessionSide][10];
			if (AppMidlet.matchPhase == 32) {
                target = null;
                if (--AppMidlet.frameTimer < 0) {
                    awardRestart(AppMidlet.outOfPlayEdge);
                }
			} else if (AppMidlet.matchPhase == 2) {
				if (!AppMidlet.controlsEnabled) {
					target = null;
					mx = AppMidlet.ballState[0];
					my = AppMidlet.ballState[1];
				}
				if (AppMidlet.keyState != 0) {
					snapToFormation(AppMidlet.teamStates[0]);
					snapToFormation(AppMidlet.teamStates[1]);
					int px=AppMidlet.teamPlayers[AppMidlet.possessionSide][10][0];
					int py=AppMidlet.teamPlayers[AppMidlet.possessionSide][10][1];
                    AppMidlet.cameraX = (px+py >> 14) + 64;
                    AppMidlet.cameraY = (px-py >> 16) + 176;
				}
                if (AppMidlet.teamStates[0][5] == 11 && AppMidlet.teamStates[1][5] == 11) {
                    AppMidlet.frameTimer = 10;
                    AppMidlet.matchPhase = 4;
                }
			} else if (AppMidlet.matchPhase == 4) {
                if (--AppMidlet.frameTimer < 0) {
                    AppMidlet.controlsEnabled = false;
                    runCommand(AppMidlet.teamStates[0], 2, false);
                    runCommand(AppMidlet.teamStates[1], 2, false);
                    AppMidlet.matchPhase = 4096;
                    AppMidlet.outOfPlayArmed = 0;
                    SoundManager.playSound(0);
                }
			} else if (AppMidlet.matchPhase == 64) {
				target = AppMidlet.teamPlayers[AppMidlet.possessionSide ^ 1][AppMidlet.scorerNumber];
				if (--AppMidlet.frameTimer < 0) {
					AppMidlet.matchPhase = 128;
				}
			} else if (AppMidlet.matchPhase == 128) {
				if (--AppMidlet.frameTimer < 0) {
					AppMidlet.ballState[0] = 3145728;
					AppMidlet.ballState[1] = 5242880;
					AppMidlet.ballState[2]=0;
					AppMidlet.ballState[3]=0;
					AppMidlet.ballState[4]=0;
					AppMidlet.ballState[5]=0;
					if (AppMidlet.extraTimeStage > 1 && AppMidlet.teamStates[0][8] != AppMidlet.teamStates[1][8]) {
						SoundManager.playSound(1);
						AppMidlet.keyState = 0;
						AppMidlet.frameTimer = 72;
						runCommand(AppMidlet.teamStates[0], 5, false);
						runCommand(AppMidlet.teamStates[1], 5, false);
						AppMidlet.matchPhase = 16;
					} else {
						runCommand(AppMidlet.teamStates[0], 1, false);
						runCommand(AppMidlet.teamStates[1], 1, false);
						AppMidlet.matchPhase = 2;
					}
				}
			} else if (AppMidlet.matchPhase == 16) {
				if (--AppMidlet.frameTimer < 0 || (AppMidlet.frameTimer < 54 && AppMidlet.keyState != 0)) {
					if (AppMidlet.extraTimeStage != 1 || AppMidlet.halfIndex != 1
							|| AppMidlet.teamStates[0][8] != AppMidlet.teamStates[1][8]) {
						if (AppMidlet.halfIndex != 1 || (AppMidlet.matchType == 2
								&& !(AppMidlet.matchType == 2 && AppMidlet.teamStates[0][8] != AppMidlet.teamStates[1][8]))) {
							setState(6);
							return;
						}
						setState(7);
						return;
					}
					// drawn match: switch to the penalty shootout
					AppMidlet.gameMode = 1;
					AppMidlet.frameTimer = 0;
					AppMidlet.roundIndex = 0;
					AppMidlet.gameMode = 1;
					for (int slot = 0; slot < AppMidlet.penaltyResults.length; ++slot) {
						AppMidlet.penaltyResults[slot] = -1;
					}
					AppMidlet.inShootout = true;
					AppMidlet.keeperDive = -1;
					AppMidlet.penaltyTakers[1] = 10;
					AppMidlet.penaltyTakers[0] = 10;
					AppMidlet.matchPhase = 2048;
				}
			} else if ((AppMidlet.matchPhase & 0x300) != 0x0) {
				target = null;
				if (--AppMidlet.frameTimer < 0) {
					if (AppMidlet.matchPhase == 512) {
						AppMidlet.teamPlayers[AppMidlet.sentOffTeam][AppMidlet.sentOffNumber][32] = 4;
					}
					runCommand(AppMidlet.teamStates[0], AppMidlet.pendingTeamCommand, false);
					runCommand(AppMidlet.teamStates[1], AppMidlet.pendingTeamCommand, false);
					AppMidlet.matchPhase = AppMidlet.nextMatchPhase;
				}
			} else if (AppMidlet.matchPhase == 1024) {
				target = null;
				if (--AppMidlet.frameTimer < 0) {
					AppMidlet.matchPhase = 262144;
				}
			} else if (AppMidlet.matchPhase == 2048) {
				if (--AppMidlet.frameTimer < 0) {
					AppMidlet.possessionSide = (AppMidlet.roundIndex & 0x1);
					// the shootout ends once a side leads after the tenth kick or can no longer be caught
					if ((AppMidlet.possessionSide == 0 && AppMidlet.roundIndex >= 10
							&& AppMidlet.teamStates[0][8] != AppMidlet.teamStates[1][8])
							|| (AppMidlet.roundIndex < 10
									&& (AppMidlet.teamStates[AppMidlet.possessionSide ^ 1][8]
											- AppMidlet.teamStates[AppMidlet.possessionSide][8] > 10 - AppMidlet.roundIndex
													+ 1 >> 1
											|| AppMidlet.teamStates[AppMidlet.possessionSide][8]
													- AppMidlet.teamStates[AppMidlet.possessionSide ^ 1][8] > 10
													- (AppMidlet.roundIndex + 1) + 1 >> 1))) {
						AppMidlet.keyState = 0;
						AppMidlet.frameTimer = 72;
						AppMidlet.matchPhase = 16;
						setState(7);
						return;
					}
					if (AppMidlet.roundIndex > 1) {
						int idx = AppMidlet.penaltyTakers[AppMidlet.possessionSide];
						do {
                            if (--idx < 0) {
                                idx = 10;
                            }
                        } while (AppMidlet.teamPlayers[AppMidlet.possessionSide][idx][32] == 4);
						AppMidlet.penaltyTakers[AppMidlet.possessionSide] = idx;
					}
					AppMidlet.ballState[14] = 0;
					++AppMidlet.roundIndex;
					if (AppMidlet.roundIndex > 10 && (AppMidlet.roundIndex & 0x1) == 0x1) {
						System.arraycopy(AppMidlet.penaltyResults, 2, AppMidlet.penaltyResults, 0, 8);
						AppMidlet.penaltyResults[9] = -1;
						AppMidlet.penaltyResults[8] = -1;
					}
					AppMidlet.outOfPlayArmed = 1;
					AppMidlet.teamStates[1][6] = AppMidlet.possessionSide;
					AppMidlet.teamStates[0][6] = (AppMidlet.possessionSide ^ 0x1);
					AppMidlet.ballState[0] = 3014656;
					AppMidlet.ballState[1] = 9502720;
					AppMidlet.aimHeight = 0;
					AppMidlet.aimOffset = 0;
					AppMidlet.ballState[2] = 0;
					AppMidlet.ballState[5] = 0;
					AppMidlet.ballState[4] = 0;
					AppMidlet.ballState[3] = 0;
					runCommand(AppMidlet.teamStates[0], 14, false);
					runCommand(AppMidlet.teamStates[1], 14, false);
					AppMidlet.teamPlayers[AppMidlet.possessionSide][0][1] = 110;
					AppMidlet.matchPhase = 524288;
				}
			}
			if (target != null) {
				mx = target[0];
				my = target[1];
			}
		}
		if (AppMidlet.matchPhase == 4096) {
			FifaMenu.matchStats[12 + AppMidlet.possessionSide]++;
			AppMidlet.ballInPlay = true;
		} else if ((AppMidlet.matchPhase & 0x100800) != 0x0) {
			AppMidlet.ballInPlay = true;
		} else {
			AppMidlet.ballInPlay = false;
		}

		// inShootout fixes the focus point at (48 << 16, 155 << 16).
		if (AppMidlet.inShootout) {
			mx = 3145728;my=10158080;
		} else if (AppMidlet.matchPhase == 262144) {
			mx = 3145728;
			if (AppMidlet.teamStates[AppMidlet.possessionSide][6] == 0)
				my = 327680;
			else 
				my = 10289152;
		}

		if (mx < 0) {
			mx = 0;
		}
		// isometric projection of the focus point to screen space
		int px = (mx + my >> 14) + 64;
		int py = (mx - my >> 16) + 176;
		if (AppMidlet.cameraX == 1073741824) {
			AppMidlet.cameraX = px;
			AppMidlet.cameraY = py;
		}
		int dx = px - AppMidlet.cameraX;
		int dy = py - AppMidlet.cameraY;
		int dist = dx * dx + dy * dy;
		if (dist <= 4225) {
			dx >>= 1;
			dy >>= 1;
		}
		if (dx > 8) {
			dx = 8;
		}
		if (dy > 8) {
			dy = 8;
		}
		if (dx < -8) {
			dx = -8;
		}
		if (dy < -8) {
			dy = -8;
		}
		px = (AppMidlet.cameraX += dx);
		py = (AppMidlet.cameraY += dy);
		if (AppMidlet.letterboxed) {
			px -= 64;
			py -= 64;
		} else {
			px -= 64;
			py -= 80;
		}
		if (px < 48) {
			px = 48;
		}
		if (px >= 976) {
			px = 975;
		}
		if (py < 0) {
			py = 0;
		}
		if (py >= 128) {
			py = 127;
		}

		AppMidlet.drawScrolledMap(px, py, graphics);
		graphics.setColor(4491264);
		graphics.setClip(0, 0, 128, 160);
		int ballX = (AppMidlet.ballState[0] + AppMidlet.ballState[1] >> 14) + 64 - px;
		int ballY = (AppMidlet.ballState[0] - AppMidlet.ballState[1] >> 16)
				- (AppMidlet.ballState[2] >> 16) + 176 - py;

		// the aim marker at the far goal is drawn before the sprites
		if ((AppMidlet.matchPhase & 0xc0000) != 0x0 && (AppMidlet.possessionSide == 0
				|| (AppMidlet.possessionSide == 1 && AppMidlet.gameMode == 2)) && AppMidlet.ballState[1] >> 16 < 80) {
			graphics.setClip(0, 0, 128, 160);
			// The addition binds before the shift, so 96 + aimOffset is scaled by 1 << 15. With
			// aimOffset 0 that is 48 << 16.
			int goalX = 96 + AppMidlet.aimOffset << 15;
			int goalY = 0;
			int drawX = (goalX + goalY >> 14) + 64 - px;
			int drawY = (goalX - goalY >> 16) + 176 - py - (AppMidlet.aimHeight - (AppMidlet.aimTargetImage.getHeight() >> 1));
			graphics.drawImage(AppMidlet.aimTargetImage, drawX, drawY, Graphics.BOTTOM | Graphics.HCENTER);
		}
		// depth-sort buckets: each slot holds one drawable id, -1 when free
		if (ballY >= 0 && ballY < 165) {
			graphics.setColor(5609728);
			if (ballX - 2 < 128) {
				graphics.fillRect(ballX - 2, ballY, 5, 2);
			}
			int slot;
			if ((slot=(ballY >> 2) + AppMidlet.ballState[15]) < 0) {
				slot = 0;
			}
			while (AppMidlet.depthBuckets[slot] >= 0) {
				if (ballY >= 80) {
					--slot;
				} else {
					++slot;
				}
			}
			AppMidlet.depthBuckets[slot] = 22;
		}
		for (int goalPart = 0; goalPart < 4; ++goalPart) {
			int camY;
			if ((camY=AppMidlet.goalPieceDepths[goalPart] - py) >= 0 && camY < 204) {
				int goalSlot;
				if ((goalSlot=camY >> 2) < 0) {
					goalSlot = 0;
				}
				while (AppMidlet.depthBuckets[goalSlot] >= 0) {
					if (camY >= 80) {
						--goalSlot;
					} else {
						++goalSlot;
					}
				}
				AppMidlet.depthBuckets[goalSlot] = (byte) (23 + goalPart);
			}
		}
		boolean hasHighlight = false;
		int flags = AppMidlet.movingPlayerBits;
		AppMidlet.nearReceiverArrowEdge = (AppMidlet.farReceiverArrowEdge = (AppMidlet.controlledArrowEdge = -1));
		// flags is shifted once per row and side pair, even for skipped players. Bit k of movingPlayerBits
		// therefore belongs to row 10 - (k >> 1), side k & 1.
		for (int row = 10; row >= 0; --row) {
			for (int side = 0; side < 2; ++side) {
				final int[] player;
				if ((player=AppMidlet.teamPlayers[side][row])[32] < 4) {
					final int action;
					if ((action=player[10]) == 47 || action == 48 || (flags & 0x1) != 0x0) {
						// player[8] steps 0, 2 .. 14 and wraps at 16, so player[8] >> 2 stays within
						// the four entries of animationFrames.
						player[8] = ((player[8] + 2) & 0xf);
					}
					// player[6] counts down while bit 0 of flags is set, and applyAction runs once
					// it is used up.
					if ((flags & 0x1) != 0x0 && player[6]-- <= 0) {
						applyAction(player, AppMidlet.teamStates[side], 0, 0, player[11]);
					}
					int ux = (player[0] + player[1] >> 14) + 64 - px;
					int uy = (player[0] - player[1] >> 16) + 176 - py;

					// Only players inside the screen with an 8-pixel side margin are queued for
					// drawing. Off-screen tracked rows get an edge arrow instead.
					if (ux >= -8 && ux < 136 && uy >= 0 && uy < 176) {
						// sendOffExtraFrames limits this extension to 59 extra frames in total.
						if (player[32] == 2 && ++AppMidlet.sendOffExtraFrames < 60) {
							++AppMidlet.frameTimer;
							AppMidlet.movingPlayerBits |= player[7];
						}

						if (player[10] != 34 && player[10] != 33) {
							graphics.setColor(5609728);
							graphics.fillArc(ux - 5, uy - 1, 12, 3, 0, 360);
						}
						int playerSlot;
						if ((playerSlot = uy >> 2) < 0) {
							playerSlot = 0;
						}
						while (AppMidlet.depthBuckets[playerSlot] >= 0) {
							if (uy >= 80) {
								--playerSlot;
							} else {
								++playerSlot;
							}
						}
						AppMidlet.depthBuckets[playerSlot] = (byte) (row << 1 | side);
					} else if (side == 0 && ((row == AppMidlet.farReceiver && AppMidlet.farReceiver >= 0)
							|| (row == AppMidlet.nearReceiver && AppMidlet.nearReceiver >= 0)
							|| AppMidlet.controlledPlayer == row)) {
						// off-screen player: pin an arrow to the screen edge
						int border = -1;
						if (ux < 0) {
							ux = 0;
							border = 1;
						} else if (ux > 127) {
							ux = 127;
							border = 3;
						} else if (uy < 0) {
							uy = 0;
							border = 2;
						} else if (uy > 159) {
							uy = 159;
							border = 0;
						}
						if (border == 1 || border == 3) {
							if (uy < 0) {
								uy = 10;
							}
							if (uy > 150) {
								uy = 150;
							}
						}
						if (row == AppMidlet.farReceiver) {
							AppMidlet.farReceiverArrowX = ux;
							AppMidlet.farReceiverArrowY = uy;
							AppMidlet.farReceiverArrowEdge = border;
						} else if (row == AppMidlet.nearReceiver) {
							AppMidlet.nearReceiverArrowX = ux;
							AppMidlet.nearReceiverArrowY = uy;
							AppMidlet.nearReceiverArrowEdge = border;
						} else if (row == AppMidlet.controlledPlayer) {
							AppMidlet.controlledArrowX = ux;
							AppMidlet.controlledArrowY = uy;
							AppMidlet.controlledArrowEdge = border;
						}
					}
					if (player[14] != 0) {
						hasHighlight = true;
					}
				}
				flags >>=1;
			}
		}
		if (AppMidlet.ballState[11] == 1 && !hasHighlight) {
			AppMidlet.ballState[11] = 0;
		}
		for (int slot = 0; slot < 44; ++slot) {
			final int code;
			if ((code=AppMidlet.depthBuckets[slot] & 0xff) == 255) {
				continue;
			}
			AppMidlet.depthBuckets[slot] = -1;
			if (code < 22) {
                final int[] player;
                final int team=code & 0x1;
                final int number=code >> 1;
                player = AppMidlet.teamPlayers[team][number];
				int ux = (player[0] + player[1] >> 14) + 64 - px;
				int uy = (player[0] - player[1] >> 16) + 176 - py;
				if (player[2] > 0) {
					int lift;
					if ((lift=AppMidlet.sinTable[player[2] + 70 & 0xff] >> 12) < 0) {
						lift = -lift;
					}
					uy -= lift & 0xff;
				}
				int anim;
				if ((anim=player[17]) == 6) {
					anim = 6 + (player[25] * 3 >> 2) + AppMidlet.animationFrames[player[8] >> 2];
				} else if (anim == 30) {
					anim = 30 + (player[25] >> 4);
				} else if (anim == 32) {
					anim = 32 + (player[25] >> 2);
				} else if (anim == 4) {
					anim = 4 + (player[25] >> 4);
				} else if (anim == 0 || anim == 2) {
					int col;
					if (player[2] <= 25) {
						col = 2;
					} else if (player[2] <= 180) {
						col = 1;
					} else {
						col = 0;
					}
					anim = AppMidlet.attackTable[((player[25] >> 3) + AppMidlet.aimCounter) * 3 + col];
				}
				if ((code & 0x1) == 0x0) {
					if (code >> 1 == AppMidlet.controlledPlayer) {
						AppMidlet.drawSprite(graphics, AppMidlet.iconSheet, AppMidlet.iconSpriteData, 0, ux,
								uy - (AppMidlet.playerSpriteData[6 * anim + 5] + 1), false);
					} else if (AppMidlet.possessionSide == 0
							&& (AppMidlet.passTarget == code >> 1
									|| (AppMidlet.matchPhase == 4096 && AppMidlet.nearReceiver == code >> 1))) {
						AppMidlet.drawSprite(graphics, AppMidlet.iconSheet, AppMidlet.iconSpriteData, 4, ux,
								uy - (AppMidlet.playerSpriteData[6 * anim + 5] + 1), false);
					} else if (AppMidlet.possessionSide == 0 && AppMidlet.matchPhase == 4096
							&& AppMidlet.farReceiver == code >> 1) {
						AppMidlet.drawSprite(graphics, AppMidlet.iconSheet, AppMidlet.iconSpriteData, 8, ux,
								uy - (AppMidlet.playerSpriteData[6 * anim + 5] + 1), false);
					}
				}
				if ((code & 0x1) == 0x0) {
					AppMidlet.drawSprite(graphics, AppMidlet.homePlayersImage, AppMidlet.playerSpriteData, anim, ux, uy, false);
				} else {
					AppMidlet.drawSprite(graphics, AppMidlet.awayPlayersImage, AppMidlet.playerSpriteData, anim, ux, uy,
							false);
				}
			} else if (code == 22) {
				int ux = ballX - 2;
				int uy = ballY - 2 - (AppMidlet.ballState[2] >> 14);
				graphics.setClip(ux, uy, 5, 5);
				int frame = ((AppMidlet.ballState[16] >> 2) & 0x3) + 4 * AppMidlet.ballFrameSet;
				int frameX = ux - ((frame * 5 > 96) ? 5 : 0);
				graphics.drawImage(AppMidlet.ballImage, frameX, uy - ((frame * 5 > 96) ? (frame * 5 - 96) : 0), Graphics.TOP | Graphics.LEFT);
			} else if (code >= 23 && code <= 27) {
				final int goalPart = code - 23;
				AppMidlet.drawGoalFrame(graphics, AppMidlet.goalPieceCoords[(goalPart << 1) + 0] - px,
						AppMidlet.goalPieceCoords[(goalPart << 1) + 1] - py, goalPart);
			}
		}
		// the aim marker at the near goal is drawn after the sprites
		if ((AppMidlet.matchPhase & 0xc0000) != 0x0 && (AppMidlet.possessionSide == 0
				|| (AppMidlet.possessionSide == 1 && AppMidlet.gameMode == 2)) && AppMidlet.ballState[1] >> 16 >= 80) {
			graphics.setClip(0, 0, 128, 160);
			int goalX = 96 + AppMidlet.aimOffset << 15;
			int goalY = 10485760;
			int drawX = (goalX + goalY >> 14) + 64 - px;
			int drawY = (goalX - goalY >> 16) + 176 - py - (AppMidlet.aimHeight - (AppMidlet.aimTargetImage.getHeight() >> 1));
			graphics.drawImage(AppMidlet.aimTargetImage, drawX, drawY, Graphics.BOTTOM | Graphics.HCENTER);
		}
		if (AppMidlet.letterboxed) {
			graphics.translate(0, -16);
			graphics.setClip(0, 0, 128, 160);
			graphics.setColor(0);
			graphics.fillRect(0, 144, 128, 16);
			graphics.fillRect(0, 0, 128, 16);
		}
		if (AppMidlet.matchPhase == 4 && AppMidlet.clockMinute == 0 && AppMidlet.halfIndex == 0 && AppMidlet.extraTimeStage == 0
				&& AppMidlet.teamStates[0][8] == 0 && AppMidlet.teamStates[1][8] == 0) {
			drawBannerPanel(graphics);
		}
		if (!AppMidlet.inShootout && AppMidlet.gameState != 9 && AppMidlet.matchPhase == 16) {
			drawScorePanel(graphics);
		}
		AppMidlet.attackLocked = false;
		if ((AppMidlet.matchPhase & 0x1fc3c0) != 0x0 && !AppMidlet.inShootout) {
			++AppMidlet.cardTimer;
			if (AppMidlet.cardTimer > 9 && AppMidlet.cardTimer < 36) {
				AppMidlet.attackLocked = true;
				drawEventMessage(graphics, AppMidlet.matchPhase, AppMidlet.cardPlayerSlot);
			}
		} else {
			AppMidlet.cardTimer = 0;
		}
		if ((AppMidlet.possessionSide == 0
				|| (AppMidlet.possessionSide == 1 && AppMidlet.gameMode == 2 && (AppMidlet.matchPhase & 0x180000) != 0x0))
				&& (AppMidlet.matchPhase & 0xc1000) != 0x0) {
			drawPowerBar(graphics);
		}
		if (AppMidlet.possessionSide == 0 && AppMidlet.matchPhase == 4096 && !AppMidlet.ballLoose) {
			if (AppMidlet.nearReceiverArrowEdge >= 0) {
				AppMidlet.drawSprite(graphics, AppMidlet.iconSheet, AppMidlet.iconSpriteData, 4 + AppMidlet.nearReceiverArrowEdge,
						AppMidlet.nearReceiverArrowX, AppMidlet.nearReceiverArrowY, false);
			}
			if (AppMidlet.farReceiverArrowEdge >= 0) {
				AppMidlet.drawSprite(graphics, AppMidlet.iconSheet, AppMidlet.iconSpriteData, 8 + AppMidlet.farReceiverArrowEdge,
						AppMidlet.farReceiverArrowX, AppMidlet.farReceiverArrowY, false);
			}
			AppMidlet.nearReceiverArrowEdge = AppMidlet.farReceiverArrowEdge - 1;
		}
		if (AppMidlet.matchPhase == 4096) {
			if (AppMidlet.controlledArrowEdge >= 0) {
				AppMidlet.drawSprite(graphics, AppMidlet.iconSheet, AppMidlet.iconSpriteData, 0 + AppMidlet.controlledArrowEdge,
						AppMidlet.controlledArrowX, AppMidlet.controlledArrowY, false);
			}
			AppMidlet.controlledArrowEdge = -1;
		}
		FifaMenu.letterSpacing = false;
		if (AppMidlet.gameState != 9 && !AppMidlet.inShootout) {
			drawScoreBox(graphics, 2, 0);
		} else {
			drawShootoutBox(graphics, 2, 0);
		}
		FifaMenu.letterSpacing = true;
	}

	private static void drawScoreBox(final Graphics graphics, final int x, final int y) {
		graphics.setClip(0, 0, 128, 160);
		graphics.setColor(16777215);
		graphics.fillRect(x - 1, y + 1, 81, 12);
		graphics.setColor(0);
		graphics.fillRect(x, y + 2, 79, 10);
		graphics.setColor(36, 144, 159);
		graphics.fillRect(x, y + 2, 16, 10);
		if (AppMidlet.gameState != 9 && !AppMidlet.inShootout) {
			final int value;
			if (AppMidlet.extraTimeStage == 0) {
				// Stage 0 adds 45 per halfIndex, later stages add 15.
				value = AppMidlet.clockMinute + AppMidlet.halfIndex * 45;
			} else {
				value = AppMidlet.clockMinute + AppMidlet.halfIndex * 15;
			}
			if (value > 99) {
				AppMidlet.digitBuffer[0] = (byte) (value / 100 + 48);
				AppMidlet.digitBuffer[1] = (byte) ((value - 100) / 10 + 48);
				AppMidlet.digitBuffer[2] = (byte) (value % 10 + 48);
				FifaMenu.drawText(graphics, AppMidlet.digitBuffer, 0, 3, x + 2, y - 3, 20);
			} else {
				AppMidlet.digitBuffer[0] = (byte) (value / 10 + 48);
				AppMidlet.digitBuffer[1] = (byte) (value % 10 + 48);
				FifaMenu.drawText(graphics, AppMidlet.digitBuffer, 0, 2, x + 3, y - 3, 20);
			}
			drawScoreLine(graphics, x + 19, y - 3);
			graphics.setClip(0, 0, 128, 160);
		}
		if (AppMidlet.matchPhase != 16) {
			graphics.setClip(0, 0, 128, 160);
			graphics.setColor(16777215);
			graphics.fillRoundRect(42, 147, 83, 12, 5, 5);
			graphics.setColor(0);
			graphics.fillRoundRect(43, 148, 81, 10, 5, 5);
			FifaMenu.drawPlayerName(graphics, AppMidlet.activePlayers[0][33], 83, 147, 17);
        }
    }

    private static void drawShootoutBox(Graphics graphics, int x, int y) {
        graphics.setClip(0, 0, 128, 160);
        graphics.setColor(16579836);
        graphics.fillRect(x, y, 80, 22);
        graphics.setColor(1852420);
        graphics.fillRect(x + 2, y + 2, 76, 18);
        drawScoreLine(graphics, x, y);
        graphics.setClip(0, 0, 128, 160);
        graphics.setColor(16777215);
        graphics.fillRect(42, 147, 83, 12);
        graphics.setColor(0);
        graphics.fillRect(43, 148, 81, 10);
        if (AppMidlet.matchPhase != 16) {
            FifaMenu.drawPlayerName(graphics,
                    AppMidlet.teamPlayers[1 - (AppMidlet.roundIndex & 1)]
                            [AppMidlet.penaltyTakers[1 - (AppMidlet.roundIndex & 1)]][33],
                    83, 147, 17);
        }
    }

    private static void drawScorePanel(Graphics g) {
        int message;
        if (halfIndex == 0) {
            // The message slot is 0 or 4 by extraTimeStage when halfIndex is 0, 2 or 3 for a draw in mode
            // 2, and otherwise 1.
            message = extraTimeStage == 0 ? 0 : 4;
        } else if (FifaMenu.gameMode == 2 && teamStates[0][8] == teamStates[1][8]) {
            message = extraTimeStage == 0 ? 2 : 3;
        } else {
            message = 1;
        }
        int outcome = 0;
        // outcome is 0 when the first side leads, 1 when the second leads and 2 on a tie. Slot 6 + outcome
        // is the second line shown under message 1.
        if (teamStates[0][8] < teamStates[1][8]) {
            outcome = 1;
        } else if (teamStates[0][8] == teamStates[1][8]) {
            outcome = 2;
        }
        int textWidth = (FifaMenu.matchTexts[message][0] & 255) * 6;
        int shownMessage = message;
        if (shownMessage == 1 && textWidth < (FifaMenu.matchTexts[6 + outcome][0] & 255) * 6) {
            textWidth = (FifaMenu.matchTexts[6 + outcome][0] & 255) * 6;
        }
        layoutOffset = FifaMenu.glyphTable[377];
        g.setClip(0, 0, 128, 160);
        g.setColor(16777215);
        g.fillRect(((64 - (textWidth / 2)) - 2) - 1, 78 + layoutOffset, textWidth + 6, (shownMessage == 1 ? layoutOffset + 5 : 0) + 12);
        g.setColor(0);
        g.fillRect((64 - (textWidth / 2)) - 2, 79 + layoutOffset, textWidth + 4, (shownMessage == 1 ? layoutOffset + 5 : 0) + 10);
        FifaMenu.drawText(g, FifaMenu.matchTexts[shownMessage], 1, FifaMenu.matchTexts[shownMessage][0] & 255, 64, 80, 17);
        if (shownMessage == 1) {
            byte fontHeight = FifaMenu.glyphTable[377];
            FifaMenu.drawText(g, FifaMenu.matchTexts[6 + outcome], 1, FifaMenu.matchTexts[6 + outcome][0] & 255, 64, 80 + fontHeight + 6, 17);
        }
    }

    private static void drawBannerPanel(Graphics g) {
        byte fontHeight = FifaMenu.glyphTable[377];
        int textWidth = (FifaMenu.matchTexts[5][0] & 255) * 6;
        g.setClip(0, 0, 128, 160);
        g.setColor(16777215);
        g.fillRect(((64 - (textWidth / 2)) - 2) - 1, 78 + fontHeight, textWidth + 6, 12);
        g.setColor(0);
        g.fillRect((64 - (textWidth / 2)) - 2, 79 + fontHeight, textWidth + 4, 10);
        FifaMenu.drawText(g, FifaMenu.matchTexts[5], 1, FifaMenu.matchTexts[5][0] & 255, 64, 80, 17);
    }

    private static void drawPowerBar(Graphics g) {
        g.setClip(0, 0, 128, 160);
        g.setColor(0);
        g.fillRect(2, 148, 33, 8);
        g.setColor(46, 154, 169);
        g.fillRect(3, 150, 14, 4);
        g.setColor(104, 176, 4);
        g.fillRect(17, 150, 17, 4);
        g.setColor(255, 234, 0);
        // 16.16 fixed-point fraction of 70 scaled to the 31 pixel bar
        int fillWidth = 0;
        if (shotPower > 5) {
            // For example, shotPower of 35 gives (35 << 16) / 70 = 32768, and times 31 >> 16
            // that is 15 pixels. shotPower takes priority over passPower, and 5 or below
            // draws no fill.
            fillWidth = (31 * ((shotPower << 16) / 70)) >> 16;
        } else if (passPower > 5) {
            fillWidth = (31 * ((passPower << 16) / 70)) >> 16;
        }
        g.fillRect(3, 150, fillWidth, 4);
        g.setColor(16777215);
        g.fillRect(16, 149, 1, 6);
    }

    private static void drawGoalFrame(Graphics g, int x, int y, int part) {
        switch (part) {
            case 0:
                drawSprite(g, goalImage, goalSpriteData, 2, x, y, true);
                int lowerY = y + 5;
                drawSprite(g, goalImage, goalSpriteData, 1, x - 1, lowerY + 0, true);
                drawSprite(g, goalImage, goalSpriteData, 1, (x + goalSpriteData[8]) - 1, y, true);
                return;
            case 1:
                for (int step = 0; step < 4; step++) {
                    drawSprite(g, goalImage, goalSpriteData, 0, x + (goalSpriteData[0] * step), y + (step * 4) + 5 + 2, true);
                    drawSprite(g, goalImage, goalSpriteData, 3, x + (step * 16), y + (step * 4), true);
                }
                drawGoalFrame(g, x + 64, y + 16 + 1, 0);
                return;
            case 2:
                drawGoalFrame(g, x, y, 0);
                int rowY = y - 5;
                int rowX = x + goalSpriteData[0];
                for (int step = 0; step < 4; step++) {
                    drawSprite(g, goalImage, goalSpriteData, 0, rowX + (goalSpriteData[0] * step), rowY + (step * 4) + 5 + 2, true);
                }
                return;
            case 3:
                for (int step = 0; step < 4; step++) {
                    drawSprite(g, goalImage, goalSpriteData, 3, x + (step * 16), y + (step * 4), true);
                }
                drawGoalFrame(g, x + 64 + 1, y + 16 + 1, 0);
                return;
            default:
                return;
        }
    }

    private static void drawEventMessage(Graphics g, int event, int nameIndex) {
        int message;
        int textY;
        // map the event flag to its card index
        if (event == 16384) {
            message = 0;
        } else if (event == 32768) {
            message = 1;
        } else if (event == 65536) {
            message = 2;
        } else if (event == 131072) {
            message = 3;
        } else if (event == 262144) {
            message = 4;
        } else if (event == 64) {
            message = 5;
        } else if (event == 128) {
            message = 6;
        } else if (event == 256) {
            message = 7;
        } else {
            // Any other value passes through as the card index and must be a valid eventTexts index.
            message = event == 512 ? 8 : event;
        }
        int lineHeight = FifaMenu.glyphTable[377] + 2;
        int top = 80 - lineHeight;
        if (message > 6) {
            int color = 16711680;
            if (message == 7) {
                color = 16776960;
            }
            g.setColor(color);
            g.setClip(0, 0, 128, 160);
            g.fillRoundRect(50, (top - 37) - 2, 27, 37, 4, 4);
        }
        g.setClip(0, 0, 128, 160);
        int nameEnd = 0;
        // This counts bytes up to and including the 0 terminator, so playerNames entries must be
        // 0-terminated.
        while (FifaMenu.playerNames[nameIndex][nameEnd++] != 0) {
        }
        int boxWidth = nameEnd * 6;
        if (boxWidth < FifaMenu.eventTexts[message][0] * 6) {
            boxWidth = FifaMenu.eventTexts[message][0] * 6;
        }
        g.setColor(16777215);
        g.fillRect(64 - (boxWidth / 2) - 3, top - 1 + (message < 5 ? lineHeight : 0), boxWidth + 6, 26 - (message < 5 ? lineHeight : 0));
        g.setColor(0);
        g.fillRect(64 - (boxWidth / 2) - 2, top + (message < 5 ? lineHeight : 0), boxWidth + 4, 24 - (message < 5 ? lineHeight : 0));
        // Cards 0..4 show only the slot text, in a box shortened from the top by lineHeight. Other cards
        // also show the menu text below it.
        if (message < 5) {
            textY = top + lineHeight;
        } else {
            int end = 0;
            while (FifaMenu.playerNames[nameIndex][end++] != 0) {
            }
            FifaMenu.drawText(g, FifaMenu.playerNames[nameIndex], 0, end - 1, 64, top + lineHeight, 17);
            textY = top;
        }
        FifaMenu.drawText(g, FifaMenu.eventTexts[message], 1, FifaMenu.eventTexts[message][0] & 255, 64, textY, 17);
    }

    private static void drawScoreLine(Graphics g, int x, int y) {
        int firstTeam;
        int secondTeam;
        if (inShootout || gameState == 9) {
            firstTeam = 0;
            secondTeam = 1;
        } else {
            firstTeam = teamASide;
            secondTeam = teamASide ^ 1;
        }
        int firstScore = teamStates[firstTeam][8];
        int secondScore = teamStates[secondTeam][8];
        for (int index = 0; index < 13; index++) {
            digitBuffer[index] = 32;
        }
        for (int letter = 0; letter < 3; letter++) {
            digitBuffer[letter + 0] = FifaMenu.teamCodes[firstTeam][letter + 1];
            digitBuffer[letter + 10] = FifaMenu.teamCodes[secondTeam][letter + 1];
        }
        digitBuffer[5] = (byte) ((firstScore % 10) + 48);
        if (firstScore >= 10) {
            digitBuffer[4] = (byte) ((firstScore / 10) + 48);
        }
        digitBuffer[6] = 45;
        int lastDigit = 7;
        if (secondScore >= 10) {
            digitBuffer[7] = (byte) ((secondScore / 10) + 48);
            lastDigit = 8;
        } else if (inShootout || gameState == 9) {
            lastDigit = 8;
        }
        digitBuffer[lastDigit] = (byte) ((secondScore % 10) + 48);
        digitBuffer[lastDigit + 13] = 0;
        if (inShootout || gameState == 9) {
            FifaMenu.drawText(g, digitBuffer, 0, 3, 5, y - 3, 20);
            FifaMenu.drawText(g, digitBuffer, 10, 3, 5, y + 4, 20);
            FifaMenu.drawText(g, digitBuffer, 4, 2, 30, y - 3, 20);
            FifaMenu.drawText(g, digitBuffer, 7, 2, 30, y + 4, 20);
            for (int slot = 9; slot >= 0; slot--) {
                byte result = penaltyResults[9 - slot];
                int frame = result != -1 ? result == 1 ? 2 : result == 0 ? 1 : result : 0;
                // Ten entries are drawn in two rows of five, counted from the right edge. Odd slot
                // lands on the upper row and even slot 7 pixels lower.
                drawSprite(g, penaltyImage, penaltySpriteData, frame, (x + 80) - 2 - ((penaltySpriteData[0] + 1) * ((slot >> 1) + 1)), (((slot & 1) ^ 1) * 7) + y + 2 + 3, true);
            }
            return;
        }
        FifaMenu.drawText(g, digitBuffer, 0, 13, x + 3, y, 20);
    }

    private static void drawLoadingScreen(Graphics g) {
        g.setClip(0, 0, 128, 160);
        g.setColor(228, 236, 247);
        g.fillRect(0, 0, 128, 160);
        g.setColor(100, 100, 100);
        g.drawRect(30, 144, 67, 6);
        if (loadStep > 0) {
            if (loadStep > 8) {
                loadStep = 8;
            }
            int barWidth = (64 * loadStep) / 8;
            g.setColor(100, 100, 100);
            g.fillRect(32, 146, barWidth, 3);
        }
        try {
            g.setColor(0);
            g.drawString(GameResources.LOADING_TEXTS[FifaMenu.localeIndex], 64, 5, Graphics.TOP | Graphics.HCENTER);
        } catch (Exception e) {
        }
    }

    public static void vibrateIfEnabled(int duration) {
        if (FifaMenu.vibrationOn != 0) {
            Display.getDisplay(midlet).vibrate(duration);
        }
    }

    public final void keyRepeated(int keyCode) {
    }

    public final void keyReleased(int keyCode) {
        keyState = 0;
    }

    public final void keyPressed(int keyCode) {
        if (gameState == 0) {
            return;
        }
        // keys 1, 3, 7, 9, # and * only count in states 5 and 9
        if ((keyCode == 49 || keyCode == 51 || keyCode == 55 || keyCode == 57 || keyCode == 35 || keyCode == 42) && gameState != 5 && gameState != 9) {
            return;
        }
        keyState = keyCodeMap[keyCode & 255] & 255;
    }

    public static void previewFormation(int formation) {
        // Setting index 6 to 0 picks the unmirrored orientation. With noJitter true there is no random jitter,
        // so the same value always gives the same layout.
        teamStates[2][1] = formation;
        teamStates[2][6] = 0;
        layoutSlots(teamStates[2], 0, false, true);
    }

    private static void loadForms() {
        formData = loadResource("/forms.bin", 385);
    }

    /**
     * Each form is 5 rows of 11 bytes: a count, then that many pairs of a 1-based slot number and
     * a value. Form 2 reads rows at 110, 121, 132, 143 and 154. roles must cover every slot number
     * listed.
     */
    public static void decodeForm(int formation, byte[] roles) {
        int firstRow = formation * 5;
        roles[0] = 0;
        for (int row = 0; row < 5; row++) {
            int rowStart = (firstRow + row) * 11;
            byte count = formData[rowStart + 0];
            for (int entry = 0; entry < count; entry++) {
                roles[formData[rowStart + (entry * 2) + 1] - 1] = formData[rowStart + (entry * 2) + 2];
            }
        }
    }

    /**
     * Builds x offset rows into xOffsetRows (24 rows) and depth rows into depthRows (32 rows) for the formation.
     * Slot s fills column columnOffset + 4*s, so both tables need 44 columns and columnOffset must stay in 0..3.
     */
    private static void buildFormLayout(byte[][] xOffsetRows, byte[][] depthRows, int formation, int tactic, int attacking, int orientation, int columnOffset) {
        int[] baseDepths = {0, 0, 0, 0};
        int[] rowShifts = {0, 0, 0, 0, 0};
        int[][] keyOffsets = new int[3][11];
        int[][] keyDepths = new int[4][11];
        int firstRow = formation * 5;
        int baseSpacing = 6;
        if (attacking == 1) {
            baseSpacing = 8;
            baseDepths[0] = 6;
            baseDepths[1] = 12;
            baseDepths[2] = 20;
            baseDepths[3] = 27;
        } else {
            baseDepths[0] = 8;
            baseDepths[1] = 15;
            baseDepths[2] = 23;
            baseDepths[3] = 29;
        }
        int spacing = baseSpacing;
        if (tactic == 4) {
            spacing += 2;
        } else if (tactic == 5) {
            spacing -= 2;
        }
        byte maxCount = 0;
        for (int row = 0; row < 5; row++) {
            int rowStart = (firstRow + row) * 11;
            if (formData[rowStart + 0] > maxCount) {
                maxCount = formData[rowStart + 0];
            }
        }
        int outerShift = 3;
        if (maxCount > 4) {
            outerShift = 2;
        } else if (maxCount < 4) {
            outerShift = 4;
        }
        rowShifts[0] = 8;
        rowShifts[1] = 4;
        rowShifts[2] = 0;
        rowShifts[3] = -2;
        rowShifts[4] = -5;
        for (int keyRow = 0; keyRow < 4; keyRow++) {
            if (keyRow == 0) {
                rowShifts[2] = -3;
                rowShifts[3] = -7;
                rowShifts[4] = -9;
            }
            if (keyRow == 1) {
                rowShifts[2] = -2;
                rowShifts[3] = -5;
                rowShifts[4] = -9;
            }
            if (keyRow == 2) {
                rowShifts[0] = 5;
                rowShifts[1] = 2;
                rowShifts[2] = 1;
                rowShifts[3] = 0;
            }
            if (keyRow == 3) {
                rowShifts[0] = 2;
                rowShifts[1] = 0;
                rowShifts[2] = -1;
            }
            int defaultDepth = ((32 - (3 - keyRow)) * 160) / 32;
            if (orientation == 1) {
                defaultDepth = 160 - defaultDepth;
            }
            keyDepths[keyRow][0] = defaultDepth;
            for (int row = 0; row < 5; row++) {
                int rowStart = (firstRow + row) * 11;
                byte count = formData[rowStart + 0];
                for (int entry = 0; entry < count; entry++) {
                    int depth = baseDepths[keyRow] + rowShifts[row];
                    if (attacking == 1) {
                        byte role = formData[rowStart + (entry * 2) + 1 + 1];
                        if (role >= 7 && tactic == 3) {
                            depth -= 4;
                        } else if (role == 1 || role == 3) {
                            depth -= 2;
                        } else if (role == 4 || role == 6) {
                            depth--;
                        }
                    }
                    if (tactic < 2) {
                        depth -= (tactic - 1) << 1;
                    }
                    if (depth < 4) {
                        depth = 4;
                    }
                    if (depth > 29) {
                        depth = 29;
                    }
                    int depthY = (depth * 160) / 32;
                    if (orientation == 1) {
                        depthY = 160 - depthY;
                    }
                    keyDepths[keyRow][formData[rowStart + (entry * 2) + 1] - 1] = depthY;
                }
            }
        }
        for (int keyRow = 0; keyRow < 3; keyRow++) {
            keyOffsets[keyRow][0] = 0;
            for (int row = 0; row < 5; row++) {
                int rowStart = (firstRow + row) * 11;
                byte count = formData[rowStart + 0];
                for (int entry = 0; entry < count; entry++) {
                    int order = orientation == 0 ? (count - 1) - entry : entry;
                    // Slots in a row sit spacing apart, centred on 0. With spacing of 8, 3 slots give -8, 0
                    // and 8, and 2 slots give -4 and 4.
                    int offset = (count & 1) == 0 ? (spacing / 2) - ((count / 2) * spacing) + (order * spacing) : (0 - (((count - 1) / 2) * spacing)) + (order * spacing);
                    if (keyRow == 0) {
                        offset -= outerShift;
                    }
                    if (keyRow == 2) {
                        offset += outerShift;
                    }
                    if (offset < -11) {
                        offset = -11;
                    }
                    if (offset > 11) {
                        offset = 11;
                    }
                    int offsetX = (offset * 96) / 24;
                    keyOffsets[keyRow][formData[rowStart + (entry * 2) + 1] - 1] = offsetX;
                }
            }
        }
        // interpolate between the key rows, 8 steps per segment
        int column = columnOffset;
        int slot = 0;
        while (slot < 11) {
            int xRow = 0;
            int depthRow = 0;
            int depthStep = 1;
            if (orientation == 0) {
                depthRow = 0;
                depthStep = 1;
            } else {
                depthRow = 31;
                depthStep = -1;
            }
            int fromOffset = keyOffsets[0][slot];
            int firstDepth = keyDepths[0][slot];
            for (int step = 0; step < 4; step++) {
                xOffsetRows[xRow][column] = (byte) fromOffset;
                depthRows[depthRow][column] = (byte) firstDepth;
                xRow++;
                depthRow += depthStep;
            }
            int toOffset = 0;
            for (int segment = 0; segment < 3; segment++) {
                if (segment != 2) {
                    fromOffset = keyOffsets[segment][slot];
                    toOffset = keyOffsets[segment + 1][slot];
                }
                int fromDepth = keyDepths[segment][slot];
                int toDepth = keyDepths[segment + 1][slot];
                for (int step = 0; step < 8; step++) {
                    if (segment != 2) {
                        xOffsetRows[xRow][column] = (byte) (((fromOffset * (8 - step)) + (toOffset * step)) >> 3);
                        xRow++;
                    }
                    depthRows[depthRow][column] = (byte) (((fromDepth * (8 - step)) + (toDepth * step)) >> 3);
                    depthRow += depthStep;
                }
            }
            int lastOffset = keyOffsets[2][slot];
            int lastDepth = keyDepths[3][slot];
            for (int step = 0; step < 4; step++) {
                xOffsetRows[xRow][column] = (byte) lastOffset;
                depthRows[depthRow][column] = (byte) lastDepth;
                xRow++;
                depthRow += depthStep;
            }
            slot++;
            column += 4;
        }
    }

    private static void buildTables(int[] team, byte[][] xOffsetRows, byte[][] depthRows) {
        int attackColumn = 0;
        int defendColumn = 2;
        if (team[0] != 0) {
            attackColumn = 3;
            defendColumn = 1;
        }
        // The attacking layout goes to column offset 0 or 3 and the defending layout to 2 or 1, so both
        // share xOffsetRows and depthRows without overlapping.
        buildFormLayout(xOffsetRows, depthRows, team[1], team[2], 1, team[6], attackColumn);
        buildFormLayout(xOffsetRows, depthRows, team[1], team[2], 0, team[6], defendColumn);
    }

    private static void setupLeftSlots(int[] team) {
        for (int i = 0; i < 11; i++) {
            int y = 86;
            int x = (-10) - (i * 8);
            if (team[6] == 1) {
                y = 74;
            }
            team[9 + (i * 2)] = x << 16;
            team[9 + ((i * 2) + 1)] = y << 16;
        }
    }

    private static void setupRightSlots(int[] team) {
        for (int i = 0; i < 11; i++) {
            int y = 86;
            if (team[6] == 1) {
                y = 74;
            }
            team[9 + (i * 2)] = 13 << 16;
            team[9 + ((i * 2) + 1)] = y << 16;
        }
    }

    /**
     * team holds the side at 0, the form at 1, the orientation at 6, and 11 x,y pairs from 9 in
     * 16.16 fixed point, so it needs at least 31 entries. Orientation 1 mirrors y as 160 - y.
     */
    private static void layoutSlots(int[] team, int possessionSide, boolean kickOff, boolean noJitter) {
        int x = 0;
        int y = 155;
        if (team[6] == 1) {
            y = 5;
        }
        team[9] = 48 << 16;
        team[10] = y << 16;
        int firstRow = team[1] * 5;
        for (int row = 0; row < 5; row++) {
            int rowStart = (firstRow + row) * 11;
            byte count = formData[rowStart + 0];
            for (int entry = 0; entry < count; entry++) {
                int order = team[6] == 0 ? (count - 1) - entry : entry;
                int slot = formData[rowStart + (entry * 2) + 1] - 1;
                // With kickOff set, slots 10 and 11 take fixed spots near the centre, chosen by whether
                // this side is possessionSide.
                if ((slot == 9 || slot == 10) && kickOff) {
                    if (team[0] == possessionSide) {
                        if (slot == 10) {
                            x = 49;
                            y = 80;
                        } else {
                            x = 43;
                            y = 81;
                        }
                    } else if (slot == 9) {
                        x = 26;
                        y = 84;
                    } else {
                        x = 70;
                        y = 84;
                    }
                } else {
                    if ((count & 1) == 0) {
                        x = 58 - ((count / 2) * 20) + (order * 20);
                    } else {
                        x = 48 - (((count - 1) / 2) * 20) + (order * 20);
                    }
                    // In the last row, sides other than possessionSide push their slots out to x 16 or 80.
                    if (row == 4 && team[0] != possessionSide) {
                        x = x > 48 ? 80 : 16;
                    }
                    y = 135 - (row * 12);
                    if (!noJitter) {
                        x += (nextRandom() & 7) - 4;
                        if ((y += ((nextRandom() >> 5) & 7) - 4) > 134) {
                            y = 134;
                        }
                    }
                }
                if (team[6] == 1) {
                    y = 160 - y;
                }
                team[9 + (slot * 2)] = x << 16;
                team[9 + ((slot * 2) + 1)] = y << 16;
            }
        }
    }

  private static void updateLoading(Graphics g) {
    drawLoadingScreen(g);
    delayFrames--;
    if (delayFrames < 0) {
      if (loadStep == 0) {
        FifaMenu.releaseResources();
      }
      if (currentScreen != 3 && currentScreen != 6) {
        if (loadNext(true, loadStep)) {
          setState(nextScreen);
        }
      } else if (loadNext(false, loadStep)) {
        if (inShootout) {
          nextScreen = 9;
        } else {
          nextScreen = 5;
        }
        setState(nextScreen);
        return;
      }
    }
  }

  private static void updateUnloading(Graphics g) {
    drawLoadingScreen(g);
    delayFrames--;
    if (delayFrames < 0) {
      releaseResources(nextScreen != 3 && nextScreen != 8);
      if (FifaMenu.loadStage(loadStep)) {
        if (currentScreen == 7) {
          FifaMenu.onMenuOpen();
        }
        System.gc();
        setState(nextScreen);
      }
    }
  }

  private static void drawSplash(Graphics g) {
    if (matchPhase == 2) {
      g.setGrayScale(0);
    } else {
      g.setGrayScale(255);
    }
    g.fillRect(0, 0, 128, 160);
    if (matchPhase == 1 && FifaMenu.localeIndex == 1) {
      g.drawImage(logoImages[matchPhase], 0, 0, Graphics.TOP | Graphics.LEFT);
      try {
        g.drawImage(Image.createImage("/logo3.png"), 128, 160, Graphics.BOTTOM | Graphics.RIGHT);
      } catch (Exception ignored) {}
    } else {
      g.drawImage(logoImages[matchPhase], 64, 80, Graphics.HCENTER | Graphics.VCENTER);
    }
    int elapsed = (int) System.currentTimeMillis() - frameTimer;
    if (elapsed > 2000) {
      frameTimer = (int) System.currentTimeMillis();
      matchPhase++;
      if (matchPhase == 3) {
        for (int i = 0; i < 3; i++) {
          logoImages[i] = null;
        }
        logoImages = null;
        System.gc();
        // Blocks until FifaMenu finishes the step before screen 2 is shown.
        while (!FifaMenu.loadStage(loadStep)) {}
        setState(2);
      }
    }
  }

  // Loads one step of the resources; returns true once every step is done
  private static boolean loadNext(boolean full, int step) {
    try {
      switch (step) {
      case 0:
        System.gc();
        backgroundImage = Image.createImage("/pch");
        break;
      case 1:
        {
          System.gc();
          System.gc();
          System.gc();
          int homeKit = 1;
          int awayKit = 7;
          paletteData = loadResource("/tcol.bin", 325);
          // Pick kits whose colours differ from each other
          if (paletteData[kitColors[1] + 260] == paletteData[kitColors[7] + 260]) {
            awayKit = 5;
          }
          if (paletteData[kitColors[1] + 260] == paletteData[kitColors[awayKit] + 260]) {
            awayKit = 5;
          }
          if (paletteData[kitColors[1] + 260] == paletteData[kitColors[awayKit] + 260]) {
            homeKit = 3;
          }
          System.gc();
          byte[] playerBytes;
          homePlayersImage = createTintedImage(playerBytes = loadResource("/p", 2702), 2702, kitColors[homeKit - 1], kitColors[homeKit]);
          awayPlayersImage = createTintedImage(playerBytes, 2702, kitColors[awayKit - 1], kitColors[awayKit]);
          // paletteData is dropped once both team images exist, so the table is only held during
          // this step.
          Object released = null;
          paletteData = null;
          System.gc();
          break;
        }
      case 2:
        playerSpriteData = loadResource("/pb", 240);
        break;
      case 3:
        pitchMapData = loadResource("/pm", 5184);
        initScrollBuffer(backgroundImage, pitchMapData, 144, 36);
        goalSpriteData = loadResource("/gb", 16);
        goalImage = Image.createImage("/g");
        iconSheet = Image.createImage("/m");
        ballImage = Image.createImage("/b");
        loadSinTable();
        angleTable = new byte[520];
        break;
      case 4:
        iconSpriteData = loadResource("/mb", 72);
        actionTable = loadResource("/pstate.bin", 200);
        break;
      case 5:
        {
          byte[] abBytes;
          // Bytes 24..31 of /ab go after the eight 64-byte palettes built below, filling 520 = 8 *
          // 64 + 8 bytes. This step needs the angleTable allocated in step 3.
          System.arraycopy(abBytes = loadResource("/ab", 32), 24, angleTable, 512, 8);
          int index = 0;
          int offset = 0;
          while (index < 16) {
            expandBitmap(abBytes, abBytes[index], offset, abBytes[index + 1]);
            index += 2;
            offset += 64;
          }
          System.gc();
          depthBuckets = new byte[51];
          for (int i = 0; i < 44; i++) {
            depthBuckets[i] = -1;
          }
          break;
        }
      case 6:
        if (full) {
          penaltyImage = Image.createImage("/penalties.png");
          penaltySpriteData = loadResource("/penalties.bin", 24);
        }
        if (full) {
          formationXTable = new byte[24][44];
          formationYTable = new byte[32][44];
          playersPerCell = new byte[2][384];
          playerCells = new int[2][11];
          ballState = new int[19];
          columnBlockedDirections = new byte[24];
          rowBlockedDirections = new byte[32];
          scratchPosition = new int[2];
          activePlayers = new int[2][];
          opponentSlots = new int[11];
          slotOpponentCounts = new byte[8];
          opponentSectors = new int[11];
          sectorOpponentCounts = new byte[32];
        }
        for (int i = 0; i < 24; i++) {
          if (i < 2) {
            // Only the two entries at each end are set. rowBlockedDirections below does the same with
            // four at each end.
            columnBlockedDirections[i] = -32;
          } else if (i > 21) {
            columnBlockedDirections[i] = 14;
          } else {
            columnBlockedDirections[i] = 0;
          }
        }
        for (int i = 0; i < 32; i++) {
          if (i < 4) {
            rowBlockedDirections[i] = 56;
          } else if (i > 27) {
            rowBlockedDirections[i] = -125;
          } else {
            rowBlockedDirections[i] = 0;
          }
        }
        break;
      case 7:
        {
          shotPower = 5;
          shotReleased = false;
          passCharging = false;
          shotCharging = false;
          passPower = 5;
          passReleased = false;
          FifaMenu.glyphTable = null;
          System.gc();
          FifaMenu.glyphTable = loadResource("/font.bin", 670);
          byte[] charPerWidth = loadResource("/fontpal.bin", 92);
          byte[] buffer = loadResource("/font.png", 601);
          FifaMenu.fontImages[0] = null;
          FifaMenu.fontImages[1] = null;
          FifaMenu.fontImages[2] = null;
          FifaMenu.fontImages[0] = decodeImage(buffer, charPerWidth, 601, 2);
          FifaMenu.setFontColor(0);
          break;
        }
      case 8:
        lagCheckArmed = 0;
        aimTargetImage = Image.createImage("/tp");
        actionPending = false;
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
    clearScrollBuffer();
    backgroundImage = null;
    pitchMapData = null;
    homePlayersImage = null;
    awayPlayersImage = null;
    playerSpriteData = null;
    goalSpriteData = null;
    goalImage = null;
    iconSheet = null;
    ballImage = null;
    aimTargetImage = null;
    iconSpriteData = null;
    actionTable = null;
    sinTable = null;
    angleTable = null;
    depthBuckets = null;
    lagCheckArmed = 0;
    if (full) {
      penaltyImage = null;
      penaltySpriteData = null;
      formationXTable = null;
      formationYTable = null;
      playersPerCell = null;
      playerCells = null;
      ballState = null;
      rowBlockedDirections = null;
      columnBlockedDirections = null;
      scratchPosition = null;
      if (activePlayers != null) {
        int[][] arrays = activePlayers;
        activePlayers[1] = null;
        arrays[0] = null;
      }
      activePlayers = null;
      opponentSlots = null;
      slotOpponentCounts = null;
      opponentSectors = null;
      sectorOpponentCounts = null;
    }
    System.gc();
  }

  private static void handleDirection(int[] player, boolean setMotion) {
    if ((keyState & 0xf) != 0) {
      if (keyCooldown > 0 && cooldownKey == (keyState & 0xf)) {
        return;
      }
      int direction = dirTable[keyState & 0xf];
      int current = player[25] >> 2;
      if ((movingPlayerBits & player[7]) != 0) {
        int diff = direction - current;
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
          direction = turned & 7;
          keyCooldown = 3;
          cooldownKey = keyState & 0xf;
        }
      }
      player[6] = 10000;
      if ((movingPlayerBits & player[7]) == 0 || direction != current) {
        player[17] = 6;
        movingPlayerBits |= player[7];
        int angle = direction << 5;
        player[25] = angle >> 3;
        // Offset of 64 in the sine table gives the cosine
        player[3] = sinTable[angle] * (player[34] & 0xff) >> 7;
        player[4] = sinTable[angle + 64 & 0xff] * (player[34] & 0xff) >> 7;
        if (setMotion) {
          int factor;
          if ((movingPlayerBits & player[7]) == 0) {
            factor = 2;
          } else {
            factor = 3;
          }
          ballState[17] = sinTable[angle] * factor;
          ballState[18] = sinTable[angle + 64 & 0xff] * factor;
        }
      }
    }
  }
}
