/*
 * Holds the shared screen, input, text and menu state as static fields on one MIDP Canvas,
 * together with helpers that draw 16-pixel tiles and a wrapping background, turn key codes into
 * bit masks, read packed string banks, pack ints little-endian and give integer sine and cosine.
 * Key callbacks store single-bit masks in lastKeys and releasedKeys; keyReleased checks them
 * against heldKeys. Menu pages run through updateMenu, which changes levelIndex or the unlocked
 * stage from keyPressed and calls drawPage once per change. drawPage rebuilds page art into
 * bufferGraphics only when stepCounter is 1, then paints sprites over backgroundImage onto
 * screenGraphics. String banks must be filled by loadStrings before getString returns text; an
 * unloaded bank reads as empty.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every field and helper is static, so all callers share one set of state no matter which Canvas
 * instance receives key events; the key callbacks are the only instance methods here.
 */
public final class SoundState extends Canvas implements Runnable {
    public static String version = "x.x.x";

    /**
     * bannerIndex is added to buttonY.offsetY before the shift in drawScrollingBackground, so it
     * moves the background vertically in the same 1/256-pixel units.
     */
    public static int bannerIndex;
    public static int screenId;
    public static int frameCount;
    /**
     * stepCounter counts updateMenu calls since the last page change; drawPage rebuilds the
     * buffered page art only when it equals 1, so setting it to 1 forces a rebuild.
     */
    public static int stepCounter = 0;
    public static int holdTicks = 0;
    public static Sprite menuFont;
    public static Sprite textFont;
    public static Sprite cursorItem;
    public static Sprite[] spriteSheets;
    public static Sprite splashSprite;
    public static Sprite spriteSheet;
    public static int cameraY = 0;
    public static int[] stringOffsets;
    public static Sprite[] buttonSprites;
    public static Sprite2 cursorSprite;
    public static Sprite2 optionsMenu;
    public static Sprite2 arrowSpriteA;
    public static Sprite2 arrowSpriteB;
    public static Sprite2 arrowSpriteC;
    public static Sprite2 extraSprite;
    public static Sprite2 confirmMenu;
    public static Sprite2 extraSpriteC;
    public static Sprite2 bannerSprite;
    public static Sprite2 attackSprite;
    public static Sprite2 buttonV;
    public static Sprite2 buttonW;
    public static Sprite2 buttonY;
    /**
     * comboKeys holds the key masks of the unlock sequence in order, and comboIndex counts how
     * many have matched. It is reset to 0 on a wrong key or after completion, so it stays a valid
     * index while comboKeys is non-empty.
     */
    private static int[] comboKeys;
    private static int comboIndex;
    public static boolean comboEnabled;
    public static int pendingAction2;
    public static Graphics screenGraphics;
    /**
     * Cleared on every page change and set after drawPage runs, so updateMenu paints each page
     * state once.
     */
    private static boolean frameDrawn;
    public static int maxLevel;
    /**
     * Counts unlocked stages; on page type 2, slot k of page n shows as unlocked when stage > 2n +
     * k.
     */
    public static byte stage;
    public static Sprite helpSprite;
    public static int barTicks;
    public static int barValue;
    /**
     * Layer sizes are in 16-pixel tiles; the index arrays are row-major, with the layer width as
     * stride.
     */
    public static int layer2Width;
    public static int layer2Height;
    public static int layer2TileIndex;
    public static int layer1Width;
    public static int layer1Height;
    public static int layer1TileIndex;
    public static byte[] indexA;
    public static byte[] indexC;
    public static Image backgroundImage;
    public static Graphics bufferGraphics;

    /**
     * The rectangle that drawImageClipped intersects every background piece with.
     */
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    /**
     * These hold masks from keyToMask. lastKeys is overwritten by each press or repeat, and
     * releasedKeys collects releases of keys not in heldKeys.
     */
    public static int heldKeys;
    public static int keyPressed;
    public static int lastKeys;
    public static int releasedKeys;
    public static int inputLocked;
    /**
     * stringData and stringOffsets2 are parallel per-bank arrays; getString accepts banks 0 to 4
     * only.
     */
    public static byte[][] stringData;
    public static short[][] stringOffsets2;

    /**
     * Draws the tiles in columns startX..endX-1 and rows startY..endY-1 into the 192x192 wrapping
     * buffer, layer 1 first (only when indexC is set) and then layer 2 over it. Tile (tx,ty) reads
     * index tx + ty*width and lands at (tx*16 % 192, ty*16 % 192), so the buffer holds 12x12 tiles
     * and tile column 13 wraps to x 16.
     */
    private static void drawTileRegion(int startX, int startY, int endX, int endY) {
        // The raw ends are kept because each layer clamps them to its own width and height
        // separately.
        int rawEndX = endX, rawEndY = endY;
        if (SoundState.indexC != null) {
            if (rawEndX > SoundState.layer1Width) {
                endX = SoundState.layer1Width;
            }

            if (rawEndY > SoundState.layer1Height) {
                endY = SoundState.layer1Height;
            }

            // An empty range on either axis skips the layer; a start past the clamped end also
            // draws nothing, since the loops never run.
            if (startX != endX && startY != endY) {
                // Resets the clip to the whole buffer so an earlier clip cannot hide tiles.
                SoundState.bufferGraphics.setClip(0, 0, 192, 192);
                SoundState.bufferGraphics.clipRect(0, 0, 192, 192);

                for(int tx = startX; tx < endX; ++tx) {
                    for(int ty = startY; ty < endY; ++ty) {
                        int index = tx + ty * SoundState.layer1Width;
                        int px = tx * 16 % 192;
                        int py = ty * 16 % 192;
                        SoundState.drawTile(SoundState.bufferGraphics, index, px, py, SoundState.indexC, SoundState.layer1TileIndex);
                    }
                }
            }
        }

        // Layer 2 is drawn even when indexC is null, and after layer 1, so it covers it.
        int clampedX = rawEndX;
        int clampedY = rawEndY;

        if (clampedX > SoundState.layer2Width) {
            clampedX = SoundState.layer2Width;
        }

        if (clampedY > SoundState.layer2Height) {
            clampedY = SoundState.layer2Height;
        }

        if (startX != clampedX && startY != clampedY) {
            SoundState.bufferGraphics.setClip(0, 0, 192, 192);
            SoundState.bufferGraphics.clipRect(0, 0, 192, 192);

            for(int tx = startX; tx < clampedX; ++tx) {
                for(int ty = startY; ty < clampedY; ++ty) {
                    int index = tx + ty * SoundState.layer2Width;
                    int px = tx * 16 % 192;
                    int py = ty * 16 % 192;
                    SoundState.drawTile(SoundState.bufferGraphics, index, px, py, SoundState.indexA, SoundState.layer2TileIndex);
                }
            }

        }
    }

    // Draws the wrapping 192x192 background as four clipped quadrants.
    private static void drawScrollingBackground() {
        // Offsets are fixed-point and are shifted right 8 to get pixels; addition binds tighter
        // than the shift, so bannerIndex is added first, and % keeps the dividend's sign. With
        // buttonY.offsetX at -12800 the shift gives -50, offsetX is 50, firstW 142 and secondW 50.
        // The first strip places the image at x -50, showing columns 50..191, and the second
        // places it at x 142, showing columns 0..49, so the picture wraps.
        int offsetX = -(SoundState.buttonY.offsetX >> 8) % 192;
        int offsetY = -(SoundState.buttonY.offsetY + SoundState.bannerIndex >> 8) % 192;
        int firstW = 192 - offsetX;
        int secondW = 192 - firstW;
        int firstH = 192 - offsetY;
        int secondH = 192 - firstH;
        // The four calls cover the top-left, top-right, bottom-left and bottom-right pieces; a
        // piece with zero or negative size is dropped by drawImageClipped.
        drawImageClipped(0, 0, firstW, firstH, 0 - offsetX, 0 - offsetY);
        drawImageClipped(0 + firstW, 0, secondW, firstH, 0 + firstW, 0 - offsetY);
        drawImageClipped(0, 0 + firstH, firstW, secondH, 0 - offsetX, 0 + firstH);
        drawImageClipped(0 + firstW, 0 + firstH, secondW, secondH, 0 + firstW, 0 + firstH);
    }

    /**
     * Intersects (x,y,w,h) with the stored clip fields and, if any area is left, draws
     * backgroundImage with its top-left corner at (srcX, srcY). srcX and srcY are therefore screen
     * positions of the image origin, not offsets into the image.
     */
    private static void drawImageClipped(int x, int y, int w, int h, int srcX, int srcY) {
        if (x < SoundState.clipX) {
            w = w - SoundState.clipX + x;
            x = SoundState.clipX;
        }

        if (y < SoundState.clipY) {
            h = h - SoundState.clipY + y;
            y = SoundState.clipY;
        }

        if (x + w > SoundState.clipX + SoundState.clipWidth) {
            w = SoundState.clipX + SoundState.clipWidth - x;
        }

        if (y + h > SoundState.clipY + SoundState.clipHeight) {
            h = SoundState.clipY + SoundState.clipHeight - y;
        }

        if (w > 0 && h > 0) {
            SoundState.screenGraphics.setClip(x, y, w, h);
            SoundState.screenGraphics.clipRect(x, y, w, h);
            // Anchor 20 is TOP|LEFT in MIDP Graphics.
            SoundState.screenGraphics.drawImage(SoundState.backgroundImage, srcX, srcY, 20);
        }
    }

    /**
     * Clearing the key fields when the lock changes stops a key held before the lock from being
     * seen afterwards; releasedKeys is left untouched.
     */
    public static void setInputLock(int lock) {
        SoundState.inputLocked = lock;
        SoundState.heldKeys = 0;
        SoundState.keyPressed = 0;
        SoundState.lastKeys = 0;
    }

    /**
     * Presses and repeats overwrite lastKeys with a single bit, so only the latest key is kept,
     * and both are ignored while inputLocked is above zero.
     */
    public final void keyPressed(int keyCode) {
        if (SoundState.inputLocked > 0) {
            return;
        }
        SoundState.lastKeys = keyToMask(keyCode);
    }

    public final void keyRepeated(int keyCode) {
        if (SoundState.inputLocked > 0) {
            return;
        }
        SoundState.lastKeys = keyToMask(keyCode);
    }

    /**
     * Releases are handled even while input is locked. A key already in heldKeys is cleared from
     * lastKeys; otherwise its bit is added to releasedKeys.
     */
    public final void keyReleased(int keyCode) {
        int mask = keyToMask(keyCode);
        if ((SoundState.heldKeys & mask) != 0) {
            SoundState.lastKeys &= ~mask;
        } else {
            SoundState.releasedKeys |= mask;
        }
    }

    // Maps a device key code to its input bit.
    private static int keyToMask(int keyCode) {
        // Each recognised key gets its own bit, so masks can be ORed and tested together. The
        // digit codes 48 to 57 (MIDP '0' to '9') take bits 0 to 9, the negative device codes take
        // bits 10 to 16 and 20 to 21, '*' (42) takes bit 18 and '#' (35) bit 19. Unknown codes
        // give 0 and so never match a mask.
        switch (keyCode) {
            case -11:
                return 1048576;
            case -8:
                return 2097152;
            case -7:
                return 32768;
            case -6:
                return 65536;
            case -5:
                return 16384;
            case -4:
                return 8192;
            case -3:
                return 4096;
            case -2:
                return 2048;
            case -1:
                return 1024;
            case 35:
                return 524288;
            case 42:
                return 262144;
            case 48:
                return 1;
            case 49:
                return 2;
            case 50:
                return 4;
            case 51:
                return 8;
            case 52:
                return 16;
            case 53:
                return 32;
            case 54:
                return 64;
            case 55:
                return 128;
            case 56:
                return 256;
            case 57:
                return 512;
            default:
                return 0;
        }
    }

    // Offsets are a little-endian count followed by little-endian end offsets.
    private static void loadStrings(int index, byte[] data, byte[] offsets) {
        // Entry i is read from bytes 2i+2 and 2i+3; for example, bytes 2,0,5,0,9,0 give a count of
        // 2 and end offsets 5 and 9. Ends above 32767 are stored as negative shorts, which
        // getString masks back with 0xFFFF. The data array is kept by reference.
        stringData[index] = data;
        short count = (short)(offsets[0] & 255 | (offsets[1] & 255) << 8);
        stringOffsets2[index] = new short[count];
        for(int i = 0; i < count; ++i) {
            stringOffsets2[index][i] = (short)(offsets[i + 1 << 1] & 255 | (offsets[(i + 1 << 1) + 1] & 255) << 8);
        }
    }

    /**
     * Dropping both references lets the bank be collected, and System.gc is only a request.
     * Afterwards getString returns "" for this bank.
     */
    private static void unloadStrings(int index) {
        SoundState.stringOffsets2[index] = null;
        SoundState.stringData[index] = null;
        System.gc();
    }

    /**
     * Each string stops one byte before its end offset, so that byte is excluded. With ends 5 and
     * 9, item 0 is bytes 0..3 and item 1 is bytes 5..7. A bank outside 0 to 4, an unloaded bank,
     * an out-of-range item or a zero length all return "". Bytes are decoded with the platform
     * default encoding.
     */
    public static String getString(int bank, int item) {
        if (bank < 0 || bank >= 5 || stringData[bank] == null) {
            return "";
        }
        if (item < 0 || item >= stringOffsets2[bank].length) {
            return "";
        }
        int start = item == 0 ? 0 : stringOffsets2[bank][item - 1] & 0xFFFF;
        int length;
        if ((length = (stringOffsets2[bank][item] & 0xFFFF) - start - 1) == 0) {
            return "";
        }
        return new String(stringData[bank], start, length);
    }

    /**
     * Writes value as four little-endian bytes and returns pos + 4 so calls can be chained; for
     * example, 0x01020304 is stored as 04 03 02 01, and readInt reverses this.
     */
    private static int writeInt(byte[] buf, int pos, int value) {
        buf[pos++] = (byte)(value & 255);
        buf[pos++] = (byte)(value >>> 8 & 255);
        buf[pos++] = (byte)(value >>> 16 & 255);
        buf[pos++] = (byte)(value >>> 24 & 255);
        return pos;
    }

    /**
     * The fourth byte is shifted left 24 into the top position, which restores the sign bit, so
     * negative values round-trip.
     */
    private static int readInt(byte[] buf, int pos) {
        return buf[pos++] & 255 | (buf[pos++] & 255) << 8 | (buf[pos++] & 255) << 16 | (buf[pos] & 255) << 24;
    }

    public static int levelIndex;
    public static int pageCount;
    public static int pageType;

    /**
     * Starts a menu on page 0 with screenId 40 and paints the 176x204 buffer area black before the
     * first page is drawn; setColor uses only the low 24 bits, which are zero here.
     */
    private static void resetPage(int newPageType, int newPageCount, int extra) {
        SoundState.levelIndex = 0;
        SoundState.pageCount = newPageCount;
        SoundState.pageType = newPageType;
        SoundState.stepCounter = 0;
        SoundState.pendingAction2 = -1;
        SoundState.screenId = 40;
        SoundState.bufferGraphics.setClip(0, 0, 176, 204);
        SoundState.bufferGraphics.clipRect(0, 0, 176, 204);
        SoundState.bufferGraphics.setColor(-16777216);
        SoundState.bufferGraphics.fillRect(0, 0, 176, 204);
    }

    /**
     * Runs one menu step per call. Bits 4096 or 16 (codes -3 and '4') go to the previous page, and
     * bits 8192 or 64 (codes -4 and '6') go to the next, wrapping at both ends: with pageCount 5,
     * page 0 goes back to 4. Both set stepCounter to 1 and clear frameDrawn, so the new page is
     * rebuilt and painted once.
     */
    private static void updateMenu() {
        System.out.println("PBP _nUnlockedLevels = " + SoundState.maxLevel);
        SoundState.stepCounter++;
        if ((keyPressed & 4112) != 0) {
            stepCounter = 1;
            levelIndex--;
            if (levelIndex < 0) {
                levelIndex = pageCount - 1;
            }
            frameDrawn = false;
        }
        // Entering the key combo on the page of type 2 unlocks the next stage.
        if (pageType == 2 && (keyPressed & comboKeys[comboIndex]) != 0 && comboEnabled) {
            // A matching key advances the sequence, and any other key press resets it, so the keys
            // must be entered in order with no wrong key between them. Completing it raises stage
            // by one, saves through syncRecordStore(true), forces a rebuild and restarts the
            // sequence.
            ++comboIndex;
            if (comboIndex == comboKeys.length) {
                ++stage;
                syncRecordStore(true);
                stepCounter = 1;
                frameDrawn = false;
                comboIndex = 0;
            }
        } else if (keyPressed != 0) {
            comboIndex = 0;
        }
        if ((keyPressed & 8256) != 0) {
            stepCounter = 1;
            levelIndex++;
            if (levelIndex >= pageCount) {
                levelIndex = 0;
            }
            frameDrawn = false;
        }
        // Bit 32768 (code -7) leaves the menu. Page sprites are released, the banner, attack and
        // two button sprites are rebuilt on spriteSheet frames 10 to 13, and popState is called
        // before pendingAction2 is reset.
        if ((keyPressed & 32768) != 0) {
            cursorSprite = null;
            optionsMenu = null;
            arrowSpriteA = null;
            arrowSpriteB = null;
            arrowSpriteC = null;
            extraSprite = null;
            confirmMenu = null;
            extraSpriteC = null;
            bannerSprite = null;
            attackSprite = null;
            buttonV = null;
            buttonW = null;
            frameDrawn = false;
            bannerSprite = new Sprite2(-256000, 80, spriteSheet);
            bannerSprite.setFrame(10);
            attackSprite = new Sprite2(-256000, 80, spriteSheet);
            attackSprite.setFrame(11);
            buttonV = new Sprite2(-256000, 80, spriteSheet);
            buttonV.setFrame(12);
            buttonW = new Sprite2(-256000, 80, spriteSheet);
            buttonW.setFrame(13);
            popState();
            pendingAction2 = -1;
            return;
        }

        // Painting is skipped until a page change clears frameDrawn.
        if (frameDrawn) {
            return;
        }
        drawPage(bufferGraphics);
        frameDrawn = true;
    }

    /**
     * When stepCounter is 1, rebuilds the page art in bufferGraphics: it fills the background,
     * picks the title and label frames and the page's sprites by pageType and levelIndex, and
     * draws the page arrows and counter. After that step it copies backgroundImage to the screen
     * and paints the sprites over it, with clips per slot.
     */
    private static void drawPage(Graphics graphics) {
        // Label y is 163 by default and 153 for page types 0 and 3.
        int labelY = 163;
        if (stepCounter == 1) {
            bufferGraphics.setClip(0, 0, 176, 204);
            bufferGraphics.clipRect(0, 0, 176, 204);
            bufferGraphics.setColor(1856407);
            bufferGraphics.fillRect(0, 0, 176, 204);
            int frameA = 0;
            int frameB = 0;
            System.out.println("_nPageByPageType=" + pageType);
            switch (pageType) {
                case 0: {
                    frameA = 26;
                    frameB = 27;
                    labelY = 153;
                    break;
                }
                case 1: {
                    frameA = 38;
                    frameB = 39;
                    switch (levelIndex) {
                        case 0: {
                            cursorSprite = new Sprite2(0, 0, spriteSheets[4]);
                            cursorSprite.setFrame(9);
                            optionsMenu = new Sprite2(0, 0, spriteSheets[14]);
                            optionsMenu.setFrame(1);
                        }
                    }
                    break;
                }
                case 2: {
                    frameA = 40;
                    frameB = 41;
                    extraSprite = null;
                    confirmMenu = null;
                    extraSpriteC = null;
                    // Each page shows two stages; locked ones get the placeholder frame.
                    switch (levelIndex) {
                        case 0: {
                            // Page n covers stages 2n and 2n+1. With stage 3 on page 1, 3 > 2
                            // unlocks the first slot, but 3 > 3 fails, so the second slot shows
                            // placeholder frame 18 from spriteSheet.
                            if (SoundState.stage > levelIndex << 1) {
                                cursorSprite = new Sprite2(0, 0, spriteSheets[63]);
                                cursorSprite.setFrame(175);
                            } else {
                                cursorSprite = new Sprite2(0, 0, spriteSheet);
                                cursorSprite.setFrame(18);
                            }
                            if (SoundState.stage > (levelIndex << 1) + 1) {
                                optionsMenu = new Sprite2(0, 0, spriteSheets[63]);
                                optionsMenu.setFrame(178);
                                extraSprite = new Sprite2(0, 0, spriteSheets[66]);
                                extraSprite.setFrame(135);
                                break;
                            }
                            optionsMenu = new Sprite2(0, 0, spriteSheet);
                            optionsMenu.setFrame(18);
                            break;
                        }
                        case 1: {
                            if (SoundState.stage > levelIndex << 1) {
                                cursorSprite = new Sprite2(0, 0, spriteSheets[63]);
                                cursorSprite.state.mode = 0;
                                cursorSprite.setFrame(175);
                            } else {
                                cursorSprite = new Sprite2(0, 0, spriteSheet);
                                cursorSprite.setFrame(18);
                            }
                            if (SoundState.stage > (levelIndex << 1) + 1) {
                                optionsMenu = new Sprite2(0, 0, spriteSheets[4]);
                                optionsMenu.setFrame(71);
                                break;
                            }
                            optionsMenu = new Sprite2(0, 0, spriteSheet);
                            optionsMenu.setFrame(18);
                            break;
                        }
                        case 2: {
                            if (SoundState.stage > levelIndex << 1) {
                                cursorSprite = new Sprite2(0, 0, spriteSheets[63]);
                                cursorSprite.setFrame(180);
                                confirmMenu = new Sprite2(0, 0, spriteSheets[66]);
                                confirmMenu.setFrame(137);
                                extraSpriteC = new Sprite2(0, 0, spriteSheets[66]);
                                extraSpriteC.setFrame(138);
                            } else {
                                cursorSprite = new Sprite2(0, 0, spriteSheet);
                                cursorSprite.setFrame(18);
                            }
                            if (SoundState.stage > (levelIndex << 1) + 1) {
                                optionsMenu = new Sprite2(0, 0, spriteSheets[4]);
                                optionsMenu.setFrame(57);
                                break;
                            }
                            optionsMenu = new Sprite2(0, 0, spriteSheet);
                            optionsMenu.setFrame(18);
                            break;
                        }
                        case 3: {
                            if (SoundState.stage > levelIndex << 1) {
                                cursorSprite = new Sprite2(0, 0, spriteSheets[63]);
                                cursorSprite.setFrame(183);
                            } else {
                                cursorSprite = new Sprite2(0, 0, spriteSheet);
                                cursorSprite.setFrame(18);
                            }
                            if (SoundState.stage > (levelIndex << 1) + 1) {
                                optionsMenu = new Sprite2(0, 0, spriteSheets[63]);
                                optionsMenu.state.mode = 1;
                                optionsMenu.setFrame(175);
                                break;
                            }
                            optionsMenu = new Sprite2(0, 0, spriteSheet);
                            optionsMenu.setFrame(18);
                            break;
                        }
                        case 4: {
                            if (SoundState.stage > levelIndex << 1) {
                                cursorSprite = new Sprite2(0, 0, spriteSheets[63]);
                                cursorSprite.setFrame(197);
                                confirmMenu = new Sprite2(0, 0, spriteSheets[66]);
                                confirmMenu.setFrame(139);
                                extraSpriteC = new Sprite2(0, 0, spriteSheets[66]);
                                extraSpriteC.setFrame(140);
                            } else {
                                cursorSprite = new Sprite2(0, 0, spriteSheet);
                                cursorSprite.setFrame(18);
                            }
                            // On the last page the second slot always shows the placeholder,
                            // whatever the stage.
                            optionsMenu = new Sprite2(0, 0, spriteSheet);
                            optionsMenu.setFrame(18);
                            break;
                        }
                    }
                    // Every page of this type gets three arrow sprites using frame 2 of sheet 8.
                    arrowSpriteA = new Sprite2(0, 0, spriteSheets[8]);
                    arrowSpriteA.setFrame(2);
                    arrowSpriteB = new Sprite2(0, 0, spriteSheets[8]);
                    arrowSpriteB.setFrame(2);
                    arrowSpriteC = new Sprite2(0, 0, spriteSheets[8]);
                    arrowSpriteC.setFrame(2);
                    break;
                }
                case 3: {
                    frameA = 36;
                    frameB = 37;
                    optionsMenu = null;
                    labelY = 153;
                    switch (levelIndex) {
                        case 0: {
                            cursorSprite = new Sprite2(0, 0, helpSprite);
                            cursorSprite.setFrame(0);
                            break;
                        }
                        case 1: {
                            cursorSprite = new Sprite2(0, 0, helpSprite);
                            cursorSprite.setFrame(1);
                            break;
                        }
                        case 2: {
                            cursorSprite = new Sprite2(0, 0, spriteSheets[46]);
                            cursorSprite.setFrame(0);
                            break;
                        }
                        case 3: {
                            cursorSprite = new Sprite2(0, 0, spriteSheets[45]);
                            cursorSprite.setFrame(0);
                            break;
                        }
                        case 4: {
                            cursorSprite = new Sprite2(0, 0, spriteSheets[43]);
                            cursorSprite.setFrame(0);
                            break;
                        }
                    }
                    break;
                }
                case 4: {
                    arrowSpriteA = null;
                    arrowSpriteB = null;
                    arrowSpriteC = null;
                    if (levelIndex == 0) {
                        // Only page 0 of type 4 gets arrows, the options sprite and frames 74 and
                        // 75; on other pages frameA and frameB stay 0.
                        arrowSpriteA = new Sprite2(-256000, 0, spriteSheets[8]);
                        arrowSpriteA.setFrame(2);
                        arrowSpriteC = new Sprite2(-256000, 0, spriteSheets[8]);
                        arrowSpriteC.setFrame(2);
                        optionsMenu = new Sprite2(-256000, 0, spriteSheets[8]);
                        optionsMenu.setFrame(2);
                        frameA = 74;
                        frameB = 75;
                    }
                    break;
                }
            }
            spriteSheet.drawFrame(bufferGraphics, frameB, 88, labelY, 0, 0, 0);
            spriteSheet.drawFrame(bufferGraphics, frameA, 88, 80, 0, 0, 0);
            switch (pageType) {
                case 0: {
                    // Results pages lower stepCounter back to 0 before updateResults runs.
                    --stepCounter;
                    updateResults(levelIndex);
                    break;
                }
            }
            // Frames 17 and 16 are drawn at the left and right top edges, with a 1-based counter
            // between them: levelIndex 1 of 5 shows "< 2/5 >". Anchor 33 is HCENTER|BOTTOM.
            if (pageCount > 1) {
                spriteSheet.drawFrame(bufferGraphics, 17, 10, -2, 0, 0, 0);
                spriteSheet.drawFrame(bufferGraphics, 16, 164, -2, 0, 0, 0);
                Sprite.cacheA = -1;
                Sprite.cacheB = -1;
                textFont.setText("< " + (levelIndex + 1) + "/" + pageCount + " >");
                textFont.drawText(graphics, "< " + (levelIndex + 1) + "/" + pageCount + " >", 31, 200, 33);
            }
            drawSidePair(bufferGraphics, 92, 99);
        }
        screenGraphics.drawImage(backgroundImage, 0, 0, 20);
        // Sprites of an unlocked first slot are clipped to (14,43,149,58), and those of an
        // unlocked second slot to (14,117,149,65). The clip returns to the full 176x204 after each
        // group, so arrows and banners draw unclipped.
        if (pageType == 2 && SoundState.stage > levelIndex << 1) {
            screenGraphics.setClip(14, 43, 149, 58);
            screenGraphics.clipRect(14, 43, 149, 58);
        }
        if (cursorSprite != null) {
            cursorSprite.paint(screenGraphics, true);
        }
        if (confirmMenu != null) {
            confirmMenu.paint(screenGraphics, true);
        }
        if (extraSpriteC != null) {
            extraSpriteC.paint(screenGraphics, true);
        }
        screenGraphics.setClip(0, 0, 176, 204);
        screenGraphics.clipRect(0, 0, 176, 204);
        if (pageType == 2 && SoundState.stage > (levelIndex << 1) + 1) {
            screenGraphics.setClip(14, 117, 149, 65);
            screenGraphics.clipRect(14, 117, 149, 65);
        }

        if (optionsMenu != null) {
            optionsMenu.paint(screenGraphics, true);
        }
        if (extraSprite != null) {
            extraSprite.paint(screenGraphics, true);
        }
        screenGraphics.setClip(0, 0, 176, 204);
        screenGraphics.clipRect(0, 0, 176, 204);
        if (arrowSpriteA != null) {
            arrowSpriteA.paint(screenGraphics, true);
        }
        if (arrowSpriteB != null) {
            arrowSpriteB.paint(screenGraphics, true);
        }
        if (arrowSpriteC != null) {
            arrowSpriteC.paint(screenGraphics, true);
        }
        // The banner and attack sprites are painted only when there is more than one page.
        if (pageCount > 1) {
            if (bannerSprite != null) {
                bannerSprite.paint(screenGraphics, true);
            }
            if (attackSprite != null) {
                attackSprite.paint(screenGraphics, true);
            }
        }
    }

    /**
     * Indexed only by 0 to 90; sin folds every other angle into that range.
     */
    public static int[] sinTable;

    // Sine of an angle in degrees, read from the quarter-wave table.
    public static int sin(final int n) {

        // Angles at or above 360, or below 0, are shifted by 360 one call at a time, so recursion
        // depth grows with the angle's size. Above 180 the result is negated, so sin(270) becomes
        // -sin(90), and between 90 and 180 the angle is mirrored, so sin(120) uses sin(60). Table
        // values are shifted right 6, which divides by 64 and rounds toward negative infinity.
        if (n >= 360) {

            return sin(n - 360);

        }
        if (n < 0) {

            return sin(n + 360);

        }
        if (n > 180) {

            return -sin(n - 180);

        }
        if (n > 90) {

            return sin(180 - n);

        }
        return SoundState.sinTable[n] >> 6;

    }

    /**
     * Cosine is sine shifted by 90 degrees: cos(0) reads sin(90), and cos(-90) reads sin(0).
     */
    public static int cos(final int n) {

        return sin(n + 90);

    }

}
