/*
 * Builds JSON reports for install, start, custom and player-binding events and posts them over
 * HTTP. Identity, player ID, appId, channel and version live in static fields that hasSaveIdentify
 * and identify fill, and event refuses to send until an identity is set. Each send percent-encodes
 * the JSON and hands the POST to the instance's own single-thread executor, so the network work
 * never runs on the caller's thread. When trySend is on, failed requests are queued as ReqData and
 * resent by doTask.
 */
package cn.galrovex.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import cn.galrovex.sdk.ReqData;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class GalrovexEvent {



    /**
     * Both endpoints share this base; install reports append "installed" and events append
     * "event".
     */
    private static String host = "https://stats.example/api/";
    private static String eventHost = "https://stats.example/api/";

    /**
     * This key and PLAYER_ID are the preference keys for the persisted identity and player ID.
     */
    private static String key = "galrovex_save_sign";
    /**
     * Static, so every instance shares the identity and player ID loaded most recently.
     */
    private static String identify;

    private static String PLAYER_ID = "galrovex_save_player_id";
    private static String playerId;

    private static String appId;
    private static String channel;
    private static String gameVersion;
    private transient boolean loop;
    /**
     * Retry queue for failed requests, filled only when trySend is true.
     */
    private Queue<ReqData> taskQueue = new LinkedBlockingQueue<ReqData>();
    /**
     * Retry cap: a queued request whose try count has reached 5 is discarded.
     */
    private static int TRY_COUNT = 5;
    private SharedPreferences sharedPreferences;
    /**
     * resetThreadPool replaces this pool once its backlog reaches 1000.
     */
    private ThreadPoolExecutor threadPoolExecutor;
    private boolean trySend;


    /**
     * With trySend on, a background thread runs doTask once and drains only what has been queued
     * by then.
     */
    public GalrovexEvent(Context context, boolean trySend){
        this.sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        this.threadPoolExecutor = new ThreadPoolExecutor(1,
                1, 0, TimeUnit.SECONDS, new LinkedBlockingQueue());
        this.trySend = trySend;
        if (trySend){
            new Thread(new Runnable() {
                @Override
                public void run() {
                    doTask();
                }
            }).start();
        }
    }

    /**
     * shutdown refuses new tasks but still lets the requests already queued finish.
     */
    public void destory(){
        if (threadPoolExecutor != null){
            threadPoolExecutor.shutdown();
        }
    }

    /**
     * As a side effect, loads both stored values into the static fields; returns true only when an
     * identity was stored.
     */
    public boolean hasSaveIdentify(){
        if (sharedPreferences == null){
            log("sharedPreferences null ");
            return false;
        }
        try {
            identify = sharedPreferences.getString(key, null);
            playerId = sharedPreferences.getString(PLAYER_ID, null);
            return !StringUtil.isEmpty(identify);
        }catch (Exception e){
            return false;
        }
    }


    /**
     * Stores the uuid as the identity when none is loaded, copies the player ID into the report,
     * and caches appId, version and channel for later events before sending.
     */
    public void identify(JSONObject deviceInfo, boolean active){
        try {

            // Without sy_uuid, nothing is stored or sent.
            if (!deviceInfo.has("sy_uuid")){
                log("sy_uuid is null");
                return;
            }

            // commit writes synchronously, so the identity is on disk before anything is sent.
            if (StringUtil.isEmpty(identify)){
                identify = deviceInfo.getString("sy_uuid");
                if (sharedPreferences != null){
                    sharedPreferences.edit().putString(key, identify).commit();
                }else {
                    log("sharedPreferences is null");
                }
            }


            if (!StringUtil.isEmpty(playerId)){
                deviceInfo.put("sy_pid", playerId);
            }

            if (deviceInfo.has("sy_appId")){
                appId = deviceInfo.getString("sy_appId");
            }

            if (deviceInfo.has("sy_gameVersion")){
                gameVersion = deviceInfo.getString("sy_gameVersion");
            }

            if (deviceInfo.has("sy_channel")){
                channel = deviceInfo.getString("sy_channel");
            }


        }catch (Exception e){
            e.printStackTrace();
        }
        //首次启动
        if (active){
            send(deviceInfo, host, "installed", 0);
        }else {
            event("galrovex_start", null);
        }
    }

    public void event(String event, String properties){

        // Events sent before an identity is known are dropped, not queued.
        if (StringUtil.isEmpty(identify)){
            log("identify is null");
            return;
        }


        JSONObject eventData = new JSONObject();
        try {
            eventData.put("sy_event", event);
            eventData.put("sy_uuid", identify);
            eventData.put("sy_appId", appId);
            if (!StringUtil.isEmpty(channel)){
                eventData.put("sy_channel", channel);
            }
            if (!StringUtil.isEmpty(gameVersion)){
                eventData.put("sy_gameVersion", gameVersion);
            }

            if (!StringUtil.isEmpty(playerId)){
                eventData.put("sy_pid", playerId);
            }

            // properties is sent as a plain string value and is not parsed as JSON.
            if (properties != null){
                eventData.put("sy_properties", properties);
            }

            send(eventData, eventHost, "event", 0);
        }catch (Exception e){

        }


    }


    /**
     * tryCount travels with the request, so a failed attempt can be requeued with its count.
     */
    private void send(final JSONObject data, final String host, final String url, final int tryCount){

        final byte[] thePostBytes;
        try {
            // 将data转换为字符串
            String dataString = data.toString();
            // Example: {"a":"b c"} encodes to %7B%22a%22%3A%22b+c%22%7D, and the next line turns
            // the + into %20; a literal + in the data was already encoded as %2B, so it is
            // untouched.
            String mData = URLEncoder.encode(dataString, "UTF-8");
            mData = mData.replaceAll("\\+", "%20");
            // url字符串转换为字节数组
            thePostBytes = mData.getBytes("UTF-8");

        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        // With 1000 or more requests waiting, the old pool is shut down but still finishes its
        // backlog, while a fresh pool takes the later requests.
        if (getOperationCount() >= 1000){
            destory();
            resetThreadPool();
        }

        final String urlString = host+url;
        threadPoolExecutor.execute(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                InputStream is =null;
                OutputStream os = null;
                try {
                    URL mUrl = new URL(urlString);
                    conn = (HttpURLConnection) mUrl.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/octet-stream");
                    conn.setConnectTimeout(5000);
                    conn.setReadTimeout(5000);
                    conn.setDoOutput(true);
                    conn.setUseCaches(false);
                    // The fixed length matches the encoded bytes exactly, so the body streams
                    // without buffering.
                    conn.setFixedLengthStreamingMode(thePostBytes.length);

                    os = conn.getOutputStream();
                    os.write(thePostBytes);
                    os.flush();

                    is = conn.getInputStream();
                    // Only one read of up to 255 bytes is made, and the response body is
                    // discarded.
                    is.read(new byte[255]);
                    int responseCode = conn.getResponseCode();
                    // getInputStream throws for error statuses, so those go to the catch; any
                    // other status that is not 200, such as 204, is requeued here.
                    if (HttpURLConnection.HTTP_OK != responseCode){
                        log("galrovex response code:" + responseCode);
                        addTrySendTskQueue(data, url, tryCount);
                    }

                }catch (Exception e){
                    log("galrovex error:"+e);
                    addTrySendTskQueue(data, url, tryCount);
                }finally {

                    if (os != null) {
                        try {
                            os.close();
                        }catch (Exception ignore){}
                    }
                    if (is != null){
                        try {
                            is.close();
                        }catch (Exception ignore){
                        }
                    }
                    if (conn != null){
                        conn.disconnect();
                    }
                }
            }
        });

    }


    private void resetThreadPool(){
        threadPoolExecutor = new ThreadPoolExecutor(1,
                1, 0, TimeUnit.SECONDS, new LinkedBlockingQueue());
    }

    /**
     * With trySend off, the request is dropped; otherwise it stores the count of the attempt that
     * just failed, and send(ReqData, ...) adds one to it.
     */
    private void addTrySendTskQueue(JSONObject data, String url, int tryCount){
        if (!trySend){
            return;
        }
        ReqData reqData = new ReqData();
        reqData.setData(data);
        reqData.setUrl(url);
        reqData.setTryCount(tryCount);
        taskQueue.offer(reqData);
    }

    /**
     * Counts only the tasks waiting in the queue, not the one running.
     */
    public int getOperationCount(){
        return threadPoolExecutor.getQueue().size();
    }

    /**
     * Polls until the queue is empty and hands each request to send; it does not wait for failures
     * that are requeued afterwards.
     */
    public void doTask(){
        ReqData reqData;
        while (true) {
            reqData = taskQueue.poll();
            if (reqData == null) {
                return;
            } else {
                send(reqData, host);
            }
        }
    }

    private void send(ReqData reqData, String host){
        if (reqData == null || reqData.getData() == null){
            return;
        }

        // Example: a request queued after its first failure holds 0 and is resent with 1, while
        // one that holds 5 is dropped, so a request gets at most five resends.
        if (reqData.getTryCount() >= TRY_COUNT){
            return;
        }

        send(reqData.getData(), host, reqData.getUrl(), reqData.getTryCount() + 1);
    }

    /**
     * Only the first non-empty ID is bound; once playerId is set, later calls return without
     * sending anything.
     */
    public void sendPlayerId(String pid){
        if (StringUtil.isEmpty(pid)){
            return;
        }

        if (!StringUtil.isEmpty(playerId)){
            return;
        }

        try {

            // Without preferences the ID is not kept, yet the bind event below is still sent,
            // without sy_pid.
            if (sharedPreferences != null){
                sharedPreferences.edit().putString(PLAYER_ID, pid).commit();
                playerId = pid;
            }

        }catch (Exception e){

        }
        // bind goes through event, so it is dropped if no identity has been loaded yet.
        event("bind", null);
    }


    private static void log(String msg){
        Log.d("galrovex", msg);
    }

}
