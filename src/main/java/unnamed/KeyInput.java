/*
 * Turns key codes into bit masks and derives per-frame edges from them. enqueue buffers mask sets.
 * update, run once per frame, takes the oldest queued set, or currentKeys when the queue is empty,
 * and computes pressed, released and double-tap bits against the previous frame. The is* queries
 * only read what the last update computed.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public final class KeyInput
{
	private static int heldKeys;
	public static int pressedKeys;
	private static int releasedKeys;
	private static int doubleTapKeys;
	private static int lastPressedKeys;
	private static int tapFrames;
	public static int currentKeys;
	/**
	 * A ring of 6 slots keeps one slot empty to tell full from empty, so at most 5 sets can wait.
	 */
	private static int[] keyQueue = new int[6];
	private static int queueTail;
	private static int queueHead;


	public static void reset()
	{
		KeyInput.heldKeys = 0;
		KeyInput.pressedKeys = 0;
		KeyInput.releasedKeys = 0;
		KeyInput.doubleTapKeys = 0;
		KeyInput.lastPressedKeys = 0;
		KeyInput.tapFrames = 0;
		KeyInput.currentKeys = 0;
		for(int i = 0; i < 6; i++)
			KeyInput.keyQueue[i] = 0;

		KeyInput.queueHead = 0;
		KeyInput.queueTail = 0;
	}


	public static boolean enqueue(int keys)
	{
		// When the ring is full, the new set is dropped and false is returned.
		if((KeyInput.queueTail + 1) % 6 == KeyInput.queueHead)
			return false;
		KeyInput.keyQueue[KeyInput.queueTail] = keys;
		KeyInput.queueTail = (KeyInput.queueTail + 1) % 6;
		return true;
	}


	public static void update()
	{
		int pooled = 0;
		if(KeyInput.queueTail == KeyInput.queueHead)
			pooled = KeyInput.currentKeys;
		else
		{
			pooled = KeyInput.keyQueue[KeyInput.queueHead];
			KeyInput.queueHead = (KeyInput.queueHead + 1) % 6;
		}

		// pressed holds bits that are set now but were not held last frame; released holds the
		// reverse.
		KeyInput.pressedKeys = ~KeyInput.heldKeys & pooled;
		KeyInput.releasedKeys = KeyInput.heldKeys & ~pooled;
		KeyInput.heldKeys = pooled;
		KeyInput.tapFrames++;

		if(KeyInput.pressedKeys != 0)
		{
			// A second press of exactly the same mask counts as a double tap if tapFrames is below
			// 4 when it arrives; tapFrames is reset at the first press and incremented before this
			// check. Clearing lastPressedKeys makes a third press start a new pair. doubleTapKeys
			// lasts only until the next update without a press.
			if(KeyInput.lastPressedKeys != 0 && KeyInput.tapFrames < 4 && KeyInput.lastPressedKeys == KeyInput.pressedKeys)
			{
				KeyInput.doubleTapKeys = KeyInput.pressedKeys;
				KeyInput.lastPressedKeys = 0;
			} 
			else
			{
				KeyInput.tapFrames = 0;
				KeyInput.doubleTapKeys = 0;
				KeyInput.lastPressedKeys = KeyInput.pressedKeys;
			}
		}
		else if(KeyInput.doubleTapKeys != 0)
			KeyInput.doubleTapKeys = 0;
	}


	public static boolean isHeld(int mask)
	{
		if((KeyInput.heldKeys & mask) != 0)
			return true;
		return false;
	}


	public static boolean anyPressed()
	{
		if(KeyInput.pressedKeys != 0)
			return true;
		return false;
	}


	public static boolean isDoubleTapped(int mask)
	{
		if((KeyInput.doubleTapKeys & mask) != 0)
			return true;
		return false;
	}


	public static boolean isPressed(int mask)
	{
		if((KeyInput.pressedKeys & mask) != 0)
			return true;
		return false;
	}


	public static boolean isReleased(int mask)
	{
		if((KeyInput.releasedKeys & mask) != 0)
			return true;
		return false;
	}


	public static int toKeyMask(int keyCode)
	{
		// Negative codes are folded to positive, so -1 and 1 both map to mask 1, like KEY_NUM2.
		if(keyCode < 0)
			keyCode = -keyCode;
		switch(keyCode)
		{
		case 1:
		case Canvas.KEY_NUM2:
			return 1;

		case 2:
		case Canvas.KEY_NUM8:
			return 2;

		case 3:
		case Canvas.KEY_NUM4:
			return 4;

		case 4:
		case Canvas.KEY_NUM6:
			return 8;

		case 5:
		case Canvas.KEY_NUM5:
			return 0x4000;

		case 6:
			return 0x1000;

		case 7:
		case 11:
			return 0x2000;

		case Canvas.KEY_POUND:
			return 0x800;

		case Canvas.KEY_STAR:
			return 0x400;

		case Canvas.KEY_NUM0:
			return 16;

		case Canvas.KEY_NUM1:
			return 32;

		case Canvas.KEY_NUM3:
			return 64;

		case Canvas.KEY_NUM7:
			return 256;

		case Canvas.KEY_NUM9:
			return 512;
		}
		return 0;
	}
}
