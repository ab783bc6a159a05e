package gis.shapefile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

/**
 * An ESRI shapefile read into memory: the geometry of the .shp file and the attribute table of the
 * .dbf file beside it. The path is given without extension; shape i gets row i of the table.
 * Shape types read are null (0), point (1), polyline (3), polygon (5) and multipoint (8).
 */
public class Shapefile {

    private static final int FILE_CODE = 9994;

    private final String name;
    private int type;
    private BoundingBox mapExtendBox;
    private final ArrayList<ShapeObject> shapeObjects = new ArrayList<>();
    private final TableDescription tableDescription = new TableDescription();

    /**
     * @param path path of the .shp and .dbf files without extension
     * @throws FileNotFoundException when one of the two files is missing
     * @throws InvalidFileException when the .shp header is not a shapefile header
     */
    public Shapefile(String path) throws IOException {
        File shp = new File(path + ".shp");
        name = shp.getName();
        readShp(read(shp));
        readDbf(read(new File(path + ".dbf")));
    }

    private static ByteBuffer read(File f) throws IOException {
        if (!f.isFile()) throw new FileNotFoundException(f.getPath() + " not found");
        return ByteBuffer.wrap(Files.readAllBytes(f.toPath()));
    }

    /**
     * Header and record headers are big endian, everything else little endian; lengths count
     * 16-bit words.
     */
    private void readShp(ByteBuffer b) {
        if (b.limit() < 100 || b.order(ByteOrder.BIG_ENDIAN).getInt(0) != FILE_CODE) {
            throw new InvalidFileException(name + " is no shapefile");
        }
        int end = Math.min(b.limit(), b.getInt(24) * 2);
        b.order(ByteOrder.LITTLE_ENDIAN);
        type = b.getInt(32);
        mapExtendBox = new BoundingBox(b.getDouble(36), b.getDouble(44), b.getDouble(52), b.getDouble(60));
        int pos = 100;
        while (pos + 12 <= end) {
            int contentLength = b.order(ByteOrder.BIG_ENDIAN).getInt(pos + 4) * 2;
            b.order(ByteOrder.LITTLE_ENDIAN).position(pos + 8);
            shapeObjects.add(readShape(b));
            pos += 8 + contentLength;
        }
    }

    private ShapeObject readShape(ByteBuffer b) {
        int shapeType = b.getInt();
        ShapeObject obj = new ShapeObject(shapeType);
        switch (shapeType) {
            case ShapeObject.UNDEFINED:
                break;
            case ShapeObject.POINT:
                obj.addPoint(new Point(b.getDouble(), b.getDouble()));
                break;
            case ShapeObject.POLYLINE:
            case ShapeObject.POLYGON:
            case ShapeObject.MULTIPOINT: {
                obj.setBoundingBox(new BoundingBox(b.getDouble(), b.getDouble(), b.getDouble(), b.getDouble()));
                int nParts = shapeType == ShapeObject.MULTIPOINT ? 0 : b.getInt();
                int nPoints = b.getInt();
                for (int i = 0; i < nParts; i++) {
                    obj.addPart(b.getInt());
                }
                for (int i = 0; i < nPoints; i++) {
                    obj.addPoint(new Point(b.getDouble(), b.getDouble()));
                }
                break;
            }
            default:
                throw new InvalidShapeTypeException("shape type " + shapeType + " in " + name);
        }
        return obj;
    }

    /**
     * dBase table: 32 byte header, one 32 byte descriptor per column up to 0x0D, then the rows,
     * each a deletion flag byte and the fixed-width text of its columns. Values are trimmed.
     */
    private void readDbf(ByteBuffer b) {
        b.order(ByteOrder.LITTLE_ENDIAN);
        int nRecords = b.getInt(4);
        int headerLength = b.getShort(8) & 0xFFFF;
        int recordLength = b.getShort(10) & 0xFFFF;
        ArrayList<Integer> widths = new ArrayList<>();
        for (int pos = 32; pos + 32 <= headerLength && b.get(pos) != 0x0D; pos += 32) {
            int n = 0;
            while (n < 11 && b.get(pos + n) != 0) n++;
            TableDescriptor desc = new TableDescriptor(text(b, pos, n), fieldType((char) b.get(pos + 11)),
                    b.get(pos + 16) & 0xFF);
            desc.setPrecision(b.get(pos + 17) & 0xFF);
            tableDescription.addTableDescriptor(desc);
            widths.add(desc.getWidth());
        }
        int rows = Math.min(nRecords, shapeObjects.size());
        for (int i = 0; i < rows; i++) {
            int pos = headerLength + i * recordLength + 1;
            Record rec = new Record();
            for (int j = 0; j < widths.size(); j++) {
                rec.addField(new RecordField(tableDescription.getTableDescriptor(j).getName(),
                        text(b, pos, widths.get(j)).trim()));
                pos += widths.get(j);
            }
            shapeObjects.get(i).setRecord(rec);
        }
    }

    private static String text(ByteBuffer b, int pos, int length) {
        return new String(b.array(), pos, length, StandardCharsets.ISO_8859_1);
    }

    /**
     * dBase column letters to the field type codes of TableDescriptor (see ShapeDescibtor).
     */
    private static int fieldType(char c) {
        switch (Character.toUpperCase(c)) {
            case 'C': return 101;
            case 'N': return 102;
            case 'F': return 103;
            case 'D': return 104;
            case 'L': return 105;
            default: throw new InvalidFieldTypeException("dbf field type " + c);
        }
    }

    /**
     * Sets per polygon the orientation of each part (isPartClockwise, hasClockwisePart), its area
     * (parts summed with ShapeTool's sign, so holes subtract) and, for every shape with points,
     * its mass centre.
     */
    public void determineColckwiseAndArea() {
        ShapeTool tool = new ShapeTool();
        for (ShapeObject obj : shapeObjects) {
            if (obj.getType() == ShapeObject.POLYGON) {
                obj.isPartClockwise = new boolean[obj.getPartCount()];
                obj.hasClockwisePart = false;
                double area = 0;
                for (int i = 0; i < obj.getPartCount(); i++) {
                    obj.isPartClockwise[i] = tool.isClockwiseOrder(obj, i) == ShapeTool.CLOCKWISE;
                    obj.hasClockwisePart |= obj.isPartClockwise[i];
                    area += tool.getArea(obj, i);
                }
                obj.setArea(area);
            }
            if (obj.getPointCount() > 0) obj.setMassCentre(tool.getMassCentre(obj));
        }
    }

    /**
     * Recomputes the bounds of every shape and the map extent from the points.
     */
    public void computeExtents() {
        double xmin = Double.POSITIVE_INFINITY, ymin = Double.POSITIVE_INFINITY;
        double xmax = Double.NEGATIVE_INFINITY, ymax = Double.NEGATIVE_INFINITY;
        for (ShapeObject obj : shapeObjects) {
            obj.computeExtents();
            for (Point p : obj.getPoints()) {
                xmin = Math.min(xmin, p.getX());
                ymin = Math.min(ymin, p.getY());
                xmax = Math.max(xmax, p.getX());
                ymax = Math.max(ymax, p.getY());
            }
        }
        if (xmin <= xmax) mapExtendBox = new BoundingBox(xmin, ymin, xmax, ymax);
    }

    public ArrayList<ShapeObject> getShapeObjects() {
        return shapeObjects;
    }

    public ShapeObject getShapeObject(int index) throws IndexOutOfBoundsException {
        return shapeObjects.get(index);
    }

    public int getShapeObjectCount() {
        return shapeObjects.size();
    }

    /**
     * @return shape type of the file header (1 point, 3 polyline, 5 polygon, 8 multipoint)
     */
    public int getType() {
        return type;
    }

    /**
     * @return file name of the .shp file, with extension
     */
    public String getName() {
        return name;
    }

    public BoundingBox getMapExtendBox() {
        return mapExtendBox;
    }

    public TableDescription getTableDescription() {
        return tableDescription;
    }
}
