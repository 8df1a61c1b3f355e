/*
 * Keeps process-wide write flags per key. Writers wrap their work in setWriting and
 * finishedWriting, and readers call checkWriting to wait, polling until the flag clears. A key
 * that was never marked counts as not writing.
 */
package com.brivora.shoto.lib.barriers;

import java.util.concurrent.ConcurrentHashMap;

public class FileBarrier {
    private static FileBarrier instance;
    private ConcurrentHashMap<String, Boolean> writeState = new ConcurrentHashMap<String, Boolean>();

    private FileBarrier() {

    }

    /**
     * The lazy singleton is synchronized, so concurrent first calls share one map.
     */
    private static synchronized FileBarrier getInstance() {
        if (instance == null) {
            instance = new FileBarrier();
        }
        return instance;
    }

    public static void setWriting(String key) {
        getInstance().writeState.put(key, true);
    }

    public static void finishedWriting(String key) {
        getInstance().writeState.put(key, false);
    }

    public static Boolean isWriting(String key){
        FileBarrier fileBarrier = getInstance();
        Boolean r = false;
        if(fileBarrier != null){
            ConcurrentHashMap<String, Boolean> writes =  fileBarrier.writeState;
            if(writes != null){
                // get returns null for an unseen key, which is turned into false below.
                r = writes.get(key);
                if(r == null){
                    r = false;
                }
            }
        }
        return r;
    }

    public static void checkWriting(String key){
        try {
            while(isWriting(key)){
                // Polls every 50 ms with no time limit until finishedWriting is called for the
                // key.
                Thread.sleep(50);
            }
        } catch (InterruptedException ie) {
            // Restores the interrupt flag and returns without waiting for the write to finish.
            Thread.currentThread().interrupt();
        }
    }

}
