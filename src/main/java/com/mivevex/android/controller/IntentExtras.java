package com.mivevex.android.controller;

/**
 * Keys of the intent extras that open a screen of the app. Each of these names the extra that
 * holds the data type RootActivity routes on (see NavController.DATATYPE_KEY and
 * ContentTypeRegistry), e.g. "talrevia", "fan" or "radio"; the screen's own extras go beside it.
 */
public final class IntentExtras {

    public static final String TARGET = "dataType";
    public static final String TYPE = "dataType";
    public static final String SECTION = "dataType";
    public static final String FRAGMENT_NAME = "dataType";
    public static final String EXTRA_PAGE = "dataType";
    public static final String CONTROLLER_TYPE = "dataType";

    private IntentExtras() {
    }
}
