/*
 * Draws form screens described by a packed resource and turns key and pointer input into messages
 * queued on the controller. A Widget is built from the form data at the offset loadScreen sets,
 * cached by screen id, and laid out to the canvas size in syncScreen before each paint. The
 * drawing helpers work only while paint has set the Graphics. changeScreen can start a five-frame
 * horizontal slide between the old and new screen, advanced once per paint. Text is wrapped and
 * drawn with either a system Font or a bitmap font, and all the text methods share the word
 * scanner's fields.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class FormCanvas extends Canvas implements CommandListener {
    private AppController listener;
    private Widget currentScreen;
    /**
     * Stays -1 until changeScreen stores an id; syncScreen loads whatever id is held here, so
     * paint and the send methods do nothing before the first changeScreen.
     */
    private int screenId = -1;
    /**
     * Non-null only inside paint, which sets and then clears it, so every drawing helper below
     * must be reached from a Widget's paint call.
     */
    private Graphics graphics;

    private Image fontImage;
    /**
     * Seven bytes per character for codes 32 to 255; bytes 4 and 6, read as signed, add up to the
     * pen advance used for measuring.
     */
    private byte[] charMetrics;
    private Font font;

    /**
     * Non-null only while a slide runs; handleEvent filters input and paint draws two screens
     * while it is set.
     */
    private Widget previousScreen;
    /**
     * Pixels slid so far; paint adds transitionStep after each frame and ends the slide once this
     * reaches transitionLength.
     */
    private int transitionOffset;
    private int transitionStep;
    private int transitionLength;
    /**
     * Sign picks the slide side: negative moves the old screen left, positive moves it right.
     */
    private int transitionDirection;
    /**
     * Indexed by screen id; the 256-byte offset table at the start of the form data holds exactly
     * 128 two-byte entries.
     */
    private Widget[] screens;

    /**
     * Each row is {image index, x, y, width, height} of a source rectangle, shared by every
     * instance.
     */
    private static int[][] regions;
    private static Image[] images;
    private static Font[] fonts;
    private static int[] fontHeights;

    /**
     * nextWord leaves the start index of the word it found here, not its end; wordLength holds the
     * word's length, zero at a blank line.
     */
    private int wordEnd;
    private int wordLength;
    /**
     * Reused across calls by wrapText and layoutText; it holds at most 500 shorts, and writes past
     * that are skipped.
     */
    private short[] lineBuffer;
    private int lineCount;

    /**
     * Set when any handled message reports done, so several messages in a row cost a single
     * repaint in flushRepaint.
     */
    private boolean dirty;

    public FormCanvas(AppController l) {
        listener = l;
        screens = new Widget[128];

        initResources();
    }

    /**
     * During a slide only types 8 and 9 are acted on: type 8 is marked done without reaching the
     * screen, type 9 still goes to it, and every other type is dropped.
     */
    public final void handleEvent(Message m) {
        if (currentScreen == null) return;
        if (previousScreen == null) {
            currentScreen.handleEvent(this, m);
        } else {
            if (m.type == 8) m.done = true;
            else if (m.type == 9) {
                currentScreen.handleEvent(this, m);
            }
        }
        dirty |= m.done;
    }

    /**
     * Sets how long the controller waits between cycles; 40 ms keeps frames coming during a slide,
     * and zero is set again once it ends.
     */
    private void waitFor(long ms) {
        listener.setWaitTimeout(ms);
    }

    private void waitForTick() {
        listener.setWaitTimeout(0L);
    }

    public final void flushRepaint() {
        if (dirty) {
            repaint();
            dirty = false;
        }
    }

    /**
     * A slide starts only when a screen is showing, the id differs and direction is nonzero;
     * otherwise the screen is swapped at once by syncScreen.
     */
    public final void changeScreen(int id, int direction) {
        screenId = id;
        if (currentScreen != null && currentScreen.getScreenId() != id && direction != 0) {
            waitFor(40L);
            transitionLength = currentScreen.getWidth();
            // Five frames per slide: a 240-pixel-wide screen gives a step of 48, so paint draws
            // offsets 0, 48, 96, 144 and 192 before it resets at 240.
            transitionStep = transitionLength / 5;
            transitionOffset = 0;
            transitionDirection = direction;
            previousScreen = currentScreen;
            // Screen 1 is put in place first, and syncScreen below replaces it with the requested
            // screen whenever their ids differ.
            currentScreen = loadScreen(1);
        }
        syncScreen();
    }

    public final void requestBack() {
        Message m = new Message();
        m.type = 9;
        listener.enqueue(m);
    }

    /**
     * Delivers the two strings as one array under payload type 100.
     */
    public final void sendStrings(String a, String b) {
        if (currentScreen == null) return;
        String[] pair = new String[2];
        pair[0] = a;
        pair[1] = b;
        currentScreen.setPayload(100, pair);
    }

    public final void sendMessage(int type, Object obj) {
        if (currentScreen == null) return;
        currentScreen.setPayload(type, obj);
    }

    /**
     * Packs the object and the two strings into one array, in that order, under the given type.
     */
    public final void sendMessage(int type, Object obj, String a, String b) {
        if (currentScreen == null) return;
        Object[] args = new Object[3];
        args[0] = obj;
        args[1] = a;
        args[2] = b;
        currentScreen.setPayload(type, args);
    }

    public final void sendMessage(int type, String text) {
        if (currentScreen == null) return;
        currentScreen.setText(type, text);
    }

    public final void sendMessage(int type, int a, int b) {
        if (currentScreen == null) return;
        currentScreen.setChars(type, a, b);
    }

    /**
     * Fetches the screen matching screenId if another is showing, then redoes layout only when the
     * cached size differs from the canvas, so a size change is applied lazily on the next paint.
     */
    private void syncScreen() {
        int w = getWidth();
        int h = getHeight();
        if (currentScreen == null || currentScreen.getScreenId() != screenId) {
            currentScreen = loadScreen(screenId);
        }
        if (currentScreen.getWidth() != w || currentScreen.getHeight() != h) {
            currentScreen.reset();
            currentScreen.layout(0, 0, w, h);
            currentScreen.placeChildren();
        }
    }

    /**
     * Opens the resource twice: one pass counts its bytes, the second reads exactly that many into
     * an array of that size. Any exception, including a missing resource, makes it return null.
     */
    private byte[] readResource(String name) {
        InputStream is = getClass().getResourceAsStream(name);
        byte[] arr = null;
        try {
            byte[] buf = new byte[1024];
            int total = 0;
            int n;
            // Counting stops after the pass that reaches 65536, so the size can go over that limit
            // by up to one buffer of 1023 bytes.
            while (total < 65536 && (n = is.read(buf, 0, buf.length)) > 0) {
                total += n;
            }
            is.close();
            is = getClass().getResourceAsStream(name);
            byte[] data = new byte[total];
            int offset = 0;
            // A read may return fewer bytes than asked, so this repeats until the array is full.
            while ((offset += is.read(data, offset, data.length - offset)) < data.length) {
            }
            is.close();
            arr = data;
        } catch (Exception e) {
        }
        return arr;
    }

    /**
     * Builds the sprite table, loads images and fonts, and loads the form data only once, since it
     * checks Widget.bytes for null first.
     */
    private void initResources() {
        regions = new int[5][];

        // Rows 0 to 3 take 16-pixel-wide strips from image 0; row 4 takes a 32 by 32 square from
        // image 1.
        regions[0] = new int[5];
        regions[0][0] = 0; regions[0][1] = 0; regions[0][2] = 0; regions[0][3] = 16; regions[0][4] = 4;

        regions[1] = new int[5];
        regions[1][0] = 0; regions[1][1] = 0; regions[1][2] = 3; regions[1][3] = 16; regions[1][4] = 4;

        regions[2] = new int[5];
        regions[2][0] = 0; regions[2][1] = 16; regions[2][2] = 0; regions[2][3] = 16; regions[2][4] = 11;

        regions[3] = new int[5];
        regions[3][0] = 0; regions[3][1] = 16; regions[3][2] = 11; regions[3][3] = 16; regions[3][4] = 3;

        regions[4] = new int[5];
        regions[4][0] = 1; regions[4][1] = 0; regions[4][2] = 0; regions[4][3] = 32; regions[4][4] = 32;

        images = new Image[2];
        try {
            images[0] = Image.createImage("/mark1.png");
            images[1] = Image.createImage("/moven.png");
        } catch (Throwable t) {
            System.out.println("Throwable loading images");
            t.printStackTrace();
        }

        initFonts();

        // readPos is reset together with the data, as loadScreen relies on it to point into this
        // array.
        if (Widget.bytes == null) {
            Widget.bytes = readResource("/forms.xfc");
            Widget.readPos = 0;
        }

        try {
            fontImage = Image.createImage("/bitf.png");
        } catch (Throwable t) {
            System.out.println("Throwable loading image: bitf.png");
            t.printStackTrace();
        }
        charMetrics = readResource("/bitf.fcs");
    }

    /**
     * Returns the width column of a sprite row, for example 32 for row 4.
     */
    public static int getRegionWidth(int idx) {
        return regions[idx][3];
    }

    /**
     * Returns the cached Widget if there is one; otherwise points Widget.readPos at the screen's
     * record and builds it there, so the constructor reads from that position.
     */
    private Widget loadScreen(int screen) {
        // Runs initResources again before every lookup; the sprite table, images, bitmap font and
        // metrics are reloaded, while fonts and form data keep their first load through their null
        // checks.
        initResources();

        if (screens[screen] != null) {
            return screens[screen];
        }

        // Two table bytes per screen: screen 3 reads bytes 6 and 7, and values 0x01 and 0x20 give
        // 288, which becomes 544 once the offset is added below.
        int idx = screen * 2;

        // 16-bit big-endian offset of the screen, relative to the end of the 256-byte table
        Widget.readPos = (Widget.bytes[idx] & 0xFF) << 8 | Widget.bytes[idx + 1] & 0xFF;

        Widget.readPos += 256;

        screens[screen] = new Widget(screen);

        return screens[screen];
    }

    public final void setClip(int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
    }

    public final void intersectClip(int x, int y, int w, int h) {
        graphics.clipRect(x, y, w, h);
    }

    public final void setDrawColor(int c) {
        graphics.setColor(c);
    }

    public final void fillRect(int x, int y, int w, int h) {
        graphics.fillRect(x, y, w, h);
    }

    /**
     * Paints four strips of thickness t inside the rectangle; for a 20 by 10 box with t 2, the top
     * and bottom strips are 20 by 2 and the sides 2 by 10, overlapping at the corners.
     */
    public final void drawBorder(int x, int y, int w, int h, int t) {
        graphics.fillRect(x, y, w, t);
        graphics.fillRect(x, y + h - t, w, t);
        graphics.fillRect(x, y, t, h);
        graphics.fillRect(x + w - t, y, t, h);
    }

    /**
     * Characters outside 32 to 255 measure zero, just as drawGlyphs skips them.
     */
    private int charAdvance(char c) {
        int advance = 0;
        if (c >= 32 && c <= 255) {
            int idx = (c - 32) * 7;
            advance += charMetrics[idx + 4];
            advance += charMetrics[idx + 6];
        }
        return advance;
    }

    /**
     * Adds up the same two metric bytes as charAdvance over len characters starting at start.
     */
    private int measureText(char[] text, int start, int len) {
        int w = 0;
        for (int i = 0; i < len; i++) {
            char c = text[i + start];
            if (c >= 32 && c <= 255) {
                int idx = (c - 32) * 7;
                w += charMetrics[idx + 4];
                w += charMetrics[idx + 6];
            }
        }
        return w;
    }

    /**
     * Returns the pixels the pen moved, x offset plus advance for each drawn character, which
     * matches measureText for the same range.
     */
    private int drawGlyphs(char[] text, int start, int len, int x, int y) {
        int origX = x;
        for (int i = 0; i < len; i++) {
            char c = text[i + start];
            if (c < 32 || c > 255) continue;

            // 7 bytes per glyph: source rectangle, x offset, y offset, advance
            int idx = (c - 32) * 7;
            int sx = charMetrics[idx] & 0xFF;
            int sy = charMetrics[idx + 1] & 0xFF;
            int ex = charMetrics[idx + 2] & 0xFF;
            int ey = charMetrics[idx + 3] & 0xFF;
            int ox = charMetrics[idx + 4];
            int oy = charMetrics[idx + 5];
            int adv = charMetrics[idx + 6];

            int w = ex - sx;
            int h = ey - sy;

            x += ox;
            if (w > 0 && h > 0) {
                graphics.drawRegion(fontImage, sx, sy, w, h, Sprite.TRANS_NONE, x, y + 12 - oy, 0);
            }
            x += adv;
        }
        return x - origX;
    }

    private static boolean isWhitespace(char c) {
        if (c == ' ') return true;
        if (c == '\n') return true;
        if (c == '\r') return true;
        if (c == '\t') return true;
        return false;
    }

    private static boolean isNewline(char c) {
        if (c == '\n') return true;
        return false;
    }

    /**
     * Skips whitespace from pos and then scans one word, setting wordEnd and wordLength. It
     * returns true if a newline was skipped; a second newline stops the scan with an empty word,
     * so "a\n\nb" read from index 1 yields an empty word at 2, and the next call yields "b" at 3.
     */
    private boolean nextWord(char[] text, int pos) {
        boolean hasNewline = false;
        while (pos < text.length && isWhitespace(text[pos])) {
            if (hasNewline && isNewline(text[pos])) {
                wordEnd = pos;
                wordLength = 0;
                return true;
            }
            hasNewline |= isNewline(text[pos]);
            pos++;
        }
        // Reached at the end of text too, which leaves an empty word at text.length.
        wordLength = 0;
        wordEnd = pos;
        while (pos < text.length && !isWhitespace(text[pos])) {
            wordLength++;
            pos++;
        }
        return hasNewline;
    }

    public final int getLineCount() {
        return lineCount;
    }

    /**
     * Draws lines from the pairs wrapText returns, one row per line: rows above the top edge are
     * skipped, drawing ends at limit or when no pair is left, and each word is followed by one
     * space width.
     */
    public final void drawLines(char[] text, int x, int y, boolean custom, int limit, short[] lineData) {
        int line = 0;
        int spaceWidth = custom ? charAdvance(' ') : font.charWidth(' ');
        int lineHeight = custom ? 9 : font.getHeight();

        while (y <= limit) {
            if (y + lineHeight < 0) {
                line++;
                y += lineHeight;
                continue;
            }
            int li = line * 2;
            if (li >= lineData.length) break;

            // Odd entries of lineData are start indices; a line runs up to the start of the next
            // pair, or up to the text's end on the last line.
            int off2 = lineData[li + 1];

            int len;
            if (li + 2 >= lineData.length) {
                len = text.length - off2;
            } else {
                len = lineData[li + 2 + 1] - off2;
            }

            int i = off2;
            int n = 0;
            int cx = x;
            // The first pass draws a zero-length span at the line start; nextWord then moves to
            // each word in turn until the line's span is used up.
            while (i < off2 + len) {
                if (custom) {
                    cx += drawGlyphs(text, i, n, cx, y) + spaceWidth;
                } else {
                    graphics.drawChars(text, i, n, cx, y, 0);
                    cx += font.charsWidth(text, i, n) + spaceWidth;
                }
                nextWord(text, i + n);
                i = wordEnd;
                n = wordLength;
            }
            line++;
            y += lineHeight;
        }
    }

    /**
     * Splits text into lines without drawing and returns a pair per line: pixels left over, then
     * index of the line's first word. The first word never breaks, even if too wide; after it a
     * word breaks when it is wider than the space left or follows a newline.
     */
    public final short[] wrapText(char[] text, int width, boolean custom) {
        lineCount = 1;
        if (lineBuffer == null) {
            lineBuffer = new short[500];
        }
        int line = 0;
        int remaining = width;
        int i = 0;
        int n = 0;
        int wordW = 0;
        int tw = 0;
        int start = 0;
        int sw = custom ? charAdvance(' ') : font.charWidth(' ');
        boolean first = true;

        while (i < text.length) {
            boolean newline = nextWord(text, i + n);
            i = wordEnd;
            n = wordLength;

            wordW = custom ? measureText(text, i, n) : font.charsWidth(text, i, n);
            tw = wordW + sw;

            // With width 100, space 4 and words of 40, 40 and 30, space left goes 56 then 12; 30
            // exceeds 12, so (12, 0) is stored and the new line starts with 66 left.
            if (!first && (wordW > remaining || newline)) {
                if (line < lineBuffer.length) {
                    lineBuffer[line * 2] = (short) remaining;
                    lineBuffer[line * 2 + 1] = (short) start;
                    start = i;
                }
                remaining = width - tw;
                line++;
            } else {
                remaining -= tw;
            }
            first = false;
        }

        // Stores the last line's pair, which the loop never closes itself.
        if (line * 2 + 1 < lineBuffer.length) {
            lineBuffer[line * 2] = (short) remaining;
            lineBuffer[line * 2 + 1] = (short) start;
        }
        lineCount = line + 1;
        // Copies just the used pairs, so the result has lineCount times two entries and the shared
        // buffer stays internal.
        short[] out = new short[lineCount * 2];
        System.arraycopy(lineBuffer, 0, out, 0, lineCount * 2);
        return out;
    }

    /**
     * Runs the same wrapping rules as wrapText, and draws each word as it goes when draw is true.
     * Unlike wrapText it stores one entry per line, the pixels left over, at lineBuffer[line].
     */
    public final void layoutText(char[] text, int x, int y, int width, boolean draw, boolean center, boolean custom, int lineHeight, int limit) {
        lineCount = 1;
        if (lineBuffer == null) {
            lineBuffer = new short[500];
        }
        int line = 0;
        int remaining = width;
        int i = 0;
        int n = 0;
        // The bitmap font always steps 9 pixels; otherwise a lineHeight of -1 or less selects the
        // font's own height.
        int lh = custom ? 9 : lineHeight > -1 ? lineHeight : font.getHeight();
        int sw = custom ? charAdvance(' ') : font.charWidth(' ');
        int wordW = 0;
        int tw = 0;
        int startX = x;
        // Centering shifts each line by half the leftover width stored in lineBuffer by an earlier
        // run, so a measuring pass with draw false has to come first.
        if (center) {
            x = startX + (lineBuffer[0] / 2);
        }
        int start = 0;
        boolean first = true;

        while (i < text.length && y <= limit) {
            boolean newline = nextWord(text, i + n);
            i = wordEnd;
            n = wordLength;

            wordW = custom ? measureText(text, i, n) : font.charsWidth(text, i, n);
            tw = wordW + sw;

            // The break test runs before drawing, so the word that causes a wrap is drawn at the
            // start of the new row.
            if (!first && (wordW > remaining || newline)) {
                if (center) {
                    if (line + 1 < lineBuffer.length) {
                        x = startX + (lineBuffer[line + 1] / 2);
                    }
                } else {
                    x = startX;
                }
                if (line < lineBuffer.length) {
                    lineBuffer[line] = (short) remaining;
                }
                remaining = width - tw;
                line++;
                y += lh;
            } else {
                remaining -= tw;
            }

            // Words whose row lies wholly above the top edge are still measured but not drawn.
            if (draw) {
                if (custom) {
                    if (y + lh > 0) {
                        drawGlyphs(text, i, n, x, y);
                    }
                } else if (y + lh > 0) {
                    graphics.drawChars(text, i, n, x, y, 0);
                }
            }
            // Advances by the word plus one space whether or not the word was drawn.
            x += tw;
            first = false;
        }

        if (line < lineBuffer.length) {
            lineBuffer[line] = (short) remaining;
        }
        lineCount = line + 1;
    }

    /**
     * Alignment 1 anchors at the right edge, 2 at the centre; any other value leaves anchor 0,
     * which MIDP treats as top-left.
     */
    public final void drawAligned(String s, int x, int y, int alignment) {
        int flags = 0;
        switch (alignment) {
            case 1:
                flags = Graphics.TOP | Graphics.RIGHT;
                break;
            case 2:
                flags = Graphics.TOP | Graphics.HCENTER;
                break;
        }
        graphics.drawString(s, x, y, flags);
    }

    public final int textWidth(String s) {
        return font.stringWidth(s);
    }

    /**
     * Copies the row's rectangle from its image with the top-left corner at x, y.
     */
    public final void drawSprite(int x, int y, int idx) {
        int sheetIdx = regions[idx][0];
        graphics.drawRegion(images[sheetIdx], regions[idx][1], regions[idx][2],
            regions[idx][3], regions[idx][4], Sprite.TRANS_NONE, x, y, 0);
    }

    /**
     * Needs the Graphics set by paint, and the chosen face also drives the width measurements of
     * the text methods.
     */
    public final void setFont(int f) {
        font = getFont(f);
        graphics.setFont(font);
    }

    /**
     * All faces are proportional. Slots 0 to 3 are medium bold, medium plain, small bold and small
     * plain; each height comes from the plain variant of its size.
     */
    private static void initFonts() {
        if (fonts != null) return;

        fonts = new Font[4];
        fontHeights = new int[4];

        Font smallRegular = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        Font smallBold = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        int smallHeight = smallRegular.getHeight();

        Font mediumRegular = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        Font mediumBold = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        int mediumHeight = mediumRegular.getHeight();

        Font largeRegular = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        Font largeBold = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
        int largeHeight = largeRegular.getHeight();

        fonts[0] = mediumBold;
        fontHeights[0] = mediumHeight;

        fonts[1] = mediumRegular;
        fontHeights[1] = mediumHeight;

        fonts[2] = smallBold;
        fontHeights[2] = smallHeight;

        fonts[3] = smallRegular;
        fontHeights[3] = smallHeight;
    }

    private static Font getFont(int i) {
        return fonts[i];
    }

    public static int getFontHeight(int i) {
        return fontHeights[i];
    }

    /**
     * Holds the controller's lock for the whole frame, so screens are not changed mid-paint. It
     * ends a finished slide, draws one or two screens, then moves the slide on by one step.
     */
    public final void paint(Graphics g) {
        if (currentScreen == null) return;
        synchronized (listener.getLock()) {
            try {
                syncScreen();
                int w = getWidth();
                int h = getHeight();
                graphics = g;
                // Checked before drawing, so the last frame shows offset length minus one step and
                // the next paint shows the new screen alone.
                if (transitionOffset >= transitionLength) {
                    if (transitionLength > 0) {
                        waitForTick();
                    }
                    transitionStep = 0;
                    transitionLength = 0;
                    transitionOffset = 0;
                    transitionDirection = 0;
                    previousScreen = null;
                }
                if (previousScreen != null) {
                    // The new screen is drawn one screen width beside the old one, on the side
                    // opposite to the way the old one slides.
                    if (transitionDirection < 0) {
                        setClip(0, 0, w, h);
                        previousScreen.paint(this, -transitionOffset, 0);
                        setClip(0, 0, w, h);
                        currentScreen.paint(this, currentScreen.getWidth() - transitionOffset, 0);
                    } else {
                        setClip(0, 0, w, h);
                        previousScreen.paint(this, transitionOffset, 0);
                        setClip(0, 0, w, h);
                        currentScreen.paint(this, -currentScreen.getWidth() + transitionOffset, 0);
                    }
                } else {
                    setClip(0, 0, w, h);
                    currentScreen.paint(this, 0, 0);
                }
                transitionOffset += transitionStep;
                graphics = null;
            } catch (Throwable t) {
                System.out.println("Throwable inside XFCanvas.paint");
                t.printStackTrace();
            }
        }
    }

    /**
     * Works out whether a key is text, a game action and a soft key, then sends exactly one
     * message by the priority given below; a key in none of those sends nothing.
     */
    public final void keyPressed(int key) {
        int action = 0;
        boolean hasAction = false;
        boolean isText = false;
        boolean isSoftKey = false;
        int navAction = 0;
        int softKeyAction = 0;

        // Digits 1 and 3 and the letters q, p, Q and P are kept out of text because they act as
        // soft keys below; uppercase text covers A to O only.
        if (key >= KEY_NUM0 && key <= KEY_NUM9 && key != KEY_NUM1 && key != KEY_NUM3
            || key >= 'a' && key <= 'z' && key != 'q' && key != 'p'
            || key >= 'A' && key <= 'P' && key != 'Q' && key != 'P') {
            isText = true;
        }

        try {
            // A key code the platform rejects counts as having no game action.
            action = getGameAction(key);
        } catch (Throwable t) {
            action = 0;
        }

        switch (action) {
            case UP:
                hasAction = true;
                navAction = 2;
                break;
            case LEFT:
                hasAction = true;
                navAction = 4;
                break;
            case RIGHT:
                hasAction = true;
                navAction = 5;
                break;
            case DOWN:
                hasAction = true;
                navAction = 1;
                break;
            case FIRE:
                hasAction = true;
                navAction = 3;
                break;
        }

        // soft keys of the various handsets
        switch (key) {
            case -21:
            case -10:
            case -6:
            case -1:
            case 21:
            case KEY_NUM1:
            case 'Q':
            case 'q':
            case 57345:
                isSoftKey = true;
                softKeyAction = 6;
                break;
            case -22:
            case -11:
            case -7:
            case -4:
            case 22:
            case KEY_NUM3:
            case 'P':
            case 'p':
            case 57346:
                isSoftKey = true;
                softKeyAction = 7;
                break;
        }

        // Text wins over a game action, so keypad digits that also map to directions send type 20
        // with the key code in keyCode. The order is text, navigation, soft key, then plain text.
        if (isText && hasAction) {
            Message m = new Message();
            m.type = 20;
            m.keyCode = key;
            listener.enqueue(m);
            return;
        }

        // A soft key that is also a game action sends the navigation type, not its soft key type.
        if (isSoftKey && hasAction) {
            Message m = new Message();
            m.type = navAction;
            listener.enqueue(m);
            return;
        }

        if (hasAction) {
            Message m = new Message();
            m.type = navAction;
            listener.enqueue(m);
            return;
        }

        if (isSoftKey) {
            Message m = new Message();
            m.type = softKeyAction;
            listener.enqueue(m);
            return;
        }

        if (isText) {
            Message m = new Message();
            m.type = 20;
            m.keyCode = key;
            listener.enqueue(m);
            return;
        }
    }

    /**
     * Only the four directions are sent again while a key is held; fire and soft keys are not.
     */
    protected final void keyRepeated(int key) {
        Message m = new Message();
        int action = 0;
        try {
            action = getGameAction(key);
        } catch (Throwable t) {
            action = 0;
        }
        switch (action) {
            case UP:
                m.type = 2;
                break;
            case LEFT:
                m.type = 4;
                break;
            case RIGHT:
                m.type = 5;
                break;
            case DOWN:
                m.type = 1;
                break;
        }
        if (m.type != 0) {
            listener.enqueue(m);
        }
    }

    public final void keyReleased(int key) {
    }

    public final void pointerDragged(int x, int y) {
    }

    /**
     * Every press sends type 10 with no coordinates, wherever the screen is touched.
     */
    public final void pointerPressed(int x, int y) {
        Message m = new Message();
        m.type = 10;
        listener.enqueue(m);
    }

    public final void pointerReleased(int x, int y) {
    }

    public final void showNotify() {
    }

    public final void hideNotify() {
    }

    /**
     * A repaint is enough, since paint calls syncScreen, which lays the screen out again for the
     * new size.
     */
    public final void sizeChanged(int w, int h) {
        repaint();
    }

    public final void commandAction(Command c, Displayable d) {
    }
}
