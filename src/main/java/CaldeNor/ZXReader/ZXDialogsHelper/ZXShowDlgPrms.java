/*
 * Collects the options for showing a dialog: title, list adapter and listeners, layout flags, and
 * an optional custom view. Every field is public and is set directly, as ZXDirectoryChooser.Show
 * does.
 */
package CaldeNor.ZXReader.ZXDialogsHelper;

import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

public class ZXShowDlgPrms
{
public String Title;

public boolean NeedCancelInTitle;

public ListAdapter Adapter;

public DialogInterface.OnClickListener ChoiceListener;

public DialogInterface.OnDismissListener DismissListener;

public DialogInterface.OnKeyListener KeyListener;

public AdapterView.OnItemLongClickListener LongClickListener;

public DialogInterface.OnCancelListener CancelListener;

/**
 * Defaults to -1, the value that stands for no selected row.
 */
public int SelectItem = -1;

public boolean Bottom; 
public boolean IsFullScreen;

/** 
 * if 'true' not will dim screen on activity
 */
public boolean DontDimActivity;


public boolean Cancelable;

/** 
 * A view will insert into Dialog 
 */
public View View;
}
