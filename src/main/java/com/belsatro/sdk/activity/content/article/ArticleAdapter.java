/*
 * Turns article fields into RecyclerView rows. setItems gives each field a row keyed by its id,
 * with an integer view type equal to the index of its type string in viewTypes. onCreateHolder
 * maps that integer back to a string to build the matching holder. onBindRowHolder applies the
 * shared style (size, margins, padding, background, elevation, click handling, gravity, gradient)
 * and then lets the holder fill its own content. The thumbnail flag is copied into holders on
 * creation and bind. articleKey and listenerRef reach input holders only when those holders are
 * created.
 */
package com.belsatro.sdk.activity.content.article;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.OnBelsatroContentClick;
import com.belsatro.sdk.activity.content.article.viewholder.ImageVH;
import com.belsatro.sdk.activity.content.article.viewholder.SlidesStackVH;
import com.belsatro.sdk.activity.video.BelsatroVideoView;
import com.belsatro.sdk.db.realm.model.app.BelsatroNavigationData;
import com.belsatro.sdk.db.realm.model.article.ArticleFieldData;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.util.adapter.AdvancedAbstractAdapter;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.engine.ViewUtilEngine;
import com.belsatro.sdk.util.view.contest.skin.BelsatroParticipantView;
import com.belsatro.sdk.util.view.survey.BelsatroArticleInputVH;

import io.realm.RealmList;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ArticleAdapter extends AdvancedAbstractAdapter {

    /**
     * The index in this list is the integer view type, so inserting or reordering entries shifts
     * every later id. For example, "vertical_stack_scrollable" is id 16. setItems drops any field
     * whose type is not listed here.
     */
    public static final List<String> viewTypes = new ArrayList<String>() {{
        add("image");
        add("video");
        add("button");
        add("text");
        add("follow");
        add("contest_thumbnail");
        add("contest_inline");
        add("contest_inline_grid");
        add("contest_inline_poll");
        add("web");
        add("ad");
        add("participant");
        add("horizontal_stack");
        add("vertical_stack");
        add("relative_stack");
        add("slides_stack");
        add("vertical_stack_scrollable");
        add("horizontal_stack_scrollable");
        add("input");
    }};

    /**
     * Set by setItems and copied into each holder in both createViewHolder and bindViewHolder.
     */
    public boolean thumbnail;
    public String articleKey;

    /**
     * Handed unchanged to BelsatroArticleInputVH when an "input" holder is created.
     */
    public WeakReference listenerRef;

    /**
     * Returns null when the field has no type. A stack marked scrollable gets its own string so it
     * inflates a scrollable layout: a scrollable "horizontal_stack" becomes
     * "horizontal_stack_scrollable", while a non-scrollable one keeps "horizontal_stack".
     */
    public static String getViewType(final ArticleFieldData field) {

        final String type = field.getType();
        String stringViewType =  null;
        if (type == null) {
            return stringViewType;
        }
        stringViewType = type;

        if (type.equals("vertical_stack") && field.isScrollable()) {
            stringViewType = "vertical_stack_scrollable";
        } else if (type.equals("horizontal_stack") && field.isScrollable()) {
            stringViewType = "horizontal_stack_scrollable";
        }

        return stringViewType;
    }

    public ArticleViewHolder createViewHolder(final ViewGroup parent, final String viewType) {

        final Context context = parent.getContext();
        final LayoutInflater inflater = LayoutInflater.from(context);

        final ArticleViewHolder holder;

        // The null path returns before the thumbnail flag is copied, but bindViewHolder copies it
        // again.
        if (viewType == null) {
            return new TextVH(inflater.inflate(R.layout.belsatro_text_content, parent, false));
        }

        switch (viewType) {
            // The default label shares the "text" branch, so any unrecognised type string still
            // builds a text holder.
            default:
            case "text":
                holder = new TextVH(inflater.inflate(R.layout.belsatro_text_content, parent, false));
                break;
            case "button":
                holder = new ButtonViewHolder(inflater.inflate(R.layout.belsatro_button_content, parent, false));
                break;
            case "image":
                holder = new ImageVH(inflater.inflate(R.layout.belsatro_image_content, parent, false));
                break;
            case "follow":
                holder = new FollowViewHolder(inflater.inflate(R.layout.belsatro_follow_content, parent, false));
                break;
            case "contest_thumbnail":
                holder = new ContestViewHolder(inflater.inflate(R.layout.belsatro_contest_thumbnail_content, parent, false));
                break;
            case "contest_inline":
                holder = new VotingViewHolder(inflater.inflate(R.layout.belsatro_inline_voting_content, parent, false));
                break;
            case "ad":
                holder = new AdViewHolder(inflater.inflate(R.layout.belsatro_ad_content, parent, false));
                break;
            case "contest_inline_grid":
                holder = new VotingGridViewHolder(inflater.inflate(R.layout.belsatro_inline_voting_grid_content, parent, false));
                break;
            case "contest_inline_poll":
                holder = new VotingPollViewHolder(inflater.inflate(R.layout.belsatro_inline_voting_poll_layout, parent, false));
                break;
            case "participant":
                // Participant and video rows are built in code instead of inflated. The
                // participant wraps its content, and the video fills the width at a fixed 200dp
                // height.
                BelsatroParticipantView participant = new BelsatroParticipantView(context);
                participant.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                holder = new ParticipantViewHolder(participant);
                break;
            case "web":
                holder = new WebEmbedVH(inflater.inflate(R.layout.belsatro_web_content, parent, false));
                break;
            case "video":
                BelsatroVideoView videoView = new BelsatroVideoView(context);
                videoView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, BelsatroUtil.view().dpToPx(200)));
                holder = new VideoVH(videoView);
                break;
            case "horizontal_stack":
            // Both non-scrollable orientations share one stack layout. Every StackVH receives this
            // adapter.
            case "vertical_stack":
                holder = new StackVH(this, inflater.inflate(R.layout.belsatro_stack_content, parent, false));
                break;
            case "vertical_stack_scrollable":
                holder = new StackVH(this, inflater.inflate(R.layout.belsatro_vertical_stack_content_scrollable, parent, false));
                break;
            case "horizontal_stack_scrollable":
                holder = new StackVH(this, inflater.inflate(R.layout.belsatro_horizontal_stack_content_scrollable, parent, false));
                break;
            case "relative_stack":
                // A relative stack is a bare FrameLayout sized to wrap its content.
                holder = new FieldsFrameVH(this, new FrameLayout(context));
                holder.itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                break;
            case "slides_stack":
                // The slides holder receives the RecyclerView parent as well as its inflated view.
                holder = new SlidesStackVH(inflater.inflate(R.layout.slides_stack, parent, false), parent);
                break;
            case "input":
                holder = new BelsatroArticleInputVH(inflater.inflate(R.layout.belsatro_article_input_field, parent, false),
                        articleKey, listenerRef);
                break;
        }
        holder.setThumbnail(thumbnail);
        return holder;
    }

    /**
     * Shared styling is applied to the holder's central view first and holder.update runs last, so
     * anything a holder sets in update wins over these defaults.
     */
    public void bindViewHolder(final ArticleViewHolder holder, final ArticleFieldData field) {

        holder.setThumbnail(thumbnail);

        final BelsatroStyle styles = field.getStyle();
        // setSize sizes the whole row view, while the steps below style only the central view.
        holder.setSize(styles);

        final View mainView = holder.getCentralView();

        ViewUtilEngine viewUtilEngine = BelsatroUtil.view(mainView)
                .applyMargin(styles != null ? styles.getMargin() : null)
                .applyPadding(styles != null ? styles.getPadding() : null);

        // Follow buttons skip the rounded-corner background.
        if (!(holder instanceof FollowViewHolder)) {
            viewUtilEngine.applyRadiusBackground(styles);
        }

        // The style's elevation is in dp and converted to pixels. With no style the elevation is
        // 0, which clears any elevation left on a recycled view.
        ViewCompat.setElevation(mainView, BelsatroUtil.view().dpToPx(styles != null ? styles.getElevation() : 0));

        BelsatroNavigationData navigation = field.getNavigation();
        String type = field.getType();

        OnBelsatroContentClick clickListener;
        // Only navigation with a non-empty internal URL gets a click listener, which carries the
        // field text and the navigation data.
        if (navigation != null && !TextUtils.isEmpty(navigation.getInternalUrl())) {
            mainView.setFocusable(true);
            mainView.setClickable(true);
            clickListener = new OnBelsatroContentClick().setText(field.getText()).setData(navigation);
        } else if ("button".equals(type)) {
            clickListener = null;
            mainView.setFocusable(true);
            mainView.setClickable(true);
        } else {
            clickListener = null;
            mainView.setFocusable(false);
            mainView.setClickable(false);
        }

        mainView.setOnClickListener(clickListener);
        // The final clickable state follows whether a listener was attached, overriding the
        // setClickable calls above.
        mainView.setClickable(clickListener != null);

        if (clickListener != null) {
            viewUtilEngine.setupRippleForeground(styles);
        } else {
            mainView.setForeground(null);
        }
        Integer gravityFrom = BelsatroUtil.view().getGravityFromStyle(styles, null);
        // Gravity falls back to LEFT when the style yields none.
        if (gravityFrom == null) {
            gravityFrom = Gravity.LEFT;
        }
        viewUtilEngine.setGravity(gravityFrom);

        // The gradient is applied after the radius background and only when the style defines one.
        if (styles != null) {
            if (styles.getBgGradient() != null) {
                viewUtilEngine.setBackgroundGradient(styles);
            }
        }

        holder.update(field);
    }

    public final void setItems(RealmList<ArticleFieldData> fields, boolean thumbnails) {
        // Existing rows are cleared first, so a null list leaves the adapter empty.
        clear();

        this.thumbnail = thumbnails;

        // If no fields, return
        if (fields == null) {
            return;
        }

        for (ArticleFieldData field : fields) {
            String viewType = getViewType(field);
            // A field with a null type gives a null view type, which the list does not contain, so
            // that field is skipped.
            if (viewTypes.contains(viewType)) {
                int viewTypeId = viewTypes.indexOf(viewType);
                add(field.getId(), field, viewTypeId);
            }
        }
    }

    @Override
    public final void onBindRowHolder(RecyclerView.ViewHolder holder, int position, Object data) {
        // These casts hold because every row is created by onCreateHolder and added by setItems
        // with ArticleFieldData.
        bindViewHolder((ArticleViewHolder) holder, (ArticleFieldData) data);
    }

    @Override
    public final RecyclerView.ViewHolder onCreateHolder(ViewGroup parent, int viewType) {
        // Reverses the index mapping from setItems. For example, id 3 is "text".
        final String stringViewType = viewTypes.get(viewType);
        return createViewHolder(parent, stringViewType);
    }

}
