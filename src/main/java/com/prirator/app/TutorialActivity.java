package com.prirator.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.prirator.view.TutorialViews;

/**
 * The manual: the main tutorial pages, closing after the last one clears its view.
 */
public class TutorialActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final FrameLayout root = new FrameLayout(this);
		setContentView(root);

		// Each page replaces the previous one at once, so the root is empty only after the last.
		root.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
			@Override
			public void onChildViewAdded(View parent, View child) {
			}

			@Override
			public void onChildViewRemoved(View parent, View child) {
				root.post(new Runnable() {
					@Override
					public void run() {
						if (root.getChildCount() == 0) {
							finish();
						}
					}
				});
			}
		});
		new TutorialViews(this, root, getLayoutInflater()).showTutorial(0);
	}
}
