/*
 * Hosts one ImprintFragment in the window's content area and, whenever that fragment resumes,
 * passes its toolbar to ToolbarUtils.setUp, so the activity's bar comes from the fragment. The
 * lifecycle callback is registered in onStart and removed in onStop, so it only sees resumes that
 * happen while the activity is started. The up button simply acts as back.
 */
package de.mellavo.theme_store.details.imprint

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.view.MenuItem
import dagger.android.support.DaggerAppCompatActivity
import de.mellavo.theme_store.store.content.ImprintFragment
import jovic.milan.util.ToolbarUtils

class ImprintActivity : DaggerAppCompatActivity() {
    
    /**
     * Starts as a fresh instance. After recreation this instance is never added, and the field is
     * pointed at the restored fragment once that fragment resumes.
     */
    var presentedFragment: ImprintFragment = ImprintFragment.newInstance()
    
    // Picks up the attached imprint fragment and sets up its toolbar
    private val fragmentLifecycleCallbacks = object : FragmentManager.FragmentLifecycleCallbacks() {
        override fun onFragmentResumed(fm: FragmentManager, f: Fragment) {
            if (f is ImprintFragment) {
                presentedFragment = f
                val toolbar = presentedFragment.getToolbar()
                ToolbarUtils.setUp(this@ImprintActivity, toolbar)
            }
        }
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // On recreation the restored fragment is shown again, so the fragment is added only once.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(android.R.id.content, presentedFragment).commit()
        }
    }
    
    override fun onStart() {
        super.onStart()
        // Passing false reports only fragments of this manager, not their nested child fragments.
        supportFragmentManager.registerFragmentLifecycleCallbacks(fragmentLifecycleCallbacks, false)
    }
    
    override fun onStop() {
        supportFragmentManager.unregisterFragmentLifecycleCallbacks(fragmentLifecycleCallbacks)
        super.onStop()
    }
    
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
