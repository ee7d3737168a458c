/*
 * Base for the NPE enhancers, which fetch JSON for an item already held in a data bundle and merge
 * extra fields back into it. The constructor turns on enhancer mode, and responses use a one-day
 * cache. setDataBundle is how the request URL is set: it takes the bundle's NpeStaticUrl, while a
 * direct setUrl call trips an assertion. Each subclass task implements doInBackgroundJsonParse
 * with the nested helpers, which turn album, artist, image, genre and track JSON into Bundles.
 * syncTaskData then merges that result into the held bundle, keeping its ids and setting NpeDone.
 */
package com.brivalor.tritonapp.media.npe;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.brivalor.tritonapp.graphics.ImageBundle;
import com.brivalor.tritonapp.media.AlbumBundle;
import com.brivalor.tritonapp.media.ArtistBundle;
import com.brivalor.tritonapp.media.MediaBundle;
import com.brivalor.tritonapp.parser.JsonParser;
import com.brivalor.tritonapp.parser.Parser;
import com.brivalor.util.Assert;
import com.brivalor.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class NpeParser extends JsonParser {
    /**
     * One day in milliseconds.
     */
    public static final long HTTP_CACHE_MAX_AGE = DateUtils.DAY_IN_MILLIS;

    public NpeParser(Context context) {
        super(context);
        setEnhancerMode(true);
    }

    @Override
    protected long getHttpCacheMaxAge() {
        return HTTP_CACHE_MAX_AGE;

    }

    /**
     * Overridden to transfer some information from the initial bundle, then indicate that the NPE request
     * is done
     *
     * @param parsedData data bundle to merge
     */
    @Override
    protected void syncTaskData(Bundle parsedData) {
        // With no held bundle the parsed data is dropped and NpeDone is never set.
        if (mDataBundle != null) {
            // Backup information that should not get overwritten
            String id = mDataBundle.getString("Id");
            String npeId = mDataBundle.getString("NpeId");
            String npeStaticUrl = mDataBundle.getString("NpeStaticUrl");

            // Sync data
            mDataBundle.putAll(parsedData);
            // NpeDone is set after putAll, so a parsed value under that key cannot clear it.
            mDataBundle.putBoolean("NpeDone", true);

            // Restore some information that should not get overwritten
            if (!TextUtils.isEmpty(id))
                mDataBundle.putString("Id", id);
            if (!TextUtils.isEmpty(npeId))
                mDataBundle.putString("NpeId", npeId);
            // Unlike the two ids, an empty static URL is still restored, because only null is
            // skipped.
            if (npeStaticUrl != null)
                mDataBundle.putString("NpeStaticUrl", npeStaticUrl);

            // The assertion rechecks NpeDone after the restores, none of which touch that key.
            Assert.assertTrue(getTag(), mDataBundle.getBoolean("NpeDone"));
        }
    }

    /**
     * NPE requires a static URL which is available in the initial data bundle
     *
     * @param url URL; not expected to be set directly
     */
    @Override
    public void setUrl(String url) {
        // Assert.fail flags any direct call. The URL comes from setDataBundle, which calls
        // super.setUrl and so skips this override.
        Assert.fail();
        super.setUrl(url);
    }

    /**
     * Overridden to extract the needed static URL from initial data bundle parameter and set it
     * up as the URL of this enhancer
     *
     * @param dataBundle Initial data bundle
     */
    @Override
    public void setDataBundle(Bundle dataBundle) {
        super.setDataBundle(dataBundle);
        // Reads NpeStaticUrl from mDataBundle after the superclass setter has run. A null bundle
        // sets a null URL.
        super.setUrl(dataBundle == null ?
                null :
                mDataBundle.getString("NpeStaticUrl"));
    }

    /**
     * Task base whose helpers map NPE JSON to Bundles. The single-object helpers return null for a
     * null object, and the array helpers return null both for a null array and for a result with
     * no entries.
     */
    protected static abstract class NpeParserTask extends JsonParserTask {

        public NpeParserTask(Parser parser) {
            super(parser);
        }

        /**
         * Extract album relevant information, i.e. title, cover image, release year. If an artists JSON
         * array is present, parse it
         *
         * @param albumObj JSON object containing information related to an album
         * @return Album information
         * @throws JSONException
         */
        protected Bundle parseAlbum(JSONObject albumObj) throws JSONException {
            Bundle album = null;
            if (albumObj != null) {
                boolean useItunes = false;

                album = new Bundle();

                putStringInBundle(albumObj, "id", album, "NpeId");
                putStringInBundle(albumObj, "staticURL", album, "NpeStaticUrl");
                putStringInBundle(albumObj, "title", album, "Title");
                putYearInBundle(albumObj, "release", album, "Year");
                // Duration is multiplied by 1000 before it is stored: a JSON duration of 245
                // becomes 245000.
                if (hasKey(albumObj, "duration"))
                    album.putInt("Duration", albumObj.getInt("duration") * 1000);
                // Only the key's presence, as checked by hasKey, switches the cover URL to the
                // callback parameter below; MediaEnhancer's synthetic albums set this key.
                if (hasKey(albumObj, "useItunes"))
                    useItunes = true;

                // Add Artists to Album
                Bundle artist = parseArtistArray(albumObj, "artists");
                if (artist != null)
                    album.putBundle("Artist", artist);

                // Add Image
                Bundle imageBundle = parseImage(albumObj, "cover");
                if (imageBundle != null) {
                    // The image is normalized before the album id and URL parameter are added, so
                    // normalize does not see those later additions.
                    ImageBundle.normalize(imageBundle);

                    // With a null or empty album NpeId, NpeAlbumId is stored as given and neither
                    // append helper changes the static URL.
                    String albumId = album.getString("NpeId");
                    album.putBundle("Image", imageBundle);

                    imageBundle.putString("NpeAlbumId", albumId);
                    if(useItunes) {
                        // Example: a cover URL with album id X gains callback=X here, or
                        // rewrite_id=X in the other branch.
                        appendStaticUrlCallback(imageBundle, "NpeStaticUrl", albumId);
                    }
                    else {
                        appendStaticUrlRewriteId(imageBundle, "NpeStaticUrl", albumId);
                    }
                }

                // Add genre strings
                ArrayList<String> genreList = parseGenreArray(albumObj, "genres");
                if (genreList != null && !genreList.isEmpty())
                    album.putStringArrayList("Genres", genreList);

                // Add track info
                ArrayList<Bundle> mediaList = parseMediaArray(albumObj, "tracks");
                if (mediaList != null && !mediaList.isEmpty()) {
                    // Add artists
                    for (Bundle track : mediaList) {
                        // Each track's Artist is replaced with the album-level one, even when that
                        // is null. Tracks were already normalized once in parseMediaArray and are
                        // normalized again here.
                        track.putBundle("Artist", artist);
                        MediaBundle.normalize(track);
                    }

                    album.putParcelableArrayList("Tracks", mediaList);
                }
            }

            return album;
        }

        /**
         * Get the album information associated with the given key, then extract album relevant information, i.e.
         * title, cover image, release year. If an artists JSON array is present, parse it
         *
         * @param parentObj Parent JSON object containing the desired album
         * @param jsonKey Key for the desired album information
         * @return Album information
         * @throws JSONException
         */
        protected Bundle parseAlbum(JSONObject parentObj, String jsonKey) throws JSONException {
            // Delegates to the one-argument form, so whatever getJsonObject returns for the key,
            // including null, is handled there.
            JSONObject albumObj = getJsonObject(parentObj, jsonKey);
            return parseAlbum(albumObj);
        }

        /**
         * Each element must be a JSON object, since getJSONObject throws otherwise. Every parsed
         * album is normalized before it is added to the list.
         */
        protected ArrayList<Bundle> parseAlbumArray(JSONArray albumArray) throws JSONException {
            ArrayList<Bundle> albumList = null;
            if (albumArray != null) {
                albumList = new ArrayList<>();

                int LENGTH = albumArray.length();
                for (int i = 0; i < LENGTH; ++i) {
                    JSONObject albumObj = albumArray.getJSONObject(i);
                    Bundle album = parseAlbum(albumObj);
                    if (album != null) {
                        AlbumBundle.normalize(album);

                        albumList.add(album);
                    }
                }

                // Discard an empty list
                if (albumList.isEmpty())
                    albumList = null;
            }

            return albumList;
        }

        protected ArrayList<Bundle> parseAlbumArray(JSONObject parentObj, String jsonKey) throws JSONException {
            JSONArray albumArray = getJsonArray(parentObj, jsonKey);
            return parseAlbumArray(albumArray);
        }

        protected Bundle parseArtist(JSONObject artistObj) throws JSONException {
            Bundle artist = null;
            if (artistObj != null) {
                artist = new Bundle();

                putStringInBundle(artistObj, "id", artist, "NpeId");
                putStringInBundle(artistObj, "name", artist, "Name");
                putStringInBundle(artistObj, "staticURL", artist, "NpeStaticUrl");

                // Add albums
                ArrayList<Bundle> albumList = parseAlbumArray(artistObj, "albums");
                // Albums nested in an artist go through the full parseAlbum, so they can carry
                // their own artists, covers, genres and tracks.
                if (albumList != null && !albumList.isEmpty())
                    artist.putParcelableArrayList("Albums", albumList);

                // Fetch biography
                if (!artistObj.isNull("biography")) {
                    String biography = artistObj.getString("biography");
                    // Some artists may have an empty string set as their bio
                    if (!TextUtils.isEmpty(biography)) {
                        // Simplify line breaks
                        biography = biography.replace("\n", "\n\n");
                        // Together with the doubling above, single and double line breaks both end
                        // up as one blank line: a\nb becomes a\n\nb, and a\n\nb doubles to four
                        // breaks and collapses back to two.
                        biography = biography.replace("\n\n\n\n", "\n\n");
                        artist.putString("Biography", biography);
                    }
                }

                // Add pictures
                ArrayList<Bundle> imageBundleList = parseImageArray(artistObj, "pictures");
                if (imageBundleList != null && !imageBundleList.isEmpty()) {
                    // Images get NpeArtistId and a rewrite_id parameter only when the artist has a
                    // non-null NpeId; otherwise they are stored unchanged.
                    String artistId = artist.getString("NpeId");

                    if (artistId != null) {
                        for (Bundle imageBundle : imageBundleList) {
                            imageBundle.putString("NpeArtistId", artistId);
                            appendStaticUrlRewriteId(imageBundle, "NpeStaticUrl", artistId);
                        }
                    }

                    artist.putParcelableArrayList("Images", imageBundleList);
                }

            }

            return artist;
        }

        /**
         * Rewrites the URL stored under bundleStaticUrlKey by appending a rewrite_id query
         * parameter, keeping existing parameters through Uri.Builder. It does nothing for a null
         * bundle, an empty id or a missing URL. Example: a URL with query a=1 and id 42 becomes
         * that URL with a=1&rewrite_id=42.
         */
        private static void appendStaticUrlRewriteId(Bundle bundle, String bundleStaticUrlKey, String rewriteId) {
            if (bundle != null && !TextUtils.isEmpty(rewriteId)) {
                String staticUrl = bundle.getString(bundleStaticUrlKey);

                if (staticUrl != null) {
                    Uri.Builder uriBuilder = Uri.parse(staticUrl).buildUpon();
                    uriBuilder.appendQueryParameter("rewrite_id", rewriteId);
                    bundle.putString(bundleStaticUrlKey, uriBuilder.build().toString());
                }
            }
        }

        // There are certain circumstances where a 'callback' is appropriate
        private static void appendStaticUrlCallback(Bundle bundle, String bundleStaticUrlKey, String rewriteId) {
            // Works like appendStaticUrlRewriteId, except that the parameter is named callback;
            // parseAlbum picks it for albums marked useItunes.
            if (bundle != null && !TextUtils.isEmpty(rewriteId)) {
                String staticUrl = bundle.getString(bundleStaticUrlKey);

                if (staticUrl != null) {
                    Uri.Builder uriBuilder = Uri.parse(staticUrl).buildUpon();
                    uriBuilder.appendQueryParameter("callback", rewriteId);
                    bundle.putString(bundleStaticUrlKey, uriBuilder.build().toString());
                }
            }
        }

        protected Bundle parseArtist(JSONObject parentObj, String jsonKey) throws JSONException {
            JSONObject artistObj = getJsonObject(parentObj, jsonKey);
            return parseArtist(artistObj);
        }

        /**
         * Returns only the first artist, normalized, and ignores later entries. Since
         * getJSONObject throws rather than returning null, and parseArtist builds a bundle for any
         * object, this is element 0. An empty or absent array gives null.
         */
        protected Bundle parseArtistArray(JSONArray artistArray) throws JSONException {
            Bundle artistBundle = null;
            if (artistArray != null) {
                int LENGTH = artistArray.length();
                for (int i = 0; i < LENGTH; ++i) {
                    JSONObject artistObj = artistArray.getJSONObject(i);
                    artistBundle = parseArtist(artistObj);

                    if (artistBundle != null) {
                        ArtistBundle.normalize(artistBundle);
                        break;
                    }
                }
            }

            return artistBundle;
        }

        protected Bundle parseArtistArray(JSONObject parentObj, String jsonKey) throws JSONException {
            JSONArray artistArray = getJsonArray(parentObj, jsonKey);
            return parseArtistArray(artistArray);
        }

        /**
         * Collects the name string of each genre object and skips entries whose name is absent or
         * JSON null; other fields are ignored.
         */
        protected ArrayList<String> parseGenreArray(JSONArray genreArray) throws JSONException {
            ArrayList<String> genreStrList = null;
            if (genreArray != null) {
                genreStrList = new ArrayList<>();

                JSONObject genreObj;
                int LENGTH = genreArray.length();
                for (int i = 0; i < LENGTH; ++i) {
                    genreObj = genreArray.getJSONObject(i);
                    if (genreObj != null && !genreObj.isNull("name"))
                        genreStrList.add(genreObj.getString("name"));
                }

                // Discard an empty list
                if (genreStrList.isEmpty())
                    genreStrList = null;
            }

            return genreStrList;
        }

        protected ArrayList<String> parseGenreArray(JSONObject parentObj, String jsonKey) throws JSONException {
            JSONArray genreArray = getJsonArray(parentObj, jsonKey);
            return parseGenreArray(genreArray);
        }

        /**
         * The base image parse keeps only id and static URL. ImageEnhancer overrides the
         * two-argument form to add variants and the cache age.
         */
        protected Bundle parseImage(JSONObject imageObj) throws JSONException {
            Bundle imageBundle = null;

            if (imageObj != null) {
                imageBundle = new Bundle();

                putStringInBundle(imageObj, "id", imageBundle, "NpeId");
                putStringInBundle(imageObj, "staticURL", imageBundle, "NpeStaticUrl");
            }

            return imageBundle;
        }

        protected Bundle parseImage(JSONObject parentObj, String jsonKey) throws JSONException {
            JSONObject imageObj = getJsonObject(parentObj, jsonKey);
            return parseImage(imageObj);
        }

        /**
         * Every listed image is normalized here; parseArtist adds the artist id and rewrite_id
         * only afterwards.
         */
        protected ArrayList<Bundle> parseImageArray(JSONArray imageArray) throws JSONException {
            ArrayList<Bundle> imageBundleList = null;

            if (imageArray != null) {
                imageBundleList = new ArrayList<>();

                int LENGTH = imageArray.length();
                for (int i = 0; i < LENGTH; ++i) {
                    JSONObject imageObj = imageArray.getJSONObject(i);
                    Bundle imageBundle = parseImage(imageObj);
                    if (imageBundle != null) {
                        ImageBundle.normalize(imageBundle);
                        imageBundleList.add(imageBundle);
                    }
                }

                // Discard an empty list
                if (imageBundleList.isEmpty())
                    imageBundleList = null;
            }

            return imageBundleList;
        }

        protected ArrayList<Bundle> parseImageArray(JSONObject parentObj, String jsonKey) throws JSONException {
            JSONArray imageArray = getJsonArray(parentObj, jsonKey);
            return parseImageArray(imageArray);
        }

        protected Bundle parseMedia(JSONObject mediaObj) throws JSONException {
            Bundle media = null;
            if (mediaObj != null) {
                media = new Bundle();

                putIntInBundle(mediaObj, "disc", media, "DiscIdx");
                putStringInBundle(mediaObj, "id", media, "NpeId");
                putStringInBundle(mediaObj, "staticURL", media, "NpeStaticUrl");
                putStringInBundle(mediaObj, "title", media, "Title");

                if (hasKey(mediaObj, "duration"))
                    media.putInt("Duration", mediaObj.getInt("duration") * 1000);

                // Add artist info
                Bundle artist = parseArtistArray(mediaObj, "artists");
                // A track's own artists array is used here, but parseAlbum later overwrites it
                // with the album's artist.
                if (artist != null)
                    media.putBundle("Artist", artist);
            }

            return media;
        }

        protected Bundle parseMedia(JSONObject parentObj, String jsonKey) throws JSONException {
            JSONObject mediaObj = getJsonObject(parentObj, jsonKey);
            return parseMedia(mediaObj);
        }

        protected ArrayList<Bundle> parseMediaArray(JSONArray mediaArray) throws JSONException {
            ArrayList<Bundle> mediaList = null;

            if (mediaArray != null) {
                mediaList = new ArrayList<>();
                // Starting at -1 makes the first track start a new disc even when its DiscIdx is
                // 0, which is also what Bundle.getInt returns when DiscIdx is absent.
                int previousDisc = -1;
                int mediaIdxInDisc = 0;

                int LENGTH = mediaArray.length();
                for (int i = 0; i < LENGTH; ++i) {
                    JSONObject mediaObj = mediaArray.getJSONObject(i);
                    if (mediaObj != null) {
                        Bundle media = parseMedia(mediaObj);

                        if (media != null) {
                            // Calculate track no. If this is a new disc, start counting again at 1, then
                            // increment the track index
                            int disc = media.getInt("DiscIdx");
                            // Numbering restarts whenever the disc changes between consecutive
                            // tracks: discs 1,1,2,2,2 get TrackId 1,2,1,2,3. A disc that comes
                            // back later, as in 1,2,1, restarts at 1 again.
                            if (previousDisc != disc) {
                                previousDisc = disc;
                                mediaIdxInDisc = 0;
                            }
                            mediaIdxInDisc += 1;
                            media.putInt("TrackId", mediaIdxInDisc);
                            MediaBundle.normalize(media);

                            mediaList.add(media);
                        }
                    }
                }

                // Discard an empty list
                if (mediaList.isEmpty())
                    mediaList = null;
            }

            return mediaList;
        }

        protected ArrayList<Bundle> parseMediaArray(JSONObject parentObj, String jsonKey) throws JSONException {
            JSONArray mediaArray = getJsonArray(parentObj, jsonKey);
            return parseMediaArray(mediaArray);
        }

        /**
         * Stores the leading four characters as a year: 2004-05-12 gives 2004. Strings shorter
         * than four characters are ignored, and a non-numeric prefix such as abcd is logged and
         * dropped without throwing.
         */
        private void putYearInBundle(JSONObject jsonObj, String jsonKey, Bundle bundle, String bundleKey) throws JSONException {
            if (hasKey(jsonObj, jsonKey)) {
                String fullDate = jsonObj.getString(jsonKey);

                if (fullDate != null && fullDate.length() >= 4) {
                    // The first four characters may not form a number
                    try {
                        int year = Integer.valueOf(fullDate.substring(0, 4));
                        bundle.putInt(bundleKey, year);
                    } catch (NumberFormatException e) {
                        Log.w(getTag(), e);
                    }
                }
            }
        }
    }

}
