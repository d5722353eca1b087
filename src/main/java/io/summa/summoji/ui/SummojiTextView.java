package io.summa.summoji.ui;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;

import io.summa.summoji.SummojiHandler;

/**
 * A TextView that shows the emoji it knows as images. Every text set on it goes through
 * SummojiHandler, with images as large as the text.
 */
public class SummojiTextView extends AppCompatTextView {

    public SummojiTextView(Context context) {
        super(context);
    }

    public SummojiTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SummojiTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * TextView's own constructor calls this too, so it must not rely on fields of this class. A
     * null text is shown as empty, as TextView does.
     */
    @Override
    public void setText(CharSequence text, BufferType type) {
        SpannableStringBuilder builder = new SpannableStringBuilder(text == null ? "" : text);
        SummojiHandler.addSummoji(getContext(), builder, (int) getTextSize());
        super.setText(builder, BufferType.SPANNABLE);
    }
}
