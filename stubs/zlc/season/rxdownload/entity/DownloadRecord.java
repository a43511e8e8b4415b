/*
 * Stand-in for zlc.season.rxdownload.entity.DownloadRecord: the RxDownload library is not served
 * here. A stored download's url, save place and flag, as the app's own records fill it.
 */
package zlc.season.rxdownload.entity;

public class DownloadRecord {
    private String url;
    private String saveName;
    private String savePath;
    private int flag;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getSaveName() {
        return saveName;
    }

    public void setSaveName(String saveName) {
        this.saveName = saveName;
    }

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
