/*
 * Holds one board's position, colour and text and draws it either full-screen (draw) or as a small
 * box (drawBox, drawFocus). Position is kept in board units where 10000 spans the parent view;
 * layout clamps it and converts it to the pixel offsets that both box methods use. Text arrives
 * through applyProperties or setText, keeping the full body for draw and a short '#'-free preview
 * for the boxes.
 */
import java.util.Hashtable;

public final class BoardItem {
    public String parentId;
    public String itemId;
    /**
     * Board units, clamped to 0..8000 by layout.
     */
    public int top;
    public int left;
    public int color;
    public String colorText;
    public char[] text;
    /**
     * Short preview shown in boxes; it stays the shared "Loading..." characters until a body
     * arrives.
     */
    public char[] displayText;
    public long lastSeen;
    public int offsetX;
    public int offsetY;
    private static char[] loadingChars;

    private int scrollOffset;
    /**
     * Pairs of values from wrapText, one pair per line; recomputed only when wrapWidth changes.
     */
    private short[] lineBreaks;
    /**
     * Reset to 0 by setBodyText so new text is re-wrapped on the next draw.
     */
    private int wrapWidth;
    /**
     * Id of the child that held focus when this board was last left through type 3;
     * BoardController uses it to restore focus.
     */
    public String lastSelectedId;

    public BoardItem(String itemId) {
        this.itemId = itemId;
        if (loadingChars == null) {
            loadingChars = "Loading...".toCharArray();
        }
        color = 0xFFFFFF;
        displayText = loadingChars;
        parentId = "0";
        // More than five minutes before time zero, so the controller's first select of this item
        // always triggers a load.
        lastSeen = -360000L;
    }

    public final String getText() {
        if (text == null) {
            return "";
        }
        return new String(text);
    }

    public final void setText(String value) {
        setBodyText(value);
    }

    public final void setColor(String input) {
        colorText = input;
        color = parseColor(input);
    }

    private void setBodyText(String value) {
        // The preview keeps only the first 100 characters once the body exceeds 101: a
        // 150-character body gives 100, while a 101-character body stays whole.
        text = value.toCharArray();
        String truncated = value;
        if (value.length() > 101) {
            truncated = value.substring(0, 100);
        }
        String replaced = truncated.replace('#', ' ');
        String trimmed = replaced.trim();
        displayText = trimmed.toCharArray();
        wrapWidth = 0;
    }

    public final void layout(int parentWidth, int parentHeight) {
        // Clamping here means any caller that sets top or left need only call layout to keep the
        // item on the board.
        if (top < 0) {
            top = 0;
        }
        if (top > 8000) {
            top = 8000;
        }
        if (left < 0) {
            left = 0;
        }
        if (left > 8000) {
            left = 8000;
        }
        // Example: left 5000 in a 240-pixel-wide view gives offsetX = 5000 * 240 / 10000 = 120.
        offsetX = left * parentWidth / 10000;
        offsetY = top * parentHeight / 10000;
    }

    /**
     * The right and bottom edges used for navigation are 1000 units past the origin on each axis.
     */
    public final int getRight() {
        return left + 1000;
    }

    public final int getBottom() {
        return top + 1000;
    }

    /**
     * Weighted Manhattan distance from the point (px, py) to this item's right-bottom corner;
     * larger weights make misalignment on that axis cost more.
     */
    public final int distanceTo(int px, int py, int xWeight, int yWeight) {
        int dx = px - (left + 1000);
        int dy = py - (top + 1000);
        int xCost = dx * xWeight;
        int yCost = dy * yWeight;
        if (xCost < 0) {
            xCost = -xCost;
        }
        if (yCost < 0) {
            yCost = -yCost;
        }
        return xCost + yCost;
    }

    public final void scroll(int delta) {
        scrollOffset += delta;
    }

    /**
     * Returns 0xRRGGBB. "rgb(r,g,b)", "#rgb" and "#rrggbb" are parsed, any other text gives red,
     * and bad numbers throw NumberFormatException, as does a fourth component inside rgb(...).
     */
    public static int parseColor(String cssColor) {
        // Unrecognised formats fall back to red
        int red = 255;
        int green = 0;
        int blue = 0;
        String trimmed = cssColor.trim();

        if (trimmed.startsWith("rgb")) {
            int openParen = trimmed.indexOf('(') + 1;
            int firstComma = trimmed.indexOf(',');
            red = Integer.parseInt(trimmed.substring(openParen, firstComma).trim());
            openParen = firstComma + 1;
            firstComma = trimmed.indexOf(',', openParen);
            green = Integer.parseInt(trimmed.substring(openParen, firstComma).trim());
            openParen = firstComma + 1;
            int closeParen = trimmed.indexOf(')', openParen);
            blue = Integer.parseInt(trimmed.substring(openParen, closeParen).trim());
        } else {
            if (trimmed.startsWith("#")) {
                if (trimmed.length() == 4) {
                    red = Integer.parseInt(trimmed.substring(1, 2), 16);
                    green = Integer.parseInt(trimmed.substring(2, 3), 16);
                    blue = Integer.parseInt(trimmed.substring(3, 4), 16);
                    // Each short-form digit is doubled: "#a3f" gives 0xAA, 0x33 and 0xFF.
                    red = red | red << 4;
                    green = green | green << 4;
                    blue = blue | blue << 4;
                } else {
                    if (trimmed.length() == 7) {
                        red = Integer.parseInt(trimmed.substring(1, 3), 16);
                        green = Integer.parseInt(trimmed.substring(3, 5), 16);
                        blue = Integer.parseInt(trimmed.substring(5, 7), 16);
                    }
                }
            }
        }
        // Example: rgb(255,128,0) packs to 0xFF8000.
        return blue | green << 8 | red << 16;
    }

    /**
     * Only keys present in the table overwrite fields, so a partial update keeps the rest.
     * Non-numeric left or top throws, and the offsets are not recomputed until layout runs.
     */
    public final void applyProperties(Hashtable properties) {
        String nestsIn = (String) properties.get("parent_board_id");
        String x = (String) properties.get("left");
        String y = (String) properties.get("top");
        String colorValue = (String) properties.get("color");
        String text = (String) properties.get("body");

        if (nestsIn != null) {
            parentId = nestsIn;
        }
        if (x != null) {
            left = Integer.parseInt(x);
        }
        if (y != null) {
            top = Integer.parseInt(y);
        }
        if (colorValue != null) {
            colorText = colorValue;
            color = parseColor(colorValue);
        }
        if (text != null) {
            setBodyText(text);
        }
    }

    public final void draw(FormCanvas canvas, int x, int y, int w, int h) {
        canvas.setDrawColor(color);
        canvas.fillRect(x, y, w, h);
        canvas.setDrawColor(0);
        canvas.setFont(3);

        // The full body is drawn when known, otherwise the preview or placeholder.
        char[] drawChars = text;
        if (drawChars == null) {
            drawChars = displayText;
        }
        if (wrapWidth != w - 4) {
            wrapWidth = w - 4;
            lineBreaks = canvas.wrapText(drawChars, wrapWidth, false);
        }
        if (lineBreaks != null) {
            // Each line takes two entries in lineBreaks, so the count is half the length.
            int count = lineBreaks.length >> 1;
            int fontH = FormCanvas.getFontHeight(3);
            int totalHeight = count * fontH;

            // The scroll is clamped to the overflow: ten 12-pixel lines in an 80-pixel area allow
            // offsets 0..40, and text that fits resets the scroll to 0.
            if (totalHeight > h) {
                if (scrollOffset < 0) {
                    scrollOffset = 0;
                }
                if (scrollOffset > totalHeight - h) {
                    scrollOffset = totalHeight - h;
                }
            } else {
                scrollOffset = 0;
            }
            canvas.drawLines(drawChars, x, y - scrollOffset, false, y + h, lineBreaks);
        }
    }

    public final void drawBox(FormCanvas canvas, int x, int y, int w, int h) {
        int drawX = x + offsetX;
        int drawY = y + offsetY;
        canvas.setDrawColor(color);
        canvas.fillRect(drawX, drawY, w, h);
        // The clip is narrowed to the box so the text cannot spill out; the caller must restore
        // the clip before drawing the next box.
        canvas.intersectClip(drawX, drawY, w, h);
        canvas.setDrawColor(0);
        canvas.setFont(3);
        canvas.layoutText(displayText, drawX + 2, drawY, w - 4, false, false, true, -1, drawY + h);
        canvas.layoutText(displayText, drawX + 2, drawY, w - 4, true, false, true, -1, drawY + h);
        canvas.drawBorder(drawX, drawY, w, h, 1);
    }

    public final void drawFocus(FormCanvas canvas, int x, int y, int w, int h) {
        // Draws black, yellow and black frames starting 4 pixels outside the box, then the box
        // itself at w - 8 by h - 8.
        int drawX = x + offsetX - 4;
        int drawY = y + offsetY - 4;
        canvas.setDrawColor(0);
        canvas.drawBorder(drawX, drawY, w, h, 1);
        canvas.setDrawColor(0xFFFF00);
        canvas.drawBorder(drawX + 1, drawY + 1, w - 2, h - 2, 2);
        canvas.setDrawColor(0);
        canvas.drawBorder(drawX + 3, drawY + 3, w - 6, h - 6, 1);
        drawBox(canvas, x, y, w - 8, h - 8);
    }
}
