/*
 * Adds cooperative cancelling. Stop sets the interrupted flag and asks the subclass through
 * _NeedStop to end its work. When waiting, it polls iIsFinished every 250 ms until doInBackground
 * has returned. Cancelling the progress dialog calls the waiting Stop.
 */
package CaldeNor.ZXReader.ZXCommon.ZXAsyncTask;

import android.content.DialogInterface;

public abstract class ZXCancelableAsyncTask extends ZXAsyncTask {
	private volatile boolean iIsInterrupted;
	public ZXCancelableAsyncTask(String aMsg) {
		super(aMsg);
	}
	
	public void Stop() {
		Stop(true);
	}
	
	public void Stop(boolean aWait) {
		iIsInterrupted = true;
		_NeedStop();
		while (aWait) {
			if (iIsFinished) {
				break;
			}
			try {
				Thread.sleep(250);
			} catch (InterruptedException IE) {
			}
		}
	}
	
	protected abstract void _NeedStop();
	
	public boolean IsInterrupted() {
		return iIsInterrupted;
	}
	
	@Override
	protected DialogInterface.OnCancelListener _CancelListener() {
		return new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				Stop();
			}
		};
	}

}
