/*
 * Describes one API call: endpoint path, expected result class, ordered name/value parameters, and
 * flags for login, session, POST, collection results and notification origin. Protected accessors
 * expose these within the package. generateHttpUriRequest turns the job into an HTTP GET or POST,
 * placing hash parameters before the caller's parameters and a random r value after them. equals
 * and hashCode compare jobs by flags, path, return type and parameters.
 */
package com.draledor.mocospace.android.api.service.impl;

import android.util.Log;

import com.draledor.mocospace.android.R;
import com.draledor.mocospace.android.application.MocoApplication;
import com.draledor.mocospace.android.entities.Pair;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.message.BasicNameValuePair;

public class RequestJob
{
	/**
	 * Shared by all jobs; it supplies the r parameter, from 0 to 4999, added to every generated
	 * request.
	 */
	private static final Random	random			= new Random();

	private static final String	HEADER_NAME		= "Moco-User-Agent";
	private static final String	HEADER_VALUE	= "moco ";

	private final String		path;
	private final List<Pair<String, Object>>		params;
	private final Class<?>		returnType;
	/**
	 * Both flags default to true, and setRequiresSession(false) also clears requiresLogin.
	 */
	private boolean				requiresLogin	= true;
	private boolean				requiresSession	= true;
	private boolean				fromNotification;
	private boolean				resultIsCollection;
	private boolean				isPost;
	private Exception			autoLoginException;
	/**
	 * Passed to the upload progress stream so its reports and broadcasts carry this id; it is 0
	 * until setJobId is called.
	 */
	private int					jobId;
	private boolean				forceLogin		= false;

	/**
	 * Leaves path, return type and params null. addParameter then does nothing, and toString
	 * prints NONE for the parameters.
	 */
	public RequestJob()
	{
		this.path = null;
		this.returnType = null;
		this.params = null;
	}

	protected RequestJob(String path, Class<?> returnType, Pair<String, Object>... params)
	{
		this.path = path;
		this.returnType = returnType;
		// Null or empty varargs give an empty list, so addParameter can still add to it later.
		if (params != null && params.length > 0)
		{
			this.params = new ArrayList<Pair<String, Object>>(params.length);
			for (Pair<String, Object> pair : params)
			{
				this.params.add(pair);
			}
		}
		else
		{
			this.params = new ArrayList<Pair<String, Object>>();
		}
	}

	public void addParameter(Pair<String, Object> pair)
	{
		if (this.params != null)
		{
			this.params.add(pair);
		}
	}

	protected void setJobId(int id)
	{
		this.jobId = id;
	}

	protected boolean requiresSession()
	{
		return this.requiresSession;
	}

	/**
	 * Turning the session off also turns login off, but turning it back on does not restore login;
	 * call setRequiresLogin afterwards to re-enable it.
	 */
	protected void setRequiresSession(boolean requiresSession)
	{
		this.requiresSession = requiresSession;
		if (!this.requiresSession)
		{
			this.requiresLogin = false;
		}
	}

	protected boolean requiresLogin()
	{
		return this.requiresLogin;
	}

	protected void setRequiresLogin(boolean requiresLogin)
	{
		this.requiresLogin = requiresLogin;
	}

	protected boolean isResultIsCollection()
	{
		return this.resultIsCollection;
	}

	protected void setResultIsCollection(boolean collectionResult)
	{
		this.resultIsCollection = collectionResult;
	}

	protected void setIsPost(boolean isPost)
	{
		this.isPost = isPost;
	}

	protected boolean isFromNotification()
	{
		return this.fromNotification;
	}

	protected void setFromNotification(boolean fromNotification)
	{
		this.fromNotification = fromNotification;
	}

	protected Class<?> getReturnType()
	{
		return this.returnType;
	}

	protected String getPath()
	{
		return this.path;
	}

	protected void setAutoLoginException(Exception autoLoginException)
	{
		this.autoLoginException = autoLoginException;
	}

	protected Exception getAutoLoginException()
	{
		return autoLoginException;
	}

	/**
	 * Builds the URL from the server name plus path. On any exception the error is logged, and
	 * null is returned if no request object was made yet.
	 */
	protected HttpUriRequest generateHttpUriRequest()
	{
		HttpUriRequest request = null;
		try
		{
			StringBuilder pathSB = new StringBuilder(ConnectionServiceImpl.getServerName());
			pathSB.append(this.path);

			MultipartEntity reqEntity = null;
			Pair<String, Object> randomPair = new Pair<String, Object>("r", random.nextInt(5000));

			long serverTimeDelta = MocoApplication.getApplicationSharedPreferences().getLong("serverTimeDelta", 0);
			final Pair<String, Object>[] md5Params = MD5Hash.addMD5Hash(serverTimeDelta, MocoApplication.getLoggedInUserId(),
					ConnectionServiceImpl.getApplicationContext().getString(R.string.currentApiLevel));

			// One slot per hash pair and caller parameter, plus one for r, so p is filled exactly:
			// hash pairs first, caller params in insertion order, then r.
			@SuppressWarnings("unchecked")
			Pair<String, Object>[] p = new Pair[(this.params == null ? 0 : this.params.size()) + md5Params.length + 1];

			int i = 0;
			for (Pair<String, Object> md5Param : md5Params)
			{
				p[i] = md5Param;
				i++;
			}

			if (this.params != null)
			{
				for (Pair<String, Object> param : this.params)
				{
					p[i] = param;
					i++;
				}
			}
			p[i] = randomPair;
			boolean isFirst = true;
			StringBuilder query = new StringBuilder();
			List<NameValuePair> formParams = new ArrayList<NameValuePair>();

			for (Pair<String, Object> pair : p)
			{
				// Pairs with a null name or a null value are skipped entirely.
				if (pair != null)
				{
					if (pair.first != null && pair.second != null)
					{
						// Only a POST sends File values as multipart parts, streamed through a
						// 20480-byte buffer over the progress stream. On a GET, a File falls
						// through to toString() and is sent as text.
						if (this.isPost && File.class.isAssignableFrom(pair.second.getClass()))
						{
							if (reqEntity == null)
							{
								reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
							}
							final File file = (File)pair.second;
							InputStream fis = new BufferedInputStream(new ProgressBroadcastingFileInputStream(MocoApplication.getMocoApplicationContext(), jobId, file), 20480);
							// The body reports the file's current length as its content length.
							reqEntity.addPart(pair.first, new InputStreamBody(fis, file.getName())
							{
								@Override
								public long getContentLength()
								{
									return file.length();
								}
							});
						}
						else
						{
							formParams.add(new BasicNameValuePair(pair.first, pair.second.toString()));
							if (isFirst)
							{
								query.append("?");
								isFirst = false;
							}
							else
							{
								query.append("&");
							}
							// Names are appended as given, while values are URL-encoded as UTF-8,
							// so x y becomes x+y.
							query.append(pair.first).append("=").append(URLEncoder.encode(pair.second.toString(), "UTF-8"));
						}
					}
				}
			}

			// A GET or a multipart POST carries the text parameters in the URL query. A POST
			// without files sends them only in the form body, e.g. a GET ends ?<hash
			// pairs>&name=a&r=42 while a plain POST gets no query.
			if (!this.isPost || reqEntity != null)
			{
				pathSB.append(query);
			}

			if (!this.isPost)
			{
				HttpGet get = new HttpGet(pathSB.toString());
				request = get;
			}
			else
			{
				HttpPost post = new HttpPost(pathSB.toString());

				if (reqEntity != null)
				{
					post.setEntity(reqEntity);
				}
				else if (!formParams.isEmpty())
				{
					// Reached only when no File part exists; with no form params at all, the POST
					// has no entity.
					post.setEntity(new UrlEncodedFormEntity(formParams, "UTF-8"));
				}
				request = post;
			}

			request.setHeader(RequestJob.HEADER_NAME, RequestJob.HEADER_VALUE);
			request.setHeader("User-Agent", MocoApplication.getUserAgent());
		}

		catch (Exception e)
		{
			Log.e(this.getClass().getSimpleName(), "Unexpected error!", e);
		}
		return request;
	}

	public void setForceLogin(boolean forceLogin)
	{
		this.forceLogin = forceLogin;
	}

	public boolean isForceLogin()
	{
		return this.forceLogin;
	}

	/**
	 * Checks notification, POST and collection flags, then return type, path and params. A null
	 * returnType on either side counts as a match, and requiresLogin, requiresSession and jobId
	 * play no part.
	 */
	@Override
	public boolean equals(Object obj)
	{
		boolean result = false;
		if (obj != null && RequestJob.class.isAssignableFrom(obj.getClass()))
		{
			RequestJob temp = (RequestJob)obj;

			if (fromNotification != temp.fromNotification)
			{
				result = false;
			}
			else if (this.isPost != temp.isPost)
			{
				result = false;
			}
			else if (this.resultIsCollection != temp.resultIsCollection)
			{
				result = false;
			}
			else if (this.returnType != null && temp.returnType != null && !this.returnType.equals(temp.returnType))
			{
				result = false;
			}
			else if (!this.path.equals(temp.path))
			{
				result = false;
			}
			else if ((this.params == null && temp.params != null))
			{
				result = false;
			}
			else if ((this.params == null && temp.params == null))
			{
				result = true;
			}
			else
			{
				result = this.params.equals(temp.params);
			}
		}
		return result;
	}

	@Override
	public int hashCode()
	{
		// Uses only fields that equals also compares, so equal jobs hash alike. For example, path
		// /a, not from a notification, POST hashes the string /afalsetrue.
		return (this.path + this.fromNotification + this.isPost).hashCode();
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder("path: ").append(this.path).append(", post: ").append(this.isPost).append(", notification: ").append(this.fromNotification)
				.append(", requiresLogin: ").append(this.requiresLogin).append(", requiresSession: ").append(this.requiresSession).append(", returnType: ").append(this.returnType)
				.append(", resultIsCollection: " + this.resultIsCollection).append(", params: ");
		if (this.params == null)
		{
			sb.append("NONE");
		}
		else
		{
			for (Pair<String, Object> pair : this.params)
			{
				sb.append(pair.first).append(" / ").append(pair.second).append(", ");
			}
		}

		return sb.toString();
	}
}
