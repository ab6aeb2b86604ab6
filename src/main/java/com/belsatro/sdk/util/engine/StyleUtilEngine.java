package com.belsatro.sdk.util.engine;

import android.text.TextUtils;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.belsatro.sdk.db.realm.model.article.BelsatroRectangle;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.BelsatroResultModifier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Resolves style properties from baseStyle first, then from parent styles in styleOrderList order,
 * taking the first value each getter accepts. Colour getters scan parents first and then let
 * baseStyle override them.
 */
public class StyleUtilEngine {
    
    private BelsatroStyle baseStyle;

    /**
     * The order of tags to search. parentStyles may hold null for a tag, so every lookup lambda
     * must accept null.
     */
    private final List<String> styleOrderList = new ArrayList<>();
    private final Map<String, BelsatroStyle> parentStyles = new HashMap<>();

    /**
     * Need to override a non-null style to baseStyle.
     *
     * @param baseStyle style to use as first picked but last in order.
     */
    public StyleUtilEngine(BelsatroStyle baseStyle) {
        this.baseStyle = baseStyle;
    }

    /**
     * Empty definition to override baseStyle to replace later.
     */
    public StyleUtilEngine() {
    }

    /**
     * Looping through styleOrderList and returns onModify return value for not null parent style objects.
     * Null value returned by onModify continues looping.
     *
     * @param onModify can return null, then continues looping trough styleOrderList.
     * @param <Result> result for this modifier returned result.
     * @return result that is not null for the first parent style.
     */
    private <Result> Result handleParentStyles(BelsatroResultModifier<BelsatroStyle, Result> onModify) {
        // A listed tag whose style is null or absent from the map is passed to onModify as null.
        for (String key : styleOrderList) {
            BelsatroStyle parentStyle = parentStyles.get(key);
            Result result = onModify.onModify(parentStyle);
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    private boolean isTextSizeOk(@Nullable Integer textSize) {
        // Sizes of 0 and 1 are rejected as unset. For example, a base size of 1 falls through to
        // the parents and then to def.
        return textSize != null && textSize > 1;
    }

    /**
     * Add StyleUtilEngine object to be used.
     *
     * @param tag   tag for this style. If duplicate tag, then the style will replace existing and order will be retained.
     * @param style style for the tag.
     * @return this for chaining.
     */
    public StyleUtilEngine addParentStyle(String tag, @Nullable BelsatroStyle style) {
        // Override old.
        if (style != null && !styleOrderList.contains(tag)) {
            // A null style never adds a tag but still overwrites the map entry. An already listed
            // tag then resolves to null.
            styleOrderList.add(tag); // appended last in order
        }
        parentStyles.put(tag, style);
        return this;
    }

    /**
     * Add StyleUtilEngine object to be used.
     *
     * @param tag   tag for this style. If duplicate tag, then the old style will be removed and this will be added at the given order index.
     * @param index index in order list, 0 first.
     * @param style style for the tag.
     * @return this for chaining.
     */
    public StyleUtilEngine addParentStyle(int index, String tag, @Nullable BelsatroStyle style) {
        // Override old.
        if (style != null) {
            // index applies to the list after removal and must be between 0 and its size, or
            // List.add throws IndexOutOfBoundsException.
            styleOrderList.remove(tag);
            styleOrderList.add(index, tag);
        }
        parentStyles.put(tag, style);
        return this;
    }

    /**
     * Clear any styles added and start over. You may want to still call setStyle(style) method to override first style.
     */
    public void clearParentStyles() {
        // baseStyle is kept.
        parentStyles.clear();
        styleOrderList.clear();
    }

    /**
     * @return alpha value (def 1)
     */
    public float getAlpha() {
        return getAlpha(1);
    }

    /**
     * @param def default
     * @return alpha
     */
    public float getAlpha(float def) {
        // Zero and negative values mean unset, so an alpha of 0 cannot be expressed and falls back
        // to the parents, then to def.
        double value = baseStyle != null ? baseStyle.getAlpha() : 0;
        // Check others style if not fails validation.
        if (value <= 0) {
            Double parentValue = handleParentStyles(style -> {
                if (style != null) {
                    double alpha = style.getAlpha();
                    if (alpha > 0) return alpha;
                }
                return null;
            });
            if (parentValue != null && parentValue > 0) value = parentValue;
        }
        return (float) (value <= 0 ? def : value);
    }

    /**
     * @param def default color
     * @return color
     */
    public int getBackgroundColor(int def) {
        String result = baseStyle != null ? baseStyle.getBgColor() : null;
        // Check others style if not fails validation.
        if (result == null) {
            // Only null counts as missing; any string a parent holds is handed to hexToColor.
            result = handleParentStyles(style -> style != null ? style.getBgColor() : null);
        }
        return result != null ? BelsatroUtil.color().hexToColor(result) : def;
    }

    /**
     * @return Rect or null
     */
    public BelsatroRectangle getCornerRadii() {
        BelsatroRectangle result = baseStyle != null ? baseStyle.getCornerRadii() : null;
        if (result == null) {
            // The first non-null rectangle is returned whole; corners are not merged across
            // styles.
            result = handleParentStyles(literal -> literal != null ? literal.getCornerRadii() : null);
        }
        return result;
    }

    /**
     * @param def default
     * @return elevation
     */
    public int getElevation(int def) {
        // Zero elevation counts as unset, so a parent's positive value or def wins over it.
        int value = baseStyle != null ? baseStyle.getElevation() : 0;
        // Check others style if not fails validation.
        if (value <= 0) {
            Integer parentValue = handleParentStyles(style -> {
                if (style != null) {
                    int elevation = style.getElevation();
                    if (elevation > 0) return elevation;
                }
                return null;
            });
            if (parentValue != null && parentValue > 0) value = parentValue;
        }
        return value <= 0 ? def : value;
    }

    /**
     * @param def default key
     * @return font key
     */
    public String getFontKey(String def) {
        String result = baseStyle != null ? baseStyle.getFontKey() : null;
        // Check others style if not fails validation.
        if (CTextUtils.isEmpty(result)) {
            // Empty font keys are skipped as well as null ones.
            result = handleParentStyles(style -> {
                if (style != null) {
                    String fontKey = style.getFontKey();
                    if (!CTextUtils.isEmpty(fontKey)) return fontKey;
                }
                return null;
            });
        }
        return !CTextUtils.isEmpty(result) ? result : def;
    }

    /**
     * @param def default color
     * @return tint color
     */
    public int getIconTint(int def) {
        String result = baseStyle != null ? baseStyle.getIconTint() : null;
        if (result == null) {
            result = handleParentStyles(style -> style != null ? style.getIconTint() : null);
        }
        return result != null ? BelsatroUtil.color().hexToColor(result) : def;
    }

    /**
     * @param def default scale
     * @return scale type
     */
    public ImageView.ScaleType getImageCrop(ImageView.ScaleType def) {
        // Only baseStyle is consulted; parent styles are ignored for crop.
        if (baseStyle == null) return def;
        String cropStr = baseStyle.getImageCrop();
        if (!TextUtils.isEmpty(cropStr)) {
            return BelsatroUtil.image().getScaleType(cropStr);
        }
        return def;
    }

    /**
     * @param def default
     * @return height
     */
    public int getLineHeight(int def) {
        Integer result = baseStyle != null ? baseStyle.getTextLineHeight() : null;
        // Base values below 1 are ignored. If no parent has a positive height, the result is null
        // and def is returned.
        if (result == null || result < 1) {
            result = handleParentStyles(style -> {
                if (style != null) {
                    int lineHeight = style.getTextLineHeight();
                    if (lineHeight > 0) return lineHeight;
                }
                return null;
            });
        }
        return result == null || result <= 0 ? def : result;
    }

    /**
     * @return rect or null
     */
    public BelsatroRectangle getMargin() {
        BelsatroRectangle result = baseStyle != null ? baseStyle.getMargin() : null;
        if (result == null) {
            result = handleParentStyles(style -> style != null ? style.getMargin() : null);
        }
        return result;
    }

    /**
     * @param def default modifier
     * @return modifier
     */
    public String getModifier(String def) {
        String result = baseStyle != null ? baseStyle.getModifier() : null;
        // Check others style if not fails validation.
        if (CTextUtils.isEmpty(result)) {
            // Parents are searched when the base modifier is null or empty, and the first non-null
            // parent value is used as is.
            result = handleParentStyles(style -> style != null ? style.getModifier() : null);
        }
        return result != null ? result : def;
    }

    /**
     * @return rect or null
     */
    public BelsatroRectangle getPadding() {
        BelsatroRectangle result = baseStyle != null ? baseStyle.getPadding() : null;
        if (result == null) {
            result = handleParentStyles(style -> style != null ? style.getPadding() : null);
        }
        return result;
    }

    /**
     * @param def default color
     * @return color
     */
    public int getPrimaryColor(int def) {
        Integer result = handleParentStyles(style -> {
            if (style != null) {
                // A parent colour equal to def cannot be told apart from an invalid one, so it is
                // skipped and the next parent is tried.
                int hexToColor = BelsatroUtil.color().hexToColor(style.getPrimaryColor(), def);
                // Hex to color default is def, it is invalid value if not different.
                if (hexToColor != def) {
                    return hexToColor;
                }
            }
            return null;
        });
        // The parent colour, or def, becomes the fallback when parsing baseStyle's colour, so a
        // valid base colour always wins.
        result = result != null ? result : def;
        // Check others style if not fails validation.
        return baseStyle != null ? BelsatroUtil.color().hexToColor(baseStyle.getPrimaryColor(), result) : result;
    }

    /**
     * @param def default color
     * @return color
     */
    public int getSecondaryColor(int def) {
        Integer result = handleParentStyles(style -> {
            if (style != null) {
                int hexToColor = BelsatroUtil.color().hexToColor(style.getSecondaryColor(), def);
                // Hex to color default is def, it is invalid value if not different.
                if (hexToColor != def) {
                    return hexToColor;
                }
            }
            return null;
        });
        // Same precedence as the primary colour: a valid baseStyle colour overrides the parent
        // result.
        result = result != null ? result : def;
        // Check others style if not fails validation.
        return baseStyle != null ? BelsatroUtil.color().hexToColor(baseStyle.getSecondaryColor(), result) : result;
    }

    /**
     * @param def default
     * @return size
     */
    public int getSize(int def) {
        // Zero size counts as unset, so a parent's positive value or def is used instead.
        int value = baseStyle != null ? baseStyle.getSize() : 0;
        // Check others style if not fails validation.
        if (value <= 0) {
            Integer parentValue = handleParentStyles(style -> {
                if (style != null) {
                    int size = style.getSize();
                    if (size > 0) return size;
                }
                return null;
            });
            if (parentValue != null && parentValue > 0) value = parentValue;
        }
        return value <= 0 ? def : value;
    }

    /**
     * @param def default color
     * @return color
     */
    public int getTextColor(int def) {
        // Same scheme as the primary colour: parents are scanned first, and a valid baseStyle
        // colour overrides them at the end.
        Integer result = handleParentStyles(style -> {
            if (style != null) {
                int hexToColor = BelsatroUtil.color().hexToColor(style.getTextColor(), def);
                // Hex to color default is def, it is invalid value if not different.
                if (hexToColor != def) {
                    return hexToColor;
                }
            }
            return null;
        });
        result = result != null ? result : def;
        return baseStyle != null ? BelsatroUtil.color().hexToColor(baseStyle.getTextColor(), result) : result;
    }

    /**
     * @param def default
     * @return text size
     */
    public int getTextSize(int def) {
        Integer textSize = baseStyle != null ? baseStyle.getTextSize() : null;
        if (!isTextSizeOk(textSize)) {
            textSize = handleParentStyles(literal -> {
                if (literal != null) {
                    Integer value = literal.getTextSize();
                    if (isTextSizeOk(value)) return value;
                }
                return null;
            });
        }
        // A null or non-positive result returns def.
        return textSize == null || textSize <= 0 ? def : textSize;
    }

    /**
     * Override style object to check first.
     *
     * @param baseStyle use as first object if not fails validation.
     * @return this for chain.
     */
    public StyleUtilEngine setStyle(BelsatroStyle baseStyle) {
        // Replaces only the base style; parent styles and their order stay.
        this.baseStyle = baseStyle;
        return this;
    }
}
