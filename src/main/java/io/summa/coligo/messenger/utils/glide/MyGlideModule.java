package io.summa.coligo.messenger.utils.glide;

import com.bumptech.glide.module.AppGlideModule;

/**
 * Used by Glide.
 *
 */

public class MyGlideModule extends AppGlideModule {
}
