/*
 * View initialised with the current page as an int and the current scale as a float.
 */
package ru.caldenor.zxreader.ZXInterfaces;

public interface ZXIGotoView extends ZXIView2
{
	void Init(int curPage, float curScale);
}
