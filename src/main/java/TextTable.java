/*
 * Reads up to MAXIMUM strings in order with readUTF from the resource /asset/txt into strings,
 * which getString then indexes, so loadStrings must run first. formatText fills the % marks of
 * such a string with numbers.
 */
import java.io.DataInputStream;
import java.io.InputStream;

public final class TextTable {
    public static final int MAXIMUM = 92;

    public static String[] strings;
    
    public final static String getString(int index) { return strings[index]; }
    
    public final static void loadStrings() {
        String filename = "/asset"+"/"+"txt";
        strings = new String[MAXIMUM];
        
        int idx = 0;
        // The String's class serves only to reach getResourceAsStream; the leading slash makes the
        // path absolute.
        InputStream in = filename.getClass().getResourceAsStream(filename);
        DataInputStream data = new DataInputStream(in);
        try {
            for (idx = 0; idx < MAXIMUM; idx++)
                strings[idx] = data.readUTF();
        } catch (Exception ex) { 
            // a missing or short resource leaves the remaining entries null
        }
        try { data.close(); } catch (Exception ex) { }
    }

    /**
     * The first % gets world and the next gets map, each used once; -1 means no value, so with
     * world -1 the first % takes map, and a % with nothing left is dropped. "W%-%" with 2 and 3
     * gives "W2-3".
     */
    public final static String formatText(String text, int world, int map) {
        String output = "";

        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) != '%') {
                output = output + text.charAt(i);
                continue;
            }
            if (world != -1) {
                output = output + world;
                world = -1;
                continue;
            }

            if (map != -1) {
                output = output + map;
                map = -1;
            }
        }

        return output;
    }
}
