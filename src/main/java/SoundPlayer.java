import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer
{
	private Vector paths	= new Vector();

	public int load(String path)
	{
		paths.addElement(path);
		return paths.size() - 1;
	}

	public void play(int id, int loops)
	{
		// Where there is no sound device the player can't be created: the game goes on silent.
		try {
			Player player = Manager.createPlayer(getClass().getResourceAsStream((String)paths.elementAt(id)), "audio/x-wav");
			player.setLoopCount(loops);
			player.start();
		} catch (Exception ignored) {}
	}
}
