/*
 * Keeps every loaded board item in one id-keyed table and tracks which item is selected (drawn
 * full-screen) and which of its children is focused (highlighted). replaceItems and mergeItem feed
 * server data in, select and handleKey move the selection and focus, and handleKey fills index and
 * action on the Message for the AppController to act on. paint draws the selected item, its
 * children as scaled boxes, the focused child on top and a loading badge. Layout offsets depend on
 * viewWidth and viewHeight, which are learned only while painting in the active state, so items
 * laid out before the first active paint get zero offsets.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

public final class BoardController {
    /**
     * Holds items from every level of the tree; parent links are only parentId strings looked up
     * here, so an item whose parent is absent is an orphan until replaceItems prunes it.
     */
    private Hashtable items;
    /**
     * The board drawn full-screen; its children are the items whose parentId equals its id. paint,
     * selectParent and most of handleKey need it non-null, and it stays null until select or a
     * selection restore sets it.
     */
    private BoardItem selected;
    /**
     * A child of selected that is highlighted; null means nothing is focused. select always clears
     * it, and handleKey sets it on the next key.
     */
    private BoardItem focused;
    /**
     * Exempt from orphan pruning and used as the fallback selection when the selected id
     * disappears in replaceItems.
     */
    private String rootId;
    private AppController listener;
    /**
     * When false, paint draws only the selected item and the loading badge, and handleKey only
     * scrolls and runs the first set of shortcuts.
     */
    private boolean active = true;
    /**
     * Number of outstanding loads; the badge shows while it is above zero or loadingText is set.
     */
    private int loadingCount = 0;
    private String loadingText;
    /**
     * Move mode: arrow events shift the focused item instead of moving focus.
     */
    private boolean moving = false;
    /**
     * Last clip size used for layout, zero until the first active paint; every item's pixel
     * offsets are computed from these two fields.
     */
    private int viewWidth;
    private int viewHeight;

    public BoardController(AppController controller) {
        listener = controller;
        items = new Hashtable();
    }

    /**
     * Get-or-create, so selecting or merging an unknown id adds an item with the BoardItem
     * constructor defaults rather than failing.
     */
    private BoardItem obtainItem(String itemId) {
        BoardItem item = (BoardItem) items.get(itemId);
        if (item == null) {
            item = new BoardItem(itemId);
            items.put(itemId, item);
        }
        return item;
    }

    // --- public control methods ---

    public final void changeLoading(boolean increment) {
        if (increment) {
            loadingCount++;
        } else {
            loadingCount--;
        }
        // Clamped so extra decrements cannot leave the count negative: with the count at 0, a
        // decrement then an increment gives 1 and the badge shows again.
        if (loadingCount < 0) {
            loadingCount = 0;
        }
    }

    public final void setRootId(String id) {
        rootId = id;
    }

    public final void setMoving(boolean state) {
        moving = state;
    }

    public final void setLoadingText(String text) {
        loadingText = text;
    }

    public final boolean toggleActive() {
        active = !active;
        return active;
    }

    public final boolean isActive() {
        return active;
    }

    public final String getSelectedText() {
        if (selected == null) {
            return "";
        }
        return selected.getText();
    }

    public final void setSelectedText(String text) {
        if (text == null) return;
        if (selected == null) return;
        selected.setText(text);
    }

    public final void setSelectedColor(String color) {
        if (color == null) return;
        if (selected == null) return;
        selected.setColor(color);
    }

    public final String getSelectedId() {
        if (selected == null) {
            return "";
        }
        return selected.itemId;
    }

    /**
     * Same white that a new BoardItem gets as its color, returned both with no selection and with
     * no color string set.
     */
    public final String getSelectedColor() {
        if (selected == null) {
            return "rgb(255,255,255)";
        }
        if (selected.colorText == null) {
            return "rgb(255,255,255)";
        }
        return selected.colorText;
    }

    /**
     * Drops only the focused item from the table; its own children stay until a replaceItems pass
     * prunes them as orphans. Returns the removed id, or null when nothing was focused.
     */
    public final String removeFocused() {
        if (focused == null) {
            return null;
        }
        String removedId = focused.itemId;
        moving = false;
        focused = null;
        items.remove(removedId);
        return removedId;
    }

    public final BoardItem getFocused() {
        return focused;
    }

    public final String getFocusedId() {
        if (focused == null) {
            return "0";
        }
        return focused.itemId;
    }

    public final String getFocusedX() {
        if (focused == null) {
            return "0";
        }
        return "" + focused.left;
    }

    public final String getFocusedY() {
        if (focused == null) {
            return "0";
        }
        return "" + focused.top;
    }

    /**
     * Requires selected to be non-null. When the parent is not loaded nothing changes; otherwise
     * select clears focus and the next key restores the focus from the parent's lastSelectedId.
     */
    public final void selectParent() {
        BoardItem parent = (BoardItem) items.get(selected.parentId);
        if (parent != null) {
            select(selected.parentId);
        }
    }

    /**
     * Each element of replacements is a Hashtable of string properties keyed like "id",
     * "parent_board_id", "left", "top", "color" and "body". Items with those ids are dropped and
     * rebuilt, orphans are pruned, then selection and focus are re-pointed at the items now in the
     * table.
     */
    public final void replaceItems(Vector replacements) {
        String selectedId = null;
        if (selected != null) {
            selectedId = selected.itemId;
        }

        // Remove items that are being replaced
        Enumeration replEnum = replacements.elements();
        while (replEnum.hasMoreElements()) {
            Hashtable replacement = (Hashtable) replEnum.nextElement();
            String replId = (String) replacement.get("id");
            items.remove(replId);
        }

        // Remove any item whose parent no longer exists
        boolean removedAny;
        // Repeats until a whole pass removes nothing, so deleting a board cascades: a child
        // removed in one pass makes its own children orphans for the next.
        do {
            removedAny = false;
            Enumeration allEnum = items.elements();
            while (allEnum.hasMoreElements()) {
                BoardItem candidate = (BoardItem) allEnum.nextElement();
                // The root keeps its place even though its parent is normally not in the table.
                if (candidate.itemId.equals(rootId)) continue;
                if (!items.containsKey(candidate.parentId)) {
                    removedAny = true;
                    items.remove(candidate.itemId);
                }
            }
        } while (removedAny);

        // Apply new items
        Enumeration newEnum = replacements.elements();
        // Applied after pruning, so a replacement is kept even if its parent_board_id names an
        // item not yet loaded.
        while (newEnum.hasMoreElements()) {
            Hashtable replacement = (Hashtable) newEnum.nextElement();
            String replId = (String) replacement.get("id");
            BoardItem item = obtainItem(replId);
            item.applyProperties(replacement);
        }

        // Restore selection
        if (selectedId != null) {
            String restoreId = selectedId;
            // If the selected item was removed and not re-sent, selection falls back to rootId,
            // and obtainItem creates the root if it is missing too.
            if (!items.containsKey(selectedId)) {
                restoreId = rootId;
            }
            selected = obtainItem(restoreId);
            // Stamping lastSeen makes a select of this id within the next five minutes skip
            // listener.openBoard.
            selected.lastSeen = System.currentTimeMillis();
        }

        // The focus moves to the item that now stands under its id, or is dropped with it.
        if (focused != null) {
            // Looked up again by id because a replaced item is a new object and the old reference
            // would keep drawing stale data.
            focused = (BoardItem) items.get(focused.itemId);
            if (focused == null) {
                moving = false;
            }
        }

        // Every item is re-laid so rebuilt items, whose offsets start at zero, get pixel positions
        // for the current view.
        layoutItems();
    }

    public final void mergeItem(Hashtable properties) {
        String itemId = (String) properties.get("id");
        BoardItem item = obtainItem(itemId);
        item.applyProperties(properties);
        // Unlike replaceItems, nothing is pruned and only this one item is re-laid.
        item.layout(viewWidth, viewHeight);
    }

    private void layoutItems() {
        Enumeration enumeration = items.elements();
        while (enumeration.hasMoreElements()) {
            BoardItem item = (BoardItem) enumeration.nextElement();
            item.layout(viewWidth, viewHeight);
        }
    }

    /**
     * Linear scan of all items; the order follows Hashtable enumeration, so which child counts as
     * first is not defined by position.
     */
    private Vector childrenOf(BoardItem parent) {
        String parentId = parent.itemId;
        Vector children = new Vector();
        Enumeration enumeration = items.elements();
        while (enumeration.hasMoreElements()) {
            BoardItem item = (BoardItem) enumeration.nextElement();
            if (item.parentId != null && item.parentId.equals(parentId)) {
                children.addElement(item);
            }
        }
        return children;
    }

    /**
     * Switches the full-screen board and asks the listener to load it at most once per five
     * minutes. A null id keeps the current selection and reloads it unconditionally.
     */
    public final void select(String itemId) {
        long now;
        long fiveMinutesAgo;
        now = System.currentTimeMillis();
        fiveMinutesAgo = now - 300000L;

        if (itemId != null) {
            selected = obtainItem(itemId);
            // A new item's lastSeen of -360000 lies more than 300000 ms before any real clock
            // value, so the first select of any id always calls openBoard.
            if (selected.lastSeen < fiveMinutesAgo) {
                selected.lastSeen = now;
                listener.openBoard(selected.itemId);
            }
        } else {
            if (selected != null) {
                listener.openBoard(selected.itemId);
            }
        }
        // Clearing focus and re-laying items before the type-9 message is queued means the next
        // paint shows the new board with no highlight.
        focused = null;
        layoutItems();
        Message renderMsg = new Message();
        renderMsg.type = 9;
        listener.enqueue(renderMsg);
    }

    // --- navigation helpers ---

    private void applyArrowKey(Message event) {
        if (event.type == 1) {
            selected.scroll(30);
            event.done = true;
            return;
        }
        if (event.type == 2) {
            selected.scroll(-30);
            event.done = true;
            return;
        }
        if (event.type == 5) {
            selected.scroll(120);
            event.done = true;
            return;
        }
        if (event.type == 4) {
            selected.scroll(-120);
            event.done = true;
        }
    }

    // --- keyboard handling ---

    public final void handleKey(FormCanvas canvas, Message event) {
        Vector sibs;
        // The shortcuts in the first switch below work even when inactive. Those that set index
        // and action leave done false.
        if (selected == null) {
            // Keys do nothing until a board has been selected.
            return;
        }

        // Key shortcuts
        if (event.type == 20) {
            switch (event.keyCode) {
                case Canvas.KEY_NUM4:
                case 'V':
                case 'v':
                    toggleActive();
                    event.done = true;
                    break;
                case Canvas.KEY_NUM9:
                case 'C':
                case 'c':
                    event.index = 3;
                    event.action = 3;
                    break;
                case Canvas.KEY_NUM5:
                case 'R':
                case 'r':
                    event.index = 6;
                    event.action = 3;
                    break;
                case Canvas.KEY_NUM7:
                case 'E':
                case 'e':
                    event.index = 2;
                    event.action = 3;
                    break;
                default:
                    break;
            }
        }

        // Inactive mode skips focus and move handling altogether.
        if (!active) {
            applyArrowKey(event);
            return;
        }

        if (event.type == 20) {
            switch (event.keyCode) {
                case Canvas.KEY_NUM6:
                case 'N':
                case 'n':
                    event.index = 1;
                    event.action = 3;
                    break;
                default:
                    break;
            }
        }

        // The children of the selected board, among which focus moves.
        sibs = childrenOf(selected);

        // A board with no children cannot hold focus or move anything, so move mode is ended and
        // arrows scroll the text instead.
        if (sibs.size() <= 0) {
            moving = false;
            applyArrowKey(event);
            return;
        }

        // The first key after select only establishes focus and is consumed: the child remembered
        // in lastSelectedId when still present, else the first enumerated child.
        if (focused == null) {
            focused = (BoardItem) sibs.firstElement();
            // Restore last selected sibling
            String lastId = selected.lastSelectedId;
            Enumeration restEnum = sibs.elements();
            while (restEnum.hasMoreElements()) {
                BoardItem candidate = (BoardItem) restEnum.nextElement();
                if (candidate.itemId.equals(lastId)) {
                    focused = candidate;
                    break;
                }
            }
            selected.lastSelectedId = focused.itemId;
            event.done = true;
            return;
        }

        // Additional key shortcuts when focused
        if (event.type == 20) {
            switch (event.keyCode) {
                case 'M':
                case 'm':
                case Canvas.KEY_NUM2:
                    // Leaving move mode with a focused item sets index 4, the same request sent
                    // when type 3 ends a move.
                    if (moving && focused != null) {
                        event.index = 4;
                        event.action = 3;
                    }
                    moving = !moving;
                    event.done = true;
                    break;
                case 'D':
                case 'd':
                case Canvas.KEY_NUM8:
                    if (focused != null) {
                        event.index = 5;
                        event.action = 3;
                    }
                    event.done = true;
                    break;
                default:
                    break;
            }
        }

        // Moves step 500 units, one twentieth of the 10000-unit board; layout clamps to 0..8000,
        // so with top at 7800 a down step gives 8000. Any other event type returns here, so focus
        // cannot change while moving.
        if (moving) {
            if (event.type == 1) {
                focused.top += 500;
                focused.layout(viewWidth, viewHeight);
                event.done = true;
                return;
            }
            if (event.type == 2) {
                focused.top -= 500;
                focused.layout(viewWidth, viewHeight);
                event.done = true;
                return;
            }
            if (event.type == 4) {
                focused.left -= 500;
                focused.layout(viewWidth, viewHeight);
                event.done = true;
                return;
            }
            if (event.type == 5) {
                focused.left += 500;
                focused.layout(viewWidth, viewHeight);
                event.done = true;
                return;
            }
            if (event.type == 3) {
                event.index = 4;
                event.action = 3;
                moving = false;
                event.done = true;
            }
            return;
        }

        // Directional navigation
        Enumeration navEnum = sibs.elements();
        // The focused item's right and bottom edges are the reference point that distanceTo
        // measures candidates against.
        int curRight = focused.getRight();
        int curBottom = focused.getBottom();
        int bestDist;
        int dist;
        BoardItem bestItem = focused;
        BoardItem candidate = null;

        // Cleared for every event that reaches this point, so a remembered child survives only if
        // it was entered by type 3 and the user came back through selectParent.
        selected.lastSelectedId = null;

        // Down keeps only candidates whose bottom edge lies lower. Weights 10 and 6 make
        // horizontal offset cost more than vertical, and when nothing qualifies the text scrolls
        // instead.
        if (event.type == 1) {
            // down
            bestDist = 200000000;
            while (navEnum.hasMoreElements()) {
                candidate = (BoardItem) navEnum.nextElement();
                if (!candidate.itemId.equals(focused.itemId) && candidate.getBottom() > curBottom) {
                    // Example: reference (3000, 3000) and a candidate with left 2500 and top 4000
                    // give dx = -500 and dy = -2000, so 5000 + 12000 = 17000.
                    dist = candidate.distanceTo(curRight, curBottom, 10, 6);
                    if (dist < bestDist) {
                        bestDist = dist;
                        bestItem = candidate;
                    }
                }
            }
            if (focused.itemId.equals(bestItem.itemId)) {
                applyArrowKey(event);
            } else {
                focused = bestItem;
            }
            event.done = true;
            return;
        }

        if (event.type == 2) {
            // up
            bestDist = 200000000;
            while (navEnum.hasMoreElements()) {
                candidate = (BoardItem) navEnum.nextElement();
                if (!candidate.itemId.equals(focused.itemId) && candidate.getBottom() < curBottom) {
                    dist = candidate.distanceTo(curRight, curBottom, 10, 6);
                    if (dist < bestDist) {
                        bestDist = dist;
                        bestItem = candidate;
                    }
                }
            }
            if (focused.itemId.equals(bestItem.itemId)) {
                applyArrowKey(event);
            } else {
                focused = bestItem;
            }
            event.done = true;
            return;
        }

        // Left and right swap the weights to favour alignment on the vertical axis and have no
        // scroll fallback: with no candidate, focus stays put.
        if (event.type == 4) {
            // left
            bestDist = 200000000;
            while (navEnum.hasMoreElements()) {
                candidate = (BoardItem) navEnum.nextElement();
                if (!candidate.itemId.equals(focused.itemId) && candidate.getRight() < curRight) {
                    dist = candidate.distanceTo(curRight, curBottom, 6, 10);
                    if (dist < bestDist) {
                        bestDist = dist;
                        bestItem = candidate;
                    }
                }
            }
            focused = bestItem;
            event.done = true;
            return;
        }

        if (event.type == 5) {
            // right
            bestDist = 200000000;
            while (navEnum.hasMoreElements()) {
                candidate = (BoardItem) navEnum.nextElement();
                if (!candidate.itemId.equals(focused.itemId) && candidate.getRight() > curRight) {
                    dist = candidate.distanceTo(curRight, curBottom, 6, 10);
                    if (dist < bestDist) {
                        bestDist = dist;
                        bestItem = candidate;
                    }
                }
            }
            focused = bestItem;
            event.done = true;
            return;
        }

        // Type 3 remembers the focused child on the current board, then descends into it, which
        // clears focus and may call openBoard.
        if (event.type == 3) {
            selected.lastSelectedId = focused.itemId;
            select(focused.itemId);
            event.done = true;
        }
    }

    // --- rendering ---

    public final void paint(FormCanvas canvas, int clipX, int clipY, int clipW, int clipH) {
        // Requires selected to be non-null; its fill covers the whole clip before any child box is
        // drawn.
        selected.draw(canvas, clipX, clipY, clipW, clipH);

        if (active) {
            // A size change re-lays every item, because offsets are fractions of the view size.
            if (viewWidth != clipW || viewHeight != clipH) {
                viewWidth = clipW;
                viewHeight = clipH;
                layoutItems();
            }

            // Child boxes are 2000/10000 of the view: a 240x320 clip gives 48x64 pixel boxes.
            int childWidth = 2000 * clipW / 10000;
            int childHeight = 2000 * clipH / 10000;

            // Draw children
            Enumeration childEnum = items.elements();
            while (childEnum.hasMoreElements()) {
                BoardItem child = (BoardItem) childEnum.nextElement();
                if (child.parentId != null && child.parentId.equals(selected.itemId)) {
                    // drawBox narrows the clip to its box, so the clip is reset before each
                    // child.
                    canvas.setClip(clipX, clipY, clipW, clipH);
                    // The focused child is skipped here so it can be drawn last, above its
                    // siblings.
                    if (focused != null && focused.itemId.equals(child.itemId)) {
                        continue;
                    }
                    child.drawBox(canvas, clipX, clipY, childWidth, childHeight);
                }
            }

            canvas.setClip(clipX, clipY, clipW, clipH);

            // Draw focused item on top
            if (focused != null && focused.parentId.equals(selected.itemId)) {
                canvas.setClip(clipX, clipY, clipW, clipH);
                // drawFocus pulls its frame 4 pixels out from the box and shrinks the inner box by
                // 8, so the box keeps the size of its unfocused siblings.
                focused.drawFocus(canvas, clipX, clipY, childWidth + 8, childHeight + 8);

                if (moving) {
                    // The sprite is placed 16 pixels up and left of the focused box's centre.
                    int spriteX = clipX + childWidth / 2 - 16 + focused.offsetX;
                    int spriteY = clipY + childHeight / 2 - 16 + focused.offsetY;
                    canvas.drawSprite(spriteX, spriteY, 4);
                }
            }
        }

        // Draw loading indicator
        if (loadingCount > 0 || loadingText != null) {
            canvas.setClip(clipX, clipY, clipW, clipH);
            canvas.setFont(2);

            int indicatorH = 4 + FormCanvas.getFontHeight(2);
            String displayText = "Loading...";
            if (loadingText != null) {
                displayText = loadingText;
            }

            int textW = canvas.textWidth(displayText);

            // Background
            canvas.setDrawColor(0);
            // The black background's right edge sits 2 pixels inside the clip, and the text is
            // inset 2 pixels inside the background.
            canvas.fillRect(clipX + clipW - textW - 6, clipY + 2, textW + 4, indicatorH);

            // Text
            canvas.setDrawColor(0xFFFFFF);
            canvas.drawAligned(displayText, clipX + clipW - textW - 4, clipY + 4, 0);
        }
    }
}
