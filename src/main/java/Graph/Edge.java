/*
 * An Edge joins two Nodes and caches the straight-line distance between their coordinates. It also
 * carries values set from outside (radius, minimum radius, length, angle, branch count, tree flag)
 * and an ordered list of Point3D points. CalcWeight scores the edge from the angles and edge
 * lengths around both endpoints through WeightFunc4, and stores the score for GetWeight and
 * CompEdgeWeight. The weight functions read the length field of this edge and of neighbouring
 * edges, and that field stays 0 until SetLength is called.
 */
package Graph;

import ij.IJ;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class Edge {

	private Node n1, n2;
	/**
	 * distance is recomputed only by the two-node constructor and ChangeConnectedNode; length is
	 * separate and changes only through SetLength.
	 */
	private float radius, minradius,length, distance;
	private boolean included_tree = false;
	private float angle;
	private float weight;
	private ArrayList CoordinateList;
	private short BranchCnt = 0;
	public float Probability = 0;

	public Edge(Node n1, Node n2) {
		this.n1 = n1;
		this.n2 = n2;
		distance = CalcDistance();
		angle = 0;
		weight = 0;
		CoordinateList = new ArrayList();
	}

	/**
	 * Both nodes stay null and distance stays 0 here, so ChangeConnectedNode must run before
	 * CalcDistance or any weight function.
	 */
	public Edge() {
		angle = 0;
		weight = 0;
		CoordinateList = new ArrayList();
	}

	public void AddCoordinateList(Point3D p){
		CoordinateList.add(p);
	}

	public Point3D GetCoordinateList(int index){
		return (Point3D)CoordinateList.get(index);
	}

	public int GetCoordinateListSize(){
		return CoordinateList.size();
	}

	/**
	 * Re-points the edge and refreshes distance; length, radius and weight keep their old values.
	 */
	public void ChangeConnectedNode(Node n1, Node n2) {
		this.n1 = n1;
		this.n2 = n2;
		distance = CalcDistance();
	}

	public void SetBranchCnt(short bc) {
		BranchCnt = bc;
	}

	public short GetBranchCnt() {
		return BranchCnt;
	}

	public void SetRadius(float radius) {
		this.radius = radius;
	}

	public double GetRadius() {
		return radius;
	}
	
	public void SetMinRadius(float minradius) {
		this.minradius = minradius;
	}

	public double GetMinRadius() {
		return minradius;
	}
	
	
	public void SetLength(float length) {
		this.length = length;
	}

	public float GetLength() {
		return length;
	}

	private float CalcDistance() {
		distance = (float) Point3D.Distance(n1.GetCoordinate(), n2
				.GetCoordinate());
		return distance;
	}


	public void SetIncludedTree(boolean f) {
		included_tree = f;
	}

	public boolean GetIncludedTree() {
		return included_tree;
	}

	public void SetAngle(float angle) {
		this.angle = angle;
	}
	
	public float GetAngle() {
		return angle;
	}

	public double GetDistance() {
		return distance;
	}

	/**
	 * True when both edges join the same pair of nodes in either direction, e.g. A--B and B--A.
	 */
	public boolean CheckConnectedLoopNode(Edge e) {
		if (n1.equals(e.n1) && n2.equals(e.n2) || n1.equals(e.n2)
				&& n2.equals(e.n1))
			return true;
		return false;
	}

	/**
	 * Returns the shorter edge; on a tie the argument e is returned, and CompEdgeWeight uses the
	 * same tie rule.
	 */
	public Edge CompEdgeLength(Edge e) {
		if (length < e.length)
			return this;
		return e;
	}
	
	public Edge CompEdgeWeight(Edge e) {
		if (weight < e.weight)
			return this;
		return e;
	}


	public Node GetN1() {
		return n1;
	}

	public Node GetN2() {
		return n2;
	}

	public String GetStringN1N2() {
		return "" + n1 + "--" + n2;
	}

	public float GetWeight() {
		return weight;
	}

	/**
	 * Stores WeightFunc4(gamma) scaled by th, so a base score of 0.3 with th 2 gives weight 0.6; f
	 * only switches logging of that value to the ImageJ log.
	 */
	public void CalcWeight(float l, float r, float th, float al, float gamma, boolean f) {
		float f_weight;
		
		f_weight = WeightFunc4(gamma);
		f_weight = f_weight * th;
		if(f){
			IJ.log(""+f_weight);
		}
		
		weight = f_weight;
	}
	
	public void CalcWeight(float l, float r, float th, float al, float gamma) {
		CalcWeight(l, r, th, al, gamma, false);
	}
	

	public float WeightFunc1(float a) {
		// Example: distance 3 and length 5 give 0.4, raised to a.
		return (float) Math.pow(1 - distance/ length, a);
	}

	public float WeightFunc2() {
		return length / radius;
	}
	
	public float WeightFunc3(float a) {
		int n1_c_edge_size, n2_c_edge_size;
		//接続ノードの数を取得
		n1_c_edge_size = n1.GetConnectedNodeSize();
		n2_c_edge_size = n2.GetConnectedNodeSize();
		
		Node tmp1, tmp2;
		float a_max1, a_max2, a_max, l_max;
		a_max1 = a_max2 = 0;
		a_max = 0;
		l_max = GetLength();
		
		//最大の内角を見つける
		for(int i=0; i<n1_c_edge_size; i++){
			for(int j=i+1; j<n1_c_edge_size; j++){
				tmp1 = n1.GetConnectedNode(i);
				tmp2 = n1.GetConnectedNode(j);
				// A pair counts only when the later neighbour is n2 and the earlier one is not, so
				// the angle is measured at n1 between n2 and a neighbour listed before it.
				if(!tmp1.equals(n2) && tmp2.equals(n2)){
					if(Node.CalcAngle(tmp1, n1, tmp2) > a_max1){
						a_max1 = Node.CalcAngle(tmp1, n1, tmp2);
					}
				}
			}
		}
		for(int i=0; i<n2_c_edge_size; i++){
			for(int j=i+1; j<n2_c_edge_size; j++){
				tmp1 = n2.GetConnectedNode(i);
				tmp2 = n2.GetConnectedNode(j);
				if(!tmp1.equals(n1) && tmp2.equals(n1)){
					if(Node.CalcAngle(tmp1, n2, tmp2) > a_max2){
						a_max2 = Node.CalcAngle(tmp1, n2, tmp2);
					}
				}
			}
		}
		
		// The two widest angles are summed and scaled by 360, so 120 and 90 give about 0.58.
		a_max = a_max1 + a_max2;
		a_max /= 360;
		
		for(int i=0; i<n1_c_edge_size; i++){
			if(l_max < n1.GetConnectedEdge(i).length){
				l_max = n1.GetConnectedEdge(i).length;
			}
		}
		for(int i=0; i<n2_c_edge_size; i++){
			if(l_max < n2.GetConnectedEdge(i).length){
				l_max = n2.GetConnectedEdge(i).length;
			}
		}
		
		return (float) Math.pow(a_max * (l_max - GetLength()) / l_max, a);
	}

	public float WeightFunc4(float a) {
		int n1_c_edge_size, n2_c_edge_size;
		//接続ノードの数を取得
		n1_c_edge_size = n1.GetConnectedNodeSize();
		n2_c_edge_size = n2.GetConnectedNodeSize();
		
		Node tmp;
		float a_min1, a_min2, a_max1, a_max2;
		a_max1 = a_max2 = 0;
		a_min1 = a_min2 = 180;
		float l_max1, l_max2;
		l_max1 = l_max2 = GetLength();
		float angle = 0.0f;
		
		// Angles at each end are taken between the opposite endpoint and every neighbour; node and
		// edge loops share the count from GetConnectedNodeSize.
		for(int i=0; i<n1_c_edge_size; i++){
			tmp = n1.GetConnectedNode(i);
			angle = Node.CalcAngle(n2, n1, tmp);
			if(angle > a_max1){
				a_max1 = angle;
			}
		}
		
		for(int i=0; i<n2_c_edge_size; i++){
			tmp = n2.GetConnectedNode(i);
			angle = Node.CalcAngle(n1, n2, tmp);
			if(angle > a_max2){
				a_max2 = angle;
			}
		}
		
		for(int i=0; i<n1_c_edge_size; i++){
			tmp = n1.GetConnectedNode(i);
			angle = Node.CalcAngle(n2, n1, tmp);
			if(angle < a_min1){
				a_min1 = angle;
			}
		}
		for(int i=0; i<n2_c_edge_size; i++){
			tmp = n2.GetConnectedNode(i);
			angle = Node.CalcAngle(n1, n2, tmp);
			if(angle < a_min2){
				a_min2 = angle;
			}
		}
		
		// l_max starts from this edge's own length, so for positive lengths the factor (l_max -
		// length)/l_max is 0 when this edge is the longest at that end; length 4 beside a longest
		// edge of 10 gives 0.6.
		for(int i=0; i<n1_c_edge_size; i++){
			if(l_max1 < n1.GetConnectedEdge(i).length){
				l_max1 = n1.GetConnectedEdge(i).length;
			}
		}
		for(int i=0; i<n2_c_edge_size; i++){
			if(l_max2 < n2.GetConnectedEdge(i).length){
				l_max2 = n2.GetConnectedEdge(i).length;
			}
		}
		
		// Each end scores ramp(widest, 90, 90) times ramp(narrowest, 10, 30) times its length
		// factor, raised to a, and the lower end wins; widest 120, narrowest 20, factor 0.6 and a
		// = 1 give 1 * 0.5 * 0.6 = 0.3.
		return Math.min((float) Math.pow(AngleWeightFunc(a_max1, 90, 90) * AngleWeightFunc(a_min1, 10, 30) * (l_max1 - GetLength()) / l_max1, a),
				(float) Math.pow(AngleWeightFunc(a_max2, 90, 90) * AngleWeightFunc(a_min2, 10, 30) * (l_max2 - GetLength()) / l_max2, a));
	}

	@Override
	public String toString() {
		// DecimalFormat形式で出力
		DecimalFormat df = new DecimalFormat();
		// Pattern 0 with exactly two fraction digits prints 3.14159 as 3.14.
		df.applyPattern("0");
		df.setMaximumFractionDigits(2);
		df.setMinimumFractionDigits(2);
		return "r:" + df.format(radius) + " l:" + df.format(length) + " d:"
				+ df.format(distance);
	}
	
	/**
	 * Linear ramp from 0 at smin to 1 at max, e.g. x = 20 with 10 and 30 gives 0.5; when smin
	 * equals max, as with 90 and 90, nothing lies strictly between, so it becomes a step that is 1
	 * from 90 up and 0 below.
	 */
	private double AngleWeightFunc(double x, double smin, double max) {
		if( x > smin && x < max){
			return (x - smin) / (max - smin);
		}else{
			if(x >= max){
				return 1;
			}else{
				return 0;
			}
		}
	}

}
