/*
 * Queues image, rectangle, arc, line and text draws, each with a depth, and draws them later in
 * one pass. Each draw call claims the next slot through add, which records its kind and depth, and
 * then stores a fixed nine-value layout in values. The queue array holds slot numbers, so a sort
 * by depth can reorder it without moving the per-slot data. render then reads one slot back and
 * dispatches on its kind. Images are loaded lazily into a shared cache that lives across frames
 * until releaseImage drops an entry.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Every draw made during paint is queued here with a depth. At the end of paint
 * GameScreen.drawSprites sorts the queue by depth and calls render for each item, so the depth,
 * not the call order, decides what ends up on top.
 */
public final class Painter {
    /**
     * Slots index these fixed arrays, so at most capacity draws fit between two clearQueue calls.
     */
    static final int capacity = 1024;
    static int[] queue = new int[capacity];
    static int queueSize;
    static int[] depth = new int[capacity];
    /**
     * Per slot: the kind (0 image, 1 rect, 2 arc, 3 line, 4 text) and its values.
     */
    static byte[] kinds = new byte[capacity];
    static int[][] values = new int[capacity][];
    static String[] texts = new String[capacity];
    static Image[] images = new Image[111];
    /**
     * The transform byte: bit 0 mirrors left-right, bit 1 flips top-bottom.
     */
    static final int[] transforms = {Sprite.TRANS_NONE, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_ROT180};

    /**
     * Claims the next slot and records its kind and depth. Writing the slot's own number into
     * queue makes the queue start in call order; sorting it by depth then only permutes slot
     * numbers.
     */
    private static int add(int kind, int z) {
        int slot = queueSize++;
        kinds[slot] = (byte) kind;
        depth[slot] = z;
        queue[slot] = slot;
        return slot;
    }

    /**
     * Only the count is reset. Old values and texts stay in their slots until later draws
     * overwrite them, and render reads texts only for kind 4.
     */
    public static void clearQueue() {
        queueSize = 0;
    }

    /**
     * Loads the image on first use and keeps it until releaseImage.
     */
    public static Image getImage(int id) {
        // On an IOException the trace is printed and the entry stays null, so null is returned and
        // the next call tries the load again. Ids run from 0 to 110; id 16, for example, loads
        // /img/16.png.
        if (images[id] == null) {
            try {
                images[id] = Image.createImage("/img/" + id + ".png");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return images[id];
    }

    public static void releaseImage(int id) {
        images[id] = null;
    }

    public static void drawImageRegion(int id, int x, int y, int srcX, int srcY, int w, int h, int anchor, byte transform, int z) {
        // Image layout: id, x, y, srcX, srcY, w, h, anchor, transform.
        values[add(0, z)] = new int[]{id, x, y, srcX, srcY, w, h, anchor, transform};
    }

    public static void drawImage(int id, int x, int y, int anchor, byte transform, int z) {
        Image image = getImage(id);
        // The image is loaded at queue time, because its full width and height become the region's
        // size.
        drawImageRegion(id, x, y, 0, 0, image.getWidth(), image.getHeight(), anchor, transform, z);
    }

    public static void drawRegion(int id, int x, int y, short[] region, int anchor, byte transform, int z) {
        // The region is srcX, srcY, w, h.
        drawImageRegion(id, x, y, region[0], region[1], region[2], region[3], anchor, transform, z);
    }

    public static void drawRegion(int id, int x, int y, byte[] region, int anchor, byte transform, int z) {
        drawImageRegion(id, x, y, region[0], region[1], region[2], region[3], anchor, transform, z);
    }

    public static void drawRect(byte kind, int x, int y, int w, int h, boolean fill, int anchor, int color, int z) {
        // Shape layout: x, y, w, h, two angles (zero here), fill flag, anchor, colour. The kind
        // comes from the caller, and render dispatches on it, not on the method used.
        values[add(kind, z)] = new int[]{x, y, w, h, 0, 0, fill ? 1 : 0, anchor, color};
    }

    public static void drawArc(byte kind, int x, int y, int w, int h, int startAngle, int arcAngle, boolean fill, int anchor, int color, int z) {
        values[add(kind, z)] = new int[]{x, y, w, h, startAngle, arcAngle, fill ? 1 : 0, anchor, color};
    }

    public static void queueLine(byte kind, int x1, int y1, int x2, int y2, int anchor, int color, int z) {
        // The endpoints fill the x, y, w, h places. render draws lines from these raw values, so
        // the anchor has no effect on them.
        values[add(kind, z)] = new int[]{x1, y1, x2, y2, 0, 0, 0, anchor, color};
    }

    public static void drawString(byte kind, String text, int x, int y, int anchor, int color, int z) {
        int slot = add(kind, z);
        // The w and h places are 0, so the anchor offset render computes changes nothing.
        // drawString applies the anchor itself.
        values[slot] = new int[]{x, y, 0, 0, 0, 0, 0, anchor, color};
        texts[slot] = text;
    }

    /**
     * Draws one queued item. Rects and arcs are placed by their anchor as images are.
     */
    public static void render(Graphics graphics, int slot) {
        int[] v = values[slot];
        if (kinds[slot] == 0) {
            // The low two bits of the transform byte pick the sprite transform: 1 mirrors, 2 flips
            // top-bottom, 3 does both, which is a 180-degree turn. The image path returns before
            // setColor.
            graphics.drawRegion(getImage(v[0]), v[3], v[4], v[5], v[6], transforms[v[8] & 3], v[1], v[2], v[7]);
            return;
        }
        graphics.setColor(v[8]);
        // fillRect and the arc calls take a top-left corner, so the anchor is applied by hand.
        // HCENTER is tested before RIGHT. Example: x 100, w 30, HCENTER|VCENTER, y 50, h 20 gives
        // a corner at (85, 40).
        int x = v[0] - ((v[7] & Graphics.HCENTER) != 0 ? v[2] / 2 : (v[7] & Graphics.RIGHT) != 0 ? v[2] : 0);
        int y = v[1] - ((v[7] & Graphics.VCENTER) != 0 ? v[3] / 2 : (v[7] & Graphics.BOTTOM) != 0 ? v[3] : 0);
        switch (kinds[slot]) {
            case 1:
                if (v[6] != 0) {
                    graphics.fillRect(x, y, v[2], v[3]);
                } else {
                    graphics.drawRect(x, y, v[2], v[3]);
                }
                break;
            case 2:
                if (v[6] != 0) {
                    graphics.fillArc(x, y, v[2], v[3], v[4], v[5]);
                } else {
                    graphics.drawArc(x, y, v[2], v[3], v[4], v[5]);
                }
                break;
            case 3:
                graphics.drawLine(v[0], v[1], v[2], v[3]);
                break;
            case 4:
                graphics.drawString(texts[slot], v[0], v[1], v[7]);
                break;
        }
    }

    /**
     * Draws a region at once, without queueing it.
     */
    public static void paintClip(Graphics graphics, int id, int x, int y, int srcX, int srcY, int w, int h, int anchor, byte transform) {
        // The draw happens at once, in call order, so the queue's depth sort does not place it.
        graphics.drawRegion(getImage(id), srcX, srcY, w, h, transforms[transform & 3], x, y, anchor);
    }

    public static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        // Edges are half-open, so boxes that only touch do not intersect. Example: (0,0,8,8) and
        // (8,0,8,8) fail the test 8 < 8.
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    public static boolean containsPoint(int px, int py, int x, int y, int w, int h) {
        // A point at x + w or y + h lies outside. Camera.isFree uses this against the hero's box.
        return px >= x && px < x + w && py >= y && py < y + h;
    }

    public static int unsignedByte(byte b) {
        // Example: byte -1 gives 255.
        return b & 0xFF;
    }

}
