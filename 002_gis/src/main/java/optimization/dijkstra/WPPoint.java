package optimization.dijkstra;

/**
 * simple point class with double precision
 */
public class WPPoint {

	private double x,y;
	private int hashcode;
	
	public WPPoint(){
		this(0,0);
	}
	
	public WPPoint(double x, double y){
		this.setPoint(x, y);
	}
	
	public WPPoint(WPPoint point){
		this.setPoint(point.getX(), point.getY());
	}
	
	/**
	 * The hash is built from the decimal strings of x and y, joined by ';' so that (1.0, 23.0) and
	 * (1.02, 3.0) do not give the same text. WPPointNode.addNeighbour
	 * uses the same formula, so neighbour hashes match point hashes. The method is final because
	 * constructors call it.
	 */
	public final void setPoint(double x, double y){
		this.x = x;
		this.y = y;
		String hs = Double.toString(x) + ";" + Double.toString(y);
		hashcode = hs.hashCode();
	}
	
	public double getX(){
		return this.x;
	}
	
	public double getY(){
		return this.y;
	}
	
	@Override
	public boolean equals(Object obj){
		if (obj instanceof WPPoint) {
			WPPoint cp = (WPPoint)obj;
			if (cp.getX() == this.x){				
				if (cp.getY() == this.y) return true;
				else return false;
			} else return false;			
		} else return false;
	}
	
	@Override
	public int hashCode(){
		return hashcode;
	}
	
}
