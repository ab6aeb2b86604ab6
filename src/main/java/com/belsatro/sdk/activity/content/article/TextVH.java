/*
 * Finds the text view with id text_content in the inflated layout and hands it each bound field.
 * getCentralView returns that text view rather than the item root.
 */
package com.belsatro.sdk.activity.content.article;

import android.view.View;

import androidx.annotation.NonNull;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.text.BelsatroTextView;
import com.belsatro.sdk.db.realm.model.article.ArticleFieldData;

/**
 * Shows a text field. All binding goes through the BelsatroTextView.
 */
public final class TextVH extends ArticleViewHolder {

    public final BelsatroTextView textView;


    public TextVH(@NonNull View itemView) {
        super(itemView);
        textView = itemView.findViewById(R.id.text_content);
    }

    @NonNull
    @Override
    public View getCentralView() {
        return textView;
    }

    @Override
    public void update(@NonNull ArticleFieldData data) {
        textView.bindArticleField(data);
    }
}
