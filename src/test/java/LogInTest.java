import org.junit.BeforeClass;
import org.junit.Test;

/** Log in and browsing boards against the stub notes service. */
public class LogInTest extends MidletTestCase {
    static final String PASSWORD = "secret1";

    @BeforeClass
    public static void startService() throws Exception {
        startStub("walrus", PASSWORD, "badger", PASSWORD);
    }

    @Test
    public void logInShowsTheRootBoard() throws Exception {
        String cookie = stubLogin("walrus", PASSWORD);
        stubUpdateBody(cookie, rootId(cookie), "Walrus home board \ud83d\ude00");
        logIn("walrus", PASSWORD);
        waitFor("Walrus home board \ud83d\ude00");
    }

    @Test
    public void wrongPasswordIsReported() throws Exception {
        saveSettings("walrus", "notsecret");
        key(FIRE);
        waitFor("Wrong username or password");
    }

    @Test
    public void connectionErrorWithoutServer() throws Exception {
        proxyTo(closedPort());
        try {
            saveSettings("walrus", PASSWORD);
            key(FIRE);
            waitFor("Connection error");
        } finally {
            proxyTo(stubPort);
        }
    }

    @Test
    public void lapsedSessionLogsInAgain() throws Exception {
        logIn("walrus", PASSWORD);
        restartStub();
        String cookie = stubLogin("walrus", PASSWORD);
        stubUpdateBody(cookie, rootId(cookie), "Board after restart");
        key('6');
        waitFor("Error");
        key('5');
        waitFor("Board after restart");
    }

    @Test
    public void arrowsMoveFocusFireOpensAndUpReturns() throws Exception {
        String cookie = stubLogin("badger", PASSWORD);
        String root = rootId(cookie);
        stubUpdateBody(cookie, root, "Badger root");
        String alpha = stubCreate(cookie, root, "Alpha note", 1000, 1000, "rgb(255,255,153)");
        stubCreate(cookie, root, "Beta note", 5000, 5000, "rgb(255,255,153)");
        stubCreate(cookie, alpha, "Gamma note", 3000, 3000, "rgb(168,207,255)");
        logIn("badger", PASSWORD);
        waitFor("Badger root");
        // Up from either note ends on the upper one; down then goes to the lower one.
        key(UP);
        assertEventually("the upper note has the focus", () -> focusedX() == noteX(1000));
        key(DOWN);
        assertEventually("the lower note has the focus", () -> focusedX() == noteX(5000));
        key(UP, FIRE);
        waitFor("Alpha note");
        assertEventually("the note's own note is drawn", () -> shows(0xA8CFFF));
        key(LEFT_SOFT);
        waitFor("Badger root");
    }
}
