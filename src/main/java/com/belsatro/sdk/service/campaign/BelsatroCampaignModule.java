package com.belsatro.sdk.service.campaign;

/**
 * A campaign module the app can hand to the config settings.
 */
public interface BelsatroCampaignModule {
}
