/*
 * Reads a JSON file from the app's assets and returns it either as a SparseIntArray of integer
 * keys to integer values or as a plain JSONObject. Both public methods share loadJSONFromAssets,
 * which reads the whole asset into one string. Both return null when the asset cannot be read or
 * its JSON does not parse.
 */
package com.brisanor.android.cmn.fulltextsearch;

import android.content.Context;
import android.util.SparseIntArray;

import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class AccentMapParser
{
    public static SparseIntArray parse(Context context, String path)
    {
        String json = loadJSONFromAssets(context, path);
        if (null == json)
            return null;

        SparseIntArray map = null;
        try
        {
            JSONObject jsonObj = new JSONObject(json);
            if (null == jsonObj)
                return null;

            map = new SparseIntArray();
            Iterator<String> iterator = jsonObj.keys();
            while (iterator.hasNext())
            {
                String key = iterator.next();
                // JSON keys are strings and are converted to int, so {"10": 20} stores 20 under
                // key 10. A value that is not an integer throws JSONException, which drops the
                // partial map and returns null.
                int val = jsonObj.getInt(key);
                map.put(Integer.valueOf(key), val);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            map = null;
        }

        return map;
    }

    public static JSONObject parseToJsonObject(Context context, String path)
    {
        String json = loadJSONFromAssets(context, path);
        if (null == json)
            return null;

        JSONObject obj = null;
        try
        {
            // Any parse failure leaves obj null, so callers get null instead of an exception.
            obj = new JSONObject(json);
        }
        catch (Exception e)
        {}
        return obj;
    }

    private static String loadJSONFromAssets(Context context, String path)
    {
        String json = null;

        try
        {
            InputStream is = context.getAssets().open(path);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();

            // The bytes are decoded with the platform default charset.
            json = new String(buffer, Charset.defaultCharset());
        }
        catch (Exception e)
        {}

        return json;
    }
}
