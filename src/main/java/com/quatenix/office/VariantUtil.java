/*
 * Returns StartRecentActivity as the class used for the start screen.
 */
package com.quatenix.office;

public class VariantUtil {
    public static Class<?> getStartScreenActivityClass() {
        return StartRecentActivity.class;
    }
}
