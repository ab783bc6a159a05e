/*
 * Plain record with public fields for one grid square's terrain, access and timber data; it
 * computes nothing.
 */
package optimization.dijkstra;

public class WoodFlowSquare {

	public int index;
	public double x,y;
	public double timber;
	public double height;
	public double slope;
	public int road,river,prot;
	public double size;
	public String sourcestand;
	
	public WoodFlowSquare(){}
	
	/**
	 * Takes id first and timber last; sourcestand stays null.
	 */
	public WoodFlowSquare(int id, double x, double y, double height,
			double slope, int road, int river, int prot,
			double size, double timber) {
		this.index = id;
		this.x = x;
		this.y = y;
		this.timber = timber;
		this.height = height;
		this.slope = slope;
		this.road = road;
		this.river = river;
		this.prot = prot;
		this.size = size;
	}
	
}
