/*
 * Draws a rectangle, oval or rounded rectangle filled with a background color, with short text
 * such as initials centered on it. A staged builder begins at builder(). It allows optional
 * settings between startConfig and endConfig, then a choice of shape, then build(text), which
 * hands the builder to the constructor to copy every setting. ShapeDrawable paints the shape with
 * its own paint, while the text uses a separate paint kept by this class. A negative width, height
 * or fontSize means the value is taken from the bounds at draw time.
 */
package io.summa.lib.utils;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.RoundRectShape;
import android.support.annotation.ColorInt;
import android.support.annotation.ColorRes;

import io.summa.lib.Api;
import io.summa.lib.R;

import java.util.Random;

public class CustomInitialDrawable extends ShapeDrawable {

    private static final String simpleName = CustomInitialDrawable.class.getSimpleName();

    private RectShape shape;
    /**
     * Already upper-cased when the builder asked for it, and drawn as is.
     */
    private String text;
    private int backgroundColor;
    /**
     * Negative, the builder's default of -1, means the bounds are used at draw time. The same
     * value is returned as the intrinsic size, and under the Drawable contract -1 means no
     * intrinsic size.
     */
    private int width;
    private int height;
    private float radius;
    /**
     * Text paint only. The shape fill uses ShapeDrawable's getPaint(), so setAlpha and
     * setColorFilter change the text and not the background.
     */
    private Paint paint;
    private int placeholder = 0;
    /**
     * Negative means half of the smaller drawn side.
     */
    private int fontSize;

    /**
     * Copies the builder's state. When full-name mode is on, build(text) has already cut the text
     * down to initials, and the upper-casing below applies on top of that.
     */
    public CustomInitialDrawable(Builder mBuilder) {
        // ShapeDrawable keeps this shape and fills it with its own paint in super.draw.
        super(mBuilder.shape);

        shape = mBuilder.shape;
        width = mBuilder.width;
        height = mBuilder.height;
        radius = mBuilder.radius;
        text = mBuilder.upperCaseEnabled ? mBuilder.text.toUpperCase() : mBuilder.text;
        backgroundColor = mBuilder.backgroundColor;
        fontSize = mBuilder.fontSize;

        paint = new Paint();
        paint.setColor(mBuilder.textColor);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setTypeface(mBuilder.typeface);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setFakeBoldText(mBuilder.boldEnabled);
        paint.setStrokeWidth(mBuilder.strokeWidth);

        // -1 is the marker for a random color. As an ARGB int, -1 is opaque white (0xFFFFFFFF), so
        // passing Color.WHITE to backgroundColorInt also gives a random color.
        if (backgroundColor == -1) {
            // Set a random color
            Random random = new Random();
            int randMagnitude = 256;
            // nextInt(256) gives 0 to 255 for each channel, with full alpha, so each drawable
            // built this way gets its own color.
            backgroundColor = Color.argb(255, random.nextInt(randMagnitude), random.nextInt(randMagnitude),
                    random.nextInt(randMagnitude));
        }
        // Applies the final color to the shape's fill paint, not to the text paint.
        getPaint().setColor(backgroundColor);
    }

    @Override
    public void draw(Canvas canvas) {
        // Fills the shape first, so the text is painted over it.
        super.draw(canvas);

        Rect bounds = getBounds();

        // Saves the canvas state, so restoreToCount can undo the translation. Without it, later
        // drawing on the same canvas would be shifted.
        int count = canvas.save();
        canvas.translate(bounds.left, bounds.top);

        // These locals hide the fields; a negative field falls back to the size of the bounds.
        int width = this.width < 0 ? bounds.width() : this.width;
        int height = this.height < 0 ? bounds.height() : this.height;
        // Example: bounds of 100x80 with no fixed font size give min(100, 80) / 2 = 40.
        int fontSize = this.fontSize < 0 ? (Math.min(width, height) / 2) : this.fontSize;
        paint.setTextSize(fontSize);
        // x is the middle because the align is CENTER. The baseline moves down by half of (descent
        // + ascent) so the glyphs sit centered on height/2. Example: height 80, ascent -30,
        // descent 8 gives 40 - (-22 / 2) = 51.
        canvas.drawText(text, width / 2, height / 2 - ((paint.descent() + paint.ascent()) / 2), paint);

        canvas.restoreToCount(count);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Always reported as translucent, whatever the colors are.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicWidth() {
        // Returns the configured width, -1 by default, not the bounds.
        return width;
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }

    /**
     * One object stands behind all three stage interfaces. Each step returns this, typed as the
     * next stage, so calls can only be chained in the order those types allow.
     */
    public static class Builder implements BuilderInterface, ConfigBuilderInterface, ShapeBuilderInterface {

        private String text = "";
        /**
         * Read from resources through Api.getContext() when the builder is created, so that
         * context must be available when builder() is called.
         */
        private int backgroundColor = Api.getContext().getResources().getColor(R.color.b_03);
        private int textColor = Color.WHITE;
        private int strokeWidth = 0;
        /**
         * -1 means the size comes from the bounds; see draw.
         */
        private int width = -1;
        private int height = -1;
        private RectShape shape = new RectShape();
        private Typeface typeface = Typeface.create("sans-serif-light", Typeface.NORMAL);
        private int fontSize = -1;
        private float radius;
        private boolean boldEnabled = false;
        private boolean upperCaseEnabled = false;
        private boolean fullNameEnabled = false;

        private Builder() {
        }

        // Shape
        @Override
        public BuilderInterface rect() {
            this.shape = new RectShape();
            return this;
        }

        @Override
        public BuilderInterface round() {
            this.shape = new OvalShape();
            return this;
        }

        @Override
        public BuilderInterface roundRect(int radius) {
            // Copied here but not read when drawing.
            this.radius = radius;
            // Eight values, an x and a y radius for each of the four corners, all equal. The null
            // arguments mean no inner cutout.
            float[] radii = {radius, radius, radius, radius, radius, radius, radius, radius};
            this.shape = new RoundRectShape(radii, null, null);

            return this;
        }

        /**
         * Shortcuts that pick a shape and build in one call.
         */
        @Override
        public CustomInitialDrawable buildRect(String text) {
            return rect().build(text);
        }

        @Override
        public CustomInitialDrawable buildRound(String text) {
            return round().build(text);
        }

        @Override
        public CustomInitialDrawable buildRoundRect(String text, int radius) {
            return roundRect(radius).build(text);
        }

        @Override
        public CustomInitialDrawable build(String text) {
            // With isFullName, the text becomes the first and last initials; otherwise it is used
            // as given. The builder keeps its settings, so calling build again reuses everything
            // except the text.
            this.text = this.fullNameEnabled ? getInitials(text) : text;
            return new CustomInitialDrawable(this);
        }

        // Config
        @Override
        public ConfigBuilderInterface width(int width) {
            this.width = width;
            return this;
        }

        @Override
        public ConfigBuilderInterface height(int height) {
            this.height = height;
            return this;
        }

        @Override
        public ConfigBuilderInterface backgroundColorRes(@ColorRes int color) {
            this.backgroundColor = Api.getContext().getResources().getColor(color);
            return this;
        }

        @Override
        public ConfigBuilderInterface backgroundColorInt(@ColorInt int color) {
            this.backgroundColor = color;
            return this;
        }

        @Override
        public ConfigBuilderInterface textColor(int color) {
            this.textColor = color;
            return this;
        }

        @Override
        public ConfigBuilderInterface useFont(Typeface font) {
            this.typeface = font;
            return this;
        }

        @Override
        public ConfigBuilderInterface fontSize(int size) {
            this.fontSize = size;
            return this;
        }

        @Override
        public ConfigBuilderInterface bold() {
            this.boldEnabled = true;
            return this;
        }

        @Override
        public ConfigBuilderInterface toUpperCase() {
            this.upperCaseEnabled = true;
            return this;
        }

        @Override
        public ConfigBuilderInterface isFullName() {
            this.fullNameEnabled = true;
            return this;
        }

        /**
         * startConfig and endConfig only change the type the chain continues with; no state
         * changes.
         */
        @Override
        public ConfigBuilderInterface startConfig() {
            return this;
        }

        @Override
        public ShapeBuilderInterface endConfig() {
            return this;
        }

        /**
         * Example: "ab-cd ef gh" loses the hyphen to become "abcd ef gh", splits into three words,
         * and keeps the first letter of the first and last words: "AG". A null input gives an
         * empty string.
         */
        private String getInitials(String text) {
            if (text == null) {
                return "";
            }
            // Extra spaces give empty words, and a leading space makes the first word empty.
            // String.split drops trailing empty words. A single word gives one initial, because
            // index 0 is also the last index.
            String[] words = text.replaceAll("[^\\w ]", "").split(" ");
            String initials = "";
            for (int i = 0; i < words.length; i++) {
                if (i == 0 || i == words.length - 1) {
                    // For an empty word the end index is 0, so it adds nothing instead of
                    // throwing.
                    initials += words[i].substring(0, words[i].length() < 1 ? 0 : 1);
                }
            }
            return initials.toUpperCase();
        }
    }

    /**
     * First stage, returned by builder(): choose a shape and then build, build with a shape in one
     * step, or start configuration.
     */
    public interface ShapeBuilderInterface {
        BuilderInterface rect();

        BuilderInterface round();

        BuilderInterface roundRect(int radius);

        CustomInitialDrawable buildRect(String text);

        CustomInitialDrawable buildRound(String text);

        CustomInitialDrawable buildRoundRect(String text, int radius);

        ConfigBuilderInterface startConfig();
    }

    /**
     * Last stage: only build remains.
     */
    public interface BuilderInterface {

        CustomInitialDrawable build(String text);

    }

    /**
     * Configuration stage. Setters may repeat in any order, and a later call overwrites an earlier
     * one, until endConfig returns to shape choice.
     */
    public interface ConfigBuilderInterface {
        ConfigBuilderInterface width(int width);

        ConfigBuilderInterface height(int height);

        ConfigBuilderInterface backgroundColorRes(@ColorRes int color);

        ConfigBuilderInterface backgroundColorInt(@ColorInt int color);

        ConfigBuilderInterface textColor(int color);

        ConfigBuilderInterface useFont(Typeface font);

        ConfigBuilderInterface fontSize(int size);

        ConfigBuilderInterface bold();

        ConfigBuilderInterface toUpperCase();

        ConfigBuilderInterface isFullName();

        // end config
        ShapeBuilderInterface endConfig();
    }

    /**
     * Each call returns a new builder with default settings, so settings never carry over between
     * drawables.
     */
    public static ShapeBuilderInterface builder() {
        return new Builder();
    }

}
