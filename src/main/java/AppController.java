/*
 * Runs a note-board client from one message loop. `start` loads the stored username and password,
 * builds the canvas and editor screens, then drains a shared `Vector` of `Message`s in batches,
 * handling each batch while holding the `lock` monitor. Other threads add messages through
 * `enqueue`. `handleMessage` routes each message by the current screen id: it switches screens
 * with `setScreen` and builds `NetConfig` requests for `RequestQueue`, whose replies come back as
 * messages tagged with the same action codes. When a batch reports done or throws, the loop queues
 * a quit request, waits for the network to stop and destroys the midlet.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

public final class AppController {

	private Main midlet;
	private Displayable currentDisplay;
	private FormCanvas canvas;
	private EditScreen editor;
	/**
	 * Starts at -1 so the first `setScreen` call counts as coming from no canvas screen and
	 * switches the canvas to full screen. Ids of 1000 and up are editor screens; lower ids are
	 * canvas screens.
	 */
	private int screenId = -1;
	
	private RequestQueue network;
	private BoardController boardModel;
	private Random random;
	
    /**
     * Used only as a monitor object. `runLoop` holds it while processing a batch, and `getLock`
     * hands the same object to code that must not run at the same time as message handling.
     */
    private String lock = ":o";
    private Vector messageQueue;
	/**
	 * Zero or less makes an empty queue wait with no limit; a positive value bounds the wait in
	 * milliseconds.
	 */
	private long waitTimeout;
	
	/**
	 * These defaults are also written to the record store on first run. Screen 1 compares
	 * `username` against "username" to send a user who has not set credentials to the settings
	 * screen.
	 */
	private String username = "username";
	private String password = "a";
	/**
	 * Set only by a successful login reply and copied into the JSON body of every board request.
	 */
	private String cookie = null;
	/**
	 * Filled from the "board_id" field of the settings reply. While it is null, screen 1 offers
	 * login instead of opening the board.
	 */
	private String boardId = null;
	
	
	/**
	 * The board model is built here and made the shared `Widget` renderer, so widgets can draw
	 * before any screen exists.
	 */
	public AppController(Main midlet) {
		this.midlet = midlet;
		this.messageQueue = new Vector();
		
		this.network = new RequestQueue(this);
		this.boardModel = new BoardController(this);
		this.random = new Random();
		Widget.renderer = boardModel;
	}
	

	public final void showCurrent() {
		Display.getDisplay(midlet).setCurrent(currentDisplay);
	}

	
	/**
	 * Settings load before the screens are built because screen 2 shows the username. `runLoop`
	 * blocks this thread until the app exits.
	 */
	public final void start() {
		loadSettings();
		
		initScreens();
		runLoop();
	}
	
	
	/**
	 * `currentDisplay` is set to the canvas before `setScreen(1, 0)`. Because `screenId` is still
	 * -1 at that call, `setScreen` takes its full-screen path and shows the canvas.
	 */
	private void initScreens() {
		this.canvas = new FormCanvas(this);
		this.editor = new EditScreen(this);
		
		this.currentDisplay = canvas;
		setScreen(1, 0);
	}
	
	
	public final Object getLock() {
		return lock;
	}
	
	
	/**
	 * Messages are taken outside `lock`, so only processing holds it. Any `Throwable` from a batch
	 * is printed and ends the loop, so the shutdown steps below run for both a normal exit and an
	 * error.
	 */
	private void runLoop() {
		boolean done = false;
		
		while (done == false) {
			Message[] messages = takeMessages();

			synchronized (lock) {
				try {
					done = processMessages(messages);
				}
				catch (Throwable e) {
					e.printStackTrace();	
					done = true;
				}
			}
		}
		
		// Exiting...
		NetConfig config = new NetConfig();
		// The quit flag goes through the same request queue as ordinary requests. Waiting for the
		// network thread to stop before `destroyApp` keeps a request from finishing after the
		// midlet is gone.
		config.quit = true;
		network.enqueue(config);
		
		network.awaitStopped();
		
		midlet.destroyApp(true);
	}

	
	//--------------------------------------------------------------------------
	// Public Methods
	//--------------------------------------------------------------------------
	
	public final Main getMidlet() {
		return midlet;
	}

	
	//--------------------------------------------------------------------------
	// Private Message Methods
	//--------------------------------------------------------------------------
	
	private Message[] takeMessages() {
		// Returns every queued message at once and empties the queue, so one wake-up may hand back
		// several messages in arrival order. Waiting and copying happen under the queue's monitor,
		// which `enqueue` also takes.
		Message[] array = null;
		
		synchronized (messageQueue) {
			if (messageQueue.size() == 0) {
				if (this.waitTimeout > 0) {
					try {
						// A type 8 message is appended after this wait however the wait ends. If
						// another message arrived through `notify`, the type 8 message sits behind
						// it in the same batch.
						messageQueue.wait(waitTimeout);
					}
					catch (InterruptedException e) {
					}
					
					// Timeout message:
					Message timeout = new Message();
					timeout.type = 8;
					messageQueue.addElement(timeout);
				}
				else {
					try {
						// If the wait returns with nothing queued, the returned array has length
						// zero and `runLoop` simply waits again.
						messageQueue.wait();
					}
					catch (InterruptedException e) {
					}	
				}
			}

			array = new Message[messageQueue.size()];
			messageQueue.copyInto(array);
			messageQueue.removeAllElements();			
		}

		return array;	
	}
	
	
	/**
	 * A null message is dropped. `notify` wakes the loop thread if it is blocked in
	 * `takeMessages`.
	 */
	public final void enqueue(Message m) {
		if (m == null)
			return;
		
		synchronized (messageQueue) {
			messageQueue.addElement(m);
			messageQueue.notify();
		}
	}	
	
	
	/**
	 * Read only when `takeMessages` finds the queue empty, so a new value takes effect at the next
	 * wait, not during one already under way.
	 */
	public final void setWaitTimeout(long timeoutMs) {
		this.waitTimeout = timeoutMs;
	}
	
	
	/**
	 * Each message goes to the canvas first and then to `handleMessage`. The results are OR-ed
	 * together, so an exit request partway through a batch still lets the rest of the batch run.
	 * Repaints are flushed once per batch rather than once per message.
	 */
	private boolean processMessages(Message[] messages) {
		boolean done = false;

		for (int i = 0; i < messages.length; i++) {
			canvas.handleEvent(messages[i]);
			done |= handleMessage(messages[i]);
		}
		
		canvas.flushRepaint();
		return done;
	}
	
	//--------------------------------------------------------------------------
	// Settings Methods
	//--------------------------------------------------------------------------
	
	
	private byte[] encodeSettings() throws Exception {
		// `writeUTF` puts a two-byte length before each string. The defaults "username" and "a"
		// therefore encode to 2+8 plus 2+1, which is 13 bytes.
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		DataOutputStream output = new DataOutputStream(bo);
		output.writeUTF(username);
		output.writeUTF(password);
		output.flush();
       
		byte[] data = bo.toByteArray();
		output.close();
		return data;
	}
	
	
	/**
	 * Must read the fields in the order `encodeSettings` writes them. If reading the password
	 * fails, `username` keeps the value it just read and the caller swallows the error.
	 */
	private void decodeSettings(byte[] data) throws Exception {
		ByteArrayInputStream bi = new ByteArrayInputStream(data);
		DataInputStream input = new DataInputStream(bi);
		username = input.readUTF();
		password = input.readUTF();
        input.close();
	}
	
	
	/**
	 * The defaults are restored first so that a missing or unreadable store leaves known values.
	 * An empty store is seeded with those defaults. Otherwise record id 1 is read, which is the id
	 * the store gives its first added record.
	 */
	private void loadSettings() {
		username = "username";
		password = "a";
		
		try {
			RecordStore rms = RecordStore.openRecordStore("prefs", true);

			// Look for stored record
			int count = rms.getNumRecords();

			// Not found, create the default prefs
			if (count <= 0) {
				byte[] data = encodeSettings();
				rms.addRecord(data, 0, data.length);
			}
			else {
				int recordId = 1;
				byte[] data = rms.getRecord(recordId);
				decodeSettings(data);
			}

			rms.closeRecordStore();
		}
		
		// Ignore any errors
		catch (Throwable t) {
		}
	}
	
	
	/**
	 * Adds the record when the store is empty and overwrites record 1 otherwise. Any failure is
	 * ignored, so the edited values stay in memory even if they are not saved.
	 */
	private void saveSettings() {
		try {
			RecordStore rms = RecordStore.openRecordStore("prefs", true);
			int recordId = 1;
			int count = rms.getNumRecords();
			byte[] data = encodeSettings();

			if (count <= 0)
				rms.addRecord(data, 0, data.length);
			else
				rms.setRecord(recordId, data, 0, data.length);

			rms.closeRecordStore();
		}
		catch (Throwable t) {
		}	
	}
	
	//--------------------------------------------------------------------------
	// Request Methods
	//--------------------------------------------------------------------------
	
	
	private void sendLogin() {
		// The old cookie is cleared before each login, so only a successful reply to this login
		// can set a new one.
		cookie = null;
		
		NetConfig r = new NetConfig();
		r.path = "/login/mobile";
		r.parseJson = true;
		r.action = 100;
		
		// The username and password pass through `JsonParser.escape` before being placed between
		// the quotes of the hand-built JSON body.
		r.body =
			"{ \"username\" : \"" +
			JsonParser.escape(username) +
			"\", \"password\" : \"" +
			JsonParser.escape(password) +
			"\" }";		

		network.enqueue(r);
	}
	
	
	/**
	 * Returns 0 after storing the cookie. It returns 1 when the request failed, the reply was not
	 * JSON or it had no status. It returns 2 when the status is not "ok" or no cookie came back.
	 * Each failure appends a marker to `progress`, which the error displays show.
	 */
	private int handleLoginResponse(NetConfig req) {
		
		if (req.failed) {
			req.progress = req.progress + " a";
			return 1;
		}
		
		if (req.json == null) {
			System.out.println("not json");
			req.progress = req.progress + " b";
			System.out.println("resp " + req.response);
			return 1;
		}
		
		String status = 
			(String)req.json.get("status");
		
		if (status == null) {
			req.progress = req.progress + " c";
			System.out.println("no status");
			return 1;
		}
		
		if (status.equals("ok") == false) {
			req.progress = req.progress + " X";
			System.out.println("st " + status);
			return 2;
		}
			
		// This local shadows the field, which is assigned only after the null check.
		String cookie = (String)req.json.get("cookie");
		
		if (cookie == null) {
			System.out.println("no cookie");
			req.progress = req.progress + " Y";
			return 2;
		}
		else {
			this.cookie = cookie;
		}
		
		return 0;
	}
	
	
	/**
	 * Sent after a successful login, with action 101. Its reply supplies the root board id.
	 */
	private void sendFetchSettings() {
		NetConfig r = new NetConfig();
		r.path = "/prefs/getfromauth";
		r.action = 101;
		r.parseJson = true;
		
		r.body = 
			"{ \"cookie\" : \"" +
			cookie +
			"\" }";
		
		network.enqueue(r);
	}
	
	
	/**
	 * Returns 0 after storing "board_id" into `boardId`. It returns 1 when the request failed, the
	 * reply was not JSON or the field is absent.
	 */
	private int handleBoardIdResponse(NetConfig req) {
		if (req.failed)
			return 1;
		
		if (req.json == null) {
			System.out.println("not json");
			return 1;
		}
		
		String id = (String)req.json.get("board_id");
		
		if (id == null) {
			System.out.println("no board_id");
			return 1;
		}
		else {
			boardId = id;
		}
		
		return 0;
	}
	
	
	/**
	 * Turns the loading indicator on and requests the board under `id` with action 103. The
	 * request is allowed three retries; `handleBoardsResponse` turns the indicator off again.
	 */
	public final void openBoard(String id) {
		if (boardModel != null)
			boardModel.changeLoading(true);
		
		NetConfig r = new NetConfig();
		r.path = "/board/getdeep/" + id;
		r.action = 103;
		r.parseJson = true;
		r.body = 
			"{ \"cookie\" : \"" +
			cookie + 
			"\" }";
		r.retries = 3;
		
		network.enqueue(r);
	}
	
	
	/**
	 * Turns loading off before checking anything, so it clears on every outcome. Returns 0 after
	 * replacing the board items, 1 when the transport failed, and 3 when the reply lacks JSON or a
	 * "boards" list; `dispatchResponse` treats 3 differently from 1.
	 */
	private int handleBoardsResponse(NetConfig req) {
		if (boardModel != null)
			boardModel.changeLoading(false);
		
		if (req.failed) {
			req.progress = req.progress + "-1";
			return 1;
		}
		
		if (req.json == null) {
			req.progress = req.progress + "-2";
			System.out.println("not json");
			return 3;
		}
		
		Vector boards = (Vector)req.json.get("boards");
		
		if (boards == null) {
			req.progress = req.progress + "-3";
			System.out.println("no boards");
			return 3;
		}

		boardModel.replaceItems(boards);
		
		return 0;
	}
	
	
	/**
	 * Sends the note's text (escaped) and color with action 104. It is used both after text
	 * editing and after a color change.
	 */
	private void updateBoardBody(String id, String text, String color) {
		if (boardModel != null)
			boardModel.changeLoading(true);
		
		NetConfig r = new NetConfig();
		r.path = "/board/updatebody/" + id;
		r.action = 104;
		r.parseJson = true;
		r.body = 
			"{ \"cookie\" : \"" +
			cookie + 
			"\", \"color\" : \"" +
			color +
			"\", \"body\" : \"" +
			JsonParser.escape(text) +
			"\" }";
		
		network.enqueue(r);
	}
	
	
	/**
	 * A "boards" list in the reply is optional; when present it replaces the model's items. A JSON
	 * reply without it still counts as success.
	 */
	private int handleUpdateBodyResponse(NetConfig req) {
		if (boardModel != null)
			boardModel.changeLoading(false);
		
		if (req.failed)
			return 1;
		
		if (req.json == null) {
			System.out.println("not json");
			return 1;
		}
		
		Vector boards = (Vector)req.json.get("boards");
		
		if (boards != null) {
			boardModel.replaceItems(boards);
		}

		return 0;
	}
	
	
	/**
	 * The coordinates travel in the URL path, and the body carries only the cookie.
	 */
	private void updateBoardPosition(String id, String x, String y) {
		if (boardModel != null)
			boardModel.changeLoading(true);
		
		NetConfig r = new NetConfig();
		r.path = "/board/updateposition/" + id + "/" + x + "/" + y;
		r.action = 106;
		r.parseJson = true;
		r.body = 
			"{ \"cookie\" : \"" +
			cookie + 
			"\" }";
		
		network.enqueue(r);
	}
	
	
	/**
	 * Only checks that a JSON reply arrived. The model is not updated from this reply.
	 */
	private int handleUpdatePositionResponse(NetConfig req) {
		if (boardModel != null)
			boardModel.changeLoading(false);
		
		if (req.failed)
			return 1;
		
		if (req.json == null) {
			System.out.println("not json");
			return 1;
		}
		
		return 0;
	}
	
	
	private void deleteBoard(String id) {
		if (boardModel != null)
			boardModel.changeLoading(true);
		
		NetConfig r = new NetConfig();
		r.path = "/board/delete/" + id;
		r.action = 107;
		r.parseJson = true;
		r.body = 
			"{ \"cookie\" : \"" +
			cookie + 
			"\" }";
		
		network.enqueue(r);
	}
	
	
	/**
	 * As with position updates, success means only a JSON reply. The note was already removed
	 * locally by `removeFocused` before the request was sent.
	 */
	private int handleDeleteResponse(NetConfig req) {
		if (boardModel != null)
			boardModel.changeLoading(false);
		
		if (req.failed)
			return 1;
		
		if (req.json == null) {
			System.out.println("not json");
			return 1;
		}
		
		return 0;
	}
	
	
	/**
	 * Creates a child note under `parentId` with action 105. The coordinates are sent as strings
	 * in the "left" and "top" fields.
	 */
	private void createBoard(
			String parentId, 
			String text, 
			String color,
			String x,
			String y) {
		
		if (boardModel != null)
			boardModel.changeLoading(true);
		
		NetConfig r = new NetConfig();
		r.path = "/board/create";
		r.action = 105;
		r.parseJson = true;
		r.body = 
			"{ \"cookie\" : \"" +
			cookie + 
			"\", \"color\" : \"" +
			color +
			"\", \"body\" : \"" +
			JsonParser.escape(text) +
			"\", \"parent_board_id\" : \"" +
			parentId + 
			"\", \"left\" : \"" +
			x +
			"\", \"top\" : \"" +
			y +
			"\" }";
		
		network.enqueue(r);
	}
	
	
	/**
	 * Any "boards" list replaces the items first. The reply is then merged in as a single item
	 * only when it carries an "id"; without one the method returns 1 even though the list was
	 * already applied.
	 */
	private int handleCreateResponse(NetConfig req) {
		if (boardModel != null)
			boardModel.changeLoading(false);
		
		if (req.failed)
			return 1;
		
		if (req.json == null) {
			System.out.println("not json");
			return 1;
		}
		
		Vector boards = (Vector)req.json.get("boards");
		
		if (boards != null) {
			boardModel.replaceItems(boards);
		}
		
		if (req.json.get("id") == null) {
			System.out.println("no id");
			return 1;
		}
		
		boardModel.mergeItem(req.json);
		
		return 0;
	}
	
	
	/**
	 * Does nothing when asked for the current screen. Ids of 1000 and up load the editor,
	 * prefilled from the username, the password or the selected note, and show it. Lower ids
	 * switch the canvas to the given screen, with `direction` passed through. Afterwards the
	 * target screen's softkey labels and row texts are sent to the canvas.
	 */
	private void setScreen(int screen, int direction) {
		if (screenId == screen)
			return;
		
		if (screen >= 1000) {
			this.screenId = screen;
			editor.setScreen(screenId);
			
			switch (screen) {
				case 1100: 
					editor.setText(username);
					editor.setMinLength(6);
					break;
					
				case 1101: 
					editor.setText(password);
					editor.setMinLength(6);
					break;
					
				case 1102: 
					editor.setText(boardModel.getSelectedText());
					editor.setMinLength(0);
					break;
			}
			
			currentDisplay = editor.getScreen();
			showCurrent();
		}
		else {
			// The canvas is shown and set to full screen only when leaving an editor screen or on
			// first use. For example, going from 1100 back to 2 shows it, while going from 5 to 6
			// only swaps the page inside a canvas that is already showing.
			boolean showFull = (screenId >= 1000 || screenId < 0);
			this.screenId = screen;
			canvas.changeScreen(screenId, direction);
			
			if (showFull) {
				// Full-screen mode is set both before and after `setCurrent`, around the display
				// change.
				canvas.setFullScreenMode(true);
				
				currentDisplay = canvas;
				showCurrent();
				
				canvas.setFullScreenMode(true);
			}
			else {
				currentDisplay = canvas;
			}
		}
		
		switch (screen) {
			case 1:
				// Row 10 of the home screen reads "Log in" until a board id is known, and "Notes"
				// after that.
				if (boardId == null)
					canvas.sendMessage(10, "Log in");
				else
					canvas.sendMessage(10, "Notes");
				
				canvas.sendStrings("Select", "Exit");
				canvas.sendMessage(10, "", "Select", "Exit");
				canvas.sendMessage(11, "", "Select", "Exit");
				canvas.sendMessage(12, "", "Select", "Exit");
				break;
				
			case 2: 
				canvas.sendStrings("Select", "Back");
				canvas.sendMessage(10, "", "Select", "Back");
				canvas.sendMessage(11, username, "Edit", "Back");
				canvas.sendMessage(12, "********", "Edit", "Back");
				canvas.sendMessage(13, "Disabled", "Toggle", "Back");
				canvas.sendMessage(14, "Enabled", "Toggle", "Back");
				canvas.sendMessage(15, "Small", "Toggle", "Back");
				break;
				
			case 3:
				canvas.sendStrings("", "Cancel");
				canvas.sendMessage(10, (Object) "Connecting...");
				break;
				
			case 4:
				canvas.sendStrings("", "Back");
				canvas.sendMessage(10, (Object) "Board Notes\nVersion 1.0.5\n\n(C) 2008 Example Company\n\nBoard Notes for PC or Mac at:\nnotes.example");
				break;
				
			case 5: 
				canvas.sendStrings("Up", "Actions");
				break;
				
			case 6: 
				canvas.sendStrings("Select", "Back");
				
				// The toggle row reflects the model's current active state each time this menu
				// opens.
				boolean active = boardModel.isActive();
				
				canvas.sendMessage(10, 
						active ? "Enabled" : "Disabled", "Toggle", "Back");
				
				canvas.sendMessage(11, "", "Select", "Back");
				canvas.sendMessage(12, "", "Select", "Back");
				canvas.sendMessage(13, "", "Select", "Back");
				canvas.sendMessage(14, "", "Select", "Back");
				canvas.sendMessage(15, "", "Select", "Back");
				canvas.sendMessage(16, "", "Select", "Back");
				canvas.sendMessage(17, "", "Select", "Back");
				
				// These calls pass a row index with two characters, in the `sendMessage(int, char,
				// char)` form rather than the text form used above.
				canvas.sendMessage(10, '4', 'V');
				canvas.sendMessage(11, '6', 'N');
				canvas.sendMessage(12, '7', 'E');
				canvas.sendMessage(13, '9', 'C');
				canvas.sendMessage(14, '2', 'M');
				canvas.sendMessage(15, '8', 'D');
				canvas.sendMessage(16, '5', 'R');
				break;
				
			case 7:
				canvas.sendStrings("Yes", "No");
				break;
				
			case 8: 
				canvas.sendStrings("", "OK");
				break;
			
			case 9:
				canvas.sendStrings("Select", "Back");
				canvas.sendMessage(11, "", "Select", "Back");
				canvas.sendMessage(12, "", "Select", "Back");
				canvas.sendMessage(13, "", "Select", "Back");
				canvas.sendMessage(14, "", "Select", "Back");
				canvas.sendMessage(15, "", "Select", "Back");
				canvas.sendMessage(16, "", "Select", "Back");
				canvas.sendMessage(17, "", "Select", "Back");
				canvas.sendMessage(18, "", "Select", "Back");
				canvas.sendMessage(19, "", "Select", "Back");
				canvas.sendMessage(20, "", "Select", "Back");
				canvas.sendMessage(21, "", "Select", "Back");
				canvas.sendMessage(22, "", "Select", "Back");
				canvas.sendMessage(23, "", "Select", "Back");
				canvas.sendMessage(24, "", "Select", "Back");
				canvas.sendMessage(25, "", "Select", "Back");
				break;
			
			case 10: 
				canvas.sendStrings("", "OK");
				break;
				
		}
		
		// Called after every switch, including to the same type of screen, so the canvas can
		// redraw with the new labels.
		canvas.requestBack();
	}
	
	
	/**
	 * Shows the request's progress markers in the board's loading text, such as "Error:  X" for a
	 * refused login, or "null code" when there are none.
	 */
	private void showError(NetConfig req) {
		if (boardModel != null)
			boardModel.setLoadingText("Error: " + (req.progress != null ? req.progress : "null code"));
	}
	
	
	/**
	 * Handles network replies that arrive while the user is on a screen other than 3. Result 3
	 * from a board load means the reply was not usable. If another board was selected, the root
	 * board is selected instead; if the root itself failed, a new login is sent. Messages with no
	 * matching action return early, without asking the canvas to redraw.
	 */
	private void dispatchResponse(Message msg) {
		if (msg.action == 103) {
			int rc = handleBoardsResponse(msg.request);
			
			switch (rc) {
				case 1:
					showError(msg.request);
					break;
					
				case 3:
					if (boardModel.getSelectedId().equals(this.boardId) == false) {
						boardModel.select(boardId);
					}
					else {
						sendLogin();
					}
					
					break;
					
				default:
					break;
			}
			
			canvas.requestBack();
			return;
		}
		
		if (msg.action == 104) {
			int rc = handleUpdateBodyResponse(msg.request);
			
			if (rc == 1)
				showError(msg.request);
		}
		else if (msg.action == 106) {
			int rc = handleUpdatePositionResponse(msg.request);
			
			if (rc == 1)
				showError(msg.request);
		}
		else if (msg.action == 105) {
			int rc = handleCreateResponse(msg.request);
			
			if (rc == 1)
				showError(msg.request);
		}
		else if (msg.action == 107) {
			int rc = handleDeleteResponse(msg.request);
			
			if (rc == 1)
				showError(msg.request);
		}
		else if (msg.action == 100) {
			int rc = handleLoginResponse(msg.request);
			
			switch (rc) {
				case 0:
					// A successful background login ends in `select(null)`.
					if (boardModel != null)
						boardModel.select(null);
					
					break;
					
				case 1:
				case 2:
					showError(msg.request);
					break;
			}
		}
		else {
			return;
		}
		
		canvas.requestBack();
	}
	
	
	/**
	 * Messages with action 0 or below are ignored. Action 1, 2 or 3 comes with the canvas's
	 * selected `index` and acts according to the current screen. Larger actions are network
	 * replies. The method returns true only for action 2 on screen 1, which ends `runLoop`.
	 */
	private boolean handleMessage(Message msg) {
		
		if (msg.action <= 0)
			return false;
		
		switch (screenId) {
			
			case 1: 
				if (msg.action == 1) {
					switch (msg.index) {
						case 0: 
							// Login with the default username is never attempted; the user is sent
							// to the settings screen instead.
							if ("username".equals(username)) {
								setScreen(2, 1);
							}
							else if (boardId == null) {
								// Start over with a fresh board model
								boardModel = null;
								Widget.renderer = null;
								System.gc();
								boardModel = new BoardController(this);
								Widget.renderer = boardModel;
								
								setScreen(3, 1);
								sendLogin();
							}
							else {
								setScreen(5, 1);
							}
							
							break;
							
						case 1:
							setScreen(2, 1);
							break;
							
						case 2:
							setScreen(4, 1);
							break;
					}
				}
				
				// Replies still go through `dispatchResponse`, after any screen change made by the
				// user input above.
				dispatchResponse(msg);
				
				if (msg.action == 2) {
					return true;
				}
				
				break;
				
			case 2: 
				if (msg.action == 1) {
					switch (msg.index) {
						case 0: 
							setScreen(1100, 0);
							break;
							
						case 1: 
							setScreen(1101, 0);
							break;
					}
				}
				
				if (msg.action == 2)
					setScreen(1, -1);
				
				dispatchResponse(msg);
				
				break;

			// Screen 3 handles the login chain itself rather than through `dispatchResponse`:
			// login (100), then settings (101), then the root board (103), and on success screen
			// 5. Each failure shows its progress markers and changes the right softkey to "Back".
			case 3:
				if (msg.action == 2)
					setScreen(1, -1);
				
				if (msg.action == 100) {
					int rc = handleLoginResponse(msg.request);
					
					switch (rc) {
						case 0: 
							canvas.sendMessage(10, (Object) "Loading settings...");
							canvas.sendStrings("", "Cancel");
							
							sendFetchSettings();
							break;
							
						case 1: 
							canvas.sendMessage(10, (Object) ("Connection error: " + msg.request.progress));
							canvas.sendStrings("", "Back");
							break;
							
						case 2: 
							canvas.sendMessage(10, (Object) (
									"Wrong username or password: " + 
									msg.request.progress + 
									"\n\nNew to Board Notes?\nCreate a new account at:\nnotes.example"));
							
							canvas.sendStrings("", "Back");
							break;
					}
					
					canvas.requestBack();
				}
				
				if (msg.action == 101) {
					int rc = handleBoardIdResponse(msg.request);
					
					switch (rc) {
						case 0:
							canvas.sendMessage(10, (Object) "Loading main board...");
							canvas.sendStrings("", "Cancel");
							
							// The fetched id becomes both the model's root and its selection, and
							// `select` is expected to issue the board load answered by action 103.
							boardModel.setRootId(boardId);
							boardModel.select(boardId);
							break;
							
						case 1: 
							canvas.sendMessage(10, (Object) ("Connection error: " + msg.request.progress));
							canvas.sendStrings("", "Back");
							break;						
					}
					
					canvas.requestBack();
				}
				
				if (msg.action == 103) {
					int rc = handleBoardsResponse(msg.request);
					
					switch (rc) {
						case 0:
							setScreen(5, 1);
							break;
							
						case 1:
							//Intentional fallthru
						case 3:
							canvas.sendMessage(10, (Object) ("Connection error: " + msg.request.progress));
							canvas.sendStrings("", "Back");
							break;
					}
					
					canvas.requestBack();
				}
				
				break;
				
			case 4:
				if (msg.action == 2)
					setScreen(1, -1);
				
				dispatchResponse(msg);	
				
				break;
				
			// Controller Note-Actions Screen
			case 5: 
				if (msg.action == 1) {
					boardModel.selectParent();
				}
				else if (msg.action == 3) {

					switch (msg.index) {
						case 1: // new
							// `nextInt(6000)` gives 0 to 5999, so each coordinate falls between
							// 1000 and 6999; for example, 2500 becomes 3500.
							int x = 1000 + random.nextInt(6000);
							
							int y = 1000 + random.nextInt(6000);
							
							createBoard(
									boardModel.getSelectedId(),
									"",
									"rgb(255,255,153)",
									x + "",
									y + "");
							
							canvas.requestBack();
							break;
							
						case 2: // open
							// Notes whose text has reached the editor's maximum size go to screen
							// 8 instead of being opened for editing.
							if (boardModel.getSelectedText().length() >= editor.getMaxNoteSize()) {
								setScreen(8, 1);
							}
							else {
								editor.setMinLength(0);
								setScreen(1102, 0);
							}
							
							break;
							
						case 3: // color
							setScreen(9, 1);
							break;
							
						case 4: // move
							// Sends the focused note's current coordinates, which the model holds
							// as strings, as they are.
							updateBoardPosition(
									boardModel.getFocusedId(),
									boardModel.getFocusedX(),
									boardModel.getFocusedY());
							
							canvas.requestBack();
							break;
							
						case 5: // delete
							setScreen(7, 1);
							break;
							
						case 6: // refresh
							openBoard(boardModel.getSelectedId());
							canvas.requestBack();
							break;
					}
				}
				else if (msg.action == 2) {
					setScreen(6, -1);
				}
				
				dispatchResponse(msg);
				
				break;
				
			// Action Menu Screen
			case 6: 
				if (msg.action == 1) {
					switch (msg.index) {
						case 0: // Toggle
							boolean active = boardModel.toggleActive();

							canvas.sendMessage(10, 
									active ? "Enabled" : "Disabled", "Toggle", "Back");
							
							canvas.requestBack();
							break;
							
						case 1: // New
							int x = 1000 + random.nextInt(6000);
							
							int y = 1000 + random.nextInt(6000);
							
							createBoard(
									boardModel.getSelectedId(),
									"",
									"rgb(255,255,153)",
									x + "",
									y + "");
							
							setScreen(5, -1);
							canvas.requestBack();
							
							break;
							
						case 2: // Open
							if (boardModel.getSelectedText().length() >= editor.getMaxNoteSize()) {
								setScreen(8, 1);
							}
							else {
								editor.setMinLength(0);
								setScreen(1102, 0);
							}
							
							break;
							
						case 3: // Color
							setScreen(9, 1);
							break;
							
						case 4: // Move
							// Move and delete need a focused note; without one the user gets
							// screen 10.
							if (boardModel.getFocused() != null) {
								// Turns on the model's moving mode and returns to screen 5, where
								// action 3 with index 4 later sends the new position.
								boardModel.setMoving(true);
								setScreen(5, -1);
							}
							else {
								setScreen(10, 1);
							}
							
							break;
							
						case 5: // Delete
							if (boardModel.getFocused() != null) {
								setScreen(7, 1);
							}
							else {
								setScreen(10, 1);
							}
							
							break;
							
						case 6: // Refresh
							openBoard(boardModel.getSelectedId());
							setScreen(5, -1);
							break;
							
						case 7: // Home
							setScreen(1, 1);
							break;
					}
				}
				
				if (msg.action == 2)
					setScreen(5, -1);
				
				dispatchResponse(msg);
				
				break;
				
			// Delete Confirm Screen
			case 7: 
				if (msg.action == 1) {
					// `removeFocused` supplies the id to delete, and the note leaves the local
					// model before the server answers.
					deleteBoard(
							boardModel.removeFocused());
					
					setScreen(5, 1);
				}
				
				if (msg.action == 2)
					setScreen(5, -1);
				
				dispatchResponse(msg);
				
				break;
				
			// Note Too Long Screen
			case 8: 
				if (msg.action == 2)
					setScreen(5, -1);
				
				dispatchResponse(msg);
				
				break;
				
			// Color Select Screen
			case 9: 
				if (msg.action == 1) {
					// "rgb(255,0,0)" is kept only for an index outside 0 to 14. Each listed index
					// picks its own preset; for example, index 1 gives the same "rgb(255,255,153)"
					// used for new notes.
					String color = 
						"rgb(255,0,0)";
					
					switch (msg.index) {
						case 0: 
							color = "rgb(143,255,111)";
							break;
							
						case 1:
							color = "rgb(255,255,153)";
							break;
							
						case 2: 
							color = "rgb(255,168,168)";
							break;
							
						case 3: 
							color = "rgb(238,238,206)";
							break;
							
						case 4: 
							color = "rgb(168,207,255)";
							break;
							
						case 5: 
							color = "rgb(170,170,255)";
							break;
							
						case 6: 
							color = "rgb(187,235,255)";
							break;
							
						case 7: 
							color = "rgb(255,222,162)";
							break;
							
						case 8: 
							color = "rgb(228,198,167)";
							break;
							
						case 9: 
							color = "rgb(237,169,188)";
							break;
							
						case 10: 
							color = "rgb(206,168,244)";
							break;
							
						case 11: 
							color = "rgb(255,172,236)";
							break;
							
						case 12: 
							color = "rgb(255,240,106)";
							break;
							
						case 13: 
							color = "rgb(255,230,153)";
							break;
						
						case 14: 
							color = "rgb(255,208,98)";
							break;
					}
					
					// The color is set on the model first, so the request built from the model's
					// getters carries the new color along with the unchanged text.
					boardModel.setSelectedColor(color);
	
					updateBoardBody(
							boardModel.getSelectedId(),
							boardModel.getSelectedText(),
							boardModel.getSelectedColor());
					
					setScreen(5, 1);
					canvas.requestBack();
				}
				
				if (msg.action == 2)
					setScreen(5, -1);
				
				dispatchResponse(msg);
				
				break;
				
			// Error Screen
			case 10: 
				if (msg.action == 2)
					setScreen(5, -1);
				
				dispatchResponse(msg);
				
				break;
				
			// Edit Username Screen
			case 1100: 
				if (msg.action == 2)
					setScreen(2, 0);
				
				if (msg.action == 1) {
					// The edited value is stored and written to the record store at once; the next
					// login uses it.
					this.username = editor.getText();
					saveSettings();
					setScreen(2, 0);
				}
				
				dispatchResponse(msg);
				
				break;
				
			// Edit Password Screen
			case 1101: 
				if (msg.action == 2)
					setScreen(2, 0);
				
				if (msg.action == 1) {
					this.password = editor.getText();
					saveSettings();
					setScreen(2, 0);
				}
				
				dispatchResponse(msg);
				
				break;
			
			// Edit Screen Note
			case 1102: 
				if (msg.action == 2)
					setScreen(5, 0);
				
				if (msg.action == 1) {
					// Saving updates the model first, then sends the text with the note's current
					// color.
					String text = editor.getText();
					boardModel.setSelectedText(text);
					
					updateBoardBody(
							boardModel.getSelectedId(),
							boardModel.getSelectedText(),
							boardModel.getSelectedColor());
					
					setScreen(5, 0);
					canvas.requestBack();
				}
				
				dispatchResponse(msg);
				
				break;
		}
		
		return false;
	}
}
