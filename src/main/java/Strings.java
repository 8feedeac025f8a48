import javax.microedition.lcdui.Font;

/**
 * Text helpers for the string tables: placeholders and line breaks. '|' is the line break that
 * MenuScreen's text routines (drawLines, drawMarkupText, countFields) read.
 */
public final class Strings {
    /** Puts the number in place of the numeric placeholder "%d". */
    public static String format(String s, int n) {
        return replace(s, "%d", String.valueOf(n));
    }

    /** Replaces every occurrence of a with b. */
    public static String replace(String s, String a, String b) {
        StringBuffer out = new StringBuffer();
        int from = 0;
        int at;
        while ((at = s.indexOf(a, from)) >= 0) {
            out.append(s.substring(from, at)).append(b);
            from = at + a.length();
        }
        return out.append(s.substring(from)).toString();
    }

    /** Replaces each from[i] with to[i], in order. */
    public static String replace(String s, String[] from, String[] to) {
        for (int i = 0; i < from.length; i++) {
            s = replace(s, from[i], to[i]);
        }
        return s;
    }

    /**
     * Breaks the text with '|' so that no line is wider than width pixels in the game's font,
     * keeping the breaks already there. A word wider than a line stays whole on its own line.
     */
    public static String wrap(String s, int width) {
        Font font = Font.getFont(0, 0, 0);
        StringBuffer out = new StringBuffer();
        StringBuffer line = new StringBuffer();
        int i = 0;
        while (true) {
            int end = i;
            while (end < s.length() && s.charAt(end) != ' ' && s.charAt(end) != '|') {
                end++;
            }
            String word = s.substring(i, end);
            if (line.length() > 0 && font.stringWidth(line.toString() + " " + word) > width) {
                out.append(line).append('|');
                line.setLength(0);
            } else if (line.length() > 0) {
                line.append(' ');
            }
            line.append(word);
            if (end >= s.length()) {
                return out.append(line).toString();
            }
            if (s.charAt(end) == '|') {
                out.append(line).append('|');
                line.setLength(0);
            }
            i = end + 1;
        }
    }
}
