/*
 * Converts server JSON into version-update data and into classification filter types.
 * parseTypeJsonItems returns a list whose first type collects every item from all "filterMap"
 * arrays under a fixed name, followed by one type per "channelMap" key. Both parts use
 * parseClassifyJsonItem, which ArticleTranslator also calls for gender items.
 */
package com.nortavan.paifanandroid.interfaces.translators;

import com.nortavan.paifanandroid.entities.ClassifyItem;
import com.nortavan.paifanandroid.entities.ClassifyType;
import com.nortavan.paifanandroid.entities.VersionData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StateTranslator {

    public static VersionData parseVersionItem(JSONObject object) throws JSONException {
        VersionData versionData = new VersionData();

        // "id" is required; the remaining fields are copied only when present and non-null.
        versionData.setVersionId(object.getInt("id"));
        if (object.has("version") && !object.isNull("version")) {
            versionData.setVersionName(object.getString("version"));
        }

        if (object.has("downloadUrl") && !object.isNull("downloadUrl")) {
            versionData.setDownloadUrl(object.getString("downloadUrl"));
        }

        if (object.has("content") && !object.isNull("content")) {
            versionData.setDescription(object.getString("content"));
        }

        if (object.has("count") && !object.isNull("count")) {
            versionData.setCount(object.getInt("count"));
        }

        // A count outside 0..5 is reset to 1, so 7 or -2 both become 1. This check also runs when
        // "count" was absent and applies to the VersionData default.
        if (versionData.getCount() < 0 || versionData.getCount() > 5) {
            versionData.setCount(1);
        }

        return versionData;
    }

    // Parse home page types.
    public static List<ClassifyType> parseTypeJsonItems(JSONObject object) throws JSONException {

        ArrayList<ClassifyType> types = new ArrayList<ClassifyType>();

        // First add hot items.
        ClassifyType hotType = new ClassifyType();
        hotType.setName("热门");
        JSONObject filterMap = object.getJSONObject("filterMap");
        ArrayList<ClassifyItem> hotTypeItems = new ArrayList<ClassifyItem>();

        // Items from every filter key are merged into one list, in the JSONObject's key iteration
        // order.
        Iterator<String> keys = filterMap.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONArray array = filterMap.getJSONArray(key);
            for (int i = 0; i < array.length(); i++) {
                hotTypeItems.add(parseClassifyJsonItem(array.getJSONObject(i)));
            }
        }

        hotType.setItems(hotTypeItems);

        types.add(hotType);

        JSONObject channelMap = object.getJSONObject("channelMap");
        Iterator<String> channelKeys = channelMap.keys();
        while (channelKeys.hasNext()) {
            ClassifyType type = new ClassifyType();
            type.setName(channelKeys.next());
            // The channel key serves both as the type name and as the lookup key for its array.
            JSONArray channel = channelMap.getJSONArray(type.getName());
            ArrayList<ClassifyItem> items = new ArrayList<ClassifyItem>();
            for (int i = 0; i < channel.length(); i++) {
                items.add(parseClassifyJsonItem(channel.getJSONObject(i)));
            }

            type.setItems(items);
            types.add(type);
        }

        return types;
    }

    public static ClassifyItem parseClassifyJsonItem(JSONObject object) throws JSONException {
        ClassifyItem item = new ClassifyItem();
        // "id", "name" and "sort" are required; the integer id is kept as its decimal string.
        item.setServerReference(String.valueOf(object.getInt("id")));
        item.setName(object.getString("name"));
        if (object.has("picture") && !object.isNull("picture")) {
            item.setPicture(object.getString("picture"));
        }
        // Shifting by one makes server sort 0 become ordinal 1, leaving ordinal 0 free for the
        // synthetic entry that parseGenderType puts first.
        item.setOrdinal(object.getInt("sort") + 1);

        return item;
    }
}
