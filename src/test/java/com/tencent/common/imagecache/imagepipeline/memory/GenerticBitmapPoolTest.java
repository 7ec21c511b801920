/*
 * Robolectric tests of GenerticBitmapPool's reuse rules. JUnit makes a new test instance for each
 * test, so each test works on a fresh pool. Bitmaps are taken with get and handed back with
 * release or by closing a reference. A pooled bitmap is given out once, and the next get of that
 * size makes a new one.
 */
package com.tencent.common.imagecache.imagepipeline.memory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.tencent.common.imagecache.ImageHolder;
import com.tencent.common.imagecache.support.CloseableReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GenerticBitmapPoolTest {
    private final GenerticBitmapPool pool = new GenerticBitmapPool(null, new PoolParams(1 << 20));

    @Test
    public void releasedBitmapsComeBackForTheirSize() {
        Bitmap bitmap = pool.get(30, 20);
        assertEquals(30, bitmap.getWidth());
        assertEquals(20, bitmap.getHeight());
        pool.release(bitmap);
        assertSame(bitmap, pool.get(30, 20));
        assertNotSame(bitmap, pool.get(30, 20));
    }

    @Test
    public void originalSizeIsTakenWhenOnlyItsBucketIsPooled() {
        Bitmap original = pool.get(40, 10);
        pool.release(original);
        // Asked for 50x50 with 40x10 as the original size, the pool hands back the pooled 40x10
        // bitmap. Closing the reference returns it to the pool for one more get.
        CloseableReference<ImageHolder> reference = pool.get(50, 50, 40, 10);
        assertSame(original, reference.get().getBitmap());

        reference.close();
        assertSame(original, pool.get(40, 10));
        assertNotSame(original, pool.get(40, 10));
    }

    @Test
    public void onlyArgbAndRgb565AreAccepted() {
        // The default config uses 4 bytes a pixel, so 10x10 is 400 bytes; RGB_565 uses 2, giving
        // 200. ALPHA_8 is refused with IllegalArgumentException.
        assertEquals(400, pool.get(10, 10).getByteCount());
        assertThrows(IllegalArgumentException.class, () -> pool.setPreferedConfig(Bitmap.Config.ALPHA_8));
        pool.setPreferedConfig(Bitmap.Config.RGB_565);
        Bitmap bitmap = pool.get(10, 10);
        assertEquals(Bitmap.Config.RGB_565, bitmap.getConfig());
        assertEquals(200, bitmap.getByteCount());
    }

    @Test
    public void trimEmptiesThePool() {
        Bitmap bitmap = pool.get(8, 8);
        pool.release(bitmap);
        // An 8x8 bitmap at 4 bytes a pixel is 256 bytes, as the stats show. The stats string is
        // also the assertion message, so a failure prints it.
        assertTrue(pool.getStats(), pool.getStats().contains("free=1(256B)"));
        pool.trim();
        assertTrue(pool.getStats(), pool.getStats().contains("free=0(0B)"));
        assertNotSame(bitmap, pool.get(8, 8));
    }

    @Test
    public void purgeableFactoryMakesTheBitmaps() {
        final List<String> made = new ArrayList<>();
        pool.setPurgeableBitmapFactory(new GenerticBitmapPool.PurgeableBitmapFactory() {
            @Override
            public Bitmap createBitmap(int w, int h, Bitmap.Config config) {
                made.add(w + "x" + h + " " + config);
                return Bitmap.createBitmap(w, h, config);
            }

            @Override
            public boolean pinBitmap(Bitmap bitmap, boolean autoInvalid) {
                return true;
            }

            @Override
            public void unpinBitmap(Bitmap bitmap) {
            }
        });
        assertEquals(12, pool.get(12, 6).getWidth());
        // The factory saw exactly one call, for 12x6 in ARGB_8888, the pool's default config.
        assertEquals("[12x6 ARGB_8888]", made.toString());
    }
}
