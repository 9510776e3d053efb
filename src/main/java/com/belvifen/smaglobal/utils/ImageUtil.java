/*
 * Loads images into ImageViews through GlideApp, and skips the request when the Activity is
 * finishing or the view is null.
 */
package com.belvifen.smaglobal.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.widget.ImageView;

import com.belvifen.smaglobal.R;

public class ImageUtil {

    /**
     * context must be an Activity, since it is cast. A missing path falls back to the drawable
     * named thum_ plus index, so index 3 looks up thum_3. A path counts as missing when it is
     * null, "", exactly "Empty", or "null" in any case.
     */
    public static void setCandidateImage(Context context, String imgPath, int index, ImageView iv) {
        if(context == null || ((Activity)context).isFinishing() == true) {
            return;
        } else if(iv == null) {
            return;
        }

        if(imgPath == null || "".equals(imgPath) || "Empty".equals(imgPath) || "null".equals(imgPath.toLowerCase())) {
            Resources res = context.getResources();
            int resId = res.getIdentifier("@drawable/thum_" + index, "drawable", context.getPackageName());
            GlideApp.with(context).load(resId).fitCenter().placeholder(R.drawable.img_default_thumbnail).dontAnimate().into(iv);
        } else {
            GlideApp.with(context).load(imgPath).fitCenter().placeholder(R.drawable.img_default_thumbnail).dontAnimate().into(iv);
        }
    }

    /**
     * Same checks and load as the four-argument form, with placeholder id 0.
     */
    public static void setImage(Context context, String url, ImageView view) {
        setImage(context, url, 0, view);
    }

    public static void setImage(Context context, String url, int placeholder, ImageView view) {
        if (context == null || ((Activity)context).isFinishing() == true)
            return;

        if (view == null)
            return;

        GlideApp.with(context).load(url).placeholder(placeholder).dontAnimate().into(view);
    }
}
