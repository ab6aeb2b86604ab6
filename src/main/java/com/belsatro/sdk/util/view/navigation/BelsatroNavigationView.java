/*
 * Lays out one navigation button as a LinearLayout of an icon and a text, filled from a
 * BelsatroButtonConfig. setButtonConfig and setInToolbar redraw the content through updateContent,
 * setParentStyle and setTextColor recompute the text colour, and every click goes through
 * onNavigationClick. Until a config is set, both the content refresh and the click do nothing. A
 * click runs the config's listener, hands the entry to the OnNavigationDataListener, or opens it
 * through OnBelsatroContentClick.
 */
package com.belsatro.sdk.util.view.navigation;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belsatro.sdk.activity.content.OnBelsatroContentClick;
import com.belsatro.sdk.db.realm.model.app.BelsatroNavigationData;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.service.image.BelsatroImageService;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.engine.BelsatroUtil;

/**
 * One navigation button: icon and text from a {@link BelsatroButtonConfig} or its navigation
 * entry. A click runs the config's listener, or opens the entry.
 */
public class BelsatroNavigationView extends LinearLayout {

    private final ImageView iconView;
    private final TextView textView;

    @Nullable
    private BelsatroButtonConfig buttonConfig;
    @Nullable
    private OnNavigationDataListener onNavigationClickListener;
    @Nullable
    private BelsatroStyle parentStyle;
    @Nullable
    private Integer textColor;
    private boolean defaultToMainFrameIfNoScreenOrFrame = false;
    private boolean inToolbar = false;

    public BelsatroNavigationView(@NonNull Context context) {
        this(context, null);
    }

    public BelsatroNavigationView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        int padding = BelsatroUtil.view().dpToPx(8);
        setPadding(padding, padding, padding, padding);

        iconView = new ImageView(context);
        iconView.setAdjustViewBounds(true);
        int iconSize = BelsatroUtil.view().dpToPx(24);
        addView(iconView, new LayoutParams(iconSize, iconSize));

        textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setMaxLines(2);
        addView(textView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        setClickable(true);
        // Clicks anywhere on the layout, not only on the icon or text, reach onNavigationClick.
        setOnClickListener(this::onNavigationClick);
    }

    /**
     * Entries without a screen of their own are then given to the navigation click listener, to
     * be shown in the current screen.
     */
    public void setDefaultToMainFrameIfNoScreenOrFrame(boolean defaultToMainFrame) {
        this.defaultToMainFrameIfNoScreenOrFrame = defaultToMainFrame;
    }

    public void setOnNavigationClickListener(@Nullable OnNavigationDataListener listener) {
        this.onNavigationClickListener = listener;
    }

    /**
     * The text takes the style's text colour unless a colour is set.
     */
    public void setParentStyle(@Nullable BelsatroStyle style) {
        this.parentStyle = style;
        updateTextColor();
    }

    public void setTextColor(@Nullable Integer color) {
        this.textColor = color;
        updateTextColor();
    }

    public void setInToolbar(boolean inToolbar) {
        this.inToolbar = inToolbar;
        updateContent();
    }

    /**
     * Puts the text before the icon.
     */
    public void reverseLayout() {
        // Removing first and then adding at index 0 keeps the text first even if this runs more
        // than once.
        removeView(textView);
        addView(textView, 0);
    }

    public void setButtonConfig(@Nullable BelsatroButtonConfig buttonConfig) {
        this.buttonConfig = buttonConfig;
        updateContent();
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        setAlpha(selected ? 1f : 0.6f);
    }

    private void updateTextColor() {
        Integer color = textColor;
        // The style's text colour is only used when no colour is set and the style's colour string
        // is non-empty.
        if (color == null && parentStyle != null && !CTextUtils.isEmpty(parentStyle.getTextColor())) {
            color = BelsatroUtil.color().hexToColor(parentStyle.getTextColor());
        }
        // When neither source gives a colour, the TextView keeps its current colour; nothing is
        // reset.
        if (color != null) {
            textView.setTextColor(color);
        }
    }

    private void updateContent() {
        BelsatroButtonConfig config = buttonConfig;
        if (config == null) {
            // Nothing to show until a config is set, so setInToolbar before setButtonConfig only
            // stores the flag.
            return;
        }
        BelsatroNavigationData navData = config.getNavData();

        String text = config.getText();
        // Only a null text falls back to the entry's title; an empty text stays empty and hides
        // the TextView.
        if (text == null && navData != null) {
            text = navData.getTitle();
        }
        textView.setText(text);
        // Hidden when there is no text, or when shown in a toolbar with the config asking to hide
        // text there; the content description is set to the text either way.
        textView.setVisibility(CTextUtils.isEmpty(text) || (inToolbar && config.isHideTextInToolbar()) ? GONE : VISIBLE);
        setContentDescription(text);

        // Icon precedence: the config's drawable resource, then the entry's icon loaded through
        // its image chooser, else no icon and the icon view collapses.
        if (config.getImageRes() != 0) {
            BelsatroImageService.clearTag(iconView);
            iconView.setImageResource(config.getImageRes());
            iconView.setVisibility(VISIBLE);
        } else if (navData != null && navData.getIcon() != null) {
            navData.getIcon().getImageChooser().to(iconView);
            iconView.setVisibility(VISIBLE);
        } else {
            BelsatroImageService.clearTag(iconView);
            iconView.setImageDrawable(null);
            iconView.setVisibility(GONE);
        }
        // Applied after every branch, so a null tint also clears a tint left from an earlier
        // config.
        iconView.setImageTintList(config.getIconTint() != null ? ColorStateList.valueOf(config.getIconTint()) : null);
    }

    private void onNavigationClick(View v) {
        BelsatroButtonConfig config = buttonConfig;
        if (config == null) {
            return;
        }
        // A config listener takes over the click completely; the navigation entry is then ignored.
        if (config.getOnClickListener() != null) {
            config.getOnClickListener().onClick(v);
            return;
        }
        BelsatroNavigationData navData = config.getNavData();
        if (navData == null) {
            return;
        }
        // The entry goes to the listener only when a listener is set, the flag is on and the entry
        // has no screen key; the style's background colour goes with it, or null without a style.
        // Every other entry is opened through OnBelsatroContentClick.
        if (onNavigationClickListener != null && defaultToMainFrameIfNoScreenOrFrame && CTextUtils.isEmpty(navData.getScreenKey())) {
            onNavigationClickListener.onNavigationClick(parentStyle != null ? parentStyle.getBgColor() : null, navData);
        } else {
            new OnBelsatroContentClick().setData(navData).onClick(v);
        }
    }
}
