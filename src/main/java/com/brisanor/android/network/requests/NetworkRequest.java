/*
 * Builds an Apache HttpClient GET or POST from a base URL and collected name/value parameters,
 * runs it on a new background thread, and reports back through Handlers bound to the creating
 * thread. The body is either streamed to a file at downloadDestination, with a progress post after
 * each read, or read into responseString and handed to a NetworkRequestResponseSerializer whose
 * result reaches CompletionHandler.onSuccess. Any failure becomes a java.lang.Error stored in
 * error and is delivered to onError instead. Parameters, serializer and handlers must be set
 * before runWithCompletionHandler, because the request is built on the caller's thread in that
 * call.
 */
package com.brisanor.android.network.requests;

import android.os.Handler;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HttpContext;

public class NetworkRequest
{
	/* 
	 * Handlers posting back to the thread that created the request 
	 */
	
	final Handler mainThreadHandler = new Handler();
    /**
     * Posted once by the worker after the transfer and serializing finish, so the completion
     * handler executes on the creating thread.
     */
    final Runnable mainThreadCompletionHandlerRunnable = new Runnable()
    {
        public void run()
        {
        	onRequestCompleted();
        }
    };
    /**
     * Each no-argument Handler binds to the Looper of the thread running the constructor, so a
     * request must be created on a thread that has one, such as the main thread.
     */
    final Handler mainThreadProgressHandler = new Handler();
    /**
     * Posted after each non-empty download read; it reads the counters only when it runs, so it
     * may report values newer than those at posting time.
     */
    final Runnable mainThreadProgressHandlerRunnable = new Runnable()
    {
        public void run()
        {
        	onProgressUpdate();
        }
    };

    
    /* 
     * Enum 
     */
    
    public enum NetworkRequestMethod
    {
    	GET,
    	POST
    }
    
    
    /* 
     * Interfaces 
     */
    
	public interface CompletionHandler
	{
		/**
		 * Called on the creating thread with an Error built by this class or returned by the
		 * serializer.
		 */
		void onError(Throwable error);
		/**
		 * response is the serializer's result, or null for a download that has no serializer.
		 */
		void onSuccess(Object response);
	}
	
	public interface ProgressHandler
	{
		/**
		 * Arguments are the size of the latest read, the running total, and the Content-Length, or
		 * 0 when that is unknown.
		 */
		void onProgressUpdate(long bytesRead, long totalBytesRead, long totalBytesExpectedToRead);
	}

	
    /* 
     * Members 
     */
	
	private CompletionHandler completionHandler;
	private ProgressHandler progressHandler;
	
	/**
	 * Stays null for downloads and for responses that have no entity.
	 */
	protected String responseString;
	/**
	 * Written on the worker thread; a non-null value skips the serializer and routes completion to
	 * onError.
	 */
	protected Throwable error;
	protected String downloadDestination;
	/**
	 * Worker thread of the current run; cancel clears it.
	 */
	private Thread thread;
	
	/**
	 * Ints, so a Content-Length above Integer.MAX_VALUE is reported as unknown (0) and totals wrap
	 * past about 2 GB.
	 */
	private int totalBytesExpectedToRead;
	private int totalBytesRead;
	private int bytesRead;
	
	/**
	 * constructRequest sets a StringResponseSerializer when neither this nor downloadDestination
	 * is set.
	 */
	protected NetworkRequestResponseSerializer responseSerializer;
	
	private String baseURL;
	private NetworkRequestMethod method;
	/**
	 * Null until the first setRequestParameter call; keeps insertion order and allows repeated
	 * keys.
	 */
	private ArrayList<BasicNameValuePair> params;
	/**
	 * Set only by the File overload and never cleared, so every later POST body is multipart.
	 */
	protected boolean needMultipartEntity;
	
	
	/**
	 * Creates a request to @baseURL using the given @method
	 * @param baseURL
	 * @param method
	 */
	public NetworkRequest(String baseURL, NetworkRequestMethod method)
	{
		super();
		
		this.baseURL = baseURL;
		this.method = method;
	}
	
	
	/* 
	 * Getters / Setters 
	 */
	
	private synchronized int getTotalBytesExpectedToRead()
	{
		return totalBytesExpectedToRead;
	}

	private synchronized void setTotalBytesExpectedToRead(int totalBytesExpectedToRead)
	{
		this.totalBytesExpectedToRead = totalBytesExpectedToRead;
	}

	private synchronized int getTotalBytesRead()
	{
		return totalBytesRead;
	}

	private synchronized void setTotalBytesRead(int totalBytesRead)
	{
		this.totalBytesRead = totalBytesRead;
	}

	private synchronized int getBytesRead()
	{
		return bytesRead;
	}

	private synchronized void setBytesRead(int bytesRead)
	{
		this.bytesRead = bytesRead;
	}

	public String getResponseString()
	{
		return responseString;
	}

	public Throwable getError()
	{
		return error;
	}
	
	public NetworkRequestResponseSerializer getResponseSerializer()
	{
		return responseSerializer;
	}

	public void setResponseSerializer(NetworkRequestResponseSerializer responseSerializer)
	{
		this.responseSerializer = responseSerializer;
	}
	
	public void setProgressHandler(ProgressHandler progressHandler)
	{
		this.progressHandler = progressHandler;
	}
	
	/**
	 * If set, will download the contents of the request to the @downloadPath
	 * @param downloadPath
	 */
	public void setDownloadDestination(String downloadPath)
	{
		this.downloadDestination = downloadPath;
	}
	
	public void setRequestParameter(String key, String value)
	{
		createParamsIfNeeded();
		
		// A null key or value is dropped with a console message, but the list is still created, so
		// a GET then gains a bare "?".
		if ((key != null) && (value != null))
		{
			params.add(new BasicNameValuePair(key, value));
		}
		else
		{
			System.out.println("Failed to set value for key.");
		}
	}
	
	/**
	 * Alternate implementation for setting parameters
	 * @param key
	 * @param value
	 */
	public void setRequestParameter(String key, int value)
	{
		setRequestParameter(key, Integer.toString(value));
	}
	
	public void setRequestParameter(String key, File file)
	{
		// Only the absolute path is stored; createMultipartEntity turns it back into a file part
		// if the path exists when the request is built.
		setRequestParameter(key, file.getAbsolutePath());
		
		needMultipartEntity = true;
	}
	
	
	/**
	 * Runs the request on a background thread and calls the completion handler on the thread that created this request
	 * @param completionHandler
	 */
	public void runWithCompletionHandler(CompletionHandler completionHandler)
	{
		this.completionHandler = completionHandler;
		
		// A null method throws here, on the caller's thread, before any thread starts.
		final HttpUriRequest request = constructRequest();
		
		this.thread = new Thread()
		{
			public void run()
			{
				executeRequest(request);
				
				// The serializer sees the body only when the transfer succeeded; its returned
				// Error then replaces the null error.
				if ((error == null) && (getResponseSerializer() != null))
				{
					error = getResponseSerializer().processResponse(responseString);
				}
				
				// Posted even after cancel, so the completion handler still runs, carrying the
				// cancel error if the download loop saw the interrupt.
				mainThreadHandler.post(mainThreadCompletionHandlerRunnable);
			}
		};
		
		thread.start();
	}
	
	/**
	 * The interrupt is only noticed between reads of a download, so cancelling is not immediate
	 */
	public void cancel()
	{
		if (thread != null)
		{
			thread.interrupt();
			
			// Clearing the field makes a second cancel do nothing.
			thread = null;
		}
	}
	
	
	
	/* 
	 * Request construction and execution 
	 */
	
	protected void createParamsIfNeeded()
	{
		if (this.params == null)
		{
			this.params = new ArrayList<BasicNameValuePair>();
		}
	}
	
	protected HttpUriRequest constructRequest()
	{
		HttpUriRequest request;
		
		if (this.method == NetworkRequestMethod.GET)
		{
			request = createGETRequest(baseURL, params);
		}
		else if (this.method == NetworkRequestMethod.POST)
		{
			request = createPOSTRequest(baseURL, params);
		}
		else
		{
			throw new RuntimeException("Unsupported request method");
		}
		
		// A download without a serializer gets none, so onRequestCompleted delivers null; a
		// serializer set on a download receives a null body.
		if ((responseSerializer == null) && (downloadDestination == null))
		{
			setResponseSerializer(new StringResponseSerializer());
		}
		
		return request;
	}
	
	private void executeRequest(HttpUriRequest request)
	{
		// A fresh client for each run, shut down in the finally block, so no connection is reused
		// between requests.
		DefaultHttpClient client = new DefaultHttpClient();

		client.setHttpRequestRetryHandler(createHttpRequestRetryHandler());

		SchemeRegistry registry = client.getConnectionManager().getSchemeRegistry();

		// Registering under the name https replaces the client's default https scheme for port 443
		// with TlsSniSocketFactory.
		Scheme httpsScheme = new Scheme("https", new TlsSniSocketFactory(), 443);

	    registry.register(httpsScheme);
		
	    try
		{
			HttpResponse response = client.execute(request);
			
			StatusLine status = response.getStatusLine();
			
			Integer code = status.getStatusCode();
			
			// Only 1xx and 2xx pass; a 404, for example, throws HttpResponseException, a
			// ClientProtocolException, which the catch below turns into an Error from its message.
			if ((code >= 300) || (code < 100))
			{
				throw new HttpResponseException(status.getStatusCode(), status.getReasonPhrase());
			}
			
            HttpEntity entity = response.getEntity();
            
            if (entity != null)
			{
                if (downloadDestination != null)
                {
                	// Read once before the loop; 0 means the size is unknown, see
                	// getContentLengthFromResponse.
                	setTotalBytesExpectedToRead(getContentLengthFromResponse(response));
                	setTotalBytesRead(0);
					
					InputStream inputStream = entity.getContent();
					
					// A read may return fewer bytes than the 1 MiB buffer: a 3,000,000-byte body
					// read as 1,048,576, 1,048,576 and 902,848 bytes gives totals 1,048,576,
					// 2,097,152 and 3,000,000, three progress posts, then -1 ends the loop.
					byte[] buffer = new byte[1024 * 1024];
					
					BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(downloadDestination));
					
					try
					{
						do 
			            { 
				            setBytesRead(inputStream.read(buffer));
		                
			                if (bytesRead > 0)
			                {
			                    outputStream.write(buffer, 0, bytesRead);
		                	
			                    setTotalBytesRead(totalBytesRead + bytesRead);
		                    
			                    if (this.progressHandler != null)
			                    {
			    			        if ((bytesRead > 0) || (totalBytesRead >= totalBytesExpectedToRead))
			    					{
			    						this.mainThreadHandler.post(mainThreadProgressHandlerRunnable);	
			    					}
			                    }
			                }
		                
			                // Thread.interrupted clears the flag as it checks it; on cancel the
			                // bytes already written stay in the file.
			                if (Thread.interrupted())
			                {
			                	error = new Error("User canceled download");
		                	
			                	request.abort();
		                	
			                	break;
			                }
			            }
			            while (bytesRead > 0);
		            
			            outputStream.flush();
					}
					finally
					{
						// Closed on a read or write error too; the entity stream is then released when the
						// connection manager shuts down.
						outputStream.close();
					}
		            
		            inputStream.close();
		            
		            // Returns before the text path, leaving responseString null.
		            return;
                }
				
				// Read as characters, so line terminators are kept; the platform default charset is
				// used.
				BufferedReader buff = new BufferedReader(new InputStreamReader(entity.getContent()));
				
				StringBuilder builder = new StringBuilder();
				char[] chars = new char[8192];
				int count;
				
				// Reads until -1, so an empty body gives an empty string rather than null.
				while ((count = buff.read(chars)) != -1)
				{
					builder.append(chars, 0, count);
				}
				
				responseString = builder.toString();
            }
		}
		catch (ClientProtocolException e)
		{
			// Covers protocol errors and the status check above; the original exception survives
			// only as its message.
			error = new Error(e.getLocalizedMessage());
			
			e.printStackTrace();
		}
		catch (IOException e)
		{
			error = new Error(e.getLocalizedMessage());
			
			e.printStackTrace();
		}
		finally
		{
            // Runs on success and failure alike, closing the connection and releasing any unread
            // entity content.
            client.getConnectionManager().shutdown();
		}
	}
	
	protected void onRequestCompleted()
	{
		if (error != null)
		{
			// completionHandler must be non-null here; an error takes precedence over any
			// serializer result.
			completionHandler.onError(error);
		}
		else if (responseSerializer != null)
		{
			completionHandler.onSuccess(responseSerializer.getSerializedResponse());
		}
		else
		{
			completionHandler.onSuccess(null);
		}
	}
	
	protected void onProgressUpdate()
	{
		// Runs on the creating thread and reads all three counters through the synchronized
		// getters at that moment.
		progressHandler.onProgressUpdate(this.getBytesRead(), this.getTotalBytesRead(), this.getTotalBytesExpectedToRead());
	}

	
	/*
	 * Protected 
	 */
	
	protected HttpRequestRetryHandler createHttpRequestRetryHandler()
	{
		return new HttpRequestRetryHandler()
		{
		    @Override
		    public boolean retryRequest(IOException exception, int executionCount, HttpContext context)
			{
		        // executionCount counts the attempts so far, so any IOException is retried until
		        // five attempts have failed, whatever its kind or the request method.
		        return (executionCount < 5) ? true : false;
		    }
		};
	}
	
	
	/*
	 * Request creation private methods 
	 */
	
	private HttpGet createGETRequest(String baseURL, ArrayList<BasicNameValuePair> params)
	{
		String url = new String(baseURL);
		
		if (params != null)
		{
			if (!url.endsWith("?"))
			{
				url += "?";
			}
			
			url += URLEncodedUtils.format(params, "utf-8");
		}
		
		return new HttpGet(url);
	}
	
	private HttpPost createPOSTRequest(String baseURL, ArrayList<BasicNameValuePair> params)
	{
		HttpPost request = new HttpPost(baseURL);
		
		try
		{
			// With no parameters set, an empty form is sent.
			if (!needMultipartEntity)
			{
				UrlEncodedFormEntity entity = new UrlEncodedFormEntity((params != null) ? params : new ArrayList<BasicNameValuePair>(), "utf-8");
				
				request.setEntity(entity);
			}
			else
			{
				MultipartEntity entity = createMultipartEntity(params);
				
				request.setEntity(entity);				
			}
		}
		catch (UnsupportedEncodingException e)
		{
			// The exception is only printed, and the POST then goes out with no body.
			e.printStackTrace();
		}

		return request;
	}
	
	private MultipartEntity createMultipartEntity(ArrayList<BasicNameValuePair> params) throws UnsupportedEncodingException
	{
		MultipartEntity entity = new MultipartEntity(HttpMultipartMode.STRICT);
		
		for (int i = 0; i < params.size(); i++)
		{
			ContentBody cb;
			
			File f = new File(params.get(i).getValue());
			
			if (f != null && f.exists())
			{
				cb = new FileBody(f, "application/*");
				
				entity.addPart(params.get(i).getName(), cb);
			}
			else
			{
				cb = new StringBody(params.get(i).getValue(), "", Charset.defaultCharset());
				
				entity.addPart(params.get(i).getName(), cb);				
			}
		}
		
		return entity;
	}
	
	
	/*
	 * Response helper private methods 
	 */
	
	private int getContentLengthFromResponse(HttpResponse response)
	{
		Header header = response.getFirstHeader("Content-Length");

		// Responses without a length (e.g. chunked) report an unknown size
		if (header == null)
		{
			return 0;
		}

		// A non-numeric header, or one above the int range, also reports an unknown size
		try
		{
			return Integer.parseInt(header.getValue());			
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}
	
}
