/*
 * Settings screen that stores a config provider and a type in Init. Show then builds the library
 * settings view for type 1 or the full settings view for type 0; any other type builds nothing.
 * ConfigChanged and Close are passed on to whichever view was built, so Init must come before Show
 * for either to have an effect.
 */
package CaldeNor.ZXReader.ZXConfigView;

import CaldeNor.ZXReader.ZXInterfaces.ZXIConfigProvider;
import CaldeNor.ZXReader.ZXInterfaces.ZXIConfigView;
import CaldeNor.ZXReader.ZXInterfaces.ZXIView;

import java.util.ArrayList;

/**
 * Экран настроек.
 */
public class ZXConfigView implements ZXIConfigView
{
    private ZXIConfigProvider iConfig;
    /**
     * Тип выводимой конфигурации.
     */
    private byte iCfgType;
    /**
     * Полная конфигурация.
     */
    private ZXAllSettingsView iAllView;
    /**
     * Настройки (свойства) текущей библиотеки.
     */
    private ZXLibrarySettingsView iLibraryView;

    @Override
    public void Init(ZXIConfigProvider aConfig)
    {
        // Without a type, the full settings view (type 0) is used.
        Init(aConfig,(byte)0);
    }

    @Override
    public void Init(ZXIConfigProvider aConfig,byte aCfgType)
    {
        iConfig=aConfig;
        iCfgType=aCfgType;
    }

    @Override
    public void Show(ZXIView.ZXIViewListener aListener)
    {
        if (iCfgType==1)
        {
            iLibraryView=new ZXLibrarySettingsView(iConfig,aListener);
        };
        if (iCfgType==0)
        {
            iAllView=new ZXAllSettingsView(iConfig,aListener);
        };
    }

    @Override
    public void ConfigChanged(ArrayList<Short> aKeys)
    {
        // Both views are null-checked because Show creates at most one of them.
        if (iAllView!=null)
        {
            iAllView.ConfigChanged(aKeys);
        };
        if (iLibraryView!=null)
        {
            iLibraryView.ConfigChanged(aKeys);
        };
    }

    @Override
    public void Close()
    {
        if (iAllView!=null)
        {
            iAllView.Close();
        };
        if (iLibraryView!=null)
        {
            iLibraryView.Close();
        };
    }

    /**
     * The screen does nothing when the app is activated or deactivated.
     */
    @Override
    public void OnAppActivated()
    {

    }

    @Override
    public void OnAppDeActivated()
    {
    }
}
