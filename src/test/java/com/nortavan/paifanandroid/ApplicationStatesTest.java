/*
 * Checks ApplicationStates' static log buffer and classify-type catalogue through its public
 * methods. The state is shared by every test in the run, so the log test switches logging off at
 * its end. The types test builds its fixtures with the type, item and refs helpers.
 */
package com.nortavan.paifanandroid;

import com.nortavan.paifanandroid.entities.ClassifyItem;
import com.nortavan.paifanandroid.entities.ClassifyType;
import com.nortavan.paifanandroid.states.ApplicationStates;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The log buffer and the classify types kept in ApplicationStates. */
@RunWith(RobolectricTestRunner.class)
public class ApplicationStatesTest {

    @Test
    public void logIsKeptOnlyWhileEnabledAndLosesItsOldest10000CharsPast50000() {
        ApplicationStates.setLogEnabled(false);
        // The log may already hold text from other tests, so only changes from this point are
        // compared.
        String before = ApplicationStates.readLog();
        ApplicationStates.writeLog("hidden");
        ApplicationStates.setLogEnabled(true);
        ApplicationStates.writeLog(null);
        ApplicationStates.writeLog("");
        // Writes while disabled, and null or empty writes while enabled, all leave the log
        // unchanged.
        assertEquals(before, ApplicationStates.readLog());
        boolean trimmed = false;
        for (int i = 0; i < 60; i++) {
            String line = String.format("%03d", i) + new String(new char[996]).replace('\0', 'x');
            String expected = ApplicationStates.readLog() + line + "\n";
            // This mirrors the rule under test: append the line and newline, then drop the first
            // 10000 chars once if the length passes 50000.
            if (expected.length() > 50000) {
                expected = expected.substring(10000);
                trimmed = true;
            }
            ApplicationStates.writeLog(line);
            assertEquals(expected, ApplicationStates.readLog());
        }
        // This proves that the trimming branch actually ran.
        assertTrue(trimmed);
        ApplicationStates.setLogEnabled(false);
    }

    @Test
    public void typesAreSplitSortedFoundAndMergedFromTheServer() {
        ClassifyType style = type(3, "风格", item("11", 3), item("12", 1), item("13", 2));
        ClassifyType gender = type(1, "性别", item("2", 2), item("1", 1));
        ClassifyType hot = type(2, "热门", item("22", 5), item("21", 4));
        ClassifyType season = type(4, "季节");
        List<ClassifyType> given = Arrays.asList(style, gender, hot, season);
        // 性别 and 热门 are held apart from the other types, and each type's items are sorted by
        // ordinal: style's 11(3), 12(1), 13(2) become 12, 13, 11.
        ApplicationStates.setClassifyTypes(given);
        assertEquals(Arrays.asList(style, season), ApplicationStates.getClassifyTypes());
        assertEquals(Arrays.asList("12", "13", "11"), refs(style.getItems()));
        // The gender list is kept by identity and sorted in place, not copied.
        assertSame(gender.getItems(), ApplicationStates.getGenderItems());
        assertEquals(Arrays.asList("1", "2"), refs(ApplicationStates.getGenderItems()));
        assertEquals(Arrays.asList("21", "22"), refs(ApplicationStates.getHotTypeItems()));
        // Lookup trims the name, and the types held apart cannot be found by name.
        assertSame(season, ApplicationStates.findClassifyTypeByName(" 季节 "));
        assertNull(ApplicationStates.findClassifyTypeByName("性别"));

        // An item with a known server reference is updated in place, others are appended.
        ClassifyItem local = style.getItems().get(2);
        ClassifyItem incoming = item("11", 9);
        incoming.setName("新名");
        incoming.setPicture("new.png");
        incoming.setDescription("不复制");
        ApplicationStates.updateClassifyItem(style, incoming);
        // The update copies name, picture and ordinal into the existing object and sets its type
        // id, but not its description. With ordinal 9 the item still stays at index 2; no resort
        // happens.
        assertSame(local, style.getItems().get(2));
        assertEquals(Arrays.asList("新名", "new.png", 9, 3, null), Arrays.asList(local.getName(), local.getPicture(),
                local.getOrdinal(), local.getTypeId(), local.getDescription()));
        ClassifyItem fresh = item("99", 0);
        ApplicationStates.updateClassifyItem(style, fresh);
        // A null type or a null item is ignored.
        ApplicationStates.updateClassifyItem(null, fresh);
        ApplicationStates.updateClassifyItem(style, null);
        assertEquals(Arrays.asList("12", "13", "11", "99"), refs(style.getItems()));
        assertEquals(3, fresh.getTypeId());
        ClassifyItem first = item("41", 1);
        // season was built with no item list, so the first update has to create one.
        ApplicationStates.updateClassifyItem(season, first);
        assertEquals(Collections.singletonList(first), season.getItems());
        assertEquals(4, first.getTypeId());

        // From the server: known types by name take its reference and ordinal; new ones are added.
        ClassifyType serverStyle = type(0, "风格", item("12", 0), item("77", 8));
        serverStyle.setServerReference("s-3");
        serverStyle.setOrdinal(7);
        ClassifyType added = type(8, "新类型", item("5", 1));
        ClassifyType serverGender = type(0, "性别", item("3", 0));
        ApplicationStates.updateClassifyTypesFromServer(Arrays.asList(serverStyle, added, serverGender));
        // Server gender items replace the held list by equal content; the items are not merged.
        assertEquals(serverGender.getItems(), ApplicationStates.getGenderItems());
        assertEquals(Arrays.asList("s-3", 7), Arrays.asList(style.getServerReference(), style.getOrdinal()));
        assertEquals(Arrays.asList("12", "13", "11", "99", "77"), refs(style.getItems()));
        // Item 12's ordinal becomes 0 from the server, and the item keeps its place.
        assertEquals(0, style.getItems().get(0).getOrdinal());
        assertEquals(3, style.getItems().get(4).getTypeId());
        // A type unknown by name is appended after the existing ones.
        assertEquals(Arrays.asList(style, season, added), ApplicationStates.getClassifyTypes());
        assertEquals(8, added.getItems().get(0).getTypeId());
        assertEquals(1, added.getItems().size());
    }

    private static ClassifyType type(int id, String name, ClassifyItem... items) {
        ClassifyType type = new ClassifyType(id, name, "", null, 0);
        // Items go into an ArrayList because Arrays.asList is fixed-size and the updates append to
        // it. With no items, the list is left unset.
        if (items.length > 0) type.setItems(new ArrayList<>(Arrays.asList(items)));
        return type;
    }

    private static ClassifyItem item(String reference, int ordinal) {
        ClassifyItem item = new ClassifyItem(0, "项" + reference, null, ordinal);
        item.setServerReference(reference);
        return item;
    }

    private static List<String> refs(List<ClassifyItem> items) {
        List<String> refs = new ArrayList<>();
        for (ClassifyItem item : items) refs.add(item.getServerReference());
        return refs;
    }
}
