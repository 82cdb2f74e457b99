/*
 * Downloads HTTP resources into a given file or directory and opens raw HTTP streams for other
 * callers, using Apache HttpClient with an optional proxy, basic credentials, gzip decoding and a
 * cookie store written to the config directory. A DownloadToDir or DownloadToFile call goes to
 * ZXDownloadTask, which either attaches the listener to a task already fetching the same URL or
 * creates a new task. The task runs as an async task when started on the UI thread, or
 * synchronously on the calling thread otherwise. Its background step opens the stream through
 * OpenHttpConnectionE, copies it to a temporary file, renames that file to the target and lets
 * each listener process the result. Post-execution removes the task from the shared list and
 * reports success, cancellation or error; on HTTP 401 it asks for a login and restarts with the
 * new credentials. The static task list, the per-host credentials table and the instance cookie
 * store are shared by all requests, and Close writes the cookies to disk.
 */
package ru.caldenor.zxreader.ZXCommon;

import CaldeNor.ZXReader.R;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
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

import ru.caldenor.zxreader.ZXCommon.ZXAsyncTask.ZXCancelableAsyncTask;
import ru.caldenor.zxreader.ZXDialogsHelper.ZXDialogHelper;
import ru.caldenor.zxreader.ZXDialogsHelper.ZXInputLoginPwdListener;
import ru.caldenor.zxreader.ZXDialogsHelper.ZXLoginPwd;
import ru.caldenor.zxreader.ZXFileUtils;
import ru.caldenor.zxreader.ZXInterfaces.ZXINetwork;
import ru.caldenor.zxreader.ZXReader2.ZXApp;
import ru.caldenor.zxreader.ZXUtils;

/**
 * Each instance owns one cookie store that every connection it opens reads and updates; the
 * cookies are written to disk only when Close is called.
 */
public class ZXNetwork implements ZXINetwork
{
  //**************************************************************************  
  
  private static class ZXDownloadTask extends ZXCancelableAsyncTask
  {
    /**
     * Overwritten on every DownloadToDir or DownloadToFile call and read by tasks when they open
     * their connection, so a task uses the network instance most recently passed in.
     */
    private static ZXNetwork iNetwork;
    /**
     * Tasks that have not reached post-execution yet. Its monitor also makes the find-or-insert in
     * _Init and the removal in _OnPostExecute atomic.
     */
    private static ArrayList<ZXDownloadTask> iTaskStillDownloading = new ArrayList<ZXDownloadTask>();
    /**
     * Credentials keyed by host name, or by the raw URL string when it cannot be parsed. An entry
     * is stored once a connection opened with those credentials returns a stream.
     */
    private static Hashtable<String,ZXLoginPwd> iHostLoginPwd = new Hashtable<String,ZXLoginPwd>();
    
    /**
     * Every listener waiting on this URL. Later duplicate requests append here, so each listener
     * receives the one shared outcome.
     */
    private ArrayList<ZXDownloadListener> iInputListeners = new ArrayList<ZXDownloadListener>(2);
    private boolean iInputWithProgressDlg;
    private String iInputURL;
    private ZXLoginPwd iLoginPwd;
    /**
     * CRC32 of the upper-cased URL. It identifies duplicate requests and names the temporary file,
     * so URLs that differ only in letter case count as the same download.
     */
    private Integer iIDUrl;
    private String iInputTarget;
    private boolean iInputTargetIsFile;
    /**
     * Caller-supplied copy buffer; its length sets how many bytes each read can return.
     */
    private byte[] iInputBuf8;
    private boolean iInputShowErrors;
    /**
     * Age limit in hours for reusing an existing target; -1 means an existing file is never
     * fetched again.
     */
    private int iInputHoursAgeForReDownload;
    private boolean iInputUseExisting;
    /**
     * Stored so Stop can cancel the task in the same mode (async task or calling thread) that it
     * was started in.
     */
    private boolean iStartedFromUIThread;
    
    private boolean iWasCancelled = false;
    
    /**
     * Final path. For a directory download this is the directory plus the file name taken from the
     * response.
     */
    private String iTarget;
    /**
     * Becomes true only after the download part has finished, so listeners can tell processing
     * failures apart from network failures.
     */
    private boolean iErrorWhileProcessing;
    
    /**
     * Volatile because _NeedStop sets it from another thread while the copy loop polls it.
     */
    private volatile boolean iNeedStop;
    
    /**
     * The progress text is the localized downloading message, a line break and the URL. It is null
     * when no dialog is wanted.
     */
    private ZXDownloadTask(boolean aWithProgressDlg, String aURL)
    {
      super(aWithProgressDlg ? ZXApp.Strings().Get(R.string.downloading)+"\r\n"+aURL : null);
    }
    
    /**
     * Linear scan by URL id. Callers already holding the list monitor can re-enter it, because
     * Java monitors are reentrant.
     */
    private static ZXDownloadTask _FindStillDownloading(Integer aIDUrl)
    {
      synchronized (iTaskStillDownloading)
      {
        for(ZXDownloadTask t : iTaskStillDownloading)
        {
          if (t.iIDUrl.equals(aIDUrl)) return t;
        }
        return null;
      }
    }    
        
    /**
     * In directory mode the file name comes from the server response, and errors are shown
     * whenever the call runs on the UI thread.
     */
    public static void DownloadToDir(ZXNetwork aNetwork, boolean aWithProgressDlg, String aURL, String aDir, boolean aUseExisting, int aHoursAgeForReDownload, byte[] aBuf8, ZXINetwork.ZXDownloadListener aListener)
    {
      iNetwork = aNetwork;
      _Init(aWithProgressDlg, true, aURL, aDir, false, aUseExisting, aHoursAgeForReDownload, aBuf8, aListener);
    }
    
    /**
     * Same as the full overload with error display turned on.
     */
    public static void DownloadToFile(ZXNetwork aNetwork, boolean aWithProgressDlg, String aURL, String aFilename, boolean aUseExisting, int aHoursAgeForReDownload, byte[] aBuf8, ZXINetwork.ZXDownloadListener aListener)
    {
      DownloadToFile(aNetwork, aWithProgressDlg, true, aURL, aFilename, aUseExisting, aHoursAgeForReDownload, aBuf8, aListener);
    }

    public static void DownloadToFile(ZXNetwork aNetwork, boolean aWithProgressDlg, boolean aShowErrors, String aURL, String aFilename, boolean aUseExisting, int aHoursAgeForReDownload, byte[] aBuf8, ZXINetwork.ZXDownloadListener aListener)
    {
      iNetwork = aNetwork;
      _Init(aWithProgressDlg, aShowErrors, aURL, aFilename, true, aUseExisting, aHoursAgeForReDownload, aBuf8, aListener);
    }   

    private static void _Init(boolean aWithProgressDlg, boolean aShowErrors, String aURL, String aTarget, boolean aTargetIsFile, boolean aUseExisting, int aHoursAgeForReDownload, byte[] aBuf8, ZXINetwork.ZXDownloadListener aListener)
    {
      // Reuses credentials that previously worked for this URL's host; null when none are known.
      ZXLoginPwd loginPwd = iHostLoginPwd.get(_GetHost(aURL));  
      _Init(aWithProgressDlg, aShowErrors, aURL, loginPwd, aTarget, aTargetIsFile, aUseExisting, aHoursAgeForReDownload, aBuf8, aListener);
    }
    
    private static String _GetHost(String aURL)
    {
      try
      {
        URL url = new URL(aURL);
        aURL = url.getHost();
      }
      catch (MalformedURLException e)
      {
      }
      return aURL;
    }
    
    /**
     * Registers and starts the download, or joins an existing one. The whole find-or-create
     * sequence runs under the list monitor, so two threads asking for the same URL cannot both
     * create tasks.
     */
    private static void _Init(boolean aWithProgressDlg, boolean aShowErrors, final String aURL, final ZXLoginPwd aLoginPwd, final String aTarget, final boolean aTargetIsFile, final boolean aUseExisting, final int aHoursAgeForReDownload, final byte[] aBuf8, final ZXDownloadListener aListener)
    {
      final ZXDownloadTask task;

      boolean isUIThread;
      synchronized (iTaskStillDownloading)
      {
        Integer idURL = ZXUtils.Crc32(aURL.toUpperCase());
        ZXDownloadTask t = _FindStillDownloading(idURL);
        // A duplicate request only adds its listener. Its own target, buffer and flags are
        // ignored, and it receives the first request's target path.
        if (t != null)
        {
          synchronized (t.iInputListeners)
          {
            t.iInputListeners.add(aListener);
          }
          return;
        }
        
        // Off the UI thread no dialog or message box may be shown, so both are turned off and the
        // task later runs synchronously on the caller's thread.
        isUIThread = ZXUtils.IsUIThread();
        if (!isUIThread){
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
        synchronized (task.iInputListeners)
        {
          task.iInputListeners.add(aListener);
        }
        task.iInputUseExisting = aUseExisting;
        task.iInputHoursAgeForReDownload = aHoursAgeForReDownload;
        
        // Added before execution starts, so any request arriving meanwhile finds the task and
        // joins it.
        iTaskStillDownloading.add(task);
        if (isUIThread) task.execute();
      
      }
      
      // Runs outside the synchronized block, so a synchronous download does not hold the list
      // monitor for the whole transfer and other threads can still register or join downloads.
      if (!isUIThread)
        task.ExecuteThreaded();
    }
        
    /**
     * Follows the async-task sequence on the current thread: the background step first, then
     * post-execution with any caught Throwable. Errors go to the listeners and are never rethrown
     * to the caller.
     */
    private void ExecuteThreaded()
    {
      Throwable th = null;
      try
      {
        _DoInBackgroundE();
      } 
      catch (Throwable e)
      {
        th = e;
      }
      _OnPostExecute(th);      
    }

    @Override protected void _DoInBackgroundE() throws Throwable
    {
      iErrorWhileProcessing = false;

      iTarget = iInputTarget;
     

      boolean needDownload = true;
      // A file target can be checked right away. A directory target is created first, and its
      // check waits until the server has supplied the file name.
      if (iInputTargetIsFile) needDownload = _IsNeedDownload();
      else ZXFileUtils.CreateDirE(iInputTarget);

      if (needDownload)
      {
        InputStream stm = null;
        ZXString filename = null;
        // An out-parameter for the file name is needed only when the target is a directory.
        if (!iInputTargetIsFile) filename = new ZXString();
        // With no credentials the two-argument overload passes empty strings, which disables
        // authentication.
        if (iLoginPwd == null)
          stm = iNetwork.OpenHttpConnectionE(iInputURL, filename, null);
        else
          stm = iNetwork.OpenHttpConnectionE(iInputURL, iLoginPwd.Login, iLoginPwd.Pwd, filename, null);
        try
        {

        // remember the credentials that worked for this host
        if (iLoginPwd != null)
          iHostLoginPwd.put(_GetHost(iInputURL), iLoginPwd);

        if (!iInputTargetIsFile)
        {
          // The name is appended directly to the directory string; no separator is inserted here.
          iTarget += filename.Val;

          needDownload = _IsNeedDownload();
        }

        if (needDownload)
        {
          // The data goes to a temporary file in the download cache first, so the target is
          // replaced only by a rename after the whole stream has been read.
          String tmpName = ZXApp.Config().DownloadCacheDir() + "tmp" + iIDUrl;
          OutputStream file = ZXFileUtils.CreateOutputStreamE(tmpName);
          int len;
          try
          {
          
          for (;;)
          {
            // The stop flag is checked only after a read returns, so a stop request takes effect
            // after at most one more buffer.
            len = stm.read(iInputBuf8);
            
            if (len == -1 || iNeedStop)
              break;
            file.write(iInputBuf8, 0, len);
          }
          }
          finally
          {
            file.close();
          }
          // On cancellation the rename is skipped and the target keeps its previous content.
          iWasCancelled = iNeedStop;
          if (!iNeedStop)
            ZXFileUtils.RenameE(tmpName, iTarget);
        }
        }
        finally
        {
          // Closing the wrapped stream also shuts down that request's HttpClient connection
          // manager.
          stm.close();
        }
      }

      // Processing also runs when no download was needed, in which case the listeners process the
      // existing target file.
      if (!iNeedStop)
      {
        // Set before the listeners run, so an exception thrown by ProcessFileThreadedE reaches
        // OnError with the processing flag true.
        iErrorWhileProcessing = true;
        PublishProgress(ZXApp.Strings().Get(R.string.processing));
        synchronized (iInputListeners)
        {
          for(ZXDownloadListener l : iInputListeners)
            l.ProcessFileThreadedE(iTarget);
        }
      }
    }

    
    /**
     * Hours are cut down by integer division. With a limit of 24, a file 30 h old gives 30 >= 24
     * and is fetched again, while one 23 h 59 min old counts as 23 and is reused. A limit of 0
     * re-downloads any file whose timestamp is not in the future. Any exception means download.
     */
    private boolean _IsNeedDownload()
    {
      try
      {
        if (!iInputUseExisting) return true;

        File file = new File(iTarget);
        if (!file.exists()) return true;
        if (iInputHoursAgeForReDownload == -1) return false;

        long now = System.currentTimeMillis();
        long old = file.lastModified();
        int hours = (int)(((now-old)/1000)/60/60);
        return hours >= iInputHoursAgeForReDownload;
        
      } catch (Exception e)
      {
        return true;
      }
    }

    @Override protected void _OnPostExecute(Throwable aTh)
    {
      synchronized (iTaskStillDownloading)
      {
        // Once removed, a request for the same URL starts a new task instead of joining this one.
        ZXDownloadTask t = _FindStillDownloading(iIDUrl);
        iTaskStillDownloading.remove(t);
      }
      
      if (aTh != null)
      {
        Object addiotional = null;
        if (aTh instanceof ZXMessageException)
          addiotional = ((ZXMessageException)aTh).Additional;

        // OpenHttpConnectionE stores the HTTP status as the exception's Additional value. Other
        // exceptions, and connection failures wrapped without a code, give -1.
        final int httpCcode = addiotional != null ? (Integer)addiotional : -1; 
        
        final Throwable resultF = aTh;
        
        // One handler serves both outcomes. OnCancel reports the original error to every listener,
        // and OnSuccess retries with the credentials that were entered.
        ZXInputLoginPwdListener lst = new ZXInputLoginPwdListener()
        {
          @Override public void OnCancel()
          {
            if (iInputShowErrors)
            {
              String msg = ZXUtils.PrepareExceptionForMessage(resultF);
              ZXDialogHelper.Message(ZXApp.Strings().Get(R.string.result), msg);
            }
            synchronized (iInputListeners)
            {
              for (ZXDownloadListener l : iInputListeners)
              {
                l.OnError(httpCcode, iTarget, iErrorWhileProcessing, resultF);
              }
            }
          }
    
          @Override public void OnSuccess(String newLogin, String newPwd)
          {
            synchronized (iInputListeners)
            {
              // Each listener is passed back through _Init. The first call creates a new task
              // because this one is no longer listed, and the calls after it join that task by URL
              // id.
              for (ZXDownloadListener l : iInputListeners)
                _Init(iInputWithProgressDlg, iInputShowErrors, iInputURL, new ZXLoginPwd(newLogin, newPwd), iInputTarget, iInputTargetIsFile, iInputUseExisting, iInputHoursAgeForReDownload, iInputBuf8, l);
            }
          }

        };

        // Only 401 leads to the login dialog, which starts with the credentials that failed (or
        // null). Any other failure goes straight to the error report.
        if(httpCcode == 401)
        {
          ZXDialogHelper.InputLoginPwd(ZXApp.Context, iLoginPwd, lst);
        }
        else lst.OnCancel();
      }
      else
      {
        // A stopped download still ends without an exception, so the cancellation flag decides
        // between OnCancel and OnSuccess.
        if (iWasCancelled)
          synchronized (iInputListeners)
          {
            for (ZXDownloadListener l : iInputListeners)
            {
              l.OnCancel(iTarget);
            }
          }
        else
          synchronized (iInputListeners)
          {
            for (ZXDownloadListener l : iInputListeners)
            {
              l.OnSuccess(iTarget);
            }
          }
      }
    }
    
    @Override protected void _NeedStop()
    {
      // Only raises the flag; the copy loop in _DoInBackgroundE checks it between reads.
      iNeedStop = true;
    }

    public static void Stop(String aUrl)
    {
      // Uses the same upper-cased CRC as _Init, so any letter-case variant of the URL finds the
      // task. If no task is running, nothing happens.
      Integer idURL = ZXUtils.Crc32(aUrl.toUpperCase());
      ZXDownloadTask t = _FindStillDownloading(idURL);
      if (t != null)
        t.Stop(t.iStartedFromUIThread);
    }
  }
  
  /**
   * Loaded from the config directory on first use and shared by every request of this instance.
   */
  private ZXCookieStore iCookieStore = new ZXCookieStore(); 
  
  //============================================================================
  @Override public InputStream OpenHttpConnectionE(String urlString, ZXString aOutFilename, ZXLong aOutLength) throws Exception
  {
    // Empty login and password mean no credentials provider is installed.
    return OpenHttpConnectionE(urlString, "", "", aOutFilename, aOutLength);
  }

  //============================================================================

  @Override public InputStream OpenHttpConnectionE(String urlString, String aLogin, String aPwd, ZXString aOutFilename, ZXLong aOutLength) throws Exception
  {
    // No proxy is passed here, but a proxy enabled in the configuration still overrides this.
    return OpenHttpConnectionE(urlString, aLogin, aPwd, null, -1, aOutFilename, aOutLength);
  }
  
  /**
   * Opens a GET request and returns the body stream only for status 200. The caller must close
   * that stream, because closing it is what shuts down this request's client. Every other outcome
   * throws ZXMessageException.
   */
  @Override public InputStream OpenHttpConnectionE(String urlString, String aLogin, String aPwd, String aProxy, int aProxyPort, ZXString aOutFilename, ZXLong aOutLength) throws Exception
  {
    ZXBool hov = new ZXBool(false);
    String proxy = ZXApp.Config().OpdsProxy(hov);
    // The configured proxy replaces the arguments. "proxy.lan:3128" gives host "proxy.lan" and
    // port 3128. "proxy.lan" keeps the whole string as host with port 80, and so does
    // "proxy.lan:", including its colon. A non-numeric port raises the "Wrong proxy" message.
    if (hov.Val && proxy.length() != 0)
    {
      try
      {
        int p = proxy.lastIndexOf(':');
          if (p == -1 || p == proxy.length() - 1)
        {
          aProxy = proxy;
          aProxyPort = 80;
        }
        else
        {
          aProxy = proxy.substring(0, p);
          aProxyPort = Integer.parseInt(proxy.substring(p + 1));
        }
      } catch (Exception e)
      {
        throw new ZXMessageException("Wrong proxy: " + proxy);
      }
    }
    
    
    // Built once. It is consulted only when the server's reason phrase is empty.
    if (iHttpCodes == null)
    {
      iHttpCodes = new Hashtable<Integer, String>();
      iHttpCodes.put(401, "unauthorized ");
      iHttpCodes.put(402, "payment required");
      iHttpCodes.put(403, "forbidden");
      iHttpCodes.put(404, "not found");
      iHttpCodes.put(500, "internal server error");
      iHttpCodes.put(502, "bad gateway");      
    }

    InputStream in = null;

    try
    {
      // Starts at -1, so the length reads as unknown unless a 200 response provides it.
      if (aOutLength != null) aOutLength.Val = -1;
            
      HttpParams httpParameters = new BasicHttpParams();
      // Only the connection timeout is set, 7 seconds; no read timeout is configured here.
      int timeout = 7000;
      HttpConnectionParams.setConnectionTimeout(httpParameters, timeout);

      // Each call builds its own client. It is shut down on a non-200 response or when the
      // returned stream is closed.
      final DefaultHttpClient client = new DefaultHttpClient(httpParameters);

      boolean isLogin = (aLogin != null && aLogin.length() != 0);
      
      if (isLogin)
      {
        CredentialsProvider credProvider = new BasicCredentialsProvider();

        // The credentials are offered to whichever host and port send an authentication challenge.
        AuthScope authScope = new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT);
        UsernamePasswordCredentials cred = new UsernamePasswordCredentials(aLogin, aPwd);
        credProvider.setCredentials(authScope, cred);
        client.setCredentialsProvider(credProvider);
      }
      
      if (aProxy != null && aProxy.length() != 0)
      {
        HttpHost httpproxy = new HttpHost(aProxy, aProxyPort);
        client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, httpproxy);
      }

      HttpGet get = new HttpGet(urlString);
      
      HttpContext context = new BasicHttpContext();
      // Passing the shared store through the context lets cookies set by one request go out with
      // later ones.
      context.setAttribute(ClientContext.COOKIE_STORE, iCookieStore);

      HttpResponse httpResponse = client.execute(get, context);
      StatusLine sl = httpResponse.getStatusLine();
      int code = sl.getStatusCode();
      // Only 200 counts as success; any other status, including other 2xx codes, throws.
      if (code == 200)
      {//opened
        HttpEntity httpEntity = httpResponse.getEntity();

        // HttpClient reports an unknown length as a negative number, which this clamps to -1.
        if (aOutLength != null) aOutLength.Val = Math.max(-1, httpEntity.getContentLength());
                
        in = httpEntity.getContent();

        Header contentEncoding = httpResponse.getFirstHeader("Content-Encoding");
        // Compressed bodies are decoded, so the length reported above can differ from the number
        // of bytes read.
        if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip"))
        {
          in = new GZIPInputStream(in);
        }

        in = new FilterInputStream(in)
        {
          // The connection manager is shut down even if closing the underlying stream throws.
          @Override public void close() throws IOException
          {
            try
            {
              super.close();
            }
            finally
            {
              client.getConnectionManager().shutdown();
            }
          }
        };

        if (aOutFilename != null)
        {
          // Looks for an attachment element with a filename parameter. Any path in that parameter
          // is stripped down to its last segment.
          Header hdr = httpResponse.getFirstHeader("Content-disposition");
          if (hdr != null)
          {
            HeaderElement[] els = hdr.getElements();
            for(HeaderElement el : els)
            {
              if (el.getName().equalsIgnoreCase("attachment"))
              {
                NameValuePair nvp = el.getParameterByName("filename");
                if (nvp != null)
                  aOutFilename.Val = _LastNamePart(nvp.getValue());
              }
            }
          }

          // no attachment name - take the file name from the final request URI
          if (aOutFilename.Val == null || aOutFilename.Val.length() == 0)
          {
            RequestWrapper wr = (RequestWrapper) context.getAttribute(ExecutionContext.HTTP_REQUEST);
            aOutFilename.Val = _LastNamePart(ZXFileUtils.FileNameExt(wr.getURI().getPath()));
          }
        }

        return in;
      }
      else
      {
        // No stream is returned on this path, so the client is released here. The status code goes
        // with the exception so the download task can detect 401.
        client.getConnectionManager().shutdown();
        String desc = sl.getReasonPhrase();
        if (desc == null || desc.length() == 0)
        {
          desc = iHttpCodes.get(code);
          if (desc == null) throw new ZXMessageException(urlString + "\r\n" + code, code);
        }
        throw new ZXMessageException(urlString + "\r\n" + code + " - " + desc, code);
      }
    } catch (Exception ex)
    {
      // Exceptions that are already ZXMessageException keep their status code. Any other failure
      // becomes a generic connection message without a code, so it never leads to a login prompt.
      if (ex instanceof ZXMessageException)
        throw ex;
      throw new ZXMessageException(ZXApp.Strings().Get(R.string.cant_connect) + "\r\n(" + ex.getClass() + ": " + ex.getMessage() + ")");
    }
  }
  
  /**
   * "a/b\c.txt" gives "c.txt". "." and ".." give an empty string, which makes the caller fall back
   * to the request URI path.
   */
  private static String _LastNamePart(String aName)
  {
    if (aName == null) return null;
    int p = Math.max(aName.lastIndexOf('/'), aName.lastIndexOf('\\'));
    String name = aName.substring(p + 1);
    if (name.equals(".") || name.equals("..")) return "";
    return name;
  }

  //============================================================================ 
  private Hashtable<Integer, String> iHttpCodes;
  //--------------------------------------------------------------------------------------------------------------------  
  //--------------------------------------------------------------------------------------------------------------------
  private class ZXCookieStore implements CookieStore
  {
    /**
     * Null until first accessed through _Cookies, which loads the saved file.
     */
    private ArrayList<Cookie> iCookies = null;
    /**
     * Dirty flag, so SaveCookies writes only after the list has changed.
     */
    private boolean iChanged = false;
    
    /**
     * A cookie whose domain, path and name all match case-insensitively replaces the stored one.
     * Scanning backwards keeps the indexes valid while removing.
     */
    @Override public synchronized void addCookie(Cookie cookie)
    {
      ArrayList<Cookie> cs = _Cookies();
      for(int i = cs.size() - 1; i >= 0; i--)
      {
        Cookie c = cs.get(i);
        if (   c.getDomain().equalsIgnoreCase(cookie.getDomain())
            && c.getPath().equalsIgnoreCase(cookie.getPath())
            && c.getName().equalsIgnoreCase(cookie.getName())
            )
          cs.remove(i);
      }
      
      _Cookies().add(cookie);

      iChanged = true;
    }

    @Override public synchronized void clear()
    {
      _Cookies().clear();
      iChanged = true;
    }

    /**
     * Returns true if at least one cookie was removed, and marks the store as changed in that
     * case.
     */
    @Override public synchronized boolean clearExpired(Date date)
    {
      boolean ret = false;
      ArrayList<Cookie> c = _Cookies();
      
      for(int i = c.size() - 1; i >= 0; i--)
        if (c.get(i).isExpired(date))
        {
          c.remove(i);
          iChanged = true;
          ret = true;        
        }
      
      return ret;
    }

    @Override public synchronized List<Cookie> getCookies()
    {
      // Returns a copy, so the caller can iterate while other requests add cookies.
      return new ArrayList<Cookie>(_Cookies());
    }
    
    /**
     * Works in two passes. The first sums the exact byte size and the second fills the buffer, so
     * the whole file is written with a single write.
     */
    public synchronized void SaveCookies()
    {
      if (!iChanged) return;
      
      String configDir = ZXApp.Config().ConfigDir();
      try
      {
        String filename = configDir + "cookies.171";
        
        int bufLength = 0;
        
        for(Cookie c : iCookies)
        {
          // Session cookies are skipped in both passes, so only cookies that have an expiry date
          // are stored.
          if (!c.isPersistent()) continue;
          byte[] str = c.getDomain().getBytes("UTF-8");
          bufLength += str.length + 2;
          bufLength += c.getPath().getBytes("UTF-8").length + 2;
          bufLength += c.getName().getBytes("UTF-8").length + 2;
          bufLength += c.getValue().getBytes("UTF-8").length + 2;
          
          // Each record holds four 2-byte-length-prefixed UTF-8 strings (domain, path, name,
          // value), an 8-byte expiry in milliseconds, a secure byte, a port-count byte and 4 bytes
          // per port. Domain "a.b", path "/", name "k", value "v" with no ports take 5+3+3+3+8+1+1
          // = 24 bytes.
          bufLength += 8;
          bufLength++;//secure
          bufLength++;//ports cnt
          if (c.getPorts() != null)
            bufLength += 4 * c.getPorts().length;
        }

        byte[] buf = new byte[bufLength];
        
        int p = 0;
        
        for(Cookie c : iCookies)
        {
          if (!c.isPersistent()) continue;
          byte[] str = c.getDomain().getBytes("UTF-8");
          ZXUtils.ToByteArray((short)str.length, buf, p);
          p+=2;
          System.arraycopy(str, 0, buf, p, str.length);
          p += str.length;
          
          str = c.getPath().getBytes("UTF-8");
          ZXUtils.ToByteArray((short)str.length, buf, p);
          p+=2;
          System.arraycopy(str, 0, buf, p, str.length);
          p += str.length;

          str = c.getName().getBytes("UTF-8");
          ZXUtils.ToByteArray((short)str.length, buf, p);
          p+=2;
          System.arraycopy(str, 0, buf, p, str.length);
          p += str.length;

          str = c.getValue().getBytes("UTF-8");
          ZXUtils.ToByteArray((short)str.length, buf, p);
          p+=2;
          System.arraycopy(str, 0, buf, p, str.length);
          p += str.length;
          
          // Persistent cookies always have an expiry date, so getExpiryDate is not null here.
          ZXUtils.ToByteArray(c.getExpiryDate().getTime(), buf, p);
          p += 8;
          
          buf[p] = (byte)(c.isSecure() ? 1 : 0);
          p++;
          
          int[] ports = c.getPorts();
          buf[p] = (byte)(ports == null ? 0 : ports.length);
          p++;
          if (ports != null)
          {
            for(int port : ports)
            {
              ZXUtils.ToByteArray(port, buf, p);
              p+=4;
            }
          }
        }
        
        // The previous file is replaced as a whole. Any exception during building or writing is
        // ignored.
        OutputStream file = ZXFileUtils.CreateOutputStreamE(filename);
        file.write(buf);
        file.close();
      }
      catch(Exception e)
      {
      }
    }
    
    /**
     * Loads the list on first call. Its callers are the synchronized store methods, so loading
     * happens only once.
     */
    private ArrayList<Cookie> _Cookies()
    {
      if (iCookies == null)
      {
        iCookies = new ArrayList<Cookie>();
        try
        {
          String filename = ZXApp.Config().ConfigDir() + "cookies.171";
          
          // A missing file simply gives an empty list.
          if (!ZXFileUtils.IsFileExists(filename)) return iCookies;
          RandomAccessFile file = ZXFileUtils.OpenFileE(filename, true);
          int length = (int)file.length();
          byte[] buf = new byte[length];
          // The length is reset to the count actually read, so every bounds check below uses the
          // real data size.
          length = file.read(buf, 0, buf.length);
          file.close();
          
          int p = 0;
          
          // read records until the data ends or a record is truncated
          for(;;)
          {
            // Every field is bounds-checked before it is read. A truncated last record is dropped,
            // and the records before it are kept.
            if (p + 2 > length) break;
            int strLength = ZXUtils.ShortFromByteArray(buf, p);
            p += 2;
            if (p + strLength > length) break;
            String domain = new String(buf, p, strLength, "UTF-8");
            p += strLength;
            if (p + 2 > length) break;
            strLength = ZXUtils.ShortFromByteArray(buf, p);
            p += 2;
            if (p + strLength > length) break;
            String path = new String(buf, p, strLength, "UTF-8");
            p += strLength;
            if (p + 2 > length) break;
            strLength = ZXUtils.ShortFromByteArray(buf, p);
            p += 2;
            if (p + strLength > length) break;
            String name = new String(buf, p, strLength, "UTF-8");
            p += strLength;
            if (p + 2 > length) break;
            strLength = ZXUtils.ShortFromByteArray(buf, p);
            p += 2;
            if (p + strLength > length) break;
            String value = new String(buf, p, strLength, "UTF-8");
            p += strLength;
            if (p + 8 > length) break;
            long exp = ZXUtils.LongFromByteArray(buf, p);
            p += 8;
            if (p + 1 > length) break;
            boolean isSecure = (buf[p] == 1);
            p++;
            if (p + 1 > length) break;
            
            int[] ports = null;
            
            // Reads the single count byte that SaveCookies wrote after the secure flag.
            int portsCnt = buf[p];
            p++;
            boolean needBreak = false;
            if (portsCnt != 0)
            {
              ports = new int[portsCnt];
              for(int i = 0; i < portsCnt; i++)
              {
                if (p + 4 > length)
                {
                  needBreak = true;
                  break;
                }
                ports[i] = ZXUtils.IntFromByteArray(buf, p);
                p += 4;
              }
            }
            if (needBreak) break;

            // BasicClientCookie2 can hold a port list. Setting discard to false keeps the loaded
            // cookie persistent, so the next save writes it again.
            BasicClientCookie2 c = new BasicClientCookie2(name,value);
            c.setDomain(domain);
            c.setPath(path);
            if (ports != null)
              c.setPorts(ports);
            c.setExpiryDate(new Date(exp));
            c.setSecure(isSecure);
            c.setDiscard(false);
            iCookies.add(c);
          }
          
        }
        catch(Exception e) 
        {
          // On a read error the cookies parsed so far stay in the list.
          e.printStackTrace();
        }
      }
      
      return iCookies;
    }
          
  }
  

  //--------------------------------------------------------------------------------------------------------------------
  //============================================================================  
  @Override public void Close()
  {
    // Writes the cookie store to disk; changes made after the last Close are lost unless Close is
    // called again.
    iCookieStore.SaveCookies();
  }
  
  @Override public boolean IsConnected()
  {
    ConnectivityManager mngr = (ConnectivityManager) ZXApp.Context.getSystemService(Context.CONNECTIVITY_SERVICE); 

    NetworkInfo ni = mngr.getActiveNetworkInfo();
    // False when there is no active network or the active one is not connected.
    return ni != null && ni.isConnected();
  }
  @Override public boolean IsWIFI()
  {
    ConnectivityManager mngr = (ConnectivityManager) ZXApp.Context.getSystemService(Context.CONNECTIVITY_SERVICE); 
    
    NetworkInfo ni = mngr.getActiveNetworkInfo();
    // True only when the active network is connected and is Wi-Fi.
    return ni != null && ni.isConnected() && ni.getType() == ConnectivityManager.TYPE_WIFI;
  }
  
  //**************************************************************************
   
  //**************************************************************************
  @Override public String URLToFull(String aUrl, String aBaseUrl)
  {
    aUrl = aUrl.replace("http:///", "");
    try
    {
      URL url = new URL(aUrl);
      // A URL with both a protocol and a host is returned as given. A URL such as "file:/x" has an
      // empty host and is resolved against the base instead.
      if (url.getProtocol().length() != 0 && url.getHost().length() != 0)
        return aUrl;
    }
    catch (MalformedURLException e){
      
    }
    
    try
    {
      URL url = new URL(aBaseUrl);
      if (!aUrl.startsWith("/"))
        aUrl = new URL(url, aUrl).getFile();
      
      // Keeps the base's protocol, host and port; port -1 means the protocol default and adds
      // nothing to the result.
      url = new URL(url.getProtocol(), url.getHost(), url.getPort(), aUrl);
      aUrl = url.toExternalForm();
    }
    catch (MalformedURLException e){
      
    }
    
    // If the base URL is malformed, the cleaned input is returned as it is.
    return aUrl;
  }

  //**************************************************************************
  
  
  @Override public void DownloadToDir(boolean aWithProgressDlg, String aURL, String aDir, boolean aUseExisting, int aHoursAgeForReDownload, byte[] aBuf8, ZXDownloadListener aListener)
  {
    // The task class keeps this instance as its shared network reference.
    ZXDownloadTask.DownloadToDir(this, aWithProgressDlg, aURL, aDir, aUseExisting, aHoursAgeForReDownload, aBuf8, aListener);
  }
  
  @Override public void DownloadToFile(boolean aWithProgressDlg, String aURL, String aFilename, boolean aUseExisting, int aHoursAgeForReDownload, byte[] aBuf8, ZXDownloadListener aListener)
  {
    ZXDownloadTask.DownloadToFile(this, aWithProgressDlg, aURL, aFilename, aUseExisting, aHoursAgeForReDownload, aBuf8, aListener);
  }
  
  @Override public void DownloadToFile(boolean aWithProgressDlg, boolean aShowErrors, String aURL, String aFilename, boolean aUseExisting, int aHoursAgeForReDownload, byte[] aBuf8, ZXDownloadListener aListener)
  {
    ZXDownloadTask.DownloadToFile(this, aWithProgressDlg, aShowErrors, aURL, aFilename, aUseExisting, aHoursAgeForReDownload, aBuf8, aListener);
  }

  @Override public void Stop(String aUrl)
  {
    // Letter case in the URL does not matter when stopping.
    ZXDownloadTask.Stop(aUrl);
  }


  
}
