/*
 * Starts the R wrapper, prints the R version, evaluates a small mean as a check and stops the
 * engine.
 */
package TeldaNo;

import org.rosuda.JRI.REXP;
import org.rosuda.JRI.Rengine;

public class testREngine {
	public static void main(String[] args){
		
		TeldaNo_2 rf = new TeldaNo_2();		
		System.out.println(rf.getRVersion());
				
		Rengine re=rf.getEngine();
		// getEngine is null when R could not start, so evaluation is skipped.
		if (re == null) {
			System.out.println("R engine could not be started.");
			return;
		}
		
		re.eval("c<-c(2,4,6)");
		REXP exp=re.eval("mean(c)");
		System.out.println("mittelwert von c: "+exp.asDouble());
		
		rf.stopEngine();
	}
}
