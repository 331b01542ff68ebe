package com.veldatro.plugins.utilities;

import android.content.Context;
import android.content.IntentFilter;

import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * Class for monitoring reliable connection to internet, the higher weightage is given to reachability more than network
 *
 */

public class RGInternetConnectionUtil {

    /**
     * The ordinals NONE=0, GOOD=1, AVERAGE=2, BAD=3 are the values getReachabilityStrength
     * returns. Reordering the enum changes the values reported.
     */
    private enum ReachabilityStrength{NONE,GOOD,AVERAGE,BAD};

    private static RGNetworkChangeReceiver networkChangeReceiver;
    private static volatile Thread monitoringThread;
    private static volatile String urlToPing = "https://clients.example/date.txt";
    /**
     * All intervals and thresholds are in seconds.
     */
    private static volatile int updateTimeIntervalInSec = 5; //5 sec interval by default
    //setting up different reachability thresholds
    private static volatile int  goodReachableTime = 2;
    private static volatile int  averageReachableTime = 7;
    private static volatile int badReachableTime = 10;

    /**
     * These fields are volatile because worker threads write them and callers on other threads
     * read them.
     */
    private static volatile boolean lastInternetStatus, isInternetReachable = false, canMonitorInternetConn = true, isInternetMonitorInProgress;
    private static volatile int reachabilityStrength,lastStrength;// can be between 0 to 3;
    private static String internetChangeReceiverFunction, gameObjectName;


    /**
     * Set the reachability strength time estimates which will determine the strength of connection
     * @param goodTimeInSec
     * @param averageTimeInSec
     * @param badTimeInSec
     */
    public static void setReachabilityStrengthTime(int goodTimeInSec, int averageTimeInSec, int badTimeInSec){
        // Nothing is validated here. setReachabilityStrength assumes good <= average <= bad. The
        // bad time is also used as the connect timeout.
        goodReachableTime = goodTimeInSec;
        averageReachableTime = averageTimeInSec;
        badReachableTime = badTimeInSec;
    }

    /**
     * Initialize internet monitoring
     * @param context
     * @param urlToPing
     * @param updateIntervalInSec
     * @param gameObjectName
     * @param functionName
     */
    public static void initializeInternetMonitoring(Context context, String urlToPing, int updateIntervalInSec, String gameObjectName, String functionName){
        RGPluginsLog.d("URL to ping from game: " + urlToPing);
        RGPluginsLog.d("Update Time Interval: "+ updateIntervalInSec);
        RGInternetConnectionUtil.urlToPing = urlToPing;
        updateTimeIntervalInSec = updateIntervalInSec;
        RGInternetConnectionUtil.gameObjectName = gameObjectName;
        RGInternetConnectionUtil.internetChangeReceiverFunction = functionName;

        //registering network receiver so that we can get updates if network changes
        registerNetworkChangeReceiver(context);

        // Starts one immediate check on its own thread, separate from the monitoring loop.
        checkInternetConnectivity();
    }

    /**
     * starts monitoring of internet connection, this requires call back function to be set
     */
    public static void startMonitoringInternetConnection(){
        // Returns early while a monitoring loop is running and not stopping. The flag is set inside
        // the new thread, not here. A stopping loop ends once a new thread replaces it.
        if(isInternetMonitorInProgress && canMonitorInternetConn){
            RGPluginsLog.d("Internet Monitoring already in progress");
            return;
        }

        RGPluginsLog.d("URL to ping from game: " + urlToPing);
        monitoringThread = new Thread(new Runnable() {
            @Override
            public void run() {
                RGPluginsLog.d("Start Monitor Internet Connection");
                isInternetMonitorInProgress = true;
                // Resetting the flag here lets the loop run again after an earlier stop.
                canMonitorInternetConn = true;
                while (canMonitorInternetConn && monitoringThread == Thread.currentThread()) {
                    try {
                        canAccessInternet(urlToPing);
                        RGPluginsLog.d("Thread Running");
                        // The interval is given in seconds. An interrupt from stop ends the sleep
                        // early. The exception is swallowed and the loop condition is then false.
                        Thread.sleep(updateTimeIntervalInSec*1000);
                    }catch (Exception e) {

                    }
                }
                if (monitoringThread == Thread.currentThread()) {
                    isInternetMonitorInProgress = false;
                }
                RGPluginsLog.d("IsInternetMonitorInProgress: "+ isInternetMonitorInProgress);
            }
        });
        monitoringThread.start();
    }

    /**
     * stops monitoring the connection to internet
     */
    public static void stopMonitoringInternetConnection(){
        RGPluginsLog.d("Stop Monitor Internet Connection");
        // The flag is cleared before the interrupt, so the woken loop exits instead of pinging
        // again. The receiver is removed as well, so only initializeInternetMonitoring registers
        // it again.
        canMonitorInternetConn = false;

        if (monitoringThread != null) {
            monitoringThread.interrupt();
        }

        if(networkChangeReceiver != null){
            networkChangeReceiver.unregisterReceiver();
            networkChangeReceiver = null;
        }
    }


    private static void canAccessInternet(String urlString) {
        long timeToRequest = -1;
        try {
            long startTime = System.currentTimeMillis();
            URL url = new URL(urlString);
            // The cast requires an https URL. Any other scheme throws, and the result counts as
            // unreachable.
            HttpsURLConnection urlConnection = (HttpsURLConnection) url
                    .openConnection();
            urlConnection.setRequestProperty("User-Agent", "Test");
            urlConnection.setRequestProperty("Connection", "Close");
            // A connection or an answer that takes longer than the bad threshold fails, and
            // reachability becomes NONE.
            urlConnection.setConnectTimeout(badReachableTime * 1000);
            urlConnection.setReadTimeout(badReachableTime * 1000);
            int responseCode = urlConnection.getResponseCode();
            urlConnection.disconnect();
            RGPluginsLog.d("Response Code: " + responseCode);
            // Responses 400, 401, 403 and 429 also show the server was reached, so they count as
            // up as well.
            boolean isInternetUp = (responseCode == HttpURLConnection.HTTP_NO_CONTENT || responseCode == HttpURLConnection.HTTP_OK);

            //a blocked or rejected request still means the internet is reachable
            if ((responseCode == 429 || responseCode == HttpURLConnection.HTTP_FORBIDDEN || responseCode == HttpURLConnection.HTTP_UNAUTHORIZED
                    || responseCode == HttpURLConnection.HTTP_BAD_REQUEST)) {
                RGPluginsLog.d("Blocked by google, so returning true");
                isInternetUp = true;
            }
            long endTime = System.currentTimeMillis();
            // Whole seconds, truncated: 2999 ms gives 2, which is GOOD with the default
            // thresholds. After an exception this stays -1, which gives NONE.
            timeToRequest = (endTime - startTime) / 1000;

            RGPluginsLog.d("Time To Request: " + ((float) (endTime - startTime) / 1000));
            isInternetReachable = isInternetUp;
        } catch (Exception e) {
            isInternetReachable = false;
            e.printStackTrace();
        }

        //set the reachability strength and sends the callback to unity class if required
        setReachabilityStrength(timeToRequest);
        callUnityCallbackFunction();
    }


    private static void setReachabilityStrength(long time){
        // The ranges are [0, good] GOOD, (good, average] AVERAGE, (average, bad] BAD. Anything
        // else, including -1, is NONE.
        if(time >= 0 && time <= goodReachableTime){
            reachabilityStrength = ReachabilityStrength.GOOD.ordinal();
        }else if(time > goodReachableTime && time <= averageReachableTime){
            reachabilityStrength = ReachabilityStrength.AVERAGE.ordinal();
        }else if(time > averageReachableTime && time <= badReachableTime){
            reachabilityStrength = ReachabilityStrength.BAD.ordinal();
        }else{
            reachabilityStrength = ReachabilityStrength.NONE.ordinal();
        }
    }


    private static synchronized void callUnityCallbackFunction(){
        // Unity is only notified on a change. The payload is always "hello", so the receiver must
        // call the getters. Both "last" values start as NONE/false, so a first unreachable result
        // sends nothing.
        if(lastStrength != reachabilityStrength || lastInternetStatus != isInternetReachable){
            UnityController.sendMessageToUnity(gameObjectName , internetChangeReceiverFunction , "hello");
        }
        lastStrength = reachabilityStrength;
        lastInternetStatus = isInternetReachable;
    }

    /**
     * check for internet connection
     */
    static void checkInternetConnectivity() {
        // Every call starts a new thread. It can run at the same time as the monitoring loop.
        Thread threadForUpdate = new Thread(new Runnable() {

            @Override
            public void run() {
                canAccessInternet(urlToPing);
            }
        });

        threadForUpdate.start();
    }

    private static void registerNetworkChangeReceiver(Context context){
        // Registers only once, and not at all when context is null.
        if(context != null && networkChangeReceiver == null){
            networkChangeReceiver = new RGNetworkChangeReceiver();
            IntentFilter networkIntentFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
            context.registerReceiver(networkChangeReceiver, networkIntentFilter);
        }
    }

    public static boolean isInternetAvailable(){
        return isInternetReachable;
    }

    public static int getReachabilityStrength(){
        return reachabilityStrength;
    }

    public static boolean isInternetMonitoringInProgress(){
        return isInternetMonitorInProgress;
    }
}
