/*
 * Stand-in for the Facebook SDK's feed dialog (sign-in service, can't be had here). Shown, it
 * answers asynchronously: with the session's publish permission the story is posted and a post
 * id comes back; without it the post is refused. A test's own call to setNextResultForTest can
 * make the next answer a cancel or an error instead.
 */
package com.facebook.widget;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookException;
import com.facebook.Session;

public class WebDialog {
	private static int sPostCount = 0;
	private static boolean sNextSet = false;
	private static Bundle sNextValues;
	private static FacebookException sNextError;

	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	public static class FeedDialogBuilder {
		private final Session session;
		private final Bundle params;
		private OnCompleteListener listener;

		public FeedDialogBuilder(Context context, Session session, Bundle params) {
			this.session = session;
			this.params = params;
		}

		public FeedDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
			this.listener = listener;
			return this;
		}

		public WebDialog build() {
			return new WebDialog(this);
		}
	}

	private final FeedDialogBuilder builder;

	private WebDialog(FeedDialogBuilder builder) {
		this.builder = builder;
	}

	/**
	 * Only a test calls this: what the user does in the next feed dialog.
	 */
	public static void setNextResultForTest(Bundle values, FacebookException error) {
		sNextSet = true;
		sNextValues = values;
		sNextError = error;
	}

	public void show() {
		final Bundle values;
		final FacebookException error;
		if (sNextSet) {
			values = sNextValues;
			error = sNextError;
			sNextSet = false;
		} else if (builder.session != null && builder.session.getPermissions().contains("publish_actions")) {
			values = new Bundle();
			values.putString("post_id", "post_" + (++sPostCount));
			error = null;
		} else {
			values = new Bundle();
			error = new FacebookAuthorizationException("publish_actions not granted");
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (builder.listener != null) {
					builder.listener.onComplete(values, error);
				}
			}
		});
	}
}
