/*
 * Mutable holder with no checks: a new instance has null data and url and a tryCount of 0 until
 * the setters run, and the getters return exactly what was last set.
 */
package cn.galrovex.sdk;

import org.json.JSONObject;

/**
 * A failed stats request kept for retry: its data, its url path and how often it was tried.
 */
public class ReqData {

    private JSONObject data;
    private String url;
    private int tryCount;

    public JSONObject getData() {
        return data;
    }

    public void setData(JSONObject data) {
        this.data = data;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getTryCount() {
        return tryCount;
    }

    public void setTryCount(int tryCount) {
        this.tryCount = tryCount;
    }
}
