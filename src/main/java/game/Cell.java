package game;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * One image of a sprite or tile table. A record is an int length followed by that many bytes of
 * PNG data, so read consumes exactly 4 + length bytes.
 */
public final class Cell
{
    public Image image;

    public static Cell read(DataInputStream in) throws IOException
    {
        byte[] data = new byte[in.readInt()];
        in.readFully(data);
        Cell cell = new Cell();
        cell.image = Image.createImage(data, 0, data.length);
        return cell;
    }

    public void release()
    {
        image = null;
    }
}
