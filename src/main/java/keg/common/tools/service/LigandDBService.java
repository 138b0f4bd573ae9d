package keg.common.tools.service;

import java.awt.GridLayout;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import keg.KegFrame;
import keg.common.tools.HTMLParser;
import keg.common.tools.ImageEncoder;
import keg.common.tools.MD5;
import keg.compound.gui.CompoundPanel;
import keg.draw.util.BrowserOpener;
import keg.draw.util.PropertiesManager;
import keg.glycan.gui.GlycanPanel;

/**
 * LIGAND DB service (staff).
 * <p>
 * Fetches and uploads structures through the structure CGIs, and runs the structure searches
 * (SIMCOMP, SUBCOMP, glycan similarity) whose results open in the browser.
 */
public class LigandDBService {

	/** Destination of a found structure. */
	public enum CANVASENV {
		NEW_WINDOW, ADD_CANVAS
	}

	private Hashtable pTable;
	private KegFrame kegF;
	private CompoundPanel cp;
	private GlycanPanel gp;
	/**
	 * Used to URL-encode both query values and form fields.
	 */
	private static String encoding = "UTF-8";
	/** User name of the last sign-in, kept in memory only. */
	private static String userName = "";

	/**
	 * LIGAND DB service.
	 * 
	 * @param kegF KegFrame
	 * @param pTable paramter Hashtable (shared with the panel)
	 * @param cp CompoundPanel
	 * @param gp GlycanPanel
	 */
	public LigandDBService(KegFrame kegF, Hashtable pTable, CompoundPanel cp,
			GlycanPanel gp) {
		this.kegF = kegF;
		this.pTable = pTable;
		this.cp = cp;
		this.gp = gp;
	}

	/**
	 * Find and import from DB.
	 * @param canvasenv Select destination(Current or NEW_WINDOW)
	 * @param accession Accession number (null: ask the user)
	 */
	public void find(CANVASENV canvasenv, String accession) {
		if (!checkNetwork()) {
			return;
		}
		if (accession == null) {
			accession = JOptionPane.showInputDialog(kegF.getKegDraw()
					.getFrame(), "Please, Input Accession("
					+ getACC_HEADER_Char() + " Number).",
					"Search Structure By Accession("
							+ getACC_HEADER_Char() + " Number)",
					JOptionPane.INFORMATION_MESSAGE);
			if (accession == null) {
				return;
			}
		}
		findIMP(canvasenv, accession, false);
	}

	/**
	 * Find several entries, each in its own window.
	 * @param key Accession numbers
	 * @param delimiter Delimiter between them (null or "": white space)
	 */
	public void find(String key, String delimiter) {
		if (!checkNetwork() || key == null) {
			return;
		}
		// With an empty delimiter StringTokenizer would return the whole key as one token, so null
		// and "" both mean white space.
		StringTokenizer st = (delimiter == null || delimiter.length() == 0)
				? new StringTokenizer(key) : new StringTokenizer(key, delimiter);
		while (st.hasMoreTokens()) {
			String acc = st.nextToken().trim();
			// A token of blanks between two delimiters is skipped.
			if (acc.length() != 0) {
				findIMP(CANVASENV.NEW_WINDOW, acc, false);
			}
		}
	}

	/**
	 * Find and import from DB(Implement).
	 * 
	 * @param canvasenv Select destination(Current or NEW_WINDOW)
	 * @param accession Accession number
	 * @param isSilent Do not show dialog for error message. (true:Silent mode)
	 * @return Find result (true:found, false:not found)
	 */
	public boolean findIMP(CANVASENV canvasenv, String accession, boolean isSilent) {
		// Case and surrounding space do not matter: " c00001 " is taken as "C00001".
		String acc = accession.trim().toUpperCase();
		// DG accessions must have 7 characters and all others 6, e.g. DG00001 and C00001.
		if (checkACC_HEADER_Char(acc) && acc.length() == (acc.startsWith("DG") ? 7 : 6)) {
			String ret_msg = ServiceUtil.get("structure.cgi", "entry=" + encode(acc));
			if (ret_msg == null) {
				if (!isSilent) showError("The return value is nothing.", "Connection error:");
				return false;
			}
			HTMLParser hp = new HTMLParser(ret_msg);
			String structure = hp.getParameter("structure");
			// An empty structure means no entry or no data; the server's message is appended when
			// it has one.
			if (structure.trim().length() == 0) {
				String msg = hp.getMessage().trim();
				if (!isSilent) showError("'" + acc + "' have no data. (Or it doesn't exist.)"
						+ (msg.length() != 0 ? "\n" + msg : ""), "Found no data:");
				return false;
			} else if (!(structure.indexOf("M  END") != -1 || structure.startsWith("ENTRY"))) {
				if (!isSilent) showError(structure, "Data format error:");
				return false;
			}
			String entry = hp.getParameter("entry");
			// Falls back to the typed accession when the reply names no entry.
			if (entry.length() == 0) {
				entry = acc;
			}
			// A new window gets its own table. The current canvas only has "structure" replaced in
			// the shared table, and entry and public_flag stay as they were.
			if (CANVASENV.NEW_WINDOW == canvasenv) {
				Hashtable table = new Hashtable();
				table.put("entry", entry);
				table.put("structure", structure);
				table.put("public_flag", hp.getParameter("public_flag"));
				table.put("db", "liganddb");
				openString(structure, table);
			} else {
				setParameter("structure", structure);
				importString(structure);
			}
			return true;
		} else {
			// This error ignores isSilent. Under JUnit it goes to message4JUnit instead of a
			// dialog.
			if (KegFrame.isFlag4NotJUnit()) {
				showError("Accession format error.", "Accession format error.");
			} else {
				KegFrame.setMessage4JUnit("Accession format error.");
			}
		}
		return false;
	}

	/**
	 * Glycan similarity search of the current glycan; the result opens in the browser.
	 */
	public void search_GLYCAN_ApproximateMatch() {
		if (!checkNetwork() || gp == null) {
			return;
		}
		String kcf = gp.getGlycan();
		// Nothing is sent for an empty canvas.
		if (kcf == null || kcf.trim().length() == 0) {
			return;
		}
		postAndBrowse(kegF, "KCAM_URL", "kcf", kcf);
	}

	/**
	 * SIMCOMP (similar compound) search of the current structure.
	 */
	public void search_COMPOUND_SIMCOMP() {
		searchCompound("SIMCOMP_URL");
	}

	/**
	 * SUBCOMP (substructure) search of the current structure.
	 */
	public void search_COMPOUND_SUBCOMP() {
		searchCompound("SUBCOMP_URL");
	}

	private void searchCompound(String urlKey) {
		if (!checkNetwork() || cp == null) {
			return;
		}
		String mol = cp.getMDLMOL();
		if (mol == null || mol.length() == 0) {
			return;
		}
		postAndBrowse(kegF, urlKey, "mol", mol);
	}

	/**
	 * POST one structure field to the URL of a resource key and open the URL of the reply's meta
	 * refresh in the browser.
	 * @param kegF KegFrame (dialog parent)
	 * @param urlKey Resource key of the URL
	 * @param field Form field name
	 * @param structure Structure text
	 */
	private static void postAndBrowse(KegFrame kegF, String urlKey, String field, String structure) {
		String sendURL = KegFrame.getResource(urlKey);
		// getResource gives "" for an unset key, so this shows a message instead of sending a
		// request.
		if (sendURL == null || sendURL.length() == 0) {
			JOptionPane.showMessageDialog(kegF.getKegDraw().getFrame(),
					"No URL is set for " + urlKey + ".");
			return;
		}
		String r = null;
		try {
			r = KCFService.post(new URL(sendURL), "application/x-www-form-urlencoded",
					field + "=" + URLEncoder.encode(structure, encoding));
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return;
		}
		if (r == null) {
			JOptionPane.showMessageDialog(kegF.getKegDraw().getFrame(),
					"The return value is nothing.");
			return;
		}
		// parseURL gives "" when it finds no refresh, and new URL rejects that, so one message
		// covers both cases.
		String url = parseURL(r);
		try {
			new URL(url);
			BrowserOpener.showURL(url);
		} catch (MalformedURLException e) {
			JOptionPane.showMessageDialog(kegF.getKegDraw().getFrame(),
					"The format of return value differs.");
		}
	}

	/**
	 * Extract the URL from a meta refresh (content="0;url=X").
	 * @param html Return value(html)
	 * @return extracted url. (if nothing, return "")
	 */
	private static String parseURL(String html) {
		try {
			// Example: content="0;url=X" is cut to 0;url=X and then to X. Without "content=",
			// substring(-1) throws and "" is returned. Only a lowercase ";url=" with no space
			// before url is found.
			String s = html.substring(html.indexOf("content="));
			s = s.substring(s.indexOf("\"") + 1);
			s = s.substring(0, s.indexOf("\""));
			int index = s.indexOf(";url=");
			return (index > -1) ? s.substring(index + 5).trim() : "";
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Upload the current structure to LIGAND DB (staff).
	 * @param db "compound", "drug", "drug_group", "block" or "glycan"
	 */
	public void upload(String db) {
		if (!checkNetwork()) {
			return;
		}
		String structure = null;
		// The glycan text is taken whenever a glycan panel is set, even if a compound panel is set
		// too.
		if (gp != null) {
			structure = gp.getGlycan();
		} else if (cp != null) {
			structure = cp.getMDLMOL();
		}
		if (structure == null || structure.trim().length() == 0) {
			return;
		}

		// The current entry is updated only when it belongs to the target DB.
		String entry = getParameter("entry");
		// An entry of another DB (e.g. a C accession uploaded to "drug") is dropped, so a new
		// entry is created.
		if (entry == null || !entryMatchesDB(entry.toUpperCase(), db)) {
			entry = "";
		}
		entry = entry.toUpperCase();
		String public_flag = getParameter("public_flag");
		String name = "";
		if (entry.length() != 0) {
			String ann = ServiceUtil.get("annotation.cgi", "entry=" + encode(entry));
			if (ann != null) {
				HTMLParser hp = new HTMLParser(ann);
				name = hp.getParameter("name");
				// A public_flag already in the table wins. The server's value is used only when
				// the table has none and the reply has one.
				if (public_flag == null && hp.getParameter("public_flag").length() != 0) {
					public_flag = hp.getParameter("public_flag");
				}
			}
		}

		// sign-in
		JTextField userF = new JTextField(userName, 16);
		// The password field is filled from the stored settings, and after OK the typed password
		// is written back to them.
		JPasswordField passF = new JPasswordField(PropertiesManager.getProperties("USER_PASSWORD"), 16);
		JCheckBox publicCB = new JCheckBox("Public", "1".equals(public_flag));
		JPanel p = new JPanel(new GridLayout(0, 1));
		p.add(new JLabel("DB: " + db + "   Entry: "
				+ (entry.length() == 0 ? "(new entry)" : entry + (name.length() != 0 ? " (" + name + ")" : ""))));
		p.add(new JLabel("User:"));
		p.add(userF);
		p.add(new JLabel("Password:"));
		p.add(passF);
		p.add(publicCB);
		if (JOptionPane.showConfirmDialog(kegF.getKegDraw().getFrame(), p, "Upload Structure",
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) {
			return;
		}
		char[] pass = passF.getPassword();
		// Both a user and a password are required; the dialog is not shown again.
		if (userF.getText().trim().length() == 0 || pass.length == 0) {
			showError("Please, input user and password.", "Upload Structure");
			return;
		}
		userName = userF.getText().trim();
		PropertiesManager.setProperties("USER_PASSWORD", String.valueOf(pass));
		public_flag = publicCB.isSelected() ? "1" : "0";

		// duplicate check
		Hashtable form = new Hashtable();
		form.put("db", db);
		form.put("structure", structure);
		// Runs before entry, user and password are added, so only db and structure are sent for
		// the check.
		String dup = ServiceUtil.post("identical_entry_list.cgi", form);
		if (dup == null) {
			return;
		}
		StringTokenizer st = new StringTokenizer(new HTMLParser(dup).getPre());
		StringBuffer others = new StringBuffer();
		while (st.hasMoreTokens()) {
			String e = st.nextToken();
			// The entry being updated does not count as its own duplicate; case is ignored.
			if (!e.equalsIgnoreCase(entry)) {
				others.append(e).append("\n");
			}
		}
		if (others.length() != 0
				&& JOptionPane.showConfirmDialog(kegF.getKegDraw().getFrame(),
						"Identical structure is already registered:\n" + others
								+ "Upload anyway?", "Upload Structure",
						JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
			return;
		}

		form.put("entry", entry);
		form.put("public_flag", public_flag);
		form.put("user", userName);
		// Only the MD5 digest of the password is put in the form.
		form.put("password", MD5.md5(pass));
		if (gp != null) {
			try {
				// Only a glycan upload carries an image.
				form.put("image", ImageEncoder.getBase64Encode_PNGImage(gp.getReactionImage()));
			} catch (Exception e) {
				// no image when the canvas cannot be drawn off screen
			}
		}
		String ret = ServiceUtil.post("update_structure.cgi", form);
		if (ret == null) {
			return;
		}
		HTMLParser hp = new HTMLParser(ret);
		String newEntry = hp.getParameter("entry");
		String msg = hp.getMessage().trim();
		// A reply without an entry means the upload failed; the server's message is shown if there
		// is one.
		if (newEntry.length() == 0) {
			showError(msg.length() != 0 ? msg : "Upload failed.", "Upload Structure");
			return;
		}
		String stored = hp.getParameter("structure");
		// When the reply does not carry the structure, the uploaded text is kept.
		if (stored.trim().length() == 0) {
			stored = structure;
		}
		setParameter("entry", newEntry);
		setParameter("structure", stored);
		setParameter("public_flag", hp.getParameter("public_flag"));
		JOptionPane.showMessageDialog(kegF.getKegDraw().getFrame(),
				msg.length() != 0 ? msg : newEntry, "Upload Structure",
				JOptionPane.INFORMATION_MESSAGE);
		if (gp != null) {
			gp.resetStructure(stored);
			gp.checkMI();
		} else if (cp != null) {
			cp.resetStructure(stored);
			cp.checkMI();
		}
	}

	/**
	 * Does the accession belong to the DB of an upload?
	 */
	private static boolean entryMatchesDB(String entry, String db) {
		if (db.equals("glycan")) return entry.startsWith("G");
		if (db.equals("compound")) return entry.startsWith("C");
		if (db.equals("drug_group")) return entry.startsWith("DG");
		// A DG accession belongs only to drug_group, never to drug.
		if (db.equals("drug")) return entry.startsWith("D") && !entry.startsWith("DG");
		if (db.equals("block")) return entry.startsWith("B");
		return false;
	}

	/**
	 * Open string in new window (or in the panel when it is empty).
	 */
	private void openString(String structure, Hashtable table) {
		if (cp != null) {
			cp.openString(structure, table);
		} else if (gp != null) {
			gp.openString(structure, table);
		}
	}

	/**
	 * Import string into the current canvas.
	 */
	private void importString(String structure) {
		if (cp != null) {
			cp.importString(structure);
		} else if (gp != null) {
			gp.importString(structure);
		}
	}

	private boolean checkNetwork() {
		// Only the exact value "false" turns the network off; tests see the message instead.
		if (PropertiesManager.getProperties("USE_NETWORK").equals("false")) {
			KegFrame.setMessage4JUnit("don't use network.");
			return false;
		}
		return true;
	}

	private void showError(String msg, String title) {
		JOptionPane.showMessageDialog(kegF.getKegDraw().getFrame(), msg, title,
				JOptionPane.ERROR_MESSAGE);
	}

	private static String encode(String s) {
		try {
			return URLEncoder.encode(s, encoding);
		} catch (UnsupportedEncodingException e) {
			// The JVM always supports UTF-8, so in practice the raw text is never returned.
			return s;
		}
	}

	/**
	 * Get head character of accession number.
	 * @return head character.
	 */
	private String getACC_HEADER_Char() {
		if (cp != null) {
			return "C, D, DG or B";
		} else if (gp != null) {
			return "G";
		}
		return "";
	}

	/**
	 * Check head character for accession number.
	 * @param inputAccession Input Accession number.
	 * @return OK of NG
	 */
	private boolean checkACC_HEADER_Char(String inputAccession) {
		// "D" also admits DG accessions; the length check in findIMP tells them apart.
		if (cp != null) {
			return inputAccession.startsWith("C") || inputAccession.startsWith("D")
					|| inputAccession.startsWith("B");
		} else if (gp != null) {
			return inputAccession.startsWith("G");
		}
		return false;
	}

	/**
	 * Get parameter.
	 * @param key Key
	 * @return Value (null when absent)
	 */
	public String getParameter(String key) {
		return (String) pTable.get(key);
	}

	private void setParameter(String key, String value) {
		// A null value is dropped. After setParams clears the table, a missing key stays absent.
		if (value != null) {
			pTable.put(key, value);
		}
	}

	private void clearParameter() {
		pTable.clear();
	}

	/**
	 * Set parameters: entry, structure and public_flag replace the table.
	 * @param table Parameter table
	 */
	public void setParams(Hashtable table) {
		// Every key other than these three is dropped from the shared table.
		clearParameter();
		setParameter("entry", (String) table.get("entry"));
		setParameter("structure", (String) table.get("structure"));
		setParameter("public_flag", (String) table.get("public_flag"));
	}
}
