/*
 * JUnit tests for the DEBT settings file and for the formatting in DEBTutil.printf. The colour
 * tests load GlycanDraw.ini through DEBT.init and check that the NODE and EDGE RGB values match
 * their numbered variants. The printf tests pin down rounding, padding and truncation.
 */
package keg.common.util;

import junit.framework.TestCase;

import keg.glycan.DEBT;

public class DEBTutilTest extends TestCase {

    /** NODE_COLOR の READ/Write一致チェック */
    public void test_Glycan_NODE_COROL() {

        //設定ファイルを読み込み
        DEBT.init("GlycanDraw", "GlycanDraw.ini");
        
        //設定値を取得
        int r   = Integer.parseInt(DEBT.pref.get("NODE_COLOR_R")); 
        int g   = Integer.parseInt(DEBT.pref.get("NODE_COLOR_G")); 
        int b   = Integer.parseInt(DEBT.pref.get("NODE_COLOR_B")); 
        int r_1 = Integer.parseInt(DEBT.pref.get("NODE1_COLOR_R")); 
        int g_1 = Integer.parseInt(DEBT.pref.get("NODE1_COLOR_G")); 
        int b_1 = Integer.parseInt(DEBT.pref.get("NODE1_COLOR_B")); 

        // A missing or non-numeric setting makes parseInt throw first, so the test ends in an
        // error rather than an assertion failure.
        assertEquals(r, r_1);
        assertEquals(g, g_1);
        assertEquals(b, b_1);        

        //設定値を取得
        int r_2 = Integer.parseInt(DEBT.pref.get("NODE2_COLOR_R")); 
        int g_2 = Integer.parseInt(DEBT.pref.get("NODE2_COLOR_G")); 
        int b_2 = Integer.parseInt(DEBT.pref.get("NODE2_COLOR_B")); 

        assertEquals(r, r_2);
        assertEquals(g, g_2);
        assertEquals(b, b_2);        

    }
    /** EDGE_COLOR の READ/Write一致チェック */
    public void test_Glycan_EDGE_COROL() {

        //設定ファイルを読み込み
        DEBT.init("GlycanDraw", "GlycanDraw.ini");
        
        //設定値を取得
        int r   = Integer.parseInt(DEBT.pref.get("EDGE_COLOR_R")); 
        int g   = Integer.parseInt(DEBT.pref.get("EDGE_COLOR_G")); 
        int b   = Integer.parseInt(DEBT.pref.get("EDGE_COLOR_B")); 
        int r_1 = Integer.parseInt(DEBT.pref.get("EDGE1_COLOR_R")); 
        int g_1 = Integer.parseInt(DEBT.pref.get("EDGE1_COLOR_G")); 
        int b_1 = Integer.parseInt(DEBT.pref.get("EDGE1_COLOR_B")); 

        assertEquals(r, r_1);
        assertEquals(g, g_1);
        assertEquals(b, b_1);        

        //設定値を取得
        int r_2 = Integer.parseInt(DEBT.pref.get("EDGE2_COLOR_R")); 
        int g_2 = Integer.parseInt(DEBT.pref.get("EDGE2_COLOR_G")); 
        int b_2 = Integer.parseInt(DEBT.pref.get("EDGE2_COLOR_B")); 

        assertEquals(r, r_2);
        assertEquals(g, g_2);
        assertEquals(b, b_2);        

    }    
 
    /** Values within 0.001 of zero come out as plain rounded decimals, as MOL and KCF coordinates need. */
    public void test_printf_near_zero() {
        // For 1e-16 at "4.4", the value is scaled by 10^4, has 0.5 added and is scaled back to
        // about 5.0000000001e-5. That is plainly written as 0.0000500…, padded to an integer width
        // of 4 and cut to 4 decimals, giving "   0.0000".
        assertEquals("   0.0000", DEBTutil.printf(1e-16, "4.4"));
        assertEquals("   0.0004", DEBTutil.printf(4e-4, "4.4"));
        assertEquals("  -0.0000", DEBTutil.printf(-4e-5, "4.4"));
        // -1.23456 becomes -12345.6, then -12346.1 after the 0.5 step away from zero, then
        // -1.23461. Truncating the fifth decimal leaves -1.2346.
        assertEquals("  -1.2346", DEBTutil.printf(-1.23456, "4.4"));
    }

    /** Zero padding goes after the minus sign; large values keep all their digits. */
    public void test_printf_zero_padded_and_large() {
        // The padding loop starts at the length of "-5", which is 2, and twice rewrites the sign
        // as "-0", giving "-005".
        assertEquals("-005", DEBTutil.printf(-5, "04"));
        assertEquals("-01.5", DEBTutil.printf(-1.5, "03.1"));
        // The integer width of 4 only sets a minimum, so all 8 digits remain, and 12345678.905 is
        // cut to two decimals.
        assertEquals("12345678.90", DEBTutil.printf(12345678.9, "4.2"));
    }
}
