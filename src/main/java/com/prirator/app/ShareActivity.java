/*
 * Starts a share through FBHelper as soon as it is created and reports the outcome with a toast,
 * finishing itself on each of the four handled statuses. The FBHelper subclass built in onCreate
 * receives the result, and only SUCCESS marks the camera as unlocked. Saved state and activity
 * results are passed on to the helper.
 */
package com.prirator.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.prirator.tools.FBHelper;
import com.prirator.tools.ML;
import com.prirator.tools.SocialNetworkHelper;

public class ShareActivity extends Activity {

    private static final String TAG = "ShareActivity";
    private FBHelper fbHelper;
    private SocialNetworkHelper.ShareParameters shareParams;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before share() runs, since share() calls it; it gets savedInstanceState, the
        // same kind of bundle onSaveInstanceState hands to it.
        fbHelper = new FBHelper(this, savedInstanceState) {
            @Override
            public void onEvent(PostStatus status, Bundle values) {
                boolean shared = false;
                switch (status) {
                    case SUCCESS:
                        shared = true;
                        alert(R.string.FBShareSuccess);
                        break;
                    case CANCELLED:
                    	alert(R.string.cancelled);
                        break;
                    case ERROR:
                        alert(R.string.FBShareError);
                        break;
                    case PERMISSION_NOT_GRANTED:
                        alert(R.string.permissionNotGranted);
                        break;
                }
                // alert has already called finish(), but finish only schedules the close, so
                // onSuccessShare still runs.
                if (shared) {
                    onSuccessShare();
                }
            }
        };
        share();
    }
    
    
    
    private void onSuccessShare() {
    	MyApplication.setCameraUnlock(true);
    }
    
    private void alert(int resId) {
    	Toast.makeText(this, getString(resId), Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * Built once on first use and then cached; picture URL and caption stay null, while title and
     * description come from string resources.
     */
    private SocialNetworkHelper.ShareParameters getShareParams() {
        if (shareParams == null) {
            String pictureUrl = null;
            String linkTitle = getString(R.string.camera_fb_share_title);
            String description = getString(R.string.camera_fb_share_content);
            String caption = null;
            shareParams = new SocialNetworkHelper.ShareParameters(linkTitle, caption, description, pictureUrl, "http://www.appsite.example/", "");
        }

        return shareParams;
    }

    private void share() {
        fbHelper.share(getShareParams());
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // What FBHelper restores when this activity is created again.
        fbHelper.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Appending "" turns a null Intent into the text "null", so the log line is built either
        // way.
        ML.v(TAG, String.format("onActivityResult %d %d %s", requestCode, resultCode, data+""));
        fbHelper.onActivityResult(requestCode, resultCode, data);
    }
}
