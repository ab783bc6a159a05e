package gis.raster;

import gis.map.MapLayer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

/**
 * Geographically referenced png-image
 * 
 */
public class GeoPNG implements GeoImage, MapLayer{

    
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
     * @param geopath path to png and wng (world file), without extension
     */
    public GeoPNG(String geopath){
        loadJPG(geopath);
    }
    
    /**
     * 
     * @param geopath path to png and wng (world file), without extension
     */
    private void loadJPG(String geopath){
        // Clears any earlier image first. If the png cannot be read, the image stays null, so
        // callers of getImage must handle null.
        img=null;
        
        //build strings with path to png and world file
        String jpgFile = geopath + ".png";
        // The display name is only the file name, e.g. "maps/tile" gives "tile.png". toString
        // returns it.
        name = new File(jpgFile).getName();
        String worldFile = geopath + ".wng";
        
        //try to load png
        try {
            img=ImageIO.read(new File(jpgFile));
        } catch (IOException ex) {
            Logger.getLogger(GeoPNG.class.getName()).log(Level.SEVERE, null, ex);
        }        
        
        //Try to load geo information
        //read in world file line by line
        //Note: the cellheight is a negative number so we dont have to switch here
        try(BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(worldFile)))){
                // World file lines come in this fixed order: cell width, two rotation terms, cell
                // height, upper left x, upper left y. On a failed read or parse, earlier values
                // are kept and later ones stay 0.
                cellwidth = Double.parseDouble(in.readLine());
                rotx = Double.parseDouble(in.readLine());
                roty = Double.parseDouble(in.readLine());
                cellheight = Double.parseDouble(in.readLine());
                upper_left_x = Double.parseDouble(in.readLine());
                upper_left_y = Double.parseDouble(in.readLine());
                
        } catch (IOException | NumberFormatException | NullPointerException e ) {
            System.out.println("Error: "+e); 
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
    
    @Override
    public BufferedImage getImage() {
        return img;
    }

    /**
     * With zero rotation, pixel (col,row) lies at x = upper_left_x + col*cellwidth and y =
     * upper_left_y + row*cellheight. For example, upper left y 5000, cell height -0.5 and row 10
     * give y = 4995.
     */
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
        String result= "GeoPNG: ";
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
    public GeoPNG clone(){
      return this;
    }
}
