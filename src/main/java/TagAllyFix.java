/*
 * Repairs accessibility findings in a tagged PDF: main loads the input file, applies a fixed
 * sequence of in-place fixes to the catalog, structure tree, annotations, font descriptors and
 * content streams, prints a localized line for each, and saves the result to the output path. Most
 * fix methods return how many items they changed, and main passes that count to localized as the
 * {n} placeholder. Static state links the steps: strings is filled once from the optional
 * properties file, LANG_TEXT is rebuilt by injectLanguages and read through mcLookup during
 * langWalk, and FORM_MCID_CACHE remembers, per form stream, whether it carries MCIDs.
 * fixPdfUaIdentifier and artifactUntaggedPaths declare exceptions that propagate out of main
 * before the save, while the language, link, TH and font steps catch and report their own
 * failures.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNull;
import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdfparser.PDFStreamParser;
import org.apache.pdfbox.pdfwriter.ContentStreamWriter;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDMetadata;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.documentinterchange.logicalstructure.PDAttributeObject;
import org.apache.pdfbox.pdmodel.documentinterchange.logicalstructure.PDMarkedContentReference;
import org.apache.pdfbox.pdmodel.documentinterchange.logicalstructure.PDStructureElement;
import org.apache.pdfbox.pdmodel.documentinterchange.logicalstructure.PDStructureNode;
import org.apache.pdfbox.pdmodel.documentinterchange.logicalstructure.PDStructureTreeRoot;
import org.apache.pdfbox.pdmodel.documentinterchange.logicalstructure.Revisions;
import org.apache.pdfbox.pdmodel.documentinterchange.markedcontent.PDMarkedContent;
import org.apache.pdfbox.pdmodel.documentinterchange.taggedpdf.PDTableAttributeObject;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDFontDescriptor;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.interactive.action.PDAction;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.viewerpreferences.PDViewerPreferences;
import org.apache.pdfbox.text.PDFMarkedContentExtractor;
import org.apache.pdfbox.text.TextPosition;

/**
 * Behebt Barrierefreiheits-Befunde in getaggten PDFs.
 *
 * Nutzung: TagAllyFix eingabe.pdf ausgabe.pdf [sprachen.tsv] [sprache.properties]
 */
public class TagAllyFix {

    /** Lokalisierte UI-Strings (falls per main(args[3]) mitgegeben). */
    static Properties strings = new Properties();

    /**
     * Looks up the key in strings and falls back to the English default, then treats repl as
     * alternating name/value pairs and replaces each "{name}" with String.valueOf(value). For
     * example, localized("fix.links", "...: {n}", "n", 3) yields "...: 3" when no translation is
     * loaded.
     */
    static String localized(String key, String fallback, Object... repl) {
        String s = strings.getProperty(key, fallback);
        // The i + 1 < length test only takes complete pairs, so a trailing name without a value is
        // ignored.
        for (int i = 0; i + 1 < repl.length; i += 2)
            s = s.replace("{" + repl[i] + "}", String.valueOf(repl[i + 1]));
        return s;
    }

    /**
     * Arguments are the input PDF, the output path, an optional language TSV for injectLanguages
     * and an optional properties file of translated messages.
     */
    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("Nutzung: TagAllyFix eingabe.pdf ausgabe.pdf [sprachen.tsv] [sprache.properties]");
            // Exit code 2 signals wrong usage before any file is opened.
            System.exit(2);
        }
        // The properties are read through a UTF-8 Reader, so translated text with non-Latin-1
        // characters loads correctly; any read failure is swallowed and the English fallbacks are
        // printed instead.
        if (args.length > 3 && args[3] != null && !args[3].isEmpty()) {
            try (Reader r = new InputStreamReader(new FileInputStream(args[3]),
                    StandardCharsets.UTF_8)) { strings.load(r); } catch (Exception ignored) { }
        }
        // try-with-resources closes the document after saving, or when a step throws and main
        // exits without saving.
        try (PDDocument doc = Loader.loadPDF(new File(args[0]))) {
            PDDocumentCatalog catalog = doc.getDocumentCatalog();
            // These two steps print their own status lines and return nothing; an exception from
            // the XMP step ends main here.
            fixDisplayDocTitle(catalog);
            fixPdfUaIdentifier(doc, catalog);
            // The font, link, TH, artifact, language and role-map steps run in the order written,
            // each on the same in-memory document.
            int n = fixCidSets(doc);
            System.out.println(localized("fix.cidSets",
                    "CIDSet streams removed: {n}", "n", n));
            n = fixLinkAnnotations(doc);
            System.out.println(localized("fix.links",
                    "Link annotations given a description (Contents): {n}", "n", n));
            n = fixOrphanLinks(doc);
            System.out.println(localized("fix.orphanLinks",
                    "Orphaned link annotations wrapped in Link elements: {n}", "n", n));
            n = fixThScope(catalog);
            System.out.println(localized("fix.thScope",
                    "TH cells given a Scope attribute: {n}", "n", n));
            n = artifactUntaggedPaths(doc);
            System.out.println(localized("fix.paths",
                    "Untagged vector paths wrapped as artifacts: {n}", "n", n));
            n = fixRootLanguage(catalog);
            System.out.println(localized("fix.rootLang",
                    "Root language of the tag structure corrected: {n}", "n", n));
            n = flattenRoleMap(catalog);
            System.out.println(localized("fix.roleMap",
                    "Role mappings flattened (style names -> standard tags): {n}", "n", n));
            // A missing third argument is passed as null, which makes injectLanguages return 0
            // immediately.
            n = injectLanguages(doc, catalog, args.length > 2 ? args[2] : null);
            System.out.println(localized("fix.langInject",
                    "Language changes tagged (Lang): {n}", "n", n));
            // The output is written only once, after every step has run.
            doc.save(args[1]);
            System.out.println(localized("fix.saved", "Saved: {file}", "file", args[1]));
        }
    }

    /* --- Sprache je Struct-Element aus dem tatsächlichen Text --- */

    /** Marked-Content-Text pro Seite und MCID, einmalig per Extraktor gebaut. */
    private static final Map<COSBase, Map<Integer, StringBuilder>> LANG_TEXT =
            new HashMap<>();

    /** Übersetzt Zeilen der Sprachdatei ("Lang<TAB>Text") in Lang-Attribute je Struct-Element.
     *  Elemente bekommen ihren Text aus dem Marked-Content (die innerste
     *  passende Ebene gewinnt, Vorfahren bleiben dann unverändert); die Sprache wird
     *  per Normalform-Abgleich (Buchstaben+Ziffern) mit der Datei zugeordnet. */
    private static int injectLanguages(PDDocument doc, PDDocumentCatalog catalog, String tsvPath) {
        // Any failure outside the per-page extraction, such as an unreadable TSV file, is caught
        // below and reported, and the step then counts 0.
        try {
            if (tsvPath == null || !new File(tsvPath).exists()) return 0;
            Map<String, String> map = new HashMap<>();
            for (String line : Files.readAllLines(new File(tsvPath).toPath(),
                    StandardCharsets.UTF_8)) {
                // A line such as "de<TAB>Guten Morgen, Welt" gives language "de" and key
                // "gutenmorgenwelt"; lines without a tab, or with the tab in first position (empty
                // language), are skipped.
                int tab = line.indexOf('\t');
                if (tab <= 0) continue;
                String lang = line.substring(0, tab).trim();
                String key = normText(line.substring(tab + 1));
                // Keys under 6 normalized characters are dropped, matching the same threshold in
                // langWalk; putIfAbsent makes the first line win when two lines normalize to the
                // same text.
                if (!lang.isEmpty() && key.length() >= 6)
                    map.putIfAbsent(key, lang);
            }
            PDStructureTreeRoot root = catalog.getStructureTreeRoot();
            if (map.isEmpty() || root == null) return 0;
            // Clearing first keeps text from an earlier call from mixing with this document's
            // pages.
            LANG_TEXT.clear();
            for (PDPage page : doc.getPages()) {
                // A page whose extraction fails gets no map entry, so mcLookup returns "" for all
                // its MCIDs.
                try {
                    PDFMarkedContentExtractor ex = new PDFMarkedContentExtractor();
                    ex.processPage(page);
                    Map<Integer, StringBuilder> m = new HashMap<>();
                    for (PDMarkedContent mc : ex.getMarkedContents()) collectMcText(mc, m);
                    // Keyed by the page's COS dictionary, the same object langWalk obtains through
                    // getPage().getCOSObject().
                    LANG_TEXT.put(page.getCOSObject(), m);
                } catch (Exception ignored) { }
            }
            // A one-element array serves as a counter that every recursive langWalk call can
            // update and compare before and after its children.
            int[] n = {0};
            // Walks start at the root's direct element kids with no inherited page.
            for (Object kid : root.getKids())
                if (kid instanceof PDStructureElement)
                    langWalk((PDStructureElement) kid, null, map, n);
            return n[0];
        } catch (Exception e) {
            System.out.println(localized("fix.langSkipped",
                    "Language injection skipped: {msg}", "msg", e.getMessage()));
            return 0;
        }
    }

    /**
     * Returns the text of this sequence, including nested sequences in content order, and also
     * records it under this MCID when one exists (getMCID is negative otherwise). For an outer
     * MCID 3 holding "ab" and an inner MCID 4 holding "cd", the map ends with 4 → "cd" and 3 →
     * "abcd". Appending through computeIfAbsent concatenates text when the same MCID occurs in
     * several sequences of a page.
     */
    private static String collectMcText(PDMarkedContent mc, Map<Integer, StringBuilder> m) {
        StringBuilder sb = new StringBuilder();
        for (Object o : mc.getContents()) {
            if (o instanceof TextPosition) sb.append(((TextPosition) o).getUnicode());
            else if (o instanceof PDMarkedContent) sb.append(collectMcText((PDMarkedContent) o, m));
        }
        int mcid = mc.getMCID();
        if (mcid >= 0)
            m.computeIfAbsent(mcid, k -> new StringBuilder()).append(sb);
        return sb.toString();
    }

    /**
     * Never returns null, so callers can append the result directly; an unknown page, an
     * unextracted page or an MCID without text all give "".
     */
    private static String mcLookup(COSBase page, int mcid) {
        if (page == null) return "";
        Map<Integer, StringBuilder> m = LANG_TEXT.get(page);
        StringBuilder sb = m == null ? null : m.get(mcid);
        return sb == null ? "" : sb.toString();
    }

    /**
     * Keeps only letters and digits, lowercased per code point, so spacing, punctuation and case
     * do not affect matching: "Guten Morgen, Welt!" becomes "gutenmorgenwelt".
     */
    private static String normText(String s) {
        StringBuilder sb = new StringBuilder();
        s.codePoints().forEach(cp -> {
            if (Character.isLetterOrDigit(cp))
                sb.appendCodePoint(Character.toLowerCase(cp));
        });
        return sb.toString();
    }

    /**
     * Returns the concatenated text of the element's subtree and may set its Lang. Kids are read
     * as plain MCIDs on the current page, marked-content references that may name their own page,
     * or child elements walked recursively with this element's page as context. Because a parent's
     * text includes its children's text, it can only match as a whole when no descendant matched
     * first.
     */
    private static String langWalk(PDStructureElement e, COSBase ctxPage,
            Map<String, String> map, int[] n) {
        COSBase page = ctxPage;
        // The element's own page overrides the inherited one; if it cannot be read, the inherited
        // page is used.
        try { if (e.getPage() != null) page = e.getPage().getCOSObject(); }
        catch (Exception ignored) { }
        StringBuilder sb = new StringBuilder();
        int before = n[0];
        for (Object k : e.getKids()) {
            if (k instanceof Integer) {
                sb.append(mcLookup(page, (Integer) k));
            } else if (k instanceof PDMarkedContentReference) {
                PDMarkedContentReference r = (PDMarkedContentReference) k;
                // A reference without its own page falls back to the element's page.
                COSBase mp = page;
                try { if (r.getPage() != null) mp = r.getPage().getCOSObject(); }
                catch (Exception ignored) { }
                sb.append(mcLookup(mp, r.getMCID()));
            } else if (k instanceof PDStructureElement) {
                sb.append(langWalk((PDStructureElement) k, page, map, n));
            }
        }
        String text = sb.toString();
        // If any descendant raised the counter, this element is left alone, so the innermost match
        // wins: a P whose only child Span matches gets no Lang, even if the P's text would match
        // too.
        if (n[0] == before) { // kein Nachfahre hatte Treffer
            String key = normText(text);
            String lang = key.length() >= 6 ? map.get(key) : null;
            if (lang != null) {
                String cur = e.getLanguage();
                // Lang is rewritten only when it differs, ignoring case, but the counter rises for
                // every match, including already correct ones.
                if (cur == null || !cur.equalsIgnoreCase(lang)) e.setLanguage(lang);
                n[0]++;
            }
        }
        // The returned text feeds the parent's own match attempt.
        return text;
    }

    /* --- Stil-Namen in Standard-Tags zurückführen --- */

    private static final Set<String> STANDARD_TYPES = new HashSet<>(Arrays.asList(
            "Document","Part","Art","Sect","Div","BlockQuote","Caption","TOC","TOCI",
            "Index","NonStruct","Private","P","H","H1","H2","H3","H4","H5","H6",
            "L","LI","Lbl","LBody","Table","TR","TH","TD","THead","TBody","TFoot",
            "Span","Quote","Note","Reference","BibEntry","Code","Link","Annot",
            "Ruby","RB","RT","RP","Warichu","WT","WP","Figure","Formula","Form"));

    /**
     * Returns 0 when the document has no structure tree or an empty role map; otherwise counts
     * every element whose /S was replaced.
     */
    private static int flattenRoleMap(PDDocumentCatalog catalog) {
        PDStructureTreeRoot root = catalog.getStructureTreeRoot();
        if (root == null) return 0;
        Map<String, Object> rm = root.getRoleMap();
        if (rm == null || rm.isEmpty()) return 0;
        return flattenNode(root, rm);
    }

    /**
     * Depth-first over element kids only; a non-standard type is followed through the role map
     * until it reaches a name with no further mapping or 5 hops pass. With Heading1 → MyH → H1,
     * the loop ends at H1, which is standard, so /S becomes H1. A chain ending on a non-standard
     * name, or longer than 5 hops, leaves the element unchanged.
     */
    private static int flattenNode(PDStructureNode node, Map<String, Object> rm) {
        int n = 0;
        for (Object k : node.getKids()) {
            if (!(k instanceof PDStructureElement)) continue;
            PDStructureElement e = (PDStructureElement) k;
            String s = e.getStructureType();
            if (s != null && !STANDARD_TYPES.contains(s)) {
                // dem RoleMap bis zum Standard-Begriff folgen (höchstens 5 Schritte)
                String cur = s;
                for (int hop = 0; hop < 5 && rm.containsKey(cur); hop++)
                    cur = String.valueOf(rm.get(cur));
                if (STANDARD_TYPES.contains(cur)) {
                    e.getCOSObject().setName(COSName.S, cur);
                    n++;
                }
            }
            // Recursion continues into every element, whether or not its type was changed.
            n += flattenNode(e, rm);
        }
        return n;
    }

    /* --- verwaiste Link-Annotationen in Link-Elemente verpacken --- */

    private static int fixOrphanLinks(PDDocument doc) {
        // Gives each link annotation without /StructParent a new Link structure element holding an
        // OBJR that points back to the annotation, attaches it to the first root kid, and
        // registers it in the parent tree under a new key; returns the number of annotations
        // wrapped.
        PDStructureTreeRoot root = doc.getDocumentCatalog().getStructureTreeRoot();
        if (root == null) return 0;
        COSDictionary rootDict = root.getCOSObject();
        // Doc-Knoten: erstes Kind des Strukturbaums
        COSDictionary docNode = null;
        // The root's /K may be a single dictionary or an array; only its first element is used as
        // the parent of the new Link elements.
        COSBase rootKids = rootDict.getDictionaryObject(COSName.K);
        if (rootKids instanceof COSDictionary) docNode = (COSDictionary) rootKids;
        else if (rootKids instanceof COSArray && ((COSArray) rootKids).size() > 0) {
            COSBase first = ((COSArray) rootKids).getObject(0);
            if (first instanceof COSDictionary) docNode = (COSDictionary) first;
        }
        if (docNode == null) return 0;
        // Parent-Baum-Endknoten finden
        COSDictionary pt = rootDict.getDictionaryObject(COSName.PARENT_TREE) instanceof COSDictionary
                ? (COSDictionary) rootDict.getDictionaryObject(COSName.PARENT_TREE) : null;
        // Without a parent tree the new elements could not be registered, so nothing is added.
        if (pt == null) return 0;
        COSBase ptk = pt.getDictionaryObject(COSName.KIDS);
        // When the parent tree has Kids, new entries go into the last kid's Nums array, and that
        // kid's Limits upper bound is raised below.
        if (ptk instanceof COSArray && ((COSArray) ptk).size() > 0) {
            COSBase last = ((COSArray) ptk).getObject(((COSArray) ptk).size() - 1);
            if (last instanceof COSDictionary) pt = (COSDictionary) last;
        }
        COSBase numsObj = pt.getDictionaryObject(COSName.NUMS);
        // Returns 0 when the chosen node has no Nums array.
        if (!(numsObj instanceof COSArray)) return 0;
        COSArray nums = (COSArray) numsObj;
        // nächste freie Key-Nummer
        int nextKey = rootDict.getInt(COSName.PARENT_TREE_NEXT_KEY, -1);
        // Without ParentTreeNextKey the next key is one past the largest key in the chosen Nums;
        // for Nums [0 a 1 b 5 c] it is 6. Non-numeric keys are ignored.
        if (nextKey < 0) {
            nextKey = 0;
            for (int i = 0; i + 1 < nums.size(); i += 2) {
                COSBase keyObj = nums.getObject(i);
                if (keyObj instanceof COSNumber)
                    nextKey = Math.max(nextKey, ((COSNumber) keyObj).intValue() + 1);
            }
        }
        int added = 0;
        for (PDPage page : doc.getPages()) {
            List<PDAnnotation> annots;
            // Pages whose annotations cannot be read are skipped.
            try { annots = page.getAnnotations(); }
            catch (IOException ex) { continue; }
            for (PDAnnotation a : annots) {
                if (!(a instanceof PDAnnotationLink)) continue;
                COSDictionary ad = a.getCOSObject();
                if (ad.containsKey(COSName.STRUCT_PARENT)) continue; // schon in Struktur
                // OBJR + Link-Element fuer diese Annotation bilden
                COSDictionary objr = new COSDictionary();
                objr.setItem(COSName.TYPE, COSName.OBJR);
                objr.setItem(COSName.OBJ, ad);
                objr.setItem(COSName.PG, page.getCOSObject());
                COSDictionary elem = new COSDictionary();
                elem.setItem(COSName.TYPE, COSName.STRUCT_ELEM);
                elem.setItem(COSName.S, COSName.LINK);
                elem.setItem(COSName.P, docNode);
                elem.setItem(COSName.PG, page.getCOSObject());
                elem.setItem(COSName.K, objr);
                // am Doc-Knoten anhaengen (Kids-Liste: ggf. zu Array machen)
                COSBase dk = docNode.getDictionaryObject(COSName.K);
                COSArray dkArr;
                if (dk instanceof COSArray) dkArr = (COSArray) dk;
                else {
                    dkArr = new COSArray();
                    if (dk != null) dkArr.add(dk);
                    docNode.setItem(COSName.K, dkArr);
                }
                dkArr.add(elem);
                // Parent-Baum verdrahten
                ad.setInt(COSName.STRUCT_PARENT, nextKey);
                nums.add(COSInteger.get(nextKey));
                nums.add(elem);
                // Limits fortschreiben
                COSBase lim = pt.getDictionaryObject(COSName.LIMITS);
                // Only a two-element Limits array is updated; its lower bound stays as it was.
                if (lim instanceof COSArray && ((COSArray) lim).size() == 2)
                    ((COSArray) lim).set(1, COSInteger.get(nextKey));
                nextKey++;
                added++;
            }
        }
        // ParentTreeNextKey is written even when nothing was added, so later additions continue
        // after the keys used here.
        rootDict.setInt(COSName.PARENT_TREE_NEXT_KEY, nextKey);
        return added;
    }

    /* --- Sprache des Strukturbaums = Sprache des Katalogs --- */

    private static int fixRootLanguage(PDDocumentCatalog catalog) {
        // Returns 0 when the catalog has no Lang or the document no structure tree.
        String lang = catalog.getLanguage();
        if (lang == null || lang.isEmpty()) return 0;
        PDStructureTreeRoot root = catalog.getStructureTreeRoot();
        if (root == null) return 0;
        int fixed = 0;
        // Only direct element kids of the root are checked; a kid without Lang is left untouched,
        // and a non-empty Lang that differs, ignoring case, is replaced by the catalog's.
        // injectLanguages runs later and may still assign these kids another language.
        for (Object kid : root.getKids()) {
            if (!(kid instanceof PDStructureElement)) continue;
            PDStructureElement e = (PDStructureElement) kid;
            String el = e.getLanguage();
            if (el != null && !el.isEmpty() && !el.equalsIgnoreCase(lang)) {
                System.out.println(localized("fix.rootLangDetail",
                        "  {type}: Lang {from} → {to}",
                        "type", e.getStructureType(), "from", el, "to", lang));
                e.setLanguage(lang);
                fixed++;
            }
        }
        return fixed;
    }

    /* --- Dokument-Titel in Reader-Titelzeile anzeigen --- */

    private static void fixDisplayDocTitle(PDDocumentCatalog catalog) {
        // An empty ViewerPreferences dictionary is created when the catalog has none, so the flag
        // can be set in every case.
        PDViewerPreferences vp = catalog.getViewerPreferences();
        if (vp == null) {
            vp = new PDViewerPreferences(new COSDictionary());
            catalog.setViewerPreferences(vp);
        }
        // Set and reported unconditionally, even when already true.
        vp.setDisplayDocTitle(true);
        System.out.println(localized("fix.displayDocTitle",
                "ViewerPreferences/DisplayDocTitle = true"));
    }

    /* --- pdfuaid:part im XMP ergänzen --- */

    private static final String UAID_NS = "http://www.aiim.org/pdfua/ns/id/";

    /**
     * Used for both the rdf:RDF lookup and the new rdf:Description, so the lookup finds the
     * element whatever prefix the existing XMP binds to this namespace.
     */
    private static final String RDF_NS = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";

    /** Ergänzt die pdfuaid-Identifikation im XMP-Metadatenstrom des Katalogs.
     * Bestehende Schemas bleiben erhalten, weil nur ein einzelnes
     * rdf:Description-Element hinzugefügt und das XMP neu geschrieben wird. */
    private static void fixPdfUaIdentifier(PDDocument doc, PDDocumentCatalog catalog)
            throws Exception {
        PDMetadata meta = catalog.getMetadata();
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed for getElementsByTagNameNS to find rdf:RDF and
        // pdfuaid:part by namespace URI.
        dbf.setNamespaceAware(true);
        // keine externen Entitäten oder DTDs aus dem PDF nachladen
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        DocumentBuilder db = dbf.newDocumentBuilder();
        org.w3c.dom.Document xmp;
        if (meta != null) {
            // The existing metadata stream bytes are parsed as-is; a parse error propagates out of
            // main.
            xmp = db.parse(new java.io.ByteArrayInputStream(meta.toByteArray()));
        } else {
            // Without metadata, a minimal x:xmpmeta / rdf:RDF skeleton is built so the same
            // insertion path applies.
            xmp = db.newDocument();
            org.w3c.dom.Element xm = xmp.createElementNS("adobe:ns:meta/", "x:xmpmeta");
            xmp.appendChild(xm);
            xm.appendChild(xmp.createElementNS(RDF_NS, "rdf:RDF"));
        }
        org.w3c.dom.NodeList rdfList = xmp.getElementsByTagNameNS(RDF_NS, "RDF");
        // This exception is not caught here or in main, so the document is then not saved.
        if (rdfList.getLength() == 0) throw new Exception("XMP enthält kein rdf:RDF-Element");
        // The new description goes into the first rdf:RDF element found.
        org.w3c.dom.Element rdf = (org.w3c.dom.Element) rdfList.item(0);
        // nur ergänzen, wenn pdfuaid:part noch fehlt
        boolean present = xmp.getElementsByTagNameNS(UAID_NS, "part").getLength() > 0;
        if (!present) {
            org.w3c.dom.Element desc = xmp.createElementNS(RDF_NS, "rdf:Description");
            desc.setAttributeNS(RDF_NS, "rdf:about", "");
            org.w3c.dom.Element part = xmp.createElementNS(UAID_NS, "pdfuaid:part");
            // The part value written is "1".
            part.setTextContent("1");
            desc.appendChild(part);
            rdf.appendChild(desc);
            System.out.println(localized("fix.xmpAdded",
                    "XMP: pdfuaid:part = 1 added"));
        } else {
            System.out.println(localized("fix.xmpPresent",
                    "XMP: pdfuaid:part already present"));
        }
        // XMP serialisieren und als neuen Metadatenstrom setzen
        javax.xml.transform.Transformer tf =
                javax.xml.transform.TransformerFactory.newInstance().newTransformer();
        // Omitting the XML declaration keeps the serialized text starting with the XMP content or
        // with processing instructions kept from the parsed input.
        tf.setOutputProperty(javax.xml.transform.OutputKeys.OMIT_XML_DECLARATION, "yes");
        java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
        tf.transform(new javax.xml.transform.dom.DOMSource(xmp),
                new javax.xml.transform.stream.StreamResult(bos));
        // Decoded as UTF-8, the transformer's default output encoding.
        String xmpStr = bos.toString("UTF-8");
        // If the parsed input already carried xpacket processing instructions, they were kept in
        // the DOM and reserialized, so the wrapper is added only when they are absent.
        if (!xmpStr.contains("<?xpacket")) // xpacket-Hülle ergänzen
            xmpStr = "<?xpacket begin=\"\uFEFF\" id=\"W5M0MpCehiHzreSzNTczkc9d\"?>"
                    + xmpStr + "<?xpacket end=\"w\"?>";
        // A new metadata stream replaces the catalog's entry rather than editing the old stream.
        PDMetadata newMeta = new PDMetadata(doc);
        newMeta.importXMPMetadata(xmpStr.getBytes("UTF-8"));
        catalog.setMetadata(newMeta);
    }

    /* --- Link-Annotationen brauchen alternativen Inhalt --- */

    private static int fixLinkAnnotations(PDDocument doc) {
        // Each link annotation with null or empty Contents gets its URI as Contents when its
        // action is a URI action, otherwise the text "Interner Verweis"; links with non-empty
        // Contents are skipped. An error while reading a page's annotations skips the rest of that
        // page and is reported.
        int n = 0;
        for (PDPage page : doc.getPages()) {
            try {
                for (PDAnnotation a : page.getAnnotations()) {
                    if (!(a instanceof PDAnnotationLink)) continue;
                    String c = a.getContents();
                    if (c != null && !c.isEmpty()) continue;
                    String ziel = null;
                    try {
                        // A failure to read the action leaves ziel null, so the fallback text is
                        // used.
                        PDAction act = ((PDAnnotationLink) a).getAction();
                        if (act instanceof PDActionURI)
                            ziel = ((PDActionURI) act).getURI();
                    } catch (Exception ignored) { }
                    if (ziel == null || ziel.isEmpty()) ziel = "Interner Verweis";
                    a.setContents(ziel);
                    n++;
                }
            } catch (Exception e) {
                System.err.println("Anmerkungen einer Seite übersprungen: " + e.getMessage());
            }
        }
        return n;
    }

    /** Jede Ueberschriftenzelle (TH) ohne bereits vorhandenes Scope-Attribut
     *  erhaelt Scope=Column. */
    private static int fixThScope(PDDocumentCatalog catalog) {
        // Returns 0 when the document has no structure tree.
        PDStructureTreeRoot root = catalog.getStructureTreeRoot();
        if (root == null) return 0;
        return walkThScope(root);
    }

    /**
     * Walks every element depth-first and counts each TH that was given a new attribute object.
     */
    private static int walkThScope(PDStructureNode node) {
        int n = 0;
        for (Object k : node.getKids()) {
            if (!(k instanceof PDStructureElement)) continue;
            PDStructureElement e = (PDStructureElement) k;
            try {
                if ("TH".equals(e.getStructureType())) {
                    boolean hasScope = false;
                    try {
                        // Any attribute object in any revision containing a Scope key counts,
                        // whatever its owner; a failure reading the attributes leaves hasScope
                        // false, so a Scope is then added.
                        Revisions<PDAttributeObject> revs = e.getAttributes();
                        for (int i = 0; i < revs.size(); i++) {
                            PDAttributeObject a = revs.getObject(i);
                            if (a != null && a.getCOSObject().containsKey(COSName.getPDFName("Scope")))
                                hasScope = true;
                        }
                    } catch (Exception ignored) { }
                    if (!hasScope) {
                        // A new table attribute object is appended; existing attribute objects
                        // stay in place.
                        PDTableAttributeObject ta = new PDTableAttributeObject();
                        ta.setScope(PDTableAttributeObject.SCOPE_COLUMN);
                        e.addAttribute(ta);
                        n++;
                    }
                }
            } catch (Exception ex) {
                // A failure on one TH is reported, and the recursion below still descends into its
                // kids because it sits outside the try.
                System.err.println("TH-Element übersprungen: " + ex.getMessage());
            }
            n += walkThScope(e);
        }
        return n;
    }

    /* --- Vektorpfade als Artefakt kapseln --- */

    private static final Set<String> PATH_OPS = new HashSet<>(Arrays.asList(
            "m","l","c","v","y","h","re","W","W*","n",
            "S","s","f","F","f*","B","B*","b","b*","sh"));

    /** Merkt sich je Form-Stream, ob er MCID-markierten Inhalt enthält. */
    private static final Map<Object, Boolean> FORM_MCID_CACHE = new HashMap<>();

    /**
     * Any inline dictionary operand with an MCID key, anywhere in the form's own stream, marks the
     * form as tagged. The result is cached by the form's COSStream object, so a form used on many
     * pages or by many Do operators is parsed only once.
     */
    private static boolean formHasTaggedContent(PDFormXObject fo) {
        COSStream key = fo.getCOSObject();
        Boolean hit = FORM_MCID_CACHE.get(key);
        if (hit != null) return hit;
        boolean tagged = false;
        try {
            // Only this stream's tokens are checked; forms it draws in turn are not opened here.
            for (Object o : new PDFStreamParser(fo).parse()) {
                if (o instanceof COSDictionary && ((COSDictionary) o).containsKey(COSName.MCID)) {
                    tagged = true;
                    break;
                }
            }
        } catch (Exception e) {
            tagged = true; // im Zweifel nichts anfassen
        }
        FORM_MCID_CACHE.put(key, tagged);
        return tagged;
    }

    /**
     * For each page, the referenced MCIDs are taken from the parent tree, the page's content is
     * tokenized and rewritten by processTokens, and the page gets a new Flate-compressed content
     * stream only when something changed. Forms in the page resources are then handled by
     * processTaggedForms, with doneForms shared across pages so each form stream is rewritten at
     * most once. The result is the sum of wrapped runs and re-marked blocks.
     */
    private static int artifactUntaggedPaths(PDDocument doc) throws IOException {
        int total = 0;
        PDStructureTreeRoot root = doc.getDocumentCatalog().getStructureTreeRoot();
        Set<Object> doneForms = new HashSet<>();
        for (PDPage page : doc.getPages()) {
            PDResources res = page.getResources();
            // null here (no parent-tree entry, or no structure tree) means no MCID is treated as
            // unreferenced on this page.
            Set<Integer> mcids = referencedMcids(root, page);
            List<Object> tokens = new PDFStreamParser(page).parse();
            List<Object> out = new ArrayList<>();
            int fixed = processTokens(tokens, res, mcids, out);
            if (fixed > 0) {
                PDStream ns = new PDStream(doc);
                OutputStream os = ns.createOutputStream(COSName.FLATE_DECODE);
                new ContentStreamWriter(os).writeTokens(out);
                // Closing the stream completes the compressed data before it becomes the page's
                // contents.
                os.close();
                page.setContents(ns);
                total += fixed;
            }
            total += processTaggedForms(res, doneForms);
        }
        return total;
    }

    /** Kapselt ungetaggte Vektorpfade in **getaggten Forms**; ungetaggte Forms
     * werden bereits beim Do-Aufruf als Ganzes als Artefakt gekapselt. */
    private static int processTaggedForms(PDResources res, Set<Object> done) {
        // Forms are identified by their COSStream; a form already in done is skipped along with
        // its nested resources, which also ends cycles of forms that draw each other.
        int n = 0;
        if (res == null) return 0;
        for (COSName xn : res.getXObjectNames()) {
            try {
                PDXObject xo = res.getXObject(xn);
                if (!(xo instanceof PDFormXObject)) continue;
                PDFormXObject fo = (PDFormXObject) xo;
                if (!done.add(fo.getCOSObject())) continue;
                if (formHasTaggedContent(fo)) {
                    List<Object> toks = new PDFStreamParser(fo).parse();
                    List<Object> out = new ArrayList<>();
                    // mcids is null for forms, so inside a form only untagged paths and untagged
                    // nested forms are wrapped, never MCID blocks.
                    int fixed = processTokens(toks, fo.getResources(), null, out);
                    if (fixed > 0) {
                        // The form's stream data is replaced in place, so every page that draws
                        // this form sees the change.
                        OutputStream os = fo.getCOSObject().createOutputStream(COSName.FLATE_DECODE);
                        new ContentStreamWriter(os).writeTokens(out);
                        os.close();
                        n += fixed;
                    }
                }
                // Nested forms are visited whether or not this form was tagged or changed.
                n += processTaggedForms(fo.getResources(), done);
            } catch (Exception e) {
                System.err.println("Form übersprungen: " + e.getMessage());
            }
        }
        return n;
    }

    /**
     * Splits the tokens into operand-plus-operator groups and copies them to out, wrapping each
     * consecutive run of path operators or untagged-form Do operators outside tagged blocks in one
     * /Artifact BMC ... EMC. A BDC or BMC carrying only MCIDs that mcids does not contain is
     * replaced by /Artifact BMC, and its original EMC then closes that artifact. For "m l S BT ...
     * ET" the output is "/Artifact BMC m l S EMC BT ... ET" and the count is 1. The count adds one
     * per wrapped run and one per re-marked block.
     */
    private static int processTokens(List<Object> tokens, PDResources res, Set<Integer> mcids, List<Object> out) {
        // Token-Gruppen: Operanden + Operator
        List<List<Object>> groups = new ArrayList<>();
        List<Object> cur = new ArrayList<>();
        for (Object t : tokens) {
            cur.add(t);
            if (t instanceof Operator) {
                groups.add(cur);
                cur = new ArrayList<>();
            }
        }
        // Operands left after the last operator form a final group whose op is treated as "".
        if (!cur.isEmpty()) groups.add(cur);

        int fixed = 0;
        Deque<Boolean> skipStack = new ArrayDeque<>(); // pro öffnendem Block: zählt er zur Tag-Tiefe?
        // getaggte Marked-Content-Bloecke zaehlen: Pfade darin bleiben unveraendert
        int taggedDepth = 0;
        // Marks an artifact run opened by this method and still waiting for its EMC.
        boolean artOpen = false;
        for (List<Object> g : groups) {
            String op = g.get(g.size() - 1) instanceof Operator
                    ? ((Operator) g.get(g.size() - 1)).getName() : "";
            // Pfadoperator ausserhalb getaggter Bloecke, oder eine Form ohne
            // getaggten Inhalt, die ausserhalb getaggter Bloecke gezeichnet wird
            boolean rootPath = taggedDepth == 0 && PATH_OPS.contains(op);
            // A Do counts only when its first operand names an XObject in the given resources that
            // is a form without MCID content; images and tagged forms end the run.
            if (!rootPath && taggedDepth == 0 && op.equals("Do") && res != null
                    && !g.isEmpty() && g.get(0) instanceof COSName) {
                try {
                    Object xo = res.getXObject((COSName) g.get(0));
                    if (xo instanceof PDFormXObject && !formHasTaggedContent((PDFormXObject) xo))
                        rootPath = true;
                } catch (Exception ignored) { }
            }
            // The run is opened or closed before the group is copied, so the closing EMC lands
            // before a following BDC, BMC or text operator and marked-content nesting stays
            // balanced.
            if (rootPath) {
                if (!artOpen) {
                    out.add(COSName.ARTIFACT);
                    out.add(Operator.getOperator("BMC"));
                    artOpen = true;
                    fixed++;
                }
            } else if (artOpen) {
                out.add(Operator.getOperator("EMC"));
                artOpen = false;
            }
            // Marked-Content-Tracking: Bloecke, deren MCID im ParentTree der
            // Seite nicht vorkommt, werden zu Artefakten
            boolean open = op.equals("BDC") || op.equals("BMC");
            boolean close = op.equals("EMC");
            if (open) {
                boolean keep = false, sawMcid = false;
                // Artifact-Bloecke bleiben unveraendert
                if (!g.isEmpty() && g.get(0) instanceof COSName
                        && COSName.ARTIFACT.equals(g.get(0))) keep = true;
                // With mcids {0, 1}, a block with MCID 2 sets sawMcid; MCID 0, a negative or
                // unreadable MCID, or a null mcids set marks the block as kept. A block without
                // any MCID, such as an untagged Span, is copied but pushes false, so paths inside
                // it are still wrapped.
                for (Object t : g) {
                    if (!(t instanceof COSDictionary)) continue;
                    COSDictionary d = (COSDictionary) t;
                    if (!d.containsKey(COSName.MCID)) continue;
                    int mcid = d.getInt(COSName.MCID, -1);
                    if (mcids != null && mcid >= 0 && !mcids.contains(mcid)) sawMcid = true;
                    else keep = true;
                }
                // The original tag and property operands are dropped; only the artifact marker and
                // BMC are written.
                if (sawMcid && !keep) {
                    // nicht referenzierte MCID: Block als Artefakt kapseln
                    out.add(COSName.ARTIFACT);
                    out.add(Operator.getOperator("BMC"));
                    fixed++;
                    skipStack.push(true);
                    // The re-marked block counts toward the tagged depth so its contents are not
                    // wrapped a second time.
                    taggedDepth++;
                } else {
                    out.addAll(g);
                    skipStack.push(keep);
                    if (keep) taggedDepth++;
                }
            } else {
                out.addAll(g);
                // An EMC with nothing open is copied unchanged; only blocks that raised
                // taggedDepth lower it, and Math.max keeps it from going negative.
                if (close && !skipStack.isEmpty()) {
                    if (skipStack.pop()) taggedDepth = Math.max(0, taggedDepth - 1);
                }
            }
        }
        // Closes a run that reaches the end of the stream.
        if (artOpen) out.add(Operator.getOperator("EMC"));
        return fixed;
    }

    /** Alle MCIDs dieser Seite, die laut ParentTree einem Strukturelement
     *  zugeordnet sind. null, wenn keine ParentTree-Bindung vorhanden ist
     *  (dann wird keine MCID als unreferenziert behandelt). */
    private static Set<Integer> referencedMcids(PDStructureTreeRoot root, PDPage page) {
        // The page's StructParents key selects an array in the parent tree whose index is the
        // MCID, so each non-null entry marks that MCID as referenced; [elemA, null, elemB] gives
        // {0, 2}. A key with no array, or any exception while reading, gives null.
        Set<Integer> ref = new HashSet<>();
        try {
            int spi = page.getStructParents();
            if (spi < 0 || root == null) return null; // keine StructParents
            COSDictionary pt = (COSDictionary) root.getCOSObject().getDictionaryObject(COSName.PARENT_TREE);
            if (pt == null) return null;
            COSArray arr = findNumsValue(pt, spi);
            if (arr == null) return null;
            for (int i = 0; i < arr.size(); i++) {
                COSBase v = arr.getObject(i);
                if (v != null && !(v instanceof COSNull)) ref.add(i);
            }
        } catch (Exception ignored) { return null; }
        return ref;
    }

    /**
     * Searches this node's Nums pairs for the key first, then each Kids entry depth-first, and
     * returns the first array found. A matching key whose value is not an array returns null from
     * that node, and a parent caller then goes on to its next kid. Limits are not consulted, so
     * every kid may be visited.
     */
    private static COSArray findNumsValue(COSDictionary node, int key) {
        COSArray nums = (COSArray) node.getDictionaryObject(COSName.NUMS);
        if (nums != null) {
            for (int i = 0; i + 1 < nums.size(); i += 2) {
                COSBase k = nums.getObject(i);
                if (k instanceof COSNumber && ((COSNumber) k).intValue() == key) {
                    COSBase v = nums.getObject(i + 1);
                    return v instanceof COSArray ? (COSArray) v : null;
                }
            }
        }
        COSArray kids = (COSArray) node.getDictionaryObject(COSName.KIDS);
        if (kids != null) {
            for (int i = 0; i < kids.size(); i++) {
                COSBase kid = kids.getObject(i);
                if (kid instanceof COSDictionary) {
                    COSArray r = findNumsValue((COSDictionary) kid, key);
                    if (r != null) return r;
                }
            }
        }
        return null;
    }

    /* --- CIDSet-Eintraege aus Type0-Schriftbeschreibungen entfernen --- */

    private static int fixCidSets(PDDocument doc) {
        // Removes /CIDSet from the descendant font descriptor of every Type0 font reachable from
        // page resources, including fonts in nested form resources, and returns how many entries
        // were removed. Because an entry is removed on first sight, a descriptor shared by several
        // fonts is counted once.
        int n = 0;
        Set<COSDictionary> done = new HashSet<>();
        for (PDPage page : doc.getPages()) {
            n += fixResources(page.getResources(), done);
        }
        return n;
    }

    private static int fixResources(PDResources res, Set<COSDictionary> done) {
        // Each resource dictionary is processed once per run, so resources shared between pages or
        // forms are not rescanned and forms that draw each other cannot recurse endlessly.
        if (res == null || !done.add(res.getCOSObject())) return 0;
        int n = 0;
        try {
            for (COSName fn : res.getFontNames()) {
                try {
                    PDFont f = res.getFont(fn);
                    if (f instanceof PDType0Font) {
                        // Only the descendant font's descriptor is checked; a Type0 font whose
                        // descriptor is null is skipped.
                        PDFontDescriptor fd = ((PDType0Font) f).getDescendantFont().getFontDescriptor();
                        if (fd != null && fd.getCOSObject().containsKey(COSName.CID_SET)) {
                            fd.getCOSObject().removeItem(COSName.CID_SET);
                            n++;
                        }
                    }
                } catch (Exception e) {
                    // unlesbarer Font: überspringen
                    System.err.println("Font " + fn.getName() + " übersprungen: " + e.getMessage());
                }
            }
            // Schriften in eingebetteten Form-Objekten
            for (COSName xn : res.getXObjectNames()) {
                try {
                    PDXObject xo = res.getXObject(xn);
                    // Recursion reaches fonts used only inside form XObjects; other XObject types
                    // are ignored.
                    if (xo instanceof PDFormXObject)
                        n += fixResources(((PDFormXObject) xo).getResources(), done);
                } catch (Exception e) {
                    System.err.println("XObject " + xn.getName() + " übersprungen: " + e.getMessage());
                }
            }
        } catch (Exception e) {
            // Failures while listing font or XObject names end this resource dictionary's scan but
            // keep the count gathered so far.
            System.err.println("Ressourcen übersprungen: " + e.getMessage());
        }
        return n;
    }
}
