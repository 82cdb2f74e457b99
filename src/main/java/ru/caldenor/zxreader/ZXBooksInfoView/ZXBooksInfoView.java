/*
 * Provides a panel for editing several books at once, and for deleting or sharing them. Init must
 * run before OnShow: it stores the selected IDs and loads the common author, genre and sequence
 * lists from the library DB. OnShow builds a title bar, a scrollable list and the dockable panel
 * buttons. Each button opens an editor whose result is written into the pending ZXBooksChanges
 * object, and _FillUI then rebuilds the list from it, showing only the fields that are set, each
 * with a reset button. On close the pending changes are either discarded or applied to every
 * selected book in a background task, and OnClose reports to the reader and the finish listener
 * whether anything changed.
 */
package ru.caldenor.zxreader.ZXBooksInfoView;

import CaldeNor.ZXReader.R;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;

import ru.caldenor.zxreader.CommonClasses.ZXListIView;
import ru.caldenor.zxreader.CommonClasses.ZXTextViewExt;
import ru.caldenor.zxreader.ZXBookInfoView.ZXBookMultiParamsEditView;
import ru.caldenor.zxreader.ZXCommon.ZXAsyncTask.ZXCancelableAsyncTask;
import ru.caldenor.zxreader.ZXCommon.ZXDockablePanelItemData;
import ru.caldenor.zxreader.ZXCommon.ZXDockablePanelView;
import ru.caldenor.zxreader.ZXConsts;
import ru.caldenor.zxreader.ZXDialogsHelper.ZXDialogHelper;
import ru.caldenor.zxreader.ZXDialogsHelper.ZXInputStringListener;
import ru.caldenor.zxreader.ZXInterfaces.ZXIBooksInfoView;
import ru.caldenor.zxreader.ZXInterfaces.ZXIConfigProvider;
import ru.caldenor.zxreader.ZXInterfaces.ZXIDirectoryChooser;
import ru.caldenor.zxreader.ZXInterfaces.ZXIInterfaceConfigApplier;
import ru.caldenor.zxreader.ZXInterfaces.ZXIView2;
import ru.caldenor.zxreader.ZXReader2.ZXApp;
import ru.caldenor.zxreader.ZXReader2.ZXILibraryDBProvider;
import ru.caldenor.zxreader.ZXStringAdapter;
import ru.caldenor.zxreader.ZXViewUtils;
import ru.caldenor.zxreader.ZXWindowTitleBar;

/**
 * Окно просмотра/редактирования книги/книг.
 */
public class ZXBooksInfoView extends ZXDockablePanelView
  implements ZXIBooksInfoView {

  // ID книг
  private HashSet<Integer> iIDs;

  // Изменения книг
  private ZXBooksChanges iChanges = new ZXBooksChanges();

  // Общие авторы книг
  private ArrayList<ZXILibraryDBProvider.ZXDBRefUpdateData> iCommonAuthors;

  // Общие жанры книг
  private ArrayList<ZXILibraryDBProvider.ZXDBRefUpdateData> iCommonGenres;

  // Общие серии книг
  private ArrayList<ZXILibraryDBProvider.ZXDBRefUpdateData> iCommonSequences;

  // ScrollView
  private ScrollView iSV;

  // Слушатель
  private ZXIView2.ZXIViewListener2 iViewListener;

  // Контейнер
  private LinearLayout iLLContainer;

  // Изменены ссылки в БД ?
  private boolean iIsChanged;

  // Слушатель завершения
  private ZXIBooksInfoViewListener iListener;

  /**
   * Only the IDs, the finish listener and the three common lists are set up here; iChanges stays
   * empty, so nothing is saved unless the user edits a field. OnShow reads iIDs for its title, so
   * this call has to come first.
   */
  @Override
  public void Init(HashSet<Integer> aIDs,
                   ZXIBooksInfoViewListener aFinishedListener) {
    iIDs = aIDs;
    iListener = aFinishedListener;
    // Получаем общие данные книг из БД
    ZXILibraryDBProvider.ZXLibraryDBCommonDatas common =
      ZXApp.LibraryDB().GetCommonDatas(aIDs);
    // Обработаем
    iCommonAuthors = _Convert(common.Authors, false);
    // Genres are converted as plain reference records, the same way as authors.
    iCommonGenres = _Convert(common.Genres, false);
    // Sequences are converted with true so that each entry is a ZXSequenceUpdateData; the cast in
    // _ApplyChangesAndClose needs every sequence entry to be of that type.
    iCommonSequences = _Convert(common.Sequences, true);
  }

  // Конвертор массива
  private ArrayList<ZXILibraryDBProvider.ZXDBRefUpdateData> _Convert(
    ArrayList<String> vals,
    final boolean aIsSequence) {

    // A null source list stays null rather than becoming empty; _ChangeRef later replaces a null
    // current list with an empty one before opening the editor.
    if (vals == null) {
      return null;
    }
    ArrayList<ZXILibraryDBProvider.ZXDBRefUpdateData> ret =
      new ArrayList<ZXILibraryDBProvider.ZXDBRefUpdateData>(vals.size());
    for (String s : vals) {
      // Each string is passed as both the first and the last constructor argument, so an unedited
      // entry carries the same value twice; the sequence variant passes null as its middle
      // argument.
      ret.add(aIsSequence ?
        new ZXILibraryDBProvider.ZXSequenceUpdateData(s, null, s) :
        new ZXILibraryDBProvider.ZXDBRefUpdateData(s, s));
    }
    return ret;
  }

  /**
   * Builds a vertical layout: the title bar at the top and the scroll view below it with weight 1,
   * so the list takes the remaining height. It then registers the panel callbacks, applies
   * interface settings and fills the list from the current pending changes.
   */
  @Override
  public View OnShow(ZXIView2.ZXIViewListener2 aListener) {

    // Every close path (_SaveAndClose, both background tasks and the dialogs) calls this listener,
    // so it has to be stored before any panel button can be pressed.
    iViewListener = aListener;

    // Создаем проперти-лист
    LinearLayout ll = new LinearLayout(ZXApp.Context);
    ll.setOrientation(LinearLayout.VERTICAL);

    // The books_change string is used as a format pattern that receives the number of selected
    // books; with 3 IDs it is formatted with the value 3.
    String title = String.format(
      ZXApp.Strings().Get(R.string.books_change),
      iIDs.size());

    // Тайтл-бар
    ZXWindowTitleBar tb = new ZXWindowTitleBar(
      ZXApp.Context,
      title,
      false,
      null,
      null,
      null,
      null,
      null);
    // Добавим его
    ZXViewUtils.AddView(ll, tb, true, false, -1, Gravity.TOP);

    // Создаем ScrollView
    iSV = new ScrollView(ZXApp.Context);
    // Создаем контейнер в ScrollView
    iLLContainer = new LinearLayout(ZXApp.Context);
    iLLContainer.setOrientation(LinearLayout.VERTICAL);
    // iLLContainer is the scroll view's only child, and every row that _CreateItem builds is
    // appended to it; _FillUI clears it before each rebuild.
    iSV.addView(iLLContainer);
    // Добавим
    ZXViewUtils.AddView(
      ll,
      iSV,
      true,
      true,
      1,
      Gravity.CENTER);

    // Инициализируем
    Init(
      ll,
      false,
      new ZXIDockablePanelCallbacks() {
        // Returning false from the touch and key hooks leaves all event handling to the base
        // panel.
        @Override
        public boolean OnTouchEvent(MotionEvent event) { return false; }

        @Override
        public boolean OnKeyEvent(KeyEvent event) { return false; }

        @Override
        public boolean HidePaneAfterAction() { return ZXApp.HidePaneAfterAction(false); }

        @Override
        public ZXDockablePanelItemData[] GetPanelItems() {
          // Each entry pairs a byte id, a caption string, a short image number and a click action.
          // Close appears twice, under ids 1 and 12, and both route through _SaveAndClose, so
          // unsaved changes are always offered for saving.
          return new ZXDockablePanelItemData[] {
            new ZXDockablePanelItemData(
              (byte) 1,
              R.string.close,
              (short) 2,
              new OnClickListener() {
                @Override
                public void onClick(View v) { _SaveAndClose(); }
              }
            ),
            new ZXDockablePanelItemData(
              (byte) 2,
              R.string.delete,
              (short) 19,
              new OnClickListener() {
                @Override
                public void onClick(View v) { _Delete(); }
              }
            ),
            new ZXDockablePanelItemData(
              (byte) 4,
              R.string.favorites,
              (short) 14,
              new OnClickListener() {
                @Override
                public void onClick(View v) { _ChangeFavorite(); }
              }
            ),
            new ZXDockablePanelItemData(
              (byte) 5,
              R.string.reading_finished,
              (short) 16,
              new OnClickListener() {
                @Override
                public void onClick(View v) { _ChangeFinished(); }
              }
            ),
            new ZXDockablePanelItemData(
              (byte) 6,
              R.string.author,
              (short) 3,
              new OnClickListener() {
                @Override
                public void onClick(View v) { _ChangeAuthor(); }
              }
            ),
            new ZXDockablePanelItemData(
              (byte) 7,
              R.string.title,
              (short) 15,
              new OnClickListener() {
                @Override
                public void onClick(View v) { _ChangeTitle(); }
              }
            ),
            new ZXDockablePanelItemData(
              (byte) 8,
              R.string.genre,
              (short) 4,
              new OnClickListener() {
                @Override
                public void onClick(View v) { _ChangeGenres(); }
              }
            ),
            new ZXDockablePanelItemData(
              (byte) 9,
              R.string.sequence,
              (short) 5,
              new OnClickListener() {
                @Override
                public void onClick(View v) { _ChangeSequence(); }
              }
            ),
            new ZXDockablePanelItemData(
              (byte) 10,
              R.string.comment,
              (short) 22,
              new OnClickListener() {
                @Override
                public void onClick(View v) { _ChangeComments(); }
              }
            ),
            new ZXDockablePanelItemData(
              (byte) 11,
              R.string.folder,
              (short) 6,
              new OnClickListener() {
                @Override
                public void onClick(View v) { _ChangeFolder(); }
              }
            ),
            new ZXDockablePanelItemData(
              (byte) 12,
              R.string.close,
              (short) 2,
              new OnClickListener() {
                @Override
                public void onClick(View v) { _SaveAndClose(); }
              }
            ),
            new ZXDockablePanelItemData(
              (byte) 13,
              R.string.share,
              (short) 99,
              new OnClickListener() {
                @Override
                public void onClick(View v) { _Share();}
              }
            ),
          };
        }

        @Override
        public boolean OnTouchInPanel() { return false; }

        @Override
        public Short PanelItemsCfgKey() {
          // ConfigChanged reacts to this same key by calling _ReFillPanelItems, so edits to the
          // panel layout take effect while the view is open.
          return ZXIConfigProvider.ZXCfgKey.BooksInfoViewPanelItems;
        }
      });

    // Применим настройки
    ZXApp.InterfaceSettingsApplier().Apply(this);

    // Создаем инфу
    _FillUI();

    return ContainerView();
  }

  @Override
  public View ContainerView() { return this; }

  @Override
  public boolean OnKeyEvent(KeyEvent event) {
    return super.OnKeyEvent(event);
  }

  /**
   * Back behaves like the close button: if changes are pending, the user is asked whether to apply
   * them.
   */
  @Override
  public void OnBackPressed() { _SaveAndClose(); }

  // Сохранить изменения и закрыть
  private void _SaveAndClose() {
    // IsChanged is true as soon as any pending field is non-null, so with nothing set the panel
    // closes at once without a question.
    if (!iChanges.IsChanged()) {
      iViewListener.Close();
    } else {
      // Есть изменения - вопрос пользователю
      ZXDialogHelper.AskYesNo(
        ZXApp.Context,
        ZXApp.Strings().Get(R.string.apply_changes),
        new OnClickListener() {
          @Override
          public void onClick(View v) {
            _ApplyChangesAndClose();
          }
        },
        new OnClickListener() {
          @Override
          public void onClick(View v) {
            // Clearing iChanges makes OnClose treat the book data as unchanged; only iIsChanged,
            // set by a removal from the last-opened list, can still report a change.
            iChanges = null;
            iViewListener.Close();
          }
        });
    }
  }

  // Применить изменения и закрыть
  protected void _ApplyChangesAndClose() {
    // The database work runs off the UI thread. _NeedStop is empty because stopping is done by
    // polling IsInterrupted inside the loop.
    ZXCancelableAsyncTask task = new ZXCancelableAsyncTask(
      ZXApp.Strings().Get(R.string.updating)) {
      @Override
      protected void _NeedStop() {
        // Здесь прервать ничего не нужно
      }

      @Override
      protected void _DoInBackgroundE() throws Throwable {
        // Соберем данные для обновления
        ZXILibraryDBProvider.ZXLibraryUpdateBookMetaData data =
          new ZXILibraryDBProvider.ZXLibraryUpdateBookMetaData();
        // A single data object built from the pending changes is applied to every selected book;
        // fields the user never touched are passed through as null.
        data.Genres = iChanges.Genres;
        data.Authors = iChanges.Authors;
        // Sequences are copied into a typed list by casting each entry, so an entry that is not a
        // ZXSequenceUpdateData would throw here, and the error would be shown through
        // _OnPostExecute.
        if (iChanges.Sequences != null) {
          data.Sequences = new ArrayList<ZXILibraryDBProvider.ZXSequenceUpdateData>(iChanges.Sequences.size());
          for (ZXILibraryDBProvider.ZXDBRefUpdateData d : iChanges.Sequences) {
            data.Sequences.add((ZXILibraryDBProvider.ZXSequenceUpdateData) d);
          }
        }
        data.Title = iChanges.Title;
        data.Comments = iChanges.Comments;
        data.Folder = iChanges.Folder;
        data.IsFavorite = iChanges.IsFavorite;
        data.IsFinished = iChanges.IsFinished;

        // Сохраняем
        ZXILibraryDBProvider db = ZXApp.LibraryDB();
        // The updates are grouped into mass operations, and the finally block ends the current one
        // even when an update throws or the loop returns early on interrupt.
        db.BeginMassOperationE();
        try {
          int i = 0;
          for (int id : iIDs) {
            // Нужно ли прервать длительную операцию?
            if (IsInterrupted()) {
              // An interrupt leaves the books already processed updated and the rest unchanged;
              // the finally block still ends the open mass operation.
              return;
            }
            // Каждые 50 необходимо завершать и начинать массовую операцию
            if (i != 0 && i % 50 == 0) {
              // The mass operation is restarted every 50 books: with 120 IDs the restart happens
              // at i = 50 and i = 100, giving batches of 50, 50 and 20.
              db.EndMassOperationE();
              db.BeginMassOperationE();
            }
            db.UpdateBookDataE(
              id,
              data);
            i++;
          }
        } finally {
          db.EndMassOperationE();
        }

        return;
      }

      @Override
      protected void _OnPostExecute(Throwable aTh) {
        // The panel closes only on success without interruption; an error is shown in a message
        // and the panel stays open with the pending changes kept.
        if (aTh == null) {
          if (!IsInterrupted()) {
            iViewListener.Close();
          }
        } else {
          ZXDialogHelper.Message(aTh);
        }
      }
    };
    task.execute();
  }

  // Поделиться файлами книг
  private void _Share() {
    // Each selected ID is turned into its source path through SourceE, and the paths are collected
    // in the HashSet's iteration order before the whole list is handed to the share manager.
    ZXILibraryDBProvider db = ZXApp.LibraryDB();
    ArrayList<String> files = new ArrayList<String>(iIDs.size());
    for (int id : iIDs ) {
      files.add(db.SourceE(id));
    }
    ZXApp.ShareManager().Share(files);
  }

  // Удалить
  private void _Delete() {
    final ArrayList<Integer> inLastOpened = new ArrayList<Integer>();
    // If reading the last-opened level fails, the error is shown and no delete options appear.
    ZXILibraryDBProvider.ZXLibraryLevelContent content = null;
    try {
      // Книги из последних открытых
      content = ZXApp.LibraryDB().LibraryLevelContentE(
        (byte) 0,
        new ArrayList<>()
      );
    } catch (Exception e) {
      ZXDialogHelper.Message(e);
      return;
    }
    // Соберем выбранные в lastOpened
    if (content != null && content.BooksCnt() != 0) {
      // Only IDs that are both in the last-opened level and in the selection are collected, so the
      // third option appears only when the two sets overlap.
      for (int id : content.BookIDs) {
        if (iIDs.contains(id)) {
          inLastOpened.add(id);
        }
      }
    }
    // Переменная для сохранения массива выбора
    final String[] dels = new String[2 + (inLastOpened.size() != 0 ? 1 : 0)];
    // Заполним их
    dels[0] = ZXApp.Strings().Get(R.string.delete);
    dels[1] = ZXApp.Strings().Get(R.string.delete_with_source);
    // The options array has two or three entries, and the index of each entry is the value of
    // which in the click handler below.
    if (inLastOpened.size() != 0) {
      dels[2] = ZXApp.Strings().Get(R.string.delete_from_last_opened);
    }
    // Покажем список вариантов удаления
    ZXApp.Show(
      new ZXListIView(
        new ZXStringAdapter(ZXApp.Context, dels),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // Indexes 0 and 1 mean delete and delete with source, and both need a yes/no
            // confirmation; the no handler is null, so declining does nothing.
            if (which < 2) {
              // Нужно спросить подтверждение удаления
              final boolean deleteWithSource = which == 1;
              ZXDialogHelper.AskYesNo(
                ZXApp.Context,
                ZXApp.Strings().Get(deleteWithSource ?
                  R.string.ask_delete_book_with_source :
                  R.string.ask_delete_book),
                new OnClickListener() {
                  @Override
                  public void onClick(View v) {
                    // Удалим и закроем
                    _DeleteConfirmed(deleteWithSource);
                  }
                },
                null);
            }
            // This option does not close the panel. It only sets iIsChanged, so that OnClose later
            // tells the finish listener that the list changed.
            if (which == 2) {
              // Удалить из последних открытых просто
              try {
                ZXApp.LibraryDB().DelBooksFromLastOpenedE(inLastOpened);
                iIsChanged = true;
              } catch (Exception ex) {
                ZXDialogHelper.Message(ex);
              }
            }
          }
        },
        null,
        null,
        null
      ),
      ZXApp.ShowView2_ByContent);
  }

  // Подтверждение удаления
  protected void _DeleteConfirmed(final boolean aWithSource) {
    // Any selected book that is open is closed on the UI thread before the background deletion
    // starts.
    for (int id : iIDs) {
      // Если книга открыта, нужно ее закрыть
      ZXApp.CloseIfCurrentBook(id);
    }

    ZXCancelableAsyncTask task = new ZXCancelableAsyncTask(
      ZXApp.Strings().Get(R.string.deleting)) {
      @Override
      protected void _NeedStop() {
      }

      @Override
      protected void _DoInBackgroundE() throws Throwable {
        // Удаляем
        ZXILibraryDBProvider db = ZXApp.LibraryDB();
        db.BeginMassOperationE();
        try {
          // iIsChanged is set after each deleted book, so even if the task is interrupted partway,
          // OnClose reports that the list of books changed.
          for (int id : iIDs) {
            // Нужно ли прервать длительную операцию?
            if (IsInterrupted()) {
              return;
            }
            db.DelBookE(
              id,
              aWithSource,
              true);

            // Это чтобы обновить список книг
            iIsChanged = true;
          }
        } finally {
          db.EndMassOperationE();
        }

        return;
      }

      @Override
      protected void _OnPostExecute(Throwable aTh) {
        if (aTh == null) {
          if (!IsInterrupted()) {
            iViewListener.Close();
          }
        } else {
          ZXDialogHelper.Message(aTh);
        }
      }
    };
    task.execute();
  }

  private void _ChangeFavorite() {
    // Toggles the pending flag: null or false becomes true, and true becomes false, so the first
    // press marks the books as favorites. The X button resets the flag to null, which means the
    // favorite state is not changed.
    if (iChanges.IsFavorite == null || iChanges.IsFavorite == false) {
      iChanges.IsFavorite = true;
    } else {
      iChanges.IsFavorite = false;
    }
    _FillUI();
  }

  private void _ChangeFinished() {
    // Same three-state toggle as _ChangeFavorite, applied to the finished flag.
    if (iChanges.IsFinished == null || iChanges.IsFinished == false) {
      iChanges.IsFinished = true;
    } else {
      iChanges.IsFinished = false;
    }
    _FillUI();
  }

  private void _ChangeComments() {
    ZXDialogHelper.InputString(
      ZXApp.Context,
      ZXApp.Strings().Get(R.string.comment),
      iChanges.Comments,
      800,
      false,
      new ZXInputStringListener() {
        @Override
        public void InputStringEntered(String aVal) {
          // The new value is stored and the list redrawn only when it differs from the current
          // pending comment; equals is called on aVal, so the dialog must deliver a non-null
          // string. Input is limited to 800 characters.
          if (!aVal.equals(iChanges.Comments)) {
            iChanges.Comments = aVal;
            _FillUI();
          }
        }
      });
  }

  private void _ChangeTitle() {
    ZXDialogHelper.InputString(
      ZXApp.Context,
      ZXApp.Strings().Get(R.string.title),
      iChanges.Title,
      250,
      true,
      new ZXInputStringListener() {
        @Override
        public void InputStringEntered(String aVal) {
          // Same rule as for comments, with input limited to 250 characters.
          if (!aVal.equals(iChanges.Title)) {
            iChanges.Title = aVal;
            _FillUI();
          }
        }
      });
  }

  /**
   * These type codes, 0 for authors, 1 for genres and 2 for sequences, are the ones _ChangeRef and
   * its listener branch on.
   */
  private void _ChangeAuthor() { _ChangeRef((byte) 0); }
  private void _ChangeGenres() { _ChangeRef((byte) 1); }
  private void _ChangeSequence() { _ChangeRef((byte) 2); }

  // Тип: 0 - авторы, 1 - жанры, 2 - серии
  private void _ChangeRef(final byte aType) {
    // The three type checks are independent ifs, so a code other than 0, 1 or 2 leaves strID at -1
    // and curVals null.
    ZXILibraryDBProvider db = ZXApp.LibraryDB();
    String[] allVals = null;
    ArrayList<ZXILibraryDBProvider.ZXDBRefUpdateData> curVals = null;
    int strID = -1;
    int maxLength = -1;
    try {
      // Сначала необходимо получить список всех значений
      if (aType == 0) {
        allVals = db.AuthorsE();
        // The editor starts from the pending list if the user has already edited it, and otherwise
        // from the common list loaded in Init.
        curVals = iChanges.Authors == null ? iCommonAuthors : iChanges.Authors;
        strID = R.string.author;
        maxLength = 250;
      }
      if (aType == 1) {
        allVals = db.GenresE();
        curVals = iChanges.Genres == null ?
          iCommonGenres :  iChanges.Genres;
        strID = R.string.genres;
        maxLength = 100;
      }
      if (aType == 2) {
        allVals = db.SequencesE();
        curVals = iChanges.Sequences == null ?
          iCommonSequences :  iChanges.Sequences;
        strID = R.string.sequence;
        maxLength = 250;
      }
    } catch (Exception e) {
      ZXDialogHelper.Message(e);
      return;
    }
    // When no common values were loaded, the editor receives an empty list instead of null.
    if (curVals == null) {
      curVals = new ArrayList<ZXILibraryDBProvider.ZXDBRefUpdateData>();
    }

    // aType == 2 tells the editor that it is editing sequences. allVals is the full list from the
    // DB for that type, and maxLength is 250 for authors and sequences and 100 for genres.
    ZXBookMultiParamsEditView.Show(
      ZXApp.Strings().Get(strID),
      aType == 2,
      false,
      curVals,
      allVals,
      maxLength,
      new ZXBookMultiParamsEditView.ZXIBookMultiParamsEditListener() {
        @Override
        public void Finished(ArrayList<ZXILibraryDBProvider.ZXDBRefUpdateData> vals) {
          // The editor's result replaces the whole pending list for that type; an empty result is
          // still non-null, so it counts as a change and is shown as a row.
          if (aType == 0) {
            iChanges.Authors = vals;
          }
          if (aType == 1) {
            iChanges.Genres = vals;
          }
          if (aType == 2) {
            iChanges.Sequences = vals;
          }
          _FillUI();
        }
      });
  }

  // Выбор папки
  private void _ChangeFolder()
  {
    // The folder chooser starts at the pending folder if one is set, and at "/" otherwise.
    ZXApp.ChooseDirectory(
      true,
      iChanges.Folder == null ? "/" : iChanges.Folder,
      new ZXIDirectoryChooser.ZXDirectoryChooserListener() {
        @Override
        public boolean Choosed(String aDir) {
          // A null choice leaves the pending folder as it was. The callback returns true whether
          // or not a folder was chosen.
          if (aDir != null) {
            iChanges.Folder = aDir;
            _FillUI();
          }
          return true;
        }
      });
  }

  // Заполнить UI
  private void _FillUI() {
    // The list is rebuilt from scratch after every change. Rows appear in a fixed order (title,
    // authors, genres, sequences, comments, favorite, finished, folder), and only for fields that
    // are non-null.
    iLLContainer.removeAllViews();

    if (iChanges.Title != null) {
      // Each reset listener is created once and reused by later rebuilds. A reset sets its field
      // back to null, so the field is left out of the update and its row disappears.
      if (iResetTitle == null) {
        iResetTitle = new OnClickListener() {
          @Override
          public void onClick(View v) {
            iChanges.Title = null;
            _FillUI();
          }
        };
      }
      _CreateItem(
        ZXApp.Strings().Get(R.string.title),
        iChanges.Title,
        iResetTitle);
    }
    if (iChanges.Authors != null) {
      if (iResetAuthors == null) {
        iResetAuthors = new OnClickListener() {
          @Override
          public void onClick(View v) {
            iChanges.Authors = null;
            _FillUI();
          }
        };
      }
      _CreateItem(
        ZXApp.Strings().Get(R.string.author),
        iChanges.Authors,
        iResetAuthors);
    }
    if (iChanges.Genres != null) {
      if (iResetGenres == null) {
        iResetGenres = new OnClickListener() {
          @Override
          public void onClick(View v) {
            iChanges.Genres = null;
            _FillUI();
          }
        };
      }
      _CreateItem(
        ZXApp.Strings().Get(R.string.genres),
        iChanges.Genres,
        iResetGenres);
    }
    if (iChanges.Sequences != null) {
      if (iResetSequences == null) {
        iResetSequences = new OnClickListener() {
          @Override
          public void onClick(View v) {
            iChanges.Sequences = null;
            _FillUI();
          }
        };
      }
      _CreateItem(
        ZXApp.Strings().Get(R.string.sequence),
        iChanges.Sequences,
        iResetSequences);
    }
    if (iChanges.Comments != null) {
      if (iResetComments == null) {
        iResetComments = new OnClickListener() {
          @Override
          public void onClick(View v) {
            iChanges.Comments = null;
            _FillUI();
          }
        };
      }
      _CreateItem(
        ZXApp.Strings().Get(R.string.comment),
        iChanges.Comments,
        iResetComments);
    }
    if (iChanges.IsFavorite != null) {
      if (iResetIsFavorite == null) {
        iResetIsFavorite = new OnClickListener() {
          @Override
          public void onClick(View v) {
            iChanges.IsFavorite = null;
            _FillUI();
          }
        };
      }
      // A true flag shows image 14 and a false flag passes a null bitmap. The row still appears in
      // both cases, which keeps an explicit "not favorite" visible and different from "unchanged".
      _CreateItem(
        ZXApp.Strings().Get(R.string.favorites),
        iChanges.IsFavorite ?
          ZXApp.Images().Get(
            (short) 14,
            (byte) 1) : null,
        iResetIsFavorite);
    }
    if (iChanges.IsFinished != null) {
      if (iResetIsFinished == null) {
        iResetIsFinished = new OnClickListener() {
          @Override
          public void onClick(View v) {
            iChanges.IsFinished = null;
            _FillUI();
          }
        };
      }
      _CreateItem(
        ZXApp.Strings().Get(R.string.reading_finished),
        iChanges.IsFinished ?
          ZXApp.Images().Get(
            (short) 16,
            (byte) 1) : null,
        iResetIsFinished);
    }
    if (iChanges.Folder != null) {
      if (iResetFolder == null) {
        iResetFolder = new OnClickListener() {
          @Override
          public void onClick(View v) {
            iChanges.Folder = null;
            _FillUI();
          }
        };
      }
      _CreateItem(
        ZXApp.Strings().Get(R.string.folder),
        iChanges.Folder,
        iResetFolder);
    }
  }

  /**
   * Joins the entry names with CRLF, so ["A", "B"] becomes "A\r\nB"; an empty list gives "" and
   * the row shows only its caption.
   */
  private void _CreateItem(
    String aCaption,
    ArrayList<ZXILibraryDBProvider.ZXDBRefUpdateData> aData,
    OnClickListener aResetListener) {
    String data = "";
    int cnt = aData.size();
    for (int i = 0; i < cnt; i++) {
      if (i != 0) {
        data += "\r\n";
      }
      ZXILibraryDBProvider.ZXDBRefUpdateData d = aData.get(i);
      data += d.Name;
    }
    _CreateItem(aCaption, data, aResetListener);
  }

  // Создать один блок для отображения
  private void _CreateItem(
    String aCaption,
    String aData,
    OnClickListener aResetListener) {
    // The vertical padding is one tenth of the reported DPI; at 320 DPI that is 32 pixels above
    // and below each row.
    final int padding = ZXApp.System().DPI() / 10;

    // Контейнер данных
    ZXIInterfaceConfigApplier.ZXListItemBase ll =
      new ZXIInterfaceConfigApplier.ZXListItemBase(false);
    ll.setPadding(0, padding, 0, padding);

    // Кнопка сброса
    Button btn = new Button(ZXApp.Context);
    // This button calls the field's reset listener, which drops that pending change and rebuilds
    // the list.
    btn.setText(" X ");
    btn.setOnClickListener(aResetListener);
    // Добавим кнопку
    ZXViewUtils.AddView(ll, btn, false, false, -1, Gravity.CENTER_VERTICAL);

    // Вертикальный контейнер
    LinearLayout llVert = new LinearLayout(ZXApp.Context);
    llVert.setOrientation(LinearLayout.VERTICAL);
    ZXViewUtils.AddView(ll, llVert, true, false, 1, Gravity.CENTER_VERTICAL);

    // Капцион
    ZXTextViewExt tve = new ZXTextViewExt(ZXApp.Context);
    tve.Text(aCaption);
    tve.FixBold();
    // Его добавим
    ZXViewUtils.AddView(
      llVert,
      tve,
      true,
      false,
      -1,
      Gravity.CENTER_VERTICAL);

    // Текст
    TextView tv = new TextView(ZXApp.Context);
    tv.setText(aData);
    // Его тоже добавим
    ZXViewUtils.AddView(
      llVert,
      tv,
      true,
      false,
      -1,
      Gravity.CENTER_VERTICAL);

    // Добавим
    ZXViewUtils.AddView(
      iLLContainer,
      ll,
      true,
      false,
      -1,
      Gravity.CENTER);
    // Применим к нему настройки
    ZXApp.InterfaceSettingsApplier().Apply(ll);
  }

  private void _CreateItem(
    String aCaption,
    Bitmap aData,
    OnClickListener aResetListener) {
    final int padding = ZXApp.System().DPI() / 10;

    // Контейнер данных
    ZXIInterfaceConfigApplier.ZXListItemBase ll =
      new ZXIInterfaceConfigApplier.ZXListItemBase(false);
    ll.setPadding(0, padding, 0, padding);

    // Кнопка сброса
    Button btn = new Button(ZXApp.Context);
    btn.setText(" X ");
    btn.setOnClickListener(aResetListener);
    // Добавим кнопку
    ZXViewUtils.AddView(ll, btn, false, false, -1, Gravity.CENTER_VERTICAL);

    // Вертикальный контейнер
    LinearLayout llVert = new LinearLayout(ZXApp.Context);
    llVert.setOrientation(LinearLayout.VERTICAL);
    ZXViewUtils.AddView(ll, llVert, true, false, 1, Gravity.CENTER_VERTICAL);

    // Капцион
    ZXTextViewExt tve = new ZXTextViewExt(ZXApp.Context);
    tve.Text(aCaption);
    tve.FixBold();
    // Его добавим
    ZXViewUtils.AddView(
      llVert,
      tve,
      true,
      false,
      -1,
      Gravity.CENTER_VERTICAL);

    // Картинка
    ImageView iv = new ImageView(ZXApp.Context);
    // Устанавливаем битмап
    iv.setImageBitmap(aData);
    // Её тоже добавим
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
      ZXConsts.BookStatusIconSize.Width,
      ZXConsts.BookStatusIconSize.Height);
    // The status icon is given the fixed size from ZXConsts and scaled to fit with FIT_CENTER; a
    // null bitmap leaves an empty area of that size.
    llVert.addView(iv, params);
    iv.setScaleType(ImageView.ScaleType.FIT_CENTER);

    // Добавим
    ZXViewUtils.AddView(
      iLLContainer,
      ll,
      true,
      false,
      -1,
      Gravity.CENTER);
    // Применим к нему настройки
    ZXApp.InterfaceSettingsApplier().Apply(ll);
  }

  @Override
  public void OnAppActivated() { }

  @Override
  public void OnAppDeActivated() { }

  @Override
  public void ConfigChanged(ArrayList<Short> aKeys) {
    super.ConfigChanged(aKeys);
    // A null key list skips the panel refill; base-class handling has already run in every case.
    if (aKeys != null &&
      aKeys.contains(ZXIConfigProvider.ZXCfgKey.BooksInfoViewPanelItems)) {
      _ReFillPanelItems();
    }
  }

  // При необходимости обновить информацию о книге
  @Override
  public void OnClose() {
    // iChanges is null after the user chose not to apply changes, which counts as no metadata
    // change. The reader is told only when changes were pending and its current book is one of the
    // selected IDs.
    boolean isChanged =
      iChanges != null && iChanges.IsChanged();
    // Изменения ? Книга открыта ?
    if (isChanged &&
      iIDs.contains(ZXApp.Reader().IDBook())) {
      ZXApp.Reader().BookMetaChanged();
    }
    // The listener receives true if metadata changes were pending or if a deletion or last-opened
    // removal changed the database.
    if (iListener != null) {
      iListener.Finished(isChanged || iIsChanged);
    }
  }

  // Хранит изменения
  private class ZXBooksChanges {
    /**
     * Every field starts at null, meaning "leave as is"; a non-null value, including an empty list
     * or false, is a change to apply to all selected books.
     */
    public String Title = null;
    public ArrayList<ZXILibraryDBProvider.ZXDBRefUpdateData> Genres = null;
    public ArrayList<ZXILibraryDBProvider.ZXDBRefUpdateData> Authors = null;
    public ArrayList<ZXILibraryDBProvider.ZXDBRefUpdateData> Sequences = null;
    public String Comments = null;
    public String Folder = null;
    public Boolean IsFavorite = null;
    public Boolean IsFinished = null;

    public ZXBooksChanges() { }

    /**
     * Any non-null field makes this true, even when the value equals what the books already have.
     */
    public boolean IsChanged() {
      return
        Title != null ||
        Genres != null ||
        Authors != null ||
        Sequences != null ||
        Comments != null ||
        Folder != null ||
        IsFavorite != null ||
        IsFinished != null;
    }
  }

  // OnClick'и сброса изменений
  private OnClickListener iResetTitle;
  /**
   * Each reset listener sets its one field of iChanges back to null and calls _FillUI again; they
   * are created on first use by _FillUI.
   */
  private OnClickListener iResetAuthors;
  private OnClickListener iResetGenres;
  private OnClickListener iResetSequences;
  private OnClickListener iResetComments;
  private OnClickListener iResetIsFavorite;
  private OnClickListener iResetIsFinished;
  private OnClickListener iResetFolder;
}
