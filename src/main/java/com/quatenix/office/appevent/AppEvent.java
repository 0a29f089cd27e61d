package com.quatenix.office.appevent;

/**
 * An event of the app. Only GcsApi names it, as a parameter type.
 */
public class AppEvent {
}
