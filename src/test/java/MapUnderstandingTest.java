/*
 * Runs MapUnderstanding's editing jobs on a fixture map and checks the stored bytes section by
 * section. The helpers walk a stored map as sections, each an eight-byte header of a
 * four-character tag and a little-endian length followed by that many bytes, and hand back one
 * section's data to read at fixed offsets.
 */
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
		// A map that fails to parse stops the test here, not in a later step.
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
		int at = 0;
		for (String s : sections(chk)) {
			// Entries read TAG:length with four-character tags, so the length starts at index 5;
			// at adds header and data to reach the next section.
			int length = Integer.parseInt(s.substring(5));
			if (s.startsWith(tag + ":"))
				return ByteBuffer.wrap(chk, at + 8, length).slice().order(ByteOrder.LITTLE_ENDIAN);
			at += 8 + length;
		}
		throw new AssertionError("no section " + tag);
	}

	@Test
	public void storeWritesWhatLoadReads() throws Exception {
		byte[] original = Files.readAllBytes(Paths.get(ReaderTest.res("map.chk")));
		byte[] stored = load(original).store();
		assertEquals(sections(original), sections(stored));
		// A second store must give the same bytes, so load and store repeat without drift.
		assertArrayEquals(stored, load(stored).store());
	}

	@Test
	public void terrainConvertsBetweenTheFourTilesets() throws Exception {
		MapUnderstanding mu = load("map.chk");
		assertTrue(mu.convertTerrain(7));
		assertEquals(7, load(mu.store()).getTerrain());
	}

	@Test
	public void upgradesSetAPlayersLevelsAndTurnItsDefaultsOff() throws Exception {
		MapUnderstanding mu = load("map.chk");
		mu.setUpgradeSettings(3, 1, 2);
		byte[] stored = mu.store();
		for (Object[] s : new Object[][] {{"UPGR", 46}, {"PUPx", 61}}) {
			ByteBuffer b = section(stored, (String)s[0]);
			// As read here, each player p has one byte per upgrade from (p - 1) * n, start levels
			// begin at 12 * n and default flags at 26 * n.
			int n = (Integer)s[1], player3 = 2 * n, player2 = n;
			int start = 12 * n, useDefault = 24 * n + 2 * n;
			assertEquals(2, b.get(player3 + 15));
			assertEquals(1, b.get(start + player3 + 15));
			assertEquals(0, b.get(useDefault + player3 + 15));
			// Index 15 changes and loses its default flag, while index 16 keeps flag 1 and player
			// 2 keeps its fixture values.
			assertEquals(1, b.get(useDefault + player3 + 16));
			assertEquals(3, b.get(player2));
			assertEquals(1, b.get(useDefault + player2));
		}

		mu = load("map.chk");
		// Player 0 writes to the blocks at 24 * n and 25 * n, past the per-player ones, and player
		// 3's first entry stays as loaded.
		mu.setUpgradeSettings(0, 1, 2);
		ByteBuffer b = section(mu.store(), "UPGR");
		assertEquals(2, b.get(24 * 46 + 15));
		assertEquals(1, b.get(25 * 46 + 15));
		assertEquals(3, b.get(24 * 46 + 16));
		assertEquals(3, b.get(2 * 46));
	}

	@Test
	public void costsScaleOreGasAndTimeOfBothSettingsSections() throws Exception {
		MapUnderstanding mu = load("map.chk");
		mu.adjustUpgradeCosts(150, 50, 200);
		byte[] stored = mu.store();
		ByteBuffer b = section(stored, "UPGS");
		// Byte 45 is the last of 46 flags; six word arrays of 46 entries follow it.
		assertEquals(0, b.get(45));
		int words = 46;
		assertEquals(List.of(150, 75, 50, 25, 8000, 960), List.of(b.getShort(words + 2 * 45) & 0xffff,
			b.getShort(words + 2 * 46) & 0xffff, b.getShort(words + 4 * 46) & 0xffff,
			b.getShort(words + 6 * 46) & 0xffff, b.getShort(words + 8 * 46) & 0xffff,
			b.getShort(words + 10 * 46 + 2 * 45) & 0xffff));
		b = section(stored, "UPGx");
		assertEquals(0, b.get(60));
		// Here the words start at 62, one byte past the 61 flags.
		words = 62;
		assertEquals(List.of(225, 112, 75, 37, 6000, 600), List.of(b.getShort(words) & 0xffff,
			b.getShort(words + 2 * 61) & 0xffff, b.getShort(words + 4 * 61) & 0xffff,
			b.getShort(words + 6 * 61) & 0xffff, b.getShort(words + 8 * 61) & 0xffff,
			b.getShort(words + 10 * 61 + 2 * 60) & 0xffff));
	}

	@Test
	public void repairZeroesLocationsWhoseNameIsMissing() throws Exception {
		MapUnderstanding mu = load("map.chk");
		assertTrue(mu.repairLocationStrings());
		ByteBuffer b = section(mu.store(), "MRGN");
		// Locations are 20-byte records: the second keeps 640 and 4, and the third is all zeros.
		assertEquals(List.of(640, 4), List.of(b.getInt(20), (int)b.getShort(36)));
		byte[] third = new byte[20];
		b.position(40);
		b.get(third);
		assertArrayEquals(new byte[20], third);
	}

	@Test
	public void defaultCreationSkipsAChoiceWhoseListHasNoDefault() throws Exception {
		Understanding.Parser p = new Understanding.SwitchParser("choice", new Understanding.Parser[] {
			new Understanding.RecordParser("with list", new Understanding.Parser[] {
				new Understanding.IndexListParser("list", new Understanding.ByteParser("b"))}),
			new Understanding.ByteParser("plain")});
		// The record holds an index list, which has no default, so create passes over it and makes
		// the plain byte option.
		assertEquals("plain", p.create().getName());
	}
}
