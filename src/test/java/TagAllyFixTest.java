/*
 * Exercises the TagAllyFix command-line program end to end. Each test builds a small PDF with
 * TestPdf and saves it as the input file in the temporary directory. It then runs main through
 * fix, which always writes to aus.pdf, and checks both the captured console report and the
 * reloaded output. Because fix and output share that fixed path, a second run overwrites the first
 * unless the file is moved away, as the first test does. The tests cover catalog and XMP metadata,
 * fonts, link annotations, table header scope, artifact wrapping of content streams, structure
 * languages and role maps, and the optional TSV and properties arguments.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDMetadata;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.documentinterchange.logicalstructure.PDStructureElement;
import org.apache.pdfbox.pdmodel.documentinterchange.logicalstructure.PDStructureNode;
import org.apache.pdfbox.pdmodel.documentinterchange.logicalstructure.PDStructureTreeRoot;
import org.apache.pdfbox.pdmodel.documentinterchange.taggedpdf.PDTableAttributeObject;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TagAllyFixTest {

    /**
     * JUnit gives each test method a fresh temporary directory in this field; input, output, TSV
     * and properties files all go there.
     */
    @TempDir
    File dir;

    /**
     * Builds the argument list as input path, output path, then any extra arguments in order, and
     * returns what TagAllyFix printed to System.out; for example fix(in, tsv) yields three
     * arguments, and fix(in, "", props) puts the properties file in fourth position.
     */
    private String fix(File in, String... extra) throws Exception {
        String[] args = new String[2 + extra.length];
        args[0] = in.getPath();
        args[1] = new File(dir, "aus.pdf").getPath();
        System.arraycopy(extra, 0, args, 2, extra.length);
        return TestPdf.run(TagAllyFix::main, args);
    }

    /**
     * Opens the file written by the last fix call; the caller owns the returned document and
     * closes it with try-with-resources.
     */
    private PDDocument output() throws IOException {
        return Loader.loadPDF(new File(dir, "aus.pdf"));
    }

    /**
     * Decodes the catalog's metadata stream as UTF-8 so tests can search the XMP text; the catalog
     * must carry metadata, or getMetadata returns null and the call fails.
     */
    private static String xmp(PDDocument d) throws IOException {
        return new String(d.getDocumentCatalog().getMetadata().toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Returns the i-th child cast to a structure element; if the child at that index is a
     * marked-content or object reference, the cast fails, so tests use it only where an element is
     * expected.
     */
    private static PDStructureElement kid(PDStructureNode node, int i) {
        return (PDStructureElement) node.getKids().get(i);
    }

    /**
     * Checks that the fix sets DisplayDocTitle and adds a pdfuaid:part of 1 without dropping the
     * dc:format already in the XMP. It then checks that a second run over its own output reports
     * the identifier as present and leaves exactly one.
     */
    @Test
    void displayDocTitleAndPdfUaIdentifier() throws Exception {
        TestPdf t = new TestPdf();
        t.page("");
        PDMetadata meta = new PDMetadata(t.doc);
        // Minimal XMP packet whose only property is dc:format, used to prove that existing
        // metadata survives the added identifier.
        meta.importXMPMetadata(("<x:xmpmeta xmlns:x=\"adobe:ns:meta/\"><rdf:RDF"
                + " xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\"><rdf:Description rdf:about=\"\""
                + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:format>application/pdf</dc:format>"
                + "</rdf:Description></rdf:RDF></x:xmpmeta>").getBytes(StandardCharsets.UTF_8));
        t.doc.getDocumentCatalog().setMetadata(meta);
        String out = fix(t.save(dir, "ein.pdf"));
        assertTrue(out.contains("ViewerPreferences/DisplayDocTitle = true"), out);
        assertTrue(out.contains("XMP: pdfuaid:part = 1 added"), out);
        try (PDDocument d = output()) {
            assertTrue(d.getDocumentCatalog().getViewerPreferences().displayDocTitle());
            String xmp = xmp(d);
            assertTrue(xmp.contains("<dc:format>application/pdf</dc:format>"), xmp);
            // (?s) lets .* span line breaks in the serialized XMP, and [^>]* accepts any
            // attributes on the element.
            assertTrue(xmp.matches("(?s).*<pdfuaid:part[^>]*>1</pdfuaid:part>.*"), xmp);
        }
        // zweiter Lauf: kein zweites pdfuaid:part
        File first = new File(dir, "erster.pdf");
        // Moves the first output aside so the second run reads it as input while writing a fresh
        // aus.pdf.
        Files.move(new File(dir, "aus.pdf").toPath(), first.toPath());
        out = fix(first);
        assertTrue(out.contains("XMP: pdfuaid:part already present"), out);
        try (PDDocument d = output()) {
            String xmp = xmp(d);
            // Splitting on the opening tag gives one more piece than there are matches, so a
            // single pdfuaid:part yields 2 pieces and a count of 1.
            assertEquals(1, xmp.split("<pdfuaid:part").length - 1, xmp);
        }
    }

    /**
     * Puts an empty CIDSet stream into the descendant font descriptor of an embedded Type 0 font
     * and expects the fix to count and remove exactly that one.
     */
    @Test
    void cidSetRemovedFromType0Font() throws Exception {
        TestPdf t = new TestPdf();
        PDPage p = t.page("");
        PDType0Font font;
        // The TrueType file comes from PDFBox's bundled resources, so the test needs no font file
        // of its own; embedSubset false loads the whole font.
        try (InputStream ttf = PDDocument.class.getResourceAsStream(
                "/org/apache/pdfbox/resources/ttf/LiberationSans-Regular.ttf")) {
            font = PDType0Font.load(t.doc, ttf, false);
        }
        font.getDescendantFont().getFontDescriptor().getCOSObject()
                .setItem(COSName.CID_SET, new PDStream(t.doc));
        // Registering the font under F2 in the page resources lets the test look it up again by
        // that name after reloading.
        p.getResources().put(COSName.getPDFName("F2"), font);
        String out = fix(t.save(dir, "ein.pdf"));
        assertTrue(out.contains("CIDSet streams removed: 1"), out);
        try (PDDocument d = output()) {
            PDType0Font f = (PDType0Font) d.getPage(0).getResources().getFont(COSName.getPDFName("F2"));
            assertFalse(f.getDescendantFont().getFontDescriptor().getCOSObject().containsKey(COSName.CID_SET));
        }
    }

    @Test
    void linkAnnotationsGetContents() throws Exception {
        TestPdf t = new TestPdf();
        PDPage p = t.page("");
        // Three links cover the cases: a URI action, a GoTo action, and one that already has
        // Contents. A count of 2 with the third text unchanged shows that existing Contents are
        // kept, while the other two receive the URI and a fixed internal-link phrase.
        PDAnnotationLink web = new PDAnnotationLink(), intern = new PDAnnotationLink(), own = new PDAnnotationLink();
        PDActionURI uri = new PDActionURI();
        uri.setURI("https://example.org/");
        web.setAction(uri);
        intern.setAction(new PDActionGoTo());
        own.setContents("Eigener Text");
        p.getAnnotations().addAll(List.of(web, intern, own));
        String out = fix(t.save(dir, "ein.pdf"));
        assertTrue(out.contains("Link annotations given a description (Contents): 2"), out);
        try (PDDocument d = output()) {
            List<PDAnnotation> a = d.getPage(0).getAnnotations();
            assertEquals("https://example.org/", a.get(0).getContents());
            assertEquals("Interner Verweis", a.get(1).getContents());
            assertEquals("Eigener Text", a.get(2).getContents());
        }
    }

    /**
     * Builds a tagged page whose only structure is one P holding MCID 0, plus a link annotation
     * that no structure element references.
     */
    @Test
    void orphanLinkWrappedInLinkElement() throws Exception {
        TestPdf t = TestPdf.tagged("de");
        PDPage p = t.page("/P <</MCID 0>> BDC " + TestPdf.text(100, "Text") + "EMC");
        t.mcid(t.elem(t.top, "P", p), p, 0);
        PDAnnotationLink link = new PDAnnotationLink();
        link.setRectangle(new PDRectangle(10, 10, 50, 20));
        p.getAnnotations().add(link);
        String out = fix(t.save(dir, "ein.pdf"));
        assertTrue(out.contains("Orphaned link annotations wrapped in Link elements: 1"), out);
        try (PDDocument d = output()) {
            PDStructureTreeRoot root = d.getDocumentCatalog().getStructureTreeRoot();
            COSDictionary annot = d.getPage(0).getAnnotations().get(0).getCOSObject();
            // The page already holds ParentTree key 0 and save set ParentTreeNextKey to 1, so the
            // orphan annotation is expected to take key 1 as its StructParent.
            assertEquals(1, annot.getInt(COSName.STRUCT_PARENT));
            // The new Link element is expected as the second child of Document, after the existing
            // P.
            PDStructureElement linkElem = kid(kid(root, 0), 1);
            assertEquals("Link", linkElem.getStructureType());
            // The Link's K is a single OBJR dictionary, and assertSame requires its Obj to be the
            // very annotation dictionary loaded from the page.
            COSDictionary objr = (COSDictionary) linkElem.getCOSObject().getDictionaryObject(COSName.K);
            assertEquals(COSName.getPDFName("OBJR"), objr.getCOSName(COSName.TYPE));
            assertSame(annot, objr.getDictionaryObject(COSName.getPDFName("Obj")));
            // Flat Nums array after the fix: indexes 0 and 1 hold key 0 and the page's MCID array,
            // and indexes 2 and 3 hold the new key 1 and the Link element it maps to, which moves
            // the next key to 2.
            COSArray nums = (COSArray) root.getCOSObject().getCOSDictionary(COSName.PARENT_TREE)
                    .getDictionaryObject(COSName.NUMS);
            assertEquals(1, nums.getInt(2));
            assertSame(linkElem.getCOSObject(), nums.getObject(3));
            assertEquals(2, root.getParentTreeNextKey());
        }
    }

    /**
     * Builds a table with one TR holding two TH cells, the first with no attributes and the second
     * with Scope Row; only the first should receive Column, hence the count of 1.
     */
    @Test
    void thWithoutScopeGetsColumn() throws Exception {
        TestPdf t = TestPdf.tagged("de");
        PDPage p = t.page("");
        PDStructureElement tr = t.elem(t.elem(t.top, "Table", p), "TR", p);
        t.elem(tr, "TH", p);
        PDTableAttributeObject row = new PDTableAttributeObject();
        row.setScope(PDTableAttributeObject.SCOPE_ROW);
        t.elem(tr, "TH", p).addAttribute(row);
        String out = fix(t.save(dir, "ein.pdf"));
        assertTrue(out.contains("TH cells given a Scope attribute: 1"), out);
        try (PDDocument d = output()) {
            PDStructureElement outTr = kid(kid(kid(d.getDocumentCatalog().getStructureTreeRoot(), 0), 0), 0);
            assertEquals("Column", scopes(kid(outTr, 0)));
            assertEquals("Row", scopes(kid(outTr, 1)));
        }
    }

    /**
     * Concatenates the Scope of every attribute object on the cell, so an added duplicate would
     * show as ColumnColumn or RowColumn instead of passing; every attribute must be a table
     * attribute, or the cast fails.
     */
    private static String scopes(PDStructureElement th) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < th.getAttributes().size(); i++)
            sb.append(((PDTableAttributeObject) th.getAttributes().getObject(i)).getScope());
        return sb.toString();
    }

    /**
     * The page has a path before any marked content, a path inside the MCID 0 block, an MCID 1
     * block that no structure element claims, and two form XObjects. Fm0 holds only a path, while
     * Fm1 holds its own marked content followed by a path.
     */
    @Test
    void untaggedPathsBecomeArtifacts() throws Exception {
        TestPdf t = TestPdf.tagged("de");
        PDPage p = t.page("0 0 m 50 50 l S "
                + "/P <</MCID 0>> BDC " + TestPdf.text(100, "Text") + "5 5 m 6 6 l S EMC "
                + "/P <</MCID 1>> BDC " + TestPdf.text(80, "Waise") + "EMC "
                + "/Fm0 Do /Fm1 Do");
        t.mcid(t.elem(t.top, "P", p), p, 0);
        p.getResources().put(COSName.getPDFName("Fm0"), t.form("0 0 m 9 9 l S"));
        p.getResources().put(COSName.getPDFName("Fm1"), t.form("/P <</MCID 2>> BDC EMC 1 1 m 2 2 l S"));
        // Seite ohne StructParents: ohne ParentTree-Bindung bleiben ihre MCID-Bloecke getaggt
        PDPage p2 = t.page("/P <</MCID 0>> BDC " + TestPdf.text(100, "Zweite") + "EMC");
        // page() already assigned key 1 and an empty ParentTree array, so removing StructParents
        // afterwards leaves that array in the tree but no longer bound to this page.
        p2.getCOSObject().removeItem(COSName.STRUCT_PARENTS);
        String out = fix(t.save(dir, "ein.pdf"));
        assertTrue(out.contains("Untagged vector paths wrapped as artifacts: 4"), out);
        try (PDDocument d = output()) {
            PDPage page = d.getPage(0);
            String c = norm(page.getContents().readAllBytes());
            // The leading path gets its own Artifact block, while the path inside the MCID 0 block
            // stays as it is because it is already tagged.
            assertTrue(c.startsWith("/Artifact BMC 0 0 m 50 50 l S EMC /P <</MCID 0>> BDC"), c);
            assertTrue(c.contains("(Text) Tj ET 5 5 m 6 6 l S EMC /Artifact BMC BT"), c);
            // The unclaimed MCID 1 block is expected to turn into an Artifact block, so its MCID
            // disappears from the stream.
            assertFalse(c.contains("MCID 1"), c);
            // Fm0 has no marked content of its own, so its Do is wrapped on the page and its
            // stream stays unchanged; Fm1 has marked content, so its Do stays bare and only the
            // path inside the form is wrapped.
            assertTrue(c.endsWith("(Waise) Tj ET EMC /Artifact BMC /Fm0 Do EMC /Fm1 Do"), c);
            String fm0 = norm(((PDFormXObject) page.getResources()
                    .getXObject(COSName.getPDFName("Fm0"))).getContents().readAllBytes());
            assertEquals("0 0 m 9 9 l S", fm0);
            String fm1 = norm(((PDFormXObject) page.getResources()
                    .getXObject(COSName.getPDFName("Fm1"))).getContents().readAllBytes());
            assertEquals("/P <</MCID 2>> BDC EMC /Artifact BMC 1 1 m 2 2 l S EMC", fm1);
            assertTrue(norm(d.getPage(1).getContents().readAllBytes()).startsWith("/P <</MCID 0>> BDC"));
        }
    }

    /**
     * Decodes the bytes as ISO-8859-1, so every byte maps to one char, then collapses whitespace
     * runs and drops spaces just inside dictionary brackets; assertions can then compare operator
     * sequences regardless of line breaks.
     */
    private static String norm(byte[] content) {
        return new String(content, StandardCharsets.ISO_8859_1).replaceAll("\\s+", " ")
                .replace("<< ", "<<").replace(" >>", ">>").trim();
    }

    /**
     * Catalog language de-DE against a Document element set to en-US; the report line and the
     * reloaded element show the root taking the catalog's value.
     */
    @Test
    void rootLanguageFollowsCatalog() throws Exception {
        TestPdf t = TestPdf.tagged("de-DE");
        t.page("");
        t.top.setLanguage("en-US");
        String out = fix(t.save(dir, "ein.pdf"));
        assertTrue(out.contains("  Document: Lang en-US → de-DE"), out);
        assertTrue(out.contains("Root language of the tag structure corrected: 1"), out);
        try (PDDocument d = output()) {
            assertEquals("de-DE", kid(d.getDocumentCatalog().getStructureTreeRoot(), 0).getLanguage());
        }
    }

    /**
     * Fliesstext maps to Absatz, which maps to P. The element must end up typed P directly, which
     * shows that the chain is followed through both steps and counted as one flattened mapping.
     */
    @Test
    void roleMapFlattenedOverTwoSteps() throws Exception {
        TestPdf t = TestPdf.tagged("de");
        PDPage p = t.page("");
        t.elem(t.top, "Fliesstext", p);
        t.root.setRoleMap(Map.of("Fliesstext", "Absatz", "Absatz", "P"));
        String out = fix(t.save(dir, "ein.pdf"));
        assertTrue(out.contains("Role mappings flattened (style names -> standard tags): 1"), out);
        try (PDDocument d = output()) {
            assertEquals("P", kid(kid(d.getDocumentCatalog().getStructureTreeRoot(), 0), 0).getStructureType());
        }
    }

    /**
     * Four paragraphs: MCID 0 sits in a Span under a P, and MCIDs 1 to 3 each get their own P, the
     * last already set to de-AT.
     */
    @Test
    void languagesFromTsv() throws Exception {
        TestPdf t = TestPdf.tagged("de");
        PDPage p = t.page("/P <</MCID 0>> BDC " + TestPdf.text(150, "Hello world again") + "EMC "
                + "/P <</MCID 1>> BDC " + TestPdf.text(130, "Bonjour tout le monde") + "EMC "
                + "/P <</MCID 2>> BDC " + TestPdf.text(110, "Oui") + "EMC "
                + "/P <</MCID 3>> BDC " + TestPdf.text(90, "Keine Zuordnung") + "EMC");
        // MCID 0 liegt in einem Span: der innerste Treffer gewinnt, das P bleibt ohne Lang
        t.mcid(t.elem(t.elem(t.top, "P", p), "Span", p), p, 0);
        for (int i = 1; i < 4; i++) t.mcid(t.elem(t.top, "P", p), p, i);
        kid(t.top, 3).setLanguage("de-AT");
        File tsv = new File(dir, "sprachen.tsv");
        // Each line is language, tab, text. The first line differs from the page text only in
        // punctuation, and the second line has no tab at all.
        Files.writeString(tsv.toPath(), "en\tHello, world - again!\nBonjour tout le monde\nfr\tOui\n");
        String out = fix(t.save(dir, "ein.pdf"), tsv.getPath());
        // Only the Span gains a language. The P with Bonjour, the P with Oui, the de-AT paragraph
        // and the Document element all stay as they were.
        assertTrue(out.contains("Language changes tagged (Lang): 1"), out);
        try (PDDocument d = output()) {
            PDStructureElement doc = kid(d.getDocumentCatalog().getStructureTreeRoot(), 0);
            assertNull(kid(doc, 0).getLanguage());
            assertEquals("en", kid(kid(doc, 0), 0).getLanguage());
            assertNull(kid(doc, 1).getLanguage());
            assertNull(kid(doc, 2).getLanguage());
            assertEquals("de-AT", kid(doc, 3).getLanguage());
            assertNull(doc.getLanguage());
        }
    }

    /**
     * Passes an empty string as the TSV argument so the properties file becomes the fourth
     * argument. The file overrides only fix.cidSets, and the TH line still shows the built-in
     * English text, so keys that are not listed fall back.
     */
    @Test
    void propertiesReplaceMessages() throws Exception {
        TestPdf t = new TestPdf();
        t.page("");
        File props = new File(dir, "sprache.properties");
        Files.writeString(props.toPath(), "fix.cidSets=CIDSet-Ströme entfernt: {n}\n");
        try {
            String out = fix(t.save(dir, "ein.pdf"), "", props.getPath());
            assertTrue(out.contains("CIDSet-Ströme entfernt: 0"), out);
            assertTrue(out.contains("TH cells given a Scope attribute: 0"), out);
        } finally {
            // strings is static on TagAllyFix, so the loaded override would carry into later tests
            // in the same JVM unless it is cleared here.
            TagAllyFix.strings.clear();
        }
    }

    /**
     * An untagged single-page PDF still runs every step: exactly eight report lines end in ": 0",
     * the save path is printed, and the PDF/UA identifier is added even without a structure tree.
     */
    @Test
    void untaggedPdfRunsThroughWithZeroCounts() throws Exception {
        TestPdf t = new TestPdf();
        t.page("");
        String out = fix(t.save(dir, "ein.pdf"));
        // \R matches any line break, so the count holds for both \n and \r\n output; the split
        // yields one piece more than the number of matches.
        assertEquals(8, out.split(": 0\\R").length - 1, out);
        assertTrue(out.contains("Saved: " + new File(dir, "aus.pdf").getPath()), out);
        try (PDDocument d = output()) {
            String xmp = xmp(d);
            assertTrue(xmp.contains(">1</pdfuaid:part>"), xmp);
        }
    }
}
