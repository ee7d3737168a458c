/*
 * Enhances a song bundle from an NPE response. The task reads the root song object, flattens its
 * track fields into the result and attaches the first artist. It attaches an album only when that
 * album has a cover image. Otherwise, given both a track and an artist, it builds a synthetic
 * album JSON whose cover points at an iTunes search and parses it with the shared parseAlbum. The
 * result is normalized with MediaBundle before being handed back for merging.
 */
package com.brivalor.tritonapp.media.npe;

import android.content.Context;
import android.os.Bundle;

import com.brivalor.tritonapp.media.AlbumBundle;
import com.brivalor.tritonapp.media.MediaBundle;
import com.brivalor.tritonapp.parser.Parser;
import com.brivalor.tritonapp.util.StringUtil;
import com.brivalor.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Song enhancer for NPE calls
 */
public class MediaEnhancer extends NpeParser {

    public MediaEnhancer(Context context) {
        super(context);
    }

    @Override
    protected ParserTask createParserAsyncTask() {
        return new MediaEnhancerTask(this);
    }

    /**
     * Unlike the artist and image enhancers there is no matching setter here; the inherited
     * setDataBundle is what reads NpeStaticUrl.
     */
    public Bundle getMedia() {
        return super.getDataBundle();
    }

    private static class MediaEnhancerTask extends NpeParserTask {
        public MediaEnhancerTask(Parser parser) {
            super(parser);
        }

        @Override
        protected String getTag() {
            return Log.makeTag("MediaEnhancerTask");
        }

        @Override
        protected Bundle doInBackgroundJsonParse(JSONObject rootJsonObj) throws JSONException {
            Bundle data = parseSong(rootJsonObj, "song");
            MediaBundle.normalize(data);
            return data;
        }

        /**
         * Parses the song's track, artist and album. When the album has no cover image, an album pointing
         * to an iTunes search is built instead.
         * @param parentObj parent JSON object
         * @param jsonKey JSON key to the song bundle
         * @return song bundle or null
         * @throws JSONException
         */
        private Bundle parseSong(JSONObject parentObj, String jsonKey) throws JSONException {
            Bundle media = null;
            JSONObject songObj = getJsonObject(parentObj, jsonKey);

            if (songObj != null && !isCancelled()) {
                media = new Bundle();

                Bundle track = parseMedia(songObj, "track");
                if (track != null) {
                    // putAll copies the track's keys, such as Title, Duration and NpeId, straight
                    // into the song bundle rather than nesting them. A track-level Artist copied
                    // here is replaced below whenever the song's own artists array yields an
                    // entry.
                    media.putAll(track);
                }

                Bundle artist = parseArtistArray(songObj, "artists");
                if (artist != null)
                    media.putBundle("Artist", artist);

                Bundle album = parseAlbum(songObj, "album");
                if (album != null) {
                    Bundle imageTest = album.getBundle("Image");

                    // An album without an Image bundle counts as missing, so it gets the fallback
                    // below.
                    if (imageTest == null)
                        album = null;
                }
                // No album cover available: fall back to an iTunes search
                if (album == null && track != null && artist != null)  {

                    JSONObject newCover = new JSONObject();
                    String nTitle = track.getString("Title");
                    String nName = artist.getString("Name");
                    // Example: artist A and title B give the scrubbed text of A_B, wrapped in
                    // fixed markers to form the id shared by the synthetic album and its cover.
                    String nTemp = StringUtil.scrubString(nName + '_' + nTitle);
                    String nId = "xyz_" + nTemp + "_zyx";
                    String uName;
                    String uTitle;

                    try  {
                        uName = URLEncoder.encode(nName, "UTF-8");
                        uTitle = URLEncoder.encode(nTitle, "UTF-8");
                    }
                    catch (UnsupportedEncodingException use) {
                        // If UTF-8 encoding is reported unsupported, the raw name and title go
                        // into the query unencoded.
                        uName = nName;
                        uTitle = nTitle;
                    }

                    newCover.put("id", nId);
                    newCover.put("staticURL",
                            "http://itunes.apple.com/search?entity=song&limit=1&term=" + uName + "%20" + uTitle);
                    JSONObject newAlbumDetails = new JSONObject();
                    newAlbumDetails.put("cover", newCover);
                    newAlbumDetails.put("id", nId);
                    newAlbumDetails.put("staticURL", "http://www.staticurl.com");
                    newAlbumDetails.put("title", "generic");
                    // parseAlbum checks this key with hasKey and then appends the id to the cover
                    // URL as a callback parameter instead of rewrite_id.
                    newAlbumDetails.put("useItunes", "true");
                    JSONObject newAlbum = new JSONObject();
                    newAlbum.put("album", newAlbumDetails);

                    album = parseAlbum(newAlbum, "album");

                }
                if (album != null) {
                    // The song's artist is attached to whichever album is kept, overwriting any
                    // artist the album JSON listed, even with null.
                    album.putBundle("Artist", artist);
                    AlbumBundle.normalize(album);
                    media.putBundle("Album", album);
                }
            }

            return media;
        }
    }

}
