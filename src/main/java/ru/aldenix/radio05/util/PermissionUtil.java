/*
 * Reports whether a runtime permission is held, answering true for external storage read or write
 * from Android Q on without asking the system.
 */
package ru.aldenix.radio05.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

public class PermissionUtil {

    // проверка, выдано ли разрешение
    public static boolean checkPermission(Context c, String permission) {
        // From Q, MainUtil.getFilesDir writes into the app's own external folder, so these storage
        // permissions are not checked there.
        if ((permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) || permission.equals(Manifest.permission.READ_EXTERNAL_STORAGE))
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
        ) {
            return true;
        }
        return ContextCompat.checkSelfPermission(c, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
