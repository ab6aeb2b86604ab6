package com.belsatro.sdk.util.view.contest.skin.component;

import android.widget.ImageView;

import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.engine.StyleUtilEngine;
import com.belsatro.sdk.util.view.image.BelsatroModifiableImageView;

/**
 * Loads the participant image and applies crop, shape modifier and icon tint from the style.
 */
public class ParticipantSkinImage implements SkinComponent {

    private boolean isIcon = false;
    private int iconTint = 0;

    private final BelsatroModifiableImageView imageView;

    private ImageView.ScaleType defaultScaleType = ImageView.ScaleType.CENTER_CROP;
    private int defaultImageModifier = 0;

    public ParticipantSkinImage(BelsatroModifiableImageView imageView) {
        this.imageView = imageView;
    }

    @Override
    public void onUpdate(BelsatroParticipantData participantData, BelsatroContestData contestData) {
        BelsatroImageData image = participantData.getImage();
        isIcon = false;
        if(image != null) {
            // Images with alpha are treated as icons that may be tinted. A null image is not
            // treated as an icon.
            isIcon = image.hasAlpha();
        }
        participantData.getImageChooser().to(imageView);
        imageView.setTag(participantData.getImageKey());
        // The style comes before the data, so the tint is set here, once the icon flag is known.
        // A tint of 0 means the style gives none. Non-icons and untinted icons get the filter
        // cleared so a tint from an earlier update is not kept.
        if (isIcon && iconTint != 0) {
            imageView.setColorFilter(iconTint);
        } else {
            imageView.setColorFilter(null);
        }
    }

    @Override
    public void onUpdateStyle(StyleUtilEngine styleUtilEngine) {
        ImageView.ScaleType imageCrop = styleUtilEngine.getImageCrop(defaultScaleType);
        imageView.setScaleType(imageCrop);
        String modifierId = styleUtilEngine.getModifier(null);
        // With no default modifier and no style modifier, a center-crop image gets the square
        // modifier. Other scale types fall through to the default of 0.
        if (defaultImageModifier == 0 && CTextUtils.isEmpty(modifierId)) {
            if (ImageView.ScaleType.CENTER_CROP.equals(imageCrop)) {
                modifierId = "square_modifier";
            }
        }
        // 1 = circle modifier, 2 = square modifier
        if ("circle_modifier".equals(modifierId)) {
            imageView.setImageModifiers(1);
        } else if ("square_modifier".equals(modifierId)) {
            imageView.setImageModifiers(2);
        } else {
            // A missing or unknown modifier id uses the value from setDefaultImageModifier.
            imageView.setImageModifiers(defaultImageModifier);
        }
        iconTint = styleUtilEngine.getIconTint(0);
    }

    public ParticipantSkinImage setDefaultImageModifier(int imageModifiers) {
        defaultImageModifier = imageModifiers;
        return this;
    }

    public ParticipantSkinImage setDefaultScaleType(ImageView.ScaleType defaultScaleType) {
        this.defaultScaleType = defaultScaleType;
        return this;
    }
}
