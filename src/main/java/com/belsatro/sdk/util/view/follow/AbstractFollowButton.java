/*
 * Provides the base for follow buttons: a RelativeLayout that inflates a layout holding an
 * AppCompatButton and a ProgressBar spinner, and keeps the follow state in the button's selected
 * flag. showLoadSpinner disables and blanks the button while a request runs, and
 * displayAndSetFollowing restores it with the matching text and color. implementStyle recolors the
 * button's StateListDrawable background by finding the selected and deselected child layers by
 * layer id and changing their GradientDrawable fill and stroke and the ripple color. Subclasses
 * supply onClick, which init registers on the inner button.
 */
package com.belsatro.sdk.util.view.follow;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.util.engine.BelsatroUtil;

public abstract class AbstractFollowButton extends RelativeLayout implements View.OnClickListener {

    protected AppCompatButton button;
    protected ProgressBar spinner;
    /**
     * Field initializers run after the super constructor has stored the context, so getContext()
     * is already usable here.
     */
    protected String followText = getContext().getString(R.string.belsatro_follow);
    protected String followingText = getContext().getString(R.string.belsatro_following);
    /**
     * Used for text and spinner tint when the button is selected (following); colorNotFollowing is
     * used otherwise.
     */
    protected int colorFollowing;
    protected int colorNotFollowing;

    public AbstractFollowButton(Context context) {
        super(context);
        init();
    }

    public AbstractFollowButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AbstractFollowButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Clipping is turned off so children can draw outside their bounds, and the container
        // itself is not clickable or focusable, so touches reach the inner button.
        setClipChildren(false);
        setClipToPadding(false);
        setClickable(false);
        setFocusable(false);

        LayoutInflater.from(getContext()).inflate(R.layout.follow_button, this, true);
        button = findViewById(R.id.follow_button_button);
        spinner = findViewById(R.id.follow_button_spinner);
        // Starts tinted white; showLoadSpinner re-tints it for the current state.
        spinner.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getContext(), R.color.belsatro_white), PorterDuff.Mode.SRC_IN);
        button.setOnClickListener(this);
        // Default text colors: blue while following, white while not following.
        setTextColors(ContextCompat.getColor(getContext(), R.color.belsatro_follow_button_blue), ContextCompat.getColor(getContext(), R.color.belsatro_white));

        // The button starts in the not-following state.
        button.setSelected(false);
    }

    public void showLoadSpinner() {
        button.setEnabled(false);
        // The label is replaced with a single space so only the spinner shows while the button is
        // disabled.
        button.setText(" ");
        // The spinner takes the text color of the current state, so a selected button gets
        // colorFollowing.
        spinner.getIndeterminateDrawable().setColorFilter(button.isSelected() ? colorFollowing : colorNotFollowing, PorterDuff.Mode.SRC_IN);
        spinner.setVisibility(View.VISIBLE);
    }

    public void displayAndSetFollowing(Boolean b) {
        // A null result is treated as false, so a callback that delivers null leaves the button
        // showing the not-following state.
        boolean following = b != null && b;
        button.setEnabled(true);
        // The selected flag picks the matching state of the background drawable and also decides
        // the spinner tint in showLoadSpinner.
        button.setSelected(following);
        button.setTextColor(following ? colorFollowing : colorNotFollowing);
        button.setText(following ? followingText : followText);
        spinner.setVisibility(View.INVISIBLE);
    }

    public void implementStyle(BelsatroStyle style) {
        // Resource defaults, used when the style is null or leaves a field unset.
        int textSize = getResources().getDimensionPixelSize(R.dimen.default_text_size);
        int textColor = getResources().getColor(R.color.belsatro_white);
        int secondaryColor = getResources().getColor(R.color.belsatro_follow_button_blue);
        int bgColor = getResources().getColor(R.color.belsatro_follow_button_blue);
        int primaryColor = getResources().getColor(R.color.belsatro_white);

        // Each color replaces its default only when its hex string is non-empty, and the text size
        // only when it is above zero, after conversion from sp to pixels.
        if (style != null) {
            if (!TextUtils.isEmpty(style.getBgColor())) {
                bgColor = BelsatroUtil.color().hexToColor(style.getBgColor());
            }
            if (!TextUtils.isEmpty(style.getPrimaryColor())) {
                primaryColor = BelsatroUtil.color().hexToColor(style.getPrimaryColor());
            }
            if (!TextUtils.isEmpty(style.getTextColor())) {
                textColor = BelsatroUtil.color().hexToColor(style.getTextColor());
            }
            if (!TextUtils.isEmpty(style.getSecondaryColor())) {
                secondaryColor = BelsatroUtil.color().hexToColor(style.getSecondaryColor());
            }
            if (style.getTextSize() > 0) {
                textSize = BelsatroUtil.text().spToPx(style.getTextSize());
            }
        }
        // The colors cross over between the states: with no style the following state gets a white
        // fill, a blue border and blue text, while the not-following state gets a blue fill, a
        // white border and white text.
        setTextColors(secondaryColor, textColor);
        setButtonBackgroundColor(primaryColor, bgColor);
        setButtonBorderColor(bgColor, primaryColor);
        setButtonRippleColor(primaryColor, bgColor);
        // The size is given in pixels because it was already converted from sp or read as a pixel
        // dimension.
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }

    public void setButtonBackgroundColor(int selectedColor, int deselectedColor) {
        // mutate() gives this button its own drawable state, so recoloring does not change other
        // views that share the same drawable resource.
        Drawable buttonDrawable = button.getBackground().mutate();

        // If the background is not a StateListDrawable nothing is recolored, and the same drawable
        // is set back.
        if (buttonDrawable instanceof StateListDrawable) {
            StateListDrawable stateListDrawable = (StateListDrawable) buttonDrawable;

            // The state ids are layer ids inside the layer drawables, not view states; either
            // lookup may return null.
            Drawable selected = getSelectionRoot(stateListDrawable, R.id.state_selected);
            Drawable deselected = getSelectionRoot(stateListDrawable, R.id.state_deselected);

            // A null root fails the instanceof check in the helper, so a missing state is skipped
            // without error.
            setBackgroundColor(selected, R.id.state_selected, selectedColor);
            setBackgroundColor(deselected, R.id.state_deselected, deselectedColor);
        }

        button.setBackground(buttonDrawable);
    }

    public void setButtonBorderColor(int selectedColor, int deselectedColor) {
        Drawable buttonDrawable = button.getBackground().mutate();

        if (buttonDrawable instanceof StateListDrawable) {
            StateListDrawable stateListDrawable = (StateListDrawable) buttonDrawable;

            Drawable selected = getSelectionRoot(stateListDrawable, R.id.state_selected);
            Drawable deselected = getSelectionRoot(stateListDrawable, R.id.state_deselected);

            setBorderColor(selected, R.id.state_selected, selectedColor);
            setBorderColor(deselected, R.id.state_deselected, deselectedColor);
        }

        button.setBackground(buttonDrawable);
    }

    public void setButtonRippleColor(int selectedColor, int deselectedColor) {
        Drawable buttonDrawable = button.getBackground().mutate();

        if (buttonDrawable instanceof StateListDrawable) {
            StateListDrawable stateListDrawable = (StateListDrawable) buttonDrawable;

            Drawable selected = getSelectionRoot(stateListDrawable, R.id.state_selected);
            Drawable deselected = getSelectionRoot(stateListDrawable, R.id.state_deselected);

            setRippleColor(selected, selectedColor);
            setRippleColor(deselected, deselectedColor);
        }

        button.setBackground(buttonDrawable);
    }

    /**
     * The new text only appears at the next displayAndSetFollowing call.
     */
    public void setFollowText(String followText) {
        this.followText = followText;
    }

    public void setFollowingText(String followingText) {
        this.followingText = followingText;
    }

    @Override
    public void setOnClickListener(View.OnClickListener l) {
        // Outside listeners go to the inner button and replace the one init registered, so onClick
        // stops firing unless this is passed back in.
        button.setOnClickListener(l);
    }

    /**
     * The colors are only stored and take effect at the next displayAndSetFollowing or
     * showLoadSpinner call.
     */
    public void setTextColors(int colorFollowing, int colorNotFollowing) {
        this.colorFollowing = colorFollowing;
        this.colorNotFollowing = colorNotFollowing;
    }

    /**
     * Called for taps on the inner button, because init registers this object as its listener.
     */
    @Override
    public abstract void onClick(View v);

    private static void setBackgroundColor(Drawable root, int state, int color) {
        if (root instanceof LayerDrawable) {
            LayerDrawable layerDrawable = (LayerDrawable) root;
            // The state id names a layer inside the root; only a GradientDrawable layer gets the
            // fill color.
            Drawable layerState = layerDrawable.findDrawableByLayerId(state);
            if (layerState instanceof GradientDrawable) {
                GradientDrawable gradientDrawable = (GradientDrawable) layerState;
                gradientDrawable.setColor(color);
            }
        }
    }

    private static void setBorderColor(Drawable root, int state, int color) {
        if (root instanceof LayerDrawable) {
            LayerDrawable layerDrawable = (LayerDrawable) root;
            Drawable layerState = layerDrawable.findDrawableByLayerId(state);
            if (layerState instanceof GradientDrawable) {
                GradientDrawable gradientDrawable = (GradientDrawable) layerState;
                // The border is drawn one dp wide in the given color.
                gradientDrawable.setStroke(BelsatroUtil.view().dpToPx(1.0F), color);
            }
        }
    }

    private static void setRippleColor(Drawable root, int baseColor) {
        if (root instanceof RippleDrawable) {
            RippleDrawable rippleDrawable = (RippleDrawable) root;

            // The same color is used for the ripple and for its mask layer, when the mask is a
            // GradientDrawable.
            rippleDrawable.setColor(ColorStateList.valueOf(baseColor));

            Drawable maskDrawble = rippleDrawable.findDrawableByLayerId(android.R.id.mask);

            if (maskDrawble instanceof GradientDrawable) {
                GradientDrawable gradientDrawable = (GradientDrawable) maskDrawble;
                gradientDrawable.setColor(baseColor);
            }
        }
    }

    /**
     * Searches all children of the state list's container state and returns the first
     * LayerDrawable that has a layer with the given id, which may be a RippleDrawable since that
     * extends LayerDrawable; it returns null when none matches or the constant state is not a
     * container state.
     */
    private Drawable getSelectionRoot(StateListDrawable root, int state) {
        Drawable.ConstantState drawableState = root.getConstantState();

        if (drawableState instanceof DrawableContainer.DrawableContainerState) {
            DrawableContainer.DrawableContainerState containerState = (DrawableContainer.DrawableContainerState) drawableState;

            for (Drawable drawable : containerState.getChildren()) {
                if (drawable instanceof LayerDrawable) {
                    Drawable found = ((LayerDrawable) drawable).findDrawableByLayerId(state);
                    if (found != null) {
                        return drawable;
                    }
                }
            }
        }

        return null;
    }

}
