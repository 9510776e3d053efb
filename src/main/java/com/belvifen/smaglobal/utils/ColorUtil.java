package com.belvifen.smaglobal.utils;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.ColorRes;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.ViewCompat;
import android.view.View;

/**
 * Colour helpers.
 */
public class ColorUtil {

    /**
     * Recolours the view's background with the colour resource, keeping its shape: a shape or
     * colour background gets the colour as its fill, any other drawable is tinted with it. A view
     * without a background gets the plain colour.
     */
    public static void setBackgroundColorByResource(Context context, View view, @ColorRes int colorResId) {
        if (context == null || view == null) return;

        int color = ContextCompat.getColor(context, colorResId);
        Drawable background = view.getBackground();

        if (background == null) {
            view.setBackgroundColor(color);
        } else if (background instanceof GradientDrawable) {
            GradientDrawable shape = (GradientDrawable) background.mutate();
            shape.setColor(color);
            ViewCompat.setBackground(view, shape);
        } else if (background instanceof ColorDrawable) {
            ColorDrawable colorDrawable = (ColorDrawable) background.mutate();
            colorDrawable.setColor(color);
            ViewCompat.setBackground(view, colorDrawable);
        } else {
            Drawable wrapped = DrawableCompat.wrap(background.mutate());
            DrawableCompat.setTint(wrapped, color);
            ViewCompat.setBackground(view, wrapped);
        }
    }
}
