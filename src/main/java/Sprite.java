/*
 * Plays one keyframed animation from the shared SpriteTable byte data. Init locates the record,
 * draw paints the current frame, and advance steps the frame while moving the position by
 * per-frame offsets.
 */
import javax.microedition.lcdui.Graphics;

public final class Sprite {
	public static byte[] frameData;
	public int dataPos;
	public int frameCount;
	public int baseFrame;
	public int x;
	public int y;
	public int frame;
	public int cycleCounter;
	public int cycleLength;

	/**
	 * Records start at offset 833, each a 2-byte little-endian size followed by that many bytes.
	 * The count-th record starts with a 2-byte base frame followed by 3-byte entries, so size 11
	 * gives (11-2)/3 = 3 frames.
	 */
	public final void init(int count, int x, int y, int unused, int cycle) {
		frameData = SpriteTable.data;
		this.x = x;
		this.y = y;
		cycleLength = cycle;
		cycleCounter = cycle;
		frame = 0;
		dataPos = 833;
		for (int k = 0; k < count; k++) {
			int size = Gfx.readUnsignedLE(frameData, dataPos, 2);
			dataPos += 2;
			if (k + 1 == count) {
				baseFrame = Gfx.readUnsignedLE(frameData, dataPos, 2);
				frameCount = (size - 2) / 3;
				dataPos += 2;
				return;
			}
			dataPos += size;
		}
	}

	public final void draw(Graphics g) {
		if (frame >= 0 && frame < frameCount)
			SpriteTable.drawSprite(g, baseFrame
					+ frameData[dataPos + frame * 3 + 0], x, y, 384);
	}

	public final void advance() {
		if (frame < frameCount) {
			int step = 1;
			if (cycleLength != 0) {
				// With cycleLength 3 the counter starts at 3 and goes 1, 2, 0, 1, 2, so the frame
				// steps on the second call and then on every third. Length 0 steps on every call.
				cycleCounter = (cycleCounter + 1) % cycleLength;
				step = cycleCounter == cycleLength - 1 ? 1 : 0;
			}
			if (step != 0) {
				frame++;
				if (frame < frameCount) {
					int next = dataPos + frame * 3;
					// Entry bytes 1 and 2 are signed x/y offsets applied when a frame is entered,
					// so frame 0's offsets are never used.
					x += frameData[next + 1];
					y += frameData[next + 2];
				}
			}
		}
	}

	public final boolean isDone() {
		if (frame >= frameCount)
			return true;
		return false;
	}

	public final boolean isHalfway() {
		if (2 * frame == frameCount)
			return true;
		return false;
	}

	public final void reset() {
		frame = 0;
	}

	public final int getSwing() {
		// Frames 2–9 rise from 1 to 8, frames 10–20 hold 8, and frames 21–28 fall from 7 to 0. All
		// other frames give 0.
		if (frame >= 2 && frame != 29) {
			if (frame < 10)
				return frame - 1;
			if (frame < 21)
				return 8;
			if (frame < 29)
				return 28 - frame;
			return 0;
		}
		return 0;
	}
}
