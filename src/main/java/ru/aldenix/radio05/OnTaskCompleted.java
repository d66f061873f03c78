package ru.aldenix.radio05;

/**
 * Receives the result of a background task together with the code the caller gave it.
 */
public interface OnTaskCompleted {
    void taskCompleted(String result, String code);
}
