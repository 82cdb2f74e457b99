/*
 * Callbacks from a contents row for expander toggling and row activation.
 */
package ru.caldenor.zxreader.ZXBookContentsView;

interface ZXBookContentItemListener
{
    void Toggle(ZXContentListItemData aData);
    void Activate(ZXContentListItemData aData);
} /*ZXBookContentItemListener*/
