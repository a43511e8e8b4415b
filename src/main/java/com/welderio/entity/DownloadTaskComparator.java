package com.welderio.entity;

import com.welderio.model.DownloadTask;

import java.util.Comparator;

/**
 * Orders video qualities from the highest to the lowest height; unknown heights (0) come last.
 */
public class DownloadTaskComparator implements Comparator<DownloadTask> {
    @Override
    public int compare(DownloadTask a, DownloadTask b) {
        return Integer.compare(b.getHeight(), a.getHeight());
    }
}
