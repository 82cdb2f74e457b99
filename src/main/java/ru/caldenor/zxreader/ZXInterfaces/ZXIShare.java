/*
 * Shares either a single string or a collection of strings.
 */
package ru.caldenor.zxreader.ZXInterfaces;

import java.util.Collection;

public interface ZXIShare
{
	public void Share(String s);
	public void Share(Collection<String> coll);
}
