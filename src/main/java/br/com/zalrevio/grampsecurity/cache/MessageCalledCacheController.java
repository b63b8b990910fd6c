/*
 * Caches a list of Message items per called id in a static map that mirrors one JSON entry in
 * shared preferences. A miss in memory reloads the stored map. Setting or removing an entry
 * changes one key and rewrites the whole map, so storage and memory agree. Gson reads and writes
 * dates with the pattern yyyy-MM-dd HH:mm both ways, so any Date fields keep minutes only. Errors
 * are swallowed, leaving null or the previous state.
 */
package br.com.zalrevio.grampsecurity.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import br.com.zalrevio.grampsecurity.to.Message;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;

public class MessageCalledCacheController {    
    private static final String MESSAGE_CALLED_PREFERENCE_KEY = "MESSAGE_CALLED_PREFERENCE_KEY";	
	/**
	 * Keys are Integer ids, stored as JSON strings and parsed back to Integers through the map
	 * type; null until the first read or write.
	 */
	private static HashMap<Integer, List<Message>> messageListCache = null;       
    private static Type type = new TypeToken<HashMap<Integer, List<Message>>>(){}.getType();
    
    public static List<Message> getMessageCalledCache(final Context ctx, Integer idCalled){    
        List<Message> result = null;
        try{
            // Any miss rereads storage, so an id that was never cached costs a preference read and
            // parse each time.
            if((messageListCache != null) && messageListCache.containsKey(idCalled)){
                result = messageListCache.get(idCalled);
            }else{
                SharedPreferences settings = SharedPreferencesContainer.getSharedPreferences(ctx);     
                        
    	        if(settings.contains(MESSAGE_CALLED_PREFERENCE_KEY)){ 
                    String jsonOfObject = settings.getString(MESSAGE_CALLED_PREFERENCE_KEY, null);
                    GsonBuilder gsonb = new GsonBuilder();
                    gsonb.setDateFormat("yyyy-MM-dd HH:mm");                         

                    Gson gson = gsonb.create();
                    HashMap<Integer, List<Message>> storedMessageLists = gson.fromJson(jsonOfObject, type);
                    
                    // An empty stored map, as left after removing the last id, is not adopted, and
                    // the lookup returns null.
                    if(storedMessageLists != null && storedMessageLists.size() > 0){
                    	messageListCache = storedMessageLists;                        
                        result = messageListCache.containsKey(idCalled) ? messageListCache.get(idCalled) : null;
                    }
    	        }
            }
        }catch(Exception ex){}
    	
        return result;
    }
    
    /**
     * An empty list counts as cached, since only a null result gives false.
     */
    public static boolean hasMessageCalledCache(final Context ctx, Integer idCalled){        
        boolean hasCache = false;
        try{
            hasCache = (getMessageCalledCache(ctx, idCalled) != null);
        }catch(Exception ex){}
        
        return hasCache;
    }
    
    public static void setMessageCalledCache(final Context ctx, final Integer idCalled, final List<Message> messageList){        
        if(messageList != null){
            try{                
                // Loads the stored map if none is in memory, so stored entries are kept on commit;
                // a fresh map is started only when nothing is stored.
                if(messageListCache == null){
                	getMessageCalledCache(ctx, idCalled);
                }
                if(messageListCache == null){
                	messageListCache = new HashMap<Integer, List<Message>>();
                }

                // The caller's list is held as is and replaces any list stored for that id.
                messageListCache.put(idCalled, messageList);
                GsonBuilder gsonb = new GsonBuilder();
                gsonb.setDateFormat("yyyy-MM-dd HH:mm");
                
                Gson gson = gsonb.create();
                String jsonOfObject = gson.toJson(messageListCache);
                
                Editor editor = SharedPreferencesContainer.getEditor(ctx);
                editor.putString(MESSAGE_CALLED_PREFERENCE_KEY, jsonOfObject);
                editor.commit();
            }catch(Exception ex){}
        }
    }
    
    public static void removeMessageCalledCache(final Context ctx, Integer idCalled){        
        try{ 
            // Loads the stored map if none is in memory; with nothing stored it stays null, and
            // the remove throws and is silently skipped.
            if(messageListCache == null){
            	getMessageCalledCache(ctx, idCalled);
            }
            // When the id is absent, the map is still written back unchanged.
            messageListCache.remove(idCalled);                    
            
            GsonBuilder gsonb = new GsonBuilder();
            gsonb.setDateFormat("yyyy-MM-dd HH:mm");

            Gson gson = gsonb.create();
            String jsonOfObject = gson.toJson(messageListCache);
            
            Editor editor = SharedPreferencesContainer.getEditor(ctx);
            editor.putString(MESSAGE_CALLED_PREFERENCE_KEY, jsonOfObject);
            editor.commit();
        }catch(Exception ex){}
    }
    
    /**
     * Removing the key and nulling the map together mean the next read finds nothing in either
     * place.
     */
    public static void removeAllMessageCalledCache(final Context ctx){        
        try{ 
            Editor editor = SharedPreferencesContainer.getEditor(ctx);
            editor.remove(MESSAGE_CALLED_PREFERENCE_KEY);
            editor.commit();

            messageListCache = null;
        }catch(Exception ex){}
    }
}
