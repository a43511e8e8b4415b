/*
 * Stand-in for zlc.season.rxdownload.entity.DownloadEvent: the RxDownload library is not served
 * here. One status report of a download: its flag (9991 waiting, 9992 started, 9993 paused,
 * 9995 completed, 9996 failed, 9999 deleted) and its sizes.
 */
package zlc.season.rxdownload.entity;

public class DownloadEvent {
    private int flag;
    private DownloadStatus downloadStatus = new DownloadStatus();

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public DownloadStatus getDownloadStatus() {
        return downloadStatus;
    }

    public void setDownloadStatus(DownloadStatus downloadStatus) {
        this.downloadStatus = downloadStatus;
    }
}
