package com.by100.util;

import android.os.Environment;

/**
 * Where the ID card photo decoder keeps its two data files.
 */
public class AppConfigs {
    public static final String RootFile = Environment.getExternalStorageDirectory().getAbsolutePath() + "/wltlib";
    public static final String WITLIB = RootFile + "/base.dat";
    public static final String LIC = RootFile + "/license.lic";
}
