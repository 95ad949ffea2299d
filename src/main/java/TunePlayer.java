/*
 * Plays tunes of WAV notes through SoundPlayer. addNote queues a sound id and a pause in ms,
 * loading each name once. start makes the queue the tune and starts a thread that plays each note,
 * then sleeps its pause, repeating while loop is set and the tune is still current.
 */
import java.util.Hashtable;
import java.util.Vector;

public final class TunePlayer implements Runnable
{
	private SoundPlayer sounds	= null;
	private Hashtable soundIds	= new Hashtable();
	private Vector queued	= new Vector();
	private Vector tune	= null;
	private boolean loop	= false;

	public TunePlayer(SoundPlayer sounds)
	{
		this.sounds = sounds;
	}

	public synchronized void addNote(String name, int ms)
	{
		Integer id = (Integer)soundIds.get(name);

		if(id == null)
		{
			// A note named beep loads /beep.wav.
			id = new Integer(sounds.load((new StringBuffer()).append("/").append(name).append(".wav").toString()));
			soundIds.put(name, id);
		}

		queued.addElement(new int[] { id.intValue(), ms });
	}

	public synchronized void start(boolean loop)
	{
		// The notes queued since the last start replace the tune; its thread ends at its next note.
		tune = queued;
		queued = new Vector();
		this.loop = loop;
		new Thread(this).start();
	}

	public void run()
	{
		Vector notes = tune;
		int i	= 0;

		do
		{
			for(i = 0; i < notes.size() && notes == tune; i++)
			{
				int[] note = (int[])notes.elementAt(i);
				sounds.play(note[0], 1);
				try {
					Thread.sleep(note[1]);
				} catch (InterruptedException ignored) {}
			}
		} while(loop && notes == tune);
	}
}
