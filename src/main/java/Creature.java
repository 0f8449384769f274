/**
 * Runs one game actor: the constructor sets stats from a type code 0..8, and loadType places the
 * actor and fills per-type drawing tables that all instances share. Each frame, tick runs a
 * per-type decision method (engage, aimAt, throwAt, rangedAttack or lobAt) against game.actors[0];
 * type 0 instead targets through acquireTarget, and handleKey turns keys into states. tick then
 * copies nextState and nextDirection into state and direction, runs the per-type animate method
 * that picks frameId and calls move, and recomputes screen and draw coordinates. draw reads the
 * values tick leaves behind, so a frame should tick before it draws.
 */
public final class Creature {
    /**
     * State codes kept in state and nextState. Callers only write nextState, through setNextState;
     * tick copies it into state at the start of the update, and each animate method switches on
     * that copy.
     */
    public static final byte STATE_IDLE = 0;
    public static final byte STATE_FALL = 1;
    public static final byte STATE_ATTACK = 2;
    public static final byte STATE_CHARGE = 3;
    public static final byte STATE_RECOVER = 4;
    public static final byte STATE_HURT = 5;
    public static final byte STATE_CHASE = 7;
    public static final byte STATE_DYING = 9;
    public static final byte STATE_RETREAT = 14;
    public static final byte STATE_GRAB = 15;

    /**
     * Direction codes are compass steps times two, so the eight values are the even numbers 0..14
     * out of 16 slots. pickNewDirection and turnToward do their arithmetic mod 16, and drawEffect
     * indexes directionOffsets by facing / 2. In move, canStep and canMove, DIR_N increases posY
     * and DIR_S decreases it.
     */
    public static final byte DIR_E = 0 * 2;
    public static final byte DIR_NE = 1 * 2;
    public static final byte DIR_N = 2 * 2;
    public static final byte DIR_NW = 3 * 2;
    public static final byte DIR_W = 4 * 2;
    public static final byte DIR_SW = 5 * 2;
    public static final byte DIR_S = 6 * 2;
    public static final byte DIR_SE = 7 * 2;

    public byte state;
    /**
     * Requested state. It takes effect when the next tick copies it into state, so every step of
     * one tick sees the same state.
     */
    public byte nextState;
    public String name;
    /**
     * Static and overwritten by every constructor, so all creatures and the static helpers share
     * the last screen passed in.
     */
    public static GameScreen2 game;
    public boolean active = false;

    /**
     * World position of the collision box that width and height span. move and canStep test its
     * corners against Camera; screenX and screenY are its projection through Camera.toScreenX and
     * toScreenY.
     */
    public int posX;
    public int posY;
    public int width;
    public int height;
    public int screenX;
    public int screenY;
    public int spriteWidth;
    public int animLength;
    /**
     * Top-left point for drawParts, rebuilt at the end of each tick from screenX, spriteWidth and
     * the offsets of the current frame.
     */
    public int drawX;
    public int drawY;
    /**
     * Per-frame drawing offsets that loadOffsets copies from offsetTables; tick uses offsetXAlt
     * instead of offsetX when the frame is mirrored.
     */
    public int offsetX;
    public int offsetXAlt;
    public int extra;
    public int offsetY;
    public short hp;
    public short maxHp;
    /**
     * Pixels moved per tick while walking. It is 0 for types 7 and 8, so their walking steps leave
     * them in place.
     */
    public byte moveStep;
    /**
     * chargeTime builds up in addCharge, and every 10 units become one chargeLevel, up to 3. A
     * grab spends one level.
     */
    public byte chargeTime;
    public byte chargeLevel;
    /**
     * Position in the current frame sequence. setNextState resets it, and tick resets it again
     * when the state actually changes.
     */
    public int frameIndex;
    /**
     * Frame sequence for the current tick. tick clears it first, and each animate branch builds a
     * fresh array before reading from it.
     */
    public byte[] frames;
    public byte direction;
    /**
     * Candidate steps from chase: slot 0 holds the horizontal step and slot 1 the vertical one,
     * and -1 means no step on that axis.
     */
    public byte[] pathDirs = new byte[2];
    public byte nextDirection;
    /**
     * Direction toward the current target. For type 0 it can differ from direction, the way it
     * walks; the two combine to pick strafing frames.
     */
    public byte facing;
    public boolean hasTarget;
    public int idleTimer;
    public boolean mirrored;
    /**
     * Counts down once per tick from the 3 that loadType sets. takeDamage only lowers hp once it
     * reaches 0, so a freshly placed creature shows hit effects but loses no health for its first
     * ticks.
     */
    byte hitDelay;
    byte frameId;
    /**
     * Selects the stats, the three cached tables, the decision method and the animate method.
     */
    byte type;
    byte spriteId;
    /**
     * Team 0 shots go into game.pendingLines and other teams' shots into game.sparks. The health
     * bar and aura are only drawn for non-zero teams.
     */
    byte team;
    /**
     * Index into game.actors from findNearestSprite; -1 means nothing was found.
     */
    int targetIndex;
    /**
     * Muzzle-flash playback: startEffect sets the flag and resets the index, and drawEffect shows
     * one flash frame per draw until its sequence ends.
     */
    boolean effectActive;
    byte effectIndex;
    /**
     * Picks cooldown and burstCount through setAttackMode and the flash sequence in drawEffect.
     * Mode 1 also makes fireAt spawn three shots. Types built with -1 match no case in either
     * switch.
     */
    int attackMode;
    /**
     * chaseRange is the half-size of the square that inChaseRange tests. sightRange is the smaller
     * square in which chase stops walking and turns to face the target; attackInFront also uses it
     * as its reach.
     */
    public int chaseRange;
    public int sightRange;
    /**
     * Strike box as x, y, w, h. updateHitBox zeroes w and h every tick and swaps in a new array
     * only on striking frames.
     */
    public short[] hitBox = new short[4];
    /**
     * Percent chance that spawnProjectile uses the tight 1-pixel scatter instead of the 6-pixel
     * one.
     */
    public int fireChance;
    /**
     * cooldown is the number of ticks between shots. tick counts cooldownTimer down, and fireAt
     * and turnToward refuse to shoot while it is above 0, then reload it from cooldown.
     */
    int cooldown;
    int cooldownTimer;
    /**
     * Passed to game.addEntry with each shot; setAttackMode or the constructor sets it per type.
     */
    int burstCount;
    boolean showAura;
    /**
     * Score that takeDamage passes to game.addScore when a non-zero type dies.
     */
    int rewardValue;
    /**
     * Gate shared by throwAt and the type 5 and 6 animations. Firing a projectile sets it, throwAt
     * does nothing while it is true, the idle animation clears it once frameIndex reaches 30, and
     * the attack only hands back to idle while it is false.
     */
    boolean busy;
    /**
     * Ticks an attack holds for types 5 and 6, or the wind-up lasts for type 8. throwAt and lobAt
     * shorten it as hp falls.
     */
    int attackFrames;
    /**
     * Static per-type caches with nine slots, one for each type code. loadType fills a slot only
     * on first use, and every instance of that type shares it.
     */
    static byte[][][] frameParts = new byte[9][][];
    static byte[][][] offsetTables = new byte[9][][];
    static byte[][][] regionTables = new byte[9][][];
    /**
     * takeDamage sets it to 5; draw shows the health bar and counts it down, so the bar appears
     * for five draws after a hit.
     */
    byte flashTimer;
    /**
     * Cycles 0..2 in drawAura and selects the 32-pixel column of the second aura image.
     */
    int animTick;
    /**
     * Last inChaseRange result that engage stored.
     */
    public boolean inRange;
    /**
     * Centre of the target at the last decision. Attack frames played on later ticks aim at it.
     */
    int targetX;
    int targetY;
    /**
     * Tick counter that idleTick uses to time standing and wandering.
     */
    int idleCounter;
    /**
     * Counts calls in regenerate between single points of healing.
     */
    int regenTick;
    /**
     * Actor indexes that findNearbySprites returned when the fire key was pressed. The grab throws
     * at them on its frame 2.
     */
    byte[] nearbyTargets;
    /**
     * Scratch values for drawParts: the region row and the transform flags of the part being
     * drawn.
     */
    byte partIndex;
    byte partFlags;
    /**
     * Flash offsets for type 0, one x,y row per facing, indexed by facing / 2 in drawEffect.
     */
    static byte directionOffsets[][] = new byte[][]{{12, -14}, {0, -18}, {-12, -14}, {-13, -19}, {-14, -26}, {0, -39}, {14, -26}, {13, -19}};
    /**
     * Rows are indexed by the effect sequence values 0..3 and are passed whole to Painter.drawRegion.
     */
    static byte flashRegions[][] = new byte[][]{{0, 0, 13, 13}, {13, 0, 22, 22}, {35, 0, 19, 19}, {54, 0, 21, 22}};
    /**
     * Each row matches the flashRegions row with the same index.
     */
    static byte flashOffsets[][] = new byte[][]{{7, 6, 7, 6}, {11, 11, 11, 11}, {10, 9, 10, 9}, {11, 10, 11, 11}};
    /**
     * Score popup state: startScorePopup arms it, and drawScorePopup advances popupFrame for four
     * draws before stopping.
     */
    boolean popupRunning;
    byte popupFrame;
    int popupAmount;

    /**
     * type must be 0..8, because loadType indexes the nine-slot static caches with it. Stats not
     * set by a case keep Java defaults. The creature starts at (x, y) facing DIR_W in STATE_IDLE.
     */
    public Creature(GameScreen2 gs, int x, int y, int type, int team) {
        // Assigned before the switch because the world-dependent cases read game.world and
        // loadType reads its tables through game.
        game = gs;

        this.team = (byte) team;

        chargeTime = 0;
        chargeLevel = 0;

        popupRunning = false;

        busy = false;

        switch (type) {
            case 0:
                spriteWidth = 12;
                animLength = 36;
                width = 4;
                height = 4;
                moveStep = 2;
                spriteId = 90;
                attackMode = 2;
                maxHp = 30;
                hp = maxHp;
                chaseRange = sightRange = 48;
                fireChance = 80;
                // Recomputes cooldown and burstCount for mode 2, giving 5 ticks and a burst of 2.
                // Every other type sets those two fields directly.
                setAttackMode(attackMode);
                break;

            case 1:
                spriteWidth = 12;
                animLength = 39;
                width = 4;
                height = 4;
                moveStep = 1;
                spriteId = 91;
                attackMode = -1;
                cooldown = 5;
                fireChance = 50;
                // health and reward grow with the world number
                switch (game.world) {
                    case 0:
                    case 1:
                        maxHp = 8;
                        rewardValue = 20;
                        break;
                    case 2:
                    case 3:
                        maxHp = 12;
                        rewardValue = 40;
                        break;
                    case 4:
                    case 5:
                        maxHp = 16;
                        rewardValue = 60;
                        break;
                    case 6:
                    case 7:
                        maxHp = 20;
                        rewardValue = 80;
                        break;
                }
                // A game.world outside 0..7 matches no case, leaving maxHp, rewardValue and so hp
                // at 0.
                hp = maxHp;
                chaseRange = 64;
                sightRange = 48;
                burstCount = 1;
                break;

            case 2:
                spriteWidth = 12;
                animLength = 39;
                width = 4;
                height = 4;
                moveStep = 2;
                spriteId = 92;
                attackMode = -1;
                // Same per-world steps as type 1, with lower health: 4, 6, 8 or 10.
                switch (game.world) {
                    case 0:
                    case 1:
                        maxHp = 4;
                        rewardValue = 20;
                        break;
                    case 2:
                    case 3:
                        maxHp = 6;
                        rewardValue = 40;
                        break;
                    case 4:
                    case 5:
                        maxHp = 8;
                        rewardValue = 60;
                        break;
                    case 6:
                    case 7:
                        maxHp = 10;
                        rewardValue = 80;
                        break;
                }
                hp = maxHp;
                chaseRange = 64;
                sightRange = 10;
                burstCount = 5;
                break;

            case 3:
                spriteWidth = 12;
                animLength = 38;
                width = 4;
                height = 4;
                moveStep = 1;
                spriteId = 93;
                attackMode = -1;
                switch (game.world) {
                    case 0:
                    case 1:
                        maxHp = 6;
                        rewardValue = 20;
                        break;
                    case 2:
                    case 3:
                        maxHp = 9;
                        rewardValue = 40;
                        break;
                    case 4:
                    case 5:
                        maxHp = 12;
                        rewardValue = 60;
                        break;
                    case 6:
                    case 7:
                        maxHp = 15;
                        rewardValue = 80;
                        break;
                }
                hp = maxHp;
                chaseRange = 64;
                sightRange = 48;
                burstCount = 10;
                break;

            case 4:
                spriteWidth = 12;
                animLength = 45;
                width = 4;
                height = 4;
                moveStep = 2;
                spriteId = 94;
                attackMode = 2;
                cooldown = 5;
                fireChance = 50;
                maxHp = 60;
                hp = maxHp;
                chaseRange = sightRange = 160;
                burstCount = 1;
                rewardValue = 100 * 2;
                break;

            case 5:
                spriteWidth = 12;
                animLength = 41;
                width = 4;
                height = 4;
                moveStep = 2;
                spriteId = 95;
                attackMode = -1;
                maxHp = 50;
                hp = maxHp;
                chaseRange = sightRange = 160;
                attackFrames = 6;
                burstCount = 5;
                rewardValue = 50 * 2;
                break;

            case 6:
                spriteWidth = 12;
                animLength = 40;
                width = 4;
                height = 4;
                moveStep = 2;
                spriteId = 96;
                attackMode = -1;
                maxHp = 80;
                hp = maxHp;
                chaseRange = sightRange = 160;
                attackFrames = 6;
                burstCount = 5;
                rewardValue = 200 * 2;
                break;

            case 7:
                spriteWidth = 12;
                animLength = 42;
                width = 4;
                height = 4;
                // A move step of 0 leaves this type in place, so only its decision and attack
                // frames matter.
                moveStep = 0;
                spriteId = 97;
                attackMode = 3;
                cooldown = 5;
                fireChance = 50;
                maxHp = 100;
                hp = maxHp;
                chaseRange = sightRange = 160;
                burstCount = 1;
                rewardValue = 5;
                break;

            case 8:
                spriteWidth = 12;
                animLength = 39;
                width = 4;
                height = 4;
                moveStep = 0;
                spriteId = 98;
                attackMode = -1;
                maxHp = 70;
                hp = maxHp;
                chaseRange = sightRange = 160;
                attackFrames = 21;
                burstCount = 10;
                rewardValue = 150 * 2;
                break;
        }
        loadType(type, x, y, DIR_W, STATE_IDLE);
    }

    /**
     * Sets the shot timing for a mode: 0 gives 5 ticks and a burst of 1, 1 gives 10 ticks and 3, 2
     * gives 5 and 2, 3 gives 5 and 3. Any other mode still stores attackMode but leaves cooldown
     * and burstCount unchanged.
     */
    public void setAttackMode(int mode) {

        attackMode = mode;

        switch (attackMode) {
            case 0:
                cooldown = 5;
                burstCount = 1;
                break;

            case 1:
                cooldown = 10;
                burstCount = 3;
                break;

            case 2:
                cooldown = 5;
                burstCount = 2;
                break;

            case 3:
                cooldown = 5;
                burstCount = 3;
                break;
        }
    }

    /**
     * Caches the three tables for the type on first use, places the creature and resets its
     * animation. Only the first creature of each type reads the files; later ones reuse the static
     * slots.
     */
    public void loadType(int type, int x, int y, int dir, int st) {
        this.type = (byte) type;
        // A null slot means no creature of this type has loaded yet; the table stays cached for
        // the rest of the run.
        if (regionTables[type] == null) {
            regionTables[type] = game.readByteTable("r" + type + ".dat");
        }
        if (frameParts[type] == null) {
            frameParts[type] = game.readRoleTable("f" + type + ".dat");
        }
        if (offsetTables[type] == null) {
            offsetTables[type] = game.readByteTable("s" + type + ".dat");
        }
        posX = x;
        posY = y;
        // Projected at once so that screenX and screenY are valid even before the first tick.
        // drawX and drawY are still only set by tick.
        screenX = Camera.toScreenX(posX, posY);
        screenY = Camera.toScreenY(posX, posY);
        state = (byte) st;
        nextState = (byte) st;
        direction = (byte) dir;
        nextDirection = (byte) dir;
        frameIndex = 0;
        frameId = 0;
        // Gives the three ticks of damage immunity that takeDamage checks.
        hitDelay = 3;
        mirrored = false;
    }

    /**
     * Turns a quarter, half or three-quarter circle at random. Shifting nextInt right by one makes
     * it non-negative, so % 3 gives 0..2 and the turn is 4, 8 or 12 slots. Example: from DIR_W (8)
     * with a roll of 1, (8 + 8) % 16 = 0, DIR_E. Type 0 keeps its direction.
     */
    public void pickNewDirection() {
        if (type == 0) {
            return;
        }
        nextDirection = (byte) ((direction + (((game.random.nextInt() >>> 1) % 3) + 1) * 4) % 16);
    }

    public void updateHitBox() {
        // Only the length fields are cleared, so the box is empty except on the striking frames
        // below, which appear in the attack sequences of animate and animateMelee.
        hitBox[2] = hitBox[3] = 0;
        switch (type) {
            case 0:
                if (frameId == 57 || frameId == 61) {
                    hitBox = hitBoxFor(direction, 8);
                }
                break;
            case 2:
                if (frameId == 6 || frameId == 15) {
                    hitBox = hitBoxFor(direction, 8);
                }
                break;
        }
    }

    /**
     * Builds a box distance deep beyond the facing edge and twice distance wide, centred on that
     * edge; diagonal directions give an all-zero box. Example: posX 100, posY 50, width and height
     * 4, DIR_E, distance 8 gives x 104, y 50 + 2 - 8 = 44, w 8, h 16. DIR_N starts at posY +
     * height because N increases y.
     */
    public short[] hitBoxFor(int dir, int distance) {
        int x = 0;
        int y = 0;
        int w = 0;
        int h = 0;

        switch (dir) {
            case DIR_E:
                x = posX + width;
                y = posY + height / 2 - distance;
                w = distance;
                h = distance + distance;
                break;
            case DIR_W:
                x = posX - distance;
                y = posY + height / 2 - distance;
                w = distance;
                h = distance + distance;
                break;
            case DIR_N:
                x = posX + width / 2 - distance;
                y = posY + height;
                w = distance + distance;
                h = distance;
                break;
            case DIR_S:
                x = posX + width / 2 - distance;
                y = posY - distance;
                w = distance + distance;
                h = distance;
                break;
        }
        return new short[]{(short) x, (short) y, (short) w, (short) h};
    }

    /**
     * Moves on each axis separately, so a creature blocked on one axis still slides along the
     * other. d is the probe offset: the leading edge plus the step. Both corners of that edge are
     * tested. On a hit, the position snaps to the blocking tile index times 8 (minus width when
     * moving right, plus 8 when moving left), and pickNewDirection runs. If tileOf returns 3 while
     * moving right with width 4, posX becomes 24 - 4 = 20.
     */
    public void move(int dx, int dy) {
        int d;
        // Loaded here so the draw offsets follow the frame just chosen; the animate methods call
        // move(0, 0) while standing still for this reason.
        loadOffsets(frameId);

        d = dx > 0 ? width - 1 : 0;
        d += dx;

        // on a blocked tile, snap against it and pick another direction
        if (!Camera.isFree(d + posX, posY)) {
            if (dx < 0) {
                posX = ((Camera.tileOf(d + posX)) * 8) + 8;
            } else if (dx > 0) {
                posX = ((Camera.tileOf(d + posX)) * 8) - width;
            }
            pickNewDirection();
        } else if (!Camera.isFree(d + posX, posY + height - 1)) {
            if (dx < 0) {
                posX = ((Camera.tileOf(d + posX)) * 8) + 8;
            } else if (dx > 0) {
                posX = ((Camera.tileOf(d + posX)) * 8) - width;
            }
            pickNewDirection();
        } else {
            posX += dx;
        }

        // The vertical probe uses posX as the horizontal pass just left it.
        d = dy > 0 ? height - 1 : 0;
        d += dy;

        if (!Camera.isFree(posX, d + posY)) {
            if (dy < 0) {
                posY = ((Camera.tileOf(d + posY)) * 8) + 8;
            } else if (dy > 0) {
                posY = ((Camera.tileOf(d + posY)) * 8) - height;
            }
            pickNewDirection();
        } else if (!Camera.isFree(posX + width - 1, d + posY)) {
            if (dy < 0) {
                posY = ((Camera.tileOf(d + posY)) * 8) + 8;
            } else if (dy > 0) {
                posY = ((Camera.tileOf(d + posY)) * 8) - height;
            }
            pickNewDirection();
        } else {
            posY += dy;
        }
    }

    /**
     * Draws a red 50-pixel track at the top right of the view and a yellow fill of 50 * hp / maxHp
     * pixels over it, using integer division. Example: hp 15 of 60 fills 12 pixels.
     */
    public void drawHealthBar(int z) {
        Painter.drawRect((byte) 1, Camera.x + Camera.viewWidth - 51, Camera.y + 23, 50, 5, true, 20, 0xff0000, z);
        Painter.drawRect((byte) 1, Camera.x + Camera.viewWidth - 51, Camera.y + 23, 50 * hp / maxHp, 5, true, 20, 0xffff00, z);
    }

    /**
     * Draws the aura, shadow, sprite parts, score popup and muzzle flash in that order, all with
     * one depth key built from screenY.
     */
    public void draw() {

        // Only non-zero teams show the bar, and the countdown happens here, so it lasts five draws
        // rather than five ticks.
        if (team != 0) {
            if (flashTimer > 0) {
                drawHealthBar(30000);
                flashTimer--;
            }
        }

        // Type 0 keeps being drawn at zero health so its fall and dying frames can play; every
        // other type disappears.
        if (hp <= 0 && type != 0) {
            return;
        }

        int z = screenY + width;

        drawAura(z);

        drawShadow(screenX, screenY + height, 20, 10, z);

        drawParts(drawX, drawY, frameId, z);

        drawScorePopup(posX, posY, z);

        drawEffect();
    }

    /**
     * Draws two layers under a marked creature. The first alternates between columns 0 and 32
     * every two frames, because frameCount % 4 / 2 yields 0, 0, 1, 1. The second steps through
     * animTick.
     */
    public void drawAura(int z) {
        if (showAura && team != 0) {
            Painter.drawImageRegion(27, screenX - 16, screenY + height + height, (GameMIDlet.frameCount % 4 / 2) * 32, 0, 32, 32, 36, (byte) 0, z);
            Painter.drawImageRegion(71, screenX - 16, screenY + height + 10, animTick * 32, 0, 32, 21, 36, (byte) 0, z);
        }
        // animTick advances on every draw, even while no aura is shown.
        if (++animTick >= 3) {
            animTick = 0;
        }
    }

    /**
     * Draws a filled ellipse centred on x, reaching ry/2 below y; y2 is only the depth. On odd
     * frames it shrinks by 2 and 1, which makes it flicker. Example: rx 20 becomes 18 on odd
     * frames, with its left edge at x - 9.
     */
    public static void drawShadow(int x, int y, int rx, int ry, int y2) {
        rx += GameMIDlet.frameCount % 2 == 0 ? 0 : -2;
        ry += GameMIDlet.frameCount % 2 == 0 ? 0 : -1;

        Painter.drawArc((byte) 2, x - rx / 2, y + ry / 2, rx, ry, 0, 360, true, 36, 0x3b3b3b, y2);
    }

    /**
     * Order matters. The decision method runs first and writes nextState, nextDirection and the
     * target point. Dead non-zero types then stop. The requests are applied, the animate method
     * picks a frame and moves, the hit box is rebuilt from that frame, and finally the screen and
     * draw coordinates are recomputed for draw.
     */
    public void tick() {

        // Cleared so that no branch reads a sequence left over from an earlier tick.
        frames = null;

        if (cooldownTimer > 0) {
            cooldownTimer--;
        }

        switch (type) {
            case 1:
                engage(game.actors[0]);
                break;
            case 2:
                engage(game.actors[0]);
                break;
            case 3:
                engage(game.actors[0]);
                break;
            case 4:
                aimAt(game.actors[0]);
                break;
            case 5:
                throwAt(game.actors[0]);
                break;
            case 6:
                throwAt(game.actors[0]);
                break;
            case 7:
                rangedAttack(game.actors[0]);
                break;
            case 8:
                lobAt(game.actors[0]);
                break;
        }

        // Checked after the decision call. The decision methods make the same hp test themselves,
        // so a dead creature makes no new requests.
        if (type != 0 && hp <= 0) {
            return;
        }

        // The frame index is also reset here, as setNextState already did when the request was
        // made.
        if (state != nextState) {
            state = nextState;
            frameIndex = 0;
        }

        if (direction != nextDirection) {
            direction = nextDirection;
        }

        // mirrored defaults to false every tick. The animate branches only set it for flipped
        // directions and rely on this reset for all other cases.
        drawX = 0;
        drawY = 0;
        mirrored = false;

        if (hitDelay > 0) {
            hitDelay--;
        }
        switch (type) {
            case 0:
                if (hp > 0) {
                    acquireTarget();
                }
                animate();
                // Type 0 marks its box on Camera each tick, after it has moved.
                Camera.markOccupied(posX, posY, width, height, 0x14);
                break;
            case 1:
                animateRanged();
                break;
            case 2:
                animateMelee();
                break;
            case 3:
                animateCharge();
                break;
            case 4:
                animateSimple();
                break;
            case 5:
                animateFire();
                break;
            case 6:
                animateBurst();
                break;
            case 7:
                animateWait();
                break;
            case 8:
                animateLob();
                break;
        }

        // Rebuilt after animate so it uses this tick's frameId and position.
        updateHitBox();

        screenX = Camera.toScreenX(posX, posY);
        screenY = Camera.toScreenY(posX, posY);

        // Centres the sprite on screenX and then shifts it by the frame's table offset, taking the
        // alternate column when mirrored. Example: screenX 100, spriteWidth 12, offsetX 3 gives
        // drawX 100 - 6 - 3 = 91.
        drawX = screenX - (spriteWidth / 2) - (mirrored ? offsetXAlt : offsetX);
        drawY = screenY + 8 + offsetY;

        // Type 7 shakes one pixel left and right on alternate frames while attacking.
        if (type == 7 && state == STATE_ATTACK) {
            drawX += (GameMIDlet.frameCount % 2 == 0 ? -1 : 1);
        }
    }

    /**
     * Chases only when the target is inside the chaseRange square and every sampled point between
     * the two centres is clear; otherwise the creature wanders through idleTick.
     */
    public void engage(Creature target) {
        if (hp <= 0) {
            return;
        }

        inRange = inChaseRange(target);

        if (!inRange) {
            idleTick();
        } else {
            if (hasClearPath(target)) {
                chase(target);
            } else {
                idleTick();
            }
        }
    }

    /**
     * Acts only in STATE_IDLE or STATE_CHASE, so attack animations are never cut short. Inside the
     * sightRange square it stops choosing steps, alerts and faces the target along the axis with
     * the larger gap. Outside it, it walks: horizontally first, vertically if that step is
     * blocked.
     */
    public void chase(Creature target) {
        if (state == STATE_IDLE || state == STATE_CHASE) {
            int targetCX = target.posX + (target.width / 2);
            int targetCY = target.posY + (target.height / 2);
            int cX = posX + (width / 2);
            int cY = posY + (height / 2);

            if (Math.abs(targetCX - cX) < sightRange && Math.abs(targetCY - cY) < sightRange) {

                alertNearby(target);

                // Ties go to the horizontal branch. A target with a smaller y lies in the DIR_S
                // direction, because S decreases posY.
                if (Math.abs(targetCX - cX) < Math.abs(targetCY - cY)) {
                    if (targetCY < cY) {
                        setNextDirection(DIR_S);
                    } else {
                        setNextDirection(DIR_N);
                    }
                } else {
                    if (targetCX < cX) {
                        setNextDirection(DIR_W);
                    } else {
                        setNextDirection(DIR_E);
                    }
                }
            } else {
                if (state == STATE_IDLE) {
                    setNextState(STATE_CHASE);
                }
                // A 4-pixel dead zone stops the creature from flipping back and forth when it is
                // nearly aligned. Example: cX 40 and targetCX 50 gives 40 < 46, so the step is
                // DIR_E; cY 30 and targetCY 31 falls inside the zone, so the vertical step is -1.
                if (cX < targetCX - 4) {
                    pathDirs[0] = DIR_E;
                } else {
                    if (targetCX < cX - 4) {
                        pathDirs[0] = DIR_W;
                    } else {
                        pathDirs[0] = -1;
                    }
                }
                if (cY < targetCY - 4) {
                    pathDirs[1] = DIR_N;
                } else {
                    if (targetCY < cY - 4) {
                        pathDirs[1] = DIR_S;
                    } else {
                        pathDirs[1] = -1;
                    }
                }
                // prefer the horizontal step, fall back to the vertical one
                if (pathDirs[0] == -1 || !canStep(pathDirs[0], moveStep)) {
                    if (pathDirs[1] == -1 || !canStep(pathDirs[1], moveStep)) {
                        // With both steps ruled out, direction stays as it was and move will run
                        // into the obstacle.
                        pathDirs[0] = -1;
                        pathDirs[1] = -1;
                    } else {
                        setNextDirection(pathDirs[1]);
                    }
                } else {
                    setNextDirection(pathDirs[0]);
                }
            }
        }
    }

    /**
     * Type 4 only lines up vertically. Within 8 pixels of the target's centre y it attacks;
     * otherwise it walks N or S. The direction is chosen only on entering STATE_CHASE, and it
     * keeps walking that way until the 8-pixel test passes.
     */
    public void aimAt(Creature target) {
        if (hp <= 0) {
            return;
        }

        targetX = target.posX + (target.width / 2);
        targetY = target.posY + (target.height / 2);

        if (Math.abs(posY + (height / 2) - targetY) <= (8)) {
            if (state != STATE_ATTACK) {
                setNextState(STATE_ATTACK);
            }
        } else {
            if (state != STATE_CHASE) {
                if (posY + (height / 2) < targetY) {
                    setNextDirection(DIR_N);
                } else {
                    setNextDirection(DIR_S);
                }
                setNextState(STATE_CHASE);
            }
        }
    }

    /**
     * Types 5 and 6 fire whenever they are not busy. Example: maxHp 50 gives a threshold of 25, so
     * at hp 24 the attack holds 4 ticks instead of 6.
     */
    public void throwAt(Creature target) {
        if (hp <= 0) {
            return;
        }

        if (busy) {
            return;
        }

        if (hp < maxHp / 2) {
            attackFrames = 4;
        } else {
            attackFrames = 6;
        }

        targetX = target.posX + (target.width / 2);
        targetY = target.posY + (target.height / 2);

        // Guarded because setNextState would reset frameIndex and restart an attack already under
        // way.
        if (state != STATE_ATTACK) {
            setNextState(STATE_ATTACK);
        }
    }

    /**
     * Type 7 stays in place and picks among DIR_NW, DIR_N and DIR_NE, with a 20-pixel band around
     * its centre counting as straight N.
     */
    public void rangedAttack(Creature target) {
        if (hp <= 0) {
            return;
        }

        targetX = target.posX + (target.width / 2);
        targetY = target.posY + (target.height / 2);

        if (Math.abs(posX + (width / 2) - targetX) <= (20)) {
            setNextDirection(DIR_N);
        } else {
            if (posX + (width / 2) < targetX) {
                setNextDirection(DIR_NE);
            } else {
                setNextDirection(DIR_NW);
            }
        }

        if (state != STATE_ATTACK) {
            setNextState(STATE_ATTACK);
        }
    }

    /**
     * Type 8's wind-up shortens as it weakens: below a third of maxHp it lasts 7 ticks, below half
     * 14, otherwise 21. Example: maxHp 70 gives thresholds 23 and 35, so hp 20 takes 7 ticks and
     * hp 30 takes 14. A new cycle starts only from STATE_IDLE.
     */
    public void lobAt(Creature target) {
        if (hp <= 0) {
            return;
        }

        if (hp < maxHp / 3) {
            attackFrames = 7;
        } else if (hp < maxHp / 2) {
            attackFrames = 7 * 2;
        } else {
            attackFrames = 7 * 3;
        }

        targetX = target.posX + (target.width / 2);
        targetY = target.posY + (target.height / 2);

        if (state == STATE_IDLE) {
            // STATE_HURT serves as the wind-up; animateLob moves on from it to STATE_ATTACK.
            setNextState(STATE_HURT);
        }
    }

    /**
     * Reacts on first sight inside sightRange. Type 1 marks the target with its aura and aims;
     * type 2 starts its melee swing; type 3 aims. Other types do nothing.
     */
    public void alertNearby(Creature target) {
        switch (type) {
            case 1:
                target.enableAura();
                targetPlayer();
                break;
            case 2:
                setNextState(STATE_ATTACK);
                break;
            case 3:
                targetPlayer();
                break;
        }
    }

    /**
     * Tests the two corners of the leading edge after a step of amount pixels. Only the four
     * straight directions can pass; diagonals return false. DIR_N probes the top row at posY +
     * height - 1 + amount because N increases y.
     */
    public boolean canStep(int dir, int amount) {

        switch (dir) {
            case DIR_N:
                return Camera.isFree(posX, posY + height - 1 + amount) && Camera.isFree(posX + width - 1, posY + height - 1 + amount);

            case DIR_E:
                return Camera.isFree(posX + width - 1 + amount, posY) && Camera.isFree(posX + width - 1 + amount, posY + height - 1);

            case DIR_S:
                return Camera.isFree(posX, posY - amount) && Camera.isFree(posX + width - 1, posY - amount);

            case DIR_W:
                return Camera.isFree(posX - amount, posY) && Camera.isFree(posX - amount, posY + height - 1);
        }

        return false;
    }

    /**
     * Aims at the centre of game.actors[0], whatever creature triggered the call.
     */
    public void targetPlayer() {
        setNextState(STATE_ATTACK);
        targetX = game.actors[0].posX + (game.actors[0].width / 2);
        targetY = game.actors[0].posY + (game.actors[0].height / 2);
    }

    public void idleTick() {
        // Cleared so chase's leftover candidate steps do not carry into wandering.
        pathDirs[0] = -1;
        pathDirs[1] = -1;
        // alternate between standing still and wandering in a random direction
        switch (state) {
            case STATE_IDLE:
                // After more than 8 ticks of standing, it walks a random straight direction:
                // (nextInt >>> 1) % 4 * 4 gives 0, 4, 8 or 12, which are E, N, W and S.
                if (idleCounter > 8) {
                    setNextState(STATE_CHASE);
                    setNextDirection((byte) (((game.random.nextInt() >>> 1) % 4) * 4));
                    idleCounter = 0;
                }
                break;
            case STATE_CHASE:
                // A walk started here ends after 30 ticks, because the counter was zeroed on
                // entry.
                if (idleCounter == 30) {
                    setNextState(STATE_IDLE);
                    idleCounter = 0;
                }
                break;
        }
        idleCounter++;
    }

    /**
     * Samples the line between the two centres about every 4 pixels of the larger axis gap,
     * starting at this creature's centre and stopping short of the target's. Example: a gap of 10
     * gives 3 samples, at fractions 0, 1/3 and 2/3. Any sample that Camera.isClear rejects makes
     * it return false.
     */
    public boolean hasClearPath(Creature target) {
        int mx = posX + (width / 2);
        int my = posY + (height / 2);
        int tx = target.posX + (target.width / 2);
        int ty = target.posY + (target.height / 2);
        int delta = Math.max(Math.abs(tx - mx), Math.abs(ty - my));
        int step = 4;
        int steps = (delta / step) + 1;
        for (int i = 0; i < steps; i++) {

            int px = mx + ((tx - mx) * i / steps);
            int py = my + ((ty - my) * i / steps);
            if (!Camera.isClear(px, py)) {
                return false;
            }

        }
        return true;
    }

    /**
     * A square test on the centres with inclusive bounds, not a circular distance.
     */
    public boolean inChaseRange(Creature target) {
        int mx = posX + (width / 2);
        int my = posY + (height / 2);
        int tx = target.posX + (target.width / 2);
        int ty = target.posY + (target.height / 2);
        return Math.abs(mx - tx) <= chaseRange && Math.abs(my - ty) <= chaseRange;
    }

    /**
     * Runs the same edge probe as move without moving. A diagonal gives zero steps on both axes,
     * so it only checks the current bottom edge corners.
     */
    public boolean canMove(int dir) {
        byte dx = (dir == DIR_E) ? moveStep : (dir == DIR_W) ? (byte) -moveStep : 0;
        byte dy = (dir == DIR_N) ? moveStep : (dir == DIR_S) ? (byte) -moveStep : 0;

        int d;

        // a horizontal move only checks the horizontal edge
        if (dx != 0) {
            d = dx > 0 ? width - 1 : 0;
            d += dx;
            return Camera.isFree(d + posX, posY) && Camera.isFree(d + posX, posY + height - 1);
        }

        d = dy > 0 ? height - 1 : 0;
        d += dy;

        return Camera.isFree(posX, d + posY) && Camera.isFree(posX + width - 1, d + posY);
    }

    /**
     * Heals one point every 11 calls: regenTick counts 0..10 and the call after 10 heals. It stops
     * at multiples of 10, so hp 23 climbs to 30 and then holds, and hp 30 never regenerates.
     */
    public void regenerate() {
        if (hp > 0) {
            if (hp % 10 != 0) {
                if (regenTick < 10) {
                    regenTick++;
                } else {
                    regenTick = 0;
                    heal(1);
                }
            }
        }
    }

    /**
     * Type 0's state machine. Each branch picks frameId, may set mirrored and calls move, and the
     * looping and one-shot states decide when to hand over through setNextState.
     */
    public void animate() {

        // Uses a strict hp < 0 test. The usual way in at exactly 0 hp is takeDamage switching to
        // STATE_FALL.
        if (hp < 0) {
            if (state != STATE_FALL) {
                if (state != STATE_DYING) {
                    setNextState(STATE_FALL);
                }
            }
        }

        switch (state) {

            case STATE_IDLE:
                // With a target, the stance frame depends on both the walking axis and facing, so
                // the creature can aim one way while oriented another.
                if (hasTarget) {
                    idleTimer = 0;
                    switch (direction) {
                        case DIR_E:
                        case DIR_W:
                            switch (facing) {
                                case DIR_E:
                                    mirrored = true;
                                    frameId = 10;
                                    break;
                                case DIR_NE:
                                    mirrored = true;
                                    frameId = 22;
                                    break;
                                case DIR_N:
                                    mirrored = true;
                                    frameId = 14;
                                    break;
                                case DIR_NW:
                                    frameId = 39;
                                    break;
                                case DIR_W:
                                    frameId = 31;
                                    break;
                                case DIR_SW:
                                    frameId = 35;
                                    break;
                                case DIR_S:
                                    frameId = 43;
                                    break;
                                case DIR_SE:
                                    mirrored = true;
                                    frameId = 18;
                                    break;
                            }
                            break;
                        case DIR_N:
                        case DIR_S:
                            switch (facing) {
                                case DIR_E:
                                    frameId = 14;
                                    break;
                                case DIR_NE:
                                    frameId = 22;
                                    break;
                                case DIR_N:
                                    frameId = 10;
                                    break;
                                case DIR_NW:
                                    frameId = 18;
                                    break;
                                case DIR_W:
                                    mirrored = true;
                                    frameId = 43;
                                    break;
                                case DIR_SW:
                                    mirrored = true;
                                    frameId = 35;
                                    break;
                                case DIR_S:
                                    mirrored = true;
                                    frameId = 31;
                                    break;
                                case DIR_SE:
                                    mirrored = true;
                                    frameId = 39;
                                    break;
                            }
                            break;
                    }
                } else {
                    // Healing only happens while idle with no target.
                    regenerate();
                    // For the first 30 idle ticks it holds a standing frame. DIR_S falls through
                    // to DIR_W's frame with the mirror flag set.
                    if (idleTimer < 30) {
                        switch (direction) {
                            case DIR_E:
                                mirrored = true;
                                frameId = 0;
                                break;

                            case DIR_N:
                                frameId = 0;
                                break;

                            case DIR_S:
                                mirrored = true;

                            case DIR_W:
                                frameId = 25;
                                break;
                        }
                    } else {
                        // After 30 idle ticks it plays this 15-frame fidget, then holds frame 0
                        // until frameIndex reaches 50 and wraps, so the fidget repeats every 50
                        // ticks.
                        frames = new byte[]{0, 0, 1, 1, 2, 2, 2, 2, 2, 1, 1, 3, 4, 1, 1};
                        if (frameIndex >= frames.length) {
                            frameId = 0;
                        } else {
                            frameId = frames[frameIndex];
                        }
                        frameIndex++;
                        if (frameIndex >= 50) {
                            frameIndex = 0;
                        }
                    }
                }

                // With a zero step the position cannot change; the call mostly loads the draw
                // offsets for frameId, although a start tile that is not free still calls
                // pickNewDirection.
                move(0, 0);

                if (idleTimer < 30) {
                    idleTimer++;
                }
                break;

            case STATE_FALL:
                switch (direction) {
                    case DIR_E:
                    case DIR_S:
                        mirrored = true;
                        break;
                }

                // Four falling frames, one per tick, then STATE_DYING.
                frames = new byte[]{0x40, 0x41, 0x42, 0x43,};

                frameId = frames[frameIndex];

                move(0, 0);

                frameIndex++;

                if (frameIndex >= frames.length) {
                    setNextState(STATE_DYING);
                }
                break;

            case STATE_ATTACK:
                // DIR_E falls through to DIR_N's sequence with the mirror set, and DIR_S to
                // DIR_W's. The strike box comes from updateHitBox on frames 57 and 61 of these
                // sequences.
                switch (direction) {
                    case DIR_E:
                        mirrored = true;
                    case DIR_N:
                        frames = new byte[]{0x38, 0x39, 0x3a, 0x3b,};
                        break;

                    case DIR_S:
                        mirrored = true;
                    case DIR_W:
                        frames = new byte[]{0x3c, 0x3d, 0x3e, 0x3f};
                        break;
                }

                frameId = frames[frameIndex];

                move(0, 0);

                frameIndex++;

                if (frameIndex >= frames.length) {
                    setNextState(STATE_IDLE);
                }

                break;

            case STATE_CHASE:
                // Strafing: each frame repeats for two ticks, and the sequence depends on facing
                // relative to the walking axis.
                if (hasTarget) {

                    switch (direction) {
                        case DIR_E:
                        case DIR_W:
                            switch (facing) {
                                case DIR_E:
                                    mirrored = true;
                                    frames = new byte[]{0x9, 0x9, 0xa, 0xa, 0xb, 0xb, 0xc, 0xc};
                                    break;
                                case DIR_NE:
                                    mirrored = true;
                                    frames = new byte[]{0x15, 0x15, 0x16, 0x16, 0x17, 0x17, 0x18, 0x18};
                                    break;
                                case DIR_N:
                                    mirrored = true;
                                    frames = new byte[]{0xd, 0xd, 0xe, 0xe, 0xf, 0xf, 0x10, 0x10};
                                    break;
                                case DIR_NW:
                                    frames = new byte[]{0x26, 0x26, 0x27, 0x27, 0x28, 0x28, 0x29, 0x29};
                                    break;
                                case DIR_W:
                                    frames = new byte[]{0x1e, 0x1e, 0x1f, 0x1f, 0x20, 0x20, 0x21, 0x21};
                                    break;
                                case DIR_SW:
                                    frames = new byte[]{0x22, 0x22, 0x23, 0x23, 0x24, 0x24, 0x25, 0x25};
                                    break;
                                case DIR_S:
                                    frames = new byte[]{0x2a, 0x2a, 0x2b, 0x2b, 0x2c, 0x2c, 0x2d, 0x2d};
                                    break;
                                case DIR_SE:
                                    mirrored = true;
                                    frames = new byte[]{0x11, 0x11, 0x12, 0x12, 0x13, 0x13, 0x14, 0x14};
                                    break;
                            }
                            break;
                        case DIR_N:
                        case DIR_S:
                            switch (facing) {
                                case DIR_E:
                                    frames = new byte[]{0xd, 0xd, 0xe, 0xe, 0xf, 0xf, 0x10, 0x10};
                                    break;
                                case DIR_NE:
                                    frames = new byte[]{0x15, 0x15, 0x16, 0x16, 0x17, 0x17, 0x18, 0x18};
                                    break;
                                case DIR_N:
                                    frames = new byte[]{0x9, 0x9, 0xa, 0xa, 0xb, 0xb, 0xc, 0xc};
                                    break;
                                case DIR_NW:
                                    frames = new byte[]{0x11, 0x11, 0x12, 0x12, 0x13, 0x13, 0x14, 0x14};
                                    break;
                                case DIR_W:
                                    mirrored = true;
                                    frames = new byte[]{0x2a, 0x2a, 0x2b, 0x2b, 0x2c, 0x2c, 0x2d, 0x2d};
                                    break;
                                case DIR_SW:
                                    mirrored = true;
                                    frames = new byte[]{0x22, 0x22, 0x23, 0x23, 0x24, 0x24, 0x25, 0x25};
                                    break;
                                case DIR_S:
                                    mirrored = true;
                                    frames = new byte[]{0x1e, 0x1e, 0x1f, 0x1f, 0x20, 0x20, 0x21, 0x21};
                                    break;
                                case DIR_SE:
                                    mirrored = true;
                                    frames = new byte[]{0x26, 0x26, 0x27, 0x27, 0x28, 0x28, 0x29, 0x29};
                                    break;
                            }
                            break;
                    }
                } else {
                    // With no target, facing follows direction, so the next stance or grab uses
                    // the way it last walked.
                    facing = direction;
                    switch (direction) {
                        case DIR_E:
                            mirrored = true;
                            frames = new byte[]{0x5, 0x5, 0x6, 0x6, 0x7, 0x7, 0x8, 0x8};
                            break;

                        case DIR_N:
                            frames = new byte[]{0x5, 0x5, 0x6, 0x6, 0x7, 0x7, 0x8, 0x8};
                            break;

                        case DIR_S:
                            mirrored = true;
                        case DIR_W:
                            frames = new byte[]{0x1a, 0x1a, 0x1b, 0x1b, 0x1c, 0x1c, 0x1d, 0x1d};
                            break;
                    }
                }
                frameId = frames[frameIndex];

                // Steps moveStep pixels along direction; DIR_N raises posY and DIR_S lowers it.
                move(
                        direction == DIR_E ? moveStep : direction == DIR_W ? -moveStep : 0,
                        direction == DIR_N ? moveStep : direction == DIR_S ? -moveStep : 0);

                int length = frames.length;
                frameIndex++;
                if (frameIndex >= length) {
                    frameIndex = 0;
                }
                break;

            case STATE_DYING:
                switch (direction) {
                    case DIR_E:
                    case DIR_S:
                        mirrored = true;
                        break;
                }
                // Holds one frame for 10 ticks and then ends the stage through
                // GameScreen.setState.
                frameId = 67;
                move(0, 0);

                frameIndex++;

                if (frameIndex >= 10) {
                    GameScreen.setState(GameScreen.STATE_STAGE_END);
                }
                break;

            case STATE_GRAB:
                // facing / 4 * 4 rounds a diagonal down to a straight direction: NE to E, NW to N,
                // SW to W and SE to S.
                switch (facing / 4 * 4) {
                    case DIR_E:
                        mirrored = true;
                    case DIR_N:
                        frames = new byte[]{0x2e, 0x2f, 0x30, 0x31, 0x32};
                        break;

                    case DIR_S:
                        mirrored = true;
                    case DIR_W:
                        frames = new byte[]{0x33, 0x34, 0x35, 0x36, 0x37};
                        break;
                }

                frameId = frames[frameIndex];

                move(0, 0);

                // The grab lands on frame 2: it throws at every sprite found when the key was
                // pressed and spends one charge level.
                if (frameIndex == 2) {
                    throwAtAll(nearbyTargets);

                    chargeLevel--;
                }

                frameIndex++;

                if (frameIndex >= frames.length) {
                    setNextState(STATE_IDLE);
                }

                break;
        }
    }

    /**
     * Type 1: stands, walks, or plays an 8-frame shot. On frame 2 turnToward turns it toward the
     * stored target and fires if the cooldown allows.
     */
    public void animateRanged() {
        switch (state) {
            case STATE_IDLE:
                // DIR_E falls through to DIR_N's frame with the mirror set, and DIR_S to DIR_W's;
                // the other animate methods follow the same pattern.
                switch (direction) {
                    case DIR_E:
                        mirrored = true;
                    case DIR_N:
                        frameId = 0;
                        break;

                    case DIR_S:
                        mirrored = true;
                    case DIR_W:
                        frameId = 8;
                        break;
                }

                move(0, 0);
                break;

            case STATE_ATTACK:
                switch (direction) {
                    case DIR_E:
                        mirrored = true;
                    case DIR_N:
                        frames = new byte[]{0, 5, 6, 7, 0, 0, 0, 0};
                        break;

                    case DIR_S:
                        mirrored = true;
                    case DIR_W:
                        frames = new byte[]{8, 13, 14, 15, 8, 8, 8, 8};
                        break;
                }

                frameId = frames[frameIndex];

                move(0, 0);

                if (frameIndex == 2) {
                    turnToward(targetX, targetY);
                }

                frameIndex++;

                if (frameIndex >= frames.length) {
                    setNextState(STATE_IDLE);
                }

                break;

            case STATE_CHASE:
                switch (direction) {
                    case DIR_E:
                        mirrored = true;
                    case DIR_N:
                        frames = new byte[]{0x1, 0x1, 0x2, 0x2, 0x4, 0x4, 0x3, 0x3};
                        break;
                    case DIR_S:
                        mirrored = true;
                    case DIR_W:
                        frames = new byte[]{0x9, 0x9, 0xb, 0xb, 0xa, 0xa, 0xc, 0xc};
                        break;
                }
                frameId = frames[frameIndex];

                move(
                        direction == DIR_E ? moveStep : direction == DIR_W ? -moveStep : 0,
                        direction == DIR_N ? moveStep : direction == DIR_S ? -moveStep : 0);

                frameIndex++;

                if (frameIndex >= frames.length) {
                    frameIndex = 0;
                }
                break;
        }
    }

    /**
     * Type 2: melee only. Its 8-frame swing does its damage through the box updateHitBox builds on
     * frames 6 and 15, and then holds the last pose until the sequence ends.
     */
    public void animateMelee() {
        switch (state) {
            case STATE_IDLE:
                switch (direction) {
                    case DIR_E:
                        mirrored = true;
                    case DIR_N:
                        frameId = 0;
                        break;

                    case DIR_S:
                        mirrored = true;
                    case DIR_W:
                        frameId = 9;
                        break;
                }

                move(0, 0);
                break;

            case STATE_ATTACK:
                switch (direction) {
                    case DIR_E:
                        mirrored = true;
                    case DIR_N:
                        frames = new byte[]{5, 6, 7, 8, 8, 8, 8, 8};
                        break;

                    case DIR_S:
                        mirrored = true;
                    case DIR_W:
                        frames = new byte[]{14, 15, 16, 17, 17, 17, 17, 17};
                        break;
                }

                frameId = frames[frameIndex];

                move(0, 0);

                frameIndex++;

                if (frameIndex >= frames.length) {
                    setNextState(STATE_IDLE);
                }

                break;

            case STATE_CHASE:
                switch (direction) {
                    case DIR_E:
                        mirrored = true;
                    case DIR_N:
                        frames = new byte[]{0x1, 0x1, 0x2, 0x2, 0x4, 0x4, 0x3, 0x3};
                        break;
                    case DIR_S:
                        mirrored = true;
                    case DIR_W:
                        frames = new byte[]{10, 10, 11, 11, 12, 12, 13, 13};
                        break;
                }

                frameId = frames[frameIndex];

                move(
                        direction == DIR_E ? moveStep : direction == DIR_W ? -moveStep : 0,
                        direction == DIR_N ? moveStep : direction == DIR_S ? -moveStep : 0);

                frameIndex++;

                if (frameIndex >= frames.length) {
                    frameIndex = 0;
                }
                break;
        }
    }

    /**
     * Type 3: the 21-frame attack fires one bullet on frame 1 and then holds, so the sequence
     * length sets the time between shots before it returns to idle.
     */
    public void animateCharge() {
        switch (state) {
            case STATE_IDLE:
                switch (direction) {
                    case DIR_E:
                        mirrored = true;
                    case DIR_N:
                        frameId = 0;
                        break;

                    case DIR_S:
                        mirrored = true;
                    case DIR_W:
                        frameId = 1;
                        break;
                }

                move(0, 0);
                break;

            case STATE_ATTACK:
                switch (direction) {
                    case DIR_E:
                        mirrored = true;
                    case DIR_N:
                        frames = new byte[]{0, 5, 5, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
                        break;

                    case DIR_S:
                        mirrored = true;
                    case DIR_W:
                        frames = new byte[]{1, 9, 9, 9, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
                        break;
                }

                frameId = frames[frameIndex];

                move(0, 0);

                if (frameIndex == 1) {
                    game.addBullet(posX + (width / 2), posY + (height / 2), targetX, targetY, 1);
                }

                frameIndex++;

                if (frameIndex >= frames.length) {
                    setNextState(STATE_IDLE);
                }

                break;

            case STATE_CHASE:
                switch (direction) {
                    case DIR_E:
                        mirrored = true;
                    case DIR_N:
                        frames = new byte[]{0x2, 0x2, 0x3, 0x3, 0x4, 0x4, 0x3, 0x3};
                        break;
                    case DIR_S:
                        mirrored = true;
                    case DIR_W:
                        frames = new byte[]{0x6, 0x6, 0x8, 0x8, 0x7, 0x7, 0x8, 0x8};
                        break;
                }

                frameId = frames[frameIndex];

                move(
                        direction == DIR_E ? moveStep : direction == DIR_W ? -moveStep : 0,
                        direction == DIR_N ? moveStep : direction == DIR_S ? -moveStep : 0);

                frameIndex++;

                if (frameIndex >= frames.length) {
                    frameIndex = 0;
                }
                break;
        }
    }

    /**
     * Type 4 is always drawn mirrored. Its attack loops two frames, turnToward on every second
     * tick lets it fire whenever cooldown allows, and it walks only vertically.
     */
    public void animateSimple() {
        switch (state) {
            case STATE_IDLE:
                mirrored = true;
                frameId = 2;
                move(0, 0);
                break;

            case STATE_ATTACK:
                mirrored = true;
                frames = new byte[]{0, 1};
                frameId = frames[frameIndex];
                move(0, 0);
                if (frameIndex == 1) {
                    turnToward(targetX, targetY);
                }
                frameIndex++;
                if (frameIndex >= frames.length) {
                    frameIndex = 0;
                }
                break;

            case STATE_CHASE:
                mirrored = true;
                frames = new byte[]{0x2, 0x2, 0x3, 0x3, 0x4, 0x4, 0x3, 0x3};
                frameId = frames[frameIndex];

                move(
                        0,
                        direction == DIR_N ? moveStep : direction == DIR_S ? -moveStep : 0);

                frameIndex++;

                if (frameIndex >= frames.length) {
                    frameIndex = 0;
                }

                break;
        }
    }

    /**
     * Type 5: the idle loop shows five frames and clears busy after 30 ticks, letting throwAt
     * start the next attack.
     */
    public void animateFire() {
        switch (state) {
            case STATE_IDLE:
                mirrored = true;
                frames = new byte[]{0, 1, 2, 3, 4};
                frameId = frames[frameIndex % 5];

                move(0, 0);

                frameIndex++;

                if (frameIndex >= 6 * 5) {
                    busy = false;
                }
                break;

            case STATE_ATTACK:
                mirrored = true;
                frameId = 5;

                move(0, 0);

                // The shot leaves from a point offset from posX and posY rather than the centre,
                // once per attack, and sets busy.
                if (frameIndex == 1) {
                    game.addProjectile(posX + 4, posY - 4, targetX, targetY, 1, team);
                    busy = true;
                }

                // Counts up to attackFrames and then waits there; leaving for idle depends on busy
                // being false.
                if (frameIndex < attackFrames) {
                    frameIndex++;
                } else {
                    if (!busy) {
                        setNextState(STATE_IDLE);
                        busy = true;
                    }
                }
                break;
        }
    }

    /**
     * Type 6 works like type 5, but with a seven-frame idle loop and a spread of three shots.
     */
    public void animateBurst() {
        switch (state) {
            case STATE_IDLE:
                mirrored = true;
                frames = new byte[]{0, 1, 2, 3, 4, 5, 6};
                frameId = frames[frameIndex % 7];

                move(0, 0);

                frameIndex++;

                if (frameIndex >= 6 * 5) {
                    busy = false;
                }
                break;

            case STATE_ATTACK:
                mirrored = true;
                frames = new byte[]{7, 7, 8, 9, 9};
                // Clamped so that frameIndex values above 4, which attacks up to attackFrames
                // reach, reuse the last pose.
                frameId = frames[frameIndex > 4 ? 4 : frameIndex];

                move(0, 0);

                if (frameIndex == 3) {
                    game.addProjectile(posX + (width / 2), posY + (height / 2), targetX, targetY, 0, team);
                    // The other two shots aim 12 pixels above and below the target point.
                    game.addProjectile(posX + (width / 2), posY + (height / 2), targetX, targetY - 12, 0, team);
                    game.addProjectile(posX + (width / 2), posY + (height / 2), targetX, targetY + 12, 0, team);
                    busy = true;
                }

                if (frameIndex < attackFrames) {
                    frameIndex++;
                } else {
                    if (!busy) {
                        setNextState(STATE_IDLE);
                        busy = true;
                    }
                }
                break;
        }
    }

    /**
     * Type 7 shows one frame for each of its three aiming directions and calls turnToward every
     * attack tick. Type 7 is excluded from turning there, so only the cooldown limits its fire.
     */
    public void animateWait() {
        switch (state) {
            case STATE_IDLE:
                frameId = 1;
                move(0, 0);
                break;

            case STATE_ATTACK:
                switch (direction) {
                    case DIR_NE:
                        frameId = 2;
                        break;

                    case DIR_N:
                        frameId = 1;
                        break;

                    case DIR_NW:
                        frameId = 0;
                        break;
                }

                move(0, 0);

                turnToward(targetX, targetY);

                break;
        }
    }

    /**
     * Type 8 cycles: STATE_HURT winds up for attackFrames ticks, STATE_ATTACK lobs one bullet on
     * frame 2, then STATE_RECOVER rests 20 ticks before STATE_IDLE lets lobAt start again. Below
     * half health it skips the rest and goes straight back to the wind-up.
     */
    public void animateLob() {
        switch (state) {
            case STATE_IDLE:
                frameId = 6;

                move(0, 0);
                break;

            case STATE_ATTACK:
                frames = new byte[]{4, 4, 5, 5, 5, 5, 5, 5, 5};
                frameId = frames[frameIndex];

                move(0, 0);

                if (frameIndex == 2) {
                    game.addBullet(posX + (width / 2), posY + (height / 2), targetX, targetY, 2);
                }

                frameIndex++;

                if (frameIndex >= frames.length) {
                    if (hp < maxHp / 2) {
                        setNextState(STATE_HURT);
                    } else {
                        setNextState(STATE_RECOVER);
                    }
                }
                break;

            case STATE_RECOVER:
                frames = new byte[]{7, 7, 8, 8};
                frameId = frames[frameIndex % 4];

                move(0, 0);

                frameIndex++;

                if (frameIndex >= 4 * 5) {
                    setNextState(STATE_IDLE);
                }
                break;

            case STATE_HURT:
                // A forward-and-back frame order that repeats every 7 ticks while the wind-up
                // lasts.
                frames = new byte[]{0, 1, 2, 3, 2, 1, 0};
                frameId = frames[frameIndex % 7];

                move(0, 0);

                frameIndex++;

                if (frameIndex >= attackFrames) {
                    setNextState(STATE_ATTACK);
                }
                break;
        }
    }

    /**
     * '8' and the down arrow move N (posY up); '2' and the up arrow move S.
     */
    public void handleKey(int key) {
        // Fire either ends the stage at the goal or, from STATE_IDLE, grabs when a charge level is
        // held and nearby sprites exist; otherwise it shoots ahead. Direction keys only request
        // walking, and KEY_0 starts the attack animation, which spawns no shot; its strike comes
        // from the hit box.
        if (hp <= 0) {
            return;
        }
        switch (key) {
            case GameScreen.KEY_FIRE:
            case GameScreen.KEY_5:
                if (game.atGoal()) {
                    GameScreen.setState(GameScreen.STATE_STAGE_END);
                } else if (state == STATE_IDLE) {
                    if (chargeLevel > 0) {
                        nearbyTargets = game.findNearbySprites(team);
                        if (nearbyTargets != null) {
                            setNextState(STATE_GRAB);
                        } else {
                            idleTimer = 0;
                            attackInFront();
                        }
                    } else {
                        idleTimer = 0;
                        attackInFront();
                    }
                }
                break;

            case GameScreen.KEY_RIGHT:
            case GameScreen.KEY_6:
                setNextState(STATE_CHASE);
                setNextDirection(DIR_E);
                break;

            case GameScreen.KEY_LEFT:
            case GameScreen.KEY_4:
                setNextState(STATE_CHASE);
                setNextDirection(DIR_W);
                break;

            case GameScreen.KEY_DOWN:
            case GameScreen.KEY_8:
                setNextState(STATE_CHASE);
                setNextDirection(DIR_N);
                break;

            case GameScreen.KEY_UP:
            case GameScreen.KEY_2:
                setNextState(STATE_CHASE);
                setNextDirection(DIR_S);
                break;

            case GameScreen.KEY_0:
                if (state == STATE_IDLE) {
                    setNextState(STATE_ATTACK);
                }
                break;
        }
    }

    /**
     * Stops a walking creature. With a target, it turns toward the target's side along its current
     * axis. Example: walking DIR_E while facing DIR_SW turns it to DIR_W. Without a target it only
     * stops.
     */
    public void steerAroundWall() {
        if (hp <= 0) {
            return;
        }
        if (state == STATE_CHASE || nextState == STATE_CHASE) {

            setNextState(STATE_IDLE);
            if (hasTarget) {
                // keep facing the side of the target
                switch (direction) {
                    case DIR_E:
                        switch (facing) {
                            case DIR_NW:
                            case DIR_W:
                            case DIR_SW:
                            case DIR_S:
                                setNextDirection(DIR_W);
                                break;
                            default:
                                setNextDirection(DIR_E);
                                break;
                        }
                        break;

                    case DIR_N:
                        switch (facing) {
                            case DIR_W:
                            case DIR_SW:
                            case DIR_S:
                            case DIR_SE:
                                setNextDirection(DIR_S);
                                break;
                            default:
                                setNextDirection(DIR_N);
                                break;
                        }
                        break;

                    case DIR_W:
                        switch (facing) {
                            case DIR_E:
                            case DIR_NE:
                            case DIR_N:
                            case DIR_SE:
                                setNextDirection(DIR_E);
                                break;
                            default:
                                setNextDirection(DIR_W);
                                break;
                        }
                        break;

                    case DIR_S:
                        switch (facing) {
                            case DIR_E:
                            case DIR_NE:
                            case DIR_N:
                            case DIR_NW:
                                setNextDirection(DIR_N);
                                break;
                            default:
                                setNextDirection(DIR_S);
                                break;
                        }
                        break;
                }
            }
        }
    }

    /**
     * Reads columns 0, 1 and 3 of the frame's row in offsetTables; the row for frameId must exist
     * for the current type.
     */
    public void loadOffsets(int frameId) {
        offsetX = offsetTables[type][frameId][0];
        offsetXAlt = offsetTables[type][frameId][1];
        offsetY = offsetTables[type][frameId][3];
    }

    /**
     * Draws each part of the frame from spriteId's image. A negative frameId draws nothing.
     */
    public void drawParts(int x, int y, int frameId, int z) {
        if (frameId < 0) {
            return;
        }
        // each part takes five bytes: region, x, y, mirrored x, transform
        for (int i = 0; i < frameParts[type][frameId].length; i += 5) {
            // Mirroring flips bit 0 of the part's transform with XOR and takes the mirrored x
            // column.
            partFlags = (byte) (mirrored ? frameParts[type][frameId][i + 4] ^ 1 : frameParts[type][frameId][i + 4]);

            partIndex = frameParts[type][frameId][i];

            // Region coordinates go through Painter.unsignedByte, so stored byte values above 127
            // still give the intended positions and sizes.
            Painter.drawImageRegion(
                    spriteId,
                    x + frameParts[type][frameId][i + (mirrored ? 3 : 1)],
                    y + frameParts[type][frameId][i + 2],
                    (Painter.unsignedByte(regionTables[type][partIndex][0])),
                    (Painter.unsignedByte(regionTables[type][partIndex][1])),
                    (Painter.unsignedByte(regionTables[type][partIndex][2])),
                    (Painter.unsignedByte(regionTables[type][partIndex][3])),
                    36, partFlags, z);
        }
    }

    /**
     * Resets frameIndex and idleTimer at once, even when the state does not change, so requesting
     * the current state restarts its animation; many callers test state first for this reason.
     */
    public void setNextState(byte nextState) {
        this.nextState = nextState;
        idleTimer = 0;
        frameIndex = 0;
    }

    /**
     * Applied by the next tick, which copies it into direction.
     */
    public void setNextDirection(byte nextDirection) {
        this.nextDirection = nextDirection;
    }


    /**
     * Ignored once dead. A hit always flashes the bar and adds a hit effect, but hp drops only
     * when hitDelay has reached 0.
     */
    public void takeDamage(int damage) {
        if (hp <= 0) {
            return;
        }

        flashTimer = 5;

        if (type == 0) {
            game.effectActive = true;
        }

        game.addEffect(Camera.toScreenX(posX + (width / 2), posY + (height / 2)), Camera.toScreenY(posX + (width / 2), posY + (height / 2)) - 12, 1, 0, Camera.toScreenY(posX + (width / 2), posY + (height / 2)));

        if (hitDelay == 0) {
            hp -= damage;

            // Type 0 does not vanish at 0 hp. It switches to STATE_FALL, which animate plays as a
            // four-frame fall, then STATE_DYING. Every other type gives its reward and stops
            // updating and drawing.
            if (hp <= 0) {
                if (type == 0) {
                    setNextState(STATE_FALL);
                } else {
                    game.addEffect(Camera.toScreenX(posX + (width / 2), posY + (height / 2)), Camera.toScreenY(posX + (width / 2), posY + (height / 2)), 3, 0, Camera.toScreenY(posX + (width / 2), posY + (height / 2)));

                    game.addScore(rewardValue);

                    // A dying creature drops an item 70% of the time, but only while
                    // game.actors[0] is below a third of its health.
                    if (game.actors[0].hp < game.actors[0].maxHp / 3) {
                        if (rollChance(70)) {
                            game.addDrop(posX + (width / 2), posY + (height / 2), 1, 1);
                        }
                    }

                    // Types 4, 5, 6 and 8 end the stage when they die; type 7 restarts the level
                    // while game.actors[0] is alive.
                    switch (type) {
                        case 4:
                        case 5:
                        case 6:
                        case 8:
                            GameScreen.setState(GameScreen.STATE_STAGE_END);
                            break;
                        case 7:
                            if (game.actors[0].hp > 0) {
                                game.restartLevel(16);
                            }
                            break;
                    }
                }
            } else {
                switch (type) {
                    case 7:
                        // A surviving type 7 also restarts the level once its hp falls below 10.
                        if (hp < 10) {
                            game.restartLevel(15);
                        }
                        break;
                }
            }
        }
    }

    /**
     * Aims sightRange pixels ahead of the centre along facing. A diagonal facing leaves the aim at
     * the centre. Example: type 0 with sightRange 48, facing DIR_N and centre y 100 aims at y 148.
     */
    public void attackInFront() {
        int targetX = posX + (width / 2);
        int targetY = posY + (height / 2);

        switch (facing) {
            case DIR_E:
                targetX += sightRange;
                break;
            case DIR_N:
                targetY += sightRange;
                break;
            case DIR_W:
                targetX -= sightRange;
                break;
            case DIR_S:
                targetY -= sightRange;
                break;
        }
        fireAt(targetX, targetY);
    }

    /**
     * Type 0 looks for a target every tick. With none, facing follows direction. With one, it
     * marks the target's aura, faces it and fires, subject to the cooldown.
     */
    public void acquireTarget() {
        targetIndex = game.findNearestSprite(team);
        if (targetIndex == -1) {
            facing = direction;
            hasTarget = false;
            return;
        }
        game.actors[targetIndex].enableAura();
        hasTarget = true;

        int targetX = game.actors[targetIndex].posX + (game.actors[targetIndex].width / 2);
        int targetY = game.actors[targetIndex].posY + (game.actors[targetIndex].height / 2);
        int delta = game.angleOf(targetX - posX - (width / 2), targetY - posY - (height / 2));
        // Drops an odd angle to the even direction below it. Example: an angle of 5 gives facing
        // 4, DIR_N.
        facing = (byte) (delta - delta % 2);
        fireAt(targetX, targetY);
    }

    /**
     * Shots are refused while cooldownTimer is above 0. Mode 1 fires at the point and at two
     * offsets mirrored around it. Example: offX 8 and offY -8 aim at (tx, ty), (tx + 8, ty - 8)
     * and (tx - 8, ty + 8).
     */
    public void fireAt(int targetX, int targetY) {
        if (cooldownTimer > 0) {
            return;
        }
        cooldownTimer = cooldown;
        int offX;
        int offY;
        switch (attackMode) {
            case 1:
                offX = ((game.random.nextInt() >>> 1) % 2 == 0) ? -8 : 8;
                offY = ((game.random.nextInt() >>> 1) % 2 == 0) ? -8 : 8;
                spawnProjectile(targetX, targetY);
                spawnProjectile(targetX + offX, targetY + offY);
                spawnProjectile(targetX - offX, targetY - offY);
                break;
            default:
                spawnProjectile(targetX, targetY);
        }
    }

    /**
     * Types other than 4 and 7 first snap to the nearest straight direction: (delta + 1) % 16 / 4
     * * 4 maps 15 and 0..2 to E, 3..6 to N, 7..10 to W and 11..14 to S. It then fires if the
     * cooldown allows.
     */
    public void turnToward(int targetX, int targetY) {
        if (type != 4 && type != 7) {
            int delta = game.angleOf(targetX - posX - (width / 2), targetY - posY - (height / 2));
            setNextDirection((byte) ((((delta + 1) % 16) / 4) * 4));
        }
        if (cooldownTimer > 0) {
            return;
        }
        cooldownTimer = cooldown;
        spawnProjectile(targetX, targetY);
    }

    /**
     * Scatters the aim by 1 pixel on each axis when the fireChance roll passes and by 6 pixels
     * when it fails, then hands the shot to game.addEntry. Types 0, 4 and 7 also start their
     * muzzle flash.
     */
    public void spawnProjectile(int targetX, int targetY) {
        int offset = 6;

        // a missed roll scatters the shot wider
        if (!rollChance(fireChance)) {
            targetX += ((game.random.nextInt() >>> 1) % 2 == 0) ? -offset : offset;
            targetY += ((game.random.nextInt() >>> 1) % 2 == 0) ? -offset : offset;
        } else {
            offset -= 5;
            targetX += ((game.random.nextInt() >>> 1) % 2 == 0) ? -offset : offset;
            targetY += ((game.random.nextInt() >>> 1) % 2 == 0) ? -offset : offset;
        }

        game.addEntry(posX + (width / 2), posY + (height / 2), targetX, targetY, 10, burstCount, team == 0 ? game.pendingLines : game.sparks);

        switch (type) {
            case 0:
            case 4:
            case 7:
                startEffect();
                break;
        }
    }

    /**
     * Every 10 units add a level, up to 3. Example: chargeTime 7 plus 5 is 12, which raises the
     * level and leaves 2. At the cap the time is held at 10.
     */
    public void addCharge(int amount) {
        chargeTime += amount;
        if (chargeTime >= 10) {
            if (chargeLevel < 3) {
                chargeLevel++;
                chargeTime -= 10;
            } else {
                chargeTime = 10;
            }
        }
    }

    /**
     * Fires one bullet from this creature's centre at the centre of each listed actor; null means
     * no targets.
     */
    public void throwAtAll(byte[] ids) {
        int x = posX + (width / 2);
        int y = posY + (height / 2);
        if (ids != null) {
            for (int i = 0; i < ids.length; i++) {
                int x2 = game.actors[ids[i]].posX + (game.actors[ids[i]].width / 2);
                int y2 = game.actors[ids[i]].posY + (game.actors[ids[i]].height / 2);
                game.addBullet(x, y, x2, y2, 0);
            }
        }
    }

    /**
     * nextInt shifted right by one is non-negative, so % 100 falls in 0..99. p 70 passes for 70 of
     * those values, p of 100 or more always passes, and p of 0 or less never does.
     */
    public boolean rollChance(int p) {
        return (game.random.nextInt() >>> 1) % 100 < p;
    }

    public void startEffect() {
        // Calling it during a flash restarts the sequence from its first frame.
        effectActive = true;
        effectIndex = 0;
    }

    /**
     * Shows one flash frame per draw from a sequence chosen by attackMode, offset per type so it
     * sits at the weapon. As constructed, only types 0, 4 and 7 call startEffect, and their modes
     * 2, 2 and 3 all give a sequence.
     */
    public void drawEffect() {
        if (!effectActive) {
            return;
        }
        byte[] seq = null;

        switch (attackMode) {
            case 0:
                seq = new byte[]{0};
                break;
            case 1:
                seq = new byte[]{2, 3};
                break;
            case 2:
                seq = new byte[]{0, 1};
                break;
            case 3:
                seq = new byte[]{0, 1, 3};
                break;
        }

        int x = Camera.toScreenX(posX, posY);
        int y = Camera.toScreenY(posX, posY);

        byte offsetX = 0;
        int offsetY = 0;

        switch (type) {
            case 0:
                // Type 0 places the flash by facing, with 8 added to its y offset.
                offsetX = directionOffsets[facing / 2][0];
                offsetY = 8 + directionOffsets[facing / 2][1];
                break;
            case 4:
                offsetX = 13;
                offsetY = -10;
                break;
            case 7:
                switch (direction) {
                    case DIR_NE:
                        offsetX = -3;
                        offsetY = -15;
                        break;
                    case DIR_N:
                        offsetX = -17;
                        offsetY = -17;
                        break;
                    case DIR_NW:
                        offsetX = -17;
                        offsetY = -9;
                        break;
                }
                break;
        }
        drawFlash((x + offsetX), y + offsetY, seq[effectIndex], false, y + 4);

        effectIndex++;

        // The flash turns itself off after its last frame, so a single startEffect plays it
        // exactly once.
        if (effectIndex >= seq.length) {
            effectActive = false;
            effectIndex = 0;
        }
    }

    /**
     * Column 0 or 1 of flashOffsets gives the x shift depending on the flip flag; column 3 always
     * gives the y shift.
     */
    public void drawFlash(int x, int y, int index, boolean flipped, int z) {
        // drawEffect always passes flipped as false, so column 0 gives the x shift there.
        Painter.drawRegion(68,
                x - flashOffsets[index][flipped ? 1 : 0],
                y + flashOffsets[index][3],
                flashRegions[index], 36,
                (flipped ? (byte) 1 : (byte) 0), z);
    }

    public void enableAura() {
        showAura = true;
    }

    /**
     * Starts a fresh popup even if one is still running.
     */
    public void startScorePopup(int amount) {
        popupRunning = true;
        popupFrame = 0;
        popupAmount = amount;
    }

    /**
     * Draws a backing image and the amount 40 pixels above the creature, rising 2 pixels per draw
     * for four draws.
     */
    public void drawScorePopup(int x, int y, int z) {
        if (popupRunning) {
            int sx = Camera.toScreenX(x, y);
            int sy = Camera.toScreenY(x, y) - 40 - popupFrame * 2;
            Painter.drawImage(0, sx - 16, sy, 36, (byte) 0, z);
            game.drawNumber((byte) 79, popupAmount, sx - 8, sy, 0, 0, z);

            popupFrame++;
            if (popupFrame >= 4) {
                popupFrame = 0;
                popupRunning = false;
            }
        }
    }

    /**
     * Adds hp and caps the result at maxHp.
     */
    public void heal(int hp) {
        this.hp += hp;
        if (this.hp > maxHp) {
            this.hp = maxHp;
        }
    }
}
