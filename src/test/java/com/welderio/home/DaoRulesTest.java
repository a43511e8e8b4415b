/*
 * Tests the two DAOs on a store that StoreRows empties both before and after each test. The
 * download test seeds three tasks with statuses 0, 2 and 3. It then checks the unfinished count,
 * the next id, the list order, the reset by URL and the delete by URL. The home test imports site
 * JSON twice, so a repeated id is seen to update its row. It then checks that malformed input
 * returns false and leaves the home list as it was.
 */
package com.welderio.home;

import com.welderio.AppRunner;
import com.welderio.StoreRows;
import com.welderio.dao.DownloadDao;
import com.welderio.dao.HomeDao;
import com.welderio.model.DownloadTask;
import com.welderio.model.SiteItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.List;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Rules of the Realm-backed DAOs that the start and home screens rest on: DownloadDao's badge
 * count, ids, order, reset and delete; HomeDao's home list and JSON import.
 */
@RunWith(AppRunner.class)
public class DaoRulesTest {

    @After
    public void clearStore() {
        // Rows are cleared after each test so they do not stay in the store for later tests.
        StoreRows.clear(DownloadTask.class, SiteItem.class);
    }

    @Test
    public void downloadDaoCountsOrdersResetsAndDeletes() {
        // Cleared again here because the empty-store check on nextId below needs a store with no
        // tasks, whatever ran before.
        clearStore();
        // With no tasks stored, the first id handed out is 1.
        assertEquals(1, DownloadDao.nextId());
        save(1, "http://media.test/dao/done", 0);
        save(7, "http://media.test/dao/running", 2);
        save(3, "http://media.test/dao/paused", 3);
        // Statuses 2 and 3 count as unfinished and status 0 does not, which gives 2 of the 3
        // tasks.
        assertEquals(2, DownloadDao.countUnfinished());
        // The next id is the highest stored id plus one, so 7 gives 8, not the row count plus one
        // (which would be 4).
        assertEquals(8, DownloadDao.nextId());
        // Ids 7, 3 and 1 come back in that order, which here is descending id.
        assertEquals("[running, paused, done]", names(DownloadDao.listAll()));

        DownloadDao.resetStatus("http://media.test/dao/running");
        // Resetting a URL with no stored task must not throw, and it changes no count.
        DownloadDao.resetStatus("http://media.test/dao/unknown");
        // The reset set the running task to status 0, so only the paused task still counts.
        assertEquals(1, DownloadDao.countUnfinished());
        assertEquals(0, DownloadDao.findByUrl("http://media.test/dao/running").getStatus());

        // The delete matches on URL: id 99 matches no stored row, yet the paused task is removed.
        DownloadTask byUrl = new DownloadTask();
        byUrl.setId(99);
        byUrl.setUrl("http://media.test/dao/paused");
        DownloadDao.deleteByUrl(byUrl);
        assertEquals("[running, done]", names(DownloadDao.listAll()));
        assertEquals(0, DownloadDao.countUnfinished());
    }

    @Test
    public void homeDaoListsHomeSitesByRankAndRefusesMalformedJson() {
        clearStore();
        // Site 2 has the lowest rank but is not at home, so the home list must leave it out.
        assertTrue(HomeDao.saveFromJson("[{\"id\": 1, \"title\": \"C\", \"atHome\": true, \"rank\": 3},"
                + "{\"id\": 2, \"title\": \"Hidden\", \"atHome\": false, \"rank\": 1},"
                + "{\"id\": 3, \"title\": \"A\", \"atHome\": true, \"rank\": 1},"
                + "{\"id\": 4, \"title\": \"B\", \"atHome\": true, \"rank\": 2}]"));
        // Re-importing id 1 with only a title replaces the title "C" with "C2". The row stays at
        // home and keeps its rank 3, as the next assertion shows.
        assertTrue(HomeDao.saveFromJson("[{\"id\": 1, \"title\": \"C2\"}]"));
        List<String> titles = new ArrayList<>();
        for (SiteItem site : HomeDao.listAtHome()) {
            titles.add(site.getTitle());
        }
        // The home sites come out in rank order 1, 2, 3, which gives A, B, C2.
        assertEquals("[A, B, C2]", titles.toString());

        assertFalse(HomeDao.saveFromJson("{not json"));
        assertFalse(HomeDao.saveFromJson(null));
        // Well-formed JSON whose entry has no id is refused too.
        assertFalse(HomeDao.saveFromJson("[{\"title\": \"no id\"}]"));
        // None of the refused imports changed the three home sites.
        assertEquals(3, HomeDao.listAtHome().size());
    }

    /**
     * Saves a task and fails the test if save reports failure.
     */
    private static void save(long id, String url, int status) {
        DownloadTask task = new DownloadTask();
        task.setId(id);
        task.setUrl(url);
        task.setStatus(status);
        assertTrue(DownloadDao.save(task));
    }

    private static String names(List<DownloadTask> tasks) {
        List<String> names = new ArrayList<>();
        for (DownloadTask task : tasks) {
            names.add(task.getUrl().substring(task.getUrl().lastIndexOf('/') + 1));
        }
        return names.toString();
    }
}
