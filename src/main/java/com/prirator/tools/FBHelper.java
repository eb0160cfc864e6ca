/*
 * Drives posting a link story to Facebook through the Facebook SDK session. share asks for login
 * and queues the post, with a permission request ahead of it when publish_actions is missing.
 * Queued actions run one at a time, each time the session callback reports an opened or
 * token-updated state. A cancelled or refused login empties the queue and reports
 * PERMISSION_NOT_GRANTED. The queue head and the session are written to the instance state so a
 * recreated activity can resume, and loadSavedSession restores or creates the active session that
 * the other methods read.
 */
package com.prirator.tools;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.WebDialog;

import java.io.Serializable;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class FBHelper extends SocialNetworkHelper {
	
	/**
	 * Kinds of queued work. handlePendingAction acts only on POST_STATUS_UPDATE and REQUEST_PERMS,
	 * so NONE and POST_PHOTO are dequeued with no effect.
	 */
	enum PendingActionType {
		NONE,
		POST_PHOTO, 
		POST_STATUS_UPDATE,
		REQUEST_PERMS
	}
	
	private UiLifecycleHelper uiHelper;
	/**
	 * The single publish permission, requested both at login in promptLogin and later in
	 * requestPerms.
	 */
	private static final List<String> PERMISSIONS = Arrays.asList("publish_actions");
	
	/**
	 * Outcome handed to onEvent after a feed dialog closes or after a login or permission request
	 * is refused.
	 */
	public static enum PostStatus{
		SUCCESS, CANCELLED, ERROR, PERMISSION_NOT_GRANTED
	}
	
	public FBHelper(Activity activity, Bundle savedInstanceState) {
		super(activity);
		
		// The head action survives a restart with its type and argument. An empty queue was saved
		// as NONE, which handlePendingAction consumes without effect.
		if (savedInstanceState != null) {
			String name = savedInstanceState.getString(PENDING_ACTION_BUNDLE_KEY);
			this.addPendingAction(PendingActionType.valueOf(name),
					savedInstanceState.getSerializable(PENDING_ACTION_ARG_BUNDLE_KEY));
		}
	}
	
	/**
	 * Closes the session and wipes its cached token, then drops it as the active session, so a
	 * later promptLogin goes through openActiveSession.
	 */
	private void forgetUser() {
		Session session = Session.getActiveSession();
		if (session != null) {
			session.closeAndClearTokenInformation();
			session.close();
			Session.setActiveSession(null);
		}
	}
	
	/**
	 * Also false when no session is active, so callers cannot tell a missing login from a missing
	 * grant.
	 */
	boolean hasPublishPermission(){
		Session session = Session.getActiveSession();
		return session != null && session.getPermissions().contains("publish_actions");
	}
	
	/**
	 * Queues the work rather than running it. With publish_actions missing, REQUEST_PERMS goes in
	 * ahead of the action, so the permission dialog runs first and the post follows on a later
	 * opened-state callback. With no active session nothing is queued and the action is dropped.
	 */
	void performPublish(PendingAction action){
		Session session = Session.getActiveSession();
		if (session != null) {
			ML.v("performPublish", "hasPublishPermission " + hasPublishPermission());
			if (!hasPublishPermission()) {
				addPendingAction(new PendingAction(PendingActionType.REQUEST_PERMS));
			}
			
			addPendingAction(action);
			
			hasPublishPermission();
		}
	}
	
	/**
	 * FIFO of work waiting for session callbacks; each OPENED or OPENED_TOKEN_UPDATED callback
	 * removes and runs one entry.
	 */
	Queue<PendingAction>  queue = new LinkedList<PendingAction>();
	/**
	 * An action type plus its argument. For POST_STATUS_UPDATE the argument is the ShareParameters
	 * to post, and it must be Serializable to be written by onSaveInstanceState.
	 */
	static class PendingAction{
		/**
		 * Shared placeholder that is saved for an empty queue; onSessionStateChange compares
		 * against it by identity.
		 */
		public static final PendingAction NONE = new PendingAction(PendingActionType.NONE);
		private PendingActionType type = PendingActionType.NONE;
		private Object arg = null;
	
		public PendingAction(PendingActionType type, Object arg){
			this.type = type;
			this.arg = arg;
		}
		
		@Override
		public String toString() {
			return "PendingAction["+type+","+arg+"]";
		};
		
		public PendingAction(PendingActionType type){
			this(type, null );
		}

		public PendingActionType getType() {
			return type;
		}
		
		public Object getArg() {
			return arg;
		}
	}

	/**
	 * Removes and returns the head, or null when the queue is empty.
	 */
	public PendingAction pollPendingAction(){
		ML.v("getPendingAction", "queue:" + queue);
		PendingAction ret = queue.poll();
		ML.v("getPendingAction", ""+ ret);
		return ret;
	}
	
	public void addPendingAction(PendingAction action){
		ML.v("addPendingAction", "" + action);
		queue.offer(action);
	}
	public void addPendingAction(PendingActionType action, Object arg){
		addPendingAction(new PendingAction(action, arg));		
	}
	public void addPendingAction(PendingActionType action){
		addPendingAction(action, null);
	}
	

	/**
	 * Runs exactly one queued action per call; an empty queue returns at once.
	 */
	void handlePendingAction() {
		PendingAction pendingAction = pollPendingAction();
		ML.v("handlePendingAction", ""+ pendingAction);
		
		if (pendingAction == null ) {
			return;
		}

		switch (pendingAction.getType()) {
		case POST_STATUS_UPDATE:
			feed(pendingAction);
			break;
		case REQUEST_PERMS:
			requestPerms();
			break;
		default:
			break;
		}

	}
	
	/**
	 * The result of this request comes back through onActivityResult and then the session
	 * callback, which runs the next queued action.
	 */
	private void requestPerms(){
		Session session = getSession();
		session.requestNewPublishPermissions(new Session.NewPermissionsRequest(
				getActivity(),PERMISSIONS));
	}
	
	/**
	 * Expects the action's argument to be ShareParameters. Without publish permission it only
	 * shows a toast and posts nothing. Otherwise the share fields fill the dialog's picture, link,
	 * name, caption and description, and the dialog's result is mapped to a PostStatus for
	 * onEvent.
	 */
	public void feed(PendingAction action){
		if(!hasPublishPermission()){
		    Toast.makeText(getActivity(),
		            "permission_not_granted",
		            Toast.LENGTH_SHORT).show();
		}else{
			ShareParameters params = (ShareParameters) action.getArg();
			Activity context = getActivity();
			 Bundle feedParams = new Bundle();
			    feedParams.putString("picture", params.getThumbUrl());
			    feedParams.putString("link", params.getUrl());
			    feedParams.putString("name", params.getTitle());
			    feedParams.putString("caption", params.getCaption());
			    feedParams.putString("description", params.getDescription());
			    ML.v("feed", "params "+ feedParams);
			    WebDialog feedDialog = (
			        new WebDialog.FeedDialogBuilder(context,
			            Session.getActiveSession(),
			            feedParams))
			        .setOnCompleteListener(new WebDialog.OnCompleteListener() {

			            @Override
			            public void onComplete(Bundle values,
			                FacebookException error) {
			            	
			            	PostStatus type;
			                if (error == null) {
			                    // A post id means the story was posted.
			                    final String postId = values.getString("post_id");
			                    if (postId != null) {
			                    	type = PostStatus.SUCCESS;
			                    } else {
			                        // User clicked the Cancel button
			                    	type = PostStatus.CANCELLED;
			                    }
			                } else if (error instanceof FacebookOperationCanceledException) {
			                    // User clicked the "x" button
			                	type = PostStatus.CANCELLED;
			                } else {
			                    // Generic, ex: network error
			                	type = PostStatus.ERROR;
			                }

			                onEvent(type, values);
			            }

			        })
			        .build();
			    feedDialog.show();
		}
	}
	
	public void onEvent(PostStatus type,  Bundle values){
		Activity activity = getActivity();
		switch (type) {
		 default:
			 return;
		 }
	}
	
	/**
	 * The post is not sent here: it waits in the queue until onSessionStateChange sees the opened
	 * session.
	 */
	@Override
	public void share(ShareParameters args) {
		promptLogin();
		performPublish(new PendingAction(PendingActionType.POST_STATUS_UPDATE, args));
	}
	
	/**
	 * The head is peeked before anything is polled. If an action other than the shared placeholder
	 * is waiting and the callback carries a cancel or authorization exception, login or permission
	 * was refused: PERMISSION_NOT_GRANTED is reported and the whole queue is dropped, including a
	 * post behind REQUEST_PERMS. Otherwise an opened or token-updated state dequeues and runs one
	 * action; other states leave the queue untouched.
	 */
	void onSessionStateChange(Session session, SessionState state, Exception exception) {
		final PendingAction peek = peekPendingAction();
		
		ML.v("onSessionStateChange", "exception "+ exception );
		ML.v("onSessionStateChange", "session "+ session);
		ML.v("onSessionStateChange", "state "+ state);
		ML.v("onSessionStateChange", "peek "+ peek);
		
		if(peek != null && peek != PendingAction.NONE
				&& (exception instanceof FacebookOperationCanceledException || exception instanceof FacebookAuthorizationException))
		{
			onEvent(PostStatus.PERMISSION_NOT_GRANTED, null);
			clearAllPendingActions();
		}else if (state == SessionState.OPENED_TOKEN_UPDATED || state == SessionState.OPENED) {
			handlePendingAction();
			if (exception != null) {
				exception.printStackTrace();
			}
		}
	}

	private String getString(int resId) {
		return getActivity().getString(resId);
	}
	
	private void clearAllPendingActions(){
		queue.clear();
	}
	
	/**
	 * Reads the head without removing it, unlike pollPendingAction.
	 */
	private PendingAction peekPendingAction(){
		return queue.peek();
	}
	
	/**
	 * An active session that is neither opened nor closed, such as the new one loadSavedSession
	 * creates, is opened with publish permission directly. Otherwise openActiveSession creates or
	 * reopens one with the login UI allowed. Both routes report back through callback.
	 */
	public void promptLogin() {
		Session session = Session.getActiveSession();
		ML.v("promptLogin", ""+ session);
		if (session != null && !session.isOpened() && !session.isClosed()){	
			Session.OpenRequest openRequest = 
				    new Session.OpenRequest(getActivity())
				        .setPermissions(PERMISSIONS)
				        .setCallback(callback);
			session.openForPublish(openRequest);
		}else{
			Session.openActiveSession(getActivity(), true, callback);
		}
	}
	
	/**
	 * Bundle keys for the queue head's type name and for its argument.
	 */
	private final String PENDING_ACTION_BUNDLE_KEY = "com.facebook.samples.hellofacebook:PendingAction";
	private final String PENDING_ACTION_ARG_BUNDLE_KEY = PENDING_ACTION_BUNDLE_KEY + "Arg";
	public void onSaveInstanceState(Bundle outState) {
		Session.saveSession(Session.getActiveSession(), outState);
		// This peeks, so the head stays queued for a helper that lives on. Its type and argument
		// are stored.
		PendingAction action = this.peekPendingAction();
		// An empty queue is saved as NONE
		if (action == null) {
			action = PendingAction.NONE;
		}
		outState.putString(PENDING_ACTION_BUNDLE_KEY, action.getType().name());
		outState.putSerializable(PENDING_ACTION_ARG_BUNDLE_KEY, (Serializable) action.getArg());
	}
	
	/**
	 * Passed to the open and restore calls so their state changes reach onSessionStateChange.
	 */
	private Session.StatusCallback callback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			onSessionStateChange(session, state, exception);
		}
	};
	
	protected Session getSession(){
		return Session.getActiveSession();
	}
	
	 /**
	  * Must be called from the host activity's onActivityResult. The session uses it to finish its
	  * login and permission dialogs, which then fires the session callback.
	  */
	 public void onActivityResult(int requestCode, int resultCode, Intent data){
		 Session session = getSession();
		 if (session != null) {
			 session.onActivityResult(getActivity(), requestCode, resultCode, data);
		 } 
	 }

	 
	/**
	 * Leaves an existing active session in place. Otherwise it restores one from the bundle
	 * written by onSaveInstanceState, falls back to a new unopened session, and makes that session
	 * active.
	 */
	public void loadSavedSession(Bundle savedInstanceState){
		Session session = Session.getActiveSession();
		if (session == null) {
			if (savedInstanceState != null) {
				session = Session.restoreSession(getActivity(), null, callback, savedInstanceState);
			}
			if (session == null) {
				session = new Session(getActivity());
			}
			Session.setActiveSession(session);
		}
	}
}
