/*
 * Represents one graph vertex: its coordinates, plus parallel arrays in which entry i holds the
 * distance to a neighbour and that neighbour's coordinate hash. WPDijkstraGraph fills the arrays
 * with addNeighbour and folds nodes with equal coordinates together with mergeNodes.
 * WPDijkstraAlgo reads the arrays through getNN, getDist and getNBHash.
 */
package optimization.dijkstra;

/**
 * one point node used by dijkstra class
 */
public class WPPointNode {

	private final WPPoint point;
	private double[] dist;
	private int[] nbhash;
	/**
	 * Source polyline index and vertex position within it, as passed in by
	 * WPDijkstraGraph.generateGraph.
	 */
	private int line = 0;
	private int id = 0;
	public boolean isMerged = false;
	public boolean isStartNode = false;
	
	public WPPointNode(){
		this.dist = new double[0];
		this.nbhash = new int[0];
		this.point = new WPPoint(0,0);
	}
	
	public WPPointNode(int line, int id, double x, double y){
		this.dist = new double[0];
		this.line = line;
		this.id = id;
		this.nbhash = new int[0];
		this.point = new WPPoint(x,y);
	}
	
	/**
	 * Grows both arrays by one copy per call, so k additions cost O(k²); the same hash may be
	 * added more than once.
	 */
	public void addNeighbour(double d, int hashcode){
		double[] newDist = new double[dist.length + 1];
		int[] newNbhash = new int[nbhash.length + 1];
		for (int i=0;i<nbhash.length;i++){
			newDist[i] = dist[i];
			newNbhash[i] = nbhash[i];
		}
		newDist[dist.length] = d;
		newNbhash[dist.length] = hashcode;
		this.dist = newDist;
		this.nbhash = newNbhash;
	}
	
	public void addNeighbour(double d, double x, double y){
		String hc = Double.toString(x) + ";" + Double.toString(y);
		this.addNeighbour(d, hc.hashCode());
	}
	
	public int getLine(){
		return line;
	}
	
	public int getID(){
		return id;
	}
	
	public double getX(){
		return this.point.getX();
	}
	
	public double getY(){
		return this.point.getY();
	}
	
	public WPPoint getPoint(){
		return this.point;
	}
	
	/**
	 * Returns the internal array itself, so changes by the caller alter this node's edges.
	 */
	public double[] getDist(){
		return this.dist;
	}
	
	public int[] getNBHash(){
		return this.nbhash;
	}
	
	public int getNN(){
		return nbhash.length;
	}
	
	public int getHash(){
		return this.point.hashCode();
	}
	
	public boolean isSameNode(WPPointNode anode){
		// True when line and id are equal; otherwise true only for exactly equal coordinates.
		if (!(anode.getID()== this.id && anode.getLine() == this.line)){
			if (anode.getX() == this.getX() && anode.getY() == this.getY()) return true;
			else return false;
		} else return true;
	}
	
	/**
	 * Appends all of anode's edges without removing duplicates, flags anode for deletion, and
	 * carries its start flag over to this node.
	 */
	public void mergeNodes(WPPointNode anode){
		double[] otherDist = anode.getDist();
		int[] otherNbhash = anode.getNBHash();
		for (int i=0;i<otherDist.length;i++){
			this.addNeighbour(otherDist[i], otherNbhash[i]);
		}
		anode.isMerged = true;
		if (anode.isStartNode) this.isStartNode = true;
	}
	
	/**
	 * Returns the first edge position whose hash matches anode's, or -1.
	 */
	public int isNeighbour(WPPointNode anode){
		int result = -1;
		int nhash = anode.getHash();
		for (int i=0;i<this.getNN();i++){
			if (nhash == this.nbhash[i]) return i;
		}
		return result;
	}
	
	public boolean isNode(int line, int id){
		return this.id == id && this.line == line;
	}
	
	public boolean isNode(double x, double y){
		return this.getX() == x && this.getY() == y;
	}
	
	public boolean isNode(int hashcode){
		return this.getHash() == hashcode;
	}
	
	/**
	 * Box test with strict bounds on each axis: with tolerance 0.5, a point exactly 0.5 away on x
	 * is not a match.
	 */
	public boolean isNode(double x, double y, double tolerance){
		double diffx = Math.abs(x - this.getX());
		double diffy = Math.abs(y - this.getY());
		return diffx < tolerance && diffy < tolerance;
	}
	
	@Override
	public String toString(){
		return "WPPointNode (id:" + this.id + ", line id:" + this.line + ", x:" + this.getX() + ", y:" + this.getY() + ") ";
	}
	
}
