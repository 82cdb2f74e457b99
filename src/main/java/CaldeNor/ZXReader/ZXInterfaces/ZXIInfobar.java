/*
 * Status bar drawn onto a Canvas at a height and position it reports; callers feed it book view
 * changes, book close, time, battery level and config changes.
 */
package CaldeNor.ZXReader.ZXInterfaces;

import android.graphics.Canvas;

import java.util.ArrayList;

public interface ZXIInfobar {
    void BookVisionChanged(String aMetaTitle, String aMetaAuthorName, ArrayList<ZXIBookFileParser.ZXParserContentsItem> aWayToItem, int aPage, int aPages, int aGlobalPage, int aGlobalPages, String aMetaValue, int aBookID, int aMetaIndex);
    void BookClosed();
    void NextBookMeta();
    void TimeChanged();
    void BatteryChanged(int aLevel);

    void ConfigChanged(ArrayList<Short> aChanges);

    void Draw(Canvas aCanvas);

    int Height();
    byte Pos();
}
