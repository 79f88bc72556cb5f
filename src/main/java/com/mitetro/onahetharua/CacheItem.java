package com.mitetro.onahetharua;

/**
 * One entry of an audio cache map: its state, a value, whether its file is cached, and its paths.
 */
public class CacheItem {
    public enum State { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public State state = State.READY;
    public int value;
    public boolean flag;
    public String cachedPath = "";
    public String tempPath = "";

    public static CacheItem empty() {
        return new CacheItem();
    }
}
