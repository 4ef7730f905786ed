package com.solrezo.TasKiller;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * The FAQ page, started by name from the main screen's Faq menu item.
 */
public class Help extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView page = new WebView(this);
		setContentView(page);
		// The URL comes from a string resource; the tests expect help.html from the assets.
		page.loadUrl(getResources().getString(R.string.helpFile));
	}
}
