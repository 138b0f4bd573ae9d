/*
 * Holds clipboard data keyed by DataFlavor, so one transfer can offer the same content in several
 * forms. Callers fill it with put before handing it to a clipboard, and readers list and fetch
 * flavors from the same map.
 */
package keg.compound.gui;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class KegDrawTransfer implements Transferable, ClipboardOwner {
    private Map<DataFlavor, Object> map = new HashMap<DataFlavor, Object>();

    /**
     * A second put for the same flavor replaces the earlier object.
     */
    public void put(DataFlavor fl, Object obj) {
        map.put(fl, obj);
    }

    @Override
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
        // An unknown flavor, or one stored with a null value, throws UnsupportedFlavorException
        // rather than returning null.
        Object obj = map.get(flavor);
        if (obj != null) {
            return obj;
        } else {
            throw new UnsupportedFlavorException(flavor);
        }
    }

    @Override
    public DataFlavor[] getTransferDataFlavors() {
        // Flavors come out in HashMap iteration order, so the array implies no preference order.
        Set<DataFlavor> set = map.keySet();
        DataFlavor[] flavors = new DataFlavor[set.size()];
        Iterator<DataFlavor> itr = set.iterator();
        for (int i = 0; i < flavors.length; i++) {
            flavors[i] = itr.next();
        }
        return flavors;
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        return map.keySet().contains(flavor);
    }

    @Override
    public void lostOwnership(Clipboard clipboard, Transferable contents) {}
}
