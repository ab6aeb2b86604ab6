/*
 * Binds one row of the contest ordering list: the participant views, plus a result badge for rows
 * that hold a ranked position. The constructor looks up the row's views and sets fonts.
 * updateOrderData runs on each bind and derives the row's colors and visibilities from the row
 * index, the ordering limit and the ordering configuration. A position's own style and icon
 * override the ordering-wide ones. Rows past the limit or past the configured positions use the
 * secondary colors and hide the badge.
 */
package com.belsatro.sdk.activity.contest.ordering;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.contest.ColorParser;
import com.belsatro.sdk.db.realm.model.ImageIdentifierInterface;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestOrderingData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestOrderingPositionData;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import io.realm.RealmList;

/**
 * View holder for a contest participant row in the ordering list, showing the participant
 * and its position value.
 */
class ParticipantOrderingVH extends RecyclerView.ViewHolder {

    ImageView image;
    ImageView playIcon;
    TextView title;
    TextView description;

    CardView resultCard;
    TextView resultText;
    ImageView resultIcon;

    ImageView dragHandle;
    View touchView;
    View bottomDivider;

    public ParticipantOrderingVH(View itemView) {
        super(itemView);
        image = itemView.findViewById(R.id.belsatro_ordering_participant_row_image);
        playIcon = itemView.findViewById(R.id.belsatro_ordering_participant_row_play_icon);
        title = itemView.findViewById(R.id.belsatro_ordering_participant_row_title);
        description = itemView.findViewById(R.id.belsatro_ordering_participant_row_description);

        resultCard = itemView.findViewById(R.id.belsatro_ordering_participant_row_result_layout);
        resultText = itemView.findViewById(R.id.belsatro_ordering_participant_row_result_number);
        resultIcon = itemView.findViewById(R.id.belsatro_ordering_participant_row_result_image);

        dragHandle = itemView.findViewById(R.id.belsatro_ordering_participant_row_drag_handle);
        touchView = itemView.findViewById(R.id.belsatro_ordering_participant_row_touch_view);
        bottomDivider = itemView.findViewById(R.id.belsatro_ordering_participant_row_bottom_divider);

        // Fonts are set once per holder rather than on each bind. Title and result number use the
        // bold font key, and the description uses the normal one.
        String headerFont = BelsatroSettings.getString(R.string.belsatro_app_font_key_bold);
        String basicFont = BelsatroSettings.getString(R.string.belsatro_app_font_key_normal);

        BelsatroUtil.text(title).setFont(headerFont);
        BelsatroUtil.text(description).setFont(basicFont);
        BelsatroUtil.text(resultText).setFont(headerFont);
    }

    /**
     * Setup this view by providing all the participant and ordering data that is required to fill
     * the layout, set all the colors, icons and text etc.
     * @param participantIndex index of participant.
     * @param participantTotal total amount of contest participants.
     * @param orderingLimit amount of participants that get a position.
     * @param ordering configuration data for participant positioning.
     * @param isHighlighted whether the row is highlighted.
     * @param showDivider forced divider visibility, or null to decide by position.
     * @param dragVisibilityOverride drag handle visibility for rows without a position, or null to keep it.
     */
    public void updateOrderData(int participantIndex, int participantTotal, int orderingLimit, @Nullable BelsatroContestOrderingData ordering, boolean isHighlighted, @Nullable Boolean showDivider, @Nullable Integer dragVisibilityOverride) {

        Drawable viewBG = itemView.getBackground();
        // The current solid background color, if there is one, is passed to
        // changeViewBackgroundColor along with the highlight state.
        Integer viewBgColor = (viewBG instanceof ColorDrawable) ? ((ColorDrawable) viewBG).getColor() : null;

        int mainColor = 0;
        Integer textColor = null;

        ImageIdentifierInterface resultImage = null;
        BelsatroStyle style = null;

        boolean isWithinLimit = false;
        if (ordering != null) {
            style = ordering.getPositionStyle();

            resultImage = ordering.getPositionIcon();
            RealmList<BelsatroContestOrderingPositionData> positionItems = ordering.getPositions();
            // A row gets a position only if its index is below both the limit and the number of
            // configured positions. For example, limit 3 with 5 positions ranks indexes 0 to 2,
            // while limit 5 with 2 positions ranks only 0 and 1.
            isWithinLimit = (participantIndex < orderingLimit) && (participantIndex < positionItems.size());
            if (isWithinLimit) {
                BelsatroContestOrderingPositionData positionData = positionItems.get(participantIndex);
                if (positionData != null) {
                    // A position's own icon replaces the ordering-wide positionIcon.
                    if (positionData.getIcon() != null) {
                        resultImage = positionData.getIcon();
                    }
                    BelsatroStyle resultStyle = positionData.getStyle();
                    Integer resultBgColor = null;
                    Integer iconTintColor = null;
                    if (resultStyle != null) {
                        String resultBg = resultStyle.getBgColor();
                        if (!CTextUtils.isEmpty(resultBg)) {
                            resultBgColor = ColorParser.parseHexColor(resultBg);
                        }
                        String subText = resultStyle.getPrimaryColor();
                        if (!CTextUtils.isEmpty(subText)) {
                            mainColor = BelsatroUtil.color().hexToColor(subText);
                        }
                        String iconTint = resultStyle.getIconTint();
                        if (!CTextUtils.isEmpty(iconTint)) {
                            iconTintColor = ColorParser.parseHexColor(iconTint);
                        }
                    }
                    // With an icon, the badge is a flat, transparent frame around it. Without one,
                    // the icon is hidden and the card shows the position's background color, when
                    // given, raised by margin_half.
                    if (resultImage != null) {
                        resultIcon.setVisibility(View.VISIBLE);
                        resultImage.getImageChooser().to(resultIcon);
                        if (iconTintColor != null) {
                            BelsatroUtil.image(resultIcon).changeIconTint(iconTintColor);
                        }
                        resultCard.setCardElevation(0);
                        resultCard.setCardBackgroundColor(Color.TRANSPARENT);
                    } else {
                        resultIcon.setVisibility(View.GONE);
                        if (resultBgColor != null) {
                            resultCard.setCardBackgroundColor(resultBgColor);
                        }
                        resultCard.setCardElevation(BelsatroSettings.getDimensionPixelSize(R.dimen.margin_half));
                    }
                    String text = positionData.getTitle();
                    // Positions without a title show their vote count instead.
                    if (CTextUtils.isEmpty(text)) {
                        text = String.valueOf(positionData.getVotes());
                    }
                    resultText.setText(text);
                }
            }
        }

        // These colors stay 0 when not configured. stylePrimaryColor and subColor come from the
        // ordering-wide position style, not the per-position one.
        int stylePrimaryColor = 0;
        int subColor = 0;
        if (style != null) {
            String titleColor = style.getTextColor();
            if (!CTextUtils.isEmpty(titleColor)) {
                textColor = ColorParser.parseHexColor(titleColor);
            }

            String bg = style.getPrimaryColor();
            if (!CTextUtils.isEmpty(bg)) {
                stylePrimaryColor = BelsatroUtil.color().hexToColor(bg);
            }

            String bgSub = style.getSecondaryColor();
            if (!CTextUtils.isEmpty(bgSub)) {
                subColor = BelsatroUtil.color().hexToColor(bgSub);
            }
        }

        // A per-position primary color wins. With none (0), ranked rows take the style's primary
        // color and unranked rows its secondary color; without any ordering style, mainColor stays
        // 0.
        if (mainColor == 0 && style != null) {
            // fall back to the position style colors
            mainColor = isWithinLimit ? stylePrimaryColor : subColor;
        }

        // The divider uses the opposite pair: the secondary color for ranked rows and the primary
        // color for the rest.
        int bottomDividerColor = isWithinLimit ? subColor : stylePrimaryColor;

        int contrastColor = BelsatroUtil.color().getContrastColor(mainColor);
        // An explicit text color from the ordering style takes precedence over the computed
        // contrast of mainColor.
        if (textColor == null) {
            textColor = contrastColor;
        }

        title.setTextColor(textColor);
        description.setTextColor(textColor);
        BelsatroUtil.image(dragHandle).changeIconTint(textColor);
        // The badge shows only for ranked rows, so an unranked row hides it even if a recycled
        // view showed it before.
        resultCard.setVisibility(isWithinLimit ? View.VISIBLE : View.GONE);
        resultText.setTextColor(textColor);
        // The touch ripple uses the contrast of mainColor, even when an explicit text color is
        // configured.
        BelsatroUtil.view(touchView).setupRippleBackground(0, contrastColor);
        BelsatroUtil.view(itemView).changeViewBackgroundColor(isHighlighted, mainColor, viewBgColor);

        int dividerColor = BelsatroUtil.color().getContrastColor(mainColor);
        bottomDivider.setBackgroundColor(dividerColor);
        // Without a forced value, the divider is hidden after the last ranked row and after the
        // last row. For example, limit 3 with 5 rows hides it at index 2 (the next index, 3,
        // equals the limit) and at index 4 (the next index, 5, is not below 5), and shows it
        // elsewhere.
        if (showDivider != null) {
            bottomDivider.setVisibility(showDivider ? View.VISIBLE : View.GONE);
        } else {
            int nextIndex = participantIndex + 1;
            boolean setDivider = (nextIndex != orderingLimit) && (nextIndex < participantTotal);
            bottomDivider.setVisibility(setDivider ? View.VISIBLE : View.GONE);
        }
        // Ranked rows get INVISIBLE, which keeps the handle's space. Unranked rows take the
        // override, and a null override leaves the previous visibility in place.
        Integer dragHandleVisibility = isWithinLimit ? Integer.valueOf(View.INVISIBLE) : dragVisibilityOverride;
        if (dragHandleVisibility != null) {
            dragHandle.setVisibility(dragHandleVisibility);
        }
        bottomDivider.setBackgroundColor(bottomDividerColor);
    }

}
