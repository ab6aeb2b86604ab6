/*
 * Shows one convention day as a tappable cell. The constructor finds the title, top and bottom
 * texts, the container and a selection marker that starts invisible, and wires a click on the
 * whole cell to report the bound day. bind stores the day and listener and fills each text from
 * the day; a blank text falls back to a value derived from the day's start and end times. It then
 * layers the day's own style over the parent style to pick the font, title size and colors. A
 * click only delivers a day once bind has run.
 */
package com.belsatro.sdk.activity.convention;

import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.convention.BelsatroConventionDayData;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.BelsatroResultListener;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.engine.StyleUtilEngine;
import com.belsatro.sdk.util.text.BelsatroFontUtil;

@SuppressWarnings({"ClickableViewAccessibility"})
public final class DayViewHolder extends RecyclerView.ViewHolder {

    // One engine per holder, reloaded with the current day's style on every bind rather than
    // created anew.
    public final StyleUtilEngine styleEngine;

    public final TextView titleText;
    public final LinearLayout container;
    public final TextView bottomText;
    public final TextView topText;
    // Tinted with the secondary color in bind; it starts invisible and nothing here changes its
    // visibility, so showing the selected day has to toggle it elsewhere.
    public final View selectedView;

    public BelsatroConventionDayData dayData;
    public BelsatroResultListener resultListener;

    public DayViewHolder(View view) {
        super(view);
        styleEngine = BelsatroUtil.style();
        titleText = view.findViewById(R.id.day_title_text);
        container = view.findViewById(R.id.day_container);
        bottomText = view.findViewById(R.id.day_bottom_text);
        topText = view.findViewById(R.id.day_top_text);
        selectedView = view.findViewById(R.id.day_title_selected_view);
        selectedView.setVisibility(View.INVISIBLE);
        // dayData and resultListener are read at click time, so the latest bind decides what is
        // reported; before any bind, the click does nothing.
        view.setOnClickListener(v -> {
            if (resultListener != null) resultListener.onResult(dayData);
        });
    }

    public final void bind(BelsatroConventionDayData data, BelsatroStyle parentStyle, BelsatroResultListener resultListener) {
        this.dayData = data;
        this.resultListener = resultListener;

        String dayTitle = this.dayData.getTitle();
        String dayTopText = this.dayData.getTopText();
        String dayBottomText = this.dayData.getBottomText();

        // default title text if it's empty
        if (dayTitle == null || dayTitle.isEmpty()) {
            // Blank means null or empty; the fallback is the weekday of the day's start.
            dayTitle = BelsatroUtil.time().formatDayOfWeek(this.dayData.getStart());
        }

        titleText.setText(dayTitle);

        // default bottom text if it's empty
        if (dayBottomText == null || dayBottomText.isEmpty()) {
            // The fallback is the formatted start and end clock times joined by a spaced dash.
            dayBottomText = BelsatroUtil.time().formatClockTime(this.dayData.getStart()) + " - " + BelsatroUtil.time().formatClockTime(this.dayData.getEnd());
        }

        bottomText.setText(dayBottomText);

        // default top text if it's empty
        if (dayTopText == null || dayTopText.isEmpty()) {
            // The fallback is the formatted date of the start.
            dayTopText = BelsatroUtil.time().formatDate(this.dayData.getStart());
        }

        topText.setText(dayTopText);

        // style setup
        styleEngine.setStyle(this.dayData.getStyle()).addParentStyle(this.dayData.getId(), parentStyle);

        // font
        String fontKey = styleEngine.getFontKey(BelsatroSettings.getString(R.string.belsatro_app_font_key_normal));

        // text sizes
        int dayTitleTextSize = styleEngine.getTextSize(15);

        // colors
        int foreground = styleEngine.getTextColor(Color.BLACK);
        // The arguments are the fallback values handed to the engine: black text, white cell
        // background and a black selection marker.
        int background = styleEngine.getBackgroundColor(Color.WHITE);
        int highlight = styleEngine.getSecondaryColor(Color.BLACK);

        // font set
        if(fontKey != null && !fontKey.isEmpty()) BelsatroFontUtil.getInstance().setGroupFont(itemView, fontKey);

        // set normal text color to all TextViews in day cell
        BelsatroUtil.text().setViewGroupTextColor(itemView, foreground, false, null);

        // set text size for normal titleText view
        BelsatroUtil.text(titleText).setTextSizePx(BelsatroUtil.text().spToPx(dayTitleTextSize));

        // set background color for day view
        BelsatroUtil.view(container).setBackgroundColor(background);

        // set selected view color
        BelsatroUtil.view(selectedView).setBackgroundColor(highlight);

        // ripple "hover" style setup
        BelsatroUtil.view(itemView).setupRippleForeground(this.dayData.getStyle());

    }
}
