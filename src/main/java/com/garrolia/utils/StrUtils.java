/*
 * Null-safe check: null, empty or whitespace-only text counts as blank.
 */
package com.garrolia.utils;

public abstract class StrUtils
{
    public static boolean isBlank(String str)
    {
        return str == null || str.trim().length() == 0;
    }

    private StrUtils()
    {
    }
}
