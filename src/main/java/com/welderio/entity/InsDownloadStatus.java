package com.welderio.entity;

import java.util.Locale;

import zlc.season.rxdownload.entity.DownloadStatus;

/**
 * A download status that also keeps the progress of the transfer, for downloads whose total size
 * is not known in advance: a single file's bytes done of its length, or for a playlist the
 * segment being fetched out of the segment count with that segment's bytes done of its length.
 */
public class InsDownloadStatus extends DownloadStatus {
    private long progressBytes;
    private long progressTotal;
    private int segmentCount;
    private int segmentIndex;
    private long segmentBytes;
    private long segmentTotal;

    public void setProgress(long downloaded, long total) {
        this.progressBytes = downloaded;
        this.progressTotal = total;
    }

    public void setSegmentCount(int segmentCount) {
        this.segmentCount = segmentCount;
    }

    public void setSegmentIndex(int segmentIndex) {
        this.segmentIndex = segmentIndex;
    }

    public void setSegmentProgress(long downloaded, long total) {
        this.segmentBytes = downloaded;
        this.segmentTotal = total;
    }

    /**
     * Whole percent done. With segments, e.g. segment index 3 of 10 at half its bytes gives 35;
     * otherwise bytes done of the total. 0 while nothing is known.
     */
    public int getProgress() {
        return (int) percentDone();
    }

    /**
     * The same progress as getProgress(), as text with two decimals, e.g. "35.00%".
     */
    @Override
    public String getPercent() {
        return String.format(Locale.US, "%.2f%%", percentDone());
    }

    private double percentDone() {
        if (segmentCount > 0) {
            double segmentPart = segmentTotal > 0 ? (double) segmentBytes / segmentTotal : 0;
            return (segmentIndex + segmentPart) * 100 / segmentCount;
        }
        return progressTotal > 0 ? progressBytes * 100.0 / progressTotal : 0;
    }
}
