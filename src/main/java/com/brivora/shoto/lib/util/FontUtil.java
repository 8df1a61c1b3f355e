package com.brivora.shoto.lib.util;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import com.brivora.shoto.interfaces.FontInterface;
import com.brivora.shoto.lib.CustomApplication;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's fonts (assets/fonts) by the font codes of FontInterface.
 */
public class FontUtil {
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    private static final String REGULAR = "fonts/SFProDisplayRegular.otf";
    private static final String SEMIBOLD = "fonts/SFProDisplaySemibold.otf";

    /**
     * Asset path of the font for a FontInterface code: MEDIUM and BOLD are semibold, the rest
     * regular.
     */
    public static String getFontName(int fontCode) {
        return fontCode == FontInterface.MEDIUM || fontCode == FontInterface.BOLD ? SEMIBOLD : REGULAR;
    }

    public static void setTypeFace(int fontCode, TextView textView) {
        textView.setTypeface(FontProvider.getTypeFace(getFontName(fontCode)));
    }

    /**
     * Applies the font matching android:textStyle (bold gives MEDIUM); regular without attributes.
     */
    public static void parseAttributes(Context context, AttributeSet attrs, TextView textView) {
        int textStyle = attrs != null ? attrs.getAttributeIntValue(ANDROID_NS, "textStyle", Typeface.NORMAL) : Typeface.NORMAL;
        setTypeFace((textStyle & Typeface.BOLD) != 0 ? FontInterface.MEDIUM : FontInterface.REGULAR, textView);
    }

    /**
     * Loads each font file once.
     */
    public static class FontProvider {
        private static final Map<String, Typeface> typefaces = new HashMap<>();

        public static synchronized Typeface getTypeFace(String fontName) {
            Typeface typeface = typefaces.get(fontName);
            if (typeface == null) {
                try {
                    typeface = Typeface.createFromAsset(CustomApplication.getContext().getAssets(), fontName);
                } catch (RuntimeException e) {
                    ExceptionHandler.sendException(e);
                    typeface = Typeface.DEFAULT;
                }
                typefaces.put(fontName, typeface);
            }
            return typeface;
        }
    }

    /**
     * Draws the spanned text in the named font.
     */
    public static class TypefaceSpan extends MetricAffectingSpan {
        private final Typeface typeface;

        public TypefaceSpan(String fontName) {
            typeface = FontProvider.getTypeFace(fontName);
        }

        @Override
        public void updateMeasureState(TextPaint textPaint) {
            apply(textPaint);
        }

        @Override
        public void updateDrawState(TextPaint textPaint) {
            apply(textPaint);
        }

        private void apply(Paint paint) {
            paint.setTypeface(typeface);
            paint.setFlags(paint.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
        }
    }
}
