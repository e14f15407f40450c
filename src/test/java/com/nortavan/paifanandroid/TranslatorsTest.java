/*
 * Robolectric tests that feed hand-written JSON (single-quoted, which org.json accepts) to the
 * article, state, user and third-party translators and compare the built entities field by field.
 * Each test also hands a valid object to missing, which removes one required key at a time and
 * expects a JSONException, so every parser's required keys are fixed by the tests. ARTICLE is
 * shared between the article list and the user-information response.
 */
package com.nortavan.paifanandroid;

import com.nortavan.paifanandroid.entities.ArticleDetailItem;
import com.nortavan.paifanandroid.entities.ArticleItem;
import com.nortavan.paifanandroid.entities.ClassifyItem;
import com.nortavan.paifanandroid.entities.ClassifyType;
import com.nortavan.paifanandroid.entities.UserData;
import com.nortavan.paifanandroid.entities.VersionData;
import com.nortavan.paifanandroid.entities.third_party_entities.UserInformationItem;
import com.nortavan.paifanandroid.entities.third_party_entities.WeixinTokenItem;
import com.nortavan.paifanandroid.interfaces.translators.ArticleTranslator;
import com.nortavan.paifanandroid.interfaces.translators.StateTranslator;
import com.nortavan.paifanandroid.interfaces.translators.ThirdPartyResponseTranslator;
import com.nortavan.paifanandroid.interfaces.translators.UserTranslator;
import com.nortavan.paifanandroid.states.ApplicationStates;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The translators from the service's JSON to the entities. */
@RunWith(RobolectricTestRunner.class)
public class TranslatorsTest {
    /**
     * Carries both likecount (5) and likeCount (9) to show that the lowercase key wins, and liked
     * 2 to show that any non-zero value reads as true.
     */
    private static final String ARTICLE = "{'id':7,'title':'T','cover':'c.png','likecount':5,'likeCount':9,"
            + "'classifyList':['约会','春夏'],'classifyName':'休闲','occasion':'晚餐','style':'简约','category':'上装',"
            + "'createtime':'2016-06-27 10:01:00','auditStatusName':'已通过','liked':2,'userid':3,'nickName':'N'}";

    /**
     * Lets parsers that throw checked exceptions be passed as method references or lambdas to
     * missing.
     */
    interface Parse {
        void run(JSONObject object) throws Exception;
    }

    @Test
    public void articlesReadRequiredFieldsLikecountFirstTagsInOrderAndPriceMinusOne() throws Exception {
        // The second article tests the fallbacks: a null likecount falls back to likeCount 9,
        // liked 0 reads as false, and with no classify fields and no createtime the tags are ""
        // and the creation time is null.
        List<ArticleItem> items = ArticleTranslator.parseArticleJsonItems(new JSONArray("[" + ARTICLE
                + ",{'id':8,'title':'U','cover':'d.png','likecount':null,'likeCount':9,'liked':0,'userid':null}]"));
        ArticleItem a = items.get(0);
        // Tags are joined with commas in a fixed order: category 上装, style 简约, occasion 晚餐,
        // classifyName 休闲, then classifyList 约会 and 春夏 in list order.
        assertEquals(Arrays.asList(7, "T", "c.png", 5, "上装,简约,晚餐,休闲,约会,春夏", "已通过", true, 3, "N"),
                Arrays.asList(a.getArticleId(), a.getTitle(), a.getCover(), a.getLikeCount(), a.getTags(),
                        a.getServerReference(), a.isLiked(), a.getUser().getUserId(), a.getUser().getNickName()));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).parse("2016-06-27 10:01:00"), a.getCreationTime());
        ArticleItem b = items.get(1);
        // The user parser falls back to the article's own "id".
        assertEquals(Arrays.asList(9, "", false, 8, null), Arrays.asList(b.getLikeCount(), b.getTags(), b.isLiked(),
                b.getUser().getUserId(), b.getCreationTime()));
        // id, title and cover are each required.
        missing(o -> ArticleTranslator.parseArticleJsonItems(new JSONArray().put(o)), ARTICLE, "id", "title", "cover");
        // A createtime in another format surfaces as a ParseException rather than being ignored.
        try {
            ArticleTranslator.parseArticleJsonItems(new JSONArray().put(new JSONObject(ARTICLE).put("createtime", "27.06.2016")));
            fail("bad createtime parsed");
        } catch (ParseException expected) {
        }

        // Three items: a complete one, one with a null price and a null pictureList, and one with
        // no price key and an empty pictureList.
        List<ArticleDetailItem> details = ArticleTranslator.parseArticleDetailJsonItems(new JSONObject("{'data':{'itemList':["
                + "{'id':1,'title':'a','buyLink':'l1','price':19.9,'description':'d','pictureList':['p1','p2']},"
                + "{'id':2,'title':'b','buyLink':'l2','price':null,'pictureList':null},{'id':3,'title':'c','buyLink':'l3','pictureList':[]}]}}"));
        ArticleDetailItem first = details.get(0);
        // The price is compared through toString because BigDecimal.equals also compares scale.
        assertEquals(Arrays.asList(1, "a", "l1", "19.9", "d", Arrays.asList("p1", "p2")), Arrays.asList(first.getId(),
                first.getTitle(), first.getBuyLink(), first.getPrice().toString(), first.getContent(), first.getImageUrls()));
        // A null price becomes -1, a null pictureList stays null rather than empty, and a missing
        // description gives null content.
        assertEquals(Arrays.asList(new BigDecimal(-1), null, null), Arrays.asList(details.get(1).getPrice(),
                details.get(1).getImageUrls(), details.get(1).getContent()));
        // A missing price key also becomes -1.
        assertEquals(new BigDecimal(-1), details.get(2).getPrice());
        assertTrue(details.get(2).getImageUrls().isEmpty());
        // buyLink is required along with id and title.
        missing(ArticleTranslator::parseArticleDetailJsonItem, "{'id':1,'title':'a','buyLink':'l'}", "id", "title", "buyLink");
        missing(ArticleTranslator::parseAdItem, "{'carouselList':[{'id':1,'url':'u'}]}", "carouselList");
    }

    @Test
    public void classifyItemsAreShiftedByOneGendersSortedAfterAllAndCountClamped() throws Exception {
        // The sorts 1, 0 and -1 are given out of order to show the sorting and the shift of each
        // ordinal by one.
        ClassifyType gender = ArticleTranslator.parseGenderType(new JSONObject("{'sexMap':{'性别':["
                + "{'id':2,'name':'女','sort':1},{'id':1,'name':'男','sort':0,'picture':'m.png'},{'id':3,'name':'中','sort':-1}]}}"));
        assertEquals("性别", gender.getName());
        List<String> seen = new ArrayList<>();
        // Each item is rendered as name:reference:ordinal; sort -1 becomes 0, 0 becomes 1 and 1
        // becomes 2, and a 全部 item with a null reference and ordinal 0 is added in front.
        for (ClassifyItem item : gender.getItems()) seen.add(item.getName() + ":" + item.getServerReference() + ":" + item.getOrdinal());
        // Stable sort: the synthetic "全部" stays ahead of an equal ordinal.
        assertEquals(Arrays.asList("全部:null:0", "中:3:0", "男:1:1", "女:2:2"), seen);
        // The picture belongs to 男, which sorts to index 2.
        assertEquals("m.png", gender.getItems().get(2).getPicture());
        // The gender parser also stores its item list into the application state as the same
        // object.
        assertSame(gender.getItems(), ApplicationStates.getGenderItems());

        // The filterMap lists 热门 and 更多 merge into a single 热门 type, and the channelMap types
        // follow in their JSON order.
        List<ClassifyType> types = StateTranslator.parseTypeJsonItems(new JSONObject("{'filterMap':{'热门':[{'id':11,'name':'休闲','sort':0}],"
                + "'更多':[{'id':22,'name':'运动','sort':4}]},'channelMap':{'风格':[{'id':11,'name':'休闲','sort':0},{'id':12,'name':'通勤','sort':1}],'场合':[]}}"));
        assertEquals(Arrays.asList("热门", "风格", "场合"), Arrays.asList(types.get(0).getName(), types.get(1).getName(), types.get(2).getName()));
        ClassifyItem hot = types.get(0).getItems().get(1);
        // 更多's item joins 热门 with its id as the string "22" and its sort of 4 shifted to ordinal
        // 5.
        assertEquals(Arrays.asList(2, "22", 5), Arrays.asList(types.get(0).getItems().size(), hot.getServerReference(), hot.getOrdinal()));
        // 休闲 (id 11) appears in both 热门 and 风格, so items are not de-duplicated across types; an
        // empty list gives a type with no items.
        assertEquals(Arrays.asList(2, 0), Arrays.asList(types.get(1).getItems().size(), types.get(2).getItems().size()));
        missing(StateTranslator::parseClassifyJsonItem, "{'id':1,'name':'n','sort':0}", "id", "name", "sort");

        // Pairs of input count and expected count: 0, 3 and 5 pass unchanged, while 6, 7 and -2
        // become 1.
        int[][] counts = {{7, 1}, {-2, 1}, {6, 1}, {0, 0}, {5, 5}, {3, 3}};
        for (int[] count : counts) {
            assertEquals(count[1], StateTranslator.parseVersionItem(new JSONObject().put("id", 20).put("count", count[0])).getCount());
        }
        // A null version and a null count are accepted; the version name stays null.
        VersionData version = StateTranslator.parseVersionItem(new JSONObject("{'id':20,'version':null,'downloadUrl':'u','count':null}"));
        assertEquals(Arrays.asList(20, null, "u"), Arrays.asList(version.getVersionId(), version.getVersionName(), version.getDownloadUrl()));
        // Of these keys only id is required.
        missing(StateTranslator::parseVersionItem, "{'id':1}", "id");
    }

    /**
     * Each user parser reads a field from the first of its spellings that is present and non-null,
     * and each third-party parser needs its own required keys.
     */
    @Test
    public void usersTakeTheFirstPresentSpellingAndThirdPartyAnswersNeedTheirKeys() throws Exception {
        // userid is null, so the id 7 is used; nickName is null, so nickname gives n2; avatar
        // beats authorAvatar; creationTime is read as epoch milliseconds.
        UserData user = UserTranslator.parseUserJsonObject(new JSONObject("{'id':7,'userid':null,'nickName':null,'nickname':'n2',"
                + "'authorName':'a','avatar':'v','authorAvatar':'w','authorRole':'r','summary':'s','creationTime':1451606400000,'canPost':true}"));
        assertEquals(Arrays.asList(7, "n2", "v", "r", "s", new Date(1451606400000L), true), Arrays.asList(user.getUserId(),
                user.getNickName(), user.getAvatar(), user.getRole(), user.getDescription(), user.getCreationTime(), user.canPost()));
        // The login parser prefers userid over id, nickName over nickname, lowercase authoravatar
        // over avatar and authorrole over authorRole; with no canPost key, canPost is false.
        user = UserTranslator.parseLoginJsonObject(new JSONObject("{'userid':3,'id':7,'nickName':'N','nickname':'n2',"
                + "'authoravatar':'x','avatar':'v','authorrole':'r1','authorRole':'r2'}"));
        assertEquals(Arrays.asList(3, "N", "x", "r1", false), Arrays.asList(user.getUserId(), user.getNickName(),
                user.getAvatar(), user.getRole(), user.canPost()));
        // mySuitBean carries the user's fields together with mySuitList, which is parsed as
        // articles.
        UserTranslator.UserInformation information = UserTranslator.parseUserInformationResponse(new JSONObject(
                "{'mySuitBean':{'userid':1,'nickName':'林','mySuitList':[" + ARTICLE + "]}}"));
        assertEquals(Arrays.asList(1, 7), Arrays.asList(information.getUserData().getUserId(), information.getArticleItems().get(0).getArticleId()));
        missing(UserTranslator::parseUserInformationResponse, "{'mySuitBean':{'userid':1,'mySuitList':[]}}", "mySuitBean");

        // Third-party answers: the avatar from the first key present; required keys throw when missing.
        assertEquals("a2", ThirdPartyResponseTranslator.parseQQUserResponse(new JSONObject(
                "{'nickname':'q','figureurl_qq_1':'a1','firgureurl_2':'b2','figureurl_qq_2':'a2'}")).getAvatar());
        // Without any figureurl_qq key, firgureurl_1 (b1) is taken over firgureurl (b0); the call
        // above prefers figureurl_qq_2 over figureurl_qq_1 and firgureurl_2.
        assertEquals("b1", ThirdPartyResponseTranslator.parseQQUserResponse(new JSONObject("{'nickname':'q','firgureurl':'b0','firgureurl_1':'b1'}")).getAvatar());
        // The numeric id becomes the string "9", and avatar_large is preferred over
        // profile_image_url.
        UserInformationItem weibo = ThirdPartyResponseTranslator.parseWeiboUserResponse(new JSONObject(
                "{'id':9,'screen_name':'w','profile_image_url':'p','avatar_large':'l'}"));
        assertEquals(Arrays.asList("9", "w", "l"), Arrays.asList(weibo.getOpenId(), weibo.getNickName(), weibo.getAvatar()));
        // With no refresh token in the answer, the refresh token stays null.
        WeixinTokenItem token = ThirdPartyResponseTranslator.parseWeixinTokenResponse(new JSONObject("{'access_token':'t','unionid':'u','openid':'o'}"));
        assertEquals(Arrays.asList("t", "u", "o", null), Arrays.asList(token.getToken(), token.getUnionId(), token.getOpenId(), token.getRefreshToken()));
        // Only access_token and unionid are checked as required; the answer stays parseable
        // without openid.
        missing(ThirdPartyResponseTranslator::parseWeixinTokenResponse, "{'access_token':'t','unionid':'u'}", "access_token", "unionid");
    }

    /** Each key, removed from the JSON, makes the parse throw a JSONException. */
    private static void missing(Parse parse, String json, String... keys) throws Exception {
        // Each key is removed from a freshly parsed copy, so exactly one key is missing on each
        // attempt.
        for (String key : keys) {
            JSONObject object = new JSONObject(json);
            object.remove(key);
            try {
                parse.run(object);
                // fail throws an AssertionError, which the JSONException catch does not swallow,
                // so a parse that succeeds fails the test.
                fail("parsed without " + key);
            } catch (JSONException expected) {
            }
        }
    }
}
