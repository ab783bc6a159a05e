/*
 * Builds the node network for WPDijkstraAlgo.calcWithNodes from polylines: every vertex becomes a
 * WPPointNode linked to its neighbours on the same line, vertices sharing coordinates are merged
 * into one node, and the start point is moved to index 0. Edges refer to their targets by
 * coordinate hash, and the pointid map turns such a hash into a list position. That map is built
 * only after setStartPoint succeeds, so getNodeIndex returns -1 until then. generateGraph resets
 * the flags and rebuilds everything.
 */
package optimization.dijkstra;

import gis.shapefile.Point;
import gis.shapefile.ShapeObject;
import gis.shapefile.ShapeTool;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * graph structure used by dijkstra algorithm
 */
public class WPDijkstraGraph {

	private ArrayList<WPPointNode> nodes;
	/**
	 * Maps a coordinate hash to a position in nodes; it is rebuilt whenever the start node
	 * reorders the list.
	 */
	private HashMap<Integer,Integer> pointid;
	/**
	 * Node count after merging; createIndexHash iterates up to this rather than up to
	 * nodes.size().
	 */
	protected int length;
	private boolean nodescreated = false;
	private boolean startpoint;
	private boolean indexcreated = false;
	
	public WPDijkstraGraph(){
		length = 0;
	}
	
	public ArrayList<WPPointNode> getNodes(){
		return nodes;
	}
	
	public void generateGraph(ShapeObject[] lines, Point startp){
		System.out.println("creating nodes graph...");
		this.nodescreated = false;
		this.indexcreated = false;
		this.nodes = new ArrayList<WPPointNode>();			
		ShapeTool st = new ShapeTool();
		for (int i=0;i<lines.length;i++){
			ArrayList<Point> points = lines[i].getPoints();
			for (int j=0;j<points.size();j++){
				Point apoint = points.get(j);
				// Endpoints get one edge and inner vertices get two, each weighted by
				// ShapeTool.getDist and keyed by the neighbour's coordinate hash.
				if ((j==0) || (j == lines[i].getPointCount()-1)){
					if (j==0) {
						Point next = points.get(j + 1);		
						WPPointNode n = new WPPointNode(i,j, apoint.getX(), apoint.getY());
						n.addNeighbour(st.getDist(next.getX(),next.getY(), apoint.getX(), apoint.getY()), next.getX(), next.getY());
						nodes.add(n);
					}
					if (j==lines[i].getPointCount()-1) {
						Point before = points.get(j-1);
						WPPointNode n = new WPPointNode(i,j, apoint.getX(), apoint.getY());
						n.addNeighbour(st.getDist(before.getX(),before.getY(), apoint.getX(), apoint.getY()), before.getX(), before.getY());
						nodes.add(n);
					}
				} else {
					Point before = points.get(j-1);
					Point next = points.get(j + 1);							
					WPPointNode n = new WPPointNode(i,j, apoint.getX(), apoint.getY());
					n.addNeighbour(st.getDist(before.getX(),before.getY(), apoint.getX(), apoint.getY()), before.getX(), before.getY());
					n.addNeighbour(st.getDist(next.getX(),next.getY(), apoint.getX(), apoint.getY()), next.getX(), next.getY());
					nodes.add(n);
				}
			}
		}
		// Pairwise scan: each later node at the same coordinates hands its edges to the earlier
		// one and is flagged merged; since edges point at coordinate hashes, edges into any copy
		// resolve to the survivor.
		for (int i=0;i<nodes.size()-1;i++){
			WPPointNode node_i = nodes.get(i);
			for (int j=i+1;j<nodes.size();j++){
				WPPointNode node_j = nodes.get(j);
				if (node_i.isSameNode(node_j)){
					node_i.mergeNodes(node_j);
				}
			}
		}
		System.out.println("nodes before deleting merged nodes: " + nodes.size());
		boolean deleted = true;
		while (deleted) deleted = deleteMergedNote();
		nodes.trimToSize();
		int nnodes = nodes.size();
		System.out.println("nodes after deleting merged nodes: " + nnodes);
		this.length = nnodes;
		this.nodescreated = true;
		System.out.println("nodes graph done");
		if (startp != null) this.setStartPoint(startp);
	}
	
	public void setStartPoint(Point startpoint){
		this.startpoint = false;
		indexcreated = false;
		if (nodescreated){
			System.out.println("setting start point as first node in vector...");
			// The start point must match a node's coordinates exactly, since getNodeIndexIntern
			// compares with ==.
			int indexsn = getNodeIndexIntern(startpoint.getX(), startpoint.getY());
			WPPointNode node_j = nodes.get(indexsn);
			// Inserting at 0 shifts the old entry to indexsn + 1, which is then removed; for
			// example, a start node at 5 ends at 0 and nodes 0 to 4 move to 1 to 5.
			nodes.add(0,node_j);
			nodes.remove(indexsn + 1);
			node_j = nodes.get(0);
			node_j.isStartNode = true;
			System.out.println(node_j.toString() + " sp:" +startpoint.getX() + " " + startpoint.getY());
			this.startpoint = true;
			System.out.println("setting start point as first node in vector done");
			this.createIndexHash();
		}
	}
	
	private void createIndexHash(){
		// Runs only once both the node list and the start node are set, so pointid always reflects
		// the final order.
		if (this.startpoint && this.nodescreated){
			System.out.println("creating index hashtable...");
			this.indexcreated = false;
			this.pointid = new HashMap<Integer,Integer>();
			WPPointNode anode = this.nodes.get(0);
			this.pointid.put(anode.getHash(), 0);
			for (int i=1;i<length;i++){
				anode = this.nodes.get(i);
				this.pointid.put(anode.getHash(), i);
			}
			this.indexcreated = true;
			System.out.println("creating index hashtable done");
		}		
	}
	
	public int getNodeIndex(WPPoint point){
		return this.getNodeIndex(point.hashCode());
	}
	
	public int getNodeIndex(double x, double y){
		WPPoint p = new WPPoint(x,y);
		return this.getNodeIndex(p);
	}
	
	public int getNodeIndex(int hash){
		if (this.pointid != null){
			Object obj = this.pointid.get(hash);
			if (obj != null) return ((Integer)obj).intValue();
			else return -1;
		} else return -1;
	}
	
	private boolean deleteMergedNote(){
		WPPointNode node_i;
		for (int i=0;i<nodes.size();i++){
			node_i = nodes.get(i);
			if (node_i.isMerged){
				nodes.remove(i);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Note: for usage after creating node network
	 */
	private int getNodeIndexIntern(double x, double y){
		for (int i=0;i<nodes.size();i++){
			WPPointNode anode = this.getNode(i);
			if (anode.isNode(x, y)) return i;
		}
		return -1;
	}
	
	public WPPointNode getNode(int i){
		return nodes.get(i);
	}
}
