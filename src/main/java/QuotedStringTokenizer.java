import java.util.Vector;

/**
 * Yields, in order, the values that a line holds between pairs of the delimiter; the text outside
 * them is skipped. Inside a value a doubled delimiter stands for one, and line breaks are kept.
 * Example: with delimiter ' the line  a 'Queen''s Nest' b 'x'  gives "Queen's Nest" and "x". A
 * value whose closing delimiter is missing is not given.
 */
public class QuotedStringTokenizer {

	private Vector tokens = new Vector();
	private int next = 0;

	public QuotedStringTokenizer(String str, String delimiter) {
		int pos = str.indexOf(delimiter);
		while (pos != -1) {
			StringBuffer value = new StringBuffer();
			pos += delimiter.length();
			int end;
			while ((end = str.indexOf(delimiter, pos)) != -1 && str.startsWith(delimiter, end + delimiter.length())) {
				value.append(str.substring(pos, end) + delimiter);
				pos = end + 2 * delimiter.length();
			}
			if (end == -1)
				break;
			value.append(str.substring(pos, end));
			tokens.add(value.toString());
			pos = str.indexOf(delimiter, end + delimiter.length());
		}
	}

	public boolean hasMoreTokens() {
		return next < tokens.size();
	}

	public String nextToken() {
		return (String)tokens.elementAt(next++);
	}
}
