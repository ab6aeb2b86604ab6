package com.belsatro.sdk.db.realm.model.consent;

import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;

/**
 * A consent the user can give: a main consent or one of its sub-consents.
 */
public interface BelsatroConsentInterface {

    String getKey();

    String getTitle();

    String getDescription();

    BelsatroStyle getStyle();

    boolean isDefaultSelected();

    String getConsentType();

    int getVersion();

    String getRequirementFor();
}
