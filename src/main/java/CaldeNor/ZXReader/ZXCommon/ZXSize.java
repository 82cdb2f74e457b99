/*
 * Width and height pair; Clone returns an independent copy with the same values.
 */
package CaldeNor.ZXReader.ZXCommon;

public class ZXSize {
	public int Width;
	public int Height;
	
	public ZXSize() { }
	
	public ZXSize(int aWidth, int aHeight) {
		Width = aWidth;
		Height = aHeight;
	}
	
	public ZXSize Clone() {
		ZXSize ret = new ZXSize(this.Width, this.Height); 
		return ret;
	}
}
