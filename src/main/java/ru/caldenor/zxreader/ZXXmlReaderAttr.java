/*
 * One XML attribute, stored as a name and value pair.
 */
package ru.caldenor.zxreader;

class ZXXmlReaderAttr
{
    public String Name;
    public String Value;
}
