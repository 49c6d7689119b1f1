package galtanix.apps.apkinstaller;

import z0.e_2;

/**
 * Adds no members; all behaviour comes from e_2.
 */
public class GenericFileProvider extends e_2 { }
