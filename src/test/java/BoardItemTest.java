import java.util.Hashtable;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** The colours, positions and note text rules that a board's notes are drawn by. */
public class BoardItemTest {

    @Test
    public void parsesCssColours() {
        assertEquals(0xFF0000, BoardItem.parseColor("rgb(255,0,0)"));
        assertEquals(0x0102FF, BoardItem.parseColor(" rgb( 1 , 2 , 255 ) "));
        assertEquals(0xAA00CC, BoardItem.parseColor("#a0c"));
        assertEquals(0x10A0FF, BoardItem.parseColor("#10a0ff"));
        assertEquals(0xFF0000, BoardItem.parseColor("blue"));
    }

    @Test
    public void layoutClampsThePositionAndScalesItToTheView() {
        Hashtable<String, String> properties = new Hashtable<>();
        properties.put("left", "-300");
        properties.put("top", "9000");
        BoardItem item = new BoardItem("7");
        item.applyProperties(properties);
        item.layout(240, 320);
        assertEquals(0, item.left);
        assertEquals(8000, item.top);
        assertEquals(0, item.offsetX);
        assertEquals(256, item.offsetY);
        item.left = 5000;
        item.layout(240, 320);
        assertEquals(120, item.offsetX);
    }

    @Test
    public void noteBoxTextIsCutBlankedAndTrimmedButTheBodyIsKept() {
        StringBuffer body = new StringBuffer("  #title#  ");
        while (body.length() < 120) {
            body.append('x');
        }
        Hashtable<String, String> properties = new Hashtable<>();
        properties.put("body", body.toString());
        properties.put("parent_board_id", "3");
        BoardItem item = new BoardItem("7");
        item.applyProperties(properties);
        assertEquals(body.toString(), item.getText());
        assertEquals("title   " + body.substring(11, 100), new String(item.displayText));
        assertEquals("3", item.parentId);
    }
}
