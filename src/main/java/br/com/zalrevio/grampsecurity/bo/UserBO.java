/*
 * Wraps the user calls to the web service: login, signup and seed check each post form fields to
 * the configured base URL plus an endpoint name, then parse the reply with Gson. Every method
 * follows the same steps: build the pairs, post, turn an empty dados array into an empty object,
 * and parse only a non-blank body, returning null otherwise. The methods share no state, so they
 * can be called in any order, and exceptions from the post or the parse reach the caller.
 */
package br.com.zalrevio.grampsecurity.bo;

import android.content.Context;

import br.com.zalrevio.grampsecurity.bean.ApplicationProperties;
import br.com.zalrevio.grampsecurity.response.GenericResponse;
import br.com.zalrevio.grampsecurity.response.UserResponse;
import br.com.zalrevio.grampsecurity.util.DateUtils;
import br.com.zalrevio.grampsecurity.util.HttpUtils;
import br.com.zalrevio.grampsecurity.util.Md5Utils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class UserBO {
	
	/**
	 * Sends the email and password as given, under the form names email and senha, and returns the
	 * parsed reply.
	 */
	public UserResponse login(Context context, String email, String senha) throws Exception{	
    	UserResponse userResponse = null;
    	String url = ApplicationProperties.getWebServiceURL(context);
    	String bodyResponse = null;
    	
    	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
    	nameValuePairs.add(new BasicNameValuePair("email", email));
    	nameValuePairs.add(new BasicNameValuePair("senha", senha));
    	
    	bodyResponse = HttpUtils.postResponse(url + "login", nameValuePairs);
    	bodyResponse = bodyResponse.replace("\"dados\":[]", "\"dados\":{}");
    	
    	if(bodyResponse != null && bodyResponse.trim().length() > 0){    	
    		Type type = new TypeToken<UserResponse>(){}.getType();        	
    		userResponse = new Gson().fromJson(bodyResponse, type);   			
    	}
    	
    	return userResponse;
    }
	
	/**
	 * Sends all eight signup values as form fields, in parameter order, to the cadastrar endpoint;
	 * the strings go as passed, with no checks or formatting here.
	 */
	public UserResponse addUser(Context context, String nome, String cidade, String estado, 
			String email, String rg, String nascimento, String endereco, String senha) throws Exception{	
    	UserResponse userResponse = null;
    	String url = ApplicationProperties.getWebServiceURL(context);
    	String bodyResponse = null;
    	
    	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
    	nameValuePairs.add(new BasicNameValuePair("nome", nome));
    	nameValuePairs.add(new BasicNameValuePair("cidade", cidade));
    	nameValuePairs.add(new BasicNameValuePair("estado", estado));
    	nameValuePairs.add(new BasicNameValuePair("email", email));
    	nameValuePairs.add(new BasicNameValuePair("rg", rg));
    	nameValuePairs.add(new BasicNameValuePair("nascimento", nascimento));
    	nameValuePairs.add(new BasicNameValuePair("endereco", endereco));
    	nameValuePairs.add(new BasicNameValuePair("senha", senha));
    	
    	bodyResponse = HttpUtils.postResponse(url + "cadastrar", nameValuePairs);
    	bodyResponse = bodyResponse.replace("\"dados\":[]", "\"dados\":{}");
    	
    	if(bodyResponse != null && bodyResponse.trim().length() > 0){    	
    		Type type = new TypeToken<UserResponse>(){}.getType();        	
    		userResponse = new Gson().fromJson(bodyResponse, type);   			
    	}
    	
    	return userResponse;
    }
	
	public GenericResponse checkSeed(Context context, String seed, Integer userId) throws Exception{	
		GenericResponse genericResponse = null;
    	String url = ApplicationProperties.getWebServiceURL(context);
    	String bodyResponse = null;
    	// The datetime string is read once and used both inside the token and as its own field, so
    	// the two always match; reading the date twice could give two different strings.
    	String datetime = DateUtils.getBrazilDate();
    	String token = Md5Utils.tokenMd5(seed, userId, datetime);
    	
    	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
    	nameValuePairs.add(new BasicNameValuePair("token", token));
    	// The id is sent as its decimal text, for example 42 becomes "42".
    	nameValuePairs.add(new BasicNameValuePair("user_id", String.valueOf(userId)));
    	nameValuePairs.add(new BasicNameValuePair("datetime", datetime));
    	
    	bodyResponse = HttpUtils.postResponse(url + "validarSeed", nameValuePairs);
    	bodyResponse = bodyResponse.replace("\"dados\":[]", "\"dados\":{}");
    	
    	if(bodyResponse != null && bodyResponse.trim().length() > 0){    	
    		Type type = new TypeToken<GenericResponse>(){}.getType();        	
    		genericResponse = new Gson().fromJson(bodyResponse, type);   			
    	}
    	
    	return genericResponse;
    }
}
