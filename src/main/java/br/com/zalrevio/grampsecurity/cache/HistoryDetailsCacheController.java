/*
 * Caches HistoryDetails per called id in a static map that mirrors one JSON entry in shared
 * preferences, plus a list of ids marked as loaded. A lookup that misses in memory reloads the
 * whole stored map. Setting or removing one entry rewrites the full map as JSON. Both directions
 * use the date pattern yyyy-MM-dd HH:mm, so any Date fields keep only minutes and must be read
 * with that same pattern. All exceptions are swallowed.
 */
package br.com.zalrevio.grampsecurity.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import br.com.zalrevio.grampsecurity.to.HistoryDetails;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class HistoryDetailsCacheController {    
    private static final String HISTORY_DETAILS_PREFERENCE_KEY = "HISTORY_DETAILS_PREFERENCE_KEY";	
	/**
	 * Null until the first read or write; Gson writes the Integer keys as JSON strings and the map
	 * type turns them back into Integers, for example 7 is stored as "7".
	 */
	private static HashMap<Integer, HistoryDetails> historyDetailsCache = null;       
    private static Type type = new TypeToken<HashMap<Integer, HistoryDetails>>(){}.getType();
    /**
     * Ids marked through setLoaded; cleared only by removeAllHistoryDetailsCache, not by removing
     * one entry.
     */
    private static List<Integer> isLoaded = null;
    
    public static HistoryDetails getHistoryDetailsCache(final Context ctx, Integer idCalled){    
        HistoryDetails result = null;
        try{
            // A miss here, even with a map in memory, rereads preferences and replaces the whole
            // map when the stored one is non-empty.
            if((historyDetailsCache != null) && historyDetailsCache.containsKey(idCalled)){
                result = historyDetailsCache.get(idCalled);
            }else{
                SharedPreferences settings = SharedPreferencesContainer.getSharedPreferences(ctx);     
                        
    	        if(settings.contains(HISTORY_DETAILS_PREFERENCE_KEY)){ 
                    String jsonOfObject = settings.getString(HISTORY_DETAILS_PREFERENCE_KEY, null);
                    GsonBuilder gsonb = new GsonBuilder();
                    gsonb.setDateFormat("yyyy-MM-dd HH:mm");
                    
                    Gson gson = gsonb.create();
                    HashMap<Integer, HistoryDetails> storedHistoryDetails = gson.fromJson(jsonOfObject, type);
                    
                    if(storedHistoryDetails != null && storedHistoryDetails.size() > 0){
                    	historyDetailsCache = storedHistoryDetails;                        
                        // An id missing from a non-empty stored map still returns null; an empty
                        // stored map leaves the field as it was.
                        result = historyDetailsCache.containsKey(idCalled) ? historyDetailsCache.get(idCalled) : null;
                    }
    	        }
            }
        }catch(Exception ex){}
    	
        return result;
    }
    
    /**
     * True only when an entry for that id exists and is not null, loading from storage if needed.
     */
    public static boolean hasHistoryDetailsCache(final Context ctx, Integer idCalled){        
        boolean hasCache = false;
        try{
            hasCache = (getHistoryDetailsCache(ctx, idCalled) != null);
        }catch(Exception ex){}
        
        return hasCache;
    }
    
    public static void setHistoryDetailsCache(final Context ctx, final Integer idCalled, final HistoryDetails historyDetails){        
        if(historyDetails != null){
            try{                
                // Loads the stored map if none is in memory, so saving here keeps stored entries;
                // a fresh map is started only when nothing is stored.
                if(historyDetailsCache == null){
                	getHistoryDetailsCache(ctx, idCalled);
                }
                if(historyDetailsCache == null){
                	historyDetailsCache = new HashMap<Integer, HistoryDetails>();
                }

                // An existing entry for the id is replaced; the whole map, not just this entry, is
                // then written back.
                historyDetailsCache.put(idCalled, historyDetails);
                GsonBuilder gsonb = new GsonBuilder();
                gsonb.setDateFormat("yyyy-MM-dd HH:mm");
                
                Gson gson = gsonb.create();
                String jsonOfObject = gson.toJson(historyDetailsCache);
                
                Editor editor = SharedPreferencesContainer.getEditor(ctx);
                editor.putString(HISTORY_DETAILS_PREFERENCE_KEY, jsonOfObject);
                editor.commit();
            }catch(Exception ex){}
        }
    }
    
    public static void removeHistoryDetailsCache(final Context ctx, Integer idCalled){        
        try{ 
            // Loads the stored map if none is in memory; with nothing stored it stays null, the
            // exception is swallowed and there is nothing to remove.
            if(historyDetailsCache == null){
            	getHistoryDetailsCache(ctx, idCalled);
            }
            // With the map loaded, removing an absent id changes nothing but still rewrites the
            // stored JSON.
            historyDetailsCache.remove(idCalled);
                               
            GsonBuilder gsonb = new GsonBuilder();
            gsonb.setDateFormat("yyyy-MM-dd HH:mm");
            
            Gson gson = gsonb.create();
            String jsonOfObject = gson.toJson(historyDetailsCache);
                        
            Editor editor = SharedPreferencesContainer.getEditor(ctx);
            editor.putString(HISTORY_DETAILS_PREFERENCE_KEY, jsonOfObject);
            editor.commit();
        }catch(Exception ex){}
    }
    
    public static void removeAllHistoryDetailsCache(final Context ctx){        
        try{ 
            Editor editor = SharedPreferencesContainer.getEditor(ctx);
            editor.remove(HISTORY_DETAILS_PREFERENCE_KEY);
            editor.commit();

            historyDetailsCache = null;
            // Dropping the list clears every loaded mark along with the details.
            isLoaded = null;
        }catch(Exception ex){}
    }
        
    public static boolean isLoaded(int idCalled){
        return (isLoaded != null && isLoaded.contains(idCalled));
    }
    
    public static void setLoaded(int idCalled){
        if(isLoaded == null){
        	isLoaded = new ArrayList<Integer>();
        }
        
        // Marking the same id twice adds it twice; isLoaded only tests presence, so its answer is
        // the same.
        isLoaded.add(idCalled);
    }
}
