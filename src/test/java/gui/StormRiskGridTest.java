package gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import Database.BasicQueries;

import gis.raster.GridASCII;

import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.rosuda.JRI.Rengine;

import swap.WPEngine;

import tasks.WriteFoETask;

/**
 * Simulation > Sturmschaden (Grid) on the project's stand shapes: the storm model's risk of spruce
 * (511) in each cell of the example's waterlogging grid that lies in a stand with spruce, from the
 * stand's dg and hg (FoE rows) and the cell's topex sums; no data elsewhere.
 */
public class StormRiskGridTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void predictsTheRiskInTheCellsOfTheSpruceStand() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless());
        SyncMainFrame mf = RSession.get();
        WPEngine e = mf.engine;
        new WriteFoETask("FoE", 0, false, e.actualVariant, e.conParam, e.mdm, mf).run();
        // topex sums on the cells of demo_wet.grd (20 x 11 cells of 5 m)
        File topex = tmp.newFolder("topex");
        for (int q = 1; q <= 4; q++) {
            double[][] g = new double[11][20];
            for (int i = 0; i < 11; i++) {
                for (int j = 0; j < 20; j++) {
                    g[i][j] = q * (j - i);
                }
            }
            new GridASCII(g, 3561990, 5711990, 5, -9999, true).saveASCII(new File(topex, "top_to_dist_" + q).getPath());
        }
        File out = new File(tmp.getRoot(), "risk.asc");
        // the menu command on the project with its stand shapes (as demo.wpp), its prompts answered
        mf.cp.getProjektData().shpfile = new File(RSession.dir, "examples/demo_stands.shp").getPath();
        mf.cp.getProjektData().shpid = "0";
        mf.cp.setProject(true);
        List<Object> asked = SyncMainFrame.answer(out.getPath(), topex.getPath(), new File(RSession.dir, "examples/demo_wet.grd").getPath());
        mf.cp.actionPerformed(new ActionEvent(this, 0, "riskgrid"));
        assertEquals(Arrays.asList("Out-Grid:", "Topex-Pfad:", "Vernässungs-Grid:"), asked);
        GridASCII risk = new GridASCII(out.getPath(), true);
        for (int i = 0; i < 11; i++) {
            for (int j = 0; j < 20; j++) {
                double x = 3561992.5 + 5 * j, y = 5712042.5 - 5 * i, v = risk.getRaster()[i][j];
                // stand 2 (spruce) of demo_stands.shp; stands 1 and 3 have no spruce
                if (x > 3562040 && x < 3562080 && y > 5712000 && y < 5712025) {
                    assertTrue(i + "," + j + ": " + v, v > 0 && v < 1);
                } else {
                    assertEquals(i + "," + j, risk.getNoDataValue(), v, 0);
                }
            }
        }
        // cell (4,10): topex sums 6, 12, 18, 24 (scaled by 10), waterlogging 2
        String sql = "SELECT id, AVG(%s) FROM iv_base WHERE species=511 AND layer=1 GROUP BY id";
        BasicQueries bq = new BasicQueries(e.sourcecon);
        Rengine re = e.getTeldaNo().getEngine();
        re.eval("d<-fill_data('FI'," + bq.makeHashMapFromDB(String.format(sql, "dg")).get(2) + ","
                + bq.makeHashMapFromDB(String.format(sql, "hg")).get(2) + ",60,120,180,240,3.46E6,5.38E6,'nicht_oder_wenig_vernaessend',NULL)");
        re.eval("d$fit.sturm.choose.k170<-predict(sturm.choose.k170_all,newdata=d,type='link')");
        assertEquals(re.eval("predict(sturm_sto.choose.k170_FI,newdata=d,type='response')").asDouble(), risk.getRaster()[4][10], 1e-9);
    }
}
