package keg.draw.util;

import java.awt.Image;
import java.awt.Toolkit;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * アプリケーション用リソースを処理するためのクラスです。
 */
public class ResourceUtil {
	
	/** メッセージリソースを保持する連想配列 */
	private static Properties resources;
	
	/**
	 * 指定されたクラスからの相対でイメージを取得します。
	 *
	 * @param c リソース取得を依頼しているクラスを指定します。
	 * @param name 取得するイメージの名前を指定します。
	 * 
	 * @return イメージを返します。
	 */
	public static Image getImage( Object c, String name ){
		
		// The resource is resolved relative to the runtime class of c, not this class.
		URL imgurl = c.getClass().getResource( name );
		return Toolkit.getDefaultToolkit().getImage(imgurl);
	}
	
	/**
	 * 指定されたクラスからの相対でリソースを取得します。
	 *
	 * @param c リソース取得を依頼しているクラスを指定します。
	 * @param name 取得するリソースの名前を指定します。
	 * 
	 * @return InputStream
	 */
	public static InputStream getResourceInputStream( Object c, String name ) throws IOException{
		
		URL url = c.getClass().getResource( name );
		return url.openStream();
	}

	/**
	 * リソースプロパティファイルをメモリに読み込みます。
	 *
	 * @param c リソース取得を依頼しているクラスを指定します。
	 * @param resfilename 読み込み対象のリソースプロパティファイル名を指定します。
	 */
	public static void loadResources( Object c, String resfilename ){
		
		// Repeated loads accumulate into one table, and later files override keys they share with
		// earlier ones.
		if( resources == null )
			resources = new Properties();
		
		try( InputStream in = c.getClass().getResourceAsStream(resfilename ) ){
			resources.load( in );
		}catch(Exception e){
			JOptionPane.showMessageDialog(new JFrame(),"Not found message data.");
			System.exit(1);
		}
	}
	
	/**
	 * 指定したキーに対応するテキストリソースを取得します。
	 *
	 * @param key 取得するテキストに対するキーを指定します。
	 * @return 取得したリソースを返します。
	 */
	public static String getResource( String key ){
		
		// Before any load this returns "". After a load, an unknown key returns null.
		if( resources == null ){
			return "";
		}
		
		return resources.getProperty( key );
	}
}
