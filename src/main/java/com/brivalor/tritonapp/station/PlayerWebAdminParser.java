/*
 * Builds the JSON address of a station stream and parses its "Links" and "Contacts" arrays on a
 * background task into lists of {Id, Label, Url} bundles. syncTaskData then copies the two lists
 * into fields that the getters return. Until a parse has completed, both getters return null.
 * Responses may be served from the HTTP cache for up to an hour.
 */
package com.brivalor.tritonapp.station;

import android.content.Context;
import android.os.Bundle;
import android.text.format.DateUtils;

import com.brivalor.tritonapp.parser.JsonParser;
import com.brivalor.tritonapp.parser.Parser;
import com.brivalor.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads a station stream's web links and contacts from the player web admin. The document is
 * {"Links": [...], "Contacts": [...]}, each entry {"Id", "Label", "Url"}.
 */
public class PlayerWebAdminParser extends JsonParser
{
    private static final String BASE_URL = "http://webadmin.example/stations/";
    private ArrayList<Bundle> mLinkList;
    private ArrayList<Bundle> mContactList;

    public PlayerWebAdminParser(Context context) {
        super(context);
    }

    /**
     * For example, station "abc" and stream 2 give BASE_URL + "abc/streams/2.json".
     */
    public static String createUrl(String stationId, int streamId) {
        return BASE_URL + stationId + "/streams/" + streamId + ".json";
    }

    @Override
    protected ParserTask createParserAsyncTask() {
        return new PlayerWebAdminParserTask(this);
    }

    @Override
    protected long getHttpCacheMaxAge() {
        return DateUtils.HOUR_IN_MILLIS;
    }

    @Override
    protected void syncTaskData(Bundle parsedData) {
        mLinkList = parsedData.getParcelableArrayList("Links");
        mContactList = parsedData.getParcelableArrayList("Contacts");
    }

    public ArrayList<Bundle> getLinkList() {
        return mLinkList;
    }

    public ArrayList<Bundle> getContactList() {
        return mContactList;
    }

    private static class PlayerWebAdminParserTask extends JsonParserTask
    {
        PlayerWebAdminParserTask(Parser parser) {
            super(parser);
        }

        @Override
        protected String getTag() {
            return Log.makeTag("PlayerWebAdminParserTask");
        }

        @Override
        protected Bundle doInBackgroundJsonParse(JSONObject rootJsonObj) throws JSONException {
            Bundle dataBundle = new Bundle();
            // Both arrays go through the same entry parser, so contacts take the same {Id, Label,
            // Url} shape as links.
            dataBundle.putParcelableArrayList("Links", parseLinks(getJsonArray(rootJsonObj, "Links")));
            dataBundle.putParcelableArrayList("Contacts", parseLinks(getJsonArray(rootJsonObj, "Contacts")));
            return dataBundle;
        }

        private ArrayList<Bundle> parseLinks(JSONArray jsonArray) throws JSONException {
            ArrayList<Bundle> links = new ArrayList<>();
            // A null array ends the loop at once and yields an empty list rather than null.
            for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
                // An entry that is not a JSON object throws JSONException and aborts the whole
                // parse, not just that entry.
                JSONObject linkObj = jsonArray.getJSONObject(i);
                Bundle link = new Bundle();
                putStringInBundle(linkObj, "Id", link, "Id");
                putStringInBundle(linkObj, "Label", link, "Label");
                putStringInBundle(linkObj, "Url", link, "Url");
                links.add(link);
            }
            return links;
        }
    }
}
