package ru.caldenor.zxreader.ZXOPDSView;

import CaldeNor.ZXReader.R;

import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import ru.caldenor.zxreader.ZXDialogsHelper.ZXDialogHelper;
import ru.caldenor.zxreader.ZXInterfaces.ZXIView2;
import ru.caldenor.zxreader.ZXReader2.ZXApp;
import ru.caldenor.zxreader.ZXViewUtils;

public class ZXOPDSParamsDlg extends LinearLayout implements ZXIView2
{ 
	/**
	 * Close handle from the host; Apply, Delete, Cancel and the back key all close through it.
	 */
	private ZXIViewListener2 iViewListener;
	 
	/**
	 * An exception thrown by either callback is caught and shown as a message, and the form stays
	 * open.
	 */
	public interface ZXOPDSParamsChanged
	{
		void ChangedE(String aName, String aURL) throws Exception;
		void DeleteE() throws Exception;
	}
	
	public static void Show(final String aName, final String aURL, final ZXOPDSParamsChanged aListener)
	{ 
		ZXApp.Show(new ZXOPDSParamsDlg(aName, aURL, aListener), ZXApp.ShowView2_FullScreen);
	}
	
	public static void ShowForNew(final ZXOPDSParamsChanged aListener)
	{ 
		ZXApp.Show(new ZXOPDSParamsDlg(null, null, aListener), ZXApp.ShowView2_FullScreen);
	}
	
	private ZXOPDSParamsDlg(String aName, String aURL, ZXOPDSParamsChanged aListener)
	{
		super(ZXApp.Context);
		setOrientation(LinearLayout.VERTICAL);
		
		TextView tv = ZXViewUtils.CreateTextView(getContext(), R.string.name);
		ZXViewUtils.AddView(this, tv, true, false, -1, 3);
		final EditText etName = new EditText(getContext());
		if(aName != null)
			etName.setText(aName);
		etName.setSingleLine();		
		// Input is capped at 150 characters for the name and at 400 for the URL.
		etName.setFilters(new InputFilter[] { new InputFilter.LengthFilter(150) });
		ZXViewUtils.AddView(this, etName, true, false, -1, 3);
		
		tv = ZXViewUtils.CreateTextView(getContext(), R.string.opds_url);
		ZXViewUtils.AddView(this, tv, true, false, -1, 3);
		final EditText etURL = new EditText(getContext());		
		if(aURL != null)
			etURL.setText(aURL);
		else
			etURL.setText("http://");
		
		etURL.setSingleLine();
		etURL.setFilters(new InputFilter[] { new InputFilter.LengthFilter(400) });
		ZXViewUtils.AddView(this, etURL, true, false, -1, 3);
		
		Button btn = ZXViewUtils.CreateButton(ZXApp.Context, R.string.apply, new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Trimming first means a name of only spaces counts as empty and is rejected.
				String name = etName.getText().toString().trim();
				if(name.length() == 0)
				{
					ZXDialogHelper.Message(ZXApp.Strings().Get(R.string.opds), ZXApp.Strings().Get(R.string.empty_name_not_allowed));
					return;
				}
				String url = etURL.getText().toString().trim();
				if(url.length() == 0)
				{
					ZXDialogHelper.Message(ZXApp.Strings().Get(R.string.opds), ZXApp.Strings().Get(R.string.empty_url_not_allowed));
					return;
				}
				if((!url.toLowerCase().startsWith("http://")) && (!url.toLowerCase().startsWith("https://")))
				{
					url = "http://" + url;
					url = url.replace("http:///", "http://");
				}
				try
				{
					// The listener is called only when the name changed, ignoring case, or the URL
					// changed, so a case-only edit of the name is not reported. For a new entry aName
					// is null and equalsIgnoreCase(null) is false, so the listener is always called.
					if(!name.equalsIgnoreCase(aName) || !url.equals(aURL))
						aListener.ChangedE(name, url);
					// Reached only when ChangedE returned without throwing; otherwise the catch
					// shows the error and the form remains.
					iViewListener.Close();
				}
				catch (Exception ex) 
				{
					ZXDialogHelper.Message(ex);
				}
			}
		});
		ZXViewUtils.AddView(this, btn, true, false, -1, 17);
		
		
		// A non-null name means an existing entry, the only case that can be deleted.
		if(aName != null)
		{
			btn = ZXViewUtils.CreateButton(ZXApp.Context, R.string.delete, new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					 
					ZXDialogHelper.AskYesNo(ZXApp.Context, ZXApp.Strings().Get(R.string.ask_delete), new OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							try
							{
								aListener.DeleteE();
								// Closes only after DeleteE succeeds; a failure is reported and
								// the form stays open.
								iViewListener.Close();
							}
							catch (Exception ex)
							{
								ZXDialogHelper.Message(ex);
							}							
						}
					}, null);
				}
			});
			ZXViewUtils.AddView(this, btn, true, false, -1, 17);
		}		
	
		
		btn = ZXViewUtils.CreateButton(ZXApp.Context, R.string.cancel, new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				iViewListener.Close();
			}
		});
		
		ZXViewUtils.AddView(this, btn, true, false, -1, 17);

		// Runs after every child is added, so the interface settings reach all of them.
		ZXApp.InterfaceSettingsApplier().Apply(this);
	}

	
	@Override
	public View OnShow(ZXIViewListener2 aListener)
	{
		iViewListener = aListener;
		return ContainerView();
	}

	@Override
	public void OnClose()
	{
		
	}

	@Override
	public View ContainerView()
	{
		return this;
	}

	@Override
	public void OnAppActivated()
	{
	}

	@Override
	public void OnAppDeActivated()
	{
		
	}
	

	@Override
	public void OnBackPressed()
	{
		// Back acts like Cancel and reports nothing to the listener.
		iViewListener.Close();
	}

	@Override
	public boolean OnKeyEvent(KeyEvent ev)
	{
		// No key is consumed here.
		return false;
	}

	@Override
	public void ConfigChanged(ArrayList<Short> aKeys)
	{
		
	}


}
