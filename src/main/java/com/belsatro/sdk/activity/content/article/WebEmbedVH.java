/*
 * Shows embedded web content in a web embed view found by id in the inflated layout. update
 * forwards the field's web data, which may be null, on each bind.
 */
package com.belsatro.sdk.activity.content.article;

import android.graphics.Color;
import android.view.View;

import androidx.annotation.NonNull;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.model.article.ArticleFieldData;
import com.belsatro.sdk.db.realm.model.article.BelsatroWebContent;
import com.belsatro.sdk.util.view.web.BelsatroWebEmbedView;

public final class WebEmbedVH extends ArticleViewHolder {

    public final BelsatroWebEmbedView webEmbed;


    public WebEmbedVH(@NonNull View itemView) {
        super(itemView);
        webEmbed = itemView.findViewById(R.id.belsatro_web_content_web_embed_view);
        // Transparent so that whatever is behind the embed view shows through wherever the web
        // content draws nothing.
        webEmbed.setBackgroundColor(Color.TRANSPARENT);
    }

    @NonNull
    @Override
    public View getCentralView() {
        return webEmbed;
    }

    @Override
    public void update(@NonNull ArticleFieldData data) {
        BelsatroWebContent webData = data.getWebData();
        webEmbed.update(webData);
    }
}
