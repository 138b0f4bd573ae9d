/*
 * Splits an HTML string at '<' and '>' into tag and text chunks when constructed, and passes each
 * chunk to parseLine, whose flags carry state between chunks. Text is gathered into title, body,
 * font and pre buffers after the matching tags. Name/value pairs from param, input, applet and
 * form tags go into one table that the getters read, and getParameter also URL-decodes them as
 * UTF-8.
 */
package keg.common.tools;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * very rough parser. ゆるゆる HTMLのパースを行う。
 *
 */
public class HTMLParser{
    private String targetString;
    private boolean htmlFlag;
    
    private Hashtable paramTable = new Hashtable();
    
    private boolean titleFlag = false;
    private boolean bodyFlag = false;
    private boolean fontFlag = false;
    private boolean preFlag = false;
    private StringBuffer fontString = new StringBuffer();
    private StringBuffer bodyString = new StringBuffer();
    private StringBuffer titleString = new StringBuffer();
    private StringBuffer preString = new StringBuffer();

    /**
     * constructor.
     * @param htmltext String form of HTML file
     */
    public HTMLParser(String htmltext){
        targetString=htmltext;
        parse();
    }
    /**
     * Parsing
     */
    private synchronized boolean parse(){
        // When the text contains "applet" in any case, htmlFlag stays false. Among input tags,
        // only the hidden g_entry form below is then read.
        if(targetString.toLowerCase().indexOf("applet")<0){
            htmlFlag=true;
        }
        boolean gflag=false;
        StringBuffer tmpSt = new StringBuffer();
        for (int i = 0 ; i < targetString.length() ; i++)  {
            char ch = targetString.charAt(i);

            // A '<' flushes any pending text as its own chunk, so each tag reaches parseLine
            // whole. For example, "a<b>c" yields "a", then "<b>", then "c" after the loop.
            if (ch == '<') {
                if (tmpSt.length() != 0) {
                    gflag|=parseLine(tmpSt.toString());
                    tmpSt = null;
                    tmpSt = new StringBuffer();
                }
                tmpSt.append(ch);
            } else if (ch == '>') {
                tmpSt.append(ch);
                gflag|=parseLine(tmpSt.toString());
                tmpSt = null;
                tmpSt = new StringBuffer();
            } else {
                tmpSt.append(ch);
            }
        }

        // The result is true when any chunk stored applet or form attributes.
        if (tmpSt.length() != 0) {
            gflag|=parseLine(tmpSt.toString());
        }
        return gflag;
    }
    /**
     * Parse one line
     */
    private boolean parseLine(String targetString) {
        boolean gflag=false;
        if (targetString.startsWith("<") && targetString.endsWith(">")) {
            // The first tag after <title> stores the text gathered so far as PageTitle and stops
            // the gathering.
            if (titleFlag == true) {
                paramTable.put("PageTitle",titleString.toString());
                titleFlag = false;
            }
            String s;

            s = targetString.toLowerCase();

            if (s.startsWith("<pre")) {
                preFlag = true;
            }
            if (s.startsWith("</pre")) {
                preFlag = false;
            }

            if (s.startsWith("<title")) {
                titleFlag = true;
            }

            if (s.startsWith("</body")) {
                bodyFlag = false;
            }
            if (s.startsWith("<body")) {
                bodyFlag = true;
            }

            if (s.startsWith("</font")) {
                fontFlag = false;
            }
            if (s.startsWith("<font")) {
                fontFlag = true;
            }

            // Of the attr=value tokens after the tag name, only name and value count. The pair is
            // stored under the name, with "" for a missing value, and nothing is stored when there
            // is no name.
            if (s.startsWith("<param ") ||
                (s.startsWith("<input ")&&htmlFlag)||
                s.startsWith("<input type=\"hidden\" name=\"g_entry\" value=\"")) {
                String key = null;
                String val = null;
                val = "";
                StringTokenizer st = new StringTokenizer(targetString);
                st.nextToken();

                while (st.hasMoreTokens()) {
                    String loc = st.nextToken();
                    int index = loc.indexOf("=");

                    if (index > -1) {
                        String attrName = loc.substring(0, index);
                        String attr = loc.substring(index + 1);

                        // A quoted value split by spaces is rejoined from later tokens, with
                        // single spaces, until a token ends in a quote or in a quote and '>'.
                        if (attr.startsWith("\"") == true) {
                            while (st.hasMoreTokens() &&
                                   attr.endsWith("\"") == false &&
                                   attr.endsWith("\">") == false) {
                                attr += " " + st.nextToken();
                            }
                        }
                        // Strips the '>' left on the tag's last token; trim then removes the
                        // quotes.
                        if (attr.endsWith(">")) {
                            attr = attr.substring(0, attr.length() - 1);
                        }

                        attr = trim(attr);
                        if (attrName.toLowerCase().equals("name")) {
                            key = attr;
                        }
                        if (attrName.toLowerCase().equals("value")) {
                            // For a multi-line tag with a quoted value, the value is cut from the
                            // raw text. It runs from the quote after the first value= through the
                            // next quote, keeping the original spacing and line breaks.
                            if (targetString.indexOf('\n') > -1 && loc.startsWith("\"", index + 1)) {
                                val = targetString.substring(targetString.indexOf("value=") + 6,
                                                                targetString.indexOf("\"",
						targetString.indexOf("value=") + 7)+1);
                                val = trim(val);
                            } else {
                                val = attr;
                            }
                        }
                    }
                }
                if (key != null) {
                    paramTable.put(key, val);
                }
            }
            // Applet and form tags store every attr=value token under its attribute name as
            // written, with quotes trimmed. Splitting on '>' keeps the bracket out of values, and
            // any stored pair makes the result true.
            if (targetString.toLowerCase().startsWith("<applet ")||
                targetString.toLowerCase().startsWith("<form ")) {
                StringTokenizer st = new StringTokenizer(targetString, " \t\n\r\f>");
                st.nextToken();

                String key = null;
                String val = null;

                while (st.hasMoreTokens()) {
                    String loc = st.nextToken();
                    int index = loc.indexOf("=");

                    if (index > -1) {
                        key = loc.substring(0, index);
                        val = "";
                        val = trim(loc.substring(index + 1));

                        paramTable.put(key, val);
                        gflag=true;
                    }
                }
            }
        } else {
            // Title text is kept as is. Body, font and pre text are kept only when not blank; font
            // text only inside a body, pre text with or without one.
            if (titleFlag == true) {
                titleString.append(targetString);
            }

            if (bodyFlag == true) {
                if (targetString.trim().length() != 0) {
                    bodyString.append(targetString);
                }
                if (fontFlag == true
                    && targetString.trim().length() != 0) {
                    fontString.append(targetString);
                }
            }
            if (preFlag == true
                && targetString.trim().length() != 0) {
                preString.append(targetString);
            }
        }
        return gflag;
    }

    /**
     * Returns what lies between the first and last double quote when those are two different
     * quotes. Otherwise s comes back unchanged, so a string with a single quote stays as is.
     */
    private static String trim(String s) {
        int index1 = s.indexOf("\"");
        if (index1 > -1) {
            int index2 = s.lastIndexOf("\"");
            if (index2 > -1) {
                if (index1 != index2) {
                    return s.substring(index1 + 1,index2);
                }
            }
        }
        return s;
    }
    /**
     * Get parameter from parsed text
     * @param text key
     * @return result
     */
    public String getParameter(String text) {
        // A missing key gives "" rather than null. Decoding turns '+' into a space, and if UTF-8
        // is rejected the raw value is returned.
        String result = (String) paramTable.get(text);
        try{
            return (result != null)
                ? java.net.URLDecoder.decode(result, "UTF-8")
                : "";
        }catch(UnsupportedEncodingException e){
            System.err.println("Miss decode. (HTMLParser:getParameter).");
            e.printStackTrace();
            return (result != null) ? result : "";
        }
    }
    /**
     * 
     * getMessage
     * @return Font Message.
     */
    public String getMessage(){
        return fontString.toString();
    }
    /**
     * Get body
     * @return body String.
     */
    public String getBody(){
        return bodyString.toString();
    }
    /**
     * Get title
     * @return title String
     */
    public String getTitle(){
        return titleString.toString();
    }
    /**
     * Get <pre>...</pre> text
     * @return strang lines
     */
    public String getPre(){
        return preString.toString();
    }
    /**
     * return HashTable inside of Parser
     * The returned object is the parser's own table, not a copy,
     * and its values are not decoded as with getParameter.
     * @return HashTable
     */
    public Hashtable getPTable(){
        return paramTable;
    }
}
