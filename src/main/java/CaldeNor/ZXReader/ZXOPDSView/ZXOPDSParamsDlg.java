package CaldeNor.ZXReader.ZXOPDSView;

import CaldeNor.ZXReader.R;
import CaldeNor.ZXReader.ZXDialogsHelper.ZXDialogHelper;
import CaldeNor.ZXReader.ZXDialogsHelper.ZXShowDlgPrms;
import CaldeNor.ZXReader.ZXDialogsHelper.ZXViewForDialog;
import CaldeNor.ZXReader.ZXReader2.ZXApp;
import CaldeNor.ZXReader.ZXViewUtils;

import android.text.InputFilter;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class ZXOPDSParamsDlg extends ZXViewForDialog{
	

	/**
	 * Both callbacks may throw, and the dialog catches the exception and shows it as a message.
	 */
	public static interface ZXOPDSParamsChanged
	{
		void ChangedE(String aName, String aURL) throws Exception;
		void DeleteE() throws Exception;
	}

	/**
	 * Opens the form for an existing entry, so both fields are prefilled and the Delete button is
	 * shown.
	 */
	public static void Show(String aName, String aURL, ZXOPDSParamsChanged aListener) {
		ZXOPDSParamsDlg dlg = new ZXOPDSParamsDlg(aName, aURL, aListener);
		ZXShowDlgPrms prms = new ZXShowDlgPrms();
		prms.IsFullScreen = true;
		prms.Cancelable = true;
		prms.View = dlg;
		ZXDialogHelper.ShowDialog(prms);
	}
	
	/**
	 * Passes null for both values, which the constructor treats as a new entry: the URL field gets
	 * a default and the Delete button is left out.
	 */
	public static void ShowForNew(ZXOPDSParamsChanged aListener){
		ZXOPDSParamsDlg dlg = new ZXOPDSParamsDlg(null, null, aListener);
		ZXShowDlgPrms prms = new ZXShowDlgPrms();
		prms.IsFullScreen = true;
		prms.Cancelable = true;
		prms.View = dlg;
		ZXDialogHelper.ShowDialog(prms);
	}
	
	/**
	 * Views are added in display order, and the listener and the original values are captured by
	 * the button handlers below.
	 */
	private ZXOPDSParamsDlg(String aName, String aURL, ZXOPDSParamsChanged aListener)
	{
		super(ZXApp.Context);
		setOrientation(VERTICAL);
		TextView tv = ZXViewUtils.CreateTextView(getContext(), R.string.name);
		ZXViewUtils.AddView(this, tv, true, false, LayoutParams.FILL_PARENT, Gravity.LEFT);
		
		final EditText etName = new EditText(getContext());
		if(aName != null)
			etName.setText(aName);
		// Caps the name at 150 characters, while the URL field allows up to 400.
		etName.setFilters(new InputFilter[]{new InputFilter.LengthFilter(150)});
		ZXViewUtils.AddView(this, etName, true, false, LayoutParams.FILL_PARENT, Gravity.LEFT);
		
		tv = ZXViewUtils.CreateTextView(getContext(), R.string.opds_url);
		ZXViewUtils.AddView(this, tv, true, false, LayoutParams.FILL_PARENT, Gravity.LEFT);
		
		final EditText etURL = new EditText(getContext());
		if(aURL!=null)
			etURL.setText(aURL);
		else
			etURL.setText("http://");
		etURL.setFilters(new InputFilter[]{new InputFilter.LengthFilter(400)});
		ZXViewUtils.AddView(this, etURL, true, false, LayoutParams.FILL_PARENT, Gravity.LEFT);
		
		Button btn = ZXViewUtils.CreateButton(ZXApp.Context, R.string.apply, new OnClickListener(){

			@Override
			public void onClick(View aV) {
				String name = etName.getText().toString().trim();
				if(name.length() == 0)
				{
					ZXDialogHelper.Message(ZXApp.Strings().Get(R.string.opds), ZXApp.Strings().Get(R.string.empty_name_not_allowed));
				}
				else
				{
					String url = etURL.getText().toString().trim();
					if(url.length() == 0)
					{
						ZXDialogHelper.Message(ZXApp.Strings().Get(R.string.opds), ZXApp.Strings().Get(R.string.empty_url_not_allowed));
					}
					else
					{
						if(!url.toLowerCase().startsWith("http://") && !url.toLowerCase().startsWith("https://"))
							url =("http://"+url).replace("http:///", "http://");
						
						try
						{
							// The listener is called only when the name differs ignoring case or
							// the URL differs, so an edit that changes only the name's letter case is not reported.
							if(!name.equalsIgnoreCase(aName) || !url.equals(aURL))
							{
								aListener.ChangedE(name, url);
							}
							// Only reached when the listener call did not throw, so a failed save
							// leaves the form open for another try.
							ParentDialog().dismiss();
						}
						catch(Exception ex)
						{
							ZXDialogHelper.Message(ex);
						}
					}
					
				}
				
			}
			
		});
		
		ZXViewUtils.AddView(this, btn, true, false, LayoutParams.FILL_PARENT, Gravity.CENTER);
		
		// A non-null name marks an existing entry, and only existing entries get a Delete button.
		if(aName!=null)
		{
			btn = ZXViewUtils.CreateButton(ZXApp.Context, R.string.delete, new OnClickListener(){

				@Override
				public void onClick(View aV) {
					// Deletion runs inside the confirmation callback, not on this click.
					ZXDialogHelper.AskYesNo(ZXApp.Context, "OPDS", ZXApp.Strings().Get(R.string.ask_delete), new OnClickListener(){

						@Override
						public void onClick(View aV) {
							try
							{
								aListener.DeleteE();
								ParentDialog().dismiss();
							}
							catch(Exception ex)
							{
								ZXDialogHelper.Message(ex);
							}
							
						}
						
					}, null);
					
				}
				
			});
			
			ZXViewUtils.AddView(this, btn, true, false, LayoutParams.FILL_PARENT, Gravity.CENTER);
		}
		
		btn = ZXViewUtils.CreateButton(ZXApp.Context, R.string.cancel, new OnClickListener(){

			@Override
			public void onClick(View aV) {
				ParentDialog().dismiss();
				
			}
			
		});
		
		ZXViewUtils.AddView(this, btn, true, false, LayoutParams.FILL_PARENT, Gravity.CENTER);
		
		// Called last, once every child view exists.
		ZXApp.InterfaceSettingsApplier().Apply(this);
		
	}

}
