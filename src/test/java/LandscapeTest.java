import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

// A JVM of its own (surefire reuses none): MicroEmulator runs one device at a time.
public class LandscapeTest
{
	@BeforeClass
	public static void startLandscape() throws Exception
	{
		GameTest.start("--resizableDevice", "320", "240");
	}

	@Test
	public void landscapeShowsTheSidePanel() throws Exception
	{
		assertEquals(320, GameTest.app.width);
		assertEquals(240, GameTest.app.height);
		assertEquals(GameTest.BLACK, GameTest.pixel(GameTest.app.width - 2, GameTest.app.height / 2));
		assertEquals(GameTest.BLACK, GameTest.pixel(GameTest.app.width - 2, 1) );
	}
}
