/*
 * Drives a client for a promotion service. startSession builds a Volley queue and an image loader,
 * arms a two-minute timer, and fetches game details with a GET. A good reply stores the game
 * settings and the game list, then a background task POSTs the session with the user id, locale,
 * push token and, unless the game is child directed, advertising data. The session reply replaces
 * the shared campaigns and supportResponses lists and saves the user's ids. Query methods pick
 * creatives from campaigns within per-game and per-campaign view gaps, and showing one records the
 * view time and calls the delegate. Every request method adds to the queue that startSession
 * builds, so startSession must run first.
 */
package com.obvilor.noodlenews;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.obvilor.noodlenews.common.CacheManager;
import com.obvilor.noodlenews.common.Database;
import com.obvilor.noodlenews.common.GameConfig;
import com.obvilor.noodlenews.common.NoodleImageCache;
import com.obvilor.noodlenews.common.User;
import com.obvilor.noodlenews.promotion.Campaign;
import com.obvilor.noodlenews.promotion.Creative;
import com.obvilor.noodlenews.promotion.ImageCreative;
import com.obvilor.noodlenews.promotion.MoreGamesFragment;
import com.obvilor.noodlenews.promotion.NativeCreative;
import com.obvilor.noodlenews.support.SupportResponse;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class NoodleNewsBaseClient extends NoodleNewsClient.NoodleNewsClientInternal implements INoodleNewsBaseClient {
    /**
     * Static, so all client instances share this one-thread executor. Its only job here is to run
     * the timer that clears _sessionStarted.
     */
    private static final ScheduledThreadPoolExecutor sessionTimeoutExecutor = new ScheduledThreadPoolExecutor(1);

    /**
     * Receives show and dismiss callbacks. Every call site checks for null, so leaving it unset
     * just skips the callbacks.
     */
    protected INoodleNewsClientDelegate delegate;

    /**
     * Used as the Context for the database, caches, dialogs, the fragment manager and the package
     * name in request URLs. startSession swaps it through setActivity.
     */
    protected Activity activity;
    private String platform;
    /**
     * Sent as the string "true" or "false" in each request's query and in the more-games
     * arguments. startSession overwrites it on every call, even when it then returns early.
     */
    private boolean gdpr;

    /**
     * Loaded from the database in the constructor and reloaded by updateInstalledGames. It is
     * saved back whenever the last view time or the server ids change.
     */
    private User user;
    /**
     * Keeps its defaults until parseGameDetails fills secondsBetweenViews and childDirected from
     * the game details reply. The POST task reads childDirected, so the order of those two steps
     * matters.
     */
    private GameConfig gameConfig;
    private Database database;

    /**
     * Stays null until the first startSession that does real work. getGameDetails, the POST task,
     * acknowledgements and viewCompleted all add to it.
     */
    private RequestQueue _volleyQueue;
    /**
     * Holds the most recent session POST task, so that a newer one can cancel it.
     */
    private StartSessionPOSTTask postTask = null;

    /**
     * This flag and _sessionGDPR decide whether startSession does anything. The flag is true from
     * a real start until the timer clears it, and _sessionGDPR records the gdpr value that session
     * was started with.
     */
    protected boolean _sessionStarted = false;
    protected boolean _sessionGDPR = false;
    /**
     * null or a negative value means there is no pushed campaign. showPushCampaign clears it only
     * after it has shown a creative.
     */
    protected Integer pushedCampaignId = null;
    /**
     * Keeps the server order. parseCampaigns clears and refills it on each session reply, and
     * getCreative walks a reversed copy without reordering this list.
     */
    protected List<Campaign> campaigns = new LinkedList<Campaign>();
    /**
     * Refilled by parseSupportResponses on each session reply. acknowledgeSupportResponse removes
     * an entry once it has been shown.
     */
    protected List<SupportResponse> supportResponses = new LinkedList<SupportResponse>();

    /* Pending task that clears _sessionStarted once the session times out,
     * so that startSession() can start a new session afterwards
     */
    private ScheduledFuture<?> _sessionTimeout = null;

    /**
     * Stores the arguments, opens the database and loads the user, then hands the launching intent
     * to the intent hook. No network work happens until startSession.
     */
    public NoodleNewsBaseClient(Activity activity, String platform, boolean gdpr) {
        super();

        this.activity = activity;
        this.platform = platform;
        this.gdpr = gdpr;
        gameConfig = new GameConfig();
        database = new Database(activity);
        user = database.getUser();
        delegate = null;

        // This calls an overridable method from inside the constructor. A subclass override runs
        // before the subclass's own field initializers, so it must not depend on them.
        onNewIntentPrivate(activity.getIntent());
    }

    @Override
    public void startSession(Activity activity, boolean gdpr) {
        setActivity(activity);
        this.gdpr = gdpr;

        // A repeat call inside the two-minute window with the same gdpr value does nothing beyond
        // updating the activity and gdpr. For example, a start at t=0 with gdpr false, followed by
        // a call at t=30s with gdpr true, fails this test and starts a fresh session.
        if (_sessionStarted && _sessionGDPR == this.gdpr) {
            return;
        }

        // Setup the Volley request queue for later network requests
        BasicNetwork network = new BasicNetwork(new HurlStack());
        // A new queue is built on each actual session start, and the image loader is rebound to
        // it. The previous session's queue is stopped so that its dispatcher threads end.
        if (_volleyQueue != null) {
            // Stopping the old queue ends its dispatcher threads. Requests still waiting in it are
            // not moved to the new queue.
            _volleyQueue.stop();
        }
        // Responses are cached on disk through CacheManager's Volley cache. The queue does not
        // dispatch anything until start() is called on the next line.
        _volleyQueue = new RequestQueue(CacheManager.getVolleyDiskCache(activity), network);
        _volleyQueue.start();

        // Setup the Volley image loader
        ImageLoader loader = new ImageLoader(_volleyQueue, new NoodleImageCache(activity.getCacheDir().getPath()));

        // Deliver image responses without a batching delay
        loader.setBatchedResponseDelay(0);

        // The loader is held statically by ImageCreative, so every image creative loads through
        // this session's queue from now on.
        ImageCreative.setImageLoader(loader);

        CacheManager.cleanVideoCache(activity);

        // Both flags are set before the game details request goes out. A second startSession call
        // made while that fetch is still pending therefore returns early.
        _sessionStarted = true;
        _sessionGDPR = gdpr;

        // Allow a new session to be started two minutes from now
        if (_sessionTimeout != null && !_sessionTimeout.isDone()) {
            // Cancelling the older timer measures the window from the latest real start. For
            // example, with starts at 0:00 and 1:00, the flag clears at 3:00 and not at 2:00.
            _sessionTimeout.cancel(true);
        }
        // The task only clears the flag. The queue, the campaigns and the support responses stay
        // as they are until the next real start replaces them.
        _sessionTimeout = sessionTimeoutExecutor.schedule(new Runnable() {
            @Override
            public void run() {
                _sessionStarted = false;
            }
        }, 2, TimeUnit.MINUTES);

        // Starts the chain: the game details GET, then the session POST task, then the session
        // reply that loads campaigns.
        getGameDetails();
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Routes later intents to the same hook the constructor uses for the launching intent.
        onNewIntentPrivate(intent);
    }

    /**
     * Empty here. Subclasses can override it to act on intents, both during construction and from
     * onNewIntent.
     */
    protected void onNewIntentPrivate(Intent intent) {
        // stub
    }

    @Override
    public void setDelegate(INoodleNewsClientDelegate delegate) {
        // Setting null silences every later callback.
        this.delegate = delegate;
    }

    @Override
    public int availableCampaignCount() {
        // Counts campaigns that have at least one unviewed non-native creative. It ignores
        // readiness and the view gaps, so it can be higher than what showCreative would actually
        // show.
        return getAvailableCount(AvailableCountType.CAMPAIGN);
    }

    private enum AvailableCountType {CAMPAIGN, CREATIVE}

    /**
     * Counts unviewed non-native creatives, or the campaigns holding at least one, depending on type
     */
    private int getAvailableCount(@SuppressWarnings("SameParameterValue") AvailableCountType type) {
        // The same counter holds either campaigns or creatives, depending on the mode.
        int availableCampaigns = 0;
        for (Campaign campaign : campaigns) {
            List<Creative> creatives = campaign.getAllCreatives();
            for (Creative creative : creatives) {
                if (!creative.hasBeenViewed() && creative.type != Creative.Type.NATIVE) {
                    // If campaign, don't increment more than once
                    if (type == AvailableCountType.CAMPAIGN) {
                        availableCampaigns += 1;
                        // The break leaves only the inner loop, so the next campaign is still
                        // checked. For a campaign with an unviewed image and an unviewed video,
                        // CAMPAIGN mode adds 1 where CREATIVE mode would add 2.
                        break;
                    }
                    // if CREATIVE just increment
                    else
                        availableCampaigns += 1;
                }
            }
        }

        return availableCampaigns;
    }

    @Override
    public boolean hasPendingCreative() {
        // Each overload below asks getCreative and only tests for a result. A true answer
        // therefore follows the same type, readiness and gap rules as showCreative. A null type
        // means every type except native.
        return hasPendingCreative(null, false);
    }

    @Override
    public boolean hasPendingCreative(Creative.Type type) {
        return getCreative(type, false) != null;
    }

    @Override
    public boolean hasPendingCreative(Creative.Type type, boolean persistentOnly) {
        return getCreative(type, persistentOnly) != null;
    }

    @Override
    public boolean hasPendingCreative(boolean persistentOnly) {
        return getCreative(null, persistentOnly) != null;
    }

    @Override
    public boolean hasPushCampaign() {
        // Checks only the id. The campaign may be missing or have no ready creative, so
        // showPushCampaign can still return false.
        return pushedCampaignId != null && pushedCampaignId >= 0;
    }

    @Override
    public boolean showPushCampaign() {
        // Unlike getCreative, this path ignores the game and campaign view gaps. Only readiness,
        // type and viewed state matter.
        Creative creativeToShow = null;
        if (pushedCampaignId != null && pushedCampaignId >= 0) {
            // Returns null while campaigns are not loaded yet, for example before the first
            // session reply.
            Campaign campaign = getCampaignById(pushedCampaignId);
            if (campaign != null) {
                // try to find an unviewed creative first
                List<Creative> creatives = campaign.getAllCreatives();
                for (Creative creative : creatives) {
                    // First pass: an unviewed, ready, non-native creative, taking the earliest one
                    // in the campaign's list.
                    if (creative.type != Creative.Type.NATIVE && !creative.hasBeenViewed() && creative.isReady()) {
                        creativeToShow = creative;
                        break;
                    }
                }

                // if no unviewed creative, get any
                if (creativeToShow == null) {
                    // Second pass: if every creative has been viewed, any ready non-native one is
                    // allowed. This lets a push be shown again.
                    for (Creative creative : creatives) {
                        if (creative.type != Creative.Type.NATIVE && creative.isReady()) {
                            creativeToShow = creative;
                            break;
                        }
                    }
                }
            }
        }

        if (creativeToShow != null) {
            showCreative(creativeToShow);
            // Cleared only after something was shown. A push that arrives before its campaign
            // loads stays pending, and a later call can show it.
            pushedCampaignId = null;
        }

        return creativeToShow != null;
    }

    @Override
    public void forceShowCreative(Creative.Type type) {
        // Ignores readiness and the view gaps. UNKNOWN matches every creative, and a null type
        // matches none. A creative qualifies if it is unviewed, or if it is the last creative of
        // the last campaign. For example, with campaigns A[image viewed] and B[video viewed, image
        // viewed], IMAGE shows B's image through that last-slot fallback, while VIDEO shows
        // nothing. The list lookups only run inside a non-empty loop, so they never touch an empty
        // list.
        for (Campaign campaign : campaigns) {
            List<Creative> creatives = campaign.getAllCreatives();
            for (Creative creative : creatives) {

                if (((type != null && type == creative.type) || type == Creative.Type.UNKNOWN)
                        && (!creative.hasBeenViewed()
                        || (campaign == campaigns.get(campaigns.size() - 1) && creative == creatives.get(creatives.size() - 1)))) {
                    showCreative(creative);
                    return;
                }
            }
        }
    }

    @Override
    public void showCreative() {
        // These overloads show whatever getCreative picks. When nothing qualifies,
        // showCreative(null) does nothing and no delegate callback fires.
        showCreative(null, false);
    }

    @Override
    public void showCreative(boolean persistentOnly) {
        showCreative(null, persistentOnly);
    }

    @Override
    public String getNativeCreative() {
        // Returns the creative's toString form, or null when no native creative passes
        // getCreative's checks, view gaps included. Nothing is recorded here; the host reports the
        // outcome by id through hitNativeCreative or dismissedNativeCreative.
        return getNativeCreative(false);
    }

    @Override
    public String getNativeCreative(boolean persistentOnly) {
        Creative creative = getCreative(Creative.Type.NATIVE, persistentOnly);
        String returnStr = null;
        if (creative != null) {
            returnStr = creative.toString();
        }

        return returnStr;
    }

    @Override
    public void hitNativeCreative(int creativeId) {
        // A hit and a dismissal are both counted as a view and both restart the view gaps. They
        // differ only in the flag passed to showed. The break ends only the inner loop, so a
        // matching id in another campaign is counted too. An unknown id changes nothing.
        for (Campaign campaign : campaigns) {
            for (NativeCreative nativeCreative : campaign.nativeCreatives) {
                if (nativeCreative.id == creativeId) {
                    database.incrementViewCount(nativeCreative);
                    user.updateViewTime();
                    database.saveUser(user);
                    nativeCreative.showed(true, activity);
                    break;
                }
            }
        }
    }

    @Override
    public void dismissedNativeCreative(int creativeId) {
        for (Campaign campaign : campaigns) {
            for (NativeCreative nativeCreative : campaign.nativeCreatives) {
                if (nativeCreative.id == creativeId) {
                    database.incrementViewCount(nativeCreative);
                    user.updateViewTime();
                    database.saveUser(user);
                    nativeCreative.showed(false, activity);
                    break;
                }
            }
        }
    }

    @Override
    public void showMoreGames() {
        // The URL has only a scheme and a host, with no path or query. Platform, gdpr and the
        // package name go to the fragment as string arguments instead.
        Bundle args = new Bundle();
        Uri.Builder builder = new Uri.Builder();
        builder
                .scheme("https")
                .encodedAuthority("news.studio.example");
        String url = builder.build().toString();

        Timber.d("OPENING MORE GAMES - " + url);

        args.putString("more_games_url", url);
        args.putString("platform", platform);
        args.putString("gdpr", gdpr ? "true" : "false");
        args.putString("bundle_id", activity.getApplicationContext().getPackageName());

        MoreGamesFragment moreGamesFragment = new MoreGamesFragment();
        moreGamesFragment.setArguments(args);
        Timber.d("Callback willShowMoreGames() to " + delegate);
        if (delegate != null) {
            // The delegate hears willShowMoreGames before the dialog fragment is shown. The
            // matching didDismissMoreGames comes through moreGamesDismissed.
            delegate.willShowMoreGames();
        }

        // Uses the platform FragmentManager of the current activity, under a fixed tag.
        moreGamesFragment.show(activity.getFragmentManager(), "noodlenews_more_games");
    }

    /**
     * Notifies the delegate that the more games screen was dismissed
     */
    @Override
    public void moreGamesDismissed() {
        Timber.d("Callback didDismissMoreGames() to " + delegate);
        if (delegate != null) {
            delegate.didDismissMoreGames();
        }
    }

    @Override
    public String getVideoCacheDirectoryPath() {
        // Returns the path part of CacheManager's URI, or null when it gives no URI.
        Uri uri = CacheManager.getVideoCacheDirectoryUri(activity);
        String path = null;

        if (uri != null) {
            path = uri.getPath();
        }

        return path;
    }

    @Override
    public Campaign getCampaignById(int campaignId) {
        for (Campaign campaign : campaigns) {
            if (campaign.id == campaignId) {
                return campaign;
            }
        }
        return null;
    }

    /****************
     * Friendly API methods
     */

    public Activity getActivity() {
        return activity;
    }

    /**
     * Only swaps the reference. Dialogs, fragments and request URLs created after this use the new
     * activity.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    @Override
    public String getSupportIdentifier() {
        Timber.d("getSupportIdentifier() -- user " + (user == null ? "doesn't exist" : "exists"));
        Timber.d("   returning: " + (user == null ? "null" : user.supportIdentifier));
        // The value comes from the last session reply's optional support_id, saved with the user.
        // It is an empty string when the server left it out.
        return user != null ? user.supportIdentifier : null;
    }

    @Override
    public String getSupportResponseContent(int id) {
        // Finds the first response with the id and joins its identifiers with commas and no
        // spaces. For example, identifiers ["a","b"] give "a,b", and an empty list gives "". An
        // unknown id returns null.
        for (SupportResponse response : supportResponses) {
            if (response.id == id) {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < response.identifiers.size(); i++) {
                    if (i > 0) {
                        sb.append(',');
                    }
                    sb.append(response.identifiers.get(i));
                }

                Timber.d("getSupportResponseContent(id=" + id + ") -- " + sb.toString());
                return sb.toString();
            }
        }

        Timber.d("getSupportResponseContent(id=" + id + ") -- null");
        return null;
    }

    @Override
    public int getSupportResponseID() {
        // Returns the id of the oldest remaining response, in server order, or -1 when the list is
        // empty.
        if (supportResponses.size() > 0) {
            Timber.d("getSupportResponseID() -- " + supportResponses.get(0).id);
            return supportResponses.get(0).id;
        } else {
            Timber.d("getSupportResponseID() -- no responses");
            return -1;
        }
    }

    @Override
    public String getAllSupportResponseIDs() {
        Timber.d("getAllSupportResponseIDs() -- " + supportResponses.size() + " responses");
        // Joins every id with commas, for example [3, 5] gives "3,5". The result is an empty
        // string when the list is empty.
        String s = "";
        for (int i = 0; i < supportResponses.size(); i++) {
            s += supportResponses.get(i).id;
            if (i < supportResponses.size() - 1) {
                s += ",";
            }
        }
        Timber.d("getAllSupportResponseIDs() -- " + s);
        return s;
    }

    @Override
    public void acknowledgeSupportResponse(final int id) {
        // Handles only the first response with the id; an unknown id does nothing. The
        // acknowledgement is sent as soon as the dialog is posted, not when the user closes it.
        for (final SupportResponse response : supportResponses) {
            if (response.id == id) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                // Inflated with no parent, because the builder adds the header as the dialog's
                // custom title.
                View alertHeader = activity.getLayoutInflater().inflate(R.layout.news_support_alert_header, null);
                builder.setCustomTitle(alertHeader);

                TextView title = alertHeader.findViewById(R.id.support_title);
                title.setText("Studio Support");
                // A null listener means the OK button just closes the dialog.
                builder.setNeutralButton(android.R.string.ok, null);
                builder.setMessage(response.message);

                // Posting to the UI thread lets this method be called from any thread, while the
                // dialog is still created on the main thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        builder.show();
                    }
                });


                sendSupportResponseAcknowledgement(response);
                // Removing from the list inside the for-each is only valid because the loop breaks
                // right after. Continuing to iterate would throw ConcurrentModificationException.
                supportResponses.remove(response);
                break;
            }
        }
    }

    /****************
     * Requests
     */

    protected void getGameDetails() {
        // Builds the game details URL, with the package name, platform, gdpr and a fixed version
        // as query parameters.
        Uri.Builder gameDetailBuilder = new Uri.Builder();
        gameDetailBuilder
                .scheme("https")
                .encodedAuthority("news.studio.example")
                .appendEncodedPath("game/")
                .appendQueryParameter("bundle_id", activity.getPackageName())
                .appendQueryParameter("platform", platform)
                .appendQueryParameter("gdpr", gdpr ? "true" : "false")
                .appendQueryParameter("version", "1.4.1");
        String url = gameDetailBuilder.build().toString();

        Timber.d("Getting game details (" + url + ")");
        // The null cast picks the JSONObject-body constructor and sends no body. Volley delivers
        // both listeners on the main thread.
        JsonObjectRequest gameDetailsRequest = new JsonObjectRequest(Request.Method.GET, url, (JSONObject) null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        Timber.d("GOT SERVER GAME INFO");
                        Timber.d(jsonObject.toString());

                        try {
                            // The order matters. childDirected must be stored before the POST task
                            // reads it, and the user is reloaded after the game list is saved. Any
                            // exception skips the POST, so no campaigns load. _sessionStarted
                            // stays true, so a new startSession with the same gdpr waits for the
                            // two-minute timer.
                            parseGameDetails(jsonObject);
                            parseGameList(jsonObject);
                            updateInstalledGames();
                            startSessionPOST();
                        } catch (Exception e) {
                            // Ignored; no session is started
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        /*
                         Failures are ignored; the game carries on and the next session tries again.
                         */
                    }
                }
        );

        // Every request in this client uses NoodleNewsClient's NewsRetryPolicy.
        gameDetailsRequest.setRetryPolicy(new NoodleNewsClient.NewsRetryPolicy());
        _volleyQueue.add(gameDetailsRequest);
    }

    protected void startSessionPOST() {

        // Cancelling stops an earlier task that has not run yet. A task that has already queued
        // its POST leaves that request in the queue.
        if (postTask != null) {
            postTask.cancel(true);
        }
        postTask = new StartSessionPOSTTask();
        // The work runs off the main thread because getAdvertisingIdInfo blocks and must not run
        // on the main thread.
        postTask.execute();
    }

    private class StartSessionPOSTTask extends AsyncTask<Void, Void, Void> {
        /**
         * Tries to fetch and store fresh advertising info; any failure is logged and swallowed.
         * The finally block always reads back the stored record, so a failed fetch returns
         * whatever an earlier call saved.
         */
        @SuppressWarnings("deprecation")
        private Database.AdInfoData getAdvertisingInfo() {
            Database.AdInfoData storedInfo;
            try {
                try {
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(activity);
                    Database.AdInfoData adInfoData = new Database.AdInfoData(adInfo);
                    database.setAdvertisingInfo(adInfoData);
                } catch (Exception e) {
                    Timber.d("Error getting advertising info for client: " + e.getMessage());
                }
            } finally {
                storedInfo = database.getAdvertisingInfo();
            }

            return storedInfo;
        }

        @Override
        public Void doInBackground(Void... voids) {
            // Targets the session endpoint with the same query parameters as the game details
            // request.
            Uri.Builder sessionBuilder = new Uri.Builder();
            sessionBuilder
                    .scheme("https")
                    .encodedAuthority("news.studio.example")
                    .appendEncodedPath("session/")
                    .appendQueryParameter("bundle_id", activity.getPackageName())
                    .appendQueryParameter("platform", platform)
                    .appendQueryParameter("gdpr", gdpr ? "true" : "false")
                    .appendQueryParameter("version", "1.4.1");
            String url = sessionBuilder.build().toString();

            // The initial capacity is only a hint, and up to seven keys can be added below.
            Map<String, Object> paramMap = new HashMap<String, Object>(6);
            // On a first run this is whatever id the stored user carries. parseUserIDs replaces it
            // with the server's id.
            paramMap.put("id", user.uuid);

            // For child-directed games, no advertising info is fetched and neither the advertising
            // fields nor the game list are sent.
            if (!gameConfig.childDirected) {
                user.advertisingInfo = getAdvertisingInfo();

                // An empty advertising id leaves out both advertising fields.
                if (!user.advertisingInfo.getId().isEmpty()) {
                    paramMap.put("advertising_id", user.advertisingInfo.getId());
                    paramMap.put("advertising_limit_tracking", user.advertisingInfo.isLimitAdTrackingEnabled());
                }
                // The set becomes a JSON array when postData is built from the map.
                paramMap.put("games", user.games);
            }
            if (user.gcmToken != null) {
                // If known, send the push token of the device
                paramMap.put("push_token", user.gcmToken);
            }
            // also send OS language
            paramMap.put("language", Locale.getDefault().getLanguage());

            // also send country
            String country = Locale.getDefault().getCountry();
            // Locale.getCountry returns an empty string when the locale has no country, and that
            // empty value is still sent.
            if (country != null) {
                paramMap.put("country", country);
            }

            JSONObject postData = new JSONObject(paramMap);

            Timber.d("Sending START SESSION request (" + url + ")");
            Timber.d(postData.toString());
            JsonObjectRequest postSession = new JsonObjectRequest(Request.Method.POST, url, postData,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject jsonObject) {
                            Timber.d("GOT SERVER START SESSION RESPONSE");
                            Timber.d(jsonObject.toString());

                            try {
                                // campaigns and user ids catch their own errors, so a false result
                                // comes from support responses or the user reload. For example, a
                                // reply without support_responses still replaces the campaigns and
                                // then reports false.
                                parseCampaigns(jsonObject);
                                parseUserIDs(jsonObject);
                                parseSupportResponses(jsonObject);
                                updateInstalledGames();
                                sessionResponseParsed(true);
                            } catch (Exception e) {
                                Timber.d("Error parsing START SESSION response: " + e.getMessage());
                                sessionResponseParsed(false);
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Timber.d("START SESSION response error: " + error.getMessage());
                            if (error.networkResponse != null) {
                                Timber.d("START SESSION network response code: " + error.networkResponse.statusCode);
                                Timber.d("START SESSION network response headers: \n" + error.networkResponse.headers.toString());
                            }

                            // Network and HTTP errors go only to parseSessionError;
                            // sessionResponseParsed is not called on this path.
                            parseSessionError(error);
                        }
                    }
            );

            postSession.setRetryPolicy(new NoodleNewsClient.NewsRetryPolicy());
            // The request is queued from this background thread and runs on Volley's threads; its
            // listeners run on the main thread.
            _volleyQueue.add(postSession);

            // No onPostExecute is defined, so the task ends once the request is queued.
            return null;
        }
    }

    private void parseGameDetails(JSONObject gameInfo) throws JSONException {
        // Missing keys fall back to a gap of 0 seconds and to not child directed.
        gameConfig.secondsBetweenViews = gameInfo.optInt("seconds_between_views", 0);
        gameConfig.childDirected = gameInfo.optBoolean("child_directed", false);

        /*
         * 'seconds_between_views' is the minimum #seconds that must pass between creative views at game level
         */
    }

    private void parseCampaigns(JSONObject jsonCampaigns) {
        try {
            // A reply without a campaigns array throws before the clear, so the previous campaigns
            // are kept.
            JSONArray campaignsList = jsonCampaigns.getJSONArray("campaigns");

            // Replace any previously loaded campaigns
            campaigns.clear();

            for (int i = 0; i < campaignsList.length(); i++) {
                JSONObject campaignJSON = campaignsList.getJSONObject(i);
                Campaign campaign = new Campaign(campaignJSON);
                List<Creative> campaignCreatives = campaign.getAllCreatives();
                // The creatives are rebuilt from JSON on every session, so each view count is
                // reread from the database.
                for (Creative creative : campaignCreatives) {
                    creative.viewCount = database.getViewCount(creative);
                }
                campaigns.add(campaign);
                Timber.d("Added campaign to list.");
            }
        } catch (Exception error) {
            Timber.e("Uh-oh! - " + error.getMessage());
            error.printStackTrace();
        }
    }

    private void parseGameList(JSONObject gameInfo) {
        try {

            // Only the object's key names are used, and their values are ignored. A missing games
            // object is logged and nothing is saved.
            JSONObject games = gameInfo.getJSONObject("games");
            // Keeps the server's key order. An empty games object saves an empty set, because the
            // loop never runs.
            Set<String> gameList = new LinkedHashSet<>(games.length());

            for (int i = 0; i < games.length(); i++) {
                gameList.add(games.names().getString(i));
            }

            database.saveGameList(gameList, user);
        } catch (Exception error) {
            Timber.e("Uh-oh! - " + error.getMessage());
        }
    }

    private void parseUserIDs(JSONObject response) {
        try {
            // id is required. If it is missing, getString throws before any field changes and
            // nothing is saved. support_id falls back to an empty string.
            user.uuid = response.getString("id");
            user.supportIdentifier = response.optString("support_id", "");
            database.saveUser(user);
        } catch (Exception error) {
            Timber.e("Uh-oh! - " + error.getMessage());
        }
    }

    private void parseSupportResponses(JSONObject response) throws JSONException {
        // The list is cleared first. A missing id, message or identifiers field throws partway
        // through, leaving only the entries read so far, and the exception reaches the session
        // listener.
        supportResponses.clear();
        JSONArray aSupportResponses = response.getJSONArray("support_responses");
        for (int i = 0; i < aSupportResponses.length(); i++) {
            JSONObject jsSupportResponse = aSupportResponses.getJSONObject(i);
            int id = jsSupportResponse.getInt("id");
            String message = jsSupportResponse.getString("message");

            JSONArray aIdentifierList = jsSupportResponse.getJSONArray("identifiers");
            List<String> identifiers = new LinkedList<String>();
            for (int j = 0; j < aIdentifierList.length(); j++) {
                identifiers.add(aIdentifierList.getString(j));
            }

            SupportResponse supportResponse = new SupportResponse(id, message, identifiers);
            supportResponses.add(supportResponse);
        }
    }

    private void updateInstalledGames() {

        // Replaces the in-memory user with the stored record. Any field set on the old object but
        // not saved, such as advertisingInfo from the POST task, is replaced.
        user = database.getUser();

        Set<String> localGameList = user.games;

        if (!user.games.equals(localGameList)) {
            user.games = localGameList;
        }
    }

    /**
     * POSTs {"id": uuid, "support_ids": [id]}, for example [12] for response 12. Both the reply
     * and any error are ignored.
     */
    private void sendSupportResponseAcknowledgement(SupportResponse response) {
        Uri.Builder ackContentBuilder = new Uri.Builder();
        ackContentBuilder
                .scheme("https")
                .encodedAuthority("news.studio.example")
                .appendEncodedPath("ack_content/")
                .appendQueryParameter("bundle_id", activity.getPackageName())
                .appendQueryParameter("platform", platform)
                .appendQueryParameter("gdpr", gdpr ? "true" : "false")
                .appendQueryParameter("version", "1.4.1");
        String url = ackContentBuilder.build().toString();

        try {
    /* create array of ids */
            List<Integer> ids = new LinkedList<>();
            ids.add(response.id);

    /* construct json object */
            JSONObject postData = new JSONObject();
            postData.put("id", user.uuid);
            postData.put("support_ids", new JSONArray(ids));

            JsonObjectRequest ackPost = new JsonObjectRequest(Request.Method.POST, url, postData,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject jsonObject) {
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                        }
                    }
            );

            ackPost.setRetryPolicy(new NoodleNewsClient.NewsRetryPolicy());
            _volleyQueue.add(ackPost);
        } catch (JSONException e) {
            // A JSONException here becomes an unchecked exception for the caller.
            throw new RuntimeException("Error creating JSON object to POST for support acknowledgement");
        }
    }

    private void showCreative(Creative.Type type, boolean persistentOnly) {
        showCreative(getCreative(type, persistentOnly));
    }

    /**
     * Picks the creative that showCreative and the pending checks use. Campaigns are walked in
     * reverse. A ready, non-persistent creative overwrites any earlier find, while a persistent
     * one is taken only if nothing was found yet. So the winner is the last eligible
     * non-persistent creative of the earliest campaign in server order that has one. Failing that,
     * it is the first eligible persistent creative of the latest such campaign.
     */
    private Creative getCreative(Creative.Type type, boolean persistentOnly) {
        Timber.d("Checking for creative " + (type != null ? type.name() : ""));
        Creative foundCreative = null;
        // Times are in whole seconds since the epoch. For example, a last view at 1000 with a
        // 300-second game gap at now=1200 gives 1300 > 1200, so the game is under its gap and only
        // persistent creatives can be picked.
        boolean underGlobalPlayGap = user.lastViewSecondsSinceEpoch + gameConfig.secondsBetweenViews > (System.currentTimeMillis() / 1000);
        Timber.d("Last creative view timestamp: " + user.lastViewSecondsSinceEpoch);
        Timber.d("     seconds since last view: " + ((System.currentTimeMillis() / 1000) - user.lastViewSecondsSinceEpoch));
        Timber.d("  game seconds between views: " + gameConfig.secondsBetweenViews);
        // Reversing a copy leaves the shared campaigns order unchanged.
        List<Campaign> campaignList = new LinkedList<Campaign>(campaigns);
        Collections.reverse(campaignList);
        for (Campaign campaign : campaignList) {
            // Only tested when the game gap has passed. For example, a game gap of 0, a campaign
            // gap of 600, a last view at 1000 and now=1200 give 1600 > 1200, which limits this
            // campaign to persistent creatives.
            boolean underCampaignPlayGap = !underGlobalPlayGap && user.lastViewSecondsSinceEpoch + campaign.secondsBetweenViews > (System.currentTimeMillis() / 1000);
            Timber.d(" campaign seconds btwn views: " + campaign.secondsBetweenViews);

            List<Creative> creativeList = new LinkedList<Creative>();
            if (type == null) {
                // No type uses every creative; the check below then drops native ones. A type
                // outside the four cases, such as UNKNOWN, takes the default branch and behaves
                // the same.
                creativeList = campaign.getAllCreatives();
            } else {
                switch (type) {
                    case TEXT:
                        creativeList.addAll(campaign.textCreatives);
                        break;
                    case IMAGE:
                        creativeList.addAll(campaign.imageCreatives);
                        break;
                    case VIDEO:
                        creativeList.addAll(campaign.videoCreatives);
                        break;
                    case NATIVE:
                        creativeList.addAll(campaign.nativeCreatives);
                        break;
                    default:
                        creativeList = campaign.getAllCreatives();
                        break;
                }
            }

            Timber.d("Sifting through creatives " + creativeList);
            for (Creative creative : creativeList) {
                // Skip native creatives unless native ones were requested
                if (type == Creative.Type.NATIVE || creative.type != Creative.Type.NATIVE) {
                    Timber.d("Creative " + creative.id + " ready? " + ((creative.isReady()) ? "YES" : "NO") + " / viewed? " + ((creative.hasBeenViewed()) ? "YES" : "NO"));
                    // Persistent creatives skip both gap checks. The others are skipped while
                    // either gap is running.
                    if (!((underGlobalPlayGap || underCampaignPlayGap) && !creative.isPersistent())) {
                        // persistentOnly does not exclude anything. It also lets viewed persistent
                        // creatives qualify, beside the unviewed ready ones.
                        if ((creative.isReady() && (!creative.hasBeenViewed() || (persistentOnly && creative.isPersistent())))) {
                            if ((foundCreative == null || !creative.isPersistent())) {
                                foundCreative = creative; // non-persistent creatives take precedence
                            }
                        }
                    }
                }
            }
        }

        if (foundCreative == null) {

            if (campaigns.size() == 0) {
                Timber.d("GetCreative returning null -- NO CAMPAIGNS AVAILABLE");
            } else if (persistentOnly) {
                Timber.d("GetCreative returning null -- NO UNVIEWED OR PERSISTENT CREATIVES AVAILABLE");
            } else {
                Timber.d("GetCreative returning null -- NO UNVIEWED CREATIVES and/or MINIMUM TIME BETWEEN VIEWS HAS NOT ELAPSED");
            }
        }

        return foundCreative;

    }

/****************
 * Network API methods
 */

    @Override
    public void viewCompleted(final com.obvilor.noodlenews.promotion.View view) {
        // Reports a finished view to the campaign view endpoint. The view's JSON is sent with the
        // user id added, and the reply is ignored.
        Uri.Builder campaignViewBuilder = new Uri.Builder();
        campaignViewBuilder.scheme("https")
                .encodedAuthority("news.studio.example")
                .appendEncodedPath("campaign_view/")
                .appendQueryParameter("bundle_id", activity.getPackageName())
                .appendQueryParameter("platform", platform)
                .appendQueryParameter("gdpr", gdpr ? "true" : "false")
                .appendQueryParameter("version", "1.4.1");
        String url = campaignViewBuilder.build().toString();

        try {
            JSONObject postData = view.getJSON();
            postData.put("id", user.uuid);

            JsonObjectRequest campaignView = new JsonObjectRequest(Request.Method.POST, url, postData,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject jsonObject) {

                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {

                        }
                    }
            );

            campaignView.setRetryPolicy(new NoodleNewsClient.NewsRetryPolicy());
            _volleyQueue.add(campaignView);
        } catch (JSONException e) {
            throw new RuntimeException("Error creating JSON object to POST for completed view");
        } finally {
            // The finally block runs the delegate callback and the view count increment even when
            // building the JSON throws. The RuntimeException is then thrown after them.
            Timber.d("Callback didDismissCreative(" + view.creative + "," + view.action.equals(com.obvilor.noodlenews.promotion.View.Action.POSITIVE) + ") to " + delegate);
            if (delegate != null) {
                delegate.didDismissCreative(view.creative, view.action.equals(com.obvilor.noodlenews.promotion.View.Action.POSITIVE));
            }

            // The stored view count rises here. showCreative has already updated the last view
            // time.
            database.incrementViewCount(view.creative);
        }
    }

    @Override
    public void viewAborted(final com.obvilor.noodlenews.promotion.View view) {
        // Only notifies the delegate. Nothing is posted, and the stored view count is not
        // incremented.
        Timber.d("Callback didDismissCreative(" + view.creative + "," + view.action.equals(com.obvilor.noodlenews.promotion.View.Action.POSITIVE) + ") to " + delegate);
        if (delegate != null) {
            delegate.didDismissCreative(view.creative, view.action.equals(com.obvilor.noodlenews.promotion.View.Action.POSITIVE));
        }
    }

    @Override
    public void showCreative(Creative creative) {
        // A null creative does nothing. Otherwise the creative is shown, the view time is saved,
        // which starts both view gaps, and then the delegate hears willShowCreative with a flag
        // that is true for video.
        if (creative != null) {
            creative.show(activity);

            user.updateViewTime();
            database.saveUser(user);
            Timber.d("Callback willShowCreative() to " + delegate);
            if (delegate != null) {
                Timber.d("Callback willShowCreative(" + creative + "," + creative.type.equals(Creative.Type.VIDEO) + ") to " + delegate);
                delegate.willShowCreative(creative, creative.type.equals(Creative.Type.VIDEO));
            }
        }
    }

/****************
 * Resets the stored view counts of all creatives and the last view time
 */

    @Override
    public void resetCreativeViews() {
        // Erases the stored counts only for campaigns loaded now. In-memory viewCount fields stay
        // as they are until parseCampaigns rereads them.
        Timber.d("Resetting views...");
        for (Campaign campaign : campaigns) {
            List<Creative> creatives = campaign.getAllCreatives();
            //set all creatives for all campaign to not viewed by this user
            for (Creative creative : creatives) {
                Timber.d("Creative " + creative.id + " was viewed " + creative.viewCount + " times");
                database.eraseViewCount(creative);
            }
        }
        // Finally, blast last play time to the past
        user.lastViewSecondsSinceEpoch = 0;
        // A last view time of 0 makes both gap checks false for any gap shorter than the time
        // since the epoch, so every creative can be picked again.
        database.saveUser(user);
    }

/****************
 * Override hooks
 */

    protected void parseSessionError(VolleyError error) {
        // stub
    }

    /**
     * Called after each session reply with whether all parsing finished. parseSessionError gets
     * the failed requests instead. Both are empty here for subclasses to override.
     */
    protected void sessionResponseParsed(boolean success) {
        // stub
    }

}
