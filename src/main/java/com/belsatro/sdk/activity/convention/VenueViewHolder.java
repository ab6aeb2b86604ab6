/*
 * Binds one venue to two views. The convention row becomes the holder's item view and holds the
 * time-slot lane and a title hidden at construction; a separate left-column view holds the venue
 * image, name and a click overlay. bind fills the image and texts and layers the venue style over
 * the parent style to pick font, size and colors. It makes the overlay clickable only when the
 * venue links to content.
 */
package com.belsatro.sdk.activity.convention;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.OnBelsatroContentClick;
import com.belsatro.sdk.db.realm.model.app.BelsatroNavigationData;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.convention.BelsatroVenueData;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.engine.StyleUtilEngine;
import com.belsatro.sdk.util.text.BelsatroFontUtil;

@SuppressWarnings({"ClickableViewAccessibility"})
public final class VenueViewHolder extends RecyclerView.ViewHolder {

    public final ImageView         venueImage;
    public final TextView          venueText;
    public final View              venueClickView;
    public final ViewGroup         timeSlotsLane;
    public final View              leftView;
    public final TextView          titleText;

    public VenueViewHolder(View convention, View venue) {
        super(convention);
        // Held in its own field since itemView is the convention row.
        leftView = venue;
        venueImage = venue.findViewById(R.id.convention_view_left_venue_image);
        venueText = venue.findViewById(R.id.convention_view_left_venue_text);
        venueClickView = venue.findViewById(R.id.convention_view_left_venue_click_view);
        timeSlotsLane = convention.findViewById(R.id.venue_timeslots_lane);
        titleText = convention.findViewById(R.id.venue_title_text);
        titleText.setVisibility(View.GONE);
    }

    public final void bind(BelsatroStyle parentStyle, BelsatroVenueData data) {
        // With no image, no load happens and any drawable from an earlier bind is cleared.
        if(data.getImage() != null) data.getImageChooser().to(venueImage);
        else venueImage.setImageDrawable(null);
        venueText.setText(data.getTitle());
        titleText.setText(data.getTitle());

        // style setup
        StyleUtilEngine styleEngine = BelsatroUtil.style(data.getStyle()).addParentStyle(data.getId(), parentStyle);

        // font
        String fontKey = styleEngine.getFontKey(BelsatroSettings.getString(R.string.belsatro_app_font_key_normal));
        // The font only reaches venueText; titleText keeps its own.
        if(fontKey != null && !fontKey.isEmpty()) BelsatroFontUtil.getInstance().setFont(venueText, fontKey);

        //colors
        int baseColor = styleEngine.getBackgroundColor(Color.WHITE);
        int foregroundColor = styleEngine.getTextColor(Color.BLACK);

        int textSize = styleEngine.getTextSize(15);

        // set venue text color
        BelsatroUtil.text(venueText).setTextColor(foregroundColor).setTextSizePx(BelsatroUtil.text().spToPx(textSize));

        // set text color to titleText view
        BelsatroUtil.text(titleText).setTextColor(BelsatroUtil.color().getContrastColor(baseColor));

        // When the image view holds no drawable at this point, for example for a venue without an
        // image, the venue background color fills the image area.
        if(venueImage.getDrawable() == null) {
            BelsatroUtil.view(venueImage).setBackgroundColor(baseColor);
        }

        BelsatroNavigationData nav = data.getNavigation();
        String articleKey = data.getArticleKey();

        boolean articleClick = false;
        // Navigation is used only when it has an internal URL; otherwise the article key builds an
        // article link. When neither applies, a listener from an earlier bind stays set, but the
        // overlay is hidden so it can't be tapped.
        if (nav != null && nav.getInternalUrl() != null) {
            venueClickView.setOnClickListener(new OnBelsatroContentClick().setData(nav));
            articleClick = true;
        } else if (!CTextUtils.isEmpty(articleKey)) {
            venueClickView.setOnClickListener(OnBelsatroContentClick.internalUrl("belsatro://article/" + articleKey));
            articleClick = true;
        }

        venueClickView.setVisibility(articleClick ? View.VISIBLE : View.GONE);

        BelsatroUtil.view(venueClickView).setupRippleBackground(0, Color.BLACK);
    }

}
