/*
 * Runs the playfield of one stage. It loads per-stage tables of actors, items, board pieces and
 * drops from resource files, advances everything once per update() call and queues drawing once
 * per render() call. State is shared through static fields. actors holds the creatures, and index
 * 0 is treated as the player for damage, HUD, pickups and the goal. itemTable and boardTable hold
 * the placed objects. Short-lived things such as lines, bullets, projectiles, debris, effects and
 * pickups live in Vectors of int arrays, each read by one update method and one draw method.
 * setState(1) must have filled actors before update or render, since both index it without a null
 * check. Progress, score and flags are saved to and loaded from a single record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class GameScreen2 {
    GameScreen screen;
    /**
     * Built at the screen size with this object as owner; used here for drawTiles and
     * followTarget, while most other placement goes through Camera's static members.
     */
    Camera map;
    /**
     * While true, drawEffect draws one frame of a coloured border flash per render; setState(1)
     * switches it off.
     */
    boolean effectActive = false;
    /**
     * Index into drawEffect's 9-entry colour list; drawEffect resets it to 0 when the flash ends.
     */
    byte effectFrame = 0;
    /**
     * Index 0 is the player everywhere in this class. Any other index is an opponent for
     * collision, damage and charge purposes.
     */
    static Creature[] actors;
    /**
     * Which actor receives keys, wall steering and camera focus; setState(1) resets it to 0.
     */
    public static byte heroIndex = 0;
    public static short[][] mapTable;
    /**
     * Line entries built by addEntry. Lines in this list can hit only non-player actors, because
     * stepEntries passes skipPlayer when it traces them.
     */
    static Vector pendingLines = new Vector();
    /**
     * Line entries from addEntry that stepEntries traces against the player only. Like
     * pendingLines, drawBeams empties this list each render.
     */
    static Vector sparks = new Vector();
    /**
     * Arcing shots from addBullet, 12 ints each, moved by updateBullets and drawn by drawBullets.
     */
    static Vector bullets = new Vector();
    /**
     * Drops as {x, y, kind, age, expiring}; drawDrops ages them and collectDrops removes the ones
     * the player touches.
     */
    static Vector pickups = new Vector();
    /**
     * Out-and-back shots from addProjectile, 10 ints each.
     */
    static Vector projectiles = new Vector();
    static byte[] stageCounts = new byte[]{1, 2, 3, 3, 3, 3, 2, 1};
    public static short scrollX;
    static byte stage = 0;
    static byte world = 0;
    static byte phase;
    static byte progress = 0;
    /**
     * Four bytes stored after progress and score in the save record; loadGame reads them back into
     * this same array.
     */
    static byte[] saveFlags = new byte[]{1, 0, 0, 0};
    static byte weaponLevel = 0;
    static int score;
    public static boolean dragging;
    public static int dragX;
    public static int dragY;
    /**
     * Source rectangles {x, y, w, h} in image 29. drawHud uses entries 0, 1 and 4 directly, while
     * entries 2 and 3 match the charge-bar and heart areas that drawHud addresses by literal
     * numbers.
     */
    short[][] hudRects = new short[][]{{0, 0, 240, 22}, {0, 23, 240, 25}, {0, 48, 51, 5}, {51, 48, 20, 9}, {71, 48, 8, 17}};
    /**
     * Ping-pong order for a three-frame HUD animation: it steps 0, 1, 2, 1 and repeats.
     */
    static byte[] frameSeq = new byte[]{0, 1, 2, 1};
    static Random random;
    RecordStore recordStore;
    /**
     * Sine of 16 headings, 22.5 degrees apart and scaled by 1000; heading 4 is 90 degrees, giving
     * 1000. The order matches the headings returned by angleOf.
     */
    public static short[] sinTable = new short[]{0, 383, 707, 924, 1000, 924, 707, 383, 0, -383, -707, -924, -1000, -924, -707, -383};
    /**
     * Cosine of the same 16 headings, scaled by 1000; heading 8 gives -1000.
     */
    public static short[] cosTable = new short[]{1000, 924, 707, 383, 0, -383, -707, -924, -1000, -924, -707, -383, 0, 383, 707, 924};
    static final byte stateStart = 0;
    static final byte stateGo = 1;
    /**
     * addProjectile uses one step per stepSize pixels of distance and at least minSteps steps.
     * addBullet uses speedDivisor, which it sets per bullet kind, with at least minFrames steps,
     * and accel as the per-step gravity. Values are set in the static block.
     */
    static int stepSize;
    static int minSteps;
    static int speedDivisor;
    static int minFrames;
    static int accel;
    static final byte kindNone = 0;
    static final byte kindOne = 1;
    static final byte kindTwo = 2;
    /**
     * Column choice per bullet tick modulo 8 for rolling bullets in drawBullets.
     */
    static byte[] walkFrames;
    /**
     * Transform for each of the same eight ticks; it is read together with walkFrames.
     */
    static byte[] animTypes;
    /**
     * Debris pieces as 8 ints: position, height above ground (negative is up), x and y velocity,
     * vertical velocity, depth and a live flag.
     */
    public static Vector debris = new Vector();
    /**
     * One-shot animations as {x, y, frame, kind, flip, depth}, created by addEffect and advanced
     * by drawEffects.
     */
    public static Vector effects = new Vector();
    public static final byte tileEmpty = 0;
    public static final byte tileWall = 1;
    public static final byte tileDoor = 2;
    public static final byte tileRock = 3;
    public static final byte tileWater = 4;
    public static final byte tileIce = 5;
    /**
     * Source rectangles {x, y, w, h} in image 13, selected by the first byte of each drawEnemy
     * part record.
     */
    static byte[][] itemRects = new byte[][]{{0, 0, 16, 16}, {16, 0, 20, 29}, {37, 0, 23, 43}, {60, 0, 23, 22}, {60, 22, 30, 26}, {0, 16, 8, 19}, {8, 29, 29, 19}, {0, 48, 17, 19}, {19, 48, 44, 25}};
    /**
     * One row of 11 shorts per item: type, x and y snapped to 8, square size, screen draw x and y,
     * hp (starts at 4), image id, transform, depth, and a shake flag that damageItem sets and
     * drawItems clears.
     */
    public static short[][] itemTable;
    /**
     * Regions for board pieces of type 1: a base and an overlay drawn on even frames.
     */
    short[][] heroRects = new short[][]{{0, 0, 38, 49}, {38, 11, 28, 37}};
    /**
     * Regions for board pieces of type 4: the body, a top part and a small moving part.
     */
    short[][] bossRects = new short[][]{{0, 0, 35, 48}, {0, 48, 30, 28}, {31, 48, 3, 26}};
    /**
     * Three small frames followed by the base region, used by board pieces of type 3.
     */
    short[][] ghostRects = new short[][]{{0, 0, 3, 5}, {3, 0, 3, 5}, {6, 0, 3, 5}, {0, 5, 30, 20}};
    /**
     * One row of 7 shorts per board piece: type, screen x, screen y, the constant 1, image id,
     * transform, depth.
     */
    public static short[][] boardTable;
    /**
     * Rows of {type, x, y, image id, transform}, painted straight to Graphics by drawSigns.
     */
    public static short[][] signTable;
    /**
     * Regions {x, y, w, h} in image 109, selected by index in drawIcon.
     */
    static byte[][] enemyRects = new byte[][]{{0, 0, 11, 21}, {11, 0, 23, 44}, {34, 0, 28, 47}, {62, 0, 30, 46}, {0, 44, 30, 41}, {30, 47, 27, 47}, {57, 46, 28, 50}};
    /**
     * Per-index offsets for drawIcon: element 0 shifts x left and element 3 shifts y down; the
     * other two bytes are not read here.
     */
    static byte[][] enemyFrames = new byte[][]{{6, 5, 19, 2}, {12, 11, 42, 2}, {14, 14, 44, 3}, {15, 15, 43, 3}, {15, 15, 38, 3}, {14, 13, 44, 3}, {14, 14, 47, 3}};
    /**
     * Goal rectangle {x, y, w, h} in world coordinates, indexed [world][stage]. An empty array
     * means the stage has no goal, and atGoal and drawGoal then do nothing.
     */
    static short[][][] goalBoxes;
    public static final int maxCount = 4;

    public GameScreen2() {
        screen = GameScreen.instance;
        // Camera takes this object as owner so it can reach the playfield.
        map = new Camera(GameScreen.SCREEN_WIDTH, GameScreen.SCREEN_HEIGHT, this);
    }

    public void updateActive() {
        // Only the selected actor is steered; the others are moved from tick in update.
        actors[heroIndex].steerAroundWall();
    }

    public void handleKey(int key) {
        // Keys are dropped while the camera is being dragged, so the hero does not move during a
        // pan.
        if (dragging) {
            return;
        }
        actors[heroIndex].handleKey(key);
    }

    public void resetProgress() {
        world = 0;
        stage = 0;
        progress = 0;
    }

    public void loadSprites(int world, int stage) {
        // Rows are {tile column, tile row, kind}. If the resource is missing, actors keeps
        // whatever the previous call built.
        short[][] sprites = readShortTable("sprites" + world + stage);
        if (sprites == null) {
            return;
        }
        actors = new Creature[sprites.length];
        for (int i = 0; i < sprites.length; ++i) {
            // Tile coordinates are turned into world pixels, and the row index is passed as the
            // actor's id, so index 0 in the file becomes the player.
            actors[i] = new Creature(this, Camera.tileToX(sprites[i][0], sprites[i][1]), Camera.tileToY(sprites[i][0], sprites[i][1]), sprites[i][2], i);
        }
    }

    /**
     * The argument is ignored; signs are rebuilt from the static world and stage.
     */
    public void onStateChanged(int state) {
        loadSigns(world, stage);
    }

    public void onIdle() {
    }

    public void render(Graphics graphics) {
        // The graphics origin follows the camera, so tiles and signs painted straight to Graphics
        // use map-space pixels.
        graphics.translate(-Camera.x, -Camera.y);
        this.map.drawTiles(graphics);
        drawSigns(graphics);
        drawItems();
        drawBoard();
        for (int i = 0; i < actors.length; ++i) {
            actors[i].draw();
        }
        // Lines must already have been traced by stepEntries in update, because drawBeams removes
        // every entry after drawing it.
        drawBeams(pendingLines);
        drawBullets();
        drawBeams(sparks);
        drawProjectiles();
        drawDebris(graphics);
        drawDrops();
        drawGoal();
        drawEffects(graphics);
        // The HUD is placed at the camera origin so it stays fixed on screen while the map
        // scrolls.
        drawHud(graphics, Camera.x, Camera.y, 30000);
        drawEffect();
    }

    public void drawEffect() {
        // Each call draws one frame, so the flash lasts as many renders as there are colours.
        if (!this.effectActive) {
            return;
        }
        int[] colors = new int[]{0xFF0000, 12648448, 9306114, 12648448, 0xFF0000, 12648448, 9306114, 12648448, 0xFF0000};
        // Two nested one-pixel outlines fill the area between the 22-pixel top bar and the
        // 25-pixel bottom bar, so the flash frames the play area without covering the HUD.
        Painter.drawRect((byte)1, Camera.x, Camera.y + 22, Camera.viewWidth - 1, Camera.viewHeight - 22 - 25, false, 20, colors[this.effectFrame], 30000);
        Painter.drawRect((byte)1, Camera.x + 1, Camera.y + 22 + 1, Camera.viewWidth - 1 - 2, Camera.viewHeight - 22 - 25 - 2, false, 20, colors[this.effectFrame], 30000);
        ++this.effectFrame;
        // After the ninth colour the flash turns itself off and is ready to start again from frame
        // 0.
        if (this.effectFrame >= colors.length) {
            this.effectActive = false;
            this.effectFrame = 0;
        }
    }

    public void clearHits() {
        // Cleared at the start of each update, before any actor ticks, so an aura does not carry
        // over from the previous frame.
        for (int i = 0; i < actors.length; ++i) {
            actors[i].showAura = false;
        }
    }

    /**
     * Sets the point the camera follows instead of the hero; handleKey ignores keys while dragging
     * stays true.
     */
    public void startDrag(int x, int y) {
        dragging = true;
        dragX = x;
        dragY = y;
    }

    public void update() {
        // Auras are cleared before actors tick; then attack boxes are checked against the
        // positions those ticks produced.
        clearHits();
        for (int i = 0; i < actors.length; ++i) {
            actors[i].tick();
        }
        checkCollisions();
        // Lines are traced here, and render draws and discards them, so each line exists for
        // exactly one frame.
        stepEntries(pendingLines);
        updateBullets();
        stepEntries(sparks);
        updateProjectiles();
        updateDebris();
        collectDrops();
        if (dragging) {
            // Facing -1 is passed because a dragged point has no direction.
            this.map.followTarget(dragX, dragY, -1);
        } else {
            // The camera aims at the horizontal centre of the hero's sprite on screen, with its
            // facing.
            this.map.followTarget(actors[heroIndex].screenX + actors[heroIndex].spriteWidth / 2, actors[heroIndex].screenY, actors[heroIndex].facing);
        }
    }

    public void checkCollisions() {
        // Only actors with an attack box of nonzero width and hp above zero strike. The target's
        // own hp is not checked.
        int count = actors.length;
        for (int i = 0; i < count; ++i) {
            if (actors[i].hitBox[2] == 0 || actors[i].hp <= 0) continue;
            int j = 0;
            // The player's box is tested against every other actor, each taking 5 damage, and then
            // the loop moves to the next attacker.
            if (i == 0) {
                j = 1;
                while (j < count) {
                    if (Painter.intersects(actors[i].hitBox[0], actors[i].hitBox[1], actors[i].hitBox[2], actors[i].hitBox[3], actors[j].posX, actors[j].posY, actors[j].width, actors[j].height)) {
                        actors[j].takeDamage(5);
                    }
                    ++j;
                }
                continue;
            }
            // j is still 0 here, so every other actor's box is tested only against the player, who
            // takes that actor's burstCount as damage.
            if (!Painter.intersects(actors[i].hitBox[0], actors[i].hitBox[1], actors[i].hitBox[2], actors[i].hitBox[3], actors[j].posX, actors[j].posY, actors[j].width, actors[j].height)) continue;
            actors[0].takeDamage(actors[i].burstCount);
        }
        // itemTable is null when the stage has no item file. Items use their square size as both
        // width and height.
        if (itemTable != null) {
            for (int i = 0; i < itemTable.length; ++i) {
                // Only intact items are struck; each overlap costs 5 hp, and an item's hp starts
                // at 4.
                if (itemTable[i][6] <= 0 || !Painter.intersects(actors[0].hitBox[0], actors[0].hitBox[1], actors[0].hitBox[2], actors[0].hitBox[3], itemTable[i][1], itemTable[i][2], itemTable[i][3], itemTable[i][3])) continue;
                damageItem(i, 5);
            }
        }
    }

    public void restartLevel(int level) {
        // Jumps to the given chapter's dialogue from its first line and sets the player's next
        // state to 0.
        GameScreen.chapter = (byte)level;
        GameScreen.lineIndex = 0;
        GameScreen.loadDialogueLine();
        GameScreen.setState(GameScreen.STATE_DIALOGUE);
        actors[0].setNextState((byte)0);
    }

    final void drawHud(Graphics graphics, int x, int y, int depth) {
        Painter.drawRegion(29, x, y, this.hudRects[0], 20, (byte)0, depth);
        // Every 10 hp is one 20 px heart, and a remainder above zero is drawn as a slice rem·2 px wide.
        // Example: hp 37 gives three hearts and then a 14 px slice at x + 77.
        int hearts = actors[0].hp / 10;
        for (int i = 0; i < hearts; ++i) {
            Painter.drawImageRegion(29, x + 11 + 22 * i, y + 6, 51, 48, 20, 9, 20, (byte)0, depth);
        }
        int rem = actors[0].hp % 10;
        if (rem > 0) {
            Painter.drawImageRegion(29, x + 11 + 22 * hearts, y + 6, 51, 48, rem * 20 / 10, 9, 20, (byte)0, depth);
        }
        // The anchor numbers in this file equal the MIDP Graphics sums TOP|LEFT (20), TOP|RIGHT
        // (24), BOTTOM|LEFT (36) and BOTTOM|RIGHT (40). The bottom bar is therefore anchored to
        // the bottom screen edge.
        Painter.drawRegion(29, x, y + GameScreen.SCREEN_HEIGHT, this.hudRects[1], 36, (byte)0, depth);
        // The charge bar is a slice of the 51-pixel strip at (0, 48), chargeTime * 51 / 10 pixels
        // wide. For example, chargeTime 4 gives 20 pixels, and 10 fills the strip.
        Painter.drawImageRegion(29, x + 16, y + GameScreen.SCREEN_HEIGHT - 8, 0, 48, actors[0].chargeTime * 51 / 10, 5, 36, (byte)0, depth);
        // One pip per charge level, 13 pixels apart, starting at x + 72.
        for (int i = 0; i < actors[0].chargeLevel; ++i) {
            Painter.drawRegion(29, x + 72 + 13 * i, y + GameScreen.SCREEN_HEIGHT - 4, this.hudRects[4], 36, (byte)0, depth);
        }
        // The weapon icon is the row of image 105 at weaponLevel * 21, so each level is a 59×21
        // cell stacked downward.
        Painter.drawImageRegion(105, x + 145, y + GameScreen.SCREEN_HEIGHT - 22, 0, weaponLevel * 21, 59, 21, 20, (byte)0, depth);
        // frameCount % 4 / 2 is 0 for the first two frames and 1 for the next two, so this image
        // bobs up by one pixel every other pair of frames.
        Painter.drawImage(17, x + GameScreen.SCREEN_WIDTH - 9, y + GameScreen.SCREEN_HEIGHT + (GameMIDlet.frameCount % 4 / 2 == 0 ? -1 : 0), 36, (byte)0, depth);
        // Picks a 7-pixel-wide column of image 80 using frameSeq, changing every two frames and
        // cycling every eight.
        Painter.drawImageRegion(80, x + 180, y + 5, 7 * frameSeq[GameMIDlet.frameCount % 8 / 2], 0, 7, 11, 20, (byte)0, depth);
        // Alignment 1 right-aligns the score at the right screen edge.
        drawNumber((byte)79, score, x + GameScreen.SCREEN_WIDTH, y + 15, 1, 1, depth);
        drawOffscreenArrow(x, y, depth);
    }

    public void drawOffscreenArrow(int x, int y, int depth) {
        // Worlds 2..5 at stage 2, and world 7, have empty goal arrays in goalBoxes. Skipping
        // them avoids reading coordinates that are not there.
        if (world <= 1 || world >= 6 || stage != 2) {
            if (world == 7) {
                return;
            }
            // Arrow decisions compare the hero's centre with the goal's centre; the +4 below
            // centres the 8×8 goal boxes.
            int heroX = actors[0].posX + actors[0].width / 2;
            int heroY = actors[0].posY + actors[0].height / 2;
            int targetX = goalBoxes[world][stage][0] + 4;
            int targetY = goalBoxes[world][stage][1] + 4;
            int dx = Math.abs(heroX - targetX);
            int dy = Math.abs(heroY - targetY);
            // Nothing is drawn once both axis gaps are under 8 pixels.
            if (dx < 8 && dy < 8) {
                return;
            }
            // A 0 or 1 pixel nudge that alternates every two frames, so the arrow pulses.
            int blink = GameMIDlet.frameCount % 4 / 2;
            // toScreenX and toScreenY both depend on both world coordinates, so each world
            // direction gets a different screen corner. The corner is chosen by the larger axis
            // gap and its sign, and each corner has its own anchor and transform.
            if (dx < dy) {
                if (heroY < targetY) {
                    Painter.drawImage(110, x + blink, y + GameScreen.SCREEN_HEIGHT - 25 - blink, 36, (byte)2, depth);
                } else {
                    Painter.drawImage(110, x + GameScreen.SCREEN_WIDTH - blink, y + 22 + blink, 24, (byte)1, depth);
                }
            } else if (heroX < targetX) {
                Painter.drawImage(110, x + GameScreen.SCREEN_WIDTH - blink, y + GameScreen.SCREEN_HEIGHT - 25 - blink, 40, (byte)3, depth);
            } else {
                Painter.drawImage(110, x + blink, y + 22 + blink, 20, (byte)0, depth);
            }
        }
    }

    public void setState(byte state) {
        switch (state) {
            // Start of a stage: clears queued drawing and all transient lists except effects, then
            // loads the map for world and stage.
            case 0: {
                Painter.clearQueue();
                pendingLines.removeAllElements();
                sparks.removeAllElements();
                debris.removeAllElements();
                pickups.removeAllElements();
                bullets.removeAllElements();
                projectiles.removeAllElements();
                Camera.loadLevel(world, stage);
                break;
            }
            case 1: {
                // Builds the actors and resets per-run fields. The player's attack mode follows
                // the saved weaponLevel, and the camera is placed at once on the hero.
                this.effectActive = false;
                phase = 0;
                heroIndex = 0;
                loadSprites(world, stage);
                actors[0].setAttackMode(weaponLevel);
                Camera.centerOn(actors[heroIndex].screenX + actors[heroIndex].spriteWidth / 2, actors[heroIndex].screenY, actors[heroIndex].facing);
                break;
            }
            case 2: {
                // The tables are cleared before loading, so a stage without an item or board file
                // ends up with null tables rather than the previous stage's.
                signTable = null;
                itemTable = null;
                boardTable = null;
                loadItems(world, stage);
                loadBoard(world, stage);
                loadDrops(world, stage);
                // The argument is not used by onStateChanged, which only reloads the signs.
                onStateChanged(world);
            }
        }
    }

    public static void drawNumber(byte spriteId, int value, int x, int y, int spacing, int align, int depth) {
        // Ten slots hold every decimal digit of a non-negative int. The do-while stores one digit
        // even for 0, so zero is drawn as "0".
        int[] digits = new int[10];
        int digitCount = 0;
        do {
            digits[digitCount] = value % 10;
            value /= 10;
            ++digitCount;
        } while (value > 0);
        // The digit image is a strip of ten equal cells, and digit d starts at d * width.
        int digitWidth = Painter.getImage(spriteId).getWidth() / 10;
        int digitHeight = Painter.getImage(spriteId).getHeight();
        switch (align) {
            // Alignment 0 draws the most significant digit first at x and moves right, so the
            // number starts at x.
            case 0: {
                int i = digitCount - 1;
                while (i >= 0) {
                    Painter.drawImageRegion(spriteId, x, y, digits[i] * digitWidth, 0, digitWidth, digitHeight, 36, (byte)0, depth);
                    --i;
                    x += spacing + digitWidth;
                }
                break;
            }
            case 1: {
                // Alignment 1 draws the least significant digit first at x and moves left with
                // right-anchored cells, so the number ends at x. For example, 305 draws 5 at x, 0
                // one cell left and 3 two cells left.
                int i = 0;
                while (i <= digitCount - 1) {
                    Painter.drawImageRegion(spriteId, x, y, digits[i] * digitWidth, 0, digitWidth, digitHeight, 40, (byte)0, depth);
                    ++i;
                    x -= spacing + digitWidth;
                }
            }
        }
    }

    public static short[][] readShortTable(String name) {
        // The file holds a short row count, a short column count, then rows × cols shorts in row
        // order. A missing resource returns null.
        InputStream resourceStream = "".getClass().getResourceAsStream("/decks/" + name + ".dat");
        if (resourceStream == null) {
            return null;
        }
        DataInputStream stream = new DataInputStream(resourceStream);
        short[][] table = null;
        try {
            short readRows = stream.readShort();
            short readCols = stream.readShort();
            table = new short[readRows][readCols];
            for (int i = 0; i < readRows; ++i) {
                for (int j = 0; j < readCols; ++j) {
                    table[i][j] = stream.readShort();
                }
            }
            resourceStream.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return table;
    }

    public static byte[][] readByteTable(String name) {
        // Layout: a short row count followed by exactly four bytes per row. Callers here read them
        // as width, height and two offsets.
        InputStream resourceStream = "".getClass().getResourceAsStream("/roles/" + name);
        DataInputStream stream = new DataInputStream(resourceStream);
        byte[][] table = null;
        try {
            short readRows = stream.readShort();
            table = new byte[readRows][4];
            for (int i = 0; i < readRows; ++i) {
                table[i][0] = stream.readByte();
                table[i][1] = stream.readByte();
                table[i][2] = stream.readByte();
                table[i][3] = stream.readByte();
            }
            stream.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return table;
    }

    public static byte[][] readRoleTable(String name) {
        InputStream resourceStream = "".getClass().getResourceAsStream("/roles/" + name);
        DataInputStream stream = new DataInputStream(resourceStream);
        byte[][] table = null;
        try {
            // Counts are stored as unsigned bytes, so up to 255 groups each of up to 255 five-byte
            // records. For example, a header of 2 then 3 gives group 0 fifteen bytes.
            table = new byte[Painter.unsignedByte(stream.readByte())][];
            for (int i = 0; i < table.length; ++i) {
                table[i] = new byte[Painter.unsignedByte(stream.readByte()) * 5];
                for (int j = 0; j < table[i].length; ++j) {
                    table[i][j] = stream.readByte();
                }
            }
            stream.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return table;
    }

    private void deleteSave() {
        // The store is closed first because RMS refuses to delete an open store. Each step has its
        // own try so a failed close does not prevent deletion.
        try {
            this.recordStore.closeRecordStore();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        try {
            RecordStore.deleteRecordStore("HB");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void openSave() {
        try {
            // The second argument creates the store if it does not exist.
            this.recordStore = RecordStore.openRecordStore("HB", true);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void saveGame() {
        // Recreating the store means the single record is the first in a new store, which gets id
        // 1, the id loadGame reads.
        this.deleteSave();
        this.openSave();
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(bytes);
            // Record layout: 1 byte progress, 4-byte big-endian score, then the 4 flag bytes, 9
            // bytes in all.
            output.writeByte(progress);
            output.writeInt(score);
            output.write(saveFlags);
            byte[] data = bytes.toByteArray();
            bytes.close();
            output.close();
            this.recordStore.addRecord(data, 0, data.length);
            this.recordStore.closeRecordStore();
        }
        catch (Exception e) {
            try {
                this.recordStore.closeRecordStore();
            }
            catch (Exception exception) {
            }
            e.printStackTrace();
        }
    }

    public boolean loadGame() {
        this.openSave();
        try {
            // A missing store or record throws, and the method returns false. Fields read before
            // the failure keep their new values.
            ByteArrayInputStream bytes = new ByteArrayInputStream(this.recordStore.getRecord(1));
            DataInputStream input = new DataInputStream(bytes);
            progress = input.readByte();
            score = input.readInt();
            // Reads up to four bytes into the existing flag array in place.
            input.read(saveFlags);
            bytes.close();
            input.close();
            this.recordStore.closeRecordStore();
            return true;
        }
        catch (Exception e) {
            try {
                this.recordStore.closeRecordStore();
            }
            catch (Exception exception) {
            }
            e.printStackTrace();
            return false;
        }
    }

    public int sinScale(int index, int value) {
        // Scales value by the tabled sine; for example, index 2 and value 10 give 10 * 707 / 1000
        // = 7.
        return value * sinTable[index] / 1000;
    }

    public int cosScale(int index, int value) {
        return value * cosTable[index] / 1000;
    }

    static {
        // Projectile steps are at least 3 and one per 8 pixels. Bullets get gravity 2 and at least
        // 3 frames.
        minSteps = 3;
        accel = 2;
        stepSize = 8;
        minFrames = 3;
        random = new Random();
        animTypes = new byte[]{0, 0, 0, 2, 2, 3, 1, 1};
        // One entry per world, then per stage. Empty arrays mark stages with no goal, which
        // disables the goal drawing, the goal test and, for world 7, the offscreen arrow.
        goalBoxes = new short[][][]{{{72, 28, 8, 8}}, {{116, 0, 8, 8}, {0, 266, 8, 8}}, {{296, 59, 8, 8}, {252, 10, 8, 8}, new short[0]}, {{120, 0, 8, 8}, {236, 8, 8, 8}, new short[0]}, {{284, 0, 8, 8}, {210, 0, 8, 8}, new short[0]}, {{0, 186, 8, 8}, {26, 2, 8, 8}, new short[0]}, {{259, 232, 8, 8}, {122, 0, 8, 8}}, {new short[0]}};
        walkFrames = new byte[]{0, 1, 2, 1, 0, 1, 2, 1};
    }

    // Maps a direction vector to one of 16 headings.
    public static final int angleOf(int x, int y) {
        int octant;
        // A vertical vector gives heading 4 when y is positive and 12 otherwise, so (0, 0) also
        // yields 12.
        if (x == 0) {
            if (y > 0) {
                return 4;
            }
            return 12;
        }
        // |y / x| in 16.16 fixed point. The thresholds are tan 11.25°, 33.75°, 56.25° and 78.75°
        // times 65536, so each octant step covers 22.5°. For example, (10, 10) gives 65536, octant
        // 2, which is heading 2 with sine and cosine both 707.
        int ratio = Math.abs((y << 16) / x);
        if (ratio < 13036) {
            octant = 0;
        } else if (ratio < 43790) {
            octant = 1;
        } else if (ratio < 98082) {
            octant = 2;
        } else if (ratio < 329471) {
            octant = 3;
        } else {
            octant = 4;
        }
        // Mirrors the first-quadrant step into the right quadrant. For example, (-10, 10) gives 8
        // - 2 = 6, where the cosine is -707 and the sine 707. The % 16 turns a zero step below the
        // axis into 0 rather than 16.
        if (x > 0 && y >= 0) {
            return octant;
        }
        if (x > 0 && y < 0) {
            return (16 - octant) % 16;
        }
        if (x < 0 && y >= 0) {
            return 8 - octant;
        }
        return 8 + octant;
    }

    public void drawEnemy(int x, int y, int kind, int depth) {
        // Each part record is 5 bytes {region index into itemRects, dx, dy, two unread bytes}.
        // drawEffects calls this with an animation frame 0 to 3 as the kind.
        byte[] parts = null;
        switch (kind) {
            case 0: {
                parts = new byte[]{0, 0, 0, 0, 0};
                break;
            }
            case 1: {
                parts = new byte[]{6, 16, -25, 17, 0, 8, 9, 0, 9, 0, 1, 21, 0, 21, 0, 6, 16, -44, 17, 0, 6, 16, -63, 17, 0, 6, 16, -82, 17, 0, 3, 0, -29, 39, 0, 3, 39, -51, 0, 0};
                break;
            }
            case 2: {
                parts = new byte[]{7, 28, -1, 24, 0, 7, 28, -20, 24, 0, 7, 27, -36, 25, 0, 2, 25, 0, 21, 0, 7, 27, -55, 25, 0, 7, 27, -74, 25, 0, 7, 27, -82, 25, 0, 4, 0, -27, 39, 0, 4, 39, -49, 0, 0};
                break;
            }
            case 3: {
                parts = new byte[]{5, 0, 0, 0, 0, 5, 0, -19, 0, 0, 5, 0, -38, 0, 0, 5, 0, -57, 0, 0, 5, 0, -76, 0, 0, 5, 0, -82, 0, 0};
            }
        }
        for (int i = 0; i < parts.length; i += 5) {
            // Parts use a bottom-left anchor in image 13, offset from the given point.
            Painter.drawRegion(13, x + parts[i + 1], y + parts[i + 2], itemRects[parts[i]], 36, (byte)0, depth);
        }
    }

    public static void loadItems(int world, int stage) {
        // Item rows are {type, tile column, tile row, height, flip}, and item.dat gives {w, h, ox,
        // oy} per type.
        int unit = 8;
        short[][] items = readShortTable("item" + world + stage);
        if (items == null) {
            return;
        }
        byte[][] rects = readByteTable("item.dat");
        byte[] animIds = new byte[]{30, 0, 0, 49, 60, 62, 63, 64, 65, 66, 31, 32, 33, 34, 35, 36, 37, 38, 0, 39, 40, 41, 42, 43, 44, 45, 46, 47, 0, 48, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 61};
        itemTable = new short[items.length][11];
        for (int i = 0; i < items.length; ++i) {
            itemTable[i][0] = items[i][0];
            // World positions are snapped down to a multiple of 8 so an item lines up with the
            // tile grid that breakGround and markTile use.
            itemTable[i][1] = (short)(Camera.tileToX(items[i][1], items[i][2]) / unit * unit);
            itemTable[i][2] = (short)(Camera.tileToY(items[i][1], items[i][2]) / unit * unit);
            byte rw = rects[items[i][0]][0];
            byte rh = rects[items[i][0]][1];
            byte ox = rects[items[i][0]][2];
            byte oy = rects[items[i][0]][3];
            itemTable[i][7] = animIds[items[i][0]];
            // The square size is the larger side rounded up to a multiple of 8. For example, 20×29
            // gives 29, then 24 + 8 = 32.
            itemTable[i][3] = (short)Math.max(rw, rh);
            itemTable[i][3] = (short)(itemTable[i][3] / unit * unit + (itemTable[i][3] % unit == 0 ? 0 : unit));
            // The draw x is the screen point of the sprite's lower-left corner within its square,
            // plus the type's x offset; a flipped item uses the second offset byte instead.
            itemTable[i][4] = (short)(Camera.toScreenX(itemTable[i][1] + itemTable[i][3] / 2 - rw / 2, itemTable[i][2] + itemTable[i][3] / 2 + rh / 2) + (items[i][4] == 0 ? ox : oy));
            // Raising an item by its height moves its drawn position up by that many pixels.
            itemTable[i][5] = (short)(Camera.toScreenY(itemTable[i][1] + itemTable[i][3] / 2 + rw / 2, itemTable[i][2] + itemTable[i][3] / 2 + rh / 2) - items[i][3]);
            itemTable[i][6] = 4;
            itemTable[i][8] = items[i][4];
            // Depth is the screen y of the square's centre plus 4096 for each whole heightUnit of
            // height. For example, a height of two units adds 8192.
            itemTable[i][9] = (short)(Camera.toScreenY(itemTable[i][1] + itemTable[i][3] / 2, itemTable[i][2] + itemTable[i][3] / 2) + (items[i][3] / Camera.heightUnit << 12));
            itemTable[i][10] = 0;
        }
    }

    /**
     * Returns the first intact item whose square contains the point, or -1, including when no item
     * table is loaded.
     */
    public static int findItemAt(int x, int y) {
        if (itemTable == null) {
            return -1;
        }
        for (int i = 0; i < itemTable.length; ++i) {
            if (itemTable[i][6] <= 0 || !Painter.containsPoint(x, y, itemTable[i][1], itemTable[i][2], itemTable[i][3], itemTable[i][3])) continue;
            return i;
        }
        return -1;
    }

    public void drawItems() {
        if (itemTable == null) {
            return;
        }
        for (int i = 0; i < itemTable.length; ++i) {
            // Destroyed items are skipped, except type 20, which keeps a wreck frame.
            if (itemTable[i][6] <= 0 && itemTable[i][0] != 20) continue;
            // After a hit ([10] set) the item is offset by a random ±1 pixel on each axis. The
            // unsigned shift keeps the value non-negative before % 2. The flag is cleared below,
            // so the shake lasts one render per hit.
            int jx = itemTable[i][10] == 0 ? 0 : (random.nextInt() >>> 1) % 2 == 0 ? 1 : -1;
            int jy = itemTable[i][10] == 0 ? 0 : (random.nextInt() >>> 1) % 2 == 0 ? 1 : -1;
            switch (itemTable[i][0]) {
                case 20: {
                    if (itemTable[i][6] > 0) {
                        Painter.drawImageRegion(itemTable[i][7], itemTable[i][4] + jx, itemTable[i][5] + jy, 0, 0, 13, 25, 36, (byte)itemTable[i][8], itemTable[i][9]);
                        break;
                    }
                    // The wreck uses the lower 13×10 cell. drawIcon then adds an animated overlay
                    // with index 3 to 6, changing every frame.
                    Painter.drawImageRegion(itemTable[i][7], itemTable[i][4] + jx, itemTable[i][5] + jy, 0, 26, 13, 10, 36, (byte)itemTable[i][8], itemTable[i][9]);
                    drawIcon(itemTable[i][4] + jx + 7, itemTable[i][5] + jy - 5, GameMIDlet.frameCount % 4 + 3, itemTable[i][9]);
                    break;
                }
                case 21: {
                    Painter.drawImageRegion(itemTable[i][7], itemTable[i][4] + jx, itemTable[i][5] + jy, 0, 0, 18, 49, 36, (byte)itemTable[i][8], itemTable[i][9]);
                    // Type 21 shows its second 18-pixel column only on even frames, so it
                    // flickers.
                    if (GameMIDlet.frameCount % 2 != 0) break;
                    Painter.drawImageRegion(itemTable[i][7], itemTable[i][4] + jx, itemTable[i][5] + jy, 18, 0, 18, 49, 36, (byte)itemTable[i][8], itemTable[i][9]);
                    break;
                }
                default: {
                    Painter.drawImage(itemTable[i][7], itemTable[i][4] + jx, itemTable[i][5] + jy, 36, (byte)itemTable[i][8], itemTable[i][9]);
                }
            }
            itemTable[i][10] = 0;
        }
    }
    public static final byte stateIdle = 0;
    public static final byte stateRun = 1;
    public static final byte stateSpecial = 2;
    public static final byte stateEnd = 3;

    public void drawIcon(int x, int y, int index, int depth) {
        // Draws the region with a bottom-left anchor, shifted by the per-index offsets.
        Painter.drawRegion(109, x - enemyFrames[index][0], y + enemyFrames[index][3], enemyRects[index], 36, (byte)0, depth);
    }

    public void breakGround(int x, int y, int w, int h) {
        int unit = 8;
        // Covers every whole 8-pixel tile inside w×h from the tile holding (x, y), then one tile
        // beyond the middle of each side. For example, 16×16 marks a 2×2 block plus (col+1,
        // row-1), (col+1, row+2), (col-1, row+1) and (col+2, row+1).
        int col = Camera.tileOf(x);
        int row = Camera.tileOf(y);
        int cols = w / unit;
        int rows = h / unit;
        for (int r = 0; r < rows; ++r) {
            for (int c = 0; c < cols; ++c) {
                markTile(col + c, row + r);
            }
        }
        markTile(col + cols / 2, row - 1);
        markTile(col + cols / 2, row + rows);
        markTile(col - 1, row + rows / 2);
        markTile(col + cols, row + rows / 2);
        // One effect of kind 4 at the rectangle's centre, with its screen y as depth.
        addEffect(Camera.toScreenX(x + w / 2, y + h / 2), Camera.toScreenY(x + w / 2, y + h / 2), 4, 0, Camera.toScreenY(x + w / 2, y + h / 2));
    }

    public void markTile(int tx, int ty) {
        // Tiles outside the map are ignored, so breakGround may reach past the edges.
        if (tx < 0 || tx >= Camera.mapSize[0] || ty < 0 || ty >= Camera.mapSize[1]) {
            return;
        }
        // Tiles are stored column by column: with 40 rows, (3, 5) is index 3 * 40 + 5 = 125.
        int index = tx * Camera.mapSize[1] + ty;
        if (Camera.tileFlag(Camera.tiles[index]) == 0) {
            // The tile byte gets 0x20 before sprites and items on it are hit, so a chain of
            // breaking items that comes back here reads the changed byte.
            Camera.tiles[index] = (byte)(Camera.tiles[index] | 0x20);
            Camera.refreshTile(tx, ty);
            hitSpritesAt(tx, ty);
            hitItemsAt(tx, ty);
        }
        byte mark = Camera.overlays[index];
        // -1 means the cell has no overlay.
        if (mark == -1 || Camera.overlayFlag(mark) != 0) {
            return;
        }
        Camera.overlays[index] = (byte)(mark | 0xC0);
        Camera.refreshTile(tx, ty);
    }

    public void hitSpritesAt(int tx, int ty) {
        int unit = 8;
        for (int i = 0; i < actors.length; ++i) {
            // Every actor overlapping the 8×8 tile takes 20, the player and actors already at zero
            // hp included.
            if (!Painter.intersects(actors[i].posX, actors[i].posY, actors[i].width, actors[i].height, tx * unit, ty * unit, unit, unit)) continue;
            actors[i].takeDamage(20);
        }
    }

    public void hitSprites(int x, int y, int w, int h, int damage, boolean skipPlayer) {
        for (int i = 0; i < actors.length; ++i) {
            // With skipPlayer, all actors except index 0 are tested. Without it, the loop stops at
            // index 1, so only the player can be hit.
            if (skipPlayer) {
                if (i == 0) continue;
            } else if (i != 0) break;
            if (!Painter.intersects(actors[i].posX, actors[i].posY, actors[i].width, actors[i].height, x, y, w, h)) continue;
            actors[i].takeDamage(damage);
        }
    }

    public void hitItemsAt(int tx, int ty) {
        int unit = 8;
        // itemTable is not null-checked here. It is reached through markTile, and items are hit
        // whatever their remaining hp.
        for (int i = 0; i < itemTable.length; ++i) {
            if (!Painter.intersects(itemTable[i][1], itemTable[i][2], itemTable[i][3], itemTable[i][3], tx * unit, ty * unit, unit, unit)) continue;
            damageItem(i, 20);
        }
    }

    public void damageItemsIn(int x, int y, int w, int h, int damage) {
        if (itemTable == null) {
            return;
        }
        for (int i = 0; i < itemTable.length; ++i) {
            // Unlike hitItems, items already at zero hp are also struck here.
            if (!Painter.intersects(itemTable[i][1], itemTable[i][2], itemTable[i][3], itemTable[i][3], x, y, w, h)) continue;
            damageItem(i, damage);
        }
    }

    public void damageItem(int index, int damage) {
        // Marks the item to shake on its next draw.
        itemTable[index][10] = 1;
        itemTable[index][6] -= damage;
        // hp is clamped at 0. Each call that leaves hp at or below zero runs the destroy branch,
        // so callers wanting a one-time destruction check [6] > 0 first, as hitItems and
        // findItemAt do.
        if (itemTable[index][6] <= 0) {
            itemTable[index][6] = 0;
            switch (itemTable[index][0]) {
                case 7:
                case 9:
                case 12:
                case 15: {
                    // These four types break the ground under their whole square, which can hit
                    // neighbouring items and actors in turn.
                    breakGround(itemTable[index][1], itemTable[index][2], itemTable[index][3], itemTable[index][3]);
                    break;
                }
                default: {
                    // Other types leave an effect of kind 2 at the screen point of the item's
                    // origin corner.
                    addEffect(Camera.toScreenX(itemTable[index][1], itemTable[index][2]), Camera.toScreenY(itemTable[index][1], itemTable[index][2]), 2, 0, Camera.toScreenY(itemTable[index][1], itemTable[index][2]));
                }
            }
        }
    }

    public static void loadBoard(int world, int stage) {
        int unit = 8;
        // Board rows are {type, tile column, tile row, height, flip}, with sizes from board.dat.
        short[][] cells = readShortTable("board" + world + stage);
        if (cells == null) {
            return;
        }
        byte[][] rects = readByteTable("board.dat");
        byte[] animIds = new byte[]{3, 4, 5, 6, 7, 8, 9, 10, 11};
        boardTable = new short[cells.length][7];
        for (int i = 0; i < cells.length; ++i) {
            boardTable[i][0] = cells[i][0];
            int baseX = Camera.tileToX(cells[i][1], cells[i][2]) / unit * unit;
            int baseY = Camera.tileToY(cells[i][1], cells[i][2]) / unit * unit;
            byte rw = rects[cells[i][0]][0];
            byte rh = rects[cells[i][0]][1];
            byte ox = rects[cells[i][0]][2];
            byte oy = rects[cells[i][0]][3];
            boardTable[i][4] = animIds[cells[i][0]];
            // A flipped piece swaps width and height, so the positions below use the rotated
            // footprint.
            if (cells[i][4] != 0) {
                byte swap = rw;
                rw = rh;
                rh = swap;
            }
            // The x offset comes from the first offset byte, or the second when flipped, as for
            // items.
            boardTable[i][1] = (short)(Camera.toScreenX(baseX, baseY + rh) + (cells[i][4] == 0 ? ox : oy));
            boardTable[i][2] = (short)(Camera.toScreenY(baseX + rw, baseY + rh) - cells[i][3]);
            boardTable[i][3] = 1;
            boardTable[i][5] = cells[i][4];
            int max = Math.max(rw, rh);
            // Depth uses the centre of the square on the longer side, plus 4096 per whole
            // heightUnit of height.
            boardTable[i][6] = (short)(Camera.toScreenY(baseX + max / 2, baseY + max / 2) + (cells[i][3] / Camera.heightUnit << 12));
        }
    }

    public void drawBoard() {
        if (boardTable == null) {
            return;
        }
        for (int i = 0; i < boardTable.length; ++i) {
            switch (boardTable[i][0]) {
                case 1: {
                    Painter.drawRegion(boardTable[i][4], boardTable[i][1], boardTable[i][2], heroRects[0], 36, (byte)boardTable[i][5], boardTable[i][6]);
                    // The overlay is drawn only on even frames, shifted 7 or 3 pixels depending on
                    // flip.
                    if (GameMIDlet.frameCount % 2 != 0) break;
                    Painter.drawRegion(boardTable[i][4], boardTable[i][1] + (boardTable[i][5] == 0 ? 7 : 3), boardTable[i][2] - 6, heroRects[1], 36, (byte)boardTable[i][5], boardTable[i][6]);
                    break;
                }
                case 3: {
                    Painter.drawRegion(boardTable[i][4], boardTable[i][1], boardTable[i][2], ghostRects[3], 36, (byte)boardTable[i][5], boardTable[i][6]);
                    // A 30-frame cycle: frames 0 to 9 show the first small frame, 10 to 14 the
                    // second and 15 to 29 the third, each at its own offset.
                    int phaseTick = GameMIDlet.frameCount % 30;
                    if (phaseTick < 10) {
                        Painter.drawRegion(boardTable[i][4], boardTable[i][1] + (boardTable[i][5] == 0 ? 11 : 16), boardTable[i][2] - 8, ghostRects[0], 36, (byte)boardTable[i][5], boardTable[i][6]);
                        break;
                    }
                    if (phaseTick < 15) {
                        Painter.drawRegion(boardTable[i][4], boardTable[i][1] + (boardTable[i][5] == 0 ? 15 : 12), boardTable[i][2] - 6, ghostRects[1], 36, (byte)boardTable[i][5], boardTable[i][6]);
                        break;
                    }
                    Painter.drawRegion(boardTable[i][4], boardTable[i][1] + (boardTable[i][5] == 0 ? 19 : 8), boardTable[i][2] - 4, ghostRects[2], 36, (byte)boardTable[i][5], boardTable[i][6]);
                    break;
                }
                case 4: {
                    Painter.drawRegion(boardTable[i][4], boardTable[i][1], boardTable[i][2], bossRects[0], 36, (byte)boardTable[i][5], boardTable[i][6]);
                    // The small part climbs one pixel and moves two pixels sideways per frame for
                    // 14 frames, then jumps back. It moves in the opposite direction when flipped.
                    int step = GameMIDlet.frameCount % 14;
                    int partX = boardTable[i][1] + (boardTable[i][5] == 0 ? 4 + step * 2 : 28 - step * 2);
                    int partY = boardTable[i][2] - 5 - step;
                    Painter.drawRegion(boardTable[i][4], partX, partY, bossRects[2], 36, (byte)boardTable[i][5], boardTable[i][6]);
                    Painter.drawRegion(boardTable[i][4], boardTable[i][1] + (boardTable[i][5] == 0 ? 3 : 2), boardTable[i][2] - 8, bossRects[1], 36, (byte)boardTable[i][5], boardTable[i][6]);
                    break;
                }
                case 5: {
                    // Four 30-pixel cells, one per frame.
                    Painter.drawImageRegion(boardTable[i][4], boardTable[i][1], boardTable[i][2], GameMIDlet.frameCount % 4 * 30, 0, 30, 35, 36, (byte)boardTable[i][5], boardTable[i][6]);
                    break;
                }
                case 6: {
                    Painter.drawImageRegion(boardTable[i][4], boardTable[i][1], boardTable[i][2], 0, 0, 22, 23, 36, (byte)boardTable[i][5], boardTable[i][6]);
                    // The second 22-pixel cell is overlaid on even frames.
                    if (GameMIDlet.frameCount % 2 != 0) break;
                    Painter.drawImageRegion(boardTable[i][4], boardTable[i][1], boardTable[i][2], 22, 0, 22, 23, 36, (byte)boardTable[i][5], boardTable[i][6]);
                    break;
                }
                default: {
                    Painter.drawImage(boardTable[i][4], boardTable[i][1], boardTable[i][2], 36, (byte)boardTable[i][5], boardTable[i][6]);
                }
            }
        }
    }

    public static void loadSigns(int world, int stage) {
        // world and stage are not read. The same two fixed signs are built every time, and their
        // positions are used as given.
        short[][] cells = new short[][]{{0, 622, 180, 0}, {0, 682, 148, 0}};
        signTable = new short[cells.length][5];
        for (int i = 0; i < cells.length; ++i) {
            signTable[i][0] = cells[i][0];
            signTable[i][1] = cells[i][1];
            signTable[i][2] = cells[i][2];
            switch (cells[i][0]) {
                case 0: {
                    // Type 0 uses image 22; other types would leave image id 0.
                    signTable[i][3] = 22;
                }
            }
            signTable[i][4] = cells[i][3];
        }
    }

    public void drawSigns(Graphics graphics) {
        if (signTable == null) {
            return;
        }
        for (int i = 0; i < signTable.length; ++i) {
            // Signs are painted straight to Graphics at the full image size, not queued with a
            // depth.
            int width = Painter.getImage(signTable[i][3]).getWidth();
            int height = Painter.getImage(signTable[i][3]).getHeight();
            Painter.paintClip(graphics, signTable[i][3], signTable[i][1], signTable[i][2], 0, 0, width, height, 36, (byte)signTable[i][4]);
        }
    }

    public static int findNearestSprite(int index) {
        // The search starts with a Manhattan-distance limit of twice sightRange. Each candidate
        // must be alive, in chase range, strictly closer than the best so far and reachable by a
        // clear path, so a tie keeps the lower index.
        int bestDist = actors[index].sightRange << 1;
        int best = -1;
        for (int i = 0; i < actors.length; ++i) {
            if (i == index || actors[i].hp <= 0 || !actors[index].inChaseRange(actors[i])) continue;
            int dist = Math.abs(actors[index].posX - actors[i].posX) + Math.abs(actors[index].posY - actors[i].posY);
            if (dist >= bestDist || !actors[index].hasClearPath(actors[i])) continue;
            bestDist = dist;
            best = i;
        }
        return best;
    }

    public static byte[] findNearbySprites(int index) {
        // Returns the first three qualifying actors in array order, not the nearest ones, or null
        // if none qualify.
        int range = actors[index].sightRange << 1;
        byte[] found = new byte[3];
        int count = 0;
        for (int i = 0; i < actors.length; ++i) {
            if (i == index || actors[i].hp <= 0 || !actors[index].inChaseRange(actors[i]) || Math.abs(actors[index].posX - actors[i].posX) + Math.abs(actors[index].posY - actors[i].posY) >= range || !actors[index].hasClearPath(actors[i])) continue;
            found[count] = (byte)i;
            if (++count >= 3) break;
        }
        if (count == 0) {
            return null;
        }
        // Trimmed copy so the caller's array length equals the number found.
        byte[] result = new byte[count];
        for (int i = 0; i < count; ++i) {
            result[i] = found[i];
        }
        return result;
    }

    public static void addProjectile(int x1, int y1, int x2, int y2, int kind, int owner) {
        // One step per 8 pixels of the longer axis plus one, with at least 3. A 40-pixel throw
        // gets 6 steps.
        int steps = Math.max(Math.max(Math.abs(x1 - x2), Math.abs(y1 - y2)) / stepSize + 1, minSteps);
        // Layout {x, y, start x, start y, end x, end y, tick = 1, steps, kind, owner}.
        projectiles.addElement(new int[]{x1, y1, x1, y1, x2, y2, 1, steps, kind, owner});
    }

    public void updateProjectiles() {
        for (int i = projectiles.size() - 1; i >= 0; --i) {
            int[] proj = (int[])projectiles.elementAt(i);
            // t rises to steps and falls back, so the shot flies out and returns. With 3 steps,
            // ticks 1 to 5 give t = 1, 2, 3, 2, 1, and the entry is removed when the tick reaches
            // 6.
            int t = proj[7] - Math.abs(proj[7] - proj[6]);
            proj[0] = proj[2] + (proj[4] - proj[2]) * t / proj[7];
            proj[1] = proj[3] + (proj[5] - proj[3]) * t / proj[7];
            // Every frame in flight, intact items and the player inside an 11×11 box around the
            // shot take 10.
            hitItems(proj[0] - 6, proj[1] - 6, 11, 11, 10);
            hitPlayer(proj[0] - 6, proj[1] - 6, 11, 11, 10);
            if (++proj[6] < proj[7] * 2) continue;
            // Frees the owner to act again once its shot is gone.
            actors[proj[9]].busy = false;
            projectiles.removeElementAt(i);
        }
    }

    public void drawProjectiles() {
        for (int i = projectiles.size() - 1; i >= 0; --i) {
            int[] proj = (int[])projectiles.elementAt(i);
            int screenX = Camera.toScreenX(proj[0], proj[1]);
            int screenY = Camera.toScreenY(proj[0], proj[1]);
            switch (proj[8]) {
                case 0: {
                    // Kind 0 spins through three 14-pixel cells and is drawn 14 pixels above its
                    // ground point.
                    Painter.drawImageRegion(67, screenX - 7, screenY - 7 - 14, proj[6] % 3 * 14, 0, 14, 14, 20, (byte)0, screenY);
                    break;
                }
                case 1: {
                    // Kind 1 draws a chain of dots from the start point to the head.
                    drawDots(Camera.toScreenX(proj[2], proj[3]), Camera.toScreenY(proj[2], proj[3]), screenX, screenY);
                    Painter.drawImage(1, screenX - 6, screenY - 6 - 14, 20, (byte)0, screenY);
                }
            }
        }
    }

    public void drawDots(int x1, int y1, int x2, int y2) {
        int count = 5;
        // Four dots at 1/5 to 4/5 of the way, without the endpoints.
        for (int i = 1; i < count; ++i) {
            int dotX = x1 + (x2 - x1) * i / count;
            int dotY = y1 + (y2 - y1) * i / count;
            Painter.drawImage(69, dotX - 3, dotY - 3 - 14, 20, (byte)0, dotY);
        }
    }

    public void hitItems(int x, int y, int w, int h, int damage) {
        if (itemTable == null) {
            return;
        }
        for (int i = 0; i < itemTable.length; ++i) {
            if (itemTable[i][6] <= 0 || !Painter.intersects(x, y, w, h, itemTable[i][1], itemTable[i][2], itemTable[i][3], itemTable[i][3])) continue;
            damageItem(i, damage);
        }
    }

    public void hitPlayer(int x, int y, int w, int h, int damage) {
        // Only the player is tested, against their full body box.
        if (Painter.intersects(x, y, w, h, actors[0].posX, actors[0].posY, actors[0].width, actors[0].height)) {
            actors[0].takeDamage(damage);
        }
    }

    public static void addBullet(int x1, int y1, int x2, int y2, int kind) {
        // Kinds 0, 1 and 2 travel 20, 4 and 8 pixels per step. Any other kind keeps the divisor
        // left by the previous call.
        switch (kind) {
            case 0: {
                speedDivisor = 20;
                break;
            }
            case 1: {
                speedDivisor = 4;
                break;
            }
            case 2: {
                speedDivisor = 8;
            }
        }
        int steps = Math.max(Math.max(Math.abs(x1 - x2), Math.abs(y1 - y2)) / speedDivisor + 1, minFrames);
        // The height follows -36 + arc·t + accel·t²/2, and arc is chosen so the height is near 0
        // at t = steps. For example, 40 pixels with kind 0 gives steps = 3 and arc = (36 - 9) / 3
        // = 9, so heights run -26, -14, then 0 on landing.
        int arc = (36 - accel * steps * steps / 2) / steps;
        // Layout {x, y, start x, start y, end x, end y, height, tick = 1, steps, arc, start
        // height, kind}.
        bullets.addElement(new int[]{x1, y1, x1, y1, x2, y2, -36, 1, steps, arc, -36, kind});
    }

    public void updateBullets() {
        for (int i = bullets.size() - 1; i >= 0; --i) {
            int[] bullet = (int[])bullets.elementAt(i);
            bullet[0] = bullet[2] + (bullet[4] - bullet[2]) * bullet[7] / bullet[8];
            bullet[1] = bullet[3] + (bullet[5] - bullet[3]) * bullet[7] / bullet[8];
            // On the landing tick the height is set to ground, and the kind chooses the impact.
            if (bullet[7] == bullet[8]) {
                bullet[6] = 0;
                switch (bullet[11]) {
                    case 0: {
                        // Kind 0 hits items and every actor except the player for 20.
                        spawnHitEffect(bullet[0] - 4, bullet[1] - 4, 8, 8);
                        break;
                    }
                    case 1: {
                        // Kinds 1 and 2 blast items and the player only, for 10 and 15.
                        spawnBlast(bullet[0] - 4, bullet[1] - 4, 8, 8, 10);
                        break;
                    }
                    case 2: {
                        spawnBlast(bullet[0] - 4, bullet[1] - 4, 8, 8, 15);
                    }
                }
            } else {
                bullet[6] = bullet[10] + bullet[9] * bullet[7] + accel * bullet[7] * bullet[7] / 2;
            }
            ++bullet[7];
            // The entry is removed right after its landing tick, so render never sees a bullet
            // past its target.
            if (bullet[7] <= bullet[8]) continue;
            bullets.removeElementAt(i);
        }
    }

    public void spawnHitEffect(int x, int y, int w, int h) {
        int screenX = Camera.toScreenX(x + w / 2, y + h / 2);
        int screenY = Camera.toScreenY(x + w / 2, y + h / 2);
        addEffect(screenX, screenY, 4, 0, screenY);
        damageItemsIn(x, y, w, h, 20);
        hitSprites(x, y, w, h, 20, true);
    }

    public void spawnBlast(int x, int y, int w, int h, int damage) {
        int screenX = Camera.toScreenX(x + w / 2, y + h / 2);
        int screenY = Camera.toScreenY(x + w / 2, y + h / 2);
        addEffect(screenX, screenY, 5, 0, screenY);
        damageItemsIn(x, y, w, h, damage);
        hitSprites(x, y, w, h, damage, false);
    }

    public void drawBullets() {
        for (int i = bullets.size() - 1; i >= 0; --i) {
            int[] bullet = (int[])bullets.elementAt(i);
            int screenX = Camera.toScreenX(bullet[0], bullet[1]);
            int screenY = Camera.toScreenY(bullet[0], bullet[1]);
            switch (bullet[11]) {
                case 0: {
                    // The arc height is added to the screen y, which lifts the bullet while depth
                    // stays at its ground point.
                    Painter.drawImage(102, screenX - 5, screenY + bullet[6] - 5, 20, (byte)0, screenY);
                    break;
                }
                case 1: {
                    // Rolling bullets take their cell and transform from the tick, cycling every
                    // eight ticks.
                    Painter.drawImageRegion(14, screenX - 7, screenY + bullet[6] - 7, 13 * walkFrames[bullet[7] % 8], 0, 13, 13, 20, animTypes[bullet[7] % 8], screenY);
                    break;
                }
                case 2: {
                    Painter.drawImage(85, screenX - 3, screenY + bullet[6] - 4, 20, (byte)0, screenY);
                }
            }
        }
    }

    public static void addEntry(int x1, int y1, int x2, int y2, int height, int damage, Vector list) {
        // Layout: start x,y; end x,y; damage; two beam points (-1 until they are sampled); the
        // height of the line above the ground.
        int[] entry = new int[10];
        entry[0] = x1;
        entry[1] = y1;
        entry[2] = x2;
        entry[3] = y2;
        entry[4] = damage;
        entry[5] = -1;
        entry[6] = -1;
        entry[7] = -1;
        entry[8] = -1;
        entry[9] = height;
        // Entries last one frame: stepEntries traces them in update and drawBeams removes them in
        // render.
        list.addElement(entry);
    }

    // Traces each line until it meets a wall, an item or a sprite.
    public void stepEntries(Vector list) {
        for (int i = list.size() - 1; i >= 0; --i) {
            int[] entry = (int[])list.elementAt(i);
            // One sample every 4 pixels of the longer axis, plus one; a 40-pixel line gets 11.
            int steps = Math.max(Math.abs(entry[2] - entry[0]), Math.abs(entry[3] - entry[1])) / 4 + 1;
            // The streak starts at a random sample from 2 to steps - 1 and ends two samples later.
            // With 2 steps or fewer it is -3, so no sample matches and the line leaves no streak.
            int aimStep = steps > 2 ? (random.nextInt() >>> 1) % (steps - 2) + 2 : -3;
            boolean hit = false;
            int px = 0;
            int py = 0;
            int s = 0;
            while (s <= steps) {
                px = entry[0] + (entry[2] - entry[0]) * s / steps;
                py = entry[1] + (entry[3] - entry[1]) * s / steps;
                if (!Camera.isPassable(px, py)) {
                    // The height is negated because debris counts height as negative above ground.
                    spawnSparks(px, py, -entry[9]);
                    hit = true;
                    break;
                }
                int itemIndex = findItemAt(px, py);
                if (itemIndex >= 0) {
                    damageItem(itemIndex, entry[4]);
                    hit = true;
                    break;
                }
                // Vector.equals compares element by element, and int arrays compare by identity,
                // so this is true when tracing pendingLines, which then hits only non-player
                // actors.
                int actorIndex = spriteAt(px, py, list.equals(pendingLines));
                if (actorIndex < 0) {
                    if (s == aimStep) {
                        entry[5] = px;
                        entry[6] = py;
                    } else if (s == aimStep + 2) {
                        entry[7] = px;
                        entry[8] = py;
                    }
                } else {
                    actors[actorIndex].takeDamage(entry[4]);
                    if (actorIndex > 0) {
                        // Hitting an opponent gives the player one charge.
                        actors[0].addCharge(1);
                    }
                    hit = true;
                    break;
                }
                ++s;
            }
            // A miss adds a small effect of kind 0 at the line's end.
            if (!hit) {
                int endX = Camera.toScreenX(px, py);
                int endY = Camera.toScreenY(px, py);
                addEffect(endX, endY, 0, 0, endY);
            }
        }
    }

    public void drawBeams(Vector list) {
        for (int i = list.size() - 1; i >= 0; --i) {
            int[] entry = (int[])list.elementAt(i);
            // The streak is drawn only when both sample points were set, lifted by the line's
            // height. Its depth is the mean of the two screen ys.
            if (entry[5] != -1 && entry[7] != -1) {
                int fromX = Camera.toScreenX(entry[5], entry[6]);
                int fromY = Camera.toScreenY(entry[5], entry[6]);
                int toX = Camera.toScreenX(entry[7], entry[8]);
                int toY = Camera.toScreenY(entry[7], entry[8]);
                Painter.queueLine((byte)3, fromX, fromY - entry[9], toX, toY - entry[9] + 1, 20, 0xFFFF00, (fromY + toY) / 2);
            }
            // Removed whether drawn or not, which empties the list every render.
            list.removeElementAt(i);
        }
    }

    public void updateDebris() {
        for (int i = debris.size() - 1; i >= 0; --i) {
            int[] spark = (int[])debris.elementAt(i);
            spark[0] += spark[3];
            spark[1] += spark[4];
            // Gravity: vertical speed grows by 1 each frame, and height is negative above ground.
            spark[5]++;
            spark[2] += spark[5];
            // On reaching the ground the piece stops and is marked dead. drawDebris still draws it
            // once before removing it.
            if (spark[2] >= 0) {
                spark[2] = 0;
                spark[7] = 0;
            }
            spark[6] = Camera.toScreenY(spark[0], spark[1]);
        }
    }

    public void drawDebris(Graphics graphics) {
        for (int i = debris.size() - 1; i >= 0; --i) {
            int[] spark = (int[])debris.elementAt(i);
            Painter.drawRect((byte)1, Camera.toScreenX(spark[0], spark[1]), Camera.toScreenY(spark[0], spark[1]) + spark[2], 2, 2, true, 20, 0, spark[6]);
            if (spark[7] != 0) continue;
            // Removal happens after drawing, so the landing frame is visible.
            debris.removeElementAt(i);
        }
    }

    public static void spawnSparks(int x, int y, int height) {
        // Three pieces per impact, with horizontal speeds from -1 to 1 and an initial vertical
        // speed from -3 to 1.
        for (int i = 0; i < 3; ++i) {
            int[] spark = new int[8];
            spark[0] = x;
            spark[1] = y;
            spark[2] = height;
            spark[3] = (random.nextInt() >>> 1) % 3 - 1;
            spark[4] = (random.nextInt() >>> 1) % 3 - 1;
            spark[5] = (random.nextInt() >>> 1) % 5 - 3;
            spark[6] = Camera.toScreenY(x, y);
            spark[7] = 1;
            debris.addElement(spark);
        }
    }

    public void drawEffects(Graphics graphics) {
        for (int i = effects.size() - 1; i >= 0; --i) {
            int[] effect = (int[])effects.elementAt(i);
            int imageId = -1;
            byte[] xs = null;
            byte[][] regions = null;
            byte[][] offsets = null;
            boolean loop = false;
            switch (effect[3]) {
                case 0: {
                    // Per kind: regions are source cells, xs maps each effect frame to a cell, and
                    // offsets per cell give {x offset, x offset when flipped, unread, y offset}.
                    regions = new byte[][]{{0, 5, 8, 4}, {8, 0, 10, 9}};
                    xs = new byte[]{0, 1, 0};
                    offsets = new byte[][]{{4, 4, 4, 0}, {4, 6, 9, 0}};
                    imageId = 26;
                    break;
                }
                case 1: {
                    regions = new byte[][]{{0, 0, 37, 30}};
                    xs = new byte[]{0};
                    offsets = new byte[][]{{18, 19, 17, 13}};
                    imageId = 2;
                    break;
                }
                case 2: {
                    regions = new byte[][]{{0, 0, 12, 12}, {12, 0, 39, 41}, {51, 0, 43, 41}, {94, 0, 42, 41}};
                    xs = new byte[]{0, 1, 2, 3};
                    offsets = new byte[][]{{6, 6, 6, 6}, {19, 20, 20, 21}, {21, 22, 21, 20}, {21, 21, 21, 20}};
                    imageId = 12;
                    break;
                }
                case 3: {
                    regions = new byte[][]{{0, 0, 29, 32}, {29, 0, 29, 31}, {0, 32, 29, 31}, {29, 31, 29, 26}, {29, 57, 29, 18}, {0, 63, 29, 13}};
                    // Eight frames over six cells; the last cell is held for three frames.
                    xs = new byte[]{0, 1, 2, 3, 4, 5, 5, 5};
                    offsets = new byte[][]{{15, 14, 29, 3}, {15, 14, 28, 3}, {15, 14, 28, 3}, {15, 14, 23, 3}, {15, 14, 15, 3}, {15, 14, 10, 3}};
                    imageId = 21;
                    break;
                }
                case 4: {
                    xs = new byte[]{0, 1, 2, 3};
                    offsets = new byte[][]{{8, 8, 16, 0}, {30, 32, 101, 0}, {35, 34, 101, 0}, {3, 5, 101, 0}};
                    // Kind 4 has no image; each frame is drawn as a part set by drawEnemy.
                    loop = true;
                    break;
                }
                case 5: {
                    regions = new byte[][]{{53, 38, 10, 10}, {0, 0, 34, 33}, {34, 0, 37, 35}, {0, 35, 32, 31}, {33, 37, 17, 26}};
                    xs = new byte[]{0, 1, 2, 3, 4};
                    offsets = new byte[][]{{5, 5, 10, 0}, {17, 17, 27, 6}, {19, 18, 32, 3}, {16, 16, 35, -4}, {8, 9, 35, -9}};
                    imageId = 15;
                }
            }
            if (loop) {
                drawEnemy(effect[0] - offsets[xs[effect[2]]][effect[4] == 0 ? 0 : 1], effect[1] + offsets[xs[effect[2]]][3], xs[effect[2]], effect[5]);
            } else {
                // Flip is 0 or 1 and selects both the x offset and the transform.
                Painter.drawRegion(imageId, effect[0] - offsets[xs[effect[2]]][effect[4] == 0 ? 0 : 1], effect[1] + offsets[xs[effect[2]]][3], regions[xs[effect[2]]], 36, effect[4] == 0 ? (byte)0 : (byte)1, effect[5]);
            }
            // The frame advances once per render, and the effect is removed after its last frame
            // is drawn.
            effect[2]++;
            if (effect[2] != xs.length) continue;
            effects.removeElementAt(i);
        }
    }

    public static void addEffect(int x, int y, int kind, int flip, int depth) {
        // Effects start at frame 0; kind picks the animation in drawEffects.
        effects.addElement(new int[]{x, y, 0, kind, flip, depth});
    }

    public static int spriteAt(int x, int y, boolean skipPlayer) {
        if (actors == null) {
            return -1;
        }
        for (int i = 0; i < actors.length; ++i) {
            // With skipPlayer, actors from index 1 on are tested. Without it, only the player is
            // tested, and the method returns -1 at index 1.
            if (skipPlayer) {
                if (i == 0) continue;
            } else if (i != 0) {
                return -1;
            }
            // A point counts only inside a 4×4 box at the actor's position, not its full body.
            if (actors[i].hp <= 0 || !Painter.containsPoint(x, y, actors[i].posX, actors[i].posY, 4, 4)) continue;
            return i;
        }
        return -1;
    }

    public void addDrop(int x, int y, int kind, int expiring) {
        // Layout {x, y, kind, age, expiring}. Only expiring == 1 makes the drop disappear by age.
        pickups.addElement(new int[]{x, y, kind, 0, expiring});
    }

    public void drawDrops() {
        for (int i = pickups.size() - 1; i >= 0; --i) {
            int[] pickup = (int[])pickups.elementAt(i);
            int screenX = Camera.toScreenX(pickup[0], pickup[1]);
            int screenY = Camera.toScreenY(pickup[0], pickup[1]);
            switch (pickup[2]) {
                case 0: {
                    // Four animation cells chosen by age, each 18 pixels wide for kind 0 and 16
                    // for kind 1.
                    Painter.drawImageRegion(24, screenX - 9, screenY, 18 * (pickup[3] % 4), 0, 18, 20, 36, (byte)0, screenY);
                    break;
                }
                case 1: {
                    Painter.drawImageRegion(25, screenX - 8, screenY, 16 * (pickup[3] % 4), 0, 16, 21, 36, (byte)0, screenY);
                }
            }
            pickup[3]++;
            // An expiring drop is removed once its age passes 100, after 101 draws.
            if (pickup[4] != 1 || pickup[3] <= 100) continue;
            pickups.removeElementAt(i);
        }
    }

    public void collectDrops() {
        for (int i = pickups.size() - 1; i >= 0; --i) {
            int[] pickup = (int[])pickups.elementAt(i);
            // The drop's 4×4 box around its point is tested against the player's body.
            if (!Painter.intersects(pickup[0] - 2, pickup[1] - 2, 4, 4, actors[0].posX, actors[0].posY, actors[0].width, actors[0].height)) continue;
            switch (pickup[2]) {
                case 0: {
                    // Kind 0 gives 100 score; kind 1 heals the player by 10.
                    addScore(100);
                    break;
                }
                case 1: {
                    actors[0].heal(10);
                }
            }
            pickups.removeElementAt(i);
        }
    }

    public void onDispose() {
    }

    public boolean atGoal() {
        // Stages with an empty goal entry never report the goal reached.
        if (goalBoxes[world][stage].length == 0) {
            return false;
        }
        // Plain rectangle overlap between the player's body and the goal box in world coordinates.
        if (Painter.intersects(actors[0].posX, actors[0].posY, actors[0].width, actors[0].height, goalBoxes[world][stage][0], goalBoxes[world][stage][1], goalBoxes[world][stage][2], goalBoxes[world][stage][3])) {
            return true;
        }
        return false;
    }

    public void drawGoal() {
        if (goalBoxes[world][stage].length == 0) {
            return;
        }
        int screenX = Camera.toScreenX(goalBoxes[world][stage][0], goalBoxes[world][stage][1]);
        // The marker's ground point is 8 pixels below the goal corner on screen. It is drawn 20
        // pixels above that point with a shadow, animated over four cells.
        int screenY = Camera.toScreenY(goalBoxes[world][stage][0], goalBoxes[world][stage][1]) + 8;
        Painter.drawImageRegion(23, screenX - 8, screenY - 20, 16 * (GameMIDlet.frameCount % 4), 0, 16, 23, 36, (byte)0, screenY);
        Creature.drawShadow(screenX, screenY, 20, 10, screenY);
    }

    public void addScore(int amount) {
        // The player also shows a popup with the amount.
        score += amount;
        actors[0].startScorePopup(amount);
    }

    public void loadDrops(int world, int stage) {
        // Drop rows are {tile column, tile row, kind}. Drops placed here never expire and stay
        // until collected.
        short[][] drops = readShortTable("drop" + world + stage);
        if (drops == null) {
            return;
        }
        for (int i = 0; i < drops.length; ++i) {
            addDrop(Camera.tileToX(drops[i][0], drops[i][1]), Camera.tileToY(drops[i][0], drops[i][1]), drops[i][2], 0);
        }
    }
}
