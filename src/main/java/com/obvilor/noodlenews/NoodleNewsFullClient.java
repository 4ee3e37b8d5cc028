/*
 * Client that adds push-service startup and campaign-id capture from incoming intents to the
 * native-forwarding client. Before the inherited session start, it launches the registration
 * service, but only while `_sessionStarted` is still false. A new intent may carry a campaign id
 * string, which is kept in `pushedCampaignId` when it parses to a non-negative number.
 */
package com.obvilor.noodlenews;

import android.app.Activity;
import android.content.Intent;

import com.obvilor.noodlenews.gcm.GCMRegistrationIntentService;

import unnamed._u6e8u6e6u6e4;

class NoodleNewsFullClient extends NoodleNewsJNIForwardingClient implements INoodleNewsGCMClient {

    public NoodleNewsFullClient(Activity activity, String apiKey, boolean isDev) {
        super(activity, apiKey, isDev);
    }

    @Override
    protected void onNewIntentPrivate(Intent intent) {
        Integer campaignId = -1;

        if (intent != null) {
            String campaignIdString = intent.getStringExtra(_u6e8u6e6u6e4._۟ۦۥ(16892));
            if (campaignIdString != null) {
                campaignId = Integer.parseInt(campaignIdString);
            }
        }

        // The -1 default means a null intent or a missing extra leaves `pushedCampaignId`
        // unchanged, while an extra of "0" is accepted.
        if (campaignId >= 0) {
            pushedCampaignId = campaignId;
        }
    }

    @Override
    public void startGCMService() {
        Intent intent = new Intent(activity, GCMRegistrationIntentService.class);
        activity.startService(intent);
    }

    @Override
    public void startSession(Activity activity, boolean gdpr) {
        if (!_sessionStarted) {
            startGCMService();
        }
        super.startSession(activity, gdpr);

    }
}
