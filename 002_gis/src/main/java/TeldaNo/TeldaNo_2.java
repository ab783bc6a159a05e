/*
 * Wraps an embedded R engine through JRI. The constructor starts R with --vanilla and no main
 * loop; if that throws, the engine is left null. Each method checks for that null except
 * makeRDataFrame, which then returns with no effect only when the table has no columns. loadModel
 * and loadLibrary evaluate load() and library() calls and share the exp field under the object's
 * lock. makeRDataFrame copies a Swing TableModel into R one column at a time, combines the columns
 * into a data frame, and removes the column variables afterwards.
 */
package TeldaNo;

import java.math.BigDecimal;
import java.util.ArrayList;

import javax.swing.table.TableModel;

import org.rosuda.JRI.REXP;
import org.rosuda.JRI.RMainLoopCallbacks;
import org.rosuda.JRI.RVector;
import org.rosuda.JRI.Rengine;

public class TeldaNo_2 {
	
	private Rengine re;
	private REXP exp;
		
	public TeldaNo_2() {
		try{String[] rargs = {"--vanilla"};
			boolean doMainloop = false;
		    RMainLoopCallbacks callbacks =null;
		    re = new Rengine (rargs, doMainloop, callbacks);
		} catch (Exception e){
			System.err.println("R not loaded!");
			re=null;
		}
	}
	
	public Rengine getEngine(){
		return re;
	}
	
	public String getRVersion(){
		String version = "not loaded";
		if(re!=null){
			// The version text is assembled from elements 5, 6 and 7 of the first element of the
			// sessionInfo result, as "a.b (c)".
			REXP res=re.eval("sessionInfo(package=NULL)");
			RVector v=res.asVector();			
			res=v.at(0);
			v=res.asVector();
			version=v.at(5).asString()+"."+v.at(6).asString()+" ("+v.at(7).asString()+")";
			System.out.println("r-version: "+version);
		}
		return version;
	}
	
	
	public void stopEngine(){
		if(re!=null)re.end();
	}
	
	public synchronized boolean loadModel(String path){
		// The path is put inside double quotes, so R reads it as a string literal; eval returns
		// null when R reports an error.
		String infile="\""+path+"\"";
		if(re!=null){
			System.out.println("trying to load "+infile+" ...");
			exp=re.eval("load("+infile+")");
			if(exp==null){				
				System.err.println("ERROR: model NOT loaded!");
				return false;
			}
			else{
				System.out.println("model loaded.");
				return true;
			}
		}
		else return false;
	}
	
	public synchronized void loadLibrary(String name){
		if(re!=null){
			// The name is inserted unquoted, so R takes it as a bare package symbol.
			exp=re.eval("library("+name+")");
			if(exp!=null)System.out.println(exp.asString());
		}
	}
	
	public void makeRDataFrame(TableModel tm, String dfname){
		int nr = tm.getRowCount();
		int cc = tm.getColumnCount();
		ArrayList<String> ac = new ArrayList<String>();
		
		for(int i=0; i<cc; i++){
			String cn=tm.getColumnName(i);
			// The type is taken from the first row's value class: Double, BigDecimal, Float and
			// Long map to double, and any other class falls back to string.
			int type=2; //0-double; 1-integer; 2-String; 3-Boolean
			
			if(nr==0) type=2;
			else if(tm.getValueAt(0, i) instanceof Double || tm.getValueAt(0, i) instanceof BigDecimal ||
												tm.getValueAt(0, i) instanceof Float || tm.getValueAt(0, i) instanceof Long) type=0;
			else if(tm.getValueAt(0, i) instanceof Integer) type=1;
			else if(tm.getValueAt(0, i) instanceof String) type=2;
			else if(tm.getValueAt(0, i) instanceof Boolean) type=3;
			
			// Every column name is collected, because type is never negative.
			if(type>-1)ac.add(cn);			
			
			switch (type){
				case 0: //Double
					double[] da=new double[nr];
					// Values are parsed from toString, which covers each numeric class mapped to
					// type 0.
					for(int j=0; j<nr; j++)da[j]=Double.parseDouble(tm.getValueAt(j, i).toString());
					re.assign(cn, da);
					break;
				case 1: //int
					int[] ia=new int[nr];
					for(int j=0; j<nr; j++)ia[j]=(Integer)tm.getValueAt(j, i);
					re.assign(cn, ia);
					break;
				case 2: //String
					String[] sa=new String[nr];
					for(int j=0; j<nr; j++){
						// A null cell becomes an empty string.
						if(tm.getValueAt(j, i)!=null)sa[j]=tm.getValueAt(j, i).toString();
						else sa[j]="";
					}
					re.assign(cn, sa);
					break;
				case 3: //Boolean
					boolean[] flags=new boolean[nr];
					for(int j=0; j<nr; j++)flags[j]=(Boolean)tm.getValueAt(j, i);
					re.assign(cn, flags);
					break;	
				
			}			
		}
										
		// Each column was assigned to an R variable named after it. For example, columns a and b
		// give "df<-data.frame(a,b)", after which a and b are removed.
		if(ac.size()>0){
			String command = dfname+"<-data.frame(";
			for(int i=0; i<ac.size(); i++){
				command+=ac.get(i);
				if(i<ac.size()-1)command+=",";
			}
			command+=")";
			
			re.eval(command);
			
			//clean workspace
			for(String columnName: ac){
				command="rm('"+columnName+"')";
				re.eval(command);
			}
		}			
	}
	
}
