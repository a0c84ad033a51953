/*
 * Static helpers for game code: a random source, table-driven fixed-point trigonometry with 256
 * angle units per turn, tests on short[] boxes laid out as x1, y1, x2, y2, big-endian byte
 * unpacking, and drawing routines for scrolling text, gradient rows, circles and digit strips. The
 * trigonometry and search helpers read lookup tables from GameTables. Several drawing routines
 * reset the clip to 176 by 220 when they finish. drawScrollingText keeps its text and offset in
 * static fields, so it follows only one scrolling string at a time.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameUtil
{
	private static Random random = new Random();
	private static int textOffset = 0;
	private static String scrollText = "";

	static 
	{
		"ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".indexOf(48);
		"ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".indexOf(65);
		"ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".indexOf(97);
		"ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".length();
	}

	public static final void writeShortArray(short[] shorts, DataOutputStream dataout)
		throws IOException
	{
		int length = shorts.length;
		// The element count is written as a 16-bit value ahead of the elements, so a reader must
		// read it first.
		dataout.writeShort(length);
		for(int i = 0; i < length; ++i)
			dataout.writeShort(shorts[i]);
	}


	public static final Image loadImage(String name)
	{
		Image image = null;
		try
		{
			// The resource path is /bin/<name>.png. Any exception leaves image null, so callers
			// must handle a null result.
			image = Image.createImage((new StringBuffer()).append("/bin/").append(name).append(".png").toString());
		}
		catch(Exception e) { }
		return image;
	}


	public static int randomInt(int start, int end)
	{
		// The result lies in start..end inclusive. For example, randomInt(1, 3) takes |n| mod 3
		// plus 1, which gives 1, 2 or 3.
		return Math.abs(random.nextInt()) % (end - start + 1) + start;
	}


	public static int atan2Angle(int x, int y)
	{
		// The origin has no direction and returns 0.
		if(x == 0 && y == 0)
			return 0;
		int absx = x >= 0 ? x : -x;
		int absy = y >= 0 ? y : -y;
		int angle;
		// The smaller component over the larger, scaled by 4096, is looked up to get an angle
		// within the first octant. When |y| > |x| the angle is mirrored as 64 minus the lookup.
		// The signs of x and y then place it in its quadrant: for example, negative x with y >= 0
		// gives 128 - angle.
		if(absx >= absy)
			angle = findAngleIndex((absy << 12) / absx);
		else
			angle = 64 - findAngleIndex((absx << 12) / absy);
		if(x >= 0)
		{
			if(y >= 0)
				return angle;
			else
				return 256 - angle;
		}
		if(y >= 0)
			return 128 - angle;
		else
			return 128 + angle;
	}

	/**
	 * Binary search to find the closest index in tangentTable to the given value.
	 * Used by atan2Angle.
	 */
	private static int findAngleIndex(int value)
	{
		// Five passes with step 8, 4, 2, 1 and 0 narrow low and high around value; this requires
		// tangentTable to ascend over indices 0..32. The final line returns the bound whose entry
		// is nearer, and ties go to low.
		int low = 0;
		int high = 32;
		int pivot = 16; // start pivot at 32/2 = 16
		int step = 16;
		do
		{
			step >>= 1;
			if(GameTables.tangentTable[pivot] > value)
			{
				high = pivot;
				pivot -= step;
			} else
			{
				low = pivot;
				pivot += step;
			}
		} while(step > 0);
		return GameTables.tangentTable[high] - value < value - GameTables.tangentTable[low] ? high : low;
	}


	/**
	 * Fixed-point cosine: returns amplitude × cos(angle) in 12-bit fixed point,
	 * with 256 angle units per full turn.
	 * Uses cosineTable for the first quadrant, negated for angles between 64 and 192.
	 */
	public static int scaledCos(int amplitude, int angle)
	{
		// Angles are folded into 0..64. For example, 200 becomes 56; 100 becomes 28 and is then
		// negated.
		int i = angle;
		if(angle >= 128)
			i = 256 - angle;
		if(i > 64)
			i = 128 - i;
		
		int result = (amplitude * GameTables.cosineTable[i]) >> 12;
		if(angle > 64 && angle < 192)
			return -result;
		return result;
	}

	/**
	 * Fixed-point sine: returns amplitude × sin(angle) in 12-bit fixed point,
	 * with 256 angle units per full turn.
	 * Uses sineTable for the first quadrant, negated for angles above 128.
	 */
	public static int scaledSin(int amplitude, int angle)
	{
		// Uses the same folding as scaledCos. For example, 200 folds to 56 and is negated because
		// it is above 128, while 96 folds to 32 and stays positive.
		int i = angle;
		if(angle >= 128)
			i = 256 - angle;
		if(i > 64)
			i = 128 - i;
		
		int result = (amplitude * GameTables.sineTable[i]) >> 12;
		if(angle <= 128)
			return result;
		return -result;
	}


	public static int approxDistance(int dx, int dy)
	{
		int absdx = dx >= 0 ? dx : -dx;
		int absdy = dy >= 0 ? dy : -dy;
		int min = absdx > absdy ? absdy : absdx;
		// Octagonal estimate of the Euclidean length: the sum of magnitudes minus about 5/8 of the
		// smaller one. For example, dx 300 and dy 400 give 700 - 150 - 75 + 37 = 512, against a
		// true value of 500.
		return absdx + absdy - (min >> 1) - (min >> 2) + (min >> 3);
	}


	public static boolean rectsIntersect(short[] rect1, short[] rect2)
	{
		// A box whose x1 equals x2 counts as empty and never intersects. Edges that only touch
		// count as intersecting, because every rejection test is strict.
		if(rect1[0] == rect1[2])
			return false;
		if(rect2[0] == rect2[2])
			return false;
		if(rect1[0] > rect2[2])
			return false;
		if(rect1[2] < rect2[0])
			return false;
		if(rect1[1] > rect2[3])
			return false;
		if(rect1[3] < rect2[1])
			return false;
		return true;
	}


	public static final void moveRect(short[] rect, int dx, int dy)
	{
		rect[0] += dx;
		rect[2] += dx;
		rect[1] += dy;
		rect[3] += dy;
	}


	public static final void fillRectPolygon(Graphics g, int x, int y, int width, int height, int color)
	{
		int xPoints[] = {
			x, x + width, x + width, x
		};
		int yPoints[] = {
			y, y, y + height, y + height
		};
		DirectGraphics directgraphics = DirectUtils.getDirectGraphics(g);
		directgraphics.fillPolygon(xPoints, 0, yPoints, 0, 4, color);
	}


	public static final int unpackInt(byte bytes[], int offset, int length)
	{
		int value = 0;
		for(int index = 0; index < length; index++)
		{
			// Bytes are read big-endian. The shift is (length - index - 1) << 3, and the mask (255
			// << shift) removes each byte's sign extension. For example, length 2 with bytes 0xFF
			// and 0x80 builds 0xFF80.
			int shift = length - index - 1 << 3;
			value |= bytes[offset + index] << shift & 255 << shift;
		}

		// Lengths 1 and 2 are sign-extended by the casts, so 0xFF80 becomes -128. Length 4 already
		// fills the int, and length 3 stays unsigned.
		switch(length)
		{
		case 2:
			value = (short)value;
			break;

		case 1:
			value = (byte)value;
			break;

		default:
			break;
		}
		return value;
	}


	public static final void drawScrollingText(Graphics g, String text, int x, int y, int width, int height)
	{
		if((text == null) || (text == ""))
			return;
		// A new string restarts at offset 0. The same string advances 6 pixels per call and wraps
		// to -width once it has scrolled past its full boldFont width, so it re-enters from the
		// right edge.
		if(!GameUtil.scrollText.equals(text))
		{
			GameUtil.textOffset = 0;
			GameUtil.scrollText = text;
		}
		g.setClip(x, y, width - 3, height);
		g.drawString(text, x - GameUtil.textOffset, y, Graphics.TOP | Graphics.LEFT);
		GameUtil.textOffset += 6;
		if(GameUtil.textOffset > GameTables.boldFont.stringWidth(text))
			GameUtil.textOffset = -width;
		g.setClip(0, 0, 176, 220);
	}


	public static final void drawGradientBands(Graphics g, int rect[], int startColor, int endColor, boolean unusedFlag)
	{
		int alpha = 0, red = 0, green = 9, blue = 34;
		int y = rect[2];
		int bands = rect[4];
		int avail = 1024;
		int step = 1024 / bands;
		int stepDec = step / 6;
		if(stepDec <= 0)
			stepDec = 1;
		
		// Each row moves red, green and blue from their current values toward 24, 66 and 98,
		// keeping avail/1024 of the remaining gap. avail starts at 1024, so the first row keeps 0,
		// 9, 34, and it then falls by step/6 per row. With 4 rows, step is 256 and stepDec is 42.
		for(int i = 0; i < bands; i++)
		{
			alpha = (alpha * avail) >> 10;
			red  = ((red - 24) * avail + 24576) >> 10;
			green = ((green - 66) * avail + (66 << 10)) >> 10;
			blue  = ((blue - 98) * avail + (98 << 10)) >> 10;
			g.setColor((alpha << 24 & -16777216) | (red << 16 & 0xff0000) | (green << 8 & 0xff00) | blue & 0xff);
			g.fillRect(0, y, 176, 1);
			if(avail > 0)
				avail -= stepDec;
			y++;
		}
	}


	/** A circle of the given radius around the origin of g (translate g to place it), a point per octant. */
	public static void drawCircle(Graphics g, int radius, int color)
	{
		int x = 0;
		int y = radius;
		// Midpoint algorithm: decision tells whether the midpoint between the two candidate pixels
		// lies inside the circle. While it is negative only x advances; otherwise y also steps
		// inward. The loop mirrors each point into all eight octants.
		int decision = 1 - radius;

		g.setColor(color);
		// The four axis points are drawn before the loop, because the loop advances x before it
		// draws anything.
		g.drawLine(x, radius, x, radius);
		g.drawLine(radius, x, radius, x);
		g.drawLine(x, -radius, x, -radius);
		g.drawLine(-radius, x, -radius, x);

		while(x < y) 
		{
			if(decision < 0)
			{
				decision += (x * 2) + 3;
				x++;
			} 
			else 
			{
				decision += 2 * (x - y) + 5;
				x++;
				y--;
			}
			g.setColor(color); 
			g.drawLine(x, y, x, y); 
			g.drawLine(y, x, y, x); 
			g.drawLine(-x, y, -x, y);
			g.drawLine(-y, x, -y, x);
			g.drawLine(x, -y, x, -y);
			g.drawLine(y, -x, y, -x);
			g.drawLine(-x, -y, -x, -y);
			g.drawLine(-y, -x, -y, -x);
		}
	}


	public static final void drawNumber(Graphics g, Image image, String text, int[] rect)
	{
		// The strip holds 14 equal cells. A character c is drawn from cell c - '0' and '-' from
		// cell 13 by clipping to one cell on screen and shifting the image left by that many
		// cells. For example, '7' shifts the image by 7 cell widths. rect[1] and rect[2] give the
		// x and y of the first cell.
		int digitWidth = image.getWidth() / 14;
		int height = image.getHeight();
		int x = rect[1];
		int y = rect[2];
		for(int index = 0; index < text.length(); index++)
		{
			int digit = 0;
			switch(text.charAt(index))
			{
				case 45: // '-'
					digit = 13;
					break;

				default:
					digit = text.charAt(index) - 48;
					break;
			}
			g.setClip(x + index * digitWidth, y, digitWidth, height);
			g.drawImage(image, (x + index * digitWidth) - digit * digitWidth, y, Graphics.TOP | Graphics.LEFT);
		}

		g.setClip(0, 0, 176, 220);
	}
}
