/*
 * Lazily created singleton holding the ordered list of emoji for one picker category. The code
 * points are the same 25 listed in SummojiHandler's table, so each one shown from here gets a
 * drawable when the text passes through addSummoji. The array is built once with the instance and
 * handed out as is.
 */
package io.summa.summoji.emoji;

public class People {

    /**
     * The entry for 0x263a uses createEmojiFromChar because it fits in one char; the rest go
     * through createEmojiFromCodePoint, which builds surrogate pairs. The listed order is the
     * order callers receive.
     */
    private Summoji[] mSummojis = {
            Summoji.createEmojiFromCodePoint(0x1f600), // grinning
            Summoji.createEmojiFromCodePoint(0x1f601), // grin
            Summoji.createEmojiFromCodePoint(0x1f602), // joy
            Summoji.createEmojiFromCodePoint(0x1f603), // smiley
            Summoji.createEmojiFromCodePoint(0x1f604), // smile
            Summoji.createEmojiFromCodePoint(0x1f605), // sweat_smile
            Summoji.createEmojiFromCodePoint(0x1f606), // laughing_satisfied
            Summoji.createEmojiFromCodePoint(0x1f609), // wink
            Summoji.createEmojiFromCodePoint(0x1f60a), // blush
            Summoji.createEmojiFromCodePoint(0x1f60b), // yum
            Summoji.createEmojiFromCodePoint(0x1f60e), // sunglasses
            Summoji.createEmojiFromCodePoint(0x1f60d), // heart_eyes
            Summoji.createEmojiFromCodePoint(0x1f618), // kissing_heart
            Summoji.createEmojiFromCodePoint(0x1f617), //  kissing
            Summoji.createEmojiFromCodePoint(0x1f619), //  kissing_smiling_eyes
            Summoji.createEmojiFromCodePoint(0x1f61a), //  kissing_closed_eyes
            Summoji.createEmojiFromChar(0x263a), //  relaxed
            Summoji.createEmojiFromCodePoint(128578),
            Summoji.createEmojiFromCodePoint(129303),
            Summoji.createEmojiFromCodePoint(0x1f607), // innocent
            Summoji.createEmojiFromCodePoint(129299),
            Summoji.createEmojiFromCodePoint(129300),
            Summoji.createEmojiFromCodePoint(0x1f610), // neutral_face
            Summoji.createEmojiFromCodePoint(0x1f611), // expressionless
            Summoji.createEmojiFromCodePoint(0x1f636), // no_mouth
    };

    /**
     * Holder idiom: the JVM creates INSTANCE only when getInstance first touches this class, and
     * class initialisation makes that creation happen exactly once across threads.
     */
    private static class SingletonHelper {
        private static final People INSTANCE = new People();
    }

    /**
     * Private so that getInstance is the only way to obtain an instance.
     */
    private People() { }

    public static People getInstance() {
        return SingletonHelper.INSTANCE;
    }

    /**
     * Returns the internal array itself, so any change a caller makes to it is seen by every other
     * caller.
     */
    public Summoji[] getSummojis() {
        return mSummojis;
    }
}
