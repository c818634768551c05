/*
 * Shows the terms-and-conditions page, an HTML file bundled in the app's assets, in a WebView with
 * JavaScript turned off; the action bar's up arrow closes the screen.
 */
package com.synerel.ableroad;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.webkit.WebView;

/**
 * Activity displays Terms and conditions agreement
 */
public class TermsAndConditionsActivity extends ActionBarActivity {

    /**
     * URI associated with the terms and conditions page */
    private final static String FILE_URI = "file:///android_asset/tac.html";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms_and_conditions);
        
        final WebView webView = (WebView) findViewById(R.id.wv_tac);
        // Scripts are off, so the asset page is shown as static markup.
        webView.getSettings().setJavaScriptEnabled(false);
        webView.loadUrl(FILE_URI);
        
     // set action bar back button
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Same action-bar setup as the settings screen: logo, blank title and a subtitle naming
		// the page.
		getSupportActionBar().setIcon(R.drawable.logo_small);
		getSupportActionBar().setTitle("");
		getSupportActionBar().setSubtitle(R.string.title_activity_terms_and_conditions);
        
    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean success;
		switch (item.getItemId()) {

			// The up arrow finishes this activity and returns to whichever screen opened it.
			case android.R.id.home:
				this.finish();
				success = true;
				break;

			default:
				success = super.onOptionsItemSelected(item);
				break;
		}
		return success;
	}
}
