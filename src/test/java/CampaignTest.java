/*
 * Checks air strikes, the enemy turn, level transitions, saving, two players, objectives and the
 * enemy's path search by driving GameMIDlet through GameHarness. Every test starts a fresh launch,
 * steps 62 ms frames, presses keys or commands and asserts on public fields of Game, Unit and the
 * two sides in game.teams. Some tests call side or AI methods directly on the loaded level to
 * isolate one rule. killSide ends a level quickly, and snapshot flattens what a save must restore
 * so two launches can be compared as strings.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Air support, the enemy's turn, the end of a level, saving and two players. */
public class CampaignTest {

    /**
     * A side owns the slice of game.units from startIndex for count entries; each gets die, and
     * the tests then end the turn with unit-menu entry 16 to see the outcome.
     */
    static void killSide(Game game, TacticsController side) {
        for (int i = side.startIndex; i < side.startIndex + side.count; i++) {
            game.units[i].die();
        }
    }

    /**
     * Unit-menu entry 18 and upgrade entry 40 lead to state 32, where the cursor picks the strike
     * cell; confirming on (4,1) starts endY at the last map row.
     */
    @Test
    public void bombersChosenOnTheMapFlyLineByLineAndBurstOnTheTarget() throws Exception {
        GameHarness h = GameHarness.play();
        Game game = h.game;
        TacticsController side = game.teams[0];
        h.unitMenu(18);
        h.choose(game.upgradeMenu, 40);
        assertEquals(32, game.state);
        h.cursorTo(4, 1);
        h.ok();
        assertEquals(2, side.mode);
        assertEquals(game.mapHeight - 1, side.endY);
        assertEquals(31, game.teams[1].state);

        h.endTurn();
        assertEquals(game.mapHeight - 1 - side.stepSize, side.endY);
        h.endTurn();
        // A target slot is live while targetUsed is false; each live one must lie within two
        // columns of column 4 and in rows 0 to 3, around the chosen cell (4,1).
        int mines = 0;
        for (int i = 0; i < 15; i++) {
            if (!side.targetUsed[i]) {
                assertTrue(Math.abs(side.targets[i][0] - 4) <= 2 && side.targets[i][1] <= 3);
                mines++;
            }
        }
        assertTrue(mines > 0);
    }

    /**
     * Entry 16 hands the turn to team 1, and the second command sent at that point sets team 1's
     * followUp flag.
     */
    @Test
    public void enemyTurnMovesAttacksCallsAirSupportHandsBackAndTheSecondCommandSkipsIt() throws Exception {
        GameHarness h = GameHarness.play();
        Game game = h.game;
        Unit tank = h.unit(11);
        h.unitMenu(16);
        assertEquals(1, game.currentTeam);
        h.back();
        assertTrue(game.teams[1].followUp);
        // For non-negative pixels the two remainders sum to zero only when both are multiples of
        // 16, so every unit must sit on a cell boundary after each of up to 3000 frames.
        for (int i = 0; i < 3000 && game.currentTeam == 1; i++) {
            h.frame();
            for (int j = 0; j < game.unitCount; j++) {
                assertEquals(0, game.units[j].pixelX % 16 + game.units[j].pixelY % 16);
            }
        }
        assertEquals(0, game.currentTeam);
        assertEquals(2, game.turnCount);
        assertTrue(tank.tileY > 2 && tank.tileY <= 6);
        assertEquals(4, h.unit(13).tileX);
        assertEquals(1, h.unit(13).tileY);
        assertTrue(h.unit(1).health < h.unit(1).maxHealth);
        assertEquals(2, game.teams[1].mode);
        int warning = game.teams[0].state;
        assertTrue(warning == 31 || warning == 33);
    }

    @Test
    public void wonLevelLeadsToTheNextAndTheLastToTheEndLostOrAbandonedOffersAReplay() throws Exception {
        GameHarness h = GameHarness.play();
        Game game = h.game;
        // A won level gives state 40; FIRE moves to the briefing state 33 for level 2 (levelCode
        // 101), which fromBriefing then plays through.
        killSide(game, game.teams[1]);
        h.unitMenu(16);
        assertEquals(40, game.state);
        h.press(Canvas.FIRE);
        assertEquals(33, game.state);
        assertEquals(2, game.levelNumber);
        assertEquals(101, game.levelCode);
        h.fromBriefing();

        // A loss gives state 41; back reaches 39, and ok there returns to state 33 with
        // levelNumber still 2, so the same level starts again.
        killSide(game, game.teams[0]);
        h.unitMenu(16);
        assertEquals(41, game.state);
        h.back();
        assertEquals(39, game.state);
        h.ok();
        assertEquals(33, game.state);
        assertEquals(2, game.levelNumber);
        h.fromBriefing();

        h.unitMenu(24);
        assertEquals(42, game.state);
        h.ok();
        assertEquals(41, game.state);
        h.back();
        h.back();
        assertEquals(1, game.state);

        // With progressLevel at 10, entries 28 and 42 start a level whose win leads to state 44
        // with completed set instead of the briefing state 33; FIRE then returns to the main menu.
        game.progressLevel = 10;
        h.choose(game.mainMenu, 28);
        h.choose(game.levelMenu, 42);
        h.press(Canvas.FIRE);
        h.until(5, 10);
        h.settle();
        killSide(game, game.teams[1]);
        h.unitMenu(16);
        h.press(Canvas.FIRE);
        assertEquals(44, game.state);
        assertTrue(game.completed);
        h.press(Canvas.FIRE);
        assertEquals(1, game.state);
    }

    /**
     * Entry 24, ok, back and ok pass through states 42, 41, 39 and 33 as in the level test; the
     * replay must bring team 0 back to its starting count of 4 after the two moves.
     */
    @Test(timeout = 20000)
    public void replayAfterRecruitingAndAimingAtTheLastUnitStartsTheLevelAgain() throws Exception {
        GameHarness h = GameHarness.play();
        Game game = h.game;
        h.fireAt(5, 8);
        h.fireAt(7, 10);
        assertEquals(game.unitsOnMap - 1, game.cycleIndex);
        h.unitMenu(24);
        h.ok();
        h.back();
        h.ok();
        h.press(Canvas.FIRE);
        h.until(29, 10);
        assertEquals(4, game.teams[0].count);
    }

    /**
     * Action-menu entries 35 and 33 for the unit on (2,5) change terrain and units over two turns;
     * entry 22 then writes the save, and keepStores true on the second launch keeps it for entries
     * 28 and 42 to resume.
     */
    @Test
    public void savedLevelResumesAfterARestartWithUnitsMinesFogBridgeTurnAndCursor() throws Exception {
        GameHarness h = GameHarness.play();
        Game game = h.game;
        h.cursorTo(2, 5);
        h.press(Canvas.FIRE);
        h.choose(game.actionMenu, 35);
        h.fireAt(2, 4);
        h.fireAt(5, 9);
        h.fireAt(5, 7);
        h.endTurn();
        h.cursorTo(2, 5);
        h.press(Canvas.FIRE);
        h.choose(game.actionMenu, 33);
        h.unitMenu(22);
        h.frame();
        String saved = snapshot(game);

        h = GameHarness.atMenu(true);
        h.choose(h.game.mainMenu, 28);
        h.choose(h.game.levelMenu, 42);
        h.press(Canvas.FIRE);
        h.until(5, 10);
        assertEquals(saved, snapshot(h.game));
    }

    /**
     * Turn count, cursor, each unit's owner, cell, health and playerIndex, each team's live target
     * slots and, per cell column by column, "#" where team 0's reachable flag is set or the
     * terrain value otherwise.
     */
    static String snapshot(Game game) {
        StringBuilder s = new StringBuilder(game.turnCount + " " + game.cursorX + "," + game.cursorY);
        for (int i = 0; i < game.unitCount; i++) {
            Unit u = game.units[i];
            s.append(" " + u.owner + ":" + u.tileX + "," + u.tileY + "," + u.health + "," + u.playerIndex);
        }
        for (int t = 0; t < 2; t++) {
            for (int i = 0; i < 15; i++) {
                s.append(game.teams[t].targetUsed[i] ? "" : " mine" + t + game.teams[t].targets[i][0] + game.teams[t].targets[i][1]);
            }
        }
        for (int col = 0; col < game.mapWidth; col++) {
            for (int row = 0; row < game.mapHeight; row++) {
                s.append(game.teams[0].reachable[col][row] ? "#" : "" + game.terrainAt(col, row));
            }
        }
        return s.toString();
    }

    /**
     * Entries 27 and 43 start two players: the briefing state 33 leads to state 35, and FIRE there
     * gives the keys to a side; settle also waits for currentTeam to equal turnTeam.
     */
    @Test
    public void twoPlayersHandOverEachTurnPlayByKeysAndSeeTheResult() throws Exception {
        GameHarness h = GameHarness.atMenu(false);
        Game game = h.game;
        h.choose(game.mainMenu, 27);
        h.choose(game.levelMenu, 43);
        h.until(33, 100);
        h.press(Canvas.FIRE);
        assertEquals(35, game.state);
        h.press(Canvas.FIRE);
        h.settle();
        assertEquals(0, game.currentTeam);
        h.fireAt(5, 8);
        assertEquals(8, h.unit(1).tileY);

        h.unitMenu(16);
        assertEquals(35, game.state);
        h.press(Canvas.FIRE);
        h.settle();
        assertEquals(1, game.currentTeam);
        assertEquals(1, game.turnTeam);
        // Fire one row below team 1's selected unit leaves it on row 2, so it started on row 1 and
        // team 1 is moved by keys here.
        Unit rifles = game.units[game.teams[1].selected];
        h.fireAt(rifles.tileX, rifles.tileY + 1);
        assertEquals(2, rifles.tileY);

        // Losing in this mode gives state 43, not the campaign's 41, and back goes straight to the
        // main menu.
        killSide(game, game.teams[0]);
        h.unitMenu(16);
        assertEquals(43, game.state);
        h.back();
        assertEquals(1, game.state);
    }

    /**
     * checkVictory tests the other side's goal, met by unit 11 on (9,10); checkObjective tests
     * team 0's, met on level 1 once team 1 is dead.
     */
    @Test
    public void eachObjectiveTypeAndTheOtherSidesGoalDecideTheLevel() throws Exception {
        GameHarness h = GameHarness.play();
        Game game = h.game;
        assertFalse(game.checkObjective());
        assertFalse(game.checkVictory());
        h.place(h.unit(11), 9, 10);
        assertTrue(game.checkVictory());
        killSide(game, game.teams[1]);
        assertTrue(game.checkObjective());

        // h.unit looks ids up again after each loadLevel: level 2 needs unit 10 dead, level 3 unit
        // 1 on (6,2) but not (6,3), level 4 a team 0 target on (5,2) but not (5,5).
        game.loadLevel("/level2", (byte) 16, (byte) 16);
        assertFalse(game.checkObjective());
        h.unit(10).die();
        assertTrue(game.checkObjective());

        game.loadLevel("/level3", (byte) 16, (byte) 16);
        h.place(h.unit(1), 6, 3);
        assertFalse(game.checkObjective());
        h.place(h.unit(1), 6, 2);
        assertTrue(game.checkObjective());

        game.loadLevel("/level4", (byte) 16, (byte) 16);
        assertFalse(game.checkObjective());
        game.teams[0].addTarget(5, 5);
        assertFalse(game.checkObjective());
        game.teams[0].addTarget(5, 2);
        assertTrue(game.checkObjective());
    }

    @Test
    public void enemySearchFindsAPathFailsWhenWalledOffAndGivesUpPast200Nodes() throws Exception {
        GameHarness h = GameHarness.play();
        Game game = h.game;
        UnitAi ai = (UnitAi) game.teams[1];
        Unit tank = h.unit(11);
        // The map becomes 20 by 22 cells of tile 9 cut by a wall of tile 11 along row 11, with a
        // single gap at column 1.
        game.mapWidth = 20;
        game.mapHeight = 22;
        for (int col = 0; col < 20; col++) {
            for (int row = 0; row < 22; row++) {
                game.tiles[col][row] = (byte) (row == 11 && col != 1 ? 11 : 9);
            }
        }
        assertTrue(ai.findPath(0, 12, 0, 21, tank, false));
        java.util.Vector path = new java.util.Vector();
        // A route from row 12 to row 21 needs at least nine steps, so nine traced cells are the
        // straight line after the start, the goal coming first.
        ai.tracePath(path);
        assertEquals(9, path.size());
        assertEquals(21, ((int[]) path.elementAt(0))[1]);
        assertTrue(ai.findPath(0, 0, 0, 21, tank, false));

        // With the gap moved to column 19 a route still exists, yet findPath returns false before
        // reaching it; with no gap at all the last search fails too.
        game.tiles[1][11] = 11;
        game.tiles[19][11] = 9;
        assertFalse(ai.findPath(0, 0, 0, 21, tank, false));
        game.tiles[19][11] = 11;
        assertFalse(ai.findPath(0, 12, 0, 0, tank, false));
    }

    @Test
    public void antiAirStopsAStrikeInRangeFightersInterceptWithin64PixelsScoutsReveal() throws Exception {
        GameHarness h = GameHarness.play();
        Game game = h.game;
        TacticsController side = game.teams[0];
        TacticsController ai = game.teams[1];
        assertTrue(side.reachable[0][1]);
        side.startPath(game.colToPx(0), game.rowToPx(1), 0);
        side.advance();
        while (side.state == 24) {
            side.update();
        }
        assertFalse(side.reachable[0][1]);

        side.startPath(game.colToPx(9), game.rowToPx(1), 2);
        assertFalse(side.tryAttackNearby(3, 4));
        assertTrue(side.reachable[10][1]);
        assertTrue(side.tryAttackNearby(9, 4));
        assertEquals(-1, side.mode);
        assertEquals(26, ai.state);
        assertFalse(side.reachable[10][1]);

        // Only targetPixelY is varied: 64 pixels apart, four cells, misses, while 63 hits and ends
        // team 1's run with mode -1.
        ai.startPath(game.colToPx(6), game.rowToPx(5), 2);
        side.startPath(game.colToPx(6), game.rowToPx(5), 1);
        side.targetPixelY = ai.targetPixelY + 64;
        assertFalse(side.tryHitEnemy(side.frameDelay));
        side.targetPixelY = ai.targetPixelY + 63;
        assertTrue(side.tryHitEnemy(side.frameDelay));
        assertEquals(-1, ai.mode);
    }

    /**
     * The sapper's slot in ai.units is found by identity so the parallel states and targetIds
     * arrays can be read; reassignPaths picks unit 14, down 50 health, over unit 11, down 10.
     */
    @Test
    public void enemyEngineerGoesToHealTheMostHurtAllyAndFleesFromACloseEnemy() throws Exception {
        GameHarness h = GameHarness.play();
        Game game = h.game;
        UnitAi ai = (UnitAi) game.teams[1];
        Unit sapper = h.unit(13);
        int slot = 0;
        while (ai.units[slot] != sapper) {
            slot++;
        }
        ai.states[slot] = 2;
        h.unit(14).health -= 50;
        h.unit(11).health -= 10;
        ai.reassignPaths();
        assertEquals(12, ai.states[slot]);
        assertEquals(14, ai.targetIds[slot]);

        h.place(h.unit(1), 4, 3);
        assertTrue(ai.tryAttack(sapper, slot));
        assertEquals(11, ai.states[slot]);
    }
}
