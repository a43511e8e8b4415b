/*
 * Shows the media found for a shared message and lets the user queue downloads from it, from a
 * title-less activity. onCreate goes straight to onFloatMenuItemClick, which either reuses a
 * stored successful ParserManager result or shows a loading sheet and fetches a fresh one. The
 * result goes to showDownloadListDialog, which fills its list through
 * initDownloadListViewWithData. The fields downloadAdapter, sheetBehavior and selectList are set
 * while that sheet is built and read later by its touch, scroll and click handlers. Dismissing the
 * list sheet finishes the activity, and so does dismissing the loading sheet while no result is
 * stored.
 */
package com.welderio.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAd;
import com.welderio.R;
import com.welderio.adapter.SelectableAdapter;
import com.welderio.bus.AppUtils;
import com.welderio.bus.RxBus;
import com.welderio.dao.DownloadDao;
import com.welderio.download.AdManager;
import com.welderio.download.FileDownloader;
import com.welderio.model.DownloadTask;
import com.welderio.model.TaskEvent;
import com.welderio.parser.ParserManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

import org.json.JSONObject;

import rx.functions.Func1;
import rx.Observable;
import rx.Subscriber;

public class FloatParseActivity extends AppCompatActivity {

    /**
     * Sheet that lists the parsed items. It is recreated on each showDownloadListDialog call and
     * closed once downloads are queued or the Wi-Fi prompt is cancelled.
     */
    private BottomSheetDialog downloadListDialog;
    /**
     * Loading sheet shown while a fetch runs. Whether it is still showing decides if a fetch
     * result is used at all.
     */
    private BottomSheetDialog parsingDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_float_parse);
        triggerFloatMenu();
    }

    /**
     * Starts the parse flow as soon as the activity is created.
     */
    private void triggerFloatMenu(){
        onFloatMenuItemClick();
    }

    /**
     * Built by initDownloadListViewWithData. startDownloadTasks maps the selected positions back
     * to tasks through it, so it must exist before a selection is submitted.
     */
    private SelectableAdapter downloadAdapter;

    /**
     * Asks before downloading off Wi-Fi. Cancel closes this dialog and also the list sheet, whose
     * dismiss listener finishes the activity; Download queues the given positions.
     */
    private void showWifiConfirmDialog(final ArrayList<Integer> positions){
        View wifiConfirmDialogView = View.inflate(FloatParseActivity.this, R.layout.wifi_download_confirm_dialog, null);
        final Dialog dialog = new Dialog(FloatParseActivity.this, R.style.dialog);
        wifiConfirmDialogView.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                dismissDownloadListDialog();
            }
        });
        wifiConfirmDialogView.findViewById(R.id.download).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                startDownloadTasks(positions);
            }
        });
        dialog.setContentView(wifiConfirmDialogView);
        dialog.show();
    }

    /**
     * Queues one download for each position whose task is non-null and not already stored by URL.
     * A task is saved and posted on RxBus only when its download finishes. count numbers only the
     * accepted tasks: for positions [1,3,4] where 3 is already stored, the file names get the
     * suffixes _0 and _1 and the toast reads 2.
     */
    private void startDownloadTasks(ArrayList<Integer> positions){
        int count=0;
        for(Integer position:positions){
            final DownloadTask task=downloadAdapter.getItemAt(position);
            if(task!=null&&!DownloadDao.existsByUrl(task)){
                // The timestamp and pick number suffix keeps file names distinct when the same
                // title is downloaded twice or picked more than once on one page.
                FileDownloader.getInstance(FloatParseActivity.this).startNamedDownload(FloatParseActivity.this,task.getUrl(),task.getAudioUrl(),task.getTitle()+"_"+System.currentTimeMillis()+"_"+count,task.getFormat(), FileDownloader.getSavePath(FloatParseActivity.this,task.getMediaType()), new FileDownloader.DownloadCallback(){

                    @Override
                    public void onFinished(String fileName,String savePath){
                        task.setSavePath(savePath);
                        task.setFileName(fileName);
                        task.setStatus(2);
                        // The id is taken at finish time, so a task only gets an id once its
                        // download has completed.
                        task.setId(DownloadDao.nextId());
                        DownloadDao.save(task);
                        // RxBus listeners receive the task only after it has been saved.
                        RxBus.getInstance().post(new TaskEvent("new_task_added",task));
                    }
                });
                count++;
            }
        }
        // The number can be 0 when every picked item is already stored.
        Toast.makeText(FloatParseActivity.this,count+" "+getString(R.string.download_task_added),Toast.LENGTH_SHORT).show();
        // Closing the list sheet runs its dismiss listener, which ends the activity.
        dismissDownloadListDialog();
    }

    /**
     * Does nothing when the sheet was never built or is already closed.
     */
    private void dismissDownloadListDialog(){
        if(downloadListDialog!=null&&downloadListDialog.isShowing()){
            downloadListDialog.dismiss();
        }
    }

    /**
     * Behavior of the current list sheet. The header and list handlers switch its hideable flag,
     * so a downward drag closes the sheet only when the list is at its top.
     */
    private BottomSheetBehavior sheetBehavior;

    /**
     * False when no loading sheet has been built yet.
     */
    public boolean isParsingDialogShowing(){
        return parsingDialog!=null?parsingDialog.isShowing():false;
    }

    /**
     * Builds and shows the list sheet for a parse result, and does nothing when context is null.
     * The ad callback casts context to Activity, so the context passed in must be an Activity.
     */
    public void showDownloadListDialog(final Context context,final JSONObject jobj){
        if(context!=null){
            downloadListDialog=new BottomSheetDialog(context);
            final View downloadListView = LayoutInflater.from(context).inflate(R.layout.float_download_list_dialog, null);
            // The native ad loads asynchronously. When it arrives, its view is filled on the UI
            // thread and appended to native_layout, so it may appear after the sheet is already
            // visible. Failures and clicks are ignored.
            AdManager.fetchNativeAd("download_native", new AdManager.NativeAdListener() {
                @Override
                public void onLoaded(final NativeAd nativeAd) {
                    if (nativeAd != null) {
                        Activity activity = (Activity) context;
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                LinearLayout adLayout = (LinearLayout) downloadListView.findViewById(R.id.native_layout);
                                View adView = LayoutInflater.from(context).inflate(R.layout.native_ad_item, adLayout, false);
                                ImageView nativeAdIcon = (ImageView) adView.findViewById(R.id.native_ad_icon);
                                NativeAd.downloadAndDisplayImage(nativeAd.getAdIcon(), nativeAdIcon);

                                TextView nativeAdTitle = (TextView) adView.findViewById(R.id.native_ad_title);
                                nativeAdTitle.setText(nativeAd.getAdTitle());

                                TextView nativeAdSubtitle = (TextView) adView.findViewById(R.id.native_ad_subtitle);
                                nativeAdSubtitle.setText(nativeAd.getAdSubtitle());

                                TextView nativeAdCallToAction = (TextView) adView.findViewById(R.id.native_ad_action);
                                nativeAdCallToAction.setText(nativeAd.getAdCallToAction());
                                nativeAd.registerViewForInteraction(adView);

                                LinearLayout adChoicesContainer = (LinearLayout) adView.findViewById(R.id.native_ad_choices_container);
                                AdChoicesView adChoicesView = new AdChoicesView(context, nativeAd, true);
                                adChoicesContainer.addView(adChoicesView);
                                adLayout.addView(adView);
                            }
                        });
                    }
                }

                @Override
                public void onFailed(Ad ad, AdError adError) {

                }

                @Override
                public void onClicked(Ad ad) {

                }
            });
            // Sets downloadAdapter and selectList before the sheet is shown.
            initDownloadListViewWithData(context,downloadListView,jobj);
            // Touching the header makes the sheet hideable again, so it can be dragged down even
            // when the list is scrolled. Returning false leaves the event to the normal drag
            // handling.
            downloadListView.findViewById(R.id.view_header).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()){
                        case MotionEvent.ACTION_DOWN:
                            if(sheetBehavior!=null){
                                sheetBehavior.setHideable(true);
                            }
                            return false;
                        default:
                            return false;
                    }
                }
            });

            // This must come first, because the view's parent becomes the sheet container only
            // after setContentView, and BottomSheetBehavior.from reads that parent.
            downloadListDialog.setContentView(downloadListView);
            sheetBehavior = BottomSheetBehavior.from((View) downloadListView.getParent());

            // Opens fully expanded rather than at the default peek height.
            sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            // Runs after layout so that the measured height is known. The sheet is capped at the
            // screen height minus 100dp. For example, on a 1920px screen at 3x density the cap is
            // 1920-300=1620px, so a list measuring 1800px is shrunk to 1620px and peeks at that
            // height, while a 900px list keeps its size and peeks at 900px.
            downloadListView.post(new Runnable() {
                @Override
                public void run() {
                    int expectedHeight=downloadListView.getMeasuredHeight();
                    WindowManager wm = (WindowManager)FloatParseActivity.this.getSystemService(Context.WINDOW_SERVICE);
                    int height = wm.getDefaultDisplay().getHeight();
                    int offsetHeight=AppUtils.dp2px(FloatParseActivity.this,100);
                    if(expectedHeight>height-offsetHeight){
                        FrameLayout.LayoutParams params=(FrameLayout.LayoutParams)downloadListView.getLayoutParams();
                        params.height=height-offsetHeight;
                        downloadListView.setLayoutParams(params);
                        sheetBehavior.setPeekHeight(height-offsetHeight);
                    }else{
                        sheetBehavior.setPeekHeight(expectedHeight);
                    }
                }
            });
            // Closing by any path resets the sheet to expanded and ends the activity.
            downloadListDialog.show();
            downloadListDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    FloatParseActivity.this.finishAll();
                }
            });
            downloadListDialog.setCanceledOnTouchOutside(true);
        }
    }

    /**
     * Single exit used by every dismiss and error path.
     */
    public void finishAll(){
        finish();
    }

    /**
     * Each call builds a new loading sheet and replaces the field with it.
     */
    public void showParsingDialog(Context context){
        if(context!=null){
            parsingDialog=new BottomSheetDialog(context);
            View parseLoadingView=LayoutInflater.from(context).inflate(R.layout.float_parsing_dialog, null);
            parsingDialog.setContentView(parseLoadingView);
            BottomSheetBehavior.from((View)parseLoadingView.getParent()).setState(BottomSheetBehavior.STATE_EXPANDED);
            // If the sheet closes while no result is stored, the parser is marked ready and the
            // activity ends. When a result is stored, the activity stays open, so
            // hideParsingDialog can be followed by the list sheet.
            parsingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    JSONObject result= ParserManager.getInstance().getResult();
                    if(result==null){
                        ParserManager.getInstance().setReady(true);
                        FloatParseActivity.this.finishAll();
                    }
                }
            });

            parsingDialog.show();
        }
    }

    /**
     * dismiss runs the loading sheet's dismiss listener.
     */
    public void hideParsingDialog(){
        if(parsingDialog!=null){
            parsingDialog.dismiss();
        }
    }

    /**
     * The stored result is reused only when the parser is not marked ready, a result exists and
     * its code is 0. In every other case the loading sheet is shown and the current message is
     * fetched again; for example, a stored result with code 1 is fetched anew.
     */
    public void onFloatMenuItemClick(){
        JSONObject result= ParserManager.getInstance().getResult();
        if(ParserManager.getInstance().isReady()||result==null||ParserManager.getCode(result)!=0){
            showParsingDialog(FloatParseActivity.this);
            // Captured here so that a later result can be checked against the message that is
            // current when the result arrives.
            final String message= ParserManager.getInstance().getMessage();
            ParserManager.getInstance().fetch(message, new Subscriber() {

                @Override
                public void onCompleted() {

                }

                // Closes the loading sheet, reports the failure and ends the activity.
                @Override
                public void onError(Throwable e) {
                    hideParsingDialog();
                    Toast.makeText(FloatParseActivity.this, R.string.parse_error,  Toast.LENGTH_SHORT).show();
                    finishAll();
                }

                @Override
                public void onNext(Object o) {
                    // A result that arrives after the loading sheet is gone is dropped, and no
                    // dialog is shown.
                    JSONObject jobj = (JSONObject) o;
                    //  判断对话弹出对话框时的url和结果的一致性，保证准确展示
                    if(isParsingDialogShowing()&&message.equals(ParserManager.getInstance().getMessage())){
                        // A null result or a non-zero code goes down the error path.
                        if(jobj!=null&& ParserManager.getCode(jobj)==0){
                            hideParsingDialog();
                            showDownloadListDialog(FloatParseActivity.this,jobj);
                        }else{
                            onError(new Throwable());
                        }
                    }
                }
            });
        }else{
            showDownloadListDialog(FloatParseActivity.this,result);
        }
    }

    /**
     * Fills the header from the result's info object, then builds one flat list: a splitter row
     * followed by the items for images, then audio, then video, with empty groups left out. Every
     * item takes the page title, host, thumbnail and original URL. Images get a duration of 0, and
     * audio and video get the page duration. Only the video group is sorted.
     */
    public void initDownloadListViewWithData(final Context context,View downloadListView,final JSONObject jobj) {
        final JSONObject info = ParserManager.getInfo(jobj);
        if (jobj != null) {
            final String title = ParserManager.getTitle(info);
            final String host = ParserManager.getHost(info);
            final String thumbnail = ParserManager.getThumbnail(info);
            String originalUrl= ParserManager.getOriginalUrl(jobj);
            final long duration= ParserManager.getDuration(info);

            ((TextView) downloadListView.findViewById(R.id.title)).setText(title);
            Glide.with(this).load(thumbnail).placeholder(R.mipmap.detail_thumbnail).error(R.mipmap.detail_thumbnail)
                    .into(((ImageView) downloadListView.findViewById(R.id.thumbnail)));

            // Looks up a mipmap named web_ plus the lowercased host. When no such resource exists,
            // getIdentifier returns 0.
            Glide.with(this)
                    .load(getResources().getIdentifier( "web_" + host.toLowerCase(), "mipmap", getPackageName()))
                    .placeholder(R.mipmap.web_site_default).error(R.mipmap.web_site_default)
                    .into(((ImageView) downloadListView.findViewById(R.id.host_icon)));

            // A null or blank network type is shown as unknown.
            String networkType= AppUtils.getNetworkType(context);
            if(networkType == null || networkType.trim().equals("")){
                networkType ="unknown";
            }

            ((TextView)downloadListView.findViewById(R.id.network_type)).setText(networkType);
            // The duration and its separator are shown only when the duration is positive.
            if(duration>0){
                downloadListView.findViewById(R.id.duration).setVisibility(View.VISIBLE);
                downloadListView.findViewById(R.id.time_spliter).setVisibility(View.VISIBLE);
                ((TextView)downloadListView.findViewById(R.id.duration)).setText(AppUtils.formatDuration(duration));
            }else{
                downloadListView.findViewById(R.id.duration).setVisibility(View.GONE);
                downloadListView.findViewById(R.id.time_spliter).setVisibility(View.GONE);
            }

            ArrayList<DownloadTask> audios=ParserManager.getAudioItems(info);
            ArrayList<DownloadTask> videos=ParserManager.getVideoItems(info);
            ArrayList<DownloadTask> images=ParserManager.getImageItems(info);


            ArrayList<DownloadTask> items=new ArrayList<DownloadTask>();

            if(images.size()>0){
                DownloadTask spliter=new DownloadTask();
                spliter.setItemType("spliter");
                spliter.setMediaType("image");
                items.add(spliter);
                for(int i=0;i<images.size();i++){
                    images.get(i).setTitle(title);
                    images.get(i).setHost(host);
                    images.get(i).setThumbnail(thumbnail);
                    images.get(i).setDuration(0L);
                    images.get(i).setOriginalUrl(originalUrl);
                }
                items.addAll(images);
            }

            if(audios.size()>0){
                DownloadTask spliter=new DownloadTask();
                spliter.setItemType("spliter");
                spliter.setMediaType("audio");
                items.add(spliter);
                for(int i=0;i<audios.size();i++){
                    audios.get(i).setTitle(title);
                    audios.get(i).setHost(host);
                    audios.get(i).setThumbnail(thumbnail);
                    audios.get(i).setDuration(duration);
                    audios.get(i).setOriginalUrl(originalUrl);
                }
                items.addAll(audios);
            }

            if(videos.size()>0){
                DownloadTask spliter=new DownloadTask();
                spliter.setItemType("spliter");
                spliter.setMediaType("video");
                items.add(spliter);
                for(int i=0;i<videos.size();i++){
                    videos.get(i).setTitle(title);
                    videos.get(i).setHost(host);
                    videos.get(i).setThumbnail(thumbnail);
                    videos.get(i).setDuration(duration);
                    videos.get(i).setOriginalUrl(originalUrl);
                }
                Collections.sort(videos, new com.welderio.entity.DownloadTaskComparator());
                items.addAll(videos);
            }

            // A selection change only recolours the download bar. The bar stays clickable, and its
            // click handler ignores an empty selection.
            downloadAdapter=new SelectableAdapter(context,items);
            final View selectBarView=downloadListView.findViewById(R.id.download_layout);
            downloadAdapter.setSelectionListener(new SelectableAdapter.SelectionListener() {
                @Override
                public void onSelectionChanged(HashSet<Integer> selectedItemPostions) {
                    if(selectedItemPostions.size()>0){
                        selectBarView.setBackgroundResource(R.drawable.fast_download_btn_bg);
                    }else{
                        selectBarView.setBackgroundResource(R.drawable.shape_download_disable_bg);
                    }
                }
            });
            selectList = (ListView) downloadListView.findViewById(R.id.select_list);
            selectList.setAdapter(downloadAdapter);

            // The sheet may hide on a drag only while the first visible row's top is at or below
            // the list top, that is, while the list is at its start. Otherwise a drag scrolls the
            // list instead.
            selectList.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {

                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    View firstVisibleItemView = view.getChildAt(0);
                    if(firstVisibleItemView != null && firstVisibleItemView.getTop() >= 0){
                        if(sheetBehavior!=null){
                            sheetBehavior.setHideable(true);
                        }
                    }else{
                        if(sheetBehavior!=null){
                            sheetBehavior.setHideable(false);
                        }
                    }
                }
            });

            // Applies the same rule on touch down, before any scroll event has fired. It returns
            // false so that the list still scrolls.
            selectList.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()){
                        case MotionEvent.ACTION_DOWN:
                            if(sheetBehavior!=null){
                                View firstVisibleItemView = selectList.getChildAt(0);
                                if(firstVisibleItemView != null && firstVisibleItemView.getTop() >= 0){
                                    sheetBehavior.setHideable(true);
                                }else{
                                    sheetBehavior.setHideable(false);
                                }
                            }
                            return false;
                        default:
                            return false;
                    }
                }
            });

            selectBarView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Positions are sorted so that tasks are queued, and their name suffixes
                    // numbered, in list order.
                    HashSet<Integer> selectedItemPositions=downloadAdapter.getSelectedPositions();
                    if(selectedItemPositions.size()>0){
                        ArrayList<Integer> positions = new ArrayList(selectedItemPositions);
                        Collections.sort(positions);
                        // The Wi-Fi-only setting defaults to on. Downloads start at once when the
                        // setting is off or the network type is exactly WiFi; otherwise the user
                        // is asked first.
                        if(!AppUtils.getBoolean(FloatParseActivity.this,"set_wifi_only",true)||"WiFi".equals(AppUtils.getNetworkType(FloatParseActivity.this))){
                            startDownloadTasks(positions);
                        }else{
                            showWifiConfirmDialog(positions);
                        }
                    }
                }
            });

            // File sizes are fetched on an IO thread one item at a time. m3u8 items get size 0,
            // and items without a URL are left unchanged. The adapter is refreshed on the main
            // thread after each item, so sizes appear one by one.
            Observable.from(items).map(new Func1(){
                @Override
                public Object call(Object task) {
                    DownloadTask t=(DownloadTask)task;
                    if(t.getUrl()!=null){
                        if(t.getUrl().endsWith("m3u8")){
                            t.setSize(0L);
                        }else{
                            t.setSize(AppUtils.getFileSize(t.getUrl()));
                        }
                    }
                    return task;
                }
            }).subscribeOn(rx.schedulers.Schedulers.io()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new rx.functions.Action1(){
                @Override
                public void call(Object o) {
                    downloadAdapter.notifyDataSetChanged();
                }
            });
		}
	}

    /**
     * Kept as a field so that the touch handler can read its first child.
     */
    private ListView selectList;

}
