package plugin;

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

import treegross.base.GenerateXY;
import treegross.base.SpeciesDefMap;
import treegross.base.SpeciesNotDefinedException;
import treegross.base.Stand;

/**
 * Builds one treegross Stand per plot corner from the inventory tree table. Each source row
 * becomes one or more model trees, or regeneration.
 */
public class BWIStandFactory implements StandFactory{
	private SpeciesDefMap sdm;
	private Connection readCon;
	private StandQueries write;
	private double modelstandsize=0.25;
	private String modelregion;
	private ForestInventoryHelper sh;
	private double repsize;
	private double percdone;
	private volatile boolean stop=false;
	private final GenerateXY gxy;

	public BWIStandFactory() {
		 gxy = new GenerateXY();
	}

	public BWIStandFactory(Connection read,StandQueries write,double modelstandsize,String modelregion,boolean correctdg,MetaDataManager mdm){
		gxy = new GenerateXY();
		initFactory( read, write, modelstandsize, modelregion, correctdg, mdm);
	}

	@Override
	public final void initFactory(Connection read,StandQueries write,double modelstandsize,String modelregion,boolean correctdg,MetaDataManager mdm){
		this.write=write;
		this.readCon=read;
		this.modelstandsize=modelstandsize;
		// The source holds no represented area, so each stand stands for its model size.
		this.repsize=modelstandsize;
		this.modelregion=modelregion;
		setMetaData(mdm);
	}
	@Override
	public void forceStop(){
		stop=true;
	}
	@Override
	public void setMetaData(MetaDataManager mdm){
		sdm=mdm.getSpeciesDefMap();
		sh=new ForestInventoryHelper(mdm.getMetaDataPath());
	}

	@Override
	public String[] buildStands(String newtablename,String[] sourcetables,String source_id_column){
		buildStands(newtablename, sourcetables, getIDs(sourcetables[0],source_id_column));
		String [] result = new String[1];
		result[0]=newtablename;
		return result;
	}
	private ArrayList<Integer> getIDs(String sourcetable,String source_id_column){
		ArrayList<Integer> ids =new ArrayList<>();
		try {
			readCon.setAutoCommit(true);
			// The id packs plot and corner as Tnr*10+Enr. For example, Tnr 1234 and Enr 2 give
			// 12342. Ids stay distinct only while Enr is between 0 and 9.
			try (Statement stmt=readCon.createStatement();
					ResultSet rs = stmt.executeQuery("SELECT DISTINCT (Tnr*10+Enr) AS id FROM "+sourcetable)) {
				while(rs.next()){
					ids.add(rs.getInt(1));
				}
			}
		} catch (SQLException ex) {
			Logger.getLogger(BWIStandFactory.class.getName()).log(Level.SEVERE, "", ex);
		}
		return ids;
	}

	@Override
	public int buildStands(String newtablename,String[] sourcetables,ArrayList<Integer> ids){
		// Reset here so that a forceStop from an earlier run does not end this one at once.
		stop=false;
		int errorcount=0;
		percdone=0;
		// With no writer the stands are still built and counted, but nothing is stored.
		if (write!= null){
			write.makeTableTrees(newtablename);
			write.makeTableStands(newtablename);
			write.makeTableMetadata(false);
		}
		int counter=0;
		for (Integer id:ids){
			Stand st=buildStand(id,sourcetables[0]);
			if (st!=null){
				if (write!=null){
					write.writeStand(st,newtablename);
					// standname always holds Integer.toString(id), so parseInt gets back the id.
					write.writeMetadata(Integer.parseInt(st.standname), repsize,"metadata" );
				}
				counter++;
				// Only stands that were built count toward progress. With one failure in four ids,
				// a full run ends at 0.75, not 1.0.
				percdone=(double)counter/(double)ids.size();
			}else errorcount++;
			// Stop is checked after each stand, so the stand in progress is finished and written
			// before the loop ends.
			if (stop==true) break;
		}
		return errorcount;
	}

	private Stand buildStand(int id,String sourcetable){
		System.out.println("building stand "+id + " ...");
		Stand st=new Stand();
		st.setSDM (sdm);
		st.setModelRegion(modelregion);
		st.standname=Integer.toString(id);
		st.addsize(modelstandsize);
		// This caps the number of regeneration trees. For example, 0.25 ha is 2500 sqm, and 2500 /
		// 5 gives 500.
		int maxNReg = (int) Math.round((modelstandsize*10000)/5); //permanent subplot has 5 sqm
		st.year=2002;
		// radius of a circle with the stand's area;
		// the corner points lie on its edge
		double standSize= modelstandsize;
		// For 0.25 ha the radius is sqrt(2500 / pi), about 28.21 m. The circle is centred at
		// (radius, radius), so all coordinates stay non-negative.
		double radius = Math.sqrt((standSize * 10000)/Math.PI);
		for(int i=0; i<20;i++){
			// 360/20 is integer division and gives exactly 18, so point i lies at i*18 degrees.
			double winkelbogenmass = (double)i*(360/20) * Math.PI / 180;
			// Sin is used for x and cos for y, so the angle runs clockwise from the y axis. Point
			// 0 is at (radius, 2*radius).
			double exp=radius+radius*Math.sin(winkelbogenmass);
			double eyp=radius+radius*Math.cos(winkelbogenmass);
			st.addcornerpoint("Eck"+i, exp, eyp, 0);
		}
		//add trees to stand
		Statement stmt=null;
		ResultSet rs = null;
		try {
			stmt=readCon.createStatement();
			rs = stmt.executeQuery("SELECT Bnr, Av, Ba, Al_ba, Bs, Bhd, Hoehe, N_ha FROM " +
					sourcetable + " WHERE (Tnr*10+Enr) = " + id + " ORDER BY Al_ba DESC");
			st.ntrees=0;
			st.nspecies=0;
			double treeCb=-9;
			int counter=0;

			double xp=-9;
			double yp=-9;
			while (rs.next()){
				counter++;
				int treeid=rs.getInt("Bnr");
				int treeCode=this.getNDSCode(rs.getInt("Ba"));
				// Diameter and height are divided by ten. The 7.0 threshold below is compared with
				// the divided diameter.
				double treeD1=rs.getDouble("Bhd")/10;
				double treeH=rs.getDouble("Hoehe")/10;
				int av = rs.getInt("Av"); // if av > 0 then the tree is an existing regeneration
				boolean is_reg = av>0;
				// Stems per hectare are scaled to the model stand. For example, N_ha 45.3 on 0.25
				// ha gives 11.325.
				double treeFac=rs.getDouble("N_ha")*modelstandsize;
				int treeAlt=rs.getInt("Al_ba");
				// The count is truncated and the rest is spread over the copies. 11.325 gives 11
				// trees, each with factor about 1.0295.
				int treeAnz=(int) treeFac;
				// Under one tree still gives one tree, carrying a factor below 1. For example, 0.6
				// gives 1 tree with factor 0.6.
				if (treeAnz==0) treeAnz=1;
				treeFac=treeFac/treeAnz;
				// Rows with N_ha of zero or less add nothing, not even regeneration.
				if (treeFac > 0){
					// Only trees with diameter at least 7 and Av of 0 or less are added as single
					// trees. Everything else becomes regeneration.
					if (treeD1 >= 7.0 && !is_reg){
						for (int i=0;i<treeAnz;i++){
							// Only the first copy keeps the measured height, crown base and xp/yp,
							// which are still -9 here. The other copies get -9 and the suffix
							// "_i".
							if(i==0){
								st.addtreefac(treeCode, Integer.toString(treeid),treeAlt,-1,treeD1,treeH,treeCb,0.0,-9,xp,yp,-9,0,0,0,treeFac);
							}else{
								st.addtreefac(treeCode, Integer.toString(treeid)+"_"+i,treeAlt,-1,treeD1,-9,-9,0.0,-9.0,-9,-9,-9,0,0,0,treeFac);
							}

						}
					}else{
						//calculate regeneration
						int n_reg = (int) Math.round((treeAnz / 10000.0) * maxNReg);
						// This cap is reached only when treeAnz is above 10000.
						if(n_reg > maxNReg) {
							System.err.println("adding regeneration: wanted: " +
							n_reg + " reduced to: " + maxNReg);
							n_reg = maxNReg;
						}
						for (int i=0;i<n_reg;i++){
							// Only the first regeneration tree gets height 1.3. The rest get -9
							// and are left to missingData.
							if(i==0){ //messbaum
								//tree with d=0.1; h=1.3, cb=0.01, alter 6a
								st.addtree(treeCode, Integer.toString(treeid)+"_"+i,6,-1,0.1,1.3,0.01,2.52,-9,-9,-9,0,0,0,0);	
							} else {
								st.addtree(treeCode, Integer.toString(treeid)+"_"+i,6,-1,0.1,-9,0.01,2.52,-9,-9,-9,0,0,0,0);
							}
						}
					}
				}
			}
			// Trees are sorted and their missing values filled before positions are assigned and
			// the stand type is derived.
			st.sortbyd();

			st.missingData();
			st.descspecies();
			//plot zufällig verteilen
			gxy.zufall(st);
			// Site index values of 70 or more left after missingData are reset to 30.
			for(int i=0;i<st.ntrees;i++){
				if (st.tr[i].si>=70){
					System.err.println("SI: after missing data: "+st.tr[i].si+" corrected to: 30m");
					st.tr[i].si=30;
				}
			}
			// Stand type is taken last, once every tree is complete.
			st.bt=sh.getStandType(st);
			System.out.println(" Stand done");
		} catch (SQLException | SpeciesNotDefinedException ex) {
			Logger.getLogger(BWIStandFactory.class.getName()).log(Level.SEVERE, "Error building stand "+st.standname, ex);
			st=null;
		}finally{
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException ignore) {
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException ignore) {
                }
            }
        }
		return st;
	}
	@Override
	public double getPercentageDone() {
		return percdone;
	}
	@Override
	public String[] getTablesNeeded() {
		String [] result = new  String[1];
		// Label of the source table this factory expects.
		result[0]="Einzelbaumwerte (BW, v1.3):";
    	return result;
	}
	/**
	 * Maps inventory species codes to the model's species codes. Several source codes share one
	 * target. Codes 900, 998 and 999 give 0, and any code not listed gives -9.
	 */
	private int getNDSCode(int bwicode){
		 int result = -9;
              switch(bwicode){
               case 10:  result = 511; break;   // bw_baumartcode=10 Fichte ndscode=511, ND
 				 case 11:  result = 513; break;   // bw_baumartcode=11 Sitkafichte ndscode=513, ND
 				 case 12:  result = 512; break;   // bw_baumartcode=12 Omorikafichte ndscode=512, ND
 				 case 13:  result = 515; break;   // bw_baumartcode=13 Tanne ndscode=515, ND
 				 case 14:  result = 511; break;   // bw_baumartcode=14 Küstentanne ndscode=511, ND
 				 case 15:  result = 514; break;   // bw_baumartcode=15 Felsengebirgstanne ndscode=514, ND
 				 case 16:  result = 511; break;   // bw_baumartcode=16 Stechfichte ndscode=511, ND
 				 case 19:  result = 511; break;   // bw_baumartcode=19 weitere Fichten ndscode=511, ND
				 case 20:  result = 711; break;   // bw_baumartcode=20 Bergkiefer ndscode=711, ND
 				 case 21:  result = 713; break;   // bw_baumartcode=21 Waldkiefer ndscode=713, ND
 				 case 22:  result = 712; break;   // bw_baumartcode=22 Weymouthskiefer ndscode=712, ND
 				 case 23:  result = 741; break;   // bw_baumartcode=23 Küstenkiefer ndscode=741, ND
 				 case 24:  result = 711; break;   // bw_baumartcode=24 Schwarzkiefer ndscode=711, ND
 				 case 25:  result = 731; break;   // bw_baumartcode=25 Zirbe ndscode=731, ND
 				 case 26:  result = 716; break;   // bw_baumartcode=26 Bosniskakiefer ndscode=716
 				 case 27:  result = 711; break;   // bw_baumartcode=27 Strobe ndscode=711, ND
 				 case 29:  result = 711; break;   // bw_baumartcode=29 Weitere Kiefern ndscode=711, ND
 				 case 30: result = 521; break;   // bw_baumartcode=30 Europäische Lärche ndscode=521, ND
 				 case 31: result = 525; break;   // bw_baumartcode=31 Sibirische Lärche ndscode=525, ND
 				 case 32: result = 524; break;   // bw_baumartcode=32 Japanische Lärche ndscode=524, ND
 				 case 33: result = 523; break;   // bw_baumartcode=33 Europ/Sibir. Hybridlärche ndscode=523, ND
 				 case 34: result = 562; break;   // bw_baumartcode=34 Gemeine Douglasie ndscode=562, ND
 				 case 35: result = 522; break;   // bw_baumartcode=35 Rocky Mt. Lärche ndscode=522, ND
 				 case 36: result = 528; break;   // bw_baumartcode=36 Russische Lärche ndscode=528, ND
 				 case 39: result = 521; break;   // bw_baumartcode=39 Weitere Lärchen ndscode=521, ND
 				 case 40: result = 611; break;   // bw_baumartcode=40 Gemeine Zypresse ndscode=611
 				 case 50: result = 811; break;   // bw_baumartcode=50 Eigentliche Kiefer ndscode=811, ND
 				 case 51: result = 812; break;   // bw_baumartcode=51 Österr. Schwarzkiefer ndscode=812, ND
 				 case 90: result = 511; break;   // bw_baumartcode=90 Fichtenartige Nadelbäume ndscode=511, ND
 				 case 91: result = 542; break;   // bw_baumartcode=91 Lawsons Scheinzypresse ndscode=542, ND
 				 case 92: result = 541; break;   // bw_baumartcode=92 Eigentliche Scheinzypresse ndscode=541, ND
 				 case 93: result = 551; break;   // bw_baumartcode=93 Mammutbaum ndscode=551, ND
 				 case 94: result = 561; break;   // bw_baumartcode=94 Edeltanne ndscode=561, ND
 				 case 95: result = 543; break;   // bw_baumartcode=95 Gewöhnl. Scheinzypresse ndscode=543, ND
 				 case 99: result = 511; break;   // bw_baumartcode=99 Weitere Nadelbäume ndscode=511, ND
 				 case 100: result = 211; break;   // bw_baumartcode=100 Ahorn ndscode=211, ND
 				 case 110: result = 111; break;   // bw_baumartcode=110 Roterle ndscode=111, ND
 				 case 111: result = 112; break;   // bw_baumartcode=111 Grauerle ndscode=112, ND
 				 case 112: result = 113; break;   // bw_baumartcode=112 Grünerle ndscode=113, ND
 				 case 113: result = 114; break;   // bw_baumartcode=113 Weißerle ndscode=114, ND
 				 case 114: result = 115; break;   // bw_baumartcode=114 Herzblattweide ndscode=115, ND
 				 case 120: result = 311; break;   // bw_baumartcode=120 Weißbirke ndscode=311, ND
 				 case 121: result = 311; break;   // bw_baumartcode=121 Moorbirke ndscode=311, ND
 				 case 130: result = 221; break;   // bw_baumartcode=130 Bergulme ndscode=221, ND
 				 case 140: result = 321; break;   // bw_baumartcode=140 Stieleiche ndscode=321, ND
 				 case 141: result = 322; break;   // bw_baumartcode=141 Traubeneiche ndscode=322, ND
 				 case 142: result = 323; break;   // bw_baumartcode=142 Roteiche ndscode=323, ND
 				 case 143: result = 321; break;   // bw_baumartcode=143 Weitere Weichlaubhölzer ndscode=321, ND
 				 case 144: result = 321; break;   // bw_baumartcode=144 Zerreiche ndscode=321, ND
 				 case 150: result = 342; break;   // bw_baumartcode=150 Rotbuche ndscode=342, ND
 				 case 160: result = 351; break;   // bw_baumartcode=160 Esskastanie ndscode=351, ND
 				 case 170: result = 331; break;   // bw_baumartcode=170 Süßkirsche ndscode=331, ND
 				 case 180: result = 442; break;   // bw_baumartcode=180 Robinie ndscode=442, ND
 				 case 181: result = 352; break;   // bw_baumartcode=181 Roskastanie ndscode=352, ND
 				 case 190: result = 321; break;   // bw_baumartcode=190 Weitere Eichen ndscode=321, ND
 				 case 191: result = 358; break;   // bw_baumartcode=191 Kermes- Steineiche ndscode=358
				case 192: result = 321; break;   // bw_baumartcode=192 Flaumeiche ndscode=321, ND
				case 193: result = 359; break;   // bw_baumartcode=193 Portugies. Eiche/Korkulme ndscode=359
				case 194: result = 353; break;   // bw_baumartcode=194 Edelkastanie / Marone ndscode=353
				case 195: result = 321; break;   // bw_baumartcode=195 Immergrüne Eiche ndscode=321, ND
				case 196: result = 363; break;   // bw_baumartcode=196 Edelkastanie ndscode=363
				case 199:result = 321;  break;   // bw_baumartcode=199 Weitere Eichen ndscode=321, ND
 				 case 200: result = 411; break;   // bw_baumartcode=200 Spitzahorn ndscode=411
 				 case 201: result = 412; break;   // bw_baumartcode=201 Feldahorn ndscode=412
 				 case 210: result = 421; break;   // bw_baumartcode=210 Bergahorn ndscode=421
				case 211: result = 421; break;   // bw_baumartcode=211 Spitzahorn ndscode=421, ND
				case 212: result = 422; break;   // bw_baumartcode=212 Feldahorn ndscode=422, ND
				case 213: result = 423; break;   // bw_baumartcode=213 Bergahorn ndscode=423, ND
 				 case 220: result = 431; break;   // bw_baumartcode=220 Spitzpappel ndscode=431
 				 case 221: result = 432; break;   // bw_baumartcode=221 Schwarzpappel ndscode=432
 				 case 222: result = 433; break;   // bw_baumartcode=222 Aspe ndscode=433
 				 case 223: result = 433; break;   // bw_baumartcode=223 Zitterpappel ndscode=433, ND
 				 case 224: result = 434; break;   // bw_baumartcode=224 Weiß- /Silberpappel ndscode=434
 				 case 230: result = 451; break;   // bw_baumartcode=230 Winterlinde ndscode=451
 				 case 240: result = 441; break;   // bw_baumartcode=240 Robinie ndscode=441, ND
 				 case 250: result = 452; break;   // bw_baumartcode=250 Silberlinde ndscode=452
 				 case 251: result = 354; break;   // bw_baumartcode=251 Baumhasel ndscode=354
 				 case 252: result = 452; break;   // bw_baumartcode=252 Winterlinde ndscode=452, ND
 				 case 290: result = 452; break;   // bw_baumartcode=290 Weitere Linden ndscode=452, ND
 				 case 291: result = 452; break;   // bw_baumartcode=291 Krimlinde ndscode=452, ND
 				 case 292: result = 355; break;   // bw_baumartcode=292 Walnuss ndscode=355
 				 case 293: result = 356; break;   // bw_baumartcode=293 Grauerle / Damberle ndscode=356
 				 case 294: result = 452; break;   // bw_baumartcode=294 Sommerlinde ndscode=452, ND
 				 case 295: result = 357; break;   // bw_baumartcode=295 Platterle ndscode=357
 				 case 296: result = 452; break;   // bw_baumartcode=296 Holländerlinde ndscode=452, ND
 				 case 299: result = 452; break;   // bw_baumartcode=299 Weitere Haubaumarten ndscode=452, ND
 				 case 900: result = 0; break;   // bw_baumartcode=900 Reifestufe ndscode=0, ND
 				 case 901: result = 321; break;   // bw_baumartcode=901 Pyramideneiche ndscode=321, ND
 				 case 902: result = 321; break;   // bw_baumartcode=902 Scharlacheiche ndscode=321, ND
 				 case 903: result = 411; break;   // bw_baumartcode=903 Bergulme ndscode=411, ND
 				 case 904: result = 321; break;   // bw_baumartcode=904 Pin Oak ndscode=321, ND
 				 case 905: result = 434; break;   // bw_baumartcode=905 Lombardpappel ndscode=434, ND
 				 case 906: result = 211; break;   // bw_baumartcode=906 Persischer Ahorn ndscode=211, ND
 				 case 907: result = 611; break;   // bw_baumartcode=907 Wacholder ndscode=611, ND
 				 case 908: result = 110; break;   // bw_baumartcode=908 Zieräpfel ndscode=110, ND
 				 case 909: result = 357; break;   // bw_baumartcode=909 Grossblatt- Lindere ndscode=357, ND
 				 case 910: result = 811; break;   // bw_baumartcode=910 Patula Kiefer ndscode=811, ND
 				 case 911: result = 421; break;   // bw_baumartcode=911 Bergahorn ndscode=421, ND
 				 case 912: result = 311; break;   // bw_baumartcode=912 Sandbirke ndscode=311, ND
 				 case 913: result = 323; break;   // bw_baumartcode=913 Rot- Scharla oder Sumpfeiche ndscode=323, ND
 				 case 914: result = 511; break;   // bw_baumartcode=914 Colorado- Türmchenfichte ndscode=511, ND
 				 case 915: result = 221; break;   // bw_baumartcode=915 Wassernuss- Zelkobe ndscode=221, ND
 				 case 916: result = 812; break;   // bw_baumartcode=916 Marienkiefer ndscode=812, ND
 				 case 917: result = 442; break;   // bw_baumartcode=917 Gleditschie ndscode=442, ND
 				 case 918: result = 711; break;   // bw_baumartcode=918 Murrayskiefer ndscode=711, ND
 				 case 919: result = 354; break;   // bw_baumartcode=919 Baumhasel ndscode=354, ND
 				 case 920: result = 523; break;   // bw_baumartcode=920 Eurasische Hybridlärche ndscode=523, ND
 				 case 921: result = 811; break;   // bw_baumartcode=921 Schwarz- oder Spanische Kiefer ndscode=811, ND
 				 case 922: result = 342; break;   // bw_baumartcode=922 Blutbuche ndscode=342, ND
 				 case 923: result = 432; break;   // bw_baumartcode=923 Graupappel ndscode=432, ND
 				 case 924: result = 113; break;   // bw_baumartcode=924 Grünerle ndscode=113, ND
 				 case 925: result = 351; break;   // bw_baumartcode=925 Esskastanie ndscode=351, ND
 				 case 926: result = 322; break;   // bw_baumartcode=926 Knabeneiche ndscode=322, ND
 				 case 927: result = 512; break;   // bw_baumartcode=927 Omorikafichte ndscode=512, ND
 				 case 928: result = 712; break;   // bw_baumartcode=928 Weymouthskiefer ndscode=712, ND
 				 case 929: result = 452; break;   // bw_baumartcode=929 Sommerlinde ndscode=452, ND
 				 case 930: result = 511; break;   // bw_baumartcode=930 Gemeine Fichte ndscode=511, ND
 				 case 931: result = 521; break;   // bw_baumartcode=931 Europäische Lärche ndscode=521, ND
 				 case 932: result = 542; break;   // bw_baumartcode=932 Lawsons Scheinzypresse ndscode=542, ND
 				 case 933: result = 541; break;   // bw_baumartcode=933 Gemeine Scheinzypresse ndscode=541, ND
 				 case 934: result = 331; break;   // bw_baumartcode=934 Süßkirsche ndscode=331, ND
 				 case 935: result = 451; break;   // bw_baumartcode=935 Winterlinde ndscode=451, ND
 				 case 936: result = 441; break;   // bw_baumartcode=936 Scheinakazie ndscode=441, ND
 				 case 937: result = 731; break;   // bw_baumartcode=937 Zirbelkiefer ndscode=731, ND
                 case 998: result = 0; break;   // bw_baumartcode=998 Reifestufe ndscode=0
 				 case 999: result = 0; break;   // bw_baumartcode=999 ohne Art ndscode=0
 				default: break;
           }
           return result;
	}
}
