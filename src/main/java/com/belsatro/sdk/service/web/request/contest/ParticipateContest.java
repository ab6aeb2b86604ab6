package com.belsatro.sdk.service.web.request.contest;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.ok.OkJsonReaderHandler;
import com.belsatro.sdk.service.web.ok.OkSimpleResponseHandler;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import org.json.JSONArray;

import r6.A_2;
import r6.C_2;
import r6.x_2;

import w5.a_2;

/**
 * Submits a participation in a contest with an image.
 */
public class ParticipateContest extends BaseBelsatroRequest<a_2, C_2> {

    private final String contestID;
    private final String imageID;

    public ParticipateContest(String contestID, String imageID) {
        // No request tag is passed here, unlike the other contest requests.
        super(new OkJsonReaderHandler(), new OkSimpleResponseHandler());
        this.contestID = contestID;
        this.imageID = imageID;
    }

    @Override
    public void handleErrorResult(int httpStatus, C_2 responseStream) {

    }

    @Override
    public void setupRequest(A_2.a_2 requestBuilder) {

        x_2.a_2 bd = new x_2.a_2();
        bd.e(x_2.k);
        // Both ids are sent only when imageID is set; with a null imageID, contestID is not sent
        // either.
        if (imageID != null) {
            bd.a("image_id", imageID)
                .a("contest_id", contestID);
        }
        // tags is always sent as an empty JSON array, "[]".
        bd.a("tags", new JSONArray().toString());

        requestBuilder.l(bd.d());
        requestBuilder.o(BelsatroUtil.api().makeApiUrl(BelsatroSettings.getString(R.string.api_gig_participate)));
    }

    @Override
    public void handleSuccessResult(int httpStatus, a_2 reader) {
        BelsatroRealmHelper.transaction(realm -> {

        }).runTransactionSync();
    }

}
