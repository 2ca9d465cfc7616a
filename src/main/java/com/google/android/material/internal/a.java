/*
 * Builds a StaticLayout from text, paint and width, plus optional settings chained through setters
 * that each return the same builder. On API 23 and up a() uses StaticLayout.Builder. Below that it
 * calls a 13-argument StaticLayout constructor found by reflection, which b() looks up and caches
 * in static fields shared by every instance. Failures on the reflective path surface as a_2.
 */
package com.google.android.material.internal;

import static androidx.annotation.RestrictTo.Scope.LIBRARY_GROUP;
import static androidx.core.util.Preconditions.checkNotNull;

import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.text.Layout.Alignment;
import android.text.StaticLayout;
import android.text.TextDirectionHeuristic;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextUtils.TruncateAt;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import java.lang.reflect.Constructor;

@RestrictTo(LIBRARY_GROUP)
public final class a {

    /**
     * Default hyphenation frequency: HYPHENATION_FREQUENCY_NORMAL on API 23 and up, 0 below that.
     */
    public static final int n =
            VERSION.SDK_INT >= VERSION_CODES.M ? StaticLayout.HYPHENATION_FREQUENCY_NORMAL : 0;

    public CharSequence a;
    public final TextPaint b;
    public final int c;

    public Alignment f;
    public int g;
    @Nullable
    public TruncateAt m;
    public float h;
    public float i;
    public int j;
    public boolean l;
    public boolean k;

    /**
     * Character range handed to the layout: d starts at 0 and e at the full text length, and a()
     * clamps e to the text actually laid out.
     */
    public int d;
    public int e;

    /**
     * Set once b() has cached p and q, so the reflective lookup is skipped on later calls by any
     * instance.
     */
    public static boolean o = false;

    @Nullable
    public static Constructor<StaticLayout> p;
    @Nullable
    public static Object q;

    public a(CharSequence text, TextPaint paint, int width) {
        this.a = text;
        this.b = paint;
        this.c = width;
        this.d = 0;
        this.e = text.length();
        this.f = Alignment.ALIGN_NORMAL;
        this.g = Integer.MAX_VALUE;
        this.h = 0.0f;
        this.i = 1.0f;
        this.j = n;
        this.k = true;
        this.m = null;
    }

    @NonNull
    public static a c(
            @NonNull CharSequence text, @NonNull TextPaint paint, @IntRange(from = 0) int width) {
        return new a(text, paint, width);
    }

    @NonNull
    public a d(@NonNull Alignment alignment) {
        this.f = alignment;
        return this;
    }

    @NonNull
    public a e(@Nullable TruncateAt ellipsize) {
        this.m = ellipsize;
        return this;
    }

    @NonNull
    public a f(int hyphenationFrequency) {
        this.j = hyphenationFrequency;
        return this;
    }

    @NonNull
    public a g(boolean includePad) {
        this.k = includePad;
        return this;
    }

    public a h(boolean textDirectionRtl) {
        l = textDirectionRtl;
        return this;
    }

    @NonNull
    public a i(float spacingAdd, float spacingMult) {
        this.h = spacingAdd;
        this.i = spacingMult;
        return this;
    }

    @NonNull
    public a j(@IntRange(from = 0) int maxLines) {
        this.g = maxLines;
        return this;
    }

    public StaticLayout a() throws a_2 {
        // A null text becomes empty so the length calls below cannot fail.
        if (a == null) {
            a = "";
        }
        // Negative widths are clamped to 0 before being passed on.
        int paintWidth = Math.max(0, c);
        CharSequence text = this.a;
        // Only single-line layouts are pre-ellipsized to the width, using mode m.
        if (g == 1) {
            text = TextUtils.ellipsize(this.a, b, paintWidth, m);
        }
        // Ellipsizing can shorten the text, so e is clamped to keep the end inside the string: a
        // 40-character text cut to 18 characters gives e = 18.
        e = Math.min(text.length(), e);

        if (VERSION.SDK_INT >= VERSION_CODES.M) {
            // Right-to-left single-line text is switched to ALIGN_OPPOSITE. This overwrites f, so
            // the change persists for later a() calls on this instance.
            if (l && g == 1) {
                f = Alignment.ALIGN_OPPOSITE;
            }
            StaticLayout.Builder builder = StaticLayout.Builder.obtain(text, d, e, b, paintWidth);
            builder.setAlignment(f);
            builder.setIncludePad(k);
            builder.setTextDirection(l ? TextDirectionHeuristics.RTL : TextDirectionHeuristics.LTR);
            if (m != null) {
                builder.setEllipsize(m);
            }
            builder.setMaxLines(g);
            // Line spacing is set only when it differs from the defaults of 0 added and a 1.0
            // multiplier.
            if (i != 1.0f || h != 0.0f) {
                builder.setLineSpacing(h, i);
            }
            // Hyphenation is applied only when more than one line is allowed.
            if (g > 1) {
                builder.setHyphenationFrequency(j);
            }
            return builder.build();
        } else {
            // Loads p and q if needed, throwing a_2 if the lookup fails.
            b();

            try {
                // Arguments follow the signature looked up in b(), in order: range, paint, width
                // and alignment; then direction, spacing fixed at 1.0f and 0.0f, includePad and no
                // ellipsize mode; then an ellipsized width equal to paintWidth, and maxLines.
                return checkNotNull(p)
                        .newInstance(
                                text,
                                d,
                                e,
                                b,
                                paintWidth,
                                f,
                                checkNotNull(q),
                                1.0f,
                                0.0f,
                                k,
                                null,
                                paintWidth,
                                g);
            } catch (Exception cause) {
                // Any reflective failure, including one thrown inside the constructor, is wrapped
                // in a_2.
                throw new a_2(cause);
            }
        }
    }

    public final void b() throws a_2 {
        if (o) {
            return;
        }
        try {
            // When reached from a() below API 23 this is false, so q is LTR. Because of the o
            // guard, q keeps whatever the first successful call chose.
            final boolean isRtlForBidi = l && VERSION.SDK_INT >= VERSION_CODES.M;
            q = isRtlForBidi
                    ? TextDirectionHeuristics.RTL
                    : TextDirectionHeuristics.LTR;
            p =
                    StaticLayout.class.getDeclaredConstructor(
                            CharSequence.class,
                            Integer.TYPE,
                            Integer.TYPE,
                            TextPaint.class,
                            Integer.TYPE,
                            Alignment.class,
                            TextDirectionHeuristic.class,
                            Float.TYPE,
                            Float.TYPE,
                            Boolean.TYPE,
                            TruncateAt.class,
                            Integer.TYPE,
                            Integer.TYPE);
            // Allows the call even if the constructor is not public. o is set only after every
            // step succeeds, so a failed lookup is retried on the next call.
            p.setAccessible(true);
            o = true;
        } catch (Exception cause) {
            throw new a_2(cause);
        }
    }

    /** Indicates an error during the creation of {@link StaticLayout}. */
    public static class a_2 extends Exception {
        /**
         * The message appends cause.getMessage(), which reads "null" when the cause carries no
         * message.
         */
        public a_2(Throwable cause) {
            super("Error thrown initializing StaticLayout " + cause.getMessage(), cause);
        }
    }
}
