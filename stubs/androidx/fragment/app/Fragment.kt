// Stand-in for androidx.fragment (FragmentActivity, Fragment, FragmentManager, FragmentTransaction),
// which the registries here do not serve: only the members this library calls. Fragments added by a
// transaction are kept by tag, and the activity hands permission results on to them.
package androidx.fragment.app

import android.app.Activity
import android.os.Bundle

open class FragmentActivity : Activity() {
    val supportFragmentManager: FragmentManager = FragmentManager(this)

    override fun onStart() {
        super.onStart()
        supportFragmentManager.isStateSaved = false
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        supportFragmentManager.isStateSaved = true
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Every fragment gets every result here, whereas androidx routes it only to the fragment
        // that asked.
        supportFragmentManager.fragments.forEach { it.onRequestPermissionsResult(requestCode, permissions, grantResults) }
    }
}

open class Fragment {
    var activity: FragmentActivity? = null
        internal set

    fun requireActivity(): FragmentActivity = activity ?: throw IllegalStateException("Fragment $this not attached to an activity.")

    fun requestPermissions(permissions: Array<String>, requestCode: Int) {
        requireActivity().requestPermissions(permissions, requestCode)
    }

    open fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
    }
}

class FragmentManager internal constructor(private val activity: FragmentActivity) {
    private val byTag = linkedMapOf<String?, Fragment>()

    val fragments: List<Fragment>
        get() = byTag.values.toList()

    var isStateSaved: Boolean = false
        internal set

    fun findFragmentByTag(tag: String?): Fragment? = byTag[tag]

    fun beginTransaction(): FragmentTransaction = FragmentTransaction(this)

    internal fun add(fragment: Fragment, tag: String?) {
        fragment.activity = activity
        byTag[tag] = fragment
    }
}

class FragmentTransaction internal constructor(private val manager: FragmentManager) {
    private val added = mutableListOf<Pair<Fragment, String?>>()

    fun add(fragment: Fragment, tag: String?): FragmentTransaction = apply { added.add(fragment to tag) }

    /**
     * Adds at once and returns 0, whereas androidx only schedules the adds and returns a negative
     * number without addToBackStack.
     */
    fun commitAllowingStateLoss(): Int {
        added.forEach { (fragment, tag) -> manager.add(fragment, tag) }
        return 0
    }
}
