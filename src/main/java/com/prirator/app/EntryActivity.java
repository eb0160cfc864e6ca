/*
 * Splash screen that shows the load image, then opens MainActivity after one second, or at once
 * when launched with EXTRAS_FROM set to true.
 */
package com.prirator.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

public class EntryActivity extends Activity {
	public static final String EXTRAS_FROM = "EXTRAS_FROM";

	/**
	 * Created with the activity on the main thread, so the delayed runnable runs on the UI thread.
	 */
	private Handler mHandler = new Handler();
	private Runnable mRunnable = new Runnable() {
		@Override
		public void run() {
			startMainActivity();
		}
	};

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View root = new View(this);
        root.setBackgroundResource(R.drawable.load);
        setContentView(root);
        
        // Defaults to false, so a normal launch waits the 1000 ms splash delay.
        boolean fromService = getIntent().getBooleanExtra(EXTRAS_FROM, false);
        if (fromService) {
        	startMainActivity();
        } else {
        	mHandler.postDelayed(mRunnable, 1000);
        }
    }
    
    @Override
    protected void onDestroy() {
        // Left during the splash second: the main screen is not opened after all.
        mHandler.removeCallbacks(mRunnable);
        super.onDestroy();
    }

    private void startMainActivity() {
    	Intent intent = new Intent(this,MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);  
        // CLEAR_TOP removes activities above an existing MainActivity instead of stacking another
        // copy. finish then drops the splash, so back does not return to it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);  
        startActivity(intent);
        finish();
    }
}
