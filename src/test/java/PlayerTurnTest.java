/*
 * Plays level 1's opening turn through GameHarness: moving and recruiting, attacking, engineer
 * actions, the two commands, the unit menu and key sequences. Every test starts from
 * GameHarness.play(), and later tests call Unit and Game methods directly on that level to pin
 * down damage, healing, movement costs, paths and the bridge's flooding and draining.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The player's turn on level 1, played with keys through GameMIDlet in MicroEmulator. */
public class PlayerTurnTest {

    /**
     * distanceAt holds the reach left on a cell: 0 on (5,6) and -1 on (5,5) put the limit three
     * cells above the unit's start at (5,9), which three UPs reach; stepping there recruits unit
     * 20 and team 0 grows from 4 to 5.
     */
    @Test
    public void selectedUnitWalksWithinItsReachLiftsTheFogAndRecruitsANeutral() throws Exception {
        GameHarness h = GameHarness.play();
        Game game = h.game;
        Unit rifles = h.unit(1);
        assertEquals(rifles, game.units[game.teams[0].selected]);
        assertEquals(0, game.distanceAt(5, 6));
        assertEquals(-1, game.distanceAt(5, 5));
        assertTrue(game.teams[0].reachable[5][2]);
        for (int i = 0; i < 3; i++) {
            h.press(Canvas.UP);
        }
        h.press(Canvas.FIRE);
        h.settle();
        assertEquals(5, rifles.tileX);
        assertEquals(6, rifles.tileY);
        assertEquals(0, rifles.attackTimer);
        assertFalse(game.teams[0].reachable[5][2]);
        assertEquals(0, h.unit(20).playerIndex);
        assertEquals(5, game.teams[0].count);
    }

    @Test
    public void attackDamagesDrawsACounterAttackBuildsUpgradesAndKills() throws Exception {
        GameHarness h = GameHarness.play();
        Game game = h.game;
        Unit rifles = h.unit(1);
        Unit tank = h.unit(14);
        h.press(Canvas.RIGHT);
        h.press(Canvas.FIRE);
        h.settle();
        // progress[0] is set one below the first upgrade cost so that this attack's gain reaches
        // it, raising levels[0] to 1.
        game.teams[0].progress[0] = TacticsController.upgradeCosts[0][0] - 1;
        h.cursorTo(8, 7);
        assertEquals(2, game.cursorKind);
        h.press(Canvas.FIRE);
        boolean message = false;
        // Up to 200 frames, stopping only once team 0 has shown state 32 and then returned to 10;
        // both units then have lost health, from the attack and the counter-attack.
        for (int i = 0; i < 200 && !(message && game.teams[0].state == 10); i++) {
            message |= game.teams[0].state == 32;
            h.frame();
        }
        assertTrue(message);
        assertTrue(tank.health < tank.maxHealth);
        assertTrue(rifles.health < rifles.maxHealth);
        assertEquals(1, game.teams[0].levels[0]);

        h.settle();
        tank.health = 10;
        h.fireAt(7, 10);
        h.fireAt(8, 7);
        assertTrue(tank.dead);
        assertEquals(0, tank.health);

        h.unitMenu(21);
        assertEquals(37, game.state);
        assertEquals(0x00FF00, StartAndMenusTest.pixel(game, 11, 44));
    }

    @Test
    public void engineerHealsLaysClearsAMineBridgesAndAHiddenMineGoesOff() throws Exception {
        GameHarness h = GameHarness.play();
        Game game = h.game;
        Unit guns = h.unit(2);
        // Fire at (7,10) then (6,8) leaves team 1's target at (6,8) gone and unit 2 with less
        // health.
        h.fireAt(7, 10);
        h.fireAt(6, 8);
        assertTrue(guns.health < guns.maxHealth);
        assertFalse(game.teams[1].isTargetAt(6, 8));

        Unit escort = h.unit(4);
        escort.health = 60;
        // FIRE on (2,5) opens the action menu, state 20, and entry 34 aimed at (2,6) heals unit 4
        // from 60.
        h.cursorTo(2, 5);
        h.press(Canvas.FIRE);
        assertEquals(20, game.state);
        h.choose(game.actionMenu, 34);
        h.fireAt(2, 6);
        assertTrue(escort.health > 60);

        // After each endTurn the next action-menu entry is chosen without another FIRE: 36 at
        // (1,5) adds a team 0 target, 37 at (3,5) removes team 1's, and 35 at (2,4) gives (2,4)
        // and (1,3) terrain 4, as floodAt does to the whole lake.
        h.endTurn();
        h.choose(game.actionMenu, 36);
        h.fireAt(1, 5);
        assertTrue(game.teams[0].isTargetAt(1, 5));

        h.endTurn();
        h.choose(game.actionMenu, 37);
        h.fireAt(3, 5);
        assertFalse(game.teams[1].isTargetAt(3, 5));

        h.endTurn();
        h.choose(game.actionMenu, 35);
        h.fireAt(2, 4);
        assertEquals(4, game.terrainAt(2, 4));
        assertEquals(4, game.terrainAt(1, 3));
    }

    @Test
    public void secondCommandSelectsTheNextUnitCyclesTargetsAndEndsTheTurn() throws Exception {
        GameHarness h = GameHarness.play();
        Game game = h.game;
        TacticsController side = game.teams[0];
        // The second command raises actionId from 2 to 3 and selects unit 2; sent again, it puts
        // the cursor on (8,7), where unit 14 stands.
        assertEquals(2, game.actionId);
        h.back();
        h.settle();
        assertEquals(h.unit(2), game.units[side.selected]);
        assertEquals(3, game.actionId);
        h.back();
        h.settle();
        assertEquals(8, game.cursorCol());
        assertEquals(7, game.cursorRow());

        // Each own unit is selected and given a second FIRE, through entry 33 when the action menu
        // opens; afterwards actionId is 4, and right after back the turn count is still 1.
        Unit[] own = new Unit[side.count];
        System.arraycopy(game.units, side.startIndex, own, 0, side.count);
        for (Unit unit : own) {
            h.cursorTo(unit.tileX, unit.tileY);
            h.press(Canvas.FIRE);
            if (game.state == 20) {
                h.choose(game.actionMenu, 33);
            }
            h.press(Canvas.FIRE);
        }
        assertEquals(4, game.actionId);
        h.back();
        assertEquals(1, game.turnCount);
    }

    @Test
    public void unitMenuShowsTheMapUnitInfoStorySavesAndReturnsToTheMainMenu() throws Exception {
        GameHarness h = GameHarness.play();
        Game game = h.game;
        h.unitMenu(17);
        assertEquals(28, game.state);
        int viewY = game.viewY;
        // Holding DOWN for five frames, past the 170 ms that press waits out, must scroll the map
        // view unless it already stands at maxViewY.
        game.keyPressed(game.getKeyCode(Canvas.DOWN));
        h.frames(5);
        game.keyReleased(game.getKeyCode(Canvas.DOWN));
        h.frame();
        assertTrue(game.viewY > viewY || game.viewY == game.maxViewY);
        h.press(Canvas.FIRE);
        assertEquals(5, game.state);

        h.cursorTo(8, 7);
        h.unitMenu(20);
        assertEquals(34, game.state);
        for (int i = 0; i < 8; i++) {
            h.press(Canvas.DOWN);
        }
        assertEquals(5, game.listScroll);
        h.ok();
        assertEquals(5, game.state);

        h.unitMenu(19);
        assertEquals(29, game.state);
        h.ok();
        assertEquals(5, game.state);

        h.unitMenu(22);
        h.frame();
        assertEquals(5, game.state);
        RecordStore save = RecordStore.openRecordStore("CompanyLevel", false);
        assertEquals(1, save.getNumRecords());
        save.closeRecordStore();

        h.unitMenu(23);
        assertEquals(1, game.state);
        assertFalse(game.mainMenu.slots[0]);
        h.choose(game.mainMenu, 26);
        assertEquals(5, game.state);
    }

    @Test
    public void unitInfoKeySequencesWinTheLevelOrClearTheFogAndShowMines() throws Exception {
        GameHarness h = GameHarness.play();
        Game game = h.game;
        // Team 1's target on (6,8) is not seen through otherTactics at first; keys 0, 9, 1, 1 on
        // (5,9) clear team 0's reachable flags and make it seen, and the second sequence gives the
        // won-level state 40.
        h.cursorTo(6, 8);
        assertFalse(game.teams[0].otherTactics().hasTarget(6, 8, 0));
        h.cursorTo(5, 9);
        h.press(Canvas.KEY_NUM0);
        h.press(Canvas.KEY_NUM9);
        h.press(Canvas.KEY_NUM1);
        h.press(Canvas.KEY_NUM1);
        assertEquals(5, game.state);
        assertFalse(game.teams[0].reachable[11][0]);
        assertTrue(game.teams[0].otherTactics().hasTarget(6, 8, 0));

        h.press(Canvas.KEY_NUM0);
        h.press(Canvas.KEY_NUM0);
        h.press(Canvas.KEY_NUM0);
        h.press(Canvas.RIGHT);
        h.press(Canvas.KEY_NUM3);
        h.press(Canvas.KEY_NUM9);
        h.press(Canvas.DOWN);
        assertEquals(40, game.state);
    }

    /**
     * Reseeding Game.random with 3 before each call gives every calcDamage the same draws, so
     * results differ only by position and upgrades.
     */
    static int damageWithSeed(Unit attacker, Unit enemy) {
        Game.random.setSeed(3);
        return attacker.calcDamage(enemy);
    }

    @Test
    public void damageTakesFacingCloseCombatAndUpgradesWithAFloorOfTenAndDeathAtZero() throws Exception {
        GameHarness h = GameHarness.play();
        Game game = h.game;
        Unit rifles = h.unit(1);
        Unit tank = h.unit(14);
        h.place(rifles, 8, 9);
        assertEquals(tank.damageMult[0], tank.damageMultiplier(rifles));
        h.place(rifles, 10, 7);
        assertEquals(tank.damageMult[1], tank.damageMultiplier(rifles));
        h.place(rifles, 8, 5);
        assertEquals(tank.damageMult[2], tank.damageMultiplier(rifles));

        h.place(rifles, 8, 9);
        int far = damageWithSeed(rifles, tank);
        // Upgrade level 2 adds attack * 2 >> 3, for attack 40 that is 80 >> 3 = 10; adjacent on
        // (8,8) the same roll deals four times the damage from two cells away.
        game.teams[0].levels[0] = 2;
        assertEquals(far + (rifles.attack * 2 >> 3), damageWithSeed(rifles, tank));
        game.teams[0].levels[0] = 0;
        h.place(rifles, 8, 8);
        assertEquals(4 * far, damageWithSeed(rifles, tank));

        Unit sapper = h.unit(3);
        // With 15 health, two sapper hits each return 10: the second still reports 10 though only
        // 5 health was left, and health stops at 0 with the unit dead.
        tank.health = 15;
        assertEquals(10, sapper.attack(tank));
        assertEquals(10, sapper.attack(tank));
        assertEquals(0, tank.health);
        assertTrue(tank.dead);
    }

    @Test
    public void healIsCappedAtFullHealth() throws Exception {
        GameHarness h = GameHarness.play();
        Unit escort = h.unit(4);
        escort.health = escort.maxHealth - 1;
        // heal returns at least 20 while health stops at maxHealth, so the returned value exceeds
        // the 1 point restored.
        assertTrue(h.unit(3).heal(escort) >= 20);
        assertEquals(escort.maxHealth, escort.health);
    }

    @Test
    public void terrainCostsBoundTheReachAndThePathWalksBackToTheUnit() throws Exception {
        GameHarness h = GameHarness.play();
        Game game = h.game;
        Unit sapper = h.unit(3);
        assertEquals(25, game.unitCost(sapper, 1, 5));
        assertEquals(35, game.unitCost(sapper, 2, 7));
        assertEquals(15, game.unitCost(sapper, 6, 5));
        assertEquals(10, game.unitCost(h.unit(1), 5, 8));
        // The sapper on (2,5) has a budget of 68: entering (1,5) at cost 25 leaves 43 and (0,5)
        // another 25 leaves 18, while its three other neighbours get -1.
        game.resetDistances();
        game.moveUnitTo(sapper, true);
        assertEquals(68 - 25, game.distanceAt(1, 5));
        assertEquals(68 - 50, game.distanceAt(0, 5));
        assertEquals(-1, game.distanceAt(2, 4));
        assertEquals(-1, game.distanceAt(3, 5));
        assertEquals(-1, game.distanceAt(2, 6));

        game.resetDistances();
        game.moveUnitTo(h.unit(1), true);
        // pathStep to an unreachable cell returns false with pathLen -1; to (5,6) it gives pathLen
        // 3 and four pathBuf cells in column 5, one row apart, the last on the unit's row 9.
        assertFalse(game.pathStep(5, 5));
        assertEquals(-1, game.pathLen);
        game.pathStep(5, 6);
        assertEquals(3, game.pathLen);
        for (int i = 0; i < 3; i++) {
            assertEquals(1, Math.abs(game.pathBuf[i][1] - game.pathBuf[i + 1][1]));
            assertEquals(5, game.pathBuf[i][0]);
        }
        assertEquals(9, game.pathBuf[3][1]);
    }

    @Test
    public void bridgeCoversTheWholeLakeAndABlastOnItDrainsItDrowningUnitsAndMines() throws Exception {
        GameHarness h = GameHarness.play();
        Game game = h.game;
        // floodAt on (2,4) turns columns 1 to 3 of rows 3 and 4 to terrain 4 while (9,8) keeps 5;
        // updateTerrainAt on the bridge turns it back to 5, killing the unit and removing the
        // target on it.
        game.floodAt(2, 4);
        for (int col = 1; col <= 3; col++) {
            assertEquals(4, game.terrainAt(col, 3));
            assertEquals(4, game.terrainAt(col, 4));
        }
        assertEquals(5, game.terrainAt(9, 8));

        Unit rifles = h.unit(1);
        h.place(rifles, 1, 3);
        game.teams[0].addTarget(3, 3);
        game.updateTerrainAt(2, 4);
        assertEquals(5, game.terrainAt(1, 3));
        assertEquals(5, game.terrainAt(3, 4));
        assertTrue(rifles.dead);
        assertFalse(game.teams[0].isTargetAt(3, 3));
    }
}
