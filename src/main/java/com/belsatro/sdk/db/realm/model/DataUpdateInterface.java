package com.belsatro.sdk.db.realm.model;

import java.util.Date;

/**
 * Implemented by models that record when they were last fetched, so stale
 * local data can be fetched again.
 */
public interface DataUpdateInterface {

    Date getInternalUpdateTime();
}
