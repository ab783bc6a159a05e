package dordatec;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.Geometry;
import org.jogamp.java3d.Material;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Texture2D;
import org.jogamp.java3d.TextureAttributes;
import org.jogamp.java3d.TextureUnitState;
import org.jogamp.java3d.utils.geometry.GeometryInfo;
import org.jogamp.java3d.utils.geometry.NormalGenerator;
import org.jogamp.java3d.utils.geometry.Stripifier;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.TexCoord2f;

/**
 * Class to generate polygon meshes for deadwood objects.
 * Every deadwood object is shaped as an 'L' profile between its two locations.
 */
public class DeadWoodL {
    
    /**
     * This method creates a textured shape3d of a deadwood object.
     * @param dwd the data 'class'.
     * @param tex the array with all textures.
     * @return a shape3d object of the deadwood object.
     */
    public Shape3D makeShape(DeadWoodData dwd, Texture2D[] tex) {
        return makeShape(dwd.x1,dwd.y1,dwd.z1,dwd.d1,
                         dwd.x2,dwd.y2,dwd.z2,dwd.d2, tex);
    }
    
    /**
     * This method creates a textured shape3d of a deadwood object.
     * @param x1 x loc1 of the deadwood object.
     * @param y1 y loc1 of the deadwood object.
     * @param z1 z loc1 of the deadwood object.
     * @param d1 width of the deadwood L at loc1.
     * @param x2 x loc2 of the deadwood object.
     * @param y2 y loc2 of the deadwood object.
     * @param z2 z loc2 of the deadwood object.
     * @param d2 width of the deadwood L object at loc2.
     * @param tex the array with all textures.
     * @return a shape3d object of the deadwood object.
     */
    public Shape3D makeShape(double x1,double y1,double z1, double d1,
                             double x2,double y2,double z2, double d2, Texture2D[] tex) {
        
        //vector between the two locations
        Point3d v1 = new Point3d(x1-x2, y1-y2, z1-z2);
        
        //two vectors orthogonal (v1) horizontal (y=0) and normalized (sqrt(x^2+z^2) = 1)
        Point3d v2 = new Point3d(v1.z,0,-v1.x);
        // v2 and v3 point in opposite horizontal directions, both at right angles to v1. Example:
        // v1 = (3,?,4) gives v2 = (4,0,-3), b = 5, so v2 = (0.8,0,-0.6).
        Point3d v3 = new Point3d(-v1.z,0,v1.x);
        
        // b is 0 when both locations share x and z; the divisions then give NaN coordinates.
        double b = Math.sqrt(v2.x*v2.x + v2.z*v2.z);
        v2.x/=b; v2.z/=b;
        v3.x/=b; v3.z/=b;
        
        //two diagonal vectors from ground up normalized
        Point3d v4 = new Point3d(v2.x, 1, v2.z);
        // v4 and v5 lean 45 degrees up from v2 and v3. As v2 and v3 are unit length, both have
        // length sqrt(2), so one b serves both: (0.8,1,-0.6) becomes about (0.566,0.707,-0.424).
        Point3d v5 = new Point3d(v3.x, 1, v3.z);
        
        // The cross section is five points at distance d from a location: v2, v4, straight up, v5,
        // v3. It runs from one horizontal side over the top to the other.
        b = Math.sqrt(v4.x*v4.x + v4.y*v4.y + v4.z*v4.z);
        v4.x/=b; v4.y/=b; v4.z/=b;
        v5.x/=b; v5.y/=b; v5.z/=b;
        
        // now the L sides have to be generated
        Point3d[] mesh = new Point3d[3*2*4+2];
        
        //side 1
        mesh[0] = new Point3d(x1+v2.x*d1, y1+v2.y*d1, z1+v2.z*d1);    //ground1
        // Each side is a quad ordered loc1, loc2, loc2, loc1, so all four sides share one winding.
        mesh[1] = new Point3d(x2+v2.x*d2, y2+v2.y*d2, z2+v2.z*d2);    //top1
        mesh[2] = new Point3d(x2+v4.x*d2, y2+v4.y*d2, z2+v4.z*d2);    //center top
        mesh[3] = new Point3d(x1+v4.x*d1, y1+v4.y*d1, z1+v4.z*d1);    //center ground
        //side 2
        mesh[4] = new Point3d(x1+v4.x*d1, y1+v4.y*d1, z1+v4.z*d1);
        mesh[5] = new Point3d(x2+v4.x*d2, y2+v4.y*d2, z2+v4.z*d2);
        mesh[6] = new Point3d(x2, y2+d2, z2);   //top front
        mesh[7] = new Point3d(x1, y1+d1, z1);   //ground front
        //side 3
        mesh[8] = new Point3d(x1, y1+d1, z1);
        mesh[9] = new Point3d(x2, y2+d2, z2);
        mesh[10] = new Point3d(x2+v5.x*d2, y2+v5.y*d2, z2+v5.z*d2);    //top2
        mesh[11] = new Point3d(x1+v5.x*d1, y1+v5.y*d1, z1+v5.z*d1);    //ground2
        //side 4
        mesh[12] = new Point3d(x1+v5.x*d1, y1+v5.y*d1, z1+v5.z*d1);
        mesh[13] = new Point3d(x2+v5.x*d2, y2+v5.y*d2, z2+v5.z*d2);
        mesh[14] = new Point3d(x2+v3.x*d2, y2+v3.y*d2, z2+v3.z*d2);   //top3
        mesh[15] = new Point3d(x1+v3.x*d1, y1+v3.y*d1, z1+v3.z*d1);   //ground3
        //side 5, ground
        mesh[16] = new Point3d(x1+v2.x*d1, y1+v2.y*d1, z1+v2.z*d1);    //0
        mesh[17] = new Point3d(x1+v4.x*d1, y1+v4.y*d1, z1+v4.z*d1);    //3
        mesh[18] = new Point3d(x1, y1+d1, z1);   //7
        mesh[19] = new Point3d(x1+v5.x*d1, y1+v5.y*d1, z1+v5.z*d1);    //11
        mesh[20] = new Point3d(x1+v3.x*d1, y1+v3.y*d1, z1+v3.z*d1);   //15
        //side 6, top
        mesh[21] = new Point3d(x2+v3.x*d2, y2+v3.y*d2, z2+v3.z*d2);               //14
        mesh[22] = new Point3d(x2+v5.x*d2, y2+v5.y*d2, z2+v5.z*d2);                //10
        mesh[23] = new Point3d(x2, y2+d2, z2); //6
        mesh[24] = new Point3d(x2+v4.x*d2, y2+v4.y*d2, z2+v4.z*d2);               //2
        mesh[25] = new Point3d(x2+v2.x*d2, y2+v2.y*d2, z2+v2.z*d2);                 //1
        
        // The strip counts must follow the mesh order and sum to its length: 4*4 + 5 + 5 = 26.
        int[] stripcounts = new int[6];
        for (int i=0;i<4;i++) stripcounts[i] = 4; //4 normal sides
        stripcounts[4] = 5;
        stripcounts[5] = 5;
        
        //fill polygon array
        GeometryInfo gi = new GeometryInfo(GeometryInfo.POLYGON_ARRAY);
        gi.setCoordinates(mesh);
        // One texture coordinate set of 2D coordinates; set 0 gets one entry per mesh vertex, so
        // both arrays must stay 26 long.
        gi.setTextureCoordinateParams(1,2);
        gi.setTextureCoordinates(0,makeTexCoordinates());
        gi.setStripCounts(stripcounts);
        gi.recomputeIndices();
        
        //normals need to be set for the light to work
        NormalGenerator ng = new NormalGenerator();
        // Normals are generated from the polygons before they are turned into strips.
        ng.generateNormals(gi);
        gi.recomputeIndices();
        
        Stripifier sf = new Stripifier();
        sf.stripify(gi);
        gi.recomputeIndices();
        
        Shape3D s = new Shape3D();
        s.setGeometry(gi.getGeometryArray());
        s.setCapability(Shape3D.ALLOW_BOUNDS_READ);
        int n = s.numGeometries();
        for (int i=0;i<n;i++) { 
            s.getGeometry(i).setCapability(Geometry.ALLOW_INTERSECT);
        }
        
        Appearance ap = new Appearance();
        ap.setCapability(Appearance.ALLOW_MATERIAL_READ);
        ap.setCapability(Appearance.ALLOW_MATERIAL_WRITE);
        ap.setCapability(Appearance.ALLOW_TEXTURE_UNIT_STATE_WRITE);
        ap.setCapability(Appearance.ALLOW_TEXTURE_UNIT_STATE_READ);
        ap.setCapability(Appearance.ALLOW_MATERIAL_WRITE);
        Material matrunk = new Material();
        matrunk.setDiffuseColor(new Color3f(0.3f,0.2f,0.2f));
        matrunk.setSpecularColor(new Color3f(0.3f,0.3f,0.3f));
        matrunk.setAmbientColor(new Color3f(0.3f,0.3f,0.3f));
        matrunk.setShininess(120);
        ap.setMaterial(matrunk);
        
        TextureUnitState[] tustrunk = new TextureUnitState[2];
        TextureAttributes texAttr1 = new TextureAttributes();
        texAttr1.setTextureMode(TextureAttributes.MODULATE);
        TextureAttributes texAttr2 = new TextureAttributes();
        texAttr2.setTextureMode(TextureAttributes.MODULATE);
        // The texture array needs at least 8 entries. Both units modulate, so the material colour
        // is multiplied by both textures.
        tustrunk[0] = new TextureUnitState(tex[7], texAttr1, null);
        tustrunk[1] = new TextureUnitState(tex[1], texAttr2, null);
        ap.setTextureUnitState(tustrunk);
        s.setAppearance(ap);
        
        return s;
    }
    
    /**
     * Utility method to generate texture coordinates.
     */
    private TexCoord2f[] makeTexCoordinates() {
        
        // The sides split u into quarters (0-.25, .25-.5, .5-.75, .75-1), with v = 0 at loc1 and v
        // = 1 at loc2, so the texture wraps once around the four sides.
        TexCoord2f[] tc = new TexCoord2f[26];
        tc[0] = new TexCoord2f(0,0);
        tc[1] = new TexCoord2f(0,1);
        tc[2] = new TexCoord2f(.25f,1);
        tc[3] = new TexCoord2f(.25f,0);
        tc[4] = new TexCoord2f(.25f,0);
        tc[5] = new TexCoord2f(.25f,1);
        tc[6] = new TexCoord2f(.5f,1);
        tc[7] = new TexCoord2f(.5f,0);
        tc[8] = new TexCoord2f(.5f,0);
        tc[9] = new TexCoord2f(.5f,1);
        tc[10] = new TexCoord2f(.75f,1);
        tc[11] = new TexCoord2f(.75f,0);
        tc[12] = new TexCoord2f(.75f,0);
        tc[13] = new TexCoord2f(.75f,1);
        tc[14] = new TexCoord2f(1f,1);
        tc[15] = new TexCoord2f(1f,0);
        //end caps
        tc[16] = new TexCoord2f(1f,0); //x1+v2.x*d1
        tc[17] = new TexCoord2f(0.75f,0.5f); //x1+v4.x*d1
        tc[18] = new TexCoord2f(0.5f,1f); //x1
        tc[19] = new TexCoord2f(0.25f,0.5f); //x1+v5.x*d1
        tc[20] = new TexCoord2f(0f,0f); //x1+v3.x*d1
        tc[21] = new TexCoord2f(1f,0f); //x2+v3.x*d2
        tc[22] = new TexCoord2f(0.75f,0.5f); //x2+v5.x*d2
        tc[23] = new TexCoord2f(0.5f,1f); //x2
        tc[24] = new TexCoord2f(0.25f,0.5f); //x2+v4.x*d2
        tc[25] = new TexCoord2f(0f,0f); //x2+v2.x*d2
        return tc;
    }
    
}
