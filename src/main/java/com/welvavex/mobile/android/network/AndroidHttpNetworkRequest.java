package com.welvavex.mobile.android.network;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.android.AndroidPlatformProvider;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.network.HttpNetworkRequest;
import com.welvavex.mobile.network.NetworkFailureException;
import com.welvavex.mobile.network.NetworkIOListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URI;
import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * When androidUseProxy is on, the constructors turn Wi-Fi off so the request goes out over the
 * mobile network through its proxy, and cleanUp turns Wi-Fi back on only if it was on here.
 */
public class AndroidHttpNetworkRequest extends HttpNetworkRequest  {
	
    /* Application user agent to identify the connection source.*/
    private static String userAgent = null;
    
     public static String DEFAULT_RELATIVE_PATH =  "/Phone/MobileConnector.ashx";

     /** This string will be used as the relativePath by default. */
     public String relativePath = DEFAULT_RELATIVE_PATH;


     /** Request method and the string appended to the server URI. */
     private String requestMethod = "POST";
     private String connectionString = "";

     //variables for wraping of apche framwork
     private HttpPost 				httpPost;
     private HttpGet 				httpGet;
     private DefaultHttpClient		httpclient;

     protected OutputStream			os;
     protected InputStream			is;
     protected HttpResponse			response;
     protected Hashtable			properties;
     protected Hashtable			headerFields;
     
     // default connection time in ms-i.e 80 sec    
     private int connection_Timeout = 80000;
     
     private boolean wifiWasOn = false;
     
    /**
     * Creates a new instance of AndroidHttpNetworkRequest
     */
    public AndroidHttpNetworkRequest(String aServer, InputStream aInputStream, NetworkIOListener aStatus) {	
            super(aServer, aInputStream, aStatus);
  		this.relativePath = DEFAULT_RELATIVE_PATH;
  		properties = new Hashtable();
  		AndroidPlatformProvider platFormProvider = null;
  		if(ConfigurationManager.androidUseProxy.get()){
  			platFormProvider = (AndroidPlatformProvider) Application.getPlatformProvider();
  			wifiWasOn = platFormProvider.isWiFiOn();
  			if(wifiWasOn){
  			 platFormProvider.turnOffWIFI();
  			 platFormProvider.waitForMobile();
  			}
  		}
    }

    /**
     * Creates a new instance of AndroidHttpNetworkRequest
     */
    public AndroidHttpNetworkRequest(String aServer, byte[] aInput, NetworkIOListener aStatus) {	
            super(aServer, aInput, aStatus);
  		this.relativePath = DEFAULT_RELATIVE_PATH;
  		properties = new Hashtable();
  		headerFields = new Hashtable();
  		if (userAgent == null)
  		{
  			// Built once and shared by every instance, from the platform UA, display name and full
  			// version separated by spaces.
  			userAgent = ((AndroidPlatformProvider)Application.getPlatformProvider()).getUA() + " "
						+	Application.getInstance().getDisplayName() + " "
						+	Application.getInstance().getFullVersion();
  		}

		AndroidPlatformProvider platFormProvider = null;
  		if(ConfigurationManager.androidUseProxy.get()){
  			platFormProvider = (AndroidPlatformProvider) Application.getPlatformProvider();
  			wifiWasOn = platFormProvider.isWiFiOn();
  			if(wifiWasOn){
  			 platFormProvider.turnOffWIFI();
  			 platFormProvider.waitForMobile();
  			}
  		}
    }

     @Override
					
	protected void openConnection() throws NetworkFailureException {
	    try 
	    {
	    	String urlPath = server + relativePath + connectionString;
	    	if (!(urlPath.startsWith("http://") || urlPath.startsWith("https://"))){
	    		urlPath = "http://" + urlPath;
	    	}
	    	Debug.debugWrite(urlPath);
	    	//Set the timeout in milliseconds until a connection is established.
	    	//The default value is zero, that means the timeout is not used.
   			HttpParams my_httpParams = new BasicHttpParams();
	    	// The same 80000 ms covers both connecting and waiting for data, so one slow read can
	    	// take up to 80 s.
	    	HttpConnectionParams.setConnectionTimeout(my_httpParams, connection_Timeout);
		    // Set the default socket timeout (SO_TIMEOUT) 
		    // in milliseconds which is the timeout for waiting for data.
		    HttpConnectionParams.setSoTimeout(my_httpParams, connection_Timeout);
		    
			my_httpParams.setParameter("http.useragent", userAgent);
			if(ConfigurationManager.androidUseProxy.get()){
				Debug.debugWrite("using proxy for the req  proxyvalue-host="+android.net.Proxy.getDefaultHost()+" port= "+android.net.Proxy.getDefaultPort());
				HttpHost proxy = new HttpHost(android.net.Proxy.getDefaultHost(), android.net.Proxy.getDefaultPort());
				my_httpParams.setParameter("http.route.default-proxy",proxy); 
			}else{
				Debug.debugWrite("not using proxy"+"value-host="+android.net.Proxy.getDefaultHost()+" port= "+android.net.Proxy.getDefaultPort());
				// The null is set explicitly so the request connects directly even when the device
				// has a default proxy.
				my_httpParams.setParameter("http.route.default-proxy",null); 
			}
			//create http client- open basic connection to server	
			httpclient =  new DefaultHttpClient(); 
		    // Otherwise a GET is built. Either way, the headers come from properties, so they must
		    // be set before this runs.
		    if ("POST".equals(requestMethod))
		    {
			    //create http post request with the relative path
			    httpPost  = new HttpPost(new URI(urlPath));
				httpPost.setParams(my_httpParams);
			    Enumeration keyEnum = null;
			    String value;
			    String key;
			    
			    //add request header fields if any
			    keyEnum = properties.keys();
			    while (keyEnum.hasMoreElements())
			    {	
			    	key = (String) keyEnum.nextElement();
			    	// Values must be Strings. Any other type makes the cast fail, and that is
			    	// reported as a NetworkFailureException.
			    	value= (String)properties.get(key);
			     Debug.debugWrite("key= "+key + " - value= " + value);
			     httpPost.setHeader(key, value);
			    } 
		    }
		    else // GET method 
		    {
	    	    httpGet  = new HttpGet(new URI(urlPath));
		    	httpGet.setParams(my_httpParams);
			    Enumeration keyEnum = null;
			    String key;
			    String value;
			    
			    //add request header fields if any
			    keyEnum = properties.keys();
			    while (keyEnum.hasMoreElements())
			    {	
			    	key = (String) keyEnum.nextElement();
			    	value= (String)properties.get(key);
				     Debug.debugWrite("key= "+key + " - value= " + value);
			     httpGet.setHeader(key, value);
			    }
		    }
            
		} catch (Exception ex) 
		{
	        ex.printStackTrace();
	        // Every failure, including a malformed URI, is rethrown as NetworkFailureException.
	        throw new NetworkFailureException("Could not open HTTP Connection.\n" + ex.getMessage());
		}
	}

	/**
	 * Returns an empty array when there is no response, no status line or no content stream.
	 * Header fields are read before the body.
	 */
	protected byte[] readData() throws NetworkFailureException
	{
    	byte[] results = null;
    	
    	
        try 
        {
        	//open input stream 
    		if (response != null && response.getStatusLine() != null)
    		{	
				Debug.debugWrite("HNR:: http: open is");
				is = (response.getEntity() != null) ? response.getEntity().getContent() : null;
		        
		        //read the response mesg headers fields 
		        readHeaderFields();
				Debug.debugWrite("HNR:: http:readChunked");
	            if(is != null){
	            	results = readDataChunked(is); 
	            }else{
	        		results = new byte[0];
	            }
    		}
    		else
    			results = new byte[0];

		} catch (Exception ex)  {
            ex.printStackTrace();
            throw new NetworkFailureException("Error reading data from server. Please try again.\n" + ex.getMessage());
        } 
    	
    	return results;
	}

    /**
     * A non-empty byte array takes precedence over the stream, and an empty array falls through to
     * the stream. A body is attached only for POST. Failures from execute are not thrown: they set
     * status to 5 and store the exception, so callers must check it.
     */
    protected void writeData() throws NetworkFailureException 
    {
    	if (input != null && (input.length != 0)  && "POST".equals(requestMethod)) {
    		try
    		{
    			Debug.debugWrite("entering httpWriteData with input.lenght="+((input == null) ? 0 : input.length));
    			ByteArrayEntity reqEntity = new ByteArrayEntity(input);
    			reqEntity.setContentType("binary/octet-stream");
    			reqEntity.setChunked(true); // Send in multiple parts if needed
    			httpPost.setEntity(reqEntity);
    		} 
    		catch (Exception e) 
    		{
    			e.printStackTrace();
    			status = 5;
    			throw new NetworkFailureException("Error opening output stream. Please try again.\n" + e.getMessage());
    		}
    	}
    	else if(inputStream != null  && "POST".equals(requestMethod)){
    		

			try
    		{
    			Debug.debugWrite("entering httpWriteData with inputStream size="+inputStream.available());
    			// The length is given as -1 (unknown) so the whole stream is sent. Because the entity
    			// is chunked, no Content-Length header is sent from it.
    			InputStreamEntity isEntity = new InputStreamEntity(inputStream, -1);
    			isEntity.setContentType("binary/octet-stream");
    			isEntity.setChunked(true); // Send in multiple parts if needed
    			httpPost.setEntity(isEntity);
    		} 
    		catch (Exception e) 
    		{
    			e.printStackTrace();
    			status = 5;
    			throw new NetworkFailureException("Error opening output stream. Please try again.\n" + e.getMessage());
    		}
    	}
    	//send the input to server as response from server
    	try 
    	{
    		Debug.debugWrite("caling httpClient.execute.");
    		if("POST".equals(requestMethod)){
	    		Debug.debugWrite("executing request with post " + httpPost.getRequestLine());
	    		response = httpclient.execute(httpPost);
    		}
    		else{
	    		Debug.debugWrite("executing request with get" + httpGet.getRequestLine());
	    		response = httpclient.execute(httpGet);
	    	}
    	} catch (ClientProtocolException cpe) {
    		cpe.printStackTrace();
    		status = 5;
            exception = cpe;
    	} catch (IOException IOex) {
    		IOex.printStackTrace();
    		status = 5;
            exception = IOex;
		}
		Debug.debugWrite("leaving write");
    }

	/**
	 * Does nothing. Timeouts surface from execute through the connection and socket timeouts set
	 * in openConnection.
	 */
	@Override
	protected void processTimeout(int anErrorNumber, int aMessageNumber, int aLastKnownStatus) {
       return;
	}

	@Override
	protected void cleanUp()
	{

		// Steps run in order: close streams, consume the entity, shut down the connection manager,
		// then restore Wi-Fi. A Throwable while closing or consuming is only logged, and the
		// connection manager is still shut down and Wi-Fi turned back on.
		try 
		{
			if (is != null)
				is.close();
			if (os != null)
				os.close();
			if (response != null && response.getEntity() != null)
	            response.getEntity().consumeContent();
		} 
	    catch (Throwable t) 
	    {
	        t.printStackTrace();
	        Debug.debugWrite("Exception in clean up:" + t.toString());
	    }
		try 
		{
			if(httpclient != null)
				httpclient.getConnectionManager().shutdown(); 
			if(ConfigurationManager.androidUseProxy.get()){
				if(wifiWasOn){
					AndroidPlatformProvider platFormProvider = (AndroidPlatformProvider) Application.getPlatformProvider();
					platFormProvider.turnOnWIFI();
				}
			}
		} 
	    catch (Throwable t) 
	    {
	        t.printStackTrace();
	        Debug.debugWrite("Exception in clean up:" + t.toString());
	    }
	}
	
    public void setRelativePath( final String relativePath )
    {
        this.relativePath = relativePath;
    }
    
    /**
     * This only takes effect if called before openConnection. Hashtable throws
     * NullPointerException for a null key or value.
     */
    public void setRequestProperty(String key, String value) {
    	properties.put(key, value);
    }
    
    protected void readHeaderFields()
    {
    	// Rebuilt on every read. If a header name repeats, the later value overwrites the earlier
    	// one.
    	headerFields = new Hashtable();
    	if(response == null)
    		return;
    	Header[] headers = response.getAllHeaders();
    	if(headers == null)
    		return;
    	for(int i=0; i < headers.length; i++){
    		headerFields.put(headers[i].getName(), headers[i].getValue());
    	}
    }

	/**
	 * Returns the header fields for this connection 
	 * @return connection header fields
	 * @throws IOException
	 */
	public Hashtable getHeaders() throws IOException 
	{
		return headerFields;
	}

	/**
	 * Returns the header fields value for the specified header field 
	 * @param headerFieldName the name of the header field
	 * @return the value of the specified header field or null if it doesn't exists
	 * @throws IOException
	 */
	public String getHeaderField(String headerFieldName) throws IOException 
	{
		// This reads the first header with this name from the response, while getHeaders keeps the
		// last one read.
		return (response == null || response.getFirstHeader(headerFieldName) == null ? 
				null : 
				response.getFirstHeader(headerFieldName).getValue());
	}

	/**
	 * Returns the HTTP status code of the response.
	 * @return the status code, or -1 if there is no response
	 * @throws IOException
	 */
	public int getResponseCode() throws IOException 
	{
		// Returns -1 when no response has been received.
		return (response == null || response.getStatusLine() == null ? 
				-1 : 
				response.getStatusLine().getStatusCode());
	}

	/**
	 * Returns the response body as a string.
	 * @return the response body as a string.	
	 * @throws IOException
	 */	
	public String getResponseMessage() throws IOException 
	{
		// Needs a response, otherwise this throws NullPointerException. The body is decoded as
		// UTF-8.
		return getResponse(response.getEntity());
	}
	
	/**
	 * Sets the method for the URL request, e.g. GET or POST
	 * @param aRequestMethod
	 * @throws IOException
	 */
	public void setRequestMethod(String aRequestMethod) throws IOException 
	{
		requestMethod = aRequestMethod;
	}

	/**
	 * Sets the connection string
	 * @param connectionString that will be appended to the server URI
	 */
	public void setConnectionString(String connectionString)
	{
		this.connectionString = connectionString;
	}
	
	/**
	 * Gets the connection string
	 * @return connectionString that will be appended to the server URI
	 */
	public String getConnectionString()
	{
		return connectionString;
	}
	
	 
	/**
	 * The buffer is sized from Content-Length, or 1024 when that is unknown or at most 1. Each
	 * read takes up to length - 1 chars: Content-Length 5000 gives reads of up to 4999. On
	 * IOException this returns "".
	 */
	private String getResponse(HttpEntity entity) 
		{
			String response = "";
			try 
			{
				int length = 0;
				length = (int) entity.getContentLength();
				// unknown or tiny content length: fall back to a fixed buffer size
				if (length <= 1)
					length = 1024;
				StringBuffer sb = new StringBuffer(length);
				InputStreamReader isr = new InputStreamReader(entity.getContent(),"UTF-8");
				char []buff = new char[length];
				int cnt;
				while ((cnt = isr.read(buff, 0, length - 1)) > 0) 
				{
					sb.append(buff, 0, cnt);
				}
				response = sb.toString();
				isr.close();	
			} 
			catch (IOException ioe)
			{
				ioe.printStackTrace();
			}
			
			return response;
		}
}
