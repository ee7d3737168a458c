/*
 * Parses the application JSON config into a Bundle of app settings and stations. The parser
 * supplies its task through createParserAsyncTask, chooses the HTTP cache age, and receives the
 * finished bundle in syncTaskData for getAppConfig to return. The task reads app-level fields, the
 * parseNielsen block, app CustomData, a station-defaults object, the default station and then the
 * required Stations array. Each station starts as a copy of the defaults. Two app-wide flags are
 * read first and kept in task fields, so that every parsed station receives them.
 */
package com.brivalor.tritonapp.app;

import android.content.Context;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Patterns;

import com.brivalor.tritonapp.parser.JsonParser;
import com.brivalor.tritonapp.parser.Parser;
import com.brivalor.tritonapp.station.StationBundle;
import com.brivalor.util.Assert;
import com.brivalor.util.Debug;
import com.brivalor.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parser that builds the application config bundle, including its station list.
 */
public class AppConfigParser extends JsonParser {
    /**
     * Cover art and logo images are cached for a week, much longer than the config response
     * itself.
     */
    private static final long IMAGES_HTTP_CACHE_MAX_AGE = DateUtils.WEEK_IN_MILLIS;
    private Bundle mAppConfig;


    public AppConfigParser(Context context) {
        super(context);
    }


    @Override
    protected ParserTask createParserAsyncTask() {
        return new AppConfigParserTask(this);
    }


    @Override
    protected void syncTaskData(Bundle parsedData) {
        // The task's result, which is null when the root object is disabled.
        mAppConfig = parsedData;
    }


    @Override
    protected long getHttpCacheMaxAge() {
        // No HTTP cache in debug mode
        if (Debug.isDebugMode()) {
            // 0 turns HTTP caching off so every load fetches the config afresh; otherwise
            // responses are kept one hour.
            return 0;
        }
        return DateUtils.HOUR_IN_MILLIS;
    }


    public Bundle getAppConfig() {
        // Null until syncTaskData has run, and it stays null for a disabled config.
        return mAppConfig;
    }


    protected static class AppConfigParserTask extends JsonParserTask {
        /**
         * Both are set in parseApplication before any station is parsed and are copied into each
         * station by parseStation; they default to false and true.
         */
        private boolean mDisableExoPlayer;
        private boolean mShowCoverArtInPlayerCtrl;


        public AppConfigParserTask(Parser parser) {
            super(parser);
        }


        @Override
        protected String getTag() {
            return Log.makeTag("AppConfigParserTask");
        }


        @Override
        protected Bundle doInBackgroundJsonParse(JSONObject rootJsonObj) throws JSONException {
            return parseApplication(rootJsonObj);
        }


        /**
         * A null object counts as disabled, and an object without Enabled as enabled. Otherwise
         * the Enabled value decides, and getBoolean throws JSONException when it is neither a
         * boolean nor a true/false string.
         */
        private boolean isEnabled(JSONObject jsonObj) throws JSONException {
            boolean enabled;
            if (jsonObj == null) {
                enabled = false;
            } else {
                enabled = true;
                if (jsonObj.has("Enabled")) {
                    enabled = jsonObj.getBoolean("Enabled");
                }
            }
            return enabled;
        }


        private Bundle parseApplication(JSONObject appJsonObj) throws JSONException {
            Bundle appConfig;

            // A disabled root gives a null config, not a partly filled one.
            if (appJsonObj == null || !isEnabled(appJsonObj)) {
                appConfig = null;
            } else {
                appConfig = new Bundle();

                putBooleanInBundle(appJsonObj, "UninstallApp", appConfig, AppConfigBundle.BOOL_UNINSTALL_APP);
                putBooleanInBundle(appJsonObj, "DisableExoPlayer", appConfig, AppConfigBundle.BOOL_DISABLE_EXOPLAYER);
                putBooleanInBundle(appJsonObj, "ShowCoverArtInPlayerCtrl", appConfig, AppConfigBundle.BOOL_SHOW_PLAYER_CTRL_COVER_ART);
                putImageFromUrlInBundle(appJsonObj, "ImageUrl", appConfig, AppConfigBundle.IMAGEBUNDLE, IMAGES_HTTP_CACHE_MAX_AGE);
                putIntInBundle(appJsonObj, "AndroidMinVersionCode", appConfig, AppConfigBundle.INT_MIN_VERSION_CODE);
                putStringInBundle(appJsonObj, "AndroidAppReplaced", appConfig, AppConfigBundle.STR_APP_REPLACED);
                putStringInBundle(appJsonObj, "PrivacyPolicyVersion", appConfig, AppConfigBundle.STR_PRIVACY_POLICY_VERSION);
                putStringInBundle(appJsonObj, "SupportEmail", appConfig, AppConfigBundle.STR_SUPPORT_EMAIL);
                putStringInBundle(appJsonObj, "GoogleAnalyticsID", appConfig, AppConfigBundle.STR_GOOGLE_ANALYTICS_ID);
                putStringInBundle(appJsonObj, "DefaultStationsSorting", appConfig, AppConfigBundle.STR_DEFAULT_STATIONS_SORTING);
                putUrlInBundle(appJsonObj, "PrivacyPolicyUrl", appConfig, AppConfigBundle.STR_PRIVACY_POLICY_URL);

                // Must run before the parseStation calls below, which copy these fields into the
                // defaults bundle and every station.
                mDisableExoPlayer = appConfig.getBoolean(AppConfigBundle.BOOL_DISABLE_EXOPLAYER, false);
                mShowCoverArtInPlayerCtrl = appConfig.getBoolean(AppConfigBundle.BOOL_SHOW_PLAYER_CTRL_COVER_ART, true);

                // Nielsen
                final JSONObject nielsenObj = getJsonObject(appJsonObj, "Nielsen");
                // An absent or disabled block returns null, and the key is left out.
                final Bundle nielsen = parseNielsen(nielsenObj);
                if (nielsen != null) {
                    appConfig.putBundle(AppConfigBundle.NIELSENBUNDLE, nielsen);
                }

                // App CustomData
                parseCustomData(appJsonObj, appConfig);

                // Default values for stations
                final JSONObject defaultStationObj = getJsonObject(appJsonObj, "StationsDefaultValues");
                // Parsed with no defaults of its own, yet it still gets the app-wide flags and its
                // own CustomData. Every station below starts from a copy of it, and it is null
                // when the object is absent or disabled.
                final Bundle defaultStationValues = parseStation(defaultStationObj);

                // Default station
                JSONObject stationJsonObj = getJsonObject(appJsonObj, "DefaultStation");
                final Bundle initialStation = parseDefaultStation(stationJsonObj, defaultStationValues);
                appConfig.putBundle(AppConfigBundle.STATIONBUNDLE_DEFAULT, initialStation);

                // Stations
                JSONArray jsonArray = appJsonObj.getJSONArray("Stations");
                // Change json array to arraylist
                ArrayList<Bundle> stationList = parseStationList(jsonArray, defaultStationValues);
                // Put the arraylist in bundle app
                appConfig.putParcelableArrayList(AppConfigBundle.ARRAYLIST_STATIONBUNDLE, stationList);

                // Force normalization
                AppConfigBundle.normalize(appConfig);
            }

            // A non-null result means Stations existed, because getJSONArray throws JSONException
            // when the key is missing or is not an array, which fails the whole parse.
            return appConfig;
        }


        /**
         * Copies four string fields under their own names when the block is enabled; any other key
         * in it is ignored.
         */
        private Bundle parseNielsen(JSONObject jsonObj) throws JSONException {
            Bundle nielsenArgs;

            if (!isEnabled(jsonObj)) {
                nielsenArgs = null;

            } else {
                nielsenArgs = new Bundle();
                putStringInBundle(jsonObj, "DebugAppId", nielsenArgs, "DebugAppId");
                putStringInBundle(jsonObj, "DebugSfCode", nielsenArgs, "DebugSfCode");
                putStringInBundle(jsonObj, "ReleaseAppId", nielsenArgs, "ReleaseAppId");
                putStringInBundle(jsonObj, "ReleaseSfCode", nielsenArgs, "ReleaseSfCode");
            }

            return nielsenArgs;
        }


        private ArrayList<Bundle> parseStationList(JSONArray stationJsonArray, Bundle defaultValues) throws JSONException {
            ArrayList<Bundle> stationList;

            // Reached only for a null argument; an empty array gives an empty list.
            if (stationJsonArray == null) {
                stationList = null;

            } else {
                stationList = new ArrayList<>();
                final int stationCount = stationJsonArray.length();

                for (int i = 0; i < stationCount; i++) {
                    // optJSONObject returns null for an entry that is not an object, so such
                    // entries are skipped, as disabled stations are. Example: three entries where
                    // the second has Enabled false give a list of two.
                    JSONObject stationObj = stationJsonArray.optJSONObject(i);
                    final Bundle station = parseStation(stationObj, defaultValues);
                    if (station != null) {
                        // Runs after the defaults, the JSON fields and CustomData have been merged
                        // into the station.
                        StationBundle.normalize(station);
                        stationList.add(station);
                    }
                }
            }

            return stationList;
        }


        /**
         * Keeps only strings that match Patterns.WEB_URL. An empty array writes nothing, but a
         * non-empty array whose entries all fail stores an empty list and replaces any earlier
         * value under bundleKey.
         */
        public void putUrlArrayListInBundle(JSONObject parentObj, String jsonKey, Bundle bundle, String bundleKey) throws JSONException {
            if (hasKey(parentObj, jsonKey)) {
                JSONArray jsonArray = parentObj.getJSONArray(jsonKey);
                final int LENGTH = jsonArray.length();
                if (LENGTH != 0) {
                    ArrayList<String> urls = new ArrayList<>();

                    for (int i = 0; i < LENGTH; i++) {
                        String url = jsonArray.getString(i);
                        if (Patterns.WEB_URL.matcher(url).matches()) {
                            urls.add(url);
                        }
                    }
                    bundle.putStringArrayList(bundleKey, urls);
                }
            }
        }


        /**
         * Wraps one valid URL in a one-element list, the same shape putUrlArrayListInBundle
         * stores; an invalid URL leaves the bundle unchanged.
         */
        public void putUrlToUrlArrayInBundle(JSONObject parentObj, String jsonKey, Bundle bundle, String bundleKey) throws JSONException {
            if (hasKey(parentObj, jsonKey)) {
                final String url = parentObj.getString(jsonKey);
                if (Patterns.WEB_URL.matcher(url).matches()) {
                    final ArrayList<String> urls = new ArrayList<>();
                    urls.add(url);
                    bundle.putStringArrayList(bundleKey, urls);
                }
            }
        }


        /**
         * When DefaultStation is absent or disabled, falls back to a copy of the defaults, or to
         * an empty bundle, so the result is never null.
         */
        private Bundle parseDefaultStation(JSONObject stationJsonObj, Bundle defaultValues) throws JSONException {
            Bundle station = parseStation(stationJsonObj, defaultValues);
            if (station == null) {
                if (defaultValues == null) {
                    station = new Bundle();
                } else {
                    station = new Bundle(defaultValues);
                }
            }
            // Mount and Id are removed even when the JSON gave them, so the default station never
            // holds either key.
            station.remove("Mount");
            station.remove("Id");
            StationBundle.normalize(station);

            return station;
        }


        private Bundle parseStation(JSONObject jsonObj) throws JSONException {
            return parseStation(jsonObj, null);
        }


        /**
         * Returns null for a missing or disabled object. Otherwise JSON fields override the copied
         * defaults key by key, and a helper that writes nothing leaves the default in place.
         */
        private Bundle parseStation(JSONObject stationJsonObj, Bundle defaultValues) throws JSONException {
            final Bundle bundle;

            if (stationJsonObj == null || !isEnabled(stationJsonObj)) {
                bundle = null;

            } else {
                if (defaultValues == null) {
                    bundle = new Bundle();
                } else {
                    // The Bundle copy constructor is shallow, so nested values such as image
                    // bundles are shared with defaultValues.
                    bundle = new Bundle(defaultValues);
                }

                // TALK RADIO
                putBooleanInBundle(stationJsonObj,"IsTalkRadio", bundle, "IsTalkRadio");
                // News & podcast
                putUrlToUrlArrayInBundle(stationJsonObj, "NewsFeedUrl", bundle, "NewsUrls");
                putUrlToUrlArrayInBundle(stationJsonObj, "PodcastFeedUrl", bundle, "PodcastUrls");
                // Both spellings feed the single key IsTalkRadio, and this lowercase one is read
                // second.
                putBooleanInBundle(stationJsonObj,"isTalkRadio", bundle, "IsTalkRadio");

                // Color
                putColorInBundle(stationJsonObj, "ColorPrimary", bundle, "PrimaryColor");
                putColorInBundle(stationJsonObj, "ColorPrimaryForeground", bundle, "PrimaryForegroundColor");
                putColorInBundle(stationJsonObj, "ColorSecondary", bundle, "SecondaryColor");
                putColorInBundle(stationJsonObj, "ColorSecondaryForeground", bundle, "SecondaryForegroundColor");

                // Coordinate
                putDoubleCoordInBundle(stationJsonObj, "Coordinates", bundle, "Coordinates");

                // Image
                putImageFromUrlInBundle(stationJsonObj, "DefaultCoverArtUrl", bundle, "DefaultCoverArt", IMAGES_HTTP_CACHE_MAX_AGE);
                putImageFromUrlInBundle(stationJsonObj, "LogoUrl", bundle, "Image", IMAGES_HTTP_CACHE_MAX_AGE);

                // Numbers
                putIntInBundle(stationJsonObj, "NielsenType", bundle, "NielsenType");
                putIntInBundle(stationJsonObj, "StreamId", bundle, "StreamId");
                putIntInBundle(stationJsonObj, "TapCsegid", bundle, "TapCsegid");

                // String
                putStringInBundle(stationJsonObj, "Broadcaster", bundle, "Broadcaster");
                putStringInBundle(stationJsonObj, "City", bundle, "City");
                putStringInBundle(stationJsonObj, "Country", bundle, "Country");
                putStringInBundle(stationJsonObj, "Description", bundle, "Description");
                putStringInBundle(stationJsonObj, "DfpId", bundle, "DfpId");
                putStringInBundle(stationJsonObj, "DisplayName", bundle, "DisplayName");
                putStringInBundle(stationJsonObj, "Genre", bundle, "Genre");
                putStringInBundle(stationJsonObj, "Id", bundle, "Id");
                putStringInBundle(stationJsonObj, "Language", bundle, "Language");
                putStringInBundle(stationJsonObj, "Mount", bundle, "Mount");
                putStringInBundle(stationJsonObj, "TapBanners", bundle, "TapBanners");
                putStringInBundle(stationJsonObj, "Transport", bundle, "Transport");

                // URLs
                putUrlInBundle(stationJsonObj, "AdBannerUrl", bundle, "AdBannerUrl");
                putUrlInBundle(stationJsonObj, "OnDemandAdsUrl", bundle, "OnDemandAdsUrl");
                // A non-empty NewsUrls or PodcastUrls array replaces the one-element list built
                // above from NewsFeedUrl or PodcastFeedUrl under the same key.
                putUrlArrayListInBundle(stationJsonObj, "NewsUrls", bundle, "NewsUrls");
                putUrlArrayListInBundle(stationJsonObj, "PodcastUrls", bundle, "PodcastUrls");

                // App-wide flags copied into each station
                bundle.putBoolean(AppConfigBundle.BOOL_DISABLE_EXOPLAYER, mDisableExoPlayer);
                bundle.putBoolean(AppConfigBundle.BOOL_SHOW_PLAYER_CTRL_COVER_ART, mShowCoverArtInPlayerCtrl);

                // CustomData
                parseCustomData(stationJsonObj, bundle);
            }

            return bundle;
        }


        /**
         * Copies each CustomData entry onto outputBundle under its own name, typed where Bundle
         * has a matching put method, and overwrites any key already there. Example:
         * {"A":1,"B":"x","C":[1,2]} stores int A = 1, string B = "x" and string C = "[1,2]".
         */
        private void parseCustomData(JSONObject jsonObj, Bundle outputBundle) throws JSONException {
            if (jsonObj.has("CustomData")) {
                final JSONObject configJsonObj = jsonObj.getJSONObject("CustomData");
                Assert.assertNotNull(getTag(), configJsonObj);

                final JSONArray configKeys = configJsonObj.names();
                int configKeyCount = 0;
                // names() returns null for an empty object, which leaves the count at 0 so the
                // loop does not run.
                if (configKeys != null) {
                    configKeyCount = configKeys.length();
                }

                for (int i = 0; i < configKeyCount; i++) {
                    final String configKey = (String) configKeys.get(i);
                    final Object configValue = configJsonObj.get(configKey);

                    if (configValue instanceof String) {
                        outputBundle.putString(configKey, (String) configValue);
                    } else if (configValue instanceof Boolean) {
                        outputBundle.putBoolean(configKey, (Boolean) configValue);
                    } else if (configValue instanceof Integer) {
                        outputBundle.putInt(configKey, (Integer) configValue);
                    } else if (configValue instanceof Double) {
                        outputBundle.putDouble(configKey, (Double) configValue);
                    } else if (configValue instanceof Long) {
                        outputBundle.putLong(configKey, (Long) configValue);
                    } else {
                        // Nested objects, arrays and JSON null end up here and are stored as their
                        // text form.
                        outputBundle.putString(configKey, configValue.toString());
                    }
                }
            }
        }
    }
}
