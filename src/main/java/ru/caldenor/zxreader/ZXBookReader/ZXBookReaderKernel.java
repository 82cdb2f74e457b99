/*
 * Lays the current section of a book out onto up to two side-by-side pages through ZXPageRenderer,
 * either forward from a start offset or backward from an end position, and answers geometry and
 * hit questions about what is shown. _RenderReverseE only works out where each page must end and
 * then hands those ends to _RenderE, so both directions finish with the same forward layout.
 * _RenderE is the single place that stores the first visible line in iCurrentContext, extends its
 * jump history and calls _BookVisionChanged, which pushes totals, progress and chapter data to the
 * infobar. iParser, iPageSize, iViewport and iCurrentContext are shared by every method and must
 * be set before any render or query call.
 */
package ru.caldenor.zxreader.ZXBookReader;

import android.graphics.Point;
import android.graphics.Rect;

import java.util.ArrayList;

import ru.caldenor.zxreader.ZXCommon.ZXInt;
import ru.caldenor.zxreader.ZXCommon.ZXSize;
import ru.caldenor.zxreader.ZXCommon.ZXString;
import ru.caldenor.zxreader.ZXCommon.ZXWrapper;
import ru.caldenor.zxreader.ZXInterfaces.ZXIBookFileParser;
import ru.caldenor.zxreader.ZXReader2.ZXApp;
import ru.caldenor.zxreader.ZXReader2.ZXILibraryDBProvider;
import ru.caldenor.zxreader.ZXStack;

public class ZXBookReaderKernel
{
    protected ZXIBookFileParser iParser;                //Парсер
    protected ZXSize iPageSize;                         //Размер страницы
    protected Rect iViewport;                           //Область чтения
    /**
     * The array always has two entries; iPageCnt picks how many of them are used.
     */
    protected ZXPage[] iPages;                          //Области для отображения 2 страниц
    /**
     * Used as the loop bound over iPages, so it can be at most 2.
     */
    protected int iPageCnt;                             //Количество активных страниц
    protected ZXStack<ZXContext> iStackContext =        //"Стек" контекстов
            new ZXStack<ZXContext>();
    protected ZXContext iCurrentContext;                //Текущий контекст
    protected ZXILibraryDBProvider.ZXLibraryBookMetaData iBookData;//Метаданные книги
    protected ArrayList<ZXIBookFileParser.ZXParserContentsItem> iContents;//Содержание книги
    protected int iAnnotationLength;                    //Длина аннотации книги

    public ZXBookReaderKernel()
    {
        iPages = new ZXPage[] {new ZXPage(), new ZXPage()};
    }

    //region Вспомогательные расчеты
    //Глобальные координаты левого верхнего угла области для отображения страниц
    protected int _PageGlobalY()
    {
        // All pages share this top edge; only the X position depends on the page index.
        return iViewport.top + ZXApp.Config().BookTopMarginDPI(true);
    }

    //Глобальные координаты левого угла страницы
    protected int _PageGlobalX(int aPage)
    {
        int ret = iViewport.left;
        int leftMargin = ZXApp.Config().BookLeftMarginDPI(true);
        int rigthMargin = ZXApp.Config().BookRightMarginDPI(true);
        int pageBinding = ZXApp.Config().PagesBindingWidthDPI(true);
        int pageSZW = iPageSize.Width;

        // Each page before aPage adds one full stride. For example, with margins of 10 and 10,
        // width 300 and binding 20, page 1 starts at left + 340 + 10 = left + 350.
        for(int I = 0; I < aPage; ++I)
            ret += leftMargin + pageSZW + rigthMargin + pageBinding;
        ret += leftMargin;
        return ret;
    }

    //Настоящая последняя страница с текстом
    protected ZXPage _GetLastPage()
    {
        ZXPage ret = null;
        // Scans from the last active page backward so that trailing pages left empty by an early
        // stop are skipped; returns null when no page has paragraphs.
        for(int I = iPageCnt - 1; I >= 0; --I)
        {
            if (iPages[I].Paragraphs.size() != 0)
            {
                ret = iPages[I];
                break;
            }
        }
        return ret;
    }

    //Количество страниц с текстом (от нуля)
    protected int _PageWithTextCnt()
    {
        // Returns I - 1 at the first empty page, so an empty first page gives -1; when no page is
        // empty the result is iPageCnt.
        for(int I = 0; I < iPageCnt; ++I)
            if (iPages[I].Paragraphs.size() == 0)
                return I - 1;
        return iPageCnt;
    }

    //Строка последняя в секции?
    protected boolean _IsLastLineE(ZXLine aLine) throws Exception
    {
        // LastOffset is inclusive, so adding 1 gives the offset just past the line, which is
        // compared with the section's total virtual length.
        return aLine.LastOffset + 1 >= iCurrentContext.Section.LSD.VLength;
    }

    //Относительная вертикальная позиция строки на странице
    protected int _InPageLineYE(ZXPage aPage, ZXLine aLine) throws Exception
    {
        // Y starts negative by the part of the first line scrolled above the top, then grows
        // through NextLineY line by line.
        ZXLine line = aPage.VisibleZone.FirstVisible.Line;
        int res = -aPage.VisibleZone.FirstVisible.VertOffset;
        // If aLine is never met, the walk stops at LastVisibleLine and returns that line's Y.
        while(line != aPage.VisibleZone.LastVisibleLine)
        {
            if (line == aLine)
                break;
            res = line.NextLineY(res);
            line = ZXPageRenderer.NextLineE(
                    iParser,
                    iCurrentContext.Section,
                    aPage,
                    iPageSize,
                    line);
        }
        return res;
    }
    //endregion

    //region Рендеринг
    //Отображение текущей секции
    protected void _RenderE(int aReadOffset, int aVertOffset, boolean aIsPageMode, boolean aAddToJumpHistory) throws Exception
    {
        // Forward render with no imposed page ends.
        _RenderE(aReadOffset, aVertOffset, null, aIsPageMode, aAddToJumpHistory);
    }

    //Отображение текущей секции
    protected void _RenderE(int aReadOffset,
                            int aVertOffset,
                            ArrayList<ZXEndPageData> aPageEnds,
                            boolean aIsPageMode,
                            boolean aAddToJumpHistory)
            throws Exception
    {
        //Очищаем все страницы
        for (int I = 0; I < iPageCnt; ++I)
            iPages[I].Clear();

        //Циклически выводим страницы
        for(int I = 0; I < iPageCnt; ++I)
        {
            ZXPage page = iPages[I];
            ZXEndPageData mustPageEnd = null;
            // Ends recorded by _RenderReverseE force the same page breaks as the backward pass; a
            // shorter list leaves the later pages unconstrained.
            if (aPageEnds != null && aPageEnds.size() > I)
                mustPageEnd = aPageEnds.get(I);
            //Рендерим
            ZXPageRenderer.RenderPage(
                    iParser,
                    iCurrentContext.Section,
                    page,
                    iPageSize, true,
                    aReadOffset,
                    aVertOffset,
                    I == 0,
                    mustPageEnd,
                    aIsPageMode);
            page.Section = iCurrentContext.Section.Index;

            //Останов на последней странице
            if (I == iPageCnt - 1)
                break;

            //Готовимся к рендерингу на следующей странице
            ZXLine lastLine = page.VisibleZone.LastVisibleLine;//Последняя отображенная на этой странице строка
            int linesFullHeight = iPageSize.Height - page.VisibleZone.NotesHeight;//Полная высота области для строк визуализации
            int y = _InPageLineYE(page, lastLine);//Вертикальное положение последней строки на странице
            int lineHeightMax = lastLine.HeightMax();//Высота последней строки
            // The last line is cut off at the bottom. For example, with a line area of 800, y =
            // 780 and height 40, the next page restarts the same line with aVertOffset 20, the
            // part already shown.
            if (y + lineHeightMax > linesFullHeight)
            {
                //Отображать перую строку как на текущей страние
                aReadOffset = lastLine.FirstOffset;
                aVertOffset = linesFullHeight - y;
            }
            else
            {
                //Отображать первую строку на следующей странице
                aReadOffset = lastLine.LastOffset + 1;
                // In page mode each page starts flush. Otherwise the spare part of HeightMax is
                // carried over, e.g. HeightMax 30, Height 24 and interval 4 give 2.
                if (aIsPageMode)
                    aVertOffset = 0;
                else
                    aVertOffset = lineHeightMax -
                            (lastLine.Height + lastLine.BetweenLinesInterval);
                // Past the end of the section, so the remaining pages stay cleared.
                if (aReadOffset >= iCurrentContext.Section.LSD.VLength)
                    break;//Последняя страница
            }
        }

        ZXFirstVisible oldFirstVisible = iCurrentContext.FirstVisible;
        ZXFirstVisible newFirstVisible = iPages[0].VisibleZone.FirstVisible;
        // Position state changes only when page 0's first visible line moved; a null old value
        // means this is the first render of the context.
        if (oldFirstVisible == null ||
                oldFirstVisible.Offset != newFirstVisible.Offset ||
                oldFirstVisible.VertOffset != newFirstVisible.VertOffset)
        {
            //Добавляем позицию в историю переходов
            if (aAddToJumpHistory)
                _AddToJumpHistory(oldFirstVisible == null ? 0 : oldFirstVisible.Offset, newFirstVisible.Offset);

            //Сохраняем первую видимую строку в контексте
            iCurrentContext.FirstVisibleDirty = true;
            // A copy is stored so the context keeps its own object apart from the one held by the
            // page.
            iCurrentContext.FirstVisible = newFirstVisible.Clone();

            _BookVisionChanged();
        }
    }

    //Отображение текущей секции в обратную сторону
    protected void _RenderReverseE(int aReadOffset, int aVertOffset, boolean aIsPageMode, boolean aAddToJumpHistory) throws Exception
    {
        // One scratch page is reused for every backward pass; only the computed page ends are
        // kept.
        ZXPage page = new ZXPage();
        ArrayList<ZXEndPageData> pageEnds = new ArrayList<ZXEndPageData>(iPageCnt);
        // Pages are filled from the last to the first, each rendered upward (false flag) so that
        // it ends at the given position.
        for(int I = iPageCnt - 1; I >= 0; --I)
        {
            page.Clear();
            ZXPageRenderer.RenderPage(
                    iParser,
                    iCurrentContext.Section,
                    page,
                    iPageSize,
                    false,
                    aReadOffset,
                    aVertOffset,
                    I == 0,
                    aIsPageMode);

            //Запоминаем данные по концу страницы
            if (pageEnds.size() == 0)
                pageEnds.add(0, new ZXEndPageData(aReadOffset, aVertOffset));
            else
            {
                // For earlier pages the end is taken from their own last visible line. vo is how
                // far its bottom runs past the line area, clamped to 0, e.g. y 770 + HeightMax 40
                // against an area of 800 gives 10.
                int y = _InPageLineYE(page, page.VisibleZone.LastVisibleLine);
                int bottom = y + page.VisibleZone.LastVisibleLine.HeightMax();
                int vo = Math.max(0, bottom - (iPageSize.Height - page.VisibleZone.NotesHeight));
                pageEnds.add(0, new ZXEndPageData(page.VisibleZone.LastVisibleLine.LastOffset, vo));
            }

            //Готовимся к рендерингу предыдущей страницы
            if (page.VisibleZone.FirstVisible.VertOffset == 0)
            {
                aVertOffset = 0;
                aReadOffset = page.VisibleZone.FirstVisible.Line.FirstOffset - 1;
                if (aReadOffset < 0)
                    break;//На самом верху
            }
            else
            {
                // Otherwise the previous page ends inside the same line and shows its remaining
                // part, e.g. HeightMax 40 with VertOffset 15 leaves 25 pixels.
                aVertOffset = page.VisibleZone.FirstVisible.Line.HeightMax() - page.VisibleZone.FirstVisible.VertOffset;
                aReadOffset = page.VisibleZone.FirstVisible.Line.LastOffset;
            }

        }

        //Рендерим прямо
        _RenderE(
                page.VisibleZone.FirstVisible.Line.FirstOffset,
                page.VisibleZone.FirstVisible.VertOffset,
                pageEnds,
                aIsPageMode,
                aAddToJumpHistory);
    }

    /**
     * The entry at JumpHistoryCurrent is overwritten with the old offset, every forward entry is
     * dropped and the new offset is appended. For example, [0,500,900] with current 1 and a jump
     * from 520 to 2000 becomes [0,520,2000] with current 2.
     */
    private void _AddToJumpHistory(int aOldOffset, int aNewOffset)
    {
        // An empty history is seeded with the old offset, so the first jump leaves [old,new] with
        // current 1.
        if (iCurrentContext.JumpHistory.size() == 0)
        {
            iCurrentContext.JumpHistory.add(aOldOffset);
            iCurrentContext.JumpHistoryCurrent = 0;
        }
        else
            iCurrentContext.JumpHistory.set(iCurrentContext.JumpHistoryCurrent, aOldOffset);

        ++iCurrentContext.JumpHistoryCurrent;

        while(iCurrentContext.JumpHistory.size() > iCurrentContext.JumpHistoryCurrent)
            iCurrentContext.JumpHistory.remove(iCurrentContext.JumpHistory.size() - 1);

        iCurrentContext.JumpHistory.add(aNewOffset);
    }

    //Изменено видимое пространство документа
    protected void _BookVisionChanged()
    {
        // Nothing is reported until a parser is attached.
        if (iParser != null)
        {
            int vLength = _VisibleLength();//Виртуальная длина до конца видимой области
            ZXInt chCurPage = new ZXInt(-1);//Главы: текущая страница
            ZXInt chCntPages = new ZXInt(-1);//Главы: количество страниц
            ZXString chName = new ZXString();//Главы: имя
            _ChapterData(vLength, chCurPage, chCntPages, chName);//Запрашиваем данные главы
            ZXApp.Infobar().BookVisionChanged(
                    iCurrentContext.Name,//Книга
                    iBookData.JoinAuthors(),
                    iContents,           //Содержание
                    _VLength(),          //Полная виртуальная длина книги
                    _PageCount(),        //Страниц в книге
                    vLength,             //Виртуальная длина, соответствующая концу отображения
                    _CurrentPage(),      //Текущая страница книги: 0..pages -1
                    chName.Val,          //Элемент содержание(глава): имя текущей главы
                    chCurPage.Val,       //Элемент содержание(глава): текущая страница внутри главы
                    chCntPages.Val);     //Элемент содержание(глава): количество страниц внутри главы
        }
    }

    protected int _VLength()
    {
        return iCurrentContext.Section.LSD.VLength;
    }

    protected int _VisibleLength()
    {
        ZXPage page = _GetLastPage();
        // Virtual offset just past the last line shown on the last page that has text.
        return page.VisibleZone.LastVisibleLine.LastOffset + 1;
    }

    protected boolean _IsBookBody()
    {
        // Only a section of type 2 gets chapter data in _ChapterData.
        return iCurrentContext.Section.LSD.Type == 2;
    }

    /**
     * Outputs stay at -1, -1 and an empty name unless the section is the book body and a contents
     * item starts at or before the view end; any exception resets them to the same defaults.
     */
    protected void _ChapterData(int vLength, ZXInt aOutCurPage, ZXInt aOutCntPages, ZXString aOutName)
    {
        try
        {
            aOutCurPage.Val = -1;
            aOutCntPages.Val = -1;
            aOutName.Val = "";

            if (_IsBookBody())
            {
                // The last visible offset, because vLength is one past it.
                int vOffset = vLength - 1;//Видимая строка
                ZXWrapper<ZXIBookFileParser.ZXParserContentsItem> nextItem =
                        new ZXWrapper<ZXIBookFileParser.ZXParserContentsItem>(null);
                ZXIBookFileParser.ZXParserContentsItem item =
                        _FindContentItem(vOffset, iContents, nextItem);
                if (item != null)
                {
                    int vFirst = item.VOffset;
                    aOutName.Val = item.Name;
                    // The chapter runs from its own start to the next item's start, or to the
                    // section end when there is no next item, minus 1, converted by CalcPages2000.
                    aOutCntPages.Val = ZXApp.CalcPages2000(
                            ((nextItem.Val == null ? -1 : nextItem.Val.VOffset) != -1 ?
                                    nextItem.Val.VOffset : iCurrentContext.Section.LSD.VLength)
                                    - vFirst - 1);
                    // The page inside the chapter comes from the distance between the visible end
                    // and the chapter start.
                    aOutCurPage.Val = ZXApp.CalcPages2000(vOffset - vFirst);
                }
            }
        }
        catch(Exception e)
        {
            aOutCurPage.Val = -1;
            aOutCntPages.Val = -1;
            aOutName.Val = "";
        }
    }

    /**
     * Picks the last item starting at or before aVOffset and records the first later item as next.
     * It expects ascending VOffset, since the loop stops at the first later item, then recurses
     * into sub-items for the deepest match. For example, chapters at 0, 1000 and 3000 with offset
     * 1500 give 1000 with next 3000; sub-items at 1000, 1200 and 2000 then refine this to 1200
     * with next 2000.
     */
    private ZXIBookFileParser.ZXParserContentsItem _FindContentItem(
            int aVOffset,
            ArrayList<ZXIBookFileParser.ZXParserContentsItem> aItems,
            ZXWrapper<ZXIBookFileParser.ZXParserContentsItem> aNextItem)
    {
        ZXIBookFileParser.ZXParserContentsItem ret = null;
        for(ZXIBookFileParser.ZXParserContentsItem item : aItems)
        {
            if (item.VOffset > aVOffset)
            {
                aNextItem.Val = item;
                break;
            }
            ret = item;
        }
        if (ret != null &&
                ret.SubItems != null &&
                ret.SubItems.size() != 0)
        {
            ZXIBookFileParser.ZXParserContentsItem tmp =
                    _FindContentItem(aVOffset, ret.SubItems, aNextItem);
            // A nested miss keeps the outer item, and aNextItem keeps the outer next item unless
            // the nested loop found a later sub-item.
            if (tmp != null)
                ret = tmp;
        }
        return ret;
    }

    //Доля книги
    protected float _CurrentPercent()
    {
        // Share of the section reached by the end of the view, e.g. 2500 of 10000 gives 25.
        return (float)(_VisibleLength() * 100.0 / _VLength());
    }

    //Текущая страница на уровне 2000 в книге
    protected int _CurrentPage()
    {
        // Both page numbers are taken from an inclusive last offset, hence the - 1.
        return ZXApp.CalcPages2000(_VisibleLength() - 1);
    }

    //Количество страниц на уровне 2000 в книге
    protected int _PageCount()
    {
        return ZXApp.CalcPages2000(_VLength() - 1);
    }


    //Перевод глобальной точки в координаты относительно содержимого страницы(и ее номер)
    //Возвращает null, если точка вне страниц
    protected Point _ToInPagePt(Point aGlobalPt, ZXInt aOutPage)
    {
        // On a miss the result is null and aOutPage stays -1.
        Point ret = null;
        aOutPage.Val = -1;
        ZXSize pageSZ = iPageSize;
        int pageCnt = iPageCnt;
        int inPageY = aGlobalPt.y - _PageGlobalY();

        //По Y промахнулись
        if (inPageY < 0 || inPageY >= pageSZ.Height)
            return ret;

        for(int I = 0; I < pageCnt; ++I)
        {
            int x = _PageGlobalX(I);
            // The range is half-open; margins and the binding gap between pages count as a miss.
            if (x <= aGlobalPt.x && aGlobalPt.x < x + pageSZ.Width)
            {
                aOutPage.Val = I;
                return new Point(aGlobalPt.x - x, inPageY);
            }
        }

        return ret;
    }

    //Размер области чтения в пикселях
    protected ZXSize _ViewportSize()
    {
        // Before the viewport has a real size, the portrait screen size is used as an estimate.
        ZXSize sz = new ZXSize(iViewport.width(), iViewport.height());
        if (sz.Width <= 0 || sz.Height <= 0)
            //Оценочно
            sz = new ZXSize(
                    ZXApp.System().PortraitScreenSize().Width,
                    ZXApp.System().PortraitScreenSize().Height);
        return sz;
    }

    //Активные объекты на странице
    protected ArrayList<ZXBookActiveObject> _GetActiveObjects(int aPage , int aInPageX, int aInPageY)
    {
        // aPage indexes iPages directly, so it must be below iPageCnt.
        ZXPage page = iPages[aPage];
        ArrayList<ZXBookActiveObject> ret = new ArrayList<ZXBookActiveObject>();
        if (page.Paragraphs.size() == 0)
            return ret;
        try
        {
            // Y tracking starts as in _InPageLineYE, so token rectangles relative to their line
            // map to page coordinates.
            int y = -page.VisibleZone.FirstVisible.VertOffset;//Положение текущей строки
            int x = 0;//TODO: пока без отступов
            // Each token's hit rectangle is widened by this amount on all sides.
            short zoneActivating = ZXApp.Config().LinkActivationZoneDPI(true);
            ZXLine line = page.VisibleZone.FirstVisible.Line;
            String name = "";
            int target = 0;
            ZXToken need = null;

            while(true)
            {
                boolean endedWithHyphen = false;
                for(ZXToken t : line.Tokens)
                {
                    //Типы ссылок 1 и 2
                    if ((t.LinkType != 1 &&
                            t.LinkType != 2) ||
                            target != t.Target)
                    {
                        //Прерывание линка
                        if (need != null)
                        {
                            name = name.trim();
                            if (name.length() != 0)
                                ret.add(new ZXBookActiveObject(name, need));
                            need = null;
                        }
                        name = "";
                        target = 0;
                    }

                    // Any type 5 token is left out of the name, and the flag suppresses the space
                    // added when the run continues on the next line.
                    if (t.Type == 5)
                    {
                        //Дефис переноса в имя ссылки не попадает
                        endedWithHyphen = true;
                        continue;
                    }
                    else if (t.Type == 1)
                    {
                        //Изображение
                        Rect rc =
                            new Rect(
                                    t.Rect.left + x,
                                    t.Rect.top + y,
                                    t.Rect.right + x,
                                    t.Rect.bottom + y);
                        //Обрезка по высоте с учетом сносок
                        rc.bottom = Math.min(rc.bottom, iPageSize.Height - page.VisibleZone.NotesHeight);
                        if (rc.contains(aInPageX, aInPageY))
                        {
                            //Попали на изображение
                            ret.add(new ZXBookActiveObject("image", t));
                            // An image hit is added directly and never joins a link name.
                            continue;
                        }
                    }

                    //Формируем название ссылки
                    if (t.LinkType == 1 ||
                            t.LinkType == 2)
                    {
                        target = t.Target;
                        // Appending stops once the name reaches 30 characters, though a single
                        // token can push it past that.
                        if (name.length() < 30)
                            name += new String(
                                    line.Paragraph.Text.Val,
                                    t.FirstSymbol,
                                    t.LastSymbol - t.FirstSymbol + 1);
                    }

                    //Расширение прямоугольника
                    Rect rc = new Rect(
                            t.Rect.left + x - zoneActivating,
                            t.Rect.top + y - zoneActivating,
                            t.Rect.right + x + zoneActivating,
                            t.Rect.bottom + y + zoneActivating);
                    if (rc.contains(aInPageX, aInPageY))
                    {
                        // Only link tokens with a non-zero target become the hit; a later hit in
                        // the same run replaces an earlier one.
                        if (t.Target != 0 &&
                                (t.LinkType == 1 ||
                                        t.LinkType == 2))
                        need = t;
                    }
                }

                // Only the lines shown on this page are scanned.
                if (line == page.VisibleZone.LastVisibleLine)
                    break;
                //Переход на следующую строку
                y = line.NextLineY(y);
                line = ZXPageRenderer.NextLineE(iParser, iCurrentContext.Section, page, iPageSize, line);
                // Lines inside one link name are joined with a space unless the line had a type 5
                // token.
                if (name.length() != 0 && !endedWithHyphen)
                    name += " ";
            }

            // Emits a run still open when the last visible line ends.
            if (need != null)
            {
                name = name.trim();
                if (name.length() != 0)
                    ret.add(new ZXBookActiveObject(name, need));
            }
        }
        catch(Exception e)
        {
            // On an exception, whatever was found so far is still returned.
            e.printStackTrace();
        }
        return ret;
    }
    //endregion
}
