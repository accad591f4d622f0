/*
 * Loads numbered strings from a resource into an id-indexed array on first use, and hands out the
 * raw bytes of numbered sound files. getString calls load once; load parses "id=text" lines
 * through read, which turns a missing or unreadable resource into null rather than an exception.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/** Strings from /strings.txt (lines "id=text") and sounds from /sounds/N.mid. */
public final class Resources {
    /** Id of the content type string that SoundPlayer hands to Manager.createPlayer. */
    static int soundContentTypeId = 0;
    /**
     * Null until the first getString; load then sets it to an array, possibly empty, so a missing
     * file is looked up only once.
     */
    private static String[] strings = null;

    private Resources() {
    }

    /** The bytes of sound i, or null when there is no such file. */
    static byte[] getSoundData(int i) {
        return read("/sounds/" + i + ".mid");
    }

    /** The text of string id, or "" when the table has none. */
    static String getString(int id) {
        if (strings == null) {
            load();
        }
        // Ids with no line stay null and read as "": a file holding only id 5 gives six slots, and
        // ids 0 to 4 return "".
        if (id < 0 || id >= strings.length || strings[id] == null) {
            return "";
        }
        return strings[id];
    }

    private static void load() {
        String[] table = new String[0];
        byte[] b = read("/strings.txt");
        if (b != null) {
            String text;
            try {
                text = new String(b, "UTF-8");
            } catch (Exception e) {
                // Used only when the UTF-8 decoder is unavailable; the platform's default encoding
                // decodes instead.
                text = new String(b);
            }
            int start = 0;
            while (start < text.length()) {
                int end = text.indexOf('\n', start);
                if (end < 0) {
                    end = text.length();
                }
                String line = text.substring(start, end);
                start = end + 1;
                // Drops a trailing carriage return so files with CRLF line ends give the same
                // text.
                if (line.endsWith("\r")) {
                    line = line.substring(0, line.length() - 1);
                }
                int eq = line.indexOf('=');
                // Skips lines with no '=' or with '=' first; lines starting with "#" are skipped
                // even when they hold '='.
                if (eq <= 0 || line.startsWith("#")) {
                    continue;
                }
                int id;
                try {
                    id = Integer.parseInt(line.substring(0, eq).trim());
                } catch (NumberFormatException e) {
                    continue;
                }
                if (id < 0) {
                    continue;
                }
                // Grows to exactly id + 1; a repeated id overwrites the earlier text.
                if (id >= table.length) {
                    String[] grown = new String[id + 1];
                    System.arraycopy(table, 0, grown, 0, table.length);
                    table = grown;
                }
                table[id] = line.substring(eq + 1);
            }
        }
        strings = table;
    }

    /** The bytes of a resource, or null when it is missing. */
    static byte[] read(String name) {
        InputStream in = Resources.class.getResourceAsStream(name);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[512];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        } finally {
            try {
                in.close();
            } catch (Exception ignored) {
            }
        }
    }
}
