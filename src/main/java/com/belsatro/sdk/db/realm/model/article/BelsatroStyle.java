/*
 * Holds one set of visual properties as a Realm object: colour, font, layout and image strings, a
 * gradient kept as raw JSON text, a background image, three rectangles for spacing and corners,
 * and numeric sizes. Only the background and text colours have setters. The numeric fields are
 * primitives, so a property missing from the data reads as 0, which falls in the unset range.
 */
package com.belsatro.sdk.db.realm.model.article;

import com.belsatro.sdk.db.realm.BelsatroRealm;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;

import com.google.gson.annotations.JsonAdapter;

import io.realm.RealmObject;

/**
 * How a view looks. Colours are hex strings; a value of 0 or less, or null, means unset
 * so the parent style applies.
 */
public class BelsatroStyle extends RealmObject {

    private String bgColor;
    private String textColor;
    private String primaryColor;
    private String secondaryColor;
    private String iconTint;
    private String fontKey;
    private String gravity;
    private String modifier;
    private String imageCrop;
    @JsonAdapter(BelsatroRealm.JsonTextAdapter.class)
    private String bgGradient;
    private BelsatroImageData bgImage;
    private BelsatroRectangle margin;
    private BelsatroRectangle padding;
    private BelsatroRectangle cornerRadii;
    /**
     * Alpha and scale are doubles that read 0.0 when the data leaves them out.
     */
    private double alpha;
    private double scale;
    private int elevation;
    private int size;
    private int textSize;
    private int width;
    private int height;
    private int maxLines;
    private int textLineHeight;
    /**
     * The only float property; it is 0f when the data leaves it out.
     */
    private float textLetterSpacing;

    public String getBgColor() {
        return bgColor;
    }

    /**
     * On a stored, managed style this must run inside a Realm write transaction.
     */
    public void setBgColor(String bgColor) {
        this.bgColor = bgColor;
    }

    public String getTextColor() {
        return textColor;
    }

    public void setTextColor(String textColor) {
        this.textColor = textColor;
    }

    public String getPrimaryColor() {
        return primaryColor;
    }

    public String getSecondaryColor() {
        return secondaryColor;
    }

    public String getIconTint() {
        return iconTint;
    }

    public String getFontKey() {
        return fontKey;
    }

    public String getGravity() {
        return gravity;
    }

    public String getModifier() {
        return modifier;
    }

    public String getImageCrop() {
        return imageCrop;
    }

    public String getBgGradient() {
        return bgGradient;
    }

    public BelsatroImageData getBgImage() {
        return bgImage;
    }

    public BelsatroRectangle getMargin() {
        return margin;
    }

    public BelsatroRectangle getPadding() {
        return padding;
    }

    public BelsatroRectangle getCornerRadii() {
        return cornerRadii;
    }

    public double getAlpha() {
        return alpha;
    }

    public double getScale() {
        return scale;
    }

    public int getElevation() {
        return elevation;
    }

    public int getSize() {
        return size;
    }

    public int getTextSize() {
        return textSize;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getMaxLines() {
        return maxLines;
    }

    public float getTextLetterSpacing() {
        return textLetterSpacing;
    }

    /**
     * Returns a boxed Integer made from the int field, so it is never null. An absent value comes
     * back as 0, not null.
     */
    public Integer getTextLineHeight() {
        return textLineHeight;
    }
}
