import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import javax.imageio.ImageIO;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.documentinterchange.logicalstructure.PDAttributeObject;
import org.apache.pdfbox.pdmodel.documentinterchange.logicalstructure.PDMarkedContentReference;
import org.apache.pdfbox.pdmodel.documentinterchange.logicalstructure.PDStructureElement;
import org.apache.pdfbox.pdmodel.documentinterchange.logicalstructure.PDStructureTreeRoot;
import org.apache.pdfbox.pdmodel.documentinterchange.markedcontent.PDMarkedContent;
import org.apache.pdfbox.pdmodel.documentinterchange.taggedpdf.PDLayoutAttributeObject;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFMarkedContentExtractor;
import org.apache.pdfbox.text.TextPosition;

/**
 * Erzeugt eine SEHEND-Ansicht der getaggten PDF: die Struktur als Baum, so wie
 * ein Screenreader sie "durchlaeuft" - ohne die PDF in einem Screenreader oeffnen
 * zu muessen. Zeigt Rollen, Lesereihenfolge, Sprachwechsel und Alternativtexte.
 *
 *   java TagAllyView eingabe.pdf ausgabe.html [sprache.properties]
 */
public class TagAllyView {

    // MCID -> Text pro Seite, MCID -> Bild, MCID -> BBox, Seitennummern (werden gesammelt)
    static Map<COSBase, Map<Integer, StringBuilder>> textByPage = new LinkedHashMap<>();
    /**
     * All state is static and never reset, so one conversion runs per process. Per-page maps are
     * keyed by the page's COS object so that structure elements can find their page through
     * getPage().getCOSObject().
     */
    static Map<COSBase, Map<Integer, String>> imageByPage = new LinkedHashMap<>();
    static Map<COSBase, Map<Integer, float[]>> vecByPage = new LinkedHashMap<>();
    static Map<COSBase, Integer> pageNumber = new HashMap<>();
    static Map<COSBase, PDPage> pageByKey = new HashMap<>();
    static Map<COSBase, BufferedImage> renderedPage = new HashMap<>();
    static PDFRenderer renderer;
    static Map<String,Object> roleMap = new HashMap<>();
    static String docLang = ""; static String baseLang = ""; static String rootLangConflict = null;
    static int figures=0, figuresNoAlt=0, headings=0, links=0, tables=0;
    static int lastShownPage = -1;
    static Properties STR = new Properties();
    static String s(String k,String d){ String v=STR.getProperty(k); return v==null?d:v; }
    /**
     * Pairs of name and value fill {name} placeholders; an unpaired trailing argument is ignored.
     * Example: s("view.pageChip","p. {n}","n",3) gives "p. 3".
     */
    static String s(String k,String d,Object... kv){ String v=s(k,d); for(int i=0;i+1<kv.length;i+=2) v=v.replace("{"+kv[i]+"}",String.valueOf(kv[i+1])); return v; }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) { System.err.println("Nutzung: TagAllyView eingabe.pdf ausgabe.html [sprache.properties]"); System.exit(2); }
        File in = new File(args[0]); File out = new File(args[1]);
        // If the language file cannot be read, the built-in English defaults are used.
        if (args.length > 2) { try (java.io.Reader r = new java.io.InputStreamReader(new java.io.FileInputStream(args[2]), java.nio.charset.StandardCharsets.UTF_8)) { STR.load(r); } catch (Exception ignore) {} }

        try (PDDocument doc = Loader.loadPDF(in)) {
            docLang = doc.getDocumentCatalog().getLanguage()==null ? "" : doc.getDocumentCatalog().getLanguage();
            renderer = new PDFRenderer(doc);
            int n=1;
            for (PDPage page : doc.getPages()) {
                pageNumber.put(page.getCOSObject(), n++);
                pageByKey.put(page.getCOSObject(), page);
                PDFMarkedContentExtractor ex = new PDFMarkedContentExtractor();
                ex.processPage(page);
                Map<Integer,StringBuilder> tmap = new HashMap<>();
                for (PDMarkedContent mc : ex.getMarkedContents()) collectText(mc, tmap);
                textByPage.put(page.getCOSObject(), tmap);
                ImageGrabber ig = new ImageGrabber(page);
                // Errors while grabbing images are ignored; images and boxes collected up to that
                // point are kept.
                try { ig.processPage(page); } catch (Exception ignore) {}
                imageByPage.put(page.getCOSObject(), ig.images);
                vecByPage.put(page.getCOSObject(), ig.vec);
            }

            PDStructureTreeRoot root = doc.getDocumentCatalog().getStructureTreeRoot();
            StringBuilder body = new StringBuilder();
            if (root == null) {
                body.append("<p class=\"warn\">").append(esc(s("view.noStructure", "This PDF contains no tag structure (it is not a tagged PDF)."))).append("</p>");
            } else {
                if (root.getRoleMap()!=null) roleMap = root.getRoleMap();
                baseLang = docLang;
                // The last top-level element with a language becomes the base language. A conflict
                // is noted when it differs from the catalog language, case-insensitively. This
                // includes the case where the catalog has no language at all.
                for (Object k : root.getKids()) if (k instanceof PDStructureElement) {
                    String kl = ((PDStructureElement)k).getLanguage();
                    if (kl!=null && !kl.isEmpty()) { baseLang = kl; if (!kl.equalsIgnoreCase(docLang)) rootLangConflict = kl; }
                }
                for (Object kid : root.getKids()) render(kid, null, body, baseLang);
            }
            // Written as UTF-8 to match the charset declared in the HTML head.
            Files.write(out.toPath(), wrap(in.getName(), body.toString()).getBytes(StandardCharsets.UTF_8));
            System.out.println(s("view.saved","Structure view: {file}","file",out.getAbsolutePath()));
            System.out.println(s("view.stats","Elements: {headings} headings - {figures} figures ({noAlt} without alt) - {tables} tables - {links} links","headings",headings,"figures",figures,"noAlt",figuresNoAlt,"tables",tables,"links",links));
        }
    }

    // ---- sammelt Bilddaten je MCID (MCID -> Data-URI) und Bboxen gezeichneter Vektorpfade ----
    static class ImageGrabber extends org.apache.pdfbox.contentstream.PDFGraphicsStreamEngine {
        Map<Integer,String> images = new HashMap<>();
        Map<Integer,float[]> vec = new HashMap<>(); // MCID -> {x0,y0,x1,y1} aller gezeichneten Vektorobjekte
        float[] pending = null;
        java.awt.geom.Point2D.Float lastPoint = new java.awt.geom.Point2D.Float(0,0); // zuletzt gesetzter Pfadpunkt (fuer den v-Operator)
        void mark(float x, float y){ lastPoint.setLocation(x,y); if(pending==null) pending=new float[]{Float.MAX_VALUE,Float.MAX_VALUE,-Float.MAX_VALUE,-Float.MAX_VALUE}; if(x<pending[0]) pending[0]=x; if(y<pending[1]) pending[1]=y; if(x>pending[2]) pending[2]=x; if(y>pending[3]) pending[3]=y; }
        /**
         * Painted paths covering more than 35% of the crop box are dropped, so page backgrounds
         * and frames do not inflate a figure's box. Example: a 595x842 page has an area of about
         * 501000; a 500x400 rectangle (200000) is about 0.40 of that and is discarded. If the crop
         * box cannot be read, the check is skipped and the path is kept.
         */
        void commitPaint(){ if(pending==null) return; try{PDRectangle cb=getPage().getCropBox(); float pa=cb.getWidth()*cb.getHeight(); float ba=(pending[2]-pending[0])*(pending[3]-pending[1]); if(pa>0 && ba/pa>0.35f){pending=null;return;}}catch(Exception ign){}
            // ArrayDeque.push adds at the head and iteration starts there, so this picks the
            // innermost enclosing sequence that carries an MCID. Outer MCIDs are used only when no
            // inner one exists.
            Integer key=null; for(Integer m:mcids) if(m>=0){key=m;break;}
            if(key!=null){ float[] cur=vec.computeIfAbsent(key,k->new float[]{Float.MAX_VALUE,Float.MAX_VALUE,-Float.MAX_VALUE,-Float.MAX_VALUE}); cur[0]=Math.min(cur[0],pending[0]); cur[1]=Math.min(cur[1],pending[1]); cur[2]=Math.max(cur[2],pending[2]); cur[3]=Math.max(cur[3],pending[3]); }
            pending=null; }
        java.util.ArrayDeque<Integer> mcids = new java.util.ArrayDeque<>();
        /**
         * BMC, BDC and EMC are registered so the marked-content callbacks below run while the page
         * is processed.
         */
        ImageGrabber(PDPage p){ super(p); addOperator(new org.apache.pdfbox.contentstream.operator.markedcontent.BeginMarkedContentSequence(this)); addOperator(new org.apache.pdfbox.contentstream.operator.markedcontent.BeginMarkedContentSequenceWithProperties(this)); addOperator(new org.apache.pdfbox.contentstream.operator.markedcontent.EndMarkedContentSequence(this)); }
        /**
         * A sequence without an MCID still pushes -1, so every EMC pops the entry of its own
         * BMC/BDC and the stack stays aligned with the nesting.
         */
        public void beginMarkedContentSequence(org.apache.pdfbox.cos.COSName tag, org.apache.pdfbox.cos.COSDictionary props){ int m=-1; if(props!=null) m=props.getInt(org.apache.pdfbox.cos.COSName.MCID,-1); mcids.push(m); }
        /**
         * The isEmpty check keeps a surplus EMC from throwing.
         */
        public void endMarkedContentSequence(){ if(!mcids.isEmpty()) mcids.pop(); }
        public void drawImage(org.apache.pdfbox.pdmodel.graphics.image.PDImage image) {
            Integer key=null; for(Integer m:mcids) if(m>=0){key=m;break;}
            // Only the first image drawn inside an MCID is kept.
            if(key!=null && !images.containsKey(key)) {
                try { BufferedImage bi = image.getImage(); if(bi!=null) images.put(key, toDataUri(bi)); } catch (Exception ignore) {}
            }
        }
        /**
         * a and c are diagonally opposite corners, so marking those two spans the rectangle.
         */
        public void appendRectangle(java.awt.geom.Point2D a, java.awt.geom.Point2D b, java.awt.geom.Point2D c, java.awt.geom.Point2D d){ mark((float)a.getX(),(float)a.getY()); mark((float)c.getX(),(float)c.getY()); }
        public void clip(int i) {} public void moveTo(float x,float y){mark(x,y);} public void lineTo(float x,float y){mark(x,y);} public void curveTo(float a,float b,float c,float d,float e,float f){mark(a,b);mark(c,d);mark(e,f);}
        /**
         * Returns a copy, so callers cannot move lastPoint.
         */
        public java.awt.geom.Point2D getCurrentPoint(){return new java.awt.geom.Point2D.Float(lastPoint.x,lastPoint.y);}
        /**
         * endPath without a paint operator (the clip-only path case) discards the collected
         * points, so clipping paths never enter the vector boxes. Stroke and fill both commit.
         */
        public void closePath(){} public void endPath(){ pending=null; } public void strokePath(){ commitPaint(); } public void fillPath(int i){ commitPaint(); } public void fillAndStrokePath(int i){ commitPaint(); }
        public void shadingFill(org.apache.pdfbox.cos.COSName n){ pending=null; }
    }

    static String toDataUri(BufferedImage bi) throws Exception {
        // auf max. 520 px Breite verkleinern -> kleine HTML-Datei
        int maxW = 520; int w = bi.getWidth(), h = bi.getHeight();
        // Width is capped at 520 px with the aspect ratio kept. Example: 1040x700 becomes 520x350.
        // A very flat image such as 2000x1 keeps a height of 1 instead of 0.
        if (w > maxW) { h = Math.max(1, h * maxW / w); w = maxW; }
        // JPEG has no alpha, so the image is drawn on white. Transparent areas turn white, not
        // black.
        BufferedImage small = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = small.createGraphics(); g.setColor(java.awt.Color.WHITE); g.fillRect(0,0,w,h);
        g.drawImage(bi.getScaledInstance(w,h,Image.SCALE_SMOOTH), 0,0, null); g.dispose();
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        ImageIO.write(small, "jpg", bo);
        return "data:image/jpeg;base64," + Base64.getEncoder().encodeToString(bo.toByteArray());
    }

    // Rendert die Seite (zwischengespeichert) ueber PDFBox und schneidet den angegebenen Bereich aus
    static String cropRegion(COSBase pageKey, float x0,float y0,float x1,float y1) {
        try {
            PDPage page = pageByKey.get(pageKey); Integer pno = pageNumber.get(pageKey);
            if (page==null || pno==null) return null;
            float scale = 1.5f;
            BufferedImage pageImg = renderedPage.get(pageKey);
            // The page is rendered once at scale 1.5 (108 dpi) and cached, so several figures on
            // one page share one render. renderImage takes a zero-based index, so the 1-based page
            // number is reduced by one.
            if (pageImg == null) { pageImg = renderer.renderImage(pno-1, scale); renderedPage.put(pageKey, pageImg); }
            PDRectangle crop = page.getCropBox();
            int X0 = Math.round((x0 - crop.getLowerLeftX()) * scale);
            // PDF y grows upward and image y grows downward, so the top edge y1 is measured from
            // the crop box's upper edge. Example: upper edge 842, y1 = 700 gives Y0 = (842 - 700)
            // * 1.5 = 213 px.
            int Y0 = Math.round((crop.getUpperRightY() - y1) * scale);
            int W  = Math.round((x1 - x0) * scale), H = Math.round((y1 - y0) * scale);
            // Clamping keeps getSubimage inside the rendered image even for boxes partly off the
            // page. The result is always at least 1x1 px.
            X0 = Math.max(0, Math.min(X0, pageImg.getWidth()-2));
            Y0 = Math.max(0, Math.min(Y0, pageImg.getHeight()-2));
            W = Math.max(1, Math.min(W, pageImg.getWidth()-X0));
            H = Math.max(1, Math.min(H, pageImg.getHeight()-Y0));
            return toDataUri(pageImg.getSubimage(X0, Y0, W, H));
        } catch (Exception e) { return null; }
    }

    // Fallback fuer Vektorgrafiken: rendert den Bereich, der alle vom Figure gezeichneten
    // Pfade enthaelt.
    static String vectorCrop(PDStructureElement fig, COSBase pageKey) {
        if (pageKey == null) return null;
        Map<Integer,float[]> vm = vecByPage.get(pageKey); if (vm == null) return null;
        float[] u = null;
        for (Object k : fig.getKids()) {
            // Kids may be bare MCIDs or marked-content references; other kid types are skipped.
            Integer m = (k instanceof Integer) ? (Integer) k
                   : (k instanceof PDMarkedContentReference) ? ((PDMarkedContentReference) k).getMCID() : null;
            if (m == null) continue;
            float[] b = vm.get(m); if (b == null) continue;
            if (u == null) u = b.clone(); else { u[0]=Math.min(u[0],b[0]); u[1]=Math.min(u[1],b[1]); u[2]=Math.max(u[2],b[2]); u[3]=Math.max(u[3],b[3]); }
        }
        // A union narrower or lower than 2 units is treated as no graphic.
        if (u == null || (u[2]-u[0] < 2) || (u[3]-u[1] < 2)) return null;
        // Sicherheit: ganzseitige Grafiken (>60% der Seite) nicht crop-en
        PDPage page = pageByKey.get(pageKey);
        if (page != null) {
            PDRectangle cb = page.getCropBox();
            float ba = (u[2]-u[0])*(u[3]-u[1]), pa = cb.getWidth()*cb.getHeight();
            // Boxes over 60% of the crop box are refused. This is a looser limit than the 35% used
            // per path during collection.
            if (pa>0 && ba/pa > 0.60f) return null;
        }
        // 3 units of padding on each side, i.e. 4.5 px at scale 1.5.
        float pad = 3f;
        return cropRegion(pageKey, u[0]-pad, u[1]-pad, u[2]+pad, u[3]+pad);
    }

    // sucht BBox-Attribut am Figure und bildet diesen Bereich aus der Seite ab
    static String bboxCrop(PDStructureElement fig, COSBase pageKey) {
        try {
            if (pageKey == null) return null;
            PDRectangle r = null;
            org.apache.pdfbox.pdmodel.documentinterchange.logicalstructure.Revisions<PDAttributeObject> attrs = fig.getAttributes();
            for (int i=0;i<attrs.size();i++) {
                PDAttributeObject a = attrs.getObject(i);
                // When several layout attribute objects carry a BBox, the last one wins.
                if (a instanceof PDLayoutAttributeObject) { PDRectangle b = ((PDLayoutAttributeObject) a).getBBox(); if (b != null) r = b; }
            }
            if (r == null) return null;
            PDPage page = pageByKey.get(pageKey); if (page == null) return null;
            PDRectangle crop = page.getCropBox();
            // Sicherheit: seitenfuellende BBox (>60% der Seite) nicht als Grafik-Crop verwenden
            float ba = r.getWidth()*r.getHeight(); float pa = crop.getWidth()*crop.getHeight();
            if (pa > 0 && ba/pa > 0.60f) return null;
            return cropRegion(pageKey, r.getLowerLeftX(), r.getLowerLeftY(), r.getUpperRightX(), r.getUpperRightY());
        } catch (Exception e) { return null; }
    }

    // ---- extrahiert rekursiv den Text jedes marked-content-abschnitts (je MCID) ----
    static String collectText(PDMarkedContent mc, Map<Integer,StringBuilder> tmap) {
        StringBuilder own = new StringBuilder();
        for (Object o : mc.getContents()) {
            if (o instanceof TextPosition) own.append(((TextPosition)o).getUnicode());
            else if (o instanceof PDMarkedContent) own.append(collectText((PDMarkedContent)o, tmap));
        }
        int mcid = mc.getMCID();
        if (mcid >= 0) tmap.computeIfAbsent(mcid, k->new StringBuilder()).append(own);
        return own.toString();
    }

    static String lookup(COSBase pageKey, int mcid) {
        if (pageKey == null) return "";
        Map<Integer,StringBuilder> m = textByPage.get(pageKey);
        if (m == null) return "";
        StringBuilder sb = m.get(mcid);
        // Soft hyphens (U+00AD) are removed, so hyphenation points do not show up inside words.
        return sb == null ? "" : sb.toString().replace("\u00AD","");
    }

    static String typeOf(PDStructureElement el) {
        String t = el.getStructureType();
        Object mapped = roleMap.get(t);
        // Only one role-map step is applied; a mapped value that is itself a custom role is not
        // resolved further.
        return mapped == null ? t : String.valueOf(mapped);
    }

    static COSBase pageOf(PDStructureElement el, COSBase inherited) {
        // getPage can fail on broken references; the inherited page is used then.
        try { return el.getPage() == null ? inherited : el.getPage().getCOSObject(); } catch (Exception e) { return inherited; }
    }

    // Kindtext INNERHALB einer Zeile (Span/Em/Link etc. ohne eigene Zeilenzerlegung)
    static String inlineText(PDStructureElement el, COSBase pageKey) {
        COSBase page = pageOf(el, pageKey);
        StringBuilder sb = new StringBuilder();
        for (Object k : el.getKids()) {
            if (k instanceof Integer) sb.append(esc(lookup(page, (Integer)k)));
            else if (k instanceof PDMarkedContentReference) { PDMarkedContentReference r=(PDMarkedContentReference)k; COSBase rp=page; try{ if(r.getPage()!=null)rp=r.getPage().getCOSObject(); }catch(Exception e){} sb.append(esc(lookup(rp, r.getMCID()))); }
            else if (k instanceof PDStructureElement) sb.append(inlineText((PDStructureElement)k, page));
        }
        String lg = el.getLanguage();
        // Compared with the document base language, not the parent's language, so every inline
        // passage differing from the base gets a badge.
        if (lg != null && !lg.isEmpty() && !lg.equalsIgnoreCase(baseLang)) {
            return "<span class=\"langbadge inline\">" + esc(lg) + "</span><span class=\"foreign-inline\">" + sb + "</span>";
        }
        return sb.toString();
    }

    // rendert ein Strukturelement rekursiv in Lesereihenfolge (mit Sprach-Vorerbung)
    static void render(Object kid, COSBase pageKey, StringBuilder sb, String parentLang) {
        // Bare MCIDs or other non-element kids at this level produce no output.
        if (!(kid instanceof PDStructureElement)) return;
        PDStructureElement el = (PDStructureElement) kid;
        COSBase page = pageOf(el, pageKey);
        String role = typeOf(el);
        // An element without its own language inherits the parent's.
        String lang = el.getLanguage(); if (lang==null||lang.isEmpty()) lang = parentLang;

        // String.matches tests the whole role, so only "H" and "H1" to "H6" count.
        if (role.matches("H[1-6]|H")) headings++;
        if (role.equals("Figure")) {
            figures++; String alt = el.getAlternateDescription();
            if (alt == null || alt.isEmpty()) figuresNoAlt++;
        }
        if (role.equals("Table")) tables++;

        // Kinder sammeln: Inline-Spans/Links bleiben in derselben Zeile wie der umgebende Text.
        // Reihenfolge bleibt erhalten (Text-Laeufe und Kind-Elemente wechseln sich ab).
        java.util.List<Object[]> items = new java.util.ArrayList<>();
        StringBuilder run = new StringBuilder();
        for (Object k : el.getKids()) {
            if (k instanceof Integer) run.append(esc(lookup(page, (Integer)k)));
            else if (k instanceof PDMarkedContentReference) { PDMarkedContentReference r=(PDMarkedContentReference)k; COSBase rp=page; try{ if(r.getPage()!=null) rp=r.getPage().getCOSObject(); }catch(Exception e){} run.append(esc(lookup(rp, r.getMCID()))); }
            else if (k instanceof PDStructureElement) { PDStructureElement se=(PDStructureElement)k; String sr=typeOf(se);
                // These roles, and Link, are merged into the surrounding text run instead of
                // getting their own row.
                if (sr.equals("Span")||sr.equals("Quote")||sr.equals("Code")||sr.equals("Em")||sr.equals("Strong")) run.append(inlineText(se,page));
                else if (sr.equals("Link")) { links++; run.append("<span class=\"linktext\">").append(inlineText(se,page)).append("</span>"); }
                else { if (run.length()>0) { items.add(new Object[]{"txt", run.toString()}); run=new StringBuilder(); }
                       items.add(new Object[]{"el", se}); } } }
        if (run.length()>0) items.add(new Object[]{"txt", run.toString()});

        // Only elements without block children become a single row. A Figure with block children
        // is drawn as a container and gets no image or alt box.
        boolean hasEl = items.stream().anyMatch(it -> it[0].equals("el"));
        if (!hasEl) {
            // reine Blattzeile: alles in einer Zeile
            StringBuilder all = new StringBuilder(); for (Object[] it : items) all.append((String)it[1]);
            leafRow(sb, el, page, role, all.toString(), lang);
        } else {
            // Container: mit Gruppen-Gleis; Text und Kind-Container in eigenen Zeilen
            sb.append("<div class=\"grp\"><div class=\"rail r-").append(cls(role)).append("\"><span>")
              .append(esc(role)).append("</span></div><div class=\"grp-body\">");
            for (Object[] it : items) {
                // Text runs inside a container get the middle dot as their role, so they are not
                // mistaken for a child element.
                if (it[0].equals("txt")) leafRow(sb, el, page, "\u00B7", (String)it[1], lang);
                else render(it[1], page, sb, lang);
            }
            sb.append("</div></div>\n");
        }
    }

    static void leafRow(StringBuilder sb, PDStructureElement el, COSBase page, String role, String inner, String lang) {
        // Rows count as foreign only relative to the base language. An inherited language
        // therefore marks every descendant row as foreign.
        boolean foreign = lang!=null && !lang.isEmpty() && !lang.equalsIgnoreCase(baseLang);
        String tag = role.equals("Figure") ? "Fig." : role;
        sb.append("<div class=\"row\"><span class=\"tag t-").append(cls(role)).append("\">").append(esc(tag)).append("</span>");
        sb.append("<div class=\"content x-").append(cls(role)).append(foreign?" foreign":"").append("\">");
        if (foreign) sb.append("<span class=\"langbadge\">").append(esc(lang)).append("</span>");
        // Seitenmarke: wo im Dokument befindet sich diese Passage (erscheint bei Seitenwechsel)
        Integer pno = page==null ? null : pageNumber.get(page);
        // lastShownPage is shared across the whole run, so a page chip appears only when the page
        // differs from the previous row in reading order, not at every row.
        if (pno != null && pno != lastShownPage) { sb.append("<span class=\"pgchip\">").append(esc(s("view.pageChip","p. {n}","n",pno))).append("</span>"); lastShownPage = pno; }
        if (role.equals("Figure")) {
            // Zuerst Bilddaten des referenzierten Bildobjekts versuchen, sonst BBox-Bereich, sonst Vektor-Bereich
            String src = null; Map<Integer,String> im = (page==null)?null:imageByPage.get(page);
            // The first kid whose MCID has a grabbed image wins. Otherwise the BBox attribute is
            // tried, then the vector outline.
            if (im != null) for (Object k : el.getKids()) {
                Integer m = (k instanceof Integer)?(Integer)k : (k instanceof PDMarkedContentReference)?((PDMarkedContentReference)k).getMCID():null;
                if (m != null && im.containsKey(m)) { src = im.get(m); break; }
            }
            if (src == null) src = bboxCrop(el, page);      // Bereich per BBox-Attribut
            if (src == null) src = vectorCrop(el, page);    // Vektorgrafik des Figure
            if (src != null) sb.append("<img class=\"figimg\" src=\"").append(src).append("\" alt=\"\">");
            String alt = el.getAlternateDescription();
            String altLabel = esc(s("view.alt","Alt"));
            if (alt != null && !alt.isEmpty()) sb.append("<div class=\"altbox\"><b>").append(altLabel).append("</b> ").append(esc(alt)).append("</div>");
            else sb.append("<div class=\"altbox miss\"><b>").append(altLabel).append("</b> ").append(esc(s("view.altMissing","MISSING"))).append("</div>");
        } else {
            String actual = el.getActualText();
            // ActualText is used only when no text was extracted for the element.
            if ((inner == null || inner.trim().isEmpty()) && actual != null) inner = esc(actual);
            // inner is already escaped by the caller, and ActualText is escaped just above, so it
            // is appended as is.
            sb.append(inner == null ? "" : inner);
        }
        sb.append("</div></div>\n");
    }

    static String cls(String role) {
        if (role.matches("H[1-6]|H")) return role;
        // Unknown or custom roles collapse to "X", so class names always come from this fixed set.
        // The middle dot used for container text rows becomes "dot".
        switch (role) { case "P": case "Figure": case "Table": case "TR": case "TH": case "TD": case "L": case "LI": case "Lbl": case "LBody": case "Caption": case "Note": case "Reference": case "Document": case "Part": case "Art": case "Sect": case "Div": case "BlockQuote": case "TOC": case "TOCI": case "THead": case "TBody": case "TFoot": case "\u00B7": return role.equals("\u00B7")?"dot":role; default: return "X"; }
    }

    /**
     * Quotes are escaped too, so results may be placed inside double-quoted attributes.
     */
    static String esc(String s) { if (s == null) return ""; return s.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;").replace("\"","&quot;"); }

    static String wrap(String name, String body) {
        // Must run after rendering: the counters and rootLangConflict shown here are filled during
        // render.
        return "<!DOCTYPE html>\n<html lang=\"" + esc(s("meta.htmlLang","de")) + "\"><head><meta charset=\"utf-8\"><title>Struktur-Ansicht — " + esc(name) + "</title>\n"
        + "<style>\n"
        + "* { box-sizing:border-box; }\n"
        + "body { font-family:-apple-system,'Segoe UI','Helvetica Neue',Arial,sans-serif; margin:0; background:#2e333b; color:#ddd; }\n"
        + ".page { max-width:64em; margin:0 auto; padding:1.5em 1.5em 3em; }\n"
        + "header { display:flex; justify-content:space-between; align-items:baseline; border-bottom:3px solid #35c283; padding-bottom:.7em; margin-bottom:.5em; }\n"
        + ".wordmark { font-size:1.3em; font-weight:800; color:#fff; } .wordmark span { color:#35c283; }\n"
        + ".doctype { color:#9aa2ad; font-size:.9em; }\n"
        + "h1 { font-size:1.05em; margin:.4em 0 .2em; color:#fff; }\n"
        + ".intro { color:#9aa2ad; font-size:.85em; margin:0 0 1.2em; }\n"
        // Gruppen mit Gleis links
        + ".grp { display:flex; margin:8px 0; }\n"
        + ".rail { writing-mode:vertical-rl; transform:rotate(180deg); display:flex; align-items:center; justify-content:flex-end;   min-width:22px; padding:8px 2px; margin-right:7px; border-radius:5px; font-size:11px; font-weight:700; color:#fff; letter-spacing:.05em; }\n"
        + ".r-Document { background:#3d3f46; } .r-Part { background:#4a4d55; }\n"
        + ".r-Art { background:#6b675a; } .r-Sect { background:#8a857a; color:#2b2b26; } .r-Div { background:#5a5d66; }\n"
        + ".r-L { background:#1c6b30; } .r-LI { background:#2f8f45; } .r-LBody { background:#57b06a; }\n"
        + ".r-Table { background:#7a4a12; } .r-THead { background:#1a7f4e; } .r-TBody,.r-TFoot { background:#96601e; } .r-TR { background:#b07830; }\n"
        + ".r-TOC { background:#3a6ea6; } .r-TOCI { background:#5688bd; } .r-BlockQuote { background:#6d5a8a; } .r-X { background:#666; }\n"
        + ".grp-body { flex:1; min-width:0; }\n"
        // Zeilen
        + ".row { display:flex; margin:7px 0; }\n"
        + ".tag { min-width:44px; display:flex; align-items:flex-start; justify-content:center; padding:7px 5px;   border-radius:5px 0 0 5px; font-size:12px; font-weight:800; color:#fff; flex:none; }\n"
        + ".t-H1,.t-H2,.t-H3,.t-H4,.t-H5,.t-H6,.t-H { background:#e0821a; }\n"
        + ".t-P { background:#2b6cb0; } .t-Figure { background:#c22626; }\n"
        + ".t-Lbl { background:#79c9de; color:#1c3f4a; } .t-LBody { background:#8fd6a0; color:#14401f; }\n"
        + ".t-TH { background:#e0a12e; color:#4a3105; } .t-TD { background:#8f959e; color:#23262b; }\n"
        + ".t-Caption { background:#8a5fc0; } .t-Note,.t-Reference { background:#6b7280; } .t-TOCI { background:#5688bd; }\n"
        + ".t-dot { background:#4a4d55; } .t-X { background:#666; }\n"
        + ".content { flex:1; min-width:0; background:#f4f2e7; color:#20242a; padding:8px 12px; border-radius:0 5px 5px 5px;   font-size:14.5px; line-height:1.45; overflow-wrap:anywhere; }\n"
        + ".x-H1 { font-size:26px; font-weight:800; } .x-H2 { font-size:20px; font-weight:800; } .x-H3 { font-size:16.5px; font-weight:700; }\n"
        + ".x-H4,.x-H5,.x-H6,.x-H,.x-TH { font-weight:700; }\n"
        // Seitenmarke und Sprach-Zuordnung: Badge + eingefaerbte Passage
        + ".pgchip { float:right; font-size:11px; font-weight:700; color:#57606a; background:#e2e5d9; border-radius:3px; padding:1px 6px; margin-left:8px; }\n"
        + ".content.foreign { background:#dcE9f8; }\n"
        + ".langbadge { float:right; font-size:11px; font-weight:800; color:#fff; background:#1d5da8; border-radius:3px; padding:1px 8px; margin:0 0 4px 10px; }\n"
        + ".langbadge.inline { float:none; padding:0 6px; margin:0 4px 0 0; vertical-align:middle; }\n"
        + ".foreign-inline { background:#d9e7f7; border-radius:3px; padding:0 3px; }\n"
        + ".linktext { color:#1d5da8; text-decoration:underline; }\n"
        // Alt-Text prominent als eigene Box
        + ".figimg { max-width:100%; display:block; border:1px solid #cfd3c6; border-radius:3px; margin:2px 0 8px; }\n"
        + ".altbox { background:#fbf6dd; border-left:4px solid #1a7f4e; font-style:italic; font-size:13px; padding:6px 10px; border-radius:3px; }\n"
        + ".altbox b { color:#1a7f4e; font-style:normal; margin-right:6px; }\n"
        + ".altbox.miss { border-left-color:#b2323c; background:#fbeaec; color:#b2323c; font-weight:700; } .altbox.miss b { color:#b2323c; }\n"
        + ".warn { background:#fbeaec; color:#b2323c; padding:.8em 1em; border-radius:6px; }\n"
        + "footer { margin-top:2em; padding-top:.8em; border-top:1px solid #4a4d55; color:#9aa2ad; font-size:.8em; }\n"
        + "</style></head><body><div class=\"page\">\n"
        + "<header><div class=\"wordmark\">TagAlly<span>&nbsp;Pro</span></div><div class=\"doctype\">" + esc(s("view.docType","Structure view (tag tree)")) + "</div></header>\n"
        + "<h1>" + esc(name) + "</h1>\n"
        + "<p class=\"intro\">" + esc(s("view.intro","Reading order from top to bottom - exactly how a screen reader works through the document. Document language: {lang} - passages in other languages have a blue background (badge on the right) - alternative texts below each figure.","lang",docLang.isEmpty()?"—":docLang)) + "</p>\n"
        + (rootLangConflict==null?"":("<p class=\"warn\">" + esc(s("view.langConflict","! Language conflict: the tag structure declares \"{lang}\" at its top level while the document language is \"{docLang}\" - a screen reader will therefore read the ENTIRE document in the wrong language. Check the language in InDesign and export again.","lang",rootLangConflict,"docLang",docLang)) + "</p>\n"))
        + body
        + "\n<footer>" + esc(s("view.footer","Generated by TagAlly Pro - {headings} headings - {figures} figures ({noAlt} without alt text) - {tables} tables - {links} links","headings",headings,"figures",figures,"noAlt",figuresNoAlt,"tables",tables,"links",links)) + "</footer></div></body></html>\n";
    }
}
