import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Hashtable;

/**
 * The labels shown to the user, read from a text resource of one key=value a line
 */
public final class StringTable {
	private Hashtable table = new Hashtable();

	/**
	 * Load the table /name.txt. On a phone with a Send key, the entries of /name-send.txt are laid
	 * over it.
	 * 
	 * @param name
	 *            the resource name, without slash and ending
	 * @param hasSendKey
	 *            whether to use the Send key variant
	 * 
	 * @return the string table
	 */
	public static StringTable load(String name, boolean hasSendKey) {
		StringTable strings = new StringTable();
		strings.read("/" + name + ".txt");

		if (hasSendKey)
			strings.read("/" + name + "-send.txt");

		return strings;
	}

	private final void read(String resource) {
		LineReader reader = null;

		try {
			reader = new LineReader(new InputStreamReader(getClass()
					.getResourceAsStream(resource), "UTF-8"));
			String line;

			while ((line = reader.readLine()) != null) {
				int separator = line.indexOf('=');

				if (separator > 0)
					table.put(line.substring(0, separator).trim(), line.substring(
							separator + 1).trim());
			}
		}
		catch (IOException e) {}
		finally {

			try {
				reader.close();
			}
			catch (Throwable t) {}
		}
	}

	/**
	 * @param key
	 *            the label's key
	 * 
	 * @return the label, or null when the table lacks it
	 */
	public final String get(String key) {
		return (String) table.get(key);
	}
}
