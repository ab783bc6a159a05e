/*
 * Builds a parent variant p and a child variant c of stand 7 in a throw-away database. It then
 * checks the species volume shares and the stand summary read from c, and the increments that
 * addIncValuesByParent takes from the parent trees in p.
 */
package Database;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;

import javax.swing.table.TableModel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import treegross.base.Stand;
import treegross.base.Tree;

public class AnalysisQueriesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Sets only number, diameter and height; the other Tree fields keep their defaults.
     */
    private static Tree tree(String no, double d, double h) {
        Tree t = new Tree();
        t.no = no;
        t.d = d;
        t.h = h;
        return t;
    }

    @Test
    public void standValuesCountLivingTreesPerHectareAndIncrementsComeFromTheParent() throws Exception {
        Connection con = new ConnectionFactory().openDBConnection(5, new File(tmp.getRoot(), "p").getPath(), "sa", "", false, true);
        BasicQueries bq = new BasicQueries(con);
        for (String v : new String[]{"p", "c"}) {
            bq.makeTable("st_" + v, "id INT, size FLOAT");
            bq.makeTable("tr_" + v, "id INT, treeno VARCHAR(30), species SMALLINT, dbh INT, height INT, vol_1000 INT, factor FLOAT, outyear SMALLINT");
            bq.executeSQL("INSERT INTO st_" + v + " VALUES (7, 50)");
        }
        bq.executeSQL("INSERT INTO tr_c VALUES (7, 'a', 211, 30000, 2500, 800, 100, -1)");
        bq.executeSQL("INSERT INTO tr_c VALUES (7, 'b', 511, 20000, 2000, 200, 200, -1)");
        // Tree x has an outyear of 2020 while the others have -1; the expected figures below hold
        // only if x is left out.
        bq.executeSQL("INSERT INTO tr_c VALUES (7, 'x', 111, 50000, 3000, 5000, 100, 2020)");
        // The number 'a ' carries a trailing space, yet it is still expected to be matched as the
        // parent of tree a.
        bq.executeSQL("INSERT INTO tr_p VALUES (7, 'a ', 211, 28000, 2400, 700, 100, -1)");
        // Parent b belongs to stand 8, so it must not serve as the parent of b in stand 7.
        bq.executeSQL("INSERT INTO tr_p VALUES (8, 'b', 511, 10000, 1000, 100, 100, -1)");

        AnalysisQueries aq = new AnalysisQueries(con);
        ArrayList<ArrayList<Object>> share = aq.getSpeciesPercentageVolOfStand("c", 7);
        assertEquals(2, share.size());
        assertEquals(211, share.get(0).get(0));
        // Volumes weighted by factor give 800*100 for species 211 and 200*200 for species 511, so
        // 211 holds 80000/120000 of the volume, which is 200/3 percent.
        assertEquals(200.0 / 3, (Double) share.get(0).get(1), 1e-9);

        TableModel sum = aq.getStandSummary("c", 7);
        assertEquals(3, sum.getRowCount());
        assertEquals("gesamt", sum.getValueAt(2, 0));
        // The row total is the sum of the factors, (100+200), divided by the stand size of 50,
        // which gives 6.
        assertEquals(6L, sum.getValueAt(2, 1));
        // The summed volume is (800*100+200*200)/1000 = 120, divided by the size of 50, which
        // gives 2.4.
        assertEquals(2.4, (Double) sum.getValueAt(2, 3), 1e-9);

        Stand st = new Stand();
        st.standname = "7";
        st.tr[0] = tree("a", 30, 25);
        st.tr[1] = tree("b", 20, 20);
        st.tr[1].bhdinc = 0.7;
        st.ntrees = 2;
        aq.addIncValuesByParent(st, "p", "c");
        // Diameter 30 against the parent's 28000 gives 2.0, and height 25 against 2400 gives 1.0.
        assertEquals(2.0, st.tr[0].bhdinc, 1e-9);
        assertEquals(1.0, st.tr[0].hinc, 1e-9);
        assertEquals("a tree of another stand is no parent", 0.7, st.tr[1].bhdinc, 1e-9);
        con.close();
    }
}
