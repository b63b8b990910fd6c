/*
 * Caches one User built from an id, a type, an idDestinatario and a seed, kept in a static field
 * and as JSON in shared preferences. Reads return the field or parse the stored JSON once.
 * setUserCache writes storage first and then the field, and removeUserCache clears both.
 * Exceptions are swallowed.
 */
package br.com.zalrevio.grampsecurity.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import br.com.zalrevio.grampsecurity.to.User;

import com.google.gson.Gson;

import org.apache.commons.lang3.StringUtils;

public class UserCacheController {    
    /**
     * The key text differs from the constant name; stored data is found by this text, so changing
     * it leaves existing stored users unfound.
     */
    private static final String USER_PREFERENCE_KEY = "USER_ID_PREFERENCE_KEY";		    
    private static User user = null;

    public static User getUserCache(final Context ctx){        
        User result = null;
        try{
            if(user != null){
                result = user;
            }else{     
                SharedPreferences settings = SharedPreferencesContainer.getSharedPreferences(ctx);
                
    	        if(settings.contains(USER_PREFERENCE_KEY)){
                    String jsonOfObject = settings.getString(USER_PREFERENCE_KEY, "");

                    // A blank stored string is treated as no user instead of being parsed.
                    if(StringUtils.isNotBlank(jsonOfObject)){
                        User userPref = new Gson().fromJson(jsonOfObject, User.class);
                        
                        if(userPref != null){
                            user = userPref;
                            result = user;
                        }
                    }
    	        }           
            }
        }catch(Exception ex){}

    	return result;
    }
    
    public static boolean hasUserCache(final Context ctx){        
        boolean hasCache = false;
        try{
            // The field check skips the preference read when a user is already in memory.
            hasCache = (user != null || getUserCache(ctx) != null);
        }catch(Exception ex){}
        
        return hasCache;
    }
    
    /**
     * Each call builds a new User from only these four values, replacing whatever was stored.
     */
    public static void setUserCache(final Context ctx, final Integer userId, final Integer tipo, final Integer idDestinatario, final String seed){        
        try{    
            User userJson = new User();
            userJson.setUser_id(userId);
            userJson.setTipo(tipo);
            userJson.setDestinatario(idDestinatario);
            userJson.setSeed(seed);
            
            String jsonOfObject = new Gson().toJson(userJson);
            
            Editor editorpref = SharedPreferencesContainer.getEditor(ctx);
            editorpref.putString(USER_PREFERENCE_KEY, jsonOfObject);
            editorpref.commit();
            
            // The field is set only after commit, so if serializing or committing throws, memory
            // keeps the previous user.
            user = userJson;
        }catch(Exception ex){}
    }

    public static void removeUserCache(final Context ctx){        
        try{
            Editor editor = SharedPreferencesContainer.getEditor(ctx);
            editor.remove(USER_PREFERENCE_KEY);
            editor.commit();

            user = null;
        }catch(Exception ex){}
    }    
}
