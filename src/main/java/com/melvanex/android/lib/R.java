package com.melvanex.android.lib;

public final class R {

}
