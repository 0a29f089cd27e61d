package com.quatenix.office;

import android.content.Context;

import java.util.Locale;

/**
 * Stand-in for the native document engine (the renderer), which can't be had here. It renders
 * nothing: it tells an opened document's type from its file extension and keeps the state its
 * callers set.
 */
public class NativeQuatenixOffice {
    private static Context appContext;

    private final int documentType;
    private int hideKeyboardEvents = 0;
    private boolean cellSelectionEnable = false;

    public static void initStatic(Context context) {
        appContext = context.getApplicationContext();
    }

    public static String getRenderVersion() {
        return "stand-in";
    }

    public static String getRenderBuildDate() {
        return "-";
    }

    public static String getDataModelVersion() {
        return "stand-in";
    }

    /**
     * Opens the document at filePath. Its type is 1 (word) for .doc/.docx, 2 (slide) for
     * .ppt/.pptx, 3 (cell) for .xls/.xlsx and 0 for anything else.
     */
    public NativeQuatenixOffice(String filePath) {
        String name = filePath.toLowerCase(Locale.ROOT);
        if (name.endsWith(".doc") || name.endsWith(".docx")) {
            documentType = 1;
        } else if (name.endsWith(".ppt") || name.endsWith(".pptx")) {
            documentType = 2;
        } else if (name.endsWith(".xls") || name.endsWith(".xlsx")) {
            documentType = 3;
        } else {
            documentType = 0;
        }
    }

    public int getDocumentType() {
        return documentType;
    }

    public void hideKeyboardEvent() {
        hideKeyboardEvents++;
    }

    public void setCellSelectionEnable(boolean enable) {
        cellSelectionEnable = enable;
    }
}
