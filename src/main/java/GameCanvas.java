/*
 * Runs a field-capturing game on a MIDP canvas. The player walks the border of a rectangular field
 * and can launch a rope across it; each finished crossing shrinks the open rectangle in which the
 * balls bounce, and this uncovers more of the level picture. startGame loads the images, lays out
 * the field and starts level 1, and startLevel places the balls and schedules their movement task.
 * A second task counts the level timer down once a second. Key presses either move the player
 * along the border or launch a cut task, which advances the player, checks for ball hits, narrows
 * the open rectangle and calls finishCut to score it. Every task shares one java.util.Timer and
 * the canvas fields, and paint redraws the whole scene into a back buffer.
 */
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import net.jscience.math.kvm.a;

/**
 * The cut fields hold the range that a ball's top-left corner may take, so the open region itself
 * spans cutLeft to cutRight plus the ball width, and cutTop to cutBottom plus the ball height. The
 * field fields hold the range of the player's top-left corner on the border, and the inner fields
 * hold the area inside the border.
 */
public final class GameCanvas extends Canvas {
    private Xonix midlet;
    /**
     * Set by endGame and cleared by startGame; while it is set both repeating tasks skip their
     * work and keyPressed ignores every key except 0.
     */
    boolean gameOver;
    boolean hasPttKey = false;
    /**
     * Starts false; each play...Sound method returns at once while it is false.
     */
    boolean soundEnabled = false;
    /**
     * Read on every tick of every task. It is set by setPaused and loseLife, and cleared again by
     * the thread that startLevel starts.
     */
    boolean paused;
    /**
     * True only during finishCut's level-complete sequence, so that keyPressed ignores keys while
     * the next level is being prepared.
     */
    boolean levelCompleting = false;
    boolean extraTopLine;
    /**
     * Created on the first paint at the canvas size and reused after that.
     */
    Image backBuffer;
    Image background;
    Image fieldBackground;
    /**
     * Drawn centred over the field. While it is non-null both repeating tasks idle and keys other
     * than 0 are ignored.
     */
    Image message;
    Image player;
    Image ballImage;
    Image ropeImage;
    /**
     * Drawn inside the inner area, so it shows only where the open region no longer covers it.
     */
    Image levelImage;
    Image digitsImage;
    Image scoreBar;
    Image menuImage;
    /**
     * Grows only in startLevel, by the seconds left when the level changes.
     */
    int score;
    /**
     * Top-left of the player sprite. While play continues, one coordinate sits on a field edge,
     * because moves snap to edges and every cut ends on an edge.
     */
    int playerX;
    int playerY;
    int fieldLeft;
    int fieldRight;
    int fieldTop;
    int fieldBottom;
    int cutLeft;
    int cutRight;
    int cutTop;
    int cutBottom;
    int innerLeft;
    int innerRight;
    int innerTop;
    int innerBottom;
    int innerWidth;
    int innerHeight;
    /**
     * At least 1 pixel; loadImages raises it to the menu image height.
     */
    private byte barHeight = 1;
    private byte level;
    private byte lives;
    /**
     * Seconds left in the level; reset to 99 by startLevel and decremented by ticker.
     */
    private byte timeLeft;
    private byte digitWidth;
    private byte digitHeight;
    /**
     * Shown in the HUD and compared with 75 in finishCut.
     */
    private byte percentFilled;
    /**
     * -1 means no cut. 0 is a rope moving right from the left edge, 1 moving left from the right
     * edge, 2 moving down from the top, and 3 moving up from the bottom.
     */
    private byte direction;
    /**
     * Non-null exactly while setPaused has paused the game; the tasks also treat it as a pause.
     */
    private String overlayText;
    /**
     * Reused across levels and emptied rather than replaced; paint locks it while drawing the
     * balls.
     */
    private Vector balls;
    private Random random;
    /**
     * A java.util.Timer runs its tasks one after another on a single thread, so a task that sleeps
     * here delays the ticker, the ball task and any cut task.
     */
    private Timer timer;
    private TimerTask ticker;
    private TimerTask ballTask;

    /**
     * Only stores the midlet; images and layout wait for startGame, because they depend on the
     * canvas size.
     */
    public GameCanvas(Xonix xonix) {
        midlet = xonix;

        try {
            // Set when the platform names key code -50 "PTT". Any throwable from getKeyName leaves
            // it false.
            hasPttKey = "PTT".equals(getKeyName(-50));
        } catch (Throwable t) {
            // safe to ignore
        }
    }

    /**
     * Each image is loaded in its own try block, so a missing resource leaves only that field
     * null.
     */
    private final void loadImages() {
        try {
            // The larger sprite is used only when both canvas dimensions are at least 130 pixels.
            player = Image.createImage(getWidth() >= 130 && getHeight() >= 130 ? "/figure.png" : "/figure_sm.png");
        } catch (Throwable t) {
        }

        try {
            ballImage = Image.createImage("/ball1.png");
        } catch (Throwable t) {
        }

        try {
            digitsImage = Image.createImage("/digits.png");
        } catch (Throwable t) {
        }

        try {
            scoreBar = Image.createImage("/scorebar.png");
        } catch (Throwable t) {
        }

        try {
            menuImage = Image.createImage(getHeight() > 75 ? "/menu.png" : "/menu_sm.png");
        } catch (Throwable t) {
        }

        try {
            fieldBackground = Image.createImage("/field_bg.png");
        } catch (Throwable t) {
        }

        // digits.png is read as ten equal cells in a row; for example, a 60-pixel-wide strip gives
        // 6-pixel cells.
        digitWidth = (byte) (digitsImage.getWidth() / 10);
        digitHeight = (byte) digitsImage.getHeight();
        if (menuImage != null) {
            barHeight = (byte) Math.max(barHeight, menuImage.getHeight());
        }
    }

    /**
     * Resets score, lives and messages, then starts level 1. Images load only on the first call,
     * because player is non-null after that.
     */
    public final void startGame() {
        if (player == null) {
            loadImages();
        }

        gameOver = false;
        message = null;
        overlayText = null;
        levelImage = null;
        score = 0;
        lives = 3;

        // Must run before startLevel, which places the player and the cut range from the field
        // edges.
        layoutField();
        // The timer survives between games; cancelTasks cancels only its tasks.
        if (timer == null) {
            timer = new Timer();
        }

        startLevel((byte) 1);

        (new Thread() {
            private final GameCanvas canvas;

            {
                canvas = GameCanvas.this;
            }

            public final void run() {
                try {
                    canvas.showMessage(Image.createImage("/message-new_game.png"));
                } catch (Throwable t) {
                }

                // Cancelling the previous countdown before replacing it keeps a restarted game
                // down to a single ticking task.
                if (canvas.ticker != null) {
                    canvas.ticker.cancel();
                }

                canvas.ticker = new TimerTask() {
                    private final GameCanvas game;

                    {
                        game = canvas;
                    }

                    public final void run() {
                        // cutLeft == -1 marks the level-complete sequence in finishCut, when the
                        // clock must not run.
                        if (game.gameOver || game.paused || game.overlayText != null
                                || game.message != null || game.cutLeft == -1) {
                            return;
                        }
                        // Reaching zero ends the game; timeLeft starts at 99, so this takes 99
                        // counted seconds.
                        if (--game.timeLeft <= 0) {
                            game.endGame();
                        }
                        game.repaint();
                        game.serviceRepaints();
                    }
                };
                // The first tick comes after 3 seconds, once the 2.5-second new-game message has
                // gone, and then one tick follows each second at a fixed rate.
                canvas.timer.scheduleAtFixedRate(canvas.ticker, 3000L, 1000L);
            }
        }).start();
    }

    /**
     * Centres the field when the level picture is smaller than the room available. Example: a
     * width of 176, a 10-pixel player and a 120-pixel picture give maxImageWidth 155, fieldLeft 1
     * + 17 + 5 = 23 and fieldRight 143.
     */
    private final void layoutField() {
        if (levelImage == null) {
            try {
                levelImage = Image.createImage("/level1.png");
            } catch (Throwable t) {
            }
        }

        // The room available for the picture leaves one player width on each side for the border
        // path.
        int maxImageWidth = getWidth() - 1 - player.getWidth() * 2;
        fieldLeft = 1;
        fieldRight = getWidth() - 1 - player.getWidth();
        if (levelImage.getWidth() < maxImageWidth) {
            fieldLeft = fieldLeft + (maxImageWidth - levelImage.getWidth()) / 2 + player.getWidth() / 2;
            fieldRight = fieldLeft + levelImage.getWidth();
        }

        // innerLeft is one player width in from fieldLeft, but innerRight equals fieldRight,
        // because the player's top-left sits on fieldRight when it stands on the right edge.
        innerLeft = fieldLeft + player.getWidth();
        innerRight = fieldRight;
        innerWidth = innerRight - innerLeft;

        // Same centring on the vertical axis, with the score bar above the field and the menu bar
        // below it.
        int maxImageHeight = getHeight() - 1 - player.getHeight() * 2 - scoreBar.getHeight() - barHeight;
        fieldTop = 2 + scoreBar.getHeight();
        fieldBottom = getHeight() - barHeight - player.getHeight();
        if (levelImage.getHeight() < maxImageHeight) {
            fieldTop = fieldTop + (maxImageHeight - levelImage.getHeight()) / 2 + player.getHeight() / 2;
            fieldBottom = fieldTop + levelImage.getHeight();
        }

        innerTop = fieldTop + player.getHeight();
        innerBottom = fieldBottom;
        innerHeight = innerBottom - innerTop;
    }

    /**
     * Sets up a level from scratch: the picture, the player position, the full open region, the
     * balls, the clock and a new ball task.
     */
    private final void startLevel(byte newLevel) {
        level = newLevel;
        // Level 1 keeps the picture that layoutField loaded. Other levels cycle through three
        // pictures, so levels 4 and 7 load /level1.png.
        if (level > 1 || levelImage == null) {
            levelImage = null;
            try {
                levelImage = Image.createImage("/level" + ((level - 1) % 3 + 1) + ".png");
            } catch (Throwable t) {
            }
        }

        if (level > 1) {
            // Every call with a level above 1 adds the remaining seconds to the score, and this
            // includes the restart from loseLife.
            score += timeLeft;
        }

        direction = -1;
        percentFilled = 0;
        playerX = fieldLeft;
        playerY = fieldTop;
        // The starting cut range is the inner area less one ball size, so at first the open region
        // covers the whole inner area.
        cutLeft = fieldLeft + player.getWidth();
        cutRight = fieldRight - ballImage.getWidth();
        cutTop = fieldTop + player.getHeight();
        cutBottom = fieldBottom - ballImage.getHeight();

        if (balls == null) {
            balls = new Vector();
        } else {
            balls.removeAllElements();
        }

        // Levels 1 to 3 have one ball, levels 4 to 6 two, and so on. The period in milliseconds is
        // 35 when level % 3 is 1, 15 when it is 2 and 5 when it is 0, and a smaller period moves
        // the balls more often.
        int ballCount = (level - 1) / 3 + 1;
        byte speed = 15;
        if (level % 3 == 0) {
            speed = 5;
        } else if (level % 3 == 1) {
            speed = 35;
        }

        // On small screens the period is doubled, which halves the ball speed.
        if (getWidth() < 100 || getHeight() < 75) {
            speed *= 2;
        }

        if (random == null) {
            random = new Random();
        }

        // x lies in [player width + fieldLeft, width - player width - fieldLeft) and y uses the
        // same form vertically. Example: width 176, player 10 and fieldLeft 23 give a modulus of
        // 110 and x from 33 to 142.
        for (int i = 0; i < ballCount; i++) {
            int x = Math.abs(random.nextInt())
                    % (getWidth() - player.getWidth() * 2 - fieldLeft * 2)
                    + player.getWidth() + fieldLeft;

            int y = Math.abs(random.nextInt()) % (getHeight() - barHeight - player.getHeight() * 2 - fieldTop * 2)
                    + player.getHeight() + fieldTop;

            // Each axis gets a step of +2 or -2 with a random sign.
            int dx = 2 * (random.nextInt() > 0 ? 1 : -1);
            int dy = 2 * (random.nextInt() > 0 ? 1 : -1);

            // The second and later balls try /ball2.png, /ball3.png and so on; if a load fails,
            // the ball keeps the first ball's image.
            Image iceBall = ballImage;
            if (i > 0) {
                try {
                    iceBall = Image.createImage("/ball" + (i + 1) + ".png");
                } catch (Throwable t) {
                }
            }

            balls.addElement(new Ball(iceBall, x, y, (byte) dx, (byte) dy, this));
        }

        // The clock restarts at 99 only after the score has taken the old value.
        timeLeft = 99;

        repaint();
        serviceRepaints();

        // The period is copied into a final local so that the anonymous thread can capture it.
        final byte ballPeriod = speed;
        (new Thread() {
            private final int period;
            private final GameCanvas canvas;

            {
                canvas = GameCanvas.this;
                period = ballPeriod;
            }

            public final void run() {
                // Cancelling the old ball task first means a level restart never moves the balls
                // twice per period.
                if (canvas.ballTask != null) {
                    canvas.ballTask.cancel();
                }

                canvas.ballTask = new TimerTask() {
                    private final GameCanvas game;

                    {
                        game = canvas;
                    }

                    public final void run() {
                        // The level-complete sequence is not checked here, because finishCut
                        // empties the ball list at that point instead.
                        if (game.gameOver || game.paused || game.overlayText != null || game.message != null) {
                            return;
                        }
                        // This runs on the timer thread, the same thread that runs the cut tasks,
                        // so ball moves and cut steps never interleave.
                        for (int i = 0; i < game.balls.size(); i++) {
                            ((Ball) game.balls.elementAt(i)).move();
                        }
                    }
                };
                canvas.timer.schedule(canvas.ballTask, 0L, period);
                // Clearing the pause here resumes play after loseLife, which pauses before
                // restarting the level. It happens only once the new ball task is scheduled, and
                // a pause the player chose meanwhile, shown by its overlay, is kept.
                canvas.paused = canvas.overlayText != null;
            }
        }).start();
    }

    /**
     * Each of the three sound methods plays a system alert sound on the midlet's display and
     * ignores any failure.
     */
    private final void playConfirmSound() {
        if (!soundEnabled) {
            return;
        }
        try {
            AlertType.CONFIRMATION.playSound(Display.getDisplay(midlet));
        } catch (Throwable t) {
        }
    }

    private final void playWarningSound() {
        if (!soundEnabled) {
            return;
        }
        try {
            AlertType.WARNING.playSound(Display.getDisplay(midlet));
        } catch (Throwable t) {
        }
    }

    protected final void playErrorSound() {
        if (!soundEnabled) {
            return;
        }
        try {
            AlertType.ERROR.playSound(Display.getDisplay(midlet));
        } catch (Throwable t) {
        }
    }

    /**
     * Draws into the back buffer first and copies it to the screen in one call, so the screen
     * never shows a half-drawn frame.
     */
    public final void paint(Graphics screen) {
        if (backBuffer == null) {
            backBuffer = Image.createImage(getWidth(), getHeight());
        }

        Graphics bufferGraphics = backBuffer.getGraphics();
        // The background is tiled only on colour displays when the image is present; otherwise a
        // solid fill covers the canvas.
        if (Display.getDisplay(midlet).isColor() && background != null) {
            for (int x = 0; x < getWidth(); x += background.getWidth()) {
                for (int y = 0; y < getHeight(); y += background.getHeight()) {
                    bufferGraphics.drawImage(background, x, y, Graphics.TOP | Graphics.LEFT);
                }
            }
        } else {
            bufferGraphics.setColor(49152);
            bufferGraphics.fillRect(0, 0, getWidth(), getHeight());
        }

        drawHud(bufferGraphics);

        screen.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Paints from back to front: the menu bar, the score bar digits, the inner area with the
     * picture and the open region, then the balls, the rope, the player and the overlays. The clip
     * is reset after each clipped section.
     */
    private final void drawHud(Graphics g) {
        if (menuImage != null) {
            // The left half of menuImage goes in the bottom-left corner and its right half in the
            // bottom-right corner, each clipped to half the image width.
            g.setClip(1, getHeight() - barHeight, menuImage.getWidth() / 2, menuImage.getHeight());
            g.drawImage(menuImage, 1, getHeight() - barHeight, Graphics.TOP | Graphics.LEFT);
            g.setClip(getWidth() - menuImage.getWidth() / 2 - 1, getHeight() - barHeight,
                    menuImage.getWidth() / 2, menuImage.getHeight());
            g.drawImage(menuImage, getWidth() - menuImage.getWidth() - 1, getHeight() - barHeight, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, getWidth(), getHeight());
        }

        if (Display.getDisplay(midlet).isColor()) {
            g.setColor(16777158);
            g.fillRect(1, 1, getWidth() - 2, scoreBar.getHeight());
            g.setColor(13056);
            g.drawRect(0, 0, getWidth() - 1, scoreBar.getHeight() + 1);
        }

        // On screens narrower than 125 pixels, the score bar is cut to 89 pixels and the score
        // digits are skipped.
        if (getWidth() < 125) {
            g.setClip(0, 0, 89, scoreBar.getHeight() + 1);
        }

        g.drawImage(scoreBar, 1, 1, Graphics.TOP | Graphics.LEFT);

        // Each digit is drawn by clipping to one cell and shifting the strip left by digit times
        // cell width. With 6-pixel cells and the time 42, the 4 is clipped at x 13 and drawn from
        // -11, and the 2 is clipped at x 20 and drawn from 8.
        String time = Integer.toString(timeLeft);
        for (int i = 0; i < time.length(); i++) {
            g.setClip(13 + i * digitWidth + i, 2, digitWidth, digitHeight);
            g.drawImage(digitsImage, 13 + i * digitWidth + i
                    - (time.charAt(i) - '0') * digitWidth, 2, Graphics.TOP | Graphics.LEFT);
        }

        String percent = Integer.toString(percentFilled);
        for (int i = 0; i < percent.length(); i++) {
            g.setClip(38 + i * digitWidth + i, 2, digitWidth, digitHeight);
            g.drawImage(digitsImage, 38 + i * digitWidth + i
                    - (percent.charAt(i) - '0') * digitWidth, 2, Graphics.TOP | Graphics.LEFT);
        }

        String levelStr = Integer.toString(level);
        for (int i = 0; i < levelStr.length(); i++) {
            g.setClip(60 + i * digitWidth + i, 2, digitWidth, digitHeight);
            g.drawImage(digitsImage, 60 + i * digitWidth + i
                    - (levelStr.charAt(i) - '0') * digitWidth, 2, Graphics.TOP | Graphics.LEFT);
        }

        // Only the first character is drawn, which fits because lives start at 3 and only
        // decrease.
        String livesStr = Integer.toString(lives);
        g.setClip(84, 2, digitWidth, digitHeight);
        g.drawImage(digitsImage, 84 - (livesStr.charAt(0) - '0') * digitWidth, 2, Graphics.TOP | Graphics.LEFT);

        if (getWidth() >= 125) {
            String scoreStr = Integer.toString(score);
            for (int i = 0; i < scoreStr.length(); i++) {
                g.setClip(101 + i * digitWidth + i, 2, digitWidth, digitHeight);
                g.drawImage(digitsImage, 101 + i * digitWidth + i
                        - (scoreStr.charAt(i) - '0') * digitWidth, 2, Graphics.TOP | Graphics.LEFT);
            }
        }

        // The inner area is filled first and the picture is drawn over it, centred on the canvas
        // and aligned to the top.
        g.setClip(innerLeft, innerTop, innerWidth, innerHeight);
        g.setColor(16777215);
        g.fillRect(innerLeft, innerTop, innerWidth, innerHeight);
        if (levelImage != null) {
            g.drawImage(levelImage, getWidth() / 2, innerTop, Graphics.TOP | Graphics.HCENTER);
        }

        // The open region is painted over the picture, so only captured parts show it; cutLeft of
        // -1 skips this during level completion.
        if (cutLeft > -1) {
            g.setClip(cutLeft, cutTop, cutRight + ballImage.getWidth() - cutLeft,
                    cutBottom + ballImage.getHeight() - cutTop);
            if (fieldBackground != null) {
                // The loop bound reduces to cutRight plus the ball width, the right edge of the
                // open region; the tiles outside it are cut off by the clip.
                for (int x = cutLeft; x < cutLeft + cutRight + ballImage.getWidth() - cutLeft; x += fieldBackground.getWidth()) {
                    for (int y = cutTop; y < cutTop + cutBottom + ballImage.getHeight() - cutTop; y += fieldBackground.getHeight()) {
                        g.drawImage(fieldBackground, x, y, Graphics.TOP | Graphics.LEFT);
                    }
                }
            } else {
                g.setColor(0);
                g.fillRect(cutLeft, cutTop, cutRight + ballImage.getWidth() - cutLeft,
                        cutBottom + ballImage.getHeight() - cutTop);
            }
        }
        g.setClip(0, 0, getWidth(), getHeight());

        if (balls != null) {
            // Held so that the timer thread cannot empty the list while the balls are drawn.
            synchronized (balls) {
                for (int i = 0; i < balls.size(); i++) {
                    ((Ball) balls.elementAt(i)).draw(g);
                }
            }
        }

        // The rope runs from the edge where the cut started to the player. Horizontal ropes show
        // the left half of rope.png and vertical ropes its right half, because of how the clip and
        // the draw offset line up.
        if (direction == 0) {
            for (int x = innerLeft; x < playerX; x += ropeImage.getWidth() / 2) {
                g.setClip(x, playerY, ropeImage.getWidth() / 2, ropeImage.getHeight());
                g.drawImage(ropeImage, x, playerY, Graphics.TOP | Graphics.LEFT);
            }
        } else if (direction == 1) {
            // The rope from the right edge is drawn backwards from innerRight, stopping at the
            // player's right side.
            for (int x = innerRight - ropeImage.getWidth() / 2; x > playerX + player.getWidth(); x -= ropeImage.getWidth() / 2) {
                g.setClip(x, playerY, ropeImage.getWidth() / 2, ropeImage.getHeight());
                g.drawImage(ropeImage, x, playerY, Graphics.TOP | Graphics.LEFT);
            }
        } else if (direction == 2) {
            for (int y = innerTop; y < playerY; y += ropeImage.getHeight()) {
                g.setClip(playerX, y, ropeImage.getWidth() / 2, ropeImage.getHeight());
                g.drawImage(ropeImage, playerX - ropeImage.getWidth() / 2, y, Graphics.TOP | Graphics.LEFT);
            }
        } else if (direction == 3) {
            for (int y = innerBottom - ropeImage.getHeight(); y > playerY + player.getHeight(); y -= ropeImage.getHeight()) {
                g.setClip(playerX, y, ropeImage.getWidth() / 2, ropeImage.getHeight());
                g.drawImage(ropeImage, playerX - ropeImage.getWidth() / 2, y, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setClip(0, 0, getWidth(), getHeight());

        // The border is drawn after the rope and the balls, so it stays visible over them.
        g.setColor(4210688);
        g.drawRect(innerLeft, innerTop, innerWidth - 1, innerHeight - 1);

        g.drawImage(player, playerX, playerY, Graphics.TOP | Graphics.LEFT);

        if (message != null) {
            // The message is centred in the area above the bottom bar.
            g.drawImage(message, getWidth() / 2, (getHeight() - barHeight) / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
        // The text sits between the score bar and the menu bar. A second rounded box, 2 pixels up
        // and left of the first, leaves the first showing as an offset backing.
        if (overlayText != null) {
            g.setFont(Font.getFont(Font.getDefaultFont().getFace(),
                    Font.STYLE_PLAIN, Font.SIZE_SMALL));
            int strWidth = g.getFont().stringWidth(overlayText);
            g.setColor(32, 32, 32);
            g.fillRoundRect(getWidth() / 2 - strWidth / 2 - 1,
                    (getHeight() - barHeight + scoreBar.getHeight()) / 2 - g.getFont().getHeight() / 2 - 1,
                    strWidth + 6, g.getFont().getHeight() + 6, 4, 4);
            g.setColor(255, 255, 255);
            g.fillRoundRect(getWidth() / 2 - strWidth / 2 - 3,
                    (getHeight() - barHeight + scoreBar.getHeight()) / 2 - g.getFont().getHeight() / 2 - 3,
                    strWidth + 6, g.getFont().getHeight() + 6, 4, 4);
            g.setColor(0);
            g.drawString(overlayText, getWidth() / 2, (getHeight() - barHeight + scoreBar.getHeight()) / 2
                    - g.getFont().getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Blocks the calling thread for 2.5 seconds while the image shows. loseLife and finishCut call
     * it on the timer thread, so every other timer task waits meanwhile.
     */
    public final void showMessage(Image anImage) {
        message = anImage;
        repaint();
        serviceRepaints();
        try {
            Thread.sleep(2500L);
        } catch (Throwable t) {
        }
        message = null;
        repaint();
        serviceRepaints();
    }

    /**
     * Key 0 toggles the pause in every state. Other keys work only when no cut, message, pause,
     * game over or level completion is active.
     */
    protected final void keyPressed(int keyCode) {
        if (keyCode == KEY_NUM0) {
            setPaused(!paused);
            return;
        }

        if (paused || gameOver || message != null || direction != -1 || levelCompleting) {
            return;
        }

        // Fire or 5 starts a cut across the field from whichever edge the player stands on.
        if (getGameAction(keyCode) == FIRE || keyCode == KEY_NUM5) {
            // no cut can be started from a corner
            if ((playerY == fieldTop || playerY == fieldBottom)
                    && (playerX == fieldLeft || playerX == fieldRight)) {
                return;
            }
            // The rope image is loaded on the first cut and kept.
            if (ropeImage == null) {
                try {
                    ropeImage = Image.createImage("/rope.png");
                } catch (Throwable t) {
                }
            }

            // The edge the player stands on picks the direction. The checks run left, right, top
            // and bottom in that order, and corners are already excluded.
            if (playerX == fieldLeft) {
                direction = 0;
                // Each cut task moves the player 4 pixels every 15 ms, and it ends only through
                // its own cancel calls.
                timer.schedule(new TimerTask() {
                    int center;
                    private final GameCanvas canvas;

                    {
                        canvas = GameCanvas.this;
                        // The middle of the open region is fixed when the task is built; settle
                        // compares the rope against it.
                        center = canvas.cutTop + (canvas.cutBottom + canvas.ballImage.getHeight() - canvas.cutTop) / 2;
                    }

                    public final void run() {
                        // A paused cut stays scheduled and simply does not advance.
                        if (canvas.paused) {
                            return;
                        }
                        // For a cut from the left edge direction is 0, so only the rightward
                        // branch runs.
                        if (canvas.direction == 0) {
                            canvas.playerX += 4;
                            // The player has reached the far side once its right edge meets the
                            // open region's right edge, and it then snaps onto fieldRight.
                            if (canvas.playerX + canvas.player.getWidth() >= canvas.cutRight + canvas.ballImage.getWidth()) {
                                canvas.playerX = canvas.fieldRight;
                                settle();
                                canvas.finishCut();
                                cancel();
                                return;
                            }
                        } else {
                            canvas.playerX -= 4;
                            if (canvas.playerX <= canvas.cutLeft) {
                                canvas.playerX = canvas.fieldLeft;
                                settle();
                                canvas.finishCut();
                                cancel();
                                return;
                            }
                        }

                        // A ball hits the cut when it lies on the rope's side of the player's
                        // leading edge and its top or bottom edge falls within the player's
                        // vertical span. The hit costs a life, and the cut then ends.
                        for (int i = 0; i < canvas.balls.size(); i++) {
                            Ball ball = (Ball) canvas.balls.elementAt(i);
                            if ((canvas.direction == 0
                                    && ball.x <= canvas.playerX + canvas.player.getWidth()
                                    || canvas.direction == 1
                                    && ball.x >= canvas.playerX)
                                    && (ball.y >= canvas.playerY
                                    && ball.y <= canvas.playerY + canvas.player.getHeight()
                                    || ball.y + canvas.ballImage.getHeight() >= canvas.playerY
                                    && ball.y + canvas.ballImage.getHeight() <= canvas.playerY + canvas.player.getHeight())) {
                                canvas.loseLife(ball);
                                canvas.finishCut();
                                cancel();
                                return;
                            }
                        }
                        canvas.repaint();
                    }

                    // Captures the side of the open region nearer the rope. Example: cutTop 30,
                    // cutBottom 150 and a ball 8 high give a center of 94; a player at y 60 and 10
                    // high has a centre of 65, so cutTop becomes 70. A ball at y 50 is then
                    // outside the new range and costs a life.
                    private final void settle() {
                        if (canvas.playerY + canvas.player.getHeight() / 2 < center) {
                            canvas.cutTop = canvas.playerY + canvas.player.getHeight();
                        } else {
                            canvas.cutBottom = canvas.playerY - canvas.ballImage.getHeight();
                        }

                        // Only the first ball left outside the new range is handled, since
                        // loseLife restarts the level anyway.
                        for (int i = 0; i < canvas.balls.size(); i++) {
                            Ball ball = (Ball) canvas.balls.elementAt(i);
                            if (ball.y < canvas.cutTop || ball.y > canvas.cutBottom) {
                                canvas.loseLife(ball);
                                return;
                            }
                        }
                    }
                }, 0L, 15L);
            } else if (playerX == fieldRight) {
                direction = 1;
                // Same body as the left-edge task; with direction 1, run always takes the leftward
                // branch and ends on fieldLeft.
                timer.schedule(new TimerTask() {
                    int center;
                    private final GameCanvas canvas;

                    {
                        canvas = GameCanvas.this;
                        center = canvas.cutTop + (canvas.cutBottom + canvas.ballImage.getHeight() - canvas.cutTop) / 2;
                    }

                    public final void run() {
                        if (canvas.paused) {
                            return;
                        }
                        if (canvas.direction == 0) {
                            canvas.playerX += 4;
                            if (canvas.playerX + canvas.player.getWidth() >= canvas.cutRight + canvas.ballImage.getWidth()) {
                                canvas.playerX = canvas.fieldRight;
                                settle();
                                canvas.finishCut();
                                cancel();
                                return;
                            }
                        } else {
                            canvas.playerX -= 4;
                            if (canvas.playerX <= canvas.cutLeft) {
                                canvas.playerX = canvas.fieldLeft;
                                settle();
                                canvas.finishCut();
                                cancel();
                                return;
                            }
                        }

                        for (int i = 0; i < canvas.balls.size(); i++) {
                            Ball ball = (Ball) canvas.balls.elementAt(i);
                            if ((canvas.direction == 0
                                    && ball.x <= canvas.playerX + canvas.player.getWidth()
                                    || canvas.direction == 1
                                    && ball.x >= canvas.playerX)
                                    && (ball.y >= canvas.playerY
                                    && ball.y <= canvas.playerY + canvas.player.getHeight()
                                    || ball.y + canvas.ballImage.getHeight() >= canvas.playerY
                                    && ball.y + canvas.ballImage.getHeight() <= canvas.playerY + canvas.player.getHeight())) {
                                canvas.loseLife(ball);
                                canvas.finishCut();
                                cancel();
                                return;
                            }
                        }
                        canvas.repaint();
                    }

                    private final void settle() {
                        if (canvas.playerY + canvas.player.getHeight() / 2 < center) {
                            canvas.cutTop = canvas.playerY + canvas.player.getHeight();
                        } else {
                            canvas.cutBottom = canvas.playerY - canvas.ballImage.getHeight();
                        }

                        for (int i = 0; i < canvas.balls.size(); i++) {
                            Ball ball = (Ball) canvas.balls.elementAt(i);
                            if (ball.y < canvas.cutTop || ball.y > canvas.cutBottom) {
                                canvas.loseLife(ball);
                                return;
                            }
                        }
                    }
                }, 0L, 15L);
            } else if (playerY == fieldTop) {
                direction = 2;
                // The vertical version of the left-edge task, with the center taken across the
                // open region's width and settle moving cutLeft or cutRight.
                timer.schedule(new TimerTask() {
                    int center;
                    private final GameCanvas canvas;

                    {
                        canvas = GameCanvas.this;
                        center = canvas.cutLeft + (canvas.cutRight + canvas.ballImage.getWidth() - canvas.cutLeft) / 2;
                    }

                    public final void run() {
                        if (canvas.paused) {
                            return;
                        }
                        if (canvas.direction == 2) {
                            canvas.playerY += 4;
                            if (canvas.playerY + canvas.player.getHeight() >= canvas.cutBottom + canvas.ballImage.getHeight()) {
                                canvas.playerY = canvas.fieldBottom;
                                settle();
                                canvas.finishCut();
                                cancel();
                                return;
                            }
                        } else {
                            canvas.playerY -= 4;
                            if (canvas.playerY <= canvas.cutTop) {
                                canvas.playerY = canvas.fieldTop;
                                settle();
                                canvas.finishCut();
                                cancel();
                                return;
                            }
                        }

                        for (int i = 0; i < canvas.balls.size(); i++) {
                            Ball ball = (Ball) canvas.balls.elementAt(i);
                            if ((canvas.direction == 2
                                    && ball.y <= canvas.playerY + canvas.player.getHeight()
                                    || canvas.direction == 3
                                    && ball.y >= canvas.playerY)
                                    && (ball.x >= canvas.playerX
                                    && ball.x <= canvas.playerX + canvas.player.getWidth()
                                    || ball.x + canvas.ballImage.getWidth() >= canvas.playerX
                                    && ball.x + canvas.ballImage.getWidth() <= canvas.playerX + canvas.player.getWidth())) {
                                canvas.loseLife(ball);
                                canvas.finishCut();
                                cancel();
                                return;
                            }
                        }
                        canvas.repaint();
                    }

                    private final void settle() {
                        if (canvas.playerX + canvas.player.getWidth() / 2 < center) {
                            canvas.cutLeft = canvas.playerX + canvas.player.getWidth();
                        } else {
                            canvas.cutRight = canvas.playerX - canvas.ballImage.getWidth();
                        }

                        for (int i = 0; i < canvas.balls.size(); i++) {
                            Ball ball = (Ball) canvas.balls.elementAt(i);
                            if (ball.x < canvas.cutLeft || ball.x > canvas.cutRight) {
                                canvas.loseLife(ball);
                                return;
                            }
                        }
                    }
                }, 0L, 15L);
            } else if (playerY == fieldBottom) {
                direction = 3;
                // With direction 3, run always takes the upward branch and ends on fieldTop.
                timer.schedule(new TimerTask() {
                    int center;
                    private final GameCanvas canvas;

                    {
                        canvas = GameCanvas.this;
                        center = canvas.cutLeft + (canvas.cutRight + canvas.ballImage.getWidth() - canvas.cutLeft) / 2;
                    }

                    public final void run() {
                        if (canvas.paused) {
                            return;
                        }
                        if (canvas.direction == 2) {
                            canvas.playerY += 4;
                            if (canvas.playerY + canvas.player.getHeight() >= canvas.cutBottom + canvas.ballImage.getHeight()) {
                                canvas.playerY = canvas.fieldBottom;
                                settle();
                                canvas.finishCut();
                                cancel();
                                return;
                            }
                        } else {
                            canvas.playerY -= 4;
                            if (canvas.playerY <= canvas.cutTop) {
                                canvas.playerY = canvas.fieldTop;
                                settle();
                                canvas.finishCut();
                                cancel();
                                return;
                            }
                        }

                        for (int i = 0; i < canvas.balls.size(); i++) {
                            Ball ball = (Ball) canvas.balls.elementAt(i);
                            if ((canvas.direction == 2
                                    && ball.y <= canvas.playerY + canvas.player.getHeight()
                                    || canvas.direction == 3
                                    && ball.y >= canvas.playerY)
                                    && (ball.x >= canvas.playerX
                                    && ball.x <= canvas.playerX + canvas.player.getWidth()
                                    || ball.x + canvas.ballImage.getWidth() >= canvas.playerX
                                    && ball.x + canvas.ballImage.getWidth() <= canvas.playerX + canvas.player.getWidth())) {
                                canvas.loseLife(ball);
                                canvas.finishCut();
                                cancel();
                                return;
                            }
                        }
                        canvas.repaint();
                    }

                    private final void settle() {
                        if (canvas.playerX + canvas.player.getWidth() / 2 < center) {
                            canvas.cutLeft = canvas.playerX + canvas.player.getWidth();
                        } else {
                            canvas.cutRight = canvas.playerX - canvas.ballImage.getWidth();
                        }

                        for (int i = 0; i < canvas.balls.size(); i++) {
                            Ball ball = (Ball) canvas.balls.elementAt(i);
                            if (ball.x < canvas.cutLeft || ball.x > canvas.cutRight) {
                                canvas.loseLife(ball);
                                return;
                            }
                        }
                    }
                }, 0L, 15L);
            }
            // The first frame of the rope is drawn at once, before the task's first step.
            repaint();
            serviceRepaints();
        } else if ((getGameAction(keyCode) == LEFT || keyCode == KEY_NUM4)
                && (playerY == fieldTop || playerY == fieldBottom)
                && playerX > fieldLeft) {
            // Moves 5 pixels and snaps onto the edge when closer than 5, so the exact edge tests
            // for corners and cuts can match. Example: fieldLeft 23 and playerX 30 give 25, which
            // is 2 from the edge and becomes 23.
            playerX = Math.max(fieldLeft, playerX - 5);
            if (playerX - fieldLeft < 5) {
                playerX = fieldLeft;
            }
        } else if ((getGameAction(keyCode) == RIGHT || keyCode == KEY_NUM6)
                && (playerY == fieldTop || playerY == fieldBottom)
                && playerX < fieldRight) {
            playerX = Math.min(fieldRight, playerX + 5);
            if (fieldRight - playerX < 5) {
                playerX = fieldRight;
            }
        } else if ((getGameAction(keyCode) == UP || keyCode == KEY_NUM2)
                && (playerX == fieldLeft || playerX == fieldRight)
                && playerY > fieldTop) {
            // Vertical moves are allowed only on the left or right edge, with the same 5-pixel
            // snap.
            playerY = Math.max(fieldTop, playerY - 5);
            if (playerY - fieldTop < 5) {
                playerY = fieldTop;
            }
        } else if ((getGameAction(keyCode) == DOWN || keyCode == KEY_NUM8)
                && (playerX == fieldLeft || playerX == fieldRight)
                && playerY < fieldBottom) {
            playerY = Math.min(fieldBottom, playerY + 5);
            if (fieldBottom - playerY < 5) {
                playerY = fieldBottom;
            }
        }
        repaint();
        serviceRepaints();
    }

    /**
     * Treats held keys as repeated presses, so the player keeps walking.
     */
    protected final void keyRepeated(int keyCode) {
        keyPressed(keyCode);
    }

    /**
     * Keeps a ball inside the cut range by clamping it and reversing one axis. The checks go left,
     * right, top, bottom, and only the first match applies per call; for example, x at cutLeft - 1
     * with dx -2 becomes cutLeft with dx 2.
     */
    public final void bounceBall(Ball ball) {
        if (ball.x <= cutLeft) {
            ball.x = cutLeft;
            ball.dx *= -1;
        } else if (ball.x >= cutRight) {
            ball.x = cutRight;
            ball.dx *= -1;
        } else if (ball.y <= cutTop) {
            ball.y = cutTop;
            ball.dy *= -1;
        } else if (ball.y >= cutBottom) {
            ball.y = cutBottom;
            ball.dy *= -1;
        }
        repaint();
        serviceRepaints();
    }

    private final void loseLife(Ball ball) {
        // Pauses before the message and the restart; the thread that startLevel starts clears the
        // pause afterwards.
        paused = true;

        // When the last life goes, the game ends without a message or a restart.
        if (--lives == 0) {
            endGame();
            return;
        }
        playWarningSound();
        try {
            showMessage(Image.createImage("/message-lose_life1.png"));
        } catch (Throwable t) {
        }
        // Restarts the same level with the full open region, new balls and 99 seconds.
        startLevel(level);
    }

    /**
     * Stops both repeating tasks and leaves the game-over image as the message, so keys other than
     * 0 stay ignored until startGame.
     */
    private final void endGame() {
        gameOver = true;
        cancelTasks();
        if (soundEnabled) {
            try {
                // playErrorSound checks soundEnabled itself as well.
                playErrorSound();
            } catch (Throwable t) {
            }
        }
        try {
            message = Image.createImage("/gameover.png");
        } catch (Throwable t) {
        }
        repaint();
        serviceRepaints();
    }

    /**
     * Hiding the canvas pauses the game, and only key 0 resumes it.
     */
    protected final void hideNotify() {
        setPaused(true);
    }

    public final void setPaused(boolean isPaused) {
        paused = isPaused;
        if (paused) {
            // Xonix.strings supplies the overlay text under the key "paused".
            overlayText = Xonix.strings.get("paused");
        } else {
            overlayText = null;
        }
        repaint();
        serviceRepaints();
    }

    /**
     * Nulls each field after cancelling it, so a second call does nothing.
     */
    public final void cancelTasks() {
        if (ticker != null) {
            ticker.cancel();
            ticker = null;
        }
        if (ballTask != null) {
            ballTask.cancel();
            ballTask = null;
        }
    }

    /**
     * Ends a cut and recomputes percentFilled from the total inner area and the area still open.
     * At 75 or more it runs the level-complete sequence on the calling thread.
     */
    public final void finishCut() {
        direction = -1;

        // At the start of a level, the open region from the cut range equals the inner area
        // exactly.
        int totalArea = innerWidth * innerHeight;
        int capturedArea = (cutRight + ballImage.getWidth() - cutLeft)
                * (cutBottom + ballImage.getHeight() - cutTop);
        // The result of the calls to a on 100, the area cut off and the total area is stored as a
        // byte.
        percentFilled = (byte) a.a(a.c(a.b(100),
                a.d(a.b(totalArea - capturedArea), a.b(totalArea))));
        if (percentFilled >= 75) {
            levelCompleting = true;
            // cutLeft of -1 hides the open region in drawHud and stops the ticker.
            cutLeft = -1;

            // Vector methods lock the vector, so this waits for a paint that is drawing the balls.
            balls.removeAllElements();

            repaint();
            serviceRepaints();
            playConfirmSound();
            try {
                // The sleep shows the uncovered picture for 2.5 seconds before the level-complete
                // message, which adds another 2.5 seconds.
                Thread.sleep(2500L);
            } catch (Throwable t) {
            }
            try {
                showMessage(Image.createImage("/message-level_completed1.png"));
            } catch (Throwable t) {
            }
            // The next level resets the cut range, so levelCompleting is cleared only after the
            // ticker can count again.
            startLevel((byte) (level + 1));
            levelCompleting = false;
        }
    }
}
