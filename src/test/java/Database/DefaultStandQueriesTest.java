/*
 * Builds the project tables metadata, st_v and tr_v in a private in-memory HSQL database, then
 * reads stand 1 through DefaultStandQueries with the species definitions from app/ModellData.
 * readStand takes the stand id and the table suffix v. The test expects a Stand on success, and
 * null when any tree carries a species code missing from the definitions.
 */
package Database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import treegross.base.Species;
import treegross.base.Stand;
import treegross.base.Tree;

/**
 * Reading a stand from the project tables (HSQL in memory) with the shipped species settings,
 * as simulation and the stand screens do: species summaries from the living trees, missing
 * heights filled, and an undefined species code.
 */
public class DefaultStandQueriesTest {

    private Connection con;
    private DefaultStandQueries sq;

    @Before
    public void setUp() throws Exception {
        // nanoTime gives each test its own in-memory database, so rows inserted by one test are
        // not seen by the next.
        con = DriverManager.getConnection("jdbc:hsqldb:mem:dsq" + System.nanoTime(), "SA", "");
        try (Statement s = con.createStatement()) {
            s.execute("CREATE TABLE metadata (id INT, wet INT)");
            s.execute("CREATE TABLE st_v (id INT, shape INT, year INT, size FLOAT, bt INT)");
            // dbh is stored in thousandths of a centimetre and height in hundredths of a metre
            // (20000 is 20 cm, 2000 is 20 m). An outyear of -1 marks a living tree.
            s.execute("CREATE TABLE tr_v (id INT, treeno VARCHAR(20), species INT, age INT, x INT, y INT,"
                    + " dbh INT, height INT, crownbase INT, crownwidth INT, factor FLOAT, si INT, outyear INT,"
                    + " outtype INT, croptree INT, tempcroptree INT, habitattree INT)");
            // 0.5 ha, square
            s.execute("INSERT INTO st_v VALUES (1, 0, 2020, 50, 20)");
            // beech 20 cm/20 m and 40 cm/30 m living, beech 50 cm removed in 2015, spruce 30 cm without height
            s.execute("INSERT INTO tr_v VALUES (1, '1', 211, 80, 0, 0, 20000, 2000, 0, 0, 100, -9, -1, 0, 0, 0, 0),"
                    + " (1, '2', 211, 90, 0, 0, 40000, 3000, 0, 0, 100, -9, -1, 0, 0, 0, 0),"
                    + " (1, '3', 211, 95, 0, 0, 50000, 3200, 0, 0, 100, -9, 2015, 2, 0, 0, 0),"
                    + " (1, '4', 511, 60, 0, 0, 30000, 0, 0, 0, 100, -9, -1, 0, 0, 0, 0)");
        }
        MetaDataManager mdm = new MetaDataManager("app/ModellData");
        // The species definitions must be set before readStand, which rejects unknown codes, as
        // the second test shows.
        mdm.loadSpeciesDefMap(mdm.getMetaDataPath() + "/ForestSimulatorSettings.xml");
        sq = new DefaultStandQueries();
        sq.setConnection(con);
        sq.setSpeciesDefinitionMap(mdm.getSpeciesDefMap());
    }

    @After
    public void tearDown() throws Exception {
        con.close();
    }

    @Test
    public void readStandDescribesSpeciesFromLivingTrees() {
        Stand st = sq.readStand(1, "v", true);
        assertNotNull(st);
        // ntrees also counts the removed tree, while nspecies counts beech and spruce.
        assertEquals(4, st.ntrees);
        assertEquals(2, st.nspecies);
        Species beech = st.sp[0];
        assertEquals(211, beech.code);
        assertEquals(4.0, beech.nha, 1e-9);                                  // 2 living trees / 0.5 ha
        // π/4 × (0.2² + 0.4²) / 0.5 ha is about 0.314 m² per hectare.
        assertEquals(Math.PI / 4 * (0.04 + 0.16) / 0.5, beech.gha, 1e-9);
        // √1000 is about 31.6 cm.
        assertEquals(Math.sqrt((400 + 1600) / 2.0), beech.dg, 1e-9);
        // (8000 + 48000) / 2000 = 28 m.
        assertEquals((400 * 20 + 1600 * 30) / 2000.0, beech.hg, 1e-9);       // basal-area weighted
        Tree spruce = st.tr[2];                                             // sorted by d: 50, 40, 30, 20
        assertEquals(511, spruce.code);
        // The spruce was read with height 0, so a height above 1.3 m shows it was filled, along
        // with volume and crown width.
        assertTrue(spruce.h > 1.3 && spruce.v > 0 && spruce.cw > 0);
        assertEquals(beech.gha + st.sp[1].gha, st.bha, 1e-9);
        assertEquals(4, st.ncpnt);
    }

    @Test
    public void undefinedSpeciesCodeGivesNoStand() throws Exception {
        try (Statement s = con.createStatement()) {
            // Code 123 is missing from the species settings, so readStand returns null for the
            // whole stand.
            s.execute("INSERT INTO tr_v VALUES (1, '5', 123, 60, 0, 0, 30000, 2500, 0, 0, 100, -9, -1, 0, 0, 0, 0)");
        }
        assertNull(sq.readStand(1, "v", true));
    }
}
