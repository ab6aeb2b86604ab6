/*
 * Shows a video field in a holder whose item view is the video view itself. update passes the
 * field's video data, which may be null, to that view on every bind.
 */
package com.belsatro.sdk.activity.content.article;

import android.view.View;

import androidx.annotation.NonNull;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.video.BelsatroVideoView;
import com.belsatro.sdk.db.realm.model.BelsatroVideoData;
import com.belsatro.sdk.db.realm.model.article.ArticleFieldData;

public final class VideoVH extends ArticleViewHolder {

    public final BelsatroVideoView videoView;


    public VideoVH(@NonNull BelsatroVideoView itemView) {
        super(itemView);
        // Tags the item as part of the content, set once here so that it holds for every later
        // bind.
        itemView.setTag(R.id.belsatro_tag_part_of_content, true);
        videoView = itemView;
    }

    @NonNull
    @Override
    public View getCentralView() {
        return videoView;
    }

    @Override
    public void update(@NonNull ArticleFieldData data) {
        BelsatroVideoData video = data.getVideo();
        videoView.setVideoData(video);
    }
}
