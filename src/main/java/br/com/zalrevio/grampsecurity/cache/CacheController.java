/*
 * Wipes the four caches, stored and in memory, in one call: history, per-item details, per-item
 * messages and user.
 */
package br.com.zalrevio.grampsecurity.cache;

import android.content.Context;

public class CacheController {

    public static void clearCache(final Context context){
        // Passing true also clears the history loaded flag.
        HistoryCacheController.removeHistoryCache(context, true);
        HistoryDetailsCacheController.removeAllHistoryDetailsCache(context);
        MessageCalledCacheController.removeAllMessageCalledCache(context);
        UserCacheController.removeUserCache(context);
    }
}
