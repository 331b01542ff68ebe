/*
 * Holds the fixed description of one permission (its system name, whether it is required, the name
 * and message to show) plus two flags. canShowRationalDialog lives only in this object, while the
 * asked-already flag is read and written through the app's private preferences file, keyed by the
 * permission's name. Every read or write of that flag needs a Context, since no Context is kept
 * here.
 */
package com.veldatro.plugins.permission;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * One permission of the gate's list. Whether it has been asked already is kept in the app's
 * SharedPreferences under the permission's name, so it lasts across starts.
 */
public class PermissionInfo {

    private static final String PREFERENCES_NAME = "RG_Permissions";

    private final String name;
    private final boolean required;
    private final String displayableName;
    private final String educationMessage;
    /**
     * Starts false and is never saved, so each new PermissionInfo, such as those built by
     * getPermissionsMap, begins without it.
     */
    private boolean canShowRationalDialog = false;

    public PermissionInfo(String name, boolean required, String displayableName, String educationMessage) {
        this.name = name;
        this.required = required;
        this.displayableName = displayableName;
        this.educationMessage = educationMessage;
    }

    public String getName() {
        return name;
    }

    public boolean isRequired() {
        return required;
    }

    public String getDisplayableName() {
        return displayableName;
    }

    public String getEducationMessage() {
        return educationMessage;
    }

    public boolean isCanShowRationalDialog() {
        return canShowRationalDialog;
    }

    public void setCanShowRationalDialog(boolean canShowRationalDialog) {
        this.canShowRationalDialog = canShowRationalDialog;
    }

    public boolean isHasAskedAlready(Context context) {
        // Returns false for a permission whose flag was never stored.
        return getPreferences(context).getBoolean(name, false);
    }

    public void setHasAskedAlready(Context context, boolean hasAskedAlready) {
        // apply() updates the in-memory preferences at once and writes to disk later, so an
        // isHasAskedAlready right after this sees the new value.
        getPreferences(context).edit().putBoolean(name, hasAskedAlready).apply();
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    @Override
    public String toString() {
        return "PermissionInfo{name=" + name + ", required=" + required + ", displayableName=" + displayableName
                + ", canShowRationalDialog=" + canShowRationalDialog + "}";
    }
}
