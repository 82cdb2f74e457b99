/*
 * Opens HTTP GET streams through Apache HttpClient, with optional basic credentials, a proxy taken
 * from the app config, gzip decoding, and a file name taken from Content-disposition or from the
 * path of the request that was sent. Every connection goes through one cookie store. That store
 * loads saved cookies from a binary file in the config directory on first use and writes them back
 * when Close is called. Downloads run in ZXDownloadTask. It checks whether an existing target is
 * fresh enough, streams into a temp file in the download cache, renames that file to the target,
 * and then lets each listener process it before the success, cancel or error callbacks run. A
 * request for a URL that is already registered, compared case-insensitively through a CRC32, adds
 * its listener to the running task. A 401 answer prompts for a login and retries, and credentials
 * that worked are remembered per host.
 */
package CaldeNor.ZXReader.ZXCommon;

import CaldeNor.ZXReader.R;
import CaldeNor.ZXReader.ZXCommon.ZXAsyncTask.ZXCancelableAsyncTask;
import CaldeNor.ZXReader.ZXDialogsHelper.ZXDialogHelper;
import CaldeNor.ZXReader.ZXDialogsHelper.ZXInputLoginPwdListener;
import CaldeNor.ZXReader.ZXDialogsHelper.ZXLoginPwd;
import CaldeNor.ZXReader.ZXFileUtils;
import CaldeNor.ZXReader.ZXInterfaces.ZXINetwork;
import CaldeNor.ZXReader.ZXReader2.ZXApp;
import CaldeNor.ZXReader.ZXUtils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CookieStore;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.RequestWrapper;
import org.apache.http.impl.cookie.BasicClientCookie2;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;

public class ZXNetwork implements ZXINetwork {
	
	/**
	 * Fallback reason phrases by status code, filled on the first connection and used only when
	 * the response carries no reason phrase.
	 */
	private Hashtable<Integer, String> iHttpCodes;
	/**
	 * One cookie store per ZXNetwork instance, bound to every request's context so cookies carry
	 * across connections; only Close saves it to disk.
	 */
	private ZXCookieStore iCookieStore = new ZXCookieStore();

	/***************************************************************************
	 * 
	 * OpenHttpConnectionE
	 * 
	 **************************************************************************/

	@Override
	public InputStream OpenHttpConnectionE(String urlString,
			ZXString aOutFilename, ZXLong aOutLength) throws Exception {
		// Empty login and password count as no credentials in the full overload.
		return OpenHttpConnectionE(urlString, "", "", aOutFilename, aOutLength);
	}

	@Override
	public InputStream OpenHttpConnectionE(String urlString, String aLogin,
			String aPwd, ZXString aOutFilename, ZXLong aOutLength)
			throws Exception {
		// A null proxy with port -1 means no explicit proxy, though an enabled proxy from the
		// config still overrides these in the full overload.
		return OpenHttpConnectionE(urlString, aLogin, aPwd, null, -1,
				aOutFilename, aOutLength);
	}

	@Override
	public InputStream OpenHttpConnectionE(String urlString, String aLogin,
			String aPwd, String aProxy, int aProxyPort, ZXString aOutFilename,
			ZXLong aOutLength) throws Exception {
		// file name and length can be NULL

		ZXBool hov = new ZXBool(false);
		// hov is set by the config to say whether the proxy is enabled; when it is and non-empty,
		// it replaces any proxy passed by the caller.
		String proxy = ZXApp.Config().OpdsProxy(hov);
		if (hov.Val && proxy.length() != 0) {
			try {
				// Splits host and port at the last colon; with no colon or a trailing colon the
				// whole string becomes the host and port 80 is used, e.g. "proxyhost:3128" gives
				// host "proxyhost" and port 3128.
				int p = proxy.lastIndexOf(':');
				if (p == -1 || p == proxy.length() - 1) {
					aProxy = proxy;
					aProxyPort = 80;
				} else {
					aProxy = proxy.substring(0, p);
					aProxyPort = Integer.parseInt(proxy.substring(p + 1));
				}
			} catch (Exception e) {
				// A non-numeric port makes parseInt throw, which is reported as a message naming
				// the configured proxy.
				throw new ZXMessageException("Wrong proxy: " + proxy);
			}
		}

		if (iHttpCodes == null) {
			iHttpCodes = new Hashtable<Integer, String>();

			iHttpCodes.put(401, "unauthorized ");
			iHttpCodes.put(402, "payment required");
			iHttpCodes.put(403, "forbidden");
			iHttpCodes.put(404, "not found");

			iHttpCodes.put(500, "internal server error");
			iHttpCodes.put(502, "bad gateway");
		}

		try {

			// -1 means unknown length; it stays -1 if the request fails.
			if (aOutLength != null)
				aOutLength.Val = -1;

			HttpParams httpParameters = new BasicHttpParams();
			// Set the timeout in milliseconds until a connection is
			// established.
			int timeoutConnection = 7000;
			// Only the connect timeout is set on these parameters.
			HttpConnectionParams.setConnectionTimeout(httpParameters,
					timeoutConnection);

			// A new client is made per call; its connection manager is shut down on a non-200
			// answer or when the returned stream is closed, so the caller must close the stream.
			final DefaultHttpClient client = new DefaultHttpClient(httpParameters);

			boolean isLogin = aLogin != null && aLogin.length() != 0;

			// Credentials are registered for any host and port, so they are offered to whichever
			// server challenges during this request.
			if (isLogin) {
				CredentialsProvider credProvider = new BasicCredentialsProvider();
				AuthScope authScope = new AuthScope(AuthScope.ANY_HOST,
						AuthScope.ANY_PORT);
				UsernamePasswordCredentials cred = new UsernamePasswordCredentials(
						aLogin, aPwd);
				credProvider.setCredentials(authScope, cred);
				client.setCredentialsProvider(credProvider);
			}

			if (aProxy != null && aProxy.length() != 0) {
				HttpHost httpproxy = new HttpHost(aProxy, aProxyPort);
				client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY,
						httpproxy);
			}

			HttpGet get = new HttpGet(urlString);
			HttpContext context = new BasicHttpContext();
			// Binding the shared store per request sends cookies kept from earlier responses and
			// keeps the new ones.
			context.setAttribute(ClientContext.COOKIE_STORE, iCookieStore);
			
			HttpResponse response = client.execute(get, context);

			StatusLine sl = response.getStatusLine();

			int code = sl.getStatusCode();

			// Any status other than 200, other 2xx codes included, is an error; the code travels
			// in the exception so the download task can react to 401.
			if (code != 200) { // code .. HttpStatus.SC_OK
				client.getConnectionManager().shutdown();
				String desc = sl.getReasonPhrase();
				// The server's reason phrase is preferred, then the table; e.g. 404 with an empty
				// phrase gives the URL, a line break and "404 - not found", while 418 with none
				// gives just the URL, a line break and "418".
				if (desc == null || desc.length() == 0) {
					desc = iHttpCodes.get(code);
					if (desc == null)
						throw new ZXMessageException(
								urlString + "\r\n" + code, code);
				}
				throw new ZXMessageException(urlString + "\r\n" + code + " - "
						+ desc, code);
			} else {

				/* get header Content-disposition: */

				HttpEntity entity = response.getEntity();
				if (aOutLength != null)
					aOutLength.Val = Math.max(-1, entity.getContentLength());

				InputStream is = entity.getContent();

				Header contentEncoding = response.getFirstHeader("Content-Encoding");
				// Only a gzip Content-Encoding is decoded; other encodings are passed through as
				// received.
				if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
					is = new GZIPInputStream(is);
				}

				is = new FilterInputStream(is) {
					@Override
					public void close() throws IOException {
						try {
							super.close();
						} finally {
							client.getConnectionManager().shutdown();
						}
					}
				};

				// A file name is derived only when the caller passes a holder for it.
				if (aOutFilename != null) {
					Header hdr = response.getFirstHeader("Content-disposition");

					if (hdr != null) {
						// Only an attachment element supplies the name, reduced to its base name;
						// a later attachment element overwrites an earlier one.
						for (HeaderElement el : hdr.getElements()) {
							if (el.getName().equalsIgnoreCase("attachment")) {
								NameValuePair nvp = el
										.getParameterByName("filename");
								if (nvp != null)
									aOutFilename.Val = _BaseName(nvp.getValue());
							}
						}
					}

					if (aOutFilename.Val == null
							|| aOutFilename.Val.length() == 0) {
						// name from the path of the request actually sent,
						// taken from the context after execute

						Object obj = context
								.getAttribute(ExecutionContext.HTTP_REQUEST);
						RequestWrapper wr = (RequestWrapper) obj;

						// _BaseName strips any remaining slash or backslash prefix and turns "."
						// or ".." into an empty string.
						aOutFilename.Val = _BaseName(ZXFileUtils
								.FileNameExt(wr.getURI().getPath()));
					}
				}

				return is;
			}
		} catch (Exception ex) {
			// Messages already built above, such as the status error, pass through unchanged; any
			// other failure becomes the cannot-connect text plus the exception class and message.
			if (ex instanceof ZXMessageException)
				throw ex;

			throw new ZXMessageException(ZXApp.Strings().Get(
					R.string.cant_connect)
					+ "\r\n(" + ex.getClass() + ": " + ex.getMessage() + ")");
		}
	}

	/**
	 * Keeps the text after the last forward or back slash; e.g. "a/b\c.txt" gives "c.txt", "dir/"
	 * gives an empty string, and "." or ".." also become empty.
	 */
	private static String _BaseName(String aName) {
		if (aName == null)
			return null;
		int p = Math.max(aName.lastIndexOf('/'), aName.lastIndexOf('\\'));
		String name = aName.substring(p + 1);
		if (name.equals(".") || name.equals(".."))
			return "";
		return name;
	}

	@Override
	public void Close() {
		// Until this is called, cookies received since start exist only in memory.
		iCookieStore.SaveCookies();
	}

	@Override
	public boolean IsConnected() {
		// True only when an active network exists and reports connected.
		ConnectivityManager mngr = (ConnectivityManager) ZXApp.Context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = mngr.getActiveNetworkInfo();
		return ni != null && ni.isConnected();
	}

	@Override
	public boolean IsWIFI() {
		ConnectivityManager mngr = (ConnectivityManager) ZXApp.Context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = mngr.getActiveNetworkInfo();
		// Only the active network is checked, so Wi-Fi counts only while it is the active
		// connection.
		return ni != null && ni.isConnected() && ni.getType() == ConnectivityManager.TYPE_WIFI;
	}

	@Override
	public String URLToFull(String aUrl, String aBaseUrl) {
		aUrl = aUrl.replace("http:///", "");
		try {
			// A URL with both protocol and host is returned unchanged; anything that fails to
			// parse falls through to resolution against the base.
			URL url = new URL(aUrl);
			String pr = url.getProtocol();
			if (pr.length() != 0) {
				String h = url.getHost();
				if (h.length() != 0)
					return aUrl;
			}
		} catch (MalformedURLException e) {}

		// treat aUrl as a path on the base host

		try {
			URL urlBase = new URL(aBaseUrl);
			// Relative paths are resolved against the base's directory and reduced to path plus
			// query by getFile; e.g. with a base path /cat/index.xml, "b.xml" becomes /cat/b.xml.
			if (!aUrl.startsWith("/"))
				aUrl = new URL(urlBase, aUrl).getFile();
			// Rebuilds the URL from the base's protocol, host and port with the new path; if the
			// base fails to parse, aUrl is returned as it stands after the edits so far.
			URL url = new URL(urlBase.getProtocol(), urlBase.getHost(), urlBase.getPort(), aUrl);
			aUrl = url.toExternalForm();

		} catch (MalformedURLException e) {}

		return aUrl;
	}

	/***************************************************************************
	 * 
	 * Async
	 * 
	 **************************************************************************/

	/**
	 * Downloads file with target==Dir (URL WithProgressDlg UseExisting)
	 */

	@Override
	public void DownloadToDir(boolean aWithProgressDlg, String aURL,
			String aDir, boolean aUseExisting,
			int aHoursAgeForReDownload, byte[] aBuf8, ZXDownloadListener aListener) {

		// The task stores this instance in a static field, so it becomes the network used by all
		// download tasks.
		ZXDownloadTask.DownloadToDir(this, aWithProgressDlg, aURL, aDir, aUseExisting,
				aHoursAgeForReDownload, aBuf8, aListener);
	}

	/**
	 * Downloads file with target==filename with processing in thread
	 * (URL WithProgressDlg UseExisting)
	 */

	@Override
	public void DownloadToFile(boolean aWithProgressDlg, String aURL,
			String aFilename, boolean aUseExisting, int aHoursAgeForReDownload, byte[] aBuf8,
			ZXDownloadListener aListener) {

		ZXDownloadTask.DownloadToFile(this, aWithProgressDlg, aURL, aFilename, aUseExisting,
				aHoursAgeForReDownload, aBuf8, aListener);
	}

	@Override
	public void DownloadToFile(boolean aWithProgressDlg, boolean aShowErrors, String aURL,
			String aFilename, boolean aUseExisting, int aHoursAgeForReDownload, byte[] aBuf8,
			ZXDownloadListener aListener) {

		// aShowErrors decides whether a failure is shown in a message dialog; the overload above
		// always passes true.
		ZXDownloadTask.DownloadToFile(this, aWithProgressDlg, aShowErrors, aURL, aFilename,
				aUseExisting, aHoursAgeForReDownload, aBuf8, aListener);
	}

	@Override
	public void Stop(String aUrl) {
		// The URL is matched the same case-insensitive way the task was registered; an
		// unregistered URL does nothing.
		ZXDownloadTask.Stop(aUrl);
	}

	// --------------------------------------------------------------------------------------------

	private class ZXCookieStore implements CookieStore {
		
		/**
		 * Null until first access; every public method reaches the list through _Cookies, which
		 * loads it from disk.
		 */
		private ArrayList<Cookie> iCookies = null;
		/**
		 * Set by every change to the list; SaveCookies writes nothing while it is false.
		 */
		private boolean iChanged = false;
	
	    @Override
		public synchronized void addCookie(Cookie cookie) {
	    	// Removes any stored cookie with the same domain, path and name, compared
	    	// case-insensitively, so the new cookie supersedes it; the backward scan keeps indexes
	    	// valid while removing.
	    	ArrayList<Cookie> cs = _Cookies();
	    	for (int i = cs.size() - 1; i >= 0; i--) {
	    		Cookie c = cs.get(i);
	    		if (c.getDomain().equalsIgnoreCase(cookie.getDomain()) &&
	    				c.getPath().equalsIgnoreCase(cookie.getPath()) &&
	    				c.getName().equalsIgnoreCase(cookie.getName()))
	    			cs.remove(i);
	    	}
	    	_Cookies().add(cookie);
	    	iChanged = true;
	    }
	 
	    @Override
		public synchronized void clear() {
	    	_Cookies().clear();
	    	iChanged = true;
	    }
	    
	    @Override
		public synchronized boolean clearExpired(Date date) {
	    	boolean ret = false;
	    	ArrayList<Cookie> c = _Cookies();
	    	for (int i = c.size() - 1; i >= 0; i--) {
	    		if (c.get(i).isExpired(date)) {
	    			c.remove(i);
	    			iChanged = true;
	    			ret = true;
	    		}	    		
	    	}
	    	return ret;
	    }
	 
	    @Override
		public synchronized List<Cookie> getCookies() {
	    	// A copy is returned so the client can iterate it while other threads add cookies.
	    	return new ArrayList<Cookie>(_Cookies());
	    }
	    
	 
	    // --------
	    
		public synchronized void SaveCookies() {
			
			// Record layout per persistent cookie: domain, path, name and value, each as a 2-byte
			// length plus UTF-8 bytes, then an 8-byte expiry in milliseconds, a secure byte, a
			// port-count byte and 4 bytes per port; session cookies are not written.
			if (iChanged) {
				String configDir = ZXApp.Config().ConfigDir();
		        try {
	                String filename = configDir + "cookies.171";
	                // The first pass sizes the buffer exactly for the second pass; e.g. domain
	                // "a.b", path "/", name "id", value "42" with no ports needs 5+3+4+4+8+1+1 =
	                // 26 bytes.
	                int l = 0;
	                for (Cookie c : iCookies) {
	                	if (c.isPersistent()) {
		                	byte [] str = c.getDomain().getBytes("UTF-8");
		                	l += 2 + str.length;
		                	l += 2 + c.getPath().getBytes("UTF-8").length;
		                	l += 2 + c.getName().getBytes("UTF-8").length;
		                	
		                	l += 2 + c.getValue().getBytes("UTF-8").length;
		                	
		                	l += 8;
		            		l += 1; // secure
		            		l += 1; // ports cnt
		                	
		            		if (c.getPorts() != null)
		            			l += 4 * c.getPorts().length; // ports
	                	}
	                }
	                byte [] buf = new byte[l];
	                int p = 0;
	                for (Cookie c : iCookies) {
	                	if (c.isPersistent()) {
		                	byte [] str = c.getDomain().getBytes("UTF-8");
		                	ZXUtils.ToByteArray((short)str.length, buf, p);
		                	p += 2;
		                	System.arraycopy(str, 0, buf, p, str.length);
		                	p += str.length;

		                	str = c.getPath().getBytes("UTF-8");
		                	ZXUtils.ToByteArray((short)str.length, buf, p);
		                	p += 2;
		                	System.arraycopy(str, 0, buf, p, str.length);
		                	p += str.length;

		                	str = c.getName().getBytes("UTF-8");
		                	ZXUtils.ToByteArray((short)str.length, buf, p);
		                	p += 2;
		                	System.arraycopy(str, 0, buf, p, str.length);
		                	p += str.length;
		                	
		                	str = c.getValue().getBytes("UTF-8");
		                	ZXUtils.ToByteArray((short)str.length, buf, p);
		                	p += 2;
		                	System.arraycopy(str, 0, buf, p, str.length);
		                	p += str.length;
		                	
		                	// Persistent cookies always have an expiry date, so getExpiryDate is
		                	// non-null here.
		                	ZXUtils.ToByteArray(c.getExpiryDate().getTime(), buf, p);
		                	p += 8;
		                	buf[p++] = (byte) (c.isSecure() ? 1 : 0);
		                	
		                	int [] ports = c.getPorts();
		                	buf[p++] = (byte) (ports == null ? 0 : ports.length);
		                	if (ports != null) {
		                		for (int port : ports) {
		                    		ZXUtils.ToByteArray(port, buf, p);
		                			p += 4;		                			
		                		}
		                	}
	                	}
	                }
	                // Writes the whole buffer to the file; any exception during the save is
	                // swallowed, so a failed save is silent.
	                RandomAccessFile file = ZXFileUtils.CreateFileE(filename);
	                file.write(buf);
	                file.close();
		        }
		        catch (Exception ex) {}
			}
		}
		
		private ArrayList<Cookie> _Cookies() {
			// Every caller holds the store's lock, so the load runs once even with concurrent
			// requests.
			if (iCookies == null) {
				iCookies = new ArrayList<Cookie>();
				// load
				try {
	                String filename = ZXApp.Config().ConfigDir() + "cookies.171";
	                if (ZXFileUtils.IsFileExists(filename)) {
		                RandomAccessFile file = ZXFileUtils.OpenFileE(filename, true);
		                // The whole file is read into memory; length then holds the count actually
		                // read.
		                int length = (int) file.length();
		                byte[] buf = new byte[length];
		                length = file.read(buf, 0, buf.length);
		                file.close();
		                
		                int p = 0;
		                boolean good;
		                // Parses records in the layout SaveCookies writes; each bound check stops
		                // at a truncated record and keeps only the complete records before it.
		                do {
		                	good = false;
		                	
		                	if (p+2 > length)
		                		break;
		                	
		                	int strLength = ZXUtils.ShortFromByteArray(buf, p);
		                	p += 2;
		                	if (p+strLength > length)
		                		break;
		                	String domain = new String(buf, p, strLength, "UTF-8");
		                	p += strLength;
		                	
		                	if (p+2 > length)
		                		break;
		                	strLength = ZXUtils.ShortFromByteArray(buf, p);
		                	p += 2;
		                	if (p+strLength > length)
		                		break;
		                	String path = new String(buf, p, strLength, "UTF-8");
		                	p += strLength;
		                	
		                	if (p+2 > length)
		                		break;
		                	strLength = ZXUtils.ShortFromByteArray(buf, p);
		                	p += 2;
		                	if (p+strLength > length)
		                		break;
		                	String name = new String(buf, p, strLength, "UTF-8");
		                	p += strLength;
		                	
		                	if (p+2 > length)
		                		break;
		                	strLength = ZXUtils.ShortFromByteArray(buf, p);
		                	p += 2;
		                	if (p+strLength > length)
		                		break;
		                	String value = new String(buf, p, strLength, "UTF-8");
		                	p += strLength;
		                	
		                	if (p+8 > length)
		                		break;
		                	long exp = ZXUtils.LongFromByteArray(buf, p);
		                	p += 8;
		                	
		                	if (p+1 > length)
		                		break;
		                	boolean isSecure = buf[p++] == 1;
		                	
		                	if (p+1 > length)
		                		break;
		                	int portsCnt = buf[p++];
		                	
		                	int [] ports = null;
		                	
		                	if (portsCnt != 0) {
		                		ports = new int[portsCnt];
		                		boolean needBreak = false;
			                	for (int i = 0; i < portsCnt; i++) {
			                		if (p+4 > length) {
			                			needBreak = true;
			                			break;
			                		}
			                		ports[i] = ZXUtils.IntFromByteArray(buf, p);
			                		p += 4;
			                	}
			                	if (needBreak)
			                		break;
		                	}
		                	
		                	// Only a record read to its end gets here, which lets the loop
		                	// continue with the next record.
		                	good = true;
		                	
		                	BasicClientCookie2 cookie = new BasicClientCookie2(name, value);
		                	
		                	cookie.setDomain(domain);
		                	cookie.setPath(path);
		                	if (ports != null)
		                		cookie.setPorts(ports);
		                	cookie.setExpiryDate(new Date(exp));
		                	cookie.setSecure(isSecure);
		                	// Not discarded plus an expiry date makes the cookie persistent again,
		                	// so the next save writes it.
		                	cookie.setDiscard(false);
		                	
		                	iCookies.add(cookie);	                	
		                } while (good);
	                }
		        }
		        catch (Exception ex) {
		        	// After a failure, iCookies keeps the records added before it, and loading is
		        	// not retried because the list is no longer null.
		        	ex.printStackTrace();
		        }
			}
			return iCookies;
		}
	}
	
	/***************************************************************************
	 * 
	 * ZXDownloadTask
	 * 
	 **************************************************************************/

	static class ZXDownloadTask extends ZXCancelableAsyncTask {

		/**
		 * Static, so the network from the most recent DownloadToDir or DownloadToFile call serves
		 * every task, including ones already running.
		 */
		private static ZXNetwork iNetwork;
		
		/**
		 * Holds each task from creation until _OnPostExecute; it is also the lock that makes
		 * lookup and registration atomic.
		 */
		private static ArrayList<ZXDownloadTask> iTaskStillDownloading = new ArrayList<ZXDownloadTask>();
		/**
		 * Credentials whose connection opened, keyed by host and reused by later downloads from
		 * that host.
		 */
		private static Hashtable<String, ZXLoginPwd> iHostLoginPwd = new Hashtable<String, ZXLoginPwd>();

		private Integer iIDUrl; // CRC32 of URL.ToUpper
		private ZXLoginPwd iLoginPwd;
		
		/**
		 * Passed to the base class's Stop when this task is stopped.
		 */
		private boolean iStartedFromUIThread;

		// save input
		boolean iInputWithProgressDlg, iInputTargetIsFile;
		boolean iInputUseExisting;
		int iInputHoursAgeForReDownload;
		String iInputURL, iInputTarget;
		byte[] iInputBuf8;
		ArrayList<ZXDownloadListener> iInputListeners = new ArrayList<ZXDownloadListener>(2);
		boolean iInputShowErrors;

		// output
		String iTarget; // not the same as iInputTarget
		/**
		 * Set to true just before listeners process the file, so an error raised from then on is
		 * flagged as a processing error.
		 */
		boolean iErrorWhileProcessing;
		/**
		 * Written by _NeedStop from another thread and polled by the copy loop.
		 */
		private volatile boolean iNeedStop;
		/**
		 * True only when the copy loop ended on a stop request; this selects the cancel callbacks
		 * in _OnPostExecute.
		 */
		private boolean iWasCancelled = false;

		// ----------------------------------------------------

		private ZXDownloadTask(boolean aWithProgressDlg, String aURL) {
			// With a progress dialog, the base class gets the downloading text and the URL as its
			// message; otherwise it gets null.
			super(aWithProgressDlg ? (ZXApp.Strings().Get(R.string.downloading) + "\r\n" + aURL)
					: null);
		}

		// does not stops
		private static ZXDownloadTask _FindStillDownloading(Integer aIDUrl) {
			// Java monitors are reentrant, so this works when _Init or _OnPostExecute already hold
			// the same lock.
			synchronized (iTaskStillDownloading) {
				for (ZXDownloadTask t : iTaskStillDownloading) {
					if (t.iIDUrl.equals(aIDUrl))
						return t;
				}
				return null;
			}
		}

		public static void DownloadToDir(ZXNetwork aNetwork, boolean aWithProgressDlg, String aURL,
				String aDir, boolean aUseExisting, int aHoursAgeForReDownload, byte[] aBuf8, ZXDownloadListener aListener) {
			// Sets the shared static network before the task is created.
			iNetwork = aNetwork;
			_Init(aWithProgressDlg, true, aURL, aDir, false,
					aUseExisting, aHoursAgeForReDownload, aBuf8, aListener);
		}

		public static void DownloadToFile(ZXNetwork aNetwork, boolean aWithProgressDlg, String aURL,
				String aFilename, boolean aUseExisting, int aHoursAgeForReDownload,
				byte[] aBuf8, ZXDownloadListener aListener) {
			// aShowErrors by default = true
			DownloadToFile(aNetwork, aWithProgressDlg, true, aURL, aFilename, aUseExisting, aHoursAgeForReDownload, aBuf8, aListener);
		}

		public static void DownloadToFile(ZXNetwork aNetwork, boolean aWithProgressDlg, boolean aShowErrors, String aURL,
				String aFilename, boolean aUseExisting, int aHoursAgeForReDownload, byte[] aBuf8,
				ZXDownloadListener aListener) {
			iNetwork = aNetwork;		            
			_Init(aWithProgressDlg, aShowErrors, aURL, aFilename, true,
					aUseExisting, aHoursAgeForReDownload, aBuf8, aListener);
		}

		private static void _Init(boolean aWithProgressDlg, boolean aShowErrors, String aURL,
				String aTarget, boolean aTargetIsFile, boolean aUseExisting,
				int aHoursAgeForReDownload, byte[] aBuf8, ZXDownloadListener aListener) {

			// Credentials that worked earlier for this host, or null if none.
			ZXLoginPwd loginPwd = iHostLoginPwd.get(_GetHost(aURL));
			
			_Init(aWithProgressDlg, aShowErrors, aURL, loginPwd, aTarget, aTargetIsFile, aUseExisting, aHoursAgeForReDownload, aBuf8, aListener);
		}
		
		private static String _GetHost(String aURL) {			
			try {
				// An unparsable URL is used as its own key.
				aURL = new URL(aURL).getHost();
			} catch (MalformedURLException e) {}
			
			return aURL; 
		}
		
		static void _Init(boolean aWithProgressDlg, boolean aShowErrors, String aURL, ZXLoginPwd aLoginPwd,
				String aTarget, boolean aTargetIsFile, boolean aUseExisting,
				int aHoursAgeForReDownload, byte[] aBuf8, ZXDownloadListener aListener) {

			boolean isUIThread;
			ZXDownloadTask task;
			
			synchronized (iTaskStillDownloading) {
				
				// The ID is computed inside the lock, so the lookup and registration below cannot
				// race with another caller for the same URL.
				Integer idURL = ZXUtils.Crc32(aURL.toUpperCase());			
			    
				ZXDownloadTask t = _FindStillDownloading(idURL);
				// An existing task for this URL only gains the listener; that listener is then
				// notified along with the others when the task ends.
				if (t != null) { // stopped or running
					synchronized (t.iInputListeners) {
						t.iInputListeners.add(aListener);
					}
					return;
				}
				
				isUIThread = ZXUtils.IsUIThread();
				
				// Off the UI thread no dialogs are shown, neither progress nor errors.
				if (!isUIThread) {
					aWithProgressDlg = false;
					aShowErrors = false;
				}				

				task = new ZXDownloadTask(aWithProgressDlg, aURL);
				task.iStartedFromUIThread = isUIThread;
				task.iInputWithProgressDlg = aWithProgressDlg;
				task.iInputURL = aURL;
				task.iIDUrl = idURL;
				task.iLoginPwd = aLoginPwd;
				
				task.iInputTarget = aTarget;
				task.iInputTargetIsFile = aTargetIsFile;
				task.iInputBuf8 = aBuf8;
				task.iInputShowErrors = aShowErrors;
				
				synchronized (task.iInputListeners) {
					task.iInputListeners.add(aListener);
				}
				
				task.iInputUseExisting = aUseExisting;
				task.iInputHoursAgeForReDownload = aHoursAgeForReDownload;

				// Registered before execution so that concurrent requests for the same URL find
				// this task.
				iTaskStillDownloading.add(task);				
				
				if (isUIThread)
					task.execute(new Void[0]);
			}

			// not on the UI thread: run synchronously in the calling thread
			if (!isUIThread)
				task.ExecuteThreaded();
		}

		/**
		 * Runs the same two phases as the async path in the calling thread, passing any throwable
		 * to _OnPostExecute instead of letting it escape.
		 */
		private void ExecuteThreaded() {
			Throwable th = null;
			try {
				_DoInBackgroundE();
			} catch (Throwable e) {
				th = e;
			}
			_OnPostExecute(th);
		}

		@Override
		protected void _DoInBackgroundE() throws Throwable {
			int readBytes;
			iErrorWhileProcessing = false;
			boolean needDownload = true;
			
			iTarget = iInputTarget;
			if (iInputTargetIsFile)
				needDownload = _IsNeedDownload();
			else
				ZXFileUtils.CreateDirE(iInputTarget);

			if (needDownload) {

				ZXString filename = null;
				// A non-null holder asks the connection to derive a file name, which only a
				// directory target needs.
				if (!iInputTargetIsFile)
					filename = new ZXString();
				
				InputStream stm;
				if (iLoginPwd == null)
					stm = iNetwork.OpenHttpConnectionE(iInputURL, filename, null);
				else
					stm = iNetwork.OpenHttpConnectionE(iInputURL, iLoginPwd.Login, iLoginPwd.Pwd, filename, null);
				try {

				// Credentials are remembered for the host only after the connection opened without
				// throwing.
				if (iLoginPwd != null)
					iHostLoginPwd.put(_GetHost(iInputURL), iLoginPwd);
				
				if (!iInputTargetIsFile) {
					// Appends the server-derived name, so the directory string must end with a
					// separator; e.g. "/books/" plus "a.epub" gives "/books/a.epub".
					iTarget += filename.Val;
					needDownload = _IsNeedDownload();
				}
	
				if (needDownload) {
	
					// The temp file is keyed by the URL ID, so a partial copy never sits at the
					// target path.
					String tmpName = ZXApp.Config().DownloadCacheDir()
							+ "tmp" + iIDUrl;
					RandomAccessFile file = ZXFileUtils.CreateFileE(tmpName);
					try {
	
					// The stop flag is checked after each read, so a stop takes effect within one
					// buffer; iInputBuf8 must be non-empty for the loop to advance.
					while ((readBytes = stm.read(iInputBuf8)) != -1
							&& !iNeedStop) {
						file.write(iInputBuf8, 0, readBytes);
					}
	
					iWasCancelled = iNeedStop;
	
					if (!iNeedStop) {
						// Only a copy that was not stopped is moved to the target.
						file = ZXFileUtils.RenameE(file, tmpName, iTarget);
					}
					} finally {
						if (file != null)
							file.close();
					}
				}
				} finally {
					stm.close();
				}
			}

			// Listeners also process a file that needed no download, so an existing fresh file is
			// handed over too.
			if (!iNeedStop) {

				iErrorWhileProcessing = true;

				PublishProgress(ZXApp.Strings().Get(R.string.processing));

				synchronized (iInputListeners) {
					for (ZXDownloadListener l : iInputListeners) {
						l.ProcessFileThreadedE(iTarget);
					}
				}
			}
		}

		/**
		 * Without aUseExisting it always downloads; with it, an existing file is kept unless the
		 * age limit is not -1 and is reached, e.g. a file modified 25 hours ago is fetched again
		 * with a limit of 24 and kept with a limit of 48.
		 */
		private boolean _IsNeedDownload() {
			boolean needDownload = true;
			if (iInputUseExisting) {
				try {
					File file = new File(iTarget);
					if (file.exists()) {
						needDownload = false;
						if (iInputHoursAgeForReDownload != -1) {
							long now = System.currentTimeMillis();
							long old = file.lastModified();
							// Whole hours truncated toward zero, so 23 h 59 min counts as 23.
							int hours = (int) ((now - old) / 1000L / 60L / 60L);
							if (hours >= iInputHoursAgeForReDownload)
								needDownload = true;
						}
					}
				} catch (Exception ex) {
					// not exists
				}
			}
			return needDownload;
		}

		@Override
		protected void _OnPostExecute(Throwable aTh) {

			// remember stopped
			synchronized (iTaskStillDownloading) {
				// Unregisters the task for this URL, so a later request, the login retry included,
				// starts a fresh task.
				ZXDownloadTask t = _FindStillDownloading(iIDUrl);
				iTaskStillDownloading.remove(t);
			}

			if (aTh != null) {
				Object httpCcode = null;
				if (aTh instanceof ZXMessageException)
					httpCcode = ((ZXMessageException) aTh).Additional;
				
				// Only a ZXMessageException carries the HTTP status in Additional; -1 means there
				// is no status.
				final int code = httpCcode != null ? (Integer) httpCcode : -1;
				final Throwable resultF = aTh;
				ZXInputLoginPwdListener lst = new ZXInputLoginPwdListener() {
					
					@Override
					public void OnSuccess(String newLogin, String newPwd) {
						// Each listener gets its own retry with the new credentials; the first
						// retry starts a task and the rest join it as extra listeners.
						ArrayList<ZXDownloadListener> listeners;
						synchronized (iInputListeners) {
							listeners = new ArrayList<ZXDownloadListener>(iInputListeners);
						}
						ZXLoginPwd loginPwd = new ZXLoginPwd(newLogin, newPwd);
						for (ZXDownloadListener l : listeners)
							_Init(iInputWithProgressDlg, iInputShowErrors, iInputURL, loginPwd, iInputTarget, iInputTargetIsFile,
									iInputUseExisting, iInputHoursAgeForReDownload, iInputBuf8, l);
					}
					
					@Override
					public void OnCancel() {
						// The dialog appears only if the task began on the UI thread, because
						// _Init clears the flag otherwise.
						if (iInputShowErrors) {
							String msg = ZXUtils
									.PrepareExceptionForMessage(resultF);
							ZXDialogHelper.Message(
									ZXApp.Strings().Get(R.string.result), msg);
						}						
						synchronized (iInputListeners) {
							for (ZXDownloadListener l : iInputListeners) {
								l.OnError(code, iTarget, iErrorWhileProcessing, resultF);
							}
						}
					}
				};
				
				// A 401 asks the user for credentials, prefilled with the ones that failed; other
				// errors go straight to the error path.
				if (code == 401) // unauthorized
					ZXDialogHelper.InputLoginPwd(ZXApp.Context, iLoginPwd, lst);
				else
					lst.OnCancel();
			} else if (iWasCancelled) {
				synchronized (iInputListeners) {
					for (ZXDownloadListener l : iInputListeners) {
						l.OnCancel(iTarget);
					}
				}
			} else {
				synchronized (iInputListeners) {
					for (ZXDownloadListener l : iInputListeners) {
						l.OnSuccess(iTarget);
					}
				}
			}
		}

		@Override
		protected void _NeedStop() {
			// Only sets the flag; the copy loop notices it after its current read.
			iNeedStop = true;
		}

		public static void Stop(String aUrl) {
			Integer idURL = ZXUtils.Crc32(aUrl.toUpperCase());
			
			ZXDownloadTask t = _FindStillDownloading(idURL);
			if (t != null) {
				t.Stop(t.iStartedFromUIThread);
			}
		}
	}

}
