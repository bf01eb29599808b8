/*
 * Runs TagAllyView on a one-page PDF without a structure tree and checks that all summary counts
 * are zero and that the HTML carries the untagged warning.
 */
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Eigene Klasse (und damit eigene JVM), weil TagAllyView in statischen Feldern zählt. */
class TagAllyViewUntaggedTest {

    @Test
    void untaggedPdfGivesWarning(@TempDir File dir) throws Exception {
        // new TestPdf() without tagged() leaves root null, so page() sets no StructParents and
        // save() writes no structure tree.
        TestPdf t = new TestPdf();
        t.page(TestPdf.text(100, "Ohne Tags"));
        File html = new File(dir, "ansicht.html");
        String out = TestPdf.run(TagAllyView::main, t.save(dir, "ein.pdf").getPath(), html.getPath());
        assertTrue(out.contains("Elements: 0 headings - 0 figures (0 without alt) - 0 tables - 0 links"), out);
        assertTrue(Files.readString(html.toPath(), StandardCharsets.UTF_8).contains(
                "<p class=\"warn\">This PDF contains no tag structure (it is not a tagged PDF).</p>"));
    }
}
