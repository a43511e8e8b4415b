/*
 * Stand-in for zlc.season.rxdownload.entity.DownloadRecord: the RxDownload library is not served
 * here. A stored download's save place and flag, as the app's own records fill it.
 */
package zlc.season.rxdownload.entity;

public class DownloadRecord {
    private String savePath;
    private int flag;

    public String getSavePath() {
        return savePath;
    }

    public void setSavePath(String savePath) {
        this.savePath = savePath;
    }

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }
}
