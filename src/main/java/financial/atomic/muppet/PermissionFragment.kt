/*
 * Asks for the camera once per requestCamera call and answers through a stored callback when the
 * system reports back.
 */
package financial.atomic.muppet

import android.Manifest
import android.content.pm.PackageManager
import androidx.fragment.app.Fragment

/**
 * Asks the user for the camera and calls back with the answer.
 */
class PermissionFragment : Fragment() {
    /**
     * One pending callback; a second request before the answer replaces it.
     */
    private var _callback: ((Boolean) -> Unit)? = null

    /**
     * Calls back at once when the camera is already granted, else after the user answers.
     */
    fun requestCamera(callback: (Boolean) -> Unit) {
        // Already granted: the callback runs at once and no dialog is shown.
        if (requireActivity().checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            return callback(true)
        }
        _callback = callback
        requestPermissions(arrayOf(Manifest.permission.CAMERA), REQUEST_CODE)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Other request codes belong to other requests and are ignored.
        if (requestCode != REQUEST_CODE) return
        // An empty grantResults counts as denied; clearing afterwards makes each request call back
        // at most once.
        _callback?.invoke(grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED)
        _callback = null
    }

    private companion object {
        const val REQUEST_CODE = 4201
    }
}
