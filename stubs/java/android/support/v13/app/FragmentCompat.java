// Stand-in for support-v13's FragmentCompat (not served by any registry): the permission calls
// are handed on to the framework Fragment's own methods.
package android.support.v13.app;

import android.app.Fragment;

public class FragmentCompat {
	public static boolean shouldShowRequestPermissionRationale(Fragment fragment, String permission) {
		return fragment.shouldShowRequestPermissionRationale(permission);
	}

	public static void requestPermissions(Fragment fragment, String[] permissions, int requestCode) {
		fragment.requestPermissions(permissions, requestCode);
	}
}
