/*
 * Citations view: Init sets a listener that receives the ID of an activated citation, and
 * AddCitation adds entries given as library database citation data.
 */
package CaldeNor.ZXReader.ZXInterfaces;

import CaldeNor.ZXReader.ZXReader2.ZXILibraryDBProvider;

public interface ZXICitationsView extends ZXIView {
    interface ZXICitationsViewListener {
        void ActivateCitation(int aCitationID);
    }

    void Init(ZXICitationsViewListener aListener);

    void AddCitation(ZXILibraryDBProvider.ZXCitationData aCitationData);
}
