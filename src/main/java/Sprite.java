/*
 * Loads a packed sprite bank from a byte array, then decodes and draws its images. load fills
 * per-image sizes, module and frame-entry tables, palettes and per-image indexed pixel data.
 * decodePixels expands one image into the shared static pixels buffer with the active palette, and
 * getFrame wraps it in an RGB image. cacheFrames and loadFrames keep decoded images in per-palette
 * cache rows, and remap tables can redirect image ids. Drawing runs drawEntry, drawFrame,
 * drawModule and drawImage, while the text helpers measure and draw text wrapped at 220 pixels and
 * blendColor interpolates colors.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * pixels and transparent are static, so every Sprite shares them: each decode overwrites the last
 * one, and getFrame builds its image right after decoding, before another decode can run.
 */
public final class Sprite {

    /* decoding buffer */
    public static int[] pixels = new int[96 * 128];
    /* transparency status of decoded pixels */
    public static boolean transparent;

    /* number of frames (images) */
    public int frames;

    /* frame size */
    public byte[] frameWidth;
    /**
     * frameWidth and frameHeight are read unsigned with & 0xff, so sizes run from 0 to 255, and a
     * zero side makes getFrame return null.
     */
    public byte[] frameHeight;
    
    /* number of modules per frame */
    public byte[] moduleCount;
    /* index to blocks in module2Image by frame */
    public short[] moduleOffset;
    /* frame bounds (tiles[4].[]);<br>
     * X and Y offsets are stored as signed 8-bit;<br>
     * width and height are stored as unsigned 8-bit
     */
    public byte[] tiles;

    /* module entries, 4 bytes each: image index, x offset, y offset, flags */
    public byte[] module2Image;

    /* count of frame elements */
    public byte[] frameModuleCount;
    /* index to first element for each frame */
    public short[] frameOffset;
    /* frame elements, 5 bytes each: module index (low bits), width, x offset, y offset,
     * transform flags with module index high bits
     */
    public byte[] frameEntry;

    /* frame remapping tables, one per remap id */
    public int[][] remap;

    /* active remap table (-1 for none) */
    public int activeRemap;
    /* color index mask for the run-length format -1 */
    public int indexMask;

    /* indexed color palettes */
    public int[][] palettes;
    /**
     * Count of filled palette slots, read unsigned from one byte; palettes always has 8 slots,
     * while cache gets nbPalettes rows.
     */
    public int nbPalettes;
    /**
     * Selects the palettes slot that decodePixels uses and the cache row that drawImage reads;
     * drawText also picks its color from it.
     */
    public int activePalette;
    /* pixel encoding format */
    public short paletteFormat;

    /* indexed pixel data for all frames */
    public byte[] pixelMap;
    /**
     * Start of each image's bytes in pixelMap; the values are stored as short but read with &
     * 0xffff, so offsets up to 65535 work.
     */
    public short[] pixelMapOffset;

    /* decoded images per palette */
    public Image[][] cache;

    /**
     * Outputs of measureText, shared by all sprites.
     */
    public static int measuredWidth;
    public static int measuredHeight;

    public int reserved;

    /**
     * Two plain proportional fonts, medium then large; drawText uses index 0 when BFont is true
     * and index 1 otherwise.
     */
    public static Font[] fonts = {Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM),
            Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE)};
    public static boolean BFont = true;
    public static Font currentFont;
    private static final int SPACE = 2;
    /**
     * Line step for both text routines: the default font's height plus SPACE, fixed at class load
     * and not taken from currentFont.
     */
    public static final int h_text = Font.getDefaultFont().getHeight() + SPACE;
    /**
     * Parses a bank that starts 6 bytes past iblockOffset, in fixed order: image sizes, module
     * parts, module counts and offsets plus tiles, frame entries, frame entry counts and offsets,
     * then palettes, format and pixel data when frames > 0. Each count is a 2-byte field read with
     * ByteReader.bytearray2short, and a count of 0 leaves that array null. Any exception is
     * printed and swallowed, which leaves the fields filled up to the point of failure.
     */
    public final void load(byte[] data, int iblockOffset) {
        int offset = iblockOffset + 6;
        try {
            System.gc();
            frames = ByteReader.bytearray2short(data, offset);
            offset += 2;
            if (frames > 0) {
                frameWidth = new byte[frames];
                frameHeight = new byte[frames];
                for (int i = 0; i < frames; i++) {
                    frameWidth[i] = data[offset++];
                    frameHeight[i] = data[offset++];
                }
            }
            // Module parts take 4 bytes each, so nbBlocks << 2 bytes are copied; 3 parts take 12
            // bytes.
            int nbBlocks = ByteReader.bytearray2short(data, offset);
            offset += 2;
            if (nbBlocks > 0) {
                module2Image = new byte[nbBlocks << 2];
                System.arraycopy(data, offset, module2Image, 0, module2Image.length);
                offset += module2Image.length;
            }
            nbBlocks = ByteReader.bytearray2short(data, offset);
            offset += 2;
            if (nbBlocks > 0) {
                moduleCount = new byte[nbBlocks];
                moduleOffset = new short[nbBlocks];
                for (int i = 0; i < nbBlocks; i++) {
                    moduleCount[i] = data[offset++];
                    // The byte after each count is padding and is skipped.
                    offset++;
                    moduleOffset[i] = ByteReader.bytearray2short(data, offset);
                    offset += 2;
                }

                // tiles holds 4 bytes per module (x, y, width, height) and is sized by the same
                // nbBlocks as moduleCount, so the two tables share indices.
                int k = nbBlocks << 2;
                tiles = new byte[k];
                for (int l = 0; l < k; l++) {
                    tiles[l] = data[offset++];
                }

            }
            int entryCount = ByteReader.bytearray2short(data, offset);
            offset += 2;
            if (entryCount > 0) {
                // Each frame entry takes 5 bytes, so 10 entries copy 50 bytes.
                frameEntry = new byte[entryCount * 5];
                System.arraycopy(data, offset, frameEntry, 0, frameEntry.length);
                offset += frameEntry.length;
            }
            entryCount = ByteReader.bytearray2short(data, offset);
            offset += 2;
            if (entryCount > 0) {
                frameModuleCount = new byte[entryCount];
                frameOffset = new short[entryCount];
                for (int i = 0; i < entryCount; i++) {

                    frameModuleCount[i] = data[offset++];
                    /* skip unused byte */
                    offset++;
                    frameOffset[i] = ByteReader.bytearray2short(data, offset);
                    offset += 2;
                }

            }
            // Without frames no palette or pixel data follows, and remap and activeRemap are left
            // unset.
            if (frames <= 0) {
                System.gc();
                return;
            }

            // Two bytes before the palette header are skipped unread.
            offset += 2;
            nbPalettes = data[offset++] & 0xff;
            int tableSize = data[offset++] & 0xff;
            // Eight palette slots are always allocated, and only the first nbPalettes get
            // tableSize 4-byte colors each.
            palettes = new int[8][];
            for (int j = 0; j < nbPalettes; j++) {
                palettes[j] = new int[tableSize];
                for (int k = 0; k < tableSize; k++) {
                    palettes[j][k] = ByteReader.bytearray2int(data, offset);
                    offset += 4;
                }

            }

            paletteFormat = ByteReader.bytearray2short(data, offset);
            offset += 2;
            if (paletteFormat == -1) {
                /* mask covering every palette index */
                tableSize--;
                indexMask = 1;
                while (tableSize != 0) {
                    tableSize >>= 1;
                    indexMask <<= 1;
                }
                indexMask--;
            }
            if (frames > 0) {
                pixelMapOffset = new short[frames];
                // Two passes read the same size-prefixed records: the first only sums sizes to
                // record each image's start and to size pixelMap, and the second copies the bytes.
                // For example, sizes 10 and 6 give offsets 0 and 10 and a 16-byte pixelMap.
                int dataOffset = 0;
                int readOffset = offset;
                int iSpriteFigureDataSize = 0;
                for (int i = 0; i < frames; i++) {
                    iSpriteFigureDataSize = ByteReader.bytearray2short(data, readOffset);
                    readOffset += 2;
                    pixelMapOffset[i] = (short) dataOffset;
                    readOffset += iSpriteFigureDataSize;
                    dataOffset += iSpriteFigureDataSize;
                }

                pixelMap = new byte[dataOffset];
                for (int i = 0; i < frames; i++) {
                    iSpriteFigureDataSize = ByteReader.bytearray2short(data, offset);
                    offset += 2;
                    System.arraycopy(data, offset, pixelMap, pixelMapOffset[i] & 0xffff, iSpriteFigureDataSize);
                    offset += iSpriteFigureDataSize;
                }

            }
            // There are eight remap slots, and activeRemap -1 draws frames unmapped.
            remap = new int[8][];
            activeRemap = -1;

            System.gc();
        } catch (Exception e) {
            System.out.println("Sprite.load()");
            e.printStackTrace();
        }
    }

    /**
     * Drops pixel data and palettes but keeps the tables and the cache, so cached images still
     * draw, while getFrame then returns null because decodePixels finds pixelMap null.
     */
    public final void unload() {
        pixelMap = null;
        pixelMapOffset = null;
        palettes = null;
        System.gc();
    }

    /**
     * Decodes one image and returns a new RGB image built from the shared buffer, with alpha
     * processing only when some pixel was not fully opaque. It returns null when a side is zero or
     * decoding fails, and it decodes afresh on every call without looking at cache.
     */
    public final Image getFrame(int iframe) {
        int iwidth = frameWidth[iframe] & 0xff;
        int iheight = frameHeight[iframe] & 0xff;
        if (iwidth <= 0 || iheight <= 0) {
            return null;
        }
        if (!decodePixels(iframe)) {
            return null;
        } else {
            return Image.createRGBImage(pixels, iwidth, iheight, transparent);
        }

    }

    /**
     * Fills cache row ip, which must be below nbPalettes, for images iframeStart through
     * iframeEnd, where -1 means the last image. With aimgCache >= 0 it copies the Image references
     * of row aimgCache instead of decoding, so that row must already be filled. Otherwise it
     * decodes with palette ip and then restores activePalette. For example, cacheFrames(2, 0, -1,
     * 0) points row 2 at row 0's images.
     */
    public final void cacheFrames(int ip, int iframeStart, int iframeEnd, int aimgCache) {
        if (frames == 0) {
            return;
        }
        if (iframeEnd == -1) {
            iframeEnd = frames - 1;
        }
        // Rows are created one palette at a time, only when first needed.
        if (cache == null) {
            cache = new Image[nbPalettes][];
        }
        if (cache[ip] == null) {
            cache[ip] = new Image[frames];
        }
        if (aimgCache >= 0) {
            for (int iframe = iframeStart; iframe <= iframeEnd; iframe++) {
                cache[ip][iframe] = cache[aimgCache][iframe];
            }

        } else {
            int ipalette = activePalette;
            activePalette = ip;
            System.gc();
            for (int iframe = iframeStart; iframe <= iframeEnd; iframe++) {
                cache[ip][iframe] = getFrame(iframe);
            }

            System.gc();
            activePalette = ipalette;
        }
        System.gc();
    }

    public final void cacheFrame(int iremap) {
        // Covers all frames; loadFrames tells what iremap -1 and a table id each select.
        loadFrames(iremap, 0, -1);
    }

    /**
     * Fills only cache row 0 using palette 0. With iremap -1 the range is ignored, and every
     * uncached image is decoded unless some loaded remap table sends another image to it. With a
     * table id, only images in the range that the table maps to themselves are decoded, so
     * remap[iremap] must first be set by setRemap.
     */
    public final void loadFrames(int iremap, int iframeStart, int iframeEnd) {
        if (frames == 0) {
            return;
        }

        if (cache == null) {
            cache = new Image[nbPalettes][];
        }
        if (cache[0] == null) {
            cache[0] = new Image[frames];
        }
        // activePalette is left at 0 afterwards, unlike in cacheFrames.
        activePalette = 0;
        System.gc();
        if (iremap == -1) {
            for (int iframe = 0; iframe <= (frames - 1); iframe++) {
                if (cache[0][iframe] == null) {
                    boolean skip = false;

                    // If remap[1][3] == 5, image 5 is the target of image 3 and is skipped; an
                    // entry that maps 5 to itself does not cause a skip.
                    for (int irem = 0; irem < 8; irem++) {
                        if (remap[irem] == null) {
                            continue;
                        }
                        for (int i2 = 0; i2 < frames; i2++) {
                            if ((remap[irem][i2] == iframe) && (iframe != i2)) {
                                skip = true;
                                break;
                            }
                        }

                        if (skip) {
                            break;
                        }
                    }

                    if (skip) {
                        continue;
                    }
                    cache[0][iframe] = getFrame(iframe);
                }
            }

        } else {
            if (iframeEnd == -1) {
                iframeEnd = frames - 1;
            }
            for (int iframe = iframeStart; iframe <= iframeEnd; iframe++) {
                // With remap[i] = {0, 1, 1}, images 0 and 1 are decoded, and image 2, redirected
                // to 1, is skipped.
                if ((remap[iremap][iframe] == iframe) && (cache[0][iframe] == null)) {
                    cache[0][iframe] = getFrame(iframe);
                }
            }

        }
        System.gc();
    }

    /**
     * A negative ipalette clears the range in every palette row; otherwise only row ipalette is
     * cleared.
     */
    public final void clearCache(int ipalette, int iframeStart, int iframeEnd) {
        if (frames == 0) {
            return;
        }
        if (iframeEnd == -1) {
            iframeEnd = frames - 1;
        }
        if (cache == null) {
            return;
        }
        // ip up to end is the row span: ipalette -1 gives 0 to nbPalettes, and ipalette 2 gives
        // only row 2. Rows never created are skipped, and entries are only set to null, so images
        // shared by cacheFrames stay reachable from other rows.
        int ip = 0;
        int end = 0;
        if (ipalette < 0) {
            ip = 0;
            end = nbPalettes;
        } else {
            ip = ipalette;
            end = ipalette + 1;
        }
        for (int i = ip; i < end; i++) {
            if (cache[i] == null) {
                continue;
            }
            for (int iframe = iframeStart; iframe <= iframeEnd; iframe++) {
                cache[i][iframe] = null;
            }

        }
        System.gc();
    }

    /**
     * Reads byte 1 of the entry's 5-byte record, unsigned, at index (frameOffset[iframe] +
     * iframeEntry) * 5.
     */
    public final int getFrameWidth(int iframe, int iframeEntry) {
        return frameEntry[(frameOffset[iframe] + iframeEntry) * 5 + 1] & 0xff;
    }

    public final int getFrameModuleCount(int iframe) {
        return frameModuleCount[iframe] & 0xff;
    }

    /**
     * Finds the 5-byte entry and builds the module id from byte 0, with bits 6 and 7 of byte 4 as
     * bits 8 and 9: byte 0 = 0x10 and byte 4 = 0x40 give 272. When itransform has bit 0x20, the
     * entry offsets shift the center. The entry's low four flag bits are XORed into the transform
     * before computeModulePoints fills ipoints.
     */
    public final void computeEntryPoints(int[] ipoints, int iframe, int iframeEntry, int ix, int iy, int itransform, int centerX,
            int centerY) {

        int i = (frameOffset[iframe] + iframeEntry) * 5;
        int ini = frameEntry[i] & 0xff;
        int imodule = ini | (frameEntry[i + 4] & 0xc0) << 2;
        // Offsets are added on a flipped axis and subtracted otherwise, which mirrors the entry
        // around the center.
        if ((itransform & 0x20) != 0) {
            if ((itransform & 1) != 0) {
                centerX += frameEntry[i + 2];
            } else {
                centerX -= frameEntry[i + 2];
            }
            if ((itransform & 2) != 0) {
                centerY += frameEntry[i + 3];
            } else {
                centerY -= frameEntry[i + 3];
            }
        }
        itransform ^= frameEntry[i + 4] & 0xf;
        computeModulePoints(ipoints, imodule, ix, iy, itransform, centerX, centerY);
    }

    /**
     * Writes left, top, right and bottom into ipoints from the module's tiles record: signed x and
     * y, unsigned width and height, each shifted left 8 to match the scale of ix and iy. On a
     * flipped axis the edge is measured from the far side: X = -4, W = 10 and centerX = 0 give x =
     * 6 when flipped (left = ix - 1536) and x = 4 when not (left = ix - 1024), and right is left +
     * 2560 in both cases.
     */
    public final void computeModulePoints(int ipoints[], int imodule, int ix, int iy, int itransform,
            int centerX, int centerY) {
        int i = imodule << 2;
        int X = tiles[i++];
        int Y = tiles[i++];
        int W = tiles[i++] & 0xff;
        int H = tiles[i] & 0xff;
        int x;
        if ((itransform & 1) != 0) {
            x = centerX + (X + W);
        } else {
            x = centerX - X;
        }
        int y;
        if ((itransform & 2) != 0) {
            y = centerY + (Y + H);
        } else {
            y = centerY - Y;
        }
        ipoints[0] = ix - (x << 8);
        ipoints[1] = iy - (y << 8);
        ipoints[2] = ipoints[0] + (W << 8);
        ipoints[3] = ipoints[1] + (H << 8);
    }

    /**
     * Unflipped box of an image from ix, iy, with width and height shifted left 8 into the same
     * scale.
     */
    public final void computeRect(int[] ipoints, int iframe, int ix, int iy) {
        ipoints[0] = ix;
        ipoints[1] = iy;
        ipoints[2] = ix + ((frameWidth[iframe] & 0xff) << 8);
        ipoints[3] = iy + ((frameHeight[iframe] & 0xff) << 8);
    }

    /**
     * Works like computeEntryPoints, but scales the entry offsets by 22/16 before shifting the
     * center, then draws the module with drawFrame at ix - centerX, iy - centerY.
     */
    public final void drawEntry(Graphics g, int iframe, int iframeEntry, int ix, int iy, int itransform, int centerX, int centerY) {
        int iarray = (frameOffset[iframe] + iframeEntry) * 5;
        int imodule = frameEntry[iarray] & 0xff | (frameEntry[iarray + 4] & 0xc0) << 2;
        if ((itransform & 0x20) != 0) {
            if ((itransform & 1) != 0) {
                // Offset 8 becomes 176 >> 4 = 11, while -3 becomes -66 >> 4 = -5, since >> rounds
                // toward negative infinity.
                centerX += ((frameEntry[iarray + 2] * 22) >> 4);
            } else {
                centerX -= ((frameEntry[iarray + 2] * 22) >> 4);
            }
            if ((itransform & 2) != 0) {
                centerY += ((frameEntry[iarray + 3] * 22) >> 4);
            } else {
                centerY -= ((frameEntry[iarray + 3] * 22) >> 4);
            }
        }
        itransform ^= frameEntry[iarray + 4] & 0xf;
        drawFrame(g, imodule, ix - centerX, iy - centerY, itransform, centerX, centerY);
    }

    /**
     * Draws the module records listed for id iframe in moduleCount and moduleOffset in order, so
     * later records paint over earlier ones; the id indexes the module tables, not frameWidth.
     */
    public final void drawFrame(Graphics g, int iframe, int ix, int iy, int itransform, int centerX, int centerY) {
        int iModCnt = moduleCount[iframe] & 0xff;
        for (int imodule = 0; imodule < iModCnt; imodule++) {
            drawModule(g, iframe, imodule, ix, iy, itransform, centerX, centerY);
        }

    }

    /**
     * Reads the 4-byte module2Image record at (moduleOffset[instance] + imodule) * 4: image id
     * (low byte, with flag bits 6 and 7 as bits 8 and 9), signed x and y offsets, and flags.
     * Offsets are subtracted on flipped axes. With flag 0x10 the record is a nested frame drawn by
     * recursing into drawFrame; otherwise an image is drawn. In both cases the record's low four
     * flag bits are XORed into the transform.
     */
    private void drawModule(Graphics g, int instance, int imodule, int ix, int iy, int itransform, int centerX, int centerY) {
        int i = (moduleOffset[instance] + imodule) << 2;
        int imageIndex = module2Image[i++];
        int offsetX = module2Image[i++];
        int offsetY = module2Image[i++];
        int flags = module2Image[i];
        int iframe = (imageIndex & 0xff);
        iframe |= (flags & 0xc0) << 2;
        if ((itransform & 1) != 0) {
            ix = ix - offsetX;
        } else {
            ix = ix + offsetX;
        }
        if ((itransform & 2) != 0) {
            iy = iy - offsetY;
        } else {
            iy = iy + offsetY;
        }
        if ((flags & 0x10) != 0) {
            drawFrame(g, iframe, ix, iy, itransform ^ (flags & 0xf), centerX, centerY);
        } else {
            // On a flipped axis the image moves back by its own size, so it covers the mirrored
            // side of the offset point: offset 5, width 12, flipped, draws at ix - 5 - 12.
            if ((itransform & 1) != 0) {
                ix -= frameWidth[iframe] & 0xff;
            }
            if ((itransform & 2) != 0) {
                iy -= frameHeight[iframe] & 0xff;
            }
            drawImage(g, iframe, ix, iy, itransform ^ (flags & 0xf));
        }
    }

    /**
     * Redirects the id through remap[activeRemap] when a remap is active, then takes the image
     * from cache row activePalette if it is present, or else decodes it on each call without
     * storing it. Only bits 0 and 1 of itransform count here. Exceptions are printed with the
     * image id and swallowed, so drawModule's loop goes on with the remaining modules.
     */
    public final void drawImage(Graphics g, int iframe, int ix, int iy, int itransform) {
        try {
            if (activeRemap >= 0) {
                iframe = remap[activeRemap][iframe];
            }

            Image img = null;
            if (cache != null && activePalette < cache.length && cache[activePalette] != null) {
                img = cache[activePalette][iframe];
            }
            if (img == null) {
                img = getFrame(iframe);
            }
            if (img == null) {
                return;
            }

            int iwidth = img.getWidth();
            int iheight = img.getHeight();
            // This maps the flip bits to MIDP Sprite transforms.
            int value = javax.microedition.lcdui.game.Sprite.TRANS_NONE;
            // Bit 0 alone mirrors horizontally, bit 1 alone gives TRANS_MIRROR_ROT180, which is a
            // vertical flip, and both bits give TRANS_ROT180.
            if ((itransform & 1) != 0) {
                if ((itransform & 2) != 0) {
                    value = javax.microedition.lcdui.game.Sprite.TRANS_ROT180;
                } else {
                    value = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR;
                }
            } else if ((itransform & 2) != 0) {
                value = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180;
            }
            // MIDP treats anchor 0 as TOP | LEFT, so ix, iy is the top-left corner.
            g.drawRegion(img, 0, 0, iwidth, iheight, value, ix, iy, 0);
        } catch (Exception e) {
            System.out.println("exception for module " + iframe);
            e.printStackTrace();
        }
    }

    /**
     * Expands image iframe into pixels using palette activePalette, reading from
     * pixelMapOffset[iframe] according to paletteFormat, and sets transparent when any decoded
     * color's alpha byte is not 0xFF. It returns false when pixel data is unloaded, a side is zero
     * or the palette slot is empty. Packed formats write whole bytes, so they can write a few
     * entries past width * height.
     */
    private boolean decodePixels(int iframe) {
        if (pixelMap == null || pixelMapOffset == null) {
            return false;
        }
        int iwidth = frameWidth[iframe] & 0xff;
        int iheight = frameHeight[iframe] & 0xff;
        if ((iwidth <= 0) || (iheight <= 0)) {
            return false;
        }
        int[] aipixels = pixels;
        int[] aipalette = palettes[activePalette];
        if (aipalette == null) {
            return false;
        }
        transparent = false;
        byte[] p = pixelMap;
        int i = pixelMapOffset[iframe] & 0xffff;
        int index = 0;
        int len = iwidth * iheight;
        switch (paletteFormat) {
            default:
                break;

            // A byte above 127 starts a run, so 0x83 0x05 writes palette[5] three times; a byte of
            // 127 or less is a single pixel's index.
            case 10225:
                while (index < len) {
                    int ici = (p[i++] & 0xff);
                    int rgb;
                    if (ici > 127) {
                        rgb = aipalette[(p[i++] & 0xff)];
                        for (ici -= 128; --ici >-1;) {
                            aipixels[index++] = rgb;
                        }

                    } else {
                        rgb = aipalette[ici];
                        aipixels[index++] = rgb;
                    }
                    // Transparency is checked as each run or pixel is written, so this format
                    // needs no later scan.
                    if ((rgb & 0xff000000) != 0xff000000) {
                        transparent = true;
                    }
                }
                break;

            // One byte per pixel, used directly as the palette index.
            case 22018:
                while (index < len) {
                    aipixels[index++] = aipalette[(p[i++] & 0xff)];
                }
                break;

            // One bit per pixel, high bit first: 0xA0 gives indices 1, 0, 1, 0, 0, 0, 0, 0.
            case 512:
                while (index < len) {
                    aipixels[index++] = aipalette[((p[i] >> 7) & 1)];
                    aipixels[index++] = aipalette[((p[i] >> 6) & 1)];
                    aipixels[index++] = aipalette[((p[i] >> 5) & 1)];
                    aipixels[index++] = aipalette[((p[i] >> 4) & 1)];
                    aipixels[index++] = aipalette[((p[i] >> 3) & 1)];
                    aipixels[index++] = aipalette[((p[i] >> 2) & 1)];
                    aipixels[index++] = aipalette[((p[i] >> 1) & 1)];
                    aipixels[index++] = aipalette[(p[i] & 1)];
                    i++;
                }
                break;

            // Two bits per pixel, four per byte, high pair first.
            case 1024:
                while (index < len) {
                    aipixels[index++] = aipalette[((p[i] >> 6) & 3)];
                    aipixels[index++] = aipalette[((p[i] >> 4) & 3)];
                    aipixels[index++] = aipalette[((p[i] >> 2) & 3)];
                    aipixels[index++] = aipalette[(p[i] & 3)];
                    i++;
                }
                break;

            // Four bits per pixel, high nibble first: 0x3C gives 3 then 12.
            case 5632:
                while (index < len) {
                    aipixels[index++] = aipalette[((p[i] >> 4) & 0xf)];
                    aipixels[index++] = aipalette[(p[i] & 0xf)];
                    i++;
                }
                break;
            case -1: {
                /* run-length: low bits are the color index, high bits the repeat count */
                int shift;
                // shift counts the low set bits of indexMask (15 gives 4), so i3 >> shift is the
                // run field.
                for (shift = 0; (indexMask & (1 << shift)) != 0; shift++) {
                }
                while (index < len) {
                    int i3 = (p[i++] & 0xff);
                    int rgb = aipalette[(i3 & indexMask)];
                    // count-- >= 0 runs count + 1 times: with indexMask 15, byte 0x35 writes
                    // palette[5] four times.
                    for (int count = i3 >> shift; count-- >= 0;) {
                        aipixels[index++] = rgb;
                    }

                    if ((rgb & 0xff000000) != 0xff000000) {
                        transparent = true;
                    }
                }
                break;
            }
        }

        // Formats without checks during decoding scan the first width * height pixels for any
        // alpha that is not fully opaque.
        if (paletteFormat != 10225 && paletteFormat != -1) {
            for (int l = 0; l < len; l++) {
                if ((aipixels[l] & 0xff000000) != 0xff000000) {
                    transparent = true;
                    break;
                }
            }

        }
        return true;
    }

    /**
     * On first use, creates remap[iremapid] as an identity table (entry i = i), then applies
     * iremaps as 4-byte pairs of shorts (source, target). Pairs (2, 5) and (3, 5) send images 2
     * and 3 to image 5. Earlier pairs stay until overwritten, and null iremaps only makes sure the
     * table exists. remap itself comes from load, which allocates it only when frames > 0.
     */
    public final void setRemap(int iremapid, byte[] iremaps) {
        if (remap[iremapid] == null) {
            remap[iremapid] = new int[frames];
            for (int i = 0; i < frames; i++) {
                remap[iremapid][i] = i;
            }

        }
        if (iremaps == null) {
            return;
        }
        int i = 0;
        int sframe;
        int eframe;
        while (i < iremaps.length) {
            sframe = ByteReader.bytearray2short(iremaps, i);
            i += 2;
            eframe = ByteReader.bytearray2short(iremaps, i);
            i += 2;
            remap[iremapid][sframe] = eframe;
        }
    }

    /**
     * Stores the first-line width in measuredWidth and the total height in measuredHeight using
     * currentFont, which drawText sets. Empty or null text leaves both unchanged.
     */
    public static void measureText(String text) {
        if (text == null || text.length() == 0) {
            return;
        }
        // On the first line a space counts 7 pixels and any other character charWidth + 1, so "ab
        // c" with 5-pixel glyphs gives 6, 12, 19, 25. wordOffset keeps the width before the latest
        // first-line character, and a wrap sets measuredWidth back to it.
        measuredWidth = 0;
        measuredHeight = h_text;
        int lastCharWidth = 0;
        int lineWidth = 0;
        int wordOffset = 0;
        char c;
        for (int i = 0; i < text.length(); i++) {
            c = text.charAt(i);
            // Once measuredHeight exceeds h_text, the first-line branch stops running, and later
            // characters only grow lineWidth, which then decides further wraps.
            if (lineWidth > 220 || c == '\n') {
                if (c == '\n') {
                    lineWidth = 0;
                } else {
                    lineWidth = lastCharWidth;
                    measuredWidth = wordOffset;
                }
                measuredHeight += h_text;
            } else if (measuredHeight == h_text) {
                wordOffset = measuredWidth;
                if (c == ' ') {
                    measuredWidth += 7;
                } else {
                    lastCharWidth = (currentFont.charWidth(c) + 1);
                    measuredWidth += lastCharWidth;
                }
                if (lineWidth < measuredWidth) {
                    lineWidth = measuredWidth;
                }
            } else {
                lastCharWidth = (currentFont.charWidth(c) + 1);
                lineWidth += lastCharWidth;
            }
        }

    }

    /**
     * Wraps at 220 pixels and aligns by the Graphics anchor bits RIGHT, HCENTER, BOTTOM and
     * VCENTER. The first line aligns by the measured first-line width, and each later line by its
     * own width.
     */
    public final void drawText(Graphics g, final String text, int x, int y, int anchor) {
        if (text == null || text.length() == 0) {
            return;
        }
        char c;
        // BFont picks the medium font when true and the large one when false; h_text still comes
        // from the default font.
        if (BFont) {
            currentFont = fonts[0];
        } else {
            currentFont = fonts[1];
        }
        g.setFont(currentFont);

        int lineBreakIndex = 0;
        int textHeight = h_text;
        int textWidth = 0;
        int lineWidth = 0;
        int wordOffset = 0;
        int k = x;
        int j = y;
        int lastCharWidth = 0;
        int fontColor;
        // set color by palette index
        switch (activePalette) {
            case 0:
                fontColor = 0x07e6fa;
                break;

            case 1:
                fontColor = 0xffffff;
                break;

            case 2:
                fontColor = 0x2ffa07;
                break;

            case 3:
                fontColor = 0x1200ff;
                break;

            case 4:
                fontColor = 0xff0000;
                break;

            case 5:
                fontColor = 0x898785;
                break;

            default:
                fontColor = 0x07e6fa;
                break;
        }
        // measure the text to apply the anchor
        for (int idxLetter = 0; idxLetter < text.length(); idxLetter++) {
            c = text.charAt(idxLetter);
            if (lineWidth > 220 || c == '\n') {
                if (c == '\n') {
                    lineWidth = 0;
                } else {
                    lineWidth = lastCharWidth;
                    textWidth = wordOffset;
                }
                textHeight += h_text;
            } else if (textHeight == h_text) {
                wordOffset = textWidth;
                if (c == ' ') {
                    textWidth += 7;
                } else {
                    lastCharWidth = (currentFont.charWidth(c) + 1);
                    textWidth += lastCharWidth;
                }
                if (lineWidth < textWidth) {
                    lineWidth = textWidth;
                }
            } else {
                lastCharWidth = (currentFont.charWidth(c) + 1);
                lineWidth += lastCharWidth;
            }
        }
        // With textWidth 100 and x = 120, the first line starts at 70 for HCENTER and at 21 for
        // RIGHT; BOTTOM moves the text up by textHeight.
        if ((anchor & Graphics.RIGHT) != 0) {
            k -= textWidth - 1;
        } else if ((anchor & Graphics.HCENTER) != 0) {
            k -= textWidth >> 1;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            j -= textHeight;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            j -= textHeight >> 1;
        }
        // tempwidth is the drawn width of the current line; here a space adds charWidth + 1 like
        // any other character.
        int tempwidth = 0;
        for (int idxLetter = 0; idxLetter < text.length(); idxLetter++) {
            c = text.charAt(idxLetter);
            int width = (currentFont.charWidth(c) + 1);
            // A newline ends the line and is consumed, marked by lineBreakIndex 10. An overflowing
            // character instead rewinds idxLetter so it starts the next line, and its own width
            // seeds the next line's width.
            if ((tempwidth += width) > 220 || c == '\n') {
                int wordWrapBuffer2;
                int wordBuffer2;
                if (c == '\n') {
                    lineBreakIndex = 10;
                    wordWrapBuffer2 = 0;
                    wordBuffer2 = 0;
                } else {
                    wordWrapBuffer2 = width;
                    wordBuffer2 = width;
                }
                k = x;
                // measure the next line for the anchor
                for (int l2 = idxLetter + 1; l2 < text.length(); l2++) {
                    char t = text.charAt(l2);
                    int width2 = (currentFont.charWidth(t) + 1);
                    wordWrapBuffer2 += width2;
                    if (wordWrapBuffer2 > 220 || t == '\n') {
                        break;
                    }
                    if (t == ' ') {
                        wordBuffer2 += 7;
                    } else {
                        wordBuffer2 += width2;
                    }
                }

                tempwidth = 0;
                if (lineBreakIndex == 10) {
                    lineBreakIndex = 0;
                } else {
                    idxLetter--;
                }
                // Each line after a wrap is aligned by its own width: for HCENTER, a 60-pixel next
                // line at x = 120 starts at 90.
                if ((anchor & Graphics.RIGHT) != 0) {
                    k -= wordBuffer2 - 1;
                } else if ((anchor & Graphics.HCENTER) != 0) {
                    k -= wordBuffer2 >> 1;
                }
                j += h_text;
            } else if (c == '^') {
                g.drawChar('\251', k, j, 0);
                k += 12;
            } else {
                g.setColor(fontColor);
                // Anchor 0 means TOP | LEFT, so each glyph's top-left corner sits at k, j.
                g.drawChar(c, k, j, 0);
                k += width;
            }
        }

    }

    public final void drawString(Graphics g, final String text, int x, int y, int anchor) {
        drawText(g, text, x, y, anchor);
    }

    /**
     * Linearly interpolates red, green and blue from startColor to endColor, with index clamped to
     * 0 through maxIndex, and returns an opaque ARGB value; input alpha is ignored. Integer
     * division truncates: black to 0xFF0000 at index 1 of 2 gives red 127, so 0xFF7F0000. maxIndex
     * must be nonzero, since every channel divides by it.
     */
    public static int blendColor(int startColor, int endColor, int index, int maxIndex) {
        if (index < 0) {
            index = 0;
        }
        if (index > maxIndex) {
            index = maxIndex;
        }
        int a = 255;
        int startRed = (startColor >> 16) & 0xFF;
        int startGreen = (startColor >> 8) & 0xFF;
        int startBlue = (startColor) & 0xFF;
        int endRed = (endColor >> 16) & 0xFF;
        int endGreen = (endColor >> 8) & 0xFF;
        int endBlue = (endColor) & 0xFF;

        int red = startRed + (((endRed - startRed) * index) / maxIndex);
        int green = startGreen + (((endGreen - startGreen) * index) / maxIndex);
        int blue = startBlue + (((endBlue - startBlue) * index) / maxIndex);
        // 255 << 24 is negative, but the four fields do not overlap, so adding them gives the same
        // result as OR-ing them.
        return (a << 24) + (red << 16) + (green << 8) + blue;
    }
}
