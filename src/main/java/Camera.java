import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The view and the stage's map. Map units run x east and y north, a tile is 8 by 8 of them, and
 * the screen shows them in an isometric 2:1 projection: east down-right, north down-left. Screen
 * points are measured from the map's bounding box, whose left corner is the map's (0, rows * 8).
 */
public final class Camera {
    /**
     * The view origin.
     */
    static int x;
    static int y;
    static int viewWidth;
    static int viewHeight;
    /**
     * Stored column by column: index = tx * mapSize[1] + ty. A tile holds its type (one of
     * GameScreen2.tileEmpty..tileIce) and 0x20 once the ground has broken; an overlay is -1 for
     * none, else an overlay id and 0xC0 once it has broken.
     */
    static byte[] tiles;
    static byte[] overlays;
    static int[] mapSize = new int[]{0, 0};
    /**
     * Map units of one height step in the item and board tables.
     */
    static final int heightUnit = 8;
    /**
     * Per tile type, the bits that pass it: 1 walking, 2 shots, 4 sight.
     */
    static final byte[] passes = new byte[]{7, 0, 0, 0, 6, 7};
    static Image mapImage;
    static int[] occupied = new int[4];

    public Camera(int width, int height, GameScreen2 game) {
        viewWidth = width;
        viewHeight = height;
    }

    public static void setPosition(int px, int py) {
        x = px;
        y = py;
    }

    /**
     * Reads /decks/map<world><stage>.dat: one row per tile column, one short per tile, the tile
     * in the low byte and the overlay in the high byte.
     */
    public static void loadLevel(int world, int stage) {
        short[][] map = GameScreen2.readShortTable("map" + world + stage);
        mapSize = new int[]{map.length, map[0].length};
        tiles = new byte[mapSize[0] * mapSize[1]];
        overlays = new byte[tiles.length];
        for (int tx = 0; tx < mapSize[0]; ++tx) {
            for (int ty = 0; ty < mapSize[1]; ++ty) {
                tiles[tx * mapSize[1] + ty] = (byte) map[tx][ty];
                overlays[tx * mapSize[1] + ty] = (byte) (map[tx][ty] >> 8);
            }
        }
        mapImage = Image.createImage((mapSize[0] + mapSize[1]) * 8, (mapSize[0] + mapSize[1]) * 4);
        Graphics graphics = mapImage.getGraphics();
        graphics.setColor(0);
        graphics.fillRect(0, 0, mapImage.getWidth(), mapImage.getHeight());
        for (int tx = 0; tx < mapSize[0]; ++tx) {
            for (int ty = 0; ty < mapSize[1]; ++ty) {
                refreshTile(tx, ty);
            }
        }
    }

    public static int tileFlag(byte tile) {
        return tile & 0x20;
    }

    public static int overlayFlag(byte overlay) {
        return overlay & 0xC0;
    }

    /**
     * Redraws one cell of the map image from image 16: row 0 holds the tile types 16 pixels
     * apart, row 1 their broken ground, rows 2 and 3 the overlays whole and broken.
     */
    public static void refreshTile(int tx, int ty) {
        Graphics graphics = mapImage.getGraphics();
        int index = tx * mapSize[1] + ty;
        int sx = toScreenX(tx * 8, ty * 8) - 8;
        int sy = toScreenY(tx * 8, ty * 8);
        graphics.drawRegion(Painter.getImage(16), (tiles[index] & 0x1F) * 16, tileFlag(tiles[index]) == 0 ? 0 : 8, 16, 8, 0, sx, sy, Graphics.TOP | Graphics.LEFT);
        if (overlays[index] != -1) {
            graphics.drawRegion(Painter.getImage(16), (overlays[index] & 0x3F) * 16, overlayFlag(overlays[index]) == 0 ? 16 : 24, 16, 8, 0, sx, sy, Graphics.TOP | Graphics.LEFT);
        }
    }

    public void drawTiles(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(x, y, viewWidth, viewHeight);
        graphics.drawImage(mapImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    public static int toScreenX(int mx, int my) {
        return mx - my + mapSize[1] * 8;
    }

    public static int toScreenY(int mx, int my) {
        return (mx + my) >> 1;
    }

    public static int cellX(int sx, int sy) {
        return (sx - mapSize[1] * 8 + 2 * sy) >> 1;
    }

    public static int cellY(int sx, int sy) {
        return (2 * sy - sx + mapSize[1] * 8) >> 1;
    }

    public static int tileToX(int column, int row) {
        return column * 8;
    }

    public static int tileToY(int column, int row) {
        return row * 8;
    }

    public static int tileOf(int v) {
        return v >> 3;
    }

    private static boolean passes(int mx, int my, int bit) {
        if (mx < 0 || my < 0 || mx >= mapSize[0] * 8 || my >= mapSize[1] * 8) {
            return false;
        }
        return (passes[tiles[tileOf(mx) * mapSize[1] + tileOf(my)] & 0x1F] & bit) != 0;
    }

    /**
     * An actor may step there: a walkable tile, and not inside the hero's box.
     */
    public static boolean isFree(int mx, int my) {
        return passes(mx, my, 1) && !Painter.containsPoint(mx, my, occupied[0], occupied[1], occupied[2], occupied[3]);
    }

    public static boolean isPassable(int mx, int my) {
        return passes(mx, my, 2);
    }

    public static boolean isClear(int mx, int my) {
        return passes(mx, my, 4);
    }

    public static void markOccupied(int mx, int my, int w, int h, int mark) {
        occupied = new int[]{mx, my, w, h};
    }

    /**
     * The view origin that centres the point, kept inside the map's bounding box.
     */
    private static int viewLeft(int sx) {
        return Math.max(0, Math.min(sx - viewWidth / 2, (mapSize[0] + mapSize[1]) * 8 - viewWidth));
    }

    private static int viewTop(int sy) {
        return Math.max(0, Math.min(sy - viewHeight / 2, (mapSize[0] + mapSize[1]) * 4 - viewHeight));
    }

    public static void centerOn(int sx, int sy, int facing) {
        setPosition(viewLeft(sx), viewTop(sy));
    }

    /**
     * Moves the view a quarter of the way toward centring on the point. Facing -1 is a drag: once
     * the view has arrived, or the map's edge holds it, the drag ends.
     */
    public void followTarget(int sx, int sy, int facing) {
        int toX = viewLeft(sx);
        int toY = viewTop(sy);
        if ((toX - x) / 4 == 0 && (toY - y) / 4 == 0) {
            if (facing == -1) {
                GameScreen2.dragging = false;
            }
            setPosition(toX, toY);
            return;
        }
        setPosition(x + (toX - x) / 4, y + (toY - y) / 4);
    }
}
