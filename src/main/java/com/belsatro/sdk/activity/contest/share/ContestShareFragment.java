/*
 * Shows a shareable contest card: a header image, a title and text, a ranked list of participants,
 * and a footer that is either an image or text. updateContent creates a contest data loader once
 * and reloads it on each call. The loader's callback sizes the list, starts the adapter's
 * background ranking, and applies colours and texts. The share button draws the background card to
 * a bitmap, saves it as a JPEG in the background, and opens the share intent the helper returns.
 * Content width is capped at layout time and again on every configuration change.
 */
package com.belsatro.sdk.activity.contest.share;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.BelsatroContentFragment;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestOrderingData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroVoteButtonConfigData;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.belsatro.sdk.service.BelsatroWorkService;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.view.contest.ContestDataLoader;

import java.io.File;
import java.util.List;

import org.json.JSONObject;

public class ContestShareFragment extends BelsatroContentFragment {

    public ContestDataLoader dataLoader;
    public View innerLayout;
    public CardView backgroundCard;
    public CardView bottomButtonCard;
    public ImageView shareImage;
    public TextView titleText;
    public TextView bottomText;
    public View bottomTextLayout;
    public ImageView bottomImage;
    public ImageView bottomButtonIcon;
    public TextView bottomButtonText;
    public RecyclerView recyclerView;
    /**
     * The smallest of the window width, the window height and the configured optimal width, so the
     * value does not depend on orientation; e.g. a 1080 by 2340 window with an optimal width of
     * 720 gives 720.
     */
    public int maxContentWidth;
    public final ContestMultiShareAdapter adapter = new ContestMultiShareAdapter();
    /**
     * The file the last share image was written to; it is set on a background thread when sharing
     * and read in onDestroy.
     */
    public File shareImageFile;

    @Override
    public final int getLayout() {
        return R.layout.belsatro_contest_share_fragment;
    }

    @Override
    public final void onLayoutCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        innerLayout = findViewById(R.id.contest_share_inner_layout);

        maxContentWidth = Math.min(
                BelsatroUtil.view().getWindowWidth(innerLayout.getContext()),
                Math.min(
                        BelsatroUtil.view().getWindowHeight(innerLayout.getContext()),
                        BelsatroSettings.config().getOptimalMaxContentWidth()));

        BelsatroUtil.view(innerLayout).setViewWidth(maxContentWidth);

        shareImage = findViewById(R.id.contest_share_image);
        titleText = findViewById(R.id.contest_share_title);

        bottomText = findViewById(R.id.contest_share_bottom_text);
        bottomTextLayout = findViewById(R.id.contest_share_bottom_text_layout);
        bottomImage = findViewById(R.id.contest_share_bottom_image);

        bottomButtonIcon = findViewById(R.id.contest_share_bottom_button_icon);
        bottomButtonText = findViewById(R.id.contest_share_bottom_button_text);
        // Only the button's text view starts sharing; neither the button card nor the icon gets a
        // click listener here.
        bottomButtonText.setOnClickListener(this::onShareClicked);
        bottomButtonCard = findViewById(R.id.contest_share_bottom_button_card);
        backgroundCard = findViewById(R.id.contest_share_background_card);

        CardView shareCard = findViewById(R.id.contest_share_card);

        recyclerView = findViewById(R.id.contest_share_recycler_view);
        recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        recyclerView.setLayoutManager(adapter.getGridLayoutManager(view.getContext(), 2));

        // This vertical linear manager replaces the two-column grid manager just set, so rows
        // stack in a single column, one per ranked participant.
        recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext(), RecyclerView.VERTICAL, false));

        recyclerView.setAdapter(adapter);
        // With no item animator, full refreshes from the adapter redraw rows without change
        // animations.
        recyclerView.setItemAnimator(null);
    }

    @Override
    public final void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The width is recomputed because window width and height change with the new
        // configuration, and the rows are then rebound.
        maxContentWidth = Math.min(
                BelsatroUtil.view().getWindowWidth(innerLayout.getContext()),
                Math.min(
                        BelsatroUtil.view().getWindowHeight(innerLayout.getContext()),
                        BelsatroSettings.config().getOptimalMaxContentWidth()));

        BelsatroUtil.view(innerLayout).setViewWidth(maxContentWidth);
        adapter.notifyDataSetChanged();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        if(shareImageFile != null) {
            // deleteOnExit only marks the file for deletion when the virtual machine exits; the
            // file is not removed now.
            shareImageFile.deleteOnExit();
        }
    }

    @Override
    public final void updateContent(@NonNull BelsatroScreenActivity activity, @Nullable Bundle arguments) {

        // The loader is built once with the contest key taken from the arguments; later calls only
        // reload it, and results arrive through onContestDataLoaded.
        if(dataLoader == null) {
            dataLoader = ContestDataLoader.init(activity, arguments.getString("intent_contest_key"))
                    .setNeedsVoteListener(true)
                    .setNeedsActiveData(false)
                    .setNeedsFirebaseConnection(false)
                    .setOnDataListener(this::onContestDataLoaded);
        }
        dataLoader.load();
    }

    public final void onContestDataLoaded(BelsatroContestData contestData, List<BelsatroParticipantData> contestParticipants) {

        // shareTopX stays 0 without a config, which gives the list zero height.
        int shareTopX = 0;

        if(contestData != null && contestData.getContestConfig() != null) {
            shareTopX = contestData.getContestConfig().getShareTopX();

            // A negative shareTopX means one row per ordering position, e.g. 5 positions give 5
            // rows.
            if(shareTopX < 0 && contestData.getContestConfig().getOrdering() != null && contestData.getContestConfig().getOrdering().getPositions() != null) {
                shareTopX = contestData.getContestConfig().getOrdering().getPositions().size();
            }
        }

        // List height is the row height times the row count, e.g. 80 px rows and 3 rows give 240
        // px; this uses the same dimension as the adapter's fixed row height.
        int recyclerViewHeight = BelsatroSettings.getDimensionPixelSize(R.dimen.belsatro_multi_share_row_height) * shareTopX;

        BelsatroUtil.view(recyclerView).setViewHeight(recyclerViewHeight);

        // Ranking runs in the background, while the card's colours and texts are applied directly
        // in this call.
        adapter.loadTopParticipantsAsync(contestData, contestParticipants);
        bindContestData(contestData);
    }

    public final void bindContestData(BelsatroContestData contestData) {

        if(contestData == null) {
            return;
        }

        BelsatroImageData imageData = contestData.getImage();
        if(imageData != null) {
            // The header height is set from the image ratio before the image is requested.
            BelsatroUtil.image(shareImage).setupViewHeight(imageData.getRatio());
        }

        contestData.getImageChooser().to(shareImage);

        BelsatroContestOrderingData orderingData = contestData.getContestConfig().getOrdering();
        // Colours are resolved in stages: the content background from the contest style, then the
        // title and card colours from the ordering's position style, then the button colour from
        // the vote button style.
        BelsatroStyle style = contestData.getStyle();

        String titleFont = BelsatroSettings.getString(R.string.belsatro_app_font_key_bold);
        String contentFont = BelsatroSettings.getString(R.string.belsatro_app_font_key_normal);

        int contentBg = Color.WHITE;
        int titleColor = Color.BLACK;
        int bgColor = Color.WHITE;

        int rowTitleColor = Color.WHITE;

        if(style != null) {
            contentBg = BelsatroUtil.color().hexToColor(style.getBgColor(), Color.WHITE);
        }

        if(orderingData != null) {
            // When an ordering exists, its position style replaces the contest style even if it is
            // null; in that case the title stays black and both card colours stay white.
            style = orderingData.getPositionStyle();
        }

        if(style != null) {
            titleColor = BelsatroUtil.color().hexToColor(style.getTextColor(), BelsatroUtil.color().getContrastColor(Color.WHITE));
            bgColor = BelsatroUtil.color().hexToColor(style.getPrimaryColor(), Color.WHITE);
            // rowTitleColor falls back to the resolved primary colour. It becomes the background
            // card colour, which is what gets drawn into the shared image.
            rowTitleColor = BelsatroUtil.color().hexToColor(style.getBgColor(), bgColor);
        }

        BelsatroVoteButtonConfigData buttonData = contestData.getContestConfig().getVoteButton();
        if(buttonData != null) {
            style = buttonData.getStyle();
            if(style != null) {
                // Only the button colour is overridden here; the titles and the card keep the
                // ordering colours.
                bgColor = BelsatroUtil.color().hexToColor(style.getBgColor(), bgColor);
            }
        }

        // The button text and the icon tint use a contrast colour of the final button background.
        int textColor = BelsatroUtil.color().getContrastColor(bgColor);

        // layout is inherited and may be null, in which case the content background is not
        // applied.
        if(layout != null) {
            layout.setBackgroundColor(contentBg);
        }

        backgroundCard.setCardBackgroundColor(rowTitleColor);

        bottomButtonCard.setCardBackgroundColor(bgColor);
        bottomButtonText.setTextColor(textColor);
        BelsatroUtil.image(bottomButtonIcon).changeIconTint(textColor);

        JSONObject customData = contestData.getCustomData();
        // optString returns an empty string for a missing key, so a missing key and missing custom
        // data both lead to the text footer.
        String shareBottomImageKey = customData != null ? customData.optString("share_footer_image_key") : null;

        if(!CTextUtils.isEmpty(shareBottomImageKey)) {
            bottomImage.setVisibility(View.VISIBLE);
            bottomTextLayout.setVisibility(View.GONE);

            BelsatroUtil.image().getImageChooserForKey(shareBottomImageKey)
                    .setImageServiceListener((request, bitmap, sampleSize) -> {
                        if(bitmap != null) {
                            // Once the bitmap arrives, the footer height is set from its width
                            // over its height, e.g. 1200 by 400 gives a ratio of 3.0.
                            double ratio = (double) bitmap.getWidth() / (double) bitmap.getHeight();
                            BelsatroUtil.image(bottomImage).setupViewHeight(ratio);
                        }
                    })
                    .to(bottomImage);

        } else {
            bottomImage.setVisibility(View.GONE);
            bottomTextLayout.setVisibility(View.VISIBLE);
        }

        // The footer text is bound in both branches, even when its layout is hidden, and uses the
        // title colour.
        BelsatroUtil.text(bottomText)
                .setFont(contentFont)
                .setTextColor(titleColor)
                .html(contestData.getText());

        BelsatroUtil.text(titleText)
                .setFont(titleFont)
                .setTextColor(titleColor)
                .html(contestData.getTitle());
    }

    public final void onShareClicked(View v) {

        FragmentActivity activity = getActivity();
        // A detached fragment has no activity to start the share from, so the click is ignored.
        if(activity == null) {
            return;
        }

        // The card is drawn into a bitmap on the main thread, before the background work starts.
        Bitmap shareBitmap = BelsatroUtil.view(backgroundCard).loadBitmap();

        BelsatroWorkService.execute(()-> {

            // The same field file is overwritten on every click and encoded as JPEG at quality 90.
            shareImageFile = BelsatroUtil.share().getShareImageFile();
            ImageSaver.saveImageToFile(shareBitmap, shareImageFile, Bitmap.CompressFormat.JPEG, 90);
            // The share intent is built from the saved file and started only when the helper
            // returns one.
            BelsatroUtil.share().getShareIntent(activity, null, shareImageFile, (shareIntent) -> {
                        if(shareIntent != null) {
                            activity.startActivity(shareIntent);
                        }
                    });
        });
    }
}
