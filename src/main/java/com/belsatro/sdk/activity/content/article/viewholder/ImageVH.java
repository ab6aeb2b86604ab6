/*
 * Binds an image field to a BelsatroImageView that is also the item view. update applies the
 * margin, then works out the aspect ratio, crop, modifier and background color from the style,
 * with defaults when the style or a value is missing. It then chooses one of three backgrounds,
 * loads the image through the field's ImageChooser, caps the height for thumbnails, and adds a
 * click handler for full content views.
 */
package com.belsatro.sdk.activity.content.article.viewholder;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.OnBelsatroContentClick;
import com.belsatro.sdk.activity.content.article.ArticleViewHolder;
import com.belsatro.sdk.db.realm.model.article.ArticleFieldData;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.service.image.BelsatroImageView;
import com.belsatro.sdk.service.image.ImageChooser;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.engine.ViewUtilEngine;

public final class ImageVH extends ArticleViewHolder {

    public final BelsatroImageView imageView;


    public ImageVH(@NonNull View itemView) {
        super(itemView);
        imageView = (BelsatroImageView) itemView;
        imageView.setPassTouchTrough(false);
    }

    @NonNull
    @Override
    public View getCentralView() {
        return imageView;
    }

    @Override
    public void update(@NonNull ArticleFieldData data) {
        // Loads the image later through to(imageView), and receives the style's scale as its ratio
        // when one is set.
        final ImageChooser imageChooser = data.getImageChooser();
        BelsatroStyle style = data.getStyle();
        ViewUtilEngine viewEngine = BelsatroUtil.view(imageView);
        // A null margin is passed when there is no style, so margins from an earlier bind are
        // cleared.
        if (style != null) {
            viewEngine.applyMargin(style.getMargin());
        } else {
            viewEngine.applyMargin(null);
        }

        // These defaults hold when there is no style: no ratio, no crop or modifier, and a
        // transparent background.
        double ratio = 0;
        String crop = null;
        String modifier = null;
        int bgColor = Color.TRANSPARENT;
        if (style != null) {
            // Only a positive scale counts, so 0 or a negative value keeps ratio 0 and leaves the
            // chooser's own ratio alone.
            if (style.getScale() > 0) {
                ratio = style.getScale();
                imageChooser.setImageRatio(ratio);
            }
            crop = style.getImageCrop();
            modifier = style.getModifier();
            if (style.getBgColor() != null) {
                bgColor = BelsatroUtil.color().hexToColor(style.getBgColor());
            }
        }

        // An empty or "auto" crop becomes center_crop. With no modifier either, center_crop then
        // brings in square_modifier. For example, a style with neither value ends up with center
        // crop and modifier 2.
        if (CTextUtils.isEmpty(crop) || "auto".equals(crop)) {
            crop = "center_crop";
        }
        if (CTextUtils.isEmpty(modifier) && "center_crop".equalsIgnoreCase(crop)) {
            modifier = "square_modifier";
        }
        // For animations, the view's height is fixed from the chooser's ratio before loading,
        // which may be a ratio set from the style just above.
        boolean fillWhole = imageChooser.isAnimation();
        if (fillWhole) {
            viewEngine.setupViewHeight(imageChooser.getImageRatio());
        }

        int bindBg = 0;
        // Only circle_modifier sets a background drawable. It is tinted with bgColor below, so a
        // circle without a style bgColor is tinted transparent.
        if ("circle_modifier".equals(modifier)) {
            imageView.setImageModifiers(1);
            bindBg = R.drawable.circle_white_solid;
        } else if ("square_modifier".equals(modifier)) {
            imageView.setImageModifiers(2);
        } else {
            imageView.setImageModifiers(0);
        }
        imageView.setScaleType(BelsatroUtil.image().getScaleType(crop));
        // A ratio of 0 clears a scale left by an earlier bind.
        imageView.setImageScale(ratio);
        // Background order: a tinted circle wins over a style gradient, and a gradient wins over
        // the radius background. The last branch also runs with a null style.
        if (bindBg != 0) {
            imageView.setBackgroundResource(bindBg);
            ViewCompat.setBackgroundTintList(imageView, ColorStateList.valueOf(bgColor));
        } else if (style != null && style.getBgGradient() != null) {
            BelsatroUtil.view(imageView).setBackgroundGradient(style);
        } else {
            BelsatroUtil.view(imageView).applyRadiusBackground(style);
        }

        imageChooser.to(imageView);
        // Thumbnails are capped at twice the configured optimal content width; full views lift any
        // cap set by an earlier bind.
        if (isThumbnail()) {
            imageView.setMaxHeight(BelsatroSettings.config().getOptimalMaxContentWidth() * 2);
        } else {
            imageView.setMaxHeight(Integer.MAX_VALUE);
        }
        // The click listener is added only when none is set yet, so it is not replaced on a later
        // bind.
        if (!isThumbnail() && !imageView.hasOnClickListeners() && data.getImage() != null) {
            imageView.setOnClickListener(new OnBelsatroContentClick().setData(data.getImage()));
        }
    }
}
