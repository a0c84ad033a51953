package game;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animation set. Modules are regions of the images in cells, frames place modules around an
 * origin, and animations list frames with their durations in ticks.
 */
public final class SpriteSet
{
    public static SpriteSet[] sets;
    public static Cell[] cells;
    /* Transform after a horizontal mirror, indexed by the javax.microedition.lcdui.game.Sprite TRANS_* value */
    private static final int[] mirrored = { 2, 3, 0, 1, 5, 4, 7, 6 };

    public int animationCount;
    /* per module: cell id, x, y, w, h */
    private short[][] modules;
    /* per frame: module, dx, dy, transform for each piece */
    private short[][] framePieces;
    private short[][] frameBoxes;
    /* per animation: frame, duration for each step */
    private short[][] anims;

    public static SpriteSet read(DataInputStream in) throws IOException
    {
        SpriteSet set = new SpriteSet();
        set.modules = new short[in.readShort()][5];
        for (int i = 0; i < set.modules.length; i++) {
            for (int j = 0; j < 5; j++) {
                set.modules[i][j] = in.readShort();
            }
        }
        int frames = in.readShort();
        set.framePieces = new short[frames][];
        set.frameBoxes = new short[frames][];
        for (int i = 0; i < frames; i++) {
            short[] pieces = set.framePieces[i] = new short[in.readByte() * 4];
            for (int j = 0; j < pieces.length; j += 4) {
                pieces[j] = in.readShort();
                pieces[j + 1] = in.readShort();
                pieces[j + 2] = in.readShort();
                pieces[j + 3] = in.readByte();
            }
            short[] box = set.frameBoxes[i] = new short[in.readByte()];
            for (int j = 0; j < box.length; j++) {
                box[j] = in.readShort();
            }
        }
        set.animationCount = in.readShort();
        set.anims = new short[set.animationCount][];
        for (int i = 0; i < set.animationCount; i++) {
            short[] steps = set.anims[i] = new short[in.readShort() * 2];
            for (int j = 0; j < steps.length; j++) {
                steps[j] = in.readShort();
            }
        }
        return set;
    }

    public int frameCount(int anim)
    {
        return anims[anim].length >> 1;
    }

    public int frameDuration(int anim, int frame)
    {
        return anims[anim][(frame << 1) + 1];
    }

    /**
     * The raw box shorts of the frame shown at step frame of anim; empty when it has none.
     */
    public short[] getBox(int anim, int frame)
    {
        return frameBoxes[anims[anim][frame << 1]];
    }

    public void draw(Graphics g, int anim, int frame, int x, int y, boolean flipX)
    {
        short[] pieces = framePieces[anims[anim][frame << 1]];
        for (int i = 0; i < pieces.length; i += 4) {
            short[] module = modules[pieces[i]];
            Image image;
            if (cells[module[0]] == null || (image = cells[module[0]].image) == null) {
                continue;
            }
            int transform = pieces[i + 3];
            int width = transform < 4 ? module[3] : module[4];
            int drawX = x + pieces[i + 1];
            if (flipX) {
                drawX = x - pieces[i + 1] - width;
                transform = mirrored[transform];
            }
            g.drawRegion(image, module[1], module[2], module[3], module[4], transform,
                    drawX, y + pieces[i + 2], Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Advances a caller's cursor on anim: state[0] is the step, state[1] the ticks spent on it.
     */
    public void updateFrame(short anim, short[] state)
    {
        if (++state[1] >= frameDuration(anim, state[0])) {
            state[1] = 0;
            state[0] = (short) ((state[0] + 1) % frameCount(anim));
        }
    }

    /**
     * Sets the bit of every cell this set draws from, word id / 64, bit id % 64.
     */
    public void markUsedCells(long[] cellMask)
    {
        for (int i = 0; i < modules.length; i++) {
            int id = modules[i][0];
            cellMask[id / 64] |= 1l << (id % 64);
        }
    }

    public void release()
    {
        modules = null;
        framePieces = null;
        frameBoxes = null;
        anims = null;
    }
}
