import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class UnitAi extends TacticsController
{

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
        savedStates = new int[13][5];
        for(int i = 0; i < 13; i++)
            pendingPaths[i] = new Vector(5);

    }

    public void setup(int i, int j, short word0)
    {
        super.setup(i, j, word0, true);
        resetPlans();
        syncUnits();
        if(game.unlockLevel > 1)
        {
            for(int k = 0; k < 4; k++)
                levels[k] = 1;

        }
    }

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

    public void syncUnits()
    {
        for(int i = 0; i < count; i++)
            units[i] = game.units[startIndex + i];

    }

    public void saveState(int i)
    {
        if(savedStates[i][0] <= 0)
        {
            savedStates[i][0] = states[i];
            switch(states[i])
            {
            default:
                return;

            case 3: // '\003'
            case 4: // '\004'
            case 8: // '\b'
                break;

            case 5: // '\005'
            case 6: // '\006'
            case 7: // '\007'
                savedStates[i][3] = stepCounts[i];
                savedStates[i][4] = targetIds[i];
                break;
            }
            savedStates[i][1] = targetCells[i][0];
            savedStates[i][2] = targetCells[i][1];
        }
    }

    public void restoreState(int i)
    {
        int j = savedStates[i][0];
        if(j > 0)
        {
            states[i] = j;
            switch(j)
            {
            default:
                break;

            case 3: // '\003'
            case 4: // '\004'
            case 8: // '\b'
                targetCells[i][0] = savedStates[i][1];
                targetCells[i][1] = savedStates[i][2];
                break;

            case 5: // '\005'
            case 6: // '\006'
            case 7: // '\007'
                stepCounts[i] = savedStates[i][3];
                targetIds[i] = savedStates[i][4];
                targetCells[i][0] = savedStates[i][1];
                targetCells[i][1] = savedStates[i][2];
                break;
            }
        } else
        {
            states[i] = 2;
        }
        savedStates[i][0] = 0;
    }

    // Keeps the open list sorted by estimated total cost (index 3).
    public void addOpenNode(int ai[])
    {
        boolean flag = false;
        for(int i = 0; i < openList.size(); i++)
        {
            int ai1[] = (int[])openList.elementAt(i);
            if(ai1[3] < ai[3])
                continue;
            openList.insertElementAt(ai, i);
            flag = true;
            break;
        }

        if(!flag)
            openList.addElement(ai);
    }

    public int stepCost(int i, int j, Unit unit, boolean flag)
    {
        int k = game.moveCostFor(i, j, flag);
        if(k == 100 && unit.category != 0)
            k = 1000;
        return game.unitCostAt(unit, k, i, j);
    }

    public int[] findNode(Vector vector, int i, int j)
    {
        for(int k = vector.size() - 1; k >= 0; k--)
        {
            int ai[] = (int[])vector.elementAt(k);
            if(ai[0] == i && ai[1] == j)
                return ai;
        }

        return null;
    }

    public boolean hasBetterNode(Vector vector, int i, int j, int k)
    {
        int ai[] = findNode(vector, i, j);
        if(ai == null)
            return false;
        else
            return ai[2] <= k;
    }

    // A* search; nodes are {x, y, cost, estimate, parent index in closed list}.
    public boolean findPath(int i, int j, int k, int l, Unit unit, boolean flag)
    {
        int ai[] = new int[5];
        ai[0] = i;
        ai[1] = j;
        ai[3] = 0;
        ai[2] = 0;
        ai[4] = -1;
        openList.removeAllElements();
        closedList.removeAllElements();
        addOpenNode(ai);
        int i1 = 0;
        while(openList.size() > 0) 
        {
            ai = (int[])openList.elementAt(0);
            openList.removeElement(ai);
            if(++i1 > 200)
            {
                closedList.removeAllElements();
                openList.removeAllElements();
                return false;
            }
            if(ai[0] == k && ai[1] == l)
            {
                closedList.addElement(ai);
                return true;
            }
            for(int j1 = 6; j1 >= 0; j1 -= 2)
            {
                int k1 = ai[0] + Unit.directions[j1][0];
                int l1 = ai[1] + Unit.directions[j1][1];
                int i2 = ai[2] + stepCost(k1, l1, unit, flag);
                if(i2 - ai[2] >= 250)
                    continue;
                if(hasBetterNode(openList, k1, l1, i2))
                    continue;
                if(hasBetterNode(closedList, k1, l1, i2))
                    continue;
                int ai1[] = new int[5];
                ai1[0] = k1;
                ai1[1] = l1;
                ai1[2] = i2;
                ai1[3] = i2 + 10 * (Math.abs(k1 - k) + Math.abs(l1 - l));
                ai1[4] = closedList.size();
                int ai2[] = findNode(openList, k1, l1);
                if(ai2 == null)
                    addOpenNode(ai1);
                else
                if(ai2[2] > i2)
                {
                    openList.removeElement(ai2);
                    addOpenNode(ai1);
                }
            }

            closedList.addElement(ai);
        }
        closedList.removeAllElements();
        openList.removeAllElements();
        return false;
    }

    public void tracePath(Vector vector)
    {
        int i = closedList.size() - 1;
        do
        {
            int ai[] = (int[])closedList.elementAt(i);
            vector.addElement(ai);
            i = ai[4];
        } while(i != -1);
        vector.removeElementAt(vector.size() - 1);
    }

    public void assignTargets(Unit unit, Unit unit1)
    {
        for(int i = 0; i < count; i++)
        {
            Unit unit2 = units[i];
            if(!unit2.dead)
            {
                int j = states[i];
                if(j == 2 || (j == 4 || j == 1) && unit.distanceSquared(unit2.tileX, unit2.tileY) <= 16)
                    engage(unit2, unit1, i);
            }
        }

    }

    public int endTurn()
    {
        game.cursorKind = 0;
        if(state == 31)
            state = 10;
        super.endTurn();
        followUp = false;
        if(mode < 0)
        {
            int i = -1;
            for(int j = 0; j < 3; j++)
            {
                if(!flags[j])
                    continue;
                i = j;
                break;
            }

            if(i >= 0 && cooldown <= 0)
            {
                int k = game.colToPx(side);
                int l = game.rowToPx(lane);
                startPath(k, l, i);
            }
        }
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

    public Unit findNearestEnemy(Unit unit)
    {
        int i = -1;
        int j = 10000;
        TacticsController tacticscontroller = otherTactics();
        for(int k = tacticscontroller.startIndex; k < tacticscontroller.startIndex + tacticscontroller.count; k++)
        {
            Unit unit1 = game.units[k];
            if(unit1.dead)
                continue;
            int l = unit.distanceSquared(unit1.tileX, unit1.tileY);
            if(l < j)
            {
                j = l;
                i = k;
            }
        }

        if(i >= 0)
            return game.units[i];
        else
            return null;
    }

    public boolean isSafeMove(Unit unit, Unit unit1)
    {
        if(unit.dead || unit1.dead)
            return false;
        return unit.inAttackRange(unit1.tileX, unit1.tileY) || unit1.inAttackRange(unit.tileX, unit.tileY) || unit.distanceSquared(unit1.tileX, unit1.tileY) < 16;
    }

    public void reassignPaths()
    {
        for(int i = 0; i < count; i++)
        {
            Unit unit = units[i];
            if(unit.dead || unit.category != 4)
                continue;
            int k = states[i];
            if(k == 5 || k == 6 || k == 12 || k == 10)
                continue;
            int j = 0;
            int l = -1;
            for(int i1 = 0; i1 < count; i1++)
            {
                Unit unit1 = units[i1];
                int j1 = unit1.maxHealth - unit1.health;
                if(unit1.dead || unit == unit1 || j1 <= j)
                    continue;
                j = j1;
                l = i1;
            }

            if(l >= 0)
            {
                saveState(i);
                states[i] = 12;
                Unit unit2 = units[l];
                targetCells[i][0] = unit2.tileX;
                targetCells[i][1] = unit2.tileY;
                targetIds[i] = unit2.owner;
                pendingPaths[i].removeAllElements();
            }
        }

    }

    public void engage(Unit unit, Unit unit1, int i)
    {
        if(states[i] != 2)
            saveState(i);
        states[i] = 4;
        targetCells[i][0] = unit1.tileX;
        targetCells[i][1] = unit1.tileY;
        target = unit1;
        pendingPaths[i].removeAllElements();
    }

    public boolean tryAttack(Unit unit, int i)
    {
        TacticsController tacticscontroller = otherTactics();
        for(int j = tacticscontroller.startIndex; j < tacticscontroller.startIndex + tacticscontroller.count; j++)
        {
            Unit unit1 = game.units[j];
            if(isSafeMove(unit, unit1))
            {
                if(unit.category != 4)
                {
                    engage(unit, unit1, i);
                } else
                {
                    saveState(i);
                    states[i] = 11;
                }
                return true;
            }
        }

        return false;
    }

    public void resetUnit(int i)
    {
        units[i].dirty = false;
        selected = -1;
        game.resetDistances();
        if(states[i] != 5)
            stepCounts[i] = 0;
    }

    public int scoreAttack(Unit unit, Unit unit1)
    {
        byte byte0 = 0;
        if(unit.category < 4)
            byte0 = weightTable[unit.category][unit1.category];
        return unit.calcDamage(unit1) - unit1.health + byte0;
    }

    public Unit findBestTarget(Unit unit)
    {
        Unit aunit[] = new Unit[5];
        int i = 0;
        TacticsController tacticscontroller = otherTactics();
        for(int k = tacticscontroller.startIndex; k < tacticscontroller.startIndex + tacticscontroller.count; k++)
        {
            Unit unit2 = game.units[k];
            if(!unit2.dead && unit.canAttack(unit2) && i < 5)
                aunit[i++] = unit2;
        }

        int j = -1;
        int l = -10000;
        for(int i1 = 0; i1 < i; i1++)
        {
            int j1 = scoreAttack(unit, aunit[i1]);
            if(j1 > l)
            {
                l = j1;
                j = i1;
            }
        }

        if(j < 0)
        {
            return null;
        } else
        {
            Unit unit1 = aunit[j];
            return unit1;
        }
    }

    public void handleIdle(Unit unit, int i)
    {
        if(stepCounts[i] == 1)
        {
            resetUnit(i);
        } else
        {
            if(!tryAttack(unit, i))
            {
                resetUnit(i);
                return;
            }
            stepCounts[i] = 1;
            if(game.unlockLevel > 0)
                assignTargets(unit, target);
        }
    }

    public void update()
    {
        game.spareCounter = 0;
        switch(state)
        {
        default:
            super.update();
            break;

        case 23: // '\027'
        case 26: // '\032'
            state = 10;
            busy = true;
            break;

        case 10: // '\n'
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
            int i = unit.tileX;
            int j2 = unit.tileY;
            if(followUp)
                game.clampCursor(unit.pixelX, unit.pixelY);
            if(followUp || game.updatePad(i, j2) == 0)
            {
                int i1 = 2;
                for(int j1 = 0; j1 < count; j1++)
                    if(units[j1] == unit)
                        i1 = j1;

                game.selectUnit(selected, true);
                TacticsController tacticscontroller = otherTactics();
                switch(states[i1])
                {
                default:
                    break;

                case 11: // '\013'
                    int k1 = 0;
                    int j3 = -1;
                    target = findNearestEnemy(unit);
                    if(target != null)
                        if(target.distanceSquared(i, j2) >= 36)
                        {
                            restoreState(i1);
                        } else
                        {
                            for(int k3 = 6; k3 >= 0; k3 -= 2)
                            {
                                int j4 = i + Unit.directions[k3][0];
                                int k4 = j2 + Unit.directions[k3][1];
                                int i5 = target.distanceSquared(j4, k4);
                                if(i5 > k1 && game.distanceAt(j4, k4) != -1)
                                {
                                    k1 = i5;
                                    j3 = k3;
                                }
                            }

                            if(j3 < 0)
                            {
                                restoreState(i1);
                            } else
                            {
                                fallbackStates[i1] = 11;
                                targetCells[i1][0] = i + Unit.directions[j3][0];
                                targetCells[i1][1] = j2 + Unit.directions[j3][1];
                                states[i1] = 8;
                            }
                        }
                    break;

                case 1: // '\001'
                    handleIdle(unit, i1);
                    break;

                case 9: // '\t'
                    target = null;
                    if(game.unlockLevel < 1)
                    {
                        int k2 = game.unitIndexById(targetIds[i1]);
                        if(k2 >= 0)
                            target = game.units[k2];
                    } else
                    {
                        target = findBestTarget(unit);
                    }
                    if(target != null && (unit.category == 0 || game.unlockLevel > 0) && unit.distanceSquared(target.tileX, target.tileY) > 2)
                    {
                        boolean flag = false;
                        int l3 = unit.distanceSquared(target.tileX, target.tileY);
                        for(int l4 = Unit.directions.length - 2; l4 >= 0; l4 -= 2)
                        {
                            int l5 = i + Unit.directions[l4][0];
                            int j6 = j2 + Unit.directions[l4][1];
                            int j7 = target.distanceSquared(l5, j6);
                            if(j7 < l3 && game.distanceAt(l5, j6) >= unit.attackCooldown)
                            {
                                l3 = j7;
                                targetCells[i1][0] = l5;
                                targetCells[i1][1] = j6;
                                flag = true;
                            }
                        }

                        if(flag)
                        {
                            fallbackStates[i1] = 9;
                            states[i1] = 8;
                        }
                    }
                    if(states[i1] == 9)
                        if(target != null && unit.canAttack(target) && !target.dead)
                        {
                            activeUnit = unit;
                            pendingPaths[i1].removeAllElements();
                            game.resetDistances();
                            targetUnit = target;
                            busy = true;
                            int k7 = unit.directionFromDelta(i, j2, targetUnit.tileX, targetUnit.tileY);
                            unit.turnTo(k7);
                            state = 11;
                            nextState = 12;
                            game.cursorKind = 2;
                        } else
                        {
                            restoreState(i1);
                        }
                    break;

                case 8: // '\b'
                    int l2 = targetCells[i1][0];
                    int l1 = targetCells[i1][1];
                    game.pathStep(l2, l1);
                    if(--game.pathLen >= 0)
                    {
                        int i8 = unit.directionFromDelta(i, j2, l2, l1);
                        unit.turnTo(i8);
                        activeUnit = unit;
                        state = 11;
                        nextState = 10;
                        game.cursorKind = 0;
                    }
                    break;

                case 2: // '\002'
                    target = findNearestEnemy(unit);
                    if(target != null)
                    {
                        if(stepCounts[i1] > 0)
                        {
                            stepCounts[i1] = 0;
                            resetUnit(i1);
                        } else
                        if(unit.category == 4 && isSafeMove(unit, target))
                        {
                            stepCounts[i1] = 1;
                            states[i1] = 11;
                            if(game.unlockLevel > 0)
                                assignTargets(unit, target);
                        } else
                        if(isSafeMove(unit, target))
                        {
                            stepCounts[i1] = 1;
                            engage(unit, target, i1);
                            if(game.unlockLevel > 0)
                                assignTargets(unit, target);
                        } else
                        {
                            int ai[][] = new int[4][2];
                            int i4 = 0;
                            for(int l7 = 6; l7 >= 0; l7 -= 2)
                            {
                                int l8 = i + Unit.directions[l7][0];
                                int k9 = j2 + Unit.directions[l7][1];
                                if(game.distanceAt(l8, k9) == -1)
                                    continue;
                                ai[i4][0] = l8;
                                ai[i4][1] = k9;
                                i4++;
                            }

                            if(i4 > 0)
                            {
                                int k8 = Game.random.nextInt(i4);
                                fallbackStates[i1] = 2;
                                targetCells[i1][0] = ai[k8][0];
                                targetCells[i1][1] = ai[k8][1];
                                stepCounts[i1] = 1;
                                states[i1] = 8;
                            } else
                            {
                                resetUnit(i1);
                            }
                        }
                    } else
                    {
                        resetUnit(i1);
                    }
                    break;

                case 5: // '\005'
                    if(--stepCounts[i1] <= 0)
                        states[i1] = fallbackStates[i1];
                    else
                        resetUnit(i1);
                    break;

                case 6: // '\006'
                    for(int i2 = tacticscontroller.startIndex; i2 < tacticscontroller.startIndex + tacticscontroller.count; i2++)
                        if(game.units[i2].owner == targetIds[i1])
                            states[i1] = fallbackStates[i1];

                    handleIdle(unit, i1);
                    break;

                case 3: // '\003'
                case 4: // '\004'
                case 12: // '\f'
                    target = findNearestEnemy(unit);
                    if(states[i1] == 4 && target != null && unit.canAttack(target))
                    {
                        saveState(i1);
                        targetIds[i1] = target.owner;
                        if(game.unlockLevel > 0)
                            assignTargets(unit, target);
                        states[i1] = 9;
                        break;
                    }
                    if(pendingPaths[i1].size() > 0)
                    {
                        // Follow the stored path as far as possible within the next six steps.
                        boolean flag1 = false;
                        int i6 = 6;
                        int l6 = pendingPaths[i1].size() - 1;
                        if(l6 + 1 < i6)
                            i6 = l6 + 1;
                        int ai1[] = null;
                        int k6 = -1;
                        int j8 = pendingPaths[i1].size();
                        for(int i9 = 0; i9 < i6; i9++)
                        {
                            int ai2[] = (int[])pendingPaths[i1].elementAt(j8 - 1 - i9);
                            if(game.distanceAt(ai2[0], ai2[1]) != -1)
                            {
                                ai1 = ai2;
                                k6 = j8 - 1 - i9;
                                flag1 = true;
                            }
                        }

                        if(!flag1)
                        {
                            if(states[i1] == 12 && unit.attackTimer >= unit.attackCooldown)
                                states[i1] = 10;
                            else
                                restoreState(i1);
                        } else
                        {
                            game.pathStep(ai1[0], ai1[1]);
                            if(--game.pathLen >= 0)
                            {
                                int j9 = unit.directionFromDelta(i, j2, game.pathBuf[game.pathLen][0], game.pathBuf[game.pathLen][1]);
                                unit.turnTo(j9);
                                activeUnit = unit;
                                state = 11;
                                nextState = 10;
                                game.cursorKind = 0;
                                for(int j10 = pendingPaths[i1].size() - k6; j10 > 0; j10--)
                                    pendingPaths[i1].removeElementAt(pendingPaths[i1].size() - 1);

                            } else
                            if(states[i1] == 12 && unit.attackTimer >= unit.attackCooldown)
                                states[i1] = 10;
                            else
                                resetUnit(i1);
                        }
                        if(states[i1] == 12)
                            pendingPaths[i1].removeAllElements();
                        break;
                    }
                    // Temporarily mark the ally to reach as dead so its own cell does not block the path.
                    boolean flag2 = false;
                    int j5 = 0;
                    if(states[i1] == 12)
                    {
                        j5 = game.unitIndexById(targetIds[i1]);
                        Unit unit3 = game.units[j5];
                        if(!unit3.dead)
                        {
                            unit3.dead = true;
                            flag2 = true;
                        }
                    }
                    if(!findPath(i, j2, targetCells[i1][0], targetCells[i1][1], unit, states[i1] == 12))
                        restoreState(i1);
                    else
                    {
                        tracePath(pendingPaths[i1]);
                        if(pendingPaths[i1].size() <= 1)
                        {
                            if(states[i1] == 12)
                            {
                                if(unit.attackTimer >= unit.attackCooldown)
                                    states[i1] = 10;
                                else
                                    resetUnit(i1);
                            } else
                            {
                                restoreState(i1);
                            }
                            closedList.removeAllElements();
                        }
                    }
                    if(flag2)
                    {
                        Unit unit4 = game.units[j5];
                        unit4.dead = false;
                    }
                    break;

                case 10: // '\n'
                    int k3 = game.unitIndexById(targetIds[i1]);
                    targetUnit = game.units[k3];
                    if(unit.hasDamagedAlly(targetUnit.tileX, targetUnit.tileY))
                    {
                        activeUnit = unit;
                        commandMove(21, targetUnit.tileX, targetUnit.tileY);
                    } else
                    {
                        restoreState(i1);
                    }
                    break;
                }
            }
            break;
        }
    }

    public void handleKey(short word0)
    {
        if(!followUp && (word0 & 0x40) != 0)
        {
            clearBusy();
            followUp = true;
        }
    }

    public void forwardKey(short word0)
    {
    }

    public void finishTurn(boolean flag)
    {
        if(selected >= 0)
        {
            Unit unit = game.units[selected];
            unit.dirty = false;
            int i = 0;
            for(int j = 0; j < count; j++)
                if(units[j] == game.units[selected])
                    i = j;

            boolean flag1 = true;
            if(states[i] == 8)
            {
                states[i] = fallbackStates[i];
                flag1 = false;
            }
            if(states[i] == 12 && unit.attackTimer >= unit.attackCooldown)
            {
                states[i] = 10;
                flag1 = false;
            }
            if(!flag && flag1)
                selected = -1;
        }
        super.finishTurn(flag);
    }

    public void startCapture()
    {
        effectKind = mode;
        mode = -1;
        cooldown = 4;
        state = 10;
    }

    public void paint(Graphics g, Image aimage[])
    {
        super.paint(g, aimage);
        if(!followUp)
            game.drawPhaseIcon(g, 1);
    }

    public void absorbNearby(Unit unit)
    {
    }

    public void clearPaths()
    {
        for(int i = 0; i < count; i++)
            if(savedStates[i][0] != 0)
                restoreState(i);

    }

    public Vector openList;
    public Vector closedList;
    public int side;
    public int lane;
    public Unit target;
    public int states[];
    public int fallbackStates[];
    public int stepCounts[];
    public int targetCells[][];
    public int targetIds[];
    public Vector pendingPaths[];
    public Unit units[];
    public int savedStates[][];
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
