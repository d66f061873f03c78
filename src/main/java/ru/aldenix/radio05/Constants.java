package ru.aldenix.radio05;

public class Constants {

    /**
     * Time of the app's first run in milliseconds, kept under MainUtil.PREF_FIRST_RUN_TIME and set
     * by MainActivity on start.
     */
    public static long FIRST_RUN_TIME = 0;
}
