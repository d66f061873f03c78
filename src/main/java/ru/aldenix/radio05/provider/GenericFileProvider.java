package ru.aldenix.radio05.provider;

import androidx.core.content.FileProvider;

/**
 * Поставщик данных
 */
public class GenericFileProvider extends FileProvider {}
