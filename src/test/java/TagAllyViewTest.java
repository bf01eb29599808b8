/*
 * Runs TagAllyView once over a two-page tagged PDF and checks the generated HTML and the console
 * summary from several angles. The @BeforeAll method builds the document, runs the program with a
 * properties override, and stores the printed output and the HTML in static fields that the tests
 * only read. Page one holds a heading, a paragraph with an inline Span and Link, a one-row table,
 * a French paragraph and four figures; page two holds a role-mapped style tag. The row helper cuts
 * out the row around a given text so that assertions stay local to it.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.documentinterchange.logicalstructure.PDStructureElement;
import org.apache.pdfbox.pdmodel.documentinterchange.taggedpdf.PDLayoutAttributeObject;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** TagAllyView zählt in statischen Feldern: die Ansicht läuft einmal für die ganze Klasse. */
class TagAllyViewTest {

    @TempDir
    static File dir;
    static String out, html;

    @BeforeAll
    static void view() throws Exception {
        // Catalog language de-DE against Document en-GB sets up the root conflict that the
        // language test looks for.
        TestPdf t = TestPdf.tagged("de-DE");
        t.top.setLanguage("en-GB");
        // Each block carries a distinct MCID from 0 to 8. MCID 7 paints the image XObject scaled
        // to 20 by 20 at 10,10, and MCID 8 draws a filled blue rectangle and curve with no image
        // at all.
        PDPage p1 = t.page("/H1 <</MCID 0>> BDC " + TestPdf.text(185, "Heading") + "EMC "
                + "/P <</MCID 1>> BDC " + TestPdf.text(170, "Some text ") + "EMC "
                + "/Span <</MCID 2>> BDC " + TestPdf.text(160, "inline") + "EMC "
                + "/Link <</MCID 3>> BDC " + TestPdf.text(150, "here") + "EMC "
                + "/TH <</MCID 4>> BDC " + TestPdf.text(140, "Head") + "EMC "
                + "/TD <</MCID 5>> BDC " + TestPdf.text(130, "Cell") + "EMC "
                + "/P <</MCID 6>> BDC " + TestPdf.text(120, "Bonjour") + "EMC "
                + "/Figure <</MCID 7>> BDC q 20 0 0 20 10 10 cm /Im0 Do Q EMC "
                + "/Figure <</MCID 8>> BDC 0 0 1 rg 150 100 20 20 re 150 150 m 150 190 190 190 v f EMC");
        // Fliesstext is not a standard tag; the role map below turns it into P, which the
        // reading-order test expects in the tag chip.
        PDPage p2 = t.page("/Fliesstext <</MCID 0>> BDC " + TestPdf.text(150, "Second page") + "EMC");
        BufferedImage img = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
        p1.getResources().put(COSName.getPDFName("Im0"), LosslessFactory.createFromImage(t.doc, img));
        t.root.setRoleMap(Map.of("Fliesstext", "P"));

        // elem appends, so the order of these calls is the order of children under Document, and
        // that order matches the page order the reading-order test checks.
        t.mcid(t.elem(t.top, "H1", p1), p1, 0);
        PDStructureElement para = t.elem(t.top, "P", p1);
        t.mcid(para, p1, 1);
        t.mcid(t.elem(para, "Span", p1), p1, 2);
        t.mcid(t.elem(para, "Link", p1), p1, 3);
        PDStructureElement tr = t.elem(t.elem(t.top, "Table", p1), "TR", p1);
        t.mcid(t.elem(tr, "TH", p1), p1, 4);
        t.mcid(t.elem(tr, "TD", p1), p1, 5);
        PDStructureElement fr = t.elem(t.top, "P", p1);
        fr.setLanguage("fr");
        t.mcid(fr, p1, 6);
        PDStructureElement photo = t.elem(t.top, "Figure", p1);
        photo.setAlternateDescription("Foto");
        t.mcid(photo, p1, 7);
        PDStructureElement chart = t.elem(t.top, "Figure", p1);
        chart.setAlternateDescription("Diagramm");
        t.mcid(chart, p1, 8);
        // This Figure has no marked content; its only location is the Layout BBox attribute, yet
        // the figure test still expects an image for it.
        PDStructureElement frame = t.elem(t.top, "Figure", p1);
        frame.setAlternateDescription("Rahmen");
        PDLayoutAttributeObject layout = new PDLayoutAttributeObject();
        layout.setBBox(new PDRectangle(50, 50, 40, 40));
        frame.addAttribute(layout);
        // A fourth Figure with neither alt text nor content; it produces the MISSING box and the
        // count of one figure without alt.
        t.elem(t.top, "Figure", p1);
        t.mcid(t.elem(t.top, "Fliesstext", p2), p2, 0);

        File props = new File(dir, "sprache.properties");
        // Overrides only view.docType; the footer and the console summary keep their built-in
        // text.
        Files.writeString(props.toPath(), "view.docType=Struktur-Ansicht (Tag-Baum)\n");
        File htmlFile = new File(dir, "ansicht.html");
        out = TestPdf.run(TagAllyView::main, t.save(dir, "ein.pdf").getPath(), htmlFile.getPath(), props.getPath());
        html = Files.readString(htmlFile.toPath(), StandardCharsets.UTF_8);
    }

    /** Die Zeile (row-div) der Ansicht, in der text steht. */
    private static String row(String text) {
        // Takes the first occurrence of text, then cuts from the nearest preceding row opening to
        // the first closing pair after it; the +12 is the length of "</div></div>", so the marker
        // is included.
        int at = html.indexOf(text);
        assertTrue(at >= 0, text + " fehlt in " + html);
        return html.substring(html.lastIndexOf("<div class=\"row\">", at), html.indexOf("</div></div>", at) + 12);
    }

    @Test
    void rowsInReadingOrder() {
        // Compares the positions of the first match of each text, so the rows must follow
        // structure order across both pages. Only the Heading and Second page rows carry page
        // chips, which gives exactly two.
        int h = html.indexOf(">Heading<"), p = html.indexOf("Some text"), th = html.indexOf(">Head<"),
                td = html.indexOf(">Cell<"), second = html.indexOf("Second page");
        assertTrue(0 < h && h < p && p < th && th < td && td < second, html);
        assertTrue(row("Heading").contains("<span class=\"tag t-H1\">H1</span>"));
        assertTrue(row("Some text").contains("<span class=\"tag t-P\">P</span>"));
        // Span and Link text join the paragraph's own text in one row, and the link text is marked
        // by its class.
        assertTrue(row("Some text").contains("Some text inline<span class=\"linktext\">here</span>"), html);
        assertTrue(html.contains("<div class=\"rail r-Table\"><span>Table</span></div>"));
        assertTrue(html.contains("<div class=\"rail r-TR\"><span>TR</span></div>"));
        assertTrue(row(">Head<").contains("t-TH"));
        assertTrue(row("Heading").contains("<span class=\"pgchip\">p. 1</span>"));
        assertTrue(row("Second page").contains("<span class=\"tag t-P\">P</span><div class=\"content x-P\">"
                + "<span class=\"pgchip\">p. 2</span>"), html);
        assertEquals(2, html.split("class=\"pgchip\"").length - 1);
    }

    @Test
    void languageBadgeAndRootConflict() {
        // Only the fr paragraph gets a badge. The warning quotes both languages with HTML-escaped
        // quotes.
        assertTrue(row("Bonjour").contains("<span class=\"langbadge\">fr</span>"));
        assertFalse(row("Heading").contains("langbadge"));
        assertTrue(html.contains("<p class=\"warn\">! Language conflict: the tag structure declares"
                + " &quot;en-GB&quot; at its top level while the document language is &quot;de-DE&quot;"), html);
    }

    @Test
    void figuresWithAltTextAndPictures() {
        // The JPEG data URI must appear for the image figure, the vector-drawn figure and the
        // BBox-only figure, while the figure without alt shows the MISSING box and no image.
        String img = "<img class=\"figimg\" src=\"data:image/jpeg;base64,";
        assertTrue(row("Foto").contains(img), html);
        assertTrue(row("Diagramm").contains(img), html);
        assertTrue(row("Rahmen").contains(img), html);
        assertTrue(row("Foto").contains("<div class=\"altbox\"><b>Alt</b> Foto</div>"));
        String missing = row("MISSING");
        assertTrue(missing.contains("<div class=\"altbox miss\"><b>Alt</b> MISSING</div>"));
        assertFalse(missing.contains("<img"));
    }

    @Test
    void countsPrintedAndInFooter() {
        assertTrue(out.contains("Structure view: " + new File(dir, "ansicht.html").getAbsolutePath()), out);
        // Counts one H1, four Figure elements with one lacking alt, one Table and one Link; the
        // console line and the footer word the missing alt differently.
        assertTrue(out.contains("Elements: 1 headings - 4 figures (1 without alt) - 1 tables - 1 links"), out);
        assertTrue(html.contains("<footer>Generated by TagAlly Pro - 1 headings - 4 figures (1 without alt text)"
                + " - 1 tables - 1 links</footer>"), html);
        assertTrue(html.contains("<div class=\"doctype\">Struktur-Ansicht (Tag-Baum)</div>"), html);
    }
}
