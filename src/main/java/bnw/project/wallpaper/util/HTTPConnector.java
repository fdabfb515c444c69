/*
 * Sends HTTP requests synchronously and reduces each reply to a trimmed string, or saves a
 * downloaded response body to a file. The library callbacks store their outcome in the static
 * fields responseStr and isLoad, and each method returns that field once the request completes.
 * encrypt_data is a standalone character substitution, and convertToString extracts the text
 * between body tags.
 */
package bnw.project.wallpaper.util;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.Header;

import java.io.FileOutputStream;

public class HTTPConnector {
	/**
	 * Written by send's callbacks and read back as its return value, so every call overwrites it.
	 */
	public static String responseStr;
	public static boolean isLoad;
	
	public static String send(String address, RequestParams params ) 
	{ 
		// SyncHttpClient runs the handler callbacks on the calling thread before post or get
		// returns, which is why responseStr is already set when it is returned below.
		SyncHttpClient client = new SyncHttpClient();
		client.setTimeout(30);
		// Non-null params send a POST with those form parameters, and null sends a plain GET.
		if(params!=null)
		{
			client.post(address, params, new AsyncHttpResponseHandler() 
			{
			    @Override
			    public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
			    	responseStr = convertToString( new String(binaryData) );
			    }

			    @Override
			    public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
			    	// A failed request returns an empty string, the same value convertToString
			    	// gives for null input.
			    	responseStr = "";
				}
			});
		}
		else
		{
			client.get(address, new AsyncHttpResponseHandler() {
			    @Override
			    public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
			    	responseStr = convertToString( new String(binaryData) );
			    }

			    @Override
			    public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
			    	responseStr = "";
				}
			});
		}
		
		return responseStr;
	}
	
	public static boolean download(final String address, final String path) 
	{
		// Reset first so a true left over from an earlier download is never returned for this one.
		isLoad = false;
		// The regex ".*" matches any content type, so the binary handler accepts every response.
		String[] allowedTypes = new String[] { ".*" };
		SyncHttpClient client = new SyncHttpClient();
		client.setTimeout(30);
		client.get(address, new BinaryHttpResponseHandler(allowedTypes) {
		    @Override
		    public void onSuccess(int statusCode, Header[] headers, byte[] fileData) {
		    	try {
					try (FileOutputStream out = new FileOutputStream(path)) {
						out.write(fileData);
					}
					// Set only after the write has finished and the stream is closed.
					isLoad = true;
				} catch (Exception e) {
					e.printStackTrace();
					isLoad = false;
				}
		    }

		    @Override
		    public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
		        isLoad = false;
		    }
		});
		
		return isLoad;
	}
	
	// Substitutes each character with the one at the same position in the second alphabet
	public static String encrypt_data(String value)
	{
		String origin = "+:-._@%0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
		String change = "Q1Wq2dE3w4R5fT.6e7g8Y9Uh0IrjO+Pkt:lASzDyxFGcuvH@bJiKLnZ%omX-CpVa_BNsM";
		int i;
	    char array[] = new char[value.length()];
	    for(i=0;i<value.length();i++)
	    {
	    	// Every character of value must occur in origin, or indexOf returns -1 and charAt
	    	// throws.
	    	array[i] = change.charAt( origin.indexOf( value.charAt(i) ) );
	    }
		return new String(array);
	}
	
	public static String convertToString(String str)
	{
		if(str==null)
		{
			return "";
		}
		
	    // For " <body> ok </body>" f1 is 1, and both tags must be present for the body text to be
	    // extracted.
	    int f1 = str.indexOf("<body>");
	    int f2 = str.indexOf("</body>");
	    
	    if(f1!=-1 && f2!=-1)
	    {
	    	// Adding 6 skips the length of "<body>", so the example yields "ok".
	    	return str.substring( f1+6, f2 ).trim();
	    }
	    
		return str.trim();
	}
}
