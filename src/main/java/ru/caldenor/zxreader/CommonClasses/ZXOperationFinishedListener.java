/*
 * Callback for the end of an operation, given a Throwable argument.
 */
package ru.caldenor.zxreader.CommonClasses;

public interface ZXOperationFinishedListener {
	void Finished(Throwable aError);
}
