/*
 * Draws icons that fall from the top to the bottom of a transparent TextureView, with one render
 * loop at a time on a pooled thread. When the surface becomes available, startRun queues run(),
 * which calls render(). Each frame, at least 16 ms apart, clears the canvas, draws each item still
 * above the bottom edge with its rotation, moves it down by its speed, then calls addItem. Icons
 * come first from cached files, then from bundled drawables. The loop ends when every item has
 * passed the bottom, when the surface is destroyed, or after stop(). Touches are hit-tested with
 * isClickItem, which can freeze the hit item.
 */
package com.fl.saas.base.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

import com.fl.saas.base.rest.PreResManager;
import com.fl.saas.common.util.ImageUtils;
import com.fl.saas.common.util.ListUtils;
import com.fl.saas.common.util.RandomUtils;
import com.fl.saas.common.util.ViewHelper;
import com.fl.saas.config.utils.DeviceUtil;
import com.fl.saas.config.utils.FileHelper;
import com.fl.saas.config.utils.net.ThreadPoolManager;
import com.fl.saas.s2s.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Implements Runnable so the view itself can be handed to the thread pool; run() is the render
 * loop.
 */
public class RainTextureView extends TextureView implements Runnable {

    /**
     * Fallback icons used when fewer than MAX_ICON_COUNT files from RAIN_CACHE decode. rain_2 is
     * listed twice, so it is twice as likely in the first pick.
     */
    private final int[] drawables = {
            R.drawable.yd_saas_icon_rain_1,
            R.drawable.yd_saas_icon_rain_2,
            R.drawable.yd_saas_icon_rain_2,
            R.drawable.yd_saas_icon_rain_3,
            R.drawable.yd_saas_icon_rain_4,
            R.drawable.yd_saas_icon_rain_5
    };

    /**
     * Decoded icons shared by every item, with at most MAX_ICON_COUNT entries; filled lazily by
     * initBitmaps on the render thread the first time an item is added.
     */
    private final List<Bitmap> mBitmaps = new ArrayList<>();
    private Matrix mMatrix;
    private Paint paint;
    /**
     * Captured in onSurfaceTextureAvailable; render() returns at once while it is null.
     */
    private SurfaceTexture mSurfaceTexture;

    // Volatile: set on the UI thread, read by the render loop on a pool thread.
    private volatile boolean isRunnable = true;
    /**
     * Set by stop() and never cleared in this class, so a stopped view does not start again.
     */
    private volatile boolean isFinish = false;
    /**
     * While set, the loop keeps running but draws nothing, so items freeze and the last posted
     * frame stays on screen.
     */
    private volatile boolean isPause = false;
    // Set while a render loop is queued or running, so that only one runs at a time.
    private volatile boolean isLooping = false;
    /**
     * When true, stop() removes the view from its parent on the UI thread.
     */
    private boolean isAutoRemove = false;
    /**
     * When false, a hit still returns true but does not freeze the item.
     */
    private boolean saveClickItem = true;
    /**
     * Canvas size, set from the first locked canvas in render(), which happens before any addItem
     * call.
     */
    private int mCanvasWidth;
    private int mCanvasHeight;
    /**
     * Copy-on-write so the UI thread can hit-test and flag items while the render thread iterates
     * and appends. Items are never removed, so at most maxCount are ever created.
     */
    private final CopyOnWriteArrayList<RainItem> mRainItems = new CopyOnWriteArrayList<>();
    private final int maxCount;
    private static final int MAX_ICON_COUNT = 2;
    private OnStatusListener mStatusListener;

    public RainTextureView(Context context) {
        super(context);
        maxCount = 15;
        init();
    }

    public RainTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        maxCount = 15;
        init();
    }

    public RainTextureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        maxCount = 15;
        init();
    }

    /**
     * Picks cached files at random without replacement until two decode or the list runs out; a
     * file that fails to decode or scale is deleted from disk. The drawables then fill any missing
     * slots the same way. Example: three cache files, one broken; if the broken one is picked it
     * is deleted, and picking continues from the two left.
     */
    private void initBitmaps() {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // RGB_565 uses 2 bytes per pixel instead of 4.
        options.inPreferredConfig = Bitmap.Config.RGB_565;

        final int maxBitmapWidth = DeviceUtil.dip2px(82);

        Bitmap bitmap;
        List<String> files = PreResManager.getDirInAllFilePath(getContext(), PreResManager.RAIN_CACHE);
        while (!files.isEmpty() && mBitmaps.size() < MAX_ICON_COUNT) {
            int randomInt = RandomUtils.getRandomInt(files.size());
            String path = files.get(randomInt);
            bitmap = BitmapFactory.decodeFile(path, options);

            bitmap = ImageUtils.scaleBitmapMaxSize(bitmap, maxBitmapWidth);
            if (bitmap != null) {
                mBitmaps.add(bitmap);
            } else {
                try {
                    FileHelper.deleteFile(new File(path));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Removing the tried path keeps later picks among untried files only.
            files.remove(randomInt);
        }
        if (mBitmaps.size() >= MAX_ICON_COUNT) {
            return;
        }

        // A boxed copy lets picks be removed without touching the shared array; since rain_2 is
        // listed twice, both slots can end up holding that icon.
        List<Integer> drawableIds = new ArrayList<>();
        for (int drawable : drawables) {
            drawableIds.add(drawable);
        }
        while (mBitmaps.size() < MAX_ICON_COUNT && !drawableIds.isEmpty()) {
            int randomInt = RandomUtils.getRandomInt(drawableIds.size());
            Integer drawableId = drawableIds.get(randomInt);
            bitmap = BitmapFactory.decodeResource(getResources(), drawableId, options);
            bitmap = ImageUtils.scaleBitmapMaxSize(bitmap, maxBitmapWidth);

            if (bitmap != null) {
                mBitmaps.add(bitmap);
            }
            drawableIds.remove(randomInt);
        }
    }

    private void init() {
        // Not opaque, so views below show through the cleared canvas.
        setOpaque(false);
        paint = new Paint();
        paint.setAntiAlias(true);
        mMatrix = new Matrix();
        setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                // Reset on every new surface so a loop ended by onSurfaceTextureDestroyed can run
                // again. A finished or paused view only stores the surface here, and start()
                // begins the loop later.
                isRunnable = true;
                mSurfaceTexture = surface;
                if (isFinish || isPause)
                    return;
                startRun();
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // Makes the render loop exit and release its Surface; returning true lets the
                // TextureView release the SurfaceTexture.
                isRunnable = false;
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }
        });
    }

    /**
     * isLooping is set before queuing and cleared in run()'s finally, so repeated start() calls or
     * surface callbacks cannot queue a second loop.
     */
    private void startRun() {
        if (isFinish || isPause || isLooping)
            return;
        isLooping = true;
        ThreadPoolManager.getInstance().addTask(this);
    }

    /**
     * Adds nothing until every existing item has fallen at least 1.25 times its own bitmap height,
     * which spaces the rows. Example: a 100 px icon blocks new items until its startY reaches 125.
     */
    private void addItem() {
        if (mRainItems.size() >= maxCount) {
            return;
        }

        for (RainItem item : mRainItems) {
            if (item.startY < item.getBitmap().getHeight() * 1.25d) {
                return;
            }
        }

        // Bitmaps load on the render thread when the first item is added, not in the constructor.
        if (mBitmaps.isEmpty()) {
            initBitmaps();
        }

        RainItem rainItem = createOneItem();
        if (rainItem == null) {
            return;
        }
        mRainItems.add(rainItem);

        //随机产生第二个item，扰乱速度和顺序
        int randomInt = RandomUtils.getRandomInt(10);
        // When the random value is 8 or more, a second item joins the same row, placed relative to
        // the first.
        if (randomInt >= 8) {
            rainItem = createTwoItem(rainItem);
            if (rainItem == null) {
                return;
            }
            mRainItems.add(rainItem);
        }
    }

    /**
     * The tail item is passed so create() avoids reusing its bitmap. Its startX seeds the
     * horizontal placement, with 0 used for the first item.
     */
    private RainItem createOneItem() {
        RainItem tail = ListUtils.getLastElement(mRainItems);
        RainItem item = RainItem.create(mBitmaps, tail);
        if (item == null) {
            return null;
        }
        int lastStartX = 0;
        if (!mRainItems.isEmpty()) {
            lastStartX = mRainItems.get(mRainItems.size() - 1).startX;
        }
        item.startX = getStartX(lastStartX, item.getWidth());

        return item;
    }

    /**
     * Places the second item relative to oneItem's startX.
     */
    private RainItem createTwoItem(RainItem oneItem) {
        RainItem tail = ListUtils.getLastElement(mRainItems);
        RainItem two = RainItem.create(mBitmaps, tail);
        if (oneItem == null) {
            return null;
        }
        two.startX = getStartX(oneItem.startX, two.getWidth());
        return two;
    }

    /**
     * A coin flip picks the test. If true, the item goes right of the last one when there is room.
     * If false, it goes right only when the last one sits within one width of the left edge.
     * Otherwise it goes between 0 and lastStartX - width. Example: canvas 1000, width 100, last
     * 300. With true, 400 < 900, so x falls between 400 and 900. With false, 300 > 100, so x falls
     * between 0 and 200.
     */
    private int getStartX(int lastStartX, int width) {
        boolean randomBoolean = RandomUtils.getRandomBoolean();
        int startX;
        if ((randomBoolean) ? (lastStartX + width) < (mCanvasWidth - width) : (lastStartX <= width)) {
            // 如果上一个的startX不是在最右边
            startX = RandomUtils.getRandomInt(lastStartX + width, mCanvasWidth - width);
        } else {
            startX = RandomUtils.getRandomInt(0, lastStartX - width);
        }
        return startX;
    }


    /**
     * Tests each item's unrotated bitmap bounds at its current position, in list order. It stops
     * at the first hit, so only one item is flagged when items overlap.
     */
    private boolean checkInRect(final float x, final float y) {
        Log.d("Falling", "checkInRect");
        int size = mRainItems.size();
        for (int i = 0; i < size; i++) {
            RainItem rainItem = mRainItems.get(i);
            int width = rainItem.getWidth();
            int height = rainItem.getHeight();
            Rect rect = new Rect(rainItem.startX, rainItem.startY, rainItem.startX + width, rainItem.startY + height);
            if (rect.contains(Math.round(x), (Math.round(y)))) {
                if (saveClickItem) {
                    rainItem.setClickStart();
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Unpauses and tries to start a loop. With no surface yet, the queued run returns at once and
     * the surface callback starts the loop later.
     */
    public void start() {
        isPause = false;
        startRun();
    }

    public void pause() {
        isPause = true;
    }

    public RainTextureView setAutoRemove() {
        isAutoRemove = true;
        return this;
    }

    /**
     * May run on the render thread when every item has left the screen, so removal is posted to
     * the UI thread; the listener runs on whichever thread called stop().
     */
    public void stop() {
        isFinish = true;
        if (isAutoRemove) {
            post(() -> ViewHelper.removeParent(RainTextureView.this));
        }
        if (mStatusListener != null) {
            mStatusListener.onStop();
        }
    }

    @Override
    public void run() {
        try {
            // The finally clears isLooping even if render throws, so startRun can queue again.
            render();
        } finally {
            isLooping = false;
        }
    }

    private void render() {
        if (mSurfaceTexture == null) {
            return;
        }
        // The Surface wrapper lets the loop lock a software Canvas on the SurfaceTexture.
        Surface surface = new Surface(mSurfaceTexture);
        long lastTime = System.nanoTime();
        Canvas canvas = null;
        while (isRunnable && !isFinish) {
            long elapsed = System.nanoTime() - lastTime;
            // Keeps frames at least 16 ms apart, about 60 per second. While paused, lastTime is
            // not updated, so the first unpaused pass draws at once.
            if (elapsed / 1000000 < 16 || isPause) {
                continue;
            }
            lastTime = System.nanoTime();

            try {
                canvas = surface.lockCanvas(null);

                if (mCanvasHeight == 0) {
                    mCanvasHeight = canvas.getHeight();
                    mCanvasWidth = canvas.getWidth();
                }

                // Clears every frame, since each item is redrawn at a new position.
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            } catch (Exception e) {
                // A failed lock, for example after the surface is gone, ends the loop.
                break;
            }

            boolean canStop = true;
            for (int i = 0; i < mRainItems.size(); i++) {
                RainItem rainItem = mRainItems.get(i);
                // Items past the bottom are skipped but stay in the list.
                if (rainItem.startY > mCanvasHeight) {
                    continue;
                }
                canStop = false;

                // setRotate resets the matrix, so nothing carries over between items. It rotates
                // about the bitmap centre, then moves the bitmap to its top-left position.
                mMatrix.setRotate(rainItem.getRotate(), rainItem.getWidth() / 2f, rainItem.getHeight() / 2f);
                mMatrix.postTranslate(rainItem.startX, rainItem.startY);
                canvas.drawBitmap(rainItem.getBitmap(), mMatrix, paint);

                // Clicked items hold still. After setClickEnd they fall again.
                if (!rainItem.isClicking()) {
                    rainItem.setStartY(rainItem.getStartY() + rainItem.getSpeed());
                }
            }

            // The canvas is posted only while the surface is alive.
            if (isRunnable) {
                try {
                    surface.unlockCanvasAndPost(canvas);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Requiring a non-empty list stops the very first frame from ending the loop. After
            // that, once every item has passed the bottom, the view stops itself.
            if (canStop && !mRainItems.isEmpty()) {
                stop();
                break;
            } else {
                addItem();
            }
        }

        // After surface destruction the Surface is only released, with no final clear.
        if (!isRunnable) {
            surface.release();
            return;
        }

        try {
            // A final clear leaves no icons visible after the loop ends.
            canvas = surface.lockCanvas(null);
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            surface.unlockCanvasAndPost(canvas);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // This releases the Surface wrapper created at the top of render().
            surface.release();
        }
    }

    public boolean isClickItem(float x, float y) {
        return checkInRect(x, y);
    }

    public void setSaveClickItem(boolean saveClickItem) {
        this.saveClickItem = saveClickItem;
    }

    public boolean hasClickItem() {
        for (RainItem rainItem : mRainItems) {
            if (rainItem.isClicking()) {
                return true;
            }
        }
        return false;
    }

    /**
     * One falling icon: its bitmap, a per-frame downward step in pixels, a fixed rotation, its
     * top-left position and a click state.
     */
    static class RainItem {
        Bitmap bitmap;
        private int speed;
        private int rotate;
        private int startX;
        private int startY;
        public static final int NON_CLICK = 0;
        public static final int CLICK_START = 1;
        public static final int CLICK_END = 2;
        private int clickStatus = NON_CLICK;
        /**
         * Pixel value of one unit from DeviceUtil.dip2px, used to scale speeds to the screen.
         */
        private static final int PX = DeviceUtil.dip2px(1f);

        /**
         * Returns null with no bitmaps. With two or more bitmaps it re-picks until the bitmap
         * differs from pre's, so neighbouring items do not share an icon; with one bitmap repeats
         * are allowed.
         */
        public static RainItem create(List<Bitmap> bitmaps, RainItem pre) {
            if (bitmaps == null || bitmaps.isEmpty()) {
                return null;
            }
            RainItem item = new RainItem();
            Bitmap bitmap = createRandomBitmap(bitmaps);
            if (bitmap == null) {
                return null;
            }
            while (pre != null && pre.bitmap != null && bitmaps.size() > 1 && pre.bitmap == bitmap) {
                bitmap = createRandomBitmap(bitmaps);
            }
            item.bitmap = bitmap;
            // 随机项，速度有一定概率会比较快
            if (RandomUtils.getRandomInt(10) >= 8) {
                // Fast range is 3.5 to 4.5 units per frame, slow range 2.8 to 3.5. Example: with
                // PX = 3 the casts give 10 to 13 px and 8 to 10 px.
                item.speed = RandomUtils.getRandomInt((int) (3.5 * PX), (int) (4.5 * PX));
            } else {
                item.speed = RandomUtils.getRandomInt((int) (2.8 * PX), (int) (3.5 * PX));
            }
            // Rotation in degrees, applied by the matrix in render().
            item.rotate = RandomUtils.getRandomInt(-45, 45);
            // Each item starts at the top edge, and its top y grows by speed each drawn frame.
            item.startY = 0;
            return item;
        }

        public static Bitmap createRandomBitmap(List<Bitmap> bitmaps) {
            if (bitmaps == null || bitmaps.isEmpty()) {
                return null;
            }
            int randomInt = RandomUtils.getRandomInt(bitmaps.size());
            return bitmaps.get(randomInt);
        }

        public void setClickStart() {
            this.clickStatus = CLICK_START;
        }

        public boolean isClicking() {
            return this.clickStatus == CLICK_START;
        }

        /**
         * Only a clicked item moves to CLICK_END, after which isClicking is false.
         */
        public void setClickEnd() {
            if (clickStatus == CLICK_START) {
                this.clickStatus = CLICK_END;
            }
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        public int getHeight() {
            // Zero without a bitmap, so such an item takes no space in hit tests or placement.
            return bitmap == null ? 0 : bitmap.getHeight();
        }

        public int getWidth() {
            return bitmap == null ? 0 : bitmap.getWidth();
        }

        public int getRotate() {
            return rotate;
        }

        public void setRotate(int rotate) {
            this.rotate = rotate;
        }

        public int getSpeed() {
            return speed;
        }

        public RainItem setSpeed(int speed) {
            this.speed = speed;
            return this;
        }

        public int getStartX() {
            return startX;
        }

        public void setStartX(int startX) {
            this.startX = startX;
        }

        public int getStartY() {
            return startY;
        }

        public void setStartY(int startY) {
            this.startY = startY;
        }
    }

    /**
     * Called from stop(), possibly on the render thread.
     */
    public interface OnStatusListener {
        void onStop();
    }

    public RainTextureView setOnStatusListener(OnStatusListener onStatusListener) {
        this.mStatusListener = onStatusListener;
        return this;
    }
}
