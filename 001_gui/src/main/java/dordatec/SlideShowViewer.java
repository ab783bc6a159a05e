/*
 * Plays a list of pictures that is filled elsewhere. show clamps the wanted index, updates the
 * label and repaints the picture panel, whose paintComponent fetches the current image through
 * getImage under the list's lock. The back and next buttons and the one-second Swing timer all go
 * through show, and the timer wraps from the last picture to the first, so playing loops.
 */
package dordatec;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Timer;

/**
 * 3D film: plays the pictures the 3D view took of each stand shown (Manager3D.getSlideShow()),
 * one after the other. The list is read live, so pictures taken later join the film.
 */
public class SlideShowViewer extends JPanel {

    /**
     * Read live and never copied, so its size can change between calls; null disables all
     * controls.
     */
    private final List<BufferedImage> images;
    private int actual = 0;
    private final JLabel jLabel1 = new JLabel();
    private final JButton playbutton = new JButton("Abspielen");
    private final Timer timer;
    private final JPanel imagepanel = new JPanel() {
        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            BufferedImage img = getImage();
            if (img != null) {
                // scaled to fit, keeping its proportions
                double s = Math.min((double) getWidth() / img.getWidth(), (double) getHeight() / img.getHeight());
                int w = (int) (img.getWidth() * s);
                int h = (int) (img.getHeight() * s);
                g.drawImage(img, (getWidth() - w) / 2, (getHeight() - h) / 2, w, h, null);
            }
        }
    };

    /**
     * @param images the pictures, null when 3D is not available
     */
    public SlideShowViewer(List<BufferedImage> images) {
        this.images = images;
        setLayout(new BorderLayout());
        imagepanel.setBackground(Color.BLACK);
        add(imagepanel, BorderLayout.CENTER);
        JPanel tools = new JPanel(new FlowLayout());
        JButton back = new JButton("<");
        back.addActionListener((ActionEvent e) -> show(actual - 1));
        JButton next = new JButton(">");
        next.addActionListener((ActionEvent e) -> show(actual + 1));
        // With 5 pictures and actual at 4, the next tick shows picture 0.
        timer = new Timer(1000, (ActionEvent e) -> show(actual + 1 < getCount() ? actual + 1 : 0));
        playbutton.addActionListener((ActionEvent e) -> setPlaying(!timer.isRunning()));
        tools.add(back);
        tools.add(playbutton);
        tools.add(next);
        tools.add(jLabel1);
        add(tools, BorderLayout.SOUTH);
        if (images == null) {
            back.setEnabled(false);
            next.setEnabled(false);
            playbutton.setEnabled(false);
        }
        show(0);
    }

    public int getCount() {
        return images == null ? 0 : images.size();
    }

    private BufferedImage getImage() {
        if (images == null) {
            return null;
        }
        // Locking on the list keeps the size check and the get together while another thread adds
        // pictures.
        synchronized (images) {
            return actual < images.size() ? images.get(actual) : null;
        }
    }

    /**
     * shows picture i (kept within the pictures there are)
     */
    public void show(int i) {
        // With no pictures the min gives -1 and the max lifts it to 0, where getImage returns
        // null; going back from 0 likewise stays at 0.
        actual = Math.max(0, Math.min(i, getCount() - 1));
        if (images == null) {
            jLabel1.setText("3D-Darstellung nicht verfügbar");
        } else if (getCount() == 0) {
            jLabel1.setText("noch keine Bilder: Bestände in Bestand 3D (Modell) ansehen");
        } else {
            jLabel1.setText("Bild " + (actual + 1) + " von " + getCount());
        }
        imagepanel.repaint();
    }

    public void setPlaying(boolean play) {
        if (play && images != null) {
            timer.start();
            playbutton.setText("Anhalten");
        } else {
            timer.stop();
            playbutton.setText("Abspielen");
        }
    }
}
