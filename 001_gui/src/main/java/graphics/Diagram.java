/*
 * Provides the shared base for diagram panels. It paints a gradient or plain background with a
 * border, and lets the user change colors from a right-click popup menu or a double click. It also
 * handles dragging a legend, offers min/max and axis-scale helpers, and exports to the clipboard,
 * a JPEG file or a printer. addToPlacement must be called to put the panel into a host JPanel; it
 * also registers the mouse listeners and builds the popup menu, so none of the interactive parts
 * work without it. Export and printing all paint the panel into another Graphics, resizing it for
 * a while where a fixed size is needed.
 */
package graphics;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.BufferedImage;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.imageio.ImageIO;
import javax.swing.JColorChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

import tools.ClipboardUtils;
import tools.PreviewDialog;

/*
A Diagram class for plotting several datatypes. Superclass for different diagram types.
 */
public class Diagram extends JPanel implements Printable, MouseListener, ActionListener{
    protected String title="";
    /**
     * Largest data value, read by calcScale to choose the axis scale.
     */
    protected double max=0;
    protected double min=0;
    protected JPanel placement; 
    protected ArrayList<Double> data;
    protected Color background=Color.WHITE; 
    protected Color background2=Color.LIGHT_GRAY;
    protected Color textcolor=Color.BLACK;
    protected Color linecolor=Color.BLACK;
    protected boolean gradient=true;
    protected JPopupMenu jPopupMenu1;
    protected JMenuItem jPopupMenuItemBackground;
    protected JMenuItem jPopupMenuItemText;
    protected JMenuItem jPopupMenuItemLine;
    /**
     * Legend rectangle as x, y, width and height; drag handling here only reads it, and nothing in
     * this class sets it.
     */
    protected int[] legendbounds=new int[4];
    /**
     * Legend origin recorded at the last plain mouse move, the base for the next drag.
     */
    protected int[] xyold=new int[2];
    /**
     * Pointer position recorded at the last plain mouse move.
     */
    protected double[] xypanel=new double[2];
    /**
     * Legend position produced by dragging, starting at 5,5.
     */
    protected int xmd=5;
    protected int ymd=5;

    /*
     sets the placement of the diagram and add functionality like a popupmenu and
     a mouselistener.
    */
    public void addToPlacement(JPanel _placement){
        // Everything already in the host panel is removed, so the diagram alone fills its center.
        placement=_placement;
        placement.removeAll();
        placement.setLayout(new BorderLayout());
        placement.add(this,"Center");        
        addMouseListener(this);
        jPopupMenu1 = new JPopupMenu();
        jPopupMenuItemBackground = new JMenuItem();
        jPopupMenuItemText = new JMenuItem();
        jPopupMenuItemLine= new JMenuItem();
        jPopupMenuItemBackground.addActionListener(this);
        jPopupMenuItemText.addActionListener(this);
        jPopupMenuItemLine.addActionListener(this);
        jPopupMenu1.setName("PopupColor");
        jPopupMenuItemBackground.setText("Hintergrundfarbe ändern");
        jPopupMenuItemText.setText("Textfarbe ändern");
        jPopupMenuItemLine.setText("Linienfarbe ändern");
        jPopupMenu1.add(jPopupMenuItemBackground);
        jPopupMenu1.add(jPopupMenuItemText);
        jPopupMenu1.add(jPopupMenuItemLine);
        this.setComponentPopupMenu(jPopupMenu1);
        /*
         This anonymous class operates the legend. it works by dragging the legend.
        */
        addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseDragged(MouseEvent evt) {
                diagMouseDragged(evt);
            }
            @Override
            public void mouseMoved(MouseEvent evt) {
                diagMouseMoved(evt);
            }

        });        
    }    
    
    // operate legend dragging
    public void diagMouseDragged(MouseEvent evt){
        // Moves the legend by the distance the pointer has travelled since the last plain move,
        // but only while the pointer is inside legendbounds. Example: legend at (100,50), pointer
        // last moved at (110,60); dragging to (130,70) gives xmd 120 and ymd 60.
        int xnew=evt.getPoint().x;
        int ynew=evt.getPoint().y;
        if((xnew>=legendbounds[0]&&xnew<=legendbounds[0]+legendbounds[2])
                &&(ynew>=legendbounds[1]&&ynew<=legendbounds[1]+legendbounds[3])){
            xmd=xyold[0]-(int)(xypanel[0])+xnew;
            ymd=xyold[1]-(int)(xypanel[1])+ynew;
            repaint();
    }
    }

    // operate legend dragging
    public void diagMouseMoved(MouseEvent evt){
        // Swing fires mouseMoved only with no button held, so these values stay fixed during a
        // drag and mark where it began.
        xypanel[0]=evt.getX();
        xypanel[1]=evt.getY();    
        xyold[0]=legendbounds[0];
        xyold[1]=legendbounds[1];    
    }

    // dispatches the popup menu entries to the color choosers
    @Override
    public void actionPerformed(ActionEvent evt){
        Object source=evt.getSource();
        // Each menu item is matched by identity against the three items created in addToPlacement.
        if(source instanceof JMenuItem){
            if(source==jPopupMenuItemBackground){
                showColorC();
            }
            if(source==jPopupMenuItemText){
                showColorCText();
            }
            if(source==jPopupMenuItemLine){
                showColorCLine();
            }
        }
    }
    
    /*
    returns max from a sequence of data points.
    */
    public double findMax(double[] data){
        // Needs at least one element, since it starts from data[0]. Comparisons with NaN are
        // false, so later NaN entries are skipped; only a NaN first element survives the loop, and
        // it is then returned as 0.0.
        double result=data[0];
        for(int i=0;i<data.length;i++){
            if(data[i]>result){
                result=data[i];
            }
        }
        if(Double.isNaN(result)){
            result=0.0;
        }
        return result;
    }    

    /*
    returns max from a sequence of data points.
    */
    public double findMax(ArrayList data){
        // Works like the array version; every element is cast to Double, so the list must hold
        // only Double values and at least one element.
        double result=(Double)data.get(0);
        for(Object data1: data){
            if((Double)data1>result){
                result=(Double)data1;
            }
        }
        if(Double.isNaN(result)){
            result=0.0;
        }
        return result;
    }    
    
    /*
    returns min from a sequence of data points.
    */
    public double findMin(double[] data){
        // Mirrors findMax: it starts from the first element, skips later NaN entries and returns
        // 0.0 for a NaN first element.
        double result=data[0];
        for(int i=0;i<data.length;i++){
            if(data[i]<result){
                result=data[i];
            }
        }
        if(Double.isNaN(result)){
            result=0.0;
        }
        return result;
    }    

    /*
    returns min from a sequence of data points.
    */
    public double findMin(ArrayList data){
        double result=(Double)data.get(0);
        for(Object data1 : data){
            if((Double)data1<result){
                result=(Double)data1;
            }
        }
        if(Double.isNaN(result)){
            result=0.0;
        }
        return result;
    }    
    
    /*
     calculates the scale factor depending on max
    */
    public double calcScale(){
        // Later checks override earlier ones, so the smallest matching threshold wins: max 6000
        // gives 1000, 300 gives 10, 30 gives 1, and 0.5 or any negative max gives 0.1.
        double scalefac=1000.0;
        if(max<=5000){
            scalefac=100;
        }
        if(max<=500){
            scalefac=10;
        }
        if(max<=50){
            scalefac=1;
        }
        if(max<=1){
            scalefac=.1;
        }
        return scalefac;
    }    

    
    // choose background gradient colors
    public void showColorC(){
        // Two dialogs in turn set the gradient's start and end colors; cancelling either returns
        // null and keeps that color.
        Color cc=JColorChooser.showDialog(this,"Farbauswahl Farbe 1",background);
        if(cc!=null){
            background=cc;
        }
        cc=JColorChooser.showDialog(this,"Farbauswahl Farbe 2",background2);
        if(cc!=null){
            background2=cc;
        }
        repaint();
    }    

    //choose text color
    public void showColorCText(){
        // Cancelling the dialog returns null and keeps the current text color.
        Color cc=JColorChooser.showDialog(this,"Farbauswahl Textfarbe",textcolor);
        if(cc!=null){
            textcolor=cc;
        }
        repaint();
    }    

    //choose line color
    public void showColorCLine(){
        Color cc=JColorChooser.showDialog(this,"Farbauswahl Linienfarbe",linecolor);
        if(cc!=null){
            linecolor=cc;
        }
        repaint();
    }    
    
    // on double click -> color chooser pops up
    @Override
    public void mouseExited(MouseEvent e) {}
    @Override
    public void mouseEntered(MouseEvent e) {}
    @Override
    public void mouseReleased(MouseEvent e) {}
    @Override
    public void mousePressed(MouseEvent e) {}    
    @Override
    public void mouseClicked(MouseEvent e){
        // Only a double click opens the background chooser; single clicks do nothing.
        if(e.getClickCount()==2){
           showColorC();
        }
    }
    
    
    //  a method for capturing the diagram as image and putting it into the clipboard
    public void copyToClipboard(){
        // Renders at the current on-screen size into an opaque RGB image; a panel that has not
        // been laid out has zero size, which BufferedImage rejects.
        BufferedImage image = new BufferedImage(this.getSize().width, this.getSize().height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        paintAll(g);
        g.dispose();
        ClipboardUtils.setContents(image, null);
        image.flush();
    }
    // a  method for capturing the diagram as jpeg image and saving it to file 
    public void saveToFile(String path,boolean rescale){
        // The old size is saved so the panel can be restored after an export rescaled to a fixed
        // 600 by 400 pixels.
        int oldwidth=this.getSize().width;
        int oldheight=this.getSize().height;
        if(rescale){
            this.setSize(600,400);  
        }
        BufferedImage image = new BufferedImage(this.getSize().width, this.getSize().height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        paintAll(g);
        g.dispose();
        // A write failure is only printed to standard output; the caller gets no error, and the
        // size is still restored.
        try {ImageIO.write(image, "jpeg", new File(path));
        } catch (IOException e) {System.out.println("Diagram (saveToFile): "+e);}
        image.flush();
        if(rescale){
            this.setSize(oldwidth,oldheight);  
        }
    }
    
    // device independent painting method. Paints always the bounds of the panel.
    @Override
    public void paint(Graphics g) {
        // Because paint itself is overridden, the whole panel area is filled here: either a flat
        // background or a diagonal gradient from background at the top left to background2 at the
        // bottom right, then a black one-pixel frame.
        Rectangle p2 = this.getBounds();
        if(gradient==false){
           g.setColor(background);
           g.fillRect(0, 0, p2.width, p2.height);
        } else {
            Graphics2D g2d = (Graphics2D)g;
            int x = 1;
            int y = 1;
            int wid = p2.width-1;
            int ht  = p2.height-1;
            GradientPaint gp = new GradientPaint(x, y, background,wid,ht, background2,false);
            g2d.setPaint(gp);
            g2d.fillRect(x,y,wid, ht);
        }
        g.setColor(Color.black);
        g.drawRect(0, 0, p2.width-1, p2.height-1);
    }           

    // prints a java graphics screen to the printer
    @Override
    public int print(Graphics g, PageFormat pf, int pageIndex)throws PrinterException
    {
        // Only page 0 exists; any other index returns NO_SUCH_PAGE.
        int result=Printable.NO_SUCH_PAGE; 
        if(pageIndex==0){
            // the component is resized to the imageable area of the page
            // width and height is taken from pageformat object
            Dimension printdim=new Dimension();
            // The panel takes the page's imageable size while it paints, so the drawing fits the
            // page; olddim restores the screen size afterwards.
            Dimension olddim=this.getSize();
            printdim.setSize(new Double(pf.getImageableWidth()).intValue(),new Double(pf.getImageableHeight()).intValue());
            setSize(printdim);
            // Now we perform our rendering 
            Graphics2D g2d = (Graphics2D)g; 
            g2d.translate(pf.getImageableX(), pf.getImageableY()); 
            // Shifts the drawing down one font height below the imageable corner.
            g2d.translate(0,g2d.getFont().getSize()); 
            paint(g2d); 
            setSize(olddim);
            result=Printable.PAGE_EXISTS;
        }
        return result;
    }
    
    // print method: calls page and print dialogs, shows a preview and then prints
    public void printDiag(){
        Book book=new Book(); 
        PrinterJob prjob = PrinterJob.getPrinterJob();
        prjob.setJobName("Diag");
        PageFormat pfUse = prjob.defaultPage();
        PageFormat pfDflt=pfUse;
        // pageDialog returns the same object when cancelled, so an unchanged reference skips the
        // print dialog and ends printing.
        pfUse = prjob.pageDialog(pfDflt);
        boolean b = (pfUse == pfDflt) ? false : prjob.printDialog(); 
        if(b){             
	   // The panel is added as a one-page Printable, which print answers for page 0; the preview
	   // dialog's result then decides whether the job runs.
	   book.append(this,pfUse,1);        
           System.out.println(book.getNumberOfPages());
           PreviewDialog dialog=new PreviewDialog("Druckvorschau",null,book,0.8);
           dialog.showPrev();                     
           if(dialog.result){
                // Print failures are shown to the user in an error message box instead of being
                // thrown.
                try { 
                   prjob.setPageable(book); 
                   prjob.print();   
                }catch (PrinterException|NullPointerException e){
                    JOptionPane.showMessageDialog(this,"Drucken fehlgeschlagen: "+e,"Druckfehler",JOptionPane.ERROR_MESSAGE);
                }
            }
         }
    }

}
