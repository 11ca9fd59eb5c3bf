/*
 * Holds one process-wide update_found flag, false until some code sets it.
 */
package com.allalin.singleissuelibrary.topbar;

public class BookmarkHandler {
    public static boolean update_found;
}
