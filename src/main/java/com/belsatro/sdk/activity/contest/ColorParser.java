/*
 * Static helper that passes a hex color string to the shared color utility and returns its result.
 */
package com.belsatro.sdk.activity.contest;

import com.belsatro.sdk.util.engine.BelsatroUtil;

public abstract class ColorParser {

    public static Integer parseHexColor(String color) {
        return BelsatroUtil.color().hexToColor(color);
    }

}
