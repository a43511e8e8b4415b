/*
 * Splash screen that starts background work and then moves on to MainActivity. onCreate
 * initialises the ad manager and starts a media scan, whose completion triggers the first video
 * and music syncs, then stores MediaChecker data through HomeDao. After a delay it requests an
 * interstitial ad, and the ad callback opens the main screen. Back presses are ignored, so the
 * splash ends only through jump.
 */
package com.welderio.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.welderio.bus.AppUtils;
import com.welderio.callback.ReadyCallback;
import com.welderio.dao.HomeDao;
import com.welderio.dao.MusicDao;
import com.welderio.dao.VideoDao;
import com.welderio.download.AdManager;
import com.welderio.download.MediaChecker;
import com.welderio.download.MediaFileHelper;

public class H5View extends Activity {
	// Holds the delayed ad setup, which onDestroy removes.
	private final Handler handler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        initModules();

        HomeDao.saveFromJson(MediaChecker.getData());

        // The ad is asked for 2.5 s after creation. Any ad event, whatever its value, moves on to the
        // main screen.
        handler.postDelayed(new Runnable() {
			@Override
		    public void run() {
                AdManager.showInterstitialAd(H5View.this, new AdManager.AdEventListener() {
                    @Override
                    public void onEvent(int event) {
                        Log.e("splash","4444444");
                        // Only the first event jumps: jump finishes the splash.
                        if (!isFinishing()) {
                            jump();
                        }
                    }
                });
			}
		}, 2500);
	}

    /**
     * Each sync runs only while its initialised flag, which defaults to false, is unset. The flags
     * are read once the scan completes.
     */
    private void initModules(){
		AdManager.initDefault(H5View.this);
		MediaFileHelper.scanMedia(this, new ReadyCallback() {
			@Override
			public void onReady() {
				if(!AppUtils.getBoolean(H5View.this,"video_initialed",false)){
					VideoDao.scanAndSync(H5View.this,null);
				}
				if(!AppUtils.getBoolean(H5View.this,"music_initialed",false)){
					MusicDao.scanAndSync(H5View.this,null);
				}
			}
		});
	}

	/**
	 * Finishing removes the splash so it is not left on the back stack.
	 */
	public void jump(){
		Intent it=new Intent();
		it.setClass(H5View.this, MainActivity.class);
		startActivity(it);
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		handler.removeCallbacksAndMessages(null);
	}

	@Override
	public void onBackPressed() {
		return;
	}
}
