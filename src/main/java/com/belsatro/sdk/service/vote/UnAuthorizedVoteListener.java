package com.belsatro.sdk.service.vote;

/**
 * Told when a user who may not vote in the contest tries to.
 */
public interface UnAuthorizedVoteListener {
    void onUnAuthorizedVote(String contestKey);
}
