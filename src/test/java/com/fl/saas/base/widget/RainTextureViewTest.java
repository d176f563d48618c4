package com.fl.saas.base.widget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.widget.FrameLayout;

import com.fl.saas.config.utils.DeviceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RainTextureViewTest {

    @Test
    public void explore() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DeviceUtil.init(activity, "app1");
        File dir = new File(activity.getCacheDir(), "saas_cache/RainRed");
        dir.mkdirs();
        Bitmap png = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(new File(dir, "good"))) {
            png.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Files.write(new File(dir, "bad").toPath(), new byte[]{1, 2, 3});
        System.out.println("good len " + new File(dir, "good").length());
        Bitmap g = BitmapFactory.decodeFile(new File(dir, "good").getPath());
        System.out.println("good: " + (g == null ? null : g.getWidth() + "x" + g.getHeight()));
        Bitmap b = BitmapFactory.decodeFile(new File(dir, "bad").getPath());
        System.out.println("bad: " + (b == null ? null : b.getWidth() + "x" + b.getHeight()));
        System.out.println("density " + activity.getResources().getDisplayMetrics().density + " dip2px " + DeviceUtil.dip2px(82));

        RainTextureView view = new RainTextureView(activity);
        FrameLayout parent = new FrameLayout(activity);
        activity.setContentView(parent);
        parent.addView(view);
        CountDownLatch stopped = new CountDownLatch(1);
        view.setAutoRemove().setOnStatusListener(() -> { System.out.println("onStop on " + Thread.currentThread().getName()); stopped.countDown(); });
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 100, 100);
        assertTrue(stopped.await(10, TimeUnit.SECONDS));
        Field f = RainTextureView.class.getDeclaredField("mRainItems"); f.setAccessible(true);
        List<RainTextureView.RainItem> items = (List<RainTextureView.RainItem>) f.get(view);
        for (RainTextureView.RainItem i : items) System.out.println("item " + i.getStartX() + "," + i.getStartY() + " " + i.getWidth() + "x" + i.getHeight());
        Field fb = RainTextureView.class.getDeclaredField("mBitmaps"); fb.setAccessible(true);
        for (Bitmap bm : (List<Bitmap>) fb.get(view)) System.out.println("bitmap " + bm.getWidth() + "x" + bm.getHeight());
        System.out.println("files " + java.util.Arrays.toString(dir.list()));
        System.out.println("parent before idle " + view.getParent());
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("parent after idle " + view.getParent());
    }
}
