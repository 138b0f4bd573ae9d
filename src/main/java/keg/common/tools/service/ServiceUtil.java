package keg.common.tools.service;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.JOptionPane;

import keg.KegFrame;
import keg.draw.util.PropertiesManager;

/**
 * Resolves CGI base URLs from resources and the TESTSITE_FLAG property and sends GET or form POST
 * requests to them.
 */
public class ServiceUtil {
    public static String CGIROOT1_TEST; // development site
    public static String CGIROOT1; // production site
    public static String CGIROOT_DBGET; // production site

    
    private static String encoding = "UTF-8";

    public static void init() {
    	CGIROOT1 = KegFrame.getResource("PRO_UPLOADPOINT_URL");
    	CGIROOT1_TEST = KegFrame.getResource("PRO_UPLOADPOINT_DEV_URL");
    	CGIROOT_DBGET = KegFrame.getResource("DBGETPOINT_URL");
    }

    public static String getServiceROOT(String serviceName) {
    	
    	// Reloads the roots on every call, so a changed resource takes effect without restart.
    	init();
    	
        // Only the four structure CGIs use the switchable root; www_bget and any unknown name go
        // to the DBGET root.
        if (serviceName.equals("www_bget")) {
            return CGIROOT_DBGET;
        } else if (serviceName.equals("structure.cgi")) {
            return getCGIROOT1();
        } else if (serviceName.equals("update_structure.cgi")) {
            return getCGIROOT1();
        } else if (serviceName.equals("annotation.cgi")) {
            return getCGIROOT1();
        } else if (serviceName.equals("identical_entry_list.cgi")) {
            return getCGIROOT1();
        } else {
            return CGIROOT_DBGET;
        }
    }

    private static String getCGIROOT1() {
    	// Any value other than "true", including an empty property, selects the production root.
    	if(PropertiesManager.getProperties("TESTSITE_FLAG").equals("true"))
    		  return CGIROOT1_TEST;
      else
    	    return CGIROOT1;
    }

    /**
     * @param serviceName   Name of the CGI
     * @param query         passed argument to the cgi (e.g.: format=json&entry...)
     * @return the response text, or null on error
     */ 
    public static String get(String serviceName, String query) {
        try {
            // new URL.openStream() do both : establish the connection and
            // extract the inputSTream object to access the response
            return getResponse(new URL(getServiceROOT(serviceName) + serviceName + "?" + query).openStream());
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Posts the given KEY=VALUE arguments to the CGI
     * 
     * @param serviceName
     *            Name of the CGI
     * @param hashtable
     *            KEY=VALUE arguments to send to the CGI
     * @return the response text, or null on error
     */
    @SuppressWarnings({ "hiding", "hiding" })
    public static String post(String serviceName, Hashtable hashtable) {
        
        URLConnection con = null; 
        try {
            // try: establish the connection and extract the
            // inputSTream object to access the response
            con = new URL(getServiceROOT(serviceName) + serviceName).openConnection();
            con.setDoInput(true);
            con.setDoOutput(true);
            con.setUseCaches(false);
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            // start the post
            sendPost(con.getOutputStream(), hashtable);
            // get the reply
            return getResponse(con.getInputStream());
        } catch (MalformedURLException e) {
            System.err.println("Malformed URL Exception.");
            e.printStackTrace();
        } catch (IOException e) {
            // IO failures show a modal dialog with no parent before returning null, so this call
            // must run where a dialog may appear.
            JOptionPane.showMessageDialog(null, e.getMessage(), "ERROR", JOptionPane.ERROR_MESSAGE);
            System.err.println("IO Exception.");
            e.printStackTrace();
        }
        return null;
    }

    // read the inputStream into a String
    private static synchronized String getResponse(InputStream in) throws IOException {
        StringBuffer result = new StringBuffer();
        String line;
        BufferedReader reader;
        // Decoded as UTF-8, the same encoding as the request values.
        reader = new BufferedReader(new InputStreamReader(in, encoding));
        try {
            while (null != (line = reader.readLine())) { // newline unsensitive decoding
                result.append(line + "\n");
            }
        } finally {
            reader.close();
        }

        return result.toString();
    }

    // send post
    @SuppressWarnings("hiding")
    private static synchronized void sendPost(OutputStream out, Hashtable hashtable) throws IOException {

        DataOutputStream printout = new DataOutputStream(out);
        StringBuffer argument = new StringBuffer();

        // write parameter
        // prepare the string of parameter-value in the correct format
        Enumeration enumeration = hashtable.keys();
        while (enumeration.hasMoreElements()) {
            String key = (String) enumeration.nextElement();
            String value = (String) hashtable.get(key);
            argument.append(key);
            argument.append('=');
            // Only values are encoded; keys are written raw, so they must already be form-safe.
            argument.append(URLEncoder.encode(value, encoding));
            // Every pair, the last included, ends in '&', giving "a=1&b=2&"; order follows the
            // table enumeration.
            argument.append('&');
        }

        // execute the post
        try {
            printout.writeBytes(argument.toString());
            printout.flush();
        } finally {
            printout.close();
        }
    }
}
