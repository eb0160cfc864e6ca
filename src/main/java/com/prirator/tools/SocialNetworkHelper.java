/*
 * Base for sharing content to a social network. A subclass keeps the Activity given at
 * construction and implements share for a ShareParameters value. ShareParameters holds six
 * strings, set once in its constructor and exposed only through getters. It is Serializable, so it
 * can go wherever serializable values are accepted.
 */
package com.prirator.tools;

import android.app.Activity;

public abstract class SocialNetworkHelper {

  public static class ShareParameters implements java.io.Serializable {
    private String title;
    private String caption;
    private String description;
    private String thumbUrl;
    private String url;
    private String userMsgPreset;

    public ShareParameters(
            String title,
            String caption,
            String description,
            String thumbUrl,
            String url,
            String userMsgPreset) {
      this.title = title;
      this.caption = caption;
      this.description = description;
      this.thumbUrl = thumbUrl;
      this.url = url;
      this.userMsgPreset = userMsgPreset;
    }

    /**
     * Shows only the title, so two parameter sets with the same title print alike.
     */
    public String toString() {
      return "ShareParams:" + getTitle();
    }

    public String getTitle() {
      return title;
    }

    public String getCaption() {
      return caption;
    }

    public String getDescription() {
      return description;
    }

    public String getThumbUrl() {
      return thumbUrl;
    }

    public String getUrl() {
      return url;
    }

    public String getUserMsgPreset() {
      return userMsgPreset;
    }

  }

  private Activity activity;

  public SocialNetworkHelper(Activity acitivity) {
    this.activity = acitivity;
  }

  protected Activity getActivity() {
    return activity;
  }

  public abstract void share(ShareParameters param);
}
