package com.synerel.ableroad;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.synerel.ableroad.classes.User;

/**
 * Base of the screens that log in with Facebook. The subclass creates uiHelper with callback in
 * its onCreate; the later lifecycle steps are passed on to it here, and pendingAction is saved
 * with the instance state.
 */
public class FacebookBaseActivity extends ActionBarActivity {

	protected static final String PENDING_ACTION_BUNDLE_KEY = "com.facebook.samples.hellofacebook:PendingAction";

	/**
	 * What is left to do once the Facebook user is known.
	 */
	protected enum PendingAction {
		NONE,
		SAVE_USER
	}

	protected UiLifecycleHelper uiHelper;
	protected PendingAction pendingAction = PendingAction.NONE;
	protected GraphUser user;

	/**
	 * An opened session waits for its user to be stored (at once when the user is already known,
	 * else when the subclass calls handlePendingAction); a closed one forgets the user.
	 */
	protected Session.StatusCallback callback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			if (state.isOpened()) {
				pendingAction = PendingAction.SAVE_USER;
				if (user != null) {
					handlePendingAction();
				}
			} else if (state.isClosed()) {
				user = null;
				pendingAction = PendingAction.NONE;
			}
		}
	};

	protected void handlePendingAction() {
		PendingAction previouslyPendingAction = pendingAction;
		// cleared first, so the action runs once
		pendingAction = PendingAction.NONE;
		if (previouslyPendingAction == PendingAction.SAVE_USER && user != null) {
			User.setFBUser(getApplicationContext(), user);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		uiHelper.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		uiHelper.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		uiHelper.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		uiHelper.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// the Facebook login screen answers here
		uiHelper.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		uiHelper.onSaveInstanceState(outState);
		outState.putString(PENDING_ACTION_BUNDLE_KEY, pendingAction.name());
	}
}
