/*
 * Launches GameMIDlet in MicroEmulator to test startup, pause, options, help, the new-game prompt
 * and exit, and tests SelectionWindow and text layout on their own. Record-store checks read what
 * the game wrote, and atMenu(true) relaunches on the kept stores to see what survives a restart.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MIDletAccess;

/** The start, the menus and the MIDlet's life, from GameMIDlet in MicroEmulator. */
public class StartAndMenusTest {

    /** The colour of a pixel of the screen that paint shows. */
    static int pixel(Game game, int x, int y) {
        // Of the two frame buffers it reads the one not at frameIndex, e.g. frames[1] when
        // frameIndex is 0; the mask drops the alpha byte.
        int[] rgb = new int[1];
        game.frames[(game.frameIndex + 1) % 2].getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    /**
     * Reads the first enumerated record; the store must already exist, as openRecordStore is told
     * not to create it.
     */
    static DataInputStream record(String store) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, false);
        byte[] data = rs.enumerateRecords(null, null, false).nextRecord();
        rs.closeRecordStore();
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    @Test
    public void startShowsLogoLoadsThenSplashUntilKeyOrFiveSeconds() throws Exception {
        Game game = GameHarness.launch(false);
        long end = System.currentTimeMillis() + 10000;
        while (game.state != 3 && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        // the host's own thread ran the logo, the loading bar and the sounds
        assertEquals(3, game.state);
        assertNotNull(game.images[1]);
        assertNull(game.images[Game.loadStageCount]);
        assertTrue(game.loadProgress >= game.progressMax);
        assertTrue(game.spriteWidth(27) > 0);

        GameHarness h = new GameHarness(game);
        // Seventy harness frames, 4340 ms of its clock, keep the splash at state 3; within 20 more
        // it must give way to the main menu with entry 27 highlighted.
        h.frames(70);
        assertEquals(3, game.state);
        h.until(1, 20);
        assertEquals(27, game.mainMenu.base + game.mainMenu.origin);
    }

    @Test
    public void pauseFromTheHostFreezesAndStartAppResumesTheSameScreen() throws Exception {
        GameHarness h = GameHarness.atMenu(false);
        // DOWN moves the highlight from 27 to 29, skipping 28; while paused FIRE gives state 15
        // and nothing is chosen, so startApp returns to the same highlight.
        h.press(Canvas.DOWN);
        MIDletAccess host = MIDletBridge.getMIDletAccess(GameMIDlet.getInstance());
        host.pauseApp();
        h.press(Canvas.FIRE);
        assertEquals(15, h.game.state);
        host.startApp();
        h.frame();
        assertEquals(1, h.game.state);
        assertEquals(29, h.game.mainMenu.base + h.game.mainMenu.origin);
    }

    @Test
    public void soundChoiceSurvivesExitFromTheMainMenuAndARestart() throws Exception {
        GameHarness h = GameHarness.atMenu(false);
        // Entry 48 turns sound off and moves the highlight to 49; entry 32 ends the MIDlet, and
        // after a restart the options menu hides its first slot and offers the second.
        h.choose(h.game.mainMenu, 30);
        h.choose(h.game.optionsMenu, 48);
        assertFalse(h.game.soundOn);
        assertEquals(49, h.game.optionsMenu.base + h.game.optionsMenu.origin);
        h.choose(h.game.optionsMenu, 52);
        h.choose(h.game.mainMenu, 32);
        assertTrue(MIDletBridge.getCurrentMIDlet() != GameMIDlet.getInstance());

        h = GameHarness.atMenu(true);
        assertFalse(h.game.soundOn);
        h.choose(h.game.mainMenu, 30);
        assertTrue(h.game.optionsMenu.slots[0]);
        assertFalse(h.game.optionsMenu.slots[1]);
    }

    @Test
    public void helpScrollsWithinItsTextAndAboutClosesBackToTheMenu() throws Exception {
        GameHarness h = GameHarness.atMenu(false);
        Game game = h.game;
        h.choose(game.mainMenu, 29);
        assertEquals(6, game.state);
        // panel holds the top pixel's colour at the start; one DOWN turns it white, 30 bring the
        // panel colour to the bottom and 30 UPs bring it back to the top, so scrolling stops at
        // both ends.
        int panel = pixel(game, 112, 14);
        assertEquals(0xFFFFFF, pixel(game, 112, 113));
        h.press(Canvas.DOWN);
        assertEquals(0xFFFFFF, pixel(game, 112, 14));
        for (int i = 0; i < 30; i++) {
            h.press(Canvas.DOWN);
        }
        assertEquals(panel, pixel(game, 112, 113));
        for (int i = 0; i < 30; i++) {
            h.press(Canvas.UP);
        }
        assertEquals(panel, pixel(game, 112, 14));
        h.press(Canvas.FIRE);
        assertEquals(1, game.state);

        h.choose(game.mainMenu, 31);
        assertEquals(7, game.state);
        h.back();
        assertEquals(1, game.state);
    }

    @Test
    public void newCampaignPlaysLevelOneAndLaterAsksBeforeStartingAgain() throws Exception {
        GameHarness h = GameHarness.atMenu(false);
        Game game = h.game;
        h.newCampaign();
        assertEquals(5, game.state);
        assertEquals(1, game.levelNumber);
        assertEquals(4, game.teams[0].count);
        assertEquals(0, game.teams[0].selected);
        // The selected unit's cell (5,9) has no reachable flag while the far corner (11,0) has
        // one.
        assertFalse(game.teams[0].reachable[5][9]);
        assertTrue(game.teams[0].reachable[11][0]);

        h.unitMenu(23);
        // Once a game exists, entries 27 and 42 give state 25 instead of starting; back cancels to
        // the menu and ok goes on to state 36.
        h.choose(game.mainMenu, 27);
        h.choose(game.levelMenu, 42);
        assertEquals(25, game.state);
        h.back();
        assertEquals(1, game.state);
        h.choose(game.mainMenu, 27);
        h.choose(game.levelMenu, 42);
        h.ok();
        assertEquals(36, game.state);
    }

    @Test
    public void exitFromTheUnitMenuSavesTheGameAndARestartOffersResume() throws Exception {
        GameHarness h = GameHarness.atMenu(false);
        h.newCampaign();
        // Entry 25 and ok stop the MIDlet after saving: "CompanyLevel" starts with int 0,
        // "options" with a boolean then int 1, and a restart offers entry 28, slot 28 - 26.
        h.unitMenu(25);
        h.ok();
        assertTrue(h.game.stopRequested);
        assertTrue(MIDletBridge.getCurrentMIDlet() != GameMIDlet.getInstance());
        DataInputStream save = record("CompanyLevel");
        assertEquals(0, save.readInt());
        DataInputStream options = record("options");
        options.readBoolean();
        assertEquals(1, options.readInt());

        h = GameHarness.atMenu(true);
        assertFalse(h.game.mainMenu.slots[28 - 26]);
    }

    @Test
    public void menuSkipsHiddenEntriesWrapsAtBothEndsAndScrollsItsWindow() {
        // A slot is the entry id minus base 10, so hiding 11 makes the first move go from 0 to 2;
        // the sixth move reaches 7, the seventh wraps to 0 and an up move from 0 wraps to 7. With
        // every entry hidden the origin stays 0.
        SelectionWindow menu = new SelectionWindow(8, 10);
        menu.setSlot(11, true);
        menu.window = 4;
        menu.resetCursor();
        menu.moveCursor(false);
        assertEquals(2, menu.origin);
        for (int i = 0; i < 5; i++) {
            menu.moveCursor(false);
        }
        assertEquals(7, menu.origin);
        assertEquals(3, menu.countFreeBefore(menu.cursor));
        menu.moveCursor(false);
        assertEquals(0, menu.origin);
        assertEquals(0, menu.cursor);
        menu.moveCursor(true);
        assertEquals(7, menu.origin);

        SelectionWindow hidden = new SelectionWindow(2, 0);
        hidden.setSlot(0, true);
        hidden.setSlot(1, true);
        hidden.moveCursor(false);
        assertEquals(0, hidden.origin);
    }

    @Test
    public void textBreaksBeforeAWordThatDoesNotFitAndCutsAWordWiderThanTheBox() throws Exception {
        Game game = GameHarness.atMenu(false).game;
        // textHeight is 7 pixels a line plus 1: 8 for one line at width 200, 15 for two at 106 and
        // 36 for five at 30.
        game.loadSprites(63, 1);
        game.layoutText(63, 200, 0);
        assertEquals(8, game.textHeight());
        game.layoutText(63, 106, 0);
        assertEquals(2 * 7 + 1, game.textHeight());
        game.layoutText(63, 30, 0);
        assertEquals(5 * 7 + 1, game.textHeight());
    }
}
