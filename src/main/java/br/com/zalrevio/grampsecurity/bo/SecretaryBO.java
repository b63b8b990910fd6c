/*
 * Looks up secretaries for the user's position and maps the reply to a SecretaryResponse. It posts
 * latitude and longitude, together with the token, user id and datetime fields, to the
 * "secretaria" endpoint. The token comes from Md5Utils.tokenMd5 over the seed, the user id and the
 * DateUtils.getBrazilDate datetime, and that same datetime is posted alongside it.
 */
package br.com.zalrevio.grampsecurity.bo;

import android.content.Context;

import br.com.zalrevio.grampsecurity.bean.ApplicationProperties;
import br.com.zalrevio.grampsecurity.response.SecretaryResponse;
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

public class SecretaryBO {

	public SecretaryResponse getSecretaries(Context c, String seed,
			Integer userId, String latitude, String longitude)
			throws Exception {
		SecretaryResponse response = null;

		String datetime = DateUtils.getBrazilDate();
		String token = Md5Utils.tokenMd5(seed, userId, datetime);

		String webServiceURL = ApplicationProperties.getWebServiceURL(c);
		List<NameValuePair> vars = new ArrayList<NameValuePair>();
		vars.add(new BasicNameValuePair("token", token));
		vars.add(new BasicNameValuePair("user_id", String.valueOf(userId)));
		vars.add(new BasicNameValuePair("datetime", datetime));
		vars.add(new BasicNameValuePair("latitude", latitude));
		vars.add(new BasicNameValuePair("longitude", longitude));

		// Latitude and longitude are sent as the caller's strings, with no range or format check
		// here.
		String callResult = HttpUtils.postResponse(webServiceURL + "secretaria",
				vars);
		// an empty "dados" comes as an array, but is mapped to an object
		callResult = callResult.replace("\"dados\":[]", "\"dados\":{}");
		
		// The rewrite above matches only the exact text "dados":[] with no spaces. A blank body
		// returns null instead of a parsed response.
		if (callResult != null && callResult.trim().length() > 0) {
			Type type = new TypeToken<SecretaryResponse>() {
			}.getType();
			Gson gson = new Gson();
			response = gson.fromJson(callResult, type);
		}

		return response;
	}
}
