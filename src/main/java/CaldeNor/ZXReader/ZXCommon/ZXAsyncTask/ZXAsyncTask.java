/*
 * Runs background work with an optional progress dialog. onPreExecute shows the dialog only when a
 * message was given. doInBackground runs _DoInBackgroundE and catches any Throwable into a field.
 * onPostExecute then closes the dialog and passes that Throwable, or null on success, to
 * _OnPostExecute on the UI thread.
 */
package CaldeNor.ZXReader.ZXCommon.ZXAsyncTask;

import CaldeNor.ZXReader.ZXProgressDialog;
import CaldeNor.ZXReader.ZXReader2.ZXApp;

import android.content.DialogInterface;
import android.os.AsyncTask;

public abstract class ZXAsyncTask extends AsyncTask<Void, String, Void> {
	private String iMsg;
	private Throwable iThrowable;
	/**
	 * Set in a finally block, so it becomes true whether the work succeeded or threw; other
	 * threads poll it.
	 */
	protected volatile boolean iIsFinished;
	public ZXAsyncTask(String aMsg) {
		iMsg = aMsg;
	}
	
	@Override
	protected void onPreExecute() {
		if (iMsg != null) {
			DialogInterface.OnCancelListener cancelListener = _CancelListener();
			ZXProgressDialog.Show(ZXApp.Context, iMsg, cancelListener != null, cancelListener);
		}
		super.onPreExecute();
	}
	
	/**
	 * Returning null shows a dialog the user cannot cancel; a subclass returns a listener to make
	 * it cancelable.
	 */
	protected DialogInterface.OnCancelListener _CancelListener() {
		return null;
	}

	@Override
	protected final Void doInBackground(Void... params) {
		try {
			_DoInBackgroundE();
		} catch (Throwable ex) {
			iThrowable = ex;
		} finally {
			iIsFinished = true;
		}
		return null;
	}
	
	protected abstract void _DoInBackgroundE() throws Throwable;
	
	@Override
	protected void onProgressUpdate(String... values) {
		if (iMsg != null) {
			ZXProgressDialog.Message(values[0]);
		}
	}
	
	@Override
	protected final void onPostExecute(Void result) {
		if (iMsg != null) {
			ZXProgressDialog.Stop(null);
		}
		_OnPostExecute(iThrowable);
	}
	
	protected abstract void _OnPostExecute(Throwable aTh);
	
	/**
	 * Lets the work, or code outside the task, post text to the dialog; onProgressUpdate shows
	 * only the first string.
	 */
	public void PublishProgress(String msg) {
		publishProgress(msg);
	}

}
