/*
 * Checks DictionaryUtils' conversion between org.json containers and Java maps and lists in both
 * directions, including a null input. It also checks Color's rewrite of an RGBA hex string into
 * ARGB order.
 */
package com.obrinex.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DictionaryUtilsTest {

    @Test
    public void convertsNestedContainersBothWays() throws Exception {
        // "gone" holds JSONObject.NULL, which toMap must drop instead of keeping as a key.
        JSONObject json = new JSONObject("{\"items\":[{\"id\":\"a\",\"n\":1}],\"settings\":{\"on\":true},\"gone\":null}");

        Map<String, Object> map = DictionaryUtils.toMap(json);
        Map<?, ?> item = (Map<?, ?>) ((List<?>) map.get("items")).get(0);
        assertEquals("a", item.get("id"));
        assertEquals(true, ((Map<?, ?>) map.get("settings")).get("on"));
        assertFalse(map.containsKey("gone"));

        // Converting the map back must reproduce the items array text exactly.
        assertEquals(json.getJSONArray("items").toString(), DictionaryUtils.toJSONObject(map).getJSONArray("items").toString());
        // A list inside a list becomes a nested JSON array.
        JSONArray wrapped = DictionaryUtils.toJSONArray(Collections.singletonList(Arrays.asList("x", "y")));
        assertEquals("[[\"x\",\"y\"]]", wrapped.toString());
    }

    @Test
    public void missingObjectGivesEmptyMap() throws Exception {
        // A null object gives an empty map instead of an exception.
        assertTrue(DictionaryUtils.toMap(null).isEmpty());
    }

    @Test
    public void rgbaBecomesArgbAndOtherFormsStay() {
        // The alpha byte moves from the end to the front, so #FF000080 becomes #80FF0000; six
        // digits carry no alpha and stay unchanged.
        assertEquals("#80FF0000", Color.rgbaToArgb("#FF000080"));
        assertEquals("#FF0000", Color.rgbaToArgb("#FF0000"));
    }
}
