/*
 * Loads one call's details and messages, posts a new message to a call, and builds signed URLs for
 * a call's image, video and audio. Every method derives a token from the seed, the user id and the
 * DateUtils.getBrazilDate datetime through Md5Utils.tokenMd5, and sends that datetime too. The two
 * read methods write successful replies to HistoryDetailsCacheController and
 * MessageCalledCacheController, keyed by the call id. Sending a message and building URLs touch no
 * cache.
 */
package br.com.zalrevio.grampsecurity.bo;

import android.content.Context;

import br.com.zalrevio.grampsecurity.bean.ApplicationProperties;
import br.com.zalrevio.grampsecurity.cache.HistoryDetailsCacheController;
import br.com.zalrevio.grampsecurity.cache.MessageCalledCacheController;
import br.com.zalrevio.grampsecurity.response.GenericResponse;
import br.com.zalrevio.grampsecurity.response.HistoryDetailsResponse;
import br.com.zalrevio.grampsecurity.response.MessageCalledResponse;
import br.com.zalrevio.grampsecurity.util.DateUtils;
import br.com.zalrevio.grampsecurity.util.HttpUtils;
import br.com.zalrevio.grampsecurity.util.Md5Utils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class HistoryDetailsBO {

	/**
	 * Posts token, user id, datetime and call id to "detalhesChamado"; a null or blank reply
	 * returns null.
	 */
	public HistoryDetailsResponse getHistoryDetails(Context c, String seed,
			Integer userId, Integer chamado) throws Exception {
		HistoryDetailsResponse response = null;
		String datetime = DateUtils.getBrazilDate();
		String token = Md5Utils.tokenMd5(seed, userId, datetime);

		String webServiceURL = ApplicationProperties.getWebServiceURL(c);
		List<NameValuePair> vars = new ArrayList<NameValuePair>();
		vars.add(new BasicNameValuePair("token", token));
		vars.add(new BasicNameValuePair("user_id", String.valueOf(userId)));
		vars.add(new BasicNameValuePair("datetime", datetime));
		vars.add(new BasicNameValuePair("chamado", String.valueOf(chamado)));

		String callResult = HttpUtils.postResponse(webServiceURL
				+ "detalhesChamado", vars);

		if (callResult != null && callResult.trim().length() > 0) {
			// an empty "dados" comes as an array, but is mapped to an object
			callResult = callResult.replace("\"dados\":[]", "\"dados\":{}");
			Type type = new TypeToken<HistoryDetailsResponse>() {
			}.getType();
			Gson gson = new Gson();
			response = gson.fromJson(callResult, type);

			// Only a reply with number 1 is cached, keyed by the chamado argument rather than by
			// an id read from the reply.
			if (response != null && response.getNumber() == 1) {
				HistoryDetailsCacheController.setHistoryDetailsCache(c, chamado,
						response.getDados().getChamado());
			}
		}
		return response;
	}
	
	
	/**
	 * Fetches the message list of one call from "obterMensagens". It returns null on a null or
	 * blank reply and the parsed object otherwise, as getHistoryDetails does.
	 */
	public MessageCalledResponse getMessagesCalled(Context c, String seed,
			Integer userId, Integer chamado) throws Exception {
		MessageCalledResponse response = null;
		String datetime = DateUtils.getBrazilDate();
		String token = Md5Utils.tokenMd5(seed, userId, datetime);

		String webServiceURL = ApplicationProperties.getWebServiceURL(c);
		List<NameValuePair> vars = new ArrayList<NameValuePair>();
		vars.add(new BasicNameValuePair("token", token));
		vars.add(new BasicNameValuePair("user_id", String.valueOf(userId)));
		vars.add(new BasicNameValuePair("datetime", datetime));
		vars.add(new BasicNameValuePair("chamado", String.valueOf(chamado)));

		String callResult = HttpUtils.postResponse(webServiceURL
				+ "obterMensagens", vars);

		if (callResult != null && callResult.trim().length() > 0) {
			// an empty "dados" comes as an array, but is mapped to an object
			callResult = callResult.replace("\"dados\":[]", "\"dados\":{}");
			Type type = new TypeToken<MessageCalledResponse>() {
			}.getType();
			Gson gson = new Gson();
			response = gson.fromJson(callResult, type);

			// Number 1 replaces the cached messages for this call id; any other number leaves the
			// cache as it was.
			if (response != null && response.getNumber() == 1) {
				MessageCalledCacheController.setMessageCalledCache(c, chamado, response
						.getDados().getMensagens());
			}
		}
		return response;
	}
	
	
	/**
	 * Sends a message text with the sender's position to "enviarMensagem". Nothing is written to
	 * the message cache here; getMessagesCalled is the method that refreshes it.
	 */
	public GenericResponse sendMessagesCalled(Context c, String seed,
			Integer userId, Integer chamado, String conteudo, String latitude, String longitude) throws Exception {
		GenericResponse response = null;
		String datetime = DateUtils.getBrazilDate();
		String token = Md5Utils.tokenMd5(seed, userId, datetime);

		String webServiceURL = ApplicationProperties.getWebServiceURL(c);
		List<NameValuePair> vars = new ArrayList<NameValuePair>();
		vars.add(new BasicNameValuePair("token", token));
		vars.add(new BasicNameValuePair("user_id", String.valueOf(userId)));
		vars.add(new BasicNameValuePair("datetime", datetime));
		vars.add(new BasicNameValuePair("chamado", String.valueOf(chamado)));
		vars.add(new BasicNameValuePair("conteudo", conteudo));
		vars.add(new BasicNameValuePair("longitude", longitude));
		vars.add(new BasicNameValuePair("latitude", latitude));

		String callResult = HttpUtils.postResponse(webServiceURL
				+ "enviarMensagem", vars);
		if (callResult != null && callResult.trim().length() > 0) {
			Type type = new TypeToken<GenericResponse>() {
			}.getType();
			Gson gson = new Gson();
			response = gson.fromJson(callResult, type);
		}
		return response;
	}
	
	
	
	/**
	 * Builds a GET URL for a call's image instead of calling the server, so the token inside it is
	 * tied to the datetime at the moment of building. Only datetime passes through URLEncoder with
	 * UTF-8; token, ids and the image name are appended as they are. For example, with user 7 and
	 * call 3 the result reads the base URL followed by "imagem?token=", the token,
	 * "&user_id=7&datetime=", the encoded datetime, "&chamado=3&imagem=" and the name.
	 */
	public StringBuilder imageUrl(Context c, String seed,
			Integer userId, Integer chamadoId, String imagem) throws Exception {
		String datetime = DateUtils.getBrazilDate();
		String token = Md5Utils.tokenMd5(seed, userId, datetime);

		StringBuilder webServiceURL = new StringBuilder();
		webServiceURL.append(ApplicationProperties.getWebServiceURL(c));
		webServiceURL.append("imagem");
		webServiceURL.append("?token="+token);
		webServiceURL.append("&user_id="+userId);
		webServiceURL.append("&datetime="+URLEncoder.encode(datetime, "UTF-8"));
		webServiceURL.append("&chamado="+chamadoId);
		webServiceURL.append("&imagem="+imagem);
		
		return webServiceURL;
	}
	
	/**
	 * Uses the same layout as imageUrl with the "video" path and a "video" parameter. A null video
	 * name is appended as the text "null".
	 */
	public StringBuilder videoUrl(Context c, String seed,
			Integer userId, Integer chamadoId, String video) throws Exception {
		String datetime = DateUtils.getBrazilDate();
		String token = Md5Utils.tokenMd5(seed, userId, datetime);

		StringBuilder webServiceURL = new StringBuilder();
		webServiceURL.append(ApplicationProperties.getWebServiceURL(c));
		webServiceURL.append("video");
		webServiceURL.append("?token="+token);
		webServiceURL.append("&user_id="+userId);
		webServiceURL.append("&datetime="+URLEncoder.encode(datetime, "UTF-8"));
		webServiceURL.append("&chamado="+chamadoId);
		webServiceURL.append("&video="+video);
		
		return webServiceURL;
	}
	
	
	/**
	 * Uses the same layout as imageUrl with the "audio" path and parameter. Returning the
	 * StringBuilder leaves appending further text or calling toString to the caller.
	 */
	public StringBuilder audioUrl(Context c, String seed,
			Integer userId, Integer chamadoId, String audio) throws Exception {
		String datetime = DateUtils.getBrazilDate();
		String token = Md5Utils.tokenMd5(seed, userId, datetime);

		StringBuilder webServiceURL = new StringBuilder();
		webServiceURL.append(ApplicationProperties.getWebServiceURL(c));
		webServiceURL.append("audio");
		webServiceURL.append("?token="+token);
		webServiceURL.append("&user_id="+userId);
		webServiceURL.append("&datetime="+URLEncoder.encode(datetime, "UTF-8"));
		webServiceURL.append("&chamado="+chamadoId);
		webServiceURL.append("&audio="+audio);
		
		return webServiceURL;
	}
	
}
