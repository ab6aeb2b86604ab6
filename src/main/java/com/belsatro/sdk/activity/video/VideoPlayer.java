package com.belsatro.sdk.activity.video;

import android.view.ViewGroup;

import com.belsatro.sdk.db.realm.model.BelsatroVideoData;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;

/**
 * A player that BelsatroVideoView hosts in its video frame: the embed view, or one made by the
 * app's BelsatroVideoPlayerFactory.
 */
public interface VideoPlayer {

    void attach(ViewGroup root);

    void detach(ViewGroup root);

    long getPosition();

    boolean isPlaying();

    void play();

    void pause();

    void seekTo(long time);

    void setFullScreenOnly(boolean fullScreenOnly);

    void setInFullScreen(boolean inFullScreen);

    void setStyle(BelsatroStyle style);

    void setThumbnail(BelsatroImageData image);

    void setVideo(BelsatroVideoData video);
}
