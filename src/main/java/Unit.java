/**
 * Models one unit: its per-type stats, tile and pixel position, heading and animation state, and
 * the combat, healing, gathering and movement rules it checks against the shared Game. setup or
 * setType fills the stats from per-type tables indexed by typeId and maps the type to a category.
 * Only category 4 can stand, gather or heal, and it always fails the attack-range test.
 * attackTimer serves both as build progress, compared with buildTime, and as readiness, compared
 * with attackCooldown; attack, gather and heal set it back to 0. moveTo and turnTo start motion,
 * and each updateMove or updateTurn call advances it.
 */
public class Unit
{
    //--- 属性値
    public byte playerIndex; // ユニットの属する勢力(pindex)を表す
    public int owner;
    public int typeId;

    public int health;
    public int maxHealth;
    public int priority;

    public int range;
    public int attack;

    /**
     * Build is complete once attackTimer reaches buildTime; buildStep is a tenth of it, so 68
     * gives 6.
     */
    public int buildTime;
    public int buildStep;
    public int attackTimer;
    public int attackCooldown;

    // 座標系と配列インデックス
    public int tileX;
    public int tileY;
    /**
     * Pixel position is the drawn one; placeAt derives the tile from it, and setup converts the
     * tile to pixels.
     */
    public int pixelX;
    public int pixelY;

    public int targetX;
    public int targetY;

    public int speed;

    // 移動系
    public boolean moving;
    /**
     * Per-axis sign (-1, 0 or 1) of the move, scaled by 6 on each update.
     */
    public int stepX;
    public int stepY;

    // 姿勢系
    public boolean turning;
    public int turnTimer;
    public int turnStep;
    public int targetDir;

    // 描画系
    public boolean dirty;

    public int spriteBase;

    public int direction;
    public int displayDir;
    public int category;
    public boolean dead;

    public int damageMult[];
    public Game world = Game.getInstance();

    /**
     * Every per-type table has 13 entries indexed by typeId, and setType reads one entry from
     * each, so an id outside 0 to 12 throws.
     */
    public static final int[] attackPowers =
    { 15, 15, 60, 70, 55, 95, 130, 108, 121, 200, 180, 0, 0};

    public static final int[] speeds =
    { 5, 5, 3, 3, 3, 4, 4, 4, 4, 3, 3, 3, 3};

    public static final int[] buildTimes =
    { 30, 30, 68, 68, 58, 54, 52, 62, 56, 24, 24, 68, 76};

    public static final int[] maxHealths =
    { 100, 100, 250, 250, 200, 400, 400, 300, 350, 200, 200, 200, 200};

    public static final int[] ranges =
    { 3, 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 1, 1};

    public static final int[] cooldowns =
    { 10, 10, 18, 18, 18, 20, 20, 25, 20, 14, 14, 20, 30};

    // 攻撃を受ける向きごとの倍率 (正面, 側面, 背面)
    public static final int[][] damageMultipliers =
        {{ 0, 0, 0},
         { 0, 0, 0},
         { 27, 18, 10},
         { 36, 31, 7},
						  { 35, 15, 7},
         { 37, 27, 35},
         { 33, 26, 32},
         { 37, 16, 19},
         { 56, 25, 27},
						  { 15, 0, 0},
         { 15, 0, 0},
         { 10, 5, 5},
         { 10, 5, 5}
        };

    public static final int[] priorities =
    { 80, 80, 5, 7, 8, 12, 13, 9, 11, 6, 6, -5, -5}; 

    /**
     * Unit steps per heading: 0 is +x, 2 is -y, 4 is -x, 6 is +y, and the odd indices are the
     * diagonals between them.
     */
    public static final int[][] directions =
        {{1, 0}, {1, -1}, {0, -1},
	 {-1, -1}, {-1, 0}, {-1, 1},
	 {0, 1}, {1, 1},
        };

    // 自分の向きと攻撃者への方向のなす角から、damageMultの[0], [1], [2]のどれを使うか決める
    public int damageMultiplier(Unit attacker)
    {
        int dir = directionTo(attacker);
        int dot = directions[dir][0] * directions[direction][0] + directions[dir][1] * directions[direction][1];
        int lenA = directions[dir][0] * directions[dir][0] + directions[dir][1] * directions[dir][1];
        int lenB = directions[direction][0] * directions[direction][0] + directions[direction][1] * directions[direction][1];

        // Scaled by 32, dot²/(lenA·lenB) of 16 or less means an angle of 45 to 135 degrees, so the
        // side value applies. Facing 0 with the attacker at heading 1 gives 32/2 = 16, side; at
        // heading 0 it gives 32 with dot > 0, front; at heading 4, dot is -1, back.
        if(((dot * dot << 5) / lenA / lenB) <= 16) return damageMult[1];
        if(dot < 0) return damageMult[2];
        return damageMult[0];
    }

    public int calcDamage(Unit enemy)
    {

        // base attacking power
						  int dmg = (attack >> 1) + (attack >> 2) + Game.randomInt(attack >> 2);
						  dmg -= Game.randomInt(attackCooldown - attackTimer);

        // Categories 0 to 3 gain attack × team level / 8, so 60 at level 2 adds 15.
        if(category <= 3) dmg += (attack * world.teams[playerIndex].levels[category]) >> 3;

        int df = enemy.damageMultiplier(this);

        // Category 0 ignores the target's multiplier and deals four times the damage within
        // distanceSquared 2, which covers all eight neighbouring tiles. Other categories subtract
        // three quarters of the multiplier plus a random quarter.
        if(category == 0)
        {
            if(distanceSquared(enemy.tileX, enemy.tileY) <= 2) dmg *= 4;
        }
        else dmg -= (df >> 1) + (df >> 2) + Game.randomInt(df >> 2);

        // Category 3 gets a random bonus of up to half its attack against category 2, is halved
        // within distanceSquared 4, and is halved again against category 1.
        if(category == 3)
        {
            if(enemy.category == 2) dmg += Game.randomInt(attack >> 1);
            if(distanceSquared(enemy.tileX, enemy.tileY) <= 4) dmg >>= 1;
            if(enemy.category == 1) dmg >>= 1;
        }

        // Category 2 and 3 attackers deal a quarter against category 0, and category 2 deals a
        // quarter against category 3.
        if(enemy.category == 0)
        {
            switch(category)
        {
            case 2:
            case 3:
						  dmg >>= 2;
            break;
        }
        }

        if(category == 2)
        {
            switch(enemy.category)
        {
            case 3:
						  dmg >>= 2;
        }
        }

        return dmg;
    }

    public int attack(Unit enemy)
    {
        int dmg = calcDamage(enemy);

        // 最低ダメージ保障(10)
        if(dmg < 10) dmg = 10;

        // Health stops at 0, and the returned value is the floored damage even when it exceeds the
        // health that was left.
        enemy.health -= dmg;

        if(enemy.health <= 0)
        {
            enemy.health = 0;
            enemy.dead = true;
        }
        // canAttackAt now fails until attackTimer again reaches attackCooldown.
        this.attackTimer = 0;
        return dmg;
    }

    public boolean canAttack(Unit t)
    {
        return canAttackAt(t.tileX, t.tileY);
    }

    public boolean canAttackAt(int tx, int ty)
    {
        return inAttackRange(tx, ty) && attackTimer >= attackCooldown;
    }

    public boolean inAttackRange(int tx, int ty)
    {
        if(category == 4) return false;
        // Squared Euclidean range: range 3 accepts distanceSquared 9, so offset (2,2) at 8 is in
        // range and (3,1) at 10 is not.
        return distanceSquared(tx, ty) <= range * range;
    }

    public boolean canStandAt(int tx, int ty)
    {
        if(category != 4) return false;
        if(attackTimer < buildTime) return false;	// 未完成
        // distanceSquared 1 admits only the four orthogonal neighbours, since diagonals give 2.
        if(distanceSquared(tx, ty) != 1) return false;
        int f = world.moveCostAt(tx, ty);
        if(f == 1000 ||
           f == 100) return false;
        return true;
    }

    public boolean hasStandableNeighbor()
    {
        // 上下左右の4方向を調べる
        return
            canStandAt(tileX - 1, tileY) ||
            canStandAt(tileX + 1, tileY) ||
            canStandAt(tileX, tileY - 1) ||
            canStandAt(tileX, tileY + 1);
    }

    public void gather(int tx, int ty)
    {
        if(world.terrainAt(tx, ty) == 5)
        {
						  // Only terrain 5 is gathered; the timer restarts before floodAt is
						  // called on that tile.
						  this.attackTimer = 0;
						  this.world.floodAt(tx, ty);
        }
    }

    public boolean canGatherAt(int tx , int ty)
    {
        if(category != 4) return false;
        if(distanceSquared(tx, ty) != 1) return false;	// 遠い
        if(attackTimer < buildTime) return false;	// 未完成
        return world.terrainAt(tx, ty) == 5;
    }

    public boolean hasGatherableNeighbor()
    {
        return
            canGatherAt(tileX - 1, tileY) ||
            canGatherAt(tileX + 1, tileY) ||
            canGatherAt(tileX, tileY - 1) ||
            canGatherAt(tileX, tileY + 1);
    }

    public boolean canMoveTo(int tx, int ty)
    {
        if(attackTimer < buildTime) return false;	// 未完成
        if(distanceSquared(tx, ty) != 1) return false;	// 遠い
        // target
        TacticsController tac = this.world.teams[this.playerIndex];
        // A built unit can enter only a square that is its team's target or that the other team's
        // hasTarget reports for this player.
        if(tac.isTargetAt(tx, ty)) return true;

        // enemy's 'target'
        tac = tac.otherTactics();
        if(tac.hasTarget(tx, ty, this.playerIndex)) return true;

        return false;
    }

    public boolean hasMovableNeighbor()
    {
        return canMoveTo(tileX - 1, tileY) ||
						  canMoveTo(tileX + 1, tileY) ||
						  canMoveTo(tileX, tileY - 1) ||
						  canMoveTo(tileX, tileY + 1);
    }

    public boolean hasDamagedAlly(int tx, int ty)
    {
        if(category != 4) return false;
        // Healing readiness uses attackCooldown, not buildTime.
        if(attackTimer < attackCooldown) return false;
        if(distanceSquared(tx, ty) != 1) return false;
        Unit u = world.unitAt(tx, ty);
        return u != null && u.health != u.maxHealth && u.playerIndex == playerIndex;
    }

    public boolean hasDamagedAllyNeighbor()
    {
        return hasDamagedAlly(tileX + 1, tileY) ||
						  hasDamagedAlly(tileX - 1, tileY) ||
						  hasDamagedAlly(tileX, tileY + 1) ||
						  hasDamagedAlly(tileX, tileY - 1);
    }

    public int heal(Unit target)
    {
        // + binds tighter than >>, so the whole sum is halved: a roll of 10 gives (40 + 10) >> 1 =
        // 25.
        int hp = 40 + (Game.randomInt(attackTimer - attackCooldown)) >> 1;
        target.health += hp;
        attackTimer = 0;

						  // 回復してHPが最大値を超えたらoverし分は切り捨てられる
						  if(target.health > target.maxHealth) target.health = target.maxHealth;

						  // Returns the rolled amount, not the amount left after the clamp to
						  // maxHealth.
						  return hp;
    }

    //--- 補助

    public int distanceSquared(int tx, int ty)
    {
        return (tileX - tx) * (tileX - tx) + (tileY - ty) * (tileY - ty);
    }

    //--- Initialization, set
    // things up.
    public void setup(int x, int y, int type, int dir, byte pi, byte ow)
    {
        tileX = x;
        tileY = y;
        this.owner = ow;
        this.playerIndex = pi;
        // setType runs last and resets health, dead, moving, turning and the timer.
        setDirection(dir);

        pixelX = world.colToPx(tileX);
        pixelY = world.rowToPx(tileY);

        setType(type);
    }

    public void setType(int t)
    {
        this.typeId = t;

        // Types 0–1 map to category 0, types 2–4 to 1, types 5–8 to 2, types 9–10 to 3 and types
        // 11–12 to 4.
        switch(typeId)
        {
            case 0:
            case 1:
						  spriteBase = 96;
            category = 0;
            break;

            case 2:
            case 3:
						  spriteBase = 124;
            category = 1;
            break;

            case 4:
						  spriteBase = 78;
            category = 1;
            break;

            case 5:
            case 6:
						  spriteBase = 114;
            category = 2;
            break;

            case 7:
            case 8:
						  spriteBase = 68;
            category = 2;
            break;

            case 9: case 10:
						  spriteBase = 52;
            category = 3;
            break;
            case 11:
						  spriteBase = 87;
            category = 4;
            break;
            case 12:
						  spriteBase = 87;
            category = 4;
            break;
            default:
            break;
        }

        buildTime = buildTimes[t];
        buildStep = buildTime / 10;
        this.speed = speeds[t];
        this.attack = attackPowers[t];
        this.range = ranges[t];
        this.damageMult = damageMultipliers[t];
        this.priority = priorities[t];
        this.health = maxHealth = maxHealths[t];
        this.attackCooldown = cooldowns[t];
        this.dead = false;
        this.moving = false;
        this.turning = false;

        // dead was cleared just above, so attackTimer becomes buildTime. Every type's buildTime
        // exceeds its cooldown, so a new unit counts as built and ready.
        resetCooldown();
    }

    public int sign(int n)
    {
        if(n < 0) return -1;
        if(n > 0) return 1;
        return 0;
    }

    public void turnTo(int direction)
    {
        int diff;
						  diff = direction - this.direction;

						  if(diff != 0)
        {
            turnTimer = 1;
            turnStep = sign(diff);

            // 近い方向に回る
            if(Math.abs(diff) >= 4) turnStep = -turnStep;

            targetDir = direction;
            this.turning = true;
        }
    }

    public void updateTurn()
    {
        if(this.turning)
        {
            turnTimer--;

            // turnTo sets the timer to 1, so each 45-degree step comes on every second update.
            if(turnTimer < 0)
            {
						  setDirection(direction + turnStep);
                turnTimer = 1;

                if(direction == targetDir) this.turning = false;
            }
        }
    }

    public void moveTo(int tx, int ty)
    {
        // Targets are pixel coordinates; a target equal to the current position starts nothing.
        stepX = sign(tx - pixelX);
        stepY = sign(ty - pixelY);

        if(stepX != 0 || stepY != 0)
        {
            targetX = tx;
            targetY = ty;
            moving = true;
        }
    }

    public void updateMove()
    {
        if(moving == false) return;

        int dx = sign(targetX - pixelX);
        int dy = sign(targetY - pixelY);

        pixelX += stepX * 6;
        pixelY += stepY * 6;

        // 目標を通り過ぎたら目標位置に合わせる
        if(sign(targetX - pixelX) != dx || sign(targetY - pixelY) != dy)
        {
            // Once either axis reaches or passes its target, both axes snap to it: from x 0 toward
            // 10, a step to 6 keeps the sign, 12 flips it, and x becomes 10.
            placeAt(targetX, targetY);
            this.moving = false;
        }
        
    }

    public void placeAt(int tx, int ty)
    {
        pixelX = tx;
        pixelY = ty;

        tileX = world.pxToCol(pixelX);
        tileY = world.pxToRow(pixelY);
    }

    public void setDirection(int direction)
    {
						  this.direction = direction;
						  // Any value of 8 or more becomes 0 and any negative becomes 7, which is
						  // a true wrap only for steps of one.
						  if(this.direction >= 8) this.direction = 0;
						  if(this.direction < 0) this.direction = 7;
						  this.displayDir = this.direction;
    }

    public void faceToward(int xsrc, int ysrc, int xdst, int ydst)
    {
        setDirection(directionFromDelta(xsrc, ysrc, xdst, ydst));
    }

    public int directionTo(Unit target)
    {
        return directionFromDelta(pixelX, pixelY, target.pixelX, target.pixelY);
    }

    public int directionFromDelta(int fx, int fy, int tx, int ty)
    {
        //8方向分割
        
        int dx = tx - fx;
        int dy = ty - fy;

        // dx·10/dy picks the sector: a ratio below 0.4 in size is vertical, up to 2.3 is diagonal,
        // and beyond that is horizontal. When dy is 0, the ×100 scale puts the result in the
        // horizontal band. Right gives 0, up gives 2, (1,-1) gives 1, and equal points give 6.
        int div = dy != 0 ? dx * 10 / dy : (dx * 10) * 10;
        int dir = div < -23 ? 0 :
            div < -4 ? 1 :
            div < 4 ? 2 :
            div < 23 ? 3 : 4;

        if(dy >= 0) dir += 4;
        if(dir > 7) dir = 0;

        return dir;
    }

    public void resetCooldown()
    {
        if(dead == false) attackTimer = buildTime;
        dirty = true;
    }

    public void die()
    {
						  health = 0;
						  // 8 lies outside the headings 0 to 7.
						  displayDir = 8;
						  dead = true;
						  dirty = false;
    }
}
