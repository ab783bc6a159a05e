package gis.map;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

public class ParallelRenderPipe 
{
    public BufferedImage renderParallel(MapRenderer renderer)
    {
        int width = renderer.getWidth();
        int height = renderer.getHeight();
        // The clone lets both threads render without sharing one renderer's state.
        MapRenderer copy = renderer.clone();
        renderer.setRenderBoundsType(2); // top part
        copy.setRenderBoundsType(3); // bottom part
        RenderThread topThread = new RenderThread(renderer, width, height);
        RenderThread bottomThread = new RenderThread(copy, width, height);
        topThread.start();
        bottomThread.start();
        try
        {
            // Both threads must finish before their images are read. An interrupt is swallowed.
            topThread.join();
            bottomThread.join();
        } catch(InterruptedException uups){ }
        // Teilbilder verbinden:
        BufferedImage img_top = topThread.image;
        Graphics g = img_top.getGraphics();
        // Both threads paint in the map's full coordinates, so the lower half of the second image
        // is copied onto the lower half of the first, and the first is returned.
        g.drawImage(bottomThread.image, 0, height/2, width, height, 0, height/2, width, height, null);
        g.dispose();
        return topThread.image;
    }
    
    private class RenderThread extends Thread
    {
        BufferedImage image;
        int width, height;
        MapRenderer renderer;
        
        public RenderThread(MapRenderer renderer, int w, int h)
        {
            this.renderer = renderer;
            this.width = w;
            this.height = h;
        }
        
        @Override
        public void run()
        {
            // Each thread owns its image and Graphics. TYPE_INT_RGB has no alpha, so undrawn
            // pixels stay black.
            image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            renderer.paint(g);
            g.dispose();
        }
    }
}
