/*
 * Record of one file format's extensions and icon id, filled by ZXFileFormat.
 */
package CaldeNor.ZXReader.ZXCommon;

class ZXBookFormatsManagerData {
	public String[] Exts;
	public short ImageID;
}
