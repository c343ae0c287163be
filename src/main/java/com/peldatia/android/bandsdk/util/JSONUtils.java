/*
 * Reads typed fields from org.json objects and turns the checked JSONException into the SDK's
 * BandException, so callers need no try blocks. Each type has a strict form that throws when the
 * field is missing or holds the wrong type. A second form takes a default, which applies only when
 * the field is absent.
 */
package com.peldatia.android.bandsdk.util;

import com.peldatia.android.bandsdk.exception.BandException;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtils {

    /**
     * Static helpers only; the private constructor prevents instances.
     */
    private JSONUtils() {
    }

    public static boolean getBoolean(final JSONObject jsonObject, final String fieldName) {
        try {
            return jsonObject.getBoolean(fieldName);
        } catch (JSONException e) {
            // Thrown without a throws clause, so BandException must be an unchecked exception.
            throw new BandException(e);
        }
    }

    public static boolean getBoolean(final JSONObject jsonObject, final String fieldName, boolean defaultValue) {
        // The default covers only a missing key; a present key whose value cannot convert still
        // throws BandException.
        return jsonObject.has(fieldName) ? getBoolean(jsonObject, fieldName) : defaultValue;
    }

    public static int getInt(final JSONObject jsonObject, final String fieldName) {
        try {
            return jsonObject.getInt(fieldName);
        } catch (JSONException e) {
            throw new BandException(e);
        }
    }

    public static int getInt(final JSONObject jsonObject, final String fieldName, int defaultValue) {
        return jsonObject.has(fieldName) ? getInt(jsonObject, fieldName) : defaultValue;
    }

    public static JSONObject getJSONObject(final JSONObject jsonObject, final String fieldName) {
        try {
            return jsonObject.getJSONObject(fieldName);
        } catch (JSONException e) {
            throw new BandException(e);
        }
    }

    public static JSONObject getJSONObject(final JSONObject jsonObject, final String fieldName, JSONObject defaultValue) {
        return jsonObject.has(fieldName) ? getJSONObject(jsonObject, fieldName) : defaultValue;
    }

    public static JSONObject getJSONObjectInstance(final String message) {
        try {
            // Parses a whole JSON text; malformed input throws BandException rather than returning
            // null.
            return new JSONObject(message);
        } catch (JSONException e) {
            throw new BandException(e);
        }
    }

    public static String getString(final JSONObject jsonObject, final String fieldName) {
        try {
            return jsonObject.getString(fieldName);
        } catch (JSONException e) {
            throw new BandException(e);
        }
    }

    public static String getString(final JSONObject jsonObject, final String fieldName, String defaultValue) {
        return jsonObject.has(fieldName) ? getString(jsonObject, fieldName) : defaultValue;
    }
}
