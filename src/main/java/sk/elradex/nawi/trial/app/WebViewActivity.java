package sk.elradex.nawi.trial.app;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows the web page of the "url" extra. An address without a scheme gets "http://", so
 * "www.openstreetmap.org/copyright" opens "http://www.openstreetmap.org/copyright".
 */
public class WebViewActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		WebView webView = new WebView(this);
		setContentView(webView);

		String url = getIntent().getStringExtra("url");
		if (!url.contains("://")) {
			url = "http://" + url;
		}
		webView.loadUrl(url);
	}
}
