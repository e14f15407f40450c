/*
 * Exercises the SQLite repositories against the app's own database. Before each test, launch()
 * starts SplashActivity and takes a writable and a readable handle from ApplicationStates; writes
 * go through w and reads through r. Results are checked both through repository getters and
 * through raw counts and queries. The first test covers the login user row and per-platform token
 * rows. The second covers the ordering and upsert rules for classify types and items, article
 * rows, and the replacement of the published list in my_article.
 */
package com.nortavan.paifanandroid;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.nortavan.paifanandroid.data.repositories.ArticleDataRepository;
import com.nortavan.paifanandroid.data.repositories.ClassifyItemRepository;
import com.nortavan.paifanandroid.data.repositories.ClassifyTypeRepository;
import com.nortavan.paifanandroid.data.repositories.MyArticleRepository;
import com.nortavan.paifanandroid.data.repositories.UserDataRepository;
import com.nortavan.paifanandroid.data.repositories.UserPlatformDataRepository;
import com.nortavan.paifanandroid.entities.ArticleItem;
import com.nortavan.paifanandroid.entities.ClassifyItem;
import com.nortavan.paifanandroid.entities.ClassifyType;
import com.nortavan.paifanandroid.entities.UserData;
import com.nortavan.paifanandroid.entities.UserPlatformData;
import com.nortavan.paifanandroid.states.ApplicationStates;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The local cache repositories, on the database the launch opens. */
@RunWith(RobolectricTestRunner.class)
public class RepositoriesTest {
    /**
     * Handle for every write in these tests.
     */
    private SQLiteDatabase w;
    /**
     * Handle for every read, including the raw queries in myArticles.
     */
    private SQLiteDatabase r;

    @Before
    public void launch() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        w = ApplicationStates.getWritableDatabase();
        r = ApplicationStates.getReadableDatabase();
    }

    @Test
    public void loginUserIsInsertedOnceThenUpdatedInPlaceAndPlatformDataPerPlatform() {
        // A user added with plain insert is not taken as the login user; that takes
        // updateLoginUser.
        UserDataRepository.insert(w, user(5, "游客", null));
        assertNull(UserDataRepository.getLoginUser(r));
        UserData first = user(40, "四十", null);
        first.setActive(true);
        // The token is passed separately and stored on the row, and the active flag is set before
        // the call.
        UserDataRepository.updateLoginUser(w, r, first, "13900000040");
        UserData stored = UserDataRepository.getLoginUser(r);
        // The first login had no creation time, and it reads back as Date(0).
        assertEquals(Arrays.asList(40, "四十", "13900000040", true, new Date(0)),
                Arrays.asList(stored.getUserId(), stored.getNickName(), stored.getToken(), stored.isActive(), stored.getCreationTime()));

        // A second login updates that row; user_id stays as first inserted.
        UserData second = user(41, "改名", new Date(1451606400000L));
        // The second login rewrites the existing row; its user id 41 is not written, so the stored
        // user_id stays 40.
        UserDataRepository.updateLoginUser(w, r, second, "tok2");
        // updateLoginUser writes the stored row id back into the passed object, which is why the
        // following update() hits the same row.
        assertEquals(stored.getId(), second.getId());
        // No creation time keeps the stored one.
        second.setCreationTime(null);
        second.setNickName("三");
        // Because creationTime is null here, the update leaves the time stored by the second login
        // untouched.
        UserDataRepository.update(w, second);
        UserData updated = UserDataRepository.getLoginUser(r);
        // Expected: the same row id, user_id 40 from the first login, the new nickname, token
        // tok2, inactive (second never set active), and the second login's creation time.
        assertEquals(Arrays.asList(stored.getId(), 40, "三", "tok2", false, new Date(1451606400000L)),
                Arrays.asList(updated.getId(), updated.getUserId(), updated.getNickName(), updated.getToken(),
                        updated.isActive(), updated.getCreationTime()));
        // Two rows: the guest row inserted at the start plus the login row.
        assertEquals(2, DatabaseUtils.queryNumEntries(r, "user_data"));
        UserDataRepository.deleteLoginUser(w);
        // deleteLoginUser empties the table, the guest row included.
        assertEquals(0, DatabaseUtils.queryNumEntries(r, "user_data"));

        // Platform data: one row per user and platform; insert gives the row id, update 0.
        int id = UserPlatformDataRepository.insertOrUpdate(w, platform(40, 2, "a"));
        assertTrue(id > 0);
        // The same pair updates in place and returns 0, overwriting the token and the values
        // derived from it.
        assertEquals(0, UserPlatformDataRepository.insertOrUpdate(w, platform(40, 2, "b")));
        UserPlatformData data = UserPlatformDataRepository.getByUserIdAndPlatformId(r, 40, 2);
        // The row keeps its first id but carries token b and its derived refresh and union ids.
        assertEquals(Arrays.asList(id, 40, 2, "b", "refresh-b", "union-b", 7L), Arrays.asList(data.getId(), data.getUserId(),
                data.getPlatformId(), data.getToken(), data.getRefreshToken(), data.getUnionId(), data.getLastRefreshTime()));
        // A different platform for the same user is a separate row with its own id.
        assertNotEquals(id, UserPlatformDataRepository.insertOrUpdate(w, platform(40, 3, "c")));
        assertEquals(2, DatabaseUtils.queryNumEntries(r, "user_platform_data"));
        // The lookup needs both ids to match; another user on platform 2 finds nothing.
        assertNull(UserPlatformDataRepository.getByUserIdAndPlatformId(r, 41, 2));
    }

    @Test
    public void classifyArticleAndMyArticleTablesKeepTheirOrderAndReplaceRules() {
        // Types: update by id, insert under a fresh id, all sorted by ordinal.
        int typeId = ClassifyTypeRepository.insert(w, new ClassifyType(0, "测试", "说明", "ref-1", 50));
        // An existing id rewrites that row; ordinal -5 moves it to the front of the sorted list.
        ClassifyTypeRepository.updateOrInsert(w, new ClassifyType(typeId, "测试2", "说明2", "ref-2", -5));
        // The count is taken here so the next assertion can expect exactly one more row.
        long types = DatabaseUtils.queryNumEntries(r, "classify_types");
        // An unknown id is inserted under a fresh id, which is why the lookup by 99999 finds
        // nothing.
        ClassifyTypeRepository.updateOrInsert(w, new ClassifyType(99999, "新", "", "ref-3", 99999));
        assertNull(ClassifyTypeRepository.getById(r, 99999));
        List<ClassifyType> all = ClassifyTypeRepository.getAllTypes(r);
        ClassifyType type = all.get(0);
        assertEquals(Arrays.asList(typeId, "测试2", "说明2", "ref-2", -5),
                Arrays.asList(type.getId(), type.getName(), type.getDescription(), type.getServerReference(), type.getOrdinal()));
        // Ordinal 99999 puts the new type last in the list.
        assertEquals(Arrays.asList(types + 1, "新"), Arrays.asList((long) all.size(), all.get(all.size() - 1).getName()));

        // Items of one type come back by ordinal; an update rewrites the row with that id.
        int c = (int) ClassifyItemRepository.insert(w, new ClassifyItem(typeId, "c", "", 3));
        ClassifyItemRepository.insert(w, new ClassifyItem(typeId, "a", "", 1));
        ClassifyItemRepository.insert(w, new ClassifyItem(typeId, "b", "", 2));
        // Inserted as c, a, b with ordinals 3, 1, 2, they come back ordered by ordinal.
        assertEquals(Arrays.asList("a", "b", "c"), names(ClassifyItemRepository.getByTypeId(r, typeId)));
        assertEquals(typeId, ClassifyItemRepository.getByTypeId(r, typeId).get(0).getTypeId());
        ClassifyItem moved = new ClassifyItem(typeId, "c0", "d", 0);
        moved.setId(c);
        moved.setPicture("p.png");
        // An existing id rewrites name, description, ordinal (now 0) and picture on that row.
        ClassifyItemRepository.updateOrInsert(w, moved);
        moved.setId(99999);
        moved.setName("z");
        moved.setOrdinal(9);
        // An unknown id is inserted as a new row rather than stored under 99999; ordinal 9 places
        // it last.
        ClassifyItemRepository.updateOrInsert(w, moved);
        assertNull(ClassifyItemRepository.getById(r, 99999));
        ClassifyItem read = ClassifyItemRepository.getById(r, c);
        assertEquals(Arrays.asList(typeId, "c0", "d", 0, "p.png"),
                Arrays.asList(read.getTypeId(), read.getName(), read.getDescription(), read.getOrdinal(), read.getPicture()));
        // Order by ordinal: c0 at 0, a at 1, b at 2, z at 9.
        assertEquals(Arrays.asList("c0", "a", "b", "z"), names(ClassifyItemRepository.getByTypeId(r, typeId)));
        // An unknown type id gives an empty list, not null.
        assertTrue(ClassifyItemRepository.getByTypeId(r, 99999).isEmpty());

        // Articles: each insert is a new row, read back by its local id.
        long first = ArticleDataRepository.insert(w, article(11));
        // The same article id inserted twice gives two rows with different local ids.
        long again = ArticleDataRepository.insert(w, article(11));
        assertNotEquals(first, again);
        // The lookup takes the local row id, not the article id.
        ArticleItem stored = ArticleDataRepository.getArticleById(r, (int) again);
        assertEquals(Arrays.asList(11, "标题11", "c11.png", 3, "上装,简约", "说明", "已通过"),
                Arrays.asList(stored.getArticleId(), stored.getTitle(), stored.getCover(), stored.getLikeCount(),
                        stored.getTags(), stored.getDescription(), stored.getServerReference()));
        assertNull(ArticleDataRepository.getArticleById(r, 99999));

        // My articles: the published list is replaced, ordinals from 0; liked rows stay.
        w.execSQL("INSERT INTO my_article (article__id, type, ordinal) VALUES (?, ?, ?)", new Object[] {9, 2, 0});
        // Published articles are stored as type 1, with ordinals following list position.
        MyArticleRepository.updatePublishedArticles(w, Arrays.asList(article(11), article(12), article(13)));
        // Each entry reads type:article id:ordinal, ordered by type and then ordinal.
        assertEquals(Arrays.asList("1:11:0", "1:12:1", "1:13:2", "2:9:0"), myArticles());
        // A shorter list removes every earlier type 1 row, and its ordinals restart at 0.
        MyArticleRepository.updatePublishedArticles(w, Collections.singletonList(article(14)));
        assertEquals(Arrays.asList("1:14:0", "2:9:0"), myArticles());
        // An empty list removes all published rows.
        MyArticleRepository.updatePublishedArticles(w, new ArrayList<ArticleItem>());
        assertEquals(Collections.singletonList("2:9:0"), myArticles());
    }

    /**
     * creation may be null, which exercises how the repository stores a missing time.
     */
    private static UserData user(int userId, String nickName, Date creation) {
        UserData user = new UserData();
        user.setUserId(userId);
        user.setNickName(nickName);
        user.setCreationTime(creation);
        return user;
    }

    private static UserPlatformData platform(int userId, int platformId, String token) {
        UserPlatformData data = new UserPlatformData();
        data.setUserId(userId);
        data.setPlatformId(platformId);
        data.setToken(token);
        // The refresh and union ids are derived from the token, so the stored row shows which
        // write reached it.
        data.setRefreshToken("refresh-" + token);
        data.setUnionId("union-" + token);
        // A fixed refresh time of 7 is what the read-back expects.
        data.setLastRefreshTime(7L);
        return data;
    }

    /**
     * Title and cover are built from the article id so rows from different ids can be told apart;
     * the remaining fields are fixed values the read-back compares against.
     */
    private static ArticleItem article(int articleId) {
        ArticleItem item = new ArticleItem();
        item.setArticleId(articleId);
        item.setTitle("标题" + articleId);
        item.setCover("c" + articleId + ".png");
        item.setLikeCount(3);
        item.setTags("上装,简约");
        item.setDescription("说明");
        item.setServerReference("已通过");
        item.setCreationTime(new Date(0));
        return item;
    }

    private static List<String> names(List<ClassifyItem> items) {
        List<String> names = new ArrayList<>();
        for (ClassifyItem item : items) names.add(item.getName());
        return names;
    }

    /**
     * Reads my_article directly, bypassing the repository, so the stored type and ordinal columns
     * can be checked.
     */
    private List<String> myArticles() {
        List<String> rows = new ArrayList<>();
        // try-with-resources closes the cursor even if reading a row throws.
        try (Cursor c = r.rawQuery("SELECT type, article__id, ordinal FROM my_article ORDER BY type, ordinal", null)) {
            while (c.moveToNext()) rows.add(c.getInt(0) + ":" + c.getInt(1) + ":" + c.getInt(2));
        }
        return rows;
    }
}
