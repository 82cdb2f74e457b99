/*
 * Runs subclass work on a background thread behind an optional progress dialog. When a message is
 * given, onPreExecute shows ZXProgressDialog, cancelable only if _CancelListener returns a
 * listener. doInBackground runs _DoInBackgroundE, stores any Throwable and sets iIsFinished.
 * onPostExecute stops the dialog and hands the stored Throwable, null on success, to
 * _OnPostExecute. PublishProgress lets background code replace the dialog text.
 */
package ru.caldenor.zxreader.ZXCommon.ZXAsyncTask;

import android.content.DialogInterface;
import android.os.AsyncTask;

import ru.caldenor.zxreader.ZXProgressDialog;
import ru.caldenor.zxreader.ZXReader2.ZXApp;

public abstract class ZXAsyncTask extends AsyncTask<Void, String, Void> {
    /**
     * Volatile because it is set on the worker thread and may be polled from another thread.
     */
    protected volatile boolean iIsFinished;
    private Throwable iThrowable;
    private String iMsg;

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
     * Слушатель отмены. Если возвращает null - операция отмене не подвержена
     *
     * @return слушатель события отмены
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

    @Override
    protected void onProgressUpdate(String... values) {
        // Only the first published string is shown; with no message there is no dialog, so updates
        // are dropped.
        if (iMsg != null) ZXProgressDialog.Message(values[0]);
    }

    @Override
    protected final void onPostExecute(Void result) {
        if (iMsg != null) ZXProgressDialog.Stop(null);
        _OnPostExecute(iThrowable);
    }

    /**
     * Выполнить код в фоновом потоке. В этом методе происходит основная работа
     */
    protected abstract void _DoInBackgroundE() throws Throwable;

    protected abstract void _OnPostExecute(Throwable aThrowable);

    public void PublishProgress(String msg) {
        publishProgress(msg);
    }
}
