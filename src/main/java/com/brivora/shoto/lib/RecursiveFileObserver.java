package com.brivora.shoto.lib;

import android.os.FileObserver;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Watches a folder and every folder below it, including folders made while watching. onEvent
 * gets the full path of the file the event is about.
 */
public abstract class RecursiveFileObserver extends FileObserver {
    private final String root;
    private final int mask;
    private final List<FileObserver> observers = new ArrayList<>();

    public RecursiveFileObserver(String path) {
        this(path, ALL_EVENTS);
    }

    public RecursiveFileObserver(String path, int mask) {
        super(path, mask);
        this.root = path;
        this.mask = mask;
    }

    @Override
    public synchronized void startWatching() {
        stopWatching();
        watchTree(new File(root));
    }

    @Override
    public synchronized void stopWatching() {
        for (FileObserver observer : observers) {
            observer.stopWatching();
        }
        observers.clear();
    }

    private void watchTree(File folder) {
        if (!folder.isDirectory()) {
            return;
        }
        FileObserver observer = new FolderObserver(folder.getAbsolutePath());
        observers.add(observer);
        observer.startWatching();
        File[] children = folder.listFiles();
        if (children != null) {
            for (File child : children) {
                watchTree(child);
            }
        }
    }

    private class FolderObserver extends FileObserver {
        private final String folder;

        FolderObserver(String folder) {
            super(folder, mask | CREATE | DELETE_SELF);
            this.folder = folder;
        }

        @Override
        public void onEvent(int event, String name) {
            if ((event & DELETE_SELF) != 0) {
                synchronized (RecursiveFileObserver.this) {
                    if (observers.remove(this)) {
                        stopWatching();
                    }
                }
            }
            if (name == null) {
                return;
            }
            File file = new File(folder, name);
            if ((event & CREATE) != 0 && file.isDirectory()) {
                synchronized (RecursiveFileObserver.this) {
                    watchTree(file);
                }
            }
            if ((event & mask) != 0) {
                RecursiveFileObserver.this.onEvent(event, file.getAbsolutePath());
            }
        }
    }
}
