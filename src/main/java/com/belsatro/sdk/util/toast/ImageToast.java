/*
 * Builds a custom toast view: a rounded panel with a hidden image slot and text, black with white
 * text until a setter changes them. make creates the view once. The chained setters change that
 * same view in place. show wraps it in a new long-duration Toast on each call.
 */
package com.belsatro.sdk.util.toast;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belsatro.sdk.service.image.ImageChooser;
import com.belsatro.sdk.util.engine.BelsatroUtil;

/**
 * Toast showing an image next to a text.
 */
public class ImageToast {

    private final Context context;
    private final LinearLayout layout;
    /**
     * Kept as a field so setBackgroundColor can recolour the drawable after it has been set as the
     * layout background.
     */
    private final GradientDrawable background = new GradientDrawable();
    private final ImageView imageView;
    private final TextView textView;

    private ImageToast(Context context) {
        this.context = context;
        int padding = BelsatroUtil.view().dpToPx(12);
        layout = new LinearLayout(context);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        background.setCornerRadius(BelsatroUtil.view().dpToPx(8));
        background.setColor(Color.BLACK);
        layout.setBackground(background);

        int imageSize = BelsatroUtil.view().dpToPx(48);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // While GONE the square image slot and its end margin take no space, so a text-only toast
        // has no gap.
        imageView.setVisibility(LinearLayout.GONE);
        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(imageSize, imageSize);
        imageParams.setMarginEnd(padding);
        layout.addView(imageView, imageParams);

        textView = new TextView(context);
        textView.setTextColor(Color.WHITE);
        layout.addView(textView);
    }

    public static ImageToast make(Context context) {
        return new ImageToast(context);
    }

    public ImageToast setText(CharSequence text) {
        textView.setText(text);
        return this;
    }

    /**
     * The key is wrapped with ImageChooser.key and then handled like any other chooser.
     */
    public ImageToast setImage(String imageKey) {
        return setImage(ImageChooser.key(imageKey));
    }

    public ImageToast setImage(ImageChooser imageChooser) {
        // No method hides the slot again, so once an image is set it stays visible for this
        // instance.
        imageView.setVisibility(LinearLayout.VISIBLE);
        imageChooser.to(imageView);
        return this;
    }

    public ImageToast setBackgroundColor(int color) {
        background.setColor(color);
        return this;
    }

    public ImageToast setTextColor(int color) {
        textView.setTextColor(color);
        return this;
    }

    @SuppressWarnings("deprecation")
    public void show() {
        // Toast.setView is deprecated, which is why the warning is suppressed on this method.
        Toast toast = new Toast(context);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();
    }
}
