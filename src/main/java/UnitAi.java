/*
 * Runs the computer side of a tactics battle as a state machine with one state number per unit
 * slot, up to 13 slots. When the controller is in state 10, each update call picks the selected
 * unit and acts on its slot state: attack, wander, flee, step along a stored path, or move toward
 * the most damaged ally. saveState and restoreState keep one earlier plan per slot, so a detour
 * can return to it. Long moves use an A* search over openList and closedList; tracePath copies the
 * result into the slot's pendingPaths, which later passes use up to six steps at a time.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class UnitAi extends TacticsController
{

    /**
     * Every per-slot array is sized 13, so slot indexes and count must stay below 13; each slot
     * gets its own pending-path vector here, so resetPlans can clear them without reallocating.
     */
    public UnitAi()
    {
        openList = new Vector(10);
        closedList = new Vector(10);
        states = new int[13];
        fallbackStates = new int[13];
        stepCounts = new int[13];
        targetCells = new int[13][2];
        targetIds = new int[13];
        pendingPaths = new Vector[13];
        units = new Unit[13];
        // Each row is {saved state, target col, target row, step count, target id}; a first entry
        // of 0 means no plan is saved.
        savedStates = new int[13][5];
        for(int i = 0; i < 13; i++)
            pendingPaths[i] = new Vector(5);

    }

    /**
     * Calls the superclass setup with true, then clears all slot plans before copying this side's
     * units into the slots; at unlockLevel above 1 it also sets the first four levels entries to
     * 1.
     */
    public void setup(int first, int unitCount, short team)
    {
        super.setup(first, unitCount, team, true);
        // resetPlans nulls every units entry, so syncUnits has to run after it, not before.
        resetPlans();
        syncUnits();
        if(game.unlockLevel > 1)
        {
            for(int k = 0; k < 4; k++)
                levels[k] = 1;

        }
    }

    /**
     * Puts every slot, including those past count, into state 2 with fallback 2, an empty path and
     * no saved plan.
     */
    public void resetPlans()
    {
        openList.removeAllElements();
        closedList.removeAllElements();
        for(int i = 0; i < 13; i++)
        {
            states[i] = 2;
            fallbackStates[i] = 2;
            pendingPaths[i].removeAllElements();
            savedStates[i][0] = 0;
            units[i] = null;
        }

    }

    /**
     * Slot i maps to game.units[startIndex + i]; slots at count and above stay null, which is why
     * loops over units stop at count.
     */
    public void syncUnits()
    {
        for(int i = 0; i < count; i++)
            units[i] = game.units[startIndex + i];

    }

    /**
     * Saves only one level: while a plan is already saved (first entry above 0) the call does
     * nothing, so the oldest plan survives until restoreState clears it.
     */
    public void saveState(int slot)
    {
        if(savedStates[slot][0] <= 0)
        {
            savedStates[slot][0] = states[slot];
            switch(states[slot])
            {
            // Any state other than 3 to 8 records just the state number and returns before the
            // target cell is copied.
            default:
                return;

            case 3:
            case 4:
            case 8:
                break;

            // States 5, 6 and 7 also keep the step count and target id, and then fall through to
            // save the cell like 3, 4 and 8.
            case 5:
            case 6:
            case 7:
                savedStates[slot][3] = stepCounts[slot];
                savedStates[slot][4] = targetIds[slot];
                break;
            }
            savedStates[slot][1] = targetCells[slot][0];
            savedStates[slot][2] = targetCells[slot][1];
        }
    }

    /**
     * Brings back the saved state and the fields saved with it, or state 2 when nothing was saved;
     * in both cases the save slot is then cleared so the next saveState can record again.
     */
    public void restoreState(int slot)
    {
        int savedState = savedStates[slot][0];
        if(savedState > 0)
        {
            states[slot] = savedState;
            switch(savedState)
            {
            // For a saved state such as 9 or 12 only the state number comes back; targetCells and
            // targetIds keep their current values.
            default:
                break;

            case 3:
            case 4:
            case 8:
                targetCells[slot][0] = savedStates[slot][1];
                targetCells[slot][1] = savedStates[slot][2];
                break;

            case 5:
            case 6:
            case 7:
                stepCounts[slot] = savedStates[slot][3];
                targetIds[slot] = savedStates[slot][4];
                targetCells[slot][0] = savedStates[slot][1];
                targetCells[slot][1] = savedStates[slot][2];
                break;
            }
        } else
        {
            states[slot] = 2;
        }
        savedStates[slot][0] = 0;
    }

    // Keeps the open list sorted by estimated total cost (index 3).
    public void addOpenNode(int node[])
    {
        // New node goes before the first queued node whose estimate is not smaller, so it goes
        // ahead of equal estimates; with estimates [10, 20, 20] and a new 20 it lands at index 1.
        boolean inserted = false;
        for(int i = 0; i < openList.size(); i++)
        {
            int queued[] = (int[])openList.elementAt(i);
            if(queued[3] < node[3])
                continue;
            openList.insertElementAt(node, i);
            inserted = true;
            break;
        }

        if(!inserted)
            openList.addElement(node);
    }

    /**
     * A raw cost of 100 from the map becomes 1000 for any unit whose category is not 0, before
     * unitCostAt adjusts it; findPath later drops any step whose final cost is 250 or more.
     */
    public int stepCost(int x, int y, Unit unit, boolean ignoreUnits)
    {
        int cost = game.moveCostFor(x, y, ignoreUnits);
        if(cost == 100 && unit.category != 0)
            cost = 1000;
        return game.unitCostAt(unit, cost, x, y);
    }

    /**
     * Scans from the end, so the most recently added node for a cell is returned; null when the
     * cell is absent.
     */
    public int[] findNode(Vector list, int x, int y)
    {
        for(int k = list.size() - 1; k >= 0; k--)
        {
            int node[] = (int[])list.elementAt(k);
            if(node[0] == x && node[1] == y)
                return node;
        }

        return null;
    }

    /**
     * Equal cost also counts as better, so a cell is not queued again at the same cost it already
     * has.
     */
    public boolean hasBetterNode(Vector list, int x, int y, int cost)
    {
        int node[] = findNode(list, x, y);
        if(node == null)
            return false;
        else
            return node[2] <= cost;
    }

    // A* search; nodes are {x, y, cost, estimate, parent index in closed list}.
    public boolean findPath(int startX, int startY, int goalX, int goalY, Unit unit, boolean ignoreUnits)
    {
        // The start node has cost and estimate 0 and parent -1; tracePath stops at that -1.
        int node[] = new int[5];
        node[0] = startX;
        node[1] = startY;
        node[3] = 0;
        node[2] = 0;
        node[4] = -1;
        // The two lists are shared fields: each search clears them, and on success closedList
        // keeps the result for tracePath.
        openList.removeAllElements();
        closedList.removeAllElements();
        addOpenNode(node);
        int expanded = 0;
        while(openList.size() > 0) 
        {
            node = (int[])openList.elementAt(0);
            openList.removeElement(node);
            // Search gives up after 200 expanded nodes and clears both lists so no partial result
            // is left for tracePath.
            if(++expanded > 200)
            {
                closedList.removeAllElements();
                openList.removeAllElements();
                return false;
            }
            // The goal is tested when popped, not when generated, and is appended last, so
            // tracePath can start from the last closed entry.
            if(node[0] == goalX && node[1] == goalY)
            {
                closedList.addElement(node);
                return true;
            }
            // Only the even entries 6, 4, 2 and 0 of Unit.directions are tried.
            for(int dir = 6; dir >= 0; dir -= 2)
            {
                int nextX = node[0] + Unit.directions[dir][0];
                int nextY = node[1] + Unit.directions[dir][1];
                int nextCost = node[2] + stepCost(nextX, nextY, unit, ignoreUnits);
                // The difference is the cost of this single step; 250 or more makes the neighbour
                // impassable.
                if(nextCost - node[2] >= 250)
                    continue;
                if(hasBetterNode(openList, nextX, nextY, nextCost))
                    continue;
                if(hasBetterNode(closedList, nextX, nextY, nextCost))
                    continue;
                int next[] = new int[5];
                next[0] = nextX;
                next[1] = nextY;
                next[2] = nextCost;
                // Estimate adds 10 per tile of Manhattan distance: cost 30 at (2,3) with goal
                // (5,7) gives 30 + 10 * (3 + 4) = 100.
                next[3] = nextCost + 10 * (Math.abs(nextX - goalX) + Math.abs(nextY - goalY));
                // The parent index is the position the current node will take when it is appended
                // to closedList after this loop, so nothing else may be added to closedList in
                // between.
                next[4] = closedList.size();
                int queued[] = findNode(openList, nextX, nextY);
                // The open-list check above already dropped any queued node costing nextCost or
                // less, so a queued node found here always costs more and is replaced.
                if(queued == null)
                    addOpenNode(next);
                else
                if(queued[2] > nextCost)
                {
                    openList.removeElement(queued);
                    addOpenNode(next);
                }
            }

            closedList.addElement(node);
        }
        closedList.removeAllElements();
        openList.removeAllElements();
        return false;
    }

    /**
     * Needs a successful findPath first. It follows parent indexes from the goal back to the
     * start, then drops the start node, so the goal is at index 0 and the first step is last: for
     * start S, cell A and goal G the path becomes [G, A].
     */
    public void tracePath(Vector path)
    {
        int i = closedList.size() - 1;
        do
        {
            int node[] = (int[])closedList.elementAt(i);
            path.addElement(node);
            i = node[4];
        } while(i != -1);
        path.removeElementAt(path.size() - 1);
    }

    /**
     * Pulls allies into the fight: every live slot in state 2, and any in state 4 or 1 whose
     * distanceSquared from unit is 16 or less, is sent toward enemy; each engage call also sets
     * the shared target.
     */
    public void assignTargets(Unit unit, Unit enemy)
    {
        for(int i = 0; i < count; i++)
        {
            Unit ally = units[i];
            if(!ally.dead)
            {
                int allyState = states[i];
                if(allyState == 2 || (allyState == 4 || allyState == 1) && unit.distanceSquared(ally.tileX, ally.tileY) <= 16)
                    engage(ally, enemy, i);
            }
        }

    }

    /**
     * Turns controller state 31 into 10 before the superclass runs, and turns off followUp.
     */
    public int endTurn()
    {
        game.cursorKind = 0;
        if(state == 31)
            state = 10;
        super.endTurn();
        followUp = false;
        if(mode < 0)
        {
            // When mode is negative, the first of the three flags that is set picks the mode for a
            // path started at the support cell, but only once cooldown has dropped to 0 or below.
            int pathMode = -1;
            for(int j = 0; j < 3; j++)
            {
                if(!flags[j])
                    continue;
                pathMode = j;
                break;
            }

            if(pathMode >= 0 && cooldown <= 0)
            {
                int pixelX = game.colToPx(supportCol);
                int line = game.rowToPx(supportRow);
                startPath(pixelX, line, pathMode);
            }
        }
        // A live selected unit gets its ally targets recomputed before its index is returned;
        // otherwise -1.
        if(selected >= 0 && !game.units[selected].dead)
        {
            reassignPaths();
            game.setHudMode(0);
            return selected;
        } else
        {
            return -1;
        }
    }

    public boolean tryMove()
    {
        // A failed move still reports true while the shared target is alive and the selected unit
        // can attack it.
        boolean moved = super.tryMove();
        if(!moved)
        {
            Unit unit = game.units[selected];
            if(target != null && !target.dead && unit.canAttack(target))
            {
                return true;
            }
        }
        return moved;
    }

    /**
     * Compares by distanceSquared with a strict less-than, so ties keep the lowest unit index;
     * enemies at 10000 or more are never chosen, and null comes back when none qualify.
     */
    public Unit findNearestEnemy(Unit unit)
    {
        int nearest = -1;
        int nearestDistance = 10000;
        TacticsController other = otherTactics();
        for(int k = other.startIndex; k < other.startIndex + other.count; k++)
        {
            Unit enemy = game.units[k];
            if(enemy.dead)
                continue;
            int distance = unit.distanceSquared(enemy.tileX, enemy.tileY);
            if(distance < nearestDistance)
            {
                nearestDistance = distance;
                nearest = k;
            }
        }

        if(nearest >= 0)
            return game.units[nearest];
        else
            return null;
    }

    /**
     * Contact means either unit can reach the other with an attack, or their distanceSquared is
     * under 16; a dead unit on either side is never in contact.
     */
    public boolean inContact(Unit unit, Unit enemy)
    {
        if(unit.dead || enemy.dead)
            return false;
        return unit.inAttackRange(enemy.tileX, enemy.tileY) || enemy.inAttackRange(unit.tileX, unit.tileY) || unit.distanceSquared(enemy.tileX, enemy.tileY) < 16;
    }

    /**
     * Sends each live category-4 unit that is not in state 5, 6, 10 or 12 toward the ally missing
     * the most health. Since the comparison is strict and starts at 0, allies at full health are
     * never picked, and ties keep the lower slot.
     */
    public void reassignPaths()
    {
        for(int i = 0; i < count; i++)
        {
            Unit unit = units[i];
            if(unit.dead || unit.category != 4)
                continue;
            int unitState = states[i];
            if(unitState == 5 || unitState == 6 || unitState == 12 || unitState == 10)
                continue;
            int mostMissing = 0;
            int patientSlot = -1;
            for(int j = 0; j < count; j++)
            {
                Unit ally = units[j];
                int missing = ally.maxHealth - ally.health;
                if(ally.dead || unit == ally || missing <= mostMissing)
                    continue;
                mostMissing = missing;
                patientSlot = j;
            }

            if(patientSlot >= 0)
            {
                // The current plan is saved so restoreState can return to it after the ally trip;
                // clearing the path forces a new search toward the ally's cell.
                saveState(i);
                states[i] = 12;
                Unit patient = units[patientSlot];
                targetCells[i][0] = patient.tileX;
                targetCells[i][1] = patient.tileY;
                targetIds[i] = patient.owner;
                pendingPaths[i].removeAllElements();
            }
        }

    }

    /**
     * Skips the save from state 2, since restoreState falls back to state 2 anyway; the cleared
     * path makes the next pass search again toward the enemy's current cell.
     */
    public void engage(Unit unit, Unit enemy, int slot)
    {
        if(states[slot] != 2)
            saveState(slot);
        states[slot] = 4;
        targetCells[slot][0] = enemy.tileX;
        targetCells[slot][1] = enemy.tileY;
        target = enemy;
        pendingPaths[slot].removeAllElements();
    }

    /**
     * Only the first enemy in contact, by unit index, is acted on. Category-4 units switch to flee
     * state 11 and keep their plan; the others engage.
     */
    public boolean tryAttack(Unit unit, int slot)
    {
        TacticsController other = otherTactics();
        for(int j = other.startIndex; j < other.startIndex + other.count; j++)
        {
            Unit enemy = game.units[j];
            if(inContact(unit, enemy))
            {
                if(unit.category != 4)
                {
                    engage(unit, enemy, slot);
                } else
                {
                    saveState(slot);
                    states[slot] = 11;
                }
                return true;
            }
        }

        return false;
    }

    /**
     * Ends this unit's decisions: deselecting lets update pick the next unit. The step count is
     * kept in state 5 because it is the countdown that case 5 uses.
     */
    public void resetUnit(int slot)
    {
        units[slot].dirty = false;
        selected = -1;
        game.resetDistances();
        if(states[slot] != 5)
            stepCounts[slot] = 0;
    }

    /**
     * Higher is better: with damage 40 against 30 health and a weight of 80 the score is 90. Units
     * of category 4 or above add no weight.
     */
    public int scoreAttack(Unit unit, Unit enemy)
    {
        byte weight = 0;
        if(unit.category < 4)
            weight = weightTable[unit.category][enemy.category];
        return unit.calcDamage(enemy) - enemy.health + weight;
    }

    public Unit findBestTarget(Unit unit)
    {
        // Only the first five attackable enemies by index are scored; later ones are skipped.
        Unit candidates[] = new Unit[5];
        int candidateCount = 0;
        TacticsController other = otherTactics();
        for(int k = other.startIndex; k < other.startIndex + other.count; k++)
        {
            Unit enemy = game.units[k];
            if(!enemy.dead && unit.canAttack(enemy) && candidateCount < 5)
                candidates[candidateCount++] = enemy;
        }

        int best = -1;
        // Ties keep the earlier candidate, and null comes back when no enemy can be attacked.
        int bestScore = -10000;
        for(int k = 0; k < candidateCount; k++)
        {
            int score = scoreAttack(unit, candidates[k]);
            if(score > bestScore)
            {
                bestScore = score;
                best = k;
            }
        }

        if(best < 0)
        {
            return null;
        } else
        {
            return candidates[best];
        }
    }

    public void handleIdle(Unit unit, int slot)
    {
        // A step count of 1 means the contact check already ran, so the unit just ends its
        // decisions.
        if(stepCounts[slot] == 1)
        {
            resetUnit(slot);
        } else
        {
            if(!tryAttack(unit, slot))
            {
                resetUnit(slot);
                return;
            }
            stepCounts[slot] = 1;
            // assignTargets gets the shared target, which engage has just set unless the unit is
            // category 4.
            if(game.unlockLevel > 0)
                assignTargets(unit, target);
        }
    }

    public void update()
    {
        // Controller states other than 10, 23 and 26 go to the superclass.
        game.spareCounter = 0;
        switch(state)
        {
        default:
            super.update();
            break;

        case 23:
        case 26:
            state = 10;
            busy = true;
            break;

        // Picks the next unit when none is selected and ends the side's turn when none is left.
        case 10:
            if(selected < 0)
            {
                selected = nextIndex(selected);
                Game.getInstance().cursorKind = 0;
                if(selected < 0)
                {
                    game.endTurn();
                    return;
                }
            }
            Unit unit = game.units[selected];
            int col = unit.tileX;
            int row = unit.tileY;
            if(followUp)
                game.clampCursor(unit.pixelX, unit.pixelY);
            // Unless followUp is on, decisions wait until updatePad returns 0 for the unit's tile.
            if(followUp || game.updatePad(col, row) == 0)
            {
                // Slot stays 2 if the unit is not found among the slots.
                int slot = 2;
                for(int j = 0; j < count; j++)
                    if(units[j] == unit)
                        slot = j;

                game.selectUnit(selected, true);
                TacticsController other = otherTactics();
                switch(states[slot])
                {
                default:
                    break;

                // Flee: with the nearest enemy at distanceSquared 36 or more the old plan returns.
                // Otherwise the reachable neighbour farthest from the enemy becomes a one-step
                // move (state 8) that returns to 11. With no enemy the state stays 11.
                case 11:
                    int farthest = 0;
                    int fleeDir = -1;
                    target = findNearestEnemy(unit);
                    if(target != null)
                        if(target.distanceSquared(col, row) >= 36)
                        {
                            restoreState(slot);
                        } else
                        {
                            for(int dir = 6; dir >= 0; dir -= 2)
                            {
                                int nextCol = col + Unit.directions[dir][0];
                                int nextRow = row + Unit.directions[dir][1];
                                int distance = target.distanceSquared(nextCol, nextRow);
                                // Strict comparison from 0 keeps the first direction tried (6
                                // first) on ties and skips cells where distanceAt is -1.
                                if(distance > farthest && game.distanceAt(nextCol, nextRow) != -1)
                                {
                                    farthest = distance;
                                    fleeDir = dir;
                                }
                            }

                            if(fleeDir < 0)
                            {
                                restoreState(slot);
                            } else
                            {
                                fallbackStates[slot] = 11;
                                targetCells[slot][0] = col + Unit.directions[fleeDir][0];
                                targetCells[slot][1] = row + Unit.directions[fleeDir][1];
                                states[slot] = 8;
                            }
                        }
                    break;

                case 1:
                    handleIdle(unit, slot);
                    break;

                case 9:
                    target = null;
                    // Below unlockLevel 1 the unit keeps the enemy stored by id; from level 1 it
                    // picks the best-scoring enemy in range.
                    if(game.unlockLevel < 1)
                    {
                        int targetIndex = game.unitIndexById(targetIds[slot]);
                        if(targetIndex >= 0)
                            target = game.units[targetIndex];
                    } else
                    {
                        target = findBestTarget(unit);
                    }
                    // A unit not yet adjacent (distanceSquared above 2) steps to the neighbour
                    // that gets it closest to the target, among cells where distanceAt is at least
                    // attackCooldown, then comes back to state 9.
                    if(target != null && (unit.category == 0 || game.unlockLevel > 0) && unit.distanceSquared(target.tileX, target.tileY) > 2)
                    {
                        boolean approach = false;
                        int closest = unit.distanceSquared(target.tileX, target.tileY);
                        for(int dir = Unit.directions.length - 2; dir >= 0; dir -= 2)
                        {
                            int nextCol = col + Unit.directions[dir][0];
                            int nextRow = row + Unit.directions[dir][1];
                            int distance = target.distanceSquared(nextCol, nextRow);
                            if(distance < closest && game.distanceAt(nextCol, nextRow) >= unit.attackCooldown)
                            {
                                closest = distance;
                                targetCells[slot][0] = nextCol;
                                targetCells[slot][1] = nextRow;
                                approach = true;
                            }
                        }

                        if(approach)
                        {
                            fallbackStates[slot] = 9;
                            states[slot] = 8;
                        }
                    }
                    // Still in state 9 means no approach step was chosen, so the attack starts
                    // now: the unit turns to face the target and the controller goes to state 11
                    // with 12 queued next.
                    if(states[slot] == 9)
                        if(target != null && unit.canAttack(target) && !target.dead)
                        {
                            activeUnit = unit;
                            pendingPaths[slot].removeAllElements();
                            game.resetDistances();
                            targetUnit = target;
                            busy = true;
                            int facing = unit.directionFromDelta(col, row, targetUnit.tileX, targetUnit.tileY);
                            unit.turnTo(facing);
                            state = 11;
                            nextState = 12;
                            game.cursorKind = 2;
                        } else
                        {
                            restoreState(slot);
                        }
                    break;

                // One step toward the stored cell; when pathStep leaves no step (pathLen below 0),
                // nothing changes here and finishTurn returns the slot to its fallback.
                case 8:
                    int goalCol = targetCells[slot][0];
                    int goalRow = targetCells[slot][1];
                    game.pathStep(goalCol, goalRow);
                    if(--game.pathLen >= 0)
                    {
                        int facing = unit.directionFromDelta(col, row, goalCol, goalRow);
                        unit.turnTo(facing);
                        activeUnit = unit;
                        state = 11;
                        nextState = 10;
                        game.cursorKind = 0;
                    }
                    break;

                case 2:
                    target = findNearestEnemy(unit);
                    if(target != null)
                    {
                        // A positive step count means this unit already made its move, so it is
                        // cleared and the unit finishes.
                        if(stepCounts[slot] > 0)
                        {
                            stepCounts[slot] = 0;
                            resetUnit(slot);
                        } else
                        if(unit.category == 4 && inContact(unit, target))
                        {
                            stepCounts[slot] = 1;
                            states[slot] = 11;
                            if(game.unlockLevel > 0)
                                assignTargets(unit, target);
                        } else
                        if(inContact(unit, target))
                        {
                            stepCounts[slot] = 1;
                            engage(unit, target, slot);
                            if(game.unlockLevel > 0)
                                assignTargets(unit, target);
                        } else
                        {
                            // With no enemy in contact the unit wanders: it picks uniformly among
                            // reachable neighbour cells, and the step count of 1 makes the next
                            // pass end its decisions.
                            int moves[][] = new int[4][2];
                            int moveCount = 0;
                            for(int dir = 6; dir >= 0; dir -= 2)
                            {
                                int nextCol = col + Unit.directions[dir][0];
                                int nextRow = row + Unit.directions[dir][1];
                                if(game.distanceAt(nextCol, nextRow) == -1)
                                    continue;
                                moves[moveCount][0] = nextCol;
                                moves[moveCount][1] = nextRow;
                                moveCount++;
                            }

                            if(moveCount > 0)
                            {
                                int pick = Game.random.nextInt(moveCount);
                                fallbackStates[slot] = 2;
                                targetCells[slot][0] = moves[pick][0];
                                targetCells[slot][1] = moves[pick][1];
                                stepCounts[slot] = 1;
                                states[slot] = 8;
                            } else
                            {
                                resetUnit(slot);
                            }
                        }
                    } else
                    {
                        resetUnit(slot);
                    }
                    break;

                // Countdown: with a count of 3 the unit ends its decisions on two passes and
                // returns to its fallback state on the third.
                case 5:
                    if(--stepCounts[slot] <= 0)
                        states[slot] = fallbackStates[slot];
                    else
                        resetUnit(slot);
                    break;

                case 6:
                    // The fallback state is taken if the enemy whose owner matches the stored id
                    // is in the enemy range; handleIdle runs either way.
                    for(int j = other.startIndex; j < other.startIndex + other.count; j++)
                        if(game.units[j].owner == targetIds[slot])
                            states[slot] = fallbackStates[slot];

                    handleIdle(unit, slot);
                    break;

                case 3:
                case 4:
                case 12:
                    target = findNearestEnemy(unit);
                    // An attackable enemy turns state 4 into 9, keeping the old plan; the attack
                    // itself happens on the next pass.
                    if(states[slot] == 4 && target != null && unit.canAttack(target))
                    {
                        saveState(slot);
                        targetIds[slot] = target.owner;
                        if(game.unlockLevel > 0)
                            assignTargets(unit, target);
                        states[slot] = 9;
                        break;
                    }
                    if(pendingPaths[slot].size() > 0)
                    {
                        // Follow the stored path as far as possible within the next six steps.
                        boolean found = false;
                        int reach = 6;
                        int last = pendingPaths[slot].size() - 1;
                        if(last + 1 < reach)
                            reach = last + 1;
                        int step[] = null;
                        int stepIndex = -1;
                        int pathSize = pendingPaths[slot].size();
                        for(int k = 0; k < reach; k++)
                        {
                            // Entries are scanned from the next step forward; the last reachable
                            // one wins, so with 10 entries and reachable indexes 9, 8, 7 and 5 the
                            // step is index 5.
                            int node[] = (int[])pendingPaths[slot].elementAt(pathSize - 1 - k);
                            if(game.distanceAt(node[0], node[1]) != -1)
                            {
                                step = node;
                                stepIndex = pathSize - 1 - k;
                                found = true;
                            }
                        }

                        if(!found)
                        {
                            if(states[slot] == 12 && unit.attackTimer >= unit.attackCooldown)
                                states[slot] = 10;
                            else
                                restoreState(slot);
                        } else
                        {
                            game.pathStep(step[0], step[1]);
                            if(--game.pathLen >= 0)
                            {
                                int facing = unit.directionFromDelta(col, row, game.pathBuf[game.pathLen][0], game.pathBuf[game.pathLen][1]);
                                unit.turnTo(facing);
                                activeUnit = unit;
                                state = 11;
                                nextState = 10;
                                game.cursorKind = 0;
                                // Removes all entries from stepIndex to the end, size minus
                                // stepIndex of them: with 10 entries and stepIndex 5, entries 0 to
                                // 4 are left.
                                for(int k = pendingPaths[slot].size() - stepIndex; k > 0; k--)
                                    pendingPaths[slot].removeElementAt(pendingPaths[slot].size() - 1);

                            } else
                            if(states[slot] == 12 && unit.attackTimer >= unit.attackCooldown)
                                states[slot] = 10;
                            else
                                resetUnit(slot);
                        }
                        // In state 12 the path is always thrown away, so each pass searches again
                        // toward the ally's current cell.
                        if(states[slot] == 12)
                            pendingPaths[slot].removeAllElements();
                        break;
                    }
                    // Temporarily mark the ally to reach as dead so its own cell does not block the path.
                    boolean hidAlly = false;
                    int allyIndex = 0;
                    if(states[slot] == 12)
                    {
                        allyIndex = game.unitIndexById(targetIds[slot]);
                        Unit ally = game.units[allyIndex];
                        if(!ally.dead)
                        {
                            ally.dead = true;
                            hidAlly = true;
                        }
                    }
                    // In state 12 the search uses ignoreUnits; a failed search returns to the
                    // saved plan.
                    if(!findPath(col, row, targetCells[slot][0], targetCells[slot][1], unit, states[slot] == 12))
                        restoreState(slot);
                    else
                    {
                        tracePath(pendingPaths[slot]);
                        // One entry left means the goal is the next cell; none means the unit
                        // already stands on it.
                        if(pendingPaths[slot].size() <= 1)
                        {
                            if(states[slot] == 12)
                            {
                                if(unit.attackTimer >= unit.attackCooldown)
                                    states[slot] = 10;
                                else
                                    resetUnit(slot);
                            } else
                            {
                                restoreState(slot);
                            }
                            closedList.removeAllElements();
                        }
                    }
                    // The ally's dead flag comes back whether or not the search succeeded, before
                    // any other code looks at it.
                    if(hidAlly)
                    {
                        game.units[allyIndex].dead = false;
                    }
                    break;

                // Uses the stored id with no range check on the returned index; when the unit has
                // a damaged ally at that ally's cell it issues command 21 there, otherwise it
                // returns to the old plan.
                case 10:
                    int targetIndex = game.unitIndexById(targetIds[slot]);
                    targetUnit = game.units[targetIndex];
                    if(unit.hasDamagedAlly(targetUnit.tileX, targetUnit.tileY))
                    {
                        activeUnit = unit;
                        commandMove(21, targetUnit.tileX, targetUnit.tileY);
                    } else
                    {
                        restoreState(slot);
                    }
                    break;
                }
            }
            break;
        }
    }

    public void handleKey(short key)
    {
        // The first key with bit 0x40 clears busy and turns on followUp, which skips the pad wait
        // in update and hides the phase icon.
        if(!followUp && (key & 0x40) != 0)
        {
            clearBusy();
            followUp = true;
        }
    }

    public void forwardKey(short key)
    {
    }

    /**
     * A unit that ends a one-step move (state 8), or reaches the ally in state 12 ready to act,
     * stays selected so update can decide for it again; otherwise it is deselected unless
     * triggered is true.
     */
    public void finishTurn(boolean triggered)
    {
        if(selected >= 0)
        {
            Unit unit = game.units[selected];
            unit.dirty = false;
            int slot = 0;
            // Slot stays 0 if the selected unit is not found among the slots.
            for(int j = 0; j < count; j++)
                if(units[j] == game.units[selected])
                    slot = j;

            boolean unitDone = true;
            if(states[slot] == 8)
            {
                states[slot] = fallbackStates[slot];
                unitDone = false;
            }
            if(states[slot] == 12 && unit.attackTimer >= unit.attackCooldown)
            {
                states[slot] = 10;
                unitDone = false;
            }
            if(!triggered && unitDone)
                selected = -1;
        }
        super.finishTurn(triggered);
    }

    /**
     * Setting mode to -1 with cooldown 4 means endTurn will not start a path until cooldown drops
     * to 0 or below.
     */
    public void startCapture()
    {
        effectKind = mode;
        mode = -1;
        cooldown = 4;
        state = 10;
    }

    public void paint(Graphics g, Image images[])
    {
        super.paint(g, images);
        if(!followUp)
            game.drawPhaseIcon(g, 1);
    }

    public void absorbNearby(Unit unit)
    {
    }

    /**
     * Every slot holding a saved plan goes back to it, and the save is cleared.
     */
    public void clearPaths()
    {
        for(int i = 0; i < count; i++)
            if(savedStates[i][0] != 0)
                restoreState(i);

    }

    /**
     * Shared by every findPath call; closedList also holds the last successful search until
     * tracePath reads it.
     */
    public Vector openList;
    public Vector closedList;
    public int supportCol;
    public int supportRow;
    /**
     * One target field shared by all slots; engage, findNearestEnemy and findBestTarget overwrite
     * it.
     */
    public Unit target;
    public int states[];
    public int fallbackStates[];
    public int stepCounts[];
    public int targetCells[][];
    public int targetIds[];
    /**
     * Each vector holds path nodes with the goal at index 0 and the next step last.
     */
    public Vector pendingPaths[];
    public Unit units[];
    public int savedStates[][];
    /**
     * Indexed by attacker category, then enemy category; only categories 0 to 3 have rows, and
     * scoreAttack adds the entry to its score.
     */
    public static final byte weightTable[][] = {
        {
            30, 0, 80, 100, 90
        }, {
            100, 50, 0, 80, 75
        }, {
            0, 100, 50, 70, 80
        }, {
            40, 0, 100, 60, 80
        }
    };

}
