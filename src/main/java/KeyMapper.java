import javax.microedition.lcdui.Canvas;

// The keypad keys 2, 4, 6, 8 and 5 move and select as the arrow keys do.
public final class KeyMapper
{
	// The keypad key that toggles a flag, as 1, 3, 7 and 9 do.
	public static final int FLAG	= Canvas.KEY_POUND;

	private Canvas canvas	= null;

	public KeyMapper(Canvas canvas)
	{
		this.canvas = canvas;
	}

	public boolean isUp(int keyCode)
	{
		return keyCode == Canvas.KEY_NUM2 || canvas.getGameAction(keyCode) == Canvas.UP;
	}

	public boolean isDown(int keyCode)
	{
		return keyCode == Canvas.KEY_NUM8 || canvas.getGameAction(keyCode) == Canvas.DOWN;
	}

	public boolean isLeft(int keyCode)
	{
		return keyCode == Canvas.KEY_NUM4 || canvas.getGameAction(keyCode) == Canvas.LEFT;
	}

	public boolean isRight(int keyCode)
	{
		return keyCode == Canvas.KEY_NUM6 || canvas.getGameAction(keyCode) == Canvas.RIGHT;
	}

	public boolean isSelect(int keyCode)
	{
		return keyCode == Canvas.KEY_NUM5 || canvas.getGameAction(keyCode) == Canvas.FIRE;
	}
}
