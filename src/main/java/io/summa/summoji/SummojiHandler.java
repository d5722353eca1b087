/*
 * Replaces known emoji in a Spannable with drawable images. A static table maps Unicode code
 * points to drawable ids. addSummoji first strips any SummojiSpans already on the text, then walks
 * it one code point at a time. It attaches a SummojiSpan over each code point found in the table,
 * so running it again on the same text leaves one span per emoji, not stacked duplicates.
 */
package io.summa.summoji;

import android.content.Context;
import android.text.Spannable;

import io.summa.summoji.ui.SummojiSpan;

import java.util.HashMap;
import java.util.Map;

public class SummojiHandler {
    /**
     * Filled once by the static block; the keys are Unicode code points, most above 0xFFFF, and
     * the values are drawable resource ids.
     */
    private static Map<Integer, Integer> sEmojiMap = new HashMap<>();

    static {
        sEmojiMap.put(0x1f600, R.drawable.emoji_grinning_0x1f600); // grinning
        sEmojiMap.put(0x1f601, R.drawable.emoji_grin_0x1f601); // grin
        sEmojiMap.put(0x1f602, R.drawable.emoji_joy_0x1f602); // joy
        sEmojiMap.put(0x1f603, R.drawable.emoji_smiley_0x1f603); // smiley
        sEmojiMap.put(0x1f604, R.drawable.emoji_smile_0x1f604); // smile
        sEmojiMap.put(0x1f605, R.drawable.emoji_sweat_smile_0x1f605); // sweat_smile
        sEmojiMap.put(0x1f606, R.drawable.emoji_laughing_satisfied_0x1f606); // laughing_satisfied
        sEmojiMap.put(0x1f609, R.drawable.emoji_wink_0x1f609); // wink
        sEmojiMap.put(0x1f60a, R.drawable.emoji_blush_0x1f60a); // blush
        sEmojiMap.put(0x1f60b, R.drawable.emoji_yum_0x1f60b); // yum
        sEmojiMap.put(0x1f60e, R.drawable.emoji_sunglasses_0x1f60e); // sunglasses
        sEmojiMap.put(0x1f60d, R.drawable.emoji_heart_eyes_0x1f60d); // heart_eyes
        sEmojiMap.put(0x1f618, R.drawable.emoji_kissing_heart_0x1f618); // kissing_heart
        sEmojiMap.put(0x1f617, R.drawable.emoji_kissing_0x1f617); //  kissing
        sEmojiMap.put(0x1f619, R.drawable.emoji_kissing_smiling_eyes_0x1f619); //  kissing_smiling_eyes
        sEmojiMap.put(0x1f61a, R.drawable.emoji_kissing_closed_eyes_0x1f61a); //  kissing_closed_eyes
        sEmojiMap.put(0x263a, R.drawable.emoji_relaxed_0x263a); //  relaxed
        // Some keys are written in decimal rather than hex; they are looked up the same way as the
        // others.
        sEmojiMap.put(128578, R.drawable.emoji_0x1f642);
        sEmojiMap.put(129303, R.drawable.emoji_0x1f917);
        sEmojiMap.put(0x1f607, R.drawable.emoji_innocent_0x1f607); // innocent
        sEmojiMap.put(129299, R.drawable.emoji_0x1f913);
        sEmojiMap.put(129300, R.drawable.emoji_0x1f914);
        sEmojiMap.put(0x1f610, R.drawable.emoji_neutral_face_0x1f610); // neutral_face
        sEmojiMap.put(0x1f611, R.drawable.emoji_expressionless_0x1f611); // expressionless
        sEmojiMap.put(0x1f636, R.drawable.emoji_no_mouth_0x1f636); // no_mouth
    }

    /**
     * Mutates text in place; emojiSize is passed unchanged to each SummojiSpan to size the
     * drawable.
     */
    public static void addSummoji(Context context, Spannable text, int emojiSize) {

        clearOldSpans(text);

        int textLength = text.length();

        // i moves by whole code points, not chars, so a surrogate pair is read as one character:
        // for 0x1f600, charCount is 2, the span covers [i, i+2) and i advances by 2.
        for (int i = 0; i < textLength;) {
            int icon = 0;
            int codePoint = Character.codePointAt(text, i);
            int characterCount = Character.charCount(codePoint);

            // Code points up to 0xFF are Latin-1 and never in the table, so the lookup is skipped
            // for them. 0x263a passes this test as a single-char emoji.
            if (codePoint > 0xFF) {
                icon = getEmojiResourceId(codePoint);
            }

            if (icon != 0) {
                // EXCLUSIVE_EXCLUSIVE keeps text typed at either edge outside the span, so it
                // never grows past the emoji.
                text.setSpan(new SummojiSpan(context, icon, emojiSize), i, i + characterCount, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            i += characterCount;
        }
    }

    /**
     * Remove old emoji spans
     */
    private static void clearOldSpans(Spannable text) {
        // Only SummojiSpan instances are collected, so other spans such as styling or links are
        // left alone.
        SummojiSpan[] oldSpans = text.getSpans(0, text.length(), SummojiSpan.class);

        for (int i = 0; i < oldSpans.length; i++) {
            text.removeSpan(oldSpans[i]);
        }
    }

    private static int getEmojiResourceId(int codePoint) {
        // Returns 0 for unknown code points; addSummoji treats 0 as "no emoji" and adds no span.
        return sEmojiMap.containsKey(codePoint) ? sEmojiMap.get(codePoint) : 0;
    }


}
