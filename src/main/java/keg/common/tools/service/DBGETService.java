package keg.common.tools.service;

import java.util.Hashtable;

import javax.swing.JOptionPane;

import keg.KegFrame;
import keg.compound.gui.CompoundPanel;
import keg.draw.util.PropertiesManager;
import keg.glycan.gui.GlycanPanel;

/**
 * DBGET service.
 * <p>
 * Fetches the structure data of the specified entry.
 */
public class DBGETService {

	private Hashtable pTable;
	private KegFrame kegF;
	private CompoundPanel cp;
	private GlycanPanel gp;

	/**
	 * DBGET service.
	 * 
	 * @param kegF KegFrame
	 * @param pTable paramter Hashtable
	 * @param cp CompoundPanel
	 * @param gp GlycanPanel
	 */
	public DBGETService(KegFrame kegF, Hashtable pTable, CompoundPanel cp,
			GlycanPanel gp) {
		this.kegF = kegF;
		this.pTable = pTable;
		this.cp = cp;
		this.gp = gp;
	}

	/**
	 * Find and import from DB.
	 * @param canvasenv Select destination(Current or NEW_WINDOW)
	 * @param accession Accession number
	 */
	public void find(LigandDBService.CANVASENV canvasenv, String accession) {
		// Only the exact value "false" disables lookups; any other value, including "FALSE", goes
		// on. In JUnit mode the reason is recorded instead of shown.
		if(PropertiesManager.getProperties("USE_NETWORK").equals("false")){
			KegFrame.setMessage4JUnit("don't use network.");
			return;
		}

		// A null accession means ask the user. Cancel returns with no lookup; an empty entry goes
		// on and fails the format check.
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
	 * Find and import from DB(Implement).
	 * 
	 * @param canvasenv
	 *            Select destination(Current or NEW_WINDOW)
	 * @param accession
	 *            Accession number
	 * @param isSilent Do not show dialog for error message. (true:Silent mode)
	 * @return Find result (true:found, false:not found)
	 */
	public boolean findIMP(LigandDBService.CANVASENV canvasenv, String accession, boolean isSilent) {
		// Upper-casing lets "c00001" pass. The check needs a head letter allowed for this panel
		// and exactly 6 characters: "C00001" passes, "C000001" fails.
		String acc = accession.toUpperCase();
		if (checkACC_HEADER_Char(acc) && acc.length() == 6) {
			String service = "www_bget";
			String arg = "";
			// The head letter picks the DBGET database. Glycans ask for -f+k, the others for -f+m.
			if (acc.toUpperCase().startsWith("C")) {
				arg = "-f+m+cpd:" + acc;
			} else if (acc.toUpperCase().startsWith("D")) {
				arg = "-f+m+drug:" + acc;
			} else if (acc.toUpperCase().startsWith("B")) {
				arg = "-f+m+block:" + acc;
			} else if (acc.toUpperCase().startsWith("G")) {
				arg = "-f+k+gl:" + acc;
			}
			String structure = ServiceUtil.get(service, arg);

			// A blank or whitespace-only reply means no entry. isSilent suppresses only the
			// dialogs in this branch and the next.
			if (structure.trim().length() == 0) {
				if(!isSilent) JOptionPane.showMessageDialog(kegF.getKegDraw().getFrame(),
						"'" + acc + "' have no data. (Or it doesn't exist.)",
						"Found no data:", JOptionPane.ERROR_MESSAGE);
				return false;
			} else if (!(structure.indexOf("M  END") != -1 || structure
					.startsWith("ENTRY"))) {
				if(!isSilent) JOptionPane.showMessageDialog(kegF.getKegDraw().getFrame(),
						structure, "Data format error:",
						JOptionPane.ERROR_MESSAGE);
				return false;
			} else {
				// A new window gets its own table with entry, structure and db. The current canvas
				// only updates "structure" in the shared table.
				if (LigandDBService.CANVASENV.NEW_WINDOW == canvasenv) {
					Hashtable table = new Hashtable();
					table.put("entry", acc);
					table.put("structure", structure);
					table.put("db", "dbget");
					openString(structure,table);
				} else {
					setParameter("structure", structure);
					importString(structure);
				}
				return true;
			}
		} else {
			// This branch ignores isSilent. The dialog is skipped only in JUnit mode.
			if(KegFrame.isFlag4NotJUnit()){
				JOptionPane.showMessageDialog(kegF.getKegDraw().getFrame(),
						"Accession format error.", "Accession format error.",
						JOptionPane.ERROR_MESSAGE);
			}else{
				KegFrame.setMessage4JUnit("Accession format error.");
			}
		}
		return false;
	}

	/**
	 * Open string in new window.
	 * @param structure Structure file
	 * @param table Parameter table
	 */
	private void openString(String structure, Hashtable<String, String> table) {
		// The compound panel takes precedence. With neither panel, nothing happens.
		if (cp != null) {
			cp.openString(structure,table);
		} else if (gp != null) {
			// For glycans the values are copied into the shared parameter table before updateDatam
			// is called.
			for (String key : table.keySet()) {
				setParameter(key, table.get(key));
			}
			gp.updateDatam();
		}
	}

	/**
	 * Import string.
	 * @param structure Structure file
	 */
	private void importString(String structure) {
		if (cp != null) {
			cp.importString(structure);
		} else if (gp != null) {
			JOptionPane.showMessageDialog(kegF.getKegDraw()
					.getFrame(), "No support. (Function:Find And Import Structure)", "ERROR",
					JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Get head character of accession number.
	 * @return head character.
	 */
	private String getACC_HEADER_Char(){
		// The hint shown in the prompt must agree with checkACC_HEADER_Char.
		if (cp != null) {
			return "C or D";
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
	private boolean checkACC_HEADER_Char(String inputAccession){
		if (cp != null) {
			if(inputAccession.startsWith("C")) return true;
			if(inputAccession.startsWith("D")) return true;
		} else if (gp != null) {
			if(inputAccession.startsWith("G")) return true;
		}
		return false;
	}

	/**
	 * Set parameter.
	 * @param key
	 *            Key
	 * @param value
	 *            Value
	 */
	private void setParameter(String key, String value) {
		pTable.put(key, value);
	}

	/**
	 * Clear parameter.
	 */
	private void clearParameter() {
		pTable.clear();
	}

	/**
	 * Set parameters.
	 * @param table Parameter table
	 */
	public void setParams(Hashtable table){
		// This replaces all parameters; only entry and structure are kept.
		clearParameter();
		setParameter("entry", (String) table.get("entry"));
		setParameter("structure", (String) table.get("structure"));
	}
}
