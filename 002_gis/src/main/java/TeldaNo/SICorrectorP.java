/*
 * Recomputes the si value of living tree rows in table tr_<basename> with R models that run in
 * separate server processes. prepare reads each stand's averaged site and climate values and, per
 * species and age, a nitrogen deposition mean, and keeps them in memory. correctVariant must call
 * it first, because it creates the shared iterator, counters, double buffer and update statement.
 * correctVariant then starts one CorrThread per processor; each launches its own RServer.jar child
 * process, pulls stands through the synchronized getNextID, sends prediction expressions over a
 * socket and turns the returned values into UPDATE statements. Those statements pass through
 * synchronized deliverUpdateSQL into one of two buffers, and WriteThread executes a full buffer as
 * a JDBC batch while the other one fills.
 */
package TeldaNo;

import Database.BasicQueries;
import Database.ProjectQueries;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.PrintStream;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SICorrectorP {
	
	private Connection con;
	private BasicQueries bq;
	/**
	 * Progress in percent, recomputed in getNextID from stcount relative to n_ids.
	 */
	private double percdone=0;
	/**
	 * Iterator over the prepared stands, shared by all CorrThreads and advanced only inside
	 * synchronized getNextID.
	 */
	private Iterator<StandData> e;
	private double stcount=0;
	/**
	 * Number of stands read in prepare; the divisor for progress.
	 */
	private double n_ids;
	/**
	 * One statement shared by every WriteThread. It is not used by two writers at once, because a
	 * new writer is only started after the previous one has been joined.
	 */
	private Statement stmt_up;
	/**
	 * Two statement lists: act_buf indexes the one being filled, while a WriteThread may be
	 * executing the other.
	 */
	private ArrayList<String>[] buffer;
	private int act_buf;
	WriteThread wthread=null;
	private final String si_model_path;
	private final String prog_path;
	
	
		
	/**
	 * Prepared stands keyed by id, so the work order follows HashMap iteration, not query order.
	 */
	private HashMap<Integer, StandData> sd;
	private int count=0;

	
	public SICorrectorP(Connection c, String si_model_path, String prog_path){
		
		setConnection(c);
		this.si_model_path=si_model_path;
		this.prog_path=prog_path;
		
	}
	
	public final void setConnection(Connection c){
		this.con=c;
		bq=new BasicQueries(this.con);
		
	}
	
	public void shutDownTeldaNo(){

	}

	
	/**
	 * Builds one StandData per stand id, each holding "species#age#ndep" entries for the averaging
	 * window from year1-age to year2.
	 *
	 * @return false when a query fails, so that no stand is corrected from a partial set
	 */
	private boolean prepare(String newname, String basename, int year1, int year2){
		count=0;
		
		ProjectQueries pq=new ProjectQueries();
		pq.setConnection(con);
		
		buffer=new ArrayList[2];
		buffer[0]=new ArrayList<String>();
		buffer[1]=new ArrayList<String>();
		act_buf=0;
		
		sd=new HashMap<Integer,StandData>();
		
		n_ids=0;
		
		// On an empty deposition table the aggregates are NULL, and getInt turns them into 0 for
		// both bounds.
		String maxdep_sql="select max(dep_year), min(dep_year) from nitrogendep";
		// One row per stand that has wasim, site, centroid and st_ rows; its climate and soil
		// values are averaged, and the lowest broadleaf share is kept.
		String sql="SELECT wasim_"+newname+".id, Avg(temp_sum), Avg(kwb_cor), Avg(tr_albert), Avg(nfk140), Avg(cx), Avg(cy), Min(bl_percentage) " +
				"FROM ((wasim_"+newname+" JOIN site ON wasim_"+newname+".id = site.id) JOIN gis_centroids ON wasim_"+newname+".id = gis_centroids.id)" +
						" JOIN st_"+basename+" ON wasim_"+newname+".id = st_"+basename+".id GROUP BY wasim_"+newname+".id";
		
		Statement stmt=null, stmt2=null, stmt3=null, stmt_mm=null;
		try{
			stmt_mm = con.createStatement();
			int max_year=0; int min_year=0;
			ResultSet rs_mm=stmt_mm.executeQuery(maxdep_sql);
			if(rs_mm.next()){
				max_year=rs_mm.getInt(1);
				min_year=rs_mm.getInt(2);
			}
			rs_mm.close();
			stmt_mm.close();
			
			stmt = con.createStatement();
			ResultSet rs = stmt.executeQuery(sql);
			stmt2 = con.createStatement();
			stmt3 = con.createStatement();
			
			double total=bq.getNObs("site");
			percdone=0;
						
			ArrayList<Integer> depn=new ArrayList<Integer>();
			
			while (rs.next()) {
				n_ids++;
				
				int id=rs.getInt(1);

				StandData nsd=new StandData();
				nsd.id=id;
				nsd.tmp_sum=rs.getString(2);
				nsd.kwb_cor=rs.getString(3);
				nsd.trophie=rs.getString(4);
				nsd.nfk140=rs.getString(5);
				nsd.x=rs.getString(6);
				nsd.y=rs.getString(7);
				nsd.bl_percentage=rs.getInt(8);
				
				// The broadleaf share selects the deposition land use: above 70 gives 1, 30 to 70
				// gives 2, below 30 gives 3; for example 50 gives 2.
				int landuse=3;
				if(nsd.bl_percentage>70) landuse=1;
				if(nsd.bl_percentage<=70 && nsd.bl_percentage>=30) landuse=2;
						
				// Only trees with outyear=-1 and species codes below 300 or from 500 to 799, one
				// row per species and age pair.
				ResultSet rs2 = stmt2.executeQuery("SELECT species, age FROM tr_"+basename+" WHERE id="+id+" AND outyear=-1 AND((species<300) OR (species>=500 AND species<800))  GROUP BY species, age");
				while (rs2.next()) {
					int s = rs2.getInt(1);
					int age=rs2.getInt(2);
					
					//average Ndep over years
					String nit;
					// The averaging window runs from year1-age to year2; negative differences mean
					// the window reaches past the data. Example: year1=2000, age=60, year2=2010
					// with data from 1950 to 2015 gives diff_max=5 and diff_min=-10, so the
					// partial branch is taken.
					int diff_max=max_year-year2;
					int diff_min=(year1-age)-min_year;
					
					ResultSet rs3;
					

					// The whole window lies inside the data, so the database computes the average.
					if(diff_max>=0 && diff_min>=0){ 
						//NDep is between min and max
						String sql_nit = "SELECT avg(ndep) FROM nitrogendep WHERE shp_id="+id+" AND dep_year>="+(year1-age)+" AND dep_year<="+year2+" AND landuse="+landuse;
						rs3=stmt3.executeQuery(sql_nit);
						rs3.next();
						nit=rs3.getString(1);
					}
					else if((year1-age)<=max_year && year2>=min_year) { 
						depn.clear();					
						
						//NDep range only partly covered by the data
						String sql_nit = "SELECT ndep FROM nitrogendep WHERE shp_id="+id+" AND dep_year>="+(year1-age)+" AND dep_year<="+year2+" AND landuse="+landuse+" ORDER BY dep_year ASC";
						rs3=stmt3.executeQuery(sql_nit);
						
						while(rs3.next())depn.add(rs3.getInt(1));
						if(diff_max<0 && !depn.isEmpty()){
							int lasti=depn.size()-1;			//expand last
							for(int i=0; i<diff_max*-1; i++)depn.add(depn.get(lasti));
						}
						
						if(diff_min<0 && !depn.isEmpty()){
							for(int i=0; i<diff_min*-1; i++)depn.add(depn.get(0));				//repeat first value for years before the data
						}
						
						double avg=0;
						for(int depn1:depn){
							avg+=depn1;
						}
						// The average is truncated to an int. With no rows, avg/size is NaN and
						// the result is discarded, so nit becomes null.
						int niti=(int)(avg/depn.size());
						nit=depn.isEmpty()?null:Integer.toString(niti);
					
					}
					else{
						// The window lies wholly outside the data, so the single nearest boundary
						// year is used: max_year when the window starts after it, otherwise
						// min_year.
						String sql_nit;
						if((year1-age)>max_year)	sql_nit = "SELECT ndep FROM nitrogendep WHERE shp_id="+id+" AND dep_year="+max_year+" AND landuse="+landuse;
						else sql_nit = "SELECT ndep FROM nitrogendep WHERE shp_id="+id+" AND dep_year="+min_year+" AND landuse="+landuse;
						
						rs3=stmt3.executeQuery(sql_nit);						
						rs3.next();
						nit=rs3.getString(1);
					}
					rs3.close();
					
					// Stored as "species#age#ndep", the format that CorrThread.corr splits again.
					nsd.addSpec(s+"#"+age+"#"+nit);
					
				}				
				rs2.close();
				sd.put(id, nsd);
				
				
				
				count++;
				// Progress is printed once per 101 stands, because count is reset only after it
				// passes 100.
				if(count>100){
					percdone=Math.round((n_ids/total)*100);
					count=0;
					System.out.println(percdone+"% done");
				}
			}
			
			stmt3.close();
			stmt2.close();
			rs.close();
			stmt.close();
			
		}
		catch (SQLException esql){
			// Any SQL failure ends preparation with false; the finally block still closes every
			// statement that was opened.
			Logger.getLogger(SICorrectorP.class.getName()).log(Level.SEVERE, null, esql);
			return false;
		}
		finally{
			closeStatement(stmt_mm);
			closeStatement(stmt3);
			closeStatement(stmt2);
			closeStatement(stmt);
		}

		count=0;
		
		// sd is not changed after this point, so the iterator stays valid while the workers
		// consume it.
		e=sd.values().iterator();
		
		System.out.println("100% done");
		System.out.println("n stands in mem: "+sd.size());
		
		percdone=0;
		
		try{
			// The update statement lives until the end of correctVariant and is used by every
			// WriteThread.
			stmt_up = con.createStatement();
		}
		catch(SQLException ex){
			Logger.getLogger(SICorrectorP.class.getName()).log(Level.OFF, null, ex);
		}
		
		stcount=0;
		return true;
	}
	
	/**
	 * Tolerates null and logs close failures. This lets the finally block in prepare close
	 * statements that are unopened or already closed.
	 */
	private void closeStatement(Statement s){
		if(s==null)return;
		try{
			s.close();
		}
		catch(SQLException ex){
			Logger.getLogger(SICorrectorP.class.getName()).log(Level.OFF, null, ex);
		}
	}
	
	private void addToBuffer(ArrayList<String> news, ArrayList<String> buff){
		for(String nue:news)buff.add(nue);
	}
	
	/**
	 * Synchronized, so workers append their statements one at a time. Once the active buffer holds
	 * 400 or more, the previous writer is joined, a writer is started on the full buffer, and
	 * filling switches to the other buffer, which that joined writer has already cleared. Callers
	 * deliver chunks of more than 20 statements, so a buffer can pass 400 before it is written.
	 */
	private synchronized void deliverUpdateSQL(ArrayList<String> buf){
		
		addToBuffer(buf, buffer[act_buf]);
		
		if (buffer[act_buf].size()>=400){
			
			if(wthread != null){
				if(wthread.isAlive()){	
					System.out.println("wait for buffer...");
					try {
						wthread.join();
					} catch (InterruptedException ex) {
						Logger.getLogger(SICorrectorP.class.getName()).log(Level.OFF, null, ex);
					}
				}
			}
			
			wthread=new WriteThread(act_buf);
			wthread.start();

			//swap buffer
			if(act_buf==0)act_buf=1;
			else act_buf=0;
		}
	}
	
	/**
	 * Counts every call, including the final ones that return null to signal each worker to stop.
	 */
	private synchronized StandData getNextID(){
		stcount++;
		percdone =(stcount/n_ids)*100;

		if(e.hasNext())return e.next();
		else return null;
		
	}
	
	public void correctVariant(String newname, String basename, int y1, int y2){
		System.out.println("si correction...");
		
		long stime=System.currentTimeMillis();
		System.out.println("si preparing...");

	    if (!prepare(newname, basename, y1, y2)) {
			System.out.println("si preparing failed, nothing corrected");
			return;
		}
		System.out.println("si preparing done");
		
		// One worker, and so one RServer process, per available processor.
		int nthreads = Runtime.getRuntime().availableProcessors();
		System.out.println("n sim threads default: "+nthreads);
		int[] ports=new int[nthreads];
		
		int maxPort = 65536;
		int portfound=0;
		// Ports are probed upward from 4000; a port counts as free when a ServerSocket can bind
		// it.
		for(int port=4000;port<maxPort && portfound<nthreads;port++){
			try{
				new ServerSocket(port).close();
				ports[portfound]=port;
				System.out.println("port found "+port);
				portfound++;
			} 
			catch (IOException ex) { }
		
		}
		
		CorrThread[] threads=new CorrThread[nthreads];
		for(int i=0; i<nthreads; i++){
			threads[i]=new CorrThread(basename, ports[i], si_model_path);
			threads[i].start();
		}
		
		// Every worker is joined first, so no deliverUpdateSQL call can still add statements
		// during the final flush.
		for(int i=0; i<nthreads; i++)
			try {
				threads[i].join();
		} catch (InterruptedException ex) {
			Logger.getLogger(SICorrectorP.class.getName()).log(Level.OFF, null, ex);
		}
		// The last writer started by deliverUpdateSQL must finish before the flush, because both
		// use stmt_up.
		if(wthread != null){
			if(wthread.isAlive()){
					
				System.out.println("wait for buffer...");
									
				try {
					wthread.join();
				} catch (InterruptedException ex) {
					Logger.getLogger(SICorrectorP.class.getName()).log(Level.OFF, null, ex);
				}
			}
		}
		
		// The remainder of fewer than 400 statements is written and waited for here.
		if (buffer[act_buf].size()>0){
			wthread=new WriteThread(act_buf);
			wthread.start();

			try {
						wthread.join();
					} catch (InterruptedException ex) {
						Logger.getLogger(SICorrectorP.class.getName()).log(Level.OFF, null, ex);
					}
		}

		percdone =(stcount/n_ids)*100;
		try{
			// stmt_up is closed only after every writer has been joined.
			stmt_up.close();
		}
		catch (SQLException ex){
			Logger.getLogger(SICorrectorP.class.getName()).log(Level.OFF, null, ex);
		}

		System.out.println("si updated ("+Math.round(percdone)+")");
		System.gc();
		
		stime=System.currentTimeMillis()-stime;
		int sec=(int)(stime/1000);
		System.out.println("done after "+sec+" sec.");

		
	}	
	/**
	 * Executes one buffer as a single batch. The finally block clears the buffer and the batch
	 * even when execution fails, so statements from a failed batch are dropped rather than
	 * retried.
	 */
	private class WriteThread extends Thread{
		int buffer_to_write;
		
		WriteThread(int btw){
			buffer_to_write=btw;
		}
		
		private void write(){
			try{
				
				for(int i=0; i<buffer[buffer_to_write].size(); i++){
					stmt_up.addBatch(buffer[buffer_to_write].get(i));
				}
				stmt_up.executeBatch();
				stmt_up.clearBatch();
				buffer[buffer_to_write].clear();			
				System.out.println("si updated ("+Math.round(percdone)+")");
			}
			catch (SQLException ex){
				Logger.getLogger(SICorrectorP.class.getName()).log(Level.SEVERE, null, ex);
			}
			finally{
				buffer[buffer_to_write].clear();
				try{
					stmt_up.clearBatch();
				}
				catch (SQLException ex){
					Logger.getLogger(SICorrectorP.class.getName()).log(Level.SEVERE, null, ex);
				}
			}

		}
		public void run(){ write();}
	}
	
	
	

	/**
	 * Holder for one stand. Site values are kept as the strings read from the database and are
	 * pasted unchanged into the R expressions.
	 */
	private class StandData{
		int id;
		String tmp_sum;
		String kwb_cor;
		String trophie;
		String nfk140;
		int bl_percentage;
		String x, y;
		/**
		 * Comma-separated "species#age#ndep" entries built by addSpec.
		 */
		String species="";

		
		/**
		 * A comma is added only before the second and later entries, so the list never starts with
		 * a comma.
		 */
		public void addSpec(String sp_age_nit){
			
			if(species.length()==0)species+=sp_age_nit;
			else species+=","+sp_age_nit;

		}
		
		
	}
	
	private class CorrThread extends Thread{
		String basename;
		Socket client;
		private ObjectInputStream answer;
		private java.io.PrintStream request;
		private Process ser;
		
		/**
		 * Starts one RServer.jar child process for this worker and waits for it before connecting.
		 * If any step throws, request stays null and run skips the correction.
		 */
		public CorrThread(String basename, int port, String modelpath){
			
			this.basename=basename;
			
			//start a new Rserver
			String rhome = System.getenv("R_HOME").trim();
			String fs = System.getProperty("file.separator");
			String ds = System.getProperty("path.separator");
			rhome=rhome+fs+"library"+fs+"rJava"+fs+"jri";
			
			System.out.println("trying to execute Rserver...");
			String execute;
			
			if(rhome.contains(" ")){
				execute="java -Djava.library.path=\""+"."+ds+rhome+"\" -jar "+prog_path+"RServer.jar "+port+" "+modelpath;
			}
			else{
				execute="java -Djava.library.path=."+ds+rhome+" -jar "+prog_path+"RServer.jar "+port+" "+modelpath;
			}
			
			// Beyond the port and model path, the server is given "mgcv" and "true" as further
			// arguments.
			execute+=" mgcv "+"true";
			
			System.out.println(execute);
			
			try {
				ser=Runtime.getRuntime().exec(execute);
				InputStreamReader isr = new InputStreamReader(ser.getInputStream());
				try (BufferedReader ser_out = new BufferedReader(isr)) {
					String serverout;  
					// Blocks on the child's output until a line contains "SERVER UP", echoing the
					// earlier lines.
					while((serverout = ser_out.readLine())!=null && !serverout.contains("SERVER UP"))  
						System.out.println("RServer on "+port+" :"+serverout);  
					// End of stream before the marker means the server stopped; the IOException is
					// logged and no connection is made.
					if(serverout==null)throw new IOException("RServer on "+port+" ended before SERVER UP");
				} 
				client = new Socket( "localhost", port);		
				System.out.println("Client: "+client.toString());
				// The ObjectInputStream constructor reads the stream header, so it waits until the
				// server has written it.
				answer=answer = new ObjectInputStream( client.getInputStream());
				request = new java.io.PrintStream( client.getOutputStream());
			} catch (IOException ex) {
				Logger.getLogger(SICorrectorP.class.getName()).log(Level.SEVERE, null, ex);
			}

			
		}
		
		/**
		 * Repeats until getNextID returns null. Each supported species entry of a stand becomes
		 * one R expression; upspec and upage record species and age in the same order, so answer
		 * value i belongs to entry i.
		 */
		private void corr() throws IOException, ClassNotFoundException{
			double[] newsi;
			ArrayList<Integer> upspec=new ArrayList<Integer>();
			ArrayList<String> upage=new ArrayList<String>();
			ArrayList<String> buffer=new ArrayList<String>();
			
	
			StandData sd;
			while((sd=getNextID())!=null){
					
				int id=sd.id;
				String[] spa=sd.species.split(",");

				String predall="GET_R ";
				
							upspec.clear();
							upage.clear();
							
							for(String spa1:spa){
								
								if(spa1.length()>0){
									String[] values=spa1.split("#");
									int sp=Integer.parseInt(values[0]);
									// Species 221 is never predicted.
									if(sp!=221){
										// The group is the hundreds digit of the code, e.g. 511
										// gives 5.
										int sg = (int)(sp/100.0); //Speciesgroup oak=1, beech=2, spruce=5, douglas fir=6, pine=7
										
										if(sg==1 || sg==2 || sg==5 || sg==6 || sg==7){ //select all where predictions are possible
											
											// Example result: "si<-100*get_h100_fi(relief_class=1,
											// nutrients=…, ndep=…, …)", with the function chosen
											// by the switch below.
											String pred="(relief_class=1, nutrients="+sd.trophie+", ndep="+values[2]+", temp="+sd.tmp_sum+", nFK140="+sd.nfk140+", cwb="+sd.kwb_cor+", lon= "+sd.x+", lat= "+sd.y+")";
											switch(sg){
												case 1: pred="si<-100*get_h100_ei"+pred;
												break;
												case 2: pred="si<-100*get_h100_bu"+pred;
												break;
												case 5: pred="si<-100*get_h100_fi"+pred;
												break;
												case 6: pred="si<-100*get_h100_dgl"+pred;
												break;
												case 7: pred="si<-100*get_h100_ki"+pred;
												break;
											}
											// "#" separates expressions, so it is added only
											// before the second and later ones.
											if(upspec.size()>0)predall=predall+"#";
											predall=predall+pred;
											upspec.add(sp);
											upage.add(values[1]);
											
										}					
									}
								}	
							}
							
							// "GET_R " is 6 characters, so a longer string holds at least one
							// expression; stands without a supported species send no request.
							if(predall.length()>6){
								request.println(predall);
								newsi=(double[]) answer.readObject();
								
								for(int i=0; i<newsi.length; i++){
									int sp=upspec.get(i);
									int nsi=(int)Math.round(newsi[i]);
									
									// Example: a predicted 30 becomes round(36.0) = 36.
									if(sp==113)nsi=(int)Math.round(nsi*1.2); //species 113 is scaled up by 20%
									
									// Targets the same outyear=-1 rows that prepare grouped by
									// species and age, so every tree of that group gets the same
									// si.
									String c_sql_2="UPDATE tr_"+basename+" SET si="+nsi+" WHERE id="+id+" AND species="+sp+" AND age="+upage.get(i)+" AND outyear=-1";
									
									buffer.add(c_sql_2);
								}
								
							}
									
													
					// Statements are handed over in chunks of more than 20. deliverUpdateSQL
					// copies them into its own buffer, so clearing the local list afterwards is
					// allowed.
					if(buffer.size()>20){											
						deliverUpdateSQL(buffer);
						buffer.clear();
					}

				}
			
			// Leftover statements after the last stand.
			if(buffer.size()>0){											
				deliverUpdateSQL(buffer);
				buffer.clear();
			}
		}
		
		
		
		/**
		 * Corrects only when the connection was set up. The finally block sends SHUTDOWN, closes
		 * the streams and socket and destroys the child process, whether corr finished or threw.
		 */
		public void run(){
			
			try {
				if(request!=null) try {
					corr();
				} catch (IOException ex) {
					Logger.getLogger(SICorrectorP.class.getName()).log(Level.OFF, null, ex);
				} catch (ClassNotFoundException ex) {
					Logger.getLogger(SICorrectorP.class.getName()).log(Level.OFF, null, ex);
				}
			}
			finally {
				if(request!=null){
				request.println("SHUTDOWN");							
				try {
					answer.close();
				} catch (IOException ex) {
					Logger.getLogger(SICorrectorP.class.getName()).log(Level.OFF, null, ex);
				}
				request.close();
				}
				if(ser!=null)ser.destroy();
				if(client!=null) try {
					client.close();
				} catch (IOException ex) {
					Logger.getLogger(SICorrectorP.class.getName()).log(Level.OFF, null, ex);
				}
			}

			
		}
		
		/**
		 * The child server process is also destroyed when this thread object is finalized.
		 */
		public void finalize() throws Throwable {
			// ser is set to null, so the process is not destroyed a second time.
			if (this.ser != null) {
				ser.destroy();
				ser=null;
			}
			super.finalize();
			System.out.println("CorrThread finalized");
	    }
		
	}
	
}
