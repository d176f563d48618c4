package com.fl.saas.ydsdk.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.fl.saas.base.rest.ConfigHelper;
import com.fl.saas.base.rest.ReportHelper;
import com.fl.saas.common.listener.ApiSaaSListener;
import com.fl.saas.common.saas.bean.AdPlace;
import com.fl.saas.common.saas.bean.PreAdPlace;
import com.fl.saas.config.utils.DeviceUtil;
import com.fl.saas.config.utils.MD5Utils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.PlatformStandIn;

@RunWith(RobolectricTestRunner.class)
public class YdSDKTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private PlatformStandIn standIn;
    private int configAnswers;
    /**
     * Counts success and failure alike, so configAnswers only tells that a config request has
     * finished.
     */
    private final ApiSaaSListener listener = new ApiSaaSListener() {
        @Override
        public void onSuccess(AdPlace adPlace) {
            configAnswers++;
        }

        @Override
        public void onFailed(String error) {
            configAnswers++;
        }
    };

    /**
     * Pass null as owner for a static field; getDeclaredField searches only clz itself, so clz
     * must be the declaring class.
     */
    private static Object field(Object owner, Class<?> clz, String name) throws Exception {
        Field field = clz.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * Polls every 10 ms for up to 10 s; idling the main looper on each pass lets SDK callbacks
     * posted to the main thread run, without which such conditions never turn true.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(10);
        }
    }

    @Before
    public void setUp() throws Exception {
        // a new app process: ReportHelper has sent no init report yet
        Field helper = ReportHelper.class.getDeclaredField("sInstance");
        helper.setAccessible(true);
        helper.set(null, null);
        File rain = folder.newFolder("rain");
        Files.write(new File(rain, "1.png").toPath(), new byte[]{1, 2, 3});
        Files.write(new File(rain, "2.png").toPath(), new byte[]{4, 5});
        try (InputStream in = ConfigHelper.class.getResourceAsStream("platform.json")) {
            standIn = new PlatformStandIn(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)), folder.getRoot()).start();
        }
    }

    @After
    public void tearDown() {
        standIn.close();
    }

    @Test
    public void init_sendsInitReportOnceAndAppliesItsAnswer() throws Exception {
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.installed";
        shadowOf(app.getPackageManager()).installPackage(installed);
        YdSDK.init(app, "app1");
        // The second call must not send another init report, as the count of 1 below requires.
        YdSDK.init(app, "app1");

        File rainDir = new File(app.getCacheDir(), "saas_cache/RainRed");
        // Cached files are named by the MD5 of their URL, and the wait ends only once both are
        // complete.
        File first = new File(rainDir, MD5Utils.getMD5("http://cdn.example/rain/1.png"));
        File second = new File(rainDir, MD5Utils.getMD5("http://cdn.example/rain/2.png"));
        await(() -> first.length() == 3 && second.length() == 2);
        assertArrayEquals(new byte[]{4, 5}, Files.readAllBytes(second.toPath()));
        assertEquals(1, standIn.count("/log/newInitialization"));
        assertEquals("app1", standIn.reports("newInitialization").get(0).getJSONObject("app").optString("app_id"));
        assertEquals(Arrays.asList("3", "9"), field(null, DeviceUtil.class, "materialAdv"));
        List<PreAdPlace> preload = (List<PreAdPlace>) field(ReportHelper.getInstance(), ReportHelper.class, "adPlaces");
        assertEquals("p_pre", preload.get(0).getAdPlace().place_id);
        assertEquals(1, preload.get(0).getPosition());

        ConfigHelper.getInstance().requestConfig("p_main", listener, System.nanoTime());
        await(() -> standIn.count("/server/config") == 1);
        assertEquals("[\"com.example.installed\"]", standIn.reports("config").get(0).getJSONArray("app_list").toString());
        // the list is asked about once
        ConfigHelper.getInstance().requestConfig("p_crash", listener, System.nanoTime());
        await(() -> standIn.count("/server/config") == 2);
        assertFalse(standIn.reports("config").get(1).has("app_list"));
    }

    @Test
    public void init_reportIsSentAgainAfterItFailed() throws Exception {
        standIn.close();
        standIn = new PlatformStandIn(new JSONObject().put("status", new JSONObject().put("/log/newInitialization", 503)), null).start();
        YdSDK.init(app, "app1");
        await(() -> standIn.count("/log/newInitialization") == 1);
        // the failure comes back on the main looper before the next start
        await(() -> {
            // init is retried on each poll because an early retry may run before the failure is
            // handled.
            YdSDK.init(app, "app1");
            return standIn.count("/log/newInitialization") >= 2;
        });
    }

    /**
     * join returns only after the uncaught-exception handler has run on the dying thread, so the
     * crash file exists when this returns.
     */
    private void crash(String message) throws InterruptedException {
        Thread thread = new Thread(() -> {
            throw new IllegalStateException(message);
        });
        thread.start();
        thread.join();
    }

    @Test
    public void crashLogs_sentWhenConfigSaysA_removedOtherwise() throws Exception {
        YdSDK.init(app, "app1");
        File crashDir = new File(app.getFilesDir(), "yd_crash");
        crash("boom-1");
        assertEquals(1, crashDir.list().length);
        ConfigHelper.getInstance().requestConfig("p_main", listener, System.nanoTime());
        await(() -> configAnswers == 1);
        // Accepts a deleted or an emptied folder: under p_main the stored log is dropped, not
        // sent.
        assertFalse(crashDir.exists() && crashDir.list().length > 0);

        crash("boom-2");
        ConfigHelper.getInstance().requestConfig("p_crash", listener, System.nanoTime());
        await(() -> standIn.count("/log/crash_log") == 1 && crashDir.list().length == 0);
        String log = standIn.reports("crash_log").get(0).optString("crash_log");
        // boom-1 was removed before boom-2 happened, so only boom-2 may be sent.
        assertTrue(log.contains("boom-2") && !log.contains("boom-1"));
    }
}
