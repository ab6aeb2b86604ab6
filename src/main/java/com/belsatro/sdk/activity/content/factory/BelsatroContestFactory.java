/*
 * Declares the hooks a project supplies to the contest module: one returns the Fragment to show
 * for a given contest, and one maps a style string to an optional VoteButtonModel. VoteButtonModel
 * holds the vote button texts, colours and icons, and each of its setters returns the same
 * instance so that settings can be chained, for example new
 * VoteButtonModel().setTextVoteButton(true).setVoteButtonTexts(null, text).
 */
package com.belsatro.sdk.activity.content.factory;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;

/**
 * Contest factory is used to provide project specific extensions for the contest module.
 */
public interface BelsatroContestFactory {

    /**
     * Used to extend contest fragment or return custom fragment implementation.
     */
    Fragment makeContestFragment(BelsatroContestData contestData);

    /**
     * Models which can be used to customize vote and unvote button Views
     */
    class VoteButtonModel {

        /**
         * Defines whether to use text or icon as vote button
         */
        private boolean isTextVoteButton = false;

        // text
        private String voteText = null;
        /**
         * Has no initializer, so it stays null until setVoteButtonTexts runs, even though that
         * setter marks this parameter as non-null.
         */
        private String unVoteText;

        // colors
        private Integer voteButtonTextColor = null;
        /**
         * The colours are boxed Integers so they can hold null, which a plain int colour could
         * not; each getter returns null unchanged when nothing was set.
         */
        private Integer voteButtonBgColor = null;
        private Integer unVoteButtonBgColor = null;

        // icons
        private int freeVoteIcon;
        /**
         * Both icon ids are plain ints that stay 0 until their setters run, and the setters mark
         * them as drawable resource ids.
         */
        private int goldVoteIcon;

        public boolean isTextVoteButton() {
            return isTextVoteButton;
        }

        public VoteButtonModel setTextVoteButton(boolean isTextVoteButton) {
            this.isTextVoteButton = isTextVoteButton;
            return this;
        }

        @Nullable
        public String getVoteText() {
            return voteText;
        }

        /**
         * Sets both texts in one call, so updating one text means passing the other again;
         * voteText may be null.
         */
        public VoteButtonModel setVoteButtonTexts(@Nullable String voteText, @NonNull String unVoteText) {
            this.voteText = voteText;
            this.unVoteText = unVoteText;
            return this;
        }

        public String getUnVoteText() {
            return unVoteText;
        }

        @Nullable
        public Integer getVoteButtonTextColor() {
            return voteButtonTextColor;
        }

        public VoteButtonModel setVoteButtonTextColor(@Nullable Integer voteButtonTextColor) {
            this.voteButtonTextColor = voteButtonTextColor;
            return this;
        }

        @Nullable
        public Integer getVoteButtonBgColor() {
            return voteButtonBgColor;
        }

        @Nullable
        public Integer getUnVoteButtonBgColor() {
            return unVoteButtonBgColor;
        }

        /**
         * Sets both background colours together, so passing null for either one clears a value
         * that was set earlier.
         */
        public VoteButtonModel setVoteButtonBgColors(@Nullable Integer voteButtonBgColor, @Nullable Integer unVoteButtonBgColor) {
            this.voteButtonBgColor = voteButtonBgColor;
            this.unVoteButtonBgColor = unVoteButtonBgColor;
            return this;
        }

        public int getFreeVoteIcon() {
            return freeVoteIcon;
        }

        public VoteButtonModel setFreeVoteIcon(@DrawableRes int freeVoteIcon) {
            this.freeVoteIcon = freeVoteIcon;
            return this;
        }

        public int getGoldVoteIcon() {
            return goldVoteIcon;
        }

        public VoteButtonModel setGoldVoteIcon(@DrawableRes int goldVoteIcon) {
            this.goldVoteIcon = goldVoteIcon;
            return this;
        }
    }

    /**
     * Returns a customized vote button model for the given style.
     */
    @Nullable
    VoteButtonModel getCustomModel(@NonNull String style);
}
