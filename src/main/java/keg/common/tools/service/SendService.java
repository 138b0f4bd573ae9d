/*
 * Sends the structure in the CompoundPanel, as MOL text, to a CGI URL the user confirms, and opens
 * the page the reply points to. The public send() calls search(), which reads the MOL text, builds
 * a URL-encoded form body with createSendMsg, posts it with post, takes a URL out of the HTML
 * reply with parseURL and hands it to BrowserOpener. The target URL is kept in the
 * "Destination_URL" property. Setting USE_NETWORK to "false" turns the whole path into a no-op.
 */
package keg.common.tools.service;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import javax.swing.JOptionPane;

import keg.KegFrame;
import keg.compound.gui.CompoundPanel;
import keg.draw.util.BrowserOpener;
import keg.draw.util.PropertiesManager;

public class SendService {
	private static final String defaultURL = "https://localhost/cgi-bin/printenv";
	private CompoundPanel cp;
	/**
	 * Static, so every constructor call overwrites it, and all instances show their dialogs over
	 * the frame passed in most recently.
	 */
	private static KegFrame kegF;
	private static String encoding = "UTF-8";
	private String sendURL;

	public SendService(KegFrame kegF, CompoundPanel cp) {
		SendService.kegF = kegF;
		this.cp = cp;
		// Seeds the property with defaultURL only when it is empty; otherwise sendURL stays null
		// until search(mol) reads the property.
		if(PropertiesManager.getProperties("Destination_URL").length()==0)
			{
				sendURL = defaultURL;
				PropertiesManager.setProperties("Destination_URL", sendURL );
		        PropertiesManager.storeProperties(true);
			}
	}

    // -----------------------------------------------------------------
	private void search(String mol){
		// if USE_NETWORK is false return
		if(PropertiesManager.getProperties("USE_NETWORK").equals("false")) return;
		
		sendURL = PropertiesManager.getProperties("Destination_URL");
		
		// The dialog is prefilled with the stored URL and returns null on Cancel, which the next
		// check treats like an empty entry.
		sendURL = JOptionPane.showInputDialog(
			kegF.getKegDraw().getFrame(),
			"Send to the following CGI program.", sendURL);

		if (sendURL == null || sendURL.length() == 0) {
			return;
		}

		String msg = createSendMsg(mol);
		if (msg != null) {
			URL url = null;
			String res = null;
			try {
				// Stored before new URL parses it, so even a malformed entry becomes the new
				// Destination_URL value.
				PropertiesManager.setProperties("Destination_URL", sendURL );
				url = new URL(sendURL);
				res = this.post(url, "application/x-www-form-urlencoded", msg);
			} catch (MalformedURLException e) {
				e.printStackTrace();
				return;
			}

			// post returns null on any IOException, for example when the connection is refused.
			if (res == null) {
				JOptionPane.showMessageDialog(kegF.getKegDraw().getFrame(),
						"The return value is nothing.");
			} else {
				// parseURL returns "" rather than null when the reply has no usable refresh tag,
				// so this check passes and new URL("") throws MalformedURLException, which leads
				// to the "format differs" dialog.
				String href = this.parseURL(res);
				if(href != null)
				{
					try{
						new URL(href);
						BrowserOpener.showURL(href);
					}catch (MalformedURLException e) {
						JOptionPane.showMessageDialog(kegF.getKegDraw().getFrame(),
								"The format of return value differs.");
					}
				}
			}
		}
	}

	private static String parseURL(String res)
	{
		String separator = ";url=";
		String href = "";
		String content = "";

		try{
			res = res.substring(res.indexOf("content="));
			res = res.substring(res.indexOf("\"")+1);
			content = res.substring(0,res.indexOf("\""));
			href = content.substring(content.indexOf(separator)+separator.length()).trim();
		}catch (Exception e) {
			href = "";
		}
		return href;
	}

	/**
	 * Produces "mol=" followed by the URL-encoded MOL text, so newlines become %0A and spaces
	 * become +. Returns null only if UTF-8 is not supported.
	 */
	private static String createSendMsg(String mol) {

		StringBuffer buf = new StringBuffer();
		// add the mol data to the string
		buf.append("mol");

		buf.append('=');

		try {
			buf.append(URLEncoder.encode(mol, encoding));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}

		return buf.toString();
	}

	public void search() {
		String mol = getStructure();

		// getStructure gives "" when no CompoundPanel was supplied, so nothing is sent.
		if (mol.length() == 0) {
			return;
		}

		search(mol);
	}

	// -----------------------------
	// get the current mol file
	// -----------------------------
	private String getStructure() {

		String mol = "";
		if (cp != null) {
			mol = cp.getMDLMOL();
		}

		return mol;
	}

	/**
	 * Runs in three stages (open, write, read), and each stage returns null on an IOException. The
	 * body is written as UTF-8, and the response is read as UTF-8 with every line ending in "\n".
	 */
	public static String post(URL url, String contentType, String postContent)
	{
		URLConnection con = null;
		String res = "";
		BufferedWriter outs = null;
		BufferedReader ins = null;

		try {
			con = url.openConnection();
			con.setUseCaches(false); // disabling the cache
			con.setRequestProperty("Content-type", contentType);
			con.setDoInput(true);
			con.setDoOutput(true);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}

		// writing the post content
		try {
			outs = new BufferedWriter(new OutputStreamWriter(con
					.getOutputStream(), "UTF-8"));
			outs.write(postContent);
			// Closing the writer completes the request body before getInputStream is called.
			outs.close();
		} catch (IOException e) {
			try {
				if (outs != null)
					outs.close();
			} catch (IOException e1) {
			}
			return null;
		}

		// read the response
		try {
			ins = new BufferedReader(new InputStreamReader(con.getInputStream(),
					"UTF-8"));
			String line;
			while ((line = ins.readLine()) != null) {
				res += line + "\n";
			}
			ins.close();
		} catch (IOException e) {
			try {
				if (ins != null)
					ins.close();
			} catch (IOException e1) {
			}
			return null;
		}

		return res;
	}

	// -----------------------------------------------------------------
	public void send() {
		search();
	}

	public static void main(String args[])
	{
		String test = "<HTML><HEAD>\n<META http-equiv=\"refresh\" content=\"0;url=https://www.dkfz.de/spec/glycan_input/glycan.php?PID=12345\">\n</HEAD></HTML>";
		System.err.println(parseURL(test));
	}
}
