/*
 * Downloads one page of a convention's timeslots and keeps the local copy in step page by page.
 * The constructor fixes the query timestamp and the continuation token, and setupRequest sends
 * both as GET parameters. handleSuccessResult streams the response object, collecting the timeslot
 * list and the server's next_page_key. The first page (no token) replaces every stored slot of the
 * convention, while later pages only add or update. To page through, read getNextNextToken after a
 * request and pass it to a new instance.
 */
package com.belsatro.sdk.service.web.request.convention;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.BelsatroRealm;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.convention.BelsatroTimeSlotData;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.ok.OkJsonReaderHandler;
import com.belsatro.sdk.service.web.ok.OkSimpleResponseHandler;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.google.gson.reflect.TypeToken;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

import okhttp3.Request;
import okhttp3.Response;

import com.google.gson.stream.JsonReader;

public class FetchConventionTimeslots extends BaseBelsatroRequest<JsonReader, Response> {

    /**
     * Continuation token for the following page as sent by the server; it stays null when the
     * response has no next_page_key and is only set once handleSuccessResult runs.
     */
    private String nextNextToken;

    private final Date timestamp;

    private final String conventionKey;

    /**
     * Sent as the next parameter when non-null; a null or empty token marks the first page, which
     * triggers the delete of stored slots.
     */
    private final String nextToken;

    public String getNextNextToken() {
        return nextNextToken;
    }

    public FetchConventionTimeslots(String conventionKey, String token) {
        this(conventionKey, token, null);
    }

    public FetchConventionTimeslots(String conventionKey, String token, Date timestamp) {
        super("FetchTimeslots[" + token + "]",
              new OkJsonReaderHandler(),
              new OkSimpleResponseHandler());
        this.conventionKey = conventionKey;
        this.nextToken = token;

        // With no explicit timestamp the time helper's getDateNowLastMinute value is used, so both
        // constructors always send a timestamp parameter.
        if (timestamp == null) this.timestamp = BelsatroUtil.time().getDateNowLastMinute();
        else this.timestamp = timestamp;

        setShouldSkipIfAlreadyOngoing(true);
        setAuthEnabled(false);
    }

    @Override
    public void setupRequest(Request.Builder request_builder) {
        final HashMap<String, String> params = new HashMap<>();
        params.put("timestamp", BelsatroUtil.time().timeServerFormat(timestamp));

        if (nextToken != null) {
            params.put("next", nextToken);
        }

        final String url = BelsatroUtil.api().makeServerXUrl(BelsatroSettings.getString(R.string.api_get_convention_timeslots,
                                                                                               conventionKey), params);
        request_builder.url(url).get();
    }

    @Override
    public void handleErrorResult(int response_code, Response response) {
    }

    @Override
    public void handleSuccessResult(int response_code, JsonReader result) {
        if (result == null) return;

        List<BelsatroTimeSlotData> timeslots = null;

        try {

            result.beginObject();

            while (result.hasNext()) {
                final String name = result.nextName();
                QLog.d(TAG, "contest reader.nextName[%s]", name);
                switch (name) {
                    case "timeslots":

                        // Gson needs a TypeToken to keep the element type of the generic list; a
                        // plain List.class would yield untyped maps.
                        final java.lang.reflect.Type timeSlotListType = new TypeToken<List<BelsatroTimeSlotData>>() {
                        }.getType();
                        timeslots = BelsatroRealm.getGsonParser().fromJson(result, timeSlotListType);

                        // Add convention key to the timeslots
                        for (BelsatroTimeSlotData timeSlotData : timeslots) {
                            // Each parsed slot is tagged with conventionKey, the field the
                            // first-page delete below filters on, so a later refresh can find and
                            // remove these rows.
                            timeSlotData.setConventionKey(conventionKey);
                        }

                        break;

                    case "next_page_key":
                        nextNextToken = result.nextString();
                        QLog.d(TAG, "NextToken: %s", nextNextToken);
                        break;

                    default:
                        QLog.d(TAG, "Skipping[%s]: ", name);
                        // Unknown fields are skipped whole so the reader stays positioned on the
                        // next name.
                        result.skipValue();
                        break;
                }
            }

        }
        catch (Exception e) {
            // Parse errors are logged and the stored slots are left untouched.
            QLog.w(e, TAG, "Problem storing timeslot data");
            return;
        }

        // timeslots is reassigned above, so it is not effectively final and the lambda needs this
        // copy.
        final List<BelsatroTimeSlotData> final_timeslots = timeslots;
        BelsatroRealmHelper.transaction(realm -> {

            // Example: a request with token null deletes all slots of the convention and then
            // inserts page one; a follow-up with token "p2" skips this delete and upserts page two
            // on top.
            if (CTextUtils.isEmpty(nextToken)) {
                realm.where(BelsatroTimeSlotData.class).equalTo("conventionKey", conventionKey)
                     .findAll().deleteAllFromRealm();
            }

            // An empty or missing list writes nothing, though on the first page the delete above
            // has still cleared the old slots.
            if (final_timeslots != null && !final_timeslots.isEmpty()) {
                realm.copyToRealmOrUpdate(final_timeslots);
            }
        }).runTransactionSync();
    }
}
