import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SoundPlayer implements PlayerListener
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
			player.addPlayerListener(this);
			player.setLoopCount(loops);
			player.start();
		} catch (Exception ignored) {}
	}

	// A sound that has played gives its player back.
	public void playerUpdate(Player player, String event, Object data)
	{
		if(PlayerListener.END_OF_MEDIA.equals(event))
			player.close();
	}
}
