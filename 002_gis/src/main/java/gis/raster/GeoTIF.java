package gis.raster;

import com.asprise.util.tiff.TIFFReader;

import gis.map.MapLayer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageFilter;
import java.awt.image.ImageProducer;
import java.awt.image.RGBImageFilter;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Geographically referenced tiff-image
 * 
 */
public class GeoTIF implements GeoImage, MapLayer{

    
    private BufferedImage img = null;
    
    private double cellwidth = 0;
    private double cellheight = 0;
    private double rotx = 0;
    private double roty = 0;
    private double upper_left_x = 0;
    private double upper_left_y = 0;
    
    
    private boolean render = true;
    
    /**
     * name of the image (usually filename)
     */
    private String name;

    /**
     * Transparency of the image, values between 0 and 1
     * 0=invisible...1 fully visible
     */
    private float trans = 1;
    
    /**
     * Constructor
     * @param geopath path to tif and tfw (world file), without extension
     */
    public GeoTIF(String geopath){
        loadJPG(geopath);
    }
    
    /**
     * 
     * @param geopath path to tif and tfw (world file), without extension
     */
    private void loadJPG(String geopath){
        // Clears any earlier image. Every early return or error below leaves it null.
        img=null;
        
        //build strings with path to tiff and world file
        String jpgFile = geopath + ".tif";
        // The name is set before the existence check, so toString has a name even when loading
        // fails.
        name = new File(jpgFile).getName();
        String worldFile = geopath + ".tfw";
        
        //check existence of files
        if(!new File(jpgFile).exists()
                || !new File(worldFile).exists()){
            System.err.println("tif and/or tfw file does/do not exist!!");
            return;
        }
        

        //try to load tiff
        try {
        
            TIFFReader reader = new TIFFReader(new File(jpgFile));
            
            //iterate over pages to get infos
            for(int i = 0; i < reader.countPages(); i++) {
                System.out.println("Page #" + i);
            }
              
            //for now lets use the first page
            if(reader.countPages() > 0){
                // Pure white pixels of the page become fully transparent.
                img = convertAndSetTransparency( reader.getPage(0) , Color.white);
                // This is only a request to the JVM; the loaded image does not depend on it.
                System.gc();
            }

            
        //Try to load geo information
        //read in world file line by line
        //Note: the cellheight is a negative number so we don't have to switch here
        try(BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(worldFile)))){
                // The world file is read inside the outer try. An IOException while reading the
                // tiff therefore skips it and leaves all georeference values at 0. The line order
                // is cell width, two rotation terms, cell height, upper left x, upper left y.
                // Values parsed before a failing line are kept.
                cellwidth = Double.parseDouble(in.readLine());
                rotx = Double.parseDouble(in.readLine());
                roty = Double.parseDouble(in.readLine());
                cellheight = Double.parseDouble(in.readLine());
                upper_left_x = Double.parseDouble(in.readLine());
                upper_left_y = Double.parseDouble(in.readLine());
                
        }
            
            
        } catch (IOException | NumberFormatException | NullPointerException ex) {
            Logger.getLogger(GeoTIF.class.getName()).log(Level.SEVERE, null, ex);
        }        
    
    }

    @Override
    public float getTransparency() {
        return trans;
    }

    @Override
    public void setTransparency(float t) {
        // The value is stored as given, with no range check.
        trans=t;
    }
    
    /**
     * convert a RenderedImage to a BufferedImage as needed
     * @param img
     * @return converted img as BufferedImage
     */
    private BufferedImage convertRenderedImage(RenderedImage img) {
        // A BufferedImage is returned as the same instance, not copied.
        if (img instanceof BufferedImage) {
            return (BufferedImage)img;
        }    
        ColorModel cm = img.getColorModel();
        int width = img.getWidth();
        int height = img.getHeight();
        // The raster uses the source's color model, so the pixel layout is kept without
        // conversion.
        WritableRaster raster = cm.createCompatibleWritableRaster(width, height);
        boolean isAlphaPremultiplied = cm.isAlphaPremultiplied();
        Hashtable<String, Object> properties = new Hashtable<>();
        String[] keys = img.getPropertyNames();
        // getPropertyNames may return null when the image has no properties.
        if (keys!=null) {
            for (String key : keys) {
                properties.put(key, img.getProperty(key));
            }
        }
        BufferedImage result = new BufferedImage(cm, raster, isAlphaPremultiplied, properties);
        // The raster is shared with result, so copying after construction still fills the returned
        // image.
        img.copyData(raster);
        return result;
    }
    
    /**
     * Convert a given RenderedImage to a BufferedImage and set
     * a certain color of that img transparent
     * @param img
     * @param transcol color used as new transparent color
     * @return BufferedImage with transparency
     */
    private BufferedImage convertAndSetTransparency(RenderedImage img, Color transcol){
                                                          
        //create new buffered image
        BufferedImage imgb = new BufferedImage(
		img.getWidth(), img.getHeight(),
		BufferedImage.TYPE_INT_ARGB);
        
        // Draw the original img onto the new image
        Graphics2D g2 = imgb.createGraphics();
        // The ARGB target gives the image an alpha channel even when the page has none. Drawing
        // converts the page into that format.
        g2.drawRenderedImage(img, null);
        g2.dispose();
        
        // getRGB returns ARGB values, so opaque white is 0xFFFFFFFF.
        int rgbt = transcol.getRGB();
        // All bits are zero, i.e. fully transparent black.
        int trans2 = new Color(0,0,0,0).getRGB() ;

        
        int maxY = imgb.getHeight();
        int maxX = imgb.getWidth();
        
        //scan and replace pixel wise
        for(int y = 0; y < maxY; y++) {
            for(int x = 0; x < maxX; x++) {
                // Only exact matches are replaced. 0xFFFFFFFF becomes 0x00000000, while near white
                // such as 0xFFFEFEFE stays opaque.
                if(imgb.getRGB(x, y)==rgbt) imgb.setRGB(x, y, trans2); 
            }
        }
        
        return imgb;
    
    }
    
    /**
     * Make a given color within an image transparent
     * @param im Image
     * @param color color to be replaced with transparency
     * @return processed image with transparency
     */
    private Image makeColorTransparent(final Image im, final Color color) {
            // Colors are compared with alpha forced to opaque, so the source alpha does not affect
            // matching.
            ImageFilter filter = new RGBImageFilter() {

            // the color we are looking for... Alpha bits are set to opaque
                public int markerRGB = color.getRGB() | 0xFF000000;

                @Override
                public final int filterRGB(int x, int y, int rgb) {
                        // With white as the color, a pixel 0x80FFFFFF matches and becomes
                        // 0x00FFFFFF: same color, alpha zero.
                        if ((rgb | 0xFF000000) == markerRGB) {
                            // Mark the alpha bits as zero - transparent
                            return 0x00FFFFFF & rgb;
                        } else {
                            // nothing to do
                            return rgb;
                        }
                    }
                };

                ImageProducer ip = new FilteredImageSource(im.getSource(), filter);
                return Toolkit.getDefaultToolkit().createImage(ip);
    }

    /**
     * convert an awt image to a buffered image
     * @param image
     * @param width
     * @param height
     * @return converted image as BufferedImage of type TYPE_INT_ARGB
     */
    private BufferedImage ImageToBufferedImage(Image image, int width, int height) {
        // The result has the given size. The image is drawn at the origin, so anything beyond
        // width and height is cut off.
        BufferedImage dest = new BufferedImage(width, height,
                        BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = dest.createGraphics();
        g2.drawImage(image, 0, 0, null);
        g2.dispose();
        return dest;
    }
    
    
    @Override
    public BufferedImage getImage() {
        return img;
    }

    @Override
    public double getX() {
        return upper_left_x;
    }

    @Override
    public double getY() {
        return upper_left_y;
    }

    @Override
    public double getCellHeight() {
        return cellheight;
    }

    @Override
    public double getCellWidth() {
        return cellwidth;
    }

    
    @Override
    public double getRotX() {
        return rotx;
    }

    @Override
    public double getRotY() {
        return roty;
    }

    @Override
    public String describe() {
        String result= "GeoTIFF:";
        result += "\n upper left X:"+upper_left_x;
        result += "\n upper left Y:"+upper_left_y;
        result+= "\n cell size: "+cellwidth+"/"+cellheight;
        return result;
    }

    @Override
    public int getType() {
        return 3;
    }
    
    @Override
    public void setRender(boolean aflag) {
        render = aflag;
    }
   
   @Override
    public boolean getRender() {
        return render;
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public MapLayer getMapLayer() {
        // The image is its own map layer, so no separate object is created.
        return this;
    }
        /**
         * A color range does not apply to this layer. The setters ignore their argument and the
         * getters return null.
         */
        @Override
    public void setColorMin(Color c) {    }

    @Override
    public void setColorMax(Color c) {    }

    @Override
    public Color getColorMin() {
        return null;
    }

    @Override
    public Color getColorMax() {
       return null;
    }

        @Override
    public GeoTIF clone(){
      return this;
    }
}
