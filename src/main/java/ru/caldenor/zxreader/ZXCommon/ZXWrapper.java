/*
 * Mutable holder that lets a method return a value through a parameter.
 */
package ru.caldenor.zxreader.ZXCommon;

public class ZXWrapper<T> {
    public T Val;

    public ZXWrapper(T aVal) {
        Val = aVal;
    }
}
