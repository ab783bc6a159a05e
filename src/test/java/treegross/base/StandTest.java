package treegross.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import Database.MetaDataManager;
import java.io.File;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The copy of a stand the helpers grow apart from the original, and the stand XML export/import. */
public class StandTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private SpeciesDefMap sdm;
    private Stand st;

    @Before
    public void setUp() throws Exception {
        MetaDataManager mdm = new MetaDataManager("app/ModellData");
        mdm.loadSpeciesDefMap("app/ModellData/ForestSimulatorSettings.xml");
        sdm = mdm.getSpeciesDefMap();
        st = new Stand();
        st.setSDM(sdm);
        st.addName("7");
        st.addsize(0.25);
        st.addYear(2020);
        st.addcornerpoint("Ecke1", 0, 0, 0);
        st.addcornerpoint("Ecke2", 0, 50, 0);
        st.addtreefac(211, "1", 80, -1, 35, 28, 12, 7, 30, 10, 20, 0, 1, 0, 0, 2.5);
        st.addtree(711, "2", 60, 2015, 25, 22, -9, -9, -9, -9, -9, -9, 0, 0, 1);
        st.missingData();
    }

    @Test
    public void cloneIsIndependent() {
        Stand c = st.clone();
        c.tr[0].d = 60;
        c.tr[0].sp.trule.targetDiameter = 99;
        c.cpnt[0].x = 5;
        c.addCloneTree(1);
        c.descspecies();
        assertEquals(35, st.tr[0].d, 0);
        assertEquals(sdm.getByCode(211).targetDiameter, st.tr[0].sp.trule.targetDiameter, 0);
        assertEquals(0, st.cpnt[0].x, 0);
        assertEquals(2, st.ntrees);
        assertEquals(35, st.sp[0].dg, 1e-9);
        assertSame(c, c.tr[0].st);
        assertSame(c.sp[0], c.tr[0].sp);
        assertNotSame(st.sp[0], c.sp[0]);
    }

    @Test
    public void xmlRoundTrip() throws Exception {
        String file = new File(tmp.getRoot(), "stand.xml").getPath();
        new TreegrossXML2().saveAsXML(st, file);
        Stand back = new Stand();
        back.setSDM(sdm);
        new TreegrossXML2().readFromXML(back, file);
        assertEquals("7", back.standname);
        assertEquals(2020, back.year);
        assertEquals(0.25, back.size, 0);
        assertEquals(2, back.ncpnt);
        assertEquals(50, back.cpnt[1].y, 0);
        assertEquals(st.ntrees, back.ntrees);
        for (int i = 0; i < st.ntrees; i++) {
            Tree a = st.tr[i], b = back.tr[i];
            assertEquals(a.code + a.no + a.age + a.out + a.crop + a.habitat, b.code + b.no + b.age + b.out + b.crop + b.habitat);
            assertEquals(a.d + a.h + a.cb + a.cw + a.si + a.x + a.y + a.fac + a.v, b.d + b.h + b.cb + b.cw + b.si + b.x + b.y + b.fac + b.v, 0);
        }
        assertEquals(st.sp[0].dg, back.sp[0].dg, 0);
        assertEquals(st.bha, back.bha, 0);
    }
}
