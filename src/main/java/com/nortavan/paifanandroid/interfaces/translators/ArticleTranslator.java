/*
 * Turns server JSON into carousel ad items, article list items, article detail items and the
 * gender filter type. Most article parsing funnels through parseArticleJsonItems, which builds
 * each ArticleItem from one JSON object. It folds several optional classification fields into a
 * single comma-joined tag string and hands the same object to UserTranslator for the author
 * fields. parseGenderType also passes its sorted list to ApplicationStates. A missing required key
 * makes the org.json getters throw JSONException, and a malformed creation time throws
 * ParseException, so one bad entry aborts the whole list.
 */
package com.nortavan.paifanandroid.interfaces.translators;

import com.nortavan.paifanandroid.entities.AdPictureItem;
import com.nortavan.paifanandroid.entities.ArticleDetailItem;
import com.nortavan.paifanandroid.entities.ArticleItem;
import com.nortavan.paifanandroid.entities.ClassifyItem;
import com.nortavan.paifanandroid.entities.ClassifyType;
import com.nortavan.paifanandroid.states.ApplicationStates;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Common translators for articles.
 */
public class ArticleTranslator {
    /**
     * Parses "createtime" text as a second-precision timestamp with a space between date and time;
     * the fixed English locale keeps parsing independent of the device locale.
     */
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
    private static final String tagSplit = ",";

    /**
     * Join tags to a single string.
     */
    private static String joinTags(ArrayList<?> tags) {
        // Appends every tag followed by the separator, then trims the last separator, so ["a",
        // "b"] becomes "a,b," and then "a,b"; an empty list yields an empty string.
        StringBuilder sb = new StringBuilder();
        for (Object tag : tags) {
            sb.append(tag);
            sb.append(tagSplit);
        }
        int length = sb.length();
        if (length > 0) {
            sb.delete(length - tagSplit.length(), length);
        }

        return sb.toString();
    }

    // Parse the advertisments.
    public static List<AdPictureItem> parseAdItem(JSONObject homeObject) throws JSONException {
        List<AdPictureItem> items = new ArrayList<AdPictureItem>();
        // "carouselList" is required; getJSONArray throws JSONException when it is missing.
        JSONArray array = homeObject.getJSONArray("carouselList");

        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                AdPictureItem item = new AdPictureItem();

                // The id is optional; without it the item keeps its default id.
                if (object.has("id")) {
                    item.setId(object.getInt("id"));
                }

                // "url" is required, so one carousel entry without it aborts the whole list.
                item.setPicture(object.getString("url"));
                // Optional fields are guarded by isNull as well as has, so an explicit JSON null
                // leaves the field unset.
                if (object.has("link") && !object.isNull("link")) {
                    item.setLinkUrl(object.getString("link"));
                }

                if (object.has("description") && !object.isNull("description")) {
                    item.setDescription(object.getString("description"));
                }

                items.add(item);
            }
        }

        return items;
    }

    // Parse article list.
    public static List<ArticleItem> parseHomeArticleList(JSONObject object) throws JSONException, ParseException {
        return parseArticleJsonItems(object.getJSONArray("list"));
    }

    /**
     * Reads the array under a fixed key inside "sexMap" and prepends a synthetic entry with
     * ordinal 0, then sorts ascending by ordinal. parseClassifyJsonItem adds 1 to each server
     * "sort", so a server item with sort 0 gets ordinal 1 and the synthetic entry stays first
     * unless a sort is negative. Collections.sort is stable, so equal ordinals keep insertion
     * order.
     */
    public static ClassifyType parseGenderType(JSONObject object) throws JSONException {
        JSONArray genders = object.getJSONObject("sexMap").getJSONArray("性别");

        ClassifyType type = new ClassifyType();
        type.setName("性别");
        ArrayList<ClassifyItem> item = new ArrayList<ClassifyItem>();

        ClassifyItem allGender = new ClassifyItem(0, "全部", "", 0);
        // The synthetic entry has no server reference, while parsed items always carry their id as
        // a string.
        allGender.setServerReference(null);

        item.add(allGender);
        for (int i = 0; i < genders.length(); i++) {
            item.add(StateTranslator.parseClassifyJsonItem(genders.getJSONObject(i)));
        }

        Collections.sort(item, new Comparator<ClassifyItem>() {
            @Override
            public int compare(ClassifyItem lhs, ClassifyItem rhs) {
                return lhs.getOrdinal() < rhs.getOrdinal() ? -1 : (lhs.getOrdinal() == rhs.getOrdinal() ? 0 : 1);
            }
        });


        // Side effect: the sorted list is also handed to ApplicationStates before it is returned.
        ApplicationStates.setGenderItems(item);

        type.setItems(item);

        return type;
    }

    // Parse single article item.
    public static ArticleItem parseArticleJsonItem(JSONObject object) throws JSONException, ParseException {

        // Wraps data.suitAuthor in a one-element array so the list parser can be reused. That
        // object must therefore carry "id", "title" and "cover", and get(0) always finds the
        // single entry.
        JSONObject coverObject = object.getJSONObject("data").getJSONObject("suitAuthor");
        JSONArray array = new JSONArray();
        array.put(coverObject);
        return parseArticleJsonItems(array).get(0);
    }

    // Parse article details list.
    public static List<ArticleDetailItem> parseArticleDetailJsonItems(JSONObject object) throws JSONException {
        JSONArray array = object.getJSONObject("data").getJSONArray("itemList");

        ArrayList<ArticleDetailItem> items = new ArrayList<ArticleDetailItem>();
        for (int i = 0; i < array.length(); i++) {
            items.add(parseArticleDetailJsonItem(array.getJSONObject(i)));
        }

        return items;
    }

    // Parse article detail.
    public static ArticleDetailItem parseArticleDetailJsonItem(JSONObject object) throws JSONException {
        ArticleDetailItem item = new ArticleDetailItem();
        // "id", "title" and "buyLink" are required; a missing one throws and aborts the whole
        // detail list.
        item.setArticleDetailId(object.getInt("id"));
        item.setTitle(object.getString("title"));
        item.setBuyLink(object.getString("buyLink"));
        // A missing or null price is stored as -1, which keeps it apart from any real price.
        // BigDecimal.valueOf uses the double's string form, so 12.5 stays exactly 12.5.
        if (object.has("price") && !object.isNull("price")) {
            item.setPrice(BigDecimal.valueOf(object.getDouble("price")));
        } else {
            item.setPrice(new BigDecimal(-1));
        }

        if (object.has("description") && !object.isNull("description")) {
            item.setContent(object.getString("description"));
        }

        // When "pictureList" is absent or null, no image list is set at all, rather than an empty
        // one.
        if (object.has("pictureList") && !object.isNull("pictureList")) {
            JSONArray array = object.getJSONArray("pictureList");

            ArrayList<String> urls = new ArrayList<String>();
            if (array != null) {
                for(int i = 0; i < array.length(); i++) {
                    urls.add(array.getString(i));
                }
            }
            item.setImageUrls(urls);
        }

        return item;
    }

    // Parse a json array into a list of article items.
    public static List<ArticleItem> parseArticleJsonItems(JSONArray objects) throws JSONException, ParseException {
        List<ArticleItem> items = new ArrayList<ArticleItem>();

        // Each entry must be a JSON object with "id", "title" and "cover", or the whole call
        // throws.
        for (int i = 0; i < objects.length(); i++) {
            JSONObject jsonObject = objects.getJSONObject(i);

            ArticleItem item = new ArticleItem();
            item.setArticleId(jsonObject.getInt("id"));
            item.setTitle(jsonObject.getString("title"));
            item.setCover(jsonObject.getString("cover"));
            // The lowercase "likecount" wins when both spellings are present; with neither, the
            // item keeps its default count.
            if (jsonObject.has("likecount") && !jsonObject.isNull("likecount")) {
                item.setLikeCount(jsonObject.getInt("likecount"));
            } else if (jsonObject.has("likeCount") && !jsonObject.isNull("likeCount")) {
                item.setLikeCount(jsonObject.getInt("likeCount"));
            }

            // Tags are collected in a fixed order: category, style, occasion, classifyName, then
            // each classifyList entry. For example, category "A", style "B" and classifyList ["C"]
            // give "A,B,C".
            ArrayList<String> tags = new ArrayList<String>();

            if (jsonObject.has("category") && !jsonObject.isNull("category")) {
                tags.add(jsonObject.getString("category"));
            }

            if (jsonObject.has("style") && !jsonObject.isNull("style")) {
                tags.add(jsonObject.getString("style"));
            }

            if (jsonObject.has("occasion") && !jsonObject.isNull("occasion")) {
                tags.add(jsonObject.getString("occasion"));
            }

            if (jsonObject.has("classifyName") && !jsonObject.isNull("classifyName")) {
                tags.add(jsonObject.getString("classifyName"));
            }

            if (jsonObject.has("classifyList") && !jsonObject.isNull("classifyList")) {
                JSONArray array = jsonObject.getJSONArray("classifyList");

                for (int j = 0; j < array.length(); j++) {
                    tags.add(array.getString(j));
                }
            }

            item.setTags(joinTags(tags));

            if (jsonObject.has("createtime") && !jsonObject.isNull("createtime")) {
                // A present but malformed value throws ParseException out of the whole list parse.
                Date createTime = DATE_FORMAT.parse(jsonObject.getString("createtime"));
                item.setCreationTime(createTime);
            }

            if (jsonObject.has("description") && !jsonObject.isNull("description")) {
                item.setDescription(jsonObject.getString("description"));
            }

            if (jsonObject.has("auditStatusName") && !jsonObject.isNull("auditStatusName")) {
                // The audit status name is what gets stored as the server reference.
                item.setServerReference(jsonObject.getString("auditStatusName"));
            }

            if (jsonObject.has("liked") && !jsonObject.isNull("liked")) {
                // Any positive value counts as liked; zero or negative counts as not liked.
                item.setLiked(jsonObject.getInt("liked") > 0);
            }

            // The author comes from the same object, so when it has no "userid" the article's own
            // "id" becomes the user id.
            item.setUser(UserTranslator.parseUserJsonObject(jsonObject));
            items.add(item);
        }

        return items;
    }
}
