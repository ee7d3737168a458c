/*
 * Enhances an album data bundle from an NPE response: each request gets a task that reads the root
 * JSON's album object through the shared NpeParserTask helpers, normalizes it with AlbumBundle and
 * hands the Bundle back for merging.
 */
package com.brivalor.tritonapp.media.npe;

import android.content.Context;
import android.os.Bundle;

import com.brivalor.tritonapp.media.AlbumBundle;
import com.brivalor.tritonapp.parser.Parser;
import com.brivalor.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class AlbumEnhancer extends NpeParser {
    public AlbumEnhancer(Context context) {
        super(context);
    }

    @Override
    protected ParserTask createParserAsyncTask() {
        return new AlbumEnhancerTask(this);
    }

    private static class AlbumEnhancerTask extends NpeParserTask {
        public AlbumEnhancerTask(Parser parser) {
            super(parser);
        }

        @Override
        protected String getTag() {
            return Log.makeTag("AlbumEnhancerTask");
        }

        @Override
        protected Bundle doInBackgroundJsonParse(JSONObject rootJsonObj) throws JSONException {
            // If getJsonObject yields null, parseAlbum returns null and that null is what reaches
            // normalize.
            Bundle data = parseAlbum(rootJsonObj, "album");
            AlbumBundle.normalize(data);
            return data;
        }
    }
}
