/*
 * Runs the game's MIDlet life cycle. It shows one or two chained SplashCanvas screens while a
 * background thread builds the string table, commands, menu and sound preference, then sets
 * `ready`. SplashCanvas.dismiss waits on that flag before switching to the menu. Menu and form
 * commands arrive in commandAction, which dispatches by comparing the selected item's text or the
 * command's identity. Scores are fetched and submitted on worker threads through postWithRetry and
 * postForm, which send writeUTF-encoded arguments over HTTP and return the reply's lines. Record
 * stores hold the sound setting and the trial's first-run time.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * MIDlet implementation for the Xonix Game
 */
public class Xonix extends MIDlet implements CommandListener {

	// static strings
	static StringTable strings;

	// scoring server url, overridden by the Server-URL property
 	String serverUrl = "http://www.sample-softworks.example/servlet/J2MEMultiplayerServlet";

	String title;
	String version = "1.0";
	String userName;
	protected List menu = new List("", List.IMPLICIT);
	private GameCanvas gameCanvas;
	Command exitCommand;
	Command selectCommand;
	Command quitCommand;
	Command submitCommand;
	Command cancelCommand;
	Command yesCommand;
	Command noCommand;
	/**
	 * Saved by pauseApp and shown again by startApp on resume; when it is null, startApp falls
	 * back to the menu.
	 */
	private Displayable returnScreen;
	boolean started = false;
	boolean trialExpired = false;
	/**
	 * Becomes true only as the last step of initialize, so a splash screen cannot reveal the menu
	 * before its items and commands exist.
	 */
	boolean ready = false;

	/**
	 * <code>maxNameLength</code>: Login screen user name length
	 */
	private int maxNameLength = 12;

	private TextField nameField;
	/**
	 * Guarded by synchronizing on the MIDlet, so repeated Submit presses start at most one upload
	 * at a time.
	 */
	private boolean submitting = false;

	/**
	 * MIDlet constructor
	 */
	public Xonix() {
		// Built in the constructor because initialize and startApp both use it, e.g. to probe key
		// names and to receive the splash background.
		gameCanvas = new GameCanvas(this);
	}

	/**
	 * Initialize the MIDlet
	 */
	private final void initialize() {

		// detect a Send/Enter key
		boolean hasSendKey = false;

		// getKeyName(-14) may throw on devices without that key code, so the probe sits inside a
		// catch-all and the default of false is kept.
		try {
			hasSendKey = "Send".equals(gameCanvas.getKeyName(-14))
					|| "Enter".equals(gameCanvas.getKeyName(-14));

		}
		catch (Throwable t) {}

		// load string table/language
		strings = StringTable.load("XonixStrings", hasSendKey);
		title = strings.get("title");

		// read version, if we have it
		if (getAppProperty("MIDlet-Version") != null)
			version = getAppProperty("MIDlet-Version");

		// read server url, if we have it
		if (getAppProperty("Server-URL") != null)
			serverUrl = getAppProperty("Server-URL");

		// menu icons
		Image iconNew = null;

		try {
			iconNew = Image.createImage("/icon.png");
		}
		catch (Throwable t) {}

		Image iconScores = null;

		try {
			iconScores = Image.createImage("/icon_scores.png");
		}
		catch (Throwable t) {}

		Image iconSound = null;

		try {
			iconSound = Image.createImage("/icon_sound.png");
		}
		catch (Throwable t) {}

		Image iconHelp = null;

		try {
			iconHelp = Image.createImage("/icon_help.png");
		}
		catch (Throwable t) {}

		Image iconAbout = null;

		try {
			iconAbout = Image.createImage("/icon_about.png");
		}
		catch (Throwable t) {}

		Image iconExit = null;

		try {
			iconExit = Image.createImage("/icon_exit.png");
		}
		catch (Throwable t) {}

		// create commands
		quitCommand = new Command(strings.get("menu.quit"), Command.BACK, 4);

		// Optional string keys act as feature switches: when a label is missing, its command or
		// menu item is left out.
		if (strings.get("cmd.exit") != null)
			exitCommand = new Command(strings.get("cmd.exit"), Command.EXIT,
					99);

		selectCommand = new Command(strings.get("menu.select"), Command.SCREEN, 3);
		yesCommand = new Command(strings.get("cmd.yes"), Command.OK, 1);
		noCommand = new Command(strings.get("cmd.no"), Command.CANCEL, 2);

		// load preferences
		RecordStore rs = null;

		// On first launch the store is empty, so the current default is written as record 1. Later
		// launches read that byte back, where 1 means sound on.
		try {
			rs = RecordStore.openRecordStore("sound", true);

			if (rs.getNumRecords() == 0) {
				byte[] rec = new byte[] { gameCanvas.soundEnabled ? (byte) 1
						: (byte) 0 };
				rs.addRecord(rec, 0, rec.length);
			}
			else {
				byte[] rec = rs.getRecord(1);
				gameCanvas.soundEnabled = rec[0] == 1;
			}
		}
		catch (Throwable t) {}
		finally {

			// Closing has its own catch, so a failure here, including when opening failed, is
			// ignored.
			try {
				rs.closeRecordStore();
			}
			catch (Throwable t) {}
		}

		// setup command listeners
		gameCanvas.setCommandListener(this);
		gameCanvas.addCommand(quitCommand);

		// setup menu list
		menu.setTitle(strings.get("title"));
		menu.setCommandListener(this);
		menu.addCommand(selectCommand);

		if (exitCommand != null)
			menu.addCommand(exitCommand);

		menu.append(strings.get("menu.newGame"), iconNew);

		if (strings.get("menu.scores") != null)
			menu.append(strings.get("menu.scores"), iconScores);

		// The sound item appears only when both labels exist. Otherwise sound is forced off, since
		// the user would have no way to turn it on.
		if (strings.get("menu.soundOff") != null
				&& strings.get("menu.soundOn") != null) {
			menu
					.append(gameCanvas.soundEnabled ? strings
							.get("menu.soundOff") : strings.get("menu.soundOn"),
							iconSound);
		}
		else {
			gameCanvas.soundEnabled = false;
		}

		menu.append(strings.get("menu.help"), iconHelp);
		menu.append(strings.get("menu.about"), iconAbout);

		if (strings.get("menu.exit") != null)
			menu.append(strings.get("menu.exit"), iconExit);

		ready = true;
	}

	/**
	 * Start or resume the MIDlet
	 */
	public final void startApp() {

		// The first start builds the splash chain and starts initialization. Later calls come from
		// resuming after pauseApp.
		if (!started) {
			started = true;

			// splash screen
			Image splash = null;
			Image title = null;
			Image splash2 = null;

			try {
				title = Image.createImage("/splash_title.png");
			}
			catch (Exception e) {}

			try {
				splash = Image.createImage("/splash_bg.png");
			}
			catch (Throwable t) {}

			// The splash background doubles as the game canvas background, and it stays null if
			// the image is absent.
			gameCanvas.background = splash;

			try {
				splash2 = Image.createImage("/splash2.png");
			}
			catch (Exception e) {}

			SplashCanvas splashCanvas = null;
			String bgString = getAppProperty("Splash1-BG-Color");

			if (bgString == null) {
				bgString = "ffffff";
			}

			// Color properties are hex strings with a default of "ffffff". A value that is not
			// valid hex makes parseInt throw NumberFormatException out of startApp.
			int bgColor = Integer.parseInt(bgString, 16);
			bgString = getAppProperty("Splash1-BG-BW");

			if (bgString == null) {
				bgString = "ffffff";
			}

			Integer.parseInt(bgString, 16);
			bgString = getAppProperty("Splash2-BG");

			if (bgString == null) {
				bgString = "ffffff";
			}

			int bgColor2 = Integer.parseInt(bgString, 16);

			// With a second splash image the chain is first splash, then second splash, then menu,
			// each for 3000 ms or until a key or pointer press. Only the canvas whose target is
			// the menu queues the trial alert.
			if ( splash2 == null )
				splashCanvas = new SplashCanvas(menu, splash, title, 3000, bgColor, this);
			else {
				SplashCanvas splashCanvas2 = new SplashCanvas(menu, null, splash2, 3000, bgColor2, this);
				splashCanvas = new SplashCanvas(splashCanvas2, splash, title, 3000, bgColor, this);
			}

			// The splash is made current before initialize starts, so it is on screen while the
			// menu is still being built.
			Display.getDisplay(this).setCurrent(splashCanvas);

			Thread initialize = new Thread() {

				public final void run() {
					initialize();
				}
			};
			initialize.start();
		}
		else {

			// when resuming to a screen, show it here
			if (returnScreen != null) {
				Display.getDisplay(this).setCurrent(returnScreen);
			}
			else {
				Display.getDisplay(this).setCurrent(menu);
			}

			returnScreen = null;
		}
	}

	/**
	 * Pause the MIDlet
	 */
	public final void pauseApp() {

		// store current display
		returnScreen = Display.getDisplay(this).getCurrent();
		gameCanvas.setPaused(true);
	}

	/**
	 * Destroy the MIDlet
	 * 
	 * @param unconditional
	 *            ignored
	 */
	public final void destroyApp(boolean unconditional) {
		gameCanvas.cancelTasks();
	}

	/**
	 * React to command events
	 * 
	 * @param c
	 *            command
	 * @param d
	 *            screen that command came from
	 */
	public final void commandAction(Command c, Displayable d) {

		// Menu actions are matched by label text. A label missing from the string table yields
		// null, and equals(null) is false, so that branch can never match.
		if (d == menu && (c == List.SELECT_COMMAND || c == selectCommand)) {

			// menu commands
			String selected = menu.getString(menu.getSelectedIndex());

			// Once checkTrial has set trialExpired, New Game does nothing and the menu stays
			// current.
			if (selected.equals(strings.get("menu.newGame")) && !trialExpired) {
				gameCanvas.startGame();
				Display.getDisplay(this).setCurrent(gameCanvas);
			}
			else if (selected.equals(strings.get("menu.scores"))) {
				showScores();
			}
			else if (selected.equals(strings.get("menu.soundOff"))) {
				setSound(false);
			}
			else if (selected.equals(strings.get("menu.soundOn"))) {
				setSound(true);
			}
			else if (selected.equals(strings.get("menu.help"))) {
				showHelp();
			}
			else if (selected.equals(strings.get("menu.about"))) {
				showAbout();
			}
			else if (selected.equals(strings.get("menu.exit"))) {

				if (strings.get("confirmexit.label") != null)
					showExitConfirm();
				else
					exitApp();
			}
		}
		else {

			if (c == cancelCommand) { // submit score cancel
				Display.getDisplay(this).setCurrent(menu);
			}
			else if (c == submitCommand) { // submit score submit
				// A null field reads as an empty name, which submitScore then rejects as too
				// short.
				userName = nameField.getString() != null ? nameField
						.getString().trim() : "";
				submitScore();
			}
			else if (c == quitCommand) {
				showSubmitScore();
			}
			else if (c == exitCommand) {

				if (strings.get("confirmexit.label") != null)
					showExitConfirm();
				else
					exitApp();
			}
			else if (c == yesCommand) {
				exitApp();
			}
			else if (c == noCommand) {
				Display.getDisplay(this).setCurrent(menu);
			}
		}
	}

	/**
	 * Display the submit score dialog
	 */
	protected final void showSubmitScore() {

		// Leaving a game offers the submit form only when a scores feature exists and the score is
		// positive; otherwise it returns straight to the menu.
		if (strings.get("menu.scores") == null || gameCanvas.score <= 0) {
			Display.getDisplay(this).setCurrent(menu);
		}
		else {
			Form submitForm = new Form(strings.get("submitscore.title"));
			nameField = new TextField(strings.get("submitscore.label"), null,
					maxNameLength, TextField.ANY);
			submitForm.append(nameField);
			submitForm.setCommandListener(this);

			// The commands are created once and reused, because commandAction recognizes them by
			// object identity.
			if (submitCommand == null)
				submitCommand = new Command(strings.get("menu.submit"), Command.OK, 1);

			submitForm.addCommand(submitCommand);

			if (cancelCommand == null)
				cancelCommand = new Command(strings.get("menu.cancel"), Command.CANCEL, 4);

			submitForm.addCommand(cancelCommand);
			Display.getDisplay(this).setCurrent(submitForm);
		}
	}

	/**
	 * Quit the MIDlet after confirm dialog
	 */
	private final void showExitConfirm() {
		Form f = new Form(strings.get("menu.exit"));
		f.append(strings.get("confirmexit.label"));
		f.setCommandListener(this);
		f.addCommand(yesCommand);
		f.addCommand(noCommand);
		Display.getDisplay(this).setCurrent(f);
	}

	/**
	 * Exit the MIDlet
	 */
	private final void exitApp() {
		destroyApp(false);
		notifyDestroyed();
	}

	/**
	 * Fetch the high scores from the server and show them
	 */
	public final void showScores() {
		// The network call runs off the event thread so the UI stays responsive while the alert
		// says it is connecting.
		Thread scoresThread = new Thread(new Runnable() {

			public final void run() {

				try {
					// Index 1 is the scores item's icon, because this is reached only from that
					// item, which is appended right after New Game.
					Alert a = new Alert(strings.get("menu.scores"), strings
							.get("connecting"), menu.getImage(1), AlertType.INFO);
					a.setTimeout(Alert.FOREVER);
					Display.getDisplay(Xonix.this).setCurrent(a, menu);
					// The "c=s" request is posted with the version, an empty name and the title.
					// Each returned line becomes one numbered entry, e.g. two lines produce "1)
					// ..." and "2) ...".
					Vector scores = postWithRetry(serverUrl, "c=s",
							new String[] { version, "", title }, 3);
					StringBuffer sb = new StringBuffer();

					// An extra leading newline is added when the game canvas flags extraTopLine.
					if (gameCanvas.extraTopLine)
						sb.append('\n');

					for (int i = 0; i < scores.size(); i++) {
						sb.append(i + 1).append(") ").append(
								scores.elementAt(i).toString()).append('\n');
					}

					if (scores.size() == 0)
						sb.append(strings.get("scores.noScores"));

					a.setString(sb.toString());
				}
				catch (Throwable t) {
					Alert a = new Alert(strings.get("error.title"), strings
							.get("error.unableToConnect")
							+ " " + t.getMessage(), null, AlertType.ERROR);
					a.setTimeout(Alert.FOREVER);
					Display.getDisplay(Xonix.this).setCurrent(a, menu);
				}
			}
		});
		scoresThread.start();
	}

	/**
	 * Enable or disable sound
	 * 
	 * @param soundOn
	 *            the new setting for sound
	 */
	protected final void setSound(boolean soundOn) {

		// set sound preference
		if (strings.get("menu.soundOff") != null
				&& strings.get("menu.soundOn") != null) {
			gameCanvas.soundEnabled = soundOn;

			// set menu text/icon
			int index = strings.get("menu.exit") != null ? menu.size() - 4 : menu
					.size() - 3;
			// The sound item is located by counting back from the end, past help, about and, when
			// present, exit. For example, with six items including exit, size 6 - 4 gives index 2.
			// The item's existing icon is kept.
			menu.set(index, soundOn ? strings.get("menu.soundOff") : strings
					.get("menu.soundOn"), menu.getImage(index));

			// save preference
			RecordStore rs = null;

			try {
				rs = RecordStore.openRecordStore("sound", true);

				byte[] rec = new byte[] { soundOn ? (byte) 1
						: (byte) 0 };
				rs.setRecord(1, rec, 0, rec.length);
			}
			catch (Throwable t) {}
			finally {

				try {
					rs.closeRecordStore();
				}
				catch (Throwable t) {}
			}
		}
	}

	/**
	 * Show the help screen
	 */
	private final void showHelp() {
		// The literal two-character sequence backslash-n in the help text becomes a real line
		// break. The icon index counts back past about and exit to the help item.
		Alert a = new Alert(strings.get("menu.help"), replaceAll(strings
				.get("help.text"), "\\n", "\n"), menu
				.getImage(menu.size() - (strings.get("menu.exit") != null ? 3 : 2)),
				AlertType.INFO);
		a.setTimeout(Alert.FOREVER);
		Display.getDisplay(this).setCurrent(a, menu);
	}

	/**
	 * Show the about screen
	 */
	private final void showAbout() {
		StringBuffer sb = new StringBuffer(100);

		if (strings.get("about.preamble") == null) {
			sb.append(strings.get("title"));
			sb.append("\nCopyright Sample\nSoftworks,\nCo. 2004");
		}
		else
			sb.append(replaceAll(strings.get("about.preamble"), "\\n", "\n"));

		sb.append("\nwww.sample-softworks.example");
		sb.append("\ninfo@sample-softworks.example");
		sb.append("\nversion ").append(version);
		// The icon index counts back to the about item: size - 2 when exit is the last item,
		// otherwise size - 1.
		Alert a = new Alert(strings.get("menu.about"), sb.toString(), menu
				.getImage(menu.size() - (strings.get("menu.exit") != null ? 2 : 1)),
				AlertType.INFO);
		a.setTimeout(Alert.FOREVER);
		Display.getDisplay(this).setCurrent(a, menu);
	}

	/**
	 * Click Submit button in score dialog
	 */
	private final void submitScore() {
		Thread scoreSubmit = new Thread(new Runnable() {

			public final void run() {

				// already submitting? return
				synchronized (Xonix.this) {

					// The check and the set happen under one lock, so a second thread sees true
					// and returns without posting.
					if (submitting)
						return;

					submitting = true;
				}

				try {

					// Names must be 2 to maxNameLength characters after trimming. For example, "A"
					// is rejected, while "Al" and any name of 12 characters pass.
					if (userName.length() <= 1
							|| userName.length() > maxNameLength) {
						showAlert(strings.get("error.title"), strings
								.get("error.loginValidation"), Display
								.getDisplay(Xonix.this));
					}
					else {

						// try to submit the score
						Display.getDisplay(Xonix.this).setCurrent(menu);
						// The menu is shown first so the user is not left on the form during the
						// upload. The server reply is not used.
						postWithRetry(serverUrl, "c=ss", new String[] {
								version, userName, title, "1",
								Integer.toString(gameCanvas.score) }, 3);
					}
				}
				catch (Throwable t) {
					Alert a = new Alert(strings.get("error.title"), strings
							.get("error.unableToConnect")
							+ " " + t.getMessage(), null, AlertType.ERROR);
					a.setTimeout(Alert.FOREVER);
					// Queued after the menu set above, so the alert shows over it.
					Display.getDisplay(Xonix.this).setCurrent(a);
				}

				// The flag is cleared after both success and failure, so a later Submit can post
				// again.
				submitting = false;
			}
		});
		scoreSubmit.start();
	}

	/**
	 * Show the trial alert, if the Trial-Expiration-Days property is set
	 */
	public final void showTrial() {

		try {
			// A missing or non-numeric property throws inside parseInt, and the catch skips the
			// trial check entirely.
			checkTrial(Integer.parseInt(getAppProperty("Trial-Expiration-Days")));
		}
		catch (Throwable t) {}
	}

	/**
	 * Check trial status
	 * 
	 * @param expDays
	 *            expiration days
	 */
	private final void checkTrial(int expDays) {
		RecordStore rs = null;
		long firstRun = 0;
		long now = System.currentTimeMillis();

		try {
			firstRun = now;
			rs = RecordStore.openRecordStore("trial", true);

			// The first run time is stored once as a long in record 1 and read back on every later
			// run.
			if (rs.getNumRecords() > 0) {
				DataInputStream dis = new DataInputStream(new ByteArrayInputStream(
						rs.getRecord(1)));
				firstRun = dis.readLong();
				dis.close();
			}
			else {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);
				dos.writeLong(firstRun);
				dos.close();
				byte[] result = baos.toByteArray();
				rs.addRecord(result, 0, result.length);
			}

			// Whole elapsed days are subtracted and the result is clamped at zero. For example,
			// with 30 days allowed and 10.5 days elapsed, integer division gives 10, leaving 20.
			// After 45 days the result is -15, clamped to 0, and the trial expires.
			long daysLeft = expDays
					- ((now - firstRun) / 1000l / 60l / 60l / 24l);

			if (daysLeft < 0) {
				daysLeft = 0;
			}

			if (daysLeft < 1) {
				trialExpired = true;
			}

			Alert a = new Alert(strings.get("trial.title"), replaceAll(strings
					.get("trial.text"), "{0}", Long.toString(daysLeft)), null,
					AlertType.INFO);
			a.setTimeout(4500);
			// A 4500 ms alert reports the days left and then returns to the menu. It appears
			// whether or not the trial has expired.
			Display.getDisplay(this).setCurrent(a, menu);
		}
		catch (Throwable t) {}
		finally {

			try {
				rs.closeRecordStore();
			}
			catch (Throwable t) {}
		}
	}

	// utilities
	public final static String replaceAll(String content, String search,
			String replace) {

		// Any null argument returns content unchanged, and so does a content string with no match.
		if (content == null || search == null || replace == null) {
			return content;
		}

		if (content.indexOf(search) == -1) {
			return content;
		}

		StringBuffer sb = new StringBuffer(content.length());
		int index;

		// Each pass copies the text before the first match plus the replacement, then continues
		// after the match. For example, "x{0}y{0}" with "{0}" replaced by "3" becomes "x3y3".
		while ((index = content.indexOf(search)) != -1) {
			sb.append(content.substring(0, index));
			sb.append(replace);
			content = content.substring(index + search.length());
		}
		sb.append(content);
		return sb.toString();
	}

	public final static void showAlert(String title, String text, Display d) {
		showAlertOver(title, text, d, null);
	}

	public final static void showAlertOver(String title, String text, Display d,
			Displayable displayOver) {
		Alert a = new Alert(title);
		a.setTimeout(Alert.FOREVER);
		a.setString(text);

		if (displayOver != null)
			d.setCurrent(a, displayOver);
		else
			d.setCurrent(a);
	}

	public final static Vector postWithRetry(String urlString, String params,
			String[] args, int maxTries) throws IOException {
		int counter = 0;
		IOException io = null;

		// Only IOException triggers another attempt; any other exception escapes at once. After
		// maxTries failures, the last IOException is rethrown.
		while (counter < maxTries) {

			try {
				return postForm(urlString, params, args);
			}
			catch (IOException e) {
				io = e;
			}
			counter++;
		}
		throw io;
	}

	/**
	 * Post a form request
	 * 
	 * @param urlString
	 *            the url of the destination
	 * @param params
	 *            any url parameters to add, can be null
	 * @param args
	 *            the post data; if null, the request is a 'get'
	 * 
	 * @return a Vector containing String lines from the server
	 */
	public final static Vector postForm(String urlString, String params,
			String[] args) throws IOException {
		Vector data = new Vector(2);
		HttpConnection connection = null;
		LineReader dr = null;
		OutputStream out = null;

		try {

			// try using a 'get' request
			if (args == null) {

				// In GET mode spaces become '+' so the parameters can be appended to the URL
				// query.
				if (params != null)
					params = replaceAll(params, " ", "+");

				connection = (HttpConnection) Connector
						.open(urlString
								+ (params != null ? ("?" + params) : ""));
				connection.setRequestMethod("GET");
				connection.setRequestProperty("Connection", "close");
			}
			else { // use a 'post' request
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream postDataStream = new DataOutputStream(baos);

				// Each argument is written with writeUTF, which uses a two-byte length prefix
				// followed by modified UTF-8. For example, "1.0" takes 5 bytes. The total becomes
				// Content-Length.
				for (int i = 0; i < args.length; i++) {
					postDataStream.writeUTF(args[i]);
				}
				postDataStream.close();
				byte[] postData = baos.toByteArray();

				connection = (HttpConnection) Connector
						.open(urlString
								+ (params != null ? ("?" + params) : ""));
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Content-Type",
						"application/octet-stream");
				connection.setRequestProperty("Connection", "close");
				connection.setRequestProperty("Content-Length", Integer
						.toString(postData.length));
				out = connection.openOutputStream();
				out.write(postData);
				out.flush();
			}

			// return server output
			dr = new LineReader(new InputStreamReader(connection
					.openInputStream()));
			String sline = null;
			int lineNum = 1;

			// Reading stops at the first empty line, at a one-character line, or at end of stream.
			// Each line read before then is collected in order.
			while ((sline = dr.readLine()) != null) {

				if (sline.length() == 1)
					break;
				// discard the HTTP response header and content length
				else if (lineNum == 1 && sline.startsWith("HTTP")) {

					// When the first line starts with "HTTP", lines are skipped up to and
					// including the first empty one, and the line that follows is then read.
					while ((sline = dr.readLine()) != null) {

						if (sline.length() == 0)
							break;
					}

					// If that following line is "0", nothing is collected. Otherwise it is dropped
					// and the next line becomes the first result line.
					if (sline != null) {
						sline = dr.readLine();
						if ("0".equals(sline)) {
							sline = null;
						}
						else {
							sline = dr.readLine();
						}
					}
				}

				if (sline != null)
					if (sline.length() != 0)
						data.addElement(sline);
					else // empty line is end of result
						break;
				else
					break;

				lineNum++;
			}
		}
		finally {

			if (out != null)
				try {
					out.close();
				}
				catch (Exception e) {}

			if (dr != null)
				try {
					dr.close();
				}
				catch (Exception e) {}

			if (connection != null)
				try {
					connection.close();
				}
				catch (Exception e) {}
		}
		return data;
	}
}
