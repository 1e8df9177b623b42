/*
 * Runs a turn-based tile game on a 128x128 MIDP canvas. One thread loops every 62 ms through
 * updateState, handleInput and renderFrame, and draws into one of two off-screen frames that paint
 * then copies. An integer state drives all three: setState first runs exit work for the old state,
 * then entry work for the new one, and may redirect to another state. Images come from a packed
 * resource file whose header lists an offset and size per entry, and text comes as glyph-index
 * strings drawn from a font sheet. Levels fill the tile grid, the unit array and two team
 * controllers, a distance flood from the selected unit marks where it can move, and options and
 * progress are kept in record stores.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * The canvas, the game loop and the game state share this one object. keyPressed, keyReleased and
 * commandAction only set or clear bits in keyState under the object lock, and the loop thread
 * reads those bits once per frame.
 */
public class Game extends Canvas implements Runnable, CommandListener {

	/**
	 * Set by the constructor, so getInstance returns the most recently built Game.
	 */
	public static Game instance;

	/**
	 * Returns 0..max inclusive. Example for 10: the divisor is 214748364, so nextInt() maps to
	 * -10..10, and Math.abs folds that to 0..10. Zero or negative input returns 0.
	 */
	public static final int randomInt( int max ) {

		if( max > 0 )
		{
			return Math.abs( random.nextInt() / ( Integer.MAX_VALUE / max ) );
		}
		else
		{
			return 0;
		}
	}

	/**
	 * Seeded from the clock when the class initialises, so each start gives randomInt a different
	 * sequence.
	 */
	public static Random random = new Random( System.currentTimeMillis() );

	/**
	 * Time of the current frame, set at the top of each pass in run; the loading loops in
	 * updateState and loadStep refresh it themselves so they can stop at nextFrameTime.
	 */
	public static long now;
	/**
	 * Top-left corner of the 10-pixel-per-tile overview map drawn in states 28 and 32, computed by
	 * recalcView.
	 */
	public int mapDrawX, mapDrawY;
	/**
	 * 128 minus the overview map size; positive means the map fits and recalcView centres it,
	 * otherwise the overview slides with the view.
	 */
	public int mapScaleX, mapScaleY;

	/**
	 * Cleared when a level is loaded on leaving state 4. While false, entering state 1 shows
	 * main-menu entry 26, which goes back into play, and state 38 saves the game rather than only
	 * the options.
	 */
	public boolean completed;
	/**
	 * Set on entering state 27. The exit handler of state 4 then restores the saved game, and
	 * level menu entry 42 starts from progressLevel instead of level 1.
	 */
	public boolean resumeRequested = false;
	/**
	 * Level reached, stored in the options record; -1 means none, and saveGame writes 100 for a
	 * multiplayer save when it was negative. Level menu entry 42 treats both -1 and 100 as level
	 * 1.
	 */
	public int progressLevel = -1;
	/**
	 * levelNumber names the level resource "/level" + levelNumber; levelCode is the text entry
	 * shown before it, 100 + levelNumber - 1 in the campaign and 99 for multiplayer.
	 */
	public int levelNumber = 1, levelCode = 0;
	/**
	 * Passed to each team's setup while a level loads, and cleared once the level is loaded.
	 */
	public boolean needsReload = true;
	/**
	 * Summed sizes of pack entries 1 to loadStageCount - 1, the ones loadStep stage 0 reads; state
	 * 33 subtracts it from the total to size the second loading bar.
	 */
	public int preloadBytes;

	/**
	 * Full-scale value for the bar in state 11, where loadProgress / progressMax of 108 px is
	 * filled.
	 */
	public int progressMax;

	public boolean paused = false;

	/**
	 * run keeps looping only while it is this thread, so setting the field to null or to a new
	 * thread ends the old loop.
	 */
	public Thread gameThread = null;

	/**
	 * nextFrameTime is the start of the next 62 ms frame and also the time budget of the loading
	 * loops; stateDeadline ends the splash in state 3.
	 */
	public long nextFrameTime, stateDeadline, pauseStart;

	/**
	 * Both labels are empty; commandAction turns the two commands into key bits 0x20 and 0x40.
	 */
	public Command okCommand = new Command( "", Command.OK, 1 );
	public Command backCommand = new Command( "", Command.SCREEN, 1 );

	/**
	 * state selects the branch taken in updateState, handleInput and renderFrame; prevState is the
	 * state setState last left, which revertState returns to.
	 */
	public int state, prevState;

	/**
	 * One row per pack entry: absolute byte offset from the start of the file, then size in bytes.
	 */
	private long[][] resourceTable;

	public short resourceCount;

	public Image[] images;

	/**
	 * Kept positioned at the start of entry loadedIndex, which loadImageRange relies on when it
	 * seeks by difference.
	 */
	private InputStream resourceStream;
	/**
	 * 0 after the pack is opened, then one past the last entry read by each loadImageRange call.
	 */
	public int loadedIndex;
	public String resourceName;
	public int totalResourceBytes;
	/**
	 * Starts at 1 and grows by each loaded entry's size during the pack loading loops.
	 */
	public int loadProgress = 1;

	public boolean soundOn = true;

	/**
	 * prevKeyState holds keyState as it was at the last change handleInput processed; the two are
	 * XORed to find presses and releases.
	 */
	public short keyState, prevKeyState;

	/**
	 * Two controllers; slot 1 is replaced on every level load by multiTeam in multiplayer or by
	 * AITeam otherwise, so the code that needs the AI side casts teams[1] to UnitAi.
	 */
	public TacticsController[] teams;
	public TacticsController multiTeam;
	public UnitAi AITeam;
	/**
	 * currentTeam is the controller that acts and whose layer is painted; turnTeam is whose
	 * reachable grid hides units and whose targets are drawn. In single player turnTeam stays 0,
	 * and in multiplayer endTurn sets it from the acting team's team field.
	 */
	public int currentTeam, turnTeam;

	public SelectionWindow mainMenu;
	public SelectionWindow unitMenu;
	public SelectionWindow actionMenu;
	public SelectionWindow upgradeMenu;
	public SelectionWindow levelMenu;
	public SelectionWindow optionsMenu;
	public SelectionWindow helpMenu;

	/**
	 * 0, 1 or 2 from upgradeMenu, passed to startPath when the cursor cell is confirmed in state
	 * 32.
	 */
	public int targetMode = 0;

	/**
	 * Incremented on each hand-over in endTurn; turnCount >> 1, one step per two hand-overs, is
	 * compared with column 0 of levelTable to trigger story text.
	 */
	public int turnCount;
	/**
	 * Tiles that fit in 128 px plus one for a partly shown column or row; with 16-pixel tiles, 9.
	 */
	public int visibleCols;
	public int visibleRows;
	/**
	 * Map size in tiles, set by loadLevelData, and in pixels, set by loadLevel.
	 */
	public int mapHeight, mapWidth, mapPixelW, mapPixelH;
	public byte tileW, tileH;
	/**
	 * Scroll offset of the screen in map pixels, kept by clampViewX and clampViewY between 0 and
	 * maxViewX or maxViewY, which are the map size minus 128.
	 */
	public int viewX, viewY;
	public int maxViewX, maxViewY;
	/**
	 * padState is the direction and button mask that drives the cursor; updateCursor copies it
	 * into padHeld each tick before stepping.
	 */
	public short padHeld = 0, padState = 0;
	public int stepX = 6, stepY = 6;
	/**
	 * Cursor box inside the view: clampCursor scrolls so the cursor stays at least marginLeft and
	 * at most marginRight pixels from the view's left edge, and likewise for top and bottom.
	 */
	public int marginLeft, marginRight, marginTop, marginBottom;

	/**
	 * Indexed [col][row]; holds image indices into images, already offset by loadStageCount.
	 * Allocated 20 by 22 on entering state 2.
	 */
	public byte[][] tiles;
	/**
	 * Remaining movement budget per cell from moveUnitTo's flood, -1 for unreached.
	 */
	public byte[][] distanceMap;
	/**
	 * -1 marks a clean cell; any other value marks a tile that redrawDirtyTiles must repaint.
	 */
	public byte[][] dirtyMap;
	/**
	 * True when distanceMap no longer matches a flood; pathStep refuses to build a path while it
	 * is set.
	 */
	public boolean distStale = true;
	/**
	 * Time the held-key auto-repeat may next scroll text; each new press resets it to 0.
	 */
	public long nextRepeat = 0;
	public int cursorX, cursorY;
	/**
	 * Cursor look chosen in drawMap: 0 nothing, 2 crosshair, 3 rotating arcs, anything else corner
	 * brackets.
	 */
	public byte cursorKind = 1;
	public int halfTileW, halfTileH, scrollStepX, scrollStepY, arrowW, arrowH;
	/**
	 * Toggles between 0 and 1 every 300 ms in updateCursor and serves as a one-pixel pulse in
	 * cursor and selection drawing.
	 */
	public int blinkFrame = 0;
	public long nextBlink = 0;
	public long idleSince = 0;
	public int spareCounter = 0;
	public byte listScroll = 0;
	/**
	 * The eight numbers listed on the unit screen of state 34.
	 */
	public int[] statValues = new int[8];

	/**
	 * Twenty reusable slots: team 0's units first, then team 1's, which together end at
	 * unitsOnMap, then neutral units up to unitCount.
	 */
	public Unit[] units = null;
	public int unitCount;
	public int unitsOnMap;
	/**
	 * Cells of the path built by pathStep and extendPath, each row {col, row, spare}; rows are
	 * created on leaving state 4, and pathLen is the last filled index.
	 */
	public int[][] pathBuf = new int[7][];
	public int pathLen = -1;
	/**
	 * Pool of int[3] nodes {col, row, flag} for moveUnitTo's flood; flag 1 means the node is free
	 * for pickOpenNode, 0 means it is still open.
	 */
	public Vector openList = new Vector( 10 );
	public int levelCount;
	/**
	 * Story rows: row 0 is fixed in loadLevelData and the rest are read from the level file.
	 * Column 0 is matched against turnCount >> 1, and column 2 + 111 is the text entry shown.
	 */
	public int[][] levelTable = new int[ 25 ][ 3 ];
	/**
	 * currentLevel indexes levelTable rows, not level numbers; returnLevel holds the row to go
	 * back to after replaying the story from row 1, or -1.
	 */
	private int currentLevel, returnLevel;
	/**
	 * frames[frameIndex] caches the bare tile map; the other buffer receives the composed frame in
	 * renderFrame and is the one paint shows.
	 */
	public Image[] frames = new Image[ 2 ];
	public Graphics[] frameGraphics = new Graphics[ 2 ];
	public int frameIndex;
	/**
	 * View offset the tile cache was drawn for; when it differs from viewX or viewY, updateState
	 * shifts the cache.
	 */
	public int lastViewX, lastViewY;
	/**
	 * overlayId picks the lower-left icon in drawHudLeft, and actionId or actionIndex the
	 * lower-right one in drawPhaseIcon; handleInput's state 5 branch also acts on actionId.
	 */
	public int overlayId;
	public int actionId, actionIndex;
	public boolean multiplayer;
	/**
	 * Shared walking-animation offset stepped in drawUnits, with tmpAnimFrame remembering which
	 * end it came from.
	 */
	public int tmpAnimFrame, animFrame;
	/**
	 * Position reached in the key sequences on the unit screen; both sequences advance this one
	 * counter.
	 */
	public int comboIndex;

	// key-bit sequences entered on the unit inspection screen
	public int[] cheatSeqA = { 2, 6, 10, 8 };
	/**
	 * Each entry is compared with the whole newly pressed mask of a frame, so 10 needs right and
	 * down together, as key 9 sets them, and 5 needs left and up, as key 1 sets them.
	 */
	public int[] cheatSeqB = { 10, 5, 5 };

	/**
	 * Index picked in helpMenu when a new campaign starts; it selects text entry 78 + unlockLevel
	 * on the state 44 screen and is saved with both options and games.
	 */
	public int unlockLevel = 0;

	/**
	 * Set on every key press and state change; most states in renderFrame draw only while it is
	 * set, and renderFrame clears it.
	 */
	public boolean redrawNeeded = true;

	/**
	 * Set by state 38 to end run; startGame and run clear it.
	 */
	public boolean stopRequested;
	/**
	 * Stage of start-up loading, 0 to 4, advanced by loadStep while in state 2.
	 */
	public int introStep = 0;

	/**
	 * Text entry shown on the closing screen of state 43.
	 */
	public int loadTarget = 0;
	/**
	 * Set when floodFill or drainFill changes tiles; updateState then repaints the changed ones
	 * into the cache.
	 */
	public boolean dirtyTiles;
	/**
	 * Steps 0 to 11, one step per frame the rotating cursor is drawn.
	 */
	public int cursorAnim;
	/**
	 * Earliest time updateCursor may step the cursor again, 170 ms after the last step.
	 */
	public long nextMoveTime;
	/**
	 * Main goal of the level, read from the level file and tested by checkObjective; the count,
	 * unit list and rectangle below belong to it.
	 */
	public byte objectiveType;

	public byte objectiveCount, objectiveUnitCount;
	public Unit[] objectiveUnits = new Unit[ 20 ];
	public byte objMinX, objMinY, objMaxX, objMaxY;

	/**
	 * Secondary goal, tested by checkVictory in single player only; types 1 and 2 work as in
	 * checkObjective.
	 */
	public byte secondaryType;
	public byte secondaryCount, secondaryUnitCount;
	public Unit[] secondaryUnits = new Unit[ 20 ];
	public byte secMinX, secMinY, secMaxX, secMaxY;

	/**
	 * Scratch for unit ids read from the level file before unitIndexById resolves them.
	 */
	public byte[] unitIdBuf = new byte[ 20 ];

	/**
	 * Unit the action menu was opened for; handleMenuKeys acts on it when an action is picked.
	 */
	public Unit selectedUnit;
	/**
	 * Index of the visible live unit under the cursor, or -1, set by refreshSelection.
	 */
	public int targetUnit = -1;
	/**
	 * cycleIndex is the unit currently offered as a target, or -1; cycleCount is how many targets
	 * the cycle holds, shown in the lower-right box.
	 */
	public int cycleIndex = -1;
	public int cycleCount = 0;
	/**
	 * Number of pack entries read during start-up; tile bytes from a level file are offset by it
	 * so tile values index the images after those entries.
	 */
	public static int loadStageCount = 7;
	/**
	 * Index of the current music player; during loadStep stage 4 it counts the players created.
	 */
	public int musicIndex = 0;
	/**
	 * Eight MIDI players loaded from /0.mid to /7.mid during start-up.
	 */
	public Player[] musicPlayers = new Player[ 8 ];
	/**
	 * Resource path of the text file, kept so loadSprites can reopen it to seek backwards.
	 */
	private static String spritePath;
	private Image spriteSheet;

	private int spriteTableSize;

	/**
	 * spriteData[n] holds text entry n as glyph indices, or null when not loaded.
	 */
	private short[][] spriteData;
	/**
	 * spriteTable[n] is {byte offset, glyph count} for entry n, read from the text file header.
	 */
	private short[][] spriteTable;

	/**
	 * Glyph cells per row of the font sheet; spriteTotal, the glyph count, gives the number of
	 * rows.
	 */
	private int spritesPerRow;
	private int spriteTotal;
	public int spriteW, spriteH;

	/**
	 * Extra pixels between glyphs; lineGap -1 below makes text lines overlap by one pixel.
	 */
	public int spriteGapX = 0;
	private int lineGap = -1;

	/**
	 * Layout of the current text from layoutText: textSprite is its entry, textMaxW the box width,
	 * lineBuf one {start, length} row per line, and textScroll the first visible line, kept in
	 * 0..maxScroll.
	 */
	private int textSprite;
	private int textMaxW;
	private int lineCount;
	private int maxScroll;
	private int textScroll = 0;
	private int visibleLines;
	private short[][] lineBuf;
	/**
	 * Open reader over the text file; streamPos is its byte position, which loadSprites uses to
	 * seek.
	 */
	public InputStream spriteStream = null;
	public DataInputStream spriteReader = null;

	public long streamPos;

	/**
	 * Registers this object as the instance, creates both 128x128 buffers with their Graphics, and
	 * routes both commands to commandAction.
	 */
	public Game()
	{
		super();
		instance = this;
		state = prevState = 0;

		for( int i=0; i<2; i++  )
		{
			frames[ i ] = Image.createImage( 128, 128 );

			frameGraphics[ i ] = frames[ i ].getGraphics();
		}

		addCommand( okCommand );
		addCommand( backCommand );
		setCommandListener( this );
	}

	public static Game getInstance() {
		return instance;
	}

	/**
	 * setState(19) runs on the caller's thread before the loop starts, so the pack header and
	 * entry 0 are read here; any exception is swallowed.
	 */
	public void startGame()
	{
		try {

			setState( 19 );

			gameThread = new Thread( this );
			gameThread.start();
			stopRequested = false;

			GameMIDlet.getInstance().setDisplayable( this );

		} catch (Exception e) {
		}
	}

	/**
	 * Restores the previous state directly, without setState's exit and entry work and without
	 * forcing a redraw.
	 */
	public void revertState() {

		state = prevState;
	}

	/**
	 * State 15 has no branch in updateState, handleInput or renderFrame, so the loop idles with
	 * the last frame shown until revertState.
	 */
	public void pauseGame() {
		prevState = state;
		pauseStart = System.currentTimeMillis();
		state = 15;
	}

	/**
	 * Game loop: at most one frame each 62 ms, with short sleeps in between.
	 */
	public void run() {

		Thread currentThread = Thread.currentThread();

		stopRequested = false;

		while ( ( currentThread == gameThread ) && !stopRequested )
		{
			now = System.currentTimeMillis();

			if ( now >= nextFrameTime ) {

				// The deadline is taken before the work, so a frame that overruns 62 ms makes the
				// next one start at once; the loading loops also use it as their time budget.
				nextFrameTime = now + 62L;

				// Update runs before input so handleInput sees the state updateState left, and
				// render comes last so the frame shows both.
				updateState();

				handleInput();

				renderFrame();

				repaint();

				try {Thread.sleep(10);} catch(Exception e){}

				// Blocks until the pending paint has copied the buffer, so the next renderFrame
				// does not draw into it while it is being shown.
				serviceRepaints();
			}
			else
			{
				try {
					Thread.sleep(10);
				} catch (Exception e){
				}
			}
		}
	}

	/**
	 * Throws if no pack is open; the callers in setState wrap it in try.
	 */
	public void closeResource() throws Exception {

		resourceStream.close();
		resourceStream = null;
		resourceTable = null;
		resourceCount = 0;
		loadedIndex = 0;
	}

	/**
	 * Pack header: a short entry count, then two longs per entry, offset and size. The stream is
	 * left just past the header with loadedIndex 0, so loadImageRange(0, ...) reads from here
	 * without seeking and entry 0 must start right after the header.
	 */
	public void openResourceFile( String resourceName ) throws Exception {

		if( resourceStream != null ) {

			closeResource();
		}

		this.resourceName = resourceName;

		resourceStream = getClass().getResourceAsStream( this.resourceName );

		DataInputStream stream = new DataInputStream( resourceStream );
		resourceCount = stream.readShort();

		totalResourceBytes = 0;

		resourceTable = new long[ resourceCount ][ 2 ];

		for( int i = 0; i < resourceCount; i++ )
		{
			resourceTable[ i ][ 0 ] = stream.readLong();
			resourceTable[ i ][ 1 ] = stream.readLong();

			totalResourceBytes += resourceTable[ i ][ 1 ];
		}

		// Only the wrapper is dropped; resourceStream stays open for loadImageRange.
		stream = null;
	}

	/**
	 * Decodes count entries from firstIndex into images and returns the index after the last one
	 * read. Example: with the stream at entry 3, a call for 5 skips offset[5] - offset[3] bytes,
	 * and a call for 2 reopens the file and skips offset[2] from the start.
	 */
	public int loadImageRange( int firstIndex, int count ) throws Exception{

		if( loadedIndex != firstIndex ) {

			if( loadedIndex > firstIndex ) {

				if( resourceStream != null ) {
					resourceStream.close();
				}

				resourceStream = getClass().getResourceAsStream( resourceName );

				resourceStream.skip( resourceTable[firstIndex][0] );
			}
			else {

				resourceStream.skip( resourceTable[firstIndex][0] - resourceTable[loadedIndex][0] );
			}
		}

		// Sized for the first entry and grown only when a later entry is larger.
		byte[] buffer = new byte[ (int)resourceTable[firstIndex][1] ];

		// A range running past the end is cut at the last entry.
		if( firstIndex + count > resourceCount ) {
			count = resourceCount - firstIndex;
		}

		loadedIndex = firstIndex + count;

		DataInputStream reader = new DataInputStream( resourceStream );

		for( int i=firstIndex; i < loadedIndex; i++ )
		{
			if( buffer.length < (int)resourceTable[i][1] ) {
				buffer = new byte[ (int)resourceTable[i][1] ];
			}

			reader.readFully( buffer, 0, (int)resourceTable[i][1] );

			images[ i ] = Image.createImage( buffer, 0, (int)resourceTable[i][1] );
		}

		buffer = null;

		return loadedIndex;
	}

	/**
	 * Reads the one options record written by saveOptions: a boolean and two ints, in that order.
	 * On first start the store is created empty, nextRecord throws, the store is closed in the
	 * catch, and the defaults stay: sound on, progressLevel -1, unlockLevel 0.
	 */
	public void loadOptions()
	{
		RecordStore recordStore = null;

		try
		{
			recordStore = RecordStore.openRecordStore( "options", true );

			RecordEnumeration recordEnum = recordStore.enumerateRecords( null, null, false );

			ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream( recordEnum.nextRecord() );
			DataInputStream dataInputStream = new DataInputStream( byteArrayInputStream );

			soundOn = dataInputStream.readBoolean();
			progressLevel = dataInputStream.readInt();
			unlockLevel = dataInputStream.readInt();

			recordStore.closeRecordStore();
		}
		catch( Exception ex)
		{
			try
			{
				recordStore.closeRecordStore();
			}
			catch( Exception e )
			{
			}
		}
	}

	/**
	 * Opens without creating, so nothing is written until loadOptions, run during start-up
	 * loading, has created the store.
	 */
	public void saveOptions()
	{
		try
		{
			RecordStore recordStore = RecordStore.openRecordStore( "options", false );

			RecordEnumeration recordEnum = recordStore.enumerateRecords( null, null, false );

			// remove all records

			while( recordEnum.hasNextElement() )
			{
				// Every old record is removed, so the store ends with a single record, the one
				// loadOptions reads with its first nextRecord.
				recordStore.deleteRecord( recordEnum.nextRecordId() );
			}

			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			DataOutputStream dataOutputStream = new DataOutputStream( byteArrayOutputStream );

			// Order must match loadOptions: sound flag, progressLevel, unlockLevel.
			dataOutputStream.writeBoolean( soundOn );
			dataOutputStream.writeInt( progressLevel );
			dataOutputStream.writeInt( unlockLevel );

			recordStore.addRecord( byteArrayOutputStream.toByteArray(), 0, byteArrayOutputStream.toByteArray().length );

			recordStore.closeRecordStore();
		}
		catch( Exception ex)
		{
		}
	}

	// key bits: 1 left, 2 right, 4 up, 8 down, 0x10 fire, 0x20 first command,
	// 0x40 second command, 0x80 '#', 0x100 '*', 0x200 '0'
	public synchronized void keyPressed( int keyCode ) {

		// getGameAction maps the device's direction and fire keys; the number-key checks below add
		// diagonals and extra keys, and one key can set bits through both routes.
		int gameAction = getGameAction( keyCode );

		if( Canvas.LEFT == gameAction ) {
			keyState |= 1;
		}

		if( Canvas.RIGHT == gameAction ) {
			keyState |= 2;
		}

		if( Canvas.UP == gameAction ) {
			keyState |= 4;
		}

		if( Canvas.DOWN == gameAction ) {
			keyState |= 8;
		}

		if( Canvas.FIRE == gameAction ) {
			keyState |= 0x10;
		}

		// Keys 1, 3, 7 and 9 each set two direction bits at once, a diagonal.
		if( KEY_NUM1 == keyCode ) {
			keyState |= 1 | 4;
		}

		if( KEY_NUM3 == keyCode ) {
			keyState |= 2 | 4;
		}

		if( KEY_NUM7 == keyCode ) {
			keyState |= 1 | 8;
		}

		if( KEY_NUM9 == keyCode ) {
			keyState |= 2 | 8;
		}

		if( KEY_POUND == keyCode ) {
			keyState |= 0x80;
		}

		if( KEY_STAR == keyCode ) {
			keyState |= 0x100;
		}

		if( KEY_NUM0 == keyCode ) {
			keyState |= 0x200;
		}
	}

	/**
	 * Clears the bits keyPressed set for the same key; releasing a diagonal clears both its bits
	 * even while a plain direction key that also set one of them is still down.
	 */
	public synchronized void keyReleased( int keyCode ) {

		int gameAction = getGameAction( keyCode );

		if( Canvas.LEFT == gameAction ) {
			keyState &= ~1;
		}

		if( Canvas.RIGHT == gameAction ) {
			keyState &= ~2;
		}

		if( Canvas.UP == gameAction ) {
			keyState &= ~4;
		}

		if( Canvas.DOWN == gameAction ) {
			keyState &= ~8;
		}

		if( Canvas.FIRE == gameAction ) {
			keyState &= ~0x10;
		}

		if( KEY_NUM1 == keyCode ) {
			keyState &= ~( 1 | 4 );
		}

		if( KEY_NUM3 == keyCode ) {
			keyState &= ~( 2 | 4 );
		}

		if( KEY_NUM7 == keyCode ) {
			keyState &= ~( 1 | 8 );
		}

		if( KEY_NUM9 == keyCode ) {
			keyState &= ~( 2 | 8 );
		}

		if( KEY_POUND == keyCode ) {
			keyState &= ~0x80;
		}

		if( KEY_STAR == keyCode ) {
			keyState &= ~0x100;
		}

		if( KEY_NUM0 == keyCode ) {
			keyState &= ~0x200;
		}
	}

	/**
	 * Commands have no release event, so these bits are set here and cleared by handleInput at the
	 * end of the frame.
	 */
	public synchronized void commandAction( Command command, Displayable displayable )
	{
		if( command == okCommand )
		{
			keyState |= 0x20;
		}

		if( command == backCommand )
		{
			keyState |= 0x40;
		}
	}

	/**
	 * Shows the buffer renderFrame composes; frames[frameIndex] holds the bare tiles.
	 */
	public void paint( Graphics g ) {

		g.drawImage( frames[ ( frameIndex + 1 ) % 2], 0, 0, 0 );
	}

	/**
	 * Composes the next frame into the buffer that is not the tile cache. States that draw only
	 * when redrawNeeded leave the previous contents in place, which is why the menus of states 20,
	 * 22 and 23 appear over the last map picture.
	 */
	public void renderFrame()
	{
		final int nextFrame = ( frameIndex + 1 ) % 2;

		final Graphics g = frameGraphics[ nextFrame ];

		// Glyph drawing narrows the clip to one glyph cell, so it is reset before each frame.
		g.setClip( 0, 0, 128, 128 );

		switch( state ) {

		case 1: {

			if( redrawNeeded ) {
				drawMenuBox( g, mainMenu, 0, 0, 128, 128 );
			}

			break;
		}

		case 2:
		case 19: {

			g.setColor( 0xFFFFFF );
			g.fillRect( 0, 0, 128, 128 );

			// images[0] is the first pack entry, loaded on entering state 19.
			g.drawImage( images[ 0 ], 64, 64, Graphics.HCENTER | Graphics.VCENTER );

			if( state == 2 )
			{
				g.setColor( 22, 67, 126 );

				g.drawString( "Loading...", 64, 106, Graphics.HCENTER | Graphics.TOP );
			}

			break;
		}

		case 3: {

			// Pack entry 1, shown for 5 s or until a key, then dropped together with entry 0 on
			// leaving state 3.
			g.drawImage( images[ 1 ], 0, 0, 0 );
			break;
		}

		case 4: {

			if( redrawNeeded ) {

				g.setColor( 0 );
				g.fillRect( 0, 0, 128, 128 );

				// Drawn for the one tick before updateState leaves state 4, so the box stays on
				// screen while the level loads.
				drawSpriteCentered( g, 62, 64, 64 );
			}

			break;
		}

		case 5: {

		    // Drawn every tick, since units, cursor and blink change without key presses.
		    drawMap( g );

			teams[ currentTeam ].paint( g, images );

			break;
		}

		case 6:
		case 7: {

			if( redrawNeeded ) {

				drawScrollList( g, 0, 0, 128, 128, Graphics.HCENTER );
				drawPhaseIcon( g, actionId );
			}

			break;
		}

		case 11: {

			if( redrawNeeded )
			{
				g.setColor( 0 );
				g.fillRect( 0, 0, 128, 128 );

				drawScrollList( g, 0, 0, 128, 118, Graphics.LEFT );
			}

			// The bar is drawn every tick because loading advances it without input. Example:
			// loadProgress 540 of progressMax 1080 fills 54 of the 108 px; the outline starts at x
			// 8 and is 111 px wide.
			int w = 108;

			g.setColor( 0xFFFFFF );
			g.drawRect( ( 128 - w - 3 ) / 2, 120, w + 3, 6 );

			g.setColor( 187 );
			g.fillRect( ( 128 - w ) / 2, 122, w * loadProgress / progressMax, 3 );

			break;
		}

		case 20: {

			if( redrawNeeded ) {
				// No background is drawn, so actionMenu lies over the map picture this buffer last
				// received in state 5.
				drawMenuAt( g, actionMenu, 10, 10 );

				drawPhaseIcon( g, 2 );
			}

			break;
		}

		case 21: {

			if( redrawNeeded ) {
				drawMenuBox( g, mainMenu, 0, 0, 128, 128 );
				drawMenuAt( g, optionsMenu, 10, 32 );
			}

			break;
		}

		case 22: {

			if( redrawNeeded ) {
				drawMenuAt( g, unitMenu, 0, 0 );
				drawHudLeft( g, overlayId );
			}
			break;
		}

		case 23: {

			if( redrawNeeded ) {
				g.setColor( 0xA0A0A0 );
				drawMenuAt( g, unitMenu, 0, 0 );
				// drawMenuAt adds 10, so upgradeMenu's box starts at x 3, y 30, over unitMenu.
				drawMenuAt( g, upgradeMenu, -7, 20 );
			}
			break;
		}

		case 24: {

			if( redrawNeeded ) {
				drawMenuAt( g, levelMenu, 10, 32 );
			}

			break;
		}

		case 25: {

			if( redrawNeeded ) {

				g.setClip( 0, 0, 128, 128 );
				drawTextBlock( g, 64, 64 );
				g.setClip( 0, 0, 128, 128 );
				drawHudLeft( g, overlayId );
				drawPhaseIcon( g, actionId );
			}

			break;
		}

		case 26: {

			if( redrawNeeded ) {

				drawMap( g );
				// State 26 lasts one tick: updateState moves on to 5 and leaving 26 saves the
				// game, so this box is on screen while the save runs.
				drawSpriteCentered( g, 61, 64, 64 );
			}

			break;
		}

		case 28: {

			// Overview at 10 px per tile; the white rectangle is the screen's area, with view
			// pixels scaled by 10 / tileW. With 16-pixel tiles, viewX 64 puts it 40 px in and it
			// is 79 px wide.
			drawMap( g, 10, mapDrawX, mapDrawY );

			g.setColor( 0xFFFFFF );

			g.drawRect( mapDrawX + ( viewX * 10 ) / tileW, mapDrawY + ( viewY * 10 ) / tileH,
					1280 / tileW - 1, 1280 / tileH - 1 );

			drawHudLeft( g, overlayId );
			break;
		}

		case 29: {

			if( redrawNeeded ) {
				// The tile cache, which holds no units, is the background for the story text.
				g.drawImage( frames[ frameIndex ], 0, 0, 0 );

				drawBackdrop( g );

				drawHudLeft( g, overlayId );
				drawPhaseIcon( g, actionId );
			}

			break;
		}

		case 31: {

			if( redrawNeeded ) {

				drawMap( g );
				drawSpriteCentered( g, 84, 64, 64 );

				g.setClip( 0, 0, 128, 128 );
				drawPhaseIcon( g, actionId );
				drawHudLeft( g, overlayId );
			}

			break;
		}

		case 32: {

			drawMap( g, 10, mapDrawX, mapDrawY );

			g.setColor( 0xFFFFFF );

			// A 10x10 box at the cursor's tile on the overview, cursor pixels scaled by 10 /
			// tileW.
			g.drawRect( mapDrawX + ( cursorX * 10 ) / tileW, mapDrawY + ( cursorY * 10 ) / tileH, 9, 9 );

			drawHudLeft( g, overlayId );

			drawPhaseIcon( g, actionIndex );

			break;
		}

		case 33: {

			if( redrawNeeded ) {

				drawScrollList( g, 0, 0, 128, 128, Graphics.LEFT );

				drawHudLeft( g, 2 );
			}

			break;
		}

		case 34: {

			if( redrawNeeded ) {

				Unit inspectUnit = units[ targetUnit ];

				drawRoundBox( g, 0, 0, 128, 128 );

				drawTextWindow( g, 64, 7, Graphics.HCENTER );

				// Stat rows start below the title text: 7 px top margin, the text height and 2 px.
				int listY = 7 + textHeight() + 2;

				g.setColor( 0 );

				g.setClip( 0, 0, 128, 128 );

				g.fillRect( 15, listY - 2, 98, 1 );

				// listScroll runs 0..5 and end is capped at 8, so four rows show up to scroll 4
				// and rows 5 to 7 at scroll 5.
				int i = listScroll;

				int end = listScroll + 4;

				if( end > 8 )
				{
					end = 8;
				}

				while( i < end )
				{
					// Rows are 12 px apart; text entries 53 to 60 are the labels, right-aligned at
					// x 96, with values left-aligned at x 99.
					drawSpriteString( g, 53 + i, 96, listY + 17 + 2 + (i - listScroll) * 12, Graphics.RIGHT );
					drawNumber( g, statValues[i], 99, listY + 17 + 2 + (i - listScroll) * 12, Graphics.LEFT );
					i++;
				}

				g.setClip( 0, 0, 128, 128 );

				// An up arrow while rows are hidden above, a down arrow until listScroll reaches
				// 5.
				if( listScroll > 0 )
				{
					g.drawLine( 64, listY + 15, 64, listY + 8 );
					g.drawLine( 64, listY + 6, 61, listY + 11 );
					g.drawLine( 64, listY + 6, 67, listY + 11 );
				}
				if( listScroll < 5 )
				{
					g.drawLine( 64, listY + 19 + 4 * 12, 64, listY + 19 + 4 * 12 + 7 );
					g.drawLine( 64, listY + 19 + 4 * 12 + 9, 61, listY + 19 + 4 * 12 + 4 );
					g.drawLine( 64, listY + 19 + 4 * 12 + 9, 67, listY + 19 + 4 * 12 + 4 );
				}

				drawHudLeft( g, overlayId );
			}

			break;
		}

		case 35: {

			if( redrawNeeded ) {

				g.setColor( 0 );
				g.fillRect( 0, 0, 128, 128 );

				drawTextBlock( g, 64, 64 );
			}

			break;
		}

		case 36: {

			if( redrawNeeded ) {

				drawMenuBox( g, mainMenu, 0, 0, 128, 128 );
				drawMenuAt( g, helpMenu, 10, 32 );
			}

			break;
		}

		case 37: {

			if( redrawNeeded ) {

				drawRoundBox( g, 0, 0, 128, 128 );

				g.setColor( 0 );

				drawSpriteString( g, 9, 64, 10, Graphics.HCENTER );

				for( int i=0; i<4; i++ )
				{
					// Four rows 21 px apart: label entry 10 + i, the level number, then entry 14.
					drawSpriteString( g, 10 + i, 10, 30 + i * 21, Graphics.LEFT );

					int lw = spriteWidth( 10 + i );

					drawNumber( g, teams[ currentTeam ].levels[ i ], 10 + lw, 30 + i * 21, Graphics.LEFT );
					drawSpriteString( g, 14, 10 + lw + spriteW + spriteGapX, 30 + i * 21, Graphics.LEFT );

					if( teams[ currentTeam ].levels[ i ] < 5 )
					{
						// Progress as per mille of the cost of the next level, scaled to the 106
						// px bar. Example: 30 towards a cost of 120 gives 250 and a 26 px fill.
						// Level 5 draws no bar, so upgradeCosts is only indexed below 5.
						int scaledProgress = ( teams[ currentTeam ].progress[ i ] * 1000) / TacticsController.upgradeCosts[ i ][ teams[ currentTeam ].levels[ i ] ];

						g.setClip( 0, 0, 128, 128 );

						g.setColor( 0x0, 0x0, 0x0 );
						g.fillRect( 10, 43 + i * 21, 108, 6 );

						g.setColor( 0xE9, 0xD2, 0xA9 );
						g.fillRect( 11, 44 + i * 21, 106, 4 );

						g.setColor( 0x0, 0xFF, 0x0 );
						g.fillRect( 11, 44 + i * 21, 106 * scaledProgress / 1000, 4 );
					}
				}

				drawHudLeft( g, overlayId );
			}

			break;
		}

		case 39:
		case 42: {

			if( redrawNeeded )
			{
				drawMap( g );
				drawTextBlock( g, 64, 64 );
				g.setClip( 0, 0, 128, 128 );

				drawPhaseIcon( g, actionId );
				drawHudLeft( g, overlayId );
			}

			break;
		}

		case 40:
		case 41:
		{
			if( redrawNeeded ) {

				g.drawImage( frames[ frameIndex ], 0, 0, 0 );
				drawBackdrop( g );

				drawPhaseIcon( g, actionId );
			}

			break;
		}

		case 43: {

			if( redrawNeeded )
			{
				drawMap( g );

				drawTextBlock( g, 64, 64 );
				drawPhaseIcon( g, actionId );
			}

			break;
		}

		case 44: {

			// Entries 77 and 78 + unlockLevel are loaded on entering state 44 and dropped on
			// leaving it.
			g.drawImage( images[ 134 ], 0, 0, 0);

			g.setColor( 0xFFFF00 );
			g.fillRect( 0, 100, 128, 28 );

			drawSpriteString( g, 77, 64, 103, Graphics.HCENTER );
			drawSpriteString( g, 78 + unlockLevel, 64, 115, Graphics.HCENTER );

			break;
		}

		default:
			break;
		}

		// Cleared after every frame; the next key press or state change sets it again.
		redrawNeeded = false;
	}

	/**
	 * Per-tick work that does not wait for keys: loading steps, timed changes and the shifting of
	 * the tile cache.
	 */
	public void updateState() {

		switch( state ) {

		case 2: {

			introStep = loadStep( introStep );

			break;
		}

		case 3: {

			// stateDeadline is set 5000 ms ahead on entering state 3.
			if( stateDeadline < now ) {

				setState( 1 );
			}

			break;
		}

		case 4: {

			// State 4 lasts one tick, and leaving it runs the level load in setState. Outside
			// multiplayer the next state is 5 for a resumed game, else 29 for the story text; in
			// multiplayer the exit handler turns any target into 35.
			if( multiplayer ) {

				setState( 35 );

			} else if( resumeRequested ) {

				setState( 5 );

			} else {

				setState( 29 );
			}

			// Cleared after setState because the exit handler of state 4 reads it to decide
			// whether to load the saved game.
			resumeRequested = false;

			break;
		}

		case 5: {

			if( teams[ currentTeam ].busy ) {

				updateCursor( 12 );

			} else {

				updateCursor( 6 );
			}

			// The team is updated twice per tick; the second call is skipped if the first has
			// already left state 5.
			teams[ currentTeam ].update();

			if( state == 5 ) {

				teams[ currentTeam ].update();
			}

			// The tile cache follows the view by copy rather than a full redraw. Example: the view
			// moved 6 px right, so deltaX is -6; the old cache is drawn 6 px left into the other
			// buffer, that buffer becomes the cache, and redrawDirty paints the exposed right
			// strip.
			int deltaX = lastViewX - viewX;
			int deltaY = lastViewY - viewY;

			if( deltaX != 0 || deltaY != 0 ) {

				int nextFrame = ( frameIndex + 1 ) % 2;
				frameGraphics[ nextFrame ].setClip( 0, 0, 128, 128 );

				frameGraphics[ nextFrame ].drawImage( frames[ frameIndex ], deltaX, deltaY, 0 );

				// After the flip, renderFrame draws into the old cache, which drawMap fully
				// covers.
				frameIndex = nextFrame;

				redrawDirty();

				lastViewX = viewX;
				lastViewY = viewY;
			}

			if( dirtyTiles ) {

				redrawDirtyTiles();
			}

			break;
		}

		case 11: {

			// Loads one pack entry per pass until the frame's deadline, so the screen and keys
			// stay live; once every entry is in, it moves to 33.
			while( now < nextFrameTime )
			{
				if( loadedIndex >= resourceCount )
				{
					setState( 33 );
					break;
				}

				// Added before the load, so a failed entry still advances the bar.
				loadProgress += resourceTable[ loadedIndex ][ 1 ];

				try
				{
					loadImageRange( loadedIndex, 1 );
				}
				catch( Exception ex )
				{
				}

				now = System.currentTimeMillis();
			}

			break;
		}

		case 19: {

			// Entering state 2 allocates the grids, units and teams; loading begins on the next
			// tick.
			setState( 2 );

			break;
		}

		case 26: {

			// Leaving 26 saves the game.
			setState( 5 );

			break;
		}

		case 28:
		case 32: {

			if( teams[ currentTeam ].busy )
			{
				updateCursor( 12 );
			}
			else
			{
				updateCursor( 6 );
			}

			break;
		}

		default:
			break;
		}
	}

	public void handleInput() {

		if( prevKeyState != keyState ) {

			// Bits set now that were clear at the last change. Example: 0x01 before and 0x11 now
			// give 0x10.
			short delta = (short)( ( prevKeyState ^ keyState ) & keyState );

			if( delta != 0 ) {

				redrawNeeded = true;

				switch( state ) {

				case 1:
				case 21:
				case 22:
				case 23:
				case 24:
				case 36: {

					handleMenuKeys( delta );

					break;
				}

				case 3: {

					setState( 1 );

					break;
				}

				case 5: {

					// The team receives the whole key mask, not only new presses.
					teams[ currentTeam ].handleKey( keyState );

					// OK opens the unit menu, and the second command acts on actionId, only when
					// the acting team is the viewing one and the team is in its state 10.
					if( ( ( delta & 0x20 ) != 0 ) && ( currentTeam == turnTeam ) && ( teams[ currentTeam ].state == 10 ) )
					{
						setState( 22 );

					} else if( ( ( delta & 0x40 ) != 0 ) && ( currentTeam == turnTeam ) && ( teams[ currentTeam ].state == 10 ) ) {

						// refreshSelection sets actionId: 3 when an attackable target exists, else
						// 4 when nextIndex finds no further unit, else 2.
						switch( actionId )
						{
						case 2:

							teams[ currentTeam ].selectNext();
							break;

						case 3:

							// Starting one below the current index moves to the next target
							// downwards.
							cycleIndex = nextTargetIndex( cycleIndex - 1 );

							cursorKind = 2;

							teams[ currentTeam ].busy = true;
							teams[ currentTeam ].state = 25;

							break;

						case 4:

							endTurn();
							break;

						default:
							break;
						}
					}

					// '*' opens the overview and '0' the unit screen, both on the viewer's own
					// turn; the unit screen also needs a unit under the cursor.
					if( ( ( delta & 0x100 ) != 0 ) && ( turnTeam == currentTeam ) ) {

						setState( 28 );
					}

					if( ( ( delta & 0x200 ) != 0 ) && ( turnTeam == currentTeam ) && ( targetUnit >= 0 ) ) {

						setState( 34 );
					}

					break;
				}

				case 6:
				case 7: {

					// Up and down scroll; fire or the second command closes the page, dropping the
					// text loaded on entry.
					if( ( ( delta & 0x10 ) == 0 ) && ( ( delta & 0x40 ) == 0 ) ) {

						if( ( delta & 8 ) != 0 ) {

							scrollTextDown( 1 );

						} else if( ( delta & 4 ) != 0 ) {

							scrollTextUp( 1 );
						}

						// With nextRepeat 0 the held-key branch scrolls again on the next
						// unchanged frame, then every 150 ms.
						nextRepeat = 0;

					} else {

						try {
							if( state == 6 ) {
								unloadSprites( 82, 1 );
							} else {
								unloadSprites( 83, 1 );
							}
						} catch (Exception ex) {
						}

						setState( 1 );
					}

					break;
				}

				case 11: {

					if( ( delta & 8 ) != 0 ) {

						scrollTextDown( 2 );

					} else if( ( delta & 4 ) != 0 ) {

						scrollTextUp( 2 );
					}

					nextRepeat = 0;

					break;
				}

				case 20: {

					// The second command closes the action menu and moves on to the next unit.
					if( ( delta & 0x40 ) != 0 ) {

						setState( 5 );

						teams[ currentTeam ].selectNext();

					} else {

						handleMenuKeys( delta );
					}

					break;
				}

				case 25: {

					if( ( delta & 0x40 ) != 0 )
					{
						setState( 1 );

					} else if( ( delta & 0x20 ) != 0 ) {

						levelNumber = 1;

						setState( 36 );
					}

					break;
				}

				case 28:
				case 37: {

					if( ( ( delta & 0x10 ) != 0 ) || ( ( delta & 0x100 ) != 0 ) || ( ( delta & 0x20 ) != 0 ) ) {

						setState( 5 );
					}

					break;
				}

				case 41: {

					// The second command closes this text and goes to state 39; a press with
					// neither up nor down does nothing else.
					if( ( delta & 0x40 ) != 0 ) {

						unloadSprites( 110, 1 );

						completed = true;
						needsReload = true;

						setState( 39 );

						break;
					}

					if( ( ( delta & 8 ) == 0 ) && ( ( delta & 4 ) == 0 ) ) {

						break;
					}

					// fall through to the story text scrolling
				}

				case 29: {

					// Story text: up and down scroll. OK leaves at once, while fire or the second
					// command moves to the next row.
					if( ( delta & 8 ) != 0 ) {

						scrollTextDown( 1 );

					} else if( ( delta & 4 ) != 0 ) {

						scrollTextUp( 1 );
					}

					nextRepeat = 0;

					if( ( ( delta & 0x10 ) == 0 ) && ( ( delta & 0x40 ) == 0 ) )
					{
						if( ( delta & 0x20 ) != 0 )
						{
							// Leaving after OK: with no replay pending, currentLevel skips past
							// rows whose column 0 is 0 or equals turnCount >> 1, the rows of the
							// text just shown; a replay goes back to returnLevel.
							unloadSprites( levelTable[ currentLevel ][ 2 ] + 111, 1 );

							if( returnLevel < 0 )
							{
								while( ( levelTable[ currentLevel ][ 0 ] == 0 ) || ( turnCount >> 1 == levelTable[ currentLevel ][ 0 ] ) )
								{
									currentLevel++;
								}
							}
							else
							{
								currentLevel = returnLevel;
								returnLevel = -1;
							}

							setState( 5 );
						}

						break;
					}

					// Next page: rows whose column 0 is 0, or, outside a replay, equals turnCount
					// >> 1, continue the same text. Example: with turnCount 6, following rows
					// marked 3 are shown in turn, and the first row with another nonzero mark ends
					// the text.
					unloadSprites( levelTable[ currentLevel ][ 2 ] + 111, 1 );

					currentLevel++;

					if( ( levelTable[ currentLevel ][ 0 ] != 0 ) && ( ( returnLevel >= 0 ) || ( turnCount >> 1 != levelTable[ currentLevel ][ 0 ] ) ) )
					{
						if( returnLevel >= 0 )
						{
							currentLevel = returnLevel;
							returnLevel = -1;
						}

						setState( 5 );

						break;
					}

					loadSprites( levelTable[ currentLevel ][ 2 ] + 111, 1 );
					layoutText( levelTable[ currentLevel ][ 2 ] + 111, 118, 30 );

					setTextScroll( 0 );

					break;
				}

				case 31: {

					if( ( delta & 0x40 ) != 0 ) {

						setState( 5 );

					} else if( ( delta & 0x20 ) != 0 ) {

						setState( 38 );
					}

					break;
				}

				case 32: {

					// The whole key mask drives the cursor on the overview.
					setConfig( keyState );

					if( ( delta & 0x40 ) != 0 ) {

						setState( 22 );

					} else if( ( delta & 0x20 ) != 0 ) {

						// A path is started only while the team's mode is negative; play resumes
						// either way.
						if( teams[ currentTeam ].mode < 0 ) {

							teams[ currentTeam ].startPath( cursorX, cursorY, targetMode );
						}

						setState( 5 );
					}

					break;
				}

				case 33: {

					// Up and down scroll by two lines; fire, OK or the second command starts the
					// level through state 4.
					if( ( ( delta & 0x10 ) == 0 ) && ( ( delta & 0x20 ) == 0 ) && ( ( delta & 0x40 ) == 0 ) ) {

						if( ( delta & 8 ) != 0 ) {

							scrollTextDown( 2 );

						} else if( ( delta & 4 ) != 0 ) {

							scrollTextUp( 2 );
						}

						nextRepeat = 0;

					} else {

						setState( 4 );
					}

					break;
				}

				case 34: {

					// Any press other than OK or '0' keeps the screen: up and down move listScroll
					// within 0..5, and the mask is matched against the key sequences. A press
					// matching neither resets comboIndex.
					if( ( ( delta & 0x20 ) == 0 ) && ( ( delta & 0x200 ) == 0 ) ) {

						if( ( delta & 8 ) != 0 ) {

							if( ++listScroll > 5 ) {
								listScroll = 5;
							}

						} else if( ( ( delta & 4 ) != 0 ) && ( --listScroll < 0 ) ) {

							listScroll = 0;
						}

						if( !multiplayer && ( comboIndex < cheatSeqA.length ) && ( delta == cheatSeqA[ comboIndex ] ) ) {

							comboIndex++;

							// Sequence A completed: state 40, whose entry jumps to the levelTable
							// row marked -2.
							if( comboIndex == cheatSeqA.length ) {

								setState( 40 );
							}

							break;
						}

						if( !multiplayer && ( comboIndex < cheatSeqB.length ) && ( delta == cheatSeqB[ comboIndex ] ) ) {

							comboIndex++;

							if( cheatSeqB.length == comboIndex ) {

								// Sequence B completed: clearing reachable makes drawUnits and
								// drawUnitBar show every unit, since both skip units on cells
								// marked true, and marking all 15 targets of the other side makes
								// drawMap draw them.
								for( int col = 0; col < mapWidth; col++ ) {

									for( int row = 0; row < mapHeight; row++ ) {

										teams[ currentTeam ].reachable[ col ][ row ] = false;
									}
								}

								TacticsController other = teams[ currentTeam ].otherTactics();

								for( int i = 0; i < 15; i++ ) {

									other.targetMarked[ i ] = true;
								}

								setState( 5 );
							}

							break;
						}

						comboIndex = 0;

						break;
					}

					comboIndex = 0;

					setState( 5 );

					break;
				}

				case 35: {

					if( ( delta & 0x10 ) != 0 ) {

						setState( 5 );

						// Repaints the visible tiles into the cache and syncs lastView so
						// updateState does not also shift the cache.
						centerOnCursor();

						lastViewX = viewX;
						lastViewY = viewY;
					}

					break;
				}

				case 39: {

					// OK moves on to the next level's intro text in state 33; the second command
					// returns to the main menu.
					if( ( delta & 0x20 ) != 0 ) {

						setState( 33 );

					} else if( ( delta & 0x40 ) != 0 ) {

						completed = true;

						setState( 1 );
					}

					break;
				}

				case 40: {

					if( ( delta & 8 ) != 0 ) {

						scrollTextDown( 1 );

					} else if( ( delta & 4 ) != 0 ) {

						scrollTextUp( 1 );
					}

					nextRepeat = 0;

					// Same paging as state 29, except the pages run through every following row up
					// to levelCount and then nextLevelIntro starts the next level; OK skips
					// straight there.
					if( ( ( delta & 0x10 ) == 0 ) && ( ( delta & 0x40 ) == 0 ) )
					{
						if( ( delta & 0x20 ) != 0 )
						{
							unloadSprites( levelTable[ currentLevel ][ 2 ] + 111, 1 );

							nextLevelIntro();
						}

						break;
					}

					unloadSprites( levelTable[ currentLevel ][ 2 ] + 111, 1 );

					currentLevel++;

					if( currentLevel < levelCount )
					{
						loadSprites( levelTable[ currentLevel ][ 2 ] + 111, 1 );
						layoutText( levelTable[ currentLevel ][ 2 ] + 111, 118, 30 );

						setTextScroll( 0 );

						break;
					}

					nextLevelIntro();

					break;
				}

				case 42: {

					// OK saves and then shows the closing text, state 43 in multiplayer and 41
					// otherwise.
					if( ( delta & 0x20 ) != 0 ) {

						saveNewGame();

						if( multiplayer ) {

							setState( 43 );

						} else {

							setState( 41 );
						}

					} else if( ( delta & 0x40 ) != 0 ) {

						setState( 5 );
					}

					break;
				}

				case 43: {

					if( ( delta & 0x40 ) != 0 ) {

						setState( 1 );
					}

					break;
				}

				case 44: {

					if( ( delta & 0x10 ) != 0 )
					{
						setState( 1 );
					}
					break;
				}

				default:
					break;
				}
			}

			// only the low eight key bits count as released keys here
			if( (byte)( ( prevKeyState ^ keyState ) & prevKeyState ) != 0 ) {

				switch( state ) {

				// On a release the team gets the remaining mask, and on the overview cursor screen
				// the mask replaces padState.
				case 5: {

					teams[ currentTeam ].forwardKey( keyState );
					break;
				}

				case 32: {
					setPadState( keyState );
					break;
				}

				default:
					break;
				}
			}

			// Updated only on a change, so the branch below runs while the mask stays the same.
			prevKeyState = keyState;

		} else {

			// Unchanged keys: a held up or down repeats scrolling every 150 ms, and in state 28 a
			// held direction pans the view.
			switch( state ) {

				case 6:
				case 7:
				case 29:
				case 40:
				case 41: {

					if( now >= nextRepeat ) {

						nextRepeat = now + 150;

						if( ( keyState & 8 ) != 0 ) {

							scrollTextDown( 1 );

							redrawNeeded = true;

						} else if( ( keyState & 4 ) != 0 ) {

							scrollTextUp( 1 );

							redrawNeeded = true;
						}
					}

					break;
				}

				case 11:
				case 33: {

	                if( now >= nextRepeat ) {

	                    nextRepeat = now + 150;

	                    if( ( keyState & 8 ) != 0 ) {

	                        scrollTextDown( 2 );

	                        redrawNeeded = true;

	                    } else if( ( keyState & 4 ) != 0 ) {

	                        scrollTextUp( 2 );

	                        redrawNeeded = true;
	                    }
	                }

	            	break;
	            }

	            case 28: {

	                if( ( keyState & 1 ) != 0 ) {

	                    // Pans 10 px per frame, then the cursor follows the view centre snapped to
	                    // a tile. Example with 16-pixel tiles and margins 32 and 80: viewX 100
	                    // gives centre pixel 156, column 9, cursorX 144.
	                    viewX -= 10;

	                } else if( ( keyState & 2 ) != 0 ) {

	                    viewX += 10;
	                }

					if( ( keyState & 4 ) != 0 ) {

						viewY -= 10;

					} else if( ( keyState & 8 ) != 0 ) {

						viewY += 10;
					}

	                viewX = clampViewX( viewX );
	                viewY = clampViewY( viewY );

	                cursorX = colToPx( pxToCol( viewX + ( ( marginLeft + marginRight ) >> 1 ) ) );
	                cursorY = rowToPx( pxToRow( viewY + ( ( marginTop  + marginBottom ) >> 1 ) ) );

	                recalcView();
	            	break;
	            }

	            case 32: {
	                // The cursor moves in updateState, so the overview offset is recomputed every
	                // frame.
	                recalcView();
	            	break;
	            }

	            default:
	            	break;
	        }
		}

		// commandAction never clears these bits, so each command press is seen for exactly one
		// frame. The lock keeps a key or command that arrives meanwhile from being lost.
		synchronized( this ) {
			keyState &= ~0x20;

			keyState &= ~0x40;
		}
	}

	/**
	 * Runs the exit work of the current state, then the entry work of newState; some entries
	 * redirect by changing newState. The handlers still see the old value in state, which the
	 * entry of 33 tests. Returns the state actually entered.
	 */
	public int setState( int newState ) {

		switch( state ) {

		case 3: {

			// The splash images are drawn only in states 19, 2 and 3.
			images[ 0 ] = null;
			images[ 1 ] = null;

			break;
		}

		case 4: {

			// Leaving state 4 loads the level: path rows, tiles and units, then either the saved
			// game or a fresh first turn that is saved at once.
			completed = false;

			for( int i = 0; i < pathBuf.length; i++ ) {

				pathBuf[ i ] = new int[ 3 ];
			}

			if( multiplayer ) {

				loadLevel( "/levelm", (byte)16, (byte)16 );

			} else {

				loadLevel( "/level" + levelNumber, (byte)16, (byte)16 );
			}

			needsReload = false;

			// With 16-pixel tiles, 9 columns and 9 rows.
			visibleCols = 128 / tileW + 1;
			visibleRows = 128 / tileH + 1;

			currentTeam = 0;
			turnTeam = 0;
			turnCount = 0;
			cycleIndex = -1;

			if( resumeRequested ) {

				if( !completed ) {

					if( multiplayer ) {

						// Restores turns, units, teams and cursor over what loadLevel set up.
						loadGame( "MultiPlLevel" );

					} else {

						loadGame( "CompanyLevel" );
					}
				}

				// At turn 0 the story index moves past rows whose column 0 is 0.
				if( !multiplayer && turnCount == 0 ) {

					while( levelTable[ currentLevel ][ 0 ] == 0 || levelTable[ currentLevel ][ 0 ] == 0 ) {

						currentLevel++;
					}
				}

				teams[ currentTeam ].finishMove( teams[ currentTeam ].startIndex );

			} else {

				// A fresh level hands the first turn to team 0 and saves straight away.
				teams[ currentTeam ].endTurn();

				saveNewGame();
			}

			if( !multiplayer ) {

				// Single player: load the story row's text and draw the tile cache at the current
				// view; multiplayer redirects to 35 below.
				loadSprites( levelTable[ currentLevel ][ 2 ] + 111, 1 );
				layoutText( levelTable[ currentLevel ][ 2 ] + 111, 118, 30 );
				setTextScroll( 0 );

				centerOnCursor();

				lastViewX = viewX;
				lastViewY = viewY;

				break;
			}

			newState = 35;

			break;
		}

		case 6: {

			try
			{
				unloadSprites( 82, 1 );
			} catch (Exception e) {
			}

			break;
		}

		case 11: {

			try
			{
				// The pack has been read in full once state 11 is left, so it is closed here.
				closeResource();
			} catch (Exception e) {
			}

			break;
		}

		case 26: {

			// Saves on leaving 26, which lasts one tick.
			saveNewGame();

			break;
		}

		case 29: {

			setHudMode( 5 );

			refreshSelection();

			break;
		}

		case 33: {

			try
			{
				unloadSprites( levelCode, 1 );
			} catch (Exception e) {
			}

			break;
		}

		case 39:
		case 40: {

			stopMusic( musicIndex );

			break;
		}

		case 44: {

			images[ 1 ] = null;

			unloadSprites( 77, 1 );
			unloadSprites( 78 + unlockLevel, 1 );

			try
			{
				closeResource();
			} catch (Exception e) {
			}

			break;
		}

		default:
			break;
		}

		switch( newState ) {

		case 1: {

			// Entries with a true slot are skipped by drawMenuBox and layoutMenu. Entry 26 shows
			// while completed is false; entry 28 shows once completed is set and progress exists.
			if( !completed ) {

				mainMenu.setSlot( 26, false );

			} else {

				mainMenu.setSlot( 26, true );
			}

			if( completed && progressLevel >= 0 )
			{
				mainMenu.setSlot( 28, false );
			}
			else
			{
				mainMenu.setSlot( 28, true );
			}

			layoutMenu( mainMenu );

			mainMenu.resetCursor();

			break;
		}

		case 2:
		{
			introStep = 0;

			// Fixed sizes: level maps must fit 20 columns by 22 rows, and a level holds at most 20
			// units.
			tiles = new byte[ 20 ][ 22 ];

			dirtyMap = new byte[ 20 ][ 22 ];
			distanceMap = new byte[ 20 ][ 22 ];

			for( int i = 0; i < 20; i++ ) {

				for( int j = 0; j < 22; j++ ) {

					dirtyMap[ i ][ j ] = -1;
				}
			}

			units = new Unit[ 20 ];

			for( int i = 0; i < 20; i++ ) {

				units[ i ] = new Unit();
			}

			teams = new TacticsController[ 2 ];

			for( int i = 0; i < 2; i++ ) {

				teams[ 0 ] = new TacticsController();
			}

			// Slot 1 of teams is filled from one of these two on each level load.
			multiTeam = new TacticsController();

			AITeam = new UnitAi();

			break;
		}

		case 3: {

			// Splash time, checked in updateState.
			stateDeadline = System.currentTimeMillis() + 5000;

			break;
		}

		case 5: {

			visibleCols = 128 / tileW + 1;
			visibleRows = 128 / tileH + 1;

			// HUD 5 while the acting team is the viewing one, else HUD 0.
			if( currentTeam == turnTeam ) {

				setHudMode( 5 );

			} else {

				setHudMode( 0 );
			}

			refreshSelection();

			break;
		}

		case 6: {

			try {
				loadSprites( 82, 1 );
			} catch (Exception ex) {
			}

			// Laid out for a box 112 px wide and 96 px high.
			layoutText( 82, 112, 96 );

			setTextScroll( 0 );

			setActionId( 6 );

			break;
		}

		case 7: {

			try {
				loadSprites( 83, 1 );
			} catch (Exception ex) {
			}

			layoutText( 83, 112, 96 );

			setTextScroll( 0 );

			setActionId( 6 );

			break;
		}

		case 19: {

			try {

				openResourceFile( "/resources.pak" );

				// Sized to the pack's entry count; entry 0 is read now for the splash.
				images = new Image[ resourceCount ];

				loadImageRange( 0, 1 );

			} catch (Exception ex) {
			}

			preloadBytes = 0;

			// Starts at 1 because entry 0 was just read for the splash.
			for( int i = 1; i < loadStageCount; i++ ) {

				preloadBytes += resourceTable[ i ][ 1 ];
			}

			progressMax = preloadBytes + 3600;

			break;
		}

		case 22: {

			// Every entry starts hidden; if the acting team is not the viewing one the menu stays
			// empty.
			for( int i=0; i<unitMenu.size; i++ ) {

				unitMenu.slots[ i ] = true;
			}

			if( turnTeam != currentTeam ) {

				break;
			}

			// With nothing under the cursor, the selected unit becomes the subject of the info
			// entry.
			if( ( targetUnit < 0 ) && ( teams[ turnTeam ].selected >= 0 ) )
			{
				targetUnit = teams[ turnTeam ].selected;
			}

			// Entries 15, 16, 17, 22, 23, 24 and 25 show here; 19 and 21 only outside multiplayer,
			// and 20 only with a unit to inspect.
			unitMenu.setSlot( 16, false );
			unitMenu.setSlot( 17, false );

			if( !multiplayer ) {
				unitMenu.setSlot( 19, false );
			}

			unitMenu.setSlot( 22, false );
			unitMenu.setSlot( 23, false );

			unitMenu.setSlot( 15, false );

			if( !multiplayer ) {
				unitMenu.setSlot( 21, false );
			}

			unitMenu.setSlot( 24, false );

			if( targetUnit >= 0 ) {
				unitMenu.setSlot( 20, false );
			}

			unitMenu.setSlot( 25, false );

			// Entry 18 and upgradeMenu show only while the team has no mode, no cooldown left and
			// at least one flag; each flag shows its own upgrade entry.
			if( ( ( teams[ currentTeam ].mode < 0 ) && ( teams[ currentTeam ].cooldown <= 0 ) ) &&
					(teams[ currentTeam ].flags[ 0 ] || teams[ currentTeam ].flags[ 1 ] || teams[ currentTeam ].flags[ 2 ] ) ) {

				unitMenu.setSlot( 18, false );
				upgradeMenu.setSlot( 38, !teams[ currentTeam ].flags[ 0 ] );
				upgradeMenu.setSlot( 39, !teams[ currentTeam ].flags[ 1 ] );
				upgradeMenu.setSlot( 40, !teams[ currentTeam ].flags[ 2 ] );

				layoutMenu( upgradeMenu );
				upgradeMenu.resetCursor();
			}

			unitMenu.resetCursor();
			layoutMenu( unitMenu );

			setHudMode( 6 );

			break;
		}

		case 25: {

			setHudMode( 7 );
			setActionId( 8 );

			layoutText( 85, 85, 0 );

			break;
		}

		case 27: {

			// State 27 is never kept: its entry marks a resume and redirects to the level menu.
			resumeRequested = true;

			newState = 24;

			break;
		}

		case 28: {

        	// Negative when the map is wider than 128 px at 10 px per tile; recalcView then moves
        	// the overview with the view.
        	mapScaleX = 128 - 10 * mapWidth;
        	mapScaleY = 128 - 10 * mapHeight;

			recalcView();

        	setHudMode( 6 );

        	break;
        }

		case 29: {

			setHudMode( 1 );
			setActionId( 9 );

			break;
		}

		case 42: {

			// No break: state 42 also takes the HUD and action settings of 31.
			layoutText( 63, 106, 0 );
		}

		case 31: {

			setHudMode( 7 );
			setActionId( 8 );

			break;
		}

		case 32: {

        	mapScaleX = 128 - 10 * mapWidth;
        	mapScaleY = 128 - 10 * mapHeight;

			recalcView();

        	setHudMode( 10 );
        	setActionId( 11 );

        	actionIndex = 11;

        	break;
        }

		case 33: {

			// Coming back from state 11, the text is already loaded.
			if( state != 11 ) {

				try {
					loadSprites( levelCode, 1 );
				} catch (Exception ex) {
				}
			}

			// While the rest of the pack is unread, entry loadStageCount is still null: the text
			// is laid out for the loading screen and state 11 is entered instead, with the bar
			// sized to the remaining bytes. On the second arrival the text is laid out for the
			// intro box.
			if( images[ loadStageCount ] == null ) {

				layoutText( levelCode, 113, 88 );
				setTextScroll( 0 );

				newState = 11;

				progressMax = totalResourceBytes - preloadBytes;
				loadProgress = 1;
				musicIndex = 1;

				break;
			}

			layoutText( levelCode, 108, 92 );

			break;
		}

		case 34: {

			Unit unit = units[ targetUnit ];

			listScroll = 0;

			// Copied so the screen can list them by index; text 86 + typeId describes the unit
			// type and is loaded at start-up.
			statValues[ 0 ] = unit.buildTime;
			statValues[ 1 ] = unit.speed;
			statValues[ 2 ] = unit.attack;
			statValues[ 3 ] = unit.range;

			statValues[ 4 ] = unit.damageMult[ 0 ];
			statValues[ 5 ] = unit.damageMult[ 1 ];
			statValues[ 6 ] = unit.damageMult[ 2 ];

			statValues[ 7 ] = unit.priority;

			layoutText( 86 + unit.typeId, 108, 40 );
			setTextScroll( 0 );

			setHudMode( 6 );

			break;
		}

		case 35: {

			// Hand-over screen: text 65 or 66 by the acting team's team field.
			if( teams[ currentTeam ].team == 0 ) {

				layoutText( 65, 106, 1 );

			} else {

				layoutText( 66, 106, 1 );
			}

			break;
		}

		case 37: {

			setHudMode( 6 );

			break;
		}

		case 38: {

			// An unfinished game is saved together with options; otherwise only options are
			// written. Then the loop is stopped and the MIDlet closed.
			if( !completed )
			{
				saveNewGame();
			}
			else
			{
				saveOptions();
			}

			stopRequested = true;

			GameMIDlet.getInstance().destroyApp( true );
			GameMIDlet.getInstance().notifyDestroyed();

			gameThread = null;

			break;
		}

		case 39: {

			try
			{
				loadSprites( 64, 1 );
			} catch (Exception ex) {
			}

			layoutText( 64, 106, 0 );

			setHudMode( 7 );
			setActionId( 8 );

			break;
		}

		case 40: {

			playMusic( 1 );

			// Moves to the first row marked -2 in column 0.
			while ( levelTable[ currentLevel ][0] != -2 )
			{
				currentLevel++;
			}

			loadSprites( levelTable[ currentLevel ][ 2 ] + 111, 1 );

			layoutText( levelTable[ currentLevel ][ 2 ] + 111, 118, 30 );

			setTextScroll( 0 );

			setHudMode( 1 );
			setActionId( 9 );

			break;
		}

		case 41: {

			playMusic( 2 );

			// Closing text 110, starting from row 0.
			currentLevel = 0;

			loadSprites( 110, 1 );
			layoutText( 110, 118, 30 );
			setTextScroll( 0 );

			setHudMode( 1 );
			setActionId( 9 );

			break;
		}

		case 43: {

			// Team 0 acting gives text 68, team 1 text 67.
			if( currentTeam == 0 ) {

				loadTarget = 68;

			} else {

				loadTarget = 67;
			}

			completed = true;
			setActionId( 9 );

			try {

				loadSprites( loadTarget, 1 );
				layoutText( loadTarget, 84, 0 );

				setTextScroll( 0 );

			} catch (Exception ex) {
			}

			break;
		}

		case 44: {

			try {

				// Reopens the pack, which leaving this state closes again, and loads the two text
				// lines shown on the screen.
				openResourceFile( "/resources.pak" );

				loadSprites( 77, 1 );
				loadSprites( 78 + unlockLevel, 1 );

			}
			catch( Exception ex ) {
			}

			break;
		}

		default:
			break;
		}

		// Set last, so the exit and entry work above ran with state still holding the old value.
		redrawNeeded = true;
		prevState = state;
		state = newState;

		return newState;
	}

	/**
	 * layoutMenu stores the content size in anchor (width) and count (height); the box adds 10 px
	 * padding on each side and is placed 10 px in.
	 */
	public void drawMenuAt( Graphics g, SelectionWindow menu, int x, int y )
	{
		drawMenuBox( g, menu, x + 10, y + 10, menu.anchor + 20, menu.count + 20 );
	}

	/**
	 * Sizes a menu from its visible entries: width is the widest label plus 10, height 15 px per
	 * row, at most window rows, plus 5. Example: three entries, the widest 60 px, give 70 by 50.
	 */
	public void layoutMenu( SelectionWindow menu )
	{
		int n = menu.countFreeInRange( 0, menu.size - 1 );

		if( n > menu.window )
		{
			n = menu.window;
		}

		int maxW = 0;

		for( int i = 0; i < menu.size; i++ ) {

			if( !menu.slots[ i ] ) {

				int w = spriteWidth( menu.base + i );

				if( w > maxW ) {
					maxW = w;
				}
			}
		}

		menu.anchor = maxW + 10;
		menu.count = n * 15 + 5;
	}

	/**
	 * Draws visible entries from menu.cursor on, at most window of them 15 px apart, with a yellow
	 * bar behind menu.origin. Arrows appear when the visible entries from cursor on, plus cursor
	 * itself, exceed window.
	 */
	public void drawMenuBox( Graphics g, SelectionWindow menu, int x, int y, int w, int h)
	{
		int i;

		g.setClip( 0, 0, 128, 128 );

		drawRoundBox( g, x, y, w, h );

		x += 10;
		y += 10;

		w -= 20;
		h -= 20;

		int ny = y + 5;

		int shown = 0;

		i = menu.cursor;

		do
		{
			if( !menu.slots[ i ] ) {

				if( i == menu.origin )
				{
					g.setColor( 0xFFFF00 );

					g.setClip( 0, 0, 128, 128 );

					g.fillRect( x + 5, ny - 2, w - 10, 15 );
				}

				if( shown < menu.window )
				{
					drawSpriteString( g, menu.base + i, x + 5, ny, Graphics.LEFT );

					ny += 15;
				}

				shown++;
			}

			i++;

		} while( i < menu.size );

		if( ( shown + menu.cursor ) > menu.window ) {

			g.setClip( 0, 0, 128, 128 );

			g.drawImage( images[ 5 ], x + w, y, Graphics.RIGHT | Graphics.TOP );
			g.drawImage( images[ 2 ], x + w, y + h, Graphics.RIGHT | Graphics.BOTTOM );
		}
	}

	/**
	 * Goal types from the level file: 0, every unit of the other side dead; 1, at least
	 * objectiveCount listed units dead; 2, at least objectiveCount listed units inside the
	 * inclusive rectangle; 3, a live target of the turn team inside the rectangle. Any other
	 * type never completes.
	 */
	public boolean checkObjective()
	{
		// Goals are tested against the side opposing the turn team, whose units are startIndex to
		// startIndex + count - 1.
		TacticsController target = teams[ turnTeam ].otherTactics();

		int count = 0;

		switch( objectiveType )
		{
		case 0: {

			int i = target.startIndex;

			while ( i < (target.startIndex + target.count ) )
			{
				if( units[ i ].dead == false )
				{
					return false;
				}

				i++;
			}

			return true;
		}

		case 1: {

			for( int i = 0; i < objectiveUnitCount; i++ )
			{
				if( objectiveUnits[ i ].dead == true )
				{
					count++;
				}
			}

			if( count >= objectiveCount )
			{
				return true;
			}

			break;
		}

		case 2: {

			for( int i = 0; i < objectiveUnitCount; i++ )
			{
				if( ( objectiveUnits[ i ].tileX >= objMinX )
						&& ( objectiveUnits[ i ].tileX <= objMaxX )
						&& ( objectiveUnits[ i ].tileY >= objMinY )
						&& ( objectiveUnits[ i ].tileY <= objMaxY ) )
				{
					count++;
				}
			}

			if( count >= objectiveCount )
			{
				return true;
			}

			break;
		}

		case 3: {

			// Type 3 looks at the turn team's own 15 target cells.
			for( int i = 0; i < 15; i++ )
			{
				if( teams[ turnTeam ].targetUsed[ i ] == false )
				{
					if( ( teams[ turnTeam ].targets[ i ][ 0 ] >= objMinX ) &&
							( teams[ turnTeam ].targets[ i ][ 0 ] <= objMaxX ) &&
							( teams[ turnTeam ].targets[ i ][ 1 ] >= objMinY ) &&
							( teams[ turnTeam ].targets[ i ][ 1 ] <= objMaxY ) )
					{
						return true;
					}
				}
			}
			break;
		}

		default:
			break;
		}

		return false;
	}

	/**
	 * True when the secondary goal is met in single player, or when every unit of the turn team is
	 * dead.
	 */
	public boolean checkVictory()
	{
		int count = 0;

		if( multiplayer == false )
		{
			switch( secondaryType )
			{
			case 1: {

				for( int i = 0; i < secondaryUnitCount; i++ )
				{
					if( secondaryUnits[ i ].dead == true )
					{
						count++;
					}
				}

				if( count >= secondaryCount )
				{
					return true;
				}

				break;
			}

			case 2: {

				for( int i = 0; i < secondaryUnitCount; i++ )
				{
					if( ( secondaryUnits[ i ].tileX >= secMinX ) &&
							( secondaryUnits[ i ].tileX <= secMaxX ) &&
							( secondaryUnits[ i ].tileY >= secMinY ) &&
							( secondaryUnits[ i ].tileY <= secMaxY ) )
					{
						count++;
					}
				}

				if( count >= secondaryCount )
				{
					return true;
				}

				break;
			}

			default:
				break;
			}
		}

		int i = teams[ turnTeam ].startIndex;

		while ( i < ( teams[ turnTeam ].startIndex + teams[ turnTeam ].count ) )
		{
			if( units[ i ].dead == false )
			{
				return false;
			}

			i++;
		}

		return true;
	}

	/**
	 * Ends a turn: the main goal is checked first, then checkVictory, and otherwise play passes to
	 * the other team. Example of the story check: turnCount going to 6 shows the current row if
	 * its column 0 is 3.
	 */
	public void endTurn()
	{
		if( checkObjective() == true ) {

			if( multiplayer == true ) {

				setState( 43 );

			} else {

				setState( 40 );
			}

		} else {

			if( checkVictory() == true ) {

				if( multiplayer == true ) {

					setState( 43 );

				} else {

					setState( 41 );
				}

			} else {

				currentTeam = ( currentTeam + 1 ) % 2;

				// The new team starts with no movement flood.
				resetDistances();

				if( multiplayer ) {

					turnTeam = teams[ currentTeam ].team;

				} else {

					turnTeam = 0;
				}

				turnCount++;

				// A non-negative result from the team's endTurn is the unit to select.
				int i = teams[ currentTeam ].endTurn();

				if( i >= 0 ) {

					selectUnit( i, true );
				}

				// Repaints the tile cache for the current view and syncs lastView.
				centerOnCursor();

				lastViewX = viewX;
				lastViewY = viewY;

				if( multiplayer == false ) {

					if( ( ( turnCount >> 1 ) ==  levelTable[ currentLevel ][ 0 ] ) && ( levelTable[ currentLevel ][ 0 ] >= 0 ) ) {

						loadSprites( levelTable[ currentLevel ][ 2 ] + 111, 1 );
						layoutText( levelTable[ currentLevel ][ 2 ] + 111, 118, 30 );
						setTextScroll( 0 );
						setState( 29 );

					} else {

						setState( 5 );
					}

				} else {

					setState( 35 );
				}
			}
		}
	}

	/**
	 * Handles menu keys for states 1, 20 to 24 and 36. keyFlags is compared whole, so only a
	 * single newly pressed key counts: 4 up, 8 down, 16 fire to pick, 32, the first command, to go
	 * back from 22 or 23.
	 */
	public void handleMenuKeys( short keyFlags ) {

		SelectionWindow selectedMenu = mainMenu;

		switch( state ) {

			case 1: {

				break;
			}

			case 20: {

				selectedMenu = actionMenu;

				break;
			}

			case 21: {

				selectedMenu = optionsMenu;

				break;
			}

			case 22: {

				selectedMenu = unitMenu;

				break;
			}

			case 23: {

				selectedMenu = upgradeMenu;

				break;
			}

			case 24: {

				selectedMenu = levelMenu;

				break;
			}

			case 36: {

				selectedMenu = helpMenu;

				break;
			}

			default: {

				return;
			}
		}

		switch (keyFlags) {

		case 4: {

			selectedMenu.moveCursor( true );

			break;
		}

		case 8: {

			selectedMenu.moveCursor( false );

			break;
		}

		case 16: {

			// Player 7 is started on a pick unless musicIndex is 0.
			if( musicIndex != 0 ) {

				playMusic( 7 );
			}

			switch( state ) {

				case 1: {

					// base + origin is the text entry of the highlighted line, which is what each
					// case matches.
					switch( mainMenu.base + mainMenu.origin ) {

					case 26: {
						setState( 5 );
						break;
					}
					case 27: {
						setState( 24 );
						break;
					}
					case 28: {
						setState( 27 );
						break;
					}
					case 29: {
						setState( 6 );
						break;
					}
					case 30: {
						setState( 21 );
						break;
					}
					case 31: {
						setState( 7 );
						break;
					}
					case 32: {
						setState( 38 );
						break;
					}
					default:
						break;
					}

					break;
				}

				case 20: {

					int actionItem = actionMenu.base + actionMenu.origin;

					int i;
					int j;

					boolean found = false;
					int order = 0;

					// Every action except 33 first clears distances around the unit; each case
					// then marks the four neighbours that pass its test with attackCooldown,
					// walking Unit.directions at even indices from the last one down.
					if( actionItem != 33 )
					{
						moveUnitTo( selectedUnit, false );
					}

					switch( actionItem ) {

					case 34: {

						i = Unit.directions.length - 2;

						while ( i >= 0 )
						{
							j = selectedUnit.tileX + Unit.directions[ i ][ 0 ];
							int k = selectedUnit.tileY + Unit.directions[ i ][ 1 ];

							if( selectedUnit.hasDamagedAlly( j, k ) )
							{
								found = true;

								setDistance( j, k, (byte)selectedUnit.attackCooldown );
							}

							i -= 2;
						}

						order = 20;

						break;
					}

					case 35: {

						i = Unit.directions.length - 2;

						while ( i >= 0 )
						{
							j = selectedUnit.tileX + Unit.directions[ i ][ 0 ];
							int k = selectedUnit.tileY + Unit.directions[ i ][ 1 ];

							if( selectedUnit.canGatherAt( j, k ) )
							{
								found = true;

								setDistance( j, k, (byte)selectedUnit.attackCooldown );
							}

							i -= 2;
						}

						order = 19;

						break;
					}

					case 36: {

						i = Unit.directions.length - 2;

						while ( i >= 0 )
						{
							j = selectedUnit.tileX + Unit.directions[ i ][ 0 ];
							int k = selectedUnit.tileY + Unit.directions[ i ][ 1 ];

							if( selectedUnit.canStandAt( j, k ) )
							{
								found = true;

								setDistance( j, k, (byte)selectedUnit.attackCooldown );
							}

							i -= 2;
						}

						order = 17;

						break;
					}

					case 37: {

						i = Unit.directions.length - 2;

						while ( i >= 0 )
						{
							j = selectedUnit.tileX + Unit.directions[ i ][ 0 ];
							int k = selectedUnit.tileY + Unit.directions[ i ][ 1 ];

							if( selectedUnit.canMoveTo( j, k ) )
							{
								found = true;

								setDistance( j, k, (byte)selectedUnit.attackCooldown );
							}

							i -= 2;
						}

						order = 18;

						break;
					}

					default:
						break;
					}

					// The team gets the order only when at least one neighbour qualified.
					if( found == true ) {

						teams[ currentTeam ].setActive( selectedUnit, order );
					}

					// Assigned directly, so neither the exit of 20 nor the entry of 5 runs.
					state = 5;

					break;
				}

				case 21: {

					switch( optionsMenu.base + optionsMenu.origin )
					{
						case 48:
						case 49: {

							// 48 and 49 are a pair with one hidden at a time; a pick hides the
							// shown one, shows the other and moves origin onto it. Turning sound
							// on starts no music.
							optionsMenu.setSlot( 48, soundOn );

							soundOn = !soundOn;

							stopMusic( musicIndex );

							optionsMenu.setSlot( 49, soundOn );

							if( soundOn )
							{
								optionsMenu.origin--;
							}
							else
							{
								optionsMenu.origin++;
							}

							layoutMenu( optionsMenu );

							break;
						}

						case 52: {

							setState( 1 );

							break;
						}

						default:
							break;
					}

					break;
				}

				case 22: {

					switch( unitMenu.base + unitMenu.origin ) {

					case 15: {

						setState( 5 );

						break;
					}

					case 16: {

						endTurn();

						break;
					}

					case 17: {

						setState( 28 );

						break;
					}

					case 18: {

						setState( 23 );

						break;
					}

					case 19: {

						// Replays the story from row 1, remembering the current row in
						// returnLevel.
						returnLevel = currentLevel;

						currentLevel = 1;

						loadSprites( levelTable[ currentLevel ][ 2 ] + 111, 1 );

						layoutText( levelTable[ currentLevel ][ 2 ] + 111, 118, 30 );
						setTextScroll( 0 );

						setState( 29 );

						break;
					}

					case 20: {

						setState( 34 );

						break;
					}

					case 21: {

						setState( 37 );

						break;
					}

					case 22: {

						setState( 26 );

						break;
					}

					case 23: {

						setState( 1 );

						break;
					}

					case 24: {

						completed = true;

						setState( 42 );

						break;
					}

					case 25: {

						setState( 31 );

						break;
					}

					default:
						break;
					}

					break;
				}

				case 23: {

					switch( upgradeMenu.base + upgradeMenu.origin )
					{
					// Each upgrade sets targetMode and opens cell selection in state 32.
					case 38: {
						targetMode = 0;
						setState( 32 );
						break;
					}
					case 39: {
						targetMode = 1;
						setState( 32 );
						break;
					}
					case 40: {
						targetMode = 2;
						setState( 32 );
						break;
					}
					case 41: {
						setState( 22 );
						break;
					}
					default:
						break;
					}

					break;
				}

				case 24: {

					switch( levelMenu.base + levelMenu.origin )
					{
						case 42: {

							multiplayer = false;

							// Resume: missing progress or the multiplayer marker 100 becomes level
							// 1, and levelCode follows; level 3 gives 102.
							if( resumeRequested )
							{
								if( ( progressLevel < 0 ) || ( progressLevel == 100 ) )
								{
									progressLevel = 1;
								}

								levelNumber = progressLevel;
								levelCode = 100 + levelNumber - 1;

								setState( 33 );

								break;
							}

							levelNumber = 1;

							needsReload = true;

							// A new campaign over existing progress goes through state 25 first.
							if( progressLevel >= 1 )
							{
								setState( 25 );
								break;
							}

							setState( 36 );

							break;
						}
						case 43: {

							multiplayer = true;

							levelCode = 99;

							setState( 33 );

							break;
						}
						case 44: {

							resumeRequested = false;

							setState( 1 );

							break;
						}
						default:
							break;
					}

					break;
				}

				case 36: {

					progressLevel = 1;
					levelCode = 100;

					setState( 33 );

					// Set after setState(33), whose entry does not read it.
					unlockLevel = helpMenu.origin;

					break;
				}

				default:
					break;
			}

			break;
		}

		// 32 is the first-command bit, 0x20.
		case 32: {

			if( state == 22 ) {

				setState( 5 );

				break;
			}

			if( state == 23 ) {

				setState( 22 );
			}

			break;
		}

		default:
			break;
		}
	}

	/**
	 * Loads the level, then derives sizes. With 16-pixel tiles: scroll step 4, arrows 4, margins
	 * 32 and 80, so the cursor is held 32 to 80 px from the view's left and top; the cursor starts
	 * at tile 5,5.
	 */
	public void loadLevel( String levelResourceName, byte tileWidth, byte tileHeight )
	{
		tileW = tileWidth;
		tileH = tileHeight;

		loadLevelData( levelResourceName );

		halfTileW = tileWidth >> 1;
		halfTileH = tileHeight >> 1;

		scrollStepX = ( tileWidth / 3 ) - 1;
		scrollStepY = ( tileHeight / 3 ) - 1;

		arrowW = tileWidth / 4;
		arrowH = tileHeight / 4;

		mapPixelW = mapWidth * tileWidth;
		// maxView is the map size minus the 128-pixel screen.
		mapPixelH = mapHeight * tileHeight;

		maxViewX = mapPixelW - 128;
		maxViewY = mapPixelH - 128;

		marginLeft = marginTop = 2 * tileWidth;

		marginRight = 5 * tileWidth;

		marginBottom = 5 * tileWidth;

		cursorX = 5 * tileWidth;
		cursorY = 5 * tileHeight;
	}

	/**
	 * Paints map cells into the tile cache, clamped to the map; cells marked reachable for the
	 * turn team get images[133] on top. The shifts by 4 assume the 16-pixel tiles loadLevel is
	 * given.
	 */
	public void drawTileRegion( int startX, int startY, int width, int height )
	{
		frameGraphics[ frameIndex ].setClip( 0, 0, 128, 128 );

		if( startX < 0 )
		{
			startX = 0;
		}

		if( startY < 0 )
		{
			startY = 0;
		}

		int endX = startX + width;

		if( endX > mapWidth )
		{
			endX = mapWidth;
		}

		int endY = startY + height;

		if( endY > mapHeight )
		{
			endY = mapHeight;
		}

		for( int x = startX; x < endX; x++ )
		{
			for( int y = startY; y < endY; y++ )
			{
				frameGraphics[ frameIndex ].drawImage( images[ tiles[ x ][ y ] ], ( x << 4 ) - viewX, ( y << 4 ) - viewY, 0 );

				if( teams[ turnTeam ].reachable[ x ][ y ] ) {

					frameGraphics[ frameIndex ].drawImage( images[ 133 ], ( x << 4 ) - viewX, ( y << 4 ) - viewY, 0 );
				}
			}
		}
	}

	/**
	 * Paints the strips the last scroll exposed. Example: the view moving left from 106 to 100
	 * makes deltaX 6 and repaints one column, column 6.
	 */
	public void redrawDirty()
	{
		final int deltaX = lastViewX - viewX;
		final int deltaY = lastViewY - viewY;

		if( deltaX != 0 )
		{
			int newX = viewX;

			if( deltaX < 0 )
			{
				newX = viewX + 128 + deltaX;
			}

			drawTileRegion( pxToCol( newX ), pxToRow( viewY ), pxToCol( newX + Math.abs( deltaX ) ) - pxToCol( newX ) + 1,
					pxToRow( viewY + 128 ) );
		}

		if( deltaY != 0 )
		{
			int newY = viewY;

			if( deltaY < 0 )
			{
				newY = viewY + 128 + deltaY;
			}

			drawTileRegion( pxToCol( viewX ), pxToRow( newY ), pxToCol( viewX + 128 ),
					pxToRow( newY + Math.abs( deltaY ) ) - pxToCol( newY ) + 1 );
		}
	}

	/**
	 * Repaints changed tiles within the 9x9 cells from the view's corner and clears every mark,
	 * since tiles off screen are painted from tiles once they scroll in.
	 */
	public void redrawDirtyTiles()
	{
		final int startX = pxToCol( viewX );
		final int startY = pxToRow( viewY );

		int endX = startX + 8 + 1;

		if( endX > mapWidth )
		{
			endX = mapWidth;
		}

		int endY = startY + 8 + 1;

		if( endY > mapHeight )
		{
			endY = mapHeight;
		}

		for( int x = 0; x < mapWidth; x++ )
		{
			for( int y = 0; y < mapHeight; y++ )
			{
				if( dirtyMap[ x ][ y ] != -1 )
				{
					if( ( x >= startX ) && ( x < endX ) && ( y >= startY ) && ( y < endY ) )
					{
						frameGraphics[ frameIndex ].drawImage( images[ tiles[ x ][ y ] ], ( x << 4 ) - viewX, ( y << 4 ) - viewY, 0 );
					}

					dirtyMap[ x ][ y ] = -1;
				}
			}
		}

		dirtyTiles = false;
	}

	/**
	 * Repaints the 9x9 visible cells into the tile cache at the current view.
	 */
	public void centerOnCursor()
	{
		drawTileRegion( pxToCol( viewX ), pxToRow( viewY ), 9, 9 );
	}

	/**
	 * Draws live units from the highest index down, skipping those on the turn team's reachable
	 * cells and those off screen.
	 */
	public void drawUnits(Graphics g)
	{
		int x,y;
		Unit unit;

		TacticsController team = this.teams[ turnTeam ];

		for( int i=unitCount - 1; i>=0; i-- )
		{
			unit = units[ i ];

			if( units[ i ].dead ) {

				continue;
			}

			x = unit.pixelX - viewX;
			y = unit.pixelY - viewY;

			if( team.reachable[unit.tileX][unit.tileY] ||
					x + tileW <= 0 || y + tileH <= 0 || x >= 128 || y >= 128) {
				continue;
			}

			if( unit.category == 0 ) {

				// Walking units step the shared animFrame through 9, 10, 9, 0 as offsets from
				// their sprite; each moving unit drawn advances it once.
				if( unit.moving ) {

					if( ( this.animFrame != 0 ) && ( this.animFrame != 10 ) ) {

						if( tmpAnimFrame == 0 ) {

							this.animFrame = 10;

						} else {

							this.animFrame = 0;
						}

					} else {

						this.tmpAnimFrame = this.animFrame;

						this.animFrame = 9;
					}

					g.drawImage( images[ unit.spriteBase + unit.displayDir + this.animFrame ], x, y, 0 );

				} else {

					g.drawImage( images[ unit.spriteBase + unit.displayDir ], x, y, 0 );
				}

			} else {

				g.drawImage( images[ unit.spriteBase + unit.displayDir ], x, y, 0 );
			}

			// On the acting team's own view, units not yet moved (dirty false) carry images[51],
			// and the selected one blinks images[50].
			if( currentTeam == turnTeam && unit.playerIndex == turnTeam && !unit.moving ){

				if( !unit.dirty && i != team.selected ){

					g.drawImage( images[ 51 ], x + tileW, y, Graphics.RIGHT | Graphics.TOP );
				}

				if( i == team.selected && blinkFrame % 2 == 0){

					g.drawImage( images[ 50 ], x + tileW, y, Graphics.RIGHT | Graphics.TOP );
				}
			}
		}
	}

	/**
	 * Composes the play screen: tile cache, movement range edges, dead units, target markers, live
	 * units, health bars, path markers, the '#' range view, the target count and the cursor.
	 */
	public void drawMap( Graphics g )
	{
	    int baseX = viewX / tileW;
	    int baseY = viewY / tileH;

		int maxCol = visibleCols;
	    int maxRow = visibleRows;

		// Pixel offset of the view inside its first tile.
		int deltaX = viewX % tileW;
	    int deltaY = viewY % tileH;

	    // Trimmed to the map so the loops never index past its edge.
	    if ( baseX + maxCol >= mapWidth ) {
	    	maxCol = mapWidth - baseX;
	    }

	    if ( baseY + maxRow >= mapHeight ) {
	    	maxRow = mapHeight - baseY;
	    }

		int offsetY = 0;

	    TacticsController team = this.teams[ turnTeam ];
	    TacticsController controller = this.teams[ currentTeam ];

	    int offsetX = 0;

	    // background
	    g.drawImage( frames[ frameIndex ] , 0, 0, 0 );

	    // outline of the cells the selected unit can reach
	    for( int i = 0; i < maxCol; i++ ) {

			for( int j = 0; j < maxRow; j++ ) {

				// With no selection the loop only advances.
				if( controller.selected < 0 ) {

					offsetY += tileH;

				} else {

					// Cells with at least attackCooldown left get green edges towards neighbours
					// with less; the others get red edges towards unreached or off-map neighbours,
					// which distanceAt returns as -1, so the red edges trace the outer range.
					if( distanceMap[ baseX + i ][ baseY + j ] > -1 && currentTeam == turnTeam ){

						int attackRange;

						if( distanceMap[ baseX + i ][ baseY + j ] < units[ controller.selected ].attackCooldown ) {

							g.setColor( 0xFF0000 );
							attackRange = 0;

						} else {

							g.setColor( 0x00FF00 );
							attackRange = units[ controller.selected ].attackCooldown;
						}

						if( distanceAt( baseX + i - 1, baseY + j ) < attackRange ){

							g.drawLine( offsetX - deltaX, offsetY - deltaY, offsetX - deltaX, offsetY - deltaY + tileH );
						}

						if( distanceAt( baseX + i + 1, baseY + j ) < attackRange ) {

							g.drawLine( offsetX + tileW - deltaX, offsetY - deltaY, offsetX + tileW - deltaX, offsetY - deltaY + tileH);
						}

						if( distanceAt( baseX + i, baseY + j - 1 ) < attackRange ) {

							g.drawLine( offsetX - deltaX, offsetY - deltaY, offsetX + tileW - deltaX, offsetY - deltaY );
						}

						if( distanceAt( baseX + i, baseY + j + 1 ) < attackRange ) {

							g.drawLine( offsetX - deltaX, offsetY - deltaY + tileH, offsetX - deltaX + tileW, offsetY - deltaY + tileH );
						}
					}

					offsetY += tileH;
				}
			}

			offsetY = 0;
			offsetX += tileW;
		}

	    // dead units

	    for( int i=unitCount - 1; i>=0; i-- )
		{
	    	// Dead units are drawn before live ones so live units cover them; the selected index
	    	// is skipped.
	    	if( i == controller.selected ) {

	    		continue;
	    	}

	    	Unit unit = units[ i ];

	    	if( unit.dead && ( team.reachable[ unit.tileX ][ unit.tileY ] == false ) )
	    	{
	    		g.drawImage( images[ unit.spriteBase + unit.displayDir ], unit.pixelX - viewX, unit.pixelY - viewY, 0);
	    	}
	    }

	    TacticsController target = team.otherTactics();

		// All 15 target slots of the turn team; the other side's only once marked.
		for( int i = 14; i >= 0; i-- ) {

			drawTeamMarkers( g, team, i, baseX, baseY, maxCol, maxRow );

			if( target.targetMarked[ i ] == true ) {

				drawTeamMarkers( g, target, i, baseX, baseY, maxCol, maxRow );
			}
		}

		drawUnits( g );

		g.setColor( 0 );

		// Black full-width bars first, then each side's health fill over them: blue for team 0,
		// red for team 1, grey for units past unitsOnMap. The team 0 loop counts from 0, where
		// that team starts.
		for( int i = unitCount - 1; i >= 0; i-- )
		{
			drawUnitBar( g, team, i, tileW - 1 );
		}

		g.setColor( 0xAC );

		for( int i = teams[ 0 ].count - 1; i >= 0; i-- )
		{
			drawUnitBar( g, team, i, -1 );
		}

		g.setColor( 0xAC0000 );

		for( int i = teams[ 1 ].startIndex; i < teams[ 1 ].startIndex + teams[ 1 ].count; i++ )
		{
			drawUnitBar( g, team, i, -1 );
		}

		g.setColor( 0xAAAAAA );

		for( int i = unitsOnMap; i < unitCount; i++ )
		{
			drawUnitBar( g, team, i, -1 );
		}

		for( int t = 0; t <= 1; t++ )
		{
			TacticsController pathTeam = teams[ t ];

			// A team's path marker shows when it has a mode and the marker is the viewer's own or
			// its cell is not hidden; stepSign picks images[77] or images[123].
			if( ( pathTeam.mode >= 0 ) && ( turnTeam == t || team.reachable[ pathTeam.startX ][ pathTeam.endY ] == false ) )
			{
				if( pathTeam.stepSign > 0 )
				{
					g.drawImage( images[ 77 ], pathTeam.targetX + halfTileW - viewX - 1, pathTeam.targetPixelY + tileH / 2 - viewY, Graphics.HCENTER | Graphics.VCENTER );
				}
				else
				{
					g.drawImage( images[ 123 ], teams[ t ].targetX + halfTileW - viewX - 1, teams[ t ].targetPixelY + tileH / 2 - viewY, Graphics.HCENTER | Graphics.VCENTER );
				}
			}
		}

		// While '#' is held, crosshairs mark enemies the unit can attack and a circle shows its
		// range: range 3 with 16-pixel tiles gives a 48 px radius.
		if( (keyState & 0x80) != 0 && ( currentTeam == turnTeam ) )
		{
			int index = targetUnit;

			if( index < 0 )
			{
				index = teams[ currentTeam ].selected;
			}

			if( index >= 0 )
			{
				Unit shooter = units[ index ];

				if ( ( shooter.dead == false ) && ( team.reachable[ shooter.tileX ][ shooter.tileY ] == false ) )
				{
					int range = shooter.range;

					g.setColor( 0xFF0000 );

					for( int ind = 0; ind < unitsOnMap; ind++ ) {

						if( ind != index ) {

							Unit other = units[ ind ];

							if( other.dead == false && shooter.playerIndex != other.playerIndex
									&& team.reachable[ other.tileX ][ other.tileY ] == false && shooter.canAttack( other ) ) {

								drawCrosshair( g, other.pixelX, other.pixelY );
							}
						}
					}

					int halfRange = range * tileW;
					g.drawArc( shooter.pixelX - viewX + ( tileW >> 1 ) - halfRange, shooter.pixelY - viewY + ( tileH >> 1 ) - halfRange, halfRange + halfRange, halfRange + halfRange, 0, 360 );
				}
			}
		}

		if( ( cycleIndex >= 0 ) && ( currentTeam == turnTeam ) )
		{
			g.setColor( 0 );
			g.fillRect( 113, 88, 15, 15 );

			g.setColor( 0xFF0000 );

			// Number of targets in the cycle.
			g.drawString( "" + cycleCount, 115, 90, 0 );
		}

		g.setColor( 0xFFFFFF );

		// The cursor is drawn on the acting team's own view, and always when it is a crosshair.
		if( ( currentTeam == turnTeam ) || ( cursorKind == 2 ) )
		{
			switch( cursorKind )
			{
			case 0:

				break;

			case 2: {

                drawCrosshair( g, cursorX, cursorY );

                break;
            }

			case 3: {

                // Four 25-degree arcs turned 15 degrees every two frames, 0 to 75, with a black
                // copy 1 px down-right as shadow.
                this.cursorAnim = (this.cursorAnim+1) % 12;

                int angle =  ( this.cursorAnim / 2 ) * 15;

                g.setColor( 0 );

				for( int ang=0; ang < 360; ang += 90 ) {

					g.drawArc( cursorX - viewX + 1, cursorY - viewY + 1, tileW, tileH, ang + angle, 25 );
				}

                g.setColor( 0xFFFFFF );

				for( int ang=0; ang < 360; ang += 90 ) {

					g.drawArc( cursorX - viewX, cursorY - viewY, tileW, tileH, ang + angle, 25 );
				}

                break;
            }

			default:

                // Corner brackets that spread out by blinkFrame pixels.
                g.drawLine( cursorX - viewX - blinkFrame, cursorY - viewY - blinkFrame, cursorX - viewX + arrowW - blinkFrame, cursorY - viewY - blinkFrame );
				g.drawLine( cursorX - viewX - blinkFrame, cursorY - viewY - blinkFrame, cursorX - viewX - blinkFrame, cursorY - viewY - blinkFrame + arrowH );

				g.drawLine( cursorX - viewX - blinkFrame, cursorY - viewY + blinkFrame + tileH, cursorX - viewX + arrowW - blinkFrame, cursorY - viewY + blinkFrame + tileH );
				g.drawLine( cursorX - viewX - blinkFrame, cursorY - viewY + blinkFrame + tileH, cursorX - viewX - blinkFrame, cursorY - viewY + blinkFrame - arrowH + tileH );

				g.drawLine( cursorX - viewX + blinkFrame + tileW, cursorY - viewY - blinkFrame, cursorX - viewX + tileW - arrowW + blinkFrame, cursorY - viewY - blinkFrame );
				g.drawLine( cursorX - viewX + blinkFrame + tileW, cursorY - viewY - blinkFrame, cursorX - viewX + tileW + blinkFrame, cursorY - viewY - blinkFrame + arrowH );

				g.drawLine( cursorX - viewX + blinkFrame + tileW, cursorY - viewY + blinkFrame + tileH, cursorX - viewX + tileW - arrowW + blinkFrame, cursorY - viewY + tileH + blinkFrame );
				g.drawLine( cursorX - viewX + blinkFrame + tileW, cursorY - viewY + blinkFrame + tileH, cursorX - viewX + tileW + blinkFrame, cursorY - viewY + blinkFrame + tileH - arrowH );

				break;
			}
		}
	}

	/**
	 * images[113] centred on an unused target cell inside the visible window.
	 */
	public void drawTeamMarkers(Graphics g, TacticsController team, int targetIndex, int baseCol, int baseRow, int width, int height )
	{
		if( team.targetUsed[ targetIndex ] == false )
		{
			int col = team.targets[ targetIndex ][ 0 ];
			int row = team.targets[ targetIndex ][ 1 ];

			if ( ( col >= baseCol ) && ( col < baseCol + width ) && ( row >= baseRow ) && ( row < baseRow + height ) )
			{
				g.drawImage( images[ 113 ], colToPx( col ) - viewX + ( tileW >> 1 ), rowToPx( row ) - viewY + ( tileH >> 1 ), Graphics.HCENTER | Graphics.VCENTER );
			}
		}
	}

	/**
	 * Drawn only for live, unhidden units on screen. A negative fillWidth means the health share
	 * of tileW - 1: 6 of 10 health with 16-pixel tiles fills 9 px.
	 */
	public void drawUnitBar( Graphics g, TacticsController team, int unitIndex, int fillWidth )
	{
		Unit unit = units[ unitIndex ];

		int x = unit.pixelX - viewX;
		int y = unit.pixelY - viewY;

		if ( ( unit.dead == false ) && ( team.reachable[ unit.tileX ][ unit.tileY ] == false )
				&& ( x + tileW > 0 ) && ( y + tileH > 0 ) && ( x < 128 ) && ( y < 128 ) )
		{
			if( fillWidth < 0 )
			{
				fillWidth = ( ( tileW - 1 ) * unit.health ) / unit.maxHealth;
			}

			g.fillRect( x + 1, y - 3, fillWidth, 3 );
		}
	}

	/**
	 * Two circles pulsing in opposite directions with blinkFrame, and a cross through the cell
	 * centre.
	 */
	public void drawCrosshair( Graphics g, int pixelX, int pixelY )
	{
		g.setColor( 0xFF0000 );

		g.drawArc( pixelX - viewX + blinkFrame + 5, pixelY - viewY + blinkFrame + 5, tileW - blinkFrame - blinkFrame - 10, tileH - blinkFrame - blinkFrame - 10, 0, 360 );
		g.drawArc( pixelX - viewX - blinkFrame + 3, pixelY - viewY - blinkFrame + 3, tileW + blinkFrame + blinkFrame - 6, tileH + blinkFrame + blinkFrame - 6, 0, 360 );

		g.drawLine( pixelX - viewX + blinkFrame, pixelY - viewY + ( tileH >> 1 ), pixelX - viewX - blinkFrame + tileW, pixelY - viewY + ( tileH >> 1 ) );
		g.drawLine( pixelX - viewX + ( tileW >> 1 ), pixelY - viewY + blinkFrame, pixelX - viewX + ( tileW >> 1 ), pixelY - viewY + tileH - blinkFrame );
	}

	/**
	 * The XOR gives bits changed since the last mask, which applyKeyMask adds to padHeld while
	 * dropping opposite directions. A mask of 15 or less holds only direction bits, and the cursor
	 * returns to brackets.
	 */
	public void setConfig( short config )
	{
		applyKeyMask( (short)(padState ^ config) );

		if( config <= 15 )
		{
			cursorKind = 1;
		}

		padState = config;
	}

	public void setPadState( short keyEnum )
	{
		padState = keyEnum;
	}

	/**
	 * Blinks every 300 ms, and while a direction is held steps the cursor one tile each 170 ms.
	 * Left beats right and up beats down when both are held; clampCursor scrolls the view and
	 * refreshSelection updates what the cursor points at.
	 */
	public void updateCursor( int nextState )
	{
		if ( now > nextBlink )
		{
			blinkFrame = ( blinkFrame + 1 ) % 2;

			nextBlink = now + 300;
		}

		padHeld = padState;

		if ( ( now > nextMoveTime ) && ( ( padHeld & 15) != 0 ) ) {

			if( ( padHeld & 1) != 0 ) {
				stepX = tileW;
				cursorX -= stepX;
			} else if( ( padHeld & 2) != 0 ) {
				stepX = tileW;
				cursorX += stepX;
			}

			if( ( padHeld & 4) != 0 ) {
				stepY = tileH;
				cursorY -= stepY;
			} else if( ( padHeld & 8) != 0 ) {
				stepY = tileH;
				cursorY += stepY;
			}

			clampCursor( cursorX, cursorY );

			refreshSelection();

			nextMoveTime = now + 170;
		}
	}

	/**
	 * Keeps the cursor on the map, then scrolls so it stays inside the margins. Example: cursorX
	 * 200 with viewX 100 and marginRight 80 moves viewX to 120.
	 */
	public void clampCursor( int x, int y )
	{
		cursorX = x;
		cursorY = y;

		cursorX = clampMapX( cursorX );
		cursorY = clampMapY( cursorY );

		if( ( cursorX - viewX ) < marginLeft )
		{
			viewX = cursorX - marginLeft;
		}

		if( cursorX > viewX + marginRight ) {

			viewX = cursorX - marginRight;
		}

		if( ( cursorY - viewY ) < marginTop ) {

			viewY = cursorY - marginTop;
		}

		if( cursorY > viewY + marginBottom )
		{
			viewY = cursorY - marginBottom;
		}

		viewX = clampViewX( viewX );
		viewY = clampViewY( viewY );
	}

	/**
	 * Adds direction bits to padHeld and clears the opposite one, so left and right, or up and
	 * down, are never both held after this.
	 */
	private void applyKeyMask( short keyEnum ) {

		padHeld |= keyEnum & 15;

		if( ( keyEnum & 1) != 0 ) {

			padHeld &= ~2;
		}

		if( ( keyEnum & 2) != 0 ) {

			padHeld &= ~1;
		}

		if( ( keyEnum & 4) != 0 ) {

			padHeld &= ~8;
		}

		if( ( keyEnum & 8) != 0 ) {

			padHeld &= ~4;
		}
	}

	/**
	 * Sets direction bits that point from the cursor's tile toward the target tile, clearing an
	 * axis already aligned, and returns the resulting padHeld.
	 */
	public short updatePad( int targetX, int targetY )
	{
		int deltaX = targetX - cursorCol();
		int deltaY = targetY - cursorRow();

		if( deltaX > 0 ) {

			padState |= 2;

		} else if( deltaX < 0 ) {

			padState |= 1;

		} else {

			padState &= ~3;
		}

		if( deltaY < 0 ) {

			padState |= 4;

		} else if( deltaY > 0 ) {

			padState |= 8;

		} else {

			padState &= ~0xC;
		}

		applyKeyMask( padState );
		return padHeld;
	}

	public int clampMapX( int px )
	{
		if( px < 0 )
		{
			return 0;
		}
		else if( px > mapPixelW - tileW )
		{
			return mapPixelW - tileW;
		}

		return px;
	}

	public int clampMapY( int py )
	{
		if( py < 0 )
		{
			return 0;
		}
		else if( py > mapPixelH - tileH )
		{
			return mapPixelH - tileH;
		}

		return py;
	}

	/**
	 * Odd offsets in range round up to even: 31 becomes 32.
	 */
	public int clampViewX( int px )
	{
		if( px < 0 )
		{
			return 0;
		}
		else if( px > maxViewX )
		{
			return maxViewX;
		}

		return px + ( px % 2 );
	}

	public int clampViewY( int py )
	{
		if( py < 0 )
		{
			return 0;
		}
		else if( py > maxViewY )
		{
			return maxViewY;
		}

		return py + ( py % 2 );
	}

	public int clampCol( int col )
	{
		if( col < 0 )
		{
			return 0;
		}
		else if( col >= mapWidth )
		{
			return mapWidth - 1;
		}

		return col;
	}

	public int clampRow( int row )
	{
		if( row < 0 )
		{
			return 0;
		}
		else if( row >= mapHeight )
		{
			return mapHeight - 1;
		}

		return row;
	}

	public int colToPx( int col )
	{
		return col * tileW;
	}

	public int rowToPx( int row )
	{
		return row * tileH;
	}

	public int pxToCol( int px )
	{
		return px / tileW;
	}

	public int pxToRow( int py )
	{
		return py / tileH;
	}

	/**
	 * Screen x of a column's left edge; rowToScreenY below does the same for rows.
	 */
	public int colToScreenX( int col )
	{
		return ( col * tileW - viewX );
	}

	public int rowToScreenY( int row )
	{
		return ( row * tileH - viewY );
	}

	public int cursorCol()
	{
		return cursorX / tileW;
	}

	public int cursorRow()
	{
		return cursorY / tileH;
	}

	public boolean inBounds( int col, int row )
	{
		return ( col >= 0 ) && ( col < mapWidth ) &&
			( row >= 0 ) && ( row < mapHeight );
	}

	public void floodAt( int col, int row )
	{
		floodFill( col, row );
	}

	/**
	 * Turns every tile 7 reachable through tile-7 cells into tile 8 and marks it dirty. Changed
	 * cells are no longer terrain 5, so the recursion stops there; its depth can reach the size of
	 * the region.
	 */
	public void floodFill( int col, int row )
	{
		if ( terrainAt( col, row ) != 5 ) {

		    return;
		}

		switch ( tiles[ col ][ row ] )
		{
			case 7: {

		    	tiles[ col ][ row ] = 8;

		    	dirtyMap[ col ][ row ] = 0;

		    	dirtyTiles = true;

		    	break;
		    }
			default:
				break;
		}

		floodFill( col + 1, row );
		floodFill( col - 1, row );
		floodFill( col, row - 1 );
		floodFill( col, row + 1 );
	}

	/**
	 * Drains the region, then retires units standing on terrain 5 through the acting team and
	 * marks target cells on it used.
	 */
	public void updateTerrainAt( int col, int row )
	{
		drainFill( col, row );

		for( int i = 0; i < unitCount; i++ )
		{
			if( terrainAt( units[ i ].tileX, units[ i ].tileY) == 5 )
			{
				teams[ currentTeam ].retire( units[ i ] );
			}
		}

		for( int i = 0; i < teams.length; i++ )
		{
			for( int j = 0; j < 15; j++ )
			{
				if( teams[ i ].targetUsed[ j ] == false
						&& terrainAt( teams[ i ].targets[ j ][ 0 ], teams[ i ].targets[ j ][ 1 ] ) == 5 )
				{
					teams[ i ].targetUsed[ j ] = true;
				}
			}
		}
	}

	/**
	 * Inverse of floodFill: tile-8 cells connected through tile 8 become tile 7.
	 */
	public void drainFill( int col, int row )
	{
		if( terrainAt( col, row ) != 4 )
		{
			return;
		}

		switch( tiles[ col ][ row ] )
		{
		case 8: {

			tiles[ col ][ row ] = 7;

			dirtyMap[ col ][ row ] = 0;

			dirtyTiles = true;

			break;
		}
		default:
			break;
		}

		drainFill( col - 1, row );
		drainFill( col + 1, row );
		drainFill( col, row - 1 );
		drainFill( col, row + 1 );
	}

	/**
	 * Returns 6 for off-map cells and for target cells matched by the two team checks; with
	 * ignoreUnits true any live unit's cell is 6 too. Otherwise the terrain code.
	 */
	public byte solidCodeAt( int col, int row, boolean ignoreUnits )
	{
		if ( !inBounds( col, row ) ) {

			return 6;
		}

		if( teams[ currentTeam ].isTargetAt( col, row ) )
		{
			return 6;
		}

		if( teams[ currentTeam ].otherTactics().hasTarget( col, row, teams[ currentTeam ].team ) )
		{
			return 6;
		}

		if ( ignoreUnits ) {

			for( int i = 0; i < unitCount; i++ )
			{
				Unit unit = units[ i ];

				if( !unit.dead && col == unit.tileX && row == unit.tileY )
				{
					return 6;
				}
			}
		}

		return terrainAt( col, row );
	}

	public byte blockCodeAt( int col, int row )
	{
		return solidCodeAt( col, row, true );
	}

	/**
	 * Maps tile values to terrain codes used for costs and overview colours. Tiles carry the
	 * loadStageCount offset, so a file byte 0 is tile 7, code 5, and byte 1 is tile 8, code 4;
	 * anything unlisted or off-map is 6.
	 */
	public byte terrainAt( int col, int row )
	{
		if ( !inBounds( col, row ) ) {

			return 6;
		}

		if( tiles[ col ][ row ] == 7 )
		{
			return 5;
		}

		if( tiles[ col ][ row ] == 8 )
		{
			return 4;
		}

		if( ( tiles[ col ][ row ] >= 9 ) && ( tiles[ col ][ row ] <= 10 ) )
		{
			return 0;
		}

		if ( ( tiles[ col ][ row ] >= 11 ) && ( tiles[ col ][ row ] <= 14 ) )
		{
			return 7;
		}

		if ( ( tiles[ col ][ row ] >= 15 ) && ( tiles[ col ][ row ] <= 25 ) )
		{
			return 1;
		}

		if ( ( tiles[ col ][ row ] >= 26 ) && ( tiles[ col ][ row ] <= 38 ) )
		{
			return 3;
		}

		if ( ( tiles[ col ][ row ] >= 39 ) && ( tiles[ col ][ row ] <= 48 ) )
		{
			return 2;
		}

		if( tiles[ col ][ row ] == 49 )
		{
			return 9;
		}

		return 6;
	}

	/**
	 * First live unit on the cell, or null.
	 */
	public Unit unitAt( int col, int row )
	{
		int i = 0;

		Unit unit;

		while ( i < unitCount )
		{
			unit = units[ i ];

			if( ( unit.dead == false ) )
			{
				if( col == unit.tileX )
				{
					if( row == unit.tileY )
					{
						return unit;
					}
				}
			}

			i++;
		}

		return null;
	}

	/**
	 * Sets every cell to -1, frees every pooled node and marks distances stale.
	 */
	public void resetDistances()
	{
		int col;
		int row;

		distStale = true;

		col = mapWidth - 1;

		while( col >= 0 )
		{
			row = mapHeight - 1;

			while( row >= 0 ) {

				distanceMap[ col ][ row ] = -1;

				row--;
			}

			col--;
		}

		col = openList.size() - 1;

		while( col >= 0 ) {

			( (int[] )openList.elementAt( col ) )[ 2 ] = 1;

			col--;
		}
	}

	/**
	 * -1 off the map, the same as unreached, which drawMap relies on for range edges.
	 */
	public byte distanceAt( int col, int row )
	{
		if( inBounds( col, row ) )
		{
			return distanceMap[ col ][ row ];
		}

		return -1;
	}

	/**
	 * Reads the level file in order: width and height bytes; tiles row by row; unit count, the two
	 * team sizes and one skipped byte; five bytes per team unit, team 1 adding a behaviour byte
	 * and its arguments; five bytes per neutral unit; team 1 targets; three flag bytes per team; a
	 * support cell; the goal blocks; story rows. A read error ends loading silently with what was
	 * read.
	 */
	public void loadLevelData( String levelResourceName )
	{
		try
		{
			InputStream inputStream = getClass().getResourceAsStream( levelResourceName );
			DataInputStream dataInputStream = new DataInputStream( inputStream );

			mapWidth = dataInputStream.readByte();
			mapHeight = dataInputStream.readByte();

			for( int row = 0; row < mapHeight; row++ )
			{
				for( int col = 0; col < mapWidth; col++ )
				{
					// Shifted past the preloaded pack entries so tile values index images
					// directly: byte 0 becomes 7.
					tiles[ col ][ row ] = (byte)( dataInputStream.readByte() + loadStageCount );
					distanceMap[ col ][ row ] = -1;
				}
			}

			unitCount = dataInputStream.readByte();

			byte team0Count = dataInputStream.readByte();
			byte team1Count = dataInputStream.readByte();
			dataInputStream.readByte();

			// Team 0 covers slots 0 to team0Count - 1; team 1 starts at team0Count.
			teams[ 0 ].setup( 0, team0Count, (short)0, needsReload );

			if( multiplayer ) {

				multiTeam.setup( team0Count, team1Count, (short)1, needsReload );

				teams[ 1 ] = multiTeam;

			} else {

				AITeam.setup( team0Count, team1Count, (short)1 );

				teams[ 1 ] = AITeam;
			}

			byte type;
			byte x;
			byte y;
			byte dir;
			byte animStep;
			byte behaviour;
			int slot;

			int i = 0;

			while ( i < team0Count )
			{
				type = dataInputStream.readByte();
				x = dataInputStream.readByte();
				y = dataInputStream.readByte();
				dir = dataInputStream.readByte();
				animStep = dataInputStream.readByte();

				units[ i ].setup( x, y, type, dir, (byte)0, animStep );

				teams[ 0 ].floodFill( units[ i ].tileX, units[ i ].tileY, units[ i ].speed );

				i++;
			}

			UnitAi aiTeam = null;

			if( multiplayer == false ) {

				aiTeam = (UnitAi)teams[ 1 ];
			}

			while ( i < team0Count + team1Count )
			{
				type = dataInputStream.readByte();
				x = dataInputStream.readByte();
				y = dataInputStream.readByte();
				dir = dataInputStream.readByte();
				animStep = dataInputStream.readByte();

				units[ i ].setup( x, y, type, dir, (byte)1, animStep );

				// Slot within team 1, used to index the AI arrays.
				slot = i - teams[ 1 ].startIndex;

				if( multiplayer == false ) {

					aiTeam.units[ slot ] = units[ i ];
				}

				behaviour = dataInputStream.readByte();

				if( multiplayer == false ) {

					aiTeam.states[ slot ] = behaviour;
				}

				// Behaviours 3 and 4 carry a target cell; 5 a step count, fallback state and cell;
				// 6 a target unit id, fallback state and cell; others carry no arguments.
				switch( behaviour )
				{
				case 3:
				case 4: {

					x = dataInputStream.readByte();
					y = dataInputStream.readByte();

					aiTeam.targetCells[ slot ][ 0 ] = x;
					aiTeam.targetCells[ slot ][ 1 ] = y;

					break;
				}
				case 5: {

					x = dataInputStream.readByte();
					y = dataInputStream.readByte();

					aiTeam.stepCounts[ slot ] = x;
					aiTeam.fallbackStates[ slot ] = y;

					x = dataInputStream.readByte();
					y = dataInputStream.readByte();

					aiTeam.targetCells[ slot ][ 0 ] = x;
					aiTeam.targetCells[ slot ][ 1 ] = y;

					break;
				}

				case 6: {

					x = dataInputStream.readByte();

					aiTeam.targetIds[ slot ] = x;

					y = dataInputStream.readByte();

					aiTeam.fallbackStates[ slot ] = y;

					x = dataInputStream.readByte();
					y = dataInputStream.readByte();

					aiTeam.targetCells[ slot ][ 0 ] = x;
					aiTeam.targetCells[ slot ][ 1 ] = y;

					break;
				}

				default:
					break;
				}

				teams[ 1 ].floodFill( units[ i ].tileX, units[ i ].tileY, units[ i ].speed );

				i++;
			}

			// Both teams' units; the neutral units that follow stay outside unitsOnMap.
			unitsOnMap = i;

			if( multiplayer == false )
			{
				aiTeam.syncUnits();
			}

			while ( i < unitCount )
			{
				type = dataInputStream.readByte();
				x = dataInputStream.readByte();
				y = dataInputStream.readByte();
				dir = dataInputStream.readByte();
				animStep = dataInputStream.readByte();

				units[ i ].setup( x, y, type, dir, (byte)2, animStep );

				i++;
			}

			byte targetCount = dataInputStream.readByte();

			for( i = 0; i < targetCount; i++ )
			{
				teams[ 1 ].targets[ i ][ 0 ] = dataInputStream.readByte();
				teams[ 1 ].targets[ i ][ 1 ] = dataInputStream.readByte();

				teams[ 1 ].targetUsed[ i ] = false;
			}

			for( i=0; i<3; i++)
			{
				if( dataInputStream.readByte() != 0 )
				{
					teams[ 0 ].flags[ i ] = true;
				}
				else
				{
					teams[ 0 ].flags[ i ] = false;
				}
			}

			for( i=0; i<3; i++ )
			{
				if( dataInputStream.readByte() != 0 )
				{
					teams[ 1 ].flags[ i ] = true;
				}
				else
				{
					teams[ 1 ].flags[ i ] = false;
				}
			}

			// The support cell is present in the file only when the AI side has flag 1 or 2.
			if( ( multiplayer == false ) && ( ( teams[ 1 ].flags[ 1 ] == true ) || ( teams[ 1 ].flags[ 2 ] == true  ) ) )
			{
				aiTeam.supportCol = dataInputStream.readByte();
				aiTeam.supportRow = dataInputStream.readByte();
			}

			objectiveType = dataInputStream.readByte();

			objectiveUnitCount = 0;
			objectiveCount = 0;

			switch( objectiveType )
			{
			case 1: {

				objectiveCount = dataInputStream.readByte();
				objectiveUnitCount = dataInputStream.readByte();

				for( i = 0; i < objectiveUnitCount; i++ )
				{
					unitIdBuf[ i ] = dataInputStream.readByte();
				}

				break;
			}

			case 2: {

				objectiveCount = dataInputStream.readByte();
				objectiveUnitCount = dataInputStream.readByte();

				for( i = 0; i < objectiveUnitCount; i++ )
				{
					unitIdBuf[ i ] = dataInputStream.readByte();
				}

				objMinX = dataInputStream.readByte();
				objMinY = dataInputStream.readByte();

				objMaxX = dataInputStream.readByte();
				objMaxY = dataInputStream.readByte();

				break;
			}

			case 3: {

				objMinX = dataInputStream.readByte();
				objMinY = dataInputStream.readByte();

				objMaxX = dataInputStream.readByte();
				objMaxY = dataInputStream.readByte();

				break;
			}

			default:
				break;
			}

			// Ids are resolved only after all units exist.
			for( i = 0; i < objectiveUnitCount; i++ )
			{
				objectiveUnits[ i ] = units[ unitIndexById( unitIdBuf[ i ] ) ];
			}

			secondaryType = dataInputStream.readByte();

			secondaryUnitCount = 0;
			secondaryCount = 0;

			switch( secondaryType )
			{
			case 1: {

				secondaryCount = dataInputStream.readByte();
				secondaryUnitCount = dataInputStream.readByte();

				for( i = 0; i < secondaryUnitCount; i++ )
				{
					unitIdBuf[ i ] = dataInputStream.readByte();
				}

				break;
			}

			case 2: {

				secondaryCount = dataInputStream.readByte();
				secondaryUnitCount = dataInputStream.readByte();

				for( i = 0; i < secondaryUnitCount; i++ )
				{
					unitIdBuf[ i ] = dataInputStream.readByte();
				}

				secMinX = dataInputStream.readByte();
				secMinY = dataInputStream.readByte();

				secMaxX = dataInputStream.readByte();
				secMaxY = dataInputStream.readByte();

				break;
			}

			default:
				break;
			}

			for( i = 0; i < secondaryUnitCount; i++ )
			{
				secondaryUnits[ i ] = units[ unitIndexById( unitIdBuf[ i ] ) ];
			}

			// One more than the stored count, for the fixed row 0. Example: a stored 3 gives rows
			// 1 to 3 from the file.
			levelCount = dataInputStream.readByte() + 1;

			levelTable[ 0 ][ 0 ] = -1;
			levelTable[ 0 ][ 1 ] = 1;
			levelTable[ 0 ][ 2 ] = 110;

			for( i = 1; i < levelCount; i++ )
			{
				levelTable[ i ][ 0 ] = dataInputStream.readByte();
				levelTable[ i ][ 1 ] = dataInputStream.readByte();
				levelTable[ i ][ 2 ] = dataInputStream.readByte();
			}

			// The story starts at row 1 with no replay pending.
			currentLevel = 1;
			returnLevel = -1;

			inputStream.close();
		}
		catch( Exception ex )
		{
		}
	}

	/**
	 * Highest-indexed unit whose owner equals the id, or -1.
	 */
	public int unitIndexById( int unitId )
	{
		for( int i = unitCount - 1; i >= 0; i-- )
		{
			if( units[ i ].owner == unitId )
			{
				return i;
			}
		}

		return -1;
	}

	/**
	 * Builds a path from the given cell back toward the flood's start in pathBuf, pathLen being
	 * its last index. Stops at once when the flood is stale or the cell unreached.
	 */
	public boolean pathStep( int col, int row )
	{
		pathLen = -1;

		if( distStale || distanceMap[ col ][ row ] == -1 )
		{
			return false;
		}

		pathLen++;

		pathBuf[ pathLen ][ 0 ] = col;
		pathBuf[ pathLen ][ 1 ] = row;

		return extendPath( pathBuf[ pathLen ] );
	}

	/**
	 * Steps to the neighbour with the largest remaining budget above the current one, recursing
	 * until none is larger, which is the flood's start cell. selectedDir holds that largest value
	 * and startDist its direction index.
	 */
	public boolean extendPath( int[] node )
	{
		byte selectedDir = -1;
		int startDist = 0;

		byte currentDist = distanceMap[ node[ 0 ] ][ node[ 1 ] ];

		for( int dir = Unit.directions.length - 2; dir >= 0; dir -= 2 ) {

			int nextCol = node[ 0 ] + Unit.directions[ dir ][ 0 ];
			int nextRow = node[ 1 ] + Unit.directions[ dir ][ 1 ];

			if( inBounds( nextCol, nextRow ) && ( distanceMap[ nextCol ][ nextRow ] > selectedDir )
					&& ( distanceMap[ nextCol ][ nextRow ] > currentDist ) ) {
				selectedDir = distanceMap[ nextCol ][ nextRow ];
				startDist = dir;
			}
		}

		if (selectedDir != -1) {
			pathLen++;
			pathBuf[pathLen][0] = (node[0] + Unit.directions[startDist][0]);
			pathBuf[pathLen][1] = (node[1] + Unit.directions[startDist][1]);

			return extendPath(pathBuf[pathLen]);
		}
		return false;
	}

	public void selectUnit( int unitIndex, boolean otherTeam )
	{
		moveUnitTo( units[ unitIndex ], otherTeam );
	}

	/**
	 * With active set on the player's turn in play (state 5), the action menu is offered when any
	 * neighbour action applies, and the movement map is then flooded from the unit. Without it,
	 * distances are cleared in a square of 2 * (buildTime / 10) + 1 cells a side, and the map is
	 * marked stale. loadGame runs inside state 4's exit handler, where opening the menu would run
	 * that handler again.
	 */
	public void moveUnitTo( Unit unit, boolean active ) {

		if ( active && ( currentTeam == turnTeam ) && ( state == 5 ) ) {

			boolean first = false;

			if( unit.hasMovableNeighbor() == true )
			{
				first = true;

				actionMenu.setSlot( 37, false );
			}
			else
			{
				actionMenu.setSlot( 37, true );
			}

			if( unit.hasStandableNeighbor() == true ) {

				first = true;

				actionMenu.setSlot( 36, false );

			} else {

				actionMenu.setSlot( 36, true );
			}

			if( unit.hasDamagedAllyNeighbor() == true ) {

				first = true;

				actionMenu.setSlot( 34, false );

			} else {

				actionMenu.setSlot( 34, true );
			}

			if( unit.hasGatherableNeighbor() == true ) {

				first = true;

				actionMenu.setSlot( 35, false );

			} else {

				actionMenu.setSlot( 35, true );
			}

			if( first == true ) {

				selectedUnit = unit;

				actionMenu.resetCursor();
				layoutMenu( actionMenu );
				setState( 20 );
			}
		}

		int x = pxToCol( unit.pixelX );
		int y = pxToRow( unit.pixelY );
		// Example: buildTime 35 gives 3, so a 7x7 square is cleared.
		int bt = ( unit.buildTime / 10 );

		if( active == false ) {

			distStale = true;

			for( int col = x - bt; col <= x + bt; col++ )
			{
				for( int row = y - bt; row <= y + bt; row++ )
				{
					setDistance( col, row, (byte)-1 );
				}
			}

		} else {

			// Frees every pooled node before seeding the flood.
			for( int f = openList.size() - 1; f >= 0; f-- )
			{
				( (int[] )openList.elementAt( f ) )[2] = 1;
			}

			// The seed is the unit's cell with its attackTimer as budget.
			int list[] = pickOpenNode( openList, 3 );

			list[0] = x;
			list[1] = y;

			distStale = false;

			distanceMap[x][y] = (byte) unit.attackTimer;

			// relax the open nodes until no distance improves
			int changed;

			// Relaxes open nodes until a pass changes nothing: a neighbour takes the node's value
			// minus unitCost when that is at least 0 and beats its current value. Example: budget
			// 30 across cost-10 cells gives 20, 10, 0. A node with no improvement is freed; costs
			// are at least 10, so values fall and the loop ends.
			do {

				changed = 0;

				for( int f = openList.size() - 1; f >= 0; f-- ) {

					int[] coord = (int[])openList.elementAt( f );

					if( coord[ 2 ] != 1 ) {

						boolean expanded = false;

						for( int b = Unit.directions.length - 2; b >= 0; b -= 2 ) {

							int checkX = coord[ 0 ] + Unit.directions[ b ][ 0 ];
							int checkY = coord[ 1 ] + Unit.directions[ b ][ 1 ];

							if( inBounds( checkX, checkY ) ) {

								int distanceVal = distanceMap[ coord[ 0 ] ][ coord[ 1 ] ] - unitCost( unit, checkX, checkY );

								if( ( ( distanceMap[ checkX ][ checkY ] == -1 ) || ( distanceMap[ checkX ][ checkY ] < distanceVal ) ) && distanceVal >= 0 ) {

									changed++;
									expanded = true;
									distanceMap[ checkX ][ checkY ] = (byte)distanceVal;

									int next[] = pickOpenNode( openList, 3 );

									next[0] = checkX;
									next[1] = checkY;
								}
							}
						}

						if( !expanded ) {

							coord[ 2 ] = 1;
						}
					}
				}

			} while( changed != 0 );
		}
	}

	/**
	 * Returns the last free node, flag 1, or a new one of the given size appended to the vector,
	 * marked open with flag 0; the caller fills in col and row.
	 */
	public static int[] pickOpenNode( Vector vector, int size ) {

		int[] result = null;

		for( int idx = vector.size() - 1; idx >= 0; idx-- ) {

			int node[] = (int[])vector.elementAt( idx );

			if( node[2] == 1 ) {

				result = node;
				break;
			}
		}

		if( result == null ) {

			result = new int[ size ];

			vector.addElement( result );
		}

		result[2] = 0;

		return result;
	}

	public void setDistance( int col, int row, byte value)
	{
		if ( inBounds( col, row ) ) {

			distanceMap[col][row] = value;
		}
	}

	/**
	 * Cost of entering a cell with live units blocking, from solidCodeAt.
	 */
	public int moveCostAt( int col, int row )
	{
		return moveCostFor( col, row, true );
	}

	/**
	 * Maps the cell's code to a cost; blocked codes 6 to 9 cost 1000.
	 */
	public int moveCostFor( int col, int row, boolean ignoreUnits )
	{
		int cost = 10;

		switch( solidCodeAt( col, row, ignoreUnits ) )
		{
		case 0: {
			cost = 10;
			break;
		}
		case 1: {
			cost = 0;
			break;
		}
		case 2: {
			cost = 20;
			break;
		}
		case 3:
		case 5: {
			cost = 100;
			break;
		}
		case 4: {
			cost = 5;
			break;
		}
		case 6:
		case 7:
		case 8:
		case 9: {
			cost = 1000;
			break;
		}
		default:
			break;
		}

		return cost;
	}

	public int unitCost( Unit unit, int col, int row )
	{
		return unitCostAt( unit, moveCostAt( col, row ), col, row );
	}

	/**
	 * 10 plus terrain cost minus the unit's priority, never below 10. Example: cost 20 and
	 * priority 5 give 25; cost 0 gives 5, raised to 10.
	 */
	public int unitCostAt( Unit unit, int terrainCost, int col, int row )
	{
		int costPerTile = 10 + terrainCost - unit.priority;

		if( costPerTile < 10 )
		{
			return 10;
		}

		return costPerTile;
	}

	/**
	 * Text box across the lower screen, wider than the canvas so its sides fall outside.
	 */
	private void drawBackdrop( Graphics g )
	{
		drawScrollList( g, -5, 48, 138, 70, Graphics.LEFT );
	}

	/**
	 * A black shadow 5 px down-right, a dark frame, then a light inner area inset 4 px.
	 */
	private void drawRoundBox( Graphics g, int x, int y, int w, int h)
	{
		g.setColor( 0 );

		g.fillRoundRect( x + 5, y + 5, w, h, 4, 4 );

		g.setColor( 0x423D2A );

		g.fillRoundRect( x, y, w, h, 4, 4 );

		g.setColor( 0xE9, 0xD2, 0xA9 );

		g.fillRoundRect( x + 4, y + 4, w - 8, h - 8, 4, 4);
	}

	/**
	 * Box with the scrolled text 20 px down, centred or 10 px in, and arrows while more lines lie
	 * above or below.
	 */
	public void drawScrollList( Graphics g, int x, int y, int w, int h, int flags) {

		drawRoundBox( g, x, y, w, h );

		if( flags == Graphics.HCENTER )
		{
			drawTextWindow( g, x + w / 2, y + 20, Graphics.HCENTER );
		}
		else
		{
			drawTextWindow( g, x + 10, y + 20, Graphics.LEFT );
		}

        g.setClip( 0, 0, 128, 128 );

        if( textScroll > 0 )
        {
			g.drawImage( images[ 5 ], x + w - 10, y + 10, Graphics.RIGHT | Graphics.TOP );
        }

		if( textScroll < maxScroll ) {

			g.drawImage( images[ 2 ], x + w - 10, y + h - 10, Graphics.RIGHT | Graphics.BOTTOM );
		}
	}

	/**
	 * A single text entry in a box with 7 px side and 12 px top and bottom padding, centred on x,
	 * y.
	 */
	public void drawSpriteCentered( Graphics g, int spriteId, int x, int y )
	{
		int w = spriteWidth( spriteId );
		int h = spriteH;

		drawRoundBox( g, x - w / 2 - 7, y - h / 2 - 12, w + 14, h + 24 );
		drawSpriteString( g, spriteId, x - w / 2, y - h / 2, Graphics.LEFT );
	}

	/**
	 * The whole current text, unscrolled, boxed and centred on x, y.
	 */
	public void drawTextBlock( Graphics g, int x, int y )
	{
		int w = textMaxW;
		int h = textHeight();

		drawRoundBox( g, x - w / 2 - 7, y - h / 2 - 12, w + 14, h + 24 );

		drawTextLines( g, x, y - h / 2, 0, lineCount, Graphics.HCENTER );
	}

	/**
	 * Recomputes what the cursor points at: targetUnit, cursorKind, actionId and the attack cycle.
	 * cursorKind becomes 2 over an attackable enemy, 3 over an enemy out of reach or an unreached
	 * cell, and 1 over a friend or with no selection.
	 */
	public void refreshSelection()
	{
		int col = pxToCol( cursorX );
		int row = pxToRow( cursorY );
		int selected = teams[ currentTeam ].selected;

		targetUnit = -1;
		actionId = 2;

		for( int i = 0; i < unitsOnMap; i++ )
		{
			if( targetUnit < 0 && !units[ i ].dead && units[ i ].tileX == col && units[ i ].tileY == row
					&& !teams[ turnTeam ].reachable[ col ][ row ] )
			{
				targetUnit = i;
				break;
			}
		}

		if( selected >= 0 )
		{
			if( targetUnit >= 0 )
			{
				if( units[ targetUnit ].playerIndex != currentTeam )
				{
					if( units[ selected ].canAttack( units[ targetUnit ] ) )
					{
						cursorKind = 2;
					}
					else
					{
						cursorKind = 3;
					}
				}
				else
				{
					cursorKind = 1;
				}
			}
			else if( distanceAt( col, row ) == -1 )
			{
				cursorKind = 3;
			}
		}
		else
		{
			cursorKind = 1;
		}

		if( teams[ currentTeam ].nextIndex( selected ) < 0 )
		{
			actionId = 4;
		}

		// Counts the cycle by stepping from its first target until it comes round again.
		cycleIndex = nextTargetIndex( cycleIndex );

		cycleCount = 0;

		int index = cycleIndex;

		if( cycleIndex >= 0 )
		{
			do
			{
				cycleCount++;
				index = nextTargetIndex( index - 1 );
			} while( cycleIndex != index );

			actionId = 3;
		}
	}

	/**
	 * Searches downwards from index, wrapping -1 to the last unit on the map, for a live enemy of
	 * the selected unit, visible to the turn team, that it can attack; gives up after unitsOnMap
	 * tries and returns -1.
	 */
	public int nextTargetIndex( int index )
	{
		int selected = teams[ currentTeam ].selected;

		if( selected < 0 )
		{
			return -1;
		}

		int tries = 0;

		do
		{
			if( index < 0 )
			{
				index = unitsOnMap - 1;
			}

			if( units[ selected ].playerIndex != units[ index ].playerIndex && !units[ index ].dead
					&& !teams[ turnTeam ].reachable[ units[ index ].tileX ][ units[ index ].tileY ]
					&& units[ selected ].canAttack( units[ index ] ) )
			{
				return index;
			}

			index--;
			tries++;

		} while( tries < unitsOnMap );

		return -1;
	}

	/**
	 * Overview map: background, green for unlisted terrain, coloured squares for the rest, path
	 * marks and a dot per visible unit; the selected unit's dot pulses with blinkFrame.
	 */
	public void drawMap( Graphics g, int scale, int x, int y )
	{
		g.setColor( 0x6A6652 );
		g.fillRect( 0, 0, 128, 128 );

		g.setColor( 0x00FF00 );
		g.fillRect( x, y, scale * mapWidth, scale * mapHeight );

		for( int col = 0; col < mapWidth; col++ )
		{
			for( int row = 0; row < mapHeight; row++ )
			{
				switch( terrainAt( col, row ) )
				{
				case 1:
				case 4:
					g.setColor( 0x7F5000 );
					break;
				case 2:
					g.setColor( 0x007F00 );
					break;
				case 3:
				case 5:
					g.setColor( 0x0000C0 );
					break;
				case 7:
					g.setColor( 0xE67C00 );
					break;
				default:
					continue;
				}

				g.fillRect( x + scale * col, y + scale * row, scale, scale );
			}
		}

		// A team with a mode gets a square at its marker cell; the turn team also gets a cross at
		// its other stored position.
		for( int t = 0; t <= 1; t++ )
		{
			if( teams[ t ].mode >= 0 && ( t == turnTeam || !teams[ turnTeam ].reachable[ teams[ t ].startX ][ teams[ t ].endY ] ) )
			{
				if( t == 0 )
				{
					g.setColor( 0x0000FF );
				}
				else
				{
					g.setColor( 0xFF0000 );
				}

				g.fillRect( x + scale * teams[ t ].startX + 1, y + scale * teams[ t ].endY + 1, scale - 2, scale - 2 );

				if( t == turnTeam )
				{
					int markX = x + scale * pxToCol( teams[ turnTeam ].startPixelX );
					int markY = y + scale * pxToRow( teams[ turnTeam ].targetLine );

					g.drawLine( markX, markY, markX + scale, markY + scale );
					g.drawLine( markX + scale, markY, markX, markY + scale );
				}
			}
		}

		for( int i = 0; i < unitCount; i++ )
		{
			if( !teams[ turnTeam ].reachable[ units[ i ].tileX ][ units[ i ].tileY ] && !units[ i ].dead )
			{
				if( units[ i ].playerIndex == 0 )
				{
					g.setColor( 0x0000FF );
				}
				else if( units[ i ].playerIndex == 1 )
				{
					g.setColor( 0xFF0000 );
				}
				else
				{
					g.setColor( 0xBBBBBB );
				}

				if( i == teams[ currentTeam ].selected )
				{
					g.fillArc( x + scale * units[ i ].tileX - blinkFrame, y + scale * units[ i ].tileY - blinkFrame,
							scale - 1 + blinkFrame + blinkFrame, scale - 1 + blinkFrame + blinkFrame, 0, 360 );
				}
				else
				{
					g.fillArc( x + scale * units[ i ].tileX, y + scale * units[ i ].tileY, scale - 1, scale - 1, 0, 360 );
				}
			}
		}
	}

	/**
	 * Centres a small overview, or slides a large one from 0 to mapScale as the view goes from 0
	 * to maxView. Example: 20 columns of 16 px give mapScaleX -72 and maxViewX 192, so viewX 96
	 * gives -36.
	 */
	public void recalcView()
	{
		if ( mapScaleX > 0 )
		{
			mapDrawX = (128 - 10 * mapWidth) >> 1;
		}
		else
		{
			mapDrawX = ( viewX * mapScaleX ) / maxViewX;
		}

		if ( mapScaleY > 0 )
		{
			mapDrawY = (128 - 10 * mapHeight) >> 1;
		}
		else
		{
			mapDrawY = ( viewY * mapScaleY ) / maxViewY;
		}
	}

	/**
	 * Saves the game to the store for the current mode, then the options.
	 */
	public void saveNewGame()
	{
		if( multiplayer )
		{
			saveGame( "MultiPlLevel" );
		}
		else
		{
			saveGame( "CompanyLevel" );
		}

		saveOptions();
	}

	/**
	 * Record layout: four ints; col, row and byte for each tile 7 or 8; the -666 marker; per unit
	 * its owner id and state; per team its indices, grids, targets and path fields; single-player
	 * upgrade progress and AI unit state; the cursor. loadGame reads it in the same order, and a
	 * failure sets progressLevel to -1.
	 */
	public void saveGame( String recordStoreName )
	{
		try {

			RecordStore recordStore = RecordStore.openRecordStore( recordStoreName, true );

			RecordEnumeration recordEnum = recordStore.enumerateRecords( null, null, false );

			while( recordEnum.hasNextElement() ) {

				recordStore.deleteRecord( recordEnum.nextRecordId() );
			}

			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);

			dataOutputStream.writeInt( turnCount );
			dataOutputStream.writeInt( currentLevel );
			dataOutputStream.writeInt( currentTeam );
			dataOutputStream.writeInt( unlockLevel );

			for( int row = 0; row < mapHeight; row++ )
			{
				for( int col = 0; col < mapWidth; col++ )
				{
					// Only tiles 7 and 8 change in play, through floodFill and drainFill, so only
					// they are saved.
					byte tile = terrainAt( col, row );

					if( ( tile == 4 ) || ( tile == 5 ) )
					{
						dataOutputStream.writeInt( col );
						dataOutputStream.writeInt( row );

						dataOutputStream.writeByte( tiles[ col ][ row ] );
					}
				}
			}

			// end marker of the changed tiles
			dataOutputStream.writeInt( -666 );

			for( int i = 0; i < unitCount; i++ ) {

				// The owner id leads each unit so loadGame can put it back in the same slot.
				dataOutputStream.writeInt( units[ i ].owner );
				dataOutputStream.writeInt( units[ i ].tileX );
				dataOutputStream.writeInt( units[ i ].tileY );
				dataOutputStream.writeInt( units[ i ].typeId );
				dataOutputStream.writeInt( units[ i ].displayDir );
				dataOutputStream.writeInt( units[ i ].direction );
				dataOutputStream.writeInt( units[ i ].health );
				dataOutputStream.writeInt( units[ i ].attackTimer );

				dataOutputStream.writeBoolean( units[ i ].dead );
				dataOutputStream.writeByte( units[ i ].playerIndex );
				dataOutputStream.writeBoolean( units[ i ].dirty );
			}

			for( int teamId = 0; teamId < 2; teamId++ ) {

				dataOutputStream.writeInt( teams[ teamId ].startIndex );
			    dataOutputStream.writeInt( teams[ teamId ].count );
			    dataOutputStream.writeInt( teams[ teamId ].selected );
			    dataOutputStream.writeBoolean( teams[ teamId ].busy );

				for( int col = 0; col < mapWidth; col++ ) {

					for( int row = 0; row < mapHeight; row++ ) {

						dataOutputStream.writeBoolean( teams[ teamId ].reachable[ col ][ row ] );
					}
			    }

			    for( int i = 0; i < 15; i++ ) {

					dataOutputStream.writeInt( teams[ teamId ].targets[ i ][ 0 ] );
					dataOutputStream.writeInt( teams[ teamId ].targets[ i ][ 1 ] );
					dataOutputStream.writeBoolean( teams[ teamId ].targetUsed[ i ] );
					dataOutputStream.writeBoolean( teams[ teamId ].targetMarked[ i ] );
			    }

				dataOutputStream.writeInt( teams[ teamId ].stepCount );
				dataOutputStream.writeInt( teams[ teamId ].mode );

				dataOutputStream.writeInt( teams[ teamId ].startX );
				dataOutputStream.writeInt( teams[ teamId ].endY );

				dataOutputStream.writeInt( teams[ teamId ].targetX );
				dataOutputStream.writeInt( teams[ teamId ].targetPixelY );

				dataOutputStream.writeInt( teams[ teamId ].startPixelX );
				dataOutputStream.writeInt( teams[ teamId ].targetLine );

				dataOutputStream.writeInt( teams[ teamId ].stepSign );
			    dataOutputStream.writeInt( teams[ teamId ].cooldown );
				dataOutputStream.writeInt( teams[ teamId ].state );
				dataOutputStream.writeInt( teams[ teamId ].nextState );
			}

			if( multiplayer == false ) {

				for( int i = 0; i < teams[ 0 ].progress.length; i++ ) {

					dataOutputStream.writeInt( teams[ 0 ].progress[ i ] );

					dataOutputStream.writeByte( teams[ 0 ].levels[ i ] );
				}

				UnitAi aiTeam = (UnitAi)teams[ 1 ];

				aiTeam.clearPaths();

				for( int i = 0; i < aiTeam.count; i++ ) {

					dataOutputStream.writeInt( aiTeam.states[ i ] );
					dataOutputStream.writeInt( aiTeam.stepCounts[ i ] );
					dataOutputStream.writeInt( aiTeam.targetCells[ i ][ 0 ] );
					dataOutputStream.writeInt( aiTeam.targetCells[ i ][ 1 ] );
					dataOutputStream.writeInt( aiTeam.targetIds[ i ] );
				}

			} else {

				// Marks a multiplayer save when no campaign progress exists.
				if( progressLevel < 0 )
				{
					progressLevel = 100;
				}
			}

			dataOutputStream.writeInt( cursorX );
			dataOutputStream.writeInt( cursorY );

			recordStore.addRecord( byteArrayOutputStream.toByteArray(), 0, byteArrayOutputStream.toByteArray().length );

			recordStore.closeRecordStore();

		} catch ( Exception ex ) {

			progressLevel = -1;
		}
	}

	/**
	 * Reads the record saveGame writes, over a freshly loaded level; exceptions are swallowed,
	 * leaving the level partly restored.
	 */
	public void loadGame( String recordStoreName ) {

		try {

			RecordStore recordStore = RecordStore.openRecordStore( recordStoreName, true );

			RecordEnumeration recordEnum = recordStore.enumerateRecords( null, null, false );

			ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream( recordEnum.nextRecord() );
			DataInputStream dataInputStream = new DataInputStream( byteArrayInputStream );

			turnCount = dataInputStream.readInt();

			currentLevel = dataInputStream.readInt();

			currentTeam = dataInputStream.readInt();

			unlockLevel = dataInputStream.readInt();

			if( multiplayer == true )
			{
				turnTeam = currentTeam;
			}
			else
			{
				turnTeam = 0;
			}

			int tileX;
			int tileY;

			while( true ) {

				tileX = dataInputStream.readInt();

				// -666 ends the changed tiles.
				if( tileX == -666 ) {

					break;
				}

				tileY = dataInputStream.readInt();

				tiles[ tileX ][ tileY ] = dataInputStream.readByte();
			}

			int i = 0;
			int k = 0;

			while ( i < unitCount )
			{
				k = unitIndexById( dataInputStream.readInt() );

				// Swaps so slot i holds the unit with the stored id. Example: the id found in slot
				// 4 while filling slot 2 swaps the two, then slot 2 is filled.
				if( k != i ) {

					Unit tmp = units[ i ];
					units[ i ] = units[ k ];
					units[ k ] = tmp;

					k = i;
				}

				units[ k ].tileX = dataInputStream.readInt();
				units[ k ].tileY = dataInputStream.readInt();

				// Pixel position is rebuilt from the tile; setType restores the type values that
				// are not saved.
				units[ k ].pixelX = colToPx( units[ k ].tileX );
				units[ k ].pixelY = rowToPx( units[ k ].tileY );

				units[ k ].typeId = dataInputStream.readInt();

				units[ k ].setType( units[k].typeId );

				units[ k ].displayDir = dataInputStream.readInt();
				units[ k ].direction = dataInputStream.readInt();

				units[ k ].health = dataInputStream.readInt();

				units[ k ].attackTimer = dataInputStream.readInt();

				units[ k ].dead = dataInputStream.readBoolean();

				units[ k ].playerIndex = dataInputStream.readByte();

				units[ k ].dirty = dataInputStream.readBoolean();

				i++;
			}

			// Rebuilt from the team counts.
			unitsOnMap = 0;

			for( int teamId = 0; teamId < 2; teamId++) {

				teams[ teamId ].startIndex = dataInputStream.readInt();

				teams[ teamId ].count = dataInputStream.readInt();

				unitsOnMap += teams[ teamId ].count;
				teams[ teamId ].selected = dataInputStream.readInt();

				teams[ teamId ].busy = dataInputStream.readBoolean();

				for( int col = 0; col < mapWidth; col++) {
					for( int row = 0; row < mapHeight; row++ ) {

						teams[ teamId ].reachable[ col ][ row ] = dataInputStream.readBoolean();
					}
				}

				for( i = 0; i < 15; i++ ) {

					teams[ teamId ].targets[ i ][ 0 ] = dataInputStream.readInt();
					teams[ teamId ].targets[ i ][ 1 ] = dataInputStream.readInt();

					teams[ teamId ].targetUsed[ i ] = dataInputStream.readBoolean();
					teams[ teamId ].targetMarked[ i ] = dataInputStream.readBoolean();
				}

				teams[ teamId ].stepCount = dataInputStream.readInt();
				teams[ teamId ].mode = dataInputStream.readInt();

				teams[ teamId ].startX = dataInputStream.readInt();
				teams[ teamId ].endY = dataInputStream.readInt();

				teams[ teamId ].targetX = dataInputStream.readInt();
				teams[ teamId ].targetPixelY = dataInputStream.readInt();

				teams[ teamId ].startPixelX = dataInputStream.readInt();
				teams[ teamId ].targetLine = dataInputStream.readInt();

				teams[ teamId ].stepSign = dataInputStream.readInt();

				teams[ teamId ].cooldown = dataInputStream.readInt();

				teams[teamId].state = dataInputStream.readInt();
				teams[teamId].nextState = dataInputStream.readInt();
			}

			if( multiplayer == false )
			{
				for( i = 0; i < teams[ 0 ].progress.length; i++ )
				{
					teams[ 0 ].progress[ i ] = dataInputStream.readInt();

					teams[ 0 ].levels[ i ] = dataInputStream.readByte();
				}

				UnitAi aiTeam = (UnitAi)teams[ 1 ];

				for( int idx = 0; idx < aiTeam.count; idx++ )
				{
					aiTeam.states[ idx ] = dataInputStream.readInt();
					aiTeam.stepCounts[ idx ] = dataInputStream.readInt();
					aiTeam.targetCells[ idx ][ 0 ] = dataInputStream.readInt();
					aiTeam.targetCells[ idx ][ 1 ] = dataInputStream.readInt();
					aiTeam.targetIds[ idx ] = dataInputStream.readInt();
				}
			}

			cursorX = dataInputStream.readInt();
			cursorY = dataInputStream.readInt();

			// Distances are rebuilt from scratch: a flood for team 0's selection, where moveUnitTo
			// leaves the menu out because the state is 4, then the view is fitted to the cursor.
			resetDistances();

			if( teams[ 0 ].selected >= 0 )
			{
				moveUnitTo( units[ teams[ 0 ].selected ], true );
			}

			clampCursor( cursorX, cursorY );

			recordStore.closeRecordStore();

		} catch ( Exception ex ) {
		}
	}

	/**
	 * Lower-right icon: images[4] for ids 1, 4, 8 and 11, images[3] for 2, 3 and 9, none
	 * otherwise.
	 */
	public void drawPhaseIcon( Graphics g, int phase )
	{
		g.setClip( 0, 0, 128, 128 );

		switch( phase ) {

		case 1:
		case 4:
		case 8:
		case 11: {

			g.drawImage( images[ 4 ], 126, 126, Graphics.RIGHT | Graphics.BOTTOM );
			break;
		}

		case 2:
		case 3:
		case 9: {
			g.drawImage( images[ 3 ], 126, 126, Graphics.RIGHT | Graphics.BOTTOM );
			break;
		}

		default: {
			break;
		}
		}
	}

	/**
	 * Lower-left icon by overlay id: images[2] for 1, 5 and 6, images[3] for 2 and 3, images[6]
	 * for 7 and 10.
	 */
	public void drawHudLeft(Graphics g, int phase)
	{
		g.setClip( 0, 0, 128, 128 );

		switch( phase )
		{
		case 1:
		case 5:
		case 6: {
	    	g.drawImage( images[ 2 ], 2, 126, Graphics.LEFT | Graphics.BOTTOM );
	    	break;
	    }
		case 2:
		case 3: {
	        g.setColor( 0xFFFFFF );
			g.drawImage( images[ 3 ], 2, 126, Graphics.LEFT | Graphics.BOTTOM );
	    	break;
	    }
		case 7:
		case 10: {
	        g.drawImage( images[ 6 ], 2, 126, Graphics.LEFT | Graphics.BOTTOM );
	    	break;
	    }
		default:
			break;
	    }
	}

	/**
	 * Advances to the next campaign level; past level 10 the campaign ends in state 44. Example:
	 * finishing level 10 makes levelNumber 11 and goes to 44.
	 */
	public void nextLevelIntro()
	{
		levelNumber++;
		levelCode++;

		if( levelNumber <= 10 )
		{
			progressLevel = levelNumber;
			setState( 33 );
		}
		else
		{
			completed = true;
			setState( 44 );
		}
	}

	public void setHudMode( int mode )
	{
		overlayId = mode;
	}

	public void setActionId( int action )
	{
		actionId = action;
	}

	/**
	 * Realised and prefetched so start is quick, and set to play once; null on failure, which
	 * playMusic's catch absorbs.
	 */
	public Player createMusic( String resourceName )
	{
		Player p = null;

		try {

			p = Manager.createPlayer( getClass().getResourceAsStream( resourceName), "audio/midi" );

			p.realize();

			p.prefetch();

			p.setLoopCount( 1 );

		} catch (Exception ex) {
		}

		return p;
	}

	/**
	 * With sound off nothing happens and musicIndex is unchanged; otherwise the current player
	 * stops and the new one starts.
	 */
	public void playMusic( int nextMusicIndex ) {

		if( soundOn ) {

			try {

				musicPlayers[ musicIndex ].stop();

				musicIndex = nextMusicIndex;

				musicPlayers[ musicIndex ].start();

			}
			catch (Exception ex) {
			}
		}
	}

	/**
	 * Stops the given player; failures, such as a null player, are ignored.
	 */
	public void stopMusic( int nextMusicIndex ) {

		try {

			musicPlayers[ nextMusicIndex ].stop();
		}
		catch (Exception ex)
		{
		}
	}

	/**
	 * One start-up stage per call, returning the next: 0 reads pack entries up to loadStageCount
	 * within the frame; 1 options, font and texts 0 to 61; 2 more text and the main menu; 3 the
	 * other menus; 4 one music player per tick, then music 0 and state 3.
	 */
	public int loadStep( int introStep ) {

		switch(introStep)
		{
		case 0: {

			while ( now < nextFrameTime )
			{
				if( loadedIndex >= loadStageCount )
				{
					introStep = 1;

					loadProgress += 300;

					break;
				}

				loadProgress += resourceTable[ loadedIndex ][ 1 ];

				try
				{
					loadImageRange( loadedIndex, 1 );
				}
				catch( Exception ex )
				{
				}

				now = System.currentTimeMillis();
			}

			break;
		}

		case 1: {

			loadOptions();

			// Set so the first main menu hides entry 26.
			completed = true;

			try
			{
				// Font sheet with 30 glyph cells per row.
				loadTextSheet( "/text.res", Image.createImage( "/font_image.png" ), 30 );

				loadSprites( 0, 62 );
			}
			catch( Exception ex ) {
			}

			introStep = 2;
			loadProgress += 300;

			break;
		}

		case 2: {

			try
			{
				loadSprites( 85, 1 );
				loadSprites( 63, 1 );
				loadSprites( 61, 2 );
				loadSprites( 86, 13 );
				loadSprites( 84, 1 );
				loadSprites( 65, 2 );
				loadSprites( 69, 7 );
				loadSprites( 76, 1 );
			}
			catch( Exception ex ) {
			}

			// Entries 26 to 32, matched in handleMenuKeys; 26 is hidden, 28 is hidden without
			// progress, origin starts on 27 and six rows show.
			mainMenu = new SelectionWindow( 7, 26 );
			mainMenu.setSlot( 26, true );

			if( progressLevel < 0 )
			{
				mainMenu.setSlot( 28, true );
			}

			mainMenu.setOrigin( 27 );
			mainMenu.window = 6;
			layoutMenu( mainMenu );
			introStep = 3;

			loadProgress += 300;

			break;
		}

		case 3: {

			actionMenu = new SelectionWindow( 5, 33 );

			upgradeMenu = new SelectionWindow( 4, 38 );
			layoutMenu( upgradeMenu );

			levelMenu = new SelectionWindow( 3, 42 );
			layoutMenu( levelMenu );

			optionsMenu = new SelectionWindow( 5, 48 );

			optionsMenu.setSlot( 50, true );
			optionsMenu.setSlot( 51, true );

			// Exactly one of 48 and 49 shows, by soundOn; origin starts on the last entry.
			optionsMenu.setSlot( 48, !soundOn );
			optionsMenu.setSlot( 49, soundOn );

			layoutMenu( optionsMenu );
			optionsMenu.origin = optionsMenu.size - 1;

			helpMenu = new SelectionWindow( 3, 45 );
			layoutMenu( helpMenu );

			unitMenu = new SelectionWindow( 11, 15 );
			unitMenu.window = 6;

			layoutMenu( unitMenu );

			introStep = 4;

			loadProgress += 300;

			break;
		}

		case 4: {

			// One player per tick keeps frames coming; musicIndex counts them and is then reset to
			// 0.
			if( musicIndex < 8 ) {

				musicPlayers[ musicIndex ] = createMusic( "/" + musicIndex + ".mid" );

				musicIndex++;

				loadProgress += 300;

				break;
			}

			musicIndex = 0;

			playMusic( musicIndex );

			setState( 3 );

			break;
		}

		default:
			break;
		}

		return introStep;
	}

	/**
	 * Text file: a short glyph total, a short entry count, then per entry a short byte offset and
	 * glyph count, then the glyph data. Glyph width is sheet width over perRow, and height divides
	 * by the row count rounded up. Example: 95 glyphs at 30 per row make 4 rows.
	 */
	public void loadTextSheet( String spritePath, Image spriteSheet, int perRow )
		throws Exception
	{
		Game.spritePath = spritePath;
		this.spriteSheet = spriteSheet;
		spritesPerRow = perRow;
		spriteW = this.spriteSheet.getWidth() / spritesPerRow;

		spriteStream = getClass().getResourceAsStream( Game.spritePath );
		spriteReader = new DataInputStream( spriteStream );

		spriteTotal = spriteReader.readShort();
		spriteTableSize = spriteReader.readShort();

		streamPos = 4;

		spriteData = new short[spriteTableSize][];
		spriteTable = new short[spriteTableSize][2];

		for( int i = 0; i < spriteTableSize; i++ ) {

			spriteTable[ i ][ 0 ] = spriteReader.readShort();
			spriteTable[ i ][ 1 ] = spriteReader.readShort();

			spriteData[ i ] = null;
		}

		// Header size: 4 bytes plus 4 per entry.
		streamPos += spriteTableSize * 4;

		if( spriteTotal % spritesPerRow == 0)
		{
			spriteH = this.spriteSheet.getHeight() / (spriteTotal / spritesPerRow);
		}
		else
		{
			spriteH = this.spriteSheet.getHeight() / (spriteTotal / spritesPerRow + 1);
		}
	}

	/**
	 * Loads count consecutive entries from start; backward seeks reopen the file, forward ones
	 * skip the difference. Entries in one call are read back to back, so they must be stored
	 * contiguously, and offsets are shorts, so they lie within the first 32767 bytes. Errors are
	 * swallowed.
	 */
	public void loadSprites( int start, int count )
	{
		int endIdx;
		int cnt;
		short offset;

        try {

            offset = spriteTable[ start ][0];

            if( offset < streamPos ){

				spriteReader.close();
				spriteReader = null;
				spriteStream = null;

				Runtime.getRuntime().gc();

				spriteStream = getClass().getResourceAsStream( spritePath );
				spriteReader = new DataInputStream( spriteStream );

				spriteReader.skip( streamPos = offset );

			} else {

				spriteReader.skip( offset - streamPos );

				streamPos = offset;
			}

			endIdx = start + count;

			for( int index = start; index < endIdx; index++ ) {

				spriteData[ index ] = new short[ spriteTable[ index ][ 1 ] ];

				cnt = spriteTable[ index ][ 1 ];

				for( int i = 0; i < cnt; i++ )
					spriteData[ index ][ i ] = spriteReader.readShort();

				streamPos += cnt * 2;
			}

        } catch ( Exception ex ) {
		}
    }

	/**
	 * Drops entries so the heap can reclaim them; drawing an unloaded entry draws nothing.
	 */
	public void unloadSprites( int startIdx, int count ) {

        int endIdx = startIdx + count;

		for( int i = startIdx; i < endIdx; i++ )
			spriteData[ i ] = null;

		Runtime.getRuntime().gc();
    }

    /**
     * Draws entry n glyph by glyph. Glyph g sits in sheet cell g % spritesPerRow, g /
     * spritesPerRow: with 30 per row, 35 is column 5, row 1. The clip is narrowed to that cell and
     * the whole sheet drawn offset; centred and right-aligned widths count spaces and breaks as
     * glyphs.
     */
    public void drawSpriteString(Graphics g, int n, int x, int y, int messageFlags ) {

        if (spriteData[ n ] == null) {

			return;
	    }

        int nextX = x;
        int nextY = y;

        short[] data = spriteData[ n ];

        if( messageFlags == Graphics.HCENTER )
        {
        	nextX = x - ( ( spriteTable[ n ][ 1 ] * ( spriteW + spriteGapX) - spriteGapX) / 2);
        }
		else if( messageFlags == Graphics.RIGHT )
		{
        	nextX = x - (spriteTable[ n ][ 1 ] * ( spriteW + spriteGapX) - spriteGapX);
		}

		short end = spriteTable[ n ][ 1 ];

        for( int i = 0; i < end; i++ ) {

            short index;

            // 32763 is a space, 32762 a line break
            if( ( index = data[i] ) == 32763 ) {

                nextX += spriteW + spriteGapX;
            }
			else if( index == 32762 ) {

		        nextX = x;

				nextY += spriteH + lineGap;
			}
			else {

			    // The clip stays narrowed afterwards; callers reset it.
			    g.setClip( nextX, nextY, spriteW, spriteH );
		        g.drawImage( spriteSheet, nextX - index % spritesPerRow * spriteW, nextY - index / spritesPerRow * spriteH, Graphics.LEFT | Graphics.TOP );
	            nextX += spriteW + spriteGapX;
	        }
	    }
	}

	/**
	 * Word-wraps entry n into lineBuf rows {start, length} for a box tboxWidth wide, then works
	 * out how many lines fit tboxHeight high. The StringBuffers serve as growable char arrays of
	 * starts and lengths.
	 */
	public void layoutText( int n, int tboxWidth, int tboxHeight )
	{
		textSprite = n;
		int tboxHeightMax = tboxHeight;
		textMaxW = tboxWidth;

		short[] data = spriteData[ textSprite ];

		lineCount = 1;

		int lineLength = 0;
		int i = 0;
		short end = spriteTable[ textSprite ][ 1 ];
		boolean isStart = true;
		int lineStart = 0;

		StringBuffer lineLengths = new StringBuffer( 10 );
		StringBuffer lineStarts = new StringBuffer( 10 );

		lineLengths.append( (char)0 );
		lineStarts.append( (char)0 );

		while( true ) {

			if( i >= end ) {

				lineLengths.setCharAt( lineLengths.length() - 1, (char)(end - lineStart) );

				lineBuf = null;
				lineBuf = new short[ lineLengths.length() ][ 2 ];

				int length = lineLengths.length();

				for( int k = 0; k < length; k++ ) {

					lineBuf[ k ][ 0 ] = (short)lineStarts.charAt( k );
					lineBuf[ k ][ 1 ] = (short)lineLengths.charAt( k );
				}

				visibleLines = 1;

				int totalHeight = spriteH;

				// Counts lines while their total height fits. Example: spriteH 10, lineGap -1, box
				// 30: heights 10, 19 and 28 fit, 37 does not, so 3 lines.
				for( int k = 1; k < lineCount && ( totalHeight += lineGap + spriteH ) <= tboxHeightMax; k++ ) {

					visibleLines++;
				}

				if( lineCount <= visibleLines )
					maxScroll = 0;
				else
					maxScroll = lineCount - visibleLines;

				return;
			}

			if( data[ i ] == 32762 ) {

				lineLengths.setCharAt( lineLengths.length() - 1, (char)(i - lineStart) );

				i++;
				lineCount++;
				lineLength = 0;
				isStart = true;

				lineLengths.append( (char)0 );
				lineStarts.append( (char)i );

				lineStart = i;

				continue;
			}

			// A space is a one-glyph word; other words run to the next space or break.
			int endIndex = i;

			if( data[ endIndex ] == 32763 ) {

				endIndex++;

			} else {

				while( endIndex < end && data[ endIndex ] != 32762 && data[ endIndex ] != 32763 ) {

					endIndex++;
				}
			}

			int wordLength = endIndex - i;

			// Too wide for the line: at line start the word is cut where the box ends; otherwise
			// the line breaks before it, dropping a leading space. Example: 6 px glyphs, no gap,
			// width 30: an 8-glyph word at line start keeps 5 glyphs and wraps the other 3.
			if( lineLength + wordLength * ( spriteW + spriteGapX ) - spriteGapX > textMaxW ) {

				if( isStart ) {

					// a word wider than the box is cut at the box edge
					i += ( textMaxW - lineLength + spriteGapX ) / ( spriteW + spriteGapX );

					lineCount++;
					lineLength = 0;
					isStart = true;

					lineLengths.setCharAt( lineLengths.length() - 1, (char)(i - lineStart) );
					lineLengths.append( (char)0 );

					lineStarts.append( (char)i );

					lineStart = i;

					continue;
				}

				if( data[ i ] == 32763 )
					i++;

				lineCount++;
				lineLength = 0;
				isStart = true;

				lineLengths.setCharAt( lineLengths.length() - 1, (char)(i - lineStart) );
				lineLengths.append( (char)0 );
				lineStarts.append( (char)i );

				lineStart = i;

				continue;
			}

			i += wordLength;
			isStart = false;
			lineLength += wordLength * ( spriteW + spriteGapX );
		}
	}

	/**
	 * Entry width in pixels: 5 glyphs of 6 px with no gap are 30.
	 */
	public final int spriteWidth(int spriteid)
	{
		return spriteTable[spriteid][1] * (spriteW + spriteGapX) - spriteGapX;
	}

	/**
	 * With lineGap -1, three lines of 10 px are 28.
	 */
	public final int textHeight()
	{
		return lineCount * (spriteH + lineGap) - lineGap;
	}

	/**
	 * Draws from textScroll on, at most visibleLines lines.
	 */
	public void drawTextWindow( Graphics g, int x, int y, int flags )
	{
		int lines;

		lines = lineCount - textScroll;
		if( lines > visibleLines ) {
			lines = visibleLines;
		}

		drawTextLines( g, x, y, textScroll, lines, flags );
	}

	public void scrollTextDown( int amount )
	{
		textScroll += amount;

		if( textScroll > maxScroll ) {
			textScroll = maxScroll;
		}
	}

	public void scrollTextUp( int amount )
	{
		textScroll -= amount;

		if( textScroll < 0 ) {
			textScroll = 0;
		}
	}

	public void setTextScroll( int scrollAmount )
	{
		textScroll = scrollAmount;

		if( textScroll > maxScroll ) {
		    textScroll = maxScroll;
		} else
		if( textScroll < 0 ) {
		    textScroll = 0;
		}
	}

    /**
     * Draws lines from lineBuf, each glyph clipped to its cell, aligned left, centred or right by
     * flags.
     */
    public void drawTextLines( Graphics g, int x, int y, int startIndex, int linesCount, int flags )
    {
    	int endLine;

		if( spriteData[ textSprite ] == null ) {

			return;
		}

		int drawY = y;
		int drawX;

        short[] data = spriteData[ textSprite ];

		endLine = startIndex + linesCount;

		for( int line = startIndex; line < endLine; line++ ) {

			if( flags == Graphics.LEFT ) {

				drawX = x;

			} else if( flags == Graphics.HCENTER ) {

				drawX = x - ( lineBuf[ line ][ 1 ] * ( spriteW + spriteGapX ) - spriteGapX ) / 2;

			} else {

				drawX = x - ( lineBuf[ line ][ 1 ] * ( spriteW + spriteGapX ) - spriteGapX );
			}

			int glyph = lineBuf[ line ][ 0 ];
			int glyphEnd = glyph + lineBuf[ line ][ 1 ];

			for( ; glyph < glyphEnd; glyph++ ) {

			    g.setClip( drawX, drawY, spriteW, spriteH );
			    g.drawImage( spriteSheet, drawX - data[ glyph ] % spritesPerRow * spriteW, drawY - data[ glyph ] / spritesPerRow * spriteH, Graphics.LEFT | Graphics.TOP );

				drawX += spriteW + spriteGapX;
			}

			drawY += spriteH + lineGap;
		}
    }

    /**
     * Digits come from the sheet's first row: digit d at cell d, and a minus sign at cell 10.
     */
    public void drawNumber(Graphics g, int value, int targetX, int targetY, int flags ) {

		int drawX = targetX;
        String digits = "" + value;

		if( flags == Graphics.RIGHT ){

			drawX -= digits.length() * ( spriteW + spriteGapX ) - spriteGapX;
		}
		else
		if( flags == Graphics.HCENTER ) {

			drawX -= ( digits.length() * ( spriteW + spriteGapX ) - spriteGapX ) / 2;
		}

		int idx = 0;

		int last = digits.length();

		if( digits.charAt( idx ) == '-' ) {

			idx++;

			g.setClip( drawX, targetY, spriteW, spriteH );
			g.drawImage( spriteSheet, drawX - 10 * spriteW, targetY, Graphics.LEFT | Graphics.TOP );
			drawX += spriteW + spriteGapX;
		}

        while( idx < last ) {

            g.setClip( drawX, targetY, spriteW, spriteH );
            g.drawImage( spriteSheet, drawX - ( digits.charAt( idx ) - '0' ) * spriteW, targetY, Graphics.LEFT | Graphics.TOP );
            drawX += spriteW + spriteGapX;

			idx++;
        }
    }
}
