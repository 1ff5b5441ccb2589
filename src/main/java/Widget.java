/**
 * Builds a tree of form widgets from a byte stream, lays it out, routes data and key messages
 * through it and paints it. Each constructor reads one record from the shared static buffer at the
 * static cursor and then reads its children recursively, so the stream holds the tree in
 * pre-order. Values are delivered by id: setPayload, setText and setChars walk the whole tree and
 * update every widget whose targetId matches. A layout pass runs reset, then layout, then
 * placeChildren; layout adds to the consumed-size counters, so they must be zeroed before it runs
 * again. handleEvent and paint visit a widget before its children, and widgets of kind 11 hand
 * keys and drawing to the shared static renderer.
 */
public final class Widget {

    /**
     * Sized from the child count in the stream; every element is filled before the constructor
     * returns.
     */
    private Widget[] children;
    private int screenId;
    private int layoutType; // 1 = column, 2 = row, 3 = fills the remaining space
    private int kind; // 1 = frame, 2 = title, 3 = scrolling group, 4 = soft key bar, 6 = filled rectangle, 7 = button, 8 = button with a value, 9 = message, 10 = text, 11 = board, 12 = colour swatch
    private int targetId; // id used to route data to this widget
    private String text;
    /**
     * Its type depends on the kind: String[] for a soft key bar, String for text, and Object[] for
     * a button with a value and for any child of a group that handles keys.
     */
    private Object payload;
    /**
     * A non-zero value is drawn as a boxed letter at the right edge of kinds 7 and 8; zero draws
     * nothing.
     */
    private int firstChar;
    private int secondChar;
    private int posX;
    private int posY;
    private int width;
    private int height;
    /**
     * Stays white unless setup replaces it with the colour parsed from the text.
     */
    private int backColor = 0xFFFFFF;

    /**
     * The cursor and buffer are shared by every construction and must be set before the root is
     * built; building the root moves readPos past the whole subtree.
     */
    public static int readPos;
    public static byte[] bytes;
    /**
     * Sums of the child sizes handed out in layout; placeChildren subtracts them to size the child
     * that fills the remaining space.
     */
    private int consumedWidth; // current width used by children
    private int consumedHeight; // current height used by children
    public static BoardController renderer;

    /**
     * Record layout: layoutType, kind, targetId and text length as one byte each, then two bytes
     * per character, then the child count, then the child records.
     */
    public Widget(int screenId) {
        this.screenId = screenId;
        // Java bytes are signed, so a stored value above 127 is read as a negative number.
        this.layoutType = Widget.bytes[Widget.readPos];
        Widget.readPos += 1;
        this.kind = Widget.bytes[Widget.readPos];
        Widget.readPos += 1;
        this.targetId = Widget.bytes[Widget.readPos];
        Widget.readPos += 1;
        byte textLen = Widget.bytes[Widget.readPos];
        Widget.readPos += 1;
        // A negative length byte makes this allocation throw; a text length of 3 consumes 6 more
        // bytes.
        char chars[] = new char[textLen];
        for (int i = 0; i < textLen; i++) {
            // The first byte is the high half of the character; for example 0x00 then 0x41 yields
            // 'A'.
            chars[i] = (char) (Widget.bytes[Widget.readPos] << 8);
            Widget.readPos += 1;
            // Masking keeps a low byte such as 0xE9 at 233 instead of adding -23.
            chars[i] += Widget.bytes[Widget.readPos] & 0xFF;
            Widget.readPos += 1;
        }
        // A zero length gives an empty string, not null, so later drawing and parsing get a
        // string.
        if (textLen > 0) {
            this.text = new String(chars);
        } else {
            this.text = "";
        }
        byte childrenLength = Widget.bytes[Widget.readPos];
        Widget.readPos += 1;
        this.children = new Widget[childrenLength];
        // setup runs before the children are read because it depends only on this widget's own
        // fields.
        this.setup();
        // Each recursive call consumes its child's whole subtree, so siblings are read in stream
        // order.
        for (int i = 0; i < childrenLength; i++) {
            this.children[i] = new Widget(screenId);
        }
        // This must follow the loop, since it touches children[0].
        this.focusFirstChild();
    }

    /**
     * A group clears its scroll state and then falls through, so it also takes backColor from its
     * text, as a colour swatch does.
     */
    private void setup() {
        switch (kind) {
        case 3: {
            this.scrollOffset = 0;
            this.selectedIndex = 0;
            // falls through
        }
        case 12: {
            this.backColor = BoardItem.parseColor(this.text);
            break;
        }
        }
    }

    private void focusFirstChild() {
        switch (kind) {
        case 3: { // group
            // An empty group has no child to focus.
            if (this.children.length > 0) {
                this.children[0].focused = true;
            }
            break;
        }
        }
    }

    /**
     * The search continues after a match, so duplicate ids all receive the value, and descendants
     * are checked as well.
     */
    public final void setPayload(int targetId, Object payload) {
        if (targetId == this.targetId) {
            this.payload = payload;
        }
        for (int i = 0; i < this.children.length; i++) {
            this.children[i].setPayload(targetId, payload);
        }
    }

    /**
     * Same whole-tree walk as setPayload; each match gets the same String reference.
     */
    public final void setText(int targetId, String text) {
        if (targetId == this.targetId) {
            this.text = text;
        }
        for (int i = 0; i < this.children.length; i++) {
            this.children[i].setText(targetId, text);
        }
    }

    /**
     * Same walk; both characters are stored together, so passing zero for one clears that letter.
     */
    public final void setChars(int targetId, int firstChar, int secondChar) {
        if (targetId == this.targetId) {
            this.firstChar = firstChar;
            this.secondChar = secondChar;
        }
        for (int i = 0; i < this.children.length; i++) {
            this.children[i].setChars(targetId, firstChar, secondChar);
        }
    }

    /**
     * Zeroing the consumed counters matters because layout adds to them on every call.
     */
    public final void reset() {
        this.posX = 0;
        this.posY = 0;
        this.width = 0;
        this.height = 0;
        this.consumedWidth = 0;
        this.consumedHeight = 0;
        for (int i = 0; i < this.children.length; i++) {
            this.children[i].reset();
        }
    }

    /**
     * Stores this widget's rectangle and sizes its children; a coordinate a child does not yet
     * know is passed as -1 until placeChildren sets it.
     */
    public final void layout(int posX, int posY, int width, int height) {
        this.posX = posX;
        this.posY = posY;
        this.width = width;
        this.height = height;
        for (int i = 0; i < this.children.length; i++) {
            Widget child = this.children[i];
            if (child.layoutType == 1) { // column
                // The height comes from the child's kind; for kind 7 it is borderSize(7, 1) = 2 +
                // font height + 4 + 4.
                int childHeight = this.measure(child.kind);
                this.consumedHeight += childHeight;
                child.layout(this.posX, -1, this.width, childHeight);
            } else if (child.layoutType == 2) { // row
                // measureDefault returns 0, so a row child is always given width 0 here.
                int childWidth = measureDefault();
                this.consumedWidth += childWidth;
                child.layout(-1, this.posY, childWidth, this.height);
            } else if (child.layoutType == 3) { // fills the remaining space
                // A filling child gets only placeholders here; placeChildren lays it out again
                // once the remaining space is known.
                child.layout(-1, -1, -1, -1);
            }
        }
    }

    /**
     * Walks the children with two cursors: column children stack downward, row children stack to
     * the right, and a filling child takes what the parent has not handed out.
     */
    public final void placeChildren() {
        int placeX = this.posX;
        int placeY = this.posY;
        for (int i = 0; i < this.children.length; i++) {
            Widget child = this.children[i];
            if (child.layoutType == 1) { // column
                child.posY = placeY;
                placeY += child.getHeight();
            } else if (child.layoutType == 2) { // row
                child.posX = placeX;
                placeX += child.getWidth();
            } else if (child.layoutType == 3) {
                // These counters are cleared because the child's layout call adds to them again.
                child.consumedWidth = 0;
                child.consumedHeight = 0;
                // For example, a parent 100 high with column children of 12 and 20 has consumed
                // 32, so the filling child gets height 68, placed at placeY.
                child.layout(placeX, placeY, this.width - consumedWidth, this.height - consumedHeight);
                placeX += child.getWidth();
                placeY += child.getHeight();
            }
            // Recursion comes after the child's position is set, so grandchildren are placed from
            // it.
            child.placeChildren();
        }
    }

    public final int getScreenId() {
        return this.screenId;
    }

    public final int getWidth() {
        return this.width;
    }

    public final int getHeight() {
        return this.height;
    }

    /**
     * Only the kind argument is used; kinds without a case get height 0.
     */
    private int measure(int kind) {
        switch (kind) {
        case 2:
            return borderSize(24, 0);
        case 4:
            return borderSize(8, 0);
        case 7:
            return borderSize(7, 1);
        case 8:
            // Two stacked bands whose heights match h1 and h2 in the painting of kind 8.
            return borderSize(5, 1) + borderSize(6, 3);
        case 9:
            return borderSize(4, 0);
        case 12:
            return borderSize(7, 1);
        }
        return 0;
    }

    private static int measureDefault() {
        return 0;
    }

    /**
     * Pixel shift added to the children's vertical offset when a group paints; it is adjusted to
     * keep the selected child in view.
     */
    private int scrollOffset;
    private int selectedIndex;
    /**
     * Set by the enclosing group; it only decides whether a button or swatch draws its frame.
     */
    private boolean focused;

    /**
     * Type 9 marks the message done at every widget it reaches. Children handle it after their
     * parent, and the parent writes its action last, so a parent's non-zero action replaces any
     * action set by a descendant.
     */
    public final void handleEvent(FormCanvas canvas, Message message) {
        int buttonAction = 0;
        if (message.type == 9) {
            message.done = true;
        }
        switch (this.kind) {
        case 3: { // group
            // For an empty group this index is out of range and the access throws.
            this.children[this.selectedIndex].focused = false;
            int newIndex = this.selectedIndex;
            boolean keyHandled = false;
            if (message.type == 9) {
                keyHandled = true;
            } else if (message.type == 1) {
                newIndex += 1;
                // With 3 children, moving next from index 2 wraps to 0.
                if (newIndex >= this.children.length) {
                    newIndex = 0;
                }
                message.done = true;
                keyHandled = true;
            } else if (message.type == 2) {
                newIndex -= 1;
                if (newIndex < 0) {
                    newIndex = this.children.length - 1;
                }
                message.done = true;
                keyHandled = true;

            } else if (message.type == 3
                    || message.type == 6) {
                // Types 3 and 6 report the selected child's index with action 1 and leave
                // selectedIndex unchanged.
                buttonAction = 1;
                message.index = this.selectedIndex;
            }
            if (newIndex != this.selectedIndex) {
                this.selectedIndex = newIndex;
            }
            this.children[this.selectedIndex].focused = true;
            // show the soft keys of the focused child
            if (keyHandled) {
                // The focused child's payload must be an Object[] with strings at indexes 1 and 2;
                // this runs for type 9 as well as for moves.
                final Object[] payload = (Object[]) this.children[this.selectedIndex].payload;
                canvas.sendStrings((String) payload[1], (String) payload[2]);
            }
            break;
        }
        case 4: { // soft key bar
            // Type 6 gives action 1 and type 7 gives action 2.
            if (message.type == 6) {
                buttonAction = 1;
            } else if (message.type == 7) {
                buttonAction = 2;
            }
            break;
        }
        case 11: {
            // This is the last case, so ending without a break leaves the switch.
            renderer.handleKey(canvas, message);
        }
        }
        for (int i = 0; i < this.children.length; i++) {
            final Widget widget = this.children[i];
            widget.handleEvent(canvas, message);
        }
        if (buttonAction != 0) {
            message.action = buttonAction;
        }
    }

    /**
     * Draws tiles while x is at most x + width, so the last tile may extend past the right edge;
     * with width 10 and tile width 4 tiles go at 0, 4 and 8.
     */
    private static void drawTiledRow(FormCanvas canvas, int x, int y, int width, int index) {
        int maxX = x + width;
        while (x <= maxX) {
            canvas.drawSprite(x, y, index);
            x += FormCanvas.getRegionWidth(index);
        }
    }

    /**
     * Font height plus 2, with 3 added for each of bits 8 and 16 and 4 for each of bits 1 and 2;
     * bit 4 adds nothing. For example, borderSize(24, 0) is the font height plus 8.
     */
    private static int borderSize(int flags, int fontId) {
        int size = 2 + FormCanvas.getFontHeight(fontId);
        if ((flags & 8) != 0) {
            size += 3;
        }
        if ((flags & 16) != 0) {
            size += 3;
        }
        if ((flags & 1) != 0) {
            size += 4;
        }
        if ((flags & 2) != 0) {
            size += 4;
        }
        return size;
    }

    /**
     * Top inset only: 1, plus 3 for bit 8 and 4 for bit 1, so frameSize(7) is 5 and frameSize(4)
     * is 1.
     */
    private static int frameSize(int flags) {
        int size = 1;
        if ((flags & 8) != 0) {
            size += 3;
        }
        if ((flags & 1) != 0) {
            size += 4;
        }
        return size;
    }

    /**
     * Bit 4 picks a grey fill instead of black; bits 1 and 8 tile bands from the top, and bits 2
     * and 16 tile bands placed 4 and 3 pixels above the bottom.
     */
    private void drawFrame(FormCanvas canvas, int x, int y, int width, int height, int flags) {
        boolean filled = (flags & 4) != 0;
        canvas.setDrawColor(filled ? 0x606060 : 0x000000);
        canvas.fillRect(x, y, width, height);
        if ((flags & 1) != 0) {
            drawTiledRow(canvas, x, y, width, 0);
        }
        if ((flags & 2) != 0) {
            drawTiledRow(canvas, x, (y + height) - 4, width, 1);
        }
        if ((flags & 8) != 0) {
            drawTiledRow(canvas, x, y, width, 2);
        }
        if ((flags & 16) != 0) {
            drawTiledRow(canvas, x, (y + height) - 3, width, 3);
        }
    }

    /**
     * The offsets are added to the stored position for drawing and subtracted again at the end, so
     * the layout is unchanged between frames.
     */
    public final void paint(FormCanvas canvas, int offsetX, int offsetY) {
        int textInset;
        String text;
        this.posX += offsetX;
        this.posY += offsetY;
        // Drawing is confined to this widget's rectangle within the clip it inherits.
        canvas.intersectClip(this.posX, this.posY, this.width, this.height);
        switch (this.kind) {
        case 1: {
            // frame
            this.drawFrame(canvas, this.posX, this.posY, this.width, this.height, 0);
            break;
        }
        case 2: {
            // frame
            this.drawFrame(canvas, this.posX, this.posY, this.width, this.height, 24);
            // text
            canvas.setDrawColor(0xffffff);
            canvas.setFont(0);
            // Anchor 2 centres the title horizontally, with its top below the 4-pixel top band.
            canvas.drawAligned(this.text, this.posX + (this.width / 2), this.posY + frameSize(24), 2);
            break;
        }
        case 4: { // soft key bar
            textInset = frameSize(8);
            this.drawFrame(canvas, this.posX, this.posY, this.width, this.height, 8);
            // text

            String[] textStrings = (String[]) this.payload;
            // Without a payload only the bar is drawn; string 0 goes at the left and string 1 is
            // right-aligned 3 pixels from the right edge.
            if (textStrings != null) {
                canvas.setDrawColor(0xffffff);
                canvas.setFont(0);
                canvas.drawAligned(textStrings[0], this.posX + 4, this.posY + textInset, 0);
                canvas.drawAligned(textStrings[1], (this.posX - 3) + this.width, this.posY + textInset, 1);
            }
            break;
        }
        case 6: { // filled rectangle
            canvas.setDrawColor(0xffffff);
            canvas.fillRect(this.posX, this.posY, this.width, this.height);
            break;

        }
        case 7: {
            String letterText;
            // button
            textInset = frameSize(7);
            // Focus only adds the frame; the label is drawn either way.
            if (this.focused) {
                this.drawFrame(canvas, this.posX, this.posY, this.width, this.height, 7);
            }
            canvas.setFont(1);
            canvas.setDrawColor(0xffffff);
            canvas.drawAligned(this.text, this.posX + 3, this.posY + textInset, 0);
            canvas.setFont(2);
            int fontHeight = 2 + FormCanvas.getFontHeight(2);
            char[] letter = new char[1];
            int letterX = this.posX + this.width;
            // Centres the letter boxes vertically in the button.
            int letterY = this.posY + ((this.height - fontHeight) / 2);
            if (this.firstChar != 0) {
                letter[0] = (char) this.firstChar;
                letterText = new String(letter);
                int letterWidth = canvas.textWidth(letterText);
                // Letters run leftward from the right edge: with posX 0, width 100 and a letter 6
                // wide, letterX is 84 and its box spans 82 to 92.
                letterX -= letterWidth + 10;
                canvas.setDrawColor(0xffffff);
                canvas.fillRect(letterX - 2, letterY - 1, letterWidth + 4, fontHeight + 2);
                canvas.setDrawColor(0);
                canvas.drawAligned(letterText, letterX, letterY, 0);
                letterX -= 3;
            }
            if (this.secondChar != 0) {
                letter[0] = (char) this.secondChar;
                letterText = new String(letter);
                int letterWidth = canvas.textWidth(letterText);
                // Continuing that example, letterX is now 81, so a second letter 6 wide starts at
                // 65.
                int secondX = letterX - (letterWidth + 10);
                canvas.setDrawColor(0xffffff);
                canvas.fillRect(secondX - 2, letterY - 1, letterWidth + 4, fontHeight + 2);
                canvas.setDrawColor(0);
                canvas.drawAligned(letterText, secondX, letterY, 0);
            }
            break;
        }
        case 8: { // button with a value
            // The value string at index 0 is right-aligned in font 3 in the lower band, below the
            // label.
            final Object[] messages = (Object[]) this.payload;
            text = "";
            if (messages != null) {
                text = (String) messages[0];
            }
            int h1 = borderSize(5, 1);
            int h2 = borderSize(6, 3);
            int labelInset = frameSize(5);
            if (this.focused) {
                this.drawFrame(canvas, this.posX, this.posY, this.width, h1, 5);
                this.drawFrame(canvas, this.posX, this.posY + h1, this.width, h2, 6);
            }
            canvas.setFont(1);
            canvas.setDrawColor(0xffffff);
            canvas.drawAligned(this.text, this.posX + 3, this.posY + labelInset, 0);
            canvas.setFont(3);
            canvas.drawAligned(text, (this.posX - 3) + this.width, this.posY + h1, 1);
            canvas.setFont(2);
            int fontHeight = 2 + FormCanvas.getFontHeight(2);
            char[] letter = new char[1];
            int letterX = this.posX + this.width;
            // Centres the letters in the upper band, shifted 2 pixels down.
            int letterY = this.posY + 2 + ((h1 - fontHeight) / 2);
            if (this.firstChar != 0) {
                letter[0] = (char) this.firstChar;
                text = new String(letter);
                int letterWidth = canvas.textWidth(text);
                letterX -= letterWidth + 10;
                canvas.setDrawColor(0xffffff);
                canvas.fillRect(letterX - 2, letterY - 1, letterWidth + 4, fontHeight + 2);
                canvas.setDrawColor(0);
                canvas.drawAligned(text, letterX, letterY, 0);
                letterX -= 3;
            }
            if (this.secondChar != 0) {
                letter[0] = (char) this.secondChar;
                text = new String(letter);
                int letterWidth = canvas.textWidth(text);
                letterX -= letterWidth + 10;
                canvas.setDrawColor(0xffffff);
                canvas.fillRect(letterX - 2, letterY - 1, letterWidth + 4, fontHeight + 2);
                canvas.setDrawColor(0);
                canvas.drawAligned(text, letterX, letterY, 0);
            }

            break;
        }
        case 9: {
            // message
            this.drawFrame(canvas, this.posX, this.posY, this.width, this.height, 4);
            canvas.setDrawColor(0xffffff);
            canvas.setFont(0);
            canvas.drawAligned(this.text, this.posX + (this.width / 2), this.posY + frameSize(4), 2);
            break;
        }
        case 10: {
            // text:
            char[] chars;
            // A String payload takes the place of the text read from the stream.
            if (this.payload != null) {
                String message = (String) this.payload;
                chars = message.toCharArray();
            } else {
                chars = this.text.toCharArray();
            }
            int h1 = borderSize(4, 0);
            canvas.setDrawColor(0xffffff);
            canvas.setFont(0);
            canvas.layoutText(chars, this.posX + 2, this.posY, this.width - 4, false, false, false, h1, 10000);
            // getLineCount is read between the two calls to centre the second one; with height 60,
            // line height 14 and 3 lines, centerY is 30 - 21 = 9.
            int centerY = this.height / 2 - h1 * canvas.getLineCount() / 2;
            canvas.layoutText(chars, this.posX + 2, this.posY + centerY, this.width - 4, true, true, false, h1, 10000);
            break;
        }
        case 11: {
            // The renderer gets screen coordinates, since the offsets have already been added.
            renderer.paint(canvas, this.posX, this.posY, this.width, this.height);
            break;
        }
        case 12: {
            // colour swatch
            int swatchInset = frameSize(7) + 1;
            if (this.focused) {
                this.drawFrame(canvas, this.posX, this.posY, this.width, this.height, 7);
            }
            canvas.setFont(1);
            canvas.setDrawColor(this.backColor);
            canvas.fillRect(this.posX + 10, this.posY + swatchInset, this.width - 20, this.height
                    - (swatchInset * 2));
            break;
        }
        }
        // scroll the group so that the selected child stays visible:
        if (this.kind == 3) {

            // For example, with the group at 20 and height 100, a child at 130 with height 20 ends
            // at 150, 30 past 120, so scrollOffset drops by 30.
            int cursorPos = this.children[this.selectedIndex].posY + this.scrollOffset;
            int cursorPosEnd = cursorPos + this.children[this.selectedIndex].height;
            int topPosition = this.posY;
            int bottomPosition = this.posY + this.height;
            // scroll up
            if (cursorPos < topPosition) {
                this.scrollOffset += topPosition - cursorPos;
            }
            // scroll down
            if (cursorPosEnd > bottomPosition) {
                this.scrollOffset -= cursorPosEnd - bottomPosition;
            }
            for (int i = 0; i < this.children.length; i++) {
                // Each child's paint narrows the clip to its own rectangle, so the group's clip is
                // set again before every child.
                canvas.setClip(this.posX, this.posY, this.width, this.height);
                this.children[i].paint(canvas, offsetX, offsetY + this.scrollOffset);
            }
        } else {
            for (int i = 0; i < this.children.length; i++) {
                canvas.setClip(this.posX, this.posY, this.width, this.height);
                this.children[i].paint(canvas, offsetX, offsetY);
            }
        }
        // Restores the stored position to its laid-out value.
        this.posX -= offsetX;
        this.posY -= offsetY;
    }

}
