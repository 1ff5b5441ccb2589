import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator's headless host inside the test JVM, presses keys as a user
 * would and reads back what the user sees. Also starts the stub notes service of stubs/ on a free
 * loopback port and points the app's HTTP proxy at it.
 */
public abstract class MidletTestCase {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    private static Process stub;
    private static String[] stubAccounts;
    static int stubPort;
    protected MIDlet midlet;

    @Before
    public void startMidlet() throws Exception {
        final MIDlet old = MIDletBridge.getCurrentMIDlet();
        Thread host = new Thread(() -> Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Main"}));
        host.setDaemon(true);
        host.start();
        for (int i = 0; i < 200 && (midlet == null || midlet == old); i++) {
            Thread.sleep(50);
            midlet = MIDletBridge.getCurrentMIDlet();
        }
        // Display.getDisplay makes a Display for a MIDlet that has none, and two threads doing so at
        // once leave the app's screen on a lost one; so the screen is read once the app made it.
        for (int i = 0; i < 200 && (MIDletBridge.getMIDletAccess(midlet).getDisplayAccess() == null
                || !(current() instanceof FormCanvas)); i++) {
            Thread.sleep(50);
        }
        settle();
    }

    /** Starts the stub with the given accounts (name, password, ...) and routes the app to it. */
    static void startStub(String... accounts) throws Exception {
        stubAccounts = accounts;
        launchStub(0);
    }

    /** Starts the stub again on its port: same accounts, but no sessions and no notes. */
    static void restartStub() throws Exception {
        stub.destroy();
        stub.waitFor();
        launchStub(stubPort);
    }

    private static void launchStub(int port) throws Exception {
        String[] cmd = new String[stubAccounts.length + 3];
        cmd[0] = System.getProperty("java.home") + "/bin/java";
        cmd[1] = "stubs/NotesService.java";
        cmd[2] = String.valueOf(port);
        System.arraycopy(stubAccounts, 0, cmd, 3, stubAccounts.length);
        stub = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String line = new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine();
        stubPort = Integer.parseInt(line.substring(line.lastIndexOf(' ') + 1));
        proxyTo(stubPort);
    }

    static void proxyTo(int port) {
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    static int closedPort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @AfterClass
    public static void stopStub() {
        if (stub != null) {
            stub.destroy();
            stub = null;
        }
    }

    Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    FormCanvas canvas() {
        return (FormCanvas) current();
    }

    /** Presses a key on the shown canvas and waits until any slide it starts has ended. */
    void key(int... codes) throws Exception {
        for (int code : codes) {
            canvas().keyPressed(code);
            Thread.sleep(150);
            settle();
        }
    }

    private void settle() throws Exception {
        for (int i = 0; i < 100; i++) {
            if (!(current() instanceof FormCanvas) || paint().settled()) {
                return;
            }
            Thread.sleep(50);
        }
    }

    /** The text the user sees: what the canvas paints, a text box's title and text, an alert's text. */
    String screen() {
        Displayable d = current();
        if (d instanceof TextBox) {
            return d.getTitle() + ": " + ((TextBox) d).getString();
        }
        if (d instanceof Alert) {
            return d.getTitle() + ": " + ((Alert) d).getString();
        }
        return d instanceof FormCanvas ? paint().text.toString() : String.valueOf(d);
    }

    /** Waits for the screen to show the text, and fails with what it shows instead. */
    String waitFor(String text) throws Exception {
        assertEventually("expected '" + text + "' on the screen", () -> screen().contains(text));
        Thread.sleep(100);
        settle();
        return screen();
    }

    interface Check {
        boolean holds() throws Exception;
    }

    /** Polls the check for up to ten seconds and fails, naming what was awaited, if it never holds. */
    void assertEventually(String what, Check check) throws Exception {
        for (int i = 0; i < 200 && !check.holds(); i++) {
            Thread.sleep(50);
        }
        Assert.assertTrue(what + "; the screen shows: " + screen(), check.holds());
    }

    /** Chooses a command of the shown text box or alert, as its soft key would. */
    void command(String label) throws Exception {
        Displayable d = current();
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        commands.setAccessible(true);
        listener.setAccessible(true);
        for (Object c : (Vector<?>) commands.invoke(d)) {
            if (((Command) c).getLabel().equals(label)) {
                ((CommandListener) listener.invoke(d)).commandAction((Command) c, d);
                Thread.sleep(300);
                settle();
                return;
            }
        }
        Assert.fail("no command " + label + " on " + screen());
    }

    /** Moves down the shown menu to the item with this label and selects it. */
    void choose(String label) throws Exception {
        for (int i = 0; i < 20 && !label.equals(paint().focused); i++) {
            key(DOWN);
        }
        Assert.assertEquals(label, paint().focused);
        key(FIRE);
    }

    /** Opens settings from the main menu and saves the username and password there. */
    void saveSettings(String username, String password) throws Exception {
        key(DOWN, FIRE, FIRE);
        ((TextBox) current()).setString(username);
        command("Save");
        waitFor("Password");
        key(DOWN, FIRE);
        ((TextBox) current()).setString(password);
        command("Save");
        waitFor("Username");
        key(RIGHT_SOFT, UP);
    }

    /** Saves the account in settings and logs in; waits for the board screen. */
    void logIn(String username, String password) throws Exception {
        saveSettings(username, password);
        key(FIRE);
        waitFor("Actions");
    }

    /** Whether the canvas paints a rectangle in this colour. */
    boolean shows(int rgb) {
        for (int[] f : paint().fills) {
            if (f[4] == rgb) {
                return true;
            }
        }
        return false;
    }

    /** The x of the focused note on the board; its yellow frame starts 3 pixels left of it. */
    int focusedX() {
        for (int[] f : paint().fills) {
            if (f[4] == 0xFFFF00) {
                return f[0] + 3;
            }
        }
        return -1;
    }

    /** The x at which a note of this left (0 to 10000 of the board) is drawn. */
    int noteX(int left) {
        return left * canvas().getWidth() / 10000;
    }

    /** Paints the canvas into a recording graphics. */
    private Recorder paint() {
        Recorder g = new Recorder();
        canvas().paint(g);
        return g;
    }

    /** Keeps the text drawn and the rectangles filled. */
    static final class Recorder extends Graphics {
        static final int FOCUS = 0x606060;
        final StringBuilder text = new StringBuilder();
        final Vector<int[]> fills = new Vector<>();
        String focused;
        private int color;

        public void drawString(String s, int x, int y, int anchor) {
            if (focused == null && !fills.isEmpty() && fills.lastElement()[4] == FOCUS) {
                focused = s;
            }
            text.append(s).append('\n');
        }

        public void drawChars(char[] data, int offset, int length, int x, int y, int anchor) {
            text.append(data, offset, length).append(' ');
        }

        public void fillRect(int x, int y, int w, int h) {
            fills.addElement(new int[] {x, y, w, h, color});
        }

        /** Every screen paints its frame first; a slide paints two frames, one away from x 0. */
        boolean settled() {
            int frames = 0;
            for (int[] f : fills) {
                if (f[1] == 0 && f[2] == fills.firstElement()[2] && f[3] == fills.firstElement()[3]) {
                    frames += f[0] == 0 ? 1 : 2;
                }
            }
            return frames == 1;
        }

        public void setColor(int rgb) {
            color = rgb;
        }

        public void setClip(int x, int y, int w, int h) {
        }

        public void clipRect(int x, int y, int w, int h) {
        }

        public void setFont(Font font) {
        }

        public void drawRegion(Image src, int x, int y, int w, int h, int t, int dx, int dy, int anchor) {
        }
    }

    /** Posts to the stub as the app does and parses its JSON reply with the app's parser. */
    static Hashtable<?, ?> stubPost(String path, String json) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL("http://localhost:" + stubPort + path).openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        try (OutputStream out = conn.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        String reply = new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return (Hashtable<?, ?>) new JsonParser().parse(reply);
    }

    static String stubLogin(String username, String password) throws Exception {
        return (String) stubPost("/login/mobile", "{\"username\":\"" + username + "\",\"password\":\"" + password + "\"}").get("cookie");
    }

    static String rootId(String cookie) throws Exception {
        return (String) stubPost("/prefs/getfromauth", "{\"cookie\":\"" + cookie + "\"}").get("board_id");
    }

    /** The board and all its descendants as the stub holds them, keyed by id. */
    static Hashtable<String, Hashtable<?, ?>> stubBoards(String cookie, String id) throws Exception {
        Hashtable<String, Hashtable<?, ?>> out = new Hashtable<>();
        for (Object board : (Vector<?>) stubPost("/board/getdeep/" + id, "{\"cookie\":\"" + cookie + "\"}").get("boards")) {
            out.put((String) ((Hashtable<?, ?>) board).get("id"), (Hashtable<?, ?>) board);
        }
        return out;
    }

    static String stubCreate(String cookie, String parent, String body, int left, int top, String color) throws Exception {
        return (String) stubPost("/board/create", "{\"cookie\":\"" + cookie + "\",\"color\":\"" + color + "\",\"body\":\""
                + body + "\",\"parent_board_id\":\"" + parent + "\",\"left\":\"" + left + "\",\"top\":\"" + top + "\"}").get("id");
    }

    static void stubUpdateBody(String cookie, String id, String body) throws Exception {
        stubPost("/board/updatebody/" + id, "{\"cookie\":\"" + cookie + "\",\"body\":\"" + body + "\"}");
    }
}
