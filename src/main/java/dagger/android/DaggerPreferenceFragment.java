package dagger.android;

import android.content.Context;
import android.preference.PreferenceFragment;

/**
 * A PreferenceFragment injected by its activity's fragment injector when it is attached.
 */
public abstract class DaggerPreferenceFragment extends PreferenceFragment {
    @Override
    public void onAttach(Context context) {
        // Fields are filled before super.onAttach, before any later lifecycle call.
        AndroidInjection.inject(this);
        super.onAttach(context);
    }
}
