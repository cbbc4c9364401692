/*
 * Exposes file operations to a plugin host, such as reading, writing, copying, hashing, listing,
 * opening, sharing, unzipping and downloading. Each public method takes a JSONObject of arguments
 * and resolves paths through PluginUtils.toFile: key "s" is the main path and "d" a destination.
 * Each replies through ResultSender with status 0 for success and 1 for failure. Downloads build
 * an okdownload task, register the caller's callback with one lazily created DownloadNotifier, and
 * hand the task to the DownloadScheduler singleton. DownloadCallback turns download events into
 * JSON messages, and CancelReceiver cancels the task it holds.
 */
package com.lt.plugin.fs;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import androidx.annotation.NonNull;

import com.liulishuo.okdownload.DownloadListener;
import com.liulishuo.okdownload.DownloadTask;
import com.liulishuo.okdownload.UnifiedListenerManager;
import com.liulishuo.okdownload.core.cause.ResumeFailedCause;
import com.liulishuo.okdownload.core.dispatcher.DownloadDispatcher;
import com.liulishuo.okdownload.core.listener.DownloadListener3;
import com.lt.plugin.ActivityBase;

import common.Plugin;
import common.ResultCallback;

import core.PluginUtils;
import core.ResultSender;

import fsplugin.DownloadNotifier;
import fsplugin.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.io.inputstream.ZipInputStream;
import net.lingala.zip4j.model.FileHeader;

import org.json.JSONObject;

public class Fs implements Plugin {
    /**
     * Created on the first download and then reused for every later task, so all downloads from
     * this plugin instance share one notifier.
     */
    public DownloadNotifier downloader;


    /**
     * Overwrites the file at "s" with the text in "a". A bad path is reported by getFile, and
     * writeFile then returns without sending a second result.
     */
    public void writeText(JSONObject data, ActivityBase activity, ResultCallback callback) {
        writeFile(getFile(activity, data, callback), data.optString("a"), false, callback, false);
    }

    /**
     * "a" holds Base64 text, which is decoded before the bytes replace the file's contents.
     */
    public void writeBinary(JSONObject data, ActivityBase activity, ResultCallback callback) {
        writeFile(getFile(activity, data, callback), data.optString("a"), true, callback, false);
    }

    /**
     * Same as writeText, but the text is added after the existing contents, and a missing file is
     * created.
     */
    public void appendText(JSONObject data, ActivityBase activity, ResultCallback callback) {
        writeFile(getFile(activity, data, callback), data.optString("a"), false, callback, true);
    }

    /**
     * Decodes the Base64 in "a" and adds the bytes to the end of the file.
     */
    public void appendBinary(JSONObject data, ActivityBase activity, ResultCallback callback) {
        writeFile(getFile(activity, data, callback), data.optString("a"), true, callback, true);
    }

    /**
     * Rebuilds the text line by line and ends each line with "\n", including the last one. A file
     * holding "a\r\nb" is returned as "a\nb\n".
     */
    public void readText(JSONObject data, ActivityBase activity, ResultCallback callback) {
        File file = getFile(activity, data, callback);
        if (file == null) return;

        String errorMsg = "";
        StringBuilder sb = new StringBuilder();

        if (file.exists() && file.isFile()) {
            try {
                FileReader fileReader = new FileReader(file);
                BufferedReader reader = new BufferedReader(fileReader);
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line).append("\n");
                }
                reader.close();
            } catch (Exception e) {
                errorMsg = e.getMessage();
                e.printStackTrace();
            }
        } else {
            // Directories also land here, because the text must come from a regular file.
            errorMsg = "file not exist";
        }

        // Failure is detected only by a non-empty message, so the same variable carries either the
        // content or the error.
        boolean isError = !TextUtils.isEmpty(errorMsg);
        String res = TextUtils.isEmpty(errorMsg) ? sb.toString() : errorMsg;
        ResultSender.send(isError ? 1 : 0, res, callback);
    }

    /**
     * Reads the whole file into one array sized from file.length() and returns it as
     * Base64.DEFAULT text, which breaks lines every 76 characters. writeFile decodes that same
     * form.
     */
    public void readBinary(JSONObject data, ActivityBase activity, ResultCallback callback) {
        File file = getFile(activity, data, callback);
        if (file == null) return;

        String errorMsg = "";
        String content = "";
        if (file.exists() && file.isFile()) {
            try {
                byte[] bt = new byte[(int) file.length()];
                FileInputStream stream = new FileInputStream(file);
                int read = stream.read(bt);
                stream.close();
                content = Base64.encodeToString(bt, 0, read, Base64.DEFAULT);
            } catch (Exception e) {
                errorMsg = e.getMessage();
                e.printStackTrace();
            }
        } else {
            errorMsg = "file not exist";
        }
        boolean isError = !TextUtils.isEmpty(errorMsg);
        String res = TextUtils.isEmpty(errorMsg) ? content : errorMsg;
        ResultSender.send(isError ? 1 : 0, res, callback);
    }

    /**
     * Copies "s" to "d". It refuses when "d" already exists, creates missing parent directories,
     * and replies with an empty message on success.
     */
    public void copy(JSONObject data, ActivityBase activity, ResultCallback callback) {
        File source = getFile(activity, data, callback);
        if (source == null) return;

        String errorMsg = "";
        if (source.exists() && source.isFile()) {
            File dest = getFileByKey(activity, data, callback, "d");
            // A null destination has already been reported by getFileByKey, so returning here
            // avoids sending a second result.
            if (dest == null) return;
            if (dest.exists()) {
                errorMsg = "destination file is exist";
            } else {
                File destParent = dest.getParentFile();
                if (destParent != null && !destParent.exists()) {
                    destParent.mkdirs();
                }

                try (InputStream fis = new FileInputStream(source);
                     OutputStream os = new FileOutputStream(dest)) {
                    // Uses a 512 KiB buffer (524288 = 512 × 1024).
                    byte[] buffer = new byte[524288];
                    int count;
                    // read returns -1 at end of stream, which ends the loop.
                    while ((count = fis.read(buffer)) > 0) {
                        os.write(buffer, 0, count);
                    }
                } catch (Exception e) {
                    errorMsg = e.getMessage();
                    e.printStackTrace();
                }
            }
        } else {
            errorMsg = "source file not exist";
        }
        ResultSender.send(TextUtils.isEmpty(errorMsg) ? 0 : 1, errorMsg, callback);
    }

    public void exist(JSONObject data, ActivityBase activity, ResultCallback callback) {
        File file = getFile(activity, data, callback);
        if (file == null) return;
        // Reports status 0 for an existing file or directory and 1 otherwise, with no message.
        ResultSender.send(file.exists() ? 0 : 1, null, callback);
    }

    public void delete(JSONObject data, ActivityBase activity, ResultCallback callback) {
        File file = getFile(activity, data, callback);
        if (file == null) return;
        // Status 0 is sent whatever deleteFile does, so the caller cannot tell whether anything
        // was removed.
        PluginUtils.deleteFile(file, true);
        ResultSender.send(0, "", callback);
    }

    /**
     * Passes a null callback to getFile so no default path error is sent, then replies with a JSON
     * object carrying "msg" when the path cannot be resolved.
     */
    public void list(JSONObject data, ActivityBase activity, ResultCallback callback) {
        File file = getFile(activity, data, null);

        try {
            if (file != null) {
                List<String> list = new ArrayList<>();
                if (file.exists()) {
                    // listFiles returns null when the path is a regular file, so the list then
                    // holds only that file's own path.
                    File[] children = file.listFiles();
                    if (children != null) {
                        for (File child : children) {
                            String path = PluginUtils.toPath(activity, child);
                            // Children for which toPath gives an empty path are left out of the
                            // result.
                            if (!TextUtils.isEmpty(path))
                                list.add(path);
                        }
                    } else {
                        String path = PluginUtils.toPath(activity, file);
                        if (!TextUtils.isEmpty(path))
                            list.add(path);
                    }
                    // Sorts as plain strings, so "B" comes before "a". A path that does not exist
                    // yields an empty list.
                    Collections.sort(list);
                }
                ResultSender.sendList(list, callback);
            } else {
                JSONObject resultData = new JSONObject();
                resultData.put("msg", activity.getString(R.string.plugin_fs_e_path));
                ResultSender.send(1, resultData.toString(), callback);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void mkdir(JSONObject data, ActivityBase activity, ResultCallback callback) {
        File file = getFile(activity, data, callback);
        if (file == null) return;
        // mkdirs returns false when the directory already exists, so an existing directory reports
        // status 1.
        ResultSender.send(file.mkdirs() ? 0 : 1, null, callback);
    }


    public void toUri(JSONObject data, ActivityBase activity, ResultCallback callback) {
        File file = getFile(activity, data, callback);
        if (file == null) return;
        // Replies with a file: scheme URI built from the resolved path.
        ResultSender.send(0, Uri.fromFile(file).toString(), callback);
    }

    public void toAbsolute(JSONObject data, ActivityBase activity, ResultCallback callback) {
        File file = getFile(activity, data, callback);
        if (file == null) return;
        // Returns the path exactly as PluginUtils.toFile resolved it.
        ResultSender.send(0, file.toString(), callback);
    }

    public void md5(JSONObject data, ActivityBase activity, ResultCallback callback) {
        computeDigest(data, activity, callback, "MD5");
    }

    public void sha1(JSONObject data, ActivityBase activity, ResultCallback callback) {
        computeDigest(data, activity, callback, "SHA-1");
    }

    public void sha256(JSONObject data, ActivityBase activity, ResultCallback callback) {
        computeDigest(data, activity, callback, "SHA-256");
    }

    public void size(JSONObject data, ActivityBase activity, ResultCallback callback) {
        File file = getFile(activity, data, callback);
        if (file == null) return;

        // A missing path or a directory reports size 0 with status 0, so the caller cannot tell it
        // apart from an empty file.
        long size = 0;
        if (file.exists() && file.isFile()) {
            size = file.length();
        }
        ResultSender.send(0, size + "", callback);
    }

    /**
     * Returns null when a result has already been sent: a bad path, or a missing file. Otherwise
     * it returns the launch error, which is "" on success, for the caller to send.
     */
    private String openFile(ActivityBase activity, String path, ResultCallback callback) {
        File file = getFileByPath(activity, path, callback);
        if (file == null) return null;

        String errorMsg = "";
        if (file.exists() && file.isFile()) {

            // The MIME type comes from the file extension. An unknown or missing extension falls
            // back to text/plain.
            String mimeType = getMimeType(file.toString());
            if (TextUtils.isEmpty(mimeType)) {
                mimeType = "text/plain";
            }

            Uri uri = PluginUtils.fileToUri(activity, file);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // FLAG_ACTIVITY_NEW_TASK lets the viewer start as its own task. This also covers the
            // download finish listener, which calls here outside the normal request flow.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setDataAndType(uri, mimeType);
            // The permission grant and the launch share one try, so a failure in either becomes
            // the returned message.
            try {
                PluginUtils.grantUriPermissions(activity, uri, intent);
                activity.startActivity(intent);
            } catch (Exception e) {
                errorMsg = e.getMessage();
                e.printStackTrace();
            }
        } else {
            ResultSender.send(1, "file not exist", callback);
            return null;
        }
        return errorMsg;
    }

    public void open(JSONObject data, ActivityBase activity, ResultCallback callback) {
        // Parses the arguments into fsmodel.OpenParams. If parsing fails nothing is sent, and
        // bean.s carries the path.
        fsmodel.OpenParams bean = PluginUtils.fromJson(data.toString(), fsmodel.OpenParams.class);
        if (bean == null) return;

        String errorMsg = openFile(activity, bean.s, callback);
        // A null result means openFile has already replied, so only the launch outcome is sent
        // here.
        if (errorMsg == null) return;
        ResultSender.send(TextUtils.isEmpty(errorMsg) ? 0 : 1, errorMsg, callback);
    }

    /**
     * Offers the file at "s" to other apps with ACTION_SEND and EXTRA_STREAM, shown through a
     * chooser titled by plugin_fs_share.
     */
    public void share(JSONObject data, ActivityBase activity, ResultCallback callback) {
        File file = getFile(activity, data, callback);
        if (file == null) return;

        String errorMsg = "";
        if (file.exists() && file.isFile()) {

            String mimeType = getMimeType(file.toString());
            if (TextUtils.isEmpty(mimeType)) {
                mimeType = "text/plain";
            }

            Uri uri = PluginUtils.fileToUri(activity, file);
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.setType(mimeType);
            try {
                activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.plugin_fs_share)));
            } catch (Exception e) {
                errorMsg = e.getMessage();
                e.printStackTrace();
            }
        } else {
            ResultSender.send(1, "file not exist", callback);
            return;
        }
        ResultSender.send(TextUtils.isEmpty(errorMsg) ? 0 : 1, errorMsg, callback);
    }

    /**
     * Extracts the zip at "s" into the directory at "d", creating it if needed. A null callback is
     * passed for "d" so a missing destination gets its own message instead of the generic path
     * error.
     */
    public void unzip(JSONObject data, ActivityBase activity, ResultCallback callback) {
        File file = getFile(activity, data, callback);
        if (file == null) return;

        String errorMsg = "";
        if (file.exists() && file.isFile()) {
            File dest = getFileByKey(activity, data, null, "d");
            if (dest == null) {
                ResultSender.send(1, "missing destination directory", callback);
                return;
            }
            if (dest.exists() && dest.isFile()) {
                ResultSender.send(1, "destination file is exist", callback);
                return;
            }
            if (!dest.exists()) {
                dest.mkdirs();
            }

            ZipFile zip = null;
            try {
                zip = new ZipFile(file);
                // Encrypted archives need a non-empty "pwd". The return inside the try still runs
                // the finally block, which closes the zip.
                if (zip.isEncrypted()) {
                    String pwd = data.optString("pwd");
                    if (TextUtils.isEmpty(pwd)) {
                        ResultSender.send(1, "missing password", callback);
                        return;
                    }
                    zip.setPassword(pwd.toCharArray());
                }

                List<FileHeader> headers = zip.getFileHeaders();
                if (headers != null) {
                    // One 256 KiB buffer is reused for every entry.
                    byte[] buffer = new byte[262144];
                    // The canonical form resolves "..". For example, with dest /d an entry "../x"
                    // gives /x, which fails the check below and throws. The caller then gets
                    // status 1, and entries already written stay on disk.
                    String destPath = dest.getCanonicalPath();
                    for (FileHeader header : headers) {
                        File entryFile = new File(dest, header.getFileName());
                        // entries must not escape the destination directory
                        String entryPath = entryFile.getCanonicalPath();
                        // Appending the separator stops a sibling such as /d2 from passing the
                        // prefix test for /d.
                        if (!entryPath.equals(destPath) && !entryPath.startsWith(destPath + File.separator)) {
                            throw new IOException("invalid zip entry: " + header.getFileName());
                        }
                        if (header.isDirectory()) {
                            if (!entryFile.exists()) {
                                entryFile.mkdirs();
                            }
                        } else {
                            // Parent directories are created even when the archive has no
                            // directory entry for them.
                            if (entryFile.getParentFile() != null && !entryFile.getParentFile().exists()) {
                                entryFile.getParentFile().mkdirs();
                            }

                            try (ZipInputStream inputStream = zip.getInputStream(header);
                                 OutputStream os = new FileOutputStream(entryFile)) {
                                while (true) {
                                    int bytesRead = inputStream.read(buffer, 0, buffer.length);
                                    if (bytesRead < 0) break;
                                    os.write(buffer, 0, bytesRead);
                                }
                                os.flush();
                            }
                        }
                    }
                }
                zip.close();
            } catch (Exception e) {
                errorMsg = e.getMessage();
                e.printStackTrace();
            } finally {
                try {
                    if (zip != null)
                        zip.close();
                } catch (Exception ignored) {
                }
            }
        } else {
            ResultSender.send(1, "zip file not exist", callback);
            return;
        }
        ResultSender.send(TextUtils.isEmpty(errorMsg) ? 0 : 1, errorMsg, callback);
    }

    /**
     * synchronized so that two downloads cannot both create the shared notifier or interleave
     * their registration with it.
     */
    public synchronized void download(JSONObject data, ActivityBase activity, ResultCallback callback) {
        fsmodel.DownloadParams bean = PluginUtils.fromJson(data.toString(), fsmodel.DownloadParams.class);
        if (bean == null) return;

        // Only http and https URLs are accepted, and bean.path gives the target file.
        if (TextUtils.isEmpty(bean.url)) {
            ResultSender.send(1, "missing url", callback);
            return;
        }

        if (!URLUtil.isHttpUrl(bean.url) && !URLUtil.isHttpsUrl(bean.url)) {
            ResultSender.send(1, "must be a http or https url", callback);
            return;
        }

        File dest = getFileByPath(activity, bean.path, callback);
        if (dest == null) return;

        // An existing regular file is allowed. Without force, setPassIfAlreadyCompleted lets
        // okdownload treat an already completed download as done.
        if (dest.exists() && dest.isDirectory()) {
            ResultSender.send(1, "path is a directory and exist", callback);
            return;
        }


        File destParent = dest.getParentFile();
        if (destParent != null && !destParent.exists()) {
            destParent.mkdirs();
        }

        // The file name comes from bean.path, not from the response. The task uses a single
        // connection and no pre-allocation. Progress callbacks come at most every 800 ms and are
        // delivered on the UI thread.
        final DownloadTask task = new DownloadTask.Builder(bean.url, dest)
                .setFilenameFromResponse(false)
                .setPassIfAlreadyCompleted(!bean.force)
                .setConnectionCount(1)
                .setPreAllocateLength(false)
                .setMinIntervalMillisCallbackProcess(800)
                .setWifiRequired(false)
                .setAutoCallbackToUIThread(true)
                .setPriority(0)
                .setReadBufferSize(4096)
                .setFlushBufferSize(16384)
                .setSyncBufferSize(65536)
                .setSyncBufferIntervalMillis(2000)
                .build();

        // init is called only once, when the notifier is first created.
        if (downloader == null) {
            downloader = new DownloadNotifier(activity);
            downloader.init();
        }

        // Registers the caller's callback with the notifier for this task.
        downloader.addCallback(task, callback);
        if (bean.autoOpen) {
            // The finish listener is added only when autoOpen is set.
            downloader.addFinishListener(task, success -> {
                if (success) {
                    // Uses a null callback so errors from opening are not sent to the download's
                    // callback, which keeps receiving download events. The path is resolved again from bean.path.
                    openFile(activity, bean.path, null);
                }
            });
        }

        // On API 33 and above, notification permission is requested first. The task runs whatever
        // the grant result is, because the lambda ignores it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.askPermissions((granted, ignored) -> {
                DownloadScheduler.getInstance().run(task, downloader);
            }, new String[]{Manifest.permission.POST_NOTIFICATIONS});
        } else {
            DownloadScheduler.getInstance().run(task, downloader);
        }

    }

    /**
     * Rejects empty files with "file is empty", reads in 64 KiB chunks, and replies with lowercase
     * hex. MD5 gives 32 characters, SHA-1 gives 40 and SHA-256 gives 64.
     */
    private void computeDigest(JSONObject data, ActivityBase activity, ResultCallback callback, String algorithm) {
        File file = getFile(activity, data, callback);
        if (file == null) return;

        if (file.exists() && file.isFile()) {
            if (file.length() == 0) {
                ResultSender.send(1, "file is empty", callback);
                return;
            }
            try {
                MessageDigest digest = MessageDigest.getInstance(algorithm);
                FileInputStream fis = new FileInputStream(file);
                byte[] buffer = new byte[65536];
                int count;
                while ((count = fis.read(buffer)) > 0) {
                    digest.update(buffer, 0, count);
                }
                fis.close();
                byte[] bytes = digest.digest();
                StringBuilder sb = new StringBuilder();
                String tmp;
                for (byte a : bytes) {
                    // Masking with 0xFF stops sign extension: byte -1 becomes 255, which gives
                    // "ff".
                    tmp = Integer.toHexString(0xFF & a);
                    // Pads single-digit values so each byte is two characters: byte 10 gives "a",
                    // which becomes "0a".
                    if (tmp.length() < 2) {
                        sb.append(0);
                    }
                    sb.append(tmp);
                }
                ResultSender.send(0, sb.toString(), callback);
            } catch (Exception e) {
                e.printStackTrace();
                ResultSender.send(1, e.getMessage(), callback);
            }
        } else {
            ResultSender.send(1, "file not exist", callback);
        }
    }

    /**
     * Returns "" when there is no extension, and null when the extension is unknown. Callers treat
     * both as empty and use text/plain instead.
     */
    private String getMimeType(String url) {
        String type = "";
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (!TextUtils.isEmpty(extension))
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        return type;
    }

    /**
     * A null file returns silently, because the path error was already sent while resolving it.
     * Missing parent directories are created before writing.
     */
    private void writeFile(File file, String content, boolean isBinary, ResultCallback callback, boolean append) {
        if (file == null) return;

        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        String errorMsg = "";
        if (isBinary) {
            try {
                // Base64.DEFAULT accepts the line-wrapped text readBinary produces.
                byte[] bt = Base64.decode(content, Base64.DEFAULT);
                try (FileOutputStream os = new FileOutputStream(file, append)) {
                    os.write(bt);
                    os.flush();
                }
            } catch (IOException | IllegalArgumentException e) {
                errorMsg = e.getMessage();
                e.printStackTrace();
            }
        } else {
            // FileWriter encodes with the platform default charset, which is UTF-8 on Android.
            try (FileWriter fw = new FileWriter(file, append)) {
                fw.write(content);
                fw.flush();
            } catch (IOException e) {
                errorMsg = e.getMessage();
                e.printStackTrace();
            }
        }
        ResultSender.send(TextUtils.isEmpty(errorMsg) ? 0 : 1, errorMsg, callback);
    }

    private File getFile(Context context, JSONObject data, ResultCallback callback) {
        // Key "s" holds the main path for every single-file operation.
        return getFileByKey(context, data, callback, "s");
    }

    private File getFileByKey(Context context, JSONObject data, ResultCallback callback, String key) {
        return getFileByPath(context, data.optString(key), callback);
    }

    /**
     * The path error is sent only when a callback is given. Callers that pass null send their own
     * message or none.
     */
    private File getFileByPath(Context context, String path, ResultCallback callback) {
        File file = PluginUtils.toFile(context, path);
        if (file == null && callback != null) {
            ResultSender.send(1, context.getString(R.string.plugin_fs_e_path), callback);
        }
        return file;
    }

    /**
     * Shares one UnifiedListenerManager across all downloads. The holder class creates the
     * instance once, on the first call to getInstance.
     */
    public static class DownloadScheduler {
        public final UnifiedListenerManager manager = new UnifiedListenerManager();

        private static class Holder {
            private static final DownloadScheduler INSTANCE = new DownloadScheduler();

            private Holder() {
            }
        }

        public static DownloadScheduler getInstance() {
            return Holder.INSTANCE;
        }

        private DownloadScheduler() {
        }

        /**
         * Sets okdownload's dispatcher limit, which applies to every task, not only this plugin's.
         */
        public void setMaxTasks(int maxTasks) {
            DownloadDispatcher.setMaxParallelRunningCount(maxTasks);
        }

        /**
         * Enqueues the task with the listener attached through the unified manager.
         */
        public void run(@NonNull DownloadTask task, @NonNull DownloadListener downloader) {
            manager.enqueueTaskWithUnifiedListener(task, downloader);
        }

        /**
         * Attaches the listener and enqueues the task only when it is not already running.
         */
        public void enqueue(@NonNull DownloadTask task, @NonNull DownloadListener downloader) {
            manager.attachAndEnqueueIfNotRun(task, downloader);
        }

    }

    /**
     * Turns download events into JSON sent with sendKeep, whose true argument keeps the callback
     * open for later events. Key "a" is the event kind: 0 for progress with "t" total and "d"
     * done, 1 for completed, and 2 for canceled or error with message "m". Status is 0 even for
     * errors.
     */
    public static class DownloadCallback extends DownloadListener3 {

        public final ResultCallback callback;
        /**
         * One map is cleared and refilled for each event. The synchronized methods keep events
         * from mixing their keys.
         */
        public final Map<String, Object> params;

        public DownloadCallback(ResultCallback callback) {
            this.callback = callback;
            params = new HashMap<>(3);
        }

        /**
         * Connection, start, warning and retry events send nothing.
         */
        @Override
        public synchronized void connected(@NonNull DownloadTask task, int blockIndex, long oldOffset, long newOffset) {
        }

        @Override
        public synchronized void canceled(@NonNull DownloadTask task) {
            // Sends a fixed message string as "m".
            params.clear();
            params.put("a", 2);
            params.put("m", "已取消");
            ResultSender.sendKeep(0, PluginUtils.toJson(params), callback, true);
        }

        @Override
        public synchronized void error(@NonNull DownloadTask task, @NonNull Exception e) {
            params.clear();
            params.put("a", 2);
            // The exception's localized message may be null, in which case "m" carries no text.
            params.put("m", e.getLocalizedMessage());
            ResultSender.sendKeep(0, PluginUtils.toJson(params), callback, true);
        }

        @Override
        public synchronized void started(@NonNull DownloadTask task) {
        }

        @Override
        public synchronized void warn(@NonNull DownloadTask task) {
        }

        @Override
        public synchronized void retry(@NonNull DownloadTask task, @NonNull ResumeFailedCause cause) {
        }

        @Override
        public synchronized void progress(@NonNull DownloadTask task, long currentOffset, long totalLength) {
            // With 1000 bytes total and 400 received, this sends {"a":0,"t":1000,"d":400}.
            params.clear();
            params.put("a", 0);
            params.put("t", totalLength);
            params.put("d", currentOffset);
            ResultSender.sendKeep(0, PluginUtils.toJson(params), callback, true);
        }

        @Override
        public synchronized void completed(@NonNull DownloadTask task) {
            params.clear();
            // "m" is empty on completion, so success is read from "a" equal to 1.
            params.put("a", 1);
            params.put("m", "");
            ResultSender.sendKeep(0, PluginUtils.toJson(params), callback, true);
        }
    }

    /**
     * Holds a single task, and any broadcast it receives cancels that task.
     */
    public static class CancelReceiver extends BroadcastReceiver {

        public static final String ACTION_CANCEL_DOWNLOAD = "cancelFsDownload";

        public final DownloadTask task;

        public CancelReceiver(@NonNull DownloadTask task) {
            this.task = task;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Cancels without looking at the intent's action or extras.
            task.cancel();
        }
    }
}
