package com.seldalio.communication;

import android.os.AsyncTask;

import com.seldalio.conf.SeldalioDefs;
import com.seldalio.seldalioShared.SeldalioSharedApplication;
import com.seldalio.utils.LOG;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

import java.io.IOException;

import javax.net.ssl.SSLException;

/**
 * POSTs one JSON string to the URL set with setUrl and returns the response body. On failure the
 * result is "" and getExceptionId tells which kind of failure it was. Each instance runs once.
 */
public abstract class HttpCommunication extends AsyncTask<String, Void, String>
{
	/** SSL handshake or certificate / host name check failed. */
	public static final int EXCEPTION_SSL_CERT		= 1;
	/** HTTP protocol error. */
	public static final int EXCEPTION_PROTOCOL		= 2;
	/** Connect or read failure, including timeouts; the request may have reached the server. */
	public static final int EXCEPTION_CONNECTION	= 3;

	private final boolean longTimeOut;
	private String url;
	// 0 while no exception has occurred.
	private int exceptionId = 0;

	//Boolean variable set as true implies a long socket time-out, false a short one
	public HttpCommunication(boolean longTimeOut)
	{
		this.longTimeOut = longTimeOut;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	public int getExceptionId()
	{
		// Meaningful once doInBackground has finished, e.g. in onPostExecute.
		return exceptionId;
	}

	@Override
	protected String doInBackground(String... params)
	{
		// Stays "" on every failure and when the response has no body; only getExceptionId tells
		// them apart.
		String result = "";

		// Timeouts are read here, at request time, since SeldalioDefs may change them.
		HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, SeldalioDefs.CONN_TIMEOUT_MILLISECS);
		HttpConnectionParams.setSoTimeout(httpParams, longTimeOut ? SeldalioDefs.LONG_SO_TIMEOUT_MILLISECS
				: SeldalioDefs.SHORT_SO_TIMEOUT_MILLISECS);
		// A new client per request; its connections are released in finally.
		final DefaultHttpClient client = new DefaultHttpClient(httpParams);

		try
		{
			// setUrl must be called before execute.
			if (url.startsWith("https"))
			{
				// The JVM's default trust store decides which certificates are trusted; the app
				// setting only chooses how the host name is checked.
				SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
				sf.setHostnameVerifier(getHostnameVerifier());
				// Replaces the https scheme on port 443 for this client only.
				client.getConnectionManager().getSchemeRegistry().register(new Scheme("https", sf, 443));
			}

			HttpPost httpPost = new HttpPost(url);
			// Only params[0] is sent, so it must be present.
			httpPost.setEntity(new StringEntity(params[0], ContentType.APPLICATION_JSON));

			HttpResponse httpResp = client.execute(httpPost);
			HttpEntity httpEntity = httpResp.getEntity();
			if (httpEntity != null)
				result = EntityUtils.toString(httpEntity, "UTF-8");
		}
		catch (SSLException e)
		{
			// SSLException and ClientProtocolException extend IOException, so their catches must
			// stay ahead of the IOException one.
			exceptionId = EXCEPTION_SSL_CERT;
			LOG.e("Booker", "HttpCommunication SSLException: " + e.getMessage());
		}
		catch (ClientProtocolException e)
		{
			exceptionId = EXCEPTION_PROTOCOL;
			LOG.e("Booker", "HttpCommunication ClientProtocolException: " + e.getMessage());
		}
		catch (IOException e)
		{
			exceptionId = EXCEPTION_CONNECTION;
			LOG.e("Booker", "HttpCommunication IOException: " + e.getMessage());
		}
		finally
		{
			// Runs on success and failure alike, so no connection is left open.
			client.getConnectionManager().shutdown();
		}

		return result;
	}

	/**
	 * Maps the application's host name verifier setting onto Apache's verifiers.
	 */
	private X509HostnameVerifier getHostnameVerifier()
	{
		switch (SeldalioSharedApplication.getInstance().getSSLHostVerifier())
		{
			case STRICT:
				return SSLSocketFactory.STRICT_HOSTNAME_VERIFIER;
			case BROWSER_COMPAT:
				return SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;
			default:
				return SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER;
		}
	}
}
