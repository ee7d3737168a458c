/*
 * Enhances an artist bundle. The caller sets the initial artist, and its NpeStaticUrl becomes the
 * request URL. The background task parses the response's artist object, including its albums,
 * biography and pictures, normalizes it with ArtistBundle and returns it for merging into the held
 * bundle.
 */
package com.brivalor.tritonapp.media.npe;

import android.content.Context;
import android.os.Bundle;

import com.brivalor.tritonapp.media.ArtistBundle;
import com.brivalor.tritonapp.parser.Parser;
import com.brivalor.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class ArtistEnhancer extends NpeParser {

    public ArtistEnhancer(Context context) {
        super(context);
    }

    @Override
    protected ParserTask createParserAsyncTask() {
        return new ArtistEnhancerTask(this);
    }

    public Bundle getArtist() {
        return super.getDataBundle();
    }

    /**
     * Goes through NpeParser.setDataBundle, so the artist's NpeStaticUrl becomes this enhancer's
     * URL.
     */
    public void setArtist(Bundle artist) {
        super.setDataBundle(artist);
    }

    private static class ArtistEnhancerTask extends NpeParserTask {
        public ArtistEnhancerTask(Parser parser) {
            super(parser);
        }

        @Override
        protected String getTag() {
            return Log.makeTag("ArtistEnhancerTask");
        }

        @Override
        protected Bundle doInBackgroundJsonParse(JSONObject rootJsonObj) throws JSONException {
            Bundle data = parseArtist(rootJsonObj, "artist");
            ArtistBundle.normalize(data);
            return data;
        }
    }

}
