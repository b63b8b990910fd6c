/*
 * Caches the history list of Called items in a static field backed by one JSON entry in shared
 * preferences. Reads return the field when it is set, otherwise they parse the stored JSON and
 * keep the result. Writes replace the field and the stored JSON together. A separate loaded flag
 * changes only through setLoaded, removeLoaded and removeHistoryCache, apart from the list
 * contents. Every exception is swallowed, so a failure shows up as null, false or an unchanged
 * cache.
 */
package br.com.zalrevio.grampsecurity.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import br.com.zalrevio.grampsecurity.to.Called;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

public class HistoryCacheController {    
    private static final String HISTORY_PREFERENCE_KEY = "HISTORY_PREFERENCE_KEY";	
	/**
	 * Callers get this list itself, not a copy, so changes they make to it are seen by later
	 * reads.
	 */
	private static List<Called> calledListCache = null;       
    private static Type type = new TypeToken<List<Called>>(){}.getType();
    private static boolean isLoaded = false;        
    
    public static List<Called> getHistoryCache(Context ctx){    
        List<Called> result = null;
        try{
            if(calledListCache != null){
                result = calledListCache;
            }else{
                SharedPreferences settings = SharedPreferencesContainer.getSharedPreferences(ctx);     
                        
    	        if(settings.contains(HISTORY_PREFERENCE_KEY)){ 
                    String jsonOfObject = settings.getString(HISTORY_PREFERENCE_KEY, null);
                    List<Called> storedCalledList = new Gson().fromJson(jsonOfObject, type);
                    
                    // A stored empty list is not kept, so the method returns null and the next
                    // call reads preferences again.
                    if(storedCalledList != null && storedCalledList.size() > 0){
                        calledListCache = storedCalledList;
                        result = calledListCache;
                    }
    	        }           
            }
        }catch(Exception ex){}
    	
        return result;
    }
    
    public static boolean hasHistoryCache(final Context ctx){        
        boolean hasCache = false;
        try{
            List<Called> calledList = getHistoryCache(ctx);
            hasCache = (calledList != null && calledList.size() > 0);
        }catch(Exception ex){}

        return hasCache;
    }
    
    public static boolean isLoaded(){
        return isLoaded;
    }
    
    public static void setLoaded(){
        isLoaded = true;
    }
    
    public static void removeLoaded(){
        isLoaded = false;
    }
    
    /**
     * A null list is ignored; an empty one is stored, but a later cold read treats it as absent.
     */
    public static void setHistoryCache(final Context ctx, final List<Called> calledList){        
        if(calledList != null){
            try{
                calledListCache = calledList;
                String jsonOfObject = new Gson().toJson(calledListCache);
                
                Editor editor = SharedPreferencesContainer.getEditor(ctx);
                editor.putString(HISTORY_PREFERENCE_KEY, jsonOfObject);
                editor.commit();
            }catch(Exception ex){}
    	}
    }
    
    public static void removeCalled(final Context ctx, final Called called){        
        List<Called> calledList = getHistoryCache(ctx);
        
        if(calledList != null && calledList.size() > 0){
        	// Only the in-memory list changes, removing the first element equal to called; the
        	// stored JSON keeps it until setHistoryCache writes again.
        	calledList.remove(called);
        }
    }
    
    public static void removeHistoryCache(final Context ctx, boolean removeLoaded){        
        try{
            Editor editor = SharedPreferencesContainer.getEditor(ctx);
            editor.remove(HISTORY_PREFERENCE_KEY);
            editor.commit();

            calledListCache = null;
            
            // With false, the loaded flag survives while the list is cleared.
            if(removeLoaded){
                isLoaded = false;
            }
        }catch(Exception ex){}
    }    
}
