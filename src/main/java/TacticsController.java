/*
 * Runs one side's turn as a state machine keyed on the integer state field. update() advances
 * timers, walks and attack exchanges each tick, handleKey() turns a confirm press into a move,
 * attack, target placement, target removal, gather or heal command, and paint() draws what the
 * current state shows. The two sides live in game.teams[0] and [1], and each reaches its opponent
 * through otherTactics() to share targets, text states and cooldowns. A side's units are the
 * contiguous slice of game.units from startIndex with count entries, which reorderQueue and
 * absorbNearby rearrange in place. A separate path mode (startPath, advance, state 24) moves a
 * marker row by row across the map, where it can reveal tiles, catch the other side's marker or
 * drop timed slot effects.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TacticsController {
    /**
     * Fifteen target slots of (tile x, tile y). A slot holds a live target only while targetUsed
     * at the same index is false.
     */
    public int[][] targets = new int[15][2];
    /**
     * True means the slot is free. setup frees every slot, and addTarget claims the first free
     * one.
     */
    public boolean[] targetUsed = new boolean[15];
    /**
     * When set, the live target in this slot is also reported by hasTarget to the other team. The
     * other side's markThreatened sets it, and removeTarget clears it.
     */
    public boolean[] targetMarked = new boolean[15];
    /**
     * Tile that a command from states 17 to 20 acts on, stored by commandMove and read once states
     * 27, 28 or 29 run.
     */
    public int cursorX;
    public int cursorY;
    /**
     * Tile where state 30 draws its countdown image.
     */
    public int lastX;
    public int lastY;
    /**
     * One row per unit category 0 to 3, one column per current level 0 to 4. Each entry is about
     * 2.5 times the one before it, e.g. 150 then 375 then 938.
     */
    public static final int[][] upgradeCosts = {
            {150, 375, 938, 2344, 5859},
            {700, 1750, 4375, 10938, 27344},
            {1000, 2500, 6250, 15625, 39063},
            {2000, 5000, 12500, 31250, 78125}};
    /**
     * Per-category upgrade progress and level. addProgress reads and writes the arrays of
     * game.teams[0], so those hold the values that count.
     */
    public int[] progress = {0, 0, 0, 0};
    public byte[] levels = {0, 0, 0, 0};
    /**
     * This side's units are game.units[startIndex] up to game.units[startIndex + count - 1].
     */
    public int startIndex;
    public int count;
    /**
     * Absolute index into game.units of the selected unit, or -1 when nothing is selected.
     */
    public int selected;
    /**
     * While true, handleKey ignores input, and states 10, 11, 25 and 33 wait until game.updatePad
     * returns 0 before calling clearBusy.
     */
    public boolean busy = false;
    /**
     * Pixel anchor of the floating number. Its y is the target's pixel y plus 10, raised to at
     * least 15.
     */
    public int anchorX;
    public int anchorY;
    /**
     * Ticks left for the floating number. It starts at 15, and because paint draws at anchorY - 30
     * + timer, the text rises one pixel per tick.
     */
    public int timer;
    public int damage;
    public short team;
    /**
     * State entered after the walk in state 11 ends, and the branch taken by state 15.
     */
    public int nextState;
    public Unit activeUnit;
    public Unit targetUnit;
    public int state;
    /**
     * Sized 20 by 22 in the constructor, and setup resets only mapWidth by mapHeight of it. A
     * false entry marks a tile that floodFill or an attack has revealed to this side.
     */
    public boolean[][] reachable = null;
    /**
     * Counts down in 150 ms steps for the animations of states 16 and 30. Those states draw
     * images[62 + countdown % 3], so the frames cycle through three images.
     */
    public int countdown;
    public long nextTick;
    /**
     * Extra turns the marker stays on its target line, indexed by mode 0, 1 or 2.
     */
    public int[] stayTurns = {1, 3, 0};
    public boolean[] flags = {true, true, true};
    /**
     * Turns spent so far at the target line, compared with stayTurns in advance().
     */
    public int stepCount;
    /**
     * Path mode of the marker: -1 when no path runs, otherwise 0, 1 or 2, which indexes stayTurns.
     */
    public int mode = -1;
    /**
     * startX is the marker's column, and endY is the row it last reached.
     */
    public int startX;
    public int endY;
    /**
     * Pixel position of the marker. targetPixelY moves by moveSpeed per tick in state 24.
     */
    public int targetX;
    public int targetPixelY;
    public int startPixelX;
    /**
     * Pixel y of the row the marker is heading for. pxToRow converts it before it is compared with
     * endY.
     */
    public int targetLine;
    /**
     * Rows the marker covers in one turn: stopLine = endY + stepSize * stepSign.
     */
    public int stepSize = 8;
    public int moveSpeed = 6;
    /**
     * Direction of travel in rows: -1 for team 0, which starts at the bottom row, and +1 for any
     * other team, which starts at row 0.
     */
    public int stepSign;
    /**
     * Mode of the path involved in the last hit or capture. It offsets the text ids 69 and 73 in
     * states 23 and 26.
     */
    public int effectKind;
    public int effectX;
    public int effectY;
    /**
     * Milliseconds a text stays in states 32 and 33 before they move on.
     */
    public long effectDelay = 5000L;
    public long delayEnd;
    /**
     * Six timed effects used by state 22, each a tile position and a counter starting at maxTimer.
     */
    public int[][] slotPositions;
    public int[] slotTimers;
    public int maxTimer = 12;
    public int slotCount = 6;
    /**
     * Turns that advance() skips before moving the marker again. startCapture and startFlash set
     * it to 4.
     */
    public int cooldown = 0;
    /**
     * Passed to tryHitEnemy as a squared pixel distance, so 4096 means the two markers must be
     * less than 64 pixels apart.
     */
    public int frameDelay = 4096;
    public int stopLine;
    /**
     * Cleared by endTurn and advance. While it is false, the end of state 33 calls advance once
     * more.
     */
    public boolean finished;
    public Game game;
    /**
     * -1 when no attack is pending. States 12 and 13 set it to 3 and count it down, so the blow
     * lands on the fifth tick.
     */
    public int frameIndex = -1;
    /**
     * Ticks spent in state 11, reset by endTurn.
     */
    public int waitTicks = 0;
    /**
     * When true, state 11 jumps each move and turn straight to its end instead of animating it.
     */
    public boolean followUp;

    /**
     * Clears this instance's own arrays. addProgress works only on game.teams[0]'s arrays, so this
     * has an effect there only when it runs on that instance.
     */
    public void resetProgress() {
        for(int i = 0; i < 4; ++i) {
            this.progress[i] = this.levels[i] = 0;
        }

    }

    /**
     * Adds damage to the unit category's shared progress and gains at most one level per call.
     * Example: category 0 at level 0 with progress 100 gains 80, reaching 180, which is at least
     * 150, so progress becomes 30 and the level becomes 1.
     */
    public void addProgress(Unit unit, int amount) {
        int[] sharedProgress = this.game.teams[0].progress;
        byte[] sharedLevels = this.game.teams[0].levels;
        int category = unit.category;
        byte level = sharedLevels[category];
        // The cost table has five columns, so level 5 is the cap.
        if (level < 5) {
            sharedProgress[category] += amount;
            if (sharedProgress[category] >= upgradeCosts[category][level]) {
                sharedProgress[category] -= upgradeCosts[category][level];
                ++sharedLevels[category];
                // Callers set state 14 before calling this, so a level-up puts state 32 in front.
                // State 32 shows the text until delayEnd and then hands back to state 14.
                this.state = 32;
                this.delayEnd = Game.now + this.effectDelay;
                this.game.layoutText(76, 140, 0);
            }
        } else {
            // At the cap, progress is thrown away rather than banked.
            sharedProgress[category] = 0;
        }

    }

    /**
     * The slot arrays are sized from slotCount, which is 6 here, and setup resets slotCount to 6,
     * so the arrays and the count stay matched.
     */
    public TacticsController() {
        this.game = Game.getInstance();
        this.slotPositions = new int[this.slotCount][2];
        this.slotTimers = new int[this.slotCount];
        this.reachable = new boolean[20][22];
    }

    /**
     * Makes this side the idle controller for the block [first, first + unitCount) with the first
     * unit selected. It also frees all targets and forgets every revealed tile.
     */
    public void setup(int first, int unitCount, short team, boolean reset) {
        if (reset) {
            this.resetProgress();
        }

        this.team = team;
        this.startIndex = first;
        this.count = unitCount;
        this.selected = first;
        this.state = 10;

        int i;
        // Marks every target slot free and unseen by the other team.
        for(i = 0; i < 15; ++i) {
            this.targetUsed[i] = true;
            this.targetMarked[i] = false;
        }

        // Marks every tile on the map unrevealed again.
        for(i = 0; i < this.game.mapWidth; ++i) {
            for(int j = 0; j < this.game.mapHeight; ++j) {
                this.reachable[i][j] = true;
            }
        }

        this.mode = -1;
        this.effectKind = -1;
        this.slotCount = 6;
        this.cooldown = 0;
    }

    /**
     * Puts the tile into the first free slot.
     */
    public void addTarget(int x, int y) {
        int slot;
        for(slot = 0; slot < 15 && !this.targetUsed[slot]; ++slot) {
        }

        // With all 15 slots in use, the target is dropped without notice.
        if (slot < 15) {
            this.targetUsed[slot] = false;
            this.targets[slot][0] = x;
            this.targets[slot][1] = y;
        }
    }

    /**
     * Frees one live target at (x, y), looking in this side's slots and the other side's slots
     * together.
     */
    public void removeTarget(int x, int y) {
        TacticsController other = this.otherTactics();

        // Both arrays are scanned at the same index, this side first. So if this side's match is
        // at slot 5 and the other's at slot 2, the other's is freed at i = 2 and the loop stops.
        for(int i = 0; i < 15; ++i) {
            if (!this.targetUsed[i] && this.targets[i][0] == x && this.targets[i][1] == y) {
                this.targetUsed[i] = true;
                this.targetMarked[i] = false;
                break;
            }

            if (!other.targetUsed[i] && other.targets[i][0] == x && other.targets[i][1] == y) {
                other.targetUsed[i] = true;
                other.targetMarked[i] = false;
                break;
            }
        }

    }

    /**
     * The side's own team is the viewer, so every live target of this side counts.
     */
    public boolean isTargetAt(int x, int y) {
        return this.hasTarget(x, y, this.team);
    }

    /**
     * The owning team sees all its live targets, while any other viewer sees only those with
     * targetMarked set.
     */
    public boolean hasTarget(int x, int y, int viewer) {
        for(int i = 0; i < 15; ++i) {
            if (!this.targetUsed[i] && x == this.targets[i][0] && y == this.targets[i][1] && (viewer == this.team || this.targetMarked[i])) {
                return true;
            }
        }

        return false;
    }

    /**
     * Called once per tick. Each case handles one state and may move to another, and several wait
     * on game.updatePad, timers or Game.now.
     */
    public void update() {
        switch(this.state) {
            // Idle. After a selection, waits for the pad on the selected unit's tile to settle,
            // then selects that unit.
            case 10:
                if (this.busy) {
                    if (this.selected < 0) {
                        this.clearBusy();
                    } else if (this.game.updatePad(this.game.units[this.selected].tileX, this.game.units[this.selected].tileY) == 0) {
                        this.clearBusy();
                        this.game.selectUnit(this.selected, true);
                        this.game.refreshSelection();
                    }
                }
                break;
            // Walk and turn of activeUnit along game.pathBuf, read backwards from game.pathLen
            // down to 0.
            case 11:
                ++this.waitTicks;
                // When the walk leads into an attack, the pad on the target's tile must settle
                // before the unit moves.
                if (this.busy && this.nextState == 12) {
                    if (this.game.updatePad(this.targetUnit.tileX, this.targetUnit.tileY) != 0) {
                        break;
                    }

                    this.clearBusy();
                }

                // One step of the walk, snapped to its end when followUp is set.
                if (this.activeUnit.moving) {
                    if (this.followUp) {
                        this.activeUnit.placeAt(this.activeUnit.targetX, this.activeUnit.targetY);
                        this.activeUnit.moving = false;
                    } else {
                        this.activeUnit.updateMove();
                    }

                    this.game.clampCursor(this.activeUnit.pixelX, this.activeUnit.pixelY);
                    if (!this.activeUnit.moving) {
                        // The unit's attackTimer is loaded from the distance value of the tile just
                        // reached. This must happen before pathLen is decremented, while it
                        // still points at that tile.
                        this.activeUnit.attackTimer = this.game.distanceMap[this.game.pathBuf[this.game.pathLen][0]][this.game.pathBuf[this.game.pathLen][1]];
                        // tryMove reveals around the new tile, absorbs neighbours, or lets a
                        // target there hit the unit. A hit ends the walk early.
                        boolean triggered = this.tryMove();
                        --this.game.pathLen;
                        // More path remains and nothing hit, so the unit faces the next tile. The
                        // move itself starts in the idle-turn branch below.
                        if (this.game.pathLen >= 0 && !triggered) {
                            this.activeUnit.turnTo(this.activeUnit.directionFromDelta(this.activeUnit.tileX, this.activeUnit.tileY, this.game.pathBuf[this.game.pathLen][0], this.game.pathBuf[this.game.pathLen][1]));
                        } else {
                            // The walk ended or was cut short. When tryMove hit, it has set
                            // nextState to 30, so the damage animation follows.
                            this.state = this.nextState;
                            this.finishTurn(triggered);
                        }
                    }
                }

                // Turning runs before a new step can start. The branch below runs only when
                // neither a turn nor a move is active.
                if (this.activeUnit.turning) {
                    if (this.followUp) {
                        this.activeUnit.setDirection(this.activeUnit.targetDir);
                        this.activeUnit.turning = false;
                    } else {
                        this.activeUnit.updateTurn();
                    }
                } else if (!this.activeUnit.moving && this.state == 11) {
                    // Another step is started only after any turn has finished and no move is
                    // running. Once pathLen goes below zero, the walk is over.
                    if (this.game.pathLen >= 0) {
                        this.activeUnit.moveTo(this.game.colToPx(this.game.pathBuf[this.game.pathLen][0]), this.game.rowToPx(this.game.pathBuf[this.game.pathLen][1]));
                    } else {
                        // The walk is finished, or there was no path, as in a turn-only command,
                        // so control moves to the follow-up state.
                        this.state = this.nextState;
                        this.clearSelection();
                        // State 21 is a heal: the amount is shown as a rising number.
                        if (this.nextState == 21) {
                            this.timer = 15;
                            this.anchorX = this.targetUnit.pixelX;
                            this.anchorY = this.targetUnit.pixelY + 10;
                            if (this.anchorY < 15) {
                                this.anchorY = 15;
                            }

                            this.damage = this.activeUnit.heal(this.targetUnit);
                            this.game.playMusic(6);
                            this.game.resetDistances();
                        }
                    }
                }
                break;
            // Attack wind-up. frameIndex goes 3, 2, 1, 0 and then -1, so the blow lands on the
            // fifth tick while paint draws the flash.
            case 12:
                if (this.frameIndex < 0) {
                    this.frameIndex = 3;
                    break;
                } else if (--this.frameIndex >= 0) {
                    break;
                }

                this.frameIndex = -1;
                // The attacker's tile is revealed to the side the target belongs to, using
                // playerIndex as the index into game.teams.
                this.game.teams[this.targetUnit.playerIndex].reachable[this.activeUnit.tileX][this.activeUnit.tileY] = false;
                this.damage = this.activeUnit.attack(this.targetUnit);
                this.anchorX = this.targetUnit.pixelX;
                this.anchorY = this.targetUnit.pixelY + 10;
                if (this.anchorY < 15) {
                    this.anchorY = 15;
                }

                this.timer = 15;
                // Category 0 units play sound 5, and all other categories play 4.
                if (this.activeUnit.category == 0) {
                    this.game.playMusic(5);
                } else {
                    this.game.playMusic(4);
                }

                // A surviving target answers in state 13. A dead one gets prepareFollowUp, which
                // chooses between the countdown of state 16 and idle.
                if (this.targetUnit.health > 0) {
                    this.nextState = 13;
                } else {
                    this.prepareFollowUp(this.targetUnit);
                }

                this.activeUnit.dirty = false;
                this.state = 14;
                // Upgrade progress is earned only outside multiplayer and only by player 0's
                // units.
                if (!this.game.multiplayer && this.activeUnit.playerIndex == 0) {
                    this.addProgress(this.activeUnit, this.damage);
                }

                return;
            // Counter-blow after state 15 swapped the roles. nextState stays 13 unless the target
            // dies, so the exchange keeps cycling through states 14, 15, 11 and 13 until canAttack
            // fails and returnToIdle ends it.
            case 13:
                if (this.frameIndex < 0) {
                    this.frameIndex = 3;
                    break;
                } else if (--this.frameIndex >= 0) {
                    break;
                }

                this.frameIndex = -1;
                // The new attacker may not be able to answer, and then the exchange ends here.
                if (this.activeUnit.canAttack(this.targetUnit)) {
                    this.damage = this.activeUnit.attack(this.targetUnit);
                    this.anchorX = this.targetUnit.pixelX;
                    this.anchorY = this.targetUnit.pixelY + 10;
                    if (this.anchorY < 15) {
                        this.anchorY = 15;
                    }

                    this.timer = 15;
                    if (this.activeUnit.category == 0) {
                        this.game.playMusic(5);
                    } else {
                        this.game.playMusic(4);
                    }

                    // A kill starts prepareFollowUp. Otherwise nextState is still 13 and the other
                    // unit answers next.
                    if (this.targetUnit.health <= 0) {
                        this.prepareFollowUp(this.targetUnit);
                    }

                    this.activeUnit.dirty = false;
                    this.state = 14;
                    if (!this.game.multiplayer && this.activeUnit.playerIndex == 0) {
                        this.addProgress(this.activeUnit, this.damage);
                    }
                } else {
                    this.returnToIdle();
                }
                break;
            // Floating number for 15 ticks.
            case 14:
                if (--this.timer <= 0) {
                    this.state = 15;
                }
                break;
            // Removes a dead target, then branches on nextState.
            case 15:
                if (this.targetUnit.health <= 0) {
                    this.retire(this.targetUnit);
                }

                // Any nextState other than 10, 13 or 16 leaves the state at 15, and it is
                // re-checked each tick.
                switch(this.nextState) {
                    case 10:
                        this.returnToIdle();
                        return;
                    case 13: {
                        // counter-attack: swap attacker and defender
                        Unit previous = this.targetUnit;
                        // The turn starts here, and state 11 with an empty path moves on to state
                        // 13 once the turn ends.
                        this.targetUnit = this.activeUnit;
                        this.activeUnit = previous;
                        this.activeUnit.turnTo(this.activeUnit.directionFromDelta(this.activeUnit.tileX, this.activeUnit.tileY, this.targetUnit.tileX, this.targetUnit.tileY));
                        this.state = 11;
                        this.game.cursorKind = 0;
                        return;
                    }
                    // Countdown animation at the defeated unit's tile, after setting displayDir to
                    // 8.
                    case 16:
                        this.targetUnit.displayDir = 8;
                        this.state = this.nextState;
                        return;
                    default:
                        return;
                }
            // countdown drops once every 150 ms. From 10 it takes 11 steps, about 1.65 s, to go
            // below zero.
            case 16:
                if (Game.now > this.nextTick) {
                    this.nextTick = Game.now + 150L;
                    --this.countdown;
                    if (this.countdown < 0) {
                        this.returnToIdle();
                    }
                }
                break;
            // Heal number, shown for 15 ticks.
            case 21:
                if (--this.timer <= 0) {
                    this.activeUnit.dirty = false;
                    this.returnToIdle();
                }
                break;
            // Slot effects of a mode 2 path, updated every 150 ms.
            case 22: {
                if (Game.now < this.nextTick) {
                    break;
                }

                this.nextTick = Game.now + 150L;
                int remaining = 0;

                // remaining sums the counters before they are decremented, so the state ends only
                // once every counter is at or below 0.
                for(int slot = 0; slot < this.slotCount; ++slot) {
                    if (this.slotTimers[slot] >= 0) {
                        remaining += this.slotTimers[slot];
                        // Only the first slot still at maxTimer fires in a tick, and the break
                        // skips the rest. Slot k therefore fires on tick k + 1, e.g. slot 0 on the
                        // first tick and slot 5 on the sixth, and counters stop at -1.
                        if (this.slotTimers[slot]-- == this.maxTimer) {
                            this.game.updateTerrainAt(this.slotPositions[slot][0], this.slotPositions[slot][1]);

                            for(int i = 0; i < this.game.unitCount; ++i) {
                                if (this.game.units[i].tileX == this.slotPositions[slot][0] && this.game.units[i].tileY == this.slotPositions[slot][1]) {
                                    this.retire(this.game.units[i]);
                                }
                            }
                            break;
                        }
                    }
                }

                // All slots are done. With no selection, the queue is rebuilt from its start, and
                // a dead unit at the front gives no selection.
                if (remaining <= 0) {
                    if (this.selected < 0) {
                        this.reorderQueue(this.startIndex);
                        this.selected = this.startIndex;
                        if (this.selected >= 0 && this.game.units[this.selected].dead) {
                            this.selected = -1;
                        }
                    }

                    this.returnToIdle();
                }
                break;
            }
            // Shows text 73 + effectKind for a captured path, then waits in state 33.
            case 23:
                this.game.layoutText(73 + this.effectKind, 116, 0);
                this.state = 33;
                break;
            // The marker slides moveSpeed pixels per tick, and the checks below run only when it
            // enters a new row.
            case 24: {
                this.targetPixelY += this.stepSign * this.moveSpeed;
                // Still in the same row as endY, so nothing more happens this tick.
                if (this.targetPixelY / this.game.tileH == this.endY) {
                    break;
                }

                // Row of the destination line, compared with the new endY below.
                int lineY = this.game.pxToRow(this.targetLine);
                this.endY = this.game.pxToRow(this.targetPixelY);
                this.game.cursorKind = 0;
                // An opposing unit with typeId 9 or 10 in range catches the marker, which ends
                // this tick.
                if (this.tryAttackNearby(this.startX, this.endY)) {
                    break;
                }

                TacticsController other = this.otherTactics();
                // when both sides run mode 1, the other side's hit check is skipped at random
                if (other.mode == 1 && (this.mode != 1 || Game.random.nextInt(2) != 0) && other.tryHitEnemy(this.frameDelay)) {
                    break;
                }

                // Mode 0 reveals a diamond of radius 4 around each row it passes.
                if (this.mode == 0) {
                    this.floodFill(this.startX, this.endY, 4);
                } else if (this.mode == 1 && this.tryHitEnemy(this.frameDelay)) {
                    break;
                }

                // The marker reached its target line. Only mode 2, away from the top and bottom
                // rows, drops slot effects here. Every other case returns to idle.
                if (lineY == this.endY) {
                    this.game.clampCursor(this.game.colToPx(this.startX), this.game.rowToPx(this.endY));
                    if (this.mode != 2 || this.endY <= 0 || this.endY >= this.game.mapHeight - 1) {
                        this.returnToIdle();
                        break;
                    }

                    this.game.playMusic(3);
                    this.state = 22;
                    this.floodFill(this.startX, this.endY, 4);

                    // Each slot lands up to 2 tiles before and 1 tile after the marker on each
                    // axis, because nextInt(4) - 2 yields -2 to 1. For startX 5 that is columns 3
                    // to 6, clamped to the map.
                    for(int slot = 0; slot < this.slotCount; ++slot) {
                        this.slotPositions[slot][0] = this.game.clampCol(this.startX + Game.random.nextInt(4) - 2);
                        this.slotPositions[slot][1] = this.game.clampRow(this.endY + Game.random.nextInt(4) - 2);
                        this.slotTimers[slot] = this.maxTimer;
                        this.addTarget(this.slotPositions[slot][0], this.slotPositions[slot][1]);
                    }

                    return;
                }

                // Otherwise the marker keeps moving until it reaches stopLine. Example: team 0 at
                // row 20 with stepSize 8 stops at row 12.
                if (this.endY != this.stopLine) {
                    break;
                }

                this.returnToIdle();
                break;
            }
            // Waits for the pad to settle on the unit at game.cycleIndex, then goes idle.
            case 25:
                if (this.busy && this.game.updatePad(this.game.units[this.game.cycleIndex].tileX, this.game.units[this.game.cycleIndex].tileY) == 0) {
                    this.clearBusy();
                    this.state = 10;
                }
                break;
            case 26:
                this.game.layoutText(69 + this.effectKind, 117, 0);
                this.state = 33;
                break;
            // Places a target at the chosen tile. A zero attackTimer means the unit has acted.
            case 27:
                this.addTarget(this.cursorX, this.cursorY);
                this.activeUnit.attackTimer = 0;
                this.state = 10;
                this.clearSelection();
                this.activeUnit.dirty = false;
                break;
            // Removes the target at the chosen tile. Category 4 units do only that, and other
            // units take a hit there.
            case 28:
                this.removeTarget(this.cursorX, this.cursorY);
                this.activeUnit.attackTimer = 0;
                if (this.activeUnit.category != 4) {
                    this.game.updateTerrainAt(this.cursorX, this.cursorY);
                    this.targetUnit = this.activeUnit;
                    this.anchorX = this.targetUnit.pixelX;
                    this.anchorY = this.targetUnit.pixelY + 10;
                    if (this.anchorY < 15) {
                        this.anchorY = 15;
                    }

                    this.timer = 15;
                    // nextInt(90) gives 0 to 89, so the hit is 90 to 179.
                    this.damage = 90 + Game.random.nextInt(90);
                    this.targetUnit.health -= this.damage;
                    if (this.targetUnit.health < 0) {
                        this.retire(this.targetUnit);
                    }

                    this.countdown = 3;
                    this.lastX = this.cursorX;
                    this.lastY = this.cursorY;
                    this.state = 30;
                } else {
                    this.state = 10;
                }

                this.clearSelection();
                this.activeUnit.dirty = false;
                break;
            // The unit gathers at the chosen tile and its action ends.
            case 29:
                this.activeUnit.gather(this.cursorX, this.cursorY);
                this.activeUnit.attackTimer = 0;
                this.state = 10;
                this.clearSelection();
                this.activeUnit.dirty = false;
                break;
            // Damage on a target tile: the number and the countdown images run side by side.
            case 30:
                if (this.countdown >= 0) {
                    if (Game.now > this.nextTick) {
                        this.nextTick = Game.now + 150L;
                        --this.countdown;
                    }
                }

                if (this.timer >= 0) {
                    --this.timer;
                }

                // Both must run out: countdown 3 takes four 150 ms steps, while timer drops once
                // per tick.
                if (this.countdown < 0 && this.timer < 0) {
                    this.returnToIdle();
                }
                break;
            // Shown on the other side by startPath: text 72 for a newly started path.
            case 31:
                this.game.layoutText(72, 106, 0);
                this.state = 33;
                break;
            // Level-up text, held until delayEnd. handleKey can end it early by zeroing delayEnd.
            case 32:
                if (this.delayEnd < Game.now) {
                    this.state = 14;
                }
                break;
            // Text display. The pad first moves to the effect's tile, then the text stays for
            // effectDelay ms.
            case 33:
                // delayEnd starts only once the pad has settled, so the delay counts from that
                // moment.
                if (this.busy) {
                    if (this.game.updatePad(this.game.pxToCol(this.effectX), this.game.pxToRow(this.effectY)) == 0) {
                        this.clearBusy();
                        this.delayEnd = Game.now + this.effectDelay;
                    }
                } else {
                    // Unless finished was set, the text is followed by another advance of the
                    // marker.
                    if (this.delayEnd < Game.now) {
                        this.returnToIdle();
                        if (!this.finished) {
                            this.advance();
                        }
                    }
                }
        }

    }

    /**
     * Runs after each step of a walk and returns true when a target on the new tile has hit the
     * unit, which ends the walk.
     */
    public boolean tryMove() {
        // Reveals a diamond of radius equal to the unit's speed around its pixel position.
        this.floodFill(this.game.pxToCol(this.activeUnit.pixelX), this.game.pxToRow(this.activeUnit.pixelY), this.activeUnit.speed);
        this.markThreatened(this.activeUnit);
        // A live target of either side on the unit's tile hits it. Otherwise nearby units from the
        // free pool join this side.
        if (!this.isTargetAt(this.activeUnit.tileX, this.activeUnit.tileY) && !this.otherTactics().isTargetAt(this.activeUnit.tileX, this.activeUnit.tileY)) {
            this.absorbNearby(this.activeUnit);
            return false;
        } else {
            // Same effect as state 28: a 90 to 179 hit, and a countdown at the unit's tile shown
            // by state 30.
            this.game.updateTerrainAt(this.activeUnit.tileX, this.activeUnit.tileY);
            this.targetUnit = this.activeUnit;
            this.anchorX = this.targetUnit.pixelX;
            this.anchorY = this.targetUnit.pixelY + 10;
            if (this.anchorY < 15) {
                this.anchorY = 15;
            }

            this.timer = 15;
            this.damage = 90 + Game.random.nextInt(90);
            this.targetUnit.health -= this.damage;
            if (this.targetUnit.health < 0) {
                this.retire(this.targetUnit);
                this.clearSelection();
            }

            this.countdown = 3;
            this.lastX = this.targetUnit.tileX;
            this.lastY = this.targetUnit.tileY;
            this.nextState = 30;
            // removeTarget already looks in both sides' slots. Calling it on both sides can free
            // up to two matching targets.
            this.removeTarget(this.activeUnit.tileX, this.activeUnit.tileY);
            this.otherTactics().removeTarget(this.activeUnit.tileX, this.activeUnit.tileY);
            return true;
        }
    }

    /**
     * This requires the free pool to sit directly after this side's block in game.units. Each
     * neighbour is shifted down to the end of the block, the block grows by one, and unitsOnMap
     * moves past it.
     */
    public void absorbNearby(Unit unit) {
        // A neighbour is any unit within one tile on both axes, including diagonals. Only the
        // slice from the block end up to i shifts, so units after i keep their places and the scan
        // can go on at i + 1.
        for(int i = this.game.unitsOnMap; i < this.game.unitCount; ++i) {
            if (Math.abs(this.game.units[i].tileX - unit.tileX) <= 1 && Math.abs(this.game.units[i].tileY - unit.tileY) <= 1) {
                Unit recruit = this.game.units[i];

                // Moves every unit from the block end up to i - 1 one slot up, to open the slot
                // right after this side's block.
                for(int j = i - 1; j >= this.startIndex + this.count; --j) {
                    this.game.units[j + 1] = this.game.units[j];
                }

                recruit.playerIndex = unit.playerIndex;
                recruit.attackTimer = 0;
                this.game.units[this.startIndex + this.count] = recruit;
                TacticsController other = this.otherTactics();
                // When this side's block starts at 0, the other block's entries were shifted up by
                // the loop above, so its start moves up by one and its selection is dropped.
                if (this.startIndex == 0) {
                    ++other.startIndex;
                    other.selected = -1;
                }

                ++this.count;
                ++this.game.unitsOnMap;
            }
        }

    }

    /**
     * Starts this side's turn and returns the selected index, which can be -1.
     */
    public int endTurn() {
        this.followUp = false;
        this.waitTicks = 0;
        this.finished = false;

        for(int i = this.startIndex; i < this.startIndex + this.count; ++i) {
            this.game.units[i].resetCooldown();
        }

        // The queue starts from the unit still selected, if any, so that unit comes first and the
        // rest follow by nearness.
        if (this.selected < 0) {
            this.reorderQueue(this.startIndex);
        } else {
            this.reorderQueue(this.selected);
        }

        this.selected = this.startIndex;
        this.game.resetDistances();
        // A dead unit at the front after reordering leaves nothing selected.
        if (this.game.units[this.startIndex].dead) {
            this.clearSelection();
        }

        this.markAllThreatened();
        this.finishMove(this.selected);
        // States 23, 26 and 31 still have a text pending, so the side stays busy until state 33
        // calls advance.
        if (this.state != 23 && this.state != 26 && this.state != 31) {
            this.advance();
        } else {
            this.busy = true;
        }

        return this.selected;
    }

    /**
     * Clears busy, then with a selection centres the cursor on the unit and sets busy again, so
     * state 10 waits for the pad there.
     */
    public void finishMove(int index) {
        this.clearBusy();
        if (this.selected >= 0) {
            this.game.clampCursor(this.game.units[index].pixelX, this.game.units[index].pixelY);
            this.busy = true;
        }

        this.game.refreshSelection();
    }

    /**
     * Moves the selection to the next unit that is still dirty.
     */
    public void selectNext() {
        int index = this.selected;
        int best;
        // With nothing selected, the start is the living dirty unit nearest the cursor. If none
        // exists, index drops to -2, and nextIndex treats that as out of range and scans from
        // startIndex.
        if (index < 0) {
            best = Integer.MAX_VALUE;

            for(int i = this.startIndex; i < this.startIndex + this.count; ++i) {
                if (!this.game.units[i].dead && this.game.units[i].dirty) {
                    int distance = this.game.units[i].distanceSquared(this.game.pxToCol(this.game.cursorX), this.game.pxToCol(this.game.cursorY));
                    if (distance < best) {
                        best = distance;
                        index = i;
                    }
                }
            }

            // nextIndex steps forward, so start one before the closest unit
            index --;
        } else if (index >= 0 && this.game.units[index].attackTimer < this.game.units[index].attackCooldown) {
            // A unit whose attackTimer is still below its attackCooldown is marked not dirty, so
            // nextIndex passes over it.
            this.game.units[index].dirty = false;
        }

        this.game.resetDistances();
        this.busy = true;
        this.selected = this.nextIndex(index);
        this.game.refreshSelection();
        this.game.cursorKind = 1;
    }

    /**
     * Only living category 4 units expose targets. They mark the other side's live targets on
     * tiles this side has revealed, so the other team's hasTarget sees them.
     */
    public void markThreatened(Unit unit) {
        if (!unit.dead && unit.category == 4) {
            TacticsController other = this.otherTactics();

            for(int i = 0; i < 15; ++i) {
                if (!other.targetUsed[i]) {
                    int x = other.targets[i][0];
                    int y = other.targets[i][1];
                    // Squared distance against speed squared, e.g. speed 3 reaches tiles with
                    // distanceSquared up to 9.
                    if (!this.reachable[x][y] && unit.distanceSquared(x, y) <= unit.speed * unit.speed) {
                        other.targetMarked[i] = true;
                    }
                }
            }
        }

    }

    /**
     * Runs markThreatened for every unit in this side's block, dead ones included, and
     * markThreatened skips those.
     */
    public void markAllThreatened() {
        for(int i = this.startIndex; i < this.startIndex + this.count; ++i) {
            this.markThreatened(this.game.units[i]);
        }

    }

    /**
     * Handles a press on one of this side's living units and returns false when there is none at
     * the tile.
     */
    public boolean selectAt(int x, int y) {
        for(int i = this.startIndex; i < this.startIndex + this.count; ++i) {
            if (this.game.units[i].tileX == x && this.game.units[i].tileY == y && !this.game.units[i].dead) {
                // Pressing the selected unit again marks it not dirty and drops the selection.
                if (i == this.selected) {
                    this.game.units[i].dirty = false;
                    this.clearSelection();
                    this.game.refreshSelection();
                    return true;
                }

                if (this.selected >= 0) {
                    this.game.resetDistances();
                }

                // Any other own unit moves to the front of the queue and becomes the selection.
                this.reorderQueue(i);
                this.selected = this.startIndex;
                this.game.selectUnit(this.selected, true);
                return true;
            }
        }

        return false;
    }

    /**
     * Recursive four-way spread. Tiles within a Manhattan distance of range are revealed, e.g.
     * range 4 covers a diamond of 41 tiles.
     */
    public void floodFill(int x, int y, int range) {
        if (range >= 0 && this.game.inBounds(x, y)) {
            // dirtyMap is reset only for a tile revealed for the first time, and only for team 0
            // or in multiplayer.
            if (this.reachable[x][y] && (this.team == 0 || this.game.multiplayer)) {
                this.game.dirtyMap[x][y] = 0;
                this.game.dirtyTiles = true;
            }

            // Tiles are revisited on other branches. The check above keeps the dirtyMap reset to
            // the first visit.
            this.reachable[x][y] = false;
            --range;
            this.floodFill(x - 1, y, range);
            this.floodFill(x + 1, y, range);
            this.floodFill(x, y - 1, range);
            this.floodFill(x, y + 1, range);
        }
    }

    /**
     * Enters the walk state facing (x, y) and saves the tile for followState, which is 21, 27, 28
     * or 29.
     */
    public void commandMove(int followState, int x, int y) {
        this.state = 11;
        this.nextState = followState;
        this.cursorX = x;
        this.cursorY = y;
        this.activeUnit.turnTo(this.activeUnit.directionFromDelta(this.activeUnit.tileX, this.activeUnit.tileY, x, y));
    }

    /**
     * Used when an aimed command is not possible at the tile: a press on an own unit selects it,
     * otherwise the selection is dropped, and the side goes idle.
     */
    public void selectOrWait(int x, int y) {
        if (!this.selectAt(x, y)) {
            this.clearSelection();
        }

        this.returnToIdle();
    }

    /**
     * Input is taken only when not busy and not walking.
     */
    public void handleKey(short key) {
        if (!this.busy && this.state != 11) {
            this.game.setConfig(key);
            int tileX = this.game.cursorCol();
            int tileY = this.game.cursorRow();
            // Any key ends the text of state 32 or 33 on the next update.
            if (this.state == 32) {
                this.delayEnd = 0L;
            } else if (this.state == 33) {
                this.delayEnd = 0L;
            } else {
                // Bit 16 of the key is the confirm press. Other keys only reach game.setConfig
                // above.
                if ((key & 16) != 0 && !this.busy) {
                    switch(this.state) {
                        case 10:
                            if (this.selectAt(tileX, tileY)) {
                                this.game.refreshSelection();
                                return;
                            }

                            // A selected unit acts on the pressed tile: on an empty tile it moves,
                            // on an enemy tile it may attack.
                            if (this.selected >= 0) {
                                Unit unit = this.game.units[this.selected];
                                if (this.game.unitAt(tileX, tileY) == null) {
                                    // -1 from distanceAt means the tile is out of move range, so
                                    // the unit only turns toward it.
                                    if (this.game.distanceAt(tileX, tileY) == -1) {
                                        unit.turnTo(unit.directionFromDelta(unit.tileX, unit.tileY, tileX, tileY));
                                        this.game.resetDistances();
                                        this.state = 11;
                                        this.activeUnit = unit;
                                        this.nextState = 10;
                                    } else {
                                        this.game.pathStep(tileX, tileY);
                                        // pathStep leaves pathLen one past the first step. The
                                        // decrement points it at the first tile, so the unit can
                                        // face that tile.
                                        --this.game.pathLen;
                                        unit.turnTo(unit.directionFromDelta(unit.tileX, unit.tileY, this.game.pathBuf[this.game.pathLen][0], this.game.pathBuf[this.game.pathLen][1]));
                                        this.state = 11;
                                        this.activeUnit = unit;
                                        this.nextState = 10;
                                        this.game.cursorKind = 0;
                                    }
                                } else {
                                    // Only an opposing unit on a tile this side has revealed can
                                    // be chosen. The walk state then ends in attack state 12, or
                                    // in idle when canAttack refuses.
                                    TacticsController other = this.otherTactics();

                                    for(int i = other.startIndex; i < other.startIndex + other.count; ++i) {
                                        if (!this.reachable[this.game.units[i].tileX][this.game.units[i].tileY] && this.game.units[i].tileX == tileX && this.game.units[i].tileY == tileY && !this.game.units[i].dead) {
                                            this.activeUnit = unit;
                                            this.game.resetDistances();
                                            this.targetUnit = this.game.units[i];
                                            unit.turnTo(unit.directionFromDelta(unit.tileX, unit.tileY, this.targetUnit.tileX, this.targetUnit.tileY));
                                            this.state = 11;
                                            if (this.game.units[i].dead || !unit.canAttack(this.game.units[i])) {
                                                this.nextState = 10;
                                                this.game.cursorKind = 0;
                                            } else {
                                                this.nextState = 12;
                                                this.game.cursorKind = 2;
                                            }
                                        }
                                    }
                                }
                            }
                            break;
                        // States 17 to 20 are aimed commands entered through setActive. Each
                        // checks the pressed tile with the matching Unit test first.
                        case 17:
                            if (this.activeUnit.canStandAt(tileX, tileY)) {
                                this.commandMove(27, tileX, tileY);
                            } else {
                                this.selectOrWait(tileX, tileY);
                            }
                            break;
                        case 18:
                            if (this.activeUnit.canMoveTo(tileX, tileY)) {
                                this.commandMove(28, tileX, tileY);
                            } else {
                                this.selectOrWait(tileX, tileY);
                            }
                            break;
                        case 19:
                            if (this.activeUnit.canGatherAt(tileX, tileY)) {
                                this.commandMove(29, tileX, tileY);
                            } else {
                                this.selectOrWait(tileX, tileY);
                            }
                            break;
                        case 20:
                            this.targetUnit = this.game.unitAt(tileX, tileY);
                            if (this.targetUnit == null) {
                                this.selectOrWait(tileX, tileY);
                            } else if (this.activeUnit.hasDamagedAlly(this.targetUnit.tileX, this.targetUnit.tileY)) {
                                // Heal: the target must be a unit for which hasDamagedAlly holds
                                // at its tile.
                                this.timer = 15;
                                this.commandMove(21, tileX, tileY);
                            } else {
                                this.selectOrWait(tileX, tileY);
                            }
                    }
                }

            }
        }
    }

    /**
     * Puts the side into newState with unit as the actor, e.g. one of the aim states 17 to 20.
     */
    public void setActive(Unit unit, int newState) {
        this.state = newState;
        this.activeUnit = unit;
    }

    public void forwardKey(short key) {
        this.game.setPadState(key);
    }

    /**
     * Draws the overlay for the current state, clipped to a 128 by 128 area.
     */
    public void paint(Graphics graphics, Image[] images) {
        graphics.setClip(0, 0, 128, 128);
        switch(this.state) {
            case 10:
                if (this.game.currentTeam == this.team) {
                    this.game.drawPhaseIcon(graphics, this.game.actionId);
                    this.game.drawHudLeft(graphics, this.game.overlayId);
                }
                break;
            // Cases 12 and 13 fall through to the break of case 11. In state 13 the flash is drawn
            // only while the attacker can still strike.
            case 12:
            case 13:
                if (this.state != 13 || this.activeUnit.canAttack(this.targetUnit)) {
                    // With frameIndex going 3, 2, 1, 0 and -1, (frameIndex + 5) % 3 picks images
                    // 67, 66, 65, 67 and 66.
                    Image frame = images[65 + (this.frameIndex + 5) % 3];
                    // The flash sits on the tile the attacker faces, one step along
                    // Unit.directions for its direction.
                    int screenX = this.game.colToScreenX(this.activeUnit.tileX + Unit.directions[this.activeUnit.direction][0]);
                    int screenY = this.game.rowToScreenY(this.activeUnit.tileY + Unit.directions[this.activeUnit.direction][1]);
                    graphics.drawImage(frame, screenX, screenY, 0);
                }
            case 11:
            default:
                break;
            case 14:
                graphics.setColor(3158016);
                // The number is drawn twice, offset by one pixel, first in 3158016 and then in
                // 16777088, so the first copy acts as a shadow.
                graphics.drawString("" + this.damage, this.anchorX - this.game.viewX + 1, this.anchorY - 30 + this.timer - this.game.viewY + 1, 0);
                graphics.setColor(16777088);
                graphics.drawString("" + this.damage, this.anchorX - this.game.viewX, this.anchorY - 30 + this.timer - this.game.viewY, 0);
                break;
            case 16:
                // The countdown frame is drawn at the tile of the unit defeated in the attack.
                graphics.drawImage(images[62 + this.countdown % 3], this.game.colToScreenX(this.targetUnit.tileX), this.game.rowToScreenY(this.targetUnit.tileY), 0);
                break;
            case 21:
                graphics.setColor(3158016);
                graphics.drawString("+" + this.damage, this.anchorX - this.game.viewX + 1, this.anchorY - 30 + this.timer - this.game.viewY + 1, 0);
                graphics.setColor(16777088);
                graphics.drawString("+" + this.damage, this.anchorX - this.game.viewX, this.anchorY - 30 + this.timer - this.game.viewY, 0);
                break;
            case 22:
                // A slot's image shows only between firing and running out: its counter must be
                // below maxTimer and above 0.
                for(int i = 0; i < this.slotCount; ++i) {
                    if (this.slotTimers[i] > 0 && this.slotTimers[i] < this.maxTimer) {
                        int screenX = this.game.colToScreenX(this.slotPositions[i][0]);
                        int screenY = this.game.rowToScreenY(this.slotPositions[i][1]);
                        graphics.drawImage(images[62 + this.slotTimers[i] % 3], screenX, screenY, 0);
                    }
                }
                break;
            case 30:
                if (this.timer >= 0) {
                    graphics.setColor(3158016);
                    graphics.drawString("" + this.damage, this.anchorX - this.game.viewX + 1, this.anchorY - 30 + this.timer - this.game.viewY + 1, 0);
                    graphics.setColor(16777088);
                    graphics.drawString("" + this.damage, this.anchorX - this.game.viewX, this.anchorY - 30 + this.timer - this.game.viewY, 0);
                }

                if (this.countdown >= 0) {
                    graphics.drawImage(images[62 + this.countdown % 3], this.game.colToScreenX(this.lastX), this.game.rowToScreenY(this.lastY), 0);
                }
                break;
            case 32:
                this.game.drawTextBlock(graphics, 64, 64);
                break;
            case 33:
                if (!this.busy && this.team == this.game.currentTeam) {
                    this.game.drawTextBlock(graphics, 64, 64);
                }
        }

    }

    /**
     * Finds the next living, dirty unit after from in this block, wrapping round. It returns -1
     * after count tries with no match.
     */
    public int nextIndex(int from) {
        int index = from;
        // An out-of-range start, such as -1, begins the scan at startIndex.
        if (from < this.startIndex || from >= this.count + this.startIndex) {
            index = this.startIndex - 1;
        }

        int tried = 0;

        do {
            // Example: startIndex 4, count 3, from 5 tries 6, then 4, then 5, and returns -1 if
            // none of them fits.
            if (tried++ >= this.count) {
                return -1;
            }

            ++index;
            if (index >= this.count + this.startIndex) {
                index = this.startIndex;
            }
        } while(this.game.units[index].dead || !this.game.units[index].dirty);

        return index;
    }

    /**
     * Ends a walk: the selection is refreshed and game.pathLen is cleared to -1.
     */
    public void finishTurn(boolean triggered) {
        this.game.resetDistances();
        if (this.selected >= 0) {
            this.game.selectUnit(this.selected, true);
            // A unit that has not used its attack, and for which distanceAt gives -1 on all four
            // neighbouring tiles, is marked not dirty, so nextIndex passes over it.
            if (this.activeUnit.attackCooldown > this.activeUnit.attackTimer && this.game.distanceAt(this.activeUnit.tileX - 1, this.activeUnit.tileY) == -1 && this.game.distanceAt(this.activeUnit.tileX + 1, this.activeUnit.tileY) == -1 && this.game.distanceAt(this.activeUnit.tileX, this.activeUnit.tileY - 1) == -1 && this.game.distanceAt(this.activeUnit.tileX, this.activeUnit.tileY + 1) == -1) {
                this.activeUnit.dirty = false;
            }
        }

        // -1 marks the path as empty, which state 11 treats as the walk being over.
        this.game.pathLen = -1;
        if (this.nextState == 21) {
            this.timer = 15;
            this.activeUnit.heal(this.targetUnit);
            this.game.playMusic(6);
        }

        this.game.refreshSelection();
    }

    /**
     * The two sides are game.teams[0] and [1], and each returns the one that is not itself.
     */
    public TacticsController otherTactics() {
        return this.game.teams[0] != this ? this.game.teams[0] : this.game.teams[1];
    }

    /**
     * Drops the selection first when the retiring unit is the selected one, then calls die on it.
     */
    public void retire(Unit unit) {
        this.game.playMusic(3);
        if (this.selected >= 0 && unit == this.game.units[this.selected]) {
            this.clearSelection();
        }

        unit.die();
    }

    /**
     * Starts a marker path from this side's own edge row toward the row at pixel y line, and shows
     * text 72 to the other side.
     */
    public void startPath(int pixelX, int line, int pathMode) {
        this.startX = this.game.pxToCol(pixelX);
        this.stepCount = 0;
        // Team 0 starts on the bottom row and moves up, while other teams start on row 0 and move
        // down.
        if (this.team == 0) {
            this.endY = this.game.mapHeight - 1;
            this.stepSign = -1;
        } else {
            this.endY = 0;
            this.stepSign = 1;
        }

        this.startPixelX = pixelX;
        this.targetLine = line;
        this.mode = pathMode;
        // Mode 2 clears the slot positions before any are placed.
        if (this.mode == 2) {
            for(int i = 0; i < this.slotCount; ++i) {
                int[] position = this.slotPositions[i];
                this.slotPositions[i][1] = 0;
                position[0] = 0;
            }
        }

        // When the target line is the starting row, mode 2 drops its slot effects at once and
        // enters state 22.
        if (this.game.pxToRow(this.targetLine) == this.endY && this.mode == 2) {
            this.game.playMusic(3);
            this.state = 22;
            this.floodFill(this.startX, this.endY, 4);

            for(int i = 0; i < this.slotCount; ++i) {
                this.slotPositions[i][0] = this.game.clampCol(this.startX + Game.random.nextInt(4) - 2);
                this.slotPositions[i][1] = this.game.clampRow(this.endY + Game.random.nextInt(4) - 2);
                this.slotTimers[i] = this.maxTimer;
                this.addTarget(this.slotPositions[i][0], this.slotPositions[i][1]);
            }

        }

        // The marker starts at the given pixel x and the top pixel of the edge row.
        this.targetX = this.startPixelX;
        this.targetPixelY = this.game.rowToPx(this.endY);
        // The other side learns where the path began and shows text 72 there through states 31 and
        // 33.
        TacticsController other = this.otherTactics();
        other.effectX = this.targetX;
        other.effectY = this.targetPixelY;
        other.state = 31;
    }

    /**
     * Called at the start of each turn and after each text in state 33. It moves the marker one
     * stretch of stepSize rows through state 24.
     */
    public void advance() {
        this.finished = false;
        // A side recently hit or captured skips turns here until cooldown runs out.
        if (this.cooldown > 0) {
            --this.cooldown;
        } else if (this.mode >= 0) {
            int lineY = this.game.pxToRow(this.targetLine);
            // Sets where this turn's stretch ends, e.g. row 20 with stepSize 8 and stepSign -1
            // gives row 12.
            this.stopLine = this.endY + this.stepSize * this.stepSign;
            this.game.clampCursor(this.game.colToPx(this.startX), this.game.rowToPx(this.endY));
            if (lineY == this.endY) {
                ++this.stepCount;
                // At the target line, the side stays stayTurns[mode] extra turns, 1, 3 or 0 depending
                // on the mode. In mode 0 the reveal grows each turn. After that, it turns back
                // toward the far edge, or stops at an edge row.
                if (this.stepCount <= this.stayTurns[this.mode]) {
                    if (this.mode == 0) {
                        this.floodFill(this.startX, this.endY, 4 + this.stepCount);
                    } else if (this.mode == 1) {
                        this.tryHitEnemy(this.frameDelay);
                    }

                    this.tryAttackNearby(this.startX, this.endY);
                    return;
                }

                // Away from an edge row, the marker heads back to the edge it started from.
                // Example: team 0 moving up, with stepSign -1, aims again at the bottom row. On an
                // edge row the path ends.
                if (this.endY > 0 && this.endY < this.game.mapHeight - 1) {
                    if (this.stepSign > 0) {
                        this.targetLine = this.game.rowToPx(0);
                    } else {
                        this.targetLine = this.game.rowToPx(this.game.mapHeight - 1);
                    }

                    this.stepSign = -this.stepSign;
                    this.stopLine = this.endY + this.stepSize * this.stepSign;
                } else {
                    this.mode = -1;
                    return;
                }
            }

            // The cursor is placed half a stretch ahead, e.g. endY 20, stepSize 8 and stepSign -1
            // put it on row 16.
            this.game.clampCursor(this.targetX, this.game.rowToPx(this.endY + this.stepSize * this.stepSign / 2));
            this.game.cursorKind = 0;
            this.state = 24;
        }
    }

    /**
     * Checks whether this side's marker is within the squared pixel distance of the other side's
     * active marker. It returns true on a hit.
     */
    public boolean tryHitEnemy(int maxDistanceSquared) {
        TacticsController other = this.otherTactics();
        if (other.mode >= 0) {
            int dx = this.targetX - other.targetX;
            int dy = this.targetPixelY - other.targetPixelY;
            // Example: markers 30 and 40 pixels apart on the two axes give 2500, which is under
            // 4096, so they hit.
            if (dx * dx + dy * dy < maxDistanceSquared) {
                this.startFlash(other.mode, other.targetX, other.targetPixelY);
                // On a hit, this side shows the flash text for the other side's mode, and the
                // other side's path ends with a capture.
                other.startCapture();
                this.game.layoutText(69 + this.effectKind, 116, 0);
                return true;
            }
        }

        return false;
    }

    /**
     * Looks for an opposing unit of typeId 9 or 10 whose range covers tile (x, y). It returns true
     * and ends this side's path on the first one found.
     */
    public boolean tryAttackNearby(int x, int y) {
        TacticsController other = this.otherTactics();

        for(int i = other.startIndex; i < other.startIndex + other.count; ++i) {
            // Range is compared in squared tiles, e.g. range 3 covers tiles with distanceSquared
            // up to 9.
            if (!this.game.units[i].dead && (this.game.units[i].typeId == 10 || this.game.units[i].typeId == 9) && this.game.units[i].distanceSquared(x, y) <= this.game.units[i].range * this.game.units[i].range) {
                this.game.units[i].faceToward(this.game.units[i].tileX, this.game.units[i].tileY, this.game.pxToCol(this.targetX), this.game.pxToRow(this.targetPixelY));
                // The unit that catches the marker is revealed to this side, and the cursor moves
                // to it.
                this.reachable[this.game.units[i].tileX][this.game.units[i].tileY] = false;
                this.game.clampCursor(this.game.units[i].pixelX, this.game.units[i].pixelY);
                other.startFlash(this.mode, this.targetX, this.targetPixelY);
                this.startCapture();
                this.game.layoutText(73 + this.effectKind, 116, 0);
                return true;
            }
        }

        return false;
    }

    /**
     * Shows text 69 + kind through states 26 and 33, and the other side's path waits 4 turns.
     */
    public void startFlash(int kind, int x, int y) {
        this.state = 26;
        this.effectKind = kind;
        this.effectX = x;
        this.effectY = y;
        // Sets the opponent's cooldown, not this side's.
        this.otherTactics().cooldown = 4;
        this.busy = true;
    }

    /**
     * Ends this side's path and shows text 73 + its mode through states 23 and 33. This side then
     * waits 4 turns.
     */
    public void startCapture() {
        // The mode is saved in effectKind before it is cleared, so the text still knows which path
        // was captured.
        this.effectKind = this.mode;
        this.effectX = this.targetX;
        this.effectY = this.targetPixelY;
        this.state = 23;
        this.mode = -1;
        this.cooldown = 4;
        this.busy = true;
    }

    /**
     * Puts the unit at index first in the block, then orders the rest so each slot holds the
     * living unit nearest to the one before it.
     */
    public void reorderQueue(int index) {
        // A dead start is replaced by the next living dirty unit. When none exists, nothing is
        // reordered.
        if (this.game.units[index].dead) {
            index = this.nextIndex(index);
        }

        if (index < 0) {
            return;
        }

        // Swaps the chosen unit into the first slot of the block.
        if (index != this.startIndex) {
            Unit swapped = this.game.units[this.startIndex];
            this.game.units[this.startIndex] = this.game.units[index];
            this.game.units[index] = swapped;
            index = this.startIndex;
        }

        // order the rest by nearest living neighbour
        for(int i = this.startIndex; i < this.startIndex + this.count - 1; ++i) {
            int best = Integer.MAX_VALUE;
            int bestIndex = -1;

            for(int j = i + 1; j < this.startIndex + this.count; ++j) {
                if (!this.game.units[j].dead) {
                    int distance = this.game.units[i].distanceSquared(this.game.units[j].tileX, this.game.units[j].tileY);
                    if (distance < best) {
                        best = distance;
                        bestIndex = j;
                    }
                }
            }

            // Only dead units remain after slot i, so ordering stops.
            if (bestIndex < 0) {
                break;
            }

            Unit swapped = this.game.units[i + 1];
            this.game.units[i + 1] = this.game.units[bestIndex];
            this.game.units[bestIndex] = swapped;
        }

    }

    /**
     * Drops the selection and lets game recompute distances and the selection display.
     */
    public void clearSelection() {
        this.selected = -1;
        this.game.resetDistances();
        this.game.refreshSelection();
    }

    /**
     * Back to idle with busy set. State 10 clears busy at once when nothing is selected, and
     * otherwise waits for the pad on the selected unit.
     */
    public void returnToIdle() {
        this.game.cursorKind = 1;
        this.busy = true;
        this.state = 10;
    }

    /**
     * Chooses what follows a kill. For target types other than 0 and 1, a 10-step countdown plays
     * at the unit's tile in state 16. Types 0 and 1 return straight to idle.
     */
    public void prepareFollowUp(Unit unit) {
        if (unit.typeId != 1 && unit.typeId != 0) {
            this.countdown = 10;
            this.nextState = 16;
            this.lastX = unit.tileX;
            this.lastY = unit.tileY;
        } else {
            this.nextState = 10;
        }

        this.game.cursorKind = 0;
    }

    /**
     * Ends a wait, and resets the game's pad fields so the next wait starts from zero.
     */
    public void clearBusy() {
        this.busy = false;
        Game game = this.game;
        this.game.padHeld = 0;
        game.padState = 0;
    }
}
