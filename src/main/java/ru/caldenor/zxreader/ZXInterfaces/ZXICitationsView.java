/*
 * View to which citation data is added one item at a time, with a listener asked to activate a
 * citation by ID.
 */
package ru.caldenor.zxreader.ZXInterfaces;

import ru.caldenor.zxreader.ZXReader2.ZXILibraryDBProvider;

public interface ZXICitationsView extends ZXIView2
{
	interface ZXICitationsViewListener
	{
		void ActivateCitation(int id);
	}
	
	void Init(ZXICitationsViewListener listener);
	void AddCitation(ZXILibraryDBProvider.ZXCitationData citation);
}
