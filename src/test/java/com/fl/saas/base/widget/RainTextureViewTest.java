/*
 * Drives RainTextureView under Robolectric: loading images from the cache folder, starting and
 * pausing its render loop on pool threads, hit-testing items, and removing itself when done. Each
 * test builds the view and hands it a surface by calling its SurfaceTextureListener directly. It
 * then waits on the stop listener, or polls private lists read through reflection. The stop latch
 * is new for each test instance.
 */
package com.fl.saas.base.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.widget.FrameLayout;

import com.fl.saas.config.utils.DeviceUtil;
import com.fl.saas.config.utils.net.ThreadPoolManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RainTextureViewTest {

    private Activity activity;
    private File dir;
    /**
     * Counted down by the status listener when the rain ends, while stopThread records which
     * thread ran that listener.
     */
    private final CountDownLatch stopped = new CountDownLatch(1);
    private Thread stopThread;

    @Before
    public void setUp() {
        // as on a device: a file that is no image decodes to null
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // The activity is fully set up so that setContentView and the cache folder work.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        DeviceUtil.init(activity, "app1");
        // The folder the view is expected to read its image files from; tests write into it before
        // building a view.
        dir = new File(activity.getCacheDir(), "saas_cache/RainRed");
        dir.mkdirs();
    }

    private void png(String name, int width, int height) throws Exception {
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            // A blank image compressed to PNG, so only its width and height matter to the
            // assertions.
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static <T> List<T> field(RainTextureView view, String name) throws Exception {
        Field field = RainTextureView.class.getDeclaredField(name);
        field.setAccessible(true);
        // Unchecked cast: the caller's T must match the element type of the named private list.
        return (List<T>) field.get(view);
    }

    private static String sizes(List<Bitmap> bitmaps) {
        // A TreeSet keeps each size once and in sorted order, so the result does not depend on how
        // many bitmaps share a size or on their order.
        TreeSet<String> sizes = new TreeSet<>();
        for (Bitmap bitmap : bitmaps) {
            sizes.add(bitmap.getWidth() + "x" + bitmap.getHeight());
        }
        return sizes.toString();
    }

    private RainTextureView rain(boolean paused) {
        FrameLayout parent = new FrameLayout(activity);
        activity.setContentView(parent);
        RainTextureView view = new RainTextureView(activity);
        parent.addView(view);
        // setAutoRemove makes the view leave its parent after it stops, which the first test
        // checks at its end.
        view.setAutoRemove().setOnStatusListener(() -> {
            stopThread = Thread.currentThread();
            stopped.countDown();
        });
        if (paused) {
            view.pause();
        }
        // A 320x480 surface is reported straight to the listener, and this is what starts loading
        // and, unless the view is paused, the rain.
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 480);
        return view;
    }

    @Test
    public void rain_pausedThenStarted_fallsOnPool_hitTest_stopsAndLeavesParent() throws Exception {
        png("wide", 200, 100);
        // Three bytes that decode to null under setAllowInvalidImageData(false); the view is
        // expected to delete this file.
        Files.write(new File(dir, "bad").toPath(), new byte[]{1, 2, 3});
        RainTextureView view = rain(true);
        // paused when the surface came: nothing falls until start()
        Thread.sleep(200);
        assertEquals(0, field(view, "mRainItems").size());
        // A count of 1 means the stop listener has not run yet.
        assertEquals(1, stopped.getCount());

        view.start();
        assertTrue(stopped.await(10, TimeUnit.SECONDS));
        // The listener must run on a thread other than the test's own.
        assertNotSame(Thread.currentThread(), stopThread);
        // the file scaled to 82 dp wide, then one drawable; the bad file is gone
        assertEquals("[48x48, 82x41]", sizes(field(view, "mBitmaps")));
        // Only the decodable file is left. Its 82x41 size comes from bringing 200x100 to 82 wide:
        // 100 × 82 / 200 = 41.
        assertEquals(Arrays.asList("wide"), Arrays.asList(dir.list()));

        RainTextureView.RainItem item = (RainTextureView.RainItem) field(view, "mRainItems").get(0);
        // One past the item's start corner lies inside the item, while -1000,-1000 below lies
        // outside every item.
        float x = item.getStartX() + 1;
        float y = item.getStartY() + 1;
        // With saving off, a hit is reported but not remembered; with saving on, a miss stores
        // nothing and a hit is remembered.
        view.setSaveClickItem(false);
        assertTrue(view.isClickItem(x, y));
        assertFalse(view.hasClickItem());
        view.setSaveClickItem(true);
        assertFalse(view.isClickItem(-1000, -1000));
        assertFalse(view.hasClickItem());
        assertTrue(view.isClickItem(x, y));
        assertTrue(view.hasClickItem());

        assertNotNull(view.getParent());
        // Removal from the parent waits for the main looper, so the view stays attached until the
        // looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(view.getParent());
    }

    /** Threads running a rain's render loop. */
    private static long loops() {
        // Matches by class and method name, so loops from views in earlier tests are counted too,
        // which is why the next test waits first.
        return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack).anyMatch(frame ->
                frame.getClassName().equals(RainTextureView.class.getName()) && frame.getMethodName().equals("run"))).count();
    }

    @Test
    public void startAfterPause_resumesTheRunningLoop() throws Exception {
        long end = System.currentTimeMillis() + 10000;
        // Waits up to 10 s for loops left over from other tests to end, so that the final count
        // sees only this view's loop.
        while (loops() > 0 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        // Spare pool threads, as after a burst of requests, would run a second loop at once.
        CountDownLatch hold = new CountDownLatch(1);
        for (int i = 0; i < 8; i++) {
            ThreadPoolManager.getInstance().addTask(() -> {
                try {
                    hold.await();
                } catch (InterruptedException ignored) {
                }
            });
        }
        // The sleep lets all eight tasks start before they are released.
        Thread.sleep(200);
        hold.countDown();
        RainTextureView view = rain(true);
        // a tall canvas, so that the rain goes on
        Field height = RainTextureView.class.getDeclaredField("mCanvasHeight");
        height.setAccessible(true);
        // A height of 100000 keeps the items falling for the whole test, so the loop does not end
        // by itself.
        height.setInt(view, 100000);
        view.start();
        Thread.sleep(200);
        // pause() followed by start() must resume the loop that is already running; starting a
        // second loop would show up as a count of two.
        view.pause();
        view.start();
        Thread.sleep(200);
        assertEquals(1, loops());
        // Stopping ends the loop so that it does not outlast the test.
        view.stop();
    }

    @Test
    public void bitmaps_atMostTwoFiles_elseDrawables() throws Exception {
        // With no files in the folder, the view uses drawables: two bitmaps, both 48x48.
        RainTextureView drawables = rain(false);
        assertTrue(stopped.await(10, TimeUnit.SECONDS));
        assertEquals(2, field(drawables, "mBitmaps").size());
        assertEquals("[48x48]", sizes(field(drawables, "mBitmaps")));

        png("a", 30, 20);
        png("b", 30, 20);
        png("c", 30, 20);
        // This view has no parent and no status listener, so the test polls mRainItems instead of
        // waiting on the stop latch.
        RainTextureView files = new RainTextureView(activity);
        files.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 480);
        long end = System.currentTimeMillis() + 10000;
        while (field(files, "mRainItems").isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        // Three files exist but only two are loaded, each left at 30x20, and none of the files is
        // deleted.
        assertEquals(2, field(files, "mBitmaps").size());
        assertEquals("[30x20]", sizes(field(files, "mBitmaps")));
        assertEquals(3, dir.list().length);
    }
}
