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

/**
 * KCF Service.
 * <p>
 * <PRE>
 * CGI
 * Change to KCF
 * </PRE>
 */
public class KCFService {

	private static final String defaultURL = "https://www.genome.jp/tools-bin/mkkcf.cgi";

	private CompoundPanel cp;
	/**
	 * This field is static and each constructor overwrites it. Every instance uses the frame
	 * passed to the last one built.
	 */
	private static KegFrame kegF;
	private static String encoding = "UTF-8";
	private String sendURL;

	/**
	 * constructor.
	 * 
	 * @param kegF KegFrame
	 * @param cp CompoundPanel
	 */
	public KCFService(KegFrame kegF, CompoundPanel cp) {
		this.kegF = kegF;
		this.cp = cp;
		sendURL = defaultURL;
		// A non-empty CONVERTTOKCF_URL resource overrides the default. Unlike
		// GlycosciencesService, the URL is neither prompted for nor stored.
		if (KegFrame.getResource("CONVERTTOKCF_URL").length() != 0) {
			sendURL = KegFrame.getResource("CONVERTTOKCF_URL");
		}
	}

	/**
	 * search structure details.
	 * 
	 * @param structure MDLMOL
	 */
	private void search(String structure) {
		if(PropertiesManager.getProperties("USE_NETWORK").equals("false")){
			return;
		}
		// The MOL text is sent as the form field "mol", URL-encoded as UTF-8.
		String s = createSendMsg(structure);
		if (s != null) {
			String r = null;
			try {
				r = post(new URL(sendURL), "application/x-www-form-urlencoded",
						s);
			} catch (MalformedURLException e) {
				e.printStackTrace();
				return;
			}

			if (r == null) {
				JOptionPane.showMessageDialog(kegF.getKegDraw().getFrame(),
						"The return value is nothing.");
				return;
			}

			String url = parseURL(r);
			// parseURL returns "" on failure, not null. An empty string then fails new URL and
			// shows the format message.
			if (url != null) {
				try {
					new URL(url);
					BrowserOpener.showURL(url);
				} catch (MalformedURLException e) {
					JOptionPane.showMessageDialog(kegF.getKegDraw().getFrame(),
							"The format of return value differs.");
				}
			}
		}
	}

	/**
	 * Extract the URL from return value.
	 * 
	 * @param html Return value(html)
	 * @return extracted url. (if nothing, return "")
	 */
	private static String parseURL(String html) {
		String ret = "";
		try {
			// For content="0;url=X" the text between the quotes is "0;url=X", and the part after
			// ";url=" is "X". A missing "content=" throws and yields "", as does a missing ";url=".
			String s = html.substring(html.indexOf("content="));
			s = s.substring(s.indexOf("\"") + 1);
			s = s.substring(0, s.indexOf("\""));
			int index = s.indexOf(";url=");
			ret = (index > -1) ? s.substring(index + 5).trim() : "";
		} catch (Exception e) {
			ret = "";
		}
		return ret;
	}

	/**
	 * Create MSG
	 * 
	 * @param mdlmol
	 *            MDL MOL format
	 * @return Created MSG
	 */
	private static String createSendMsg(String mdlmol) {
		StringBuffer buffer = new StringBuffer();
		buffer.append("mol");
		buffer.append('=');
		try {
			buffer.append(URLEncoder.encode(mdlmol, encoding));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
		return buffer.toString();
	}

	/**
	 * search structure details.
	 */
	public void search() {
		String structure = getStructure();
		if (structure.length() == 0) {
			return;
		}
		search(structure);
	}

	/**
	 * Get structure.
	 * 
	 * @return structure
	 */
	private String getStructure() {
		// With no compound panel this is empty, so search() returns without posting.
		if (cp != null) {
			return cp.getMDLMOL();
		}
		return "";
	}

	/**
	 * POST.
	 * 
	 * @param url
	 *            URL
	 * @param contentType
	 *            content type
	 * @param message
	 *            message
	 * @return return value (if nothing, return null)
	 */
	public static String post(URL url, String contentType,
			String message) {
		// The request body is closed before the response is read. Each line is returned with "\n"
		// appended. Any IOException ends in null.
		BufferedWriter out = null;
		BufferedReader in = null;
		String ret = "";

		// Input/Output stream
		try {
			URLConnection conn = url.openConnection();
			conn.setUseCaches(false);
			// The content type of the POST method has to correspond to the url
			// encoding.
			conn.setRequestProperty("Content-type", contentType);
			conn.setDoInput(true);
			conn.setDoOutput(true);

			try {
				// Post method
				out = new BufferedWriter(new OutputStreamWriter(conn
						.getOutputStream(), "UTF-8"));
				out.write(message);
				out.close();
				out = null;

				// Receiving string
				in = new BufferedReader(new InputStreamReader(conn
						.getInputStream(), "UTF-8"));
				String s = null;
				while ((s = in.readLine()) != null) {
					ret += s + "\n";
				}

				in.close();
				in = null;
				return ret;
			} catch (IOException e) {
				if (out != null) {
					try {
						out.close();
					} catch (IOException e2) {
						;
					}
					out = null;
				}

				if (in != null) {
					try {
						in.close();
						in = null;
					} catch (IOException e2) {
						;
					}
				}
			}

		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}

		return null;
	}

	/**
	 * send
	 */
	public void send() {
		search();
	}
}
