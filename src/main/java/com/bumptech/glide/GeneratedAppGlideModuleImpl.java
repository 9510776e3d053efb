package com.bumptech.glide;

import android.content.Context;
import android.support.annotation.NonNull;

import com.belvifen.smaglobal.utils.BaseAppGlideModule;
import com.belvifen.smaglobal.utils.GlideRequests;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerRetriever;
import com.bumptech.glide.manager.RequestManagerTreeNode;

import java.util.Collections;
import java.util.Set;

/**
 * The module class Glide looks up by name at start-up, in the shape its annotation processor
 * generates. Written by hand because the app keeps a hand copy of GlideRequests (the processor would
 * generate it again). It hands on to the app's BaseAppGlideModule and makes Glide build
 * GlideRequests, so GlideApp.with(...) can return them.
 */
@SuppressWarnings("deprecation")
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {

    private final BaseAppGlideModule appGlideModule;

    GeneratedAppGlideModuleImpl() {
        appGlideModule = new BaseAppGlideModule();
    }

    @Override
    public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder) {
        appGlideModule.applyOptions(context, builder);
    }

    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        appGlideModule.registerComponents(context, glide, registry);
    }

    @Override
    public boolean isManifestParsingEnabled() {
        return appGlideModule.isManifestParsingEnabled();
    }

    @Override
    @NonNull
    public Set<Class<?>> getExcludedModuleClasses() {
        return Collections.emptySet();
    }

    @Override
    @NonNull
    RequestManagerRetriever.RequestManagerFactory getRequestManagerFactory() {
        return new GeneratedRequestManagerFactory();
    }

    /**
     * Builds the app's GlideRequests instead of plain RequestManagers.
     */
    static final class GeneratedRequestManagerFactory implements RequestManagerRetriever.RequestManagerFactory {
        @Override
        @NonNull
        public RequestManager build(@NonNull Glide glide, @NonNull Lifecycle lifecycle,
                                    @NonNull RequestManagerTreeNode treeNode, @NonNull Context context) {
            return new GlideRequests(glide, lifecycle, treeNode, context);
        }
    }
}
