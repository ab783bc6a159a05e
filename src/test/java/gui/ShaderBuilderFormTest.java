/*
 * Writes a shapefile of three adjoining 10 by 10 squares with IDs 1 to 3 and hands it to a map
 * panel over the example project. It then sets the shader builder's combo boxes and class field
 * and presses its button. The shader of layer 0 is read back and checked for its class count, and
 * for its value at stand 2 against a mean diameter computed directly in SQL. The test needs a
 * display, and the form is disposed even when an assertion fails.
 */
package gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import gis.shader.ClassMapShader;
import gis.map.Shader;
import gis.shapefile.TestShapefiles;

import java.awt.GraphicsEnvironment;
import java.io.File;

import javax.swing.JList;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import swap.ProjectData;
import swap.WPEngine;

/** Shader builder of the map: mean dbh of the trees per stand, in three classes, on the map. */
public class ShaderBuilderFormTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void classShaderOfTreeMeanGoesOnTheMap() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        WPEngine e = DemoProject.open(tmp.getRoot());
        String shp = new File(tmp.getRoot(), "stands").getPath();
        // Each polygon is one ring of five x,y pairs that ends on its first point, so the squares
        // span x 0 to 10, 10 to 20 and 20 to 30 at y 0 to 10.
        TestShapefiles.writePolygons(shp, new String[]{"ID:N:4"}, new String[][]{{"1"}, {"2"}, {"3"}}, new double[][][]{
            {{0, 0, 0, 10, 10, 10, 10, 0, 0, 0}}, {{10, 0, 10, 10, 20, 10, 20, 0, 10, 0}}, {{20, 0, 20, 10, 30, 10, 30, 0, 20, 0}}});
        ProjectData pd = new ProjectData();
        pd.shpfile = shp + ".shp";
        pd.shpid = "0";
        GISPanel gisp = new GISPanel(new JList<Integer>(), e);
        gisp.setProjctData(pd);
        ShaderBuilderForm f = new ShaderBuilderForm(e, gisp);
        try {
            f.jComboBox1.setSelectedIndex(1);
            f.jComboBox2.setSelectedItem("DBH");
            f.jComboBox3.setSelectedIndex(1);
            f.jComboBox4.setSelectedIndex(1);
            // The 3 entered here is the class count that the assertion on getClasses expects
            // below.
            f.jTextField2.setText("3");
            f.jButton1.doClick();

            // Layer 0 is the shapefile set on the panel above, the only layer loaded.
            Shader s = gisp.getShapefileReader().getShader(0);
            assertTrue(String.valueOf(s), s instanceof ClassMapShader);
            assertEquals(3, ((ClassMapShader) s).getClasses().size());
            // The expected value comes straight from AVG over stand 2's rows in tr_base, so the
            // check holds whatever trees the example holds. The tolerance of 1e-9 absorbs rounding
            // between the two computations.
            double mean = ((Number) e.getBasicQueries().getSingleDataByStatement("SELECT AVG(dbh) FROM tr_base WHERE id=2")).doubleValue();
            assertEquals(mean, ((Number) s.get(2)).doubleValue(), 1e-9);
        } finally {
            f.dispose();
        }
    }
}
