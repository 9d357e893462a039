package com.melvanex.android.lib;

/**
 * Empty: no attribute ids are declared here.
 */
public final class R$attr {
}
