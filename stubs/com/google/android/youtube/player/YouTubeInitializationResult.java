/* Stand-in for the YouTube player API's initialization errors (the player can't be had here). */
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
	SUCCESS, SERVICE_MISSING, INTERNAL_ERROR
}
