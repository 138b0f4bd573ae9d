package keg.common.tools.service;

import keg.KegFrame;
import keg.compound.gui.CompoundPanel;
import keg.draw.util.PropertiesManager;

/**
 * PubChem structure search.
 * <p>
 * Posts the current compound structure to the PUBCHEM_URL resource and opens the result in the
 * browser.
 */
public class PubChemService {

	private KegFrame kegF;
	private CompoundPanel cp;

	/**
	 * constructor.
	 * 
	 * @param kegF KegFrame
	 * @param cp CompoundPanel
	 */
	public PubChemService(KegFrame kegF, CompoundPanel cp) {
		this.kegF = kegF;
		this.cp = cp;
	}

	/**
	 * search the current structure.
	 */
	public void search() {
		if (PropertiesManager.getProperties("USE_NETWORK").equals("false") || cp == null) {
			return;
		}
		String mol = cp.getMDLMOL();
		if (mol == null || mol.length() == 0) {
			return;
		}
		LigandDBService.postAndBrowse(kegF, "PUBCHEM_URL", "mol", mol);
	}
}
