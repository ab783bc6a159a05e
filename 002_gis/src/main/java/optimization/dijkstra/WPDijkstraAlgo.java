/*
 * Computes single-source shortest paths from node index 0, either over a WPDijkstraGraph's node
 * list or over a dense cost matrix, and keeps the results in the shared arrays p (predecessor per
 * node) and d (distance per node). Each calc method overwrites both arrays, so getminDistToIndex
 * and getBestNodes report on the most recent run. The matrix variants time themselves for
 * getTimeUsedMs, and calcWithMatrixMod can stop early once a given set of nodes is settled.
 */
package optimization.dijkstra;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

public class WPDijkstraAlgo {
	
    /**
     * The matrix methods leave this at 0 for nodes that are never relaxed, while calcWithNodes
     * starts every entry at -1.
     */
    private int[] p; // integer array with shortest path graph
    private double[] d; // double array with shortest distances
    /**
     * Only the matrix methods set these two timestamps; calcWithNodes leaves them as they were.
     */
    private long starttime = 0;
    private long endtime = 0;
		
	public long getTimeUsedMs(){
		return endtime-starttime;
	}
	
	/**
	 * Needs the graph's start node at index 0 and its index hash built (see
	 * WPDijkstraGraph.setStartPoint), because neighbours are resolved through getNodeIndex; an
	 * unresolved neighbour yields -1 and then an array index exception.
	 */
	public void calcWithNodes(WPDijkstraGraph graph){
		System.out.println("Dijkstra-algorithm started...");
		ArrayList<WPPointNode> nodes = graph.getNodes();
		ArrayList<Integer> notdone = new ArrayList<Integer>();
		int size = nodes.size();
		p = new int[size];
		d = new double[size];
		d[0] = 0;
		p[0] = -1;
		notdone.add(0);
		WPPointNode anode = nodes.get(0);
				
		for (int i=1;i<size;i++){
			d[i] = Double.MAX_VALUE;
			p[i] = -1;
			notdone.add(i);
			anode = nodes.get(i);
		}		
		int index = -1;
		anode = nodes.get(0);
		// Seeds the direct neighbours of the start node; the main loop repeats this relaxation
		// when it settles node 0 first, since d[0] is 0.
		for (int i=0;i<anode.getNN();i++){
			index = graph.getNodeIndex(anode.getNBHash()[i]);
			p[index] = 0;
			d[index] = anode.getDist()[i];
		}
		
		int v = 0;
		int u = -1;
		// Each pass settles the unsettled node with the smallest d, relaxes its edges, then drops
		// it from notdone. Unreached nodes still hold Double.MAX_VALUE, which is below the
		// infinity used in getNextNode, so they are picked too and the loop ends only when notdone
		// is empty.
		while ((v=getNextNode(nodes,notdone)) > -1){
			anode = nodes.get(v);
			for (int i=0;i<anode.getNN();i++){
				u = graph.getNodeIndex(anode.getNBHash()[i]);
				if (d[v] + anode.getDist()[i] < d[u]) {
					d[u] = d[v] + anode.getDist()[i];
					p[u] = v;
				}
			}
			// Integer.valueOf makes remove drop the value v rather than the element at position v.
			notdone.remove(Integer.valueOf(v));
		}
		System.out.println("Dijkstra algorithm done");
	}
	
	/**
	 * Linear scan over the unsettled indices where ties keep the first one met; -1 comes back only
	 * when no candidate has d below positive infinity, as with an empty list.
	 */
	private int getNextNode(ArrayList<WPPointNode> nodes, ArrayList<Integer> not_c) {
		int result = -1;
		double dist = Double.POSITIVE_INFINITY;
		WPPointNode node;
		int index;
		Iterator<Integer> iter = not_c.iterator();
		while (iter.hasNext()) {
			index = iter.next();
			node = nodes.get(index);
			if (d[index] < dist) {
			 dist = d[index];
			 result = index;
			}
		}
		return result;		
	}
	
	/**
	 * @param costMatrix (is not symmetric)
	 */
	public void calcWithMatrix(double[][] costMatrix){
		starttime = System.currentTimeMillis();
		int size = costMatrix.length;
		p = new int[size];
		d = new double[size];
		// Row 0 seeds d, so node 0 is the source and costMatrix[0][0] becomes d[0]; main marks
		// missing edges with Double.POSITIVE_INFINITY. An empty matrix throws at costMatrix[0].
		System.arraycopy(costMatrix[0], 0, d, 0, size);
		// S holds settled indices and T the rest; each outer pass moves one index from T to S by
		// rebuilding both arrays, so size-1 passes settle every node but 0.
		int[] S = new int[1];
		S[0] = 0;
		int[] T = new int[size-1];
		for (int i=1;i<size;i++) T[i-1] = i;
		for (int i=1;i<size;i++){
			// Strict < keeps the earliest index in T when distances tie.
			double min_d = d[T[0]];
			int min_element =T[0];	
			for (int j=1;j<T.length;j++){
				if (d[T[j]]<min_d){
					min_d = d[T[j]];
					min_element = T[j];
				}	
			}
			int[] tmp1 = new int[T.length-1];
			int index = 0;
			for (int j=0;j<T.length;j++) if (T[j]!=min_element) {
				tmp1[index] = T[j];
				index++;
			}				
			int[] tmp2 = new int[S.length+1];
			System.arraycopy(S, 0, tmp2, 0, S.length);
			tmp2[S.length] = min_element;
			T = tmp1;
			S = tmp2;
			double cd;
			// Relaxes only edges into nodes that are still unsettled.
			for (int j=0;j<T.length;j++){
				cd = d[min_element]+costMatrix[min_element][T[j]];
				if (cd < d[T[j]]) {
					p[T[j]] = min_element;
					d[T[j]] = cd;
				}
			}
		}
		endtime = System.currentTimeMillis();
	}
	
	/**
	 * Dijkstra algorithm but modified to stop once all nodes in the given map are reached
	 * @param costMatrix
	 * @param nodestoreach
	 */
	public void calcWithMatrixMod(double[][] costMatrix, HashMap<Integer,Integer> nodestoreach){
		starttime = System.currentTimeMillis();
		int size = costMatrix.length;
		p = new int[size];
		d = new double[size];
		System.arraycopy(costMatrix[0], 0, d, 0, size);
		int[] S = new int[1];
		S[0] = 0;
		int[] T = new int[size-1];
		for (int i=1;i<size;i++) T[i-1] = i;
		for (int i=1;i<size;i++){
			double min_d = d[T[0]];
			int min_element =T[0];	
			for (int j=1;j<T.length;j++){
				if (d[T[j]]<min_d){
					min_d = d[T[j]];
					min_element = T[j];
				}	
			}
			int[] tmp1 = new int[T.length-1];
			int index = 0;
			for (int j=0;j<T.length;j++) if (T[j]!=min_element) {
				tmp1[index] = T[j];
				index++;
			}				
			int[] tmp2 = new int[S.length+1];
			System.arraycopy(S, 0, tmp2, 0, S.length);
			tmp2[S.length] = min_element;
			T = tmp1;
			S = tmp2;
			for (int j=0;j<T.length;j++){
				if (d[min_element]+costMatrix[min_element][T[j]] < d[T[j]]) {
					p[T[j]] = min_element;
					d[T[j]] = d[min_element]+costMatrix[min_element][T[j]];
				}
			}
			// The caller's map is changed here. Key 0 is never removed because the source is never
			// picked, so such a key forces a full run; nodes left unsettled at the break keep
			// tentative values.
			nodestoreach.remove(min_element);
			if (nodestoreach.isEmpty()) break;
		}
		endtime = System.currentTimeMillis();
	}
	
	public double getminDistToIndex(int index){
		return d[index];
	}
	
	/**
	 * Walks p back from target and returns the predecessors in that order, target excluded and
	 * source 0 last; with main's matrix, target 2 gives [3, 4, 0] and target 0 an empty array.
	 * Null comes back only when p[target] is -1, which only calcWithNodes produces.
	 */
	public int[] getBestNodes(int target){
		ArrayList<Integer> v = new ArrayList<Integer>();
		int anode = target;
		if (p[anode] == -1) return null;
		else {
			while (anode > 0){
				v.add(Integer.valueOf(p[anode]));
				anode = p[anode];
			}	
			int[] result = new int[v.size()];
			for (int i=0;i<v.size();i++) result[i] = v.get(i).intValue();
			return result;
		}
	}
	
	public static void main(String[] args){
		
		WPDijkstraAlgo alg = new WPDijkstraAlgo();
		WPDijkstraGraph graph = new WPDijkstraGraph();
		
		// simple test
		double[][] matrix = new double[5][5];
		for (int i=0;i<5;i++){
			for (int j=0;j<5;j++){
				matrix[i][j] = Double.POSITIVE_INFINITY;
			}
		}
		// Expected: d = [0, 90, 90, 50, 20], because 0→4→3 costs 50 and beats the direct 55, and
		// 3→2 then gives 90. Nodes 1 and 2 tie at 90, so node 1, the earlier index, is settled
		// first.
		matrix[0][0] = 0;
		matrix[0][1] = 90;
		matrix[0][3] = 55;
		matrix[0][4] = 20;
		matrix[1][2] = 10;
		matrix[3][1] = 50;
		matrix[3][2] = 40;
		matrix[4][3] = 30;
		alg.calcWithMatrix(matrix);
		for (int i=0;i<5;i++){
			System.out.println("mindist to " + i + ": " + alg.getminDistToIndex(i));
			System.out.println("path to " + i + " " + Arrays.toString(alg.getBestNodes(i)));			
		}
	}
	
	private long[] test(double[][] matrix, int max){
		long[] result = new long[2];
		// Math.round over random*max picks a target from 0 to max inclusive; the returned array
		// holds the full run time and then the early-stopping run time.
		int target = (int)Math.round(Math.random() * max);
		WPDijkstraAlgo alg = new WPDijkstraAlgo();
		alg.calcWithMatrix(matrix);
		result[0] = alg.getTimeUsedMs();
		
		String out = "dist to " + target + " base: " + alg.getminDistToIndex(target);
		HashMap<Integer,Integer> test = new HashMap<Integer,Integer>();
		test.put(target, target);
		alg.calcWithMatrixMod(matrix, test);
		out = out + ", mod: " + alg.getminDistToIndex(target);
		result[1] = alg.getTimeUsedMs();
		return result;
	}
	
	
}
