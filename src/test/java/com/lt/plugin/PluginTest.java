package com.lt.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import common.ResultCallback;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * Calls a plug-in's method by name, as the host does, and keeps the replies.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PluginTest {
    public record Reply(int code, String data, boolean keep) {
    }

    protected Application app;
    protected ActivityBase activity;
    protected final List<Reply> replies = new ArrayList<>();
    protected final ResultCallback callback = (code, data, keep) -> replies.add(new Reply(code, data, keep));

    @Before
    public void startHost() throws Exception {
        // FileProvider keeps the files directory of the test before: each test has its own.
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(ActivityBase.class).setup().get();
    }

    protected void grant(String... permissions) {
        shadowOf(app).grantPermissions(permissions);
    }

    /** The user answers the last permission request. */
    protected void answer(int result) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, result);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /** Calls the method and returns the last reply, or null when there is none. */
    protected Reply call(Object plugin, String method, String json) throws Exception {
        replies.clear();
        plugin.getClass().getMethod(method, JSONObject.class, ActivityBase.class, ResultCallback.class)
                .invoke(plugin, new JSONObject(json), activity, callback);
        shadowOf(Looper.getMainLooper()).idle();
        return replies.isEmpty() ? null : replies.get(replies.size() - 1);
    }

    protected static Reply ok(String data) {
        return new Reply(0, data, false);
    }

    protected static Reply error(String data) {
        return new Reply(1, data, false);
    }
}
