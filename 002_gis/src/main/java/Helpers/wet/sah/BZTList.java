/*
 * Loads the BZT table into nested lookup arrays. A first query sizes one StandortBZT array per
 * site region and climate level, and a second query fills those arrays with bzt codes, sorted into
 * three lists by naturnaehe. Both queries share one connection and one Statement. The second query
 * indexes into the arrays the first one created, so the two must run in this order. The result is
 * kept in the bzts field.
 */
package Helpers.wet.sah;

import Database.ConnectionFactory;
import Database.ConnectionParameters;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BZTList {
	
	/**
	 * The key is st_region minus 1, the list index is the zero-based climate level, and the array
	 * index is fgr_schluessel minus 1. The map lives on the instance, so a second call replaces
	 * keys 0 to 2 with freshly built lists.
	 */
	HashMap<Integer,ArrayList<StandortBZT[]>> bzts=new HashMap<>();
	
	/**
	 * Opens its own connection and closes it in the finally block. A SQLException is only logged,
	 * so the caller may get back an empty or partly filled map.
	 */
	public HashMap<Integer,ArrayList<StandortBZT[]>> fillArrayList(ConnectionParameters cp){
		ConnectionFactory cf = new ConnectionFactory();
		Connection dbcon=cf.openDBConnection(cp.type, cp.db, cp.user, cp.pw, true, true);
		
		int stregion, klimast, klimastufe;
		int  fgr_schluessel, bzt, naturnaehe;
				
		
		try{
			// First query only determines the array sizes per region and climate level.
			Statement stmt = dbcon.createStatement();
			
			ArrayList<StandortBZT[]> tiefland=new ArrayList<>();
			ArrayList<StandortBZT[]> huegelland=new ArrayList<>();
			ArrayList<StandortBZT[]> mittelgebirge=new ArrayList<>();
			
			// The inner query collapses duplicate fgr_schluessel values per region and level, and
			// the outer query keeps the largest one as the array length. Keys 1, 2 and 4 give
			// length 4, so index 2 holds an empty StandortBZT.
			String sql1 = "SELECT T.st_region, T.klimast, Max(T.n) AS diff_ststfgr " + 
					"FROM (select BZT.st_region, BZT.klimast, BZT.fgr_schluessel as n from BZT group by BZT.st_region, BZT.klimast, BZT.fgr_schluessel) AS T " + 
					"GROUP BY T.st_region, T.klimast " + 
					"order by T.st_region,T.klimast";
			
					
			
			try(ResultSet rs1 = stmt.executeQuery(sql1)) {
				while (rs1.next()) {
					stregion = rs1.getInt("st_region");
					klimast = rs1.getInt("klimast");
					
					// Umrechnung von klimast auf klimastufe:
					// Umrechnung immer beginnend bei 1 -> in einem Array beginnt alles bei 0
					
					klimastufe = 0;
							
					// Tiefland
					if (stregion == 1 && klimast == 1) {
						klimastufe = 0;
					}
					if (stregion == 1 && klimast == 2) {
						klimastufe = 1;
					}
					if (stregion == 1 && klimast == 3) {
						klimastufe = 2;
					}
					
					// Huegelland
					if (stregion == 2 && klimast == 4) {
						klimastufe = 0;
					}
					if (stregion == 2 && klimast == 5) {
						klimastufe = 1;
					}
					if (stregion == 2 && klimast == 6) {
						klimastufe = 2;
					}
					if (stregion == 2 && klimast == 7) {
						klimastufe = 3;
					}
					if (stregion == 2 && klimast == 8) {
						klimastufe = 4;
					}
					
					// Mittelgebirge
					if (stregion == 3 && klimast == 4) {
						klimastufe = 0;
					}
					if (stregion == 3 && klimast == 5) {
						klimastufe = 1;
					}
					if (stregion == 3 && klimast == 6) {
						klimastufe = 2;
					}
					if (stregion == 3 && klimast == 7) {
						klimastufe = 3;
					}
					if (stregion == 3 && klimast == 9) {
						klimastufe = 4;
					}
					if (stregion == 3 && klimast == 10) {
						klimastufe = 5;
					}
					if (stregion == 3 && klimast == 11) {
						klimastufe = 6;
					}
					if (stregion == 3 && klimast == 12) {
						klimastufe = 7;
					}
					if (stregion == 3 && klimast == 13) {
						klimastufe = 8;
					}
					
					
					int n_ststfgr = rs1.getInt("diff_ststfgr");
					
					StandortBZT[] x = new StandortBZT[n_ststfgr];
					for (int i=0;i<n_ststfgr;i++) { 
						x[i]=new StandortBZT();  // fuer jeden Eintrag muss eine Instanz angelegt werden
					}
					
					// The ORDER BY delivers levels in ascending order, so klimastufe grows 0, 1, 2
					// within a region and add(klimastufe, x) appends. An index beyond the current
					// list size would throw IndexOutOfBoundsException.
					if(stregion==1) {
						tiefland.add(klimastufe,x);
					}
					if(stregion==2) {
						huegelland.add(klimastufe,x);
					}
					if(stregion==3) {
						mittelgebirge.add(klimastufe,x);
					}
				}
			}
				
				// The lists are registered before the second query, which reaches them again
				// through bzts.
				bzts.put(0, tiefland);
				bzts.put(1, huegelland);
				bzts.put(2, mittelgebirge);
			
			String sql2 = "SELECT st_region, klimast, fgr_schluessel, bzt, naturnaehe " + 
					"FROM BZT";
			
			try(ResultSet rs2 = stmt.executeQuery(sql2)) {
				while (rs2.next()) {
					stregion = rs2.getInt("st_region");
					klimast = rs2.getInt("klimast");
					
					// Umrechnung von klimast auf klimastufe:
					// Umrechnung immer beginnend bei 1 -> in einem Array beginnt alles bei 0
					
					klimastufe = 0;
							
					// Tiefland
					if (stregion == 1 && klimast == 1) {
						klimastufe = 0;
					}
					if (stregion == 1 && klimast == 2) {
						klimastufe = 1;
					}
					if (stregion == 1 && klimast == 3) {
						klimastufe = 2;
					}
					
					// Huegelland
					if (stregion == 2 && klimast == 4) {
						klimastufe = 0;
					}
					if (stregion == 2 && klimast == 5) {
						klimastufe = 1;
					}
					if (stregion == 2 && klimast == 6) {
						klimastufe = 2;
					}
					if (stregion == 2 && klimast == 7) {
						klimastufe = 3;
					}
					if (stregion == 2 && klimast == 8) {
						klimastufe = 4;
					}
					
					// Mittelgebirge
					if (stregion == 3 && klimast == 4) {
						klimastufe = 0;
					}
					if (stregion == 3 && klimast == 5) {
						klimastufe = 1;
					}
					if (stregion == 3 && klimast == 6) {
						klimastufe = 2;
					}
					if (stregion == 3 && klimast == 7) {
						klimastufe = 3;
					}
					if (stregion == 3 && klimast == 9) {
						klimastufe = 4;
					}
					if (stregion == 3 && klimast == 10) {
						klimastufe = 5;
					}
					if (stregion == 3 && klimast == 11) {
						klimastufe = 6;
					}
					if (stregion == 3 && klimast == 12) {
						klimastufe = 7;
					}
					if (stregion == 3 && klimast == 13) {
						klimastufe = 8;
					}
					
					
					fgr_schluessel = rs2.getInt("fgr_schluessel"); // fgr_schluessel + stregion + klimast gehoeren eh alle zusammen
					bzt = rs2.getInt("bzt");
					naturnaehe = rs2.getInt("naturnaehe");
					
				
					// st_region must be 1 to 3, and fgr_schluessel must lie between 1 and that
					// level's maximum. Example: st_region 2, klimast 6, fgr_schluessel 3 reaches
					// bzts.get(1).get(2)[2].
					StandortBZT[] stemp = bzts.get(stregion-1).get(klimastufe);
					
					// naturnaehe 1, 2 and 3 feed naturnah, nat_stgerecht and stgerecht; any other
					// value adds nothing.
					if(naturnaehe==1) {
						stemp[fgr_schluessel-1].naturnah.add(bzt);
					}
					if(naturnaehe==2) {
						stemp[fgr_schluessel-1].nat_stgerecht.add(bzt);
					}
					if(naturnaehe==3) {
						stemp[fgr_schluessel-1].stgerecht.add(bzt);
					}
					
					if(stregion==1) {
						tiefland.set(klimastufe,stemp);
					}
					if(stregion==2) {
						huegelland.set(klimastufe,stemp);
					}
					if(stregion==3) {
						mittelgebirge.set(klimastufe,stemp);
					}
				}	
		    }	
		}
		catch (SQLException ex)
		{
			Logger.getLogger(BZTList.class.getName()).log(Level.SEVERE, null, ex);
		}
		finally
		{
			try
			{
				dbcon.close();
			}
			catch (SQLException ex)
			{
				Logger.getLogger(BZTList.class.getName()).log(Level.SEVERE, null, ex);
			}
		}
		// Returns the field itself, so changes the caller makes show up in this instance's map.
		return bzts;
	}
}
