/*
 * A ListView subclass whose constructor only passes its context to the base class.
 */
package CaldeNor.ZXReader;

import android.content.Context;
import android.widget.ListView;

public class ZXListViewExt extends ListView
{
    public ZXListViewExt(Context aContext)
    {
        super(aContext);
    }
}
