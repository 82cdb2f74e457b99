/*
 * Lists translators by name, translates with one, and receives activity results by request code,
 * result code and Intent.
 */
package CaldeNor.ZXReader.ZXInterfaces;

import android.content.Intent;

public interface ZXITranslateManager {
    String[] AllTranslators();
    void Translate(String aTranslator);

    void CheckAndProcessActivityResult(int aRequestCode, int aResultCode, Intent aData);
}
