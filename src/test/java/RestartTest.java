import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Jobs 13 and 2: the program is started twice, in two JVMs sharing a record store on disk. The
 * first run picks a language and wins a mission; the second starts in that language and Continue
 * resumes the campaign at the stored level.
 */
public class RestartTest {
	@Test
	public void secondStartKeepsLanguageAndContinuesCampaign() throws Exception {
		File home = Files.createTempDirectory("phone").toFile();
		assertEquals(0, run(home, "first"));
		assertEquals(0, run(home, "second"));
	}

	private static int run(File home, String part) throws Exception {
		ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Djava.awt.headless=true", "-Dphone.rms=file", "-Duser.home=" + home, "-cp",
				System.getProperty("java.class.path"), "RestartTest", part);
		pb.inheritIO();
		return pb.start().waitFor();
	}

	/** One program run, in a JVM of its own. */
	public static void main(String[] args) throws Exception {
		try {
			Phone.start();
			if (args[0].equals("first")) {
				Phone.select(1);
				Phone.waitForScreen(2);
				Phone.select(1);
				Phone.waitForScreen(0);
				Phone.newGameToHub();
				Phone.hubToMission(0);
				Phone.winFirstMission();
			} else {
				assertEquals("no language list at the second start", 2, Phone.screenCode());
				assertEquals("[de] New game", ResourceCache.getString(4));
				Phone.select(1);
				Phone.waitForScreen(0);
				Phone.fireThrough(6, 15);
				Phone.hubToMission(0);
				assertEquals(1, BattleMap.selectedUnit);
			}
			System.exit(0);
		} catch (Throwable t) {
			t.printStackTrace();
			System.exit(1);
		}
	}
}
