/*
 * Holds a string whose length cap is applied only by CheckLength; a null Val counts as length 0.
 */
package ru.caldenor.zxreader.ZXCommon;

public class ZXString {
    public String Val = "";
    public int MaxLength;

    public ZXString() {
        MaxLength = 9999999;
    }

    public ZXString(int aMaxlength) {
        MaxLength = aMaxlength;
    }

    public ZXString(String src) {
        this();
        Val = src;
    }

    public int Length() {
        return Val == null ? 0 : Val.length();
    }

    public void CheckLength() {
        // Example: MaxLength 3 turns "abcdef" into "abc".
        if (Length() > MaxLength) Val = Val.substring(0, MaxLength);
    }

    public ZXString Clone() {
        ZXString ret = new ZXString(MaxLength);
        ret.Val = Val;
        return ret;
    }
}
