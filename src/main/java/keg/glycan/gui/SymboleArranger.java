/*
 * Applies one of two layout algorithms to each Glycan in a reaction: mode 0 uses SymboleArranger0,
 * mode 1 uses SymboleArranger1, and other objects or mode values are left unchanged.
 */
package keg.glycan.gui;

import keg.glycan.ChemObject;
import keg.glycan.Glycan;
import keg.glycan.Reaction;

/**
 *  反応内の糖鎖を指定した方式で配置する
 */
public class SymboleArranger {


    public static void  arrange(Reaction r,int i){
        int objnum=r.objectNum();
        for(int j=0;j<objnum;++j){
            ChemObject co=r.getObject(j);
            if(co instanceof Glycan)
                arrange((Glycan)co,i);

        }
    }
    private static void arrange(Glycan gly,int i){
        switch(i){
            case 0:
                SymboleArranger0.allocate(gly);
                break;
            case 1:
                SymboleArranger1.allocate(gly);
                break;
        }

    }


}
