/*
 * Catches exceptions that no thread handled, writes each one as a text file in a directory under
 * the app's internal files, and then passes the crash on to the handler that was installed before.
 * init must run first: it stores the context that every later method uses to find the directory,
 * and only its first call replaces the default handler. uploadCrashLog later reads every saved
 * file on a pool thread. It sends each one with app and device details as encrypted JSON in a GET
 * query, and deletes a file only when its request succeeds.
 */
package com.fl.saas.common.crash;

import android.content.Context;

import com.fl.saas.common.rest.AdHttpUtils;
import com.fl.saas.config.http.HttpCallbackStringListener;
import com.fl.saas.config.utils.AesUtils;
import com.fl.saas.config.utils.DeviceUtil;
import com.fl.saas.config.utils.FileHelper;
import com.fl.saas.config.utils.LogcatUtil;
import com.fl.saas.config.utils.net.ThreadPoolManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Keeps the app's crashes as files under files/yd_crash and sends them to the tracker when the
 * config asks for it (crash_log_sts "A"); otherwise they are removed.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final String TAG = "YdSDK-Crash";
    private static final String CRASH_DIR = "yd_crash";
    private static final String UPLOAD_URL = "http://adtracker.example/log/crash_log?e=";

    /**
     * volatile, so that the double-checked locking in getInstance never hands another thread a
     * partly built instance.
     */
    private static volatile CrashHandler sInstance;
    private Context mContext;
    private Thread.UncaughtExceptionHandler mDefaultHandler;
    /**
     * Guarded by the synchronized init. Without it, a second init would store this handler as its
     * own previous handler, and uncaughtException would then call itself without end.
     */
    private boolean installed = false;

    public static CrashHandler getInstance() {
        if (sInstance == null) {
            synchronized (CrashHandler.class) {
                if (sInstance == null) {
                    sInstance = new CrashHandler();
                }
            }
        }
        return sInstance;
    }

    /**
     * Installs this as the uncaught-exception handler (once); crashes still reach the handler
     * that was there before.
     */
    public synchronized void init(Context context) {
        if (context == null) {
            return;
        }
        // The application context is preferred so that this long-lived singleton does not keep the
        // Activity or Service it was given. The passed context is the fallback when
        // getApplicationContext returns null.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (!installed) {
            mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
            installed = true;
        }
    }

    /**
     * Runs on the crashing thread. Writing the log comes first, so the file exists before the
     * previous handler takes over.
     */
    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // Any failure while writing is swallowed so that the original crash still reaches
        // mDefaultHandler. When init never ran, mContext is null, getCrashDir returns null and
        // nothing is written.
        try {
            saveCrashLog(t, e);
        } catch (Throwable ignore) {
            // the crash goes on to the previous handler in any case
        }
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(t, e);
        }
    }

    private void saveCrashLog(Thread t, Throwable e) throws IOException {
        File dir = getCrashDir(mContext);
        // When there is no context, or the directory is missing and can't be created, the crash is
        // not recorded.
        if (dir == null || (!dir.exists() && !dir.mkdirs())) {
            return;
        }
        StringWriter writer = new StringWriter();
        // The file starts with the epoch milliseconds and the thread name, followed by
        // printStackTrace's output, which includes the chain of causes.
        writer.append("time: ").append(String.valueOf(System.currentTimeMillis())).append('\n');
        writer.append("thread: ").append(t.getName()).append('\n');
        e.printStackTrace(new PrintWriter(writer));
        // The name comes from a second clock read, so it can differ by a few milliseconds from the
        // time line written inside.
        File file = new File(dir, "crash_" + System.currentTimeMillis() + ".log");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(writer.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Sends each kept crash log to the tracker and deletes it once the tracker took it.
     */
    public void uploadCrashLog() {
        // Without a stored context (init never called) there is nothing to find, so the method
        // returns at once.
        File dir = getCrashDir(mContext);
        if (dir == null) {
            return;
        }
        // Reading happens on a pool thread. doGet queues the request again, and its callback runs
        // on the main thread, so each file is deleted from there.
        ThreadPoolManager.getInstance().addTask(() -> {
            // Each returned entry is used directly as a file path.
            for (String path : FileHelper.getFileNamesInDirectory(dir)) {
                File file = new File(path);
                try {
                    // The whole file is read into memory and decoded as UTF-8, the charset
                    // saveCrashLog wrote it in.
                    String log = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                    JSONObject json = new JSONObject();
                    json.putOpt("version", "2.8.1");
                    json.putOpt("app", DeviceUtil.getAppInfo());
                    json.putOpt("device", DeviceUtil.getDeviceInfo());
                    json.putOpt("crash_log", log);
                    // The JSON is encrypted into URL-safe text and appended directly after "e=".
                    AdHttpUtils.getInstance().doGet(UPLOAD_URL + AesUtils.encrypt(json.toString()), new HttpCallbackStringListener() {
                        @Override
                        public void onSuccess(String response) {
                            // Only success deletes the file. An error or a redirect leaves the
                            // file in place, so the next uploadCrashLog call sends it again.
                            FileHelper.deleteFile(file);
                        }

                        @Override
                        public void onJump(String url) {

                        }

                        @Override
                        public void onError(Exception e) {
                            LogcatUtil.d(TAG, "crash log not sent: " + e);
                        }
                    });
                } catch (IOException | JSONException e) {
                    // An unreadable file is logged and kept, and the loop goes on with the next
                    // file.
                    LogcatUtil.d(TAG, "crash log not read: " + e);
                }
            }
        });
    }

    /**
     * Deletes every kept crash log.
     */
    public void removeCrashLog(Context context) {
        // A non-null argument takes precedence over the stored context. When both are null,
        // nothing is deleted.
        File dir = getCrashDir(context != null ? context : mContext);
        if (dir != null) {
            // The directory itself is passed, not its files one by one.
            FileHelper.deleteFile(dir);
        }
    }

    private static File getCrashDir(Context context) {
        // Resolves to <app files dir>/yd_crash; null only when no context is available.
        return context != null ? new File(context.getFilesDir(), CRASH_DIR) : null;
    }
}
