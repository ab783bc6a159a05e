/*
 * Draws a map renderer into a one-page PDF. A template the size of the printable area gets the map
 * through a Graphics2D, and the template is then placed on the page. For the drawing the renderer
 * is resized, either to fill the printable area or scaled with its width-to-height ratio kept. Its
 * earlier size is restored afterwards, so the caller sees it unchanged.
 */
package gis.map;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.HeaderFooter;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.DefaultFontMapper;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfTemplate;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Graphics2D;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class PDFMapCreator 
{
    /**
     * Writes target as a single-page PDF of the given page size. When zoomtopage is true the map
     * is stretched to the printable area; otherwise both sides are scaled by the same factor.
     * Failures opening the file or document surface as IOException or DocumentException.
     */
    public void createAndSave(File target, Rectangle pagesize, int pargeorientation, MapRenderer sfr, boolean zoomtopage)
        throws IOException, DocumentException
    {
        Document document = new Document(pagesize);
        PdfWriter writer = PdfWriter.getInstance(document, new FileOutputStream(target));
        if(writer!=null)
        {
            // Metadata is set before open() so that it is part of the document when opening
            // begins.
            addMetaInfo(document);
            document.open();
            PdfContentByte cb = writer.getDirectContent();
            // Printable area is the page size minus the margins; it is truncated to whole units
            // for the template and its graphics.
            float height = document.getPageSize().getHeight() - document.topMargin() - document.bottomMargin();
            float width = document.getPageSize().getWidth() - document.leftMargin() - document.rightMargin();
            int gw = (int)width;
            int gh = (int)height;
            PdfTemplate tp = cb.createTemplate(gw, gh);
            // Saved so the renderer can be put back to this size once the PDF drawing is done.
            int oldwidth = sfr.getWidth(); // map-dimension ermitteln
            int oldheight = sfr.getHeight();
            Graphics2D g2 = tp.createGraphics(gw, gh, new DefaultFontMapper());
            if(zoomtopage) // die fertige karte soll genau auf das blatt passen
            {
                sfr.setSize(gw, gh); // setzen
            }
            else // oder die karte wird zoomed um das format passend zu erhalten
            {
                // Per-axis scale factors; the added 5 keeps the result a little inside the
                // printable area. The smaller factor is applied to both sides so the map fits.
                // Example: gw 500, gh 700 and an old size of 995 x 695 give scalew 0.5 and scaleh
                // 1.0, so 0.5 is used and the map becomes 498 x 348.
                double scalew = gw / (((double)oldwidth)+5.0);
                double scaleh = gh / (((double)oldheight)+5.0);
                int sfr_h, sfr_w;
                if(scalew < scaleh)
                {
                    sfr_h = (int)Math.round(((double)oldheight*scalew));
                    sfr_w = (int)Math.round(((double)oldwidth*scalew));
                }
                else 
                {
                    sfr_h = (int)Math.round(((double)oldheight*scaleh));
                    sfr_w = (int)Math.round(((double)oldwidth*scaleh));
                }
                sfr.setSize(sfr_w, sfr_h);
            }
            // The renderer paints at its new size into the template's graphics, which is disposed
            // before the template is placed on the page.
            sfr.paintComponent(g2);
            g2.dispose();
            // PDF coordinates start at the bottom left, so the template is anchored at the left
            // and bottom margins.
            cb.addTemplate(tp, document.leftMargin(), document.bottomMargin());
            sfr.setSize(oldwidth, oldheight); // setzen
            document.close();
        }
    }
    
    /**
     * Fills the title, subject, keywords, author and creator fields with fixed texts.
     */
    private void addMetaInfo(Document doc)
    {
      doc.addTitle("Karte");
      doc.addSubject("erstellt mit WaldPlaner 2.0 und iText");
      doc.addKeywords("Standardauswertung, FoAName");
      doc.addAuthor("Currenuser");
      doc.addCreator("WaldPlaner2");
    }
    
    /**
     * Builds a centered, unnumbered header in bold 10-point Helvetica with a bottom border and
     * sets it on the document.
     */
    private void addHeader(Document doc)
    {
        Font f = FontFactory.getFont(FontFactory.HELVETICA, 10, Font.BOLD);
        HeaderFooter header = new HeaderFooter(new Phrase("Kopfzeile", f), false);
        header.setBorder(Rectangle.BOTTOM);
        header.setAlignment(Element.ALIGN_CENTER);
        doc.setHeader(header);
    }
}
