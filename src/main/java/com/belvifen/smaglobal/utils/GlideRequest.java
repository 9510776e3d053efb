/*
 * Adds three option methods to Glide's RequestBuilder that return GlideRequest, so calls chain
 * with the typed builder. Each gets a GlideOptions through getGlideOptions, applies its option
 * there, and stores the result back in the inherited requestOptions field that the builder uses
 * when the request is built.
 */
package com.belvifen.smaglobal.utils;

import android.content.Context;
import android.support.annotation.CheckResult;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;

/**
 * RequestBuilder whose option methods return GlideRequest, in the shape Glide's annotation
 * processor generates. Options are kept in a GlideOptions.
 */
public class GlideRequest<TranscodeType> extends RequestBuilder<TranscodeType> implements Cloneable {

    GlideRequest(@NonNull Glide glide, @NonNull RequestManager requestManager,
                 @NonNull Class<TranscodeType> transcodeClass, @NonNull Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    /**
     * Reuses the mutable options when they already are GlideOptions. Otherwise it copies the
     * current requestOptions into a new GlideOptions, so options set earlier still apply.
     */
    private GlideOptions getGlideOptions() {
        if (getMutableOptions() instanceof GlideOptions) {
            return (GlideOptions) getMutableOptions();
        }
        return new GlideOptions().apply(this.requestOptions);
    }

    @NonNull
    @CheckResult
    public GlideRequest<TranscodeType> placeholder(@DrawableRes int resourceId) {
        // Assigned back to requestOptions because the copy path in getGlideOptions returns a new
        // object that would otherwise be dropped.
        this.requestOptions = getGlideOptions().placeholder(resourceId);
        return this;
    }

    @NonNull
    @CheckResult
    public GlideRequest<TranscodeType> fitCenter() {
        this.requestOptions = getGlideOptions().fitCenter();
        return this;
    }

    @NonNull
    @CheckResult
    public GlideRequest<TranscodeType> dontAnimate() {
        this.requestOptions = getGlideOptions().dontAnimate();
        return this;
    }
}
