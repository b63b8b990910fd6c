/*
 * Fetches the cities of one state from the web service and turns the JSON reply into a
 * CityResponse. The state id is posted as the form field "estado" to the "cidades" endpoint
 * through HttpUtils.postResponse. No token is sent, so no seed or user id is needed.
 */
package br.com.zalrevio.grampsecurity.bo;

import android.content.Context;

import br.com.zalrevio.grampsecurity.bean.ApplicationProperties;
import br.com.zalrevio.grampsecurity.response.CityResponse;
import br.com.zalrevio.grampsecurity.util.HttpUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class CityBO {

	public CityResponse getCitys(Context c, String stateId) throws Exception {
		CityResponse response = null;
		String webServiceURL = ApplicationProperties.getWebServiceURL(c);
		List<NameValuePair> vars = new ArrayList<NameValuePair>();
		vars.add(new BasicNameValuePair("estado", stateId));

		String callResult = HttpUtils.postResponse(webServiceURL + "cidades",
				vars);

		// A null, empty or whitespace-only reply skips parsing and the method returns null. The
		// rewrite below matches only the exact text "dados":[] with no spaces.
		if (callResult != null && callResult.trim().length() > 0) {
			// an empty "dados" comes as an array, but is mapped to an object
			callResult = callResult.replace("\"dados\":[]", "\"dados\":{}");
			Type type = new TypeToken<CityResponse>() {
			}.getType();
			Gson gson = new Gson();
			response = gson.fromJson(callResult, type);
		}
		return response;
	}
}
