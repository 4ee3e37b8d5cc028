/*
 * Fetches a push-messaging token in the background and stores it in the app's Database.
 * onHandleIntent reads a project number from this service's own manifest meta-data, asks
 * InstanceID for a token for that sender, and saves it with setGCMToken. Any failure along the way
 * is only logged.
 */
package com.obvilor.noodlenews.gcm;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Bundle;

import com.google.android.gms.iid.InstanceID;
import com.obvilor.noodlenews.common.Database;

import timber.log.Timber;

import unnamed._u6e8u6e6u6e4;

public class GCMRegistrationIntentService extends IntentService {

	private static final String TAG = "GCMRegIntentService";

	public static final String PROJECT_NUMBER_META_DATA = "com.obvilor.noodlenews.gcm.project_number";

	public GCMRegistrationIntentService() {
		super(_u6e8u6e6u6e4._۟ۦۥ(16906));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			// Locking on the static TAG string stops two token fetches in this process from
			// running this block at the same time.
			synchronized (TAG) {
				ComponentName cn = new ComponentName(this, getClass());

				PackageManager pm = getPackageManager();
				// Meta-data is filled in only because GET_META_DATA is passed. If the service has
				// no meta-data, bundle is null, getString throws, and the catch below turns that
				// into a log line.
				ServiceInfo serviceInfo = pm.getServiceInfo(cn, PackageManager.GET_META_DATA);
				Bundle bundle = serviceInfo.metaData;

				String projectNumber = bundle.getString(_u6e8u6e6u6e4._۟ۦۥ(16907));
				InstanceID instanceID = InstanceID.getInstance(this);
				// getToken blocks on the network, which IntentService allows because
				// onHandleIntent runs on a worker thread.
				String token = instanceID.getToken(projectNumber, _u6e8u6e6u6e4._۟ۦۥ(11950), null);

				Database database = new Database(this);
				database.setGCMToken(token);
			}
		}
		catch (Exception e) {
			Timber.i(e, "Couldn't save token");
		}
	}
}
