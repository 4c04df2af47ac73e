package unnamed;

// Stand-in: the app's own strings are hidden and stay hidden. Each id shows as a tag,
// "#" and the 8 hex digits of its upper 32 bits: a distinct key, and a colour that parses.
public class StringDecoder {

    public static String decode(long id) {
        return String.format("#%08x", (int) (id >> 32));
    }
}
