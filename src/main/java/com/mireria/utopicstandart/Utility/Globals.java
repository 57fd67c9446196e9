/*
 * Two mutable static fields shared app-wide; APP_CONTEXT is null until assigned.
 */
package com.mireria.utopicstandart.Utility;

import android.content.Context;

public class Globals {
    public static Context APP_CONTEXT;
    public static boolean ACTIVITY_STARTED = false;
}
