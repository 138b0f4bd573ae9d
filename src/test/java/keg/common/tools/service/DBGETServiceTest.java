/*
 * Tests for structure lookup by accession: each case calls find on the compound or glycan panel
 * with network use turned on, then checks either the object count after opening in a new window or
 * the message recorded for tests.
 */
package keg.common.tools.service;

import junit.framework.TestCase;

import keg.KegDraw;
import keg.KegFrame;
import keg.draw.util.PropertiesManager;

public class DBGETServiceTest  extends TestCase {

	KegFrame kegF;

    protected void setUp() throws Exception {
        super.setUp();

		// With this flag false, findIMP records "Accession format error." instead of showing a
		// dialog, and clearing the message keeps earlier tests from leaking into these assertions.
		KegFrame.setFlag4NotJUnit(false);
		KegFrame.setMessage4JUnit("");
		KegFrame.FORSTAFF = false;
		kegF = (KegFrame) (new KegDraw(new String[] {})).getFrame();
 		kegF.doEdit();
		// find returns before any lookup while USE_NETWORK is "false", so it must be "true" here.
		PropertiesManager.setProperties("USE_NETWORK", "true");
    }

    protected void tearDown() throws Exception {
		kegF.compoundP = null;
		kegF.glycanP = null;
		kegF.dispose();
        super.tearDown();
    }

	// find C00001
	public void test_find1() {
		kegF.compoundP.find(LigandDBService.CANVASENV.NEW_WINDOW, "C00001");
		//「New Window」をオープンしたら表示オブジェクト数は1です。
		assertEquals(1, kegF.compoundP.reaction.objectNum());
	}

	// find D00001
	public void test_find2() {
		kegF.compoundP.find(LigandDBService.CANVASENV.NEW_WINDOW, "D00001");
		//「New Window」をオープンしたら表示オブジェクト数は1です。
		assertEquals(1, kegF.compoundP.reaction.objectNum());
	}

	// find G00001
	public void test_find3() {
		kegF.glycanP.find(LigandDBService.CANVASENV.NEW_WINDOW, "G00001");
		//「New Window」をオープンしたら表示オブジェクト数は1です。
		assertEquals(1, kegF.glycanP.reaction.objectNum());
	}

	// 異常系
	// find A00001
	public void test_find4() {
		kegF.compoundP.find(LigandDBService.CANVASENV.NEW_WINDOW, "A00001");
		assertEquals("Accession format error.", KegFrame.getMessage4JUnit());
	}

	// 異常系
	// find C000001(length is 7)
	public void test_find5() {
		// Seven characters fail findIMP's six-character rule, even though the leading C is
		// accepted.
		kegF.compoundP.find(LigandDBService.CANVASENV.NEW_WINDOW, "C000001");
		assertEquals("Accession format error.", KegFrame.getMessage4JUnit());
	}

	// 異常系
	// don't use network
	public void test_find6() {
		// Switching this off makes find record "don't use network." and return before any lookup.
		PropertiesManager.setProperties("USE_NETWORK", "false");
		kegF.compoundP.find(LigandDBService.CANVASENV.NEW_WINDOW, "C00001");
		assertEquals("don't use network.",KegFrame.getMessage4JUnit());
	}
}
