/*
 * Glide module for the app; it adds no options of its own.
 */
package com.belvifen.smaglobal.utils;

import com.bumptech.glide.module.AppGlideModule;

public final class BaseAppGlideModule extends AppGlideModule {
}
