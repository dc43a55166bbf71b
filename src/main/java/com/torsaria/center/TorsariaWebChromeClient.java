/*
 * Provides file-chooser hooks for web pages; the one-argument form forwards to the two-argument
 * form with an empty accept type, and that form ignores the request.
 */
package com.torsaria.center;

import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

class TorsariaWebChromeClient extends WebChromeClient{
	 
	public void openFileChooser( ValueCallback<Uri> uploadMsg, String acceptType ) {
				
	}
	
	public void openFileChooser(ValueCallback<Uri> uploadMsg)
	{
		openFileChooser(uploadMsg, "");
	}
}
