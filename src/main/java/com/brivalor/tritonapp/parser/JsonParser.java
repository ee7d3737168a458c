/*
 * Turns JSON text into an Android Bundle on the background task inherited from Parser.
 * doInBackgroundParse loads the content from a file or a string and builds a JSONObject. It hands
 * that object to the subclass hook doInBackgroundJsonParse and then stamps the result code into
 * the returned bundle. A JSONException becomes an empty bundle carrying ERROR_PARSING_ERROR. The
 * hook uses the put*InBundle helpers to copy typed JSON values into the result bundle under chosen
 * keys; each helper checks hasKey first, so a null object, a missing key or a JSON null leaves the
 * bundle untouched.
 */
package com.brivalor.tritonapp.parser;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Patterns;

import com.brivalor.tritonapp.content.ResourcesUtil;
import com.brivalor.tritonapp.graphics.ColorUtil;
import com.brivalor.tritonapp.graphics.ImageBundle;
import com.brivalor.util.Assert;
import com.brivalor.util.Log;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Superclass for all JSON-based parsers.
 */
abstract public class JsonParser extends Parser {

    public JsonParser(Context context) {
        super(context);
    }



    /**
     * Subclasses implement doInBackgroundJsonParse and getTag. Everything here runs on the
     * AsyncTask worker thread, so the helpers must not touch UI state.
     */
    abstract public static class JsonParserTask extends ParserTask {

        public JsonParserTask(Parser parser) {
            super(parser);
        }



        /**
         * Called from ParserTask.doInBackground after mContentFile or mContentStr has been set
         * from args[0]. The returned bundle always holds KEY_INT_RESULT, which the base class
         * asserts.
         */
        @Override
        protected Bundle doInBackgroundParse(Object... args) {
            // Get the input string
            if (mContentFile != null) {
                // A file argument is read into mContentStr here, so the parse below and the debug
                // log in onException both work on the same string.
                mContentStr = ResourcesUtil.readFileContent(mContentFile);
            }

            Bundle dataBundle;
            // Unreadable or absent content is reported as a parsing error rather than as an IO
            // error.
            if (mContentStr == null) {
                dataBundle = createEmptyDataBundle(ERROR_PARSING_ERROR);
            }
            else {
                try {
                    // Parse the JSON file
                    JSONObject rootJsonObj = new JSONObject(mContentStr);

                    // Load the parameters from the json file
                    dataBundle = doInBackgroundJsonParse(rootJsonObj);
                    // A hook that returns null still counts as a success, with no data beyond the
                    // result code.
                    if (dataBundle == null) {
                        dataBundle = new Bundle();
                    }
                    // The result is written after the hook runs, so a subclass cannot change the
                    // success code it returns.
                    dataBundle.putInt(KEY_INT_RESULT, RESULT_SUCCESS);
                }
                catch (JSONException e) {
                    // Only JSONException is caught here. Other runtime exceptions, such as
                    // IllegalArgumentException from putEnumInBundle, propagate out of the task.
                    dataBundle = onException(e);
                }
            }

            return dataBundle;
        }



        /**
         * Receives the parsed root object and returns the data bundle, or null. Throwing
         * JSONException turns the whole result into ERROR_PARSING_ERROR.
         */
        abstract protected Bundle doInBackgroundJsonParse(JSONObject rootJsonObj) throws JSONException;



        /**
         * Logs the exception and, at debug level, the full input text, then returns a bundle that
         * holds only the error code.
         */
        protected Bundle onException(JSONException e) {
            Log.e(getTag(), e.toString());
            Log.d(getTag(), mContentStr);
            return createEmptyDataBundle(ERROR_PARSING_ERROR);
        }



        /**
         * Returns null when the key is absent or JSON null. When the value is not an object, it
         * returns null after Assert.fail, provided that call returns.
         */
        public JSONObject getJsonObject(JSONObject parentObj, String jsonKey) throws JSONException {

            if (hasKey(parentObj, jsonKey)) {
                try {
                    return (JSONObject) parentObj.get(jsonKey);
                }
                catch (ClassCastException e) {
                    Assert.fail(getTag(), "getChildJsonArray() - JsonKey: " + jsonKey + " e:" + e);
                }
            }

            return null;
        }

        /**
         * Same contract as getJsonObject, but for an array value.
         */
        public JSONArray getJsonArray(JSONObject parentObj, String jsonKey) throws JSONException {

            if (hasKey(parentObj, jsonKey)) {
                try {
                    return (JSONArray) parentObj.get(jsonKey);
                }
                catch (ClassCastException e) {
                    Assert.fail(getTag(), "getChildJsonArray() - JsonKey: " + jsonKey + " e:" + e);
                }
            }

            return null;
        }


        public void putBooleanInBundle(JSONObject parentObj, String jsonKey, Bundle bundle, String bundleKey)
                throws JSONException {
            if (hasKey(parentObj, jsonKey)) {
                boolean value = parentObj.getBoolean(jsonKey);
                bundle.putBoolean(bundleKey, value);
            }
        }



        public void putIntInBundle(JSONObject parentObj, String jsonKey, Bundle bundle, String bundleKey)
                throws JSONException {
            if (hasKey(parentObj, jsonKey)) {
                int value = parentObj.getInt(jsonKey);
                bundle.putInt(bundleKey, value);
            }
        }



        /**
         * Accepts either a raw pixel count or a string that ResourcesUtil converts with the
         * device's density scale. Any other JSON type, such as a floating-point number, stores
         * nothing.
         */
        public void putDensityPixelsInBundle(JSONObject parentObj, String jsonKey, Bundle bundle, String bundleKey,
                                             Context context) throws JSONException {
            if (hasKey(parentObj, jsonKey)) {
                Object jsonValue = parentObj.get(jsonKey);
                // An integer is taken as pixels and stored without scaling.
                if (jsonValue instanceof Integer) {
                    bundle.putInt(bundleKey, (Integer) jsonValue);
                }
                else if (jsonValue instanceof String) {
                    String valueStr = (String) jsonValue;
                    float scale = ResourcesUtil.getDensityPixelScale(context);
                    int pixels = ResourcesUtil.densityPixelsStringToPixels(scale, valueStr);
                    bundle.putInt(bundleKey, pixels);
                }
            }
        }



        /**
         * colorStr is declared outside the try so that the failure message can include the
         * offending text.
         */
        public void putColorInBundle(JSONObject parentObj, String jsonKey, Bundle bundle, String bundleKey)
                throws JSONException {
            String colorStr = null;
            try {
                if (hasKey(parentObj, jsonKey)) {
                    colorStr = parentObj.getString(jsonKey);
                    // An empty string means no colour, so the key is left unset instead of failing
                    // in parseColor.
                    if (!colorStr.isEmpty()) {
                        int colorInt = ColorUtil.parseColor(colorStr);
                        bundle.putInt(bundleKey, colorInt);
                    }
                }
            }
            catch (IllegalArgumentException e) {
                // Reached when ColorUtil.parseColor rejects the text with
                // IllegalArgumentException. The bundle is not modified.
                Assert.fail(getTag(), "putColorInBundle() - jsonKey: " + jsonKey + " - colorStr: " + colorStr + " e:" + e);
            }
        }



        /**
         * Every element must be a JSON object, otherwise getJSONObject throws. Each object is
         * stored as its JSON text, so [{"a":1}] becomes the one-element list "{"a":1}".
         */
        public void putStringArrayInBundle(JSONObject parentObj, String jsonKey, Bundle bundle, String bundleKey)
                throws JSONException {
            if (hasKey(parentObj, jsonKey)) {
                ArrayList<String> stringArray = new ArrayList<String>();
                JSONArray jsonArray = parentObj.getJSONArray(jsonKey);
                int length = jsonArray.length();
                for (int i = 0; i < length; i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    stringArray.add(jsonObject.toString());
                }

                // With an empty bundleKey, the array is still read and type-checked but nothing is
                // stored.
                if (!bundleKey.isEmpty()) {
                    bundle.putStringArrayList(bundleKey, stringArray);
                }
            }
        }


        /**
         * Returns null for a missing, JSON-null or empty value, so callers test a single case.
         */
        public String getString(JSONObject parentObj, String jsonKey)
                throws JSONException {
            if (hasKey(parentObj, jsonKey)) {
                String string = parentObj.getString(jsonKey);
                if (!TextUtils.isEmpty(string)) {
                    return string;
                }
            }
            return null;
        }


        /**
         * An empty string is not stored, which leaves any earlier value under bundleKey in place.
         */
        public void putStringInBundle(JSONObject parentObj, String jsonKey, Bundle bundle, String bundleKey)
                throws JSONException {
            if (hasKey(parentObj, jsonKey)) {
                String value = parentObj.getString(jsonKey);
                if (!TextUtils.isEmpty(value)) {
                    bundle.putString(bundleKey, value);
                }
            }
        }



        public void putDoubleInBundle(JSONObject parentObj, String jsonKey, Bundle bundle, String bundleKey)
                throws JSONException {
            if (hasKey(parentObj, jsonKey)) {
                double value = parentObj.getDouble(jsonKey);
                bundle.putDouble(bundleKey, value);
            }
        }



        /**
         * Images from this method are cached for one hour.
         */
        public void putImageFromUriInBundle(JSONObject parentObj, String jsonKey, Bundle bundle, String bundleKey)
                throws JSONException {
            long cacheMaxAge = DateUtils.HOUR_IN_MILLIS;
            putImageFromUrlInBundle(parentObj, jsonKey, bundle, bundleKey, cacheMaxAge);
        }



        /**
         * Stores a normalized image bundle only when the value matches Patterns.WEB_URL. Any other
         * text is ignored silently.
         */
        public void putImageFromUrlInBundle(JSONObject parentObj, String jsonKey, Bundle bundle, String bundleKey,
                                            long cacheMaxAge)
                throws JSONException {
            if (hasKey(parentObj, jsonKey)) {
                String url = parentObj.getString(jsonKey);
                if (Patterns.WEB_URL.matcher(url).matches()) {
                    // Add the image variation
                    Bundle imageVariant = new Bundle();
                    imageVariant.putString("Url", url);

                    // Build the image bundle
                    Bundle imageBundle = new Bundle();
                    imageBundle.putLong("HttpCacheMaxAge", cacheMaxAge);
                    // The image bundle carries a single variant holding the URL;
                    // ImageBundle.normalize is applied after the variant is added.
                    ImageBundle.addImageVariant(imageBundle, imageVariant);
                    ImageBundle.normalize(imageBundle);

                    // Put the image bundle in the data bundle
                    bundle.putBundle(bundleKey, imageBundle);
                }
            }
        }



        /**
         * Reads only the first two elements. Fewer than two, or non-numeric values, throw
         * JSONException; extra elements are ignored.
         */
        public void putIntCoordInBundle(JSONObject parentObj, String jsonKey, Bundle bundle, String bundleKey)
                throws JSONException {
            if (hasKey(parentObj, jsonKey)) {
                JSONArray coordJsonArray = parentObj.getJSONArray(jsonKey);
                int[] coord = {coordJsonArray.getInt(0), coordJsonArray.getInt(1)};
                bundle.putIntArray(bundleKey, coord);
            }
        }



        /**
         * Same rules as putIntCoordInBundle, but keeps the values as doubles.
         */
        public void putDoubleCoordInBundle(JSONObject parentObj, String jsonKey, Bundle bundle, String bundleKey)
                throws JSONException {
            if (hasKey(parentObj, jsonKey)) {
                JSONArray coordJsonArray = parentObj.getJSONArray(jsonKey);
                double[] coord = {coordJsonArray.getDouble(0), coordJsonArray.getDouble(1)};
                bundle.putDoubleArray(bundleKey, coord);
            }
        }



        public void putUrlInBundle(JSONObject parentObj, String jsonKey, Bundle bundle, String bundleKey)
                throws JSONException {
            if (hasKey(parentObj, jsonKey)) {
                String urlStr = parentObj.getString(jsonKey);
                if (Patterns.WEB_URL.matcher(urlStr).matches()) {
                    bundle.putString(bundleKey, urlStr);
                }
            }
        }



        /**
         * The JSON text is upper-cased, in English whatever the device's language, to match enum
         * constant names. An unknown name makes Enum.valueOf throw IllegalArgumentException, which
         * is not caught here.
         */
        public <EnumClass extends Enum<EnumClass>> void putEnumInBundle(JSONObject parentObj, String jsonKey, Bundle bundle,
                                                                        String bundleKey, Class<EnumClass> enumClass)
                throws JSONException {
            if (hasKey(parentObj, jsonKey)) {
                Enum<EnumClass> enumVal = Enum.valueOf(enumClass, parentObj.getString(jsonKey).toUpperCase(Locale.ENGLISH));
                bundle.putSerializable(bundleKey, enumVal);
            }
        }



        /**
         * Reads the number as a double and narrows it to float, so precision beyond float is lost.
         */
        public void putFloatInBundle(JSONObject parentObj, String jsonKey, Bundle bundle, String bundleKey)
                throws JSONException {
            if (hasKey(parentObj, jsonKey)) {
                float value = (float) parentObj.getDouble(jsonKey);
                bundle.putFloat(bundleKey, value);
            }
        }



        /**
         * The cast truncates toward zero, so 2.9 becomes 2 and -2.9 becomes -2.
         */
        public void putIntFromDoubleInBundle(JSONObject parentObj, String jsonKey, Bundle bundle, String bundleKey)
                throws JSONException {
            if (hasKey(parentObj, jsonKey)) {
                int value = (int) parentObj.getDouble(jsonKey);
                bundle.putInt(bundleKey, value);
            }
        }



        /**
         * getLong throws JSONException when the value cannot be read as a number.
         */
        public void putLongInBundle(JSONObject parentObj, String jsonKey, Bundle bundle, String bundleKey)
                throws JSONException {
            if (hasKey(parentObj, jsonKey)) {
                long value = parentObj.getLong(jsonKey);
                bundle.putLong(bundleKey, value);
            }
        }



        public void putTimestampInBundle(JSONObject parentObj, String jsonKey, Bundle bundle, String bundleKey)
                throws JSONException {
            if (hasKey(parentObj, jsonKey)) {
                // A value below 1e10 is in seconds (1e10 s is in the year 2286) and is scaled by
                // 1000; a larger one is already in milliseconds. For example, 1500000000 becomes
                // 1500000000000.
                long value = parentObj.getLong(jsonKey);
                if (value < 10000000000L) {
                    value *= DateUtils.SECOND_IN_MILLIS;
                }
                bundle.putLong(bundleKey, value);
            }
        }



        /**
         * JSONObject.isNull is true both for an absent key and for an explicit JSON null. Every
         * helper in this class relies on this single test.
         */
        public boolean hasKey(JSONObject parentObj, String jsonKey) {
            return parentObj != null && !parentObj.isNull(jsonKey);
        }
    }
}
