import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.util.FileRecordStoreManager;

/**
 * Starts GameMIDlet in MicroEmulator's Headless host, with record stores in files under a
 * temporary home (emptied for each new launch unless kept), then stops the game's own loop and
 * steps its frames: the same three calls that Game.run makes, on a clock that moves 62 ms a
 * frame.
 */
public class GameHarness {

    private static File home;
    public Game game;
    public long clock;

    /** A new MIDlet in the host; fresh record stores unless keepStores. */
    public static Game launch(boolean keepStores) throws Exception {
        // user.home is set once per JVM, before the first launch, so every launch keeps its record
        // store files in the same temp directory. keepStores depends on that.
        if (home == null) {
            home = Files.createTempDirectory("tactics").toFile();
            System.setProperty("user.home", home.getPath());
        }
        Game old = Game.getInstance();
        // Nulling gameThread ends the old instance's loop, as the constructor also relies on.
        if (old != null) {
            old.gameThread = null;
            if (!keepStores) {
                ((FileRecordStoreManager) MIDletBridge.getRecordStoreManager()).deleteStores();
            }
        }
        Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "GameMIDlet"});
        long end = System.currentTimeMillis() + 10000;
        // Waits up to 10 s for an instance other than the old one whose loop thread is set.
        while (Game.getInstance() == old || Game.getInstance().gameThread == null) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the MIDlet did not start");
            }
            Thread.sleep(5);
        }
        return Game.getInstance();
    }

    /** Takes over the frames of a launched game. */
    public GameHarness(Game game) throws Exception {
        this.game = game;
        Thread loop = game.gameThread;
        // The loop runs only while gameThread is set. Clearing it and joining leaves frames to
        // frame() alone, so nothing races the test.
        game.gameThread = null;
        loop.join(5000);
        clock = System.currentTimeMillis();
    }

    /** Launches, takes over and goes through loading and the splash to the main menu. */
    public static GameHarness atMenu(boolean keepStores) throws Exception {
        GameHarness h = new GameHarness(launch(keepStores));
        // Seeded after launch and before any harness frame, so random rolls repeat from run to
        // run.
        Game.random.setSeed(7);
        for (int i = 0; i < 200 && h.game.state != 3; i++) {
            h.frame();
        }
        h.press(Canvas.FIRE);
        if (h.game.state != 1) {
            throw new AssertionError("no main menu: state " + h.game.state);
        }
        return h;
    }

    public void frame() {
        // Game.now and nextFrameTime follow the harness clock, so timed steps move exactly 62 ms
        // per frame whatever the wall time.
        clock += 62;
        Game.now = clock;
        game.nextFrameTime = clock + 62;
        game.updateState();
        game.handleInput();
        game.renderFrame();
    }

    public void frames(int n) {
        for (int i = 0; i < n; i++) {
            frame();
        }
    }

    /**
     * A game action (Canvas.FIRE, UP...) or, above 30, a key code (Canvas.KEY_NUM0...), pressed
     * after three idle frames: the cursor moves at most once in 170 ms.
     */
    public void press(int key) {
        int code = key > 30 ? key : game.getKeyCode(key);
        // 3 x 62 = 186 ms, past the 170 ms gap, so a press right after another is never dropped.
        frames(3);
        game.keyPressed(code);
        // One frame with the key held and one after release, so the game sees both.
        frame();
        game.keyReleased(code);
        frame();
    }

    /** The first command (unit menu, confirm), after three idle frames like press. */
    public void ok() {
        frames(3);
        game.commandAction(game.okCommand, game);
        frame();
    }

    /** The second command (next unit, skip, back), after three idle frames like press. */
    public void back() {
        frames(3);
        game.commandAction(game.backCommand, game);
        frame();
    }

    /** Moves a menu's highlight to the entry with that string id and chooses it. */
    public void choose(SelectionWindow menu, int id) {
        // base + origin is the id under the highlight. At most size presses, so an entry that is
        // not offered fails instead of looping.
        for (int i = 0; i < menu.size && menu.base + menu.origin != id; i++) {
            press(Canvas.DOWN);
        }
        if (menu.base + menu.origin != id) {
            throw new AssertionError("entry " + id + " is not offered");
        }
        press(Canvas.FIRE);
    }

    /** Steps frames until the state is reached, at most n frames. */
    public void until(int state, int n) {
        for (int i = 0; i < n && game.state != state; i++) {
            frame();
        }
        if (game.state != state) {
            throw new AssertionError("state " + state + " not reached, at " + game.state);
        }
    }

    /** From the main menu through new game, campaign and a difficulty to play on level 1. */
    public void newCampaign() {
        choose(game.mainMenu, 27);
        choose(game.levelMenu, 42);
        choose(game.helpMenu, 45);
        until(33, 100);
        fromBriefing();
    }

    /** A new launch, played up to the player's first turn on level 1. */
    public static GameHarness play() throws Exception {
        GameHarness h = atMenu(false);
        h.newCampaign();
        return h;
    }

    /** From a level's briefing through its opening story to the player's turn. */
    public void fromBriefing() {
        press(Canvas.FIRE);
        until(29, 10);
        ok();
        settle();
    }

    /** Opens the unit menu and chooses an entry. */
    public void unitMenu(int id) {
        ok();
        choose(game.unitMenu, id);
    }

    /** Puts a unit on a cell. */
    public void place(Unit unit, int col, int row) {
        unit.placeAt(game.colToPx(col), game.rowToPx(row));
    }

    /** Frames until the side on turn is idle and ready for keys, on the map or its action menu. */
    public void settle() {
        for (int i = 0; i < 400; i++) {
            // Read afresh each frame, because currentTeam changes during play.
            TacticsController side = game.teams[game.currentTeam];
            if ((game.state == 5 || game.state == 20) && side.state == 10 && !side.busy
                    && game.currentTeam == game.turnTeam) {
                return;
            }
            frame();
        }
        throw new AssertionError("the side did not settle: state " + game.state);
    }

    /** Ends the turn from the unit menu and plays frames until the player's next turn. */
    public void endTurn() {
        unitMenu(16);
        // && binds before ||: frames run while side 0 is not on turn, or while the state is
        // neither 5 nor 29.
        for (int i = 0; i < 3000 && (game.currentTeam != 0 || game.state != 5 && game.state != 29); i++) {
            frame();
        }
        // State 29 waits for the first command.
        if (game.state == 29) {
            ok();
        }
        settle();
    }

    /** Puts the cursor on a cell, as the d-pad would. */
    public void cursorTo(int col, int row) {
        // clampCursor followed by refreshSelection, so the selection follows the new cell as after
        // a d-pad move.
        game.clampCursor(game.colToPx(col), game.rowToPx(row));
        game.refreshSelection();
    }

    /** Fire on a cell, then frames until the side is ready again. */
    public void fireAt(int col, int row) {
        cursorTo(col, row);
        press(Canvas.FIRE);
        settle();
    }

    public Unit unit(int id) {
        return game.units[game.unitIndexById(id)];
    }
}
