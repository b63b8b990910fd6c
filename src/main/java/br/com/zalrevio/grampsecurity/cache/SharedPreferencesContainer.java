/*
 * Gives the cache code one named preferences file in MODE_PRIVATE, plus an editor for it; an edit
 * takes effect only once it is committed or applied.
 */
package br.com.zalrevio.grampsecurity.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

/**
 * The one private preferences file that every cache controller reads and writes.
 */
public class SharedPreferencesContainer {
    private static final String PREFERENCES_NAME = "br.com.zalrevio.grampsecurity.CACHE";

    public static SharedPreferences getSharedPreferences(final Context ctx){
        return ctx.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Each call returns a new editor, so changes made on two editors must be committed separately.
     */
    public static Editor getEditor(final Context ctx){
        return getSharedPreferences(ctx).edit();
    }
}
