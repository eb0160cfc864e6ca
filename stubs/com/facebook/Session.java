/*
 * Stand-in for the Facebook SDK's Session (sign-in service, can't be had here). It answers the
 * way the real one does, asynchronously on the main looper as after the login activity, but it
 * grants nothing: login and the publish permission are refused unless a test's own call to
 * setGrantedForTest allows them.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Session {
	private static final String KEY_OPENED = "com.facebook.standin.opened";
	private static final String KEY_PERMISSIONS = "com.facebook.standin.permissions";

	private static Session sActiveSession;
	private static boolean sGrantLogin = false;
	private static boolean sGrantPublish = false;

	private final List<StatusCallback> mCallbacks = new ArrayList<StatusCallback>();
	private final ArrayList<String> mPermissions = new ArrayList<String>();
	private SessionState mState = SessionState.CREATED;

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class OpenRequest {
		private StatusCallback callback;

		public OpenRequest(Activity activity) {
		}

		/**
		 * Ignores the permissions, unlike the SDK's OpenRequest, which asks for them when the
		 * session opens.
		 */
		public OpenRequest setPermissions(List<String> permissions) {
			return this;
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}
	}

	public static class NewPermissionsRequest {
		private final List<String> permissions;

		public NewPermissionsRequest(Activity activity, List<String> permissions) {
			this.permissions = permissions;
		}
	}

	public Session(Context context) {
	}

	/**
	 * Only a test calls this: what the user answers in the login and permission dialogs.
	 */
	public static void setGrantedForTest(boolean login, boolean publish) {
		sGrantLogin = login;
		sGrantPublish = publish;
	}

	public static Session getActiveSession() {
		return sActiveSession;
	}

	public static void setActiveSession(Session session) {
		sActiveSession = session;
	}

	/**
	 * allowLoginUI is ignored: the SDK, when it is false and no token is cached, opens nothing and
	 * returns null, while this stub always opens.
	 */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		Session session = new Session(activity);
		setActiveSession(session);
		session.open(callback);
		return session;
	}

	public void openForPublish(OpenRequest request) {
		open(request.callback);
	}

	private void open(StatusCallback callback) {
		if (callback != null) {
			mCallbacks.add(callback);
		}
		mState = SessionState.OPENING;
		if (sGrantLogin) {
			later(SessionState.OPENED, null);
		} else {
			later(SessionState.CLOSED_LOGIN_FAILED, new FacebookAuthorizationException("login was not granted"));
		}
	}

	public void requestNewPublishPermissions(final NewPermissionsRequest request) {
		if (sGrantPublish) {
			mPermissions.addAll(request.permissions);
			later(SessionState.OPENED_TOKEN_UPDATED, null);
		} else {
			later(mState, new FacebookOperationCanceledException("permission was not granted"));
		}
	}

	private void later(final SessionState state, final Exception exception) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				mState = state;
				for (StatusCallback callback : new ArrayList<StatusCallback>(mCallbacks)) {
					callback.call(Session.this, state, exception);
				}
			}
		});
	}

	public boolean isOpened() {
		return mState == SessionState.OPENED || mState == SessionState.OPENED_TOKEN_UPDATED;
	}

	public boolean isClosed() {
		return mState == SessionState.CLOSED || mState == SessionState.CLOSED_LOGIN_FAILED;
	}

	public List<String> getPermissions() {
		return mPermissions;
	}

	/**
	 * Results come back through the callbacks, not through an activity result.
	 */
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		// The SDK's Session handles its login activity's result here and returns true for it; this
		// stub always returns false.
		return false;
	}

	public void closeAndClearTokenInformation() {
		mPermissions.clear();
		close();
	}

	public void close() {
		mState = SessionState.CLOSED;
	}

	public static void saveSession(Session session, Bundle bundle) {
		if (session != null) {
			bundle.putBoolean(KEY_OPENED, session.isOpened());
			bundle.putStringArrayList(KEY_PERMISSIONS, session.mPermissions);
		}
	}

	public static Session restoreSession(Context context, Object tokenCachingStrategy, StatusCallback callback, Bundle bundle) {
		if (!bundle.containsKey(KEY_OPENED)) {
			return null;
		}
		Session session = new Session(context);
		if (callback != null) {
			session.mCallbacks.add(callback);
		}
		if (bundle.getBoolean(KEY_OPENED)) {
			session.mState = SessionState.OPENED;
		}
		session.mPermissions.addAll(bundle.getStringArrayList(KEY_PERMISSIONS));
		return session;
	}
}
