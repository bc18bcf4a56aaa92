/*
 * Shows a coupon web page in a WebView, taking its address from the launching intent's couponUrl
 * extra. If that extra is missing or empty, the activity closes at once.
 */
package com.brivovan.pushforandroid;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class CouponActivity extends AppCompatActivity {

	public static final String PARAM_COUPON_URL = "couponUrl";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_coupon);

		String couponUrl = getIntent().getStringExtra(PARAM_COUPON_URL);
		if(couponUrl == null || couponUrl.isEmpty()) {
			finish();
			return;
		}

		WebView webView = (WebView) findViewById(R.id.wv_coupon);
		webView.getSettings().setJavaScriptEnabled(true);
		// A plain WebViewClient keeps page navigation inside this WebView instead of handing links
		// to another app.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(couponUrl);
	}
}
