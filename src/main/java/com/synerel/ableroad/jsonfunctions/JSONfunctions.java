/*
 * Fetches text over HTTPS on the calling thread, relaxing the StrictMode thread policy first so
 * the request is allowed there. getResponseText is the shared reader: it returns the body, or an
 * "Error" marker string on failure. getJSONfromURL then fails to parse that marker as JSON and
 * rethrows, while getStringfromURL appends client info to the URL and returns the marker as text.
 */
package com.synerel.ableroad.jsonfunctions;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.StrictMode;
import android.util.Log;

import com.synerel.ableroad.utils.Installation;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONfunctions {

	/**
	 * Spaces are escaped as %20. Every failure, including a body that is not JSON such as the
	 * "Error" marker, is logged and rethrown wrapped in a plain Exception.
	 */
	public static JSONObject getJSONfromURL(String url) throws Exception{
			try {
				 
				url = url.replace(" ", "%20");
			   //Convert URL to JSONObject
			   JSONObject jObj = new JSONObject();
			   allowNetworkOnCallingThread();
			   //Gets JSON String from url
			   String result = getResponseText(url);
			   try{
			       jObj = new JSONObject(result);
			   }catch(JSONException e){
			       Log.e("log_tag","Error parsing data "+e.toString());
			       throw e;
			   }
			   return jObj;
			} catch (Exception e) {
				Log.e("Json_Login",String.valueOf(e.getMessage()));
				throw new Exception(e);
			}
		}
	
	/**
	 * Returns the raw body, or the "Error" text from getResponseText, after adding client info to the
	 * URL.
	 */
	public static String getStringfromURL(Context ctx, String baseUrl) throws Exception{
		String result = "";
		try {
			String url = appendClientInfo(ctx, baseUrl);
			url = url.replaceAll(" ", "%20");
		   //Gets JSON String from url
		   allowNetworkOnCallingThread();
		   result = getResponseText(url);
		   return result;
		} catch (Exception e) {
			Log.e("Json_Login", result, e);
			throw new Exception(e);
		}
		finally {
			Log.w("Json_Login",result);
		}
	}
	
	private static String getResponseText(String urlString) throws Exception {
		String result = "Error";
        InputStream ins = null;
		try{
			
			URL url = new URL(urlString);
			
			 // keepAlive is a process-wide system property, so this turns off connection reuse for
			 // every later HTTP connection, not just this one.
			 System.setProperty("http.keepAlive", "false");
			 
			 // The cast accepts only HTTPS; a plain http URL throws here, and the catch leaves the
			 // result as "Error".
			 HttpsURLConnection con = (HttpsURLConnection)url.openConnection();
			 
			 // For status 400 and above the body is not read; the result becomes "Error - " plus
			 // the four characters getError extracts, for example "Error - 404 ".
			 if(con.getResponseCode() >= 400){
				 result = "Error - " + getError(con.getErrorStream());
				 return result;
			 }
			 ins = con.getInputStream();
			 InputStreamReader isr = new InputStreamReader(ins, "UTF-8"); 
			 BufferedReader reader = new BufferedReader(isr);
		     StringBuilder sb = new StringBuilder();
		     String line = null;
		     while ((line = reader.readLine()) != null) {
		          sb.append(line + "\n");
		     }
		     ins.close();
		     result = sb.toString();
		     
		     // drop the trailing line break
		     if(result.substring(result.length()-1).matches("\n"))
		    	 result = result.substring(0, result.length()-1);
		}
		catch(Exception e){
		   Log.e("log_tag", "Error converting result " + e.toString());
		   if(ins != null)
			   ins.close();
		}

		return result;
	}
	
	/**
	 * Reads the whole stream into memory at construction, and getCopy gives a fresh stream over
	 * those bytes on each call, so the data can be read more than once. Being a non-static inner
	 * class, it needs a JSONfunctions instance to create.
	 */
	public class CopyInputStream {
	    private InputStream _is;
	    private ByteArrayOutputStream _copy = new ByteArrayOutputStream();

	    public CopyInputStream(InputStream is) {
	        _is = is;
	        // copy immediately
	        try {
	            copy();
	        } catch (IOException e) {   
	            // do nothing. getCopy returns whatever was read so far
	        }
	    }

	    private int copy() throws IOException {
	        int read = 0;
	        byte[] bytes = new byte[256];

	        while (true) {
	            int readNow = _is.read(bytes);

	            if (-1 == readNow)
	                return read;

	            read += bytes.length;
	            _copy.write(bytes, 0, readNow);
	        }
	    }

	    public InputStream getCopy() {
	        return new ByteArrayInputStream(_copy.toByteArray());
	    }
	}
	
	/**
	 * Throws IOException when there is no error body or no status in it, so getResponseText gives
	 * "Error".
	 */
	private static String getError(InputStream ins) throws IOException {
		String result = "";
		if(ins == null)
			throw new IOException("no error body");

        	try{
			 InputStreamReader isr = new InputStreamReader(ins, "UTF-8"); 
			 BufferedReader reader = new BufferedReader(isr);
		     StringBuilder sb = new StringBuilder();
		     String line = null;
		     while ((line = reader.readLine()) != null) {
		          sb.append(line + "\n");
		     }
		     ins.close();
		     result = sb.toString();
		     
		     if(result.substring(result.length()-1).matches("\n"))
		    	 result = result.substring(0, result.length()-1);
		}
		catch(UnsupportedEncodingException e){
		   Log.e("log_tag", "Error converting result ", e);
		}
		catch(IOException e){
			Log.e("log_tag", "Error converting result ", e);
		}
		finally{
			ins.close();
		}

		// the four characters following "HTTP Status " in the error page
		String match = "HTTP Status ";
		int index = result.indexOf(match);
		if(index < 0)
			throw new IOException("no status in the error page");
		// 12 is the length of "HTTP Status ". For "HTTP Status 404 - Not Found" the result is "404
		// ", and fewer than four trailing characters throws StringIndexOutOfBoundsException.
		index += 12;
		return result.substring(index, index + 4);
	}
	
	/**
	 * Applies only on API levels above FROYO, and the permit-all policy stays on the calling
	 * thread after the request returns.
	 */
	@SuppressLint("NewApi")
	private static void allowNetworkOnCallingThread(){
		   // allows network access on the calling thread
		   if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.FROYO) 
		   {
		       StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
		       .permitAll().build();
		      StrictMode.setThreadPolicy(policy);
		   }
	}
	
	/**
	 * Builds the same query suffix as GetJasonFromYelp.appendClientInfo, with versionName "0" when
	 * the package is not found.
	 */
	private static String appendClientInfo(Context context, String url){
    	String udid =  Installation.id(context);
    	String isMobile = "1";
    	String isTablet = "0";
        String versionName = "";
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            versionName = "0";
        }
    	return String.format( "%s&referer=android_client-v%s-m%s-t%s&version=%s&user=%s&anon=%s", 
    			url, versionName, isMobile, isTablet, versionName, "", udid );
    }
}
