/*
 * Callback that receives the source path when the change-source view closes.
 */
package ru.caldenor.zxreader.ZXBookInfoView;

interface ZXBookChangeSourceListener {
    void Finished(String aSrc);
}
