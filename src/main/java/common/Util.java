package common;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.util.LinkedHashMap;
import java.util.Map;

public class Util {
    private static final Gson gson = new Gson();

    /**
     * Null for a null, empty or bad JSON text.
     */
    public static <T> T fromJson(String json, Class<T> type) {
        if (TextUtils.isEmpty(json)) return null;
        try {
            return gson.fromJson(json, type);
        } catch (JsonParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String toJson(Object object) {
        return gson.toJson(object);
    }

    /**
     * The app's own launch intent, with the uri as its data when one is given.
     */
    public static Intent launchIntent(Context context, Uri uri) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent != null && uri != null) {
            intent.setData(uri);
        }
        return intent;
    }

    public static MapBuilder mapBuilder(int capacity) {
        return new MapBuilder(capacity);
    }

    /**
     * Builds a map that keeps the insertion order.
     */
    public static class MapBuilder {
        private final Map<String, Object> map;

        MapBuilder(int capacity) {
            map = new LinkedHashMap<>(capacity);
        }

        public MapBuilder put(String key, Object value) {
            map.put(key, value);
            return this;
        }

        public Map<String, Object> build() {
            return map;
        }
    }
}
