/*
 * Stand-in for the TIFF reading library the GIS map uses (gis.raster.GeoTIF): reads the pages of a
 * TIFF file through javax.imageio's TIFF reader. Only the members GeoTIF calls.
 */
package com.asprise.util.tiff;

import java.awt.image.RenderedImage;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

public class TIFFReader {

    private final File file;

    public TIFFReader(File file) {
        this.file = file;
    }

    public int countPages() throws IOException {
        try (ImageInputStream in = open()) {
            ImageReader reader = reader(in);
            try {
                return reader.getNumImages(true);
            } finally {
                reader.dispose();
            }
        }
    }

    public RenderedImage getPage(int index) throws IOException {
        try (ImageInputStream in = open()) {
            ImageReader reader = reader(in);
            try {
                return reader.read(index);
            } finally {
                reader.dispose();
            }
        }
    }

    private ImageInputStream open() throws IOException {
        ImageInputStream in = ImageIO.createImageInputStream(file);
        if (in == null) throw new IOException("cannot open " + file);
        return in;
    }

    private static ImageReader reader(ImageInputStream in) throws IOException {
        Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName("tiff");
        if (!readers.hasNext()) throw new IOException("no TIFF reader");
        ImageReader reader = readers.next();
        reader.setInput(in);
        return reader;
    }
}
