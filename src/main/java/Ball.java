import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A ball moving inside the open rectangle of the field
 */
public final class Ball {
    private Image image;
    private GameCanvas canvas;
    int x;
    int y;
    byte dx;
    byte dy;

    public Ball(Image image, int x, int y, byte dx, byte dy, GameCanvas canvas) {
        this.image = image;
        this.x = x;
        this.y = y;
        this.dx = dx;
        this.dy = dy;
        this.canvas = canvas;
    }

    public final void move() {
        x += dx;
        y += dy;
        // On a bound of the open rectangle the canvas bounces the ball, and repaints.
        if (x <= canvas.cutLeft || x >= canvas.cutRight || y <= canvas.cutTop || y >= canvas.cutBottom) {
            canvas.bounceBall(this);
        } else {
            canvas.repaint();
        }
    }

    public final void draw(Graphics g) {
        g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
