/*
 * View for a set of book IDs; its listener's Finished call carries one boolean flag.
 */
package CaldeNor.ZXReader.ZXInterfaces;

import java.util.HashSet;

public interface ZXIBooksInfoView extends ZXIView {
    void Init(HashSet<Integer> aBookIDs, ZXIBooksInfoViewListener aListener);

    interface ZXIBooksInfoViewListener {
        void Finished(boolean aReReaded);
    }
}
