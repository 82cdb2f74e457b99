/*
 * Feeds a ListView with the downloader's tasks, read through ZXApp.Downloader and sorted so that
 * active downloads come first. Start, Stop and Delete each call the downloader, show any failure
 * as a message, then reload and re-sort the whole list and notify the view, as Refresh does. Each
 * row is built or reused by ZXDownloaderTaskView, which receives this adapter and the listener
 * along with the task at that position.
 */
package ru.caldenor.zxreader.ZXDownloaderView;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import ru.caldenor.zxreader.ZXDialogsHelper.ZXDialogHelper;
import ru.caldenor.zxreader.ZXInterfaces.ZXIDownloaderDB;
import ru.caldenor.zxreader.ZXInterfaces.ZXIDownloaderView;
import ru.caldenor.zxreader.ZXReader2.ZXApp;

public class ZXDownloaderAdapter extends BaseAdapter {

    private ArrayList<ZXIDownloaderDB.ZXDownloaderTaskData> iTasks;// список заданий
    private ListView iLV;// список на экране
    private ZXIDownloaderView.ZXIDownloaderViewListener iListener;

    // Конструктор
    public ZXDownloaderAdapter(ListView aLV, ZXIDownloaderView.ZXIDownloaderViewListener aListener) {
        iLV = aLV;
        iListener = aListener;
        iLV.setClickable(true);
        try {
            // If loading fails, the message is shown and iTasks stays null, which getCount treats
            // as an empty list.
            iTasks = _TasksE();
        } catch (Throwable th) {
            ZXDialogHelper.Message(th);
        }
    }

    // Обновление списка заданий
    public void Refresh() {
        _Update();
    }

    @Override
    public int getCount() {
        return iTasks == null ? 0 : iTasks.size();
    }

    @Override
    public Object getItem(int position) {
        // The item is just the boxed position, matching getItemId.
        return new Integer(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is passed on for reuse, then the app's interface settings are applied to the
        // returned row.
        View ret = ZXDownloaderTaskView.CreateOrUse(this, iListener, position, (ZXDownloaderTaskView) convertView, iTasks.get(position));
        ZXApp.InterfaceSettingsApplier().Apply(ret);
        return ret;
    }

    // Удаление задания
    public void Delete(ZXIDownloaderDB.ZXDownloaderTaskData aData) {
        try {
            ZXApp.Downloader().DeleteE(aData);
        } catch (Throwable ex) {
            ZXDialogHelper.Message(ex);
        }
        // The list is reloaded even when the call failed, so the screen reflects whatever the
        // database now holds.
        _Update();
    }

    // Запуск скачивания
    public void Start(ZXIDownloaderDB.ZXDownloaderTaskData aData) {
        try {
            ZXApp.Downloader().StartE(aData);
        } catch (Throwable ex) {
            ZXDialogHelper.Message(ex);
        }
        _Update();
    }

    // Обновление списка заданий
    private void _Update() {
        try {
            // A failed reload keeps the previous list, but the view is still notified.
            iTasks = _TasksE();
        } catch (Throwable th) {
            ZXDialogHelper.Message(th);
        }
        notifyDataSetChanged();
    }

    // Стоп скачивания
    public void Stop(ZXIDownloaderDB.ZXDownloaderTaskData aData) {
        try {
            ZXApp.Downloader().StopE(aData);
        } catch (Throwable ex) {
            ZXDialogHelper.Message(ex);
        }
        _Update();
    }

    // Возвращает список заданий для скачивания
    private static ArrayList<ZXIDownloaderDB.ZXDownloaderTaskData> _TasksE() throws Throwable {
        ArrayList<ZXIDownloaderDB.ZXDownloaderTaskData> ret = ZXApp.Downloader().TasksE();
        // Order: actively downloading tasks (State 1 with no error and not paused) come first,
        // then tasks with an error, then paused ones, then the rest by ascending State. Ties are
        // broken by Added, newest first.
        Collections.sort(ret, new Comparator<ZXIDownloaderDB.ZXDownloaderTaskData>() { // Сортировка
            @Override
            public int compare(ZXIDownloaderDB.ZXDownloaderTaskData t1, ZXIDownloaderDB.ZXDownloaderTaskData t2) {
                int ret = 0;
                boolean t1Error = t1.Error != null;
                boolean t2Error = t2.Error != null;
                boolean t1Pause = t1.IsPaused;
                boolean t2Pause = t2.IsPaused;
                boolean t1AnyStopped = t1Error || t1Pause;
                boolean t2AnyStopped = t2Error || t2Pause;
                boolean sameState = t1.State == t2.State;
                // ret is the newest-first tie-break. Comparing Added 200 with Added 100 gives -1,
                // so the task added later sorts above.
                if (t1.Added < t2.Added) {
                    ret = 1;
                } else if (t1.Added > t2.Added) {
                    ret = -1;
                }
                // Two tasks that are both actively downloading fall back to the date tie-break,
                // and a single active task ranks above the other.
                if (t1.State == 1 && !t1AnyStopped) { // если первый скачивается, а второй - нет, то он выше
                    if (sameState && !t2AnyStopped) {
                        return ret;
                    }
                    return -1;
                }
                if (t2.State == 1 && !t2AnyStopped) { // если второй скачивается, а первый - нет, то он выше
                    if (sameState && !t1AnyStopped) {
                        return ret;
                    }
                    return 1;
                }
                // Reached only when neither task is actively downloading. A task with an error
                // ranks above one without, and two tasks with errors compare by date.
                if (t1Error) {
                    if (t2Error) {
                        return ret;
                    }
                    return -1;
                }
                if (t2Error) {
                    if (t1Error) {
                        return ret;
                    }
                    return 1;
                }
                // Paused tasks without an error come next, above tasks that have neither an error
                // nor a pause.
                if (t1Pause) {
                    if (t2Pause) {
                        return ret;
                    }
                    return -1;
                }
                if (t2Pause) {
                    if (t1Pause) {
                        return ret;
                    }
                    return 1;
                }
                // Among the remaining tasks a lower State sorts first. For example, State 0 as set
                // by AddE sorts above State 3 as set by FinishedE.
                if (t1.State < t2.State) {
                    return -1;
                }
                if (t1.State > t2.State) {
                    return 1;
                }
                // иначе - по дате добавления, новые выше
                return ret;
            }
        });
        return ret;
    }

}
