/*
 * Keeps one shared list that interns Color objects, and a name table for six standard colors.
 * check returns the stored color equal to its argument, or stores the argument, so equal colors
 * resolve to one instance; main therefore prints 1.
 */
package keg.common.tools;

import java.awt.Color;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Color manager.
 *
 */
public class ColorManager
{
    private static Vector v = new Vector();
    private static Hashtable ht;
    public static Color check(Color c){
        for(int i=0;i<v.size();i++){
            Color cc=(Color)v.elementAt(i);
            if(cc.equals(c)){
                return cc;
            }
        }
        v.addElement(c);
        return c;
    }
    private static int size(){
        return v.size();
    }
    public static void main(String arg[]){
        check(new Color(0,0,100));
        check(new Color(0,0,100));
        System.err.println(size());
    }
    private static void initHT(){
        if(ht!=null){return;}
        ht =new Hashtable();
        ht.put(Color.red,"Red");
        ht.put(Color.blue,"Blue");
        ht.put(Color.green,"Green");
        ht.put(Color.yellow,"Yellow");
        ht.put(Color.gray,"Gray");
        ht.put(Color.black,"Black");
    }
    /**
     * Returns the name of one of the six listed colors, or null for any other color.
     */
    public static String c2s(Color c){
        if(ht==null){
            initHT();
        }
        return (String)ht.get(c);
    }
}
