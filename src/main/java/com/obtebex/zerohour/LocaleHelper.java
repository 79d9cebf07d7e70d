package com.obtebex.zerohour;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/** The language the user chose ("" follows the system, "ru" or "en") and what follows from it. */
final class LocaleHelper {
    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("language", Context.MODE_PRIVATE);
    }

    static String getSavedLanguageTag(Context context) {
        String tag = preferences(context).getString("tag", "");
        return "ru".equals(tag) || "en".equals(tag) ? tag : "";
    }

    static void setSavedLanguageTag(Context context, String tag) {
        preferences(context).edit().putString("tag", tag).commit();
    }

    static String effectiveLanguage(Context context) {
        return MobsikText.effective(getSavedLanguageTag(context), Locale.getDefault().getLanguage());
    }

    /** Gives the activity a configuration in the effective language; texts follow it at once. */
    static Context wrap(Context base) {
        String language = effectiveLanguage(base);
        MobsikText.language(language);
        Configuration configuration = new Configuration(base.getResources().getConfiguration());
        configuration.setLocale(new Locale(language));
        return base.createConfigurationContext(configuration);
    }

    /** Installs the bundled game text of the effective language; nothing to do before the game is installed. */
    static void prepareGameText(Context context) throws IOException {
        File root = GameDeliveryService.gameRoot(context);
        if (!root.isDirectory()) return;
        String folder = "ru".equals(effectiveLanguage(context)) ? "Russian" : "English";
        byte[] content;
        try (InputStream input = context.getAssets().open("gamedata/Data/" + folder + "/generals.str")) {
            content = GameDeliveryService.read(input);
        }
        MobsikGameTextFiles.install(root, folder.toLowerCase(Locale.ROOT), content);
    }
}
