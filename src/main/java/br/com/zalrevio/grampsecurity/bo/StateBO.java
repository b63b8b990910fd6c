/*
 * Fetches states from the web service. It posts an empty form to the configured base URL plus
 * estados and parses the JSON reply into a StateResponse with Gson.
 */
package br.com.zalrevio.grampsecurity.bo;

import android.content.Context;

import br.com.zalrevio.grampsecurity.bean.ApplicationProperties;
import br.com.zalrevio.grampsecurity.response.StateResponse;
import br.com.zalrevio.grampsecurity.util.HttpUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

public class StateBO {
    
    public StateResponse getStates(Context context) throws Exception{	
    	StateResponse stateResponse = null;
    	String url = ApplicationProperties.getWebServiceURL(context);
    	String bodyResponse = null;
    	
    	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
    	
    	bodyResponse = HttpUtils.postResponse(url + "estados", nameValuePairs);
    	// An empty array under dados is rewritten as an empty object, so that form reaches Gson as
    	// an object.
    	bodyResponse = bodyResponse.replace("\"dados\":[]", "\"dados\":{}");
    	
    	// A blank or whitespace-only body gives a null result instead of a parse attempt.
    	if(bodyResponse != null && bodyResponse.trim().length() > 0){    	
    		Type type = new TypeToken<StateResponse>(){}.getType();        	
    		stateResponse = new Gson().fromJson(bodyResponse, type);   			
    	}
    	
    	return stateResponse;
    }
}
