/*
 * Checked exception that carries a message for the user, given directly or looked up from a string
 * resource ID. It can also carry an extra object.
 */
package ru.caldenor.zxreader.ZXCommon;

import ru.caldenor.zxreader.ZXReader2.ZXApp;

public class ZXMessageException extends Exception
{
    private static final long serialVersionUID = 2L;

    /**
     * Extra data for the handler. It stays null unless the two-argument constructor is used.
     */
    public Object Additional;

    public ZXMessageException(String aMsg)
    {
        super(aMsg);
    }

    public ZXMessageException(String aMsg, Object aAdditional)
    {
        this(aMsg);
        Additional = aAdditional;
    }

    public ZXMessageException(int aMsg)
    {
        // Resolves the string resource ID through the app's string table.
        this(ZXApp.Strings().Get(aMsg));
    }
}
