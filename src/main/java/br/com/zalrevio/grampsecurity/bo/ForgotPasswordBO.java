/*
 * Asks the web service to start a password reset for an e-mail address by posting it to the
 * "solicitarRedefinicao" endpoint, without a token. Unlike the sibling business classes, it never
 * returns null: a missing or blank reply, or one that parses to null, ends in a plain Exception.
 */
package br.com.zalrevio.grampsecurity.bo;

import android.content.Context;

import br.com.zalrevio.grampsecurity.bean.ApplicationProperties;
import br.com.zalrevio.grampsecurity.response.GenericResponse;
import br.com.zalrevio.grampsecurity.util.HttpUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ForgotPasswordBO {

	public GenericResponse sendForgotPassword(Context c, String email)
			throws Exception {
		GenericResponse response = null;
		String webServiceURL = ApplicationProperties.getWebServiceURL(c);
		List<NameValuePair> vars = new ArrayList<NameValuePair>();
		vars.add(new BasicNameValuePair("email", email));

		String callResult = HttpUtils.postResponse(webServiceURL
				+ "solicitarRedefinicao", vars);
		if (callResult != null && callResult.trim().length() > 0) {
			Type type = new TypeToken<GenericResponse>() {
			}.getType();
			Gson gson = new Gson();
			response = gson.fromJson(callResult, type);
			if (response != null) {
				return response;
			}
		}
		// Reached when the reply is null or blank, or when Gson yields null.
		throw new Exception();
	}
}
