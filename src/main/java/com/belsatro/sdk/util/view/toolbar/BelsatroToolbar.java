/*
 * A card that inflates an app bar holding a Toolbar, a large title and subtitle, an icon image, a
 * background image and a right-hand navigation button. When its context is a
 * BelsatroScreenActivity, it installs the Toolbar as that activity's support action bar with an up
 * arrow. Up clicks, menus and the status bar colour are forwarded to that activity, and each such
 * call does nothing when there is none. setupToolbar(BelsatroToolbarData) applies style data:
 * elevation, background, a contrast colour for text and the navigation icon, and either a centred
 * mode using the large title views or a default mode using the Toolbar's own title.
 * navigationIconColor and backgroundColor persist between calls and are reapplied when the icon or
 * drawer toggle changes.
 */
package com.belsatro.sdk.util.view.toolbar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.core.widget.TextViewCompat;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.BelsatroBaseActivity;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.activity.contest.ColorParser;
import com.belsatro.sdk.db.realm.model.app.BelsatroNavigationBlockData;
import com.belsatro.sdk.db.realm.model.app.BelsatroToolbarData;
import com.belsatro.sdk.db.realm.model.article.BelsatroRectangle;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.belsatro.sdk.service.image.BelsatroImageService;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.view.BelsatroLifecycleCardView;
import com.belsatro.sdk.util.view.navigation.BelsatroButtonConfig;
import com.belsatro.sdk.util.view.navigation.BelsatroNavigationView;
import com.google.android.material.appbar.AppBarLayout;

public class BelsatroToolbar extends BelsatroLifecycleCardView {

    protected Toolbar toolbar;
    protected ImageView toolbarImage;
    protected ImageView toolbarBackgroundImage;
    protected AppBarLayout toolbarAppBar;
    protected TextView toolbarBigTitle;
    protected TextView toolbarBigSubTitle;

    private ActionBarDrawerToggle drawerToggle;
    /**
     * Last colour applied to the navigation icon; setDrawerToggle reapplies it so that a toggle
     * attached later gets the same tint.
     */
    private int navigationIconColor;
    private BelsatroNavigationView rightButton;

    /**
     * Starts from the default screen background colour and is replaced only when a style carries a
     * non-empty background colour, so an unstyled setupToolbar call keeps the previous value.
     */
    private int backgroundColor = BelsatroSettings.getColor(R.color.belsatro_screen_default_background_color);

    public BelsatroToolbar(@NonNull Context context) {
        super(context);
        init(context);
    }

    public BelsatroToolbar(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BelsatroToolbar(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.belsatro_toolbar_layout, this, true);

        toolbarAppBar = findViewById(R.id.belsatro_toolbar_app_bar);
        toolbar = findViewById(R.id.belsatro_toolbar);
        rightButton = findViewById(R.id.belsatro_toolbar_top_right_button);

        toolbarBigTitle = findViewById(R.id.belsatro_toolbar_big_title);
        toolbarBigSubTitle = findViewById(R.id.belsatro_toolbar_big_sub_title);
        toolbarImage = findViewById(R.id.belsatro_toolbar_image);
        toolbarBackgroundImage = findViewById(R.id.belsatro_toolbar_background_image);

        // Up clicks go to the host activity's onUpClick unless setNavigationOnClickListener
        // replaces this listener.
        toolbar.setNavigationOnClickListener(view -> onUpClick());

        // Black and gray are only starting colours; setupToolbar(data) overwrites both with the
        // style colour or the contrast colour.
        toolbar.setTitleTextColor((Color.BLACK));
        toolbar.setSubtitleTextColor(Color.GRAY);

        setupToolbar();
    }

    private void setupToolbar() {
        rightButton.setOrientation(LinearLayout.HORIZONTAL);
        rightButton.reverseLayout();
        // The button is prepared for toolbar use here and stays hidden until setRightButton
        // supplies a non-null config.
        rightButton.setVisibility(GONE);
        rightButton.setInToolbar(true);

        // Inflation and button setup happen whatever the host is; only installing the action bar
        // needs the activity.
        final AppCompatActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.setSupportActionBar(toolbar);

        final ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }


    private BelsatroScreenActivity getActivity() {
        final Context context = getContext();
        // Only a context that is itself a BelsatroScreenActivity counts; a wrapping context is not
        // unwrapped. A null result turns every activity-dependent call into a no-op.
        if (context instanceof BelsatroScreenActivity) {
            return (BelsatroScreenActivity) context;
        }
        return null;
    }

    private void onUpClick() {
        final BelsatroBaseActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.onUpClick();
    }

    private void updateNavigationIconColor(int color) {
        // The drawer toggle draws its own arrow drawable, so it is tinted separately from the
        // Toolbar's navigation icon.
        if (drawerToggle != null) {
            drawerToggle.getDrawerArrowDrawable().setColor(color);
        }

        Drawable navigationIcon = toolbar.getNavigationIcon();
        if (navigationIcon != null) {
            // mutate gives this icon its own drawable state, so the colour filter does not spread
            // to other drawables loaded from the same resource; setting it back makes the Toolbar
            // use the mutated copy.
            navigationIcon = navigationIcon.mutate();
            navigationIcon.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }

        toolbar.setNavigationIcon(navigationIcon);
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public ActionBarDrawerToggle getDrawerToggle() {
        return drawerToggle;
    }

    public void setDrawerToggle(ActionBarDrawerToggle drawerToggle) {
        this.drawerToggle = drawerToggle;
        updateNavigationIconColor(navigationIconColor);
    }

    public void setMenu(BelsatroNavigationBlockData menu) {
        // Without a screen activity the menu is dropped.
        final BelsatroScreenActivity activity = getActivity();
        if (activity != null) {
            activity.setMenu(menu);
        }
    }

    public void setNavigationIconColor(int color) {
        this.navigationIconColor = color;
        updateNavigationIconColor(navigationIconColor);
    }

    public void setNavigationOnClickListener(OnClickListener clickListener) {
        toolbar.setNavigationOnClickListener(clickListener);
    }

    public void setRightButton(final BelsatroButtonConfig buttonConfig) {
        this.rightButton.setButtonConfig(buttonConfig);
        // A null config is still passed to the button, and the button is then hidden.
        this.rightButton.setVisibility(buttonConfig != null ? VISIBLE : GONE);
    }

    public void setStatusBarColor(int color) {
        // Ignored without a screen activity; setupToolbar(data) calls this with the background
        // darkened by getDarkerColor at 0.80.
        final BelsatroScreenActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        BelsatroUtil.view().setStatusBarColor(activity, color);
    }

    public void setSubtitle(String subtitle) {
        toolbar.setSubtitle(subtitle);
    }

    public void setTitle(String title) {
        toolbar.setTitle(title);
    }

    public void setupToolbar(BelsatroToolbarData data) {
        // Without a screen activity nothing changes, not even visibility; with one, null data
        // hides the whole toolbar.
        final AppCompatActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        if (data == null) {
            setVisibility(GONE);
            return;
        }

        int elevation;
        int textSize = 0;
        int gravity = 0;
        BelsatroRectangle padding = null;

        int defaultContrast;
        // If we have a style, use colors and padding from it
        final int defaultElevation = BelsatroUtil.view().dpToPx(4.0f);
        final BelsatroStyle style = data.getStyle();
        Integer textColor = null;
        Integer iconTextColor = null;

        if (style != null) {
            rightButton.setParentStyle(style);

            if (style.getElevation() == 0) {
                elevation = defaultElevation;
            } else {
                elevation = BelsatroUtil.view().dpToPx(Math.max(style.getElevation(), 0));
            }

            // Background image
            if (style.getBgImage() != null) {
                // With no background image, the old bitmap and its image-service tag are cleared
                // so that the previous call's image does not stay.
                style.getBgImage().getImageChooser().to(toolbarBackgroundImage);
            } else {
                toolbarBackgroundImage.setImageBitmap(null);
                BelsatroImageService.clearTag(toolbarBackgroundImage);
            }

            // Background color
            if (!TextUtils.isEmpty(style.getBgColor())) {
                // The field is assigned before getContrastColor runs, so the contrast follows the
                // new background.
                backgroundColor = BelsatroUtil.color().hexToColor(style.getBgColor());
            }

            gravity = BelsatroUtil.view().getGravity(style);
            padding = style.getPadding();
            defaultContrast = BelsatroUtil.color().getContrastColor(backgroundColor);

            if (!TextUtils.isEmpty(style.getTextColor())) {
                textColor = BelsatroUtil.color().hexToColor(style.getTextColor());
            }
            final String hexIconColor = style.getIconTint();
            if (!TextUtils.isEmpty(hexIconColor)) {
                // The icon tint stays null without a style or tint value, and it is applied only
                // to icons whose image data has alpha.
                iconTextColor = ColorParser.parseHexColor(hexIconColor);
            }

            // textSize stays 0 without a style, which selects auto-sizing for the centred title
            // below.
            textSize = style.getTextSize();
        } else {
            elevation = defaultElevation;
            defaultContrast = BelsatroUtil.color().getContrastColor(backgroundColor);
        }

        // The navigation icon always takes the contrast colour here, replacing any earlier
        // setNavigationIconColor value; text uses that colour only when the style gives none.
        navigationIconColor = defaultContrast;
        // set text colors
        if (textColor == null) {
            textColor = defaultContrast;
        }

        // Setup default colors
        updateNavigationIconColor(navigationIconColor);
        toolbarBackgroundImage.setBackgroundColor(backgroundColor);

        // Setting status bar to darker color
        setStatusBarColor(BelsatroUtil.color().getDarkerColor(backgroundColor, 0.80f));

        // Setting elevation to app bar
        ViewCompat.setElevation(toolbarAppBar, elevation);

        // Both title sources are reset and the action bar's own title display is turned off before
        // one of the two text modes below fills them.
        toolbar.setTitle(null);
        toolbar.setSubtitle(null);
        final ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
        }

        // Icon
        final BelsatroImageData iconImage = data.getImage();

        if (iconImage != null) {
            // An icon hides the large titles here, but the centred branch below runs later and
            // shows the large title again.
            iconImage.getImageChooser().to(toolbarImage);
            toolbarBigTitle.setText(null);
            toolbar.setSubtitle(null);

            toolbarBigTitle.setVisibility(GONE);
            toolbarBigSubTitle.setVisibility(GONE);

            toolbarImage.setVisibility(VISIBLE);
            if (iconImage.hasAlpha()) {
                BelsatroUtil.image(toolbarImage).changeIconTint(iconTextColor);
            } else {
                BelsatroUtil.image(toolbarImage).changeIconTint(null);
            }
        } else {
            // Without an icon, the drawable and its image-service tag are cleared so that an
            // earlier icon does not remain.
            toolbarImage.setVisibility(GONE);
            toolbarImage.setImageDrawable(null);
            BelsatroImageService.clearTag(toolbarImage);
        }

        // Texts
        if (gravity == Gravity.CENTER) {
            // Centre gravity uses the large title views and pins the icon to the start; any other
            // gravity, including 0 when there is no style, uses the Toolbar's own title and
            // subtitle with a centred icon.
            toolbarImage.setScaleType(ImageView.ScaleType.FIT_START);
            final String subtitle = data.getSubtitle();

            toolbarBigTitle.setVisibility(VISIBLE);
            toolbarBigSubTitle.setVisibility(TextUtils.isEmpty(subtitle) ? GONE : VISIBLE);

            toolbarBigSubTitle.setText(subtitle);
            // A size above 1 turns auto-sizing off and sets a fixed size, so 18 becomes spToPx(18)
            // pixels; 0 or 1 lets the title auto-size uniformly.
            if (textSize > 1) {
                TextViewCompat.setAutoSizeTextTypeWithDefaults(toolbarBigTitle, TextView.AUTO_SIZE_TEXT_TYPE_NONE);
                toolbarBigTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, BelsatroUtil.text().spToPx(textSize));
            } else {
                TextViewCompat.setAutoSizeTextTypeWithDefaults(toolbarBigTitle, TextView.AUTO_SIZE_TEXT_TYPE_UNIFORM);
            }
            TextViewCompat.setAutoSizeTextTypeWithDefaults(toolbarBigSubTitle, TextView.AUTO_SIZE_TEXT_TYPE_UNIFORM);
            toolbarBigTitle.setText(data.getTitle());

        } else {
            toolbarImage.setVisibility(VISIBLE);
            toolbarImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
            toolbarBigTitle.setVisibility(GONE);
            toolbarBigSubTitle.setVisibility(GONE);
            toolbar.setTitle(data.getTitle());
            toolbar.setSubtitle(data.getSubtitle());
        }

        // Set color for big title and big sub title
        toolbarBigTitle.setTextColor(textColor);
        toolbarBigSubTitle.setTextColor(textColor);

        // Set colors for toolbar title and subtitle
        toolbar.setTitleTextColor(textColor);
        toolbar.setSubtitleTextColor(textColor);

        // The right button follows the same text colour as the titles.
        rightButton.setTextColor(textColor);

        // Apply padding
        BelsatroUtil.view(toolbarImage).applyPadding(padding);

        // Refresh app bar layout
        toolbarAppBar.requestLayout();
        // The app bar is laid out again and redrawn so that the new elevation, texts and
        // visibilities take effect; postInvalidate queues the redraw on the UI thread.
        toolbarAppBar.forceLayout();
        toolbarAppBar.postInvalidate();
    }

}
