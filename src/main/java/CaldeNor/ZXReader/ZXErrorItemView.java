/*
 * Builds a row view that shows an exception as black text, formatted by ZXUtils, on a red vertical
 * gradient; calling Exception again later replaces the text with another exception.
 */
package CaldeNor.ZXReader;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.widget.LinearLayout;
import android.widget.TextView;

class ZXErrorItemView extends LinearLayout
{
  private TextView iTextView;

  public ZXErrorItemView(Context context, Exception ex)
  {
    super(context);
    setOrientation(HORIZONTAL);
    setPadding(2, 2, 2, 2);
    LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    iTextView = new TextView(context);
    // Must come after iTextView is created, since Exception writes to it.
    Exception(ex);
    iTextView.setTextColor(Color.BLACK);
    addView(iTextView, params);
    setBackgroundDrawable(_BackgroundError());
  }
  
  public void Exception(Exception ex)
  {
    iTextView.setText(ZXUtils.PrepareExceptionForMessage(ex));
  }
  
  private Drawable _BackgroundError()
  {
    int col0 = Color.rgb(200, 0, 0);
    int col1 = Color.RED;
    // Dark red at the top and bottom with pure red in the middle.
    GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{col0, col1, col0});
    gd.setShape(GradientDrawable.RECTANGLE);
    return gd;
  }
}
