package abdelrahman.wifianalyzerpro;

import android.content.Context;

/** Generated router articles kept per router model and language, so they show again offline. */
public abstract class ArticleCache {
    private static final String PREFS = "ai_article_cache";

    public static String get(Context ctx, String modelKey, String lang) {
        if (ctx == null) return null;
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(modelKey + "|" + lang, null);
    }

    public static void put(Context ctx, String modelKey, String lang, String text) {
        if (ctx == null || text == null) return;
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(modelKey + "|" + lang, text).apply();
    }
}
