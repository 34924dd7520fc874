package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;

public class TextUtil {

    /**
     * Replaces every occurrence of from in s with to.
     */
    public static String replace(String s, String from, String to) {
        String[] pieces = split(s, from);
        StringBuffer result = new StringBuffer(pieces[0]);
        for (int i = 1; i < pieces.length; i++) {
            result.append(to);
            result.append(pieces[i]);
        }
        return result.toString();
    }

    /**
     * Every piece between separators, empty ones included: "a  b" split on " " gives "a", "" and
     * "b".
     */
    public static String[] split(String s, String separator) {
        Vector pieces = new Vector();
        int start = 0;
        int index = s.indexOf(separator);
        while (index != -1) {
            pieces.addElement(s.substring(start, index));
            start = index + separator.length();
            index = s.indexOf(separator, start);
        }
        pieces.addElement(s.substring(start));
        return toArray(pieces);
    }

    /**
     * Cuts s into pieces no wider than width pixels in font. Each piece holds at least one
     * character, even one wider than width.
     */
    public static String[] splitToWidth(String s, Font font, int width) {
        Vector pieces = new Vector();
        int start = 0;
        while (start < s.length()) {
            int end = start + 1;
            while (end < s.length() && font.substringWidth(s, start, end + 1 - start) <= width) {
                end++;
            }
            pieces.addElement(s.substring(start, end));
            start = end;
        }
        return toArray(pieces);
    }

    private static String[] toArray(Vector pieces) {
        String[] result = new String[pieces.size()];
        pieces.copyInto(result);
        return result;
    }
}
