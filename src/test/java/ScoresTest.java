/*
 * Checks the high-score flow against the in-memory ScoreServer on a free local port, handed to the
 * game through a Server-URL JAD line, and calls the static postForm and postWithRetry directly
 * against one-off HttpServers. Every test assigns server, which the @After method stops. Scores
 * are set straight on the canvas, so no game is played before Quit.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import static org.junit.Assert.*;

/** JOBS 6, 7 and 13: submitting a score, the high-score list, and the network helpers under them. */
public class ScoresTest {
    private HttpServer server;

    @After
    public void stop() {
        server.stop(0);
    }

    private String startWithScoreServer() throws Exception {
        // Port 0 lets the system pick a free port; the URL is built from the one actually bound.
        server = ScoreServer.start(0);
        String url = "http://localhost:" + server.getAddress().getPort() + "/scores";
        Phone.start("Server-URL: " + url);
        Phone.skipSplash();
        return url;
    }

    private static GameCanvas gameWithScore(int score) {
        GameCanvas game = Phone.newGame();
        game.score = score;
        return game;
    }

    /** Quits the game with the Quit command, and submits the name in the form that asks for it. */
    private static void submit(String name) {
        // With a score above zero, Quit opens the name form; its first item is the text field.
        Phone.command(Phone.xonix.quitCommand);
        Phone.waitFor(() -> Phone.current() instanceof Form);
        ((TextField) ((Form) Phone.current()).get(0)).setString(name);
        Phone.command(Phone.xonix.submitCommand);
    }

    /** Chooses High scores, and returns what the alert shows once connected. */
    private static Alert highScores() {
        // The earlier screen is remembered so an older alert is not taken, and the Connecting...
        // alert shown during the request is skipped.
        Displayable before = Phone.current();
        Phone.choose("High scores");
        Phone.waitFor(() -> Phone.current() instanceof Alert && Phone.current() != before
                && !"Connecting...".equals(((Alert) Phone.current()).getString()));
        return (Alert) Phone.current();
    }

    @Test
    public void aSubmittedScoreComesBackInTheHighScores() throws Exception {
        startWithScoreServer();
        assertEquals("No scores yet.", highScores().getString());
        gameWithScore(42);
        // The spaces around the name are trimmed before sending, as the list shows the name
        // without them.
        submit(" Amy ");
        Phone.waitFor(() -> Phone.current() == Phone.xonix.menu);
        // highScores is called afresh on each try, since the submit may still be under way; the
        // server keeps entries highest first, so 97 comes before 42.
        Phone.waitFor(() -> highScores().getString().equals("1) Amy 42\n"));
        gameWithScore(97);
        submit("Bob");
        Phone.waitFor(() -> Phone.current() == Phone.xonix.menu);
        Phone.waitFor(() -> highScores().getString().equals("1) Bob 97\n2) Amy 42\n"));
    }

    @Test
    public void quitWithNoScoreOrCancelGoesBackToTheMenu() throws Exception {
        startWithScoreServer();
        // With score 0, Quit goes straight back to the menu without asking a name.
        gameWithScore(0);
        Phone.command(Phone.xonix.quitCommand);
        Phone.waitFor(() -> Phone.current() == Phone.xonix.menu);

        gameWithScore(5);
        Phone.command(Phone.xonix.quitCommand);
        Phone.waitFor(() -> Phone.current() instanceof Form);
        // Cancel sends nothing, so the list stays empty.
        Phone.command(Phone.xonix.cancelCommand);
        Phone.waitFor(() -> Phone.current() == Phone.xonix.menu);
        assertEquals("No scores yet.", highScores().getString());
    }

    @Test
    public void aNameOfOneCharacterAfterTrimmingGetsTheValidationAlert() throws Exception {
        startWithScoreServer();
        // Both names are one character after trimming, short of the 2 to 12 the alert asks for.
        for (String name : new String[] { "A", "  B  " }) {
            gameWithScore(5);
            submit(name);
            Phone.waitFor(() -> Phone.current() instanceof Alert);
            assertEquals("Your name must have 2 to 12 characters.", ((Alert) Phone.current()).getString());
            // Dismisses the alert through the cancel command; nothing was submitted.
            Phone.xonix.commandAction(Phone.xonix.cancelCommand, null);
        }
        assertEquals("No scores yet.", highScores().getString());
    }

    @Test
    public void anUnreachableServerGetsTheErrorAlert() throws Exception {
        startWithScoreServer();
        // The server is stopped before use, so each connection fails.
        server.stop(0);
        Alert error = highScores();
        assertEquals("Error", error.getTitle());
        assertTrue(error.getString().startsWith("Unable to connect to the server."));

        gameWithScore(5);
        submit("Amy");
        Phone.waitFor(() -> Phone.current() instanceof Alert && "Error".equals(((Alert) Phone.current()).getTitle()));
        Alert submitError = (Alert) Phone.current();
        // The error alert must stay, not be replaced within 300 ms.
        Phone.pause(300);
        assertSame(submitError, Phone.current());
    }

    @Test
    public void postFormSendsWriteUtfArgumentsAndReadsLinesUntilAnEmptyOne() throws Exception {
        Phone.start();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        StringBuilder request = new StringBuilder();
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            request.append(exchange.getRequestMethod()).append(' ').append(exchange.getRequestURI().getRawQuery()).append(';');
            body.write(exchange.getRequestBody().readAllBytes());
            // The empty line before three ends the answer for postForm.
            byte[] answer = "one\ntwo\n\nthree\n".getBytes();
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        String url = "http://localhost:" + server.getAddress().getPort() + "/";

        Vector lines = Xonix.postForm(url, "c=ss", new String[] { "1.0", "Amy" });
        // Lines are read up to the empty one, so three never comes back.
        assertEquals(Arrays.asList("one", "two"), lines);
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        // Each argument goes into the body as writeUTF data, a two-byte length and then the bytes,
        // in order.
        new DataOutputStream(expected).writeUTF("1.0");
        new DataOutputStream(expected).writeUTF("Amy");
        assertArrayEquals(expected.toByteArray(), body.toByteArray());

        // Null arguments make a GET with no body, and the spaces in the query are sent as plus
        // signs.
        assertEquals(Arrays.asList("one", "two"), Xonix.postForm(url, "c=s a b", null));
        assertEquals("POST c=ss;GET c=s+a+b;", request.toString());
    }

    @Test
    public void onlyAnIOExceptionIsRetried() throws Exception {
        Phone.start();
        int[] requests = { 0 };
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            requests[0]++;
            // Every request gets a 500 status with no body.
            exchange.sendResponseHeaders(500, -1);
        });
        server.start();
        String url = "http://localhost:" + server.getAddress().getPort() + "/";

        try {
            // Three tries each reach the server before the IOException escapes.
            Xonix.postWithRetry(url, "c=s", new String[] { "1.0" }, 3);
            fail();
        } catch (IOException e) {
            assertEquals(3, requests[0]);
        }
        try {
            // A null argument throws NullPointerException as it is; the count staying at 3 shows
            // no request reached the server.
            Xonix.postWithRetry(url, "c=s", new String[] { null }, 3);
            fail();
        } catch (NullPointerException e) {
            assertEquals(3, requests[0]);
        }
    }
}
