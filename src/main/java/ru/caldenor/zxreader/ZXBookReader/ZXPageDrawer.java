/*
 * Paints a laid-out page on an Android canvas. DrawE clips to the viewport and draws the body
 * lines from the first visible line to the last. It then draws each footer note under a separator.
 * _DrawLine paints one line's tokens with their selection highlights, taking positions from
 * ZXLine.Finish and offsetting them by the viewport's left edge and the running line y.
 */
package ru.caldenor.zxreader.ZXBookReader;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Region;

import java.util.ArrayList;

import ru.caldenor.zxreader.ZXCommon.ZXRange;
import ru.caldenor.zxreader.ZXCommon.ZXSize;
import ru.caldenor.zxreader.ZXReader2.ZXApp;

abstract class ZXPageDrawer {

  public static void DrawE(ZXPage aPage,
                           ZXSection aSection,
                           ZXSize aSize,
                           ZXRange aSelectData,
                           ArrayList<ZXRange> aMultiSelections,
                           Canvas canvas,
                           Paint paint,
                           Point aPT) throws Exception
  {
    // An empty page draws nothing and leaves the clip unchanged.
    if (aPage.Paragraphs.size() == 0)
      return;

    boolean leftToRight = true;
    Rect rcViewport = new Rect(aPT.x, aPT.y, aPT.x + aSize.Width, aPT.y + aSize.Height);

    canvas.clipRect(rcViewport, Region.Op.INTERSECT);

    // Starting VertOffset above the viewport top shows only the lower part of a partly scrolled
    // first line.
    int y = rcViewport.top - aPage.VisibleZone.FirstVisible.VertOffset;

    int xl = rcViewport.left;
    int xr = rcViewport.right;

// Draw lines

    int colorSelection = ZXApp.Config().BookSelectionColor();
    int colorMultiSelection = ZXApp.Config().TextHilightColor();
    canvas.save();
    {
      Rect rc = new Rect(rcViewport);
      // The body clip ends above the notes area, so body lines never paint over footnotes.
      rc.bottom -= aPage.VisibleZone.NotesHeight;
      canvas.clipRect(rc);

      ZXLine line = aPage.VisibleZone.FirstVisible.Line;

      // The loop ends only when the line just drawn is LastVisibleLine.
      for (;;) {
        _DrawLine(canvas, paint,
            line,
            xl, xr, y,
            aSelectData,
            colorSelection,
            aMultiSelections,
            colorMultiSelection,
            leftToRight);
        if (line == aPage.VisibleZone.LastVisibleLine) {
          // All lines drawn
          break;
        }
        y = line.NextLineY(y);
        line = ZXPageRenderer.NextLineE(null, aSection, aPage, aSize, line);
      }
    }
    canvas.restore();

    // Draw notes in footer
    if (aPage.VisibleZone.Notes.size() != 0) {
      DashPathEffect ef = new DashPathEffect(new float[]{2, 2}, 0);
      y = rcViewport.bottom - aPage.VisibleZone.NotesHeight;
      // The separator stroke scales with DPI and is at least 1.
      float useStroke = Math.max(1, ZXApp.System().DPI() / 70);
      for (int noteIndex = 0; noteIndex < aPage.VisibleZone.Notes.size(); noteIndex++) {
        // Flags and stroke width are restored after each separator, because anti-aliasing and
        // width are changed only for it.
        int flags = paint.getFlags();
        float stroke = paint.getStrokeWidth();
        paint.setStrokeWidth(useStroke);
        paint.setAntiAlias(false);
        paint.setColor(ZXApp.Config().StyleColor((byte) 0));
        paint.clearShadowLayer();
        // The first note's separator is solid; later ones are dashed.
        if (noteIndex != 0) {
          paint.setPathEffect(ef);
        }
        canvas.drawLine(xl, y, xr, y, paint);
        paint.setPathEffect(null);
        paint.setStrokeWidth(stroke);
        paint.setFlags(flags);
        canvas.save();
        {
          ZXNote note = aPage.VisibleZone.Notes.get(noteIndex);
          // Each note is clipped to its own Height and drawn without selections; drawing stops
          // once the lines pass that height.
          Rect rcNote = new Rect(rcViewport);
          rcNote.top = y;
          rcNote.bottom = note.Height + y;
          canvas.clipRect(rcNote);
          int yInNote = y;
          for (ZXLine lineNote : note.Paragraph.Lines) {
            _DrawLine(canvas, paint,
                lineNote,
                xl, xr, yInNote,
                null,
                colorSelection,
                null,
                colorMultiSelection,
                leftToRight);
            yInNote = lineNote.NextLineY(yInNote);
            if (yInNote - y > note.Height) {
              break;
            }
          }
          y += note.Height;
        }
        canvas.restore();
      }
    }
  }

  /**
   * Draws one line whose top is at y. Image tokens become bitmaps, or filled rectangles when no
   * bitmap is set. Text, space and hyphen tokens get highlight rectangles spanning the full line
   * height, then their glyphs and decorations.
   */
  private static void _DrawLine(Canvas canvas,
                                Paint paint,
                                ZXLine line,
                                int aViewportXL,
                                int aViewportXR,
                                int y,
                                ZXRange selectData,
                                int colorSelection,
                                ArrayList<ZXRange> aMultiSelections,
                                int colorMultiSelection,
                                boolean aLeftToRight)
  {
    for (ZXToken t : line.Tokens) {
      // Draw images
      if (t.Type == 1) {
        paint.clearShadowLayer();
        Rect rcDest = new Rect(t.Rect);
        rcDest.offset(aViewportXL, y);
        if (t.Image != null) {
          canvas.drawBitmap(t.Image, null, rcDest, paint);
        } else {
          canvas.drawRect(rcDest, paint);
        }
      }

      // Draw text: only text (2), space (4) and hyphen (5) tokens
      if ((t.Type != 2) && (t.Type != 4) && (t.Type != 5)) {
        continue;
      }

      // Right-to-left mirrors the token box against the right viewport edge; DrawE always passes
      // left-to-right.
      int xl;
      if (aLeftToRight) {
        xl = aViewportXL + t.Rect.left;
      } else {
        xl = aViewportXR - t.Rect.right;
      }

      int xr;
      if (aLeftToRight) {
        xr = aViewportXL + t.Rect.right;
      } else {
        xr = aViewportXR - t.Rect.left;
      }

      // Baseline: token top plus line y plus the font's ascent.
      int ybl = t.Rect.top + y + t.Font.AboveBaseline();
      t.Font.SetToPaint(paint, false);

      // Draw multi selection
      if (aMultiSelections != null) {
        for (ZXRange d : aMultiSelections) {
          // Partial overlap is measured in characters from the token start. For a token at offsets
          // 100–109, a range 104–106 highlights from after the first 4 characters to the end of
          // the first 7. Space tokens are highlighted whole.
          if ((t.FirstOffset > d.Last || (t.LastOffset < d.First)))
            continue;
          int leftSelect = xl;
          if (t.FirstOffset < d.First && t.Type != 4) {
            leftSelect += (int) paint.measureText(line.Paragraph.Text.Val, t.FirstSymbol, d.First - t.FirstOffset);
          }
          int rightSelect = xr;
          if (t.LastOffset > d.Last && t.Type != 4) {
            rightSelect = xl + (int) paint.measureText(line.Paragraph.Text.Val, t.FirstSymbol, d.Last - t.FirstOffset + 1);
          }
          // Multi-selections are drawn first, then the main selection, then the text, so glyphs
          // stay on top.
          paint.setColor(colorMultiSelection);
          canvas.drawRect(leftSelect, y, rightSelect, y + line.Height, paint);
        }
      }

      // Draw selection
      if (selectData != null && (t.FirstOffset <= selectData.Last) && (t.LastOffset >= selectData.First)) {
        int leftSelect = xl;
        if (t.FirstOffset < selectData.First && t.Type != 4) {
          leftSelect += (int)paint.measureText(line.Paragraph.Text.Val, t.FirstSymbol, selectData.First - t.FirstOffset);
        }
        int rightSelect = xr;
        if (t.LastOffset > selectData.Last && t.Type != 4) {
          rightSelect = xl + (int)paint.measureText(line.Paragraph.Text.Val, t.FirstSymbol, selectData.Last - t.FirstOffset + 1);
        }
        paint.setColor(colorSelection);
        canvas.drawRect(leftSelect, y, rightSelect, y + line.Height, paint);
      }

      paint.setColor(ZXApp.Config().StyleColor(t.Styles));
      t.Font.SetShadow(paint);
      if (t.Type == 2) {
        String str = new String(line.Paragraph.Text.Val, t.FirstSymbol, t.LastSymbol - t.FirstSymbol + 1);
        canvas.drawText(str, xl, ybl, paint);
      }
      if (t.Type == 5) {
        canvas.drawText("-", xl, ybl, paint);
      }

      // Draw underline
      if (t.Font.IsUnderline) {
        paint.setStrokeWidth(2);
        canvas.drawLine(xl, ybl + 4, xr, ybl + 4, paint);
        paint.setStrokeWidth(1);
      }
      if (t.Font.IsStrikethrough) {
        paint.setStrokeWidth(2);
        canvas.drawLine(xl, ybl - t.Font.AboveBaseline() / 4, xr, ybl - t.Font.AboveBaseline() / 4, paint);
        paint.setStrokeWidth(1);
      }
    }
  }

}
