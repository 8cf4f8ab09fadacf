import java.io.IOException;
import java.io.Reader;

/**
 * Reads text a line at a time, since CLDC has no BufferedReader
 */
public final class LineReader {
	private Reader reader;

	public LineReader(Reader reader) {
		this.reader = reader;
	}

	/**
	 * Read a line
	 * 
	 * @return the line without its line end, or null at the end of the stream
	 */
	public final String readLine() throws IOException {
		StringBuffer sb = new StringBuffer();
		int c;

		while ((c = reader.read()) != -1 && c != '\n') {

			if (c != '\r')
				sb.append((char) c);
		}

		if (c == -1 && sb.length() == 0)
			return null;

		return sb.toString();
	}

	public final void close() throws IOException {
		reader.close();
	}
}
