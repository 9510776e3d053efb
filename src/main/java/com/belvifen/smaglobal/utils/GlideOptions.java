/*
 * Narrows the return type of four RequestOptions calls to GlideOptions by casting what the
 * superclass returns, so chained option calls keep the GlideOptions type. GlideRequest depends on
 * this to hold its options as a GlideOptions.
 */
package com.belvifen.smaglobal.utils;

import android.support.annotation.CheckResult;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;

import com.bumptech.glide.request.RequestOptions;

/**
 * RequestOptions whose methods return GlideOptions, in the shape Glide's annotation processor
 * generates.
 */
public final class GlideOptions extends RequestOptions implements Cloneable {

    public GlideOptions() {
    }

    @Override
    @NonNull
    @CheckResult
    public GlideOptions placeholder(@DrawableRes int resourceId) {
        return (GlideOptions) super.placeholder(resourceId);
    }

    @Override
    @NonNull
    @CheckResult
    public GlideOptions fitCenter() {
        return (GlideOptions) super.fitCenter();
    }

    @Override
    @NonNull
    @CheckResult
    public GlideOptions dontAnimate() {
        return (GlideOptions) super.dontAnimate();
    }

    @Override
    @NonNull
    @CheckResult
    public GlideOptions apply(@NonNull RequestOptions options) {
        // Merges the given options into this one; GlideRequest uses it to copy a plain
        // RequestOptions into a GlideOptions.
        return (GlideOptions) super.apply(options);
    }
}
