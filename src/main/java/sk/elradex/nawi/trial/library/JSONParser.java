package sk.elradex.nawi.trial.library;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Posts form parameters to a server script and parses its JSON answer. Every method returns null
 * when the request or the parsing fails.
 */
public class JSONParser {

	/**
	 * Returns the answer as one JSON object, or null on any failure.
	 */
	public JSONObject getJSONFromUrl(String url, List<NameValuePair> params) {
		try {
			return new JSONObject(post(url, params));
		} catch (Exception e) {
			// a failed request, an answer without a body or one that is not JSON
			return null;
		}
	}

	/**
	 * Returns the answer, a JSON array of objects, as a list of its objects, or null on any
	 * failure.
	 */
	public ArrayList<JSONObject> getJSONArrayFromUrl(String url, List<NameValuePair> params) {
		try {
			JSONArray jsonArray = new JSONArray(post(url, params));
			ArrayList<JSONObject> result = new ArrayList<JSONObject>();
			for (int i = 0; i < jsonArray.length(); i++) {
				result.add(jsonArray.getJSONObject(i));
			}
			return result;
		} catch (Exception e) {
			// a failed request, an answer without a body or one that is not JSON
			return null;
		}
	}

	private String post(String url, List<NameValuePair> params) throws IOException {
		HttpPost httpPost = new HttpPost(url);
		httpPost.setEntity(new UrlEncodedFormEntity(params));
		return EntityUtils.toString(new DefaultHttpClient().execute(httpPost).getEntity());
	}
}
