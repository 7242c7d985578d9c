/*
 * Feeds one line holding a doubled quote, an empty value, a line break and an unclosed value, and
 * checks that the last is dropped.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class QuotedStringTokenizerTest {

	@Test
	public void givesTheQuotedValuesWithDoubledQuotesAndLineBreaks() {
		QuotedStringTokenizer tokens = new QuotedStringTokenizer("Set: 'Zerg Queen''s Nest' to '' and 'two\r\nlines' 'open", "'");
		List<String> values = new ArrayList<>();
		while (tokens.hasMoreTokens()) values.add(tokens.nextToken());
		assertEquals(List.of("Zerg Queen's Nest", "", "two\r\nlines"), values);
	}
}
