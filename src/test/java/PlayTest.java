/*
 * Plays real games on the headless phone and checks the field's rules: moving along the edge,
 * cuts, lives, levels, the countdown and pause. GameCanvas keeps much of its state in private
 * fields, so the tests read and write lives, level, direction, percentFilled, timeLeft and balls
 * through Phone's reflection helpers, and move the ball and player by setting their fields. The
 * game runs on its own thread, so each change is followed by a wait on a field it should alter.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.*;

/** JOBS 4 and 5: playing a game, its cuts, lives, levels and pause, and the rules they rest on. */
public class PlayTest {
    private GameCanvas game;
    private Ball ball;

    @Before
    public void newGame() throws Exception {
        Phone.start();
        Phone.skipSplash();
        game = Phone.newGame();
        // Waiting for the message first, then for its end, keeps the second wait from passing
        // before the message has appeared.
        Phone.waitFor(() -> game.message != null); // the "new game" message
        Phone.waitFor(() -> game.message == null && !game.paused);
        ball = (Ball) balls().elementAt(0);
    }

    /**
     * Values come back boxed, so byte fields are compared as Byte.
     */
    private Object get(String name) {
        return Phone.get(game, name);
    }

    private Vector balls() {
        return (Vector) get("balls");
    }

    /** Parks the ball at rest at the given place, and puts the player on the field's edge. */
    private void place(int ballX, int ballY, int playerX, int playerY) {
        // Speed is zeroed first and the pause lets any step already under way finish, so the game
        // thread leaves the new position alone.
        ball.dx = 0;
        ball.dy = 0;
        Phone.pause(100);
        ball.x = ballX;
        ball.y = ballY;
        game.playerX = playerX;
        game.playerY = playerY;
    }

    /**
     * The key must start a cut at once, seen as direction leaving -1; the wait lasts until it is
     * -1 again, when the cut is done.
     */
    private void cut() {
        game.keyPressed(Canvas.KEY_NUM5);
        assertTrue((Byte) get("direction") != -1);
        Phone.waitFor(() -> (Byte) get("direction") == -1);
    }

    @Test
    public void playerMovesAlongTheEdgeAndACutFillsPartOfTheField() throws Exception {
        assertEquals((byte) 3, get("lives"));
        assertEquals((byte) 1, get("level"));
        assertEquals(game.fieldLeft, game.playerX);
        assertEquals(game.fieldTop, game.playerY);
        game.keyPressed(Canvas.KEY_NUM6);
        game.keyPressed(Canvas.KEY_NUM4);
        // Four presses take the player from fieldTop to fieldTop + 20, so 5 pixels a press.
        for (int i = 0; i < 4; i++) {
            game.keyPressed(Canvas.KEY_NUM8);
        }
        game.keyPressed(Canvas.KEY_NUM6); // off the top and bottom edges, no sideways move
        assertEquals(game.fieldLeft, game.playerX);
        assertEquals(game.fieldTop + 20, game.playerY);

        // The ball goes to the bottom bound heading down, away from the cut row; the wait on x
        // shows the ball has stepped before the cut.
        ball.y = game.cutBottom;
        ball.dy = 2;
        int step = ball.x;
        Phone.waitFor(() -> ball.x != step);
        cut();
        assertEquals(game.fieldRight, game.playerX);
        // The cut from the left edge closes the upper strip: the open area now begins one player
        // height below the cut row.
        assertEquals(game.fieldTop + 20 + game.player.getHeight(), game.cutTop);
        int total = game.innerWidth * game.innerHeight;
        // The open area is taken as 6 wider and 6 taller than the span of the cut bounds; with a
        // 200 by 200 inner field and an open 206 by 156, (40000 - 32136) * 100 / 40000 truncates
        // to 19.
        int open = (game.cutRight + 6 - game.cutLeft) * (game.cutBottom + 6 - game.cutTop);
        assertEquals((byte) (100 * (total - open) / total), get("percentFilled"));
        assertTrue((Byte) get("percentFilled") > 0);
    }

    @Test
    public void eachCutClosesTheSmallerSide() throws Exception {
        // The ball sits in the middle of the open area, so each cut below has it on the larger
        // side.
        int middleX = (game.cutLeft + game.cutRight) / 2;
        int middleY = (game.cutTop + game.cutBottom) / 2;

        place(middleX, middleY, game.fieldLeft, game.fieldTop + 10); // from the left edge, near the top
        cut();
        assertEquals(game.fieldTop + 10 + game.player.getHeight(), game.cutTop);
        assertEquals(game.fieldRight, game.playerX);

        place(middleX, middleY, game.fieldRight, game.fieldBottom - 10); // from the right edge, near the bottom
        cut();
        // Near the bottom the lower strip closes, and the new bottom bound lies 6 above the cut
        // row.
        assertEquals(game.fieldBottom - 10 - 6, game.cutBottom);
        assertEquals(game.fieldLeft, game.playerX);

        place(middleX, middleY, game.fieldLeft + 10, game.fieldTop); // from the top edge, near the left
        cut();
        // Cuts down from the top edge close a column on the left, measured by the player's width.
        assertEquals(game.fieldLeft + 10 + game.player.getWidth(), game.cutLeft);
        assertEquals(game.fieldBottom, game.playerY);

        place(middleX, middleY, game.fieldRight - 10, game.fieldBottom); // from the bottom edge, near the right
        cut();
        assertEquals(game.fieldRight - 10 - 6, game.cutRight);
        assertEquals(game.fieldTop, game.playerY);
        assertEquals((byte) 3, get("lives"));
    }

    @Test
    public void ballsBounceInsideTheOpenRectangle() throws Exception {
        // The ball starts one pixel inside the left and bottom bounds heading out of both; each
        // speed sign must flip and the ball stay inside.
        ball.x = game.cutLeft + 1;
        ball.dx = -2;
        ball.y = game.cutBottom - 1;
        ball.dy = 2;
        Phone.waitFor(() -> ball.dx > 0);
        Phone.waitFor(() -> ball.dy < 0);
        assertTrue(ball.x >= game.cutLeft && ball.y <= game.cutBottom);
    }

    @Test
    public void aBallOnTheRopeCostsALifeAndRestartsTheLevel() throws Exception {
        // The ball rests on the player's row, so the rope started by 5 runs into it.
        place(game.cutLeft + 40, game.fieldTop + 30, game.fieldLeft, game.fieldTop + 30);
        Image level = game.levelImage;
        game.keyPressed(Canvas.KEY_NUM5);
        Phone.waitFor(() -> game.message != null); // "lose life"
        assertEquals((byte) 2, get("lives"));
        Phone.waitFor(() -> (Byte) get("direction") == -1 && !game.paused);
        assertEquals(game.fieldLeft, game.playerX);
        assertEquals(game.fieldTop, game.playerY);
        assertEquals(game.fieldTop + game.player.getHeight(), game.cutTop);
        // The same level restarts with its image, the player back at the corner and the open area
        // reset.
        assertSame(level, game.levelImage);
    }

    @Test
    public void aBallShutOutOfTheOpenAreaCostsALifeAndTheThirdEndsTheGame() throws Exception {
        // The ball rests just below the top bound, above the cut row at fieldTop + 30, so the cut
        // closes the strip that holds it.
        place(game.cutLeft + 40, game.cutTop + 2, game.fieldLeft, game.fieldTop + 30);
        cut();
        assertEquals((byte) 2, get("lives"));
        Phone.waitFor(() -> game.message == null && !game.paused);

        Phone.set(game, "lives", (byte) 1);
        // The first ball is read again, so place moves the ball the game now holds.
        ball = (Ball) balls().elementAt(0);
        place(game.cutLeft + 40, game.cutTop + 2, game.fieldLeft, game.fieldTop + 30);
        cut();
        assertTrue(game.gameOver);
        assertNotNull(game.message); // the game-over image
        // After game over the column stays at fieldRight, where the cut left it.
        game.keyPressed(Canvas.KEY_NUM8);
        assertEquals(game.fieldRight, game.playerX);
    }

    @Test
    public void theCountdownEndingEndsTheGame() throws Exception {
        // Two left on the clock makes the countdown reach zero soon; it must stop at 0.
        Phone.set(game, "timeLeft", (byte) 2);
        Phone.waitFor(() -> game.message != null); // the game-over image, set just after gameOver
        assertTrue(game.gameOver);
        assertEquals((byte) 0, get("timeLeft"));
    }

    @Test
    public void seventyFivePercentCompletesTheLevelAndAddsTheSecondsLeft() throws Exception {
        // The top bound moves to 10 pixels above three quarters of the inner height, so one cut
        // near the bottom brings the fill to 75% or more; with an inner height of 200 it lies 140
        // below innerTop.
        game.cutTop = game.innerTop + game.innerHeight * 3 / 4 - 10;
        place(game.cutLeft + 40, game.cutTop, game.fieldLeft, game.fieldBottom - 12);
        Image level1 = game.levelImage;
        cut();
        assertTrue((Byte) get("percentFilled") >= 75);
        Phone.waitFor(() -> game.message != null); // "level completed"
        // Read while the level-completed message shows; level 1 began at score 0, so the new score
        // must equal it.
        byte secondsLeft = (Byte) get("timeLeft");
        game.keyPressed(Canvas.KEY_NUM0); // a pause chosen now holds on the next level
        // New balls show the next level has begun; the 300 ms after it check that the pause held.
        Phone.waitFor(() -> game.message == null && balls().size() > 0);
        Phone.pause(300);
        assertTrue(game.paused);
        game.keyPressed(Canvas.KEY_NUM0);
        assertFalse(game.paused);
        assertEquals((byte) 2, get("level"));
        assertEquals(secondsLeft, game.score);
        Image level2 = game.levelImage;
        assertNotSame(level1, level2);

        // Quitting with a score opens the name form; cancelling it leads to a new game on another
        // image than level 2's.
        Phone.command(Phone.xonix.quitCommand); // the next game starts on level 1's image
        Phone.waitFor(() -> Phone.current() instanceof Form);
        Phone.command(Phone.xonix.cancelCommand);
        Phone.waitFor(() -> Phone.current() == Phone.xonix.menu);
        assertNotSame(level2, Phone.newGame().levelImage);
    }

    @Test
    public void pauseStopsBallsAndCountdownUntilResumed() throws Exception {
        game.keyPressed(Canvas.KEY_NUM0);
        assertEquals("Paused", get("overlayText"));
        int x = ball.x;
        Object time = get("timeLeft");
        // 1.5 s is longer than a second, so a running ball or countdown would have changed.
        Phone.pause(1500);
        assertEquals(x, ball.x);
        assertEquals(time, get("timeLeft"));
        game.keyPressed(Canvas.KEY_NUM0);
        assertNull(get("overlayText"));
        Phone.waitFor(() -> ball.x != x);

        // A system pause through pauseApp must pause the game; after startApp the same canvas
        // shows, still paused with its overlay.
        MIDletBridge.getMIDletAccess(Phone.xonix).pauseApp();
        assertTrue(game.paused);
        MIDletBridge.getMIDletAccess(Phone.xonix).startApp();
        Phone.pause(300);
        assertSame(game, Phone.current());
        assertEquals("Paused", get("overlayText"));
    }
}
