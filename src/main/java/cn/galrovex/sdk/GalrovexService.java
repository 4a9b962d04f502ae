/*
 * Collects device, screen, carrier, network and install-ID details once per process, then reports
 * them, and later custom events and a player ID, through GalrovexEvent. init checks its input,
 * records the IDs and creates a single-thread executor whose first task is initOperation. event
 * and setGamePlayerId queue behind that task on the same executor, so they run only after the
 * identity has been loaded or created. All state is static, so one successful init serves the
 * whole process and any later init call is ignored.
 */
package cn.galrovex.sdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import cn.galrovex.sdk.utils.InstallUUID;
import cn.galrovex.sdk.utils.GalrovexEvent;
import cn.galrovex.sdk.utils.StringUtil;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Static facade with process-wide state. init must succeed before event or setGamePlayerId,
 * because both use threadPoolExecutor and galrovexEvent without a null check.
 */
public class GalrovexService {


    /**
     * init fills these on the caller thread (context, appId, channel, gameVersion); initOperation
     * fills the device, screen, carrier, network and UUID fields on the executor thread. None is
     * ever reset.
     */
    private static Context context;
    private static String appId;
    private static String channel;
    private static String gameVersion;
    private static String deviceName;
    private static String sysVersion;
    private static String provider;
    private static String installUuid;
    /**
     * Holds ConnectivityManager's numeric network type as text, and stays null when no active
     * network could be read.
     */
    private static String network;
    private static int width;
    private static int height;
    private static GalrovexEvent galrovexEvent;
    /**
     * Stays null until init runs; with one worker and an unbounded queue, tasks run strictly in
     * the order they were submitted.
     */
    private static ThreadPoolExecutor threadPoolExecutor;



    /**
     * Returns early and leaves everything unset when the context is null, appId is empty, or an
     * earlier call already stored an appId.
     */
    public static void init(Context c, String appId, String channel, String gameVersion){
        if (c == null){
            log("context is null");
            return;
        }
        if (StringUtil.isEmpty(appId)){
            log("appId is null");
            return;
        }
        // A stored appId marks a completed init, because appId is only assigned after both checks
        // above pass.
        if (!StringUtil.isEmpty(GalrovexService.appId)){
            log("sanyisdk inited");
            return;
        }

        // The application context is kept, so the static field does not hold on to an Activity.
        GalrovexService.context = c.getApplicationContext();
        GalrovexService.appId = appId;
        // An empty channel or version leaves the field null, so that key is left out of the device
        // report.
        if (!StringUtil.isEmpty(channel)){
            GalrovexService.channel = channel;
        }
        if (!StringUtil.isEmpty(gameVersion)){
            GalrovexService.gameVersion = gameVersion;
        }


        // With trySend false, failed requests are dropped instead of being queued for retry.
        galrovexEvent = new GalrovexEvent(c, false);
        threadPoolExecutor = new ThreadPoolExecutor(1,
                1, 0, TimeUnit.SECONDS, new LinkedBlockingQueue());
        //异步初始化
        threadPoolExecutor.execute(new Runnable() {
            @Override
            public void run() {
                initOperation();
            }
        });
    }

    /**
     * Runs once on the executor thread, builds the device report, then reports either an install
     * or a start.
     */
    private static void initOperation(){
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        width = dm.widthPixels;
        height = dm.heightPixels;

        // Example: brand "B" and model "M1" give "B_M1", and an empty model gives "B_unknown".
        String model = android.os.Build.MODEL;
        String brand = android.os.Build.BRAND;
        if (!StringUtil.isEmpty(model) && !StringUtil.isEmpty(brand)){
            deviceName = brand + "_" + model;
        }else if (StringUtil.isEmpty(model)){
            deviceName = brand + "_unknown";
        }else if (StringUtil.isEmpty(brand)){
            deviceName = "unknown_" + model;
        }else {
            deviceName = "unknown";
        }

        // A release of "13" is reported as "Android13", with no space.
        String version = Build.VERSION.RELEASE;
        if (StringUtil.isEmpty(version)){
            sysVersion = "unknown";
        }else {
            sysVersion = "Android" + version;
        }

        // If TelephonyManager is unavailable, provider stays null.
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null){
            String provider = tm.getNetworkOperatorName();
            if (StringUtil.isEmpty(provider)){
                GalrovexService.provider = "unknown";
            }else {
                GalrovexService.provider = provider;
            }
        }

        installUuid = InstallUUID.getUUID(context);

        try {

            // getActiveNetworkInfo returns null when there is no connection, so getType throws and
            // the empty catch leaves network null.
            ConnectivityManager c = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (c != null) {
                NetworkInfo nInfo = c.getActiveNetworkInfo();
                //0 表示 mobile 1 表示 wifi
                int netType = nInfo.getType();
                GalrovexService.network = String.valueOf(netType);
            }

        }catch (Exception ignore){

        }

        // Any JSON failure skips identify, so neither an install nor a start is reported.
        try {
            JSONObject deviceInfo = new JSONObject();
            deviceInfo.put("sy_device", "Android");
            deviceInfo.put("sy_deviceName", deviceName);
            deviceInfo.put("sy_sysVersion", sysVersion);
            deviceInfo.put("sy_screen", width+"*"+height);
            deviceInfo.put("sy_provider", provider);
            deviceInfo.put("sy_appId", appId);
            deviceInfo.put("sy_uuid", installUuid);
            deviceInfo.put("sy_network", network);

            if (!StringUtil.isEmpty(channel)){
                deviceInfo.put("sy_channel", channel);
            }

            if (!StringUtil.isEmpty(gameVersion)){
                deviceInfo.put("sy_gameVersion", gameVersion);
            }

            // hasSaveIdentify also loads the stored identity and player ID into GalrovexEvent. A
            // stored identity means a later launch, reported as a start event; no stored identity
            // means a first run, reported to the install endpoint.
            if (galrovexEvent.hasSaveIdentify()){
                //启动
                galrovexEvent.identify(deviceInfo, false);
            }else {
                //激活
                galrovexEvent.identify(deviceInfo, true);
            }

            log(String.format("SANYISDK Init Success, game version: %s, appId: %s, channel: %s",
                    gameVersion, appId, channel));

        }catch (Exception e){
            log("SANYISDK Init Fail");
        }
    }


    /**
     * 自定义事件
     * @param event 事件
     * @param properties 事件属性
     */
    public static void event(String event, String properties){

        // Empty event names are dropped silently, and empty properties become null, so no
        // sy_properties key is sent.
        if (StringUtil.isEmpty(event)){
            return;
        }


        if (StringUtil.isEmpty(properties)){
            onEvent(event, null);
        }else {
            try {
                onEvent(event, properties);
            }catch (Exception e){
                e.printStackTrace();
            }
        }

    }

    /**
     * The task queues behind initOperation, so the identity is known by the time the event is
     * built.
     */
    private static void onEvent(final String event, final String properties){
        threadPoolExecutor.execute(new Runnable() {
            @Override
            public void run() {
                galrovexEvent.event(event, properties);
            }
        });
    }

    /**
     * 绑定游戏账户ID
     * @param pid 游戏账户ID
     */
    public static void setGamePlayerId(final String pid){
        // Runs on the shared executor; GalrovexEvent ignores an empty ID and any ID after the
        // first one bound.
        threadPoolExecutor.execute(new Runnable() {
            @Override
            public void run() {
                galrovexEvent.sendPlayerId(pid);
            }
        });
    }

    private static void log(String msg){
        Log.d("galrovex", msg);
    }
}
