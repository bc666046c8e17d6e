/*
 * Runs a three-round timed mini-game: each round plays an intro, then a play phase where FIRE
 * throws a burst of twenty particles that may land in an on-screen bar, then a success or failure
 * scene. A static state number selects the phase. update() advances it once per tick, and paint()
 * draws the matching runners, bar, score and timer. Hits fill the bar, and reaching hitGoal before
 * timeLeft runs out leads to a tally phase that turns leftover time into score. Particle paths use
 * the cached fixed-point sine, and particles that miss leave marks in an offscreen ground image
 * that startRound() repaints.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Gfx
{
  /**
   * A screen change into state 4 begins a fresh game at round 0. Any other entry keeps the static
   * round data, so re-entering during the tally phase only restores its text.
   */
  public final void enter()
  {
    MenuScreen.resetPending = true;
    if (currentState == 4)
    {
      round = 0;
      startRound();
    }
    else if (state == 4)
      MenuScreen.setText(50, 49);
    updateMusic();
  }
  public static final void resetRound()
  {
    failed = goalReached = false;
    hitMark = cooldown = 0;
    // -1 stops updateParticles until the next spawnParticles sets it to 0.
    pathStep = -1;
    // Computed once: the ground line sits one ground-sprite height above the screen bottom, and
    // the runners and the bar are placed relative to it.
    if (baseY == 0) baseY = screenHeight - SpriteTable.getHeight(30);

    // Each phase sets up only the runners it draws, and runner index k plays animation k+1.
    // Indices 1..4 loop during play, 5..7 form the failure scene and 8 the success scene.
    if (state == 1) runners[0].setup(1, -8, baseY - 19, 0, 0);
    else if (state == 0)
      for (int i = 2; i <= 5; i++) runners[i - 1].setup(i, 190, baseY - 23, 0, 2);
    else if (state == 2)
    {
      runners[5].setup(6, 0, baseY - 23, 0, 0);
      runners[6].setup(7, 192, baseY - 16, 0, 0);
      runners[7].setup(8, 197, baseY - 16, 0, 0);
    }
    else if (state == 3)
      runners[8].setup(9, 183, baseY - 21, 0, 0);
    else if (state == 4)
    {
      MenuScreen.setText(50, 49);
      playSound(7);
    }
    updateMusic();
  }
  public static final void startRound()
  {
    if (round == 0)
    {
      score = 0;
    }
    hits = 0;
    // roundTime is 1810 tenths, which drawTimer shows capped at 03:00.
    timeLeft = roundTime;
    // Drawing sprite 30's image over the offscreen ground erases the marks left by misses in the
    // previous round.
    if (bufferGraphics != null) bufferGraphics.drawImage(getImage(SpriteTable.getImageId(30)), screenWidth / 2, 0, Graphics.TOP | Graphics.HCENTER);

    roundEnded = false;
    // Only the first round plays the intro (state 1); later rounds go straight to play.
    state = round == 0 ? 1 : 0;
    resetRound();
    // Rounds 0, 1 and 2 use bar layouts 2, 1 and 0.
    setLayout(round == 0 ? 2 : round == 1 ? 1 : 0);
    updateMusic();
  }
  public final void paint(Graphics g)
  {
    setColor(g, 0xFF00FF);
    // Sky above the ground line. The ground comes from the offscreen buffer, so miss marks persist
    // between frames, or from sprite 30 if the buffer could not be created.
    g.fillRect(0, 0, screenWidth, Gfx.baseY);
    drawSprite(g, 29, screenWidth / 2, baseY, Graphics.BOTTOM | Graphics.HCENTER);
    if (buffer != null)
      g.drawImage(buffer, screenWidth / 2, baseY, Graphics.TOP | Graphics.HCENTER);
    else
      drawSprite(g, 30, screenWidth / 2, baseY, Graphics.TOP | Graphics.HCENTER);
    String s = getText(31);
    // Pads the score to three digits, so 7 becomes the label plus "007".
    if (score < 100) s += "0";
    if (score < 10) s += "0";
    s += Integer.toString(score);
    drawText(g, s, screenWidth - 1, 1, Graphics.TOP | Graphics.RIGHT, 1);
    // Width of the widest three-digit score, so the gauge lines up under the score text.
    int width = textWidth(getText(31) + "999", 1);
    drawGauge(g, hits, screenWidth - 1 - width, 2 + getFontHeight(1), width, getFontHeight(1) / 2);

    drawTimer(g, timeLeft, 1, 1, Graphics.TOP | Graphics.LEFT);
    if (state == 4)
    {
      drawBar(g);
      if (timeLeft <= 0) MenuScreen.drawTextScreen(g, true, false);
    }
    else if (state == 1)
    {
      runners[0].draw(g);
      // Redrawing the ground over the intro runner while its frame is below 45 hides the part of
      // it below the ground line.
      if (runners[0].frame < 45)
        if (buffer != null)
          g.drawImage(buffer, screenWidth / 2, baseY, Graphics.TOP | Graphics.HCENTER);
        else
          drawSprite(g, 30, screenWidth / 2, baseY, Graphics.TOP | Graphics.HCENTER);
      drawBar(g);
    }
    else if (state == 0)
    {
      drawBar(g);
      drawParticles(g);
      for (int i = 2; i <= 5; i++)
        runners[i - 1].draw(g);
    }
    else if (state == 2)
    {
      drawBar(g);
      // Reverse order draws runner 5 last, on top of 6 and 7.
      for (int i = 8; i >= 6; i--)
        runners[i - 1].draw(g);
    }
    else if (state == 3)
    {
      drawBar(g);
      runners[8].draw(g);
    }
    drawSprite(g, 116, screenWidth / 2, screenHeight - 14, Graphics.BOTTOM | Graphics.HCENTER);
  }
  public static final void updateMusic()
  {
    if (state == 0)
      playMusic(7, 5);
    else
      playMusic(6, 5);
  }
  public static final void checkRestart()
  {
    if ((pressedKey == -7) || (pressedKey == 12345)) nextState = 6;
  }
  public static final void exitLevel(boolean paused)
  {
    if (state != 0) return;
    nextState = 6;
    if (!paused) stopCurrentSound();
    updateMusic();
  }
  public static final void drawGauge(Graphics g, int v, int x, int y, int w, int h)
  {
    // Scales v as a percentage of the inner width: v 50 with w 60 fills 29 pixels.
    v = v * (w - 2) / 100;
    setColor(g, 0xF0BB4B);
    g.fillRect(x, y, w, h);
    setColor(g, 0xA2410B);
    g.drawRect(x, y, w - 1, h - 1);
    setColor(g, 0x521C);
    g.fillRect(x + 1, y + 1, v, h - 2);
  }
  // ticks are tenths of a second
  public static final void drawTimer(Graphics g, int ticks, int x, int y, int a)
  {
    int secs = ticks / 10;
    String str;
    if (ticks < 0)
      str = "00:00";
    else if (ticks >= 1800)
      str = "03:00";
    else
      if ((ticks < 10) && (ticks > 0))
        str = "00:01";
      else
      {
        // Minutes get one leading zero, which suits the 03:00 cap: 1234 ticks gives 123 s and
        // "02:03".
        str = "0" + secs / 60 + ":";
        int rem = secs % 60;
        if (rem < 10) str += "0";
        str += rem;
      }
    drawText(g, str, x, y, a, 1);
  }
  public final void update()
  {
    // A key from inputKey counts as a press for this tick; both are cleared at the end of update.
    if (inputKey != 0) pressedKey = inputKey;

    checkRestart();
    if (state == 4)
    {
      // Tally: each tick moves five seconds of leftover time into score, one point per second.
      if (timeLeft > 0)
        for (int i = 0; i < 5; i++)
        {
          timeLeft -= 10;
          score++;
        }
      if (pressedKey == Canvas.FIRE)
      {
        // FIRE skips the count by adding the remaining whole seconds at once. After round index 2,
        // control goes to screen 2.
        if (timeLeft > 0)
          score += timeLeft / 10;
        round++;
        if (round >= 3)
          nextState = 2;
        else
          startRound();
      }
    }
    else if (state == 1)
    {
      runners[0].advance();
      if (runners[0].isFinished() || pressedKey == Canvas.FIRE)
      {
        state = 0;
        resetRound();
      }
    }
    else if (state == 0)
    {
      // Reaching the goal freezes the clock. Otherwise the clock counts down, and failed is set
      // when it hits zero.
      if (hits >= hitGoal)
        goalReached = true;
      else if (timeLeft > 0)
      {
        if (!goalReached) timeLeft--;
        if (timeLeft == 0) failed = true;
      }
      // After a throw, the runners pause for delayTicks (20) ticks.
      if (delayTicks <= 0)
      {
        for (int i = 2; i <= 5; i++)
        {
          runners[i - 1].advance();
          // Once the round is decided, the phase switch waits until a looping runner reaches
          // exactly half its frames. break stops advancing the others after resetRound.
          if ((failed) || (goalReached))
            if (runners[i - 1].isMidway())
            {
              state = failed ? 2 : 3;
              resetRound();
              roundEnded = false;
              break;
            }
          if (runners[i - 1].isFinished())
            runners[i - 1].rewind();
        }
      }
      else
        delayTicks--;
      updateParticles();
      if (pressedKey == Canvas.FIRE)
        if ((!goalReached) && (!failed))
          if (cooldown <= 0)
            spawnParticles(runners[2].x - 4, runners[2].y + 15, 50, (2 * runners[2].getPose() - runners[2].tick) * 804 / 32);
    }
    else if (state == 2)
    {
      if (runners[5].isFinished())
        nextState = 2;
      else
        for (int i = 6; i <= 8; i++)
          runners[i - 1].advance();
    }
    else if (state == 3)
    {
      if (runners[8].isFinished())
      {
        roundEnded = true;
        state = 4;
        resetRound();
      }
      else
        runners[8].advance();
    }
    // A roundEnded set by a near-complete burst plays sound 6 during play. The flag set on
    // entering the tally is simply cleared here.
    if (roundEnded)
    {
      roundEnded = false;
      if (state == 0) playSound(6);
    }
    else if (pendingFlag)
      pendingFlag = false;
    if (menuRequested())
      if (state != 1) nextState = 53;
    inputKey = 0;
    pressedKey = 0;
  }
  public static final void setLayout(int idx)
  {
    // Images come in pairs: the frame at barSprite, its fill at barSprite+1. Layout 2 uses 77
    // and 78.
    barSprite = 73 + (idx * 2);
    barWidth = SpriteTable.getWidth(barSprite + 1);
    barHeight = SpriteTable.getHeight(barSprite + 1);
    barFrameHeight = SpriteTable.getHeight(barSprite);
    // The frame is drawn right-anchored at barX, so its right edge sits at 44 + barWidth and the
    // fill is drawn from barX - 1 - barWidth.
    barX = 44 + barWidth;
    barY = -8 + baseY;
  }
  public final void drawBar(Graphics g) {
    drawSprite(g, barSprite, barX, barY, Graphics.TOP | Graphics.RIGHT);
    // Fill height is hits * barHeight / hitGoal, clamped to barHeight: 50 hits of 100 with
    // barHeight 60 gives 30.
    int fill = hits * barHeight / hitGoal;
    if (fill > barHeight) fill = barHeight;
    if (fill > 0)
      drawRegion(g, barSprite + 1, barX - 1 - barWidth, barY + 1, 0, barHeight - fill, barWidth, fill, Graphics.TOP | Graphics.LEFT);
  }
  // Fixed-point sine: 1608 units per full turn, result scaled by 256; values are cached in sinTable.
  public static final int sin(int a)
  {
    int sign = 1;
    if (a < 0)
    {
      a = -a;
      sign = -1;
    }
    // After these folds, a lies in 0..402 (the first quarter turn), and sign carries the quadrant.
    a %= 1608;
    if (a > 804)
    {
      a = 1608 - a;
      sign *= -1;
    }
    if (a > 402) a = 804 - a;
    if (sinTable == null) sinTable = new int[403];
    // A cached value of 0 or less counts as not yet computed. Angle 0 skips the cache and returns
    // sinTable[0], which stays 0.
    if ((a != 0) && (sinTable[a] <= 0))
    {
      int x = a;
      int n = 1;
      int aStr = a;
      // Past an eighth of a turn, the cosine series of the complementary angle is used, with x
      // starting at 256 (1.0) and n at 0.
      if (a > 201)
      {
        x = 256;
        n = 0;
        a = 402 - a;
      }
      int sum = x;
      // Taylor series terms until they vanish
      while ((x != 0) && (n < 15))
      {
        n += 2;
        // Each term is the previous one times -a*a/(n(n-1)), and >>16 removes the two 1/256 scales
        // of a. For example, a 402 becomes cos(0) and returns 256.
        x = (-x * a * a / n) / (n - 1) >> 16;
        sum += x;
      }
      // aStr keeps the folded angle because a was rewritten for the cosine branch.
      sinTable[aStr] = sum;
      return sign * sum;
    }
    return sign * sinTable[a];
  }
  public static final int cos(int a)
  {
    // A quarter-turn shift: cos(0) = sin(402) = 256.
    return sin(402 - a);
  }
  // Each particle uses six ints: age, origin x, origin y, x, y, speed (positions in 1/256 pixel).
  public static final void spawnParticles(int x, int y, int count, int angle)
  {
    // 30 ticks must pass before another throw. hitMark records hits so updateParticles can count
    // this burst's hits.
    cooldown = 30;
    hitMark = hits;
    if (particles == null) particles = new int[120];
    sinFactor = sin(angle);
    cosFactor = cos(angle);
    // The count argument becomes each particle's speed; the burst always has 20 particles, filling
    // the 120-int array.
    int weight = count;
    count = 20;
    // The origin starts 24 pixels back along the throw direction, since cosFactor and sinFactor
    // are 256 at full scale.
    int vx = (x << 8) - 24 * cosFactor;
    int vy = (y << 8) - 24 * sinFactor;
    for (int i = 0; i < count; i++)
    {
      particles[5 + i * 6] = weight;
      // Negative ages stagger the release. Aging adds 5 per tick, so particle 10 (age -20) starts
      // moving 4 ticks after particle 0.
      particles[0 + i * 6] = -i * 2;
      particles[1 + i * 6] = vx;
      particles[2 + i * 6] = vy;
      particles[3 + i * 6] = vx;
      particles[4 + i * 6] = vy;
    }
    pathStep = 0;
    delayTicks = 20;
  }
  public static final void updateParticles()
  {
    if (cooldown > 0) cooldown--;
    if (particles == null) return;
    // pathStep stays -1 until the first throw of the round.
    if (pathStep < 0) return;
    pathStep++;
    int top = barY << 8;
    int coordY = 0;
    // + binds tighter than <<, so this is (barY+barFrameHeight)<<8.
    int bottom = barY + barFrameHeight << 8;
    // The catch zone spans the bar plus 2 pixels on each side, all in 1/256 pixel.
    int left = barX - 2 - barWidth << 8;
    int right = barX + 2 << 8;

    for (int i = 0; i < 20; i++)
    {
      int idx = i * 6;
      if (particles[0 + idx] >= 0)
      {
        int startX = particles[3 + idx];
        int startY = particles[4 + idx];
        // Position is recomputed from origin and age, not accumulated. With speed 50, age 10 and
        // cosFactor 256, the x offset is 50*10*256>>5 = 4000 units, about 15.6 pixels. The last
        // term adds a fall of 2*age*age units.
        particles[3 + idx] = particles[1 + idx] - (particles[5 + idx] * particles[0 + idx] * cosFactor >> 5);
        particles[4 + idx] = particles[2 + idx] - (particles[5 + idx] * particles[0 + idx] * sinFactor >> 5) +
          (16 * (particles[0 + idx] << 8) * particles[0 + idx] / 2 >> 10);
        // A hit counts only when this step crosses the bar top from above. The crossing x is
        // interpolated between the old and new positions, and the equal-y check guards the
        // division.
        if ((particles[4 + idx] >= top) && (top > startY))
        {
          int coordX;
          if (particles[4 + idx] == startY)
            coordX = particles[3 + idx];
          else
            coordX = startX + (top - startY) * (particles[3 + idx] - startX) / (particles[4 + idx] - startY);
          if ((coordX <= right) && (coordX >= left))
          {
            hits++;
            // 19 or more hits from one 20-particle burst set roundEnded.
            if (hits > hitMark + 20 - 2) roundEnded = true;
            // Age -100 marks a particle dead; it is no longer aged or drawn.
            particles[0 + idx] = -100;
          }
        }
        // A particle that falls past the bar bottom without a hit leaves a 3x2 mark in the ground
        // buffer near its last position, at a random horizontal offset. Subtracting baseY converts
        // y to buffer coordinates.
        if ((particles[4 + idx] >= bottom) && (particles[0 + idx] != -100))
        {
          if (bufferGraphics != null)
          {
            particles[0 + idx] += 5;
            int px = startX >> 8;
            int py = startY >> 8;
            bufferGraphics.setColor(0xCD8991);
            bufferGraphics.fillRect(px - 8 + randomInt(16), py + 5 - baseY, 3, 2);
          }
          particles[0 + idx] = -100;
        }
      }
      if (particles[0 + idx] > -100)
        particles[0 + idx] += 5;
    }
  }
  public static final void drawParticles(Graphics g)
  {
    if (particles == null) return;
    g.setColor(0xE8E836);
    if (pathStep >= 0)
      for (int i = 0; i < 20; i++)
      {
        int idx = i * 6;
        if (particles[0 + idx] >= 0)
        {
          int size = 1;
          // The first six particles draw 3 pixels wide, the next seven 2 pixels, and the rest 1
          // pixel, centred on their position.
          if (i < 6)
            size = 3;
          else if (i < 13)
            size = 2;
          g.fillRect((particles[3 + idx] >> 8) - size / 2, (particles[4 + idx] >> 8) - size / 2, size, size);
        }
      }
  }
  /**
   * Phase: 1 intro, 0 play, 2 failure scene, 3 success scene, 4 tally.
   */
  public static int state;
  public static int inputKey;
  public static int score;
  public static int timeLeft;
  public static int hits;
  /**
   * Hits needed to fill the bar and win the round.
   */
  public static int hitGoal = 100;
  public static int roundTime = 1810;
  public static int round;
  public static int maxLives = 4;
  public static boolean failed;
  public static boolean goalReached;
  public static Runner[] runners;
  public static int baseY;
  public static Image buffer;
  public static Graphics bufferGraphics;
  public static int hitMark;
  public static int barX;
  public static int barY;
  public static int barWidth;
  public static int barHeight;
  public static int barFrameHeight;
  public static int barSprite;
  public static boolean roundEnded;
  public static boolean pendingFlag;
  public static int[] sinTable;
  public static int sinFactor;
  public static int cosFactor;
  public static int pathStep;
  public static int[] particles;
  public static int delayTicks;
  public static int cooldown;
  /**
   * Static resources are created only on first construction. If the 240x81 buffer cannot be
   * created, it stays null and drawing falls back to sprite 30.
   */
  public GameScreen()
  {
    if (buffer == null)
      try
      {
        buffer = Image.createImage(240, 81);
        bufferGraphics = buffer.getGraphics();
      }
      catch (Exception e) { }
    if (runners == null)
    {
      runners = new Runner[9];
      for (int i = 0; i < runners.length; i++)
        runners[i] = new Runner();
    }
  }
}
