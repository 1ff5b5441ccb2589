import java.util.Hashtable;

import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The note actions of the board, from the actions menu and the key shortcuts, against the stub. */
public class NoteActionsTest extends MidletTestCase {
    static final String PASSWORD = "secret1";
    static final int NOTE = 0xFFFF99;
    static final String[] USERS = {"creator", "editor", "writer", "painter", "shifter", "nomover", "remover",
        "refresher", "toggler", "homebody", "shortcuts"};

    private String cookie;
    private String root;

    @BeforeClass
    public static void startService() throws Exception {
        String[] accounts = new String[USERS.length * 2];
        for (int i = 0; i < USERS.length; i++) {
            accounts[i * 2] = USERS[i];
            accounts[i * 2 + 1] = PASSWORD;
        }
        startStub(accounts);
    }

    /** Logs in to the stub as the account, to read and change its boards. */
    private void account(String user) throws Exception {
        cookie = stubLogin(user, PASSWORD);
        root = rootId(cookie);
    }

    /** Gives the account a root text and a note, then logs in with it. */
    private String boardWithNote(String user, String rootText) throws Exception {
        account(user);
        stubUpdateBody(cookie, root, rootText);
        String note = stubCreate(cookie, root, "A note", 1000, 1000, "rgb(255,255,153)");
        logIn(user, PASSWORD);
        waitFor(rootText.substring(0, 9));
        return note;
    }

    private Hashtable<String, Hashtable<?, ?>> stored() throws Exception {
        return stubBoards(cookie, root);
    }

    private void action(String label) throws Exception {
        key(RIGHT_SOFT);
        waitFor("Actions");
        choose(label);
    }

    /** Waits for the stub to hold this value for the board. */
    private void waitForStored(String id, String field, String value) throws Exception {
        assertEventually("the service holds " + field + " " + value,
                () -> stored().get(id) != null && value.equals(stored().get(id).get(field)));
    }

    private void waitForCount(int count) throws Exception {
        assertEventually("the service holds " + count + " boards", () -> stored().size() == count);
    }

    private void waitForNotes(boolean shown) throws Exception {
        assertEventually(shown ? "notes are drawn" : "no note is drawn", () -> shows(NOTE) == shown);
    }

    private void waitForFocus(int left) throws Exception {
        assertEventually("the note at " + left + " has the focus", () -> focusedX() == noteX(left));
    }

    @Test
    public void newNoteAppearsOnScreenAndInTheService() throws Exception {
        account("creator");
        logIn("creator", PASSWORD);
        waitForNotes(false);
        action("New note");
        waitForCount(2);
        waitForNotes(true);
    }

    @Test
    public void openEditsTheBoardTextAndSaveStoresIt() throws Exception {
        boardWithNote("editor", "Text to edit");
        action("Open");
        waitFor("Edit note: Text to edit");
        ((TextBox) current()).setString("Edited \"text\" \ud83d\ude00\nsecond line");
        command("Save");
        waitFor("second line");
        waitForStored(root, "body", "Edited \"text\" \ud83d\ude00\nsecond line");
    }

    @Test
    public void tooLongTextOpensTheTooLongScreen() throws Exception {
        StringBuffer text = new StringBuffer("Long");
        while (text.length() < 4096) {
            text.append(" word");
        }
        boardWithNote("writer", text.toString());
        action("Open");
        waitFor("too long");
        key(RIGHT_SOFT);
        waitFor("Actions");
    }

    @Test
    public void colourSwatchIsStoredForTheBoard() throws Exception {
        boardWithNote("painter", "Colour me");
        action("Colour");
        waitFor("Colour");
        key(DOWN, DOWN, DOWN, DOWN, FIRE);
        waitForStored(root, "color", "rgb(168,207,255)");
        assertEventually("the board is drawn in that colour", () -> shows(0xA8CFFF));
    }

    @Test
    public void moveArrowsAndFireStoreThePosition() throws Exception {
        String note = boardWithNote("shifter", "Move things");
        action("Move");
        key(RIGHT, RIGHT, DOWN);
        waitForFocus(2000);
        key(FIRE);
        waitForStored(note, "left", "2000");
        waitForStored(note, "top", "1500");
    }

    @Test
    public void moveWithoutNoteAsksToSelectOne() throws Exception {
        account("nomover");
        stubUpdateBody(cookie, root, "Empty board");
        logIn("nomover", PASSWORD);
        waitFor("Empty board");
        action("Move");
        waitFor("Select a note first");
        key(RIGHT_SOFT);
        waitFor("Empty board");
    }

    @Test
    public void deleteAsksFirstAndYesRemovesTheNote() throws Exception {
        String note = boardWithNote("remover", "Delete things");
        action("Delete");
        waitFor("Delete this note?");
        key(RIGHT_SOFT);
        waitFor("Delete things");
        waitForNotes(true);
        assertTrue(stored().containsKey(note));
        action("Delete");
        waitFor("Delete this note?");
        key(LEFT_SOFT);
        waitForCount(1);
        waitFor("Delete things");
        waitForNotes(false);
    }

    @Test
    public void refreshShowsAChangeMadeElsewhere() throws Exception {
        boardWithNote("refresher", "Before refresh");
        stubUpdateBody(cookie, root, "Changed elsewhere");
        action("Refresh");
        waitFor("Changed elsewhere");
    }

    @Test
    public void showNotesTogglesTheNotesOffAndOn() throws Exception {
        boardWithNote("toggler", "Toggle notes");
        waitForNotes(true);
        action("Show notes");
        waitFor("Disabled");
        key(RIGHT_SOFT);
        waitFor("Toggle notes");
        waitForNotes(false);
        action("Show notes");
        waitFor("Enabled");
        key(RIGHT_SOFT);
        waitFor("Toggle notes");
        waitForNotes(true);
    }

    @Test
    public void homeReturnsToMenuWhereNotesOpensTheBoard() throws Exception {
        boardWithNote("homebody", "Home board");
        action("Home");
        String menu = waitFor("Notes");
        assertFalse(menu, menu.contains("Log in"));
        key(UP, UP, UP, FIRE);
        waitFor("Home board");
    }

    @Test
    public void keyShortcutsReachTheActions() throws Exception {
        String note = boardWithNote("shortcuts", "Shortcut board");
        waitForFocus(1000);
        key('2', RIGHT, '2');
        waitForStored(note, "left", "1500");
        key('8');
        waitFor("Delete this note?");
        key(LEFT_SOFT);
        waitForCount(1);
        key('6');
        waitForCount(2);
        key('7');
        waitFor("Edit note: Shortcut board");
        command("Cancel");
        key('9');
        waitFor("Colour");
        key(RIGHT_SOFT);
        waitFor("Shortcut board");
        waitForNotes(true);
        key('4');
        waitForNotes(false);
        key('4');
        waitForNotes(true);
        stubUpdateBody(cookie, root, "Refreshed board");
        key('5');
        waitFor("Refreshed board");
    }
}
