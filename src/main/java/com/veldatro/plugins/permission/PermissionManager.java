/*
 * Builds the name-to-PermissionInfo map from four parallel string-array resources and checks
 * grants against the system. isAllRequiredPermissionsGranted takes that map and looks only at its
 * required entries. launchGame ends the gate: it finishes the permission Activity it is given and
 * sends onPermissionsGranted to the RGPluginManager game object.
 */
package com.veldatro.plugins.permission;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.support.v4.content.ContextCompat;

import com.veldatro.plugins.R;
import com.veldatro.plugins.utilities.UnityController;

import java.util.HashMap;

/**
 * Reads the gate's permission list from res/values/permissions.xml and tells the game when it can
 * go on.
 */
public class PermissionManager {

    /**
     * Name -> PermissionInfo, one entry per index of the four arrays.
     */
    public static HashMap<String, PermissionInfo> getPermissionsMap(Context context) {
        Resources resources = context.getResources();
        String[] names = resources.getStringArray(R.array.rg_permission_names);
        String[] required = resources.getStringArray(R.array.rg_permission_required);
        String[] displayableNames = resources.getStringArray(R.array.rg_permission_displayable_names);
        String[] educationMessages = resources.getStringArray(R.array.rg_permission_education_messages);
        HashMap<String, PermissionInfo> permissionsMap = new HashMap<String, PermissionInfo>();
        // The loop is driven by names alone: each other array must have at least as many entries,
        // or the lookup throws ArrayIndexOutOfBoundsException, and a name listed twice keeps only
        // its last entry.
        for (int index = 0; index < names.length; ++index) {
            // Boolean.parseBoolean gives true only for "true" in any letter case; any other text,
            // such as "yes", makes the permission optional.
            permissionsMap.put(names[index], new PermissionInfo(names[index], Boolean.parseBoolean(required[index]),
                    displayableNames[index], educationMessages[index]));
        }
        return permissionsMap;
    }

    public static boolean isPermissionGranted(Context context, String permissionName) {
        return ContextCompat.checkSelfPermission(context, permissionName) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isAllRequiredPermissionsGranted(Context context, HashMap<String, PermissionInfo> permissionsMap) {
        // Permissions not marked required are skipped whatever their state, and an empty map
        // yields true.
        for (PermissionInfo permissionInfo : permissionsMap.values()) {
            if (permissionInfo.isRequired() && !isPermissionGranted(context, permissionInfo.getName())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Finishes the permission screen, when there is one, and lets the game go on.
     */
    public static void launchGame(Activity activity) {
        // A null activity covers the case where no permission screen was shown; the game is told
        // either way.
        if (activity != null) {
            activity.finish();
        }
        UnityController.sendMessageToUnity("RGPluginManager", "onPermissionsGranted", "");
    }
}
