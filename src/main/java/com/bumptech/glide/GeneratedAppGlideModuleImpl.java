/*
 * Lets Glide pick up the app's module: the constructor creates one delegate module, and the
 * options, component and manifest-parsing hooks all forward to it. No module classes are excluded,
 * and request managers come from GeneratedRequestManagerFactory.
 */
package com.bumptech.glide;

import android.content.Context;
import android.util.Log;

import com.huawei.cv80.printer_huawei.abroad.g.PrinterGlideModule;

import java.util.Collections;
import java.util.Set;

final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
  private final PrinterGlideModule moduleDelegate;

  GeneratedAppGlideModuleImpl() {
    moduleDelegate = new PrinterGlideModule();
    // Level 3 is Log.DEBUG, so the discovery message is logged only when debug logging is enabled
    // for the "Glide" tag.
    if (Log.isLoggable("Glide", 3)) {
      Log.d("Glide", "Discovered AppGlideModule from annotation: com.huawei.cv80.printer_huawei.abroad.g.PrinterGlideModule");
    }
  }

  @Override
  public void applyOptions(Context context, GlideBuilder builder) {
    moduleDelegate.applyOptions(context, builder);
  }

  @Override
  public void registerComponents(Context context, Glide glide, Registry registry) {
    moduleDelegate.registerComponents(context, glide, registry);
  }

  @Override
  public boolean isManifestParsingEnabled() {
    return moduleDelegate.isManifestParsingEnabled();
  }

  @Override
  public Set<Class<?>> getExcludedModuleClasses() {
    // An empty set means no other discovered module class is skipped.
    return Collections.emptySet();
  }

  @Override
  GeneratedRequestManagerFactory getRequestManagerFactory() {
    return new GeneratedRequestManagerFactory();
  }
}
