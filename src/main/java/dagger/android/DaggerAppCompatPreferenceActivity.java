/*
 * Gives a PreferenceActivity AppCompat's action bar and lets it join Dagger injection. Each
 * content, menu and lifecycle call is forwarded to one AppCompatDelegate, made on first use.
 * onCreate injects the activity first, so fragmentInjector, set through the static setter, is
 * ready when fragments ask for it through HasFragmentInjector.
 */
package dagger.android;

import android.app.Fragment;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatDelegate;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import javax.inject.Inject;

/**
 * A PreferenceActivity with AppCompat's action bar, injected when it is created, that injects the
 * preference fragments it shows.
 */
public abstract class DaggerAppCompatPreferenceActivity extends PreferenceActivity implements HasFragmentInjector {
    @Inject
    DispatchingAndroidInjector<Fragment> fragmentInjector;

    private AppCompatDelegate delegate;

    /**
     * The component calls this for SettingsActivity2; until it runs, fragmentInjector() returns
     * null.
     */
    public static void injectFragmentInjector(DaggerAppCompatPreferenceActivity instance,
                                              DispatchingAndroidInjector<Fragment> fragmentInjector) {
        instance.fragmentInjector = fragmentInjector;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Injection comes before super.onCreate because Activity.onCreate may recreate saved
        // fragments, and a DaggerPreferenceFragment injects itself from this activity when it
        // attaches. installViewFactory also has to precede super.onCreate, since a LayoutInflater
        // accepts only one factory.
        AndroidInjection.inject(this);
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getDelegate().onPostCreate(savedInstanceState);
    }

    public ActionBar getSupportActionBar() {
        return getDelegate().getSupportActionBar();
    }

    @Override
    public MenuInflater getMenuInflater() {
        return getDelegate().getMenuInflater();
    }

    @Override
    public void setContentView(int layoutResID) {
        // Content goes through the delegate so it lands inside AppCompat's decor, which holds the
        // support action bar.
        getDelegate().setContentView(layoutResID);
    }

    @Override
    public void setContentView(View view) {
        getDelegate().setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().setContentView(view, params);
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().addContentView(view, params);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        getDelegate().onPostResume();
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        getDelegate().setTitle(title);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getDelegate().onConfigurationChanged(newConfig);
    }

    @Override
    protected void onStop() {
        super.onStop();
        getDelegate().onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getDelegate().onDestroy();
    }

    @Override
    public void invalidateOptionsMenu() {
        getDelegate().invalidateOptionsMenu();
    }

    @Override
    public AndroidInjector<Fragment> fragmentInjector() {
        return fragmentInjector;
    }

    private AppCompatDelegate getDelegate() {
        if (delegate == null) {
            // The null callback means no AppCompatCallback hears about action modes.
            delegate = AppCompatDelegate.create(this, null);
        }
        return delegate;
    }
}
