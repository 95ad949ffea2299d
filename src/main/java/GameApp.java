/*
 * Runs the game as a MIDlet. The first startApp builds a full-screen canvas, the key, vibration
 * and sound helpers and the MinesweeperScreen, then starts a thread on the canvas. That thread
 * plays the logo frames, loads the texts and starts a board. It then ticks and renders about every
 * 30 ms until destroyApp clears running. The screen object is the lock shared by the loop, key
 * presses, pauseApp and startApp. finish shows the result in an Alert over the canvas and begins
 * the next board at once.
 */
import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

public final class GameApp extends MIDlet
{
	public int width	= 0;
	public int height	= 0;

	public TunePlayer tunePlayer	= null;
	public Vibrator vibrator	= null;
	public SoundPlayer sounds	= null;
	/**
	 * Null until the game thread loads it after the logo, so finish needs that load to have
	 * happened.
	 */
	public TextResources texts	= null;
	public KeyMapper keys	= null;

	private Display display	= null;
	private GameScreen canvas	= null;
	private MinesweeperScreen screen	= null;
	private boolean paused	= false;
	private boolean running	= false;

	protected void startApp()
	{
		// A later call only resumes, so the helpers, the screen and the thread are built once.
		if(screen != null)
		{
			synchronized (screen) {
				// MicroEmulator calls startApp again when its minimized window is restored.
				if(paused)
					screen.resume();
				paused = false;
			}
			return;
		}

		display = Display.getDisplay(this);
		canvas = new GameScreen();
		display.setCurrent(canvas);
		width = canvas.getWidth();
		height = canvas.getHeight();

		keys = new KeyMapper(canvas);
		vibrator = new Vibrator(display);
		sounds = new SoundPlayer();
		tunePlayer = new TunePlayer(sounds);
		screen = new MinesweeperScreen(this);

		running = true;
		new Thread(canvas).start();
	}

	protected void pauseApp()
	{
		synchronized (screen) {
			paused = true;
			screen.pause();
		}
	}

	protected void destroyApp(boolean unconditional)
	{
		// The game thread sees this at its next loop check and returns from run.
		running = false;
	}

	public void setStatus(int progress, String text)
	{
		canvas.drawStatus(progress, text);
	}

	public Image loadImage(String path)
	{
		try {
			return Image.createImage(path);
		} catch (IOException e) {
			throw new RuntimeException(path);
		}
	}

	public void finish(boolean won, int seconds)
	{
		Alert alert = new Alert(texts.get(won ? "finish_won" : "finish_lost"),
				(new StringBuffer()).append(texts.get("finish_seconds")).append(" ").append(seconds).toString(),
				null, AlertType.INFO);
		// The Alert shows first and the display then goes back to the canvas; the loop skips ticks
		// while the Alert is current.
		display.setCurrent(alert, canvas);
		startBoard();
	}

	private void startBoard()
	{
		screen.playStageTune(0);
		screen.newGame(screen.startLevel);
	}

	private final class GameScreen extends GameCanvas implements Runnable
	{
		private final Graphics g;

		GameScreen()
		{
			// False keeps key events coming to keyPressed.
			super(false);
			setFullScreenMode(true);
			g = getGraphics();
		}

		protected void keyPressed(int keyCode)
		{
			synchronized (screen) {
				screen.handleKey(keyCode);
			}
		}

		void drawStatus(int progress, String text)
		{
			g.setColor(0x000000);
			g.fillRect(0, 0, width, height);
			g.setColor(0xFF0000);
			// The fill scales with progress: width 240 at progress 50 gives 220 * 50 / 100 = 110
			// pixels, multiplied first so integer division keeps precision.
			g.fillRect(10, height / 2 - 5, (width - 20) * progress / 100, 10);
			g.drawRect(10, height / 2 - 5, width - 20, 10);
			g.drawString(text, width / 2, height / 2 + 10, Graphics.TOP|Graphics.HCENTER);
			flushGraphics();
		}

		public void run()
		{
			boolean firstFrame	= true;
			int count	= 0;

			// Logo frames at about 20 ms each, up to maxTicks, cut short if running goes false.
			for(count = 0; count < screen.maxTicks && running; count++)
			{
				screen.paintLogo(g, true, count);
				flushGraphics();
				sleep(20);
			}

			setStatus(0, "[load Texts]");
			texts = new TextResources("/texts.txt");
			// Keys are ignored until the first render, so the board needs no lock before the loop.
			screen.initGame();
			startBoard();

			while(running)
			{
				boolean flush	= false;

				// flushGraphics waits for the event thread, which may wait here in keyPressed: it
				// runs outside the lock. Under finish's Alert the next board waits, its clock unstarted.
				synchronized (screen) {
					if(!paused && display.getCurrent() == this)
					{
						screen.tick();
						// firstFrame is true for the first render only, since it changes only
						// inside this branch.
						flush = screen.render(g, firstFrame);
						firstFrame = false;
					}
				}
				if(flush)
					flushGraphics();
				sleep(30);
			}
		}

		private void sleep(long millis)
		{
			try {
				Thread.sleep(millis);
			} catch (InterruptedException ignored) {}
		}
	}
}
