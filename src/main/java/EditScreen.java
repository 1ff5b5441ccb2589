/*
 * Presents one of three text-entry boxes (username, password or note), chosen by a screen id, and
 * turns Save and Cancel presses into Message objects queued on the AppController. setScreen must
 * run before getScreen, setText or getText, since those read currentBox, which stays null until an
 * id from 1100 to 1102 is set. Save with text shorter than minLength shows an error Alert instead
 * of queuing anything.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class EditScreen implements CommandListener {

	private int screenId;
	private AppController controller;
	private Alert alert;
	private TextBox currentBox, usernameBox, passwordBox, noteBox;
	private int minLength;
	private int maxLength;
	private Command cancelCommand, saveCommand;

	public EditScreen(AppController controller) {
		// -1 matches neither the alert id 1000 nor the range from 1100 up, so getScreen returns
		// null until setScreen runs.
		screenId = -1;
		this.controller = controller;

		createTextBoxes();
		createAlert();
	}

	/**
	 * Ids other than 1100 to 1102 leave currentBox unchanged but still update screenId; for
	 * example, 1000 makes getScreen return the alert while currentBox keeps its last box.
	 */
	public final void setScreen(int newScreenId) {
		if (newScreenId == 1100) {
			currentBox = usernameBox;
		}

		if (newScreenId == 1101) {
			currentBox = passwordBox;
		}

		if (newScreenId == 1102) {
			currentBox = noteBox;
		}

		screenId = newScreenId;
	}

	private void createAlert() {
		if (alert != null) {
			return;
		}
		alert = new Alert("Error");
	}

	private void createTextBoxes() {
		if (currentBox != null) {
			return;
		}

		// One Cancel and one Save command are shared by all three boxes, so commandAction tells
		// them apart by command type, not by box.
		cancelCommand = new Command("Cancel", Command.BACK, 1);
		saveCommand = new Command("Save", Command.OK, 1);

		usernameBox = new TextBox("Edit username", "", 20, TextField.NON_PREDICTIVE);
		usernameBox.addCommand(cancelCommand);
		usernameBox.addCommand(saveCommand);
		usernameBox.setCommandListener(this);

		passwordBox = new TextBox("Edit password", "", 16, TextField.PASSWORD);
		passwordBox.addCommand(cancelCommand);
		passwordBox.addCommand(saveCommand);
		passwordBox.setCommandListener(this);

		noteBox = new TextBox("Edit note", "", 4096, TextField.ANY);
		noteBox.addCommand(cancelCommand);
		noteBox.addCommand(saveCommand);
		noteBox.setCommandListener(this);

		// Records the size the note box was actually given, which the device may set lower than
		// the requested 4096.
		maxLength = noteBox.getMaxSize();
	}

	public final Displayable getScreen() {
		if (screenId == 1000) {
			return alert;
		}

		// Any id of 1100 or more returns currentBox, so an id above 1102 returns whichever box was
		// last selected.
		if (screenId >= 1100) {
			return currentBox;
		}

		return null;
	}

	public final int getMaxNoteSize() {
		return maxLength;
	}

	public final void setText(String text) {
		currentBox.setString(text);
	}

	public final String getText() {
		return currentBox.getString();
	}

	public final void setMinLength(int length) {
		minLength = length;
	}

	public final void commandAction(Command c, Displayable d) {
		if (c.getCommandType() == Command.OK) {
			Message msg = new Message();
			// With minLength 6, a 4-character entry shows the alert for 6 seconds and nothing is
			// queued; after the alert, the display returns to the screen that was current.
			if (getText().length() < minLength) {
				alert.setString("Introduced text needs to be at least " + minLength + " characters long");
				alert.setTimeout(6000);
				alert.setType(AlertType.ERROR);
				Display.getDisplay(controller.getMidlet()).setCurrent(alert);
				return;
			}
			// Save enqueues action 1 and Cancel enqueues action 2, with no text attached to the
			// message.
			msg.action = 1;
			controller.enqueue(msg);
		} else {
			if (c.getCommandType() == Command.BACK) {
				Message msg = new Message();
				msg.action = 2;
				controller.enqueue(msg);
			}
		}
	}
}
