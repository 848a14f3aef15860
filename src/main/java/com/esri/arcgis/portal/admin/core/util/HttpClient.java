/*
 * Static helpers send GET, form POST and multipart POST requests through Apache HttpClient, buffer
 * each 200 response fully into memory, and check JSON responses for error markers. get, post and
 * postFiles each obtain a fresh client from getNewHttpClient and shut its connection manager down
 * in a finally block, so no connection state is shared between calls. The body is copied into a
 * byte array before that shutdown, which keeps the returned stream readable afterwards. Message
 * texts and several JSON keys come from the STRINGS table, which is filled once when the class is
 * initialized.
 */
package com.esri.arcgis.portal.admin.core.util;

import org.json.JSONArray;
import org.json.JSONObject;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.StreamUtil;
import com.esri.commons.web.rest.HttpException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;

/**
 * <p>
 * HttpClient: is a "simple program" for making a GET or a POST request and optionally posting
 * files to a http server. A http status of 200 always indicates success.
 */
public class HttpClient {


	/**
	 * Only postFiles reads this value, setting it as a request parameter on the multipart POST;
	 * the other methods don't use it.
	 */
	public static final int CONNECTION_TIMEOUT = 5000;
    /**
     * Before work with this HttpClient, this method checks
     * that you can reach the url.
     * @param url the target server
     * @return true if you can access this server; false if you cannot.
     */
    public static boolean isURLAlive(String url) {
        // A null URL is reported as unreachable instead of letting new URL throw.
        if (url == null) {
            return false;
        }

        HttpGet getMethod = null;
        DefaultHttpClient httpClient = null;
        boolean isReached = false;
        try {
            URL theURL = new URL(url);
            // URLs whose protocol matches STRINGS[36] are probed with a plain URLConnection, where
            // reaching connect() without an exception counts as alive; all other protocols go
            // through an Apache client.
            if (theURL.getProtocol().toLowerCase().equals(STRINGS[36])) {
                URLConnection urlc = theURL.openConnection();
                urlc.connect();
                isReached = true;
            } else {
                getMethod = new HttpGet(url);
                httpClient = HttpClient.getNewHttpClient(url);
                // Any response counts as reachable, whatever its status; only an exception leaves
                // isReached false.
                HttpResponse response = httpClient.execute(getMethod);
                isReached = true;
                response.getEntity();
                // Returning inside try still runs the finally block, so the client is shut down on
                // this path too.
                return isReached;
            }
        } catch (Exception e) {
            // Every failure, a malformed URL included, is swallowed and yields false; aborting
            // releases the pending request.
            if (getMethod != null) {
                getMethod.abort();
            }
        } finally {
            if (httpClient != null) {
                httpClient.getConnectionManager().shutdown();
            }
        }
        return isReached;
    }
 
    /**
     * Makes a GET request to a server and sends optional
     * parameters.
     * @param url target server
     * @param parameters sent to the server as querystring
     * @param headers sent to the server in the header
     * @return inputstream from the http response.
     */
    public static InputStream get(String url,
    		Map<String, String> parameters, Map<String, String> headers) {
        DefaultHttpClient  httpClient = null;
        InputStream is = null;
        try {
            httpClient = HttpClient.getNewHttpClient(url);

            // Each pair is URL-encoded and followed by '&', so {a: "1 2"} gives "a=1+2&" and the
            // URL becomes url?a=1+2&; with no parameters the URL still ends in '?'.
            String qs = "";
            if(parameters != null) {
                Set<String> keys = parameters.keySet();
                for(String key : keys) {
                    qs += URLEncoder.encode(key, "UTF-8") + "="
                             + URLEncoder.encode(parameters.get(key), "UTF-8") + "&";
                }
            }
            // Precondition: url carries no query of its own, because '?' is appended
            // unconditionally.
            url = url + "?" + qs;
            HttpGet getMethod = new HttpGet(url);

            if(headers != null) {
                Set<String> keys = headers.keySet();
                for(String key : keys) {
                	getMethod.setHeader(key, headers.get(key));
                }
            }
            HttpResponse response = httpClient.execute(getMethod);
            
            int status = response.getStatusLine().getStatusCode();

            // Any status other than 200, other 2xx codes included, becomes an exception naming the
            // status and URL, which the catch below wraps.
            if(status != HttpStatus.SC_OK) {
                throw new Exception(STRINGS[33] + status
                        + STRINGS[34] + url);
            }
            // The whole body must be read here because the finally block shuts the connection
            // manager down before the caller reads the stream.
            byte[] bytes = StreamUtil.readBytesFromStream(response.getEntity().getContent());
            is = new ByteArrayInputStream( bytes );

        } catch(Exception e) {
            // Every failure, the non-200 case included, leaves as an unchecked RuntimeException
            // carrying the original cause.
            throw new RuntimeException(e);
        } finally {
            if(httpClient != null) {
                httpClient.getConnectionManager().shutdown();
            }
        }

        return is;
    }

    /**
     * Makes a post request and returns the response in
     * a input stream.
     * @param url target server
     * @param parameters name-value pairs
     * @param headers sent to the server in the header
     * @return an inputstream with the response from the response.
     */
    public static InputStream post(String url,
    		Map<String, String> parameters, Map<String, String> headers) {
        DefaultHttpClient httpClient = null;
        InputStream is = null;
        try {
            httpClient = HttpClient.getNewHttpClient(url);

            HttpPost postMethod = new HttpPost(url);

            if(headers != null) {
                Set<String> keys = headers.keySet();
                for(String key : keys) {
                    postMethod.setHeader(key, headers.get(key));
                }
            }

            // Parameters become an application/x-www-form-urlencoded body in UTF-8; when
            // parameters is null no entity is set and the POST has an empty body.
            List<NameValuePair> qparams = new ArrayList<NameValuePair>();

            if( parameters != null) {
                Set<String> keys = parameters.keySet();
                for(String key : keys) {
                    qparams.add(new BasicNameValuePair(key, parameters.get(key)));
                }

                UrlEncodedFormEntity formParams = new UrlEncodedFormEntity(qparams,"UTF-8");
                postMethod.setEntity(formParams);
            }

            HttpResponse response = httpClient.execute(postMethod);

            int status = response.getStatusLine().getStatusCode();

            // The same 200-only rule and full buffering as in get apply here.
            if(status != HttpStatus.SC_OK) {
                throw new Exception(STRINGS[1] + status
                        + STRINGS[2] + url);
            }
            byte[] bytes = StreamUtil.readBytesFromStream(response.getEntity().getContent());
            is = new ByteArrayInputStream( bytes );
        } catch(Exception e) {
            throw new RuntimeException(e);
        } finally {
            if(httpClient != null) {
                httpClient.getConnectionManager().shutdown();
            }
        }
        return is;
    }

    /**
     * Makes a multipart-post request to a server.
     * If props has no entry under the default key, a default value is added for it.
     * @param url target server
     * @param filesToPost key=part name; value=local path to file
     * @param props string parts; key=part name; value=part content
     * @param headers used to add headers to the multipart-request object.
     * @return an inputstream with the response from the response.
     * @throws Exception if the http client cannot be created or the status is not 200
     */
    public static InputStream postFiles(String url, 
            Map<String, String> filesToPost, 
            Map<String, String> props, 
            Map<String, String> headers) throws Exception {
        DefaultHttpClient httpClient = null;
        InputStream is = null;
        try {
            // A null map is replaced so the default part can be added; a caller's non-null map is
            // modified in place and keeps the added entry afterwards.
            if(props == null) {
                props = new HashMap<String, String>();
            }
            // The default string part is added under this fixed key only when the caller hasn't
            // supplied one, so a caller value takes precedence.
            if(!props.containsKey("")) {
                props.put("", STRINGS[38]);
            }

            httpClient = HttpClient.getNewHttpClient(url);

            HttpPost postMethod = new HttpPost(url);

            if(headers != null) {
                Set<String> keys = headers.keySet();
                for(String key : keys) {
                    postMethod.setHeader(key, headers.get(key));
                }
            }

            // CONNECTION_TIMEOUT is attached under the parameter name held in STRINGS[37].
            postMethod.getParams().setParameter(STRINGS[37], new Integer(CONNECTION_TIMEOUT));

            MultipartEntity formParams = new MultipartEntity();

            // Each entry becomes a file part named by its key; the path isn't checked before the
            // request is sent.
            if( filesToPost != null) {
                Set<String> keys = filesToPost.keySet();
                for(String key : keys) {
                    String filePath = filesToPost.get(key);
                    FileBody body = new FileBody(new File(filePath));
                    formParams.addPart(key, body);
                }
            }

            // props is non-null here after the substitution above, so every string part, the
            // default one included, is added after the file parts.
            if( props != null) {
                Set<String> keys = props.keySet();
                for(String key : keys) {
                    StringBody body = new StringBody(props.get(key));
                    formParams.addPart(key, body);
                }
            }

            postMethod.setEntity(formParams);

            HttpResponse response = httpClient.execute(postMethod);

            int status = response.getStatusLine().getStatusCode();
            if(status != HttpStatus.SC_OK) {
                throw new Exception(STRINGS[39] + status
                        + STRINGS[40] + url);
            }
            byte[] bytes = StreamUtil.readBytesFromStream(response.getEntity().getContent());
            is = new ByteArrayInputStream( bytes );
        } catch(IOException e) {
            throw new RuntimeException(e);
        } finally {
            if(httpClient != null) {
                httpClient.getConnectionManager().shutdown();
            }
        }
        return is;
    }
    
    /**
     * Builds a new client on every call; the caller owns it and must shut its connection manager
     * down. Protocol http, in any case, gets a default client, and every other protocol is set up
     * as https.
     */
    public static DefaultHttpClient getNewHttpClient(String url) throws MalformedURLException, KeyManagementException, NoSuchAlgorithmException {
    	Args.checkForNull(url);
    	URL urlObject = new URL(url);
	   	if (urlObject.getProtocol().equalsIgnoreCase("http")) {
			return new DefaultHttpClient();
		}
	   	SSLContext ctx = SSLContext.getInstance("TLS");
	   	// Null key and trust managers make the TLS context fall back to the JVM defaults, so
	   	// server certificates are checked against the default trust store.
	   	ctx.init(null, null, new SecureRandom());
	   	SSLSocketFactory ssf = new SSLSocketFactory(ctx, SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
	   	int port = urlObject.getPort() != -1 ? urlObject
								.getPort() : urlObject.getDefaultPort();
	   	// Only this one https scheme is registered with the connection manager.
	   	Scheme sch = new Scheme("https", port,
											ssf);
	   	SchemeRegistry sr = new SchemeRegistry();
	   	sr.register(sch);
	   	// A thread-safe manager is built over the registry so the client's connections use this
	   	// scheme.
	   	ClientConnectionManager cm = new ThreadSafeClientConnManager(sr);
	   	return new DefaultHttpClient(cm);
	 }
 

    /**
     * Throws when a JSON response signals failure and returns normally otherwise: a status of
     * "error" in any case; or, with no status field but a STRINGS[6] key, a false boolean under
     * STRINGS[21]; or, if neither check threw, any error object. componentName is embedded in each
     * message.
     */
    public static void assertResponseSuccess(JSONObject response, String componentName) throws Exception {
		try {
	        StringBuilder sb = new StringBuilder();
	        if (response.has("status")) {
	        	if (response.getString("status").equalsIgnoreCase("error")) {
	        		sb.append(STRINGS[14]);
	        		// A messages array, when present, replaces the default text appended just
	        		// above with its elements joined without separators, so ["a","b"] yields "ab".
	        		JSONArray jArray = response.optJSONArray("messages");
	        		if (jArray != null) {
	        			sb = new StringBuilder();
	        			for (int i = 0; i < jArray.length(); i++) {
							sb.append(jArray.get(i));
						}
	        		}
	        		throw new Exception(STRINGS[10] + componentName + STRINGS[20] + sb.toString());
	        	}
	        } else {
	        	if (response.has(STRINGS[6])) {
	        		// getBoolean throws a JSONException when the value is missing or not boolean,
	        		// and that exception leaves through the catch below unchanged.
	        		if (!response.getBoolean(STRINGS[21])) {
	        			sb.append(STRINGS[11]);
	        			JSONArray jArray = response.optJSONArray(STRINGS[7]);
	            		if (jArray != null) {
	            			sb = new StringBuilder();
	            			for (int i = 0; i < jArray.length(); i++) {
								sb.append(jArray.get(i));
							}
	            		}
	            		throw new Exception(STRINGS[18] + componentName + STRINGS[17] + sb.toString());
	        		}
				}
			}
	        if (response.has("error")) {
	        	JSONObject jObject = response.getJSONObject("error");
	        	String title = jObject.optString("message");
	        	// optString gives an empty string for a missing key, so {message: "Bad"} without
	        	// details produces "Bad " with a trailing space.
	        	String description = title +" "+ jObject.optString("details");
	        	if (description == null) {
	        		description = STRINGS[13];
	        	}
	        	throw new Exception(STRINGS[8] + componentName + STRINGS[15] + description );
	        }
		} catch (Exception e) {
			throw e;
		}
	  }

	/**
	 * Converts the error object of a JSON response into an HttpException carrying its code,
	 * message and details. It returns null when there is no error object, when the code is absent
	 * or zero, or when reading throws, which includes a null argument.
	 */
	public static HttpException getHttpException(JSONObject thePortalResp) {
		try {
			if (!thePortalResp.has("error")) {
				return null;
			}
			JSONObject errorObject = thePortalResp.getJSONObject("error");
			// optInt yields 0 for a missing or non-numeric code, which the check below treats as
			// no error.
			int errorCode = errorObject.optInt("code");
			// The explicit null default lets a missing message be replaced by STRINGS[26].
			String description = errorObject.optString("message", null);
			String details = errorObject.optString("details");
			if (description == null) {
				description = STRINGS[26];
			}
			if (errorCode == 0) {
				return null;
			}
			return new HttpException(errorCode,description,null,new String[]{details});
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * All methods index this table by fixed positions, so entries must keep their order.
	 */
	private static final String[] STRINGS;
	static {
		// Encoded literals, decoded with a rotating XOR key.
		final String[] encoded = {
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			""
		};
		final String[] decoded = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++) {
			final char[] chars = encoded[i].toCharArray();
			// Each literal is decoded in its own char array copy, so the encoded table itself is
			// not altered.
			for (int pos = 0; pos < chars.length; pos++) {
				chars[pos] = (char) (chars[pos] ^ xorKey(pos));
			}
			// intern() makes each decoded value the pooled instance shared with equal string
			// literals.
			decoded[i] = new String(chars).intern();
		}
		STRINGS = decoded;
	}

	/**
	 * The key cycles with period five over the character index: position 7 gives 7 % 5 = 2 and key
	 * 35, position 10 gives 0 and key 121. pos is never negative here, so the default case covers
	 * only remainder 4.
	 */
	private static int xorKey(int pos) {
		switch (pos % 5) {
		case 0:
			return 121;
		case 1:
			return 98;
		case 2:
			return 35;
		case 3:
			return 121;
		default:
			return 106;
		}
	}

	}
