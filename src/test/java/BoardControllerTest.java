import java.util.Hashtable;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** The board's rules: which notes a refresh keeps, how keys move the focus and a moving note. */
public class BoardControllerTest {
    private BoardController board;

    @Before
    public void loadBoard() {
        board = new BoardController(new AppController(null));
        board.setRootId("1");
        board.select("1");
        board.replaceItems(boards(new String[][] {
            {"1", null, "0", "0"}, {"2", "1", "2000", "2000"}, {"3", "1", "2000", "4500"},
            {"4", "1", "4000", "3000"}, {"5", "2", "0", "0"}}));
    }

    private static Vector<Hashtable<String, String>> boards(String[][] rows) {
        Vector<Hashtable<String, String>> out = new Vector<>();
        for (String[] row : rows) {
            Hashtable<String, String> board = new Hashtable<>();
            board.put("id", row[0]);
            if (row[1] != null) {
                board.put("parent_board_id", row[1]);
            }
            board.put("left", row[2]);
            board.put("top", row[3]);
            board.put("body", "note " + row[0]);
            out.addElement(board);
        }
        return out;
    }

    private Message key(int type, int keyCode) {
        Message m = new Message();
        m.type = type;
        m.keyCode = keyCode;
        board.handleKey(null, m);
        return m;
    }

    /** Moves the focus up until it rests on the top note, 2. */
    private void focusTopNote() {
        for (int i = 0; i < 4; i++) {
            key(2, 0);
        }
        assertEquals("2", board.getFocusedId());
    }

    @Test
    public void refreshDropsTheDescendantsMissingFromIt() {
        board.select("5");
        board.replaceItems(boards(new String[][] {{"2", "1", "2000", "2000"}}));
        // Note 5 went with the refresh of its parent, so the root is shown again.
        assertEquals("1", board.getSelectedId());
        assertEquals("note 1", board.getSelectedText());
    }

    @Test
    public void refreshMovesTheFocusToTheNewCopyOfTheNoteOrDropsIt() {
        focusTopNote();
        board.replaceItems(boards(new String[][] {{"2", "1", "6000", "2000"}}));
        assertEquals("6000", board.getFocusedX());
        board.replaceItems(boards(new String[][] {{"1", null, "0", "0"}, {"3", "1", "2000", "4500"}}));
        assertEquals("0", board.getFocusedId());
    }

    @Test
    public void arrowsPreferTheSameColumnAndRowAndStayAtTheEdge() {
        focusTopNote();
        key(1, 0);
        assertEquals("3", board.getFocusedId());
        key(1, 0);
        assertEquals("3", board.getFocusedId());
        focusTopNote();
        key(5, 0);
        assertEquals("4", board.getFocusedId());
        key(4, 0);
        assertEquals("2", board.getFocusedId());
    }

    @Test
    public void movingStepsTheNoteWithinTheBoardAndFireAsksToStore() {
        focusTopNote();
        board.setMoving(true);
        key(5, 0);
        key(1, 0);
        assertEquals("2500", board.getFocusedX());
        assertEquals("2500", board.getFocusedY());
        for (int i = 0; i < 20; i++) {
            key(5, 0);
        }
        assertEquals("8000", board.getFocusedX());
        Message fire = key(3, 0);
        assertEquals(3, fire.action);
        assertEquals(4, fire.index);
        assertEquals("2", board.getFocusedId());
    }

    @Test
    public void hiddenNotesLeaveOnlyTheBoardShortcuts() {
        focusTopNote();
        assertEquals(1, key(20, '6').index);
        key(20, '4');
        assertEquals(0, key(20, '6').action);
        assertEquals(0, key(20, '8').action);
        assertEquals(3, key(20, '9').index);
        key(20, '4');
        assertEquals(5, key(20, '8').index);
    }
}
