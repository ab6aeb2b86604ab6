/*
 * Renders one convention time slot and reacts to taps and favourite toggles. bindTimeSlot fills
 * colors, font, title, the time, venue and description texts, the image and the favourite control.
 * bindLayout reuses it for a timeline layout, then derives the slot's offset and width from its
 * start and duration relative to the day. bind reuses it for list rows, always showing an image or
 * placeholder and dimming slots that have ended. Taps go to onSlotClick, and favourite changes
 * flow from the favourite view into onFavouriteChanged, which notifies resultListener and fades
 * highlighted rows between full and 40% opacity.
 */
package com.belsatro.sdk.activity.convention;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.OnBelsatroContentClick;
import com.belsatro.sdk.activity.favourite.BelsatroFavouriteView;
import com.belsatro.sdk.db.realm.model.app.BelsatroNavigationData;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.convention.BelsatroConventionDayData;
import com.belsatro.sdk.db.realm.model.convention.BelsatroTimeSlotData;
import com.belsatro.sdk.db.realm.model.convention.BelsatroVenueData;
import com.belsatro.sdk.service.image.BelsatroImageService;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.BelsatroResultListener;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.engine.StyleUtilEngine;
import com.belsatro.sdk.util.text.BelsatroFontUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

@SuppressWarnings({"ClickableViewAccessibility"})
public final class TimeSlotViewHolder extends RecyclerView.ViewHolder {

    // Both are computed by bindLayout; they stay 0 for holders bound only through bind.
    public int                           topPx  = 0;
    public int                           widthPx = 0;
    // Stays false until a highlighted slot first gets a non-null favourite status, which sets
    // alpha directly; later changes animate from the current alpha.
    public boolean                   alphaInitialized;
    public boolean                   highlighted;
    public boolean                   hasContent;
    // Read only when order is order_venue, to prefix the time text with the weekday.
    public boolean                   showDayOfWeek = false;
    public BelsatroTimeSlotData      timeSlot;
    public BelsatroStyle             style;
    // Receives every favourite status change, null included, before any highlight fading runs.
    public BelsatroResultListener    resultListener;

    public final View                          contentFrame;
    public final TextView                      titleText;
    public final TextView                      bottomText;
    public final TextView                      descriptionText;
    public final ImageView                     image;
    public final BelsatroFavouriteView         favouriteView;
    public final View                          clickView;

    public TimeSlotViewHolder(View v) {
        super(v);
        alphaInitialized = false;
        contentFrame = v.findViewById(R.id.time_slot_content_frame);
        titleText = v.findViewById(R.id.time_slot_title_text);
        bottomText = v.findViewById(R.id.time_slot_bottom_text);
        descriptionText = v.findViewById(R.id.time_slot_description_text);
        image = v.findViewById(R.id.time_slot_image);
        favouriteView = v.findViewById(R.id.time_slot_favourite_image);
        favouriteView.setOnStatusChangedListener(this::onFavouriteChanged);
        clickView = v.findViewById(R.id.time_slot_click_view);
        if (clickView != null) {
            clickView.setOnClickListener(this::onSlotClick);
        } else {
            // Used only when the layout has no dedicated click view. Returning true for every
            // non-null event keeps the gesture so that ACTION_UP arrives; any ACTION_UP counts as
            // a click, wherever the finger is lifted.
            v.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View touchedView, MotionEvent e) {
                    if (e == null) return false;
                    if (e.getAction() == MotionEvent.ACTION_UP) onSlotClick(touchedView);
                    return true;
                }
            });
        }
    }

    // Picks one action in priority order: navigation data when present, else an article link built
    // from the article key, else a short notice if the no-content setting is on. With none of
    // these, or with no bound slot, the tap does nothing.
    public final void onSlotClick(View v) {
        if(timeSlot == null) return;
        BelsatroNavigationData nav = timeSlot.getNavigation();
        String articleKey = timeSlot.getArticleKey();
        if (nav != null) { // new Navigation object with possible article key that navigates to article
            new OnBelsatroContentClick()
                    .setData(nav)
                    .onClick(v);
        } else if(!CTextUtils.isEmpty(articleKey)) {
            OnBelsatroContentClick.internalUrl("belsatro://article/" + articleKey).openContent();
        } else if (BelsatroSettings.getBoolean(R.bool.belsatro_convention_no_content_info_enabled)) {
            Toast.makeText(v != null ? v.getContext() : BelsatroSettings.getContext(), R.string.belsatro_convention_no_content, Toast.LENGTH_SHORT).show();
        }
    }

    // Binds with no venue and no order, so the venue title is dropped and the time text gets no
    // weekday prefix; day and timeslot need non-null start dates, and timeslot a non-null end
    // date.
    public final void bindLayout(BelsatroConventionDayData day, BelsatroTimeSlotData timeslot) {
        bindTimeSlot(timeslot, null, null);

        long durationTimestamp = timeslot.getEnd().getTime() - timeslot.getStart().getTime();
        Calendar startCal = Calendar.getInstance();
        startCal.setTime(timeslot.getStart());

        Calendar dayCal = Calendar.getInstance();
        dayCal.setTime(day.getStart());

        // Only the clock time of each start is compared, not the date; minutes since midnight are
        // hour × 60 + minute, so 09:15 gives 555.
        int dayStartMinutes = (int) (dayCal.get(Calendar.MINUTE) + TimeUnit.HOURS.toMinutes(dayCal.get(Calendar.HOUR_OF_DAY)));
        int timeslotStartMinutes = (int) (startCal.get(Calendar.MINUTE) + TimeUnit.HOURS.toMinutes(startCal.get(Calendar.HOUR_OF_DAY)));
        int startTopMinutes = timeslotStartMinutes - dayStartMinutes;
        // A slot whose clock time is earlier than the day's start is taken as past midnight: a day
        // at 22:00 (1320) and a slot at 01:00 (60) give -1260, plus 1440 makes 180.
        if (startTopMinutes < 0 ) startTopMinutes = startTopMinutes + (24 * 60);
        // The offset is minutes times the per-minute pixel size plus one margin: a slot 90 minutes
        // after the day start sits at 90 × minuteWidthPx + timeSlotMarginPx.
        topPx = startTopMinutes * BelsatroConventionView.minuteWidthPx + BelsatroConventionView.timeSlotMarginPx;

        // The conversion truncates, so a slot of 28 minutes 59 seconds counts as 28 minutes.
        long durationInMinutes = TimeUnit.MILLISECONDS.toMinutes(durationTimestamp);
        // The width is the duration in pixels minus one margin: a 45 minute slot is 45 ×
        // minuteWidthPx − timeSlotMarginPx wide.
        widthPx = (int) (durationInMinutes * BelsatroConventionView.minuteWidthPx) - BelsatroConventionView.timeSlotMarginPx;
        BelsatroUtil.view(itemView).setViewWidth(widthPx);

        int visibleWidth = BelsatroConventionView.visibleWidthPx;
        // Text may not exceed the visible area minus 8dp, nor the slot itself; the bottom line
        // loses a further 26dp.
        int maxWidth = Math.min(visibleWidth - BelsatroUtil.view().dpToPx(8f), widthPx);
        titleText.setMaxWidth(maxWidth);
        descriptionText.setMaxWidth(maxWidth);
        bottomText.setMaxWidth(maxWidth - BelsatroUtil.view().dpToPx(26f));

        // This runs after bindTimeSlot, which may have shown the image, so a 28 minute slot loses
        // it and a 29 minute slot keeps it.
        if (durationInMinutes < 29) { // Don't show image for time slots shorter than 29 minutes.
            image.setVisibility(View.GONE);
        }
    }

    public final void bindTimeSlot(BelsatroTimeSlotData timeSlot, BelsatroVenueData venue, String order) {
        this.timeSlot = timeSlot;
        if (timeSlot == null) return;

        BelsatroStyle timeSlotStyle = timeSlot.getStyle();

        // The slot's own style is layered over the holder's parent style, keyed by the slot key.
        StyleUtilEngine styleEngine = BelsatroUtil.style(timeSlotStyle).addParentStyle(timeSlot.getKey(), style);

        //colors
        int baseColor = styleEngine.getBackgroundColor(Color.WHITE);
        int foregroundColor = styleEngine.getTextColor(Color.BLACK);

        // font
        String fontKey = styleEngine.getFontKey(BelsatroSettings.getString(R.string.belsatro_app_font_key_normal));
        if(fontKey != null && !fontKey.isEmpty()) BelsatroFontUtil.getInstance().setGroupFont(itemView, fontKey);

        // set content background color and ripple foreground to item view
        BelsatroUtil.view(itemView).setBackgroundColor(baseColor).setupRippleForeground(timeSlotStyle);

        // setup text data and color to titleText view
        BelsatroUtil.text(titleText).textColor(foregroundColor).html(timeSlot.getTitle());

        // change color of favourite view
        BelsatroUtil.image(favouriteView).changeIconTint(foregroundColor);

        // get time text from timeSlot or default human readable format text
        String timeText = timeSlot.getTimeText();
        if (CTextUtils.isEmpty(timeText)) {
            timeText = BelsatroUtil.time().formatClockTime(timeSlot.getStart()) +
                    " - " +
                    BelsatroUtil.time().formatClockTime(timeSlot.getEnd());
        }

        // prepare venue data as title
        String venueTitle = venue != null ? BelsatroUtil.text().boldText(venue.getTitle()) : null;

        // venue title is kept only when ordered by time
        if (!"order_time".equals(order)) {
            // Any order other than order_time, null included, drops the venue. order_venue also
            // puts the weekday before the time when showDayOfWeek is set, and otherwise just a
            // leading space.
            if ("order_venue".equals(order)) {
                timeText = (showDayOfWeek ? BelsatroUtil.time().formatDayOfWeek(timeSlot.getStart()) : "") + " " + timeText;
            }
            venueTitle = null;
        }

        // timeslot's description is added to title. description -> title, time + venue -> description
        String descriptionText = timeSlot.getDescription();
        if (!CTextUtils.isEmpty(descriptionText)) {
            // With a description, the description view shows it and the bottom line takes the time
            // text plus any venue, so order_time with a venue gives bottom "<time> <bold venue>".
            // Without a description, the bottom line shows the venue, possibly null, and the
            // description view shows the time text.
            venueTitle = CTextUtils.isEmpty(venueTitle) ? timeText : timeText + " " + venueTitle;
            timeText = descriptionText;
        }

        // set title and data for bottomText area and descriptionText view
        BelsatroUtil.text(bottomText).textColor(foregroundColor).html(venueTitle);
        BelsatroUtil.text(this.descriptionText).textColor(foregroundColor).html(timeText);

        // Set image or hide it
        if (timeSlot.getImage() != null) {
            image.setVisibility(View.VISIBLE);
            timeSlot.getImageChooser().to(image);
        } else {
            image.setVisibility(View.GONE);
        }

        // clickable view background and setup favourite view to represent this timeSlot
        if (this.timeSlot == null) {
            favouriteView.favouriteType = null;
            favouriteView.favouriteKey = null;
            favouriteView.updateFavouriteStatus();
        } else {
            BelsatroNavigationData nav = this.timeSlot.getNavigation();
            String articleKey = this.timeSlot.getArticleKey();
            // A slot has content when it has navigation or an article key, the same checks
            // onSlotClick makes; the click view then gets a pressable background instead of a
            // transparent one.
            hasContent = nav != null || !CTextUtils.isEmpty(articleKey);
            if (clickView != null) {
                if (hasContent) {
                    clickView.setBackgroundResource(R.drawable.transparent_button_black);
                } else {
                    clickView.setBackgroundResource(R.color.belsatro_transparent);
                }
            }
            favouriteView.favouriteType = "timeslot";
            favouriteView.favouriteKey = this.timeSlot.getKey();
            favouriteView.updateFavouriteStatus();
        }
        // setup favourite view to represent this timeSlot
        favouriteView.favouriteType = "timeslot";
        favouriteView.favouriteKey = timeSlot.getKey();
        favouriteView.updateFavouriteStatus();
    }

    // The status is always forwarded first, and fading only follows for highlighted slots. A null
    // status resets alpha to 1; true means full opacity and false means 0.4.
    public final void onFavouriteChanged(Boolean newValue) {
        if (resultListener != null) {
            resultListener.onResult(newValue);
        }
        if (!highlighted) return; // animations only for highlighted time slots
        if (newValue == null) { // no favourite status
            itemView.setAlpha(1f);
        } else {
            itemView.clearAnimation();
            // The first non-null status is applied at once; later ones animate over 300 ms from
            // whatever alpha the view has.
            if (alphaInitialized) {
                float fromAlpha = itemView.getAlpha();
                float toAlpha = newValue ? 1f : 0.4f;
                PropertyValuesHolder propAlpha = PropertyValuesHolder.ofFloat("alpha", fromAlpha, toAlpha);

                ObjectAnimator anim = ObjectAnimator.ofPropertyValuesHolder(itemView, propAlpha);
                anim.setDuration(300);
                anim.setInterpolator(new AccelerateDecelerateInterpolator());
                anim.start();
            } else {
                itemView.setAlpha(newValue ? 1f : 0.4f);
                alphaInitialized = true;
            }
        }
    }

    // Turning highlighting on replays the current favourite status, which notifies resultListener
    // again and may dim the row. Turning it off fades a dimmed row back to full opacity and leaves
    // an alpha of 0.99 or more as it is.
    public final void setHighlighted(boolean newHighlighted) {
        this.highlighted = newHighlighted;
        if (newHighlighted) {
            onFavouriteChanged(favouriteView.favouriteStatus);
        } else {
            float fromAlpha = itemView.getAlpha();
            if (fromAlpha < 0.99f) { // animate back to full alpha only if it was dimmed
                PropertyValuesHolder propAlpha = PropertyValuesHolder.ofFloat("alpha", fromAlpha, 1f);
                ObjectAnimator anim = ObjectAnimator.ofPropertyValuesHolder(itemView, propAlpha);
                anim.setDuration(300);
                anim.setInterpolator(new AccelerateDecelerateInterpolator());
                anim.start();
            }
        }
    }

    // List binding: unlike bindTimeSlot, it always shows the image view, using a placeholder when
    // the slot has no image. It also dims ended slots to 0.4 whatever their favourite status.
    public final void bind(BelsatroTimeSlotData timeSlot, BelsatroVenueData venue, String order) {

        bindTimeSlot(timeSlot, venue, order);

        // hide or show and setup an image view based on existence of image data
        if (timeSlot != null) {
            image.setVisibility(View.VISIBLE);
            if (timeSlot.getImage() == null) {
                BelsatroImageService.clearTag(image);
                image.setImageResource(R.drawable.belsatro_convention_timeslot_placeholder);
            } else {
                timeSlot.getImageChooser().to(image);
            }

            // apply new style to item view
            Date now = BelsatroUtil.time().getDateNow();
            Date end = timeSlot.getEnd();

            // clear old animations if any
            itemView.clearAnimation();

            // apply low alpha to non active timeslot
            itemView.setAlpha(now.after(end) ? 0.4f : 1.0f);

            // request a new layout invalidation
            itemView.requestLayout();

        }
    }
}
