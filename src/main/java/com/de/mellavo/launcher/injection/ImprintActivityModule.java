package com.de.mellavo.launcher.injection;

import dagger.android.AndroidInjector;
import de.mellavo.theme_store.details.imprint.ImprintActivity;

/**
 * Declares the Android injector subcomponent for an {@link ImprintActivity}.
 */
public abstract class ImprintActivityModule {
    /**
     * This injector subcomponent injects an ImprintActivity; its Builder produces the injector.
     */
    public interface ImprintActivitySubcomponent extends AndroidInjector<ImprintActivity> {
        abstract class Builder extends AndroidInjector.Builder<ImprintActivity> {}
    }
}
