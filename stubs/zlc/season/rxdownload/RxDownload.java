/*
 * Stand-in for zlc.season.rxdownload.RxDownload: the RxDownload library is not served here. A
 * small working downloader with only the members this app calls. One downloader serves the
 * process: each url is fetched over HTTP(S) into savePath/saveName on its own background thread,
 * at most maxDownloadNumber at once (the others wait in order). Every observer of a url gets its
 * status events on the main thread (9991 waiting, 9992 started and progress with sizes,
 * 9993 paused, 9995 completed, 9996 failed, 9999 deleted); a new observer first gets the last one.
 * A url never started, or deleted, has no last event. A pause keeps the partial file, and the
 * next download of the url resumes it with a Range request when the server answers 206 (it starts
 * over otherwise). A delete stops the transfer and forgets the url; the file stays.
 */
package zlc.season.rxdownload;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Func1;
import rx.subscriptions.Subscriptions;
import zlc.season.rxdownload.entity.DownloadEvent;
import zlc.season.rxdownload.entity.DownloadStatus;

public class RxDownload {
    private static final int WAITING = 9991;
    private static final int STARTED = 9992;
    private static final int PAUSED = 9993;
    private static final int COMPLETED = 9995;
    private static final int FAILED = 9996;
    private static final int CANCELED = 9999;

    /**
     * Least time between two progress events of one download.
     */
    private static final long PROGRESS_INTERVAL_MS = 300;

    private static final RxDownload INSTANCE = new RxDownload();

    private final Object lock = new Object();
    private final Map<String, Mission> missions = new HashMap<>();
    private final Map<String, List<Subscriber<? super DownloadEvent>>> observers = new HashMap<>();
    private final LinkedList<Mission> waiting = new LinkedList<>();
    private int maxDownloadNumber = 5;
    private int running = 0;

    private RxDownload() {
    }

    public static RxDownload getInstance() {
        return INSTANCE;
    }

    /**
     * The downloader needs no Context; the call only keeps the callers' chain.
     */
    public RxDownload context(Context context) {
        return this;
    }

    public RxDownload maxDownloadNumber(int max) {
        synchronized (lock) {
            maxDownloadNumber = max;
            startWaiting();
        }
        return this;
    }

    /**
     * Each item of the upstream starts (queues) the download; the result emits once it is queued.
     */
    public <T> Observable.Transformer<T, Object> transformService(final String url, final String saveName,
                                                                  final String savePath) {
        return new Observable.Transformer<T, Object>() {
            @Override
            public Observable<Object> call(Observable<T> upstream) {
                return upstream.flatMap(new Func1<T, Observable<Object>>() {
                    @Override
                    public Observable<Object> call(T item) {
                        return serviceDownload(url, saveName, savePath);
                    }
                });
            }
        };
    }

    /**
     * Queues the download on subscribe, then emits one item and completes. A url already waiting
     * or running is left as it is; one completed into the same file, still whole, is not fetched
     * again.
     */
    public Observable<Object> serviceDownload(final String url, final String saveName, final String savePath) {
        return Observable.create(new Observable.OnSubscribe<Object>() {
            @Override
            public void call(Subscriber<? super Object> subscriber) {
                enqueue(url, saveName, savePath);
                subscriber.onNext(null);
                subscriber.onCompleted();
            }
        });
    }

    public Observable<DownloadEvent> receiveDownloadStatus(final String url) {
        return Observable.create(new Observable.OnSubscribe<DownloadEvent>() {
            @Override
            public void call(final Subscriber<? super DownloadEvent> subscriber) {
                synchronized (lock) {
                    List<Subscriber<? super DownloadEvent>> list = observers.get(url);
                    if (list == null) {
                        list = new ArrayList<>();
                        observers.put(url, list);
                    }
                    list.add(subscriber);
                    Mission mission = missions.get(url);
                    if (mission != null) {
                        subscriber.onNext(mission.event());
                    }
                }
                subscriber.add(Subscriptions.create(new Action0() {
                    @Override
                    public void call() {
                        synchronized (lock) {
                            List<Subscriber<? super DownloadEvent>> list = observers.get(url);
                            if (list != null) {
                                list.remove(subscriber);
                                if (list.isEmpty()) {
                                    observers.remove(url);
                                }
                            }
                        }
                    }
                }));
            }
        }).onBackpressureBuffer().observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Stops a waiting or running download of the url (the partial file stays); emits one item on
     * subscribe and completes.
     */
    public Observable<Object> pauseServiceDownload(final String url) {
        return Observable.create(new Observable.OnSubscribe<Object>() {
            @Override
            public void call(Subscriber<? super Object> subscriber) {
                synchronized (lock) {
                    Mission mission = missions.get(url);
                    if (mission != null && (mission.flag == WAITING || mission.flag == STARTED)) {
                        stop(mission);
                        mission.flag = PAUSED;
                        send(mission);
                        startWaiting();
                    }
                }
                subscriber.onNext(null);
                subscriber.onCompleted();
            }
        });
    }

    /**
     * Stops the download of the url and forgets it; its observers get 9999. The file stays. Emits
     * one item on subscribe and completes.
     */
    public Observable<Object> deleteServiceDownload(final String url) {
        return Observable.create(new Observable.OnSubscribe<Object>() {
            @Override
            public void call(Subscriber<? super Object> subscriber) {
                synchronized (lock) {
                    Mission mission = missions.remove(url);
                    if (mission != null) {
                        stop(mission);
                        mission.flag = CANCELED;
                        send(mission);
                        startWaiting();
                    }
                }
                subscriber.onNext(null);
                subscriber.onCompleted();
            }
        });
    }

    private void enqueue(String url, String saveName, String savePath) {
        synchronized (lock) {
            Mission mission = missions.get(url);
            if (mission != null && (mission.flag == WAITING || mission.flag == STARTED)) {
                return;
            }
            if (mission != null && mission.sameTarget(saveName, savePath)) {
                File file = mission.file();
                if (mission.flag == COMPLETED && file.isFile() && file.length() == mission.totalSize) {
                    return;
                }
            } else {
                Mission earlier = mission;
                mission = new Mission(url, saveName, savePath);
                if (earlier != null) {
                    mission.worker = earlier.worker;
                }
                missions.put(url, mission);
            }
            // Only a pause or a failure of this process leaves a partial file to resume.
            mission.resume = mission.flag == PAUSED || mission.flag == FAILED;
            mission.flag = WAITING;
            send(mission);
            waiting.add(mission);
            startWaiting();
        }
    }

    /**
     * Called with the lock held.
     */
    private void startWaiting() {
        while (running < maxDownloadNumber && !waiting.isEmpty()) {
            Mission mission = waiting.removeFirst();
            Worker worker = new Worker(mission, mission.worker);
            mission.worker = worker;
            mission.running = true;
            running++;
            worker.start();
        }
    }

    /**
     * Called with the lock held. Takes the mission out of the queue or stops its transfer.
     */
    private void stop(Mission mission) {
        waiting.remove(mission);
        if (mission.running) {
            if (mission.worker.received >= 0) {
                mission.downloadSize = mission.worker.received;
            }
            mission.worker.halt();
            mission.running = false;
            running--;
        }
    }

    /**
     * Called with the lock held.
     */
    private void send(Mission mission) {
        List<Subscriber<? super DownloadEvent>> list = observers.get(mission.url);
        if (list == null) {
            return;
        }
        for (Subscriber<? super DownloadEvent> subscriber : new ArrayList<>(list)) {
            if (!subscriber.isUnsubscribed()) {
                subscriber.onNext(mission.event());
            }
        }
    }

    /**
     * Reports a state of the worker's transfer, unless the worker was stopped meanwhile.
     */
    private void report(Worker worker, int flag, long totalSize, long downloadSize) {
        synchronized (lock) {
            Mission mission = worker.mission;
            if (!mission.running || mission.worker != worker) {
                return;
            }
            mission.flag = flag;
            mission.totalSize = totalSize;
            mission.downloadSize = downloadSize;
            if (flag != STARTED) {
                mission.running = false;
                running--;
            }
            send(mission);
            if (flag != STARTED) {
                startWaiting();
            }
        }
    }

    private static class Mission {
        final String url;
        final String saveName;
        final String savePath;
        int flag;
        long totalSize;
        long downloadSize;
        boolean resume;
        boolean running;
        Worker worker;

        Mission(String url, String saveName, String savePath) {
            this.url = url;
            this.saveName = saveName;
            this.savePath = savePath;
        }

        boolean sameTarget(String name, String path) {
            return file().equals(new File(path, name));
        }

        File file() {
            return new File(savePath, saveName);
        }

        DownloadEvent event() {
            DownloadStatus status = new DownloadStatus();
            status.setTotalSize(totalSize);
            status.setDownloadSize(downloadSize);
            DownloadEvent event = new DownloadEvent();
            event.setFlag(flag);
            event.setDownloadStatus(status);
            return event;
        }
    }

    private class Worker extends Thread {
        final Mission mission;
        /**
         * The mission's earlier worker, which may still be ending; this one waits for it before
         * touching the file.
         */
        private Worker previous;
        private volatile boolean halted;
        /**
         * Bytes in the file so far, once the transfer has begun; -1 before.
         */
        volatile long received = -1;
        private volatile HttpURLConnection connection;

        Worker(Mission mission, Worker previous) {
            super("RxDownload " + mission.saveName);
            this.mission = mission;
            this.previous = previous;
            setDaemon(true);
        }

        /**
         * The transfer stops at its next read. Disconnecting here would wait, with the lock held,
         * for the read in progress to return.
         */
        void halt() {
            halted = true;
        }

        @Override
        public void run() {
            long[] sizes = {mission.totalSize, mission.downloadSize};
            try {
                if (previous != null) {
                    previous.join();
                    previous = null;
                }
                transfer(sizes);
            } catch (Exception e) {
                if (!halted) {
                    report(this, FAILED, sizes[0], sizes[1]);
                }
            } finally {
                HttpURLConnection c = connection;
                if (c != null) {
                    c.disconnect();
                }
            }
        }

        /**
         * sizes holds the total and the downloaded bytes as they become known.
         */
        private void transfer(long[] sizes) throws IOException {
            File dir = new File(mission.savePath);
            dir.mkdirs();
            File file = new File(dir, mission.saveName);
            long from = mission.resume && file.isFile() ? file.length() : 0;
            if (from > 0 && mission.totalSize > 0 && from >= mission.totalSize) {
                report(this, COMPLETED, from, from);
                return;
            }

            HttpURLConnection c = (HttpURLConnection) new URL(mission.url).openConnection();
            connection = c;
            if (halted) {
                return;
            }
            c.setConnectTimeout(15000);
            c.setReadTimeout(30000);
            if (from > 0) {
                c.setRequestProperty("Range", "bytes=" + from + "-");
            }
            int code = c.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " for " + mission.url);
            }
            boolean append = from > 0 && code == HttpURLConnection.HTTP_PARTIAL;
            long done = append ? from : 0;
            long length = c.getContentLengthLong();
            long total = length < 0 ? 0 : done + length;
            sizes[0] = total;
            sizes[1] = done;
            received = done;
            report(this, STARTED, total, done);

            InputStream in = c.getInputStream();
            OutputStream out = new FileOutputStream(file, append);
            try {
                byte[] buffer = new byte[8192];
                long lastReport = System.currentTimeMillis();
                int n;
                while ((n = in.read(buffer)) != -1) {
                    if (halted) {
                        return;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    sizes[1] = done;
                    received = done;
                    long now = System.currentTimeMillis();
                    if (now - lastReport >= PROGRESS_INTERVAL_MS) {
                        lastReport = now;
                        report(this, STARTED, total, done);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (halted) {
                return;
            }
            if (total > 0 && done != total) {
                throw new IOException("Got " + done + " of " + total + " bytes for " + mission.url);
            }
            report(this, COMPLETED, done, done);
        }
    }
}
