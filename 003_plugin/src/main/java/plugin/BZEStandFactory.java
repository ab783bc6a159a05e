/*
 * Turns a table of sampled tree records into simulation stands, one per distinct value of a chosen
 * ID column. The String overload of buildStands stores that column, gathers the IDs with getIDs
 * and hands them to the list overload. The list overload creates the output tables, builds each
 * stand with buildStand and writes it plus its metadata whenever write is set. initFactory (or the
 * full constructor) must run first to set the connection, sizes and species metadata. forceStop
 * sets a flag that ends the loop after the current stand, and percdone reports progress.
 */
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

public class BZEStandFactory implements StandFactory{
	private SpeciesDefMap sdm;
	private Connection readCon;
	private StandQueries write;
	private double modelstandsize=0.25;
	private String modelregion;
	private ForestInventoryHelper sh;
	private double repsize;
	private double percdone;
	/**
	 * Volatile so that a forceStop call from another thread is seen by the running build loop.
	 */
	private volatile boolean stop=false;
	/**
	 * Set only by the String overload of buildStands and read by buildStand, so calling the list
	 * overload alone leaves it unset.
	 */
	private String source_id_column;
	private double fact_1000;
	private double fact_500;
	private double fact_100;
    private final GenerateXY gxy;

	public BZEStandFactory() {
		 gxy = new GenerateXY();
	}

	public BZEStandFactory(Connection read,StandQueries write,double modelstandsize,String modelregion,boolean correctdg,MetaDataManager mdm){
		gxy = new GenerateXY();
		initFactory( read, write, modelstandsize, modelregion, correctdg, mdm);
	}

	@Override
	public void initFactory(Connection read,StandQueries write,double modelstandsize,String modelregion,boolean correctdg,MetaDataManager mdm){
		// Per-hectare expansion factors by diameter class; multiplied by stand size they give how
		// many trees a sample tree represents, e.g. at 0.25 ha: d>=30 gives 2.5, 20<=d<30 gives 5,
		// d<20 gives 25.
		this.fact_1000=10;
		this.fact_500=20;
		this.fact_100=100;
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
		this.source_id_column =source_id_column;
		buildStands(newtablename, sourcetables, getIDs(sourcetables[0],source_id_column));
		String [] result = new String[1];
		result[0]=newtablename;
		return result;
	}
	private ArrayList<Integer> getIDs(String sourcetable,String source_id_column){
		ArrayList<Integer> ids =new ArrayList<>();
		try {
			readCon.setAutoCommit(true);
			try (Statement stmt=readCon.createStatement();
				ResultSet rs = stmt.executeQuery("SELECT DISTINCT " +source_id_column+" FROM "+sourcetable)) {
				while(rs.next()){
					ids.add(rs.getInt(1));
				}
			}
		} catch (SQLException ex) {
			Logger.getLogger(BZEStandFactory.class.getName()).log(Level.SEVERE, null, ex);
		}
		return ids;
	}

	@Override
	public int buildStands(String newtablename,String[] sourcetables,ArrayList<Integer> ids){
		// Reset so a forceStop from an earlier run does not end this run at once.
		stop=false;
		int errorcount=0;
		percdone=0;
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
					// standname was built from the integer id, so parsing it returns that id.
					write.writeMetadata(Integer.parseInt(st.standname), repsize,"metadata" );
				}
				counter++;
				// Counts only stands that were built, so with 4 ids and one failure progress ends
				// at 0.75, not 1.
				percdone=counter/(double)ids.size();
			}else errorcount++;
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
		// radius of a circle with the stand's area;
		// the corner points lie on its edge
		double standSize= modelstandsize;
		// Radius of a circle with the stand's area, e.g. 0.25 ha = 2500 m² gives about 28.21 m.
		double radius = Math.sqrt((standSize * 10000)/Math.PI);
		for(int i=0; i<20;i++){
			// 360/20 is integer division (18), so the 20 points are 18 degrees apart around the
			// centre (radius, radius), keeping all coordinates non-negative.
			double winkelbogenmass = (double)i*(360/20) * Math.PI / 180;
			double exp=radius+radius*Math.sin(winkelbogenmass);
			double eyp=radius+radius*Math.cos(winkelbogenmass);
			st.addcornerpoint("Eck"+i, exp, eyp, 0);
		}
		//add trees to stand
		try (Statement stmt=readCon.createStatement()) {
			// 17.84 m is the radius of a 1000 m² circle, so only trees inside that distance from
			// plot centre are read.
			ResultSet rs = stmt.executeQuery("SELECT * FROM "+ sourcetable +" WHERE " +source_id_column+" = "+id+" AND entf<=17.84");
			st.ntrees=0;
			st.nspecies=0;
			int stjahr=0;
			int counter=0;
			ArrayList<String> trees_with_h = new ArrayList<>();
			ArrayList<Double> measured_h = new ArrayList<>();
			while (rs.next()){
				counter++;
				// The "B-" prefix is removed so the number matches the prefix of copy names split
				// at "_" later.
				String treeNo=rs.getString("nr").trim().replaceFirst("B-", "");
				int treeCode=rs.getInt("art");
				stjahr=rs.getInt("aufjahr");
				int treeAlt=stjahr-rs.getInt("begrjahr");
				double treeGon=rs.getDouble("winkel");
				double treeEnt=rs.getDouble("entf");
				double treeD1=rs.getDouble("d")/10.0;
				double treeH=rs.getDouble("h")/10.0;
				// A non-positive height counts as missing (-9); measured heights are kept with
				// their tree number to be written back after missingData.
				if (treeH<=0.0) {
					treeH=-9;
				}else {
					//messbaum
					trees_with_h.add(treeNo);
					measured_h.add(treeH);
				}
				double treeCb=rs.getDouble("k")/10.0;
				if (treeCb<=0.0) treeCb=-9;
				int treeAlive=-1;

				// Codes 100 to 800 become x11 codes and get treeAlive set to the survey year; any
				// other code passes through with treeAlive -1.
				switch (treeCode) {
				case 100:
					//Ahorn -> nd:Edellaubhölzer hoch
					treeCode=111;
					treeAlive=stjahr;
					break;
				case 200:
					treeCode=211;
					treeAlive=stjahr;
					break;
				case 300:
					//LiNr:033ulme-Ndulme  Edellaubholz
					treeCode=311;
					treeAlive=stjahr;
					break;
				case 400:
					//LiNr:034 Esche->ND:411
					treeCode=411;					
					treeAlive=stjahr;
					break;
				case 500:
					//LiNr:003 fichte -> nd511, GemeineFichte
					treeCode=511;
					treeAlive=stjahr;
					break;
				case 600:
					//LiNr:0009 Wacholder -> nd Edellaubholz
					treeCode=611;
					treeAlive=stjahr;
					break;
				case 700:
					treeCode=711;	
					treeAlive=stjahr;
					break;
				case 800:
					treeCode=811;					
					treeAlive=stjahr;
					break;

				default:
					break;
				}

				double treeFac;
				if (treeD1>=30){
					treeFac=fact_1000*standSize;
				}else if (treeD1 >= 20){
					treeFac=fact_500*standSize;
				}else{
					treeFac=fact_100*standSize;
				}
				// At least one copy; the factor is shared among copies, e.g. 2.5 gives 2 copies of
				// 1.25 each and 0.5 gives 1 copy of 0.5.
				int treeAnz=(int) treeFac;
				if (treeAnz==0) treeAnz=1;
				treeFac=treeFac/treeAnz;
				// The angle is in gon (400 per full circle) and the position is taken from the
				// plot centre at (radius, radius).
				double winkelbogenmass = treeGon * Math.PI / (double)200;
				double xp=radius+treeEnt*Math.sin(winkelbogenmass);
				double yp=radius+treeEnt*Math.cos(winkelbogenmass);
				//alles was über 400 hat ist nicht im pk
				if (treeGon>400){
					xp=-9;
					yp=-9;
				}
				// Trees below 7 cm diameter are dropped.
				if (treeFac > 0 && treeD1 >= 7.0){
					for (int i=0;i<treeAnz;i++){
						// Only the first copy keeps measured height, crown base and position; the
						// others get -9 to be filled in later.
						if(i==0){
							st.addtreefac(treeCode,treeNo,treeAlt,treeAlive,treeD1,treeH,treeCb,0.0,-9,xp,yp,-9,0,0,0,treeFac);
						}else{
							st.addtreefac(treeCode,treeNo+"_"+i,treeAlt,treeAlive,treeD1,-9,-9,0.0,-9,-9,-9,-9,0,0,0,treeFac);
						}
					}
				}
			}
			st.year=stjahr;
			rs.close();
			stmt.close();

			//alle tot Bäume erben den outtyp dead
			for (int i=st.ntrees-1;i>=0;i--){
				if (st.tr[i].out>0){
					st.tr[i].outtype=1;
				}

			}
			st.sortbyd();

			st.missingData();
			st.descspecies();
			//plot zufällig verteilen
			gxy.zufall(st);
			//schreibe bestimmte höhe zurück
			for (int i=0;i<trees_with_h.size();i++){
				String no_p=trees_with_h.get(i);
				double h_p=measured_h.get(i);
				for (int j=st.ntrees-1;j>=0;j--){
					if (st.tr[j].no.contains("_")){
					String [] split_n=st.tr[j].no.split("_");
					if (no_p.equals(split_n[0])) st.tr[j].h=h_p;
					}
				}
			}
			st.bt=sh.getStandType(st);
System.out.println("bt done");
			System.out.println("done");
		} catch (NumberFormatException | SQLException | SpeciesNotDefinedException ex) {
			Logger.getLogger(BZEStandFactory.class.getName()).log(Level.SEVERE, null, ex);
			st=null;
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
		result[0]="Einzelbaumwerte (BZE, v1.0):";
    	return result;
	}
}
