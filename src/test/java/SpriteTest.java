/*
 * Unit tests for Sprite that build sprite blocks in memory with bytes and put, load them through
 * Sprite.load, and check the result at four levels: the parsed fields, the decoded frame images
 * and their per-palette cache, what drawing puts on white MIDP images, and the fixed-point bounds,
 * text layout and colour blending. Host.start runs once before the class, because the tests create
 * MIDP images and graphics. Several checks read static Sprite fields, such as transparent,
 * currentFont and measuredWidth, so each must follow the call that sets it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class SpriteTest {

  /**
   * Five opaque colours that picture maps to the letters A to E; CLEAR has alpha 0, the case the
   * transparency tests need.
   */
  static final int A = 0xffff0000, B = 0xff00ff00, C = 0xff0000ff, D = 0xffffff00, E = 0xff00ffff;
  static final int CLEAR = 0x00000000, WHITE = 0xffffffff;
  static final int[] COLORS = {A, B, C, D, E};

  @BeforeClass
  public static void startHost() {
    Host.start();
  }

  /**
   * A sprite block at offset 0, little-endian, with a 6-byte header: images as {width, height, pixel
   * bytes...}, module entries, modules as {count, offset} pairs with 4 bounds bytes each, frame
   * elements, and frames as {count, offset} pairs.
   */
  static byte[] bytes(int format, int[][] palettes, int[][] images, int[] entries, int[] modules, int[] tiles,
      int[] elements, int[] frames) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The six header bytes are all zero; the sections follow in this order, and the loader relies
    // on that order.
    out.write(new byte[6], 0, 6);
    // The image count becomes the sprite's frame count, and width and height take one byte each,
    // so sizes must stay below 256.
    put(out, 2, images.length);
    for (int[] image : images) {
      out.write(image[0]);
      out.write(image[1]);
    }
    put(out, 2, entries.length / 4);
    put(out, 1, entries);
    put(out, 2, modules.length / 2);
    for (int i = 0; i < modules.length; i += 2) {
      // Each module or frame count is a byte followed by a zero byte, then a 2-byte offset into
      // its entries or elements.
      put(out, 1, modules[i], 0);
      put(out, 2, modules[i + 1]);
    }
    put(out, 1, tiles);
    put(out, 2, elements.length / 5);
    put(out, 1, elements);
    put(out, 2, frames.length / 2);
    for (int i = 0; i < frames.length; i += 2) {
      put(out, 1, frames[i], 0);
      put(out, 2, frames[i + 1]);
    }
    // Two zero bytes, then the palette count and the colours per palette, taken from the first
    // palette, so all palettes must be as long as it.
    put(out, 1, 0, 0, palettes.length, palettes[0].length);
    for (int[] palette : palettes) {
      put(out, 4, palette);
    }
    // Pixel data comes after the palettes: the 2-byte format code, then each image's pixel-byte
    // count and bytes.
    put(out, 2, format);
    for (int[] image : images) {
      put(out, 2, image.length - 2);
      for (int i = 2; i < image.length; i++) {
        out.write(image[i]);
      }
    }
    return out.toByteArray();
  }

  /** Writes each value in size bytes, low byte first. */
  static void put(ByteArrayOutputStream out, int size, int... values) {
    for (int value : values) {
      for (int i = 0; i < size; i++) {
        // write keeps only the low 8 bits, so a negative value such as -3 is stored as the byte
        // 0xfd.
        out.write(value >> (8 * i));
      }
    }
  }

  static Sprite load(byte[] data) {
    Sprite sprite = new Sprite();
    sprite.load(data, 0);
    return sprite;
  }

  /** One image of width x height, in one module drawn at 0, 0 by frame 0. */
  static Sprite image(int format, int[] palette, int width, int height, int... pixels) {
    // Width and height lead the pixel bytes, the layout bytes expects for each image.
    int[] image = new int[pixels.length + 2];
    image[0] = width;
    image[1] = height;
    System.arraycopy(pixels, 0, image, 2, pixels.length);
    // One entry draws image 0 at 0, 0 with no flags, module 0 holds that single entry, its bounds
    // are 0, 0, width, height, and frame 0 has one element on module 0.
    return load(bytes(format, new int[][] {palette}, new int[][] {image}, new int[] {0, 0, 0, 0}, new int[] {1, 0},
        new int[] {0, 0, width, height}, new int[] {0, width, 0, 0, 0}, new int[] {1, 0}));
  }

  /** Three 1x1 images of colours A, B and C. */
  static Sprite three() {
    // Format 22018 spends one byte per pixel, so the pixel bytes 0, 1 and 2 pick A, B and C; there
    // are no modules or frames.
    return load(bytes(22018, new int[][] {COLORS}, new int[][] {{1, 1, 0}, {1, 1, 1}, {1, 1, 2}}, new int[0],
        new int[0], new int[0], new int[0], new int[0]));
  }

  /** Pairs of 2-byte values, low byte first, as setRemap reads them. */
  static byte[] pairs(int... values) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    put(out, 2, values);
    return out.toByteArray();
  }

  static int[] rgb(Image image) {
    int[] rgb = new int[image.getWidth() * image.getHeight()];
    image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
    return rgb;
  }

  /** The image as rows of letters: A to E for those colours, . for white, ? for any other. */
  static String picture(Image image) {
    int[] rgb = rgb(image);
    StringBuffer rows = new StringBuffer();
    for (int i = 0; i < rgb.length; i++) {
      // A '|' goes before each new row, so a 2x2 image reads "AB|CD".
      if (i > 0 && i % image.getWidth() == 0) {
        rows.append('|');
      }
      int color = 0;
      // When no colour matches, color ends at 5 and the lookup gives '?'; white is checked first
      // and shows as '.'.
      while (color < COLORS.length && COLORS[color] != rgb[i]) {
        color++;
      }
      rows.append(rgb[i] == WHITE ? '.' : "ABCDE?".charAt(color));
    }
    return rows.toString();
  }

  @Test
  public void loadReadsEachSectionAndKeepsWhatWasReadOnErrors() {
    byte[] block = bytes(22018, new int[][] {{A, CLEAR}, {B, C}}, new int[][] {{2, 1, 0, 1}, {1, 1, 1}},
        new int[] {0, 0, 0, 0, 1, 2, -3, 0x10}, new int[] {2, 0, 1, 1}, new int[] {0, 0, 2, 1, -1, -2, 200, 3},
        new int[] {1, 9, 4, -5, 0x81}, new int[] {1, 0});
    // Three leading bytes make load honour a non-zero start offset.
    byte[] data = new byte[block.length + 3];
    System.arraycopy(block, 0, data, 3, block.length);
    Sprite sprite = new Sprite();
    sprite.load(data, 3);

    // The expected counts are 2 images, 2 module entries of 4 bytes, 2 modules, 1 element and 1
    // frame.
    assertEquals(2, sprite.frames);
    assertArrayEquals(new byte[] {2, 1}, sprite.frameWidth);
    assertArrayEquals(new byte[] {1, 1}, sprite.frameHeight);
    assertArrayEquals(new byte[] {0, 0, 0, 0, 1, 2, -3, 0x10}, sprite.module2Image);
    assertArrayEquals(new byte[] {2, 1}, sprite.moduleCount);
    assertArrayEquals(new short[] {0, 1}, sprite.moduleOffset);
    assertArrayEquals(new byte[] {0, 0, 2, 1, -1, -2, (byte) 200, 3}, sprite.tiles);
    assertArrayEquals(new byte[] {1, 9, 4, -5, (byte) 0x81}, sprite.frameEntry);
    assertArrayEquals(new byte[] {1}, sprite.frameModuleCount);
    assertArrayEquals(new short[] {0}, sprite.frameOffset);
    assertEquals(2, sprite.nbPalettes);
    assertArrayEquals(new int[] {A, CLEAR}, sprite.palettes[0]);
    assertArrayEquals(new int[] {B, C}, sprite.palettes[1]);
    assertEquals(22018, sprite.paletteFormat);
    // Image 0 holds 2 pixel bytes, so image 1's pixels start at 2.
    assertArrayEquals(new short[] {0, 2}, sprite.pixelMapOffset);
    assertArrayEquals(new byte[] {0, 1, 1}, sprite.pixelMap);
    assertEquals(8, sprite.remap.length);
    assertEquals(-1, sprite.activeRemap);

    // Without frames the load stops before the palettes.
    Sprite none = load(bytes(22018, new int[][] {{A}}, new int[0][], new int[0], new int[] {1, 0},
        new int[] {0, 0, 1, 1}, new int[] {0, 1, 0, 0, 0}, new int[] {1, 0}));
    // No images means no frames; the element bytes are still read, but palettes and remap stay
    // null.
    assertEquals(0, none.frames);
    assertArrayEquals(new byte[] {0, 1, 0, 0, 0}, none.frameEntry);
    assertNull(none.palettes);
    assertNull(none.remap);

    // A ninth palette throws; the exception is swallowed and the first eight stay.
    int[][] nine = new int[9][];
    for (int i = 0; i < nine.length; i++) {
      nine[i] = new int[] {COLORS[i % 5]};
    }
    Sprite over = load(bytes(22018, nine, new int[][] {{1, 1, 0}}, new int[0], new int[0], new int[0],
        new int[0], new int[0]));
    // The count byte still says 9, and palette 7 is COLORS[7 % 5], which is C; format and pixels
    // are never reached.
    assertEquals(9, over.nbPalettes);
    assertArrayEquals(new int[] {C}, over.palettes[7]);
    assertEquals(0, over.paletteFormat);
    assertNull(over.pixelMap);
    assertNull(over.remap);
  }

  @Test
  public void getFrameDecodesEachPixelFormat() {
    int[] palette = {A, B, C, D};
    // With the palette A to D, one byte per pixel gives indices 0, 1, 2, 3 directly.
    assertArrayEquals(new int[] {A, B, C, D}, rgb(image(22018, palette, 2, 2, 0, 1, 2, 3).getFrame(0)));
    // 5632 packs two pixels per byte, high nibble first: 0x01 gives 0, 1 and 0x23 gives 2, 3.
    assertArrayEquals(new int[] {A, B, C, D}, rgb(image(5632, palette, 4, 1, 0x01, 0x23).getFrame(0)));
    // 1024 packs four 2-bit pixels, high bits first: 0x1b is 00 01 10 11, so 0, 1, 2, 3.
    assertArrayEquals(new int[] {A, B, C, D}, rgb(image(1024, palette, 4, 1, 0x1b).getFrame(0)));
    // 512 packs 1 bit per pixel, high bit first: 0xb0 begins 1 0 1 1 0, so B A B B A.
    assertArrayEquals(new int[] {B, A, B, B, A}, rgb(image(512, palette, 5, 1, 0xb0).getFrame(0)));
    // 10225: a byte above 127 repeats the next byte's colour (byte - 128) times, 0x80 none.
    assertArrayEquals(new int[] {B, B, C, D},
        rgb(image(10225, palette, 4, 1, 0x82, 1, 0x80, 3, 2, 3).getFrame(0)));
    // -1: four colours give the mask 3; the bits above it count extra repeats.
    assertArrayEquals(new int[] {B, B, C, D, D, D, D},
        rgb(image(-1, palette, 7, 1, 0x05, 0x02, 0x0f).getFrame(0)));
    assertFalse(Sprite.transparent);

    // A zero-width image yields no frame image.
    assertNull(image(22018, palette, 0, 1).getFrame(0));
    Sprite unloaded = image(22018, palette, 1, 1, 0);
    unloaded.unload();
    assertNull(unloaded.getFrame(0));
  }

  @Test
  public void getFrameFindsTransparency() {
    int[] palette = {A, CLEAR};
    // Each row is a format followed by pixel bytes that pick palette index 1, which is CLEAR.
    int[][] cases = {{22018, 1}, {10225, 0x81, 1}, {-1, 1}};
    for (int[] pixels : cases) {
      int[] bytes = new int[pixels.length - 1];
      System.arraycopy(pixels, 1, bytes, 0, bytes.length);
      image(pixels[0], palette, 1, 1, bytes).getFrame(0);
      assertTrue("format " + pixels[0], Sprite.transparent);
      // All-zero bytes of the same length pick only colour A, so transparent must fall back to
      // false.
      image(pixels[0], palette, 1, 1, new int[bytes.length]).getFrame(0);
      assertFalse("format " + pixels[0], Sprite.transparent);
    }
  }

  @Test
  public void cacheFramesFillsPaletteRowsAndClearCacheEmptiesThem() {
    Sprite sprite = load(bytes(22018, new int[][] {{A, B}, {C, D}}, new int[][] {{1, 1, 0}, {1, 1, 1}},
        new int[0], new int[0], new int[0], new int[0], new int[0]));
    // Palette 1's colours C and D end up in cache row 1, and the active palette stays 0.
    sprite.cacheFrames(1, 0, -1, -1);
    assertArrayEquals(new int[] {C}, rgb(sprite.cache[1][0]));
    assertArrayEquals(new int[] {D}, rgb(sprite.cache[1][1]));
    assertEquals(0, sprite.activePalette);

    // The test expects row 0 to get only frame 1, as the same Image object already cached in row
    // 1, not a second copy.
    sprite.cacheFrames(0, 1, 1, 1);
    assertNull(sprite.cache[0][0]);
    assertSame(sprite.cache[1][1], sprite.cache[0][1]);

    // Row 1 is cleared for all frames; row 0 keeps its entry.
    sprite.clearCache(1, 0, -1);
    assertNull(sprite.cache[1][0]);
    assertNull(sprite.cache[1][1]);
    assertNotNull(sprite.cache[0][1]);

    sprite.cacheFrames(1, 0, -1, -1);
    // Palette -1 with frame 1 clears frame 1 in every row and leaves frame 0.
    sprite.clearCache(-1, 1, 1);
    assertNull(sprite.cache[0][1]);
    assertNull(sprite.cache[1][1]);
    assertNotNull(sprite.cache[1][0]);
  }

  @Test
  public void loadFramesSkipsFramesThatARemapSendsElsewhere() {
    // Only the last frame is remapped, to frame 1: frame 1 is not decoded.
    Sprite any = three();
    // pairs(2, 1) sets table 3 to {0, 1, 1}.
    any.setRemap(3, pairs(2, 1));
    any.activePalette = 1;
    any.loadFrames(-1, 0, -1);
    // After loadFrames with -1 the active palette is back to 0, and frames go into row 0.
    assertEquals(0, any.activePalette);
    assertNotNull(any.cache[0][0]);
    assertNull(any.cache[0][1]);
    assertNotNull(any.cache[0][2]);

    // With a table, only the frames it maps to themselves are decoded.
    Sprite one = three();
    // pairs(0, 2) makes table 0 {2, 1, 2}: frame 0 points at frame 2, so only frames 1 and 2 map
    // to themselves.
    one.setRemap(0, pairs(0, 2));
    one.loadFrames(0, 0, -1);
    assertNull(one.cache[0][0]);
    assertNotNull(one.cache[0][1]);
    assertNotNull(one.cache[0][2]);
  }

  @Test
  public void setRemapAppliesPairsAndDrawImageDrawsTheReplacement() {
    Sprite sprite = three();
    // A null pair list leaves the identity table.
    sprite.setRemap(1, null);
    assertArrayEquals(new int[] {0, 1, 2}, sprite.remap[1]);
    // The pairs 0 to 2 and 1 to 0 turn the identity into {2, 0, 2}.
    sprite.setRemap(1, pairs(0, 2, 1, 0));
    assertArrayEquals(new int[] {2, 0, 2}, sprite.remap[1]);

    Image screen = Image.createImage(2, 1);
    sprite.activeRemap = 1;
    // With table 1 active, image 0 at x 0 draws image 2, C; with no table, image 0 at x 1 draws A,
    // which gives "CA".
    sprite.drawImage(screen.getGraphics(), 0, 0, 0, 0);
    sprite.activeRemap = -1;
    sprite.drawImage(screen.getGraphics(), 0, 1, 0, 0);
    assertEquals("CA", picture(screen));
  }

  /**
   * Image 0 is 2x2 ABCD and image 1 is 1x1 E. Module 0 draws image 0 at (1, 0) and image 1 at (0, 2);
   * module 1 nests module 0 at (2, 1). Frame 0 draws module 1 with the offset (3, -1), frame 1
   * mirrors it horizontally. Module 1's bounds are x -4, y 2, 10 wide and 3 high.
   */
  static Sprite nested() {
    // Entry flag 0x10 makes an entry's first byte a module rather than an image; element flag 1
    // mirrors horizontally.
    return load(bytes(22018, new int[][] {COLORS}, new int[][] {{2, 2, 0, 1, 2, 3}, {1, 1, 4}},
        new int[] {0, 1, 0, 0, 1, 0, 2, 0, 0, 2, 1, 0x10}, new int[] {2, 0, 1, 2},
        new int[] {0, 0, 0, 0, -4, 2, 10, 3}, new int[] {1, 10, 3, -1, 0, 1, 10, 0, 0, 1}, new int[] {1, 0, 1, 1}));
  }

  @Test
  public void drawFollowsMirrorFlagsNestedModulesAndOffsets() {
    Sprite sprite = nested();
    String[] flips = {"AB|CD", "BA|DC", "CD|AB", "DC|BA"};
    for (int flip = 0; flip < 4; flip++) {
      Image screen = Image.createImage(2, 2);
      // Flip 1 mirrors horizontally, 2 vertically, and 3 does both.
      sprite.drawImage(screen.getGraphics(), 0, 0, 0, flip);
      assertEquals(flips[flip], picture(screen));
    }

    Image screen = Image.createImage(4, 3);
    sprite.drawFrame(screen.getGraphics(), 0, 0, 0, 0, 0, 0);
    assertEquals(".AB.|.CD.|E...", picture(screen));
    screen = Image.createImage(4, 3);
    // At x 3 with flip 1, each piece mirrors about x: image 0 at offset 1 and 2 wide lands at 3 -
    // 1 - 2 = 0, image 1 at 3 - 0 - 1 = 2.
    sprite.drawFrame(screen.getGraphics(), 0, 3, 0, 1, 0, 0);
    assertEquals("BA..|DC..|..E.", picture(screen));

    screen = Image.createImage(5, 4);
    sprite.drawEntry(screen.getGraphics(), 0, 0, 0, 0, 0, 0, 0);
    assertEquals(".....|...AB|...CD|..E..", picture(screen));
    // Bit 0x20 moves by the element's offset scaled by 22/16: 3 gives 4 and -1 gives -2.
    screen = Image.createImage(9, 4);
    sprite.drawEntry(screen.getGraphics(), 0, 0, 0, 2, 0x20, 0, 0);
    assertEquals(".........|.......AB|.......CD|......E..", picture(screen));
    // Frame 1's element mirrors its module.
    screen = Image.createImage(5, 4);
    sprite.drawEntry(screen.getGraphics(), 1, 0, 5, 0, 0, 0, 0);
    assertEquals(".....|BA...|DC...|..E..", picture(screen));
  }

  @Test
  public void computePointsGiveBoundsInFixedPoint() {
    Sprite sprite = nested();
    int[] points = new int[4];
    // Points are in 8.8 fixed point, 0x100 per pixel: left 0x1000 - 4 * 0x100 = 0xc00, top 0x2000
    // + 0x200 = 0x2200, and the 10 by 3 size gives 0x1600 and 0x2500.
    sprite.computeModulePoints(points, 1, 0x1000, 0x2000, 0, 0, 0);
    assertArrayEquals(new int[] {0xc00, 0x2200, 0x1600, 0x2500}, points);
    // Flip 3 mirrors both axes about the anchor: left 0x1000 - (-4 + 10) * 0x100 = 0xa00, top
    // 0x2000 - (2 + 3) * 0x100 = 0x1b00.
    sprite.computeModulePoints(points, 1, 0x1000, 0x2000, 3, 0, 0);
    assertArrayEquals(new int[] {0xa00, 0x1b00, 0x1400, 0x1e00}, points);

    // Left -0x100 is module 1's -4 plus the element's 3, and top 0x100 is 2 plus -1, before the 10
    // by 3 size.
    sprite.computeEntryPoints(points, 0, 0, 0, 0, 0x20, 0, 0);
    assertArrayEquals(new int[] {-0x100, 0x100, 0x900, 0x400}, points);
    // Bit 1 mirrors those bounds about x: left -(−1 + 10) = -9 and right 1.
    sprite.computeEntryPoints(points, 0, 0, 0, 0, 0x21, 0, 0);
    assertArrayEquals(new int[] {-0x900, 0x100, 0x100, 0x400}, points);
    // Frame 1's element flips its module: the same bounds as an unflipped element mirrored.
    sprite.computeEntryPoints(points, 1, 0, 0, 0, 0, 0, 0);
    assertArrayEquals(new int[] {-0x600, 0x200, 0x400, 0x500}, points);
  }

  /** The left, top, right and bottom of what is not white, or -1s for a white image. */
  static int[] bounds(Image image) {
    int[] rgb = rgb(image);
    int[] bounds = {-1, -1, -1, -1};
    for (int i = 0; i < rgb.length; i++) {
      int x = i % image.getWidth();
      int y = i / image.getWidth();
      if (rgb[i] != WHITE) {
        // Rows are scanned top to bottom, so the first match fixes the top and the last match the
        // bottom.
        bounds[0] = bounds[0] < 0 ? x : Math.min(bounds[0], x);
        bounds[1] = bounds[1] < 0 ? y : bounds[1];
        bounds[2] = Math.max(bounds[2], x);
        bounds[3] = y;
      }
    }
    return bounds;
  }

  static int[] text(Sprite sprite, String text, int anchor) {
    // Text goes at 100, 40 on a 240 by 80 white image, and its bounds are returned.
    Image screen = Image.createImage(240, 80);
    sprite.drawString(screen.getGraphics(), text, 100, 40, anchor);
    return bounds(screen);
  }

  static String repeat(String text, int times) {
    StringBuffer repeated = new StringBuffer();
    while (times-- > 0) {
      repeated.append(text);
    }
    return repeated.toString();
  }

  @Test
  public void measureTextWrapsAt220PixelsAndAtNewlines() {
    three().drawText(Image.createImage(1, 1).getGraphics(), "W", 0, 0, 0);
    // Each character takes its font width plus one pixel, and the test reads currentFont only
    // after a drawText call.
    int w = Sprite.currentFont.charWidth('W') + 1;
    String line = repeat("W", 220 / w + 1);
    // For example, with w = 10 the line is 23 characters, measured 230 on one line; one more gives
    // 220 and two lines.
    Sprite.measureText(line);
    assertEquals(line.length() * w, Sprite.measuredWidth);
    assertEquals(Sprite.h_text, Sprite.measuredHeight);
    // The character met past 220 pixels wraps, and the width falls back to before the last one.
    Sprite.measureText(line + "W");
    assertEquals((line.length() - 1) * w, Sprite.measuredWidth);
    assertEquals(2 * Sprite.h_text, Sprite.measuredHeight);
    Sprite.measureText("W \nWW");
    assertEquals(w + 7, Sprite.measuredWidth);
    assertEquals(2 * Sprite.h_text, Sprite.measuredHeight);
    // Empty text leaves measuredWidth at the last call's value.
    Sprite.measureText("");
    assertEquals(w + 7, Sprite.measuredWidth);
  }

  @Test
  public void drawTextAnchorsWrapsAndColoursByPalette() {
    Sprite sprite = three();
    assertArrayEquals(new int[] {-1, -1, -1, -1}, text(sprite, "", 0));

    int[] plain = text(sprite, "W", 0);
    int w = Sprite.currentFont.charWidth('W') + 1;
    int h = Sprite.h_text;
    // Anchor 0 puts the top-left at 100, 40, and the glyph stays inside one w by h cell.
    assertTrue(plain[0] >= 100 && plain[2] < 100 + w && plain[1] >= 40 && plain[3] < 40 + h);
    // RIGHT moves left by w - 1 and HCENTER by w / 2; BOTTOM moves up by h and VCENTER by h / 2.
    assertEquals(plain[0] - (w - 1), text(sprite, "W", Graphics.RIGHT)[0]);
    assertEquals(plain[0] - (w >> 1), text(sprite, "W", Graphics.HCENTER)[0]);
    assertEquals(plain[1] - h, text(sprite, "W", Graphics.BOTTOM)[1]);
    assertEquals(plain[1] - (h >> 1), text(sprite, "W", Graphics.VCENTER)[1]);

    // A newline, or a character that takes the line past 220 pixels, goes on the next line.
    int[] lines = text(sprite, "W\nW", 0);
    assertEquals(plain[2], lines[2]);
    assertEquals(plain[3] + h, lines[3]);
    // fit + 1 characters take the last one onto a second line, so the right edge stays under 100 +
    // fit * w.
    int fit = 220 / w;
    lines = text(sprite, repeat("W", fit + 1), 0);
    assertTrue(lines[2] < 100 + fit * w);
    assertEquals(plain[3] + h, lines[3]);

    // The test expects one colour per active palette 0 to 6, with palette 6 giving the same colour
    // as 0.
    int[] colors = {0x07e6fa, 0xffffff, 0x2ffa07, 0x1200ff, 0xff0000, 0x898785, 0x07e6fa};
    for (int palette = 0; palette < colors.length; palette++) {
      sprite.activePalette = palette;
      Image screen = Image.createImage(20, 30);
      sprite.drawText(screen.getGraphics(), "W", 0, 0, 0);
      boolean drawn = false;
      for (int pixel : rgb(screen)) {
        drawn |= pixel == (0xff000000 | colors[palette]);
      }
      assertTrue("palette " + palette, drawn);
    }
  }

  @Test
  public void blendColorIsLinearOpaqueAndClampsTheIndex() {
    // Step 1 of 4 from black to 0xff0000 gives red 0xff / 4 = 0x3f, with alpha forced to 0xff.
    assertEquals(0xff3f0000, Sprite.blendColor(0x000000, 0xff0000, 1, 4));
    // An index below 0 clamps to 0, the first colour, whose alpha byte 0x80 is replaced by 0xff.
    assertEquals(0xff102030, Sprite.blendColor(0x80102030, 0x405060, -2, 4));
    // An index above 4 clamps to the second colour.
    assertEquals(0xff405060, Sprite.blendColor(0x102030, 0x405060, 9, 4));
  }
}
