/*
 * Downloads the segments listed in an M3U8 playlist into numbered temp files beside the target,
 * then joins them in order into the target file and reports progress to the listener. start()
 * builds one RxJava chain on IO threads with four stages: fetch and parse the playlist, find where
 * the kept segment files leave off, fetch the rest one at a time, then concatenate and delete
 * them. The chain, pause() and cancel() share state, startCount and subscription. Each stage
 * rechecks state and startCount and throws a "stop_from_outer" error, which onError does not
 * report, once another call has changed them. Every notice passes the same status object that
 * getStatus() returns.
 */
package com.welderio.download;

import com.welderio.callback.Downloader;
import com.welderio.callback.StatusCallback;
import com.welderio.entity.InsDownloadStatus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import rx.Observable;

/**
 * M3u8文件下载
 */
public class M3u8Downloader implements Downloader {
    String sourceUrl;
    String targetPath;
    String baseUrl="";  //基础URL


    /**
     * Set in the second stage of the chain. Segment i lives at tempDir+fileNamePrefix+i, so a
     * target "/sd/v/a.mp4" gives "/sd/v/.m3u8temp/a_mp4_3" for segment 3.
     */
    String fileNamePrefix="";  //临时文件名
    String tempDir="";  //临时文件路径
    StatusCallback listener;
    rx.Subscription subscription;//观察者
    /**
     * Shared with the listener on each notice. Its download status is downloadInfo, so changes to
     * downloadInfo show up on the next notice.
     */
    volatile zlc.season.rxdownload.entity.DownloadEvent status=new zlc.season.rxdownload.entity.DownloadEvent();  //下载状态更新器
    InsDownloadStatus downloadInfo=new InsDownloadStatus(); //下载信息
    /**
     * Absolute segment addresses, rebuilt from the playlist on each start().
     */
    ArrayList<String> tsUrls; //文件URL列表
    /**
     * Next segment to fetch. It equals tsUrls.size() once all segments are fetched, which the
     * merge stage checks.
     */
    int segmentIndex=0;  //当前分段
    /**
     * Bytes of the complete segments before segmentIndex, published as the download size.
     */
    long downloadedBytes=0;//总下载量
    /**
     * Bytes of the current attempt at one segment. They are added to downloadedBytes only when
     * that attempt succeeds.
     */
    long segmentBytes=0;//分段下载量
    long lastNotifyTime=0;  //上次通知时间
    /**
     * 9991 while parsing and scanning, 9992 while fetching and merging, 9993 after pause(), 9999
     * after cancel(). Each stage compares it with the value it expects.
     */
    volatile int state=9991;//下载状态
    /**
     * Counts start() calls. Each pipeline keeps the count it began with and stops at its next
     * check once a later start() has begun another, so two never fetch at once.
     */
    volatile int startCount=0;


    public M3u8Downloader(String sourceUrl, String targetPath){
        this.sourceUrl=sourceUrl;
        this.targetPath=targetPath;

        status.setDownloadStatus(downloadInfo);

        //提取m3u8文件根目录
        Pattern r = Pattern.compile("http(s)?://([^/]+)");
        try {
            Matcher matcher=r.matcher(sourceUrl);
            if(matcher.find()){
                if(matcher.groupCount()>=1){
                    baseUrl = matcher.group();
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    //删除目标文件及第一个临时分段
    public static void cleanTempFiles(String targetPath){
        try {
            //临时文件目录清理
            File file = new File(targetPath);
            String fileName=file.getName();
            String dirName=file.getParent();    //获取父级目录

            if(file.exists()) file.delete();//删除目标文件

            // For example, "a.mp4" becomes "a_mp4_".
            String fileNamePrefix=fileName.replaceAll("\\.","_")+"_";  //临时文件名
            String tempDir=dirName + "/.m3u8temp/" ;//临时文件路径

            File temp=new File(segmentPath(tempDir,fileNamePrefix,0));
            if(temp.exists()){
                temp.delete();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    //刷新下载状态
    private void notifyStatus(zlc.season.rxdownload.entity.DownloadEvent status) {
        // With no listener set, the notice is dropped.
        if(listener!=null){
            listener.onStatus(sourceUrl,status);
        }
    }

    //删除列表中所有的文件
    private void deleteFiles(String[] filePath) {
        // Files that are not there are skipped.
        for (int i = 0; i < filePath.length; i++) {
            File to=new File(filePath[i]);
            if(to.exists()) {
                try {
                    to.delete();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
    }

    //f分段文件合并
    private boolean mergeFiles(String outFile, String[] files) {
        FileChannel outChannel = null;
        FileChannel fc = null;
        try {
            // FileOutputStream without append truncates any existing target, so a repeat merge
            // does not add to old content. On an IOException the method returns false and the
            // target may be partly written.
            outChannel=new FileOutputStream(outFile).getChannel();
            for (String f : files) {
                fc = new FileInputStream(f).getChannel();
                ByteBuffer bb = ByteBuffer.allocate(8192);
                while (fc.read(bb) != -1) {
                    // flip turns the buffer from filling to draining, so write sends exactly the
                    // bytes just read. clear readies it for the next read.
                    bb.flip();
                    outChannel.write(bb);
                    bb.clear();
                }
                fc.close();
            }
            return true;
        } catch (IOException ioe) {
            ioe.printStackTrace();
            return false;
        } finally {
            try {
                if (outChannel != null) {
                    outChannel.close();
                }
                // The segment being read when an error struck; closing one already closed does
                // nothing.
                if (fc != null) {
                    fc.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    //获取分段路径
    private static String segmentPath(String tempDir,String fileNamePrefix,int index){
        // Plain concatenation, so tempDir must end with a separator, as "/.m3u8temp/" does.
        return tempDir+fileNamePrefix+index;
    }

    //分析m3u8内容解析出所有的ts相对链接//获取下载文件列表
    private ArrayList<String> parseSegmentUrls(String content){
        // If content is null, an empty list is returned. An exception while parsing keeps the
        // addresses found before it. The first stage treats an empty list as a failure.
        ArrayList<String> urls = new ArrayList<String>();
        if(content!=null){
            try {
                // Matches each line from its start up to the first ".ts" and the query after it,
                // if any (a signed address needs it). Lines without ".ts" are skipped, so a line
                // "/v/seg1.ts?x=1" yields "/v/seg1.ts?x=1".
                Pattern r = Pattern.compile("^((?!\\.ts).)+\\.ts(\\?\\S*)?", Pattern.MULTILINE);
                Matcher matcher = r.matcher(content);
                while (matcher.find()) {
                    // The line is resolved against the playlist's address, as a browser resolves a
                    // link: "seg1.ts" beside the playlist, "/v/seg1.ts" on its host, and a full
                    // address as it is.
                    urls.add(new java.net.URL(new java.net.URL(sourceUrl), matcher.group()).toString());
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return urls;
    }

    @Override
    public void pause() {
        // The new state makes a stage that is still running stop at its next check. Unsubscribing
        // ends the chain itself.
        state=9993;
        if(subscription!=null) subscription.unsubscribe();
        subscription=null;
        this.status.setFlag(9993);
        notifyStatus(status);
    }

    @Override
    public void setListener(StatusCallback listener) {
        this.listener=listener;
    }

    @Override
    public void cancel() {
        // The chain is not unsubscribed here. It ends at its next state check with
        // "stop_from_outer", which onError does not report. Kept segment files stay on disk.
        state=9999;
        subscription=null;
        this.status.setFlag(9999);
        notifyStatus(status);
    }

    @Override
    public void start() {
        // Only one pipeline runs at a time; pause(), cancel() and onError clear subscription so
        // start() can build a new one. pause() also unsubscribes the old one, so its onError
        // does not clear the new subscription.
        if(subscription==null){
            // Captured by every stage of this run, so a later start() makes them stop at their
            // next check.
            final int myStart=++startCount;

            subscription = Observable.just(sourceUrl)
                    .map(new rx.functions.Func1<Object, Object>() {
                        //分析ts文件地址放到下载列表
                        @Override
                        public Object call(Object o) {
                            state=9991;
                            status.setFlag(9991);
                            notifyStatus(status);

                            // The check that follows catches a pause, cancel or newer start() made
                            // during this network fetch. tsUrls is already replaced by then.
                            String content=ChunkDownloader.getInstance().fetchText((String)o,null);
                            tsUrls=parseSegmentUrls(content);
                            if(state!=9991||startCount!=myStart)
                                throw rx.exceptions.Exceptions.propagate(new Throwable("stop_from_outer"));

                            // An empty playlist or a failed fetch ends the run with this error,
                            // which onError reports as 9996.
                            if(tsUrls.size()<=0)
                                throw rx.exceptions.Exceptions.propagate(new Throwable("Get ts video urls failed!"));
                            return null;
                        }
                    })
                    .map(new rx.functions.Func1<Object, Object>() {
                        //创建文件夹及检测已有下载信息
                        @Override
                        public Object call(Object o) {
                            File file=new File(targetPath);
                            // An existing target is left as it is. The merge later overwrites it.
                            if(!file.exists()) {
                                //创建文件
                                try {
                                    FileOutputStream fo = new FileOutputStream(file);
                                    try {
                                        fo.write("something".getBytes());
                                        fo.flush();
                                    } finally {
                                        fo.close();
                                    }
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                            }

                            String fileName=file.getName();
                            String dirName=file.getParent();    //获取父级目录
                            fileNamePrefix=fileName.replaceAll("\\.","_")+"_";  //临时文件名
                            tempDir=dirName + "/.m3u8temp/" ;//临时文件路径

                            File tempFolder=new File(tempDir);
                            tempFolder.mkdirs();

                            //检测已下载数据
                            // Counted afresh on each start, from the segment files kept.
                            downloadedBytes=0;
                            // Resume scan. With segments 0, 1 and 2 of 5 kept, the lengths of 0, 1
                            // and 2 are added. At i=3 segmentIndex becomes 2 and the length of 2
                            // is taken off, so the last kept file, which may be partial, is
                            // fetched again. If all exist, the last one is fetched again. If none
                            // exist, the fetch starts at 0.
                            for (int i=0;i<tsUrls.size();i++){
                                File test=new File(segmentPath(tempDir,fileNamePrefix,i));
                                if(!test.exists()){
                                    segmentIndex=i==0?0:(i-1);
                                    // That segment's bytes, counted above, are fetched again.
                                    if(i>0) downloadedBytes-=new File(segmentPath(tempDir,fileNamePrefix,i-1)).length();
                                    break;
                                }else {
                                    if(i==tsUrls.size()-1){
                                        segmentIndex=i;
                                    }else {
                                        downloadedBytes+=test.length(); //统计已下载
                                    }
                                }
                            }
                            if(state!=9991||startCount!=myStart)
                                throw rx.exceptions.Exceptions.propagate(new Throwable("stop_from_outer"));

                            return null;
                        }
                    })
                    .map(new rx.functions.Func1<Object, Object>() {
                        //开始文件下载
                        @Override
                        public Object call(Object o) {
                            // Publishes the resume point before any fetch, so the listener sees
                            // progress already made.
                            state=9992;
                            status.setFlag(9992);
                            downloadInfo.setDownloadSize(downloadedBytes);
                            downloadInfo.setSegmentCount(tsUrls.size());
                            downloadInfo.setSegmentIndex(segmentIndex);
                            notifyStatus(status);
                            lastNotifyTime=System.currentTimeMillis();

                            // Reset after each success, so the limit counts failures in a row. Six
                            // failures in a row end the run.
                            int retryCount=0;
                            while (segmentIndex<tsUrls.size()){
                                // Reset on each attempt, so the bytes of a failed attempt are
                                // never added.
                                segmentBytes=0;
                                downloadInfo.setSegmentProgress(0,1);

                                boolean result=ChunkDownloader.getInstance().downloadChunk(tsUrls.get(segmentIndex), segmentPath(tempDir,fileNamePrefix,segmentIndex), new ChunkDownloader.ChunkProgressListener() {
                                    @Override
                                    public void onProgress(int bytesRead, long downloaded, long total) {
                                        // The same check follows the call, for the case where this
                                        // throw does not end the fetch.
                                        if(state!=9992||startCount!=myStart)
                                            throw rx.exceptions.Exceptions.propagate(new Throwable("stop_from_outer"));

                                        segmentBytes=segmentBytes+bytesRead;
                                        downloadInfo.setSegmentProgress(downloaded,total);

                                        // At most one progress notice every 500 ms. Progress in
                                        // between is still kept in downloadInfo.
                                        if(System.currentTimeMillis()-lastNotifyTime>=500){
                                            status.setFlag(9992);
                                            notifyStatus(status);
                                            lastNotifyTime=System.currentTimeMillis();
                                        }
                                    }
                                });
                                if(state!=9992||startCount!=myStart)
                                    throw rx.exceptions.Exceptions.propagate(new Throwable("stop_from_outer"));

                                if(result){
                                    segmentIndex++;
                                    downloadedBytes+=segmentBytes;
                                    downloadInfo.setDownloadSize(downloadedBytes);
                                    downloadInfo.setSegmentIndex(segmentIndex);
                                    downloadInfo.setSegmentProgress(0,1);
                                    retryCount=0;
                                }else {
                                    retryCount++;
                                    if(retryCount>5){
                                        throw rx.exceptions.Exceptions.propagate(new Throwable("Retry 5...")); //退出循环
                                    }
                                }
                            }
                            return null;
                        }
                    })
                    .map(new rx.functions.Func1<Object, Boolean>() {
                        //合并文件
                        @Override
                        public Boolean call(Object o) {
                            Boolean result = false;

                            // A run that leaves the fetch loop normally has fetched every segment.
                            // Any other case returns false, which onResult reports as "Merge
                            // failed!".
                            if (tsUrls.size() > 0 && segmentIndex >= tsUrls.size()){

                                String[] files = new String[tsUrls.size()];
                                for (int i = 0; i < tsUrls.size(); i++) {
                                    files[i] = segmentPath(tempDir, fileNamePrefix, i);
                                }

                                if(state!=9992||startCount!=myStart)
                                    throw rx.exceptions.Exceptions.propagate(new Throwable("stop_from_outer"));

                                // Segments are deleted only after a successful merge, so a failed
                                // merge keeps them for the next start().
                                result = mergeFiles(targetPath, files);
                                if (result) { //合并成功
                                    deleteFiles(files);
                                }
                                // A pause or cancel during the merge ends the run without a
                                // completion notice, even though the target was written.
                                if(state!=9992||startCount!=myStart)
                                    throw rx.exceptions.Exceptions.propagate(new Throwable("stop_from_outer"));
                            }


                            return result;
                        }
                    })
                    .subscribeOn(rx.schedulers.Schedulers.io())
                    .observeOn(rx.schedulers.Schedulers.io())
                    .subscribe(new rx.Subscriber<Boolean>() {
                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable e) {
                            // Clearing subscription lets start() build a new chain. Stop errors
                            // stay silent because pause() and cancel() have already sent their own
                            // notice.
                            subscription=null;
                            if(e.getMessage()==null||e.getMessage().indexOf("stop_from_outer")==-1){
                                status.setFlag(9996);
                                notifyStatus(status);
                            }
                        }

                        @Override
                        public void onNext(Boolean aBoolean) {
                            onResult(aBoolean);
                        }

                        private void onResult(Boolean result){
                            if(result){
                                status.setFlag(9995);
                                notifyStatus(status);
                            }else {
                                // A false result goes through onError, so it is reported as 9996.
                                this.onError(new Throwable("Merge failed!"));
                            }
                        }
                    });
        }
    }

    @Override
    public zlc.season.rxdownload.entity.DownloadEvent getStatus() {
        return this.status;
    }
}
