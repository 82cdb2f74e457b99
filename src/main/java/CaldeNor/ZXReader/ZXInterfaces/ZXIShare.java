/*
 * Share contract for one filename or a collection of filenames.
 */
package CaldeNor.ZXReader.ZXInterfaces;

import java.util.Collection;

public interface ZXIShare {
    void Share(String aFilename);
    void Share(Collection<String> aFilenames);
}
