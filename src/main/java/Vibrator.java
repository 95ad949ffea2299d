/*
 * Passes vibration requests, in milliseconds, to the display given at construction.
 */
import javax.microedition.lcdui.Display;

public final class Vibrator
{
	private Display display	= null;

	public Vibrator(Display display)
	{
		this.display = display;
	}

	public void vibrate(int ms)
	{
		display.vibrate(ms);
	}
}
