import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A custom <code>Canvas</code> reproducing splash screen functionality
 */
public final class SplashCanvas extends Canvas implements Runnable {
	private Displayable target;
	private Image background;
	private Image splashImage;
	/**
	 * -1 marks the splash as dismissed. Both dismiss and run check it.
	 */
	private int delay = -1;
	private int bgColor;
	private Xonix midlet;

	/**
	 * Construct a SplashCanvas
	 * 
	 * @param target
	 *            the Displayable to show once we are done
	 * @param background
	 *            the background image, if null, the background is filled
	 *            with bgColor
	 * @param splashImage
	 *            the image/logo to display
	 * @param delay
	 *            the delay before the splash screen disappears automatically,
	 *            in ms, 0 for indefinite delay
	 * @param bgColor
	 *            the background color used without a background image
	 * @param midlet
	 *            the owning MIDlet
	 */
	public SplashCanvas(Displayable target, Image background,
			Image splashImage, int delay, int bgColor, Xonix midlet) {
		super();
		this.target = target;
		this.background = background;
		this.splashImage = splashImage;
		this.delay = delay;
		this.midlet = midlet;
		this.bgColor = bgColor;
	}

	/**
	 * Paint the screen
	 * 
	 * @param g
	 *            the Graphics context to paint to
	 */
	protected final void paint(Graphics g) {
		if (background != null) {
			// The background image is tiled from the top-left corner to cover the whole canvas.
			for (int x = 0; x < getWidth(); x += background.getWidth()) {
				for (int y = 0; y < getHeight(); y += background.getHeight()) {
					g.drawImage(background, x, y, Graphics.LEFT | Graphics.TOP);
				}
			}
		}
		else {
			g.setColor(bgColor);
			g.fillRect(0, 0, getWidth(), getHeight());
		}

		// An image taller than the canvas is anchored at its bottom, 5 px below the canvas edge,
		// so its top is cut off.
		boolean vcenter = (getHeight() > splashImage.getHeight());
		g.drawImage(splashImage, getWidth() / 2,
				(vcenter ? (getHeight() / 2) : (getHeight() + 5)),
				Graphics.HCENTER | (vcenter ? Graphics.VCENTER : Graphics.BOTTOM));
	}

	/**
	 * Start the timeout thread
	 */
	protected final void showNotify() {
		// A delay of 0 starts no timer, and only a key or pointer press dismisses the splash.
		if (delay > 0) {
			new Thread(this).start();
		}
	}

	/**
	 * Dismiss the splash screen first by clearing the delay and second by
	 * setting the target as the current Displayable
	 */
	private final void dismiss() {

		// This guard makes dismissal happen once, whether it comes from a key, the pointer or the
		// timer.
		synchronized (this) {

			if (delay == -1) {
				return;
			}

			delay = -1;
		}

		// Waits in 250 ms steps for initialize, since the target and showTrial need the strings
		// and menu.
		while (!midlet.ready) {

			try {
				Thread.sleep(250);
			}
			catch (Throwable t) {}
		}

		Display.getDisplay(midlet).setCurrent(target);

		// The trial alert goes over the menu, so only the last splash shows it, once the menu is
		// current.
		if (target == midlet.menu)
			Display.getDisplay(midlet).callSerially(new Runnable() {

				public final void run() {
					midlet.showTrial();
				}
			});
		// The images are released once the splash is no longer shown.
		background = null;
		splashImage = null;
	}

	/**
	 * Any key pressed, dismiss the splash screen
	 * 
	 * @param keyCode
	 *            the key code
	 */
	protected final void keyPressed(int keyCode) {
		dismiss();
	}

	/**
	 * Pointer pressed, dismiss the splash screen
	 * 
	 * @param x
	 *            x-coord of the pointer click
	 * @param y
	 *            y-coord of the pointer click
	 */
	protected final void pointerPressed(int x, int y) {
		dismiss();
	}

	/**
	 * <code>Runnable</code> run method allowed to sleep the delay then
	 * dismiss the splash screen, unless the user already dismissed it with
	 * a key or pointer press
	 */
	public final void run() {
		if (delay > 0) {

			try {
				Thread.sleep(delay);
			}
			catch (Throwable t) {}

			// Checked again because a key press during the sleep may already have dismissed the
			// splash.
			if (delay > 0) {
				dismiss();
			}
		}
	}
}
