package game;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The map of the current scene: layers of 16-px tiles cut from tile sheets, and one collision
 * type per tile (0 empty, 10 solid, 17 one-way platform, other values read by the actors).
 * Maps come from /bin/map.bin and the tile sheets from /bin/tiles.bin.
 */
public final class TileMap
{
    public static int mapWidth;
    public static int mapHeight;
    /* scroll of the 320-px wide overview of scene 17 */
    public static int scrollX;
    public static int miniMapHeight;
    public static int miniMapY;
    public static Cell[] cells;

    private static int cols;
    private static int rows;
    /* tile sheet (index in cells) of each layer */
    private static short[] layerCells;
    /* per layer, row-major: 0 empty, n > 0 tile n-1 of the sheet */
    private static short[][] layers;
    private static byte[] collision;
    /* types as loaded or set by scripts, restored by setTileRect(rect, -1, false) */
    private static byte[] baseCollision;
    /* tiles around the view, drawn once per tile step of the camera */
    private static Image buffer;
    private static int bufferX;
    private static int bufferY;
    private static Image overview;

    public static void load(int mapIndex)
    {
        try {
            DataInputStream in = new DataInputStream("".getClass().getResourceAsStream("/bin/map.bin"));
            int[] offsets = new int[in.readShort()];
            for (int i = 0; i < offsets.length; i++) {
                offsets[i] = in.readInt();
            }
            in.skipBytes(offsets[mapIndex] - 2 - 4 * offsets.length);
            cols = in.readShort();
            rows = in.readShort();
            layerCells = new short[in.readByte()];
            layers = new short[layerCells.length][cols * rows];
            for (int l = 0; l < layers.length; l++) {
                layerCells[l] = in.readShort();
                for (int i = 0; i < layers[l].length; i++) {
                    layers[l][i] = in.readShort();
                }
            }
            collision = new byte[cols * rows];
            in.readFully(collision);
            in.close();
            baseCollision = new byte[collision.length];
            System.arraycopy(collision, 0, baseCollision, 0, collision.length);
            mapWidth = cols << 4;
            mapHeight = rows << 4;
            loadCells();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Frees the tile sheets this map does not use and reads the ones it lacks.
     */
    private static void loadCells() throws java.io.IOException
    {
        boolean[] wanted = new boolean[cells.length];
        for (int l = 0; l < layerCells.length; l++) {
            wanted[layerCells[l]] = true;
        }
        for (int i = 0; i < cells.length; i++) {
            if (!wanted[i] && cells[i] != null) {
                cells[i].release();
                cells[i] = null;
            }
        }
        DataInputStream in = new DataInputStream("".getClass().getResourceAsStream("/bin/tiles.bin"));
        int[] offsets = new int[in.readShort() + 1];
        for (int i = 0; i < offsets.length; i++) {
            offsets[i] = in.readInt();
        }
        for (int i = 0; i < offsets.length - 1 && i < cells.length; i++) {
            if (wanted[i] && cells[i] == null) {
                cells[i] = Cell.read(in);
            } else {
                in.skipBytes(offsets[i + 1] - offsets[i]);
            }
        }
        in.close();
    }

    public static void clear()
    {
        layers = null;
        layerCells = null;
        collision = null;
        baseCollision = null;
        buffer = null;
        overview = null;
    }

    /**
     * Redraws the tile buffer when the camera has moved to another tile, or always with force.
     */
    public static void refresh(int camX, int camY, boolean force)
    {
        if (layers == null) {
            return;
        }
        int x = camX >> 4 << 4;
        int y = camY >> 4 << 4;
        if (buffer == null) {
            buffer = Image.createImage(176 + 32, 220 + 36);
        } else if (!force && x == bufferX && y == bufferY) {
            return;
        }
        bufferX = x;
        bufferY = y;
        Graphics g = buffer.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, buffer.getWidth(), buffer.getHeight());
        for (int l = 0; l < layers.length; l++) {
            Image sheet;
            if (cells[layerCells[l]] == null || (sheet = cells[layerCells[l]].image) == null) {
                continue;
            }
            int perRow = sheet.getWidth() >> 4;
            for (int ty = 0; ty < buffer.getHeight() >> 4; ty++) {
                int row = (y >> 4) + ty;
                for (int tx = 0; tx < buffer.getWidth() >> 4; tx++) {
                    int col = (x >> 4) + tx;
                    int tile;
                    if (col < 0 || row < 0 || col >= cols || row >= rows
                            || (tile = layers[l][row * cols + col] - 1) < 0) {
                        continue;
                    }
                    g.drawRegion(sheet, tile % perRow << 4, tile / perRow << 4, 16, 16, 0,
                            tx << 4, ty << 4, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    public static void paint(Graphics g, int camX, int camY)
    {
        if (layers == null) {
            return;
        }
        if (buffer == null || camX < bufferX || camY < bufferY
                || camX + 176 > bufferX + buffer.getWidth() || camY + 220 > bufferY + buffer.getHeight()) {
            refresh(camX, camY, true);
        }
        g.drawImage(buffer, bufferX - camX, bufferY - camY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Scene 17: the whole map scaled to 320 px wide and miniMapHeight high, drawn at (-scrollX,
     * miniMapY) on black.
     */
    public static void draw(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, 176, 220);
        if (layers == null || miniMapHeight <= 0) {
            return;
        }
        if (overview == null || overview.getHeight() != miniMapHeight) {
            int[][] sheets = new int[layers.length][];
            int[] widths = new int[layers.length];
            for (int l = 0; l < layers.length; l++) {
                Image sheet;
                if (cells[layerCells[l]] != null && (sheet = cells[layerCells[l]].image) != null) {
                    widths[l] = sheet.getWidth();
                    sheets[l] = new int[widths[l] * sheet.getHeight()];
                    sheet.getRGB(sheets[l], 0, widths[l], 0, 0, widths[l], sheet.getHeight());
                }
            }
            int[] rgb = new int[320 * miniMapHeight];
            for (int y = 0; y < miniMapHeight; y++) {
                int py = y * mapHeight / miniMapHeight;
                for (int x = 0; x < 320; x++) {
                    int px = x * mapWidth / 320;
                    int color = 0;
                    for (int l = 0; l < layers.length; l++) {
                        int tile = layers[l][(py >> 4) * cols + (px >> 4)] - 1;
                        if (tile < 0 || sheets[l] == null) {
                            continue;
                        }
                        int perRow = widths[l] >> 4;
                        int pixel = sheets[l][((tile / perRow << 4) + (py & 15)) * widths[l]
                                + (tile % perRow << 4) + (px & 15)];
                        if ((pixel >>> 24) != 0) {
                            color = pixel;
                        }
                    }
                    rgb[y * 320 + x] = color;
                }
            }
            overview = Image.createRGBImage(rgb, 320, miniMapHeight, false);
        }
        g.drawImage(overview, -scrollX, miniMapY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Script terrain: gives the len x len tiles from (tx, ty) the collision type (0
     * removes). Returns false when (tx, ty) is outside the map.
     */
    public static boolean setRegion(int len, int tx, int ty, int type)
    {
        if (collision == null || tx < 0 || ty < 0 || tx >= cols || ty >= rows) {
            return false;
        }
        for (int y = ty; y < ty + len && y < rows; y++) {
            for (int x = tx; x < tx + len && x < cols; x++) {
                collision[y * cols + x] = baseCollision[y * cols + x] = (byte) type;
            }
        }
        return true;
    }

    /**
     * Gives the tiles under the world rectangle {l, t, r, b} the type, or with set false their
     * types from before.
     */
    public static void setTileRect(short[] rect, int type, boolean set)
    {
        if (collision == null) {
            return;
        }
        for (int y = Math.max(rect[1] >> 4, 0); y <= (rect[3] - 1) >> 4 && y < rows; y++) {
            for (int x = Math.max(rect[0] >> 4, 0); x <= (rect[2] - 1) >> 4 && x < cols; x++) {
                collision[y * cols + x] = set ? (byte) type : baseCollision[y * cols + x];
            }
        }
    }

    /**
     * Collision type of tile (tx, ty); outside the map every tile is solid (10).
     */
    public static int tileAt(int tx, int ty)
    {
        if (collision == null || tx < 0 || ty < 0 || tx >= cols || ty >= rows) {
            return 10;
        }
        return collision[ty * cols + tx];
    }

    /**
     * Collision type at a world position in 8.8 fixed point.
     */
    public static int tileAtPos(int fx, int fy)
    {
        return tileAt(fx >> 12, fy >> 12);
    }
}
