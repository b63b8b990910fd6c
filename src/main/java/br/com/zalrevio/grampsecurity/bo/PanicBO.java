/*
 * Sends a panic alert with text, position and media to the "panico" endpoint through
 * HttpUtils.postFilePanicResponse and maps the reply to a GenericResponse. The token comes from
 * Md5Utils.tokenMd5 over the seed, the user id and the DateUtils.getBrazilDate datetime. That
 * datetime is also sent as its own field.
 */
package br.com.zalrevio.grampsecurity.bo;

import android.content.Context;

import br.com.zalrevio.grampsecurity.bean.ApplicationProperties;
import br.com.zalrevio.grampsecurity.response.GenericResponse;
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

public class PanicBO {

	/**
	 * Video and audio arrive as strings and go into the form unchanged, whereas the complaint call
	 * takes File objects and sends their absolute paths. A null or blank reply returns null.
	 */
	public GenericResponse sendPanic(Context c, String seed,
			Integer userId, String texto,
			String latitude, String longitude, 
			String video, String audio) throws Exception {
		GenericResponse response = null;

		String datetime = DateUtils.getBrazilDate();
		String token = Md5Utils.tokenMd5(seed, userId, datetime);

		String webServiceURL = ApplicationProperties.getWebServiceURL(c);
		List<NameValuePair> vars = new ArrayList<NameValuePair>();
		vars.add(new BasicNameValuePair("token", token));
		vars.add(new BasicNameValuePair("user_id", String.valueOf(userId)));
		vars.add(new BasicNameValuePair("datetime", datetime));
		vars.add(new BasicNameValuePair("texto", texto));
		vars.add(new BasicNameValuePair("latitude", latitude));
		vars.add(new BasicNameValuePair("longitude", longitude));
		vars.add(new BasicNameValuePair("video", video));
		vars.add(new BasicNameValuePair("audio", audio));

		String callResult = HttpUtils.postFilePanicResponse(webServiceURL + "panico",
				vars);
		if (callResult != null && callResult.trim().length() > 0) {
			Type type = new TypeToken<GenericResponse>() {
			}.getType();
			Gson gson = new Gson();
			response = gson.fromJson(callResult, type);
		}
		return response;
	}
}
