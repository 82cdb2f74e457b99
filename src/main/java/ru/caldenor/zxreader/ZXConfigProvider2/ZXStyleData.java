/*
 * Holds a named set of per-element book styles, one ZXBookElementStyleData for each element key
 * from 0 to 14, and copies it entry by entry. The default name is "Standard". Clone builds a
 * default instance, then swaps in a cloned name and a fresh table of cloned element styles.
 */
package ru.caldenor.zxreader.ZXConfigProvider2;

import java.util.Hashtable;

class ZXStyleData {

    public Hashtable <Byte, ZXBookElementStyleData> Items;

    public ZXCfgStringItem Name;

    public ZXStyleData()
    {
        this.Items = new Hashtable <Byte, ZXBookElementStyleData> ();
        Name = new ZXCfgStringItem( "Standard" );
        // Insertion order carries no meaning, because Hashtable iteration does not follow it. Each
        // key is also passed to its element's constructor.
        this.Items.put( (byte)0, new ZXBookElementStyleData( (byte)0 ) );
        this.Items.put( (byte)11, new ZXBookElementStyleData( (byte)11 ) );
        this.Items.put( (byte)8, new ZXBookElementStyleData( (byte)8 ) );
        this.Items.put( (byte)12, new ZXBookElementStyleData( (byte)12 ) );
        this.Items.put( (byte)9, new ZXBookElementStyleData( (byte)9 ) );
        this.Items.put( (byte)14, new ZXBookElementStyleData( (byte)14 ) );
        this.Items.put( (byte)5, new ZXBookElementStyleData( (byte)5 ) );
        this.Items.put( (byte)10, new ZXBookElementStyleData( (byte)10 ) );
        this.Items.put( (byte)13, new ZXBookElementStyleData( (byte)13 ) );
        this.Items.put( (byte)3, new ZXBookElementStyleData( (byte)3 ) );
        this.Items.put( (byte)4, new ZXBookElementStyleData( (byte)4 ) );
        this.Items.put( (byte)7, new ZXBookElementStyleData( (byte)7 ) );
        this.Items.put( (byte)6, new ZXBookElementStyleData( (byte)6 ) );
        this.Items.put( (byte)2, new ZXBookElementStyleData( (byte)2 ) );
        this.Items.put( (byte)1, new ZXBookElementStyleData( (byte)1 ) );
    }

    public ZXStyleData Clone()
    {
        ZXStyleData ret=new ZXStyleData();

        ret.Name=this.Name.Clone();
        // The defaults just built by the constructor are discarded, so the result holds exactly
        // the keys present in this instance.
        ret.Items = new Hashtable <Byte, ZXBookElementStyleData> ();

        for( Byte k : this.Items.keySet() )
        {
            ZXBookElementStyleData v = this.Items.get( k );
            ret.Items.put( k, v.Clone() );
        }

        return ret;
    }

}
