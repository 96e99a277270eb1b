/*
 * Static, unmodifiable lookup tables for flags. Two maps go from colour name to drawable, one for
 * normal and one for selected, and two map numeric flag codes to view ids and back again. The code
 * and id maps are exact inverses, and code 0 maps to flag_none. The name maps have no "none"
 * entry. Adding a colour means adding entries to all four maps, keeping the code-to-id and
 * id-to-code pairs in step.
 */
package com.fenmerio.ynab.app;

import com.fenmerio.ynab.app.market.R;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FlagMaps {
    public static final Map<String, Integer> flagDrawablesByName;
    public static final Map<String, Integer> selectedFlagDrawablesByName;

    public static final Map<Integer, Integer> flagIdsByCode;
    public static final Map<Integer, Integer> flagCodesById;

    static {
        // Keys are case-sensitive colour names, and looking up an unlisted name returns null.
        Map<String, Integer> flagDrawableMap = new HashMap<String, Integer>();
        flagDrawableMap.put("Blue", R.drawable.flag_blue);
        flagDrawableMap.put("Green", R.drawable.flag_green);
        flagDrawableMap.put("Orange", R.drawable.flag_orange);
        flagDrawableMap.put("Purple", R.drawable.flag_purple);
        flagDrawableMap.put("Red", R.drawable.flag_red);
        flagDrawableMap.put("Yellow", R.drawable.flag_yellow);

        flagDrawablesByName = Collections.unmodifiableMap(flagDrawableMap);

        Map<String, Integer> selectedFlagDrawableMap = new HashMap<String, Integer>();
        selectedFlagDrawableMap.put("Blue", R.drawable.flag_blue_selected);
        selectedFlagDrawableMap.put("Green", R.drawable.flag_green_selected);
        selectedFlagDrawableMap.put("Orange", R.drawable.flag_orange_selected);
        selectedFlagDrawableMap.put("Purple", R.drawable.flag_purple_selected);
        selectedFlagDrawableMap.put("Red", R.drawable.flag_red_selected);
        selectedFlagDrawableMap.put("Yellow", R.drawable.flag_yellow_selected);

        selectedFlagDrawablesByName = Collections.unmodifiableMap(selectedFlagDrawableMap);

        // Codes run from 0 to 6. For example, 5 goes to flag_purple and flag_purple goes back to
        // 5.
        Map<Integer, Integer> flagIdMap = new HashMap<Integer, Integer>();
        flagIdMap.put(2, R.id.flag_blue);
        flagIdMap.put(4, R.id.flag_green);
        flagIdMap.put(6, R.id.flag_orange);
        flagIdMap.put(5, R.id.flag_purple);
        flagIdMap.put(1, R.id.flag_red);
        flagIdMap.put(3, R.id.flag_yellow);
        flagIdMap.put(0, R.id.flag_none);

        flagIdsByCode = Collections.unmodifiableMap(flagIdMap);

        // Must stay the exact inverse of flagIdMap.
        Map<Integer, Integer> flagCodeMap = new HashMap<Integer, Integer>();
        flagCodeMap.put(R.id.flag_blue, 2);
        flagCodeMap.put(R.id.flag_green, 4);
        flagCodeMap.put(R.id.flag_orange, 6);
        flagCodeMap.put(R.id.flag_purple, 5);
        flagCodeMap.put(R.id.flag_red, 1);
        flagCodeMap.put(R.id.flag_yellow, 3);
        flagCodeMap.put(R.id.flag_none, 0);

        flagCodesById = Collections.unmodifiableMap(flagCodeMap);
    }
}
