/* Stand-in for the YouTube player API's player interface (the player can't be had here). */
package com.google.android.youtube.player;

public interface YouTubePlayer {
	int FULLSCREEN_FLAG_CONTROL_ORIENTATION = 1;

	interface Provider {
	}

	interface OnInitializedListener {
		void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

		void onInitializationFailure(Provider provider, YouTubeInitializationResult errorReason);
	}

	interface OnFullscreenListener {
		void onFullscreen(boolean isFullscreen);
	}

	int getFullscreenControlFlags();

	void setFullscreenControlFlags(int flags);

	void cueVideo(String videoId);

	void setOnFullscreenListener(OnFullscreenListener listener);

	void setFullscreen(boolean fullscreen);
}
