/*
 * Reads the user's list of calls from the "historico" endpoint and hides a single call through
 * "ocultarChamado". Both requests are authenticated by a token from Md5Utils.tokenMd5 over the
 * seed, the user id and the DateUtils.getBrazilDate datetime, and that datetime is also posted as
 * its own field. A successful, non-empty history is stored through HistoryCacheController, so the
 * cache holds the last history that had entries.
 */
package br.com.zalrevio.grampsecurity.bo;

import android.content.Context;

import br.com.zalrevio.grampsecurity.bean.ApplicationProperties;
import br.com.zalrevio.grampsecurity.cache.HistoryCacheController;
import br.com.zalrevio.grampsecurity.response.GenericResponse;
import br.com.zalrevio.grampsecurity.response.HistoryResponse;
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

public class HistoryBO {

	/**
	 * Returns null when the reply is null or blank; otherwise it returns the parsed response
	 * whatever its number.
	 */
	public HistoryResponse getHistory(Context c, String seed, Integer userId)
			throws Exception {
		HistoryResponse response = null;
		String datetime = DateUtils.getBrazilDate();
		String token = Md5Utils.tokenMd5(seed, userId, datetime);

		String webServiceURL = ApplicationProperties.getWebServiceURL(c);
		List<NameValuePair> vars = new ArrayList<NameValuePair>();
		vars.add(new BasicNameValuePair("token", token));
		vars.add(new BasicNameValuePair("user_id", String.valueOf(userId)));
		vars.add(new BasicNameValuePair("datetime", datetime));

		String callResult = HttpUtils.postResponse(webServiceURL + "historico",
				vars);
		if (callResult != null && callResult.trim().length() > 0) {
			// an empty "dados" comes as an array, but is mapped to an object
			callResult = callResult.replace("\"dados\":[]", "\"dados\":{}");
			Type type = new TypeToken<HistoryResponse>() {
			}.getType();
			Gson gson = new Gson();
			response = gson.fromJson(callResult, type);

			// The cache is written only when number is 1 and at least one call came back. An empty
			// or failed history leaves the previously cached list in place.
			if (response != null && response.getNumber() == 1
					&& response.getDados().getChamados().size() > 0) {
				HistoryCacheController.setHistoryCache(c, response.getDados()
						.getChamados());
			}
		}
		return response;
	}

	/**
	 * Posts the call id as "chamado" to "ocultarChamado" and returns the parsed GenericResponse,
	 * or null on a blank reply. The local history cache is not touched here.
	 */
	public GenericResponse deleteCalled(Context c, String seed,
			Integer userId, Integer chamado) throws Exception {
		GenericResponse response = null;
		String datetime = DateUtils.getBrazilDate();
		String token = Md5Utils.tokenMd5(seed, userId, datetime);

		String webServiceURL = ApplicationProperties.getWebServiceURL(c);
		List<NameValuePair> vars = new ArrayList<NameValuePair>();
		vars.add(new BasicNameValuePair("token", token));
		vars.add(new BasicNameValuePair("user_id", String.valueOf(userId)));
		vars.add(new BasicNameValuePair("datetime", datetime));
		vars.add(new BasicNameValuePair("chamado", String.valueOf(chamado)));

		String callResult = HttpUtils.postResponse(webServiceURL
				+ "ocultarChamado", vars);
		if (callResult != null && callResult.trim().length() > 0) {
			Type type = new TypeToken<GenericResponse>() {
			}.getType();
			Gson gson = new Gson();
			response = gson.fromJson(callResult, type);
		}
		return response;

	}
}
