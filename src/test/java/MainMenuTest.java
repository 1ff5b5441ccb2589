import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

/** The main menu, settings and about, through the MIDlet in the headless host. */
public class MainMenuTest extends MidletTestCase {

    @Test
    public void menuKeysOpenSettingsAndAboutAndExitEnds() throws Exception {
        waitFor("Log in");
        key(DOWN, FIRE);
        waitFor("Username");
        key(RIGHT_SOFT, UP, UP, FIRE);
        waitFor("Version 1.0.5");
        key(RIGHT_SOFT);
        waitFor("Exit");
        canvas().keyPressed(RIGHT_SOFT);
        for (int i = 0; i < 200 && MIDletBridge.getCurrentMIDlet() == midlet; i++) {
            Thread.sleep(50);
        }
        assertNotSame("the MIDlet has ended", midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void logInWithDefaultUsernameOpensSettings() throws Exception {
        key(FIRE);
        String shown = waitFor("Settings");
        assertTrue(shown, shown.contains("Password"));
    }

    @Test
    public void settingsAreKeptInRecordStoreAndShown() throws Exception {
        saveSettings("walrus", "secret1");
        key(DOWN, FIRE);
        waitFor("walrus");
        assertEquals("walrus/secret1", storedSettings());
    }

    @Test
    public void shortUsernameIsRefusedAndCancelKeepsTheOldOne() throws Exception {
        key(DOWN, FIRE, FIRE);
        ((TextBox) current()).setString("abc");
        command("Save");
        waitFor("at least 6 characters");
        command("OK");
        waitFor("Edit username: abc");
        command("Cancel");
        String shown = waitFor("Settings");
        assertTrue(shown, shown.contains("username"));
        assertFalse(shown, shown.contains("abc"));
        assertEquals("username/a", storedSettings());
    }

    private String storedSettings() throws Exception {
        RecordStore rms = RecordStore.openRecordStore("prefs", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(rms.getRecord(1)));
        rms.closeRecordStore();
        return in.readUTF() + "/" + in.readUTF();
    }
}
