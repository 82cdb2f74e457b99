/*
 * Declares ZXAnimationChangeView, a public class with no members.
 */
package CaldeNor.ZXReader;

public class ZXAnimationChangeView
{
}
