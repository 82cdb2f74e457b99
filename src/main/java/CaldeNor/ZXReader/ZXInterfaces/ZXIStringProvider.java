/*
 * Looks up strings by int ID and takes config change notices.
 */
package CaldeNor.ZXReader.ZXInterfaces;

import java.util.ArrayList;

public interface ZXIStringProvider {
    String Get(int aStringID);
    void ConfigChanged(ArrayList<Short> aChanges);
}
