/*
 * Downloads an MP4 video through the RxDownload service while fetching its separate audio in
 * parallel byte ranges. When the finished video has no sound track, it muxes the two into the
 * target with mp4parser. start() merges two RxJava branches on IO threads. The video branch starts
 * the service download and polls once a second until its status stream reports the video done. The
 * audio branch sizes and preallocates a temp file, then gathers one result per range. A Timer sums
 * the range progress every 500 ms. The status callback, the timer and the subscriber share the
 * flags videoDone, audioDone, videoHasSound and finished. state and startCount let pause(),
 * cancel() and a newer start() stop running workers.
 */
package com.welderio.download;

import android.content.Context;
import android.util.Log;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.welderio.bus.AppUtils;
import com.welderio.callback.Downloader;
import com.welderio.callback.StatusCallback;
import com.welderio.entity.ByteRange;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import rx.Observable;

import zlc.season.rxdownload.RxDownload;
import zlc.season.rxdownload.entity.DownloadStatus;

/**
 * Downloads the video through rxDownloader and the separate audio in threadCount byte ranges at
 * once. If the finished video already has a sound track the merge is skipped; otherwise video and
 * audio are merged into targetPath.
 */
public class Mp4Downloader implements Downloader {
    String sourceUrl;
    String targetPath;
    String audioUrl;
    String audioPath;
    rx.Subscription subscription;
    /**
     * Feeds onUpdate with the service's events for sourceUrl. pause(), cancel() and onError drop
     * it.
     */
    rx.Subscription statusSubscription;
    StatusCallback listener;
    RxDownload rxDownloader;

    /**
     * onUpdate replaces this with the service's own event objects, so getStatus() can return a
     * different object after a video update.
     */
    volatile zlc.season.rxdownload.entity.DownloadEvent status=new zlc.season.rxdownload.entity.DownloadEvent();  //下载状态更新器
    /**
     * Holds the audio progress. status carries it once the timer or the merge sets it.
     */
    DownloadStatus downloadInfo=new DownloadStatus(); //下载信息
    long lastBytes=0;
    long startedAt=0;
    private Timer progressTimer;


    volatile int state=9991;//下载状态
    /**
     * Counts start() calls. The workers of a run keep the count it began with and stop at their
     * next check once a later start() has begun another.
     */
    volatile int startCount=0;
    /**
     * Set by onUpdate when the service reports the video done. The video branch polls it to
     * finish.
     */
    boolean videoDone=false;
    boolean audioDone=false;
    boolean videoHasSound=false;
    /**
     * Once true, onUpdate and the timer send no more notices for this run.
     */
    boolean finished=false;
    /**
     * Makes the sound-track check run only once.
     */
    boolean videoChecked =false;

    int threadCount=4;
    /**
     * The array's length is fixed from threadCount when the object is built. Slot index-1 holds
     * the bytes done by range index.
     */
    volatile long[] threadProgress=new long[threadCount];
    /**
     * Audio content length, fetched again on each start().
     */
    long totalSize=0;   //总大小


    public Mp4Downloader(Context context, String video_url,String target_path,String audio_url){
        this.sourceUrl =video_url;
        this.audioUrl =audio_url;
        this.targetPath=target_path;
        status.setDownloadStatus(downloadInfo);

        rxDownloader= RxDownload.getInstance().context(context);
    }

    //下载分段
    private Observable<String> downloadRange(int index,long start,long end){
        // Read when the range observable is built inside the running audio branch, so it matches
        // the count of that run.
        final int myStart=startCount;
        return Observable.just(audioUrl)
                .map(new rx.functions.Func1() {
                    @Override
                    public Object call(Object o) {
                        boolean result=false;
                        int retryCount=0;
                        // Up to six attempts for this range, each passing its start and end to
                        // downloadChunk with the shared audioPath. A failed attempt resets this
                        // range's progress to 0 so the sum is not inflated. The sixth failure ends
                        // the audio branch with an error.
                        while (result==false&&retryCount<=5){
                            result=ChunkDownloader.getInstance().downloadChunk(audioUrl, audioPath, start, end, new ChunkDownloader.ChunkProgressListener() {
                                @Override
                                public void onProgress(int bytesRead, long downloaded,long total) {
                                    if(state!=9992||startCount!=myStart)
                                        throw rx.exceptions.Exceptions.propagate(new Throwable("stop_from_outer"));
                                    threadProgress[index-1]=downloaded;
                                }
                            });
                            if(state!=9992||startCount!=myStart)
                                throw rx.exceptions.Exceptions.propagate(new Throwable("stop_from_outer"));
                            if(result){
                                // One of these per range is needed for the collect step to reach
                                // threadCount results.
                                return "audio_success"+index;
                            }else {
                                retryCount++;
                                if(retryCount>5){
                                    throw rx.exceptions.Exceptions.propagate(new Throwable("Audio thread"+index+" failed! Retry 5..."));
                                }
                                threadProgress[index-1]=0;  //重置为0
                            }
                        }
                        throw rx.exceptions.Exceptions.propagate(new Throwable("audio_failed"+index));
                    }
                }).subscribeOn(rx.schedulers.Schedulers.io());
    }

    private void notifyStatus(zlc.season.rxdownload.entity.DownloadEvent status) {
        if(listener!=null){
            listener.onStatus(sourceUrl,status);
        }
    }

    //检测Mp4文件是否包含音轨
    private boolean hasSoundTrack(String inputFile){
        // True for at least two tracks with one whose handler is "soun". Any parse error counts
        // as no sound track, which leads to a merge.
        try {
            Log.e("mp4dl","checking " +audioPath);
            Movie m=MovieCreator.build(inputFile);
            if(m.getTracks()!=null&&m.getTracks().size()>=2){
                for(Track track:m.getTracks()){
                    if(track.getHandler().equals("soun")){
                        Log.e("mp4dl","check end yes");
                        return true;
                    }
                }
            }
            Log.e("mp4dl","check end: no ");

        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    //视频音频轨道合并
    private boolean mergeTracks(String videoStr,String audioStr,String outPath) throws IOException{
        // Takes the first "vide" track of the video file and the first "soun" track of the audio
        // file. A missing one is left out of the output. Parse and write errors propagate to
        // mergeAudioVideo, which turns them into false. Otherwise the result is always true.
        long lastTime=System.currentTimeMillis();
        Log.e("mp4dl","preparing: "+audioPath);
        Movie video=MovieCreator.build(videoStr);
        Track videoTrack=null;
        for(Track track:video.getTracks()){
            if(track.getHandler().equals("vide")){
                videoTrack=track;
                break;
            }
        }

        Movie audio=MovieCreator.build(audioStr);
        Track audioTrack=null;
        for(Track track:audio.getTracks()){
            if(track.getHandler().equals("soun")){
                audioTrack=track;
                break;
            }
        }

        Movie result=new Movie();
        if(audioTrack!=null) result.addTrack(audioTrack);
        if(videoTrack!=null) result.addTrack(videoTrack);

        Container out=new DefaultMp4Builder().build(result);

        Log.e("mp4dl","Merge begin...");
        // Overwrites any file already at outPath.
        FileOutputStream fos=new FileOutputStream(new File(outPath));
        FileChannel chan=fos.getChannel();
        try {
            out.writeContainer(chan);
        } finally {
            chan.close();
            fos.close();
        }
        Log.e("mp4dl","Merge Completed! Time used: "+(System.currentTimeMillis()-lastTime));

        return true;
    }

    //音频视频合并
    private boolean mergeAudioVideo(){
        // The merged file is written beside the target as "__merge__" plus its name, then renamed
        // over it; the audio temp file is deleted only after that. Any exception, or a failed
        // rename, gives false.
        try {
            File finalTarget=new File(targetPath);
            String fileName="__merge__"+finalTarget.getName();
            // For example, a target "/d/v.mp4" gives "/d/__merge__v.mp4".
            String fileOut=finalTarget.getParent()+"/"+fileName;

            if(mergeTracks(targetPath,audioPath,fileOut)){
                File fileNew=new File(fileOut);
                if(fileNew.exists()&&fileNew.renameTo(finalTarget)){
                    new File(audioPath).delete();
                    return true;
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        return false;
    }



    @Override
    public void pause() {
        // The video transfer is also stopped through rxDownloader and its status stream
        // dropped, so onUpdate gets no further events. The run is unsubscribed, so its onError
        // does not clear a later run's state; the progress timer is stopped here instead.
        state=9993;
        if(subscription!=null) subscription.unsubscribe();
        subscription=null;
        if(statusSubscription!=null){
            statusSubscription.unsubscribe();
            statusSubscription=null;
        }
        // A cancelled java.util.Timer cannot schedule again, so the audio branch creates a new one
        // on each start().
        if(progressTimer!=null) progressTimer.cancel();

        rxDownloader.pauseServiceDownload(sourceUrl).subscribe();

        this.status.setFlag(9993);
        notifyStatus(status);
    }

    @Override
    public void setListener(StatusCallback listener) {
        this.listener=listener;
    }

    @Override
    public void cancel() {
        // The run is not unsubscribed here. Its workers see 9999 at their next check and throw
        // "stop_from_outer". onError then deletes the target and the audio temp file because the
        // state is 9999.
        state=9999;
        subscription=null;
        if(statusSubscription!=null){
            statusSubscription.unsubscribe();
            statusSubscription=null;
        }
        rxDownloader.deleteServiceDownload(sourceUrl).subscribe(new rx.functions.Action1<Object>() {
            @Override
            public void call(Object o) {
            }
        });
        this.status.setFlag(9999);
        notifyStatus(status);
    }

    @Override
    public void start() {
        if(subscription==null){
            final int myStart=++startCount;
            // finished is cleared so this run's timer and status events can notify again.
            finished =false;

            state=9991;
            this.status.setFlag(9991);
            notifyStatus(this.status);

            // Both branches check for 9992, so it must be set before they are subscribed.
            state=9992;

            //等待视频下载完成
            Observable<String> videoDownload=Observable.just(sourceUrl)
                    .map(new rx.functions.Func1<String, String>() {
                        @Override
                        public String call(String s) {
                            File file=new File(targetPath);
                            String fileName=file.getName();
                            String dirName=file.getParent();    //获取父级目录
                            // The name and directory come from targetPath, so the service writes
                            // the video at the target path itself.
                            rxDownloader.serviceDownload(sourceUrl, fileName, dirName).subscribe(new rx.functions.Action1<Object>() {
                                @Override
                                public void call(Object o) {
                                }
                            });
                            try {
                                Thread.sleep(100);
                            }catch (Exception e){
                                e.printStackTrace();
                            }

                            statusSubscription = rxDownloader.receiveDownloadStatus(sourceUrl).subscribe(new rx.functions.Action1() {
                                private void onUpdate(zlc.season.rxdownload.entity.DownloadEvent event) {
                                    // Events are ignored once a pause, cancel or error has changed
                                    // state, or once the task is finished. Until the video is
                                    // checked, each event is forwarded as the current status.
                                    // After videoDone is set, no further service events are
                                    // forwarded.
                                    if(state==9992&&!finished){
                                        if(!videoChecked&&!videoDone){
                                            if(event.getFlag()==9995){
                                                //检测视频是否已包含音轨
                                                videoChecked =true;
                                                // If the video has sound, its event is published
                                                // with total -100 and state becomes 9995. That state
                                                // stops the audio workers and the timer at their
                                                // next check. Otherwise the event is relabelled 9901
                                                // and the audio merge goes ahead.
                                                videoHasSound=hasSoundTrack(targetPath);
                                                if(videoHasSound){
                                                    if(state!=9995){
                                                        event.getDownloadStatus().setTotalSize(-100L);
                                                        Mp4Downloader.this.status=event;
                                                        notifyStatus(Mp4Downloader.this.status);
                                                        state=9995;
                                                    }
                                                    finished=true;
                                                }else {
                                                    event.setFlag(9901);  //视频不含音轨，需要合并音频
                                                    Mp4Downloader.this.status=event;
                                                    notifyStatus(Mp4Downloader.this.status);
                                                }

                                                videoDone=true;

                                            }else {
                                                if(event.getFlag()==9996){
                                                    // A service error moves state off 9992, so both
                                                    // branches end with "stop_from_outer". onError then
                                                    // adds no second 9996 to the one forwarded here.
                                                    state=9996;
                                                }
                                                Mp4Downloader.this.status=event;
                                                notifyStatus(Mp4Downloader.this.status);
                                            }
                                        }

                                    }
                                }
                                @Override
                                public void call(Object o) {
                                    this.onUpdate((zlc.season.rxdownload.entity.DownloadEvent)o);
                                }
                            });
                            //循环查看
                            while (!videoDone){
                                try {
                                    if(state!=9992||startCount!=myStart)
                                        throw rx.exceptions.Exceptions.propagate(new Throwable("stop_from_outer"));

                                    Thread.sleep(1000);
                                }catch (InterruptedException e){
                                    e.printStackTrace();
                                    throw rx.exceptions.Exceptions.propagate(new Throwable(e));
                                }
                            }
                            return "video";
                        }
                    })
                    .subscribeOn(rx.schedulers.Schedulers.io());

            //下载音频
            Observable<String> audioDownload=Observable.merge(Observable.just("")
                    .map(new rx.functions.Func1() {
                        //计算线程分块,创建文件，初始化数据
                        @Override
                        public Object call(Object o) {
                            //线程分配
                            File file=new File(targetPath);
                            String audioName="audio_"+ AppUtils.sanitizeFileName(file.getName())+".m4a";
                            String audioDir=file.getParent() + "/.temp/" ;//临时文件路径
                            // The audio temp file sits in a ".temp" folder beside the target.
                            audioPath=audioDir+audioName;

                            File tempFolder=new File(audioDir);
                            tempFolder.mkdirs();

                            totalSize=ChunkDownloader.getInstance().getContentLength(audioUrl);
                            // A zero or negative length ends the audio branch with this error,
                            // which onError reports as 9996.
                            if(totalSize<=0){   //大小计算错误
                                throw rx.exceptions.Exceptions.propagate(new Throwable("File size error!"));
                            }
                            //初始化
                            for (int j=0;j< threadProgress.length;j++){
                                threadProgress[j]=0;
                            }

                            List<ByteRange> ranges=new ArrayList<>();
                            //创建空文件
                            try {
                                RandomAccessFile raf=new RandomAccessFile(audioPath, "rwd");
                                try {
                                    // Preallocates the whole audio file so every range can write
                                    // into its own part.
                                    raf.setLength(totalSize);
                                } finally {
                                    raf.close();
                                }

                                // For example, a length of 1003 gives per=250 and ranges 0-249,
                                // 250-499, 500-749 and 750-1003. The last range ends at totalSize
                                // and takes the remainder.
                                long per=totalSize/threadCount; //每个线程大小平均分
                                for (int i=1;i<=threadCount;i++){
                                    long start=(i-1)*per;
                                    long end=start+per-1;
                                    if(i==threadCount){
                                        end=totalSize;
                                    }
                                    Log.e("mp4dl","线程"+i+"下载:"+start+"字节~"+end+"字节");

                                    ByteRange byteRange=new ByteRange(start,end);
                                    byteRange.setIndex(i);
                                    ranges.add(byteRange);
                                }
                            }catch (Exception e){
                                // If preallocation fails, ranges stays empty. No range runs,
                                // collect gets an empty list, and the next step throws
                                // "audio_failed".
                                e.printStackTrace();
                            }

                            //进度更新
                            progressTimer = new Timer();
                            // Starts after 100 ms and runs every 500 ms. It notifies only after
                            // the video is done and before the task is finished, so until then the
                            // listener sees the service's video events instead.
                            progressTimer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    if(audioDone||state!=9992) return;
                                    long total=0;
                                    for (int i=0;i<threadProgress.length;i++){
                                        total+=threadProgress[i];
                                    }

                                    downloadInfo.setDownloadSize(total);
                                    downloadInfo.setTotalSize(totalSize);

                                    if(videoDone&&!finished){ //视频下载完成后才通知UI更新
                                        Mp4Downloader.this.status.setFlag(9992);
                                        Mp4Downloader.this.status.setDownloadStatus(downloadInfo);
                                        notifyStatus(Mp4Downloader.this.status);
                                    }
                                }
                            },100,500);
                            return ranges;
                        }
                    })
                    .flatMapIterable(new rx.functions.Func1<List<ByteRange>, List<Observable<String>>>() {
                        @Override
                        public List<Observable<String>> call(List<ByteRange> byteRanges) {
                            // Observable.merge subscribes to all of these, each on an IO thread,
                            // so the ranges download in parallel.
                            List<Observable<String>> result = new ArrayList<>();
                            for (int k=0;k<byteRanges.size();k++){
                                ByteRange range=byteRanges.get(k);
                                result.add(downloadRange(range.getIndex(), range.getStart(),range.getEnd()));
                            }
                            return result;
                        }
                    })
            )
                    .collect(new rx.functions.Func0<List<String>>() {
                        @Override
                        public List<String> call() {
                            return new ArrayList<>();
                        }
                    }, new rx.functions.Action2<List<String>, String>() {
                        @Override
                        public void call(List<String> strings, String o) {
                            strings.add(o);
                        }
                    })
                    .map(new rx.functions.Func1<List<String>, String>() {
                        @Override
                        public String call(List<String> strings) {
                            // Needs one result per range and summed progress of at least the full
                            // length before the audio counts as done.
                            if (strings.size() >= threadCount) {
                                long total=0;
                                for (int i=0;i<threadProgress.length;i++){
                                    total+=threadProgress[i];
                                }
                                if(total>=totalSize){
                                    audioDone=true;
                                    return "audio";
                                }
                            }
                            throw rx.exceptions.Exceptions.propagate(new Throwable("audio_failed"));
                        }
                    });

            // onNext gets "video" and "audio" in the order they finish. An error in either branch
            // goes to onError and unsubscribes the other.
            subscription=Observable.merge(videoDownload,audioDownload)
                    .observeOn(rx.schedulers.Schedulers.io())
                    .subscribeOn(rx.schedulers.Schedulers.io())
                    .subscribe(new rx.Subscriber<String>() {
                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable e) {
                            // Clearing subscription lets start() run again. The service's video
                            // download is paused on every error, including stop errors.
                            subscription=null;

                            if(statusSubscription!=null){
                                statusSubscription.unsubscribe();
                                statusSubscription=null;
                            }

                            rxDownloader.pauseServiceDownload(sourceUrl).subscribe();

                            if(!(progressTimer==null)) progressTimer.cancel();

                            // Only a cancel removes the video target and the audio temp file; a
                            // pause or error keeps them. A video that has its own sound (9995)
                            // stops the audio ranges, whose temp file is then not needed.
                            if(state==9999){ //取消状态
                                File file=new File(targetPath);
                                if(file.exists()){
                                    try {
                                        file.delete();
                                    }catch (Exception excp){
                                        excp.printStackTrace();
                                    }
                                }

                                file=new File(audioPath);
                                if(file.exists()){
                                    try {
                                        file.delete();
                                    }catch (Exception excp){
                                        excp.printStackTrace();
                                    }
                                }
                            }else if(state==9995&&audioPath!=null){
                                new File(audioPath).delete();
                            }

                            if(e.getMessage()==null||e.getMessage().indexOf("stop_from_outer")==-1){
                                status.setFlag(9996);
                                notifyStatus(status);
                            }
                        }

                        @Override
                        public void onNext(String s) {
                            onAllDone(s);
                        }

                        private void onAllDone(String done){
                            Log.e("mp4dl",done);
                            // Runs for each branch result. The merge happens once, only when both
                            // flags are set and finished is false. When the video already has
                            // sound, onUpdate has ended the task; once the audio is done too, the
                            // timer stops and the audio temp file, not needed, is removed.
                            if(!videoHasSound){
                                if(audioDone&&videoDone){
                                    //视频处理
                                    if(!finished){  //都下载完成了
                                        if(progressTimer!=null) progressTimer.cancel();
                                        finished=true;
                                        // Notifies the 9902 flag before the merge, which may take
                                        // a while.
                                        status.setFlag(9902);
                                        notifyStatus(status);

                                        //合并文件
                                        boolean result=mergeAudioVideo();
                                        Log.e("mp4dl","merge result: "+result);
                                        if(result){
                                            status.setFlag(9995);
                                            // The same -100 total that onUpdate sets when the
                                            // video already has sound.
                                            downloadInfo.setTotalSize(-100L);
                                            status.setDownloadStatus(downloadInfo);
                                            notifyStatus(status);
                                        }else {
                                            status.setFlag(9996);
                                            notifyStatus(status);
                                            // onError clears the run so start() can be called
                                            // again. The target and the audio temp file stay
                                            // unless the state is 9999.
                                            this.onError(new Throwable());
                                        }
                                    }
                                }
                            }else if(audioDone&&videoDone){
                                if(progressTimer!=null) progressTimer.cancel();
                                new File(audioPath).delete();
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
