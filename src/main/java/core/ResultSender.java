/*
 * Forwards page replies to CallbackUtil.reply, so a null callback is skipped; send always passes
 * keep false, and sendKeep lets the caller choose.
 */
package core;

import common.CallbackUtil;
import common.ResultCallback;

import java.util.List;

public class ResultSender {
    public static void send(int code, String data, ResultCallback callback) {
        CallbackUtil.reply(code, data, callback);
    }

    public static void sendKeep(int code, String data, ResultCallback callback, boolean keep) {
        CallbackUtil.reply(code, data, callback, keep);
    }

    /**
     * The list as a JSON array of strings, with code 0.
     */
    public static void sendList(List<String> list, ResultCallback callback) {
        // A list holding a and b goes out as the text ["a","b"].
        CallbackUtil.reply(0, PluginUtils.toJson(list), callback);
    }
}
