/*
 * Keeps one process-wide Properties table of settings, read from and written to a per-tool config
 * file in a hidden folder under the user's home directory. setToolName must run before loading,
 * because it fixes the file name and loadProperties throws without it. The user password key is
 * held in a separate field, not in the table. Setting the proxy key also applies it through
 * ProxyManager. Loading discards stored settings whose VERSION is missing or sorts before the
 * current stamp.
 */
package keg.draw.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * 設定情報を保存／読み出しするためのクラス
 * 
 **/

public class PropertiesManager{

	private static Properties properties = new Properties();
	private static String dirName = ".KegTools";
	private static String fileName;
	private static String password = "";
	private static boolean storePassword = true;
	private static String dirPath;
	private static String filePath;
	/**
	 * Version stamp, compared as a string against the stored VERSION value when loading.
	 */
	private static String current = "v20051209";
	private static String programName;
	
	public static void setToolName(String toolName) {
		programName = toolName;
		fileName = programName + ".config";
	}
	
	/**
	 * 設定項目から値を取得します。 
	 * 値が設定されていない場合は "" を返します。
	 * @param key 取得する値のキーを指定します。
	 * @return 取得した値を返します。
	 */
	public static String getProperties( String key ){
		
		// While storePassword is true, the password lives only in this field, so setProperties
		// never puts it in the table that storeProperties writes.
		if( storePassword&&key.equals("USER_PASSWORD")){
			return password;
		}

		String ret = properties.getProperty( key );
		
		if( ret == null )
			ret = "";

		return ret;
	}

	/**
	 * 設定項目に値を設定します。
	 * @param key	設定する値のキーを指定します。
	 * @param item	設定する値を指定します。
	 */
	public static void setProperties( String key, String item ){
		
		if( storePassword&&key.equals("USER_PASSWORD")){
			password = item;
			return;
		}

		// The proxy is applied even when item is null, which ProxyManager treats as clearing it.
		// The null is then turned into an empty string, because Properties rejects null values.
		if(key.equals("PROXYSERVER")) {
			ProxyManager.setProxy(item);
		}
		if(item == null) {
			item = "";
		}
		properties.setProperty( key, item );
	}

	public static void storeProperties(){
		storeProperties(false);
	}

	private static void configFilePath(){
		String userHome = System.getProperty("user.home");
		// Paths are computed once and cached, so a later setToolName does not change filePath.
		dirPath = userHome+ "/"+dirName;
		filePath = dirPath + "/"+fileName;
	}

	public static void storeProperties(boolean isSilent){
		
		if(filePath == null)
			configFilePath();

		File f = new File(dirPath);
		// The directory is created on the first store. If it cannot be made, or a plain file holds
		// its name, nothing is written, and a warning appears unless isSilent is set.
		if(!f.exists()){
			if(!f.mkdirs()){
				if(!isSilent)
					JOptionPane.showMessageDialog( new JFrame(), "Can't make 'config' directory.", 
												"WARNING", JOptionPane.WARNING_MESSAGE);
				return;
			}
		}else if(!f.isDirectory()){
			if(!isSilent)
				JOptionPane.showMessageDialog( new JFrame(), "Can't make 'config' directory. same name file exists.", 
											"WARNING", JOptionPane.WARNING_MESSAGE);
			return;
		}
		
		try(FileOutputStream out = new FileOutputStream(filePath)){
			properties.store(out, programName + " - Configuration");
		}catch(FileNotFoundException e){
			if(!isSilent)
				JOptionPane.showMessageDialog( new JFrame(), "File Not Found Exception occur.(can't write config file.)", 
											"WARNING", JOptionPane.WARNING_MESSAGE);
		}catch(IOException e){
			if(!isSilent)
				JOptionPane.showMessageDialog( new JFrame(), "I/O Exception occur.(can't write config file.)", 
												"WARNING", JOptionPane.WARNING_MESSAGE);
		}
	}

	private static void clear(){
		properties.clear();
	}

	public static void loadProperties() throws PropertyManagerException{
		loadProperties(true);
		// Load errors are silent here. A missing VERSION, or one that sorts lexicographically
		// before current, wipes every loaded setting. In both cases VERSION is then set to
		// current, so the next store records it.
		if(!getProperties("VERSION").equals("")){
			if(getProperties("VERSION").compareTo(current)<0){
				clear();
			}
		}else{
			clear();
		}
		setProperties("VERSION", current);
	}
	
	public static void loadProperties(boolean isSilent) throws PropertyManagerException{
		// Throws before any file access when setToolName was never called.
		if( fileName == null ) 
			throw new PropertyManagerException();

		if(filePath == null)
			configFilePath();

		// A missing or unreadable file is not passed on to callers: the table keeps whatever it
		// already held, and a dialog is shown only when not silent.
		try(FileInputStream in = new FileInputStream(filePath)){
			properties.load(in);
		}catch(FileNotFoundException e){
			if(!isSilent)
				JOptionPane.showMessageDialog( new JFrame(), "File Not Found Exception occur.(can't read config file.)", 
												"WARNING", JOptionPane.WARNING_MESSAGE);
		}catch(IOException e){
			if(!isSilent)
			JOptionPane.showMessageDialog( new JFrame(), "I/O Exception occur.(can't read config file.)", 
											"WARNING", JOptionPane.WARNING_MESSAGE);
		}
	}

	public static void main(String args[]){
		// Prints the String.compareTo result for two sample stamps, the same plain lexicographic
		// test loadProperties uses on versions.
		String a = "20051102";
		String b = "20051101-1";
		System.err.println(a.compareTo(b));
	}
}
