/*
 * start launches the MIDlet on a device and waits for the canvas and the first started board. It
 * records whether the logo frame was seen and what the first board looked like. The tests then
 * press keys through the canvas and read the screen's fields by reflection. They hold the screen
 * lock when they rewrite its arrays, and they poll with waitFor wherever the game thread must act
 * first. Boards are 10 by 10 with 19-pixel cells, and cell i sits at column i % 10, row i / 10.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts GameApp under MicroEmulator with no window, hands key codes to its canvas and reads what
// it shows; the screen's private state is read where pixels can't tell it (the placeholder art is flat).
public class GameTest
{
	/**
	 * Colours that pixel compares against: the logo centre, a covered cell and an opened cell.
	 */
	static final int LOGO	= 0x2040A0;
	static final int COVERED	= 0x4A6A8A;
	static final int PICTURE	= 0xC8DCF0;
	static final int BLACK	= 0x000000;

	static GameApp app;
	static MinesweeperScreen screen;
	static GameCanvas canvas;
	/**
	 * ORed over every poll in start, so a single sampled logo frame is enough.
	 */
	static boolean logoShown;
	static int startMines;
	static int startCell;

	@BeforeClass
	public static void startPortrait() throws Exception
	{
		start("--device", "org/microemu/device/large/device.xml");
	}

	static void start(String... device) throws Exception
	{
		// The device options come first, then the system class loader and the MIDlet class to run.
		String[] args = new String[device.length + 3];
		System.arraycopy(device, 0, args, 0, device.length);
		args[device.length] = "--appclassloader";
		args[device.length + 1] = "system";
		args[device.length + 2] = "GameApp";
		Headless.main(args);
		// instanceof also fails while an Alert is current, so this waits for the canvas itself.
		waitFor(() -> MIDletBridge.getCurrentMIDlet() != null && display().getCurrent() instanceof GameCanvas);
		app = (GameApp)MIDletBridge.getCurrentMIDlet();
		canvas = (GameCanvas)display().getCurrent();
		screen = (MinesweeperScreen)get(app, "screen");
		waitFor(() -> {
			logoShown |= pixel(app.width / 2, app.height / 2) == LOGO;
			return started();
		});
		startMines = count(bytes("mines"));
		// Polled because the board may be started but not yet drawn.
		waitFor(() -> (startCell = pixel(cellX(0) + 9, cellY(0) + 9)) == COVERED);
	}

	// --- the jobs ---

	@Test
	public void startShowsLogoThenBoardAtStartLevel() throws Exception
	{
		assertTrue(logoShown);
		assertNotNull(get(screen, "texts"));
		// 20 mines is the count for level 2 in eachLevelPlacesItsMines.
		assertEquals(20, startMines);
		assertEquals(COVERED, startCell);
	}

	@Test
	public void cursorMovesAndWrapsAtEachEdge() throws Exception
	{
		// A fresh board puts the cursor at 0,0, so LEFT wraps to column 9 and UP wraps to row 9.
		fresh(2);
		press(Canvas.LEFT);
		assertCursor(9, 0);
		press(Canvas.RIGHT);
		assertCursor(0, 0);
		press(Canvas.UP);
		assertCursor(0, 9);
		press(Canvas.DOWN);
		assertCursor(0, 0);
		// The keypad keys 6 and 8 move one step right and down, and 4 and 2 move back.
		key(Canvas.KEY_NUM6);
		key(Canvas.KEY_NUM8);
		assertCursor(1, 1);
		key(Canvas.KEY_NUM4);
		key(Canvas.KEY_NUM2);
		assertCursor(0, 0);
	}

	@Test
	public void revealOpensACellAndAZeroCellItsArea() throws Exception
	{
		int cell = freshWith(0);
		moveTo(cell);
		key(Canvas.KEY_NUM5);
		byte[] mines = bytes("mines");
		byte[] revealed = bytes("revealed");
		int[] counts = counts();
		// Every open cell must be safe. A zero cell must have every neighbour open. Every open
		// cell must be the chosen one or touch an open zero cell, which bounds how far the flood
		// reaches.
		for(int i = 0; i < 100; i++)
		{
			if(revealed[i] == 0)
				continue;
			assertEquals("mine opened at " + i, 0, mines[i]);
			boolean beside = i == cell;
			for(int j : neighbours(i))
			{
				if(counts[i] == 0)
					assertEquals("zero cell " + i + " left " + j + " shut", 1, revealed[j]);
				beside |= revealed[j] == 1 && counts[j] == 0;
			}
			assertTrue("opened past the area: " + i, beside);
		}
		final int opened = cell;
		// Offset 9 is the middle of a 19-pixel cell; the repaint comes from the game loop, hence
		// the wait.
		waitFor(() -> pixel(cellX(opened % 10) + 9, cellY(opened / 10) + 9) == PICTURE);

		// A cell with a mine beside it opens alone.
		cell = freshWith(1);
		moveTo(cell);
		press(Canvas.FIRE);
		assertEquals(1, count(bytes("revealed")));
		assertEquals(1, bytes("revealed")[cell]);
	}

	@Test
	public void flagTogglesCountsAndIsRefusedPastTheMinesAndOnRevealedCells() throws Exception
	{
		int cell = freshWith(1);
		moveTo(cell);
		// FLAG and KEY_NUM1 toggle the same flag; after FIRE opens the cell, KEY_NUM3 cannot flag
		// it.
		key(KeyMapper.FLAG);
		assertEquals(1, bytes("flagged")[cell]);
		assertEquals(1, get(screen, "flagCount"));
		key(Canvas.KEY_NUM1);
		assertEquals(0, bytes("flagged")[cell]);
		assertEquals(0, get(screen, "flagCount"));
		press(Canvas.FIRE);
		key(Canvas.KEY_NUM3);
		assertEquals(0, bytes("flagged")[cell]);

		// 20 flags that are not all the mines: no win, and a 21st is refused.
		byte[] mines = bytes("mines");
		int flags = 0;
		// The first flag skips mines, so the 20 flags cannot be exactly the mines. The opened cell
		// is skipped because it takes no flag.
		for(int i = 0; flags < 20; i++)
		{
			if(i == cell || (flags == 0 && mines[i] != 0))
				continue;
			moveTo(i);
			key(Canvas.KEY_NUM7);
			flags++;
		}
		assertEquals(20, get(screen, "flagCount"));
		assertFalse(alertShown());
		moveTo(99);
		// With 20 flags down, the flag count does not rise.
		key(Canvas.KEY_NUM9);
		assertEquals(20, count(bytes("flagged")));
		assertEquals(20, get(screen, "flagCount"));
	}

	@Test
	public void revealingEverySafeCellWinsAndStartsTheNextBoard() throws Exception
	{
		fresh(2);
		// Cloned because the win replaces the board, and the old layout is compared afterwards.
		byte[] mines = bytes("mines").clone();
		long begun = System.currentTimeMillis();
		// revealed is re-read on each step, since a flood may already have opened later cells.
		for(int i = 0; i < 100 && !alertShown(); i++)
		{
			if(mines[i] == 0 && bytes("revealed")[i] == 0)
			{
				moveTo(i);
				press(Canvas.FIRE);
			}
		}
		assertWonAndNextBoard(mines, begun);
	}

	@Test
	public void flaggingExactlyTheMinesWinsAndStartsTheNextBoard() throws Exception
	{
		fresh(2);
		byte[] mines = bytes("mines").clone();
		long begun = System.currentTimeMillis();
		for(int i = 0; i < 100; i++)
		{
			if(mines[i] != 0)
			{
				moveTo(i);
				key(KeyMapper.FLAG);
			}
		}
		assertWonAndNextBoard(mines, begun);
	}

	@Test
	public void aMineEndsTheBoardLocksKeysThenAnyKeyStartsTheSameLevel() throws Exception
	{
		fresh(0);
		int mine = 0;
		while(bytes("mines")[mine] == 0)
			mine++;
		moveTo(mine);
		press(Canvas.FIRE);
		assertTrue((Boolean)get(screen, "exploded"));

		key(Canvas.KEY_NUM0);
		// Checked only while under 1500 ms have passed, since the lock time may run out before the
		// key lands.
		if((Long)get(screen, "explodeElapsed") < 1500L)
			assertTrue((Boolean)get(screen, "exploded"));

		waitFor(() -> (Long)get(screen, "explodeElapsed") >= 1500L);
		key(Canvas.KEY_NUM0);
		assertFalse((Boolean)get(screen, "exploded"));
		// Level 0 again: 10 mines and nothing opened.
		assertEquals(10, count(bytes("mines")));
		assertEquals(0, count(bytes("revealed")));
	}

	@Test
	public void clockShowsMinutesAndSecondsAndLeavesOutThePause() throws Exception
	{
		// 125000 ms is 2 minutes and 5 seconds.
		assertEquals("02:05", call("formatTime", new Class[] { long.class }, 125000L));

		fresh(2);
		MIDletAccess host = MIDletBridge.getMIDletAccess(app);
		// Paused through the host access, as the emulator does, so startApp takes its resume path.
		host.pauseApp();
		long shown = (Long)get(screen, "elapsedMillis");
		Thread.sleep(1500);
		assertEquals(shown, get(screen, "elapsedMillis"));
		host.startApp();
		long startTime = (Long)get(screen, "startTime");
		waitFor(() -> (Long)get(screen, "elapsedMillis") > shown);
		// The clock may not count more than the wall time since startTime minus the 1.5 s pause.
		assertTrue((Long)get(screen, "elapsedMillis") <= System.currentTimeMillis() - startTime - 1500L);
	}

	@Test
	public void portraitShowsTheHeaderAboveTheBoard() throws Exception
	{
		assertEquals(240, app.width);
		assertEquals(320, app.height);
		// The top row at the middle is the black header; the right edge at mid-height is board.
		assertEquals(BLACK, pixel(app.width / 2, 1));
		assertTrue(pixel(app.width - 2, app.height / 2) != BLACK);
	}

	@Test
	public void eachLevelPlacesItsMines() throws Exception
	{
		int[] expected = { 10, 15, 20, 25 };
		for(int level = 0; level < 4; level++)
		{
			fresh(level);
			assertEquals(expected[level], count(bytes("mines")));
		}
	}

	// --- what the jobs rest on ---

	@Test
	public void neighbourCountsStopAtTheEdges() throws Exception
	{
		// Mined: the left column, the right column, then the top and bottom rows.
		int[][] patterns = { { 0, 10 }, { 9, 10 }, { 0, 1 }, { 90, 1 } };
		// Held so the game loop neither ticks nor renders while mines and counts are rewritten.
		// Each pattern is a start and a step: 0 and 10 give cells 0, 10, ..., 90.
		synchronized (screen) {
			byte[] mines = bytes("mines");
			for(int[] pattern : patterns)
			{
				for(int i = 0; i < 100; i++)
					mines[i] = 0;
				for(int i = 0; i < 10; i++)
					mines[pattern[0] + i * pattern[1]] = 1;
				call("countAdjacentMines", new Class[0]);
				int[] counts = counts();
				int[] shown = (int[])get(screen, "adjacentCounts");
				for(int i = 0; i < 100; i++)
					if(mines[i] == 0)
						assertEquals("cell " + i, counts[i], shown[i]);
			}
		}
	}

	@Test
	public void floodNeverOpensAFlagOrAMine() throws Exception
	{
		fresh(2);
		// One mine at 99 leaves the other cells one zero area, so only the flag at 44 should hold
		// the flood back.
		synchronized (screen) {
			// One mine in the far corner: the rest of the board is one area.
			byte[] mines = bytes("mines");
			for(int i = 0; i < 100; i++)
				mines[i] = (byte)(i == 99 ? 1 : 0);
			call("countAdjacentMines", new Class[0]);
		}
		moveTo(44);
		key(KeyMapper.FLAG);
		moveTo(0);
		press(Canvas.FIRE);
		assertEquals(0, bytes("revealed")[44]);
		assertEquals(0, bytes("revealed")[99]);
		// 100 cells less the flag and the mine.
		assertEquals(98, count(bytes("revealed")));
		assertFalse(alertShown());
	}

	@Test
	public void tileLayerPaintsOnlyChangedCellsAndAllAfterClear() throws Exception
	{
		// The 38 by 19 image cuts into two 19-pixel frames, ids 1 and 2, with 0 the empty id.
		// Bounds at 1,1 put cell 0 at x 1 to 19 and cell 1 at x 20 to 38.
		Image target = Image.createImage(40, 20);
		Image red = Image.createImage(38, 19);
		Graphics g = red.getGraphics();
		g.setColor(0xFF0000);
		g.fillRect(0, 0, 38, 19);
		TileLayer layer = new TileLayer(19, 19, 3, 10, 0);
		assertEquals(2, layer.addImage(1, red));
		layer.setBounds(1, 1, 38, 19);
		short[] cells = { 1, 2 };
		layer.setCells(cells, 2, 1);
		layer.paint(target.getGraphics());
		assertEquals(0xFF0000, pixel(target, 5, 5));
		assertEquals(0xFF0000, pixel(target, 25, 5));

		// Black is a new Graphics' default colour. Cell 0 keeps id 1 and is not redrawn; cell 1
		// goes from 2 to 1 and is.
		target.getGraphics().fillRect(0, 0, 40, 20);
		cells[1] = 1;
		layer.paint(target.getGraphics());
		assertEquals(BLACK, pixel(target, 5, 5));
		assertEquals(0xFF0000, pixel(target, 25, 5));

		// After clear every cell counts as changed, so cell 0 is drawn again.
		layer.clear();
		layer.paint(target.getGraphics());
		assertEquals(0xFF0000, pixel(target, 5, 5));
	}

	@Test
	public void textResourcesGiveEachKeysText()
	{
		TextResources texts = new TextResources("/texts.txt");
		String[] keys = { "game_time", "game_time_s", "game_flags", "game_flags_s", "game_over", "finish_won", "finish_lost", "finish_seconds" };
		for(String key : keys)
			assertNotNull(key, texts.get(key));
		assertEquals("GAME OVER", texts.get("game_over"));
	}

	@Test
	public void aSoundThatCannotPlayLeavesTheGameRunning()
	{
		SoundPlayer sounds = new SoundPlayer();
		// play swallows any failure, so this call only has to return.
		sounds.play(sounds.load("/kaboom.wav"), 1);
	}

	// --- helpers ---

	static DisplayAccess display()
	{
		return MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
	}

	// The canvas's keyPressed, as the host calls it.
	static void key(int keyCode) throws Exception
	{
		// keyPressed is protected and runs on the test thread, taking the screen lock as the event
		// thread would.
		Method keyPressed = canvas.getClass().getDeclaredMethod("keyPressed", int.class);
		keyPressed.setAccessible(true);
		keyPressed.invoke(canvas, keyCode);
	}

	static void press(int gameAction) throws Exception
	{
		// Turns a game action into this device's key code for it.
		key(canvas.getKeyCode(gameAction));
	}

	static void moveTo(int cell) throws Exception
	{
		// Only RIGHT and DOWN are pressed, relying on the wrap: from column 7, column 2 takes five
		// presses through 8, 9, 0 and 1.
		while((Integer)get(screen, "cursorX") != cell % 10)
			press(Canvas.RIGHT);
		while((Integer)get(screen, "cursorY") != cell / 10)
			press(Canvas.DOWN);
	}

	static void assertCursor(int x, int y) throws Exception
	{
		assertEquals(x, get(screen, "cursorX"));
		assertEquals(y, get(screen, "cursorY"));
	}

	static boolean started() throws Exception
	{
		return (Boolean)get(screen, "started");
	}

	static boolean alertShown()
	{
		return display().getCurrent() instanceof Alert;
	}

	// A new board at the level, once the game loop has drawn it and takes keys. A result shown
	// before is put away, as the player would.
	static void fresh(int level) throws Exception
	{
		// Making the canvas current puts away a result Alert, so the loop ticks again.
		display().setCurrent(canvas);
		synchronized (screen) {
			screen.newGame(level);
		}
		waitFor(() -> started() && !alertShown());
	}

	// A new board at the start level with a safe cell of the given kind (0: no mine beside it).
	static int freshWith(int kind) throws Exception
	{
		// New boards are drawn until one has such a cell; kind 0 wants a safe cell with count 0,
		// and any other kind a safe cell with count above 0.
		while(true)
		{
			fresh(2);
			byte[] mines = bytes("mines");
			int[] counts = counts();
			for(int i = 0; i < 100; i++)
				if(mines[i] == 0 && (counts[i] == 0) == (kind == 0))
					return i;
		}
	}

	static void assertWonAndNextBoard(byte[] mines, long begun) throws Exception
	{
		waitFor(() -> alertShown());
		// The seconds are the trailing digits of the Alert's text.
		Matcher seconds = Pattern.compile("(\\d+)$").matcher(((Alert)display().getCurrent()).getString());
		assertTrue(seconds.find());
		// begun was taken before play, so the shown seconds cannot exceed the wall time.
		assertTrue(Integer.parseInt(seconds.group(1)) <= (System.currentTimeMillis() - begun) / 1000L);
		assertEquals(0, count(bytes("revealed")));
		assertEquals(0, count(bytes("flagged")));
		assertEquals(20, count(bytes("mines")));
		assertFalse(java.util.Arrays.equals(mines, bytes("mines")));
	}

	static int[] neighbours(int cell)
	{
		int[] found = new int[8];
		int n = 0;
		// Up to eight in-bounds cells: corner 0 gives 1, 10 and 11.
		for(int dy = -1; dy <= 1; dy++)
			for(int dx = -1; dx <= 1; dx++)
			{
				int x = cell % 10 + dx, y = cell / 10 + dy;
				if((dx != 0 || dy != 0) && x >= 0 && x < 10 && y >= 0 && y < 10)
					found[n++] = y * 10 + x;
			}
		return java.util.Arrays.copyOf(found, n);
	}

	// The mines beside each cell, counted here from the screen's mines.
	static int[] counts() throws Exception
	{
		byte[] mines = bytes("mines");
		int[] counts = new int[100];
		for(int i = 0; i < 100; i++)
			for(int j : neighbours(i))
				counts[i] += mines[j];
		return counts;
	}

	static int count(byte[] cells)
	{
		int n = 0;
		for(byte cell : cells)
			n += cell;
		return n;
	}

	static byte[] bytes(String name) throws Exception
	{
		return (byte[])get(screen, name);
	}

	static int cellX(int column) throws Exception
	{
		// The same 19-pixel step as the tile size.
		return (Integer)get(screen, "boardLeft") + column * 19;
	}

	static int cellY(int row) throws Exception
	{
		return (Integer)get(screen, "boardTop") + row * 19;
	}

	static int pixel(int x, int y)
	{
		Image shown = Image.createImage(app.width, app.height);
		// The canvas paints its off-screen buffer into a new image, which is then read back.
		canvas.paint(shown.getGraphics());
		return pixel(shown, x, y);
	}

	static int pixel(Image image, int x, int y)
	{
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		// The mask drops alpha, so results compare with plain RGB colours.
		return rgb[0] & 0xFFFFFF;
	}

	static Object get(Object owner, String name) throws Exception
	{
		// getDeclaredField looks only at fields the object's own class declares.
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	static Object call(String name, Class[] types, Object... args) throws Exception
	{
		Method method = MinesweeperScreen.class.getDeclaredMethod(name, types);
		method.setAccessible(true);
		return method.invoke(screen, args);
	}

	static void waitFor(Callable<Boolean> state) throws Exception
	{
		// Polls every 20 ms; fail throws once 30 s have passed.
		long end = System.currentTimeMillis() + 30000L;
		while(!state.call())
		{
			if(System.currentTimeMillis() > end)
				fail("state not reached in 30 s");
			Thread.sleep(20);
		}
	}
}
