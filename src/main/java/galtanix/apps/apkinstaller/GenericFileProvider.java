package galtanix.apps.apkinstaller;

import androidx.core.content.FileProvider;

/**
 * Adds no members; all behaviour comes from FileProvider.
 */
public class GenericFileProvider extends FileProvider { }
