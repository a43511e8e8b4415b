/*
 * Stand-in for zlc.season.rxdownload.entity.DownloadStatus: the RxDownload library is not served
 * here. Sizes of one download in bytes (a total of 0 or less means unknown), with the percentage
 * the callers show.
 */
package zlc.season.rxdownload.entity;

import java.util.Locale;

public class DownloadStatus {
    private long totalSize;
    private long downloadSize;

    public long getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    public long getDownloadSize() {
        return downloadSize;
    }

    public void setDownloadSize(long downloadSize) {
        this.downloadSize = downloadSize;
    }

    /**
     * Downloaded share of the total as text with two decimals, e.g. "12.34%"; "0.00%" while the
     * total is unknown.
     */
    public String getPercent() {
        double percent = totalSize > 0 ? downloadSize * 100.0 / totalSize : 0;
        return String.format(Locale.US, "%.2f%%", percent);
    }
}
