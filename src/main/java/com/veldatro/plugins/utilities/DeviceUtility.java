/*
 * Collects device, app and connectivity facts behind static getters, most of which have a Context
 * overload and a no-argument overload that forwards Util.context. The Android id, its MD5 hash,
 * the build version, manufacturer and model are cached in static strings that start as the text
 * "null". A getter recomputes while its field is null or equals "null", then keeps the first good
 * value. The advertiser id is filled in by a background thread, so getAdvertiserId can return null
 * until that thread finishes. Lookups catch their exceptions and return a default such as "null",
 * "", -1 or Integer.MIN_VALUE instead of throwing.
 */
package com.veldatro.plugins.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.Locale;

public class DeviceUtility {

    /**
     * Request code passed to getErrorDialog in checkPlayServices.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Cached device and application identifiers; "null" means not fetched yet.
     */
    private static String sAndroidId = "null", sAndroidIdMD5 = "null", sOdin1 = "null", sMacId = "null",sMacIdSha1 = "null",sDeviceManufacturer ="null",
            sDeviceModel = "null",sBuildVersion = "null";
    // Written by the lookup thread and read by callers on other threads.
    private static volatile String advertiserId;

    /**
     * <p>Gets the String representation of Android Id</p>
     * <p/>
     *
     * @param context the Application context used to compute Android Id if it is
     *                not created yet.
     * @return the String representation of Android Id.
     */

    public static String getAndroidId(Context context) {
        // Recomputes only while the cache holds null or the "null" marker, so a failed or null
        // lookup is retried on the next call.
        if (sAndroidId == null || sAndroidId.equals("null")) {
            try {
                sAndroidId = Settings.Secure.getString(
                        context.getContentResolver(), Settings.Secure.ANDROID_ID);
                // When Settings.Secure yields null, the same key is read from Settings.System; if
                // that is null too, the field stays null and the next call tries again.
                if (sAndroidId == null) {
                    sAndroidId = Settings.System.getString(
                            context.getContentResolver(), Settings.Secure.ANDROID_ID);
                }
            } catch (Exception e) {
                Log.e("Mac Address", e.getMessage());
                Log.w("DeviceUtility","Could not fetch android id");
            }
        }
        return sAndroidId;
    }


    public static String getAndroidId() {
        return getAndroidId(Util.context);
    }

    /**
     * Returns the cached id; while it is still null, each call starts another background lookup
     * and returns null at once, since initializeAdvertiserId does not wait for its thread.
     */
    public static String getAdvertiserId(Context context){
        if(advertiserId==null){
            initializeAdvertiserId(context);
        }
        return advertiserId;
    }

    public static String getAdvertiserId(){
        return getAdvertiserId(Util.context);
    }

    public static String getAppVersionName(){
        return getAppVersionName(Util.context);
    }

    public static String getAppVersionName(Context context) {
        // Not cached, unlike getBuildVersion, which reads the same versionName field; returns the
        // text "null" if the package lookup fails.
        String appVersion = "null";
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            appVersion = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Util.showErrorLog(e.getMessage());
        }
        return appVersion;
    }

    public static int getAppVersionCode(){
        return getAppVersionCode(Util.context);
    }

    public static int getAppVersionCode(Context context) {
        // Integer.MIN_VALUE is what callers get when the package lookup fails.
        int appCode = Integer.MIN_VALUE;
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            appCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Util.showErrorLog(e.getMessage());
        }
        return appCode;
    }

    /**
     * Returns the MD5 String representation of Android Id.
     */
    public static String getAndroidIdMD5() {
        return getAndroidIdMD5(Util.context);
    }

    /**
     * Returns the MD5 String representation of Android Id.
     */
    public static String getAndroidIdMD5(Context context) {
        if (sAndroidIdMD5 == null || sAndroidIdMD5.equals("null")) {
            try {
                // getAndroidId may return null; getBytes then throws, the catch logs a warning,
                // and the cache stays "null" so the hash is retried next time.
                String androidId = getAndroidId(context);

                MessageDigest md = MessageDigest.getInstance("MD5");
                // getBytes uses the platform default charset, so the hash is taken over those
                // bytes.
                md.update(androidId.getBytes());
                byte[] byteData = md.digest();

                //convert the byte to hex format method
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < byteData.length; i++) {
                    // Adding 0x100 forces three hex digits and substring(1) drops the leading 1,
                    // giving exactly two digits per byte: 0x0a becomes 266, "10a", then "0a"; -1
                    // masks to 255, becomes 511, "1ff", then "ff". The 16-byte digest therefore
                    // yields 32 characters.
                    sb.append(Integer.toString((byteData[i] & 0xff) + 0x100, 16).substring(1));

                }
                sAndroidIdMD5 = sb.toString();

            } catch (Exception e) {
                Log.w("DeviceUtility", "Error while creating MD5 hash of android id");
            }
        }
        return sAndroidIdMD5;
    }

    /**
     * Returns the stored field as is; unlike getAndroidId there is no lookup, so it reads the
     * initial "null" marker unless something has assigned it. The same holds for the two MAC
     * getters below.
     */
    public static String getODIN1() {
        return sOdin1;
    }

    public static String getMACId() {
        return sMacId;
    }

    public static String getMACIdSHA1() {
        return sMacIdSha1;
    }

    public static String getDeviceManufacturer(){
        // Same "null"-marker caching as the Android id, applied to the Build constant.
        if(sDeviceManufacturer == null || sDeviceManufacturer.equals("null")){
            try{
                sDeviceManufacturer = Build.MANUFACTURER;
            }catch(Exception e){
                Log.w("DeviceUtility","Error while retrieving device manufacturer");
            }

        }
        return sDeviceManufacturer;
    }
    public static int getDeviceAPILevel(){
        // -1 is returned if reading SDK_INT throws; getAPILevel returns the same value as a string
        // without this guard.
        int deviceAPILevel = -1;
        try{
            deviceAPILevel = Build.VERSION.SDK_INT;
        }catch(Exception e){
            Log.w("DeviceUtility","Error while retrieving device API level");
        }

        return deviceAPILevel;
    }

    public static String getDeviceModel(){
        if(sDeviceModel == null || sDeviceModel.equals("null")){
            try{
                sDeviceModel = Build.MODEL;
            }catch(Exception e){
                Log.w("DeviceUtility","Error while retrieving device model");
            }

        }
        return sDeviceModel;
    }
    public static String getBuildVersion(){
        return getBuildVersion(Util.context);
    }

    public static String getBuildVersion(Context context){
        // Cached, unlike getAppVersionName, which reads the same versionName without caching; if
        // versionName is null the check retries on the next call.
        if(sBuildVersion == null || sBuildVersion.equals("null")){
            try{
                PackageManager manager = context.getPackageManager();
                PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
                sBuildVersion = info.versionName;
            }catch(Exception e){
                Log.w("DeviceUtility","Error while retrieving Build Version");
            }

        }
        return sBuildVersion;
    }
    public static String getBundleIdentifier(){
        return getBundleIdentifier(Util.context);
    }

    public static String getBundleIdentifier(Context context){
        // Empty string on failure, unlike the "null" text used by the version getters.
        String bundleIdentifier = "";
        try{
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(),0);
            bundleIdentifier = info.packageName;
        }catch(Exception e){
            Log.w("DeviceUtility","Error while retrieving package Name");
        }
        return bundleIdentifier;
    }

    public static String getApplicationName(){
        return getApplicationName(Util.context);
    }

    public static String getApplicationName(Context context){
        String appName = "";
        try{
            // labelRes is the resource id of the app label; when the label is a plain string
            // rather than a resource, labelRes is 0, getString throws, and "" is returned.
            int stringId = context.getApplicationInfo().labelRes;
            appName = context.getString(stringId);
        }catch(Exception e){
            Log.w("DeviceUtility","Error while retrieving package Name");
        }
        return appName;
    }

    public static String getDeviceLanguage(){
        // Stays null only if Locale access throws; the catch is empty, so nothing is logged.
        String language = null;
        try {
            Locale defaultLocale = Locale.getDefault();
            language = defaultLocale.getLanguage();
        } catch (Exception e) {}
        return language;
    }

    /**
     * Build.CPU_ABI and Build.CPU_ABI2 hold the primary and secondary ABI names; "" is returned if
     * reading throws, with nothing logged.
     */
    public static String getCPU_ABI1(){
        String cpu_abi = "";
        try{
            cpu_abi = Build.CPU_ABI;
        }catch(Exception e){}
        return cpu_abi;
    }

    public static String getCPU_ABI2(){
        String cpu_abi = "";
        try{
            cpu_abi = Build.CPU_ABI2;
        }catch(Exception e){}
        return cpu_abi;
    }


    /**
     * Reads the contents of /proc/cpuinfo.
     */
    public static String getCPUInfo(){
        // The result is empty when /proc/cpuinfo is missing or cannot be read.
        StringBuffer output = new StringBuffer();
        if (new File("/proc/cpuinfo").exists()) {
            try {
                BufferedReader br = new BufferedReader(new FileReader(new File("/proc/cpuinfo")));
                String aLine;
                while ((aLine = br.readLine()) != null) {
                    // readLine strips line endings, so "\n" restores one after each line,
                    // including the last.
                    output.append(aLine + "\n");
                }
                if (br != null) {
                    br.close();
                }
            } catch (IOException e) {
                Log.d("RG_Plugins","RG_Plugins: Cannot read CPU info");
            }
        }
        // Prints the whole text to standard output before returning it.
        System.out.println("sb.toString()>>"+output.toString());
        return output.toString();
    }
    /**
     * Starts the background lookup of the advertiser id
     */
    private static void initializeAdvertiserId(final Context context){
        // getAdvertisingIdInfo blocks and throws if called on the main thread, so the lookup runs
        // on a new thread.
        Thread threadForAdvertiserId = new Thread( new Runnable(){
            public void run() {
                AdvertisingIdClient.Info adInfo =null;
                try {
                    adInfo =  AdvertisingIdClient.getAdvertisingIdInfo(context);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // On failure adInfo stays null and advertiserId is left null, so the next
                // getAdvertiserId call starts another lookup.
                if(adInfo!=null){
                    advertiserId = adInfo.getId();
                }
            }
        });
        threadForAdvertiserId.start();
    }

    public static boolean checkPlayServices(Context context) {
        boolean result =false;
        // Returns true only for SUCCESS; any other code returns false, whether or not a dialog is
        // shown.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        switch (resultCode) {
            case ConnectionResult.SUCCESS:
                result = true;
                break;
            default:
                if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                    // The cast requires context to be an Activity whenever the error is
                    // user-recoverable.
                    GooglePlayServicesUtil.getErrorDialog(resultCode, (Activity)context,
                            PLAY_SERVICES_RESOLUTION_REQUEST).show();
                } else {
                    Util.showErrorLog("Play Services Not Present");
                }
        }
        return result;
    }

    public static String isNetworkConnected(){
        return isNetworkConnected(Util.context);
    }

    /**
     * Returns the answer as the text "true" or "false" rather than a boolean.
     */
    public static String isNetworkConnected(Context context) {
        if(Util.isNetworkConnected(context)){
            return "true";
        }else{
            return "false";
        }
    }
    public static String getAPILevel() {
        return String.valueOf(Build.VERSION.SDK_INT);
    }

    public static boolean isADMAvailable(){
        boolean isADMAvailable = false;
        try{
            // Only the loading of the class by name is tested: true means the ADM messaging class
            // is on the classpath; otherwise the ClassNotFoundException is caught and false is
            // returned.
            Class.forName("com.amazon.device.messaging.ADM");
            isADMAvailable = true;
        }catch(Exception e){
            Util.showErrorLog("This is not Amazon Device");
        }
        return isADMAvailable;
    }

    public static String getAppDataDir() {
        return getAppDataDir(Util.context);
    }

    public static String getAppDataDir(Context context){
        String directory = "";
        // Returns the app's private data directory path, or "" when no ApplicationInfo is
        // available.
        if(context.getApplicationInfo() != null ){
            return context.getApplicationInfo().dataDir;
        }
        return directory;
    }
}
