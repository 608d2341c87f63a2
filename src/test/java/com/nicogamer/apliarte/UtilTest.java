/*
 * Robolectric tests for the Util and JsonUtil helpers: colour parsing, JSON read from assets with
 * dotted paths, files on disk, map and JSON conversion, md5, range and list membership tests, and
 * parsing JSON into a class. All of them use the application context from RuntimeEnvironment.
 */
package com.nicogamer.apliarte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;

import com.ralrorio.baseproject.util.JsonUtil;
import com.ralrorio.baseproject.util.Util;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    final Context context = RuntimeEnvironment.getApplication();

    /**
     * Target of parseJSON; the "other" key in the test JSON has no field here and is ignored.
     */
    public static class Item {
        String name;
        int count;
    }

    @Test
    public void colorsByNameAndHex() {
        // A resource name is looked up in the app's resources. A six-digit hex value comes back
        // with alpha 0xFF, and null gives transparent.
        assertEquals(0xFF3F51B5, Util.getColor("@color/colorPrimary", context));
        assertEquals(0xFF112233, Util.getColor("#112233", context));
        assertEquals(Color.TRANSPARENT, Util.getColor(null, context));
    }

    @Test
    public void jsonFromAssetsAndDottedPaths() throws Exception {
        JSONObject events = Util.openJSON(context, "events.json");
        assertEquals("pagina2", ((JSONObject) JsonUtil.get(events, "botonpaginaweb1.onclick")).getString("page"));
        assertNull(JsonUtil.get(events, "menu.nope"));
        // A missing asset gives null here, while loadFromAssets below returns the path it was
        // given.
        assertNull(Util.openJSON(context, "missing.json"));
        assertEquals("videos", JsonUtil.optString(events, "menu.opciones.videosvi.onclick.page", "x"));
        assertEquals("x", JsonUtil.optString(events, "menu.opciones.videosvi.onclick.nope", "x"));
        JSONObject numbers = new JSONObject("{\"a\":{\"b\":2.5}}");
        assertEquals(2.5, JsonUtil.optDouble(numbers, "a.b", 1.0), 0);
        assertEquals(1.0, JsonUtil.optDouble(numbers, "a.c", 1.0), 0);
        // Also the default when an earlier segment ("x") is missing, not only the last one.
        assertEquals((Double) 1.0, JsonUtil.optDouble(numbers, "x.c", 1.0));
        assertTrue(Util.loadFromAssets("@assets/events.json", context).contains("botonvistavideos1"));
        assertEquals("@assets/missing.txt", Util.loadFromAssets("@assets/missing.txt", context));
    }

    @Test
    public void diskFilesAndMapJsonConversion() throws Exception {
        String path = new File(context.getCacheDir(), "nota.txt").getPath();
        Util.saveToDisk(path, "hola");
        // The second save replaces the first text instead of appending to it.
        Util.saveToDisk(path, "adiós");
        assertEquals("adiós", Util.loadFromDisk(path));
        assertNull(Util.loadFromDisk(path + ".missing"));

        Map<String, Object> map = JsonUtil.getAsMap("{\"a\":1,\"b\":\"x\"}");
        assertEquals(1, map.get("a"));
        Map<String, Object> values = new HashMap<>(map);
        // A plain Object has no JSON form; getAsJson leaves it out, and the asserts show values
        // still holds all three entries afterwards.
        values.put("c", new Object());
        JSONObject json = new JSONObject(JsonUtil.getAsJson(values));
        assertEquals("x", json.getString("b"));
        assertFalse(json.has("c"));
        assertEquals(3, values.size());
    }

    @Test
    public void md5RangesListsParsingAndArrays() {
        // Result is lowercase hex.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Util.md5("abc"));

        // Ranges are "a_b" between brackets. As asserted, 1 is in "[1_5]" but not in "]1_5[",
        // while 5 is in "]1_5[" but not in "[1_5]".
        assertTrue(Util.isIn(3, "[1_5]"));
        assertTrue(Util.isIn(1, "[1_5]"));
        assertFalse(Util.isIn(5, "[1_5]"));
        assertFalse(Util.isIn(1, "]1_5["));
        assertTrue(Util.isIn(5.0, "]1_5["));
        assertFalse(Util.isIn(7, "[1_5["));
        assertTrue(Util.isIn(2, "1,2,3"));
        assertFalse(Util.isIn(4, "1,2,3"));
        assertTrue(Util.isIn("b", "a,b"));
        // With "#" between two pairs, the value "2,3" is accepted and "6,3" refused; 2 and 3 lie
        // within 0..4 and 1..5, while 6 is above 4.
        assertTrue(Util.isIn("2,3", "4,1#0,5"));
        assertFalse(Util.isIn("6,3", "4,1#0,5"));
        // In a plain comma list, an item that starts with "#" is matched as text.
        assertTrue(Util.isIn("#ff0000", "rojo,#ff0000"));
        assertFalse(Util.isIn(new Object(), "a"));

        // A single object is wrapped into a one-element array, an array is kept as it is (length
        // 2), and text that isn't JSON gives null.
        Item item = (Item) Util.parseJSON(Item.class, Util.intoJSONArray("{\"name\":\"n\",\"count\":2,\"other\":1}").optJSONObject(0));
        assertEquals("n", item.name);
        assertEquals(2, item.count);
        assertEquals(2, Util.intoJSONArray("[1,2]").length());
        assertNull(Util.intoJSONArray("not json"));
    }
}
