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
import keg.draw.util.BrowserOpener;
import keg.draw.util.PropertiesManager;
import keg.glycan.gui.GlycanPanel;

/**
 * GlycoSciences service.
 * <p>
 * <PRE>
 *  use       : search glycosciences.de by a kcf format file
 *  encoding: UTF-8
 * </PRE>
 */
public class GlycosciencesService {

	private static final String defaultURL = "https://www.dkfz.de/spec/glycan_input/index.php";

	private GlycanPanel gp;
	/**
	 * This field is static and each constructor overwrites it. Every instance uses the frame
	 * passed to the last one built.
	 */
	private static KegFrame kegF;
	private static String encoding = "UTF-8";
	private String sendURL;

	/**
	 * constructor.
	 * Parameter set.
	 * @param kegF KegFrame
	 * @param gp glycan panel
	 */
	public GlycosciencesService(KegFrame kegF, GlycanPanel gp) {
		this.kegF = kegF;
		this.gp = gp;
		// The default is written and stored only when Destination_URL is empty. Otherwise sendURL
		// stays unset until search reads the property.
		if (PropertiesManager.getProperties("Destination_URL").length() == 0) {
			sendURL = defaultURL;
			PropertiesManager.setProperties("Destination_URL", sendURL);
			PropertiesManager.storeProperties(true);
		}
	}

	/**
	 * search structure details.
	 * @param structure KCF
	 */
	private void search(String structure) {
		if(PropertiesManager.getProperties("USE_NETWORK").equals("false")){
			return;
		}
		sendURL = PropertiesManager.getProperties("Destination_URL");

		// The user may edit the URL. Cancel or an empty value aborts. An edited URL is not written
		// back to the properties.
		sendURL = JOptionPane.showInputDialog(kegF.getKegDraw().getFrame(),
				"Send to the following CGI program.", sendURL);
		if (sendURL == null || sendURL.length() == 0) {
			return;
		}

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

			// post returns null after any I/O failure.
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
	 * @param html Return value(html)
	 * @return extracted url. (if nothing, return "")
	 */
	private static String parseURL(String html) {
		// This reads a meta refresh. For content="0;url=X" the text between the quotes is
		// "0;url=X", and the part after ";url=" is "X". If "content=" is absent, indexOf gives -1
		// and substring throws, so "" is returned, as it is when ";url=" is absent.
		String ret = "";
		try {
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
	 * @param kcf
	 *            KCF format
	 * @return Created MSG
	 */
	private static String createSendMsg(String kcf) {
		// The form body is "kcf=" plus the UTF-8 URL-encoded KCF. It must match the
		// form-urlencoded content type used by post.
		StringBuffer buffer = new StringBuffer();
		buffer.append("kcf");
		buffer.append('=');
		try {
			buffer.append(URLEncoder.encode(kcf, encoding));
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
	 * @return structure
	 */
	private String getStructure() {
		if (gp != null) {
			return gp.getGlycan();
		}
		return "";
	}

	/**
	 * POST.
	 * @param url URL
	 * @param contentType content type
	 * @param message message
	 * @return return value (if nothing, return null)
	 */
	public static String post(URL url, String contentType,
			String message) {
		// The request body is closed before the response is read. Each response line is returned
		// with "\n" appended. Any IOException ends in null.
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

	/**
	 * Debug code
	 * @param argv (not use)
	 */
	public static void main(String argv[]) {
		// This prints the URL taken from a sample refresh page.
		System.err.println(parseURL("<HTML><HEAD>\n"
						+ "<META http-equiv=\"refresh\" content=\"0;url=https://www.dkfz.de/spec/glycan_input/glycan.php?PID=12345\">\n"
						+ "</HEAD></HTML>"));
	}

}
