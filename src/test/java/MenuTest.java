/*
 * Checks the start-up and menu side of the MIDlet on MicroEmulator's headless phone, driven
 * through Phone as a user would. Each test starts a fresh phone, passes the splash screens, and
 * then compares the shown displayable, its texts and its images against the string table and the
 * JAD properties. Phone.restart keeps the record stores of the same phone. The sound test relies
 * on this to read its choice back, and the trial test relies on it to rewrite the first-start time
 * and start again.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.*;

/** JOBS 1-3 and 8-12: the splash screens, the string table and the menu's entries. */
public class MenuTest {

    /**
     * Paints the splash into an offscreen image of its own size and reads the single pixel at (x,
     * y); the mask drops the alpha byte, so only RGB is compared with the expected hex colours.
     */
    private static int colourAt(SplashCanvas splash, int x, int y) {
        Image screen = Image.createImage(splash.getWidth(), splash.getHeight());
        splash.paint(screen.getGraphics());
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    @Test
    public void splashScreensShowForThreeSecondsOrUntilAKeyThenTheMenu() throws Exception {
        // The extra JAD line replaces or adds the Splash2-BG property; the second splash's corner
        // is then expected to equal its value, 00ff00, read as RGB.
        Phone.start("Splash2-BG: 00ff00");
        // Taken before waiting for the first splash, so the elapsed check below measures from the
        // start; 2900 accepts a switch up to 100 ms short of three seconds.
        long shown = System.currentTimeMillis();
        Phone.waitFor(() -> Phone.current() instanceof SplashCanvas);
        SplashCanvas first = (SplashCanvas) Phone.current();
        assertEquals(0xff8c00, colourAt(first, first.getWidth() / 2, first.getHeight() / 2)); // splash_title.png
        assertEquals(0xc8dcff, colourAt(first, 0, 0)); // splash_bg.png

        Phone.waitFor(() -> Phone.current() != first);
        assertTrue(System.currentTimeMillis() - shown >= 2900);
        SplashCanvas second = (SplashCanvas) Phone.current();
        assertEquals(0x6400c8, colourAt(second, second.getWidth() / 2, second.getHeight() / 2)); // splash2.png
        assertEquals(0x00ff00, colourAt(second, 0, 0)); // Splash2-BG

        // A key dismisses the second splash before its time is up; the trial alert then shows
        // before the menu.
        second.keyPressed(Canvas.KEY_NUM1);
        Phone.waitFor(() -> Phone.current() instanceof Alert); // the trial alert, over the menu
        Phone.waitFor(() -> Phone.current() == Phone.xonix.menu);
    }

    @Test
    public void labelsComeFromTheStringTableWithASendKeyVariant() throws Exception {
        Phone.start();
        Phone.skipSplash();
        // Listed in menu order, so key i must give the label of entry i.
        String[] keys = { "menu.newGame", "menu.scores", "menu.soundOn", "menu.help", "menu.about", "menu.exit" };
        for (int i = 0; i < keys.length; i++) {
            assertEquals(Xonix.strings.get(keys[i]), Phone.xonix.menu.getString(i));
        }
        assertEquals("Xonix", Phone.xonix.menu.getTitle());
        // The help text differs between the plain and the Send-key load, so the -send entries are
        // laid over the base ones.
        assertTrue(StringTable.load("XonixStrings", false).get("help.text").contains("5 or fire"));
        assertTrue(StringTable.load("XonixStrings", true).get("help.text").contains("5 or Send"));
        // The title still comes from the base file with the Send-key variant, so keys the overlay
        // lacks survive it.
        assertEquals("Xonix", StringTable.load("XonixStrings", true).get("title"));
        // A key missing from the loaded files gives null from get.
        assertNull(Xonix.strings.get("about.preamble"));
    }

    @Test
    public void menuHasIconsAndBothTheSelectKeyAndFireChoose() throws Exception {
        Phone.start();
        Phone.skipSplash();
        List menu = Phone.xonix.menu;
        assertEquals(6, menu.size());
        for (int i = 0; i < menu.size(); i++) {
            assertNotNull(menu.getImage(i));
        }
        // Entry 3 is chosen with the list's own SELECT_COMMAND, not the selectCommand that
        // Phone.choose sends, so both paths are covered.
        menu.setSelectedIndex(3, true);
        Phone.xonix.commandAction(List.SELECT_COMMAND, menu);
        Phone.waitFor(() -> Phone.current() instanceof Alert);
        assertEquals("Help", ((Alert) Phone.current()).getTitle());

        // Phone.newGame goes through selectCommand and waits for the field, so a game must start
        // after the Help alert.
        Phone.newGame();
    }

    @Test
    public void soundChoiceFlipsTheEntryAndIsReadBackAtTheNextStart() throws Exception {
        Phone.start();
        Phone.skipSplash();
        // The entry names the action it takes: choosing Sound on turns sound on and relabels entry
        // 2 as Sound off.
        Phone.choose("Sound on");
        assertEquals("Sound off", Phone.xonix.menu.getString(2));
        assertTrue(((GameCanvas) Phone.get(Phone.xonix, "gameCanvas")).soundEnabled);

        // The restarted phone keeps its record stores, so the choice is read back and both label
        // and flag must still match.
        Phone.restart();
        Phone.skipSplash();
        assertEquals("Sound off", Phone.xonix.menu.getString(2));
        assertTrue(((GameCanvas) Phone.get(Phone.xonix, "gameCanvas")).soundEnabled);
        Phone.choose("Sound off");
        Phone.restart();
        Phone.skipSplash();
        assertEquals("Sound on", Phone.xonix.menu.getString(2));
        assertFalse(((GameCanvas) Phone.get(Phone.xonix, "gameCanvas")).soundEnabled);
    }

    @Test
    public void helpAndAboutShowTheirTextsWithTheirIcons() throws Exception {
        // This MIDlet-Version value is expected as the last line of the About text.
        Phone.start("MIDlet-Version: 2.3.4");
        Phone.skipSplash();
        Phone.choose("Help");
        Alert help = (Alert) Phone.current();
        assertTrue(help.getString().startsWith("Cut off 75% of the field to complete a level.\nMove along"));
        // The table's text must carry real line breaks, not a backslash followed by n.
        assertFalse(help.getString().contains("\\n"));
        // The alert shows the very Image object of the menu's Help entry.
        assertSame(Phone.xonix.menu.getImage(3), help.getImage());

        Phone.choose("About");
        Alert about = (Alert) Phone.current();
        assertEquals("Xonix\nCopyright Sample\nSoftworks,\nCo. 2004\nwww.sample-softworks.example"
                + "\ninfo@sample-softworks.example\nversion 2.3.4", about.getString());
        assertSame(Phone.xonix.menu.getImage(4), about.getImage());
    }

    @Test
    public void exitAsksFirstThenYesEndsTheMidlet() throws Exception {
        Phone.start();
        Phone.skipSplash();
        Phone.choose("Exit");
        Phone.waitFor(() -> Phone.current() instanceof Form);
        assertEquals("Do you really want to exit?", ((StringItem) ((Form) Phone.current()).get(0)).getText());
        Phone.command(Phone.xonix.noCommand);
        Phone.waitFor(() -> Phone.current() == Phone.xonix.menu);

        // The exit command is sent straight from the menu this time, not through the Exit entry.
        Phone.command(Phone.xonix.exitCommand);
        Phone.waitFor(() -> Phone.current() instanceof Form);
        // Held in a local, since the condition below must compare against this MIDlet after it
        // ends.
        Xonix xonix = Phone.xonix;
        Phone.command(xonix.yesCommand);
        Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != xonix);
    }

    private static void startedDaysAgo(long days) throws Exception {
        // Record 1 of the trial store holds the first-start time as an 8-byte long in
        // milliseconds.
        RecordStore trial = RecordStore.openRecordStore("trial", false);
        long firstRun = new DataInputStream(new ByteArrayInputStream(trial.getRecord(1))).readLong();
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        // days is a long, so the product stays in long arithmetic: 29 days are 2,505,600,000 ms,
        // more than an int holds.
        new DataOutputStream(record).writeLong(firstRun - days * 24 * 3600 * 1000);
        trial.setRecord(1, record.toByteArray(), 0, 8);
        trial.closeRecordStore();
        Phone.restart();
        Phone.skipSplash();
        // Each restart shows the trial alert after the splash screens.
        Phone.waitFor(() -> Phone.current() instanceof Alert);
    }

    @Test
    public void trialCountsDaysFromTheFirstStartAndAtZeroNewGameDoesNothing() throws Exception {
        Phone.start();
        Phone.skipSplash();
        Phone.waitFor(() -> Phone.current() instanceof Alert);
        assertEquals("30 days of the trial are left.", ((Alert) Phone.current()).getString());

        // Moving the first start back 29 days leaves 1 of the 30 days.
        startedDaysAgo(29);
        assertEquals("1 days of the trial are left.", ((Alert) Phone.current()).getString());
        Phone.newGame();

        // The shift adds to the 29 days already made, so the first start is now 31 days back and
        // the alert shows 0, not a negative count.
        startedDaysAgo(2);
        assertEquals("0 days of the trial are left.", ((Alert) Phone.current()).getString());
        Phone.choose("New game");
        // Half a second for a game that must not come; a GameCanvas shown by then fails the test.
        Phone.pause(500);
        assertFalse(Phone.current() instanceof GameCanvas);
    }
}
