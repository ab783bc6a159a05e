/*
 * Computes a timber value for each tree of a simulation variant that has a dbh above 7 and a
 * species code below 900, then inserts it into the table val_<variant>. The value is a cubic
 * function of diameter per unit volume, discounted back to the variant's last year, and both the
 * value and its discounted form are stored rounded. start does all the work on the calling thread,
 * because it overrides Thread.start without calling the superclass, and valuate only delegates to
 * it. init must be called first to set the connection and variant. stopValuation ends the row loop
 * through the shared running flag.
 */
package plugin.valuation;

import Database.BasicQueries;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import valuation.Valuator;

/**
 * Calculates the value of harvested timber using the Ried method.
 */
public class Valuator_Ried extends Thread implements Valuator {
    private Connection con;
    private String variant;
    private String[] result;
    /**
     * Regression coefficients shared by valuateNormal and valuateKalam; each call overwrites them
     * for the species group it matches.
     */
    private double ic,p1,p2,p3;
    private double pp=1.015; //compound interest 1.5%
    private double done;
    private volatile boolean running=false;
    
    public Valuator_Ried(){
    }
    
    @Override
    public void init(Connection con, String variantname) {
        this.con=con;
        this.variant=variantname;
    }
    
    @Override
    public double getPercDone(){
        return done;
    }
    
    @Override
    public void start(){
        running=true;
        done=0d;
        
        BasicQueries bq=new BasicQueries();
        bq.setConnection(con);
        String vtname="val_"+variant;
        bq.makeTable(vtname, "id INT, treeno VARCHAR, outyear SMALLINT, ekf INT, diskont INT");
        bq.createSimpleIndex(vtname, "id");
        
        // Reference year for discounting: the latest year in the stand table.
        int year=(Integer)bq.getSingleDataByStatement("SELECT MAX(year) FROM st_"+variant);
        // Uses the same filter as the main query, so done reaches 1 exactly at the last row.
        long ntrees=(Long)bq.getSingleDataByStatement("SELECT COUNT(id) FROM tr_"+variant+" WHERE dbh>7000 AND species<900");
        long counter=0;
        int batchcounter=0;
        
        String treeno;
        int id,species,outyear,outtype;
        double dbh,vol,ekfhe,discont,ny;
        int roundekf,rounddisc;
        
        Statement stmt=null;
        Statement ins=null;
        try {
            stmt=con.createStatement();
            // dbh and volume are stored scaled by 1000 and factor by 100, so 7000 in the filter
            // means a diameter of 7; volume is multiplied by the tree's factor.
            ResultSet rs=stmt.executeQuery("SELECT id, treeno, species, dbh/1000.0, vol_1000/1000.0*(factor/100.0), outyear, outtype FROM tr_"
                    +variant+" WHERE dbh>7000 AND species<900");
            ins=con.createStatement();
            while(rs.next() && running){
                id=rs.getInt(1);
                treeno=rs.getString(2);
                species=rs.getInt(3);
                dbh=rs.getDouble(4);
                vol=rs.getDouble(5);
                outyear=rs.getInt(6);
                outtype=rs.getInt(7);
                
                ekfhe=valuateTree(species,dbh,vol,outtype,treeno);
                // Removed trees are discounted by 1.015^(year − outyear): a value of 1000 removed
                // 10 years before the reference year becomes 1000/1.1605 ≈ 862, while outyear 0
                // keeps the full value.
                if(outyear>0){
                    ny=(double)(year-outyear);
                    discont=ekfhe/(Math.pow(pp, ny));
                }else{
                    discont=ekfhe;
                }
                //round to integer
                roundekf=(int)Math.round(ekfhe);
                rounddisc=(int)Math.round(discont);
                
                // Single quotes in the tree number are doubled so the SQL string literal stays
                // well formed.
                ins.addBatch("INSERT INTO "+vtname+" (id, treeno, outyear, ekf, diskont) VALUES("+id+",'"+treeno.trim().replace("'", "''")+"',"+outyear+","+
                        roundekf+","+rounddisc+")");
                batchcounter++;
                // Inserts are sent every 1000 rows; the call after the loop sends the remainder,
                // also when stopValuation ended the loop.
                if(batchcounter>=1000){
                    batchcounter=0;
                    ins.executeBatch();
                }
                done=(double)(++counter)/ntrees;
            }
            ins.executeBatch();
            ins.close();
            rs.close();
            stmt.close();
            // done is set to 1 whenever the loop ends without an SQLException, including after an
            // early stop.
            done=1;
        } catch (SQLException ex) {
            ex.printStackTrace();
        } finally {
            try {
                if(ins!=null)ins.close();
            } catch (SQLException ex) {
                ex.printStackTrace();
            }
            try {
                if(stmt!=null)stmt.close();
            } catch (SQLException ex) {
                ex.printStackTrace();
            }
        }
        running=false;
    }
    
    private double valuateTree(int species, double d, double vol, int outtype, String treeno){
        double val=0; //EKF/ha
        double dbh=d;
        
        // Diameters above 82 are evaluated as 82.
        if(dbh>82)dbh=82; //upper border of all statistics...
 
        //trunk (cleaned beforehand) + natural death
        if(outtype == 0 || outtype==2 || outtype==3){
            val=valuateNormal(species,dbh);
        }//logging residues
        else if(outtype == 1 && (treeno.contains("dmk") || treeno.contains("gwd"))){
            val=valuateKalam(species,dbh);
        }
        //falls z.B. outtype = 1 und kein dmk (also Laub bei der Schirmschlagstudie ....)
        else{
            val=0;
        }
        // The functions give value per unit volume, so the result is scaled by the tree's volume.
        return val*vol;
    }    
    
    public double valuateNormal(int species, double dbh){
      // Truncates to the group, so species 150 falls in 100. A group without a case keeps the
      // coefficients left in the fields by the previous call.
      int sg=(int)((double)species/100d)*100;
      // Calculate coefficients of regression analysis
      switch (sg){
     	case 100: 	// spruce
           	p3=-0.0005648;
                p2=0.07457;
                p1=-0.9047;
                ic=9.142;
		break;
      	case 200: 	// fir
                p3=-0.00002589;
                p2=-0.002253;
                p1=0.937;
                ic=1.488;
		break;
      	case 300: 	// pine
		p3=-0.0002805;
		p2=0.0268708;
		p1=0.3276737;
		ic=4.6723789;
		break;
      	case 400: 	// birch
                p3=0.0001479455;
                p2=-0.02616066;
                p1=1.67825;
                ic=-21.82391;
		break;
	case 500: 	// ash
		p3=0.0002796858;
		p2=-0.05646963;
		p1=3.766559;
		ic=-35.38259;
		break;
      	case 600: 	// beech
		p3=0.00002899382;
		p2=-0.01738448;
		p1=2.171724;
		ic=-21.08294;
		break;
      	case 700: 	// oak
		p3=0.0001691675;
		p2=-0.03399803;
		p1=2.369849;
		ic=-22.73146;
		break;
	case 800: 	// other hardwood
		p3=0.0001691675;
		p2=-0.03399803;
		p1=2.369849;
		ic=-22.73146;
		break;
        }

        // Example for spruce at dbh 30: −15.25 + 67.11 − 27.14 + 9.14 ≈ 33.86 per unit volume.
        return p3*(dbh*dbh*dbh)+p2*(dbh*dbh)+p1*dbh+ic;
    }
    
    public double valuateKalam(int species, double dbh){
// Es folgt die Herleitung des Koeffizienten der Funktion zur Berechnung des EKF/ha, wobei in der Funktion der Durchmesser der Stammholmitte eingesetzt werden muss.
// DM=Kalamitätsholm; BH=Schälschadholz; BC=Baumartengruppe

     int sg=(int)((double)species/100d)*100;
     
     // Groups without a case, such as species below 100, reuse the coefficients set by the last
     // call of either method, or 0 before any call.
     switch (sg){
      case 100:		//DM Fichte
		p3=-0.0003655;
		p2=0.0475;
		p1=-0.2364;
		ic=2.49;
		break;
      case 200:		//DM Tanne
		p3=0.00001569;
		p2=-0.007232;
		p1=1.015;
		ic=-1.027;
		break;
      case 300:		//DM Kiefer 
		p3=-0.000198;
		p2=0.016887;
		p1=0.51101;
		ic=1.628503;
		break;
      case 400:		//BH Birke
		p3=0.0001598976;
		p2=-0.02695515;
		p1=1.62878;
		ic=-23.31209;
		break;
	case 500:		//BH Esche
		p3=0.0002576058;
		p2=-0.05214754;
		p1=3.503668;
		ic=-34.98855;
		break;
      case 600:		//BH Buche 
		p3=0.00002756664;
		p2=-0.01614368;
		p1=2.027119;
		ic=-21.73365;
		break;
      case 700:		//BH Eiche 
    		p3=0.00007452305;
 		p2=-0.019355;
		p1=1.65983;  
		ic=-17.46156;
		break;
	case 800:	//andere Laubbäume 
		p3=0.00007452305;
 		p2=-0.019355;
		p1=1.65983;  
		ic=-17.46156;
		break;
        }

        return p3*(dbh*dbh*dbh)+p2*(dbh*dbh)+p1*dbh+ic;
    }

    @Override
    public void valuate() {
        start();
    }
 
    @Override
    public Object getResults(){
        return result;
    }
    
    @Override
    public boolean isRunning(){
        return running;
    }
    
    @Override
    public void stopValuation() {
        // Only clears the flag; the row loop in start checks it before reading the next row.
        running=false;
    }
}
