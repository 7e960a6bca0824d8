/*
 * Runs under Robolectric with a plain Application, so no app startup code runs. The first test
 * feeds pages through ListUtils.setListData into a minimal load-more adapter, with a
 * ListDataHolder carrying the paging status. It checks the resulting data, the load-more status
 * and the empty view's text. The second test writes files into the cache directory and checks the
 * formatted sizes.
 */
package com.rensatro.tklive.util;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.loadmore.LoadMoreStatus;
import com.chad.library.adapter.base.module.LoadMoreModule;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.rensatro.tklive.model.ListDataHolder;
import com.wxbocai.live.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

/** ListUtils' paging of a searchable list, and CacheUtils' size and clearing. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ListAndCacheRulesTest {

    /**
     * The row binder does nothing. Implementing LoadMoreModule is what makes getLoadMoreModule
     * usable on this adapter.
     */
    static class Adapter extends BaseQuickAdapter<String, BaseViewHolder> implements LoadMoreModule {
        Adapter() {
            super(android.R.layout.simple_list_item_1);
        }

        @Override
        protected void convert(BaseViewHolder holder, String item) {
        }
    }

    /**
     * A mutable ArrayList, compared with getData by element.
     */
    private static ArrayList<String> list(String... items) {
        return new ArrayList<>(Arrays.asList(items));
    }

    @Test
    public void pagesSearchesAndFailures() {
        Application app = RuntimeEnvironment.getApplication();
        Adapter adapter = new Adapter();
        // A do-nothing listener; the test sets every page itself and only reads the module's
        // status.
        adapter.getLoadMoreModule().setOnLoadMoreListener(() -> { });
        ListDataHolder<String> holder = new ListDataHolder<>();
        ListUtils.ListEmpty empty = new ListUtils.ListEmpty.Builder(app).setEmptyText("none").build();

        holder.setRequested();
        // With 3 as the first value, page 1 [a, b] and then page 2 [c] are appended in order.
        holder.setStatusData(3, 1, true);
        ListUtils.setListData(adapter, holder, list("a", "b"), empty);
        // false on the last page turns load more to End.
        holder.setStatusData(3, 2, false);
        ListUtils.setListData(adapter, holder, list("c"), empty);
        assertEquals(list("a", "b", "c"), adapter.getData());
        assertEquals(LoadMoreStatus.End, adapter.getLoadMoreModule().getLoadMoreStatus());

        // a search pages on its own and leaves the cached plain list alone
        holder.initSearch();
        // After initSearch, page 1 with [b] replaces what the adapter shows.
        holder.setStatusData(1, 1, false);
        ListUtils.setListData(adapter, holder, list("b"), empty);
        assertEquals(list("b"), adapter.getData());
        // Leaving search with null data brings back the plain list a, b, c.
        holder.setSearch(false);
        ListUtils.setListData(adapter, holder, null, empty);
        assertEquals(list("a", "b", "c"), adapter.getData());
        // The offset still reads 2, the page last set for the plain list.
        assertEquals(2, holder.getOffset());

        // a failed first load shows the error state, an empty page the empty state
        Adapter failed = new Adapter();
        holder = new ListDataHolder<>();
        // A failed first load with null data shows the built-in failure text, not the configured
        // "none".
        holder.setRequestedErr();
        ListUtils.setListData(failed, holder, null, empty);
        assertEquals("加载失败", ((TextView) failed.getEmptyLayout().findViewById(R.id.tvText)).getText().toString());
        holder.setRequested();
        // A page of zero items shows the configured empty text.
        holder.setStatusData(0, 1, false);
        ListUtils.setListData(failed, holder, list(), empty);
        assertEquals("none", ((TextView) failed.getEmptyLayout().findViewById(R.id.tvText)).getText().toString());
    }

    @Test
    public void cacheSizeAndClear() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Clearing first means files from earlier runs are not counted.
        CacheUtils.clearCache(app);
        File dir = new File(app.getCacheDir(), "img");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "a.jpg"))) {
            // 1536 KB in the img subfolder plus 512 bytes at the cache root is 1573376 bytes, and
            // 1573376 / 1048576 rounds to "1.50MB", so subfolders are counted.
            out.write(new byte[1536 * 1024]);
        }
        try (FileOutputStream out = new FileOutputStream(new File(app.getCacheDir(), "b"))) {
            out.write(new byte[512]);
        }
        assertEquals("1.50MB", CacheUtils.getCacheSize(app));
        CacheUtils.clearCache(app);
        assertEquals("0B", CacheUtils.getCacheSize(app));
        // Below 1024 the size stays in bytes; 1 << 30 bytes is exactly "1.00GB".
        assertEquals("512B", CacheUtils.formatSize(512));
        assertEquals("1.00GB", CacheUtils.formatSize(1L << 30));
    }
}
