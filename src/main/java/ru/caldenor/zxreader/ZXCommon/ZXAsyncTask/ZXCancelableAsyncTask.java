package ru.caldenor.zxreader.ZXCommon.ZXAsyncTask;

import android.content.DialogInterface;

public abstract class ZXCancelableAsyncTask extends ZXAsyncTask {
    private volatile boolean iIsInterrupted;

    public ZXCancelableAsyncTask(String aMsg) {
        super(aMsg);
    }

    /**
     * Принудительно остановить выполнение
     */
    public void Stop() {
        Stop(true);
    }

    /**
     * Принудительно остановить выполнение
     *
     * @param aWait ожидать ли фонового потока
     */
    public void Stop(boolean aWait) {
        // The flag is set before _NeedStop so work polling IsInterrupted already sees it.
        iIsInterrupted = true;
        _NeedStop();
        // Polls every 250 ms until the background work ends and ignores interrupts; when started
        // by dialog cancel this blocks the UI thread.
        while (aWait && !iIsFinished) {
            try {
                Thread.sleep(250);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Требуется ли остановить работу в фоновом потоке
     *
     * @return true, если запрошена остановка
     */
    public boolean IsInterrupted() {
        return iIsInterrupted;
    }

    /**
     * Прервать выполнение
     */
    protected abstract void _NeedStop();

    @Override
    protected DialogInterface.OnCancelListener _CancelListener() {
        // Makes the progress dialog cancelable; cancelling stops the task and waits for it.
        return new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Stop();
            }
        };
    }
}
