/*
 * Shows a field's text as HTML on a button, then applies the field's text style.
 */
package com.belsatro.sdk.activity.content.article;

import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;

import androidx.appcompat.widget.AppCompatButton;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.model.article.ArticleFieldData;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.util.engine.BelsatroUtil;

public final class ButtonViewHolder extends ArticleViewHolder {

    public final AppCompatButton button;

    public ButtonViewHolder(View itemView) {
        super(itemView);
        button = itemView.findViewById(R.id.button_content);
    }

    @Override
    public View getCentralView() {
        return button;
    }

    @Override
    public void update(ArticleFieldData field) {
        BelsatroUtil.text(button).html(field.getText());

        // The text is centred unless the style carries a non-empty gravity string. This differs
        // from the LEFT default that the adapter applies to the central view.
        int gravity = Gravity.CENTER;
        BelsatroStyle styles = field.getStyle();
        if (styles != null) {
            if (!TextUtils.isEmpty(styles.getGravity())) {
                gravity = BelsatroUtil.view().getGravity(styles);
            }
        }

        button.setGravity(gravity);

        BelsatroUtil.text(button).style(styles);


    }
}
