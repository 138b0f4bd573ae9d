package keg.common.tools;

import java.awt.Image;
import java.io.InputStream;

/**
 * このクラスは何もしないように振舞う。
 * (返り値がnullである。)
 * 
 */
public class Jimi
{
    /**
     * @param ins
     * @return 常にnull.
     */
    public static Image getImage(InputStream ins){
        // The stream is neither read nor closed here.
        return null;
    }
}
