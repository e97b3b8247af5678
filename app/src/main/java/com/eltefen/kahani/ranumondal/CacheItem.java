/*
 * A mutable record of one cache entry with public fields; a new item has empty names, is not
 * downloaded, is READY and has progress 0.
 */
package com.eltefen.kahani.ranumondal;

/**
 * What the cache knows of one URI: the name of its file in the cache folder, the name it is shown
 * under, whether the file is downloaded, and the state and progress of its download.
 */
public class CacheItem {

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String fileName = "";
    public String displayName = "";
    public boolean downloaded;
    public Status status = Status.READY;
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }

}
