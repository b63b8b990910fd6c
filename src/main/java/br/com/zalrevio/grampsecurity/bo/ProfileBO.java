/*
 * Reads and updates the user's profile and changes the password through the "perfil", "atualizar"
 * and "alterarSenha" endpoints. Each call builds a token from Md5Utils.tokenMd5 over the seed, the
 * user id and the DateUtils.getBrazilDate datetime, and posts that datetime too. The JSON reply is
 * mapped with Gson, and a blank reply gives null.
 */
package br.com.zalrevio.grampsecurity.bo;

import android.content.Context;

import br.com.zalrevio.grampsecurity.bean.ApplicationProperties;
import br.com.zalrevio.grampsecurity.response.GenericResponse;
import br.com.zalrevio.grampsecurity.response.ProfileResponse;
import br.com.zalrevio.grampsecurity.util.DateUtils;
import br.com.zalrevio.grampsecurity.util.HttpUtils;
import br.com.zalrevio.grampsecurity.util.Md5Utils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ProfileBO {

	/**
	 * userId must not be null here, because it is turned into text with toString rather than
	 * String.valueOf.
	 */
	public ProfileResponse getProfile(Context c, String seed, Integer userId)
			throws Exception {
		ProfileResponse response = null;
		String datetime = DateUtils.getBrazilDate();
		String token = Md5Utils.tokenMd5(seed, userId, datetime);
		String webServiceURL = ApplicationProperties.getWebServiceURL(c);
		List<NameValuePair> vars = new ArrayList<NameValuePair>();
		vars.add(new BasicNameValuePair("token", token));
		vars.add(new BasicNameValuePair("user_id", userId.toString()));
		vars.add(new BasicNameValuePair("datetime", datetime));

		String callResult = HttpUtils.postResponse(webServiceURL + "perfil",
				vars);
		// an empty "dados" comes as an array, but is mapped to an object
		callResult = callResult.replace("\"dados\":[]", "\"dados\":{}");
		if (callResult != null && callResult.trim().length() > 0) {
			Type type = new TypeToken<ProfileResponse>() {
			}.getType();
			Gson gson = new Gson();
			response = gson.fromJson(callResult, type);
		}
		return response;
	}

	/**
	 * nascimento must be a date text that DateUtils.getPtBirthdayByString accepts. It is parsed
	 * and reformatted before the token is built, so a failure there, or a null Date reaching
	 * format, stops the method before any request is sent.
	 */
	public GenericResponse updateProfile(Context c, String seed,
			Integer userId, String nome, String cidade, String nascimento,
			String endereco) throws Exception {
		GenericResponse response = null;
		String datetime = DateUtils.getBrazilDate();

		// the service expects the birthday as yyyy-MM-dd
		Date birthday = DateUtils.getPtBirthdayByString(nascimento);
		// SimpleDateFormat uses the device's default time zone, so a Date at local midnight on the
		// fifth of March 1990 formats as "1990-03-05".
		SimpleDateFormat sdfSql = new SimpleDateFormat("yyyy-MM-dd");
		nascimento = sdfSql.format(birthday);

		String token = Md5Utils.tokenMd5(seed, userId, datetime);

		String webServiceURL = ApplicationProperties.getWebServiceURL(c);
		List<NameValuePair> vars = new ArrayList<NameValuePair>();
		vars.add(new BasicNameValuePair("token", token));
		vars.add(new BasicNameValuePair("user_id", String.valueOf(userId)));
		vars.add(new BasicNameValuePair("datetime", datetime));
		vars.add(new BasicNameValuePair("nome", nome));
		vars.add(new BasicNameValuePair("cidade", cidade));
		vars.add(new BasicNameValuePair("nascimento", nascimento));
		vars.add(new BasicNameValuePair("endereco", endereco));

		// The parsed reply is returned whatever its number, so callers check it to tell success
		// from failure.
		String callResult = HttpUtils.postResponse(webServiceURL + "atualizar",
				vars);
		if (callResult != null && callResult.trim().length() > 0) {
			Type type = new TypeToken<GenericResponse>() {
			}.getType();
			Gson gson = new Gson();
			response = gson.fromJson(callResult, type);
		}
		return response;
	}

	/**
	 * The password goes out exactly as given in senhaMd5; no hashing happens in this method, so
	 * its form is up to the caller. userId must not be null, because toString is called on it.
	 */
	public GenericResponse updatePassword(Context c, String seed,
			Integer userId, String senhaMd5) throws Exception {
		GenericResponse response = null;

		String datetime = DateUtils.getBrazilDate();
		String token = Md5Utils.tokenMd5(seed, userId, datetime);

		String webServiceURL = ApplicationProperties.getWebServiceURL(c);
		List<NameValuePair> vars = new ArrayList<NameValuePair>();
		vars.add(new BasicNameValuePair("token", token));
		vars.add(new BasicNameValuePair("user_id", userId.toString()));
		vars.add(new BasicNameValuePair("datetime", datetime));
		vars.add(new BasicNameValuePair("senha", senhaMd5));

		String callResult = HttpUtils.postResponse(webServiceURL
				+ "alterarSenha", vars);
		// an empty "dados" comes as an array, but is mapped to an object
		callResult = callResult.replace("\"dados\":[]", "\"dados\":{}");

		// A null or blank body leaves the response null.
		if (callResult != null && callResult.trim().length() > 0) {
			Type type = new TypeToken<GenericResponse>() {
			}.getType();
			Gson gson = new Gson();
			response = gson.fromJson(callResult, type);
		}
		return response;
	}

}
