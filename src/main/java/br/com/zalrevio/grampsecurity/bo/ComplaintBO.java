/*
 * Sends a complaint with optional image, video and audio to the "denunciar" endpoint and maps the
 * reply to a GenericResponse. The request carries a token built by Md5Utils.tokenMd5 from the
 * seed, the user id and the datetime string from DateUtils.getBrazilDate. That same datetime is
 * also posted as its own field, so both values come from the one call made here.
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

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ComplaintBO {

	public GenericResponse sendComplaint(Context c, String seed,
			Integer userId, String destinatario, String texto, String latitude,
			String longitude, File imagem, File video, File audio)
			throws Exception {
		GenericResponse response = null;
		String imagePath = null;
		String videoPath = null;
		String audioPath = null;

		// Only the absolute path of each file goes into the form, not the File object, and
		// HttpUtils.postFilesResponse receives these paths. A null file leaves its field's value
		// null.
		if (imagem != null) {
			imagePath = imagem.getAbsolutePath();
		}

		if (video != null) {
			videoPath = video.getAbsolutePath();
		}

		if (audio != null) {
			audioPath = audio.getAbsolutePath();
		}

		String datetime = DateUtils.getBrazilDate();
		String token = Md5Utils.tokenMd5(seed, userId, datetime);

		String webServiceURL = ApplicationProperties.getWebServiceURL(c);
		List<NameValuePair> vars = new ArrayList<NameValuePair>();
		vars.add(new BasicNameValuePair("token", token));
		vars.add(new BasicNameValuePair("user_id", String.valueOf(userId)));
		vars.add(new BasicNameValuePair("datetime", datetime));
		vars.add(new BasicNameValuePair("destinatario", destinatario));
		vars.add(new BasicNameValuePair("texto", texto));
		vars.add(new BasicNameValuePair("latitude", latitude));
		vars.add(new BasicNameValuePair("longitude", longitude));
		vars.add(new BasicNameValuePair("imagem", imagePath));
		vars.add(new BasicNameValuePair("video", videoPath));
		vars.add(new BasicNameValuePair("audio", audioPath));

		String callResult = HttpUtils.postFilesResponse(webServiceURL
				+ "denunciar", vars);
		// A null or blank reply returns null instead of a parsed response.
		if (callResult != null && callResult.trim().length() > 0) {
			Type type = new TypeToken<GenericResponse>() {
			}.getType();
			Gson gson = new Gson();
			response = gson.fromJson(callResult, type);
		}
		return response;
	}

}
