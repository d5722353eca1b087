/*
 * Holds one emoji as a Java String, built from a Unicode code point. Two factories differ in how
 * they convert: one cuts the value down to a single char, the other gives a surrogate pair when
 * needed.
 */
package io.summa.summoji.emoji;

public class Summoji {
    private String mSummoji;

    private Summoji() { }

    public static Summoji createEmojiFromCodePoint(int codePoint) {
        Summoji emoji = new Summoji();
        emoji.mSummoji = convertCodePointToString(codePoint);
        return emoji;
    }

    public static Summoji createEmojiFromChar(int codePoint) {
        Summoji emoji = new Summoji();
        emoji.mSummoji = convertCodePointToChar(codePoint);
        return emoji;
    }

    private static String convertCodePointToChar(int pCodePoint) {
        // The cast keeps only the low 16 bits, so this gives the right text only for code points
        // up to 0xFFFF.
        char myChar = (char) pCodePoint;
        return Character.toString(myChar);
    }

    /**
     * Converts a code point to its string form, using a surrogate pair where needed.
     */
    private static String convertCodePointToString(int codePoint) {
        // Example: 0x263a has charCount 1 and becomes one char, while 0x1f600 has charCount 2 and
        // becomes a two-char surrogate pair.
        return Character.charCount(codePoint) == 1 ? String.valueOf((char) codePoint) : new String(Character.toChars(codePoint));
    }

    public String getSummoji() {
        return mSummoji;
    }
}
