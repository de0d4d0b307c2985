/*
 * Reads the results of a runtime permission request.
 */
package gf.zalvodor.starhome.data;

import android.content.pm.PackageManager;

public class PermissionUtils {

    /**
     * True only when at least one permission was asked and every one of them was granted.
     */
    public static boolean verifyPermissions(int[] grantResults) {
        // An empty result array, as delivered when the request is interrupted, counts as not
        // granted.
        if (grantResults == null || grantResults.length < 1) {
            return false;
        }

        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        return true;
    }
}
