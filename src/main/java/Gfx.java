/*
 * Shared static services for the game: localized texts, a 328-byte persistent record, an image
 * cache, bitmap-font text drawing, PNG assembly from packed resources, and sound playback. init
 * must run first. It loads the sprite table, reads the record (byte 0 picks the language, byte 1
 * mutes sound), then the text table, font metrics and sounds, and last reads application
 * properties. Text drawing fetches font atlases through getImage, which for resources 3 and 4
 * builds PNG bytes via unpackPng and encodePng, and these rely on the shared running crc. Sound
 * methods share currentPlayer and currentSoundIndex and stop the current player before creating
 * another.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public class Gfx {
  public static GameScreen gameScreen;
  public static int heldKey;
  public static int pressedKey;
  public static int rawKey;
  public static int screenWidth = 176;
  public static int screenHeight = 208;
  public static int baseY;
  public static Random random = new Random();
  public static int currentState;
  public static int nextState;
  /**
   * Persistent settings block. Byte 0 selects the text language, byte 1 nonzero mutes sound, and
   * byte 3 holds the mark compared with musicFlag; ints and strings go at caller-chosen offsets.
   */
  public static byte[] recordData; // [328]
  /**
   * Value stamped on a cache slot at each hit or load; eviction removes the slot with the smallest
   * stamp.
   */
  public static int frameTick;
  public static String[] softkeyLabels = new String[2];
  public static String[] textTable;

  public static String price;
  public static String phoneNumber;
  public static String gameCode;

  public static boolean netEnabled = true;
  public static boolean friendEnabled = true;
  public static boolean russianLocale;
  public static int panelX;
  public static int panelY;
  public static int panelWidth;
  public static int panelHeight;

  /**
   * Parallel 20-slot cache arrays indexed by slot, created lazily by getImage; cacheKeys holds the
   * resource id loaded in each slot.
   */
  private static Image[] imageCache;
  private static int[] cacheLastUse;
  private static int[] cacheKeys;
  private static int[] cacheStamps;
  /**
   * Font metrics for fonts 0 and 1; per-character arrays are indexed by glyph index from
   * getGlyphIndex.
   */
  private static int[] fontFirstChar;
  private static int[] fontLastChar;
  private static int[][] charWidths;
  private static int[][] charOffsetX;
  private static int[][] charOffsetY;
  private static int[] fontHeight;
  /**
   * Extra pixels added after each glyph, per font.
   */
  public static int[] letterSpacing = new int[2];
  public static final byte[] pngSignature;
  public static final byte[] chunkIhdr;
  public static final byte[] chunkPlte;
  public static final byte[] chunkIdat;
  public static final byte[] chunkIend;
  public static final byte[] chunkTrns;
  /**
   * Running CRC register; it is -1 at the start of a chunk, and finishCrc returns the finished
   * value and resets it.
   */
  public static int crc;
  public static final int[] crcTable;
  private static byte[][] soundData;
  public static int currentSoundIndex;
  private static Player currentPlayer;
  public static byte musicFlag;
  public static String netProperty;
  public static String friendProperty;

  public static final void setColor(Graphics g, int color) {
    g.setColor(color);
  }

  /**
   * The language is record byte 0, flipped when the device locale is Russian, and anything outside
   * 0..1 falls back to 0; e.g. Russian locale with byte 0 = 0 reads resource 1. A short or missing
   * resource leaves the remaining entries null because the exception is swallowed.
   */
  public static final void loadTextTable() {
    textTable = new String[100];
    try {
      int lang = recordData[0];
      if (russianLocale) lang = 1 - lang;
      if (lang < 0 || lang > 1) lang = 0;
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(loadResourceById(lang)));
      // skip the 2-byte header
      in.readShort();
      for (int i = 0; i < 100; i++) textTable[i] = in.readUTF();
    } catch (Exception e) { /* ignored */ }
  }

  /**
   * True exactly in the case where loadTextTable flips language 0 to resource 1.
   */
  public static final boolean isRussianLocale() {
    if (russianLocale && recordData[0] == 0) return true;
    return false;
  }

  public static final void init() {
    SpriteTable.loadTable();
    gameScreen = new GameScreen();
    recordData = new byte[328];
    // The record must be loaded before loadTextTable, which reads the language from byte 0.
    loadRecord();

    // Russian locale detection
    String locale = App.instance.getAppProperty("Locale");
    // Only the first two characters are compared, so both "ru" and "ru-RU" count.
    if (locale != null && locale.substring(0, 2).equals("ru")) {
      russianLocale = true;
    }
    loadTextTable();
    initFontMetrics();
    loadSounds();

    // getFontHeight returns 0 until initFontMetrics has run, so this must follow it; e.g. font
    // height 12 gives baseY 196 on a 208-pixel screen.
    baseY = Gfx.screenHeight - Gfx.getFontHeight(1);
    netProperty = App.instance.getAppProperty("G4RT-Net");
    // Networking stays enabled only when the property exists and does not start with '0'.
    if (netProperty == null) netEnabled = false;
    else if (netProperty.substring(0, 1).equals("0")) netEnabled = false;

    friendProperty = App.instance.getAppProperty("G4RT-Friend");
    if (friendProperty == null) friendEnabled = false;
    else if (friendProperty.substring(0, 1).equals("0") || !russianLocale) friendEnabled = false;

    // Each SMS value may be redirected: a "...Name" property holds the name of another property to
    // read; otherwise a fixed property name is used.
    if (hasSmsSettings()) {
      String name = App.instance.getAppProperty("NumberName");
      if (name != null) phoneNumber = App.instance.getAppProperty(name);
      else phoneNumber = App.instance.getAppProperty("SMSNumber");
      name = App.instance.getAppProperty("GameCodeName");
      if (name != null) gameCode = App.instance.getAppProperty(name);
      else gameCode = App.instance.getAppProperty("SMSGameCode");
      name = App.instance.getAppProperty("PriceName");
      if (name != null) price = App.instance.getAppProperty(name);
      else price = App.instance.getAppProperty("SMSPrice");
      // The price may contain '#' escapes, which decodeMarkup turns into characters.
      if (price != null) price = decodeMarkup(price);
    }
  }

  /**
   * '#' followed by four hex digits yields one character, and "##" yields '#'. Trace for "#0041":
   * the scale runs 0x1000, 0x100, 0x10, 1, adding 4*0x10 and 1*1, so the result is 0x41, 'A'. Only
   * uppercase digits are found; other characters consume a position and add nothing. A '#'
   * anywhere inside an escape emits '#' and drops the partial code.
   */
  public static final String decodeMarkup(String in) {
    String hex = "0123456789ABCDEF"; // hex
    StringBuffer out = new StringBuffer();
    boolean esc = false;
    int scale = 0;
    int code = 0;

    for (int pos = 0; pos < in.length(); pos++) {
      char c = in.charAt(pos);
      if (esc) {
        if (c == '#') { // literal '#'
          out.append('#');
          esc = false;
        } else {
          int idx = hex.indexOf(c);
          if (idx > 0) code += idx * scale;
          scale >>= 4;
          if (scale == 0) {
            out.append((char)code);
            esc = false;
          }
        }
      } else {
        if (c == '#') {
          esc = true;
          code = 0;
          scale = 0x1000;
        } else {
          out.append(c);
        }
      }
    }
    return out.toString();
  }


	public void enter() {}


	public void paint(Graphics g) {}


	public void update() {}


	/**
	 * -1 is lower than any non-negative frameTick, so every slot becomes the first candidate for
	 * eviction.
	 */
	public final void resetCacheStamps() {
    if (cacheStamps != null) for (int i = 0; i < cacheStamps.length; i++) cacheStamps[i] = -1;
  }

  /**
   * A negative id clears that label to null.
   */
  public static final void selectTexts(int firstId, int secondId) {
    setTexts(firstId >= 0 ? getText(firstId) : null, secondId >= 0 ? getText(secondId) : null);
  }

  public static final void setTexts(String s0, String s1) {
    // Compares references; strings taken from textTable are the same objects on each call, so
    // repeating the same ids returns here.
    if (s0 == softkeyLabels[0] && s1 == softkeyLabels[1]) return;
    softkeyLabels[0] = s0;
    softkeyLabels[1] = s1;
  }

  /**
   * Overwrites the record with the highest id, or adds the first one to a new store; failures are
   * silent.
   */
  public static final void saveRecord() {
    try {
      RecordStore rs = RecordStore.openRecordStore("Unisex", true);
      if (rs.getNumRecords() > 0) rs.setRecord(rs.getNextRecordID() - 1, recordData, 0, recordData.length);
      else rs.addRecord(recordData, 0, recordData.length);
      rs.closeRecordStore();
    } catch (Exception e) { /* ignored */ }
  }

  /**
   * The store is opened without creating it, so on first run the exception leaves recordData all
   * zeros: language 0, sound on. At most 328 bytes are copied, and a shorter stored record leaves
   * the tail unchanged.
   */
  public static final void loadRecord() {
    try {
      RecordStore rs = RecordStore.openRecordStore("Unisex", false);
      byte[] rec = rs.getRecord(rs.getNextRecordID() - 1);
      System.arraycopy(rec, 0, recordData, 0, Math.min(recordData.length, rec.length));
      rs.closeRecordStore();
    } catch (Exception e) { /* ignored */ }
  }

  /**
   * Stores the value big-endian in 4 bytes; if offset+4 passes the array end, arraycopy throws
   * before writing, so nothing changes.
   */
  public static final void writeIntAt(int value, int offset) {
    try {
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      new DataOutputStream(b).writeInt(value);
      byte[] arr = b.toByteArray();
      System.arraycopy(arr, 0, recordData, offset, Math.min(arr.length, 4));
    } catch (Exception e) { /* ignored */ }
  }

  /**
   * ByteArrayInputStream clamps the length to the array end, so a read that runs past it hits end
   * of stream and yields 0.
   */
  public static final int readIntAt(int offset) {
    try {
      return new DataInputStream(new ByteArrayInputStream(recordData, offset, 4)).readInt();
    } catch (Exception e) { /* ignored */ }
    return 0;
  }

  /**
   * writeUTF emits a 2-byte length and then the bytes, e.g. "Bob" takes 5 bytes. Slots are 26
   * bytes, so a value must encode to at most 24 bytes; a longer one is cut, and readStringAt then
   * returns "" for it.
   */
  public static final void writeStringAt(String value, int offset) {
    try {
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      new DataOutputStream(b).writeUTF(value);
      byte[] arr = b.toByteArray();
      System.arraycopy(arr, 0, recordData, offset, Math.min(arr.length, 26));
    } catch (Exception e) { /* ignored */ }
  }

  public static final String readStringAt(int offset) {
    try {
      return new DataInputStream(new ByteArrayInputStream(recordData, offset, 26)).readUTF();
    } catch (Exception e) { /* ignored */ }
    return "";
  }

  /**
   * Returns a new array one element longer, or a one-element array when arr is null; arr itself is
   * not modified.
   */
  public static final String[] appendString(String[] arr, String s) {
    String[] ret;
    if (arr == null) ret = new String[1];
    else {
      String[] na = new String[arr.length + 1];
      System.arraycopy(arr, 0, na, 0, arr.length);
      ret = na;
    }
    ret[ret.length - 1] = s;
    return ret;
  }

  /**
   * Null before loadTextTable has run or for an id outside the table.
   */
  public static final String getText(int idx) {
    if (idx < 0 || textTable == null || idx >= textTable.length) return null;
    return textTable[idx];
  }

  public static final String replaceWithInt(String where, String what, int value) {
    return replace(where, what, Integer.toString(value));
  }

  /**
   * Rebuilds the string around the first match on each pass until no match remains, e.g.
   * replace("a%b%", "%", "1") makes two passes and gives "a1b1".
   */
  public static final String replace(String where, String what, String with) {
    while (where.indexOf(what) >= 0) {
      int wi = where.indexOf(what);
      String r = "";
      if (wi > 0) r = where.substring(0, wi);
      r = r + with;
      if (wi + what.length() < where.length()) r = r + where.substring(wi + what.length());
      where = r;
    }
    return where;
  }

  public static final byte[] loadResource(String name) {
    // Adds a leading slash so the name resolves from the root of the application's resources.
    if (name.charAt(0) != '/') name = '/' + name;
    try {
      InputStream in = App.instance.getClass().getResourceAsStream(name);
      byte[] buf = new byte[1024];
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      // got starts at 1 only to enter the loop; reading stops when read returns 0 or -1.
      for (int got = 1; got > 0;) {
        got = in.read(buf);
        if (got > 0) bytes.write(buf, 0, got);
      }
      in.close();
      return bytes.toByteArray();
    } catch (Throwable e) {
      // Any failure, including a missing resource where the stream is null, returns null.
      return null;
    }
  }

  public static final int randomInt(int mod) {
    // A mod of zero or below is returned unchanged; otherwise the result is 0..mod-1.
    if (mod <= 0) return mod;
    return Math.abs(random.nextInt()) % mod;
  }

  public static final void drawSprite(Graphics g, int sprite, int x, int y, int anchor) {
    SpriteTable.drawSprite(g, sprite, x, y, anchor);
  }

  public static final void drawRegion(Graphics g, int sprite, int x, int y, int rx, int ry, int rw, int rh, int anchor) {
    SpriteTable.drawSpriteInRect(g, sprite, x, y, rx, ry, rw, rh, anchor);
  }

  /**
   * On a miss, the first empty slot is used; only when none is empty is the smallest stamp
   * evicted, with ties going to the lowest index because of the strict comparison. A failed load
   * still records the key with a null image, so the next request misses and retries.
   */
  public static final Image getImage(int i) {
    if (imageCache == null) {
      imageCache = new Image[20];
      cacheKeys = new int[20];
      cacheStamps = new int[20];
      cacheLastUse = new int[20];
    }

    int free = -1;
    for (int slot = 0; slot < imageCache.length; slot++) {
      if (cacheKeys[slot] == i && imageCache[slot] != null) {
        cacheStamps[slot] = frameTick;
        return imageCache[slot];
      }
      if (free < 0 && imageCache[slot] == null) free = slot;
    }

    // evict the least recently used slot
    if (free < 0) {
      for (int slot = 0; slot < imageCache.length; slot++)
        if (free < 0 || cacheStamps[free] > cacheStamps[slot]) free = slot;
      imageCache[free] = null;
    }

    try {
      imageCache[free] = loadImage(i);
    } catch (Throwable e) { /* ignored */ }
    cacheKeys[free] = i;
    cacheStamps[free] = frameTick;
    return imageCache[free];
  }

  /**
   * y is used as the x of the arrows' right edge. Sprite 1 marks items above and sprite 0 items
   * below; e.g. offset 0, 5 visible of 8 draws only the bottom one.
   */
  public static final void drawScrollIndicators(Graphics g, int y, int top, int bottom, int offset, int visibleCount, int total) {
    if (offset > 0) drawSprite(g, 1, y - 1, top + 1, Graphics.TOP | Graphics.RIGHT);
    if (offset + visibleCount < total) drawSprite(g, 0, y - 1, bottom - 1, Graphics.BOTTOM | Graphics.RIGHT);
  }

  /**
   * Resources are named by their decimal id, e.g. 7 reads "/7".
   */
  public static final byte[] loadResourceById(int id) {
    return loadResource(Integer.toString(id));
  }

  /**
   * Ids 3 and 4 are the font atlases, rebuilt into PNG bytes by unpackPng; other ids are read as
   * stored.
   */
  public static final Image loadImage(int i) {
    byte[] data = null;
    if (i >= 3 && i <= 4) // font PNGs
      try { data = unpackPng(i); } catch (Exception e) { /* ignored */ }
    else data = loadResourceById(i);
    return Image.createImage(data, 0, data.length);
  }

  /**
   * Little-endian: bytes 0x34, 0x12 give 0x1234.
   */
  public static final int readUnsignedLE(byte[] data, int off, int bytes) {
    int out = 0;
    for (int i = 0; i < bytes; i++) out += (data[off + i] & 0xFF) << (i * 8);
    return out;
  }

  /**
   * Glyphs are laid out left to right in rows of the font height, and a glyph that would pass the
   * atlas width starts a new row. E.g. width 100 with glyph widths 40, 40, 30: the third would end
   * at 110, so it goes to (0, height). If the atlas fails to load, width 10000 keeps everything on
   * one row.
   */
  private static final void initFontMetrics() {
    charWidths = new int[2][];
    charOffsetX = new int[2][];
    charOffsetY = new int[2][];
    fontFirstChar = new int[2];
    fontLastChar = new int[2];
    fontHeight = new int[2];

    for (int i = 0; i < 2; i++) {
      int atlasWidth = 10000;
      Image atlas = getImage(3 + i);
      if (atlas != null) atlasWidth = atlas.getWidth();

      charWidths[i] = new int[256];
      charOffsetX[i] = new int[256];
      charOffsetY[i] = new int[256];

      // first char, last char, line height, then one width per char
      byte[] data = loadResourceById(2);
      int pos = 0;
      fontFirstChar[i] = data[pos++] & 0xFF;
      fontLastChar[i] = data[pos++] & 0xFF;
      fontHeight[i] = data[pos++] & 0xFF;

      int x = 0;
      int y = 0;
      for (int ch = fontFirstChar[i]; ch <= fontLastChar[i]; ch++) {
        // Widths are read as signed bytes.
        charWidths[i][ch] = data[pos++];
        if (x + charWidths[i][ch] > atlasWidth) {
          x = 0;
          y += fontHeight[i];
        }
        charOffsetX[i][ch] = x;
        charOffsetY[i][ch] = y;
        x += charWidths[i][ch];
      }
    }
  }

  /**
   * Returns the height added beyond the first line, e.g. 3 lines of 10 pixels give 20.
   */
  public static final int drawWrappedText(Graphics g, String text, int x, int y, int align, int width, int font) {
    int lineH = getFontHeight(font);
    String[] lines = MenuScreen.wrapText(text, width, font);
    for (int i = 0; i < lines.length; i++) {
      drawText(g, lines[i], x, y, align, font);
      y += lineH;
    }
    return lineH * (lines.length - 1);
  }

  /**
   * Align bits follow Graphics: 1 horizontal centre, 8 right, 2 vertical centre, 32 bottom;
   * otherwise the text is placed left and top. Fonts 2 and above fall back to 0.
   */
  public static final void drawText(Graphics g, String text, int x, int y, int align, int font) {
    if (font >= 2) font = 0;

    if ((align & 1) != 0) x -= textWidth(text, font) / 2;
    else if ((align & 8) != 0) x -= textWidth(text, font);

    if ((align & 2) != 0) y -= fontHeight[font] / 2;
    else if ((align & 32) != 0) y -= fontHeight[font];

    // The caller's clip is saved so each glyph can be clipped to its cell intersected with it,
    // then restored at the end.
    int cx = g.getClipX(), cy = g.getClipY();
    int cw = g.getClipWidth(), ch = g.getClipHeight();
    Image atlas = getImage(3 + font);

    // Stops once the pen reaches the right screen edge.
    for (int i = 0; i < text.length() && x < screenWidth; i++) {
      int ci = getGlyphIndex(text.charAt(i), font);
      if (ci < 0) continue;
      int w = charWidths[font][ci];
      // A zero-width glyph adds no letter spacing either.
      if (w == 0) continue;
      g.setClip(x, y, w, fontHeight[font]);
      g.clipRect(cx, cy, cw, ch);
      // The whole atlas is shifted so the glyph's cell lands at (x, y).
      g.drawImage(atlas, x - charOffsetX[font][ci], y - charOffsetY[font][ci], Graphics.TOP | Graphics.LEFT);
      x += w + letterSpacing[font];
    }
    g.setClip(cx, cy, cw, ch);
  }

  /**
   * Sums the glyph widths plus spacing for the n-1 gaps, e.g. widths 5, 6, 4 with spacing 1 give
   * 17.
   */
  public static final int textWidth(String text, int font) {
    if (font >= 2) font = 0;
    int w = 0;
    for (int i = 0; i < text.length(); i++) w += charWidth(text.charAt(i), font);
    return w + letterSpacing[font] * (text.length() - 1);
  }

  /**
   * Like drawText, but each glyph is shifted down by a random 0 or 1 pixel.
   */
  public static final void drawTextJittered(Graphics g, String text, int x, int y, int align, int font) {
    if (font >= 2) font = 0;

    if ((align & 1) != 0) x -= textWidth(text, font) / 2;
    else if ((align & 8) != 0) x -= textWidth(text, font);

    if ((align & 2) != 0) y -= fontHeight[font] / 2;
    else if ((align & 32) != 0) y -= fontHeight[font];

    int cx = g.getClipX(), cy = g.getClipY();
    int cw = g.getClipWidth(), ch = g.getClipHeight();
    Image atlas = getImage(3 + font);

    for (int i = 0; i < text.length() && x < screenWidth; i++) {
      int xx = randomInt(2);
      int ci = getGlyphIndex(text.charAt(i), font);
      if (ci < 0) continue;
      int w = charWidths[font][ci];
      if (w == 0) continue;
      g.setClip(x, y + xx, w, fontHeight[font]);
      g.clipRect(cx, cy + xx, cw, ch);
      g.drawImage(atlas, x - charOffsetX[font][ci], y + xx - charOffsetY[font][ci], Graphics.TOP | Graphics.LEFT);
      x += w + letterSpacing[font];
    }
    g.setClip(cx, cy, cw, ch);
  }

  /**
   * Adds width plus spacing per character and, once the total reaches maxWidth, returns the prefix
   * ending two characters before that point. E.g. widths 5, spacing 1, max 14: the totals are 6,
   * 12, 18, so one character is kept.
   */
  public static final String truncateText(String text, int maxWidth, int font) {
    if (text == null) return text;
    if (font >= 2) font = 0;
    int w = 0;
    for (int i = 0; i < text.length(); i++) {
      w += charWidth(text.charAt(i), font) + letterSpacing[font];
      if (w >= maxWidth) return text.substring(0, Math.max(0, i - 1));
    }
    return text;
  }

  public static final int charWidth(char c, int font) {
    if (font >= 2) font = 0;
    int ci = getGlyphIndex(c, font);
    if (ci < 0) return 0;
    return charWidths[font][ci];
  }

  /**
   * Trace: U+0410 or cp1251 0xC0 maps to 192, and 'ё' folds to 'е', U+0435, which becomes 229.
   * ASCII passes through unchanged, and any result of 256 or above has no glyph.
   */
  public static final int getGlyphIndex(int code, int font) {
    if (font >= 2) font = 0;
    // Map cp1251 Cyrillic to Unicode, then fold Unicode Cyrillic onto glyph slots from 192
    if (code >= 0xC0 && code < 0xFF) code = code - 0xC0 + 0x410;
    if (code == 0x451) code = 0x435; // ё -> е
    if (code == 0x401) code = 0x415; // Ё -> Е
    if (code >= 0x410) code = code - 0x410 + 0x80 + 0x40;
    if (code < charWidths[font].length) return code;
    return -1;
  }

  /**
   * Returns 0 before initFontMetrics or for an unknown font.
   */
  public static final int getFontHeight(int font) {
    if (fontHeight == null || font < 0 || font >= fontHeight.length) return 0;
    return fontHeight[font];
  }

  /**
   * Within a band of the given width centred on screen, the account is drawn right-aligned (24 =
   * RIGHT|TOP) at the band's right edge and "first.last" left-aligned (20) at its left edge. E.g.
   * width 160 gives edges 8 and 168. When both do not fit, the name is cut to leave room for
   * "...".
   */
  public static final void drawNameLine(Graphics g, int y, int width, String first, String last, String account, int font, boolean shake) {
    String ellipsis = "...";
    String space = " ";
    account = space + account;

    if (shake) {
      drawTextJittered(g, account, (screenWidth - width) / 2 + width, y, 24, font);
    } else {
      drawText(g, account, (screenWidth - width) / 2 + width, y, 24, font);
    }

    int accountWidth = textWidth(account, font);
    String name = first + "." + last;
    if (textWidth(name, font) + accountWidth > width) {
      name = truncateText(name, width - accountWidth - textWidth(ellipsis, font), font) + ellipsis;
    }
    if (shake) drawTextJittered(g, name, (screenWidth - width) / 2, y, 20, font);
    else drawText(g, name, (screenWidth - width) / 2, y, 20, font);
  }

  /**
   * Builds an indexed-colour PNG whose IDAT payload is written unchanged from src. palRanges holds
   * (start, count) pairs into palRaw's 2-byte ARGB words, and maxLen -1 means the rest of src.
   * transparentIndex -1 writes no tRNS chunk.
   */
  public static final byte[] encodePng(int width, int height, int bitDepth, byte[] src, int srcOff, int maxLen, byte[] palRaw, int palOff, int[] palRanges, int transparentIndex, int transparentAlpha) throws IOException {
    int paletteEntries = 0;
    if (maxLen == -1) maxLen = src.length - srcOff;
    for (int i = 0; i != palRanges.length; i += 2) paletteEntries += palRanges[i + 1];

    ByteArrayOutputStream ba = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(ba);
    // Resets crc to -1, discarding any leftover state before the first chunk.
    finishCrc();

    // PNG header
    out.write(pngSignature);

    // IHDR
    out.writeInt(13);               // length
    out.write(chunkIhdr);
    updateCrcBytes(chunkIhdr);
    out.writeInt(width);  updateCrcInt(width);
    out.writeInt(height); updateCrcInt(height);
    out.writeByte(bitDepth); updateCrc(bitDepth);
    out.writeByte(3);        updateCrc(3);      // color type: indexed
    // Compression, filter and interlace fields, all zero.
    out.writeByte(0);        updateCrc(0);
    out.writeByte(0);        updateCrc(0);
    out.writeByte(0);        updateCrc(0);
    out.writeInt(finishCrc());

    // PLTE
    out.writeInt(paletteEntries * 3);
    out.write(chunkPlte);
    updateCrcBytes(chunkPlte);
    for (int range = 0; range != palRanges.length; range += 2)
      for (int index = palRanges[range]; index != palRanges[range] + palRanges[range + 1]; index++) {
        // incoming color word is 0xARGB -> take RGB
        int argb = (palRaw[palOff + 2 * index] << 8) & 0xFF00 | (palRaw[palOff + 2 * index + 1] & 0xFF);
        int r = (argb >> 8) & 0xF;
        int g = (argb >> 4) & 0xF;
        int bl = (argb) & 0xF;
        r |= r << 4; g |= g << 4; bl |= bl << 4;
        out.writeByte((byte)r); updateCrc((byte)r);
        out.writeByte((byte)g); updateCrc((byte)g);
        out.writeByte((byte)bl); updateCrc((byte)bl);
      }
    out.writeInt(finishCrc());

    // tRNS (single entry)
    if (transparentIndex >= 0 && transparentAlpha == 255) {
      out.writeInt(1);
      out.write(chunkTrns);
      updateCrcBytes(chunkTrns);
      out.writeByte(transparentIndex);
      updateCrc(transparentIndex);
      out.writeInt(finishCrc());
    }
    // tRNS (per-index alpha)
    else if (transparentIndex >= 0 && transparentAlpha != 255) {
      out.writeInt(paletteEntries);
      out.write(chunkTrns);
      updateCrcBytes(chunkTrns);
      for (int entry = 0; entry != paletteEntries; entry++) {
        if (entry != transparentIndex) { out.write(transparentAlpha); updateCrc(transparentAlpha); }
        else { out.write(0); updateCrc(0); }
      }
      out.writeInt(finishCrc());
    }
    // tRNS (palette ranges carry alpha nibble duplicated)
    else if (transparentIndex == -2) {
      out.writeInt(paletteEntries);
      out.write(chunkTrns);
      updateCrcBytes(chunkTrns);
      for (int range = 0; range != palRanges.length; range += 2)
        for (int index = palRanges[range]; index != palRanges[range] + palRanges[range + 1]; index++) {
          int argb = (palRaw[palOff + 2 * index] << 8) & 0xFF00 | (palRaw[palOff + 2 * index + 1] & 0xFF);
          // The top nibble is the alpha, e.g. 0x8F30 gives 0x88.
          int alpha = (argb >> 12) & 0xF;
          alpha |= alpha << 4;
          out.writeByte((byte)alpha); updateCrc((byte)alpha);
        }
      out.writeInt(finishCrc());
    }

    // IDAT
    out.writeInt(maxLen);
    out.write(chunkIdat);
    updateCrcBytes(chunkIdat);
    out.write(src, srcOff, maxLen);
    updateCrcRange(src, srcOff, maxLen);
    out.writeInt(finishCrc());

    // IEND
    out.writeInt(0);
    out.write(chunkIend);
    updateCrcBytes(chunkIend);
    out.writeInt(finishCrc());

    out.close();
    return ba.toByteArray();
  }

  private static final byte[] loadRawBytes(int id) {
    byte[] data = loadResourceById(id);
    return data;
  }

  public static final byte[] unpackPng(int idx) throws IOException {
    byte[] src;
    if (idx >= 3 && idx <= 4) src = loadRawBytes(idx);
    else src = loadResourceById(idx);

    // A resource that already starts with the PNG signature is returned as is.
    int matched = 0;
    while (matched < src.length && matched < pngSignature.length && src[matched] == pngSignature[matched]) matched++;
    if (matched >= pngSignature.length) return src;

    // The packed header is bit depth, width, height and palette count, one byte each.
    int bitDepth = src[0];
    int width = src[1] & 0xFF;
    int height = src[2] & 0xFF;
    int paletteCount = src[3] & 0xFF;

    // A width of 256 or more cannot fit the byte, so when the data is longer than header, palette,
    // width*height and 10 bytes, 256 is added. E.g. width 16, height 8, 4 colours sets the
    // threshold at 150.
    if (src.length > 4 + paletteCount * 2 + width * height + 10) width += 256;
    System.out.println("Unpack " + idx + ": " + width + "x" + height + "x" + paletteCount + "  :" + bitDepth);

    // packed layout: header, 2-byte ARGB palette entries, then image data
    return encodePng(width, height, bitDepth, src, 4 + paletteCount * 2, -1, src, 4,
      new int[]{0, paletteCount}, -2, 255);
  }

  /**
   * The returned value is the complemented register; the reset prepares crc for the next chunk.
   */
  public static final int finishCrc() {
    int out = ~crc;
    crc = -1;
    return out;
  }

  public static final void updateCrc(int b) {
    // Table-driven step; masking after the signed shift gives an unsigned shift, and the & 0xFF
    // removes the byte's sign extension.
    crc = crcTable[(crc ^ (byte)b) & 0xFF] ^ (crc >> 8) & 0xFFFFFF;
  }

  public static final void updateCrcBytes(byte[] b) {
    updateCrcRange(b, 0, b.length);
  }

  public static final void updateCrcRange(byte[] b, int o, int l) {
    for (int i = 0; i < l; i++) updateCrc(b[i + o]);
  }

  /**
   * Big-endian byte order, matching DataOutputStream.writeInt.
   */
  public static final void updateCrcInt(int v) {
    updateCrc((byte)(v >> 24));
    updateCrc((byte)(v >> 16));
    updateCrc((byte)(v >> 8));
    updateCrc((byte)v);
  }

  /**
   * Resources 5 to 7 fill slots 0 to 2; a missing one stays null.
   */
  public static final void loadSounds() {
    soundData = new byte[3][];
    for (int i = 0; i < soundData.length; i++) soundData[i] = loadResourceById(5 + i);
  }

  private static final Player createPlayer(byte[] sound, final int index) throws Throwable {
    // Index 1 selects MIDI, anything else WAV.
    return Manager.createPlayer(new ByteArrayInputStream(sound), index == 1 ? "audio/midi" : "audio/x-wav");
  }

  public static final void playSound(int s) {
    // Maps a resource id to its slot, e.g. 6 to slot 1, played once.
    playSoundIfEnabled(s - 5, false);
  }

  public static final void playMusic(int s, int base) {
    // Slot s - base loops; a tune that already plays in that slot is left going.
    if (currentSoundIndex != s - base) playSoundIfEnabled(s - base, true);
  }

  public static final void playSoundIfEnabled(int idx, boolean loop) {
    // Record byte 1 is zero when sound is on.
    if (recordData[1] == 0) startSound(idx, loop);
  }

  public static final void startSound(int idx, boolean loop) {
    byte[] sound;
    // A clip that failed to load is silently skipped.
    if ((sound = soundData[idx]) == null) return;
    try {
      stopCurrentSound();
      try { currentPlayer = createPlayer(sound, 1); }
      catch (Throwable e) { /* ignored */ }
      if (currentPlayer == null) return;
      // A loop count of -1 repeats until stopped.
      if (loop) try { currentPlayer.setLoopCount(-1); } catch (Throwable e) { /* ignored */ }
      currentPlayer.start();
      currentSoundIndex = idx;
    } catch (Throwable e) {
      // Any failure leaves no sound marked as current.
      currentSoundIndex = -1;
    }
  }

  /**
   * Unlike startSound, this checks neither the mute byte nor a null clip.
   */
  public static final void playSoundEffect(int idx) {
    try {
      stopCurrentSound();
      try { currentPlayer = createPlayer(soundData[idx], 1); }
      catch (Throwable e) { /* ignored */ }
      if (currentPlayer == null) return;
      currentPlayer.start();
      currentSoundIndex = idx;
    } catch (Throwable e) {
      currentSoundIndex = -1;
    }
  }

  public static final void stopCurrentSound() {
    stopSound(currentSoundIndex);
  }

  public static final void stopSound(int idx) {
    // Acts only when idx is the current slot, so a request for another slot does nothing.
    if (idx != currentSoundIndex || currentPlayer == null || currentSoundIndex < 0) return;
    try {
      // Each release step has its own try so a failing stop still leads to deallocate and close.
      try { currentPlayer.stop(); } catch (Throwable e) { /* ignored */ }
      try { currentPlayer.deallocate(); } catch (Throwable e) { /* ignored */ }
      try { currentPlayer.close(); } catch (Throwable e) { /* ignored */ }
    } catch (Throwable e) { /* ignored */ }
    currentPlayer = null;
    currentSoundIndex = -1;
  }

  public static final boolean hasSmsSettings() {
    return false;
  }

  public static final boolean menuRequested() {
    // The demo ends a round unless a purchase SMS was sent (record byte 3 holds the mark).
    return hasSmsSettings() && recordData[3] != musicFlag;
  }

  /**
   * The mark is persisted at once by rewriting the whole record.
   */
  public static final void saveMusicFlag() {
    recordData[3] = musicFlag;
    saveRecord();
  }

  static {
    pngSignature = new byte[] { -119, 80, 78, 71, 13, 10, 26, 10 };
    chunkIhdr = new byte[] { 73, 72, 68, 82 };
    chunkPlte = new byte[] { 80, 76, 84, 69 };
    chunkIdat = new byte[] { 73, 68, 65, 84 };
    chunkIend = new byte[] { 73, 69, 78, 68 };
    chunkTrns = new byte[] { 116, 82, 78, 83 };
    crc = -1;
    crcTable = new int[256];

    // CRC-32 table from the polynomial's bit positions
    int poly = 0;
    // Sets bit 31-b for each listed exponent, building the bit-reversed polynomial used by the
    // table loop.
    for (byte b : new byte[] { 0, 1, 2, 4, 5, 7, 8, 10, 11, 12, 16, 22, 23, 26 })
      poly |= 1 << (31 - b);
    for (int n = 0; n < 256; n++) {
      int c = n;
      for (byte k = 0; k < 8; k = (byte)(k + 1))
        c = ((c & 1) != 0) ? poly ^ (c >> 1 & 0x7FFFFFFF) : c >> 1 & 0x7FFFFFFF;
      crcTable[n] = c;
    }
    // -1 means no sound is current.
    currentSoundIndex = -1;
    musicFlag = 69;
  }
}
