package com.obtebex.zerohour;

import android.content.Context;

import java.io.File;

/** The engine's user-data folder, where its Maps/ and the GeneralsOnlineGameData pack live. */
final class DataPackInstaller {
    static File userDataDir(Context context) {
        File base = context.getExternalFilesDir(null);
        return new File(base != null ? base : context.getFilesDir(), "Command and Conquer Generals Zero Hour Data");
    }

    static boolean isEnabled(Context context) {
        return new File(userDataDir(context), "GeneralsOnlineGameData").isDirectory();
    }
}
