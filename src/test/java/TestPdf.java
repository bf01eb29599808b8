/*
 * Builds small in-memory PDFs for the tests and runs the command-line programs with captured
 * output. tagged creates the structure root and a Document element. page appends a page and, when
 * a root exists, reserves the next ParentTree key with an empty array. elem and mcid grow the tree
 * and fill those arrays, and save turns the arrays into the ParentTree and writes the file. save
 * also closes the document, so it must be the last call on an instance.
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNull;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.documentinterchange.logicalstructure.PDStructureElement;
import org.apache.pdfbox.pdmodel.documentinterchange.logicalstructure.PDStructureNode;
import org.apache.pdfbox.pdmodel.documentinterchange.logicalstructure.PDStructureTreeRoot;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;

/**
 * Gemeinsamer Baukasten der Tests: baut kleine (getaggte) PDFs mit PDFBox und
 * startet die Programme wie ein Nutzer, mit mitgeschnittener Konsolenausgabe.
 */
class TestPdf {

    /**
     * The one document every helper writes into; save closes it.
     */
    final PDDocument doc = new PDDocument();
    /**
     * Null for untagged PDFs; page and save check it to decide whether to maintain StructParents
     * and the ParentTree.
     */
    PDStructureTreeRoot root;
    /** Oberstes Element unter der Strukturwurzel (Document). */
    PDStructureElement top;
    /** ParentTree-Werte je Seite (Schlüssel = StructParents): MCID -> Element. */
    final List<COSArray> parents = new ArrayList<>();

    /** Getaggte PDF mit Katalogsprache und einem Document-Element. */
    static TestPdf tagged(String lang) {
        TestPdf t = new TestPdf();
        t.doc.getDocumentCatalog().setLanguage(lang);
        t.root = new PDStructureTreeRoot();
        t.doc.getDocumentCatalog().setStructureTreeRoot(t.root);
        // A null page leaves the Document element without a Pg entry.
        t.top = t.elem(t.root, "Document", null);
        return t;
    }

    /** Neue Seite 200 x 200 mit Helvetica als /F1 und dem Inhaltsstrom content. */
    PDPage page(String content) throws IOException {
        PDPage p = new PDPage(new PDRectangle(200, 200));
        p.setResources(new PDResources());
        p.getResources().put(COSName.getPDFName("F1"), new PDType1Font(Standard14Fonts.FontName.HELVETICA));
        PDStream s = new PDStream(doc);
        try (OutputStream os = s.createOutputStream()) {
            // ISO-8859-1 writes each char as exactly one byte, matching the single-byte operators
            // and text in the test streams.
            os.write(content.getBytes(StandardCharsets.ISO_8859_1));
        }
        p.setContents(s);
        doc.addPage(p);
        // The StructParents key is the index of the array added for it, so keys run 0, 1, 2 in
        // page order; the second page of a tagged PDF gets key 1.
        if (root != null) {
            p.setStructParents(parents.size());
            parents.add(new COSArray());
        }
        return p;
    }

    /** Form-XObject mit dem Inhaltsstrom content. */
    PDFormXObject form(String content) throws IOException {
        PDFormXObject f = new PDFormXObject(doc);
        f.setBBox(new PDRectangle(200, 200));
        try (OutputStream os = f.getCOSObject().createOutputStream()) {
            os.write(content.getBytes(StandardCharsets.ISO_8859_1));
        }
        return f;
    }

    /** Textzeile an der Höhe y, als Inhaltsstrom-Operatoren. */
    static String text(int y, String s) {
        // Places text 10 units from the left at height y in 10-point F1. s goes between
        // parentheses unescaped, so it must not contain parentheses or backslashes.
        return "BT /F1 10 Tf 10 " + y + " Td (" + s + ") Tj ET ";
    }

    PDStructureElement elem(PDStructureNode parent, String type, PDPage page) {
        // Creates the element with its parent link and appends it, so children appear in call
        // order.
        PDStructureElement e = new PDStructureElement(type, parent);
        if (page != null) e.setPage(page);
        parent.appendKid(e);
        return e;
    }

    /** Gibt e die MCID der Seite als Kind und trägt sie im ParentTree ein. */
    void mcid(PDStructureElement e, PDPage page, int mcid) {
        // Pads the page's ParentTree array with nulls up to mcid, then stores e at that index; for
        // example, mcid 3 on a fresh page gives [null, null, null, e]. The page must have a
        // StructParents key from page(), or the list lookup fails.
        e.appendKid(mcid);
        COSArray arr = parents.get(page.getStructParents());
        while (arr.size() <= mcid) arr.add(COSNull.NULL);
        arr.set(mcid, e);
    }

    File save(File dir, String name) throws IOException {
        if (root != null) {
            // Builds a flat Nums array of key and array pairs, so two pages give [0, arr0, 1,
            // arr1]. ParentTreeNextKey is set to the page count, so new keys start after the last.
            COSArray nums = new COSArray();
            for (int i = 0; i < parents.size(); i++) {
                nums.add(COSInteger.get(i));
                nums.add(parents.get(i));
            }
            COSDictionary pt = new COSDictionary();
            pt.setItem(COSName.NUMS, nums);
            root.getCOSObject().setItem(COSName.PARENT_TREE, pt);
            root.setParentTreeNextKey(parents.size());
        }
        File f = new File(dir, name);
        doc.save(f);
        // After closing, the instance cannot be reused; tests reopen the saved file through Loader
        // instead.
        doc.close();
        return f;
    }

    /**
     * Matches a static main method, so run can take TagAllyFix::main and TagAllyView::main as
     * method references.
     */
    interface Main {
        void main(String[] args) throws Exception;
    }

    /** Startet ein Programm und gibt zurück, was es auf System.out schreibt. */
    static String run(Main program, String... args) throws Exception {
        // Swaps System.out for an autoflushing UTF-8 stream backed by a byte buffer and restores
        // the old stream in finally, even when main throws. It then decodes the buffer as UTF-8,
        // which keeps the arrow and umlauts in the reports intact.
        PrintStream old = System.out;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bos, true, StandardCharsets.UTF_8));
        try {
            program.main(args);
        } finally {
            System.setOut(old);
        }
        return bos.toString(StandardCharsets.UTF_8);
    }
}
