package fr.lorvazo.kalici.ui.views;

import android.graphics.Typeface;

import uk.co.chrisjenx.calligraphy.CalligraphyTypefaceSpan;

/**
 * Draws and measures the spanned text with the given typeface, for fonts loaded from the assets.
 * Calligraphy's span does the work, faking bold or italic that the typeface lacks.
 */
public class TypefaceSpanCustom extends CalligraphyTypefaceSpan {

    public TypefaceSpanCustom(Typeface typeface) {
        super(typeface);
    }
}
