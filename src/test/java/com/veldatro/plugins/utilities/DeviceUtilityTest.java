/*
 * Checks DeviceUtility's context-free getters against what the Robolectric device and this test
 * app report. setUp stores a fresh game Activity in Util.context before each test, since those
 * getters read it. The network and Play services checks are driven by changing the shadow
 * ConnectivityManager and PackageManager between calls.
 */
package com.veldatro.plugins.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class DeviceUtilityTest {

    private Activity game;

    @Before
    public void setUp() {
        game = Robolectric.buildActivity(Activity.class).setup().get();
        Util.context = game;
    }

    @Test
    public void deviceIdentity() throws Exception {
        // Writes the id into the secure settings so that getAndroidId has a known value.
        Settings.Secure.putString(game.getContentResolver(), Settings.Secure.ANDROID_ID, "android-id-1");
        assertEquals("android-id-1", DeviceUtility.getAndroidId());
        // echo -n android-id-1 | md5sum
        assertEquals("e78692a5a4c2e30601da26f2fcac4c9f", DeviceUtility.getAndroidIdMD5());
        // The level comes back as text from getAPILevel and as an int from getDeviceAPILevel; both
        // match the SDK the tests run on, 35.
        assertEquals("35", DeviceUtility.getAPILevel());
        assertEquals(35, DeviceUtility.getDeviceAPILevel());
        // Compared with the host's own /proc/cpuinfo, so the test needs a host that has that file;
        // Files.readAllBytes throws otherwise.
        assertEquals(new String(Files.readAllBytes(Paths.get("/proc/cpuinfo"))), DeviceUtility.getCPUInfo());
    }

    @Test
    public void appIdentity() {
        assertEquals("1.0", DeviceUtility.getAppVersionName());
        assertEquals(1, DeviceUtility.getAppVersionCode());
        // The build version reads the same as the version name here.
        assertEquals("1.0", DeviceUtility.getBuildVersion());
        assertEquals("com.veldatro.plugins", DeviceUtility.getBundleIdentifier());
        assertEquals("Veldatro Plugins", DeviceUtility.getApplicationName());
        assertEquals(game.getApplicationInfo().dataDir, DeviceUtility.getAppDataDir());
    }

    @Test
    public void advertiserIdArrivesFromBackgroundLookup() throws Exception {
        // The first call starts the lookup; whether it already sees the id is a race.
        for (int i = 0; i < 100 && DeviceUtility.getAdvertiserId() == null; i++) {
            Thread.sleep(50);
        }
        // If the id is still null after about 5 s, calling length() throws and the test fails; 36
        // characters is the length of a UUID in its usual 8-4-4-4-12 form.
        assertEquals(36, DeviceUtility.getAdvertiserId().length());
    }

    @Test
    public void playServicesCheckShowsErrorDialogWhenMissing() {
        // Without the Play services package the check fails and leaves its error dialog showing.
        assertFalse(DeviceUtility.checkPlayServices(game));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        // Installing a package under that name is enough for the check to pass.
        shadowOf(game.getPackageManager()).installPackage(playServices);
        assertTrue(DeviceUtility.checkPlayServices(game));
    }

    @Test
    public void networkConnectedFollowsNetworkState() {
        ConnectivityManager connMgr = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connMgr).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The result comes back as the text true or false rather than a boolean, and a null active
        // network counts as not connected.
        assertEquals("true", DeviceUtility.isNetworkConnected());
        shadowOf(connMgr).setActiveNetworkInfo(null);
        assertEquals("false", DeviceUtility.isNetworkConnected());
        // isADMAvailable returns false on the Robolectric device.
        assertFalse(DeviceUtility.isADMAvailable());
    }
}
