/*
 * Holds the key=value lines of a text resource in a table, read once at construction; get returns
 * null for a key that was not read.
 */
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Hashtable;

public final class TextResources
{
	private Hashtable texts	= new Hashtable();

	// Reads key=value lines of a UTF-8 resource in the jar.
	public TextResources(String path)
	{
		StringBuffer line = new StringBuffer();
		int c	= 0;

		try {
			InputStreamReader reader = new InputStreamReader(getClass().getResourceAsStream(path), "UTF-8");
			while((c = reader.read()) != -1)
			{
				if(c == '\n')
				{
					put(line.toString());
					line.setLength(0);
				} else if(c != '\r') {
					line.append((char)c);
				}
			}
			put(line.toString());
			reader.close();
		} catch (IOException e) {
			throw new RuntimeException(path);
		}
	}

	public String get(String key)
	{
		return (String)texts.get(key);
	}

	private void put(String line)
	{
		int split = line.indexOf('=');

		// The key ends at the first '=': "a=b=c" gives key a, value b=c. A line with no '=', or
		// one starting with it, is skipped.
		if(split > 0)
			texts.put(line.substring(0, split), line.substring(split + 1));
	}
}
