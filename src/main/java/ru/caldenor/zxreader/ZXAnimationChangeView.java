/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package ru.caldenor.zxreader;

public class ZXAnimationChangeView
{

}
