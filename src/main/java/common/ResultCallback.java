package common;

/**
 * A reply to the page. Code 0 is success; keep is true when more replies follow on the same
 * callback.
 */
public interface ResultCallback {
    void onResult(int code, String data, boolean keep);
}
