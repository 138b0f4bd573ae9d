/*
 * Serves the outside endpoints on the loopback address from local structure files: start() must
 * run first, and it loads the same data directory twice, into the "ligand" and "ligand-dev"
 * stores, so an upload to one site is not seen by the other, while www_bget, the wiki and the
 * three searches read the "ligand" store alone. handle() routes each request by path after merging
 * query and body form fields into one map. The mkkcf, SIMCOMP, SUBCOMP and KCaM handlers, and a
 * POST to printenv, keep their page in the shared pages map and answer with a meta refresh to
 * /result/<n>, which a later request fetches. Graph turns MOL or KCF text into a labelled graph
 * used for identity checks, substructure search, feature-count similarity and entry names.
 */
package keg.stubs;

/*
 * Local stand-in for the outside servers that KegDraw's services talk to:
 *   the DBGET entry look-up (dbget-bin/www_bget), the MOL to KCF converter (tools-bin/mkkcf.cgi),
 *   the SIMCOMP, SUBCOMP and glycan similarity (KCaM) structure searches
 *   (tools-bin/simcomp.cgi, subcomp.cgi, kcam.cgi), the LIGAND structure database CGIs
 *   for the production and development sites (ligand/ and ligand-dev/: structure.cgi,
 *   update_structure.cgi, annotation.cgi, identical_entry_list.cgi), the Send Structure target
 *   (cgi-bin/printenv) and the support wiki (wiki/).
 * Entries are read from stubs/data (Cnnnnn.mol, Dnnnnn.mol, Gnnnnn.kcf; -Dkeg.stubs.data=DIR);
 * uploads are kept in memory. Every answer is computed from those entries and the posted structure,
 * and every answer is HTTP 200.
 * Run: java -cp target/kegdraw.jar stubs/keg/stubs/StubServer.java   (port: -Dkeg.stubs.port=18080)
 */

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import keg.compound.ChemConteiner;
import keg.compound.Molecule;
import keg.compound.io.KCFDescriptor;
import keg.compound.io.MDLMOLInterpreter;

public class StubServer {

	static final String MARK = "KegDraw local stand-in server";
	static int port;
	static HttpServer server;
	static boolean running;
	/** Structure databases by site: "ligand" (production, also read by www_bget), "ligand-dev". */
	static final Map<String, Store> sites = new HashMap<String, Store>();
	/** Result pages the meta refreshes point to. */
	static final Map<String, String> pages = Collections.synchronizedMap(new HashMap<String, String>());
	static final AtomicInteger pageSeq = new AtomicInteger();

	/** Starts the server once in this JVM (no-op when it already runs here). */
	public static synchronized void start() {
		if (running) {
			return;
		}
		port = Integer.getInteger("keg.stubs.port", 18080).intValue();
		File dir = new File(System.getProperty("keg.stubs.data", "stubs/data"));
		if (!dir.isDirectory()) {
			throw new IllegalStateException("data directory not found: " + dir.getAbsolutePath());
		}
		sites.put("ligand", Store.load(dir));
		sites.put("ligand-dev", Store.load(dir));
		try {
			final HttpServer s = HttpServer.create(
					new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
			s.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "stub-http");
				t.setDaemon(true);
				return t;
			}));
			s.createContext("/", StubServer::handle);
			// started from a daemon thread so the dispatcher does not keep a test JVM alive
			Thread t = new Thread(s::start);
			t.setDaemon(true);
			t.start();
			t.join();
			server = s;
		} catch (BindException e) {
			if (!probe()) {
				throw new IllegalStateException("port " + port + " is in use", e);
			}
			System.err.println(MARK + " already answers on port " + port);
		} catch (IOException | InterruptedException e) {
			throw new IllegalStateException(e);
		}
		running = true;
	}

	private static boolean probe() {
		try (InputStream in = new URL("http://127.0.0.1:" + port + "/").openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8).contains(MARK);
		} catch (IOException e) {
			return false;
		}
	}

	public static void main(String[] args) throws InterruptedException {
		start();
		if (server == null) {
			return;
		}
		String b = "http://127.0.0.1:" + port + "/";
		System.out.println(MARK + " on " + b);
		System.out.println("DBGETPOINT_URL=" + b + "dbget-bin/");
		System.out.println("PRO_UPLOADPOINT_URL=" + b + "ligand/");
		System.out.println("PRO_UPLOADPOINT_DEV_URL=" + b + "ligand-dev/");
		System.out.println("CONVERTTOKCF_URL=" + b + "tools-bin/mkkcf.cgi");
		System.out.println("SIMCOMP_URL=" + b + "tools-bin/simcomp.cgi");
		System.out.println("SUBCOMP_URL=" + b + "tools-bin/subcomp.cgi");
		System.out.println("KCAM_URL=" + b + "tools-bin/kcam.cgi");
		System.out.println("PRO_HELPWIKI_URL=" + b + "wiki/");
		System.out.println("Send Structure target: " + b + "cgi-bin/printenv");
		new CountDownLatch(1).await();
	}

	// ------------------------------------------------------------------ dispatch

	static void handle(HttpExchange ex) throws IOException {
		String body;
		String type = "text/html; charset=UTF-8";
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> form = form(ex);
			String base = "http://" + (ex.getRequestHeaders().getFirst("Host") != null
					? ex.getRequestHeaders().getFirst("Host") : "127.0.0.1:" + port) + "/";
			if (path.equals("/dbget-bin/www_bget")) {
				String q = ex.getRequestURI().getRawQuery();
				String[] r = bget(q == null ? "" : q, base);
				body = r[0];
				type = r[1];
			} else if (path.startsWith("/ligand/") || path.startsWith("/ligand-dev/")) {
				String site = path.substring(1, path.indexOf('/', 1));
				body = ligand(sites.get(site), path.substring(site.length() + 2), form);
			} else if (path.equals("/tools-bin/mkkcf.cgi")) {
				body = refresh(base, convertPage(form.get("mol")));
			} else if (path.equals("/tools-bin/simcomp.cgi")) {
				body = refresh(base, simcomp(form.get("mol"), base));
			} else if (path.equals("/tools-bin/subcomp.cgi")) {
				body = refresh(base, subcomp(form.get("mol"), base));
			} else if (path.equals("/tools-bin/kcam.cgi")) {
				body = refresh(base, kcam(form.get("kcf"), base));
			} else if (path.equals("/cgi-bin/printenv")) {
				body = printenv(ex, form, base);
			} else if (path.startsWith("/result/")) {
				body = pages.get(path.substring(8));
				if (body == null) {
					body = page("Result not found", "<p>No result " + esc(path.substring(8)) + ".</p>");
				}
			} else if (path.startsWith("/wiki")) {
				body = wiki(base);
			} else {
				body = index(base);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			body = page("Error", "<font color=\"red\">" + esc(String.valueOf(e)) + "</font>");
		}
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, b.length == 0 ? -1 : b.length);
		if (b.length != 0) {
			try (OutputStream os = ex.getResponseBody()) {
				os.write(b);
			}
		}
		ex.close();
	}

	/** Query string and form body as one map (body values win). */
	static Map<String, String> form(HttpExchange ex) throws IOException {
		Map<String, String> m = new LinkedHashMap<String, String>();
		parseForm(ex.getRequestURI().getRawQuery(), m);
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		ex.getRequestBody().transferTo(bo);
		parseForm(bo.toString(StandardCharsets.UTF_8), m);
		return m;
	}

	static void parseForm(String s, Map<String, String> m) {
		if (s == null) {
			return;
		}
		for (String kv : s.split("&")) {
			int i = kv.indexOf('=');
			if (kv.length() == 0 || i < 0) {
				continue;
			}
			m.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8),
					URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
		}
	}

	// ------------------------------------------------------------------ DBGET

	/** www_bget: "-f+m+cpd:C00001" gives the MOL, "-f+k+gl:G00001" the KCF; no -f gives a page. */
	static String[] bget(String rawQuery, String base) {
		String[] tok = URLDecoder.decode(rawQuery.replace("+", "%20"), StandardCharsets.UTF_8).trim().split("\\s+");
		String fmt = null, arg = null;
		for (int i = 0; i < tok.length; i++) {
			if (tok[i].equals("-f") && i + 1 < tok.length) {
				fmt = tok[++i];
			} else if (!tok[i].startsWith("-") && tok[i].length() != 0) {
				arg = tok[i];
			}
		}
		Entry e = null;
		if (arg != null) {
			String dbp = arg.indexOf(':') > 0 ? arg.substring(0, arg.indexOf(':')).toLowerCase() : null;
			String id = arg.substring(arg.indexOf(':') + 1).toUpperCase();
			e = sites.get("ligand").get(id);
			if (e != null && dbp != null && !Arrays.asList(dbPrefixes(e.db)).contains(dbp)) {
				e = null;
			}
		}
		if (fmt == null) {
			String t = e == null ? "No such data." : "<pre>" + esc(e.text) + "</pre>";
			return new String[] { page("DBGET " + (arg == null ? "" : esc(arg)), t), "text/html; charset=UTF-8" };
		}
		String text = "";
		if (e != null && fmt.equals("m") && e.isMol()) {
			text = e.text;
		} else if (e != null && fmt.equals("k")) {
			text = e.isMol() ? molToKcf(e.text, e.id) : e.text;
		}
		return new String[] { text, "text/plain; charset=UTF-8" };
	}

	static String[] dbPrefixes(String db) {
		if (db.equals("compound")) return new String[] { "cpd", "compound" };
		if (db.equals("drug")) return new String[] { "dr", "drug" };
		if (db.equals("drug_group")) return new String[] { "dg", "dgroup" };
		if (db.equals("block")) return new String[] { "block" };
		return new String[] { "gl", "glycan" };
	}

	// ------------------------------------------------------------------ LIGAND structure CGIs

	static String ligand(Store st, String cgi, Map<String, String> f) {
		Map<String, String> p = new LinkedHashMap<String, String>();
		if (cgi.equals("structure.cgi") || cgi.equals("annotation.cgi")) {
			String id = nz(f.get("entry")).trim().toUpperCase();
			Entry e = st.get(id);
			if (e == null) {
				return reply(cgi, "'" + id + "' not found.", p, null);
			}
			p.put("entry", e.id);
			p.put("db", e.db);
			p.put("public_flag", e.publicFlag);
			p.put("name", e.name);
			if (cgi.equals("structure.cgi")) {
				p.put("structure", e.text);
				return reply(cgi, e.id + " " + e.name, p, null);
			}
			p.put("user", e.user);
			p.put("date", e.date);
			Graph g = e.graph();
			return reply(cgi, e.id + " " + e.name + " (" + g.n + (e.isMol() ? " atoms, " : " nodes, ")
					+ g.edgeCount() + (e.isMol() ? " bonds)" : " edges)"), p, null);
		}
		if (cgi.equals("identical_entry_list.cgi")) {
			String db = nz(f.get("db"));
			Graph q = parse(nz(f.get("structure")), db.equals("glycan"));
			if (q == null) {
				return reply(cgi, "The structure cannot be read.", p, "");
			}
			StringBuilder sb = new StringBuilder();
			for (Entry e : st.all()) {
				Graph g = e.db.equals(db) ? e.graph() : null;
				if (g != null && g.n == q.n && g.edgeCount() == q.edgeCount() && q.embedsIn(g)) {
					sb.append(e.id).append('\n');
				}
			}
			return reply(cgi, sb.length() == 0 ? "No identical entry." : "Identical entries found.", true, p, sb.toString());
		}
		if (cgi.equals("update_structure.cgi")) {
			return update(st, f, p);
		}
		return reply(cgi, "Unknown CGI " + cgi + ".", p, null);
	}

	static String update(Store st, Map<String, String> f, Map<String, String> p) {
		String cgi = "update_structure.cgi";
		String db = nz(f.get("db"));
		String user = nz(f.get("user")).trim();
		String pass = nz(f.get("password"));
		if (user.length() == 0 || !pass.matches("[0-9a-f]{32}")) {
			return reply(cgi, "Sign-in failed: user and MD5 password are required.", p, null);
		}
		String prefix = prefixOf(db);
		if (prefix == null) {
			return reply(cgi, "Unknown db '" + db + "'.", p, null);
		}
		String text = nz(f.get("structure")).replace("\r\n", "\n");
		boolean glycan = db.equals("glycan");
		Graph g = parse(text, glycan);
		if (g == null || g.n == 0) {
			return reply(cgi, "The structure cannot be read as " + (glycan ? "KCF" : "MDL MOL") + ".", p, null);
		}
		String id = nz(f.get("entry")).trim().toUpperCase();
		synchronized (st) {
			if (id.length() == 0) {
				id = st.nextId(prefix);
			} else if (!id.matches(prefix + "\\d{5}") || (prefix.equals("D") && id.startsWith("DG"))) {
				return reply(cgi, "Entry " + id + " does not belong to the " + db + " DB.", p, null);
			}
			Entry old = st.get(id);
			if (glycan) {
				StringBuilder sb = new StringBuilder(String.format("ENTRY       %-28sGlycan\n", id));
				for (String l : text.split("\n")) {
					if (!l.startsWith("ENTRY") && l.trim().length() != 0) {
						sb.append(l).append('\n');
					}
				}
				text = sb.toString();
			}
			Entry e = new Entry(id, db, text);
			e.publicFlag = "1".equals(f.get("public_flag")) ? "1" : "0";
			e.user = user;
			e.date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
			st.put(e);
			p.put("entry", e.id);
			p.put("db", e.db);
			p.put("public_flag", e.publicFlag);
			p.put("name", e.name);
			p.put("structure", e.text);
			String img = f.get("image");
			int bytes = 0;
			if (img != null && img.length() != 0) {
				try {
					bytes = Base64.getMimeDecoder().decode(img).length;
				} catch (IllegalArgumentException x) {
					bytes = -1;
				}
			}
			return reply(cgi, (old == null ? "Registered " : "Updated ") + id + " ("
					+ (e.publicFlag.equals("1") ? "Public" : "Private") + ") by " + user
					+ (bytes > 0 ? ", image " + bytes + " bytes" : bytes < 0 ? ", image unreadable" : "") + ".", p, null);
		}
	}

	static String prefixOf(String db) {
		if (db.equals("compound")) return "C";
		if (db.equals("drug")) return "D";
		if (db.equals("drug_group")) return "DG";
		if (db.equals("block")) return "B";
		if (db.equals("glycan")) return "G";
		return null;
	}

	/** Reply in the form keg.common.tools.HTMLParser reads: params, a font message, a pre block. */
	static String reply(String title, String msg, Map<String, String> params, String pre) {
		return reply(title, msg, !params.isEmpty(), params, pre);
	}

	static String reply(String title, String msg, boolean ok, Map<String, String> params, String pre) {
		StringBuilder sb = new StringBuilder("<html>\n<head><title>" + esc(title) + "</title></head>\n<body>\n");
		sb.append("<font color=\"").append(ok ? "green" : "red").append("\">")
				.append(esc(msg)).append("</font>\n");
		for (Map.Entry<String, String> e : params.entrySet()) {
			sb.append("<param name=\"").append(e.getKey()).append("\" value=\"")
					.append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8)).append("\">\n");
		}
		if (pre != null) {
			sb.append("<pre>").append(esc(pre)).append("</pre>\n");
		}
		return sb.append("</body>\n</html>\n").toString();
	}

	// ------------------------------------------------------------------ tools-bin

	/** Stores a page and answers with the meta refresh the clients parse. */
	static String refresh(String base, String resultPage) {
		String id = String.valueOf(pageSeq.incrementAndGet());
		pages.put(id, resultPage);
		String url = base + "result/" + id;
		return "<html><head><meta http-equiv=\"refresh\" content=\"0;url=" + url + "\"></head>\n"
				+ "<body><a href=\"" + url + "\">" + url + "</a></body></html>\n";
	}

	static String convertPage(String mol) {
		String kcf = mol == null ? "" : molToKcf(mol, "");
		if (kcf.length() == 0) {
			return page("MOL to KCF", "<font color=\"red\">The posted data is not a readable MOL file.</font>");
		}
		return page("MOL to KCF", "<pre>" + esc(kcf) + "</pre>");
	}

	/** MOL to KCF with the program's own reader and writer; "" when it cannot be read. */
	static String molToKcf(String mol, String id) {
		try {
			Vector<String> in = new Vector<String>(Arrays.asList(mol.replace("\r\n", "\n").split("\n")));
			ChemConteiner c = new MDLMOLInterpreter(in).interpret(new Molecule());
			Vector<String> out = new Vector<String>();
			new KCFDescriptor(out).describe(c);
			StringBuilder sb = new StringBuilder();
			for (String l : out) {
				if (l.startsWith("ENTRY") && id.length() != 0) {
					l = String.format("ENTRY       %-19sCompound", id);
				}
				sb.append(l).append('\n');
			}
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	static String simcomp(String mol, String base) {
		Graph q = Graph.mol(nz(mol));
		if (q == null || q.n == 0) {
			return page("SIMCOMP", "<font color=\"red\">No structure to search.</font>");
		}
		Map<String, Integer> fq = q.features();
		List<Object[]> hits = new ArrayList<Object[]>();
		for (Entry e : sites.get("ligand").all()) {
			if (e.isMol()) {
				double s = tanimoto(fq, e.graph().features());
				if (s > 0) hits.add(new Object[] { e, s });
			}
		}
		return ranking("SIMCOMP similarity search", "Query: " + q.summary()
				+ ". Score: Tanimoto coefficient over atom, bond and atom-environment counts.", hits, base);
	}

	static String subcomp(String mol, String base) {
		Graph q = Graph.mol(nz(mol));
		if (q == null || q.n == 0) {
			return page("SUBCOMP", "<font color=\"red\">No structure to search.</font>");
		}
		List<Object[]> hits = new ArrayList<Object[]>();
		for (Entry e : sites.get("ligand").all()) {
			if (e.isMol()) {
				Graph g = e.graph();
				if (q.embedsIn(g)) hits.add(new Object[] { e, (double) q.n / g.n });
			}
		}
		return ranking("SUBCOMP substructure search", "Query: " + q.summary()
				+ ". Entries containing the query; score: query atoms / entry atoms.", hits, base);
	}

	static String kcam(String kcf, String base) {
		Graph q = Graph.glycan(nz(kcf));
		if (q == null || q.n == 0) {
			return page("Glycan similarity", "<font color=\"red\">No glycan to search.</font>");
		}
		Map<String, Integer> fq = q.features();
		List<Object[]> hits = new ArrayList<Object[]>();
		for (Entry e : sites.get("ligand").all()) {
			if (!e.isMol()) {
				double s = tanimoto(fq, e.graph().features());
				if (s > 0) hits.add(new Object[] { e, s });
			}
		}
		return ranking("Glycan similarity search", "Query: " + q.summary()
				+ ". Score: Tanimoto coefficient over node labels and linkages.", hits, base);
	}

	static double tanimoto(Map<String, Integer> a, Map<String, Integer> b) {
		int min = 0, max = 0;
		Map<String, Integer> all = new HashMap<String, Integer>(a);
		for (String k : b.keySet()) all.putIfAbsent(k, 0);
		for (String k : all.keySet()) {
			int x = a.getOrDefault(k, 0), y = b.getOrDefault(k, 0);
			min += Math.min(x, y);
			max += Math.max(x, y);
		}
		return max == 0 ? 0 : (double) min / max;
	}

	static String ranking(String title, String head, List<Object[]> hits, String base) {
		hits.sort((x, y) -> Double.compare((Double) y[1], (Double) x[1]));
		StringBuilder sb = new StringBuilder("<p>" + esc(head) + "</p>\n");
		if (hits.isEmpty()) {
			sb.append("<p>No entry found.</p>\n");
		} else {
			sb.append("<table border=\"1\"><tr><th>Rank</th><th>Entry</th><th>Name</th><th>Score</th></tr>\n");
			int r = 1;
			for (Object[] h : hits) {
				Entry e = (Entry) h[0];
				sb.append(String.format("<tr><td>%d</td><td><a href=\"%sdbget-bin/www_bget?%s:%s\">%s</a></td>"
						+ "<td>%s</td><td>%.3f</td></tr>\n", r++, base, dbPrefixes(e.db)[0], e.id, e.id, esc(e.name), h[1]));
			}
			sb.append("</table>\n");
		}
		return page(title, sb.toString());
	}

	// ------------------------------------------------------------------ send target, wiki, index

	static String printenv(HttpExchange ex, Map<String, String> f, String base) {
		StringBuilder sb = new StringBuilder("<p>" + esc(ex.getRequestMethod() + " " + ex.getRequestURI()) + "</p>\n<pre>");
		for (Map.Entry<String, List<String>> h : new TreeMap<String, List<String>>(ex.getRequestHeaders()).entrySet()) {
			sb.append(esc(h.getKey() + ": " + String.join(", ", h.getValue()))).append('\n');
		}
		sb.append("</pre>\n");
		if (!ex.getRequestMethod().equals("POST")) {
			return page("printenv", sb.toString());
		}
		for (Map.Entry<String, String> e : f.entrySet()) {
			Graph g = e.getKey().equals("mol") ? Graph.mol(e.getValue())
					: e.getKey().equals("kcf") ? Graph.glycan(e.getValue()) : null;
			sb.append("<h3>").append(esc(e.getKey())).append("</h3>\n");
			if (g != null) sb.append("<p>").append(esc(g.summary())).append("</p>\n");
			sb.append("<pre>").append(esc(e.getValue())).append("</pre>\n");
		}
		if (f.isEmpty()) sb.append("<p>No form field received.</p>\n");
		return refresh(base, page("Received structure", sb.toString()));
	}

	static String wiki(String base) {
		StringBuilder sb = new StringBuilder();
		sb.append("<p>Help for KegDraw staff tools, served by the ").append(MARK).append(".</p>\n<ul>\n");
		sb.append("<li>Find Structure: type an accession (C, D, DG, B for compounds; G for glycans).</li>\n");
		sb.append("<li>Upload Structure: signs in, checks identical entries, then stores the structure.</li>\n");
		sb.append("<li>Search: SIMCOMP ranks by similarity, SUBCOMP lists entries containing the drawing.</li>\n");
		sb.append("</ul>\n<h3>Entries</h3>\n<ul>\n");
		for (Entry e : sites.get("ligand").all()) {
			sb.append(String.format("<li><a href=\"%sdbget-bin/www_bget?%s:%s\">%s</a> %s</li>\n",
					base, dbPrefixes(e.db)[0], e.id, e.id, esc(e.name)));
		}
		return page("KegDraw Support Wiki", sb.append("</ul>\n").toString());
	}

	static String index(String base) {
		return page(MARK, "<p>" + MARK + ". Endpoints: dbget-bin/www_bget, tools-bin/mkkcf.cgi, simcomp.cgi,"
				+ " subcomp.cgi, kcam.cgi, ligand/ and ligand-dev/ (structure.cgi, update_structure.cgi,"
				+ " annotation.cgi, identical_entry_list.cgi), cgi-bin/printenv, wiki/.</p>"
				+ "<p><a href=\"" + base + "wiki/\">wiki</a></p>");
	}

	static String page(String title, String content) {
		return "<html><head><title>" + esc(title) + "</title></head>\n<body>\n<h2>" + esc(title) + "</h2>\n"
				+ content + "\n</body></html>\n";
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static String nz(String s) {
		return s == null ? "" : s;
	}

	static Graph parse(String text, boolean glycan) {
		return glycan ? Graph.glycan(text) : Graph.mol(text);
	}

	// ------------------------------------------------------------------ data

	static class Entry {
		String id, db, text, name, publicFlag = "1", user = "kegg", date = "";
		private Graph graph;

		Entry(String id, String db, String text) {
			this.id = id;
			this.db = db;
			this.text = text;
			Graph g = graph();
			if (isMol()) {
				String first = text.split("\n", -1)[0].trim();
				name = first.length() != 0 ? first : (g == null ? id : g.formula());
			} else {
				name = g == null ? id : g.composition();
			}
		}

		boolean isMol() {
			return !db.equals("glycan");
		}

		Graph graph() {
			if (graph == null) {
				graph = isMol() ? Graph.mol(text) : Graph.glycan(text);
				if (graph == null) graph = new Graph(0);
			}
			return graph;
		}
	}

	static class Store {
		private final Map<String, Entry> map = new TreeMap<String, Entry>();

		static Store load(File dir) {
			Store s = new Store();
			File[] fs = dir.listFiles();
			Arrays.sort(fs);
			for (File f : fs) {
				String n = f.getName();
				int dot = n.lastIndexOf('.');
				if (dot < 0) continue;
				String id = n.substring(0, dot).toUpperCase();
				if (!id.matches("(C|D|DG|B|G)\\d{5}")) continue;
				String db = id.startsWith("G") ? "glycan" : id.startsWith("DG") ? "drug_group"
						: id.startsWith("D") ? "drug" : id.startsWith("B") ? "block" : id.startsWith("C") ? "compound" : null;
				if (db == null) continue;
				try {
					Entry e = new Entry(id, db, new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
					e.date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(f.lastModified()));
					s.put(e);
				} catch (IOException e) {
					throw new IllegalStateException(e);
				}
			}
			return s;
		}

		synchronized Entry get(String id) {
			return map.get(id);
		}

		synchronized void put(Entry e) {
			map.put(e.id, e);
		}

		synchronized List<Entry> all() {
			return new ArrayList<Entry>(map.values());
		}

		synchronized String nextId(String prefix) {
			int max = 0;
			for (String id : map.keySet()) {
				if (id.matches(prefix + "\\d{5}")) max = Math.max(max, Integer.parseInt(id.substring(prefix.length())));
			}
			return String.format("%s%05d", prefix, max + 1);
		}
	}

	// ------------------------------------------------------------------ structure graphs

	/** Labelled graph: atoms (hydrogen suppressed) and bond orders, or glycan nodes and linkages. */
	static class Graph {
		final int n;
		final String[] label;
		boolean glycan;
		/** adj.get(i).get(j): "end label at i|end label at j" */
		final List<Map<Integer, String>> adj = new ArrayList<Map<Integer, String>>();

		Graph(int n) {
			this.n = n;
			label = new String[n];
			for (int i = 0; i < n; i++) adj.add(new HashMap<Integer, String>());
		}

		void edge(int a, int b, String la, String lb) {
			if (a == b || a < 0 || b < 0 || a >= n || b >= n) return;
			adj.get(a).put(b, la + "|" + lb);
			adj.get(b).put(a, lb + "|" + la);
		}

		int edgeCount() {
			int c = 0;
			for (Map<Integer, String> m : adj) c += m.size();
			return c / 2;
		}

		/** MDL MOL (V2000); hydrogens dropped; label = element plus charge. */
		static Graph mol(String text) {
			try {
				String[] l = text.replace("\r\n", "\n").split("\n");
				if (text.indexOf("M  END") < 0 || l.length < 4) return null;
				int na = Integer.parseInt(l[3].substring(0, 3).trim());
				int nb = Integer.parseInt(l[3].substring(3, 6).trim());
				String[] el = new String[na];
				int[] chg = new int[na];
				for (int i = 0; i < na; i++) {
					String s = l[4 + i].split("\t")[0];
					el[i] = s.length() > 31 ? s.substring(31, Math.min(34, s.length())).trim() : "C";
					if (el[i].length() == 0) el[i] = "C";
					if (s.length() > 38) {
						int c = Integer.parseInt(s.substring(36, 39).trim());
						chg[i] = c == 0 ? 0 : 4 - c;
					}
				}
				for (int i = 4 + na + nb; i < l.length; i++) {
					if (l[i].startsWith("M  CHG")) {
						String[] t = l[i].substring(6).trim().split("\\s+");
						for (int k = 0; k < Integer.parseInt(t[0]); k++) {
							chg[Integer.parseInt(t[1 + 2 * k]) - 1] = Integer.parseInt(t[2 + 2 * k]);
						}
					}
				}
				int[] map = new int[na];
				int n = 0;
				for (int i = 0; i < na; i++) map[i] = el[i].equals("H") ? -1 : n++;
				Graph g = new Graph(n);
				for (int i = 0; i < na; i++) {
					if (map[i] >= 0) g.label[map[i]] = el[i] + (chg[i] == 0 ? "" : chg[i] > 0 ? "+" + chg[i] : String.valueOf(chg[i]));
				}
				for (int j = 0; j < nb; j++) {
					String s = l[4 + na + j].split("\t")[0];
					int a = Integer.parseInt(s.substring(0, 3).trim()) - 1;
					int b = Integer.parseInt(s.substring(3, 6).trim()) - 1;
					String o = s.substring(6, Math.min(9, s.length())).trim();
					if (map[a] >= 0 && map[b] >= 0) g.edge(map[a], map[b], o, o);
				}
				return g;
			} catch (RuntimeException e) {
				return null;
			}
		}

		/** Glycan KCF: NODE "no label x y", EDGE "no u1[:style] u2[:style]"; "///" sections merge. */
		static Graph glycan(String text) {
			try {
				List<String> labels = new ArrayList<String>();
				List<Object[]> edges = new ArrayList<Object[]>();
				Map<String, Integer> idx = new HashMap<String, Integer>();
				int sec = 0;
				for (String line : text.replace("\r\n", "\n").split("\n")) {
					if (line.startsWith("///")) { idx = new HashMap<String, Integer>(); sec = 0; continue; }
					if (line.startsWith("NODE")) { sec = 1; continue; }
					if (line.startsWith("EDGE")) { sec = 2; continue; }
					if (line.length() > 0 && !Character.isWhitespace(line.charAt(0))) { sec = 0; continue; }
					String[] t = line.trim().split("\\s+");
					if (sec == 1 && t.length >= 2) {
						idx.put(t[0], labels.size());
						labels.add(t[1]);
					} else if (sec == 2 && t.length >= 3) {
						String[] x = t[1].split(":", 2), y = t[2].split(":", 2);
						Integer ia = idx.get(x[0]), ib = idx.get(y[0]);
						if (ia != null && ib != null) edges.add(new Object[] { ia, ib, x.length > 1 ? x[1] : "", y.length > 1 ? y[1] : "" });
					}
				}
				if (labels.isEmpty()) return null;
				Graph g = new Graph(labels.size());
				g.glycan = true;
				labels.toArray(g.label);
				for (Object[] e : edges) g.edge((Integer) e[0], (Integer) e[1], (String) e[2], (String) e[3]);
				return g;
			} catch (RuntimeException e) {
				return null;
			}
		}

		/** Counts of labels, edges (with end labels) and label-plus-neighbour environments. */
		Map<String, Integer> features() {
			Map<String, Integer> f = new HashMap<String, Integer>();
			for (int i = 0; i < n; i++) {
				f.merge("a:" + label[i], 1, Integer::sum);
				List<String> env = new ArrayList<String>();
				for (Map.Entry<Integer, String> e : adj.get(i).entrySet()) {
					String s = label[i] + "(" + e.getValue() + ")" + label[e.getKey()];
					env.add(e.getValue() + label[e.getKey()]);
					if (i < e.getKey()) {
						String r = label[e.getKey()] + "(" + adj.get(e.getKey()).get(i) + ")" + label[i];
						f.merge("b:" + (s.compareTo(r) <= 0 ? s : r), 1, Integer::sum);
					}
				}
				Collections.sort(env);
				f.merge("e:" + label[i] + env, 1, Integer::sum);
			}
			return f;
		}

		/** Is this graph a subgraph of g (labels and edges kept; backtracking)? */
		boolean embedsIn(Graph g) {
			if (n > g.n || edgeCount() > g.edgeCount()) return false;
			// order query nodes so each one after the first of a component has a mapped neighbour
			int[] order = new int[n];
			boolean[] seen = new boolean[n];
			int k = 0;
			for (int s = 0; s < n; s++) {
				if (seen[s]) continue;
				seen[s] = true;
				order[k++] = s;
				for (int h = k - 1; h < k; h++) {
					for (int nb : adj.get(order[h]).keySet()) {
						if (!seen[nb]) {
							seen[nb] = true;
							order[k++] = nb;
						}
					}
				}
			}
			int[] m = new int[n];
			Arrays.fill(m, -1);
			return match(g, order, 0, m, new boolean[g.n]);
		}

		private boolean match(Graph g, int[] order, int d, int[] m, boolean[] used) {
			if (d == n) return true;
			int q = order[d];
			for (int t = 0; t < g.n; t++) {
				if (used[t] || !label[q].equals(g.label[t]) || adj.get(q).size() > g.adj.get(t).size()) continue;
				boolean ok = true;
				for (Map.Entry<Integer, String> e : adj.get(q).entrySet()) {
					int mt = m[e.getKey()];
					if (mt >= 0 && !e.getValue().equals(g.adj.get(t).get(mt))) {
						ok = false;
						break;
					}
				}
				if (!ok) continue;
				m[q] = t;
				used[t] = true;
				if (match(g, order, d + 1, m, used)) return true;
				m[q] = -1;
				used[t] = false;
			}
			return false;
		}

		/** Hill formula with implicit hydrogens from default valences. */
		String formula() {
			Map<String, Integer> v = new HashMap<String, Integer>();
			String[] val = { "C4", "N3", "O2", "S2", "P3", "F1", "Cl1", "Br1", "I1", "B3" };
			TreeMap<String, Integer> cnt = new TreeMap<String, Integer>();
			double h = 0;
			for (String s : val) v.put(s.replaceAll("\\d", ""), Integer.parseInt(s.replaceAll("\\D", "")));
			for (int i = 0; i < n; i++) {
				String el = label[i].replaceAll("[+-]\\d*$", "");
				int chg = el.length() == label[i].length() ? 0 : Integer.parseInt(label[i].substring(el.length()).replace("+", ""));
				cnt.merge(el, 1, Integer::sum);
				Integer d = v.get(el);
				if (d != null) {
					double used = 0;
					for (String o : adj.get(i).values()) {
						String b = o.substring(0, o.indexOf('|'));
						used += b.equals("2") ? 2 : b.equals("3") ? 3 : b.equals("4") ? 1.5 : 1;
					}
					h += Math.max(0, Math.floor(d + (el.equals("N") || el.equals("P") ? chg : -Math.abs(chg)) - used));
				}
			}
			StringBuilder sb = new StringBuilder();
			for (String el : new String[] { "C", "H" }) {
				int c = el.equals("H") ? (int) h : cnt.getOrDefault(el, 0);
				if (c > 0) sb.append(el).append(c > 1 ? String.valueOf(c) : "");
			}
			for (Map.Entry<String, Integer> e : cnt.entrySet()) {
				if (!e.getKey().equals("C") && !e.getKey().equals("H")) {
					sb.append(e.getKey()).append(e.getValue() > 1 ? String.valueOf(e.getValue()) : "");
				}
			}
			return sb.toString();
		}

		/** Glycan composition, e.g. "(Gal)1 (Glc)1". */
		String composition() {
			TreeMap<String, Integer> c = new TreeMap<String, Integer>();
			for (String s : label) c.merge(s, 1, Integer::sum);
			StringBuilder sb = new StringBuilder();
			for (Map.Entry<String, Integer> e : c.entrySet()) {
				sb.append(sb.length() == 0 ? "" : " ").append("(").append(e.getKey()).append(")").append(e.getValue());
			}
			return sb.toString();
		}

		String summary() {
			return n + (glycan ? " nodes, " : " atoms, ") + edgeCount() + (glycan ? " edges" : " bonds")
					+ (glycan ? ", " + composition() : ", " + formula());
		}
	}
}
