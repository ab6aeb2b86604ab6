package com.belsatro.sdk.util.view.navigation;

import com.belsatro.sdk.db.realm.model.app.BelsatroNavigationData;

/**
 * Told of navigation entries to show in the current screen.
 */
public interface OnNavigationDataListener {

    /**
     * @param color background colour (hex) of the navigation the entry belongs to, may be null
     */
    void onNavigationClick(String color, BelsatroNavigationData data);

    void onHideNavigation(String taskId);
}
