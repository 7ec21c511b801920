package com.tencent.mtt.browser.download.engine.slice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.List;

public class DownloadSliceStoreTest {
    private final DownloadSliceStore store = new DownloadSliceStore(null);

    private static String ranges(List<DownloadSlice> slices) {
        StringBuilder builder = new StringBuilder();
        for (DownloadSlice slice : slices) {
            builder.append(slice.getIndex()).append(':').append(slice.getRangeLeft()).append('-')
                    .append(slice.getRangeRight()).append(' ');
        }
        return builder.toString().trim();
    }

    @Test
    public void splitsIntoContiguousSlicesOfAtLeastTheMinimumSize() {
        assertEquals("0:0-533333 1:533333-1066666 2:1066666-1600000", ranges(store.slice(1, 0, 1_600_000)));
        assertEquals("0:0-600000 1:600000-1200000", ranges(store.slice(1, 0, 1_200_000)));
        assertEquals("0:100-1100", ranges(store.slice(1, 100, 1100)));
        assertEquals(3, store.slice(1, 0, 100_000_000).size());
        assertTrue(store.slice(1, 500, 500).isEmpty());
        store.slice(1, 0, 1000).remove(0);
    }
}
