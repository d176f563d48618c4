/*
 * Tests PreResManager's downloads for the RainRed type into saas_cache/RainRed under the cache
 * dir, each file named by the MD5 of its URL. Missing files are fetched, present ones kept and
 * unlisted ones deleted, while failed or cut-off downloads leave nothing. setUp writes rain/1.png
 * (3 bytes) and rain/2.png (2 bytes) in a temporary folder handed to PlatformStandIn, and the
 * tests expect those bytes from the cdn.example URLs.
 */
package com.fl.saas.base.rest;

import static com.fl.saas.base.rest.ConfigHelperTest.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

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
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import stubs.PlatformStandIn;

@RunWith(RobolectricTestRunner.class)
public class PreResManagerTest {

    private static final String URL1 = "http://cdn.example/rain/1.png";
    private static final String URL2 = "http://cdn.example/rain/2.png";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The folder that PreResManager fills for type RainRed, as the tests read it.
     */
    private final File dir = new File(context.getCacheDir(), "saas_cache/RainRed");
    private PlatformStandIn standIn;

    @Before
    public void setUp() throws Exception {
        DeviceUtil.init(context, "app1");
        File rain = folder.newFolder("rain");
        Files.write(new File(rain, "1.png").toPath(), new byte[]{1, 2, 3});
        Files.write(new File(rain, "2.png").toPath(), new byte[]{4, 5});
        standIn = new PlatformStandIn(new JSONObject(), folder.getRoot()).start();
    }

    @After
    public void tearDown() {
        standIn.close();
    }

    private File file(String url) {
        return new File(dir, MD5Utils.getMD5(url));
    }

    @Test
    public void handleDownload_fetchesMissing_keepsPresent_dropsStale() throws Exception {
        // The folder must not exist yet, or mkdirs returns false.
        assertTrue(dir.mkdirs());
        // URL1's file is seeded with {9}, so its content shows that it was kept; stale is not on
        // the list and should go.
        Files.write(file(URL1).toPath(), new byte[]{9});
        Files.write(new File(dir, "stale").toPath(), new byte[]{7});

        // URL2 is listed twice yet fetched once, and URL1 is not fetched at all.
        PreResManager.handleDownload("RainRed", Arrays.asList(URL1, URL2, URL2));
        await(() -> file(URL2).length() == 2 && standIn.count("/rain/2.png") == 1);
        assertEquals(0, standIn.count("/rain/1.png"));
        assertArrayEquals(new byte[]{9}, Files.readAllBytes(file(URL1).toPath()));
        assertEquals(new HashSet<>(Arrays.asList(file(URL1).getAbsolutePath(), file(URL2).getAbsolutePath())),
                new HashSet<>(PreResManager.getDirInAllFilePath(context, "RainRed")));

        // An empty list deletes every file but keeps the folder.
        PreResManager.handleDownload("RainRed", Collections.emptyList());
        assertTrue(dir.isDirectory());
        assertEquals(0, PreResManager.getDirInAllFilePath(context, "RainRed").size());
    }

    @Test
    public void handleDownload_fileInPlaceOfFolder_failedUrlLeavesNothing() throws Exception {
        dir.getParentFile().mkdirs();
        // A plain file stands where the folder goes, and listing it gives nothing.
        Files.write(dir.toPath(), new byte[]{1});
        assertEquals(0, PreResManager.getDirInAllFilePath(context, "RainRed").size());

        PreResManager.handleDownload("RainRed", Arrays.asList(URL1, "http://cdn.example/rain/missing.png"));
        // The missing URL is asked for but leaves no file, so only URL1's path is listed.
        await(() -> file(URL1).length() == 3 && standIn.count("/rain/missing.png") == 1);
        assertEquals(Collections.singletonList(file(URL1).getAbsolutePath()),
                PreResManager.getDirInAllFilePath(context, "RainRed"));
        // An empty type name lists nothing.
        assertEquals(0, PreResManager.getDirInAllFilePath(context, "").size());
    }

    /** A download that the network cuts off leaves no file, so the next call fetches it again. */
    @Test
    public void handleDownload_cutOffDownloadIsFetchedAgain() throws Exception {
        // A raw loopback server gives full control over the reply, and the 5 s timeout keeps
        // accept from hanging.
        try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            server.setSoTimeout(5000);
            String url = "http://127.0.0.1:" + server.getLocalPort() + "/cut.png";
            for (int i = 0; i < 2; i++) {
                PreResManager.handleDownload("RainRed", Collections.singletonList(url));
                try (Socket socket = server.accept()) {
                    socket.getInputStream().read(new byte[4096]);
                    // Content-Length promises 10 bytes but only 3 are sent.
                    socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 10\r\n\r\n\1\2\3".getBytes());
                    socket.getOutputStream().flush();
                    // Gives the client time to read the partial body before the reset.
                    Thread.sleep(200);
                    // A reset, not a clean close: the read fails midway.
                    socket.setSoLinger(true, 0);
                }
                // No partial file remains; in round two accept gets a new connection, so the URL
                // is fetched again.
                await(() -> !file(url).exists());
            }
        }
    }
}
