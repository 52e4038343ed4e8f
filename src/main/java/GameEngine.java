/*
 * Provides the static drawing, text, resource and sound services of a MIDP game and drives a
 * GameScreen through its frame loop. Sprites are eight-short records in spriteData. getSpriteField
 * resolves their positions and sizes against the canvas or a parent record, and the drawing
 * helpers then clip and blit images through the Graphics that paint stores each frame, shifted by
 * a shared offset. Text work goes through setCharMetrics, which fills glyphMetrics for one
 * character from a fontData row; measureText, drawText, wrapText and drawWrappedText build on it,
 * and wrapText must fill a line table before drawWrappedText reads it. The instance side passes at
 * most one key per update to the screen and makes paint show black frames around a state change.
 */
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Nearly all state is static, so the engine instance shares one canvas, one set of image slots,
 * fonts and players; building another engine replaces the canvas and clears every image slot.
 */
public final class GameEngine {

    /**
     * Alignment bits read by drawText; it also reads bit 16 as vertical centering. With no
     * horizontal bit set, the text starts at x.
     */
    public static final int TEXT_RIGHT = 2;
    public static final int TEXT_BOTTOM = 4;
    public static final int TEXT_HCENTER = 8;

    /**
     * Indexes into an eight-value sprite record for getSpriteField and setSpriteField; fields 0 to
     * 3 are x, y, width and height.
     */
    public static final int SPRITE_INDEX_IMAGE = 6;

    public static final int SPRITE_INDEX_SOURCE_X = 4;
    public static final int SPRITE_INDEX_SOURCE_Y = 5;

    /**
     * Static so the static helpers can read its size; setCanvas assigns it.
     */
    public static GameView canvas;
    /**
     * Replaced on every paint call, so the static draw helpers may only run while a paint is in
     * progress.
     */
    private static Graphics graphics;
    /**
     * Added to the positions drawn by drawSpriteRecord, drawSpriteAt, drawStringAt and
     * drawWrappedText. drawText and drawChar take absolute coordinates.
     */
    private static int offsetX = 0;
    private static int offsetY = 0;

    public int screenWidth;
    public int screenHeight;
    /**
     * Set by update once the screen reports its start state; from then on update stops ticking and
     * paint stops rendering the screen.
     */
    private boolean finished;
    private GameScreen screen;

    /**
     * Flipped by toggleSoundMute. playSound checks soundEnabled instead, so this flag only decides
     * whether the players are stopped.
     */
    private static boolean soundMuted = false;

    // Glyph metrics: 0 glyph index, 1 source x, 2 source y, 3 drawn width, 4 advance, 5 x offset
    private static short[] glyphMetrics;
    /**
     * -1 selects the system font; 0 or 1 picks both the fontData row and the font sheet in
     * images[30 + mode].
     */
    private static int fontMode;
    /**
     * -1 until the first update, so the first tick gets an elapsed time of 0.
     */
    private long lastFrameTime;

    /**
     * One flag per handled key, in the order update checks them: raw codes -4 and -1, then game
     * actions 8, 2, 5, 1 and 6.
     */
    private boolean[] keyPressed;
    private static Random random = new Random();
    /**
     * Image slots addressed by the image field of sprite records; slots 30 and 31 hold the big and
     * small font sheets.
     */
    public static Image[] images = new Image[34];
    // Sprite records of 8 values: x, y, width, height, source x, source y, image, parent sprite + 1
    public static short[] spriteData = new short[]{
            -1, 0, 128, 21, 0, 0, 3, 0,
            -1, 21, -1, -1, 0, 0, 4, 0,
            28, 30, 0, 11, 0, 0, 0, 0,
            28, 45, 0, 11, 0, 0, 0, 0,
            28, 60, 0, 11, 0, 0, 0, 0,
            28, 75, 0, 11, 0, 0, 0, 0,
            28, 90, 0, 11, 0, 0, 0, 0,
            14, 0, 96, 3, 0, 0, 5, 0,
            -1, 28, 112, 80, 0, 0, 0, 0,
            -1, -1, -1, -1, 0, 0, 7, 0,
            0, -1, -1, -1, 0, 0, 7, 0,
            -1, 53, 116, 35, 0, 0, 0, 0,
            -1, -2, 110, 16, 0, 0, 0, 0,
            -1, -1, 112, 112, 0, 0, 0, 0,
            -1, -1, 114, 112, 0, 0, 0, 16,
            -1, -1, -1, -1, 0, 0, 6, 0,
            17, 10, 83, -1, 0, 0, 9, 16,
            31, 70, -1, -1, 0, 0, 8, 16,
            -1, 29, 81, 15, 0, 0, 0, 59,
            -1, 45, -1, -1, 0, 0, 8, 59,
            -1, 90, 102, 7, 0, 0, 0, 59,
            0, -2, 49, 47, 0, 0, 10, 0,
            81, -2, 39, 38, 51, 9, 10, 0,
            0, 0, 120, 70, 0, 0, 0, 40,
            4, 4, 112, 62, 0, 0, 0, 40,
            0, 5, 120, 73, 0, 0, 0, 40,
            4, 9, 112, 64, 0, 0, 0, 40,
            0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 20, 26, 0, 0, 12, 0,
            0, 0, 12, 26, 21, 0, 12, 0,
            0, 0, 9, 26, 34, 0, 12, 0,
            0, 0, 12, 26, 44, 0, 12, 0,
            0, 0, 16, 26, 57, 0, 12, 0,
            0, 0, 16, 26, 74, 0, 12, 0,
            8, 6, 0, 0, 0, 0, 0, 2,
            8, 35, 0, 0, 0, 0, 0, 2,
            8, 64, 0, 0, 0, 0, 0, 2,
            1, 13, 16, 13, 0, 0, 13, 0,
            0, 0, 49, 49, 0, 0, 16, 0,
            -1, -2, 120, 110, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, -1, 23, 0, 0, 2, 0,
            3, 2, 105, 12, 0, 0, 0, 0,
            0, 1, 15, 15, 0, 23, 2, 0,
            103, 3, 17, 14, 0, 0, 0, 0,
            0, 0, 9, 10, 0, 38, 2, 0,
            53, 33, 20, 19, 0, 0, 7, 59,
            53, 71, 20, 19, 20, 0, 7, 59,
            0, 0, 21, 13, 42, 21, 11, 0,
            45, -2, 15, 17, 0, 21, 11, 0,
            61, -2, 15, 17, 15, 21, 11, 0,
            0, 21, -1, -1, 0, 0, 22, 0,
            0, 19, -1, -1, 0, 0, 2, 0,
            0, 31, 176, 177, 0, 0, 2, 0,
            90, -2, 12, 6, 30, 21, 11, 0,
            0, 0, 0, 0, 0, 0, 0, 0,
            20, -2, 12, 6, 30, 21, 11, 0,
            -1, -1, 112, 114, 0, 0, 0, 0,
            -1, -1, 128, 128, 0, 0, 0, 0
    };

    /**
     * Face 0, style 0 and size 8 are Font.FACE_SYSTEM, STYLE_PLAIN and SIZE_SMALL; this font is
     * used when fontMode is -1.
     */
    private static Font font = Font.getFont(0, 0, 8);
    /**
     * One row per font mode. Entries 1, 2 and 3 are the line height, the width given to unmapped
     * characters and the extra spacing after each glyph; from entry 4 on are glyph left edges in
     * the sheet. A glyph's width is the next entry minus its own.
     */
    public static short[][] fontData = new short[][]{
            {
                    90, 23, 6, 1, 0, 11, 25, 36, 50, 62, 73, 83, 99, 105, 117, 129, 156, 164, 171, 183, 200, 236, 255, 263, 277, 284, 289, 298, 311, 324, 342, 348, 353, 359, 365, 371, 378, 389, 396, 399, 403, 420, 425, 433, 438, 442, 458, 464, 469, 472, 478, 483, 489, 500, 511, 516, 523, 531, 536, 548, 554, 564, 574, 581, 589, 597, 604, 614, 624, 636, 648, 659, 671, 678, 685, 691, 697, 703, 709, 715, 722, 726, 729, 734, 738, 743, 748, 753, 758, 763, 771, 775, 779, 783, 797, 801, 814, 822, 835, 843, 852, 863, 874, 885, 899, 911, 934, 940, 947, 966, 974, 988, 995, 1002, 1016, 1034, 1040, 1047, 1053, 1063, 1066, 1071, 1077, 1081, 1087, 1092, 1097, 1102, 1109, 1120, 1125, 1136, 1147, 1153, 1156, 1162, 1165, 1177, 1181, 1189, 1193
            },
            {
                    98, 13, 4, 0, 0, 8, 14, 20, 28, 36, 43, 51, 59, 62, 66, 75, 81, 90, 99, 107, 113, 0, 8, 13, 20, 28, 36, 47, 55, 63, 70, 74, 79, 83, 88, 92, 97, 102, 108, 111, 113, 119, 0, 9, 15, 19, 24, 29, 33, 36, 40, 46, 52, 61, 66, 71, 76, 81, 84, 89, 94, 99, 104, 109, 114, 119, 0, 8, 16, 24, 32, 40, 48, 56, 64, 68, 72, 76, 80, 84, 88, 91, 94, 98, 102, 108, 114, 0, 6, 12, 17, 20, 24, 27, 32, 36, 41, 44, 49, 52, 59, 72, 81, 87, 95, 103, 114, 0, 8, 16, 21, 28, 36, 45, 53, 60, 64, 71, 75, 85, 88, 94, 98, 101, 107, 112, 117, 0, 5, 11, 16, 24, 29, 32, 35, 38, 41, 49, 53, 58, 61
            },
            new short[0]
    };
    /**
     * Filled by loadStrings and read by getString for indexes below 1000.
     */
    private static String[] strings;
    /**
     * Indexes 1000 to 1009 of getString map here, so screens can show runtime text through the
     * same string index path.
     */
    private static String[] customStrings = new String[10];

    /**
     * Up to ten players, indexed by the same number used for open, play, stop and close. They are
     * held as Object and cast to Player only when playerStates is 2.
     */
    private static Object[] players = new Object[10];
    /**
     * 2 marks a realized MIDI player and -1 a closed slot; the default 0 means the slot was never
     * opened, and stop and play ignore it.
     */
    private static byte[] playerStates = new byte[10];
    /**
     * Gate checked by playSound. Turning it off stops every player.
     */
    private static boolean soundEnabled = false;

    /**
     * Reduces the absolute value of a random int modulo max, so results run from 0 to max - 1; max
     * must be positive.
     */
    public static int nextRandom(int max) {
        int value = random.nextInt();
        return (value >= 0) ? (value % max) : (-value % max);
    }

    /**
     * Inclusive at both ends: randomRange(3, 5) returns nextRandom(3) + 3, one of 3, 4 or 5.
     */
    public static int randomRange(int min, int max) {
        return nextRandom((max - min) + 1) + min;
    }

    /**
     * Converts to 16.16 fixed point so interpolate can divide before multiplying without losing
     * the fraction.
     */
    public static long toFixed(long value) {
        return value << 16;
    }

    public static long fromFixed(long value) {
        return value >> 16;
    }

    /**
     * Linear step from one value to another, clamped at the end. Example: from 0 to 100 over 1000
     * ms with 250 elapsed gives 250 << 16 = 16384000, divided by 1000 is 16384, times 100 is
     * 1638400, shifted back is 25. duration must be nonzero. The two branches keep the multiplier
     * positive when counting down.
     */
    public static int interpolate(int from, int to, long duration, long elapsed) {
        if (elapsed > duration) {
            elapsed = duration;
        }
        if (from < to) {
            return from + (int) fromFixed(toFixed(elapsed) / duration * (to - from));
        }
        return from - (int) fromFixed(toFixed(elapsed) / duration * (from - to));
    }

    public static int getCanvasHeight() {
        return GameEngine.canvas.getHeight();
    }

    public static int getCanvasWidth() {
        return GameEngine.canvas.getWidth();
    }

    /**
     * Records are eight shorts wide, so sprite << 3 is the record start; values are truncated to
     * short.
     */
    public static void setSpriteField(int sprite, int index, int value) {
        spriteData[(sprite << 3) + index] = (short) value;
    }

    /**
     * Resolves a field with its special codes. For x, -1 centers the sprite in its parent's width
     * (or the canvas when field 7 is 0), -2 puts it against the right edge, and a parent's own
     * resolved x is then added. y works the same way with heights. A width or height of -1 takes
     * the size of the record's image, or the canvas when the image index is 0 or the slot is
     * empty. Other fields come back raw.
     */
    public static int getSpriteField(int sprite, int index) {
        int value = spriteData[(sprite << 3) + index];
        switch (index) {
            case 0:
                // Field 7 stores the parent record number plus one, so 0 means no parent.
                short relative = spriteData[(sprite << 3) + 7];
                if (value == -1) {
                    // Example: sprite 0 has x -1, width 128 and no parent, so on a 176-wide canvas
                    // x is (176 - 128) >> 1 = 24. Sprite 14 has parent 15, whose width is -1, so
                    // it centers in the width of image 6.
                    value = ((relative == 0) ? getCanvasWidth() : getSpriteField(relative - 1, 2)) - getSpriteField(sprite, 2);
                    value >>= 1;
                } else if (value == -2) {
                    value = ((relative == 0) ? getCanvasWidth() : getSpriteField(relative - 1, 2)) - getSpriteField(sprite, 2);
                }
                if (relative != 0) {
                    value += getSpriteField(relative - 1, 0);
                    break;
                }
                break;
            case 1:
                short relativeY = spriteData[(sprite << 3) + 7];
                if (value == -1) {
                    value = ((relativeY == 0) ? getCanvasHeight() : getSpriteField(relativeY - 1, 3)) - getSpriteField(sprite, 3);
                    value >>= 1;
                } else if (value == -2) {
                    value = ((relativeY == 0) ? getCanvasHeight() : getSpriteField(relativeY - 1, 3)) - getSpriteField(sprite, 3);
                }
                if (relativeY != 0) {
                    value += getSpriteField(relativeY - 1, 1);
                    break;
                }
                break;
            case 2:
                if (value == -1) {
                    short imageIndex = spriteData[(sprite << 3) + SPRITE_INDEX_IMAGE];
                    if (imageIndex == 0) {
                        value = getCanvasWidth();
                        break;
                    } else {
                        value = getImage(imageIndex) != null ? getImage(imageIndex).getWidth() : getCanvasWidth();
                        break;
                    }
                }
                break;
            case 3:
                if (value == -1) {
                    short imageIndex = spriteData[(sprite << 3) + SPRITE_INDEX_IMAGE];
                    if (imageIndex == 0) {
                        value = getCanvasHeight();
                        break;
                    } else {
                        value = getImage(imageIndex) != null ? getImage(imageIndex).getHeight() : getCanvasHeight();
                        break;
                    }
                }
                break;
        }
        return value;
    }

    /**
     * Copies all eight fields, including the parent link, so the copy resolves against the same
     * parent.
     */
    public static void copySpriteRecord(int source, int target) {
        for (int i = 0; i < 8; i++) {
            spriteData[(target << 3) + i] = spriteData[(source << 3) + i];
        }
    }

    public static void setOffset(int x, int y) {
        offsetX = x;
        offsetY = y;
    }

    /**
     * Needed after drawSprite and drawText, which leave the clip narrowed to the last glyph or
     * sprite.
     */
    public static void resetClip() {
        graphics.setClip(0, 0, getCanvasWidth(), getCanvasHeight());
    }

    public static void setClip(int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
    }

    public static void translate(int x, int y) {
        graphics.translate(x, y);
    }

    public static void setColor(int r, int g, int b) {
        graphics.setColor(r, g, b);
    }

    public static void drawShade(int x1, int y1, int x2, int y2, int r, int g, int b) {
        graphics.setColor(r, g, b);
        graphics.drawLine(x1, y1, x2, y2);
    }

    public static void drawRectColor(int x, int y, int width, int height, int r, int g, int b, boolean fill) {
        graphics.setColor(r, g, b);
        if (fill) {
            graphics.fillRect(x, y, width, height);
        } else {
            graphics.drawRect(x, y, width, height);
        }
    }

    public static Image getImage(int index) {
        return images[index];
    }

    public static void setImage(int index, Image value) {
        images[index] = value;
    }

    /**
     * Any old image in the slot is released before the new one is decoded. If loading fails, the
     * slot stays null and the draw helpers skip it.
     */
    public static void loadImage(String name, int index) {
        if (images[index] != null) {
            images[index] = null;
            System.gc();
        }
        try {
            images[index] = Image.createImage(name);
        } catch (Exception ex) {
        }
    }

    public static void loadImageSlot(String path, int index) {
        // Nulling slot 22 here first means loadImage finds it empty and skips its own System.gc
        // for that slot.
        if (index == 22) {
            images[index] = null;
        }
        loadImage(path, index);
    }

    public static void releaseImage(int index) {
        images[index] = null;
        System.gc();
    }

    /**
     * Draws the source rectangle (clipX, clipY, clipWidth, clipHeight) of img with its top-left at
     * (x, y). It clips to the destination rectangle and draws the whole image shifted back by the
     * source corner, so only that region shows. A size of -1 means the full image width or height.
     * The clip is left set.
     */
    public static void drawSprite(int x, int y, int clipX, int clipY, int clipWidth, int clipHeight, int transform, Image img, Graphics g) {
        if (img == null) {
            return;
        }
        if (clipWidth == -1) {
            clipWidth = img.getWidth();
        }
        if (clipHeight == -1) {
            clipHeight = img.getHeight();
        }
        // Bit 32 treats y as the bottom edge and bit 8 treats x as the right edge; these are the
        // Graphics BOTTOM and RIGHT anchor values. Any other bit is ignored.
        if ((transform & 32) != 0) {
            y -= clipHeight;
        }
        if ((transform & 8) != 0) {
            x -= clipWidth;
        }
        g.setClip(x, y, clipWidth, clipHeight);
        g.drawImage(img, x - clipX, y - clipY, 0);
    }

    public static void drawImage(int x, int y, int clipX, int clipY, int clipWidth, int clipHeight, int transform, int imageIndex, Graphics g) {
        drawSprite(x, y, clipX, clipY, clipWidth, clipHeight, transform, images[imageIndex], g);
    }

    public static void drawImage(int x, int y, int clipX, int clipY, int clipWidth, int clipHeight, int transform, int imageIndex) {
        drawSprite(x, y, clipX, clipY, clipWidth, clipHeight, transform, images[imageIndex], graphics);
    }

    /**
     * Draws a record at its resolved position plus the shared offset, using its source corner,
     * size and image slot; image slot 0 is drawn too if it holds an image.
     */
    public static void drawSpriteRecord(int sprite) {
        Image img = images[getSpriteField(sprite, SPRITE_INDEX_IMAGE)];
        if (img != null) {
            drawSprite(getSpriteField(sprite, 0) + offsetX, getSpriteField(sprite, 1) + offsetY, getSpriteField(sprite, SPRITE_INDEX_SOURCE_X), getSpriteField(sprite, SPRITE_INDEX_SOURCE_Y), getSpriteField(sprite, 2), getSpriteField(sprite, 3), 0, img, graphics);
        }
    }

    /**
     * Passing -3 for either coordinate keeps the record's own resolved value, so a caller can move
     * a sprite along one axis only.
     */
    public static void drawSpriteAt(int x, int y, int sprite) {
        Image img = images[getSpriteField(sprite, SPRITE_INDEX_IMAGE)];
        if (img != null) {
            if (x == -3) {
                x = getSpriteField(sprite, 0);
            }
            if (y == -3) {
                y = getSpriteField(sprite, 1);
            }
            drawSprite(x + offsetX, y + offsetY, getSpriteField(sprite, SPRITE_INDEX_SOURCE_X), getSpriteField(sprite, SPRITE_INDEX_SOURCE_Y), getSpriteField(sprite, 2), getSpriteField(sprite, 3), 0, img, graphics);
        }
    }

    /**
     * A mode whose sheet failed to load falls back to the small font, mode 1, without checking
     * that sheet.
     */
    public static void setFontMode(int mode) {
        if (mode == -1) {
            fontMode = -1;
        } else if (images[30 + mode] != null) {
            fontMode = mode;
        } else {
            fontMode = 1;
        }
    }

    /**
     * Indexes start at 1000 to match getString; 1000 to 1009 fit the array.
     */
    public static void setCustomString(int index, String value) {
        customStrings[index - 1000] = value;
    }

    public static String getString(int index) {
        return index >= 1000 ? customStrings[index - 1000] : strings[index];
    }

    /**
     * Fills glyphMetrics for one character: entry 0 is the glyph index (or -1 when unmapped), 1
     * and 2 the sheet source position, 3 the drawn width, 4 the advance and 5 an x shift. Letters,
     * digits and a fixed set of punctuation and accented code points map to glyph numbers. The
     * glyph number is shifted by 4 past the row header. Example in the big font: 'B' maps to glyph
     * 1, so entry 5 is read, source x is 11 and width is 25 - 11 = 14.
     */
    private static void setCharMetrics(int ch, short[] fontInfo) {
        // With the system font, only the width matters. '~' gets zero width because drawText and
        // wrapText treat it as a line-break marker.
        if (fontMode == -1) {
            glyphMetrics[5] = 0;
            if (ch != 126) {
                glyphMetrics[4] = (short) font.charWidth((char) ch);
                glyphMetrics[3] = (short) font.charWidth((char) ch);
                return;
            }
            glyphMetrics[3] = 0;
            glyphMetrics[4] = 0;
            return;
        }
        int i = -1;
        if (ch >= 65 && ch <= 90) {
            i = ch - 65;
        } else if (ch >= 97 && ch <= 122) {
            i = (ch - 97) + 26;
        } else if (ch >= 48 && ch <= 57) {
            i = (ch - 48) + 52;
        } else {
            switch (ch) {
                case 33:
                    i = 92;
                    break;
                case 39:
                    i = 90;
                    break;
                case 44:
                    i = 87;
                    break;
                case 45:
                    i = 89;
                    break;
                case 46:
                    i = 86;
                    break;
                case 47:
                    i = 95;
                    break;
                case 58:
                    i = 88;
                    break;
                case 63:
                    i = 91;
                    break;
                case 64:
                    i = 96;
                    break;
                case 161:
                    i = 94;
                    break;
                case 169:
                    i = 97;
                    break;
                case 191:
                    i = 93;
                    break;
                case 192:
                    i = 62;
                    break;
                case 193:
                    i = 63;
                    break;
                case 199:
                    i = 124;
                    break;
                case 200:
                    i = 66;
                    break;
                case 201:
                    i = 64;
                    break;
                case 202:
                    i = 65;
                    break;
                case 205:
                    i = 102;
                    break;
                case 209:
                    i = 69;
                    break;
                case 211:
                    i = 67;
                    break;
                case 214:
                    i = 132;
                    break;
                case 218:
                    i = 107;
                    break;
                case 220:
                    i = 68;
                    break;
                case 221:
                    i = 109;
                    break;
                case 224:
                    i = 71;
                    break;
                case 225:
                    i = 70;
                    break;
                case 228:
                    i = 72;
                    break;
                case 231:
                    i = 85;
                    break;
                case 232:
                    i = 74;
                    break;
                case 233:
                    i = 73;
                    break;
                case 234:
                    i = 75;
                    break;
                case 236:
                    i = 76;
                    break;
                case 237:
                    i = 77;
                    break;
                case 241:
                    i = 84;
                    break;
                case 243:
                    i = 78;
                    break;
                case 246:
                    i = 79;
                    break;
                case 249:
                    i = 81;
                    break;
                case 250:
                    i = 80;
                    break;
                case 251:
                    i = 83;
                    break;
                case 252:
                    i = 82;
                    break;
                case 253:
                    i = 122;
                    break;
                case 268:
                    i = 98;
                    break;
                case 269:
                    i = 111;
                    break;
                case 270:
                    i = 99;
                    break;
                case 271:
                    i = 112;
                    break;
                case 282:
                    i = 100;
                    break;
                case 283:
                    i = 113;
                    break;
                case 286:
                    i = 126;
                    break;
                case 287:
                    i = 127;
                    break;
                case 304:
                    i = 130;
                    break;
                case 305:
                    i = 129;
                    break;
                case 327:
                    i = 103;
                    break;
                case 328:
                    i = 116;
                    break;
                case 344:
                    i = 104;
                    break;
                case 345:
                    i = 117;
                    break;
                case 350:
                    i = 134;
                    break;
                case 351:
                    i = 135;
                    break;
                case 352:
                    i = 105;
                    break;
                case 353:
                    i = 118;
                    break;
                case 356:
                    i = 106;
                    break;
                case 357:
                    i = 119;
                    break;
                case 366:
                    i = 108;
                    break;
                case 367:
                    i = 121;
                    break;
                case 381:
                    i = 110;
                    break;
                case 382:
                    i = 123;
                    break;
            }
        }
        // The shift skips the four header entries of the fontData row; unmapped characters keep
        // -1.
        if (i != -1) {
            i += 4;
        }
        glyphMetrics[0] = (short) i;
        glyphMetrics[2] = 0;
        glyphMetrics[5] = 0;
        try {
            if (i != -1) {
                glyphMetrics[1] = fontInfo[i];
                glyphMetrics[4] = (short) (fontInfo[i + 1] - fontInfo[i]);
                glyphMetrics[3] = (short) (fontInfo[i + 1] - fontInfo[i]);
            } else {
                glyphMetrics[4] = fontInfo[2];
                glyphMetrics[3] = fontInfo[2];
            }
            // Per-character corrections for the big font. Only 'p' gets a negative x shift; for
            // the others only the advance changes, so the glyph may overlap its neighbour.
            if (fontMode == 0) {
                if (ch == 112) {
                    glyphMetrics[5] = -8;
                } else if (ch == 76) {
                    glyphMetrics[4] = 9;
                } else if (ch == 81) {
                    glyphMetrics[4] = 14;
                } else if (ch == 82) {
                    glyphMetrics[4] = 13;
                } else if (ch == 90) {
                    glyphMetrics[4] = 13;
                } else if (ch == 72) {
                    glyphMetrics[4] = 12;
                } else if (ch == 107) {
                    glyphMetrics[4] = 7;
                }
            } else if (fontMode == 1) {
                // The small font sheet keeps its glyphs in rows of 13 pixels
                int glyph = i - 4;
                if (glyph < 17) {
                    glyphMetrics[2] = 0;
                } else if (glyph < 38) {
                    glyphMetrics[2] = 13;
                } else if (glyph < 62) {
                    glyphMetrics[2] = 26;
                } else if (glyph < 83) {
                    glyphMetrics[2] = 39;
                } else if (glyph < 103) {
                    glyphMetrics[2] = 52;
                } else if (glyph < 123) {
                    glyphMetrics[2] = 65;
                } else {
                    glyphMetrics[2] = 78;
                }
                // These small-font glyphs get fixed widths in place of the values derived from the
                // table.
                if (ch == 81) {
                    glyphMetrics[4] = 8;
                    glyphMetrics[3] = 8;
                } else if (ch == 108) {
                    glyphMetrics[4] = 3;
                    glyphMetrics[3] = 3;
                } else if (ch == 57) {
                    glyphMetrics[4] = 5;
                    glyphMetrics[3] = 5;
                } else if (ch == 252) {
                    glyphMetrics[4] = 6;
                    glyphMetrics[3] = 6;
                } else if (ch == 205) {
                    glyphMetrics[4] = 3;
                    glyphMetrics[3] = 3;
                } else if (ch == 253) {
                    glyphMetrics[4] = 5;
                    glyphMetrics[3] = 5;
                } else if (ch == 351) {
                    glyphMetrics[4] = 3;
                    glyphMetrics[3] = 3;
                }
            }
        } catch (Exception ex) {
            // An index past the end of the row leaves the character with no width and no advance.
            glyphMetrics[3] = 0;
            glyphMetrics[4] = 0;
        }
    }

    /**
     * In bitmap modes, each character adds its advance, its x shift and the font's spacing from
     * header entry 3. This matches how drawText moves x, so the measured width equals the drawn
     * width.
     */
    private static int measureText(int start, int end, String text) {
        int width = 0;
        if (fontMode == -1) {
            width = font.substringWidth(text, start, end - start);
        } else {
            short[] fontInfo = fontData[fontMode];
            for (int i = start; i < end; i++) {
                setCharMetrics(text.charAt(i), fontInfo);
                width += (glyphMetrics[4] + glyphMetrics[5]) + fontData[fontMode][3];
            }
        }
        return width;
    }

    /**
     * Draws one bitmap glyph at its natural height. Given a width, it centers the glyph in it: a
     * 14-wide glyph in a 20-wide cell starts at x + 3. It needs a bitmap font mode because it
     * indexes fontData directly.
     */
    public static void drawChar(int ch, int x, int y, int width) {
        setCharMetrics(ch, fontData[fontMode]);
        if (width == -1) {
            drawSprite(x, y, glyphMetrics[1], glyphMetrics[2], glyphMetrics[3], fontData[fontMode][1], 0, images[30 + fontMode], graphics);
        } else {
            drawSprite(x + (width - (glyphMetrics[3]) >> 1), y, glyphMetrics[1], glyphMetrics[2], glyphMetrics[3], fontData[fontMode][1], 0, images[30 + fontMode], graphics);
        }
    }

    /**
     * Draws text[start, end) placed in the box (x, y, width, height) by alignment; end -1 means
     * the whole string. Example: a 40-wide text in a 100-wide box at x 10 with TEXT_HCENTER starts
     * at 10 + 30 = 40.
     */
    public static void drawText(String text, int start, int end, int x, int y, int width, int height, int alignment) {
        if (text == null) {
            return;
        }
        if (end == -1) {
            end = text.length();
        }
        int textWidth = measureText(start, end, text);
        int textHeight = fontMode >= 0 ? fontData[fontMode][1] : font.getHeight();
        if ((alignment & TEXT_RIGHT) != 0) {
            x = (x + width) - textWidth;
        } else if ((alignment & TEXT_HCENTER) != 0) {
            x += (width - textWidth) >> 1;
        }
        if ((alignment & TEXT_BOTTOM) != 0) {
            y = (y + height) - textHeight;
        } else if ((alignment & 16) != 0) {
            y += (height - textHeight) >> 1;
        }
        // The system font path resets the clip and drops one trailing '~' before drawing.
        if (fontMode < 0) {
            graphics.setFont(font);
            graphics.setClip(0, 0, getCanvasWidth(), getCanvasHeight());
            if (text.charAt(end - 1) == '~') {
                end--;
            }
            if (end > start) {
                graphics.drawSubstring(text, start, end - start, x, y, 0);
                return;
            }
            return;
        }
        // Each glyph is clipped to its own width at the font's line height, so neighbouring glyphs
        // on the sheet don't show. Unmapped characters only move x.
        try {
            for (int i = start; i < end; i++) {
                setCharMetrics(text.charAt(i), fontData[fontMode]);
                int charX = x + glyphMetrics[5];
                if (glyphMetrics[0] != -1) {
                    graphics.setClip(charX, y, glyphMetrics[3], textHeight);
                    graphics.drawImage(images[30 + fontMode], charX - glyphMetrics[1], y - glyphMetrics[2], 0);
                }
                x = charX + glyphMetrics[4] + fontData[fontMode][3];
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Uses the record's resolved box as the alignment area; only the y of exactly -2 after
     * resolving is recomputed against the canvas bottom.
     */
    public static void drawStringAt(int stringIndex, int sprite, int alignment) {
        int y = getSpriteField(sprite, 1);
        if (y == -2) {
            y = getCanvasHeight() - getSpriteField(sprite, 3);
        }
        drawText(getString(stringIndex), 0, -1, getSpriteField(sprite, 0) + offsetX, y + offsetY, getSpriteField(sprite, 2), getSpriteField(sprite, 3), alignment);
    }

    /**
     * Draws the lines of a string already split by wrapText into lineOffsets, starting at line
     * startLine. It stops when the next line would pass the bottom of the sprite box. It returns
     * the first line not drawn, to be passed back as startLine for the next page, or 0 when the
     * last line was drawn or on failure. Example: with five lines, room for three and startLine 0,
     * it returns 3. offset shifts every line vertically.
     */
    public static int drawWrappedText(int stringIndex, int sprite, int startLine, int alignment, int lineSpacing, short[] lineOffsets, int offset) {
        try {
            String text = getString(stringIndex);
            if (text == null) {
                return 0;
            }
            int x = getSpriteField(sprite, 0) + offsetX;
            int y = getSpriteField(sprite, 1) + offsetY;
            int width = getSpriteField(sprite, 2);
            int height = getSpriteField(sprite, 3);
            int lineHeight = fontMode >= 0 ? fontData[fontMode][1] : font.getHeight();
            int maxY = y + height;
            if (lineSpacing == -1) {
                // -1 spreads the remaining lines evenly over the box height, and -2 packs them at
                // the font's line height.
                lineSpacing = height / (lineOffsets[0] - startLine);
            } else if (lineSpacing == -2) {
                lineSpacing = lineHeight;
            }
            // Vertical centering is done here for the whole block, and the bit is removed so
            // drawText doesn't center each line in the full box height. The block is never moved
            // above the box top.
            if ((alignment & 16) != 0) {
                int centerY = y + ((height - (lineSpacing * (lineOffsets[0] - startLine))) >> 1);
                if (centerY > y) {
                    y = centerY;
                }
                alignment -= 16;
            }
            int lineIndex = startLine + 1;
            short lineStart = lineOffsets[1 + startLine];
            for (int lineY = y + offset; lineY + lineHeight <= maxY; lineY += lineSpacing) {
                // A line that ends at a wrap point drops the space before the next line so right
                // and center alignment don't count it. The last line, which ends at the text
                // length, is drawn whole.
                if (text.length() > lineOffsets[1 + lineIndex] && text.charAt(lineOffsets[1 + lineIndex] - 1) == 32) {
                    drawText(text, lineStart, lineOffsets[1 + lineIndex] - 1, x, lineY, width, height, alignment);
                } else {
                    drawText(text, lineStart, lineOffsets[1 + lineIndex], x, lineY, width, height, alignment);
                }
                lineStart = lineOffsets[1 + lineIndex];
                // Comparing against the stored line count ends the page once the final line is
                // out.
                if (lineIndex >= lineOffsets[0]) {
                    return 0;
                }
                lineIndex++;
            }
            return lineIndex - 1;
        } catch (Exception ex) {
            return 0;
        }
    }

    /**
     * Splits a string into lines that fit the sprite's resolved width. It writes the line count
     * into lineOffsets[0] and the start of line k into lineOffsets[1 + k], followed by the text
     * length. Line k therefore spans lineOffsets[1 + k] to lineOffsets[2 + k], and the array needs
     * room for the line count plus two entries. '~' forces a break after itself.
     */
    public static void wrapText(int stringIndex, int sprite, short[] lineOffsets) {
        int startChar;
        String text = getString(stringIndex);
        if (text == null) {
            return;
        }
        short[] fontInfo = fontMode >= 0 ? fontData[fontMode] : null;
        int spaceWidth = fontMode >= 0 ? fontData[fontMode][3] : 0;
        int maxWidth = getSpriteField(sprite, 2);
        int textLength = text.length();
        int lineCount = 1;
        lineOffsets[0] = 0;
        lineOffsets[1] = 0;
        try {
            startChar = 0;
            int currentWidth = 0;
            int wordWidth = 0;
            int lastChar = -1;
            int lastWordStart = -1;
            while (startChar < textLength) {
                int c;
                // A word start is recorded only when a non-space follows a space, so the first
                // word of a line never becomes a break point. A word wider than the box stays on
                // its line and overflows.
                if ((c = text.charAt(startChar)) != 32 && lastChar == 32) {
                    lastWordStart = startChar;
                }
                setCharMetrics(c, fontInfo);
                if (c == '~') {
                    lineOffsets[1 + lineCount] = (short) (startChar + 1);
                    lastWordStart = -1;
                    currentWidth = 0;
                    lineCount++;
                } else if ((currentWidth += (glyphMetrics[5] + glyphMetrics[4]) + spaceWidth) > maxWidth && lastWordStart != -1) {
                    // The loop's step brings startChar back to the word's first character, and
                    // c = -1 keeps that character from counting as a wrap point on the new line.
                    lineOffsets[1 + lineCount] = (short) lastWordStart;
                    startChar = lastWordStart - 1;
                    c = -1;
                    lastWordStart = -1;
                    currentWidth = 0;
                    lineCount++;
                }
                startChar++;
                lastChar = c;
            }
            lineOffsets[0] = (short) lineCount;
            lineOffsets[1 + lineCount] = (short) textLength;
        } catch (Exception exception) {
        }
    }

    /**
     * Rebuilds the string table from a resource where each string is the bytes between a pair of
     * double quotes. The bytes are handed to Utf8Decoder.decodeUtf8, and everything outside the
     * quotes is skipped. A string is held in a 1024-byte buffer, and more strings than count end
     * the load through the caught exception, keeping those already read.
     */
    public static void loadStrings(String resource, int count) {
        strings = null;
        System.gc();
        strings = new String[count];
        try {
            // resource.getClass() is String.class, so the path is resolved from the root of the
            // JAR when it starts with '/'.
            DataInputStream input = new DataInputStream(resource.getClass().getResourceAsStream(resource));
            int currentByte;
            byte[] buffer = new byte[1024];
            int position = -1;
            int stringIndex = 0;
            // Strings are read from between pairs of double quotes
            for (currentByte = input.read(); currentByte != -1; currentByte = input.read()) {
                if (currentByte == 34 && position < 0) {
                    position = 0;
                } else if (currentByte == 34) {
                    strings[stringIndex++] = Utf8Decoder.decodeUtf8(buffer, 0, position);
                    position = -1;
                    // String 29 gets the MIDlet-Version property appended after '~', which
                    // wrapText and drawText treat as a line break.
                    if (stringIndex == 29) {
                        strings[stringIndex - 1] = new StringBuffer().append(strings[stringIndex - 1]).append("~v ").append(GameEngine.canvas.getAppProperty("MIDlet-Version")).toString();
                    }
                } else if (position >= 0) {
                    buffer[position++] = (byte) currentByte;
                }
            }
            input.close();
            resource = null;
            buffer = null;
            System.gc();
        } catch (Exception ex) {
        }
    }

    /**
     * @param duration in milliseconds
     */
    public static final void vibrate(int duration) {
        try {
            // The display is looked up through the canvas's midlet; platforms without vibration
            // support only make the call fail quietly.
            Display.getDisplay(canvas.midlet).vibrate(duration);
        } catch (Exception exception) {
        }
    }

    public static void setSoundEnabled(boolean enabled) {
        soundEnabled = enabled;
        if (!enabled) {
            for (int i = 0; i < players.length; i++) {
                stopPlayer(i);
            }
        }
    }

    /**
     * -1 closes every slot. A slot ends with state -1 and no player, so playSound skips it until
     * openMidi fills it again.
     */
    public static void closePlayer(int type) {
        if (type == -1) {
            for (int i = 0; i < players.length; i++) {
                closePlayer(i);
            }
            return;
        }
        if (players[type] == null) {
            return;
        }
        stopPlayer(type);
        if (playerStates[type] == 2) {
            ((Player) players[type]).close();
        }
        players[type] = null;
        playerStates[type] = -1;
        System.gc();
    }

    /**
     * Any player already in the slot is closed first. Only format 2, MIDI, creates a player; other
     * formats leave the slot empty. The player is realized here so playSound only has to prefetch
     * and start it.
     */
    public static void openMidi(String resource, int format, int index) {
        closePlayer(index);
        try {
            if (format == 2) {
                Player player = Manager.createPlayer(resource.getClass().getResourceAsStream(resource), "audio/midi");
                player.realize();
                players[index] = player;
                playerStates[index] = 2;
            }
        } catch (Exception ex) {
        }
        System.gc();
    }

    /**
     * -1 stops every slot. Only realized MIDI players are stopped; errors from the player are
     * swallowed.
     */
    public static void stopPlayer(int type) {
        if (type == -1) {
            for (int i = 0; i < players.length; i++) {
                stopPlayer(i);
            }
            return;
        }
        try {
            switch (playerStates[type]) {
                case 2:
                    ((Player) players[type]).stop();
                    return;
                default:
                    return;
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Stops the slot first so a sound already playing is restarted, and sets a loop count of 1 so
     * it plays once.
     */
    public static void playSound(int type) {
        if (!soundEnabled || players[type] == null) {
            return;
        }
        stopPlayer(type);
        try {
            switch (playerStates[type]) {
                case 2:
                    ((Player) players[type]).setLoopCount(1);
                    ((Player) players[type]).prefetch();
                    ((Player) players[type]).start();
                    return;
                default:
                    return;
            }
        } catch (Exception ex) {
        }
    }

    /**
     * glyphMetrics is allocated before initImages because the screen built there may measure or
     * draw text. debugMode is not read.
     */
    public GameEngine(GameView gameView, boolean debugMode) {
        keyPressed = new boolean[7];
        setCanvas(gameView);
        lastFrameTime = -1L;
        finished = false;
        glyphMetrics = new short[8];
        initImages();
    }

    /**
     * Clears all image slots, loads the two font sheets into the slots that setFontMode and the
     * glyph drawers read, and only then builds and initializes the screen.
     */
    public void initImages() {
        for (int i = 0; i < images.length; i++) {
            images[i] = null;
        }
        loadImageSlot("/ft_big.png", 30);
        loadImageSlot("/ft_small.png", 31);
        screen = new GameScreen();
        screen.initGame();
    }

    private static boolean interrupted = false;

    /**
     * Records that the platform paused the MIDlet or hid its screen; the screen reads it with
     * wasInterrupted and clears it with clearInterrupted.
     */
    public static void pause() {
        interrupted = true;
    }

    public static boolean wasInterrupted() {
        return interrupted;
    }

    public static void clearInterrupted() {
        interrupted = false;
    }

    /**
     * Muting stops every player; unmuting starts nothing, so sound resumes on the next playSound.
     */
    public static void toggleSoundMute() {
        soundMuted = !soundMuted;
        if (soundMuted) {
            stopPlayer(-1);
        }
    }

    public static boolean isSoundMuted() {
        return soundMuted;
    }

    /**
     * Copies the canvas size both onto the canvas and into this engine's fields, reading it
     * through the new static canvas.
     */
    public void setCanvas(GameView value) {
        canvas = value;
        canvas.engineWidth = getCanvasWidth();
        canvas.engineHeight = getCanvasHeight();
        screenWidth = getCanvasWidth();
        screenHeight = getCanvasHeight();
        System.gc();
    }

    /**
     * Fills the canvas with black and leaves the color white for later drawing.
     */
    public void drawBackground() {
        resetClip();
        drawRectColor(0, 0, getCanvasWidth(), getCanvasHeight(), 0, 0, 0, true);
        graphics.setColor(16777215);
    }

    /**
     * A state change takes two paints: pendingTransition 1 draws black and advances to 2, then 2
     * draws black again, clears the flag and switches the screen to pendingState. After that,
     * render resumes.
     */
    public void paint(Graphics g) {
        graphics = g;
        if (screen.pendingTransition == 1) {
            drawBackground();
            screen.pendingTransition++;
        } else if (screen.pendingTransition == 2) {
            drawBackground();
            screen.pendingTransition = 0;
            screen.setState(screen.pendingState);
        } else if (!finished) {
            screen.render();
        }
    }

    /**
     * Keeps only the latest key: all flags are cleared and one is set. Raw codes -4 and -1 are
     * checked before the game action, whose values 1, 2, 5, 6 and 8 are the Canvas UP, LEFT,
     * RIGHT, DOWN and FIRE constants.
     */
    public void setKeyState(int keyCode, int gameAction) {
        for (int i = 0; i < 7; i++) {
            keyPressed[i] = false;
        }
        if (keyCode == -4) {
            keyPressed[0] = true;
            return;
        } else if (keyCode == -1) {
            keyPressed[1] = true;
            return;
        } else {
            switch (gameAction) {
                case 1:
                    keyPressed[5] = true;
                    return;
                case 2:
                    keyPressed[3] = true;
                    return;
                case 5:
                    keyPressed[4] = true;
                    return;
                case 6:
                    keyPressed[6] = true;
                    return;
                case 8:
                    keyPressed[2] = true;
                    return;
                default:
                    return;
            }
        }
    }

    public void keyReleased(int keyCode, int gameAction) {
    }

    /**
     * Ticks the screen with the current time and the elapsed milliseconds since the last call,
     * then passes at most one pending key to it, in flag order. The key flags are cleared so a
     * press is handled once. Returns true once the screen reaches its start state, after which
     * calls do nothing.
     */
    public boolean update() {
        if (!finished) {
            long currentTime = System.currentTimeMillis();
            if (lastFrameTime < 0) {
                lastFrameTime = currentTime;
            }
            screen.tick(currentTime, currentTime - lastFrameTime);
            // Checked before key handling, so a key read in the same frame is still passed on to
            // the screen.
            finished = screen.isStartState();
            lastFrameTime = currentTime;
            if (keyPressed[0]) {
                screen.handleKeyPress(-4, 0);
            } else if (keyPressed[1]) {
                screen.handleKeyPress(-1, 0);
            } else if (keyPressed[2]) {
                screen.handleKeyPress(0, 8);
            } else if (keyPressed[3]) {
                screen.handleKeyPress(0, 2);
            } else if (keyPressed[4]) {
                screen.handleKeyPress(0, 5);
            } else if (keyPressed[5]) {
                screen.handleKeyPress(0, 1);
            } else if (keyPressed[6]) {
                screen.handleKeyPress(0, 6);
            }
            for (int i = 0; i < 7; i++) {
                keyPressed[i] = false;
            }
        }
        return finished;
    }
}
