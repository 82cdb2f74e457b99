/*
 * Declares the contract for a book reader that draws an opened book onto an Android Canvas inside
 * a viewport rectangle. It also takes navigation, search, gesture, selection, bookmark and
 * auto-turning requests. Two nested listener interfaces carry callbacks out of it: one for an
 * error after which reading cannot go on, and one that receives a boolean when back-key handling
 * changes. OpenBook pairs a database book ID with a ZXIBookFileParser, and ToBookmark takes a
 * ZXBookmarkData from ZXILibraryDBProvider, so reader positions are tied to library records.
 */
package CaldeNor.ZXReader.ZXReader2;

import CaldeNor.ZXReader.ZXInterfaces.ZXIBookFileParser;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;

import java.util.ArrayList;

public interface ZXIBookReader {
    public interface ZXIBookReaderOnFatalErrorListener {
        // Возникает нечто, ввиду чего чтение книги не может быть продолжено
        void OnFatalError();
    }

    /**
     * Registered through SetOnChangeKeyBackProcessingListener; unlike the fatal-error listener, it
     * has only a setter, with no add and remove pair.
     */
    public interface ZXIOnChangeKeyBackProcessingListener {
        void Changed(boolean NewVal);
    }

    void AddOnFatalErrorListener(ZXIBookReaderOnFatalErrorListener AEvent);
    void RemoveOnFatalErrorListener(ZXIBookReaderOnFatalErrorListener AEvent);

    void OpenBook(int ABookDBID, ZXIBookFileParser AParser);
    int IDBook();
    ZXIBookFileParser Parser();
    void CloseBook();
    void Draw(Canvas ACanvas);

    void PrevPage();
    boolean NextPage();
    void PrevPages();
    void NextPages();
    void BookmarkNext();
    void BookmarkPrev();

    void PrevFind();
    void NextFind();
    void ClearFind();
    void Forward();
    void Backward();
    void SaveReadingPos();

    void ToPage(int APage);
    void ToPercent(float APercent);
    void ToContentsItem(ZXIBookFileParser.ZXParserContentsItem AItem);
    void ToBegin();
    void ToEnd();
    void ToCitation(int ACitationID);
    void ToBookmark(ZXILibraryDBProvider.ZXBookmarkData ABookmark);
    int PagesCnt();
    float CurrentPercent();
    /**
     * Takes its own book ID instead of using the open book, so converting a stored offset to a
     * percentage is declared for any book.
     */
    float OffsetFromDBToPercent(int ABookID, int AOffsetFromDB);
    void Viewport(Rect ARect); // Область, на которой ридер рисует книгу
    boolean ActivateLinks(Point AXY, boolean AAlsoActivate);


    boolean OnDoubleTap(Point AXY);
    boolean OnLongPress(Point AXY);
    boolean OnSingleTap(Point AXY);
    boolean VerticalScroll(int ADelta);
    boolean NeedPinch(float AXFrom, float AYFrom, float AXTo, float AYTo);
    boolean Pinch(int ADelta);
    void AddBookmark();

    void ScrollFinished(); // Вызывается, когда скрол закончен
    void ConfigChanged(ArrayList<Short> AConfigCodes);
    void BookMetaChanged();
    void SelectionMode(Point AXY);
    void Translate(Point ADelta);
    void BeginSelection();
    void CancelSelection();
    void SelectionMove(boolean AMovingUp);
    void ContextMenu(Point AXY);
    void ContextMenuForSelected();
    boolean ProcessKeyBack(boolean ARotation);
    void ChangeCharset(); // Вызов соответствующего диалога

    void ToggleAutoTurning();
    void SpeedDownAutoTurning();
    void SpeedUpAutoTurning();
    void AutoTurning(boolean Enable); // Вызов процедуры без диалога выбора скорости
    boolean IsAutoTurning();

    void NewFind(String APhrase, boolean AEverywhere);
    void ShowContents(); // Вызов соответствующего диалога.

    void Activate(); // Активация ридера
    void DeActivate();

    void SetOnChangeKeyBackProcessingListener(ZXIOnChangeKeyBackProcessingListener AEvent);
}
