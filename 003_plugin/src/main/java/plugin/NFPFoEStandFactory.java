/*
 * Builds model stands from three inventory tables (Zu, Wab, BM) and writes them through
 * StandQueries. The String overload of buildStands collects the distinct keys of the id column
 * from the first table, gives each a running index and then loops over them. For each key,
 * buildStand reads the year and represented area, groups the first-layer rows by subpart, and has
 * buildPartStand generate trees per row in a strip-shaped sub-stand; the strips are laid side by
 * side. The fields keys, idcol and repsize are set by earlier calls and read by later ones, so
 * keys and idcol must be filled before the ids overload runs. The flags stop and percdone let
 * another thread cancel the loop and poll progress.
 */
package plugin;

import Database.BasicQueries;
import Database.MetaDataManager;
import Database.StandFactory;
import Database.StandQueries;

import Helpers.ForestInventoryHelper;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import treegross.base.FunctionInterpreter;
import treegross.base.GenDistribution;
import treegross.base.GenerateXY;
import treegross.base.SIofDistrib;
import treegross.base.Species;
import treegross.base.SpeciesDefMap;
import treegross.base.Stand;
import treegross.base.Tree;

/**
 * Factory class for stand data from NFP tables.
 *
 */
public class NFPFoEStandFactory implements StandFactory {

    /**
     * Species definitions taken from the metadata manager; rows whose species code is missing here
     * are skipped, and generateNormalV reads height curves from them.
     */
    private SpeciesDefMap sdm;
    private Connection readCon;
    private StandQueries write;
    /**
     * Area of each generated stand; buildStand multiplies it by 10000 to get square metres, so the
     * default 0.25 gives a 2500 m² stand.
     */
    private double modelstandsize = 0.25;
    private String modelregion;
    private boolean correctdg = false;
    private ForestInventoryHelper sh;
    /**
     * Represented area of the stand currently being built; buildStand overwrites it for each key,
     * and buildStands writes it as metadata right after that call returns.
     */
    private double repsize;
    private double percdone;
    /**
     * Key values filled by getIDs; position i holds the key for running index i.
     */
    private ArrayList<String> keys;
    /**
     * Volatile so that a forceStop call from another thread is seen by the build loop.
     */
    private volatile boolean stop=false;
    /**
     * Name of the id column, set by the String overload of buildStands and used in every per-stand
     * query.
     */
    private String idcol;
    /**
     * Evaluates the height curve and height variation expressions of a species definition for a
     * single tree.
     */
    private final FunctionInterpreter fi=new FunctionInterpreter();
    public final int BLOESSE = 0;

    /**
     * Leaves the connections and metadata unset; initFactory has to run before any build call.
     */
    public NFPFoEStandFactory(){
    }

    /**
     * @param read NFP connection
     * @param write treegross database connection
     * @param modelstandsize
     * @param modelregion
     * @param correctdg
     * @param mdm
     */
    public NFPFoEStandFactory(Connection read, StandQueries write, double modelstandsize, String modelregion, boolean correctdg, MetaDataManager mdm) {
        this.initFactory(read, write, modelstandsize, modelregion, correctdg, mdm);
    }

    @Override
    public void initFactory(Connection read, StandQueries write, double modelstandsize, String modelregion, boolean correctdg, MetaDataManager mdm) {
        this.write = write;
        readCon=read;
        this.modelstandsize = modelstandsize;
        this.modelregion = modelregion;
        this.correctdg = correctdg;
        // Loads the species map and the inventory helper that converts yield classes and
        // diameters.
        this.setMetaData(mdm);
    }

    @Override
    public void forceStop() {
        // Only sets the flag; the build loop checks it after the current stand is finished, so
        // that stand is still completed and written.
        this.stop=true;
    }

    @Override
    public void setMetaData(MetaDataManager mdm) {
        this.sdm=mdm.getSpeciesDefMap();
        sh = new ForestInventoryHelper(mdm.getMetaDataPath());
    }

    @Override
    public String[] buildStands(String newtablename, String[] sourcetables, String source_id_column) {

        idcol=source_id_column;
        // Only the first source table supplies keys; the error count returned by the ids overload
        // is discarded here.
        buildStands(newtablename,sourcetables,getIDs(sourcetables[0],source_id_column));
        return new String[]{newtablename};
    }

    /**
     * collect the distinct keys of the id column in the first table and return a running index for each
     * @param sourcetable
     * @return 
     */
    private ArrayList<Integer> getIDs(String sourcetable, String source_id_column){
        // Replaces the key list on each call, so ids are 0..n-1 in result order and match keys by
        // position. On an SQLException, the lists filled so far are returned.
        keys=new ArrayList<>();
        ArrayList<Integer> ids=new ArrayList<>();
        int count=0;
        try {
            readCon.setAutoCommit(true);
            Statement stmt=readCon.createStatement();
            // DISTINCT gives no fixed order, so which key receives which running index depends on
            // the database.
            ResultSet rs=stmt.executeQuery("SELECT DISTINCT "+source_id_column+" FROM "+sourcetable);
            while(rs.next()){
                keys.add(rs.getString(1));
                ids.add(count);
                count++;
            }
            rs.close();
            stmt.close();
        } catch (SQLException ex) {
            Logger.getLogger(NFPFoEStandFactory.class.getName()).log(Level.SEVERE, null, ex);
        }
        System.out.println("building "+ids.size()+" stand(s)...");
        return ids;
    }

    /**
     * escape single quotes for use inside an SQL string literal
     */
    private static String quote(String s){
        // Doubles each single quote, e.g. a'b becomes a''b; null passes through unchanged.
        return s==null?null:s.replace("'", "''");
    }

    @Override
    public int buildStands(String newtablename, String[] sourcetables, ArrayList<Integer> ids) {
        // Resetting the flag keeps an earlier forceStop from aborting a new run at once.
        stop=false;
        int errorcount=0;
        percdone=0;
        // With no write target, bq stays null and stands are only built and counted, not stored.
        BasicQueries bq=write!=null?new BasicQueries(write.getConnection()):null;
        if(write!=null){
            write.makeTableTrees(newtablename);
            write.makeTableStands(newtablename);
            // The argument true makes the metadata table be overwritten.
            write.makeTableMetadata(true);//overwrite metadata
        }
        int counter=0;
        for (int i = 0; i < ids.size(); i++) {
            // The source tables must be given in the order Zu, Wab, BM, as getTablesNeeded lists
            // them. The key is looked up by loop position, which matches ids produced by getIDs.
            Stand st=buildStand(ids.get(i), keys.get(i),sourcetables[0], sourcetables[1], sourcetables[2]);
            if(st!=null){
                if(write!=null){
                    write.writeStand(st, newtablename);
                    // The stand name is the running index as text, so parsing it gives the id
                    // back; repsize still holds this stand's area.
                    write.writeMetadata(Integer.parseInt(st.standname), repsize, "metadata");
                    bq.updateTable("UPDATE metadata SET standlabel='"+quote(keys.get(i))+"' WHERE id="+ids.get(i));
                }
                counter++;
                // Only successful stands advance progress, so with 10 ids and 2 failures the value
                // ends at 0.8.
                percdone=(double)counter/(double)ids.size();
            }else{
                errorcount++;
            }
            if(stop)break;
        }
        return errorcount;
    }

    /**
     * build the stand for one key
     * buildPartStand is called for each subpart and the individual trees are later merged together
     * @param id running index of the stand
     * @param key value of the id column
     * @return
     */
    private Stand buildStand(int id, String key, String t_zu, String t_wab, String t_bm) {
        // Builds a full stand from strips, one per subpart, each filled by buildPartStand and
        // shifted along x.
        Stand st=new Stand();
        st.setSDM(sdm);
        st.setModelRegion(modelregion);
        st.standname=Integer.toString(id);
        st.addsize(modelstandsize);
        //calculate stand width and height
        double ssqm=10000.0*st.size;
        // Worked example: size 0.25 gives 2500 m²; sqrt is 50, 50/20 = 2.5, ceil gives 3, so the
        // width is 60 m and the height is 2500/60 ≈ 41.67 m.
        double swidth = Math.ceil(Math.sqrt(ssqm)/20.0)*20;//width is rounded up to nearest integer multiple of 20m
        double sheight = ssqm/swidth;
        // Corner points span the rectangle swidth by sheight from the origin.
        st.addcornerpoint("skid1", 0, 0, 0);
        st.addcornerpoint("skid2", 0, sheight, 0);
        st.addcornerpoint("skid3", swidth, sheight, 0);
        st.addcornerpoint("skid4", swidth, 0, 0);

        // Because of the LEFT JOIN, a key without a BM row yields an area of 0, which the check
        // below turns into an error.
        String sql1 = "SELECT DatWab_Stj, DatBM_Flaeche FROM "+t_wab+" LEFT JOIN "+t_bm+" ON "+t_wab+"."+idcol+"="+t_bm+"."+idcol+" WHERE "+t_wab+"."+idcol+"='"+quote(key)+"'";
        // Only layer '1' rows are grouped, summing the mixture area per subpart; these sums drive
        // how wide each strip is.
        String sql2 = "SELECT DatZu_HauHilFl, sum(DatZu_MischHa) FROM "+t_zu+" WHERE "+t_zu+"."+idcol+"='"+quote(key)+"' AND DatZu_Bestschicht='1' GROUP BY DatZu_HauHilFl";
        System.out.println(sql2);
        Statement stmt=null;
        try {
            readCon.setAutoCommit(true);
            stmt=readCon.createStatement();
            ResultSet rs=stmt.executeQuery(sql1);
            // Only the first row is used; if there is none, getInt throws and the catch returns
            // null, so the stand counts as an error.
            rs.next();
            int year=rs.getInt("DatWab_Stj");
            st.addYear(year);
            repsize=rs.getDouble("DatBM_Flaeche");
            // The thrown exception is caught below, so the stand returns null and counts as an
            // error.
            if(repsize<=0)throw new SQLException("no area for stand "+key);
            rs.close();
            System.out.println(repsize);
            rs=stmt.executeQuery(sql2);
            double width_before = 0;
            while(rs.next()){
                Integer hf=rs.getInt(1);
                double hf_size=rs.getDouble(2);
                System.out.println(hf_size);
                // Example: repsize 2, hf_size 0.5 and model size 0.25 give 0.0625 ha, so the strip
                // width is 625/41.67 ≈ 15 m. Strip widths sum to swidth only when the subpart
                // areas sum to repsize.
                double hf_model_stand_size=modelstandsize*(hf_size/repsize);//hf size in model stand
                double hf_width = hf_model_stand_size * 10000.0 / sheight;//width of subpart
                // The sub-stand uses its own coordinates starting at x = 0.
                Stand spart = buildPartStand(id, key, t_zu, sheight, hf_width, hf_model_stand_size, hf_size, year, hf);
                for (int i = 0; i < spart.ntrees; i++) {//merge tree lists
                    Tree t = spart.tr[i];
                    // Trees are shifted right by the widths of the earlier strips, and their
                    // numbers get the subpart as a suffix to stay unique across strips.
                    st.addtreefac(t.code, t.no+"_"+hf, t.age, t.out, t.d, t.h, t.cb, t.cw, t.si, t.x+width_before, t.y, t.z, 0, 0, 0, t.fac);
                }
                width_before += hf_width;
            }
            rs.close();
            stmt.close();
        } catch (Exception ex) {
            Logger.getLogger(NFPFoEStandFactory.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        } finally {
            try {
                if(stmt!=null)stmt.close();
            } catch (SQLException ex) {
                Logger.getLogger(NFPFoEStandFactory.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        // Refreshes the species summary after all strips are merged.
        st.descspecies();
        return st;
    }

    /**
     * Builds one strip of the given size and dimensions and fills it with trees for every row of
     * the subpart. Errors are logged and the possibly partly filled stand is still returned.
     */
    private Stand buildPartStand(int id, String key, String t_zu, double height, double width, double model_size_hf, double hf_size, int year, int hf) {
        Stand st=new Stand();
        st.setSDM(sdm);
        st.addYear(year);
        st.setModelRegion(modelregion);
        st.standname=Integer.toString(id)+"_"+hf;
        st.addsize(model_size_hf);
        //corner points of the subpart
        st.addcornerpoint("skid1", 0, 0, 0);
        st.addcornerpoint("skid2", 0, height, 0);
        st.addcornerpoint("skid3", width, height, 0);
        st.addcornerpoint("skid4", width, 0, 0);

        // Rows are ordered by age descending, so older cohorts are generated first.
        String sql2 = "SELECT * FROM "+t_zu+" WHERE "+idcol+"='"+quote(key)+"'AND DatZu_HauHilFl="+hf+" ORDER BY DatZu_Alter DESC";
        try {
            readCon.setAutoCommit(true);
            Statement stmt=readCon.createStatement();
            ResultSet rs=stmt.executeQuery(sql2);
            // mix is only ever 0 in this method, so makeTreesFromFoERow gets a group radius of 0
            // from this caller.
            int mix=0;
            double dmax=-9;
            while(rs.next()){
                int species=rs.getInt("DatZu_BA");
                // Codes of 900 and above are treated as shrubs and skipped.
                if(species>=900){//skip shrubs
                    Logger.getLogger(NFPFoEStandFactory.class.getName()).log(Level.INFO,"Skipping shrub@st.standname{0}",species);
                    continue;
                }
                if(sdm.getByCode(species)==null){
                    Logger.getLogger(NFPFoEStandFactory.class.getName()).log(Level.WARNING,"Species {0} missing in "+sdm.toString()+"! Skipping row.",species);
                    continue;
                }
                int age=rs.getInt("DatZu_Alter");
                double dg=rs.getDouble("DatZu_Durchmesser");
                double hg=rs.getDouble("DatZu_Hoehe");
                double sdi=rs.getDouble("DatZu_BestGrad");
                double ba=rs.getDouble("DatZu_Kreisflaeche");
                int lk=rs.getInt("DatZu_LKL");
                // Share of the subpart taken by this row's mixture area; it is clamped to at least
                // 0.001 so that rows are never scaled to zero.
                double percentage=(double) rs.getDouble("DatZu_MischHa")/hf_size;
                if (percentage < 0.001) { percentage = 0.001; }
                // The site index comes from the yield class derived from the LKL value.
                double ekl=sh.getEKLFromLKL(species, lk);
                double si=sh.getH100(species, ekl);
                if(correctdg&&dg>=7)dg=sh.getRealDG(species, dg);//dtm vs bhd
                // Example: dg 20 gives dmax 25, the upper diameter used by the generators.
                dmax = dg*1.25;
                // Example of the basal-area scaling: ba 30, share 0.4 and strip size 0.0625 give
                // 0.75. Rows with dg below 7 get 0.
                if(dg<7){ba=0;}
                ba=ba*percentage;
                ba=ba*st.size;
                // Heights below 1.3 zero the diameter, which sends the row down the regeneration
                // branch because dg is then below 7.
                if(hg<1.3){dg=0;}
                if(dg==0){mix=0;}
                if(species!=0){
                    boolean isregeneration = false;
                    if (dg<7){
                        isregeneration = true;
                    }
                    // vol_ha is -9, so trees come from diameter distributions and not from a
                    // volume target; the stocking degree is passed as bgrad.
                    makeTreesFromFoERow(st, species, age, dg, hg, dmax, ba, si, mix, isregeneration, percentage, -9, sdi);
                }
            }
            rs.close();
            stmt.close();
            // Renumbers trees 0..n-1 within the strip; buildStand later appends the subpart to
            // these numbers.
            for (int j = 0; j < st.ntrees; j++) {
                st.tr[j].no=Integer.toString(j);
            }
            st.descspecies();
        } catch (SQLException ex) {
            Logger.getLogger(NFPFoEStandFactory.class.getName()).log(Level.SEVERE, null, ex);
        } catch (Exception ex) {
            Logger.getLogger(NFPFoEStandFactory.class.getName()).log(Level.SEVERE, null, ex);
        }
        return st;
    }

    /**
     * Adds the trees for one inventory row to st. Rows of 7 cm and more are generated from a
     * distribution or a volume target and then placed; regeneration rows become identical small
     * trees, with the count derived from area, share and stocking.
     */
    private void makeTreesFromFoERow(Stand st, int species, int age, double dg, double hg, double dmax, double ba, double si, int mix, boolean isregeneration, double regperc, double vol_ha, double bgrad) throws Exception{
        GenDistribution gdb=new GenDistribution();
        GenerateXY gxy=new GenerateXY();
        if (isregeneration == false) {//trees>=7cm
            if(vol_ha<=0){
                // A Weibull distribution is used above 10 cm and no distribution otherwise; both
                // are asked to set heights.
                if(dg>10){
                    gdb.weibull(st, species, age, dg, hg, dmax, ba, true);//getheight for all trees
                }else{
                    gdb.noDist(st, species, age, dg, hg, ba, true);//getheight for all trees
                }
                // -9 marks a missing site index; existing values are kept.
                if(si>-9){
                    for (int j = 0; j < st.ntrees; j++) {//add site index from nbs tables (if present)
                        if(st.tr[j].si<=-9)st.tr[j].si=si;//only where no site index is set yet
                    }
                }
                SIofDistrib siod = new SIofDistrib();
                siod.si(st, species, age, dg, hg);
                // Trees still at height 0 get a height from the uniform height curve plus normally
                // distributed variation; a negative variation falls back to 0.15.
                for (int j = 0; j < st.ntrees; j++) {//trees without height get one from the height curve
                    if (st.tr[j].h == 0.0){//trees with height not set
                        Tree tree=new Tree();
                        tree.code=species;
                        // tree.sp is the same Species object as the stand tree's, so setting dg,
                        // hg, h100 and d100 here also changes that stand tree's species data.
                        tree.sp=st.tr[j].sp;
                        tree.sp.dg=dg;
                        tree.sp.hg=hg;
                        tree.sp.h100=0;
                        tree.sp.d100=0;
                        tree.d=st.tr[j].d;
                        tree.code=st.tr[j].code;
                        tree.sp=st.tr[j].sp;
                        tree.st=st;
                        double th=fi.getValueForTree(tree, tree.sp.spDef.uniformHeightCurveXML);
                        double hv=fi.getValueForTree(tree, tree.sp.spDef.heightVariationXML);
                        if(hv<0)hv=0.15;
                        double ndv=st.random.nextNormal(3);
                        st.tr[j].h=th+hv*ndv;
                    }
                }
            }else{
                // Only reached when vol_ha is positive; buildPartStand passes -9, so it never
                // takes this branch.
                generateNormalV(st, species, age, dg, dmax, hg, vol_ha, 1, si);//v*size
            }
            for (int j = 0; j < st.ntrees; j++) {//set missing tree data
                st.tr[j].setMissingData();
            }
            // Mixture types 0 to 3 map to group radii 0, 2, 5 and 10; any other value gets 0.
            switch (mix) {//group radius by mixture type
                case 0: {
                    gxy.setGroupRadius(0);
                    break;
                }
                case 1: {
                    gxy.setGroupRadius(2);
                    break;
                }
                case 2: {
                    gxy.setGroupRadius(5);
                    break;
                }
                case 3: {
                    gxy.setGroupRadius(10);
                    break;
                }
                default: {
                    gxy.setGroupRadius(0);
                }
            }
            gxy.zufall(st);//set xy coords
        } else {//make identical regeneration trees
            // Example: size 0.0625, share 0.4 and stocking 1.0 give 625/5·0.4 = 50 trees; the cast
            // truncates, and the minimum is 1.
            int ntrees = (int) (st.size * 10000 / 5.0 * regperc * bgrad);//5m2 per regenerating tree
            if (ntrees<1){//MIN 1
                ntrees=1;
            }
            double h=hg;
            if (h<0.5){
                h=0.5;
            }
            // Caps the count at the free capacity of the tree array, so excess trees are dropped
            // with a message.
            if(st.ntrees+ntrees>st.tr.length){
                ntrees=st.tr.length-st.ntrees;
                System.err.println("trying to add too much trees stand "+st.standname+" species "+species+" age "+age);
            }
            for(int i = 0; i<ntrees; i++){
                // The number is taken before each addtree, so with 12 trees present the next one
                // is "13".
                String nr=Integer.toString(st.ntrees+1);
                st.addtree(species, nr, age, -1, dg, h, h/2, 2.52, -9, -9, -9, 0, 0, 0, 0);//can't be -9 for layered stands!
            }
            gxy.zufall(st);//set xy coords
            if(si>-9){
                for (int j = 0; j < st.ntrees; j++) {//add site index from nbs tables (if present)
                    if(st.tr[j].si<=-9)st.tr[j].si=si;//only where no site index is set yet
                }
            }
        }

    }

    /**
     * Adds trees with normally scattered diameters until their summed volume times factor reaches
     * volume_ha × stand size or the array is full. The last tree's factor is cut so that the total
     * matches.
     */
    private void generateNormalV(Stand st, int art, int alter, double dg, double dmax, double hg_d, double volume_ha, int layer, double si) throws Exception{
            double hg=hg_d;
            // Heights below 3 are raised to 3 before being stored on the species object.
            if(hg<3){hg=3;}
            Species dummyspecies=new Species();
            dummyspecies.spDef=sdm.getByCode(art);
            if(dummyspecies.spDef!=null){
                // This writes the model region into the definition object held by sdm, so other
                // users of that definition see it.
                dummyspecies.spDef.modelRegion=st.modelRegion;
                dummyspecies.dg=dg;
                dummyspecies.hg=hg;
                double volume=volume_ha*st.size;//properly account for st.size
                // The increment reads the tree just added, so vsum includes its volume weighted by
                // its factor.
                for (double vsum = 0; (volume>vsum) && (st.ntrees<st.tr.length); vsum+=st.tr[st.ntrees-1].v*st.tr[st.ntrees-1].fac) {
                    double nz=st.random.nextNormal()/3.0;
                    // Example: dg 20, dmax 25 and nz 0.3 give 21.5; results below 7 are raised to
                    // 7.
                    double dgen=dg+(dmax-dg)*nz;
                    if(dgen<7){dgen=7;}
                    String nr=Integer.toString(st.ntrees+1);
                    Tree tree=new Tree();
                    tree.code=art;
                    tree.sp=dummyspecies;
                    tree.d=dgen;
                    tree.code=art;
                    tree.st=st;
                    double th=fi.getValueForTree(tree, tree.sp.spDef.uniformHeightCurveXML);
                    double hv=fi.getValueForTree(tree, tree.sp.spDef.heightVariationXML);
                    if(hv<0)hv=0.15;
                    double ndv=st.random.nextNormal(3);
                    tree.h=th+hv*ndv;
                    tree.v=tree.calculateVolume();
                    //now check volume
                    double vcheck=vsum+tree.v;
                    st.addtree(art, nr, alter, -1, dgen, tree.h, -9, -9, -9, -9, -9, -9, 0, 0, 0);
                    st.tr[st.ntrees-1].v=tree.v;
                    st.tr[st.ntrees-1].layer=layer;
                    st.tr[st.ntrees-1].si=si;
                    // Example: target 10, vsum 9.2 and a tree volume of 1.0 give vcheck 10.2 and a
                    // factor of 1 − 0.2/1.0 = 0.8; the factor is floored at 0.01.
                    if(vcheck>volume){//last tree must count partially
                        st.tr[st.ntrees-1].fac=1.0-(vcheck-volume)/st.tr[st.ntrees-1].v;
                        if(st.tr[st.ntrees-1].fac<0.01){
                            st.tr[st.ntrees-1].fac=0.01;
                        }
                    }
                }
            }else{
                System.out.println("species "+art+" not defined!");
            }
    }

    /**
     * returns percentage as value between 0 and 1
     * @return
     */
    @Override
    public double getPercentageDone() {
        return percdone;
    }

    @Override
    public String[] getTablesNeeded() {
        // Labels for the three input tables, in the order buildStands reads sourcetables: Zu, Wab,
        // BM.
        String[] result=new String[3];
        result[0]="Zu (Niedersachsen, 16.10):";
        result[1]="Wab:";
        result[2]="BM:";
        return result;
    }

}
