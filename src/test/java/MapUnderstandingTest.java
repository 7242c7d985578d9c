import static org.junit.Assert.*;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The editing jobs as Reader calls them: load a fixture, run the job, store, load again. */
public class MapUnderstandingTest {

	static MapUnderstanding load(byte[] chk) {
		MapUnderstanding mu = new MapUnderstanding();
		mu.load(chk);
		assertTrue(mu.isLoaded());
		return mu;
	}

	static MapUnderstanding load(String name) throws Exception {
		return load(Files.readAllBytes(Paths.get(ReaderTest.res(name))));
	}

	/** Each section as tag and length, in file order. */
	static List<String> sections(byte[] chk) {
		ByteBuffer b = ByteBuffer.wrap(chk).order(ByteOrder.LITTLE_ENDIAN);
		List<String> found = new ArrayList<>();
		while (b.remaining() >= 8) {
			String tag = new String(chk, b.position(), 4);
			b.position(b.position() + 4);
			int length = b.getInt();
			found.add(tag + ":" + length);
			b.position(b.position() + length);
		}
		return found;
	}

	/** The data of the first section with this tag, little-endian. */
	static ByteBuffer section(byte[] chk, String tag) {
		ByteBuffer b = ByteBuffer.wrap(chk).order(ByteOrder.LITTLE_ENDIAN);
		while (!new String(chk, b.position(), 4).equals(tag)) {
			b.position(b.position() + 4);
			b.position(b.position() + 4 + b.getInt());
		}
		b.position(b.position() + 4);
		int length = b.getInt();
		return b.slice().limit(length).order(ByteOrder.LITTLE_ENDIAN);
	}

	@Test
	public void storeWritesWhatLoadReads() throws Exception {
		byte[] original = Files.readAllBytes(Paths.get(ReaderTest.res("map.chk")));
		byte[] stored = load(original).store();
		assertEquals(sections(original), sections(stored));
		assertArrayEquals(stored, load(stored).store());
	}

	@Test
	public void upgradesSetAPlayersLevelsAndTurnItsDefaultsOff() throws Exception {
		MapUnderstanding mu = load("map.chk");
		mu.setUpgradeSettings(3, 1, 2);
		byte[] stored = mu.store();
		for (Object[] s : new Object[][] {{"UPGR", 46}, {"PUPx", 61}}) {
			ByteBuffer b = section(stored, (String)s[0]);
			int n = (Integer)s[1], player3 = 2 * n, player2 = n;
			int start = 12 * n, useDefault = 24 * n + 2 * n;
			assertEquals(2, b.get(player3 + 15));
			assertEquals(1, b.get(start + player3 + 15));
			assertEquals(0, b.get(useDefault + player3 + 15));
			assertEquals(1, b.get(useDefault + player3 + 16));
			assertEquals(3, b.get(player2));
			assertEquals(1, b.get(useDefault + player2));
		}

		mu = load("map.chk");
		mu.setUpgradeSettings(0, 1, 2);
		ByteBuffer b = section(mu.store(), "UPGR");
		assertEquals(2, b.get(24 * 46 + 15));
		assertEquals(1, b.get(25 * 46 + 15));
		assertEquals(3, b.get(24 * 46 + 16));
		assertEquals(3, b.get(2 * 46));
	}

}
