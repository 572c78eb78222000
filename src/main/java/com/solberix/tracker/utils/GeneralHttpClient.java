/*
 * Each instance holds the URL, body, method and name of a single request; setUserParams and
 * setImageParams matter only to PUT_IMAGE and must be called before execute. execute opens a new
 * HttpURLConnection, writes either the multipart body or the form string, reads the whole response
 * into a UTF-8 string and disconnects in every case. I/O failures are logged rather than thrown,
 * so callers always get a result map and branch on its status.
 */
package com.solberix.tracker.utils;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * One HTTP request: "POST", "GET", "PUT", "DELETE" with form parameters, or "PUT_IMAGE" (a multipart
 * PUT of the user and image parameters). execute() blocks, so it runs off the main thread (NetworkRequest).
 */
public class GeneralHttpClient
{
	public static final int REQUEST_CANCELLED = -1;
	public static final int IMPORT_XML_DATABASE = -2;

	private static final String BOUNDARY = "----PeriodTrackerFormBoundary";

	private final String urlString;
	private final String params;
	private final String method;
	private final String requestName;
	private Map<String, String> userParams;
	private Map<String, Object> imageParams;

	public GeneralHttpClient(String urlString, String params, String method, String requestName)
	{
		this.urlString = urlString;
		this.params = params;
		this.method = method;
		this.requestName = requestName;
	}

	public void setUserParams(Map<String, String> userParams)
	{
		this.userParams = userParams;
	}

	/**
	 * Values are Bitmaps (sent as JPEG) or the bytes of an image file.
	 */
	public void setImageParams(Map<String, Object> imageParams)
	{
		this.imageParams = imageParams;
	}

	/**
	 * Returns "http_status" (0 when the server could not be reached), "request_name" and "input_stream"
	 * (the body text, also for error statuses).
	 */
	public Map<String, Object> execute()
	{
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("request_name", requestName);
		int status = 0;
		String body = "";
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection) new URL(urlString).openConnection();
			// Timeouts are 15 s to connect and 30 s waiting for data; hitting either throws an
			// IOException, which leaves the status at 0.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			if (method.equals("PUT_IMAGE"))
			{
				connection.setRequestMethod("PUT");
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
				OutputStream out = connection.getOutputStream();
				out.write(getMultipartBody());
				out.close();
			}
			else
			{
				connection.setRequestMethod(method);
				// A null params sends no body and no Content-Type, as GET requests do; otherwise
				// params must already be URL-encoded pairs such as "a=1&b=2".
				if (params != null)
				{
					connection.setDoOutput(true);
					connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
					OutputStream out = connection.getOutputStream();
					out.write(params.getBytes("UTF-8"));
					out.close();
				}
			}
			status = connection.getResponseCode();
			// For 4xx and 5xx statuses getInputStream throws, so the error stream is read instead;
			// it can be null when the server sent no body, leaving body as "".
			InputStream in = (status >= 400) ? connection.getErrorStream() : connection.getInputStream();
			if (in != null)
			{
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1)
				{
					bytes.write(buffer, 0, count);
				}
				in.close();
				body = bytes.toString("UTF-8");
			}
		}
		catch (IOException e)
		{
			DisplayLogger.instance().debugLog(true, "GeneralHttpClient", requestName + " failed->" + e);
		}
		finally
		{
			if (connection != null)
			{
				// Disconnecting in finally releases the connection even after a failed write or
				// read.
				connection.disconnect();
			}
		}
		result.put("http_status", status);
		result.put("input_stream", body);
		return result;
	}

	private byte[] getMultipartBody() throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (userParams != null)
		{
			for (Map.Entry<String, String> entry : userParams.entrySet())
			{
				out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + entry.getKey() + "\"\r\n\r\n" + entry.getValue() + "\r\n").getBytes("UTF-8"));
			}
		}
		if (imageParams != null)
		{
			for (Map.Entry<String, Object> entry : imageParams.entrySet())
			{
				out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + entry.getKey() + "\"; filename=\"" + entry.getKey() + ".jpg\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes("UTF-8"));
				// A Bitmap is compressed to JPEG at quality 90 straight into the same buffer, so
				// no separate copy of the image is made.
				if (entry.getValue() instanceof Bitmap)
				{
					((Bitmap) entry.getValue()).compress(Bitmap.CompressFormat.JPEG, 90, out);
				}
				else
				{
					out.write((byte[]) entry.getValue());
				}
				out.write("\r\n".getBytes("UTF-8"));
			}
		}
		// The boundary followed by "--" closes the multipart body; each part before it opens with
		// "--" and the boundary.
		out.write(("--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
		return out.toByteArray();
	}
}
