/*
 * Runs a transparent full-screen activity that obtains runtime permissions before the game starts.
 * startActivity launches the game at once when every required permission is granted, otherwise
 * opens this activity over the caller. On each resume the permission map from PermissionManager is
 * checked: all required granted launches the game; otherwise an education dialog appears if some
 * permission can still be requested, or an app-settings dialog if none can. The education dialog's
 * button requests permissions, and onRequestPermissionsResult records each answer, then launches
 * the game or shows the next dialog. Quit buttons finish both this activity and the one that
 * started it, held in static fields.
 */
package com.veldatro.plugins.permission;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.veldatro.plugins.R;
import com.veldatro.plugins.utilities.Util;

import java.util.ArrayList;
import java.util.HashMap;

@RequiresApi(api = Build.VERSION_CODES.HONEYCOMB)
public class PermissionManagerActivity extends Activity {

    /**
     * Only results carrying this code update the permission map; any other code is just logged.
     */
    private static final int REQUEST_CODE = 2460003;
    /**
     * Set in onCreate; used by closeGame and by the back-key toast in dialogs.
     */
    private static Activity currentActivity;
    /**
     * Set by startActivity to the caller, so quitting can finish it too.
     */
    private static Activity parentActivity;
    /**
     * Kept so onResume does not open a second copy and onPause can dismiss them.
     */
    private AlertDialog appSettingsDialog, educationDialog;
    /**
     * Becomes true after the first request result that leaves a required permission ungranted, and
     * is never reset; it switches the education dialog to Retry and Quit wording.
     */
    private boolean isErrorInPermission = false;
    /**
     * Keyed by permission name, as the lookup with the names returned in
     * onRequestPermissionsResult shows.
     */
    private HashMap<String, PermissionInfo> permissionsMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come before super.onCreate so the translucent theme applies when the window is set
        // up, letting the dialogs appear over the caller.
        setTheme(android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        super.onCreate(savedInstanceState);
        currentActivity = this;
        // Loaded once per activity instance; every later step reads and updates these same
        // entries.
        permissionsMap = PermissionManager.getPermissionsMap(PermissionManagerActivity.this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on first start and again on return from the system settings screen, so a permission
        // granted there is picked up.
        if (!PermissionManager.isAllRequiredPermissionsGranted(PermissionManagerActivity.this, permissionsMap)) {
            if (canAskPermissions(permissionsMap, true)) {
                if (educationDialog == null || !educationDialog.isShowing()) {
                    showEducationDialog(true);
                }
            } else {
                if (appSettingsDialog == null || !appSettingsDialog.isShowing()) {
                    showAppSettingsDialog();
                }
            }
        } else {
            // All required permissions already granted, so no dialog is shown at all.
            PermissionManager.launchGame(PermissionManagerActivity.this);
        }
    }

    @Override
    protected void onPause() {
        printLog("Called pause");
        super.onPause();
        // Dismissed on pause; onResume rebuilds whichever dialog still applies.
        if (appSettingsDialog != null)
            appSettingsDialog.dismiss();
        if (educationDialog != null)
            educationDialog.dismiss();
    }

    /**
     * Call Back method  when user has responded to the permission
     *
     * @param requestCode  Request code
     * @param permissions  permissions
     * @param grantResults grantResults
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_CODE) {
            int permissionSize = permissions.length;
            for (int index = 0; index < permissionSize; ++index) {
                PermissionInfo permissionInfo = permissionsMap.get(permissions[index]);
                // Stores whether the system would still show its prompt; together with the asked
                // flag, canAskPermission uses this to tell a plain denial from one the system will
                // no longer prompt for.
                permissionInfo.setCanShowRationalDialog(canShowRationalDialog(permissionInfo.getName()));
                permissionInfo.setHasAskedAlready(PermissionManagerActivity.this, true);
            }
        } else {
            printLog("Request Code is not matched: " + requestCode);
        }

        // Logs every entry, whether or not it was in this result.
        for (PermissionInfo permissionInfo : permissionsMap.values()) {
            printLog("Permission Check: " + permissionInfo.toString());
        }

        if (PermissionManager.isAllRequiredPermissionsGranted(PermissionManagerActivity.this, permissionsMap)) {
            printLog("All Required Permissions Granted, Allowing game to Procees");
            PermissionManager.launchGame(PermissionManagerActivity.this);
        } else {
            isErrorInPermission = true;
            // Passing false means optional permissions no longer keep the user in this flow after
            // the first round.
            if (canAskPermissions(permissionsMap, false)) {
                showEducationDialog(false);
            } else {
                printLog("Show App settings dialog");
                showAppSettingsDialog();
            }
        }
    }

    /**
     * Asks permission that are needed by this activity
     *
     * @param shouldAskOptional If optional permission should be asked
     */
    private void askPermissions(boolean shouldAskOptional) {
        // When nothing is left to ask, the game launches instead of making an empty request.
        String[] permissions = getPermissionsToAsk();
        if (permissions != null && permissions.length > 0)
            ActivityCompat.requestPermissions(PermissionManagerActivity.this, permissions, REQUEST_CODE);
        else {
            PermissionManager.launchGame(PermissionManagerActivity.this);
        }
    }

    /**
     * Gets Permission to ask
     *
     * @return String[] => containing Permission to ask
     */
    private String[] getPermissionsToAsk() {
        // Every ungranted required permission is included; an ungranted optional one is included
        // only while its stored rationale flag is false.
        ArrayList<String> permissionsToAsk = new ArrayList<String>();
        for (PermissionInfo permissionInfo : permissionsMap.values()) {
            if (!PermissionManager.isPermissionGranted(PermissionManagerActivity.this, permissionInfo.getName())) {
                if (permissionInfo.isRequired()) {
                    permissionsToAsk.add(permissionInfo.getName());
                } else {
                    if (!permissionInfo.isCanShowRationalDialog())
                        permissionsToAsk.add(permissionInfo.getName());
                }
            }
        }
        return permissionsToAsk.toArray(new String[permissionsToAsk.size()]);
    }

    /**
     * Checks if new permission can be asked, if false, show app setting dialog
     *
     * @param permissionsMap map containing PermissionInfo
     * @param shouldAskOptional Should ask optional
     * @return boolean => true, if permission can be asked, false otherwise
     */
    private boolean canAskPermissions(HashMap<String, PermissionInfo> permissionsMap, boolean shouldAskOptional) {
        // True as soon as any single permission can be asked; an empty map or one with nothing
        // askable gives false, which leads to the settings dialog.
        boolean canAskPermissions = false;
        for (PermissionInfo permissionInfo : permissionsMap.values()) {
            if (canAskPermission(permissionInfo, shouldAskOptional)) {
                canAskPermissions = true;
                break;
            }
        }
        return canAskPermissions;
    }

    /**
     * Checks if new permission can be asked to user
     *
     * @param permissionInfo permissionInfo
     * @param shouldAskOptional Indicates if optional permissions not asked yet are considered
     * @return boolean => true, if permission can be asked, false otherwise
     */
    private boolean canAskPermission(PermissionInfo permissionInfo, boolean shouldAskOptional) {
        // A permission qualifies if it is not granted and is either required, or optional and
        // never asked while shouldAskOptional is true. If it was asked before, it qualifies only
        // while the system would show a rationale. Example: a required permission denied with no
        // rationale gives asked = true, rationale = false, so false.
        boolean canAskPermission = false;
        //Granted permissions are never asked again
        if (!PermissionManager.isPermissionGranted(PermissionManagerActivity.this, permissionInfo.getName())) {
            if (permissionInfo.isRequired() || (shouldAskOptional && !permissionInfo.isHasAskedAlready(PermissionManagerActivity.this))) {
                if (permissionInfo.isHasAskedAlready(PermissionManagerActivity.this)) {
                    if (canShowRationalDialog(permissionInfo.getName()))
                        canAskPermission = true;
                } else {
                    canAskPermission = true;
                }
            }
        }
        return canAskPermission;
    }

    /**
     * Api for checking if rational dialog can be shown for permission
     *
     * @param permissionName name of permission
     * @return boolean => true, if rational dialog can be shown, false otherwise
     */
    private boolean canShowRationalDialog(String permissionName) {
        // The support library returns true after a plain denial, and false when never asked or
        // when the system will no longer prompt.
        return ActivityCompat.shouldShowRequestPermissionRationale(PermissionManagerActivity.this, permissionName);
    }

    /**
     * Shows Education Dialog
     *
     * @param shouldAskOptional Indicates if to ask optional permissions
     */
    private void showEducationDialog(boolean shouldAskOptional) {
        // Both branches start from a resource string and append the same per-permission HTML
        // lines; only the intro differs.
        String message = "";
        if (isErrorInPermission) {
            message = getString(R.string.app_settings_popup_message);
            message += prepareTextForEducationPopup(permissionsMap, shouldAskOptional);
        } else {
            message = getString(R.string.education_popup_message);
            message += prepareTextForEducationPopup(permissionsMap, shouldAskOptional);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(PermissionManagerActivity.this, android.R.style.Theme_DeviceDefault_Light_Dialog_MinWidth);
        // fromHtml renders the <br/> and <b> tags built by prepareTextForEducationPopup.
        builder.setMessage(Html.fromHtml(message));
        builder.setCancelable(false);

        // After a failed request the user gets Retry and Quit; the first time only OK, so there is
        // no way to quit before being asked once.
        if (isErrorInPermission) {
            builder.setTitle(R.string.app_settings_popup_title);
            builder.setPositiveButton(R.string.rg_retry, new EducationPopupDialogListener());
            builder.setNegativeButton(R.string.rg_quit, new EducationPopupDialogListener());
        } else {
            builder.setTitle(R.string.education_popup_title);
            builder.setPositiveButton(android.R.string.ok, new EducationPopupDialogListener());
        }

        educationDialog = builder.create();
        // Set on each new dialog so the back key cannot dismiss it.
        educationDialog.setOnKeyListener(getOnKeyListener());
        educationDialog.show();
    }

    /**
     * Shows app setting dialog
     */
    private void showAppSettingsDialog() {
        String message = getString(R.string.app_settings_popup_message);
        // Passing false lists only required ungranted permissions.
        message += prepareTextForEducationPopup(permissionsMap, false);
        AlertDialog.Builder builder = new AlertDialog.Builder(PermissionManagerActivity.this, android.R.style.Theme_DeviceDefault_Light_Dialog_MinWidth);
        builder.setTitle(R.string.app_settings_popup_title);
        builder.setMessage(Html.fromHtml(message));
        // Opening settings leaves this activity; when the user comes back, onResume checks again.
        builder.setPositiveButton(R.string.rg_app_settings, new AppSettingsPopupDialogListener());
        builder.setNegativeButton(R.string.rg_quit, new AppSettingsPopupDialogListener());
        builder.setCancelable(false);
        appSettingsDialog = builder.create();
        appSettingsDialog.setOnKeyListener(getOnKeyListener());
        appSettingsDialog.show();
    }

    /**
     * Builds the permission text of the education popup dialog
     *
     * @param permissionInfoHashMap map containing permissionInfo
     * @param shouldAskOptional Indicates if text of optional permissions should be included
     * @return String => Education permission text
     */
    private String prepareTextForEducationPopup(HashMap<String, PermissionInfo> permissionInfoHashMap, boolean shouldAskOptional) {
        // Two builders so all required lines come before optional ones, whatever order the HashMap
        // yields; each line reads "<br/><b>name</b>: message".
        StringBuilder requiredPermissions = new StringBuilder();
        StringBuilder optionalPermissions = new StringBuilder();
        if (permissionInfoHashMap != null) {
            for (PermissionInfo permissionInfo : permissionInfoHashMap.values()) {

                // Granted permissions are left out, so the text shrinks as the user grants them.
                if (!PermissionManager.isPermissionGranted(PermissionManagerActivity.this, permissionInfo.getName())) {
                    if (permissionInfo.isRequired()) {
                        requiredPermissions.append("<br/><b>" + permissionInfo.getDisplayableName() + "</b>: ");
                        requiredPermissions.append(permissionInfo.getEducationMessage());
                    } else if (shouldAskOptional) {
                        optionalPermissions.append("<br/><b>" + permissionInfo.getDisplayableName() + "</b>: ");
                        optionalPermissions.append(permissionInfo.getEducationMessage());
                    }
                }

            }
        }
        return requiredPermissions.toString() + optionalPermissions.toString();
    }

    /**
     * Log
     * Log util for Permission Manager
     *
     * @param message Message to be logged
     */
    private static void printLog(String message) {
        Log.d("RG_Permission", message);
    }

    public static void startActivity(Context context) {
        // When nothing is missing, the game launches with null as the activity and no screen is
        // opened.
        if (PermissionManager.isAllRequiredPermissionsGranted(context, PermissionManager.getPermissionsMap(context))) {
            PermissionManager.launchGame(null);
        } else {
            // The cast requires the caller to pass an Activity; it is kept so quitting can finish
            // it.
            parentActivity = (Activity) context;
            Intent intent = new Intent(context, PermissionManagerActivity.class);
            parentActivity.startActivity(intent);
        }
    }

    private static void closeGame(Context context) {
        // Finishes this activity and then the caller, so quitting leaves neither on screen.
        if (currentActivity != null)
            currentActivity.finish();
        if (parentActivity != null)
            parentActivity.finish();
    }

    /**
     * Implementation of DialogInterface.OnClickListener for Education Popup dialog
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    private class EducationPopupDialogListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialogInterface, int which) {
            switch (which) {
                case Dialog.BUTTON_POSITIVE:
                    printLog("BUTTON_POSITIVE Pressed");
                    // The system prompt pauses this activity, and its answer arrives in
                    // onRequestPermissionsResult.
                    askPermissions(true);
                    dialogInterface.dismiss();
                    break;

                case Dialog.BUTTON_NEGATIVE:
                    // Only reachable in error mode, the one case where the education dialog has a
                    // Quit button.
                    closeGame(((AlertDialog) dialogInterface).getContext());
                    printLog("BUTTON_NEGATIVE Pressed");
                    break;

                case Dialog.BUTTON_NEUTRAL:
                    printLog("BUTTON_NEUTRAL Pressed");
                    break;
            }
        }
    }

    /**
     * Implementation of DialogInterface.OnClickListener for App setting Popup dialog
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    private class AppSettingsPopupDialogListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialogInterface, int which) {
            switch (which) {
                case Dialog.BUTTON_POSITIVE:
                    printLog("BUTTON_POSITIVE Pressed");
                    // Opens the app's system settings page through the shared utility.
                    Util.openAppSettings(((AlertDialog) dialogInterface).getContext());
                    dialogInterface.dismiss();
                    break;

                case Dialog.BUTTON_NEGATIVE:
                    printLog("BUTTON_NEGATIVE Pressed");
                    closeGame(((AlertDialog) dialogInterface).getContext());
                    break;

                case Dialog.BUTTON_NEUTRAL:
                    printLog("BUTTON_NEUTRAL Pressed");
                    break;
            }
        }
    }

    /**
     * Not calling super keeps this activity open; the user can leave only through the dialogs.
     */
    @Override
    public void onBackPressed() {
        Log.d("TAG", "Back Key Pressed");
        Util.showToast(PermissionManagerActivity.this, "Sorry! You Cannot Go Back At This Stage", Toast.LENGTH_SHORT);
    }

    /**
     * Api for generating an OnKeyListener for Alert Dialogs
     * This disables back key for our Alert Dialog
     *
     * @return OnKeyListener
     */
    private DialogInterface.OnKeyListener getOnKeyListener() {
        // Returning true marks every key event as handled, so no key can dismiss the dialog; only
        // the back key shows the toast.
        return new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // Uses the static field because the listener is created per dialog and this is
                    // the same activity.
                    Util.showToast(PermissionManagerActivity.currentActivity, "Sorry! You Cannot Go Back At This Stage", Toast.LENGTH_SHORT);
                }
                return true;
            }
        };
    }
}
