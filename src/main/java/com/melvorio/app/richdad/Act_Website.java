package com.melvorio.app.richdad;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** Shows a page of the site, or the one given in the "url" extra, in the app's own web view. */
public class Act_Website extends Ancestor_Activity {

	public WebView webView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.website_view);

		String url = getIntent().getStringExtra("url");
		webView = (WebView) findViewById(R.id.webViewWebPageView);
		// A plain WebViewClient keeps link taps inside this view instead of handing them to a
		// browser.
		webView.setWebViewClient(new WebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		// Without a "url" extra, the site's home page opens.
		webView.loadUrl(url != null ? url : SITE_URL);
	}

	public void closeWebsite(View v) {
		closeActivity();
	}
}
