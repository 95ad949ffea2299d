import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class TileLayer
{
	private int tileWidth	= 0;
	private int tileHeight	= 0;
	private int emptyId	= 0;
	private int firstImageId	= -1;

	// For each tile id, the image that holds its frame and the frame's place in it.
	private Image[] frameImages	= null;
	private int[] frameX	= null;
	private int[] frameY	= null;

	private int left	= 0;
	private int top	= 0;

	private short[] cells	= null;
	private short[] painted	= null;
	private int columns	= 0;

	public TileLayer(int tileWidth, int tileHeight, int imageCount, int tileCount, int emptyId)
	{
		this.tileWidth = tileWidth;
		this.tileHeight = tileHeight;
		this.emptyId = emptyId;
		frameImages = new Image[tileCount];
		frameX = new int[tileCount];
		frameY = new int[tileCount];
	}

	// Cuts the image into frames, row by row, numbered from firstId, and returns the last id taken.
	public int addImage(int firstId, Image image)
	{
		int id	= firstId;
		int x	= 0;
		int y	= 0;

		if(firstImageId < 0)
			firstImageId = firstId;

		for(y = 0; y + tileHeight <= image.getHeight(); y += tileHeight)
		{
			for(x = 0; x + tileWidth <= image.getWidth(); x += tileWidth)
			{
				frameImages[id] = image;
				frameX[id] = x;
				frameY[id] = y;
				id++;
			}
		}

		return id - 1;
	}

	public void setImage(Image image)
	{
		addImage(firstImageId, image);
	}

	public void setBounds(int x, int y, int w, int h)
	{
		left = x;
		top = y;
	}

	// The array stays the caller's: paint reads the ids it holds then.
	public void setCells(short[] ids, int cols, int rows)
	{
		cells = ids;
		columns = cols;
		painted = new short[cols * rows];
		clear();
	}

	// Draws the cells whose id changed since the last paint.
	public void paint(Graphics g)
	{
		int i	= 0;
		int id	= 0;

		for(i = 0; i < cells.length; i++)
		{
			id = cells[i];
			if(id == painted[i])
				continue;

			painted[i] = (short)id;
			if(id != emptyId)
				g.drawRegion(frameImages[id], frameX[id], frameY[id], tileWidth, tileHeight, Sprite.TRANS_NONE,
						left + (i % columns) * tileWidth, top + (i / columns) * tileHeight, Graphics.TOP|Graphics.LEFT);
		}
	}

	// The next paint draws every cell.
	public void clear()
	{
		int i	= 0;

		for(i = 0; i < painted.length; i++)
			painted[i] = -1;
	}
}
