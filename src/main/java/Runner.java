/*
 * Plays one sprite animation from the shared SpriteTable byte data, moving the sprite by each
 * frame's offsets. setup() walks size-prefixed blocks from offset 819 to the chosen animation,
 * advance() steps frames on a tick divider, and draw() shows the current frame.
 */
import javax.microedition.lcdui.Graphics;

public final class Runner
{
  public static byte[] frameData;
  public int dataPos;
  public int frameCount;
  public int spriteBase;
  public int x;
  public int y;
  public int frame;
  public int tick;
  public int ticksPerFrame;
  public final void setup(int animation, int startX, int startY, int unused, int ticks)
  {
    frameData = SpriteTable.data;
    x = startX;
    y = startY;
    ticksPerFrame = tick = ticks;
    frame = 0;
    dataPos = 819;
    // Skip the preceding animation blocks; each frame is three bytes: sprite, dx, dy
    for (int i = 0; i < animation; i++)
    {
      int size = Gfx.readUnsignedLE(frameData, dataPos, 2);
      dataPos += 2;
      if (i + 1 == animation)
      {
        spriteBase = Gfx.readUnsignedLE(frameData, dataPos, 2);
        // size counts the two sprite-base bytes plus the frames, so size 89 gives 29 frames.
        frameCount = (size - 2) / 3;
        dataPos += 2;
        break;
      }
      dataPos += size;
    }
  }
  public final void draw(Graphics g)
  {
    if ((frame >= 0) && (frame < frameCount))
      SpriteTable.drawSprite(g, spriteBase + frameData[dataPos + frame * 3 + 0], x, y, 384);
  }
  public final void advance()
  {
    if (frame < frameCount)
    {
      boolean advance = true;
      if (ticksPerFrame != 0)
      {
        // With ticksPerFrame 2, setup leaves tick at 2, so the first call advances and then every
        // second call does. With 0, every call advances.
        tick = (tick + 1) % ticksPerFrame;
        advance = tick == ticksPerFrame - 1;
      }
      if (advance)
      {
        frame++;
        if (frame < frameCount)
        {
          int idx = dataPos + frame * 3;
          x += frameData[idx + 1];
          y += frameData[idx + 2];
        }
      }
    }
  }
  public final boolean isFinished()
  {
    return frame >= frameCount;
  }
  public final boolean isMidway()
  {
    // True only at exactly half: 30 frames gives frame 15, and an odd count never matches.
    return 2 * frame == frameCount;
  }
  public final void rewind()
  {
    frame = 0;
  }
  public final int getPose()
  {
    // Ramps from 0 to 8 over frames 2-9, holds 8 up to frame 20, then falls back: frame 25 gives
    // 3.
    if ((frame < 2) || (frame == 29)) return 0;
    if (frame < 10) return frame - 1;
    if (frame < 21) return 8;
    if (frame < 29) return 28 - frame;
    return 0;
  }
}
