/*
 * Checks on a background thread whether the given URLs answer a GET with HTTP 200, and if the
 * outcome is false it tells the owner's statistics object through SendStatisticsFailed on the UI
 * thread.
 */
package com.welnolio.im.android.touch;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class UrlReachabilityTask extends AsyncTask<String, Void, Boolean> {

	private zInputMethod owner;

    public UrlReachabilityTask(zInputMethod owner)
    {
    	this.owner = owner;
    }
    
    @Override
    protected Boolean doInBackground(String... cs) {
    	Boolean result = false;
		for (String urlString : cs) { // may try several urls
			HttpURLConnection urlConnection = null;
			try {
			    URL url = new URL(urlString);
			    urlConnection = (HttpURLConnection) url.openConnection();
			    urlConnection.setReadTimeout(10000 /* milliseconds */);
			    urlConnection.setConnectTimeout(15000 /* milliseconds */);
			    urlConnection.setRequestMethod("GET");
			    urlConnection.setDoInput(true);
			    
			    urlConnection.connect();
			    // Set again for each URL, so the result is the outcome of the last URL that
			    // returned a response code; a URL that throws keeps the previous value (false if
			    // none answered).
			    result = urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK;
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (urlConnection != null)
					urlConnection.disconnect();
			}
		}
    	return result;
    }
	
	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		// A successful check triggers no callback.
		if (!result)
		{
			this.owner.statistics.SendStatisticsFailed();
		}
	}
	
}
