package ru.caldenor.zxreader;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import CaldeNor.ZXReader.R;
import ru.caldenor.zxreader.ZXBookReaderView.ZXBookReaderView;
import ru.caldenor.zxreader.ZXReader2.ZXApp;

/**
 * The program's start: `mvn -q test -Dtest=ZXStart [-Dbook=FILE]` starts ZXReaderActivity (with
 * the book file as its intent data) and writes the screen to target/screen.png. On a fresh data
 * folder with no book it comes up with the library.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ZXStart extends ZXAppTestBase {

  @Test
  public void Start() throws Exception {
    String book = System.getProperty("book");
    StartE(book);
    if (book != null)
      WaitFor(() -> ZXApp.Reader().Parser() != null);
    else {
      assertFalse(ZXApp.IsTopWindowReader());
      assertNotNull(Find(S(R.string.last_opened)));
    }
    View root = Root();
    Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bmp);
    root.draw(canvas);
    // The page is drawn on a surface, which a view's draw leaves out.
    if (ZXApp.IsTopWindowReader()) {
      View surface = ((ViewGroup) ZXApp.ReaderView()).getChildAt(0);
      int[] at = new int[2];
      surface.getLocationInWindow(at);
      Bitmap page = Bitmap.createBitmap(surface.getWidth(), surface.getHeight(), Bitmap.Config.ARGB_8888);
      ((ZXBookReaderView) ZXApp.ReaderView()).Draw(new Canvas(page));
      canvas.drawBitmap(page, at[0], at[1], null);
    }
    try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
      bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
  }
}
