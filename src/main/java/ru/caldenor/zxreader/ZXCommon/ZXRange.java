/*
 * A first and last int, each -1 until assigned; Clone copies both into a new instance.
 */
package ru.caldenor.zxreader.ZXCommon;

public class ZXRange {
    /**
     * Первое значение диапазона
     */
    public int First = -1;
    /**
     * Последнее значение диапазона
     */
    public int Last = -1;

    public ZXRange Clone() {
        ZXRange ret = new ZXRange();
        ret.First = First;
        ret.Last = Last;
        return ret;
    }
}
