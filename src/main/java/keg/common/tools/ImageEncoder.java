package keg.common.tools;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.image.RenderedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;
import javax.imageio.stream.ImageOutputStream;

import net.iharder.Base64;

/**
 * Encode component to image...and Base64 String.
 *
 */
public class ImageEncoder
{
    /**
     * Getting bytedata from component,and Encode to Base64.
     * @param c component
     * @return Base64 text or "".
     */
    public static String getBase64Encode_PNGImage(Component c){
        // On failure getPNGImage returns zero bytes, so the result is then the encoding of an
        // empty array.
        return Base64.encodeBytes(getPNGImage(c));
    }
    /**
     * Getting PNG-byte from component.
     * @param c component
     * @return bytes data or length 0 bytes.
     */
    public static byte[] getPNGImage(Component c){
        // Any failure, such as a component that yields no offscreen image or an image that is not
        // a RenderedImage, ends in the empty array.
        try {
            Dimension d=c.getSize();
            Image img   =c.createImage(d.width,d.height);
            c.paint(img.getGraphics());

            ByteArrayOutputStream bas=new ByteArrayOutputStream();
            /* ここでImageOutputStreamに変換*/
            ImageOutputStream ios=ImageIO.createImageOutputStream(bas);
            ImageIO.write((RenderedImage) img,"png",ios);
            // Closing flushes the stream's buffered data into bas. Without it the returned bytes
            // may be incomplete.
            ios.close();
            return bas.toByteArray();
        }catch(Exception ex){
            System.err.println("can't create image.");
            ex.printStackTrace();
        }
        return new byte[0]; // empty byte.
    }
    public static String getBase64Encode_PNGImage(Image img){
        return Base64.encodeBytes(getPNGImage(img));
    }
    /**
     * The image must already be a RenderedImage; otherwise the cast fails and zero bytes are
     * returned.
     */
    public static byte[] getPNGImage(Image img){
        try {
            ByteArrayOutputStream bas=new ByteArrayOutputStream();
            /* ここでImageOutputStreamに変換*/
            ImageOutputStream ios=ImageIO.createImageOutputStream(bas);
            ImageIO.write((RenderedImage) img,"png",ios);
            ios.close();
            return bas.toByteArray();
        }catch(Exception ex){
            System.err.println("can't create image.");
            ex.printStackTrace();
        }
        return new byte[0]; // empty byte.
    }
}
