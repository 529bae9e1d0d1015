package io.pov.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Small helpers shared across the app.
 */
public class CommonUtil {

    private static final String TAG = CommonUtil.class.getSimpleName();

    /**
     * Sub-folder of the cache dir for putToCache, apart from the files others keep there (such as
     * PovManager's serialized "feed").
     */
    private static final String STRING_CACHE_DIR = "strings";

    /**
     * Stores value as the file cacheDir/strings/key, replacing an earlier one. Failures are only
     * logged.
     */
    public static void putToCache(Context context, String key, String value) {
        File dir = new File(context.getCacheDir(), STRING_CACHE_DIR);
        dir.mkdirs();
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(new File(dir, key));
            out.write(value.getBytes("UTF-8"));
        } catch (IOException e) {
            Log.w(TAG, "Error caching " + key, e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // nothing left to do
                }
            }
        }
    }

    /**
     * Deletes every file under the cache dir (used on logout, so nothing of the previous user
     * stays). Folders are kept, so libraries holding a cache folder can keep writing to it.
     */
    public static void deleteCache(Context context) {
        deleteFiles(context.getCacheDir());
    }

    private static void deleteFiles(File dir) {
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                deleteFiles(f);
            } else if (!f.delete()) {
                Log.w(TAG, "Could not delete " + f);
            }
        }
    }

    /**
     * Reads the whole stream as UTF-8 text and closes it.
     */
    public static String streamToString(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * Joins at most max items with the separator; when items are left out, the separator and an
     * ellipsis follow. ["Ann", "Bob"] with ", " and 4 gives "Ann, Bob"; five names with 4 give
     * "Ann, Bob, Cid, Dan, \u2026".
     */
    public static String joinStringArray(List<String> items, String separator, int max) {
        StringBuilder sb = new StringBuilder();
        int count = Math.min(items.size(), max);
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(items.get(i));
        }
        if (items.size() > count) {
            sb.append(separator).append('\u2026');
        }
        return sb.toString();
    }

    /**
     * Density-independent pixels to whole screen pixels, rounded.
     */
    public static int dipToPx(Context context, float dip) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dip * density + 0.5f);
    }

    /**
     * Re-applies repeat tiling to a bitmap background (also inside a layer list); Android can drop
     * the tile mode of an XML bitmap when the drawable is reused. Other drawables and null are
     * left alone.
     */
    public static void fixBackgroundTiles(Drawable background) {
        if (background instanceof BitmapDrawable) {
            BitmapDrawable bitmap = (BitmapDrawable) background;
            bitmap.mutate();
            bitmap.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        } else if (background instanceof LayerDrawable) {
            LayerDrawable layers = (LayerDrawable) background;
            for (int i = 0; i < layers.getNumberOfLayers(); i++) {
                fixBackgroundTiles(layers.getDrawable(i));
            }
        }
    }

    /**
     * True when the package is installed on the device.
     */
    public static boolean isPackageAvailable(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Stores the list, in order, as a JSON array string under key in the default preferences.
     */
    public static void setStringArrayPref(Context context, String key, ArrayList<String> values) {
        JSONArray array = new JSONArray();
        for (String value : values) {
            array.put(value);
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putString(key, array.toString()).commit();
    }

    /**
     * The list stored by setStringArrayPref; an empty list when nothing (or something unreadable)
     * is stored.
     */
    public static ArrayList<String> getStringArrayPref(Context context, String key) {
        ArrayList<String> values = new ArrayList<String>();
        String json = PreferenceManager.getDefaultSharedPreferences(context).getString(key, null);
        if (json != null) {
            try {
                JSONArray array = new JSONArray(json);
                for (int i = 0; i < array.length(); i++) {
                    values.add(array.getString(i));
                }
            } catch (JSONException e) {
                Log.w(TAG, "Error reading preference " + key, e);
            }
        }
        return values;
    }
}
