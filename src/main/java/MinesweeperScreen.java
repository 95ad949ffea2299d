/*
 * Runs one 10x10 Minesweeper round on a 190-pixel tile board. newGame resets state, places mines,
 * lays out the board and its info panel, and loads images; after that the host calls handleKey for
 * input, tick for timers and render for drawing. Cell state lives in four parallel 100-entry
 * arrays (mines, revealed, flagged, adjacentCounts) indexed row-major, and tileIds turns them into
 * tile ids that the TileLayer paints. Input sets needsRedraw or redrawAll, and render clears those
 * flags once it has repainted. initGame must run before play because it caches the key, sound,
 * text and vibration services that later methods use.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MinesweeperScreen
{
	private GameApp game	= null;
	private KeyMapper keys	= null;
	private Vibrator vibrator	= null;	
	private TextResources texts = null;	
	private SoundPlayer sounds	= null;

	private TileLayer board	= null;

	private Random random	= null;

	private int screenWidth, screenHeight;

    public int maxTicks	= 100;
    public int initProgress = 70;
    public int startLevel	= 2;

	private Font smallFont	= Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
	private Font largeFont	= Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);

	private Runtime runtime	= null;

	// State
	private boolean needsRedraw	= false;
	/**
	 * Picks the note set in playStageTune and grows by one per call, so successive calls play the
	 * default set, then sets 1, 2 and 3, then the default set again.
	 */
	private short stage	= 0;
	private int level	= 0;
	private boolean flagsSolved = false;
	private boolean cleared = false;
	private boolean exploded	= false;
	private boolean started	= false;
	/**
	 * Time of the last key handled in play; drawCursor holds the cursor colour still for 500 ms
	 * after it.
	 */
	private long lastMoveTime	= 0;
	private long startTime	= 0;
	private long elapsedMillis	= 0;
	private long pauseStart	= 0;
	/**
	 * Sum of all pause intervals; tick subtracts it from wall time so the clock leaves them out.
	 */
	private long pausedTotal	= 0;
	private long explodeTime	= 0;
	private long explodeElapsed	= 0;
	/**
	 * Asks for a full repaint with the background; needsRedraw asks only for the tiles and grid,
	 * or the exploded view.
	 */
	private boolean redrawAll	= false;
	private String statusText	= null;

	// Layout
	private int textWidth	= 0;
	private int textHeight	= 0;
	private int boardWidth	= 0;
	private int boardHeight	= 0;
	private int boardLeft	= 0;
	private int boardTop	= 0;
	private int panelWidth	= 0;
	private int panelHeight	= 0;
	private int panelX	= 0;
	private int panelY	= 0;
	private int gameOverX	= 0;
	private int gameOverY	= 0;
	/**
	 * 0 puts the info panel to the right of the board and 1 puts a one-line bar above it;
	 * computeLayout picks the value.
	 */
	private int layout	= 0;

	// Grid
	private int cellCount	= 0;
	private int prevCursorX = 0;
	private int prevCursorY = 0;
	private int cursorX	= 0;
	private int cursorY	= 0;

	/**
	 * Eighteen colours running from yellow to red and back; drawCursor advances one entry per
	 * frame.
	 */
	private int[] cursorPalette	= {
		0xFFFF00, 0xFFF000, 0xFFE000, 0xFFC000,
		0xFFA000, 0xFF8000, 0xFF6000, 0xFF4000,
		0xFF2000, 0xFF0000, 0xFF2000, 0xFF4000,
		0xFF6000, 0xFF8000, 0xFFA000, 0xFFC000,
		0xFFE000, 0xFFF000
	};
	private int cursorColorIndex	= 0;

	private int[] gameOverPalette	= {
		0xFFFF00, 0xFFF000, 0xFFE000, 0xFFC000,
		0xFFA000, 0xFF8000, 0xFF6000, 0xFF4000,
		0xFF2000, 0xFF0000, 0xFF2000, 0xFF4000,
		0xFF6000, 0xFF8000, 0xFFA000, 0xFFC000,
		0xFFE000, 0xFFF000
	};
	private int gameOverColorIndex	= 0;
	/**
	 * Index steps to a cell's 3x3 block in a grid 10 wide, with 0 for the cell itself.
	 */
	private int[] neighborOffsets	= null;
	private int neighborCount	= 9;
	/**
	 * Shared scratch for neighbour indices. floodReveal recurses and overwrites it, so it is read
	 * only right after being set.
	 */
	private int scratchIndex	= 0;
	/**
	 * Per-cell 1 or 0 values indexed y*10+x. toggleFlag compares flagged against mines one byte at
	 * a time.
	 */
	private byte[] mines	= null;
	private int[] adjacentCounts	= null;
	private byte[] revealed	= null;
	private byte[] flagged	= null;

	private long blinkTime	= 0;
	/**
	 * tick toggles it between 0 and 1 every 500 ms, and drawMines uses it to swap flagged mines
	 * between the mine and flag tiles.
	 */
	private int blinkState	= 0;
	private int mineTotal	= 0;
	private int flagCount	= 0;

	// Images
	private Image backgroundImage	= null;
	private Image logoImage = null;
	private Image tilesImage	= null;
	private Image pictureImage	= null;

	private int explodeSoundId	= -1;

	private int coveredTileId	= 0;
	private int firstTileId	= 0;
	private int flagTileId	= 0;
	private int mineTileId	= 0;
	private int numberTileBase	= 0;
	/**
	 * Tile id per cell, handed to the board through setCells. The draw methods rewrite entries and
	 * then call board.paint.
	 */
	private short[] tileIds = null;

	public MinesweeperScreen(GameApp game)
	{
		this.game = game;
  		random = new Random();
	}

	/**
	 * Queues ten "SECLUB" notes whose second argument rises evenly: steps of 30 from 120 for stage
	 * 0 or above 3, 60 from 300 for stage 1, 120 from 600 for stage 2, 240 from 900 for stage 3.
	 * It then advances stage and starts the player.
	 */
	public final void playStageTune(int count)
	{
    	switch(stage)
        {
            case 1:
                game.tunePlayer.addNote("SECLUB", 300);
                game.tunePlayer.addNote("SECLUB", 360);
                game.tunePlayer.addNote("SECLUB", 420);
                game.tunePlayer.addNote("SECLUB", 480);
                game.tunePlayer.addNote("SECLUB", 540);
                game.tunePlayer.addNote("SECLUB", 600);
                game.tunePlayer.addNote("SECLUB", 660);
                game.tunePlayer.addNote("SECLUB", 720);
                game.tunePlayer.addNote("SECLUB", 780);
                game.tunePlayer.addNote("SECLUB", 840);
                break;

            case 2:
                game.tunePlayer.addNote("SECLUB", 600);
                game.tunePlayer.addNote("SECLUB", 720);
                game.tunePlayer.addNote("SECLUB", 840);
                game.tunePlayer.addNote("SECLUB", 960);
                game.tunePlayer.addNote("SECLUB", 1080);
                game.tunePlayer.addNote("SECLUB", 1200);
                game.tunePlayer.addNote("SECLUB", 1320);
                game.tunePlayer.addNote("SECLUB", 1440);
                game.tunePlayer.addNote("SECLUB", 1560);
                game.tunePlayer.addNote("SECLUB", 1680);

                break;
            case 3:
                game.tunePlayer.addNote("SECLUB", 900);
                game.tunePlayer.addNote("SECLUB", 1140);
                game.tunePlayer.addNote("SECLUB", 1380);
                game.tunePlayer.addNote("SECLUB", 1620);
                game.tunePlayer.addNote("SECLUB", 1860);
                game.tunePlayer.addNote("SECLUB", 2100);
                game.tunePlayer.addNote("SECLUB", 2340);
                game.tunePlayer.addNote("SECLUB", 2580);
                game.tunePlayer.addNote("SECLUB", 2820);
                game.tunePlayer.addNote("SECLUB", 3060);
                break;

            default:
                game.tunePlayer.addNote("SECLUB", 120);
                game.tunePlayer.addNote("SECLUB", 150);
                game.tunePlayer.addNote("SECLUB", 180);
                game.tunePlayer.addNote("SECLUB", 210);
                game.tunePlayer.addNote("SECLUB", 240);
                game.tunePlayer.addNote("SECLUB", 270);
                game.tunePlayer.addNote("SECLUB", 300);
                game.tunePlayer.addNote("SECLUB", 330);
                game.tunePlayer.addNote("SECLUB", 360);
                game.tunePlayer.addNote("SECLUB", 390);
                break;
        }
        stage++;
        game.tunePlayer.start(true);
	}

	/**
	 * Caches the host services that handleKey, revealAtCursor and drawInfo use. Progress is
	 * reported at initProgress and then at 100 once the explosion sound has loaded.
	 */
	public final void initGame()
	{
        vibrator = game.vibrator;
        sounds = game.sounds;
        texts = game.texts;
        keys = game.keys;

		game.setStatus(initProgress, "[init Game]");

		loadSound();

		game.setStatus(100, "");
	}
	
	/**
	 * Order matters: resetState sets the cellCount and mineTotal that generateMines reads, and
	 * computeLayout sets the boardLeft and boardTop that loadImages gives the board when it
	 * creates it. handleKey also calls this to restart at the same level after an explosion.
	 */
	public final void newGame(int levelIndex)
	{
		screenWidth = game.width;
		screenHeight = game.height;
	
		// The clock starts on the next render, not here.
		started = false;
		level = levelIndex;
		resetState();
		generateMines();
		computeLayout();
		loadImages();
	}

	public final void pause()
	{
		pauseStart = System.currentTimeMillis();
	}
	
	/**
	 * Expects a matching pause() first, since it adds the time since pauseStart to pausedTotal.
	 */
	public final void resume()
	{
		pausedTotal += (System.currentTimeMillis() - pauseStart);
	}

	/**
	 * Loads the logo the first time it is needed and draws it centred; loadImages drops it again
	 * at the start of each game.
	 */
	public final void paintLogo(Graphics g, boolean showLogo, int count)
	{
		int logoX = 0;
		int logoY = 0;

		if(showLogo)
		{
			if(logoImage == null)
           		logoImage = game.loadImage("/bnb.png");

            logoX = (game.width	- logoImage.getWidth()) / 2;
            logoY = (game.height - logoImage.getHeight()) / 2;

            drawImage(g, logoImage, logoX, logoY, Graphics.TOP|Graphics.LEFT);
		}
	}

	public final void tick()
	{
		// Forces a collection when the used heap is under a tenth of the total; with a total of
		// 1000 KB and 950 KB free, 50 < 100, so gc runs.
		runtime = Runtime.getRuntime();
		if (runtime != null
				&& runtime.totalMemory() - runtime.freeMemory() < runtime.totalMemory() / 100L * 10L)
        {
			System.gc();
        }

		// The clock and blinking run only while the round is undecided, so the shown time freezes
		// on a win or an explosion.
		if (!cleared && !flagsSolved && !exploded) {
			elapsedMillis = System.currentTimeMillis() - startTime - pausedTotal;

			if ((System.currentTimeMillis() - blinkTime) > 500) {
				switch (blinkState) {
					case 0:
						blinkState = 1;
						break;
					case 1:
						blinkState = 0;
						break;
					default:
						break;
				}

				blinkTime = System.currentTimeMillis();
			}
		}

		// Feeds the 1500 ms key lockout that handleKey applies after an explosion.
		if(exploded == true)
    		explodeElapsed = System.currentTimeMillis() - explodeTime;
	}

	public final void handleKey(int key)
	{
		// && binds before ||. Keys are ignored until the first render has started the clock, and
		// for 1.5 s after an explosion so the game-over view stays on screen.
		if (!started || exploded && explodeElapsed < 1500L)
			return;

		// After the lockout any key restarts the game at the same level.
		if (exploded)
        {
			newGame(level);
            return;
        }

		// Once the round is won, any key reports the result to the host again.
		if (cleared || flagsSolved)
        {
			reportResult();
			return;
		} else if(cleared == false && flagsSolved == false) {
			lastMoveTime = System.currentTimeMillis();
			// Kept so drawCursor can paint over the old cursor frame with the grid colour.
			prevCursorX	= cursorX;
			prevCursorY	= cursorY;

			// Arrow keys move the cursor and wrap at the 10-cell edges; for example, up from row 0
			// goes to row 9.
			if (keys.isUp(key)) {
				cursorY--;
				if (cursorY < 0) {
					cursorY = 9;
					return;
				}
			} else if (keys.isDown(key)) {
				cursorY++;
				if (cursorY > 9) {
					cursorY = 0;
					return;
				}
			} else if (keys.isLeft(key)) {
				cursorX--;
				if (cursorX < 0) {
					cursorX = 9;
					return;
				}
			} else if (keys.isRight(key)) {
				cursorX++;
                if (cursorX > 9) {
					cursorX	= 0;
					return;
				}
			} else if (keys.isSelect(key))	{
				revealAtCursor();
				return;
			} else if (key == KeyMapper.FLAG
					|| key == Canvas.KEY_NUM1
					|| key == Canvas.KEY_NUM3
					|| key == Canvas.KEY_NUM7
					|| key == Canvas.KEY_NUM9) {
				// The FLAG key and the corner number keys 1, 3, 7 and 9 all toggle a flag.
				toggleFlag();
			}
		}
	}

	/**
	 * A won round only clears the board. An exploded round repaints the mine view when asked and
	 * draws the game-over text every frame. A live round repaints everything on redrawAll, the
	 * tiles and grid on needsRedraw, and the panel and cursor every frame. Always returns true.
	 */
	public final boolean render(Graphics g, boolean firstFrame)
    {
        if(started == false)
            elapsedMillis = 0;

		if (cleared || flagsSolved)
        {
			if (firstFrame || needsRedraw) {
				board.clear();
				needsRedraw = false;
			}
        } else {
			if (exploded) {
				if (firstFrame || needsRedraw) {
					board.clear();
					drawExploded(g);
					needsRedraw	= false;
				}

				drawGameOver(g);
			} else {
				if (firstFrame || redrawAll) {
					board.clear();
					drawBackground(g);
					drawBoardTiles(g);
					drawGrid(g);
					redrawAll = false;
				}

				if (needsRedraw) {
					drawBoardTiles(g);
					drawGrid(g);
					needsRedraw	= false;
				}

				drawInfo(g);
				drawCursor(g);
			}
		}

        // The first frame after newGame starts the clock, so loading time is not counted.
        if(started == false)
        {
			startTime = System.currentTimeMillis();
			started = true;
		}

		return true;
	}

	/**
	 * Passes whole seconds, truncated; 61999 ms reports 61.
	 */
	private final void reportResult()
	{
		game.finish(true, (int)(elapsedMillis / 1000L));
	}

    /**
     * Skips a null Graphics or null text and discards any exception from drawString, so one failed
     * string does not abort the frame.
     */
    private final void drawText(Graphics g, String text, int x, int y, int flags)
    {
        if(g == null || text == null)
            return;

        try {
            g.drawString(text, x, y, flags);
        } catch (Exception ignored) {}
    }

    private final void drawImage(Graphics g, Image image, int x, int y, int flags)
    {
        if(g == null || image == null)
            return;

        try {
            g.drawImage(image, x, y, flags);
        } catch (Exception ignored) {}
    }

	private final void resetState()
	{
		flagsSolved = false;
		cleared	= false;
		exploded = false;
		startTime = 0;
		elapsedMillis = 0;
		pauseStart = 0;
		pausedTotal	= 0;
		redrawAll = true;
		// handleKey's wrap at 9 and cellIndex's row width of 10 both rely on this 10x10 size.
		cellCount = 100;
		prevCursorX	= 0;
		prevCursorY	= 0;
		cursorX = 0;
		cursorY = 0;
		needsRedraw = false;

		// Levels 0 to 3 give 10, 15, 20 and 25 mines; any other value gives 10.
		switch (level) {
			case 0:
				mineTotal = 10;
				break;
			case 1:
				mineTotal = 15;
				break;
			case 2:
				mineTotal = 20;
				break;
			case 3:
				mineTotal = 25;
				break;
            default:
				mineTotal = 10;
                break;
		}

		flagCount = 0;
	}

	/**
	 * Each array is allocated only while null, so later games reuse the arrays at the first game's
	 * size and just zero them.
	 */
	private final void generateMines()
    {
		int index = 0;
		// 3x3 neighbourhood offsets grouped by column: left (0-2), middle (3-5), right (6-8)
		neighborOffsets = new int[neighborCount];
		neighborOffsets[0] = -11;
		neighborOffsets[1] = -1;
		neighborOffsets[2] = 9;
		neighborOffsets[3] = -10;
		neighborOffsets[4] = 0;
		neighborOffsets[5] = 10;
		neighborOffsets[6] = -9;
		neighborOffsets[7] = 1;
		neighborOffsets[8] = 11;

		if(revealed == null)
            revealed = new byte[cellCount];

		if(flagged == null)
            flagged	= new byte[cellCount];

		if(mines == null)
            mines =	new byte[cellCount];

		if(adjacentCounts == null)
            adjacentCounts = new int[cellCount];

		if(tileIds == null)
            tileIds	= new short[cellCount];

		for (index = 0; index < revealed.length; index++)
            revealed[index] = 0;

		for (index = 0; index < flagged.length; index++)
            flagged[index] = 0;

		for (index = 0; index < mines.length; index++)
            mines[index] = 0;

		// Takes the low byte of nextInt and retries until it names an unmined cell in 0..99, so
		// exactly mineTotal distinct cells get mines; values 100 to 255 are drawn again.
		for (index = 0; index < mineTotal; index++) {
			int nextValue;

			do
            {
				nextValue = random.nextInt() & 0xFF;
			} while (nextValue < 0 || nextValue > mines.length - 1 || mines[nextValue] != 0);

			mines[nextValue] = 1;
		}

		for (index = 0; index < adjacentCounts.length; index++)
            adjacentCounts[index] = 0;

		for (index = 0; index < tileIds.length; index++)
            tileIds[index] =	0;

		// Runs only after every mine is placed, since each count reads the finished mines array.
		countAdjacentMines();
	}

    /**
     * Places a fixed 190x190 board and puts the panel on whichever side has more room. For a
     * 320x240 screen, 130 > 50 gives layout 0: panelWidth 128, boardLeft 1, boardTop 25, panelX
     * 192, panelY 0.
     */
    private final void computeLayout()
    {
		int availableWidth = 0;
        int availableHeight = 0;

        boardWidth = 190;
        boardHeight = 190;
        availableWidth = screenWidth - boardWidth;
        availableHeight = screenHeight - boardHeight;
        if (availableWidth > availableHeight)
        {
            layout = 0;
            panelWidth = availableWidth - 2;
            panelHeight = screenHeight;
            boardLeft = (screenWidth - boardWidth - panelWidth) / 2;
            boardTop = (screenHeight - boardHeight) / 2;
            panelX = screenWidth - panelWidth;
            panelY = screenHeight - panelHeight;
		} else {
			// For a 240x320 screen, 50 <= 130 gives a top bar. With a font 14 px high, panelHeight
			// is 16, boardLeft 25 and boardTop (320-16-190)/2+16 = 73.
			layout = 1;
			textHeight = smallFont.getHeight();
            panelY = 0;
            panelX = screenWidth - panelWidth;
            panelWidth = boardWidth;
            panelHeight = textHeight + 2;
            boardLeft = (screenWidth - boardWidth) / 2;
            boardTop = (screenHeight - panelHeight - boardHeight) / 2 + panelHeight;
		}
	}

	/**
	 * Reloads the picture every game and resets every tile to covered. The board and tiles.png are
	 * created only once, so the board keeps the bounds from the first layout.
	 */
	private final void loadImages()
    {
        int lastPictureTileId = 0;
		logoImage = null;
		System.gc();

		if(backgroundImage == null)
            backgroundImage	= game.loadImage("/bg.png");

		if(board == null) {
			board = new TileLayer(19, 19, 3, cellCount * 2 + 11, 0);
			board.setBounds(boardLeft, boardTop, boardWidth, boardHeight);
		} else {
			board.setImage(pictureImage);
        }

		pictureImage = null;
        pictureImage = game.loadImage("/image");
        // The picture's frames take ids from 1 upward; drawBoardTiles shows frame i+1 under
        // revealed cell i.
        lastPictureTileId = board.addImage(1, pictureImage);
        // Tile ids for tiles.png follow the ids taken by the picture. Flag, mine and
        // number tiles sit at fixed offsets from firstTileId, so they depend on the order of
        // frames in that image.
        coveredTileId = lastPictureTileId + 1;
        firstTileId = coveredTileId;

		if(tilesImage == null) {
			tilesImage = game.loadImage("/tiles.png");
			board.addImage(firstTileId, tilesImage);
		}

		board.setCells(tileIds, 10, 10);
		// Offsets in tiles.png: +0 covered, +1 flag, +2 mine, +3 to +10 for counts 1 to 8, and
		// +11, which drawMines uses for the mine under the cursor.
		flagTileId = firstTileId + 1;
		mineTileId = firstTileId + 2;
		numberTileBase = firstTileId + 3;
        int index = 0;
		for (index = 0; index < tileIds.length; index++)
            tileIds[index] = (short)coveredTileId;

	}

	private final void loadSound()
	{
		explodeSoundId = sounds.load("/kaboom.wav");
	}

	/**
	 * Resets the clip to the whole screen, fills it grey and draws the background image centred on
	 * top.
	 */
	private final void drawBackground(Graphics g) {
		g.setColor(0x00AFAFAF);
		g.setClip(0, 0, screenWidth, screenHeight);

		g.fillRect(0, 0, screenWidth, screenHeight);
		drawImage(g, backgroundImage, (screenWidth - backgroundImage.getWidth()) / 2, (screenHeight - backgroundImage.getHeight()) / 2, Graphics.TOP|Graphics.LEFT);
	}

	/**
	 * Draws 11 lines each way, 19 px apart, so the last one falls on the 190-px board edge.
	 */
	private final void drawGrid(Graphics g) {
		int i	= 0;

		g.setColor(0x005F5F5F);

		for(i = 0; i < 11; i++)
			g.drawLine(boardLeft, boardTop + (19 * i), boardLeft + boardWidth, boardTop + (19 * i));

		for(i = 0; i < 11; i++)
			g.drawLine(boardLeft + (i * 19), boardTop, boardLeft + (19 * i), boardTop + boardHeight);
	}

	/**
	 * Zero-pads minutes and seconds: 125000 ms gives seconds 5 and minutes 2, so "02:05". Minutes
	 * are not capped, so 100 minutes prints three digits.
	 */
	private final String formatTime(long elapsedMillis)
    {
        int seconds = 0;
        int minutes = 0;
        String secondText = null;
        String minuteText = null;

		seconds = (int)(elapsedMillis % 60000L / 1000L);
        minutes = (int)(elapsedMillis / 60000L);
        secondText = seconds >= 10	? String.valueOf(seconds) : (new StringBuffer()).append("0").append(String.valueOf(seconds)).toString();
        minuteText = minutes >= 10	? String.valueOf(minutes) : (new StringBuffer()).append("0").append(String.valueOf(minutes)).toString();

		return (new StringBuffer()).append(minuteText).append(":").append(secondText).toString();
	}

	/**
	 * Builds "mm:ss" and "flags/mines" text and draws them on black in red, either stacked in the
	 * side panel or split left and right across the top bar.
	 */
	private final void drawInfo(Graphics g) {
		boolean shortHeader	= false;
		boolean shortValue	= false;
        String timeText = formatTime(elapsedMillis);
		String flagText = (new StringBuffer()).append(String.valueOf(flagCount)).append("/").append(String.valueOf(mineTotal)).toString();

        g.setFont(smallFont);

        switch (layout) {
            case 0:
				// If either full label would overflow the panel, both switch to their short forms,
				// so the two labels stay in the same style.
				shortHeader = smallFont.stringWidth(texts.get("game_time")) > panelWidth - 3
						|| smallFont.stringWidth(texts.get("game_flags"))	> panelWidth - 3;
                if(shortHeader == false)
                    statusText = texts.get("game_time");
                else
					statusText = texts.get("game_time_s");

                textHeight = smallFont.getHeight();


                g.setColor(0, 0, 0);
				g.fillRect(panelX + 1, 0, screenWidth - (panelX + 1), screenHeight);
                g.setColor(0x000000);
				g.drawLine(panelX + 1, 0, panelX + 1, screenHeight);
                g.setColor(0xFF0000);

				drawText(g, statusText, panelX + 3, boardTop + 2, Graphics.TOP|Graphics.LEFT);

                statusText = timeText;

				drawText(g, statusText, panelX + 3, boardTop + textHeight + 2, Graphics.TOP|Graphics.LEFT);
                if(shortHeader == false)
                    statusText = texts.get("game_flags");
                else
					statusText = texts.get("game_flags_s");

				// The flags block starts at the vertical middle of the panel.
				drawText(g, statusText, panelX + 3, panelY + panelHeight / 2, Graphics.TOP|Graphics.LEFT);

                statusText = flagText;

				drawText(g, statusText, panelX + 3, (panelY + panelHeight / 2) + textHeight, Graphics.TOP|Graphics.LEFT);
				break;
			default:
				statusText = (new StringBuffer()).append(texts.get("game_time")).append(" ").append(timeText)
						.append(texts.get("game_flags")).append(" ").append(flagText).toString();
				// Tests the combined line's width; if it is too wide, both halves use the short
				// labels without the space.
				shortValue	= smallFont.stringWidth(statusText) > panelWidth - 3;
                if(shortValue == false)
					statusText = (new StringBuffer()).append(texts.get("game_time")).append(" ").append(timeText).toString();
                else
					statusText = (new StringBuffer()).append(texts.get("game_time_s")).append(timeText).toString();

                textHeight = smallFont.getHeight();

                g.setColor(0, 0, 0);
				g.fillRect(0, 0, screenWidth, panelHeight);
                g.setColor(0x000000);
				g.drawLine(0, panelHeight, screenWidth, panelHeight);
                g.setColor(0xFF0000);

				drawText(g, statusText, 3, (panelHeight - textHeight) / 2, Graphics.TOP|Graphics.LEFT);

                if(shortValue == false)
					statusText = (new StringBuffer()).append(texts.get("game_flags")).append(" ").append(flagText).toString();
                else
					statusText = (new StringBuffer()).append(texts.get("game_flags_s")).append(flagText).toString();

				textWidth = smallFont.stringWidth(statusText);
				// The flags text is right-aligned with a 3 px margin.
				drawText(g, statusText, screenWidth - textWidth - 3, (panelHeight - textHeight) / 2, Graphics.TOP|Graphics.LEFT);
                break;
		}
	}
	
	/**
	 * Writes mine tiles over every mined cell; flagged mines follow blinkState, and then the board
	 * is repainted.
	 */
	private final void drawMines(Graphics g)
    {
		int i = 0;

        for (i = 0; i < tileIds.length; i++) {
			if(mines[i] != 0) {
				if (flagged[i] != 0) {
					switch (blinkState) {
						case 0:
							tileIds[i] = (short)mineTileId;
							break;
						case 1:
							tileIds[i] = (short)flagTileId;
							break;
					}
				} else {
					tileIds[i] = (short)mineTileId;
					// The unflagged mine under the cursor is the one just revealed, so it gets its
					// own tile.
					if(i == (cursorY * 10) + cursorX)
						tileIds[i] = (short)(firstTileId + 11);
				}
			}
		}

		board.paint(g);
	}

	/**
	 * Puts the count tile on each revealed cell that touches mines: count 1 uses numberTileBase
	 * and count 8 uses numberTileBase + 7. Zero-count cells keep their picture frame.
	 */
	private final void drawNumbers(Graphics g) {
		int i	= 0;

		for (i = 0; i < tileIds.length; i++) {
			if(revealed[i] != 0) {
				if(adjacentCounts[i] > 0)
					tileIds[i] = (short)(numberTileBase + (adjacentCounts[i] - 1));
			}
		}

		board.paint(g);
	}

	/**
	 * Revealed cells show their picture frame, flagged cells the flag tile and all others the
	 * covered tile; after painting, drawNumbers overlays the counts.
	 */
	private final void drawBoardTiles(Graphics g) {
		int i = 0;

		for (i = 0; i < tileIds.length; i++) {
			if(revealed[i] != 0)
				tileIds[i] = (short)(i + 1);
			else if(flagged[i] != 0)
				tileIds[i] = (short)flagTileId;
			else
				tileIds[i] = (short)coveredTileId;
		}

		board.paint(g);
		drawNumbers(g);
	}

	/**
	 * Erases the previous frame in grid grey and then outlines the current cell in the next
	 * palette colour.
	 */
	private final void drawCursor(Graphics g)
    {
		if(++cursorColorIndex >= cursorPalette.length)
            cursorColorIndex = 0;

		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0x005F5F5F);
		g.drawRect(boardLeft + (prevCursorX * 19), boardTop + (prevCursorY * 19), 19, 19);
        g.setColor(cursorPalette[cursorColorIndex]);

		// The index was already advanced, so resetting it here keeps every frame in the 500 ms
		// after a move at palette[1].
		if(System.currentTimeMillis() - lastMoveTime < 500L)
            cursorColorIndex = 0;

		g.drawRect(boardLeft + (cursorX * 19), boardTop + (cursorY * 19), 19, 19);
	}

	/**
	 * Row-major index: (3, 2) gives 23.
	 */
	private final int cellIndex(int x, int y) {
		return (y * 10) + x;
	}

	/**
	 * Sums the mines in each cell's 3x3 block, the cell itself included. Range checks drop cells
	 * above the top row and below the bottom row.
	 */
	private final void countAdjacentMines() {
		int startOffset = 0;
        int endOffset = 0;
        int mineCount = 0;

        for (int index = 0; index < cellCount; index++)
        {
			mineCount = 0;
			startOffset = 0;
            endOffset = neighborCount;
			// Column 0 skips the left-hand offsets and column 9 the right-hand ones, so counts
			// never wrap across rows. Index 0 checks only cells 0, 10, 1 and 11.
			if(index % 10 == 0)
                startOffset = 3;

			if(index % 10 == 9)
                endOffset = 6;

            for (int offset = startOffset; offset < endOffset; offset++) {
				scratchIndex = index + neighborOffsets[offset];
				if(scratchIndex >= 0 && scratchIndex < cellCount)
                {
					if(mines[scratchIndex] != 0)
                        ++mineCount;
				}
			}

			adjacentCounts[index] = mineCount;
		}
	}

    /**
     * For a zero-count cell, reveals each unrevealed, unflagged, mine-free neighbour and recurses
     * into it, so the opening spreads until numbered cells border it. A numbered source is only
     * revealed. Each call follows a newly revealed cell, so the depth stays under 100.
     */
    private final void floodReveal(int sourceIndex) {
		int startOffset	= 0;
		int endOffset = neighborCount;
        if(sourceIndex % 10 == 0)
            startOffset = 3;

        if(sourceIndex % 10 == 9)
            endOffset = 6;

        if(adjacentCounts[sourceIndex] == 0)
        {
            for (int offset = startOffset; offset < endOffset; offset++) {
                scratchIndex = sourceIndex + neighborOffsets[offset];
                if(scratchIndex >= 0 && scratchIndex < cellCount) {
                    if(revealed[scratchIndex] == 0 && flagged[scratchIndex] == 0 && mines[scratchIndex] == 0)
                    {
                        revealed[scratchIndex] = 1;
                        floodReveal(scratchIndex);
                    }
                }
            }
        } else {
            revealed[sourceIndex] = 1;
        }
	}

    /**
     * A flagged cell ignores the reveal. A mine ends the round with sound and vibration; otherwise
     * the cell and its opening are revealed.
     */
    private final void revealAtCursor() {
		if (flagged[cellIndex(cursorX, cursorY)] == 0) {
			if (mines[cellIndex(cursorX, cursorY)] != 0) {
				exploded = true;
				explodeTime  = System.currentTimeMillis();
				explodeElapsed = 0L;
				redrawAll = true;
				sounds.play(explodeSoundId, 1);
				vibrator.vibrate(1000);
			} else {
				revealed[cellIndex(cursorX, cursorY)] = 1;
				floodReveal(cellIndex(cursorX, cursorY));
				cleared = true;
                // The round is cleared only when no mine-free cell is still hidden.
                for (int index = 0; index < cellCount; index++)
                {
					if(mines[index] == 0 && revealed[index] == 0)
                        cleared	= false;
				}
			}
		}

		// Set even when the cell is flagged and nothing changed.
		needsRedraw = true;

		if(cleared == true)
            reportResult();
	}

	/**
	 * Recounts flags from the array first, so flagCount can't drift from it.
	 */
	private final void toggleFlag()
	{
        flagCount = 0;
    	for(int index = 0; index < cellCount; index++)
        {
            if(flagged[index] != 0)
                ++flagCount;
		}

    	// Removing an existing flag comes first. A new flag needs a hidden cell and a flag count
    	// below mineTotal.
    	if(flagCount > 0 && flagged[cellIndex(cursorX, cursorY)] != 0)
        {
            flagged[cellIndex(cursorX, cursorY)] = 0;
            --flagCount;
        } else if(flagCount < mineTotal && revealed[cellIndex(cursorX, cursorY)] == 0){
            flagged[cellIndex(cursorX, cursorY)] = 1;
            ++flagCount;
        }

        // Flags must equal mines at every cell. Since flags are capped at mineTotal, that means
        // each mine is flagged and nothing else is.
        flagsSolved = true;
        for(int index = 0; index < cellCount; index++)
        {
            if(flagged[index] != mines[index])
                flagsSolved = false;
		}

        needsRedraw = true;
		if(flagsSolved == true)
            reportResult();
	}

	/**
	 * blinkState is forced to 0 so flagged mines draw as mine tiles in the explosion view.
	 */
	private final void drawExploded(Graphics g)
    {
		g.setFont(largeFont);

		blinkState = 0;
		drawBackground(g);
		drawBoardTiles(g);
		drawMines(g);
		drawGrid(g);
		drawInfo(g);
	}

	/**
	 * Centres the text across the screen and in the board's height, drawing a black copy 1 px
	 * up-left as a shadow under the colour-cycling text.
	 */
	private final void drawGameOver(Graphics g)
    {
		g.setFont(largeFont);

        g.setClip(0, 0, screenWidth, screenHeight);
		if(++gameOverColorIndex >= gameOverPalette.length)
            gameOverColorIndex = 0;

        statusText = texts.get("game_over");
		textWidth = largeFont.stringWidth(statusText);
		textHeight = largeFont.getHeight();
		gameOverX = (screenWidth - textWidth) / 2;
		gameOverY = (boardHeight - textHeight) / 2 + boardTop;

		g.setColor(0, 0, 0);
		drawText(g, statusText, gameOverX - 1, gameOverY - 1, Graphics.TOP|Graphics.LEFT);
		g.setColor(gameOverPalette[gameOverColorIndex]);
		drawText(g, statusText, gameOverX, gameOverY, Graphics.TOP|Graphics.LEFT);
	}
}
