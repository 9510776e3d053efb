package com.belvifen.smaglobal.utils;

import android.content.Context;
import android.support.annotation.NonNull;

import com.bumptech.glide.Glide;

/**
 * Entry point of the typed Glide API, in the shape Glide's annotation processor generates (written
 * by hand because utils/GlideRequests.java is a hand copy; see GeneratedAppGlideModuleImpl).
 */
public final class GlideApp {

    private GlideApp() {
    }

    /**
     * The request manager for context, typed as GlideRequests.
     */
    @NonNull
    public static GlideRequests with(@NonNull Context context) {
        return (GlideRequests) Glide.with(context);
    }
}
