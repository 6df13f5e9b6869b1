/*
 * Builds a graph from a 3D skeleton mask by labelling each mask voxel by its count of 26-connected
 * mask neighbours: two makes a line voxel, one an end node, and any other count a junction node.
 * The constructor picks a root node near a given point, traces each run of line voxels between
 * nodes into an Edge, merges touching junctions and weights the edges. Dijkstra then grows a
 * shortest-path tree from the root, with each edge costing length over radius squared. It also
 * sets edge angles, can prune leaf paths in DFS, and paints kept and removed voxels into TreeData
 * and RemovedTreeData. Display, GetTumorPass, GetTumorPass2 and CutBendedEdge read the tree flags,
 * predecessors or images that Dijkstra leaves, so it must run before them.
 */
package Graph;

import Graph.Blob3D.Blob3D;

import MyFilter.Morphology;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;

import java.util.ArrayList;

public class Graph_2 {
	final boolean DEBUG = false;
	
	/**
	 * Root of every traversal, set to the node found at the chosen root voxel; it stays null when
	 * neither an end point nor a line voxel lies within the search cube.
	 */
	private Node RootNode;
	/**
	 * Nodes in the order the constructor's x-outer, y, z-inner scan meets them; lookups by
	 * coordinate scan this list linearly.
	 */
	private ArrayList<Node> nodelist = new ArrayList<Node>();
	/**
	 * Edges in creation order; an edge can be listed here even when its end nodes did not record
	 * each other again, see SearchConnectedNode.
	 */
	private ArrayList<Edge> edgelist = new ArrayList<Edge>();

	private int width;
	private int height;
	private int depth;
	/**
	 * Per-voxel labels indexed [z][x + y * width]: 0 outside the mask, else EDGE_POINT,
	 * JUNCTION_POINT or END_POINT; written only in the constructor.
	 */
	private short[][] GraphData;
	/**
	 * Distance map kept by reference in the same layout; its values become node radii and are
	 * averaged into edge radii.
	 */
	private short[][] DistData;
	/**
	 * Set to 255 by SetSelectedNode for the edges and merged nodes around edges that DFS prunes.
	 */
	private short[][] SelectedNode;
	/**
	 * Rebuilt by SetTreeData on each Dijkstra call: 255 where a voxel belongs to a kept edge or
	 * node.
	 */
	private short[][] TreeData;
	/**
	 * Counterpart of TreeData for edges and nodes left out of the tree.
	 */
	private short[][] RemovedTreeData;
	/**
	 * Marks line voxels already put into an edge and nodes whose neighbours were searched. It is
	 * never cleared, so a line voxel ends up in at most one edge, and two touching nodes get one
	 * edge, traced from whichever is searched first.
	 */
	private boolean[][] VisitedPoint;

	/**
	 * Label values stored in GraphData; 0 stays background.
	 */
	private static final short EDGE_POINT = 64;
	private static final short JUNCTION_POINT = 128;
	private static final short END_POINT = 255;

	/**
	 * 
	 * @param maskData
	 *            マスクデータ
	 * @param distMap
	 *            画像全体の距離マップ
	 * @param w
	 *            Width
	 * @param h
	 *            Height
	 * @param d
	 *            Depth
	 * @param x
	 *            RootPointのX座標
	 * @param y
	 *            RootPointのY座標
	 * @param z
	 *            RootPointのZ座標
	 */
	public Graph_2(short[][] maskData, short[][] distMap, int w, int h, int d,
			int x, int y, int z) {

		// Every per-voxel array shares the [z][x + y * width] layout, so maskData and distMap must
		// be depth slices of width * height values.
		this.width = w;
		this.height = h;
		this.depth = d;
		DistData = distMap;
		GraphData = new short[depth][width * height];
		TreeData = new short[depth][width * height];
		RemovedTreeData = new short[depth][width * height];
		SelectedNode = new short[depth][width * height];
		VisitedPoint = new boolean[depth][width * height];

		/*
		 * Search Node Point
		 */
		for (int i = 0; i < width; i++) {
			for (int j = 0; j < height; j++) {
				for (int k = 0; k < depth; k++) {
					if (maskData[k][i + j * width] == 0)
						// 血管以外の場合は無視
						continue;

					// cnt counts mask voxels among the up-to-26 neighbours, skipping those outside
					// the volume. A voxel inside a one-voxel-thick line has two and becomes
					// EDGE_POINT, a tip has one, and a fork with three neighbours falls to the
					// junction branch, as does an isolated voxel with zero.
					int cnt = 0;
					for (int m = -1; m <= 1; m++)
						for (int n = -1; n <= 1; n++)
							for (int p = -1; p <= 1; p++)
								if (((i + m >= 0) && (i + m < width))
										&& ((j + n >= 0) && (j + n < height))
										&& ((k + p >= 0) && (k + p < depth)))
									if (m != 0 || n != 0 || p != 0) {
										if (maskData[k + p][i + m + (j + n)
												* width] != 0)
											++cnt;
									}

					if (cnt == 2) {
						GraphData[k][i + j * width] = EDGE_POINT;
					} else if (cnt == 1) {
						// 端点
						nodelist.add(new Node(i, j, k,
								Node.END_POINT));
						// A node's radius is the distance-map value at its own voxel.
						double dist = distMap[k][i + j * width];
						nodelist.get(nodelist.size() - 1).SetRadius(dist);
						GraphData[k][i + j * width] = END_POINT;
					} else {
						// 分岐点
						nodelist.add(new Node(i, j, k,
								Node.JUNCTION));
						double dist = distMap[k][i + j * width];
						nodelist.get(nodelist.size() - 1).SetRadius(dist);
						GraphData[k][i + j * width] = JUNCTION_POINT;
					}
				}
			}
		}

		// ROOTNODEを見つける
		int distNode = Integer.MAX_VALUE;
		int x_tmp = 0, y_tmp = 0, z_tmp = 0;
		boolean find = false;

		// Root search: within a cube of plus or minus delta voxels around (x, y, z), clipped to
		// the volume, the END_POINT with the smallest |i|+|j|+|k| wins. The strict test keeps the
		// first in loop order on a tie. The offsets are kept relative to (x, y, z).
		int delta = 5;
		for (int i = -delta; i <= delta; i++) {
			for (int j = -delta; j <= delta; j++) {
				for (int k = -delta; k <= delta; k++) {
					if (((x + i >= 0) && (x + i < width))
							&& ((y + j >= 0) && (y + j < height))
							&& ((z + k >= 0) && (z + k < depth)))
						// 端点ならば
						if (GraphData[z + k][(y + j) * width + x + i] == END_POINT) {
							if (distNode > Math.abs(i) + Math.abs(j)
									+ Math.abs(k)) {
								distNode = Math.abs(i) + Math.abs(j)
										+ Math.abs(k);
								find = true;
								x_tmp = i;
								y_tmp = j;
								z_tmp = k;
							}
						}
				}
			}
		}

		// 付近に端点存在しなかった場合
		if (find == false) {
			// With no end point in range, the same nearest search runs over line voxels.
			distNode = Integer.MAX_VALUE;
			for (int i = -delta; i <= delta; i++) {
				for (int j = -delta; j <= delta; j++) {
					for (int k = -delta; k <= delta; k++) {
						if (((x + i >= 0) && (x + i < width))
								&& ((y + j >= 0) && (y + j < height))
								&& ((z + k >= 0) && (z + k < depth)))
							// 線ならば
							if (GraphData[z + k][(y + j) * width + x + i] == EDGE_POINT) {
								if (distNode > Math.abs(i) + Math.abs(j)
										+ Math.abs(k)) {
									distNode = Math.abs(i) + Math.abs(j)
											+ Math.abs(k);
									find = true;
									x_tmp = i;
									y_tmp = j;
									z_tmp = k;
								}
							}
					}
				}
			}
			// 付近に線があった場合
			int x_t = x_tmp, y_t = y_tmp, z_t = z_tmp;
			// The chosen line voxel is relabelled as a junction and gets its own node at the end
			// of nodelist, so traces along that line will stop there.
			if (find == true) {
				GraphData[z + z_t][(y + y_t) * width + x + x_t] = JUNCTION_POINT;
				nodelist.add(new Node(x + x_t, y + y_t, z
						+ z_t, Node.JUNCTION));
				// 距離マップからRADIUSを設定
				double dist = distMap[z + z_tmp][(y + y_tmp) * width + x
						+ x_tmp];
				nodelist.get(nodelist.size() - 1).SetRadius(dist);

			}

		}

		// 付近に端点も線も存在しなかった場合
		if (find == false) {
			// With neither kind in range the constructor returns before MakeGraph, leaving
			// RootNode null and no edges.
			IJ.error("Not found Root Node");
			return;
		}

		// rootnodeをセットする
		int rx = x + x_tmp;
		int ry = y + y_tmp;
		int rz = z + z_tmp;
		// The loop does not break, but at most one node can have a given voxel, since nodes are
		// created once per voxel.
		for (int i = 0; i < nodelist.size(); i++) {
			// Nodeのリストの中でRootの点と同じ座標があればそれを
			// RootNodeとする
			Node node = nodelist.get(i);
			if (node.GetCoordinate().equals(new Point3D(rx, ry, rz))) {
				node.SetType(Node.ROOT);
				RootNode = nodelist.get(i);
			}
		}
		// Edges are traced only after every node exists, because tracing looks up the node at each
		// path end in nodelist.
		MakeGraph();
	}

	/**
	 * Graphを作成する
	 * 
	 */
	private void MakeGraph() {

		// Tracing runs from each node in nodelist order; later nodes skip directions already taken
		// by earlier ones through VisitedPoint.
		for (int i = 0; i < nodelist.size(); i++)
			SearchConnectedNode(nodelist.get(i));

		IJ.log("\nStart Merge\n\n");
		// Merging groups junctions through the node-to-node links built by the tracing above, so
		// it must come after it.
		MergeNode();

		IJ.log("\nStart Edge Weight Function\n\n");
		for (int i = 0; i < edgelist.size(); i++) {
			// Each edge's weight is computed with these fixed arguments before Dijkstra and DFS
			// read it.
			edgelist.get(i).CalcWeight(0.0f, 0.0f, 100.0f, 1.0f, 0.5f, false);
		}
	}

	/**
	 * ノードが接続しているノードを探し出す
	 * 
	 * @param node
	 */
	private void SearchConnectedNode(Node node) {

		// Starts a separate walk toward each unvisited labelled neighbour of the node and follows
		// line voxels until it lands on another node, giving one Edge per direction. At each step
		// the first qualifying neighbour in scan order is taken, so only one way is followed where
		// line voxels branch.
		int x = node.GetCoordinate().GetX();
		int y = node.GetCoordinate().GetY();
		int z = node.GetCoordinate().GetZ();

		// 始点を訪問済みにする
		VisitedPoint[z][y * width + x] = true;

		// A neighbour that is itself a node yields an edge with no voxels, as the while loop below
		// never runs.
		for (int m = -1; m <= 1; m++)
			for (int n = -1; n <= 1; n++)
				for (int p = -1; p <= 1; p++) {
					if (((x + m >= 0) && (x + m < width))
							&& ((y + n >= 0) && (y + n < height))
							&& ((z + p >= 0) && (z + p < depth)))
						if (m != 0 || n != 0 || p != 0)
							if (((GraphData[z + p][(y + n) * width + x + m] == EDGE_POINT) && (VisitedPoint[z
									+ p][(y + n) * width + x + m] == false))
									|| ((GraphData[z + p][(y + n) * width + x
											+ m] == JUNCTION_POINT) && (VisitedPoint[z
											+ p][(y + n) * width + x + m] == false))
									|| ((GraphData[z + p][(y + n) * width + x
											+ m] == END_POINT) && (VisitedPoint[z
											+ p][(y + n) * width + x + m] == false))) {

								int tx = x + m;
								int ty = y + n;
								int tz = z + p;

								int m2 = 0, n2 = 0, p2 = 0;

								// １個先のPointのcheck
								// 見つけたNodeからedgeを構成する
								float length = (float) Math.sqrt(Math.abs(m)
										+ Math.abs(n) + Math.abs(p));
								// length starts with the first step: sqrt(|m|+|n|+|p|) is the true
								// length of a unit offset, so 1, about 1.414 or about 1.732.
								// distFromNode counts the samples in rsum, here the start and the
								// first voxel.
								short distFromNode = 2;
								// rsum averages the distance map over the start voxel plus every
								// voxel stepped onto, the first one (tx, ty, tz) included. For
								// example, start 4, then 2, then end node 5 gives (4+2+5)/3 ≈ 3.67.
								// minRadius keeps the smallest of the same samples.
								double rsum = DistData[z][y * width + x] + DistData[tz][ty * width + tx];
								double minRadius = Math.min(DistData[z][y * width + x], DistData[tz][ty * width + tx]);
								// flg records whether the neighbourhood scan found a next voxel.
								boolean flg = true;

								// Only line voxels go into the edge's coordinate list; the two end
								// nodes are attached later through ChangeConnectedNode.
								Edge edge = new Edge();
								// 線の点が続く限りたどる
								while (GraphData[tz][ty * width + tx] == EDGE_POINT) {
									// 線のポイントのサーチ
									edge.AddCoordinateList(new Point3D(tx, ty,
											tz));
									// Marking before the scan keeps the walk from stepping back
									// onto this voxel.
									VisitedPoint[tz][ty * width + tx] = true;

									// ★一点先にエッジも線も無い場合のためのfalse
									flg = false;
									// 始点のノードに隣接しているかどうか
									boolean self = false;

									// An unvisited line voxel, or a node other than the start,
									// becomes the next step and the triple loop breaks at once.
									// Node voxels are taken without checking VisitedPoint, so a
									// walk can end on a node that was already searched.
									for (int a = -1; a <= 1; a++) {
										for (int b = -1; b <= 1; b++) {
											for (int c = -1; c <= 1; c++) {
												if (((tx + a >= 0) && (tx + a < width))
														&& ((ty + b >= 0) && (ty + b < height))
														&& ((tz + c >= 0) && (tz + c < depth))
														&& (a != 0 || b != 0 || c != 0)) {
													if (GraphData[tz + c][(ty + b) * width + tx + a] == EDGE_POINT
															&& VisitedPoint[tz + c][(ty + b) * width + tx + a] == false) {
														// 一点先が未訪問の線の場合
														flg = true;
														length += Math.sqrt(Math.abs(a)
																+ Math.abs(b)
																+ Math.abs(c));
														tx = tx + a;
														ty = ty + b;
														tz = tz + c;

														// 距離マップから半径を計算
														distFromNode += 1;
														rsum += DistData[tz][ty * width + tx];
														// 最小のRADIUSを更新
														if (minRadius > DistData[tz][ty * width + tx])
															minRadius = DistData[tz][ty * width + tx];
													} else if ((GraphData[tz + c][(ty + b) * width + tx + a] == JUNCTION_POINT
															|| GraphData[tz + c][(ty + b) * width + tx + a] == END_POINT)
															&& (tx + a != x || ty + b != y || tz + c != z)) {
														// 一点先が分岐点or端点(自分自身以外)の場合
														flg = true;
														length += Math.sqrt(Math.abs(a)
																+ Math.abs(b)
																+ Math.abs(c));
														tx = tx + a;
														ty = ty + b;
														tz = tz + c;

														distFromNode += 1;
														rsum += DistData[tz][ty * width + tx];
														// 最小のRADIUSを更新
														if (minRadius > DistData[tz][ty * width + tx])
															minRadius = DistData[tz][ty * width + tx];
													}
													// 一点先が自分自身の場合は方向を覚えておく
													else if ((GraphData[tz + c][(ty + b) * width + tx + a] == JUNCTION_POINT
															|| GraphData[tz + c][(ty + b) * width + tx + a] == END_POINT)
															&& tx + a == x && ty + b == y && tz + c == z) {
														// A neighbour that is the start node is only
														// remembered, so a walk bending back to its start
														// closes there only when nothing else is found.
														self = true;
														m2 = a;
														n2 = b;
														p2 = c;
													}
												}
												if (flg)
													break;
											}
											if (flg)
												break;
										}
										if (flg)
											break;
									}

									// 次の点が無く、自分自身に戻る場合
									if (flg == false && self == true) {
										// Dead end next to the start: step onto the start node,
										// which ends the while loop and makes the edge run from
										// the node back to itself. The start's distance value is
										// sampled once more.
										tx = tx + m2;
										ty = ty + n2;
										tz = tz + p2;

										distFromNode += 1;
										rsum += DistData[z][y * width + x];

										if (minRadius > DistData[tz][ty * width
												+ tx])
											minRadius = DistData[tz][ty * width
													+ tx];
									}
								}

								// 接続しているnodeの座標
								int x2 = tx;
								int y2 = ty;
								int z2 = tz;
								// The walk ends on a node only after stepping onto one; the edge
								// radius is the plain mean of all samples, not weighted by step
								// length.
								if ((GraphData[z2][y2 * width + x2] == JUNCTION_POINT)
										|| (GraphData[z2][y2 * width + x2] == END_POINT)) {

									// １回の処理ごとに１個のEDGEが対応するので、その半径の値はここで決まる
									// 最小はminRadius
									double radius = rsum / distFromNode;

									// 注意：nodelist.get(i)のアドレスを返さなならんのでこれでよい
									Node node2 = null;
									// The walk knows only coordinates, so the Node object at the
									// end voxel is looked up here.
									for (int a = 0; a < nodelist.size(); a++) {
										if (nodelist.get(a).GetCoordinate()
												.equals(new Point3D(x2, y2, z2))) {
											node2 = nodelist.get(a);
											break;
										}
									}
									// When AddNode returns true, node2.AddNode(node) is also
									// called and both nodes get the edge. Otherwise the edge is
									// still stored and added to both nodes' edge lists, but
									// neither neighbour list changes.
									if (node.AddNode(node2)) {

										edgelist.add(edge);

										edgelist.get(edgelist.size() - 1)
												.ChangeConnectedNode(node,
														node2);
										edgelist.get(edgelist.size() - 1)
												.SetLength(length);

										edgelist.get(edgelist.size() - 1)
												.SetRadius((float) radius);
										edgelist.get(edgelist.size() - 1)
												.SetMinRadius((float) minRadius);

										node.AddEdge(edgelist
												.get(edgelist.size() - 1));

										node2.AddNode(node);
										node2.AddEdge(edgelist
												.get(edgelist.size() - 1));

									} else {

										edgelist.add(edge);

										edgelist.get(edgelist.size() - 1)
												.ChangeConnectedNode(node,
														node2);
										edgelist.get(edgelist.size() - 1)
												.SetLength(length);
										edgelist.get(edgelist.size() - 1)
												.SetRadius((float) radius);

										// 最小の半径
										edgelist.get(edgelist.size() - 1)
												.SetMinRadius((float) minRadius);

										node.AddEdge(edgelist
												.get(edgelist.size() - 1));
										node2.AddEdge(edgelist
												.get(edgelist.size() - 1));
									}
								}
							}
				}

	}

	/**
	 * making-graph後の結果をみる
	 */
	public void Display() {
		// Before Dijkstra has run SetTreeData these arrays are all zero; Dilation3D receives each
		// array as both source and destination.
		Morphology mol = new Morphology(1);
		mol.Dilation3D(TreeData, TreeData, depth, height, width);
		mol.Dilation3D(RemovedTreeData, RemovedTreeData, depth, height, width);

		ImageStack stack = new ImageStack(width, height);
		ImageStack treeStack = new ImageStack(width, height);

		for (int i = 0; i < depth; i++) {
			stack.addSlice(null, TreeData[i]);
			treeStack.addSlice(null, RemovedTreeData[i]);
		}

		new ImagePlus("Tree", stack).show();
		new ImagePlus("RemovedTree", treeStack).show();
	}

	/**
	 * 現在調べているNodeに接続しているエッジ、マージされたノードをSelectedNodeにセットする
	 * 
	 * @param node
	 */
	private void SetSelectedNode(Node node) {
		// Edges are read by index up to the connected-node count, and each one's line voxels are
		// painted, followed by the voxels of the node's merged nodes.
		for (int i = 0; i < node.GetConnectedNodeSize(); i++) {
			Edge edge = node.GetConnectedEdge(i);
			for (int j = 0; j < edge.GetCoordinateListSize(); j++) {
				int x = edge.GetCoordinateList(j).GetX();
				int y = edge.GetCoordinateList(j).GetY();
				int z = edge.GetCoordinateList(j).GetZ();

				SelectedNode[z][y * width + x] = 255;
			}
		}

		for (int i = 0; i < node.GetMergedNodeSize(); i++) {
			int x = node.GetMergedNode(i).GetCoordinate().GetX();
			int y = node.GetMergedNode(i).GetCoordinate().GetY();
			int z = node.GetMergedNode(i).GetCoordinate().GetZ();

			SelectedNode[z][y * width + x] = 255;
		}
	}

	/**
	 * SelectedNodeのデータをImagePlusに出力
	 */
	private void DisplaySelectedNode() {
		// Each depth slice of SelectedNode becomes one slice of the shown stack.
		ImageStack stack = new ImageStack(width, height);
		for (int i = 0; i < depth; i++) {

			stack.addSlice(null, SelectedNode[i]);
		}

		ImagePlus egmap = new ImagePlus("SelectedNode", stack);
		egmap.show();
	}

	/**
	 * making-graph後の繋がりを詳しく調べるとき
	 */
	public void PrintDetail() {
		// The second section prints only nodes whose done flag is set, which Dijkstra sets for
		// each node it settles.
		IJ.log("\n--- relationship of the node connection ---\n\n");
		for (int i = 0; i < nodelist.size(); i++)
			nodelist.get(i).PrintConnectedNodeList();

		IJ.log("\n--- distance from root and radius(NODE) ---\n\n");
		for (int i = 0; i < nodelist.size(); i++)
			if (nodelist.get(i).GetDone()) {
				nodelist.get(i).PrintDistAndRad();
			}

	}

	/**
	 * ノードの繋がりを調べ、枝分かれ先の数、各枝の長さをそれぞれのNodeに付加する
	 * DFS==深さ優先探索
	 */
	private void DFS() {
		// Walks the Dijkstra tree depth-first from the root and, at each leaf, scores and may
		// prune the edges on the root-to-leaf path. stack holds nodes still to visit and Dstack
		// their parent's depth; Nstack and Estack hold the current path's nodes and the edge from
		// each non-root path node to its predecessor. The local depth hides the field of the same
		// name.
		int i;

		IJ.log("\nstart DFS\n");

		java.util.Stack<Node> stack = new java.util.Stack<Node>();
		java.util.Stack<Node> Nstack = new java.util.Stack<Node>();
		java.util.Stack<Edge> Estack = new java.util.Stack<Edge>();
		java.util.Stack<Short> Dstack = new java.util.Stack<Short>();
		short depth = 0;

		double TotalLength = 0.0;

		// 未訪問にする
		for (i = 0; i < nodelist.size(); i++)
			nodelist.get(i).SetVisited(false);

		// ROOTノードより深さの数えかたを始める
		stack.push(RootNode);
		// The root is pushed with parent depth 0, so it is popped at depth 1.
		Dstack.push(depth);

		// DFS中に見つかった葉の数
		int FLengthCnt = 0;
		/*
		 * 深さ優先探索
		 */
		while (stack.empty() == false) {
			Node n = stack.pop();
			depth = (short) (Dstack.pop().shortValue() + 1);

			// 到達したことを書き込んで
			n.SetVisited(true);

			/*
			 * Estack,Nstackの大きさをdepthに合わせる
			 */
			while (Nstack.size() > (depth - 1)) {
				// Trim the path to the node's ancestors: Nstack keeps depth - 1 nodes and Estack
				// one fewer, since the root has no edge. Moving from a leaf at depth 4 to a node
				// at depth 3 pops two nodes and two edges.
				Nstack.pop();
				Estack.pop();
			}

			/*
			 * 深さ優先探索では親ノードはひとつだけなのでこれでいい いつスタックからポップされるかわからないのでノードにも深さを入れる
			 */
			Nstack.push(n);

			// The edge to the predecessor is found by matching a temporary Edge between n and its
			// predecessor against n's own edges.
			if (n.GetFrom() != null) {
				Edge e = new Edge(n, n.GetFrom());
				// n.CheckIncludedEdgeは参照を返すので変更可能
				Edge re = n.CheckIncludedEdge(e);
				Estack.push(re);
			}

			boolean leaf = true;
			/*
			 * 隣接するノードを調べる
			 */
			for (int m = 0; m < n.GetConnectedNodeSize(); m++) {
				// 一度も訪れてなくて木となるエッジで繋がっているノードを探す
				Node nn = n.GetConnectedNode(m);
				Edge ee = n.GetConnectedEdge(m);
				// Children are unvisited neighbours joined by an edge that Dijkstra put into the
				// tree.
				if (!nn.GetVisited() && ee.GetIncludedTree()) {

					leaf = false;

					stack.push(n.GetConnectedNode(m));
					Dstack.push(depth);

				}
			}

			// No unvisited tree child, so n counts as a leaf and the whole path in Estack is
			// scored from the root outwards; edges near the root are rescored at every leaf below
			// them.
			if (leaf == true) {
				FLengthCnt++;

				// エッジ排除フラッグ
				boolean eliminate = false;
				// minRadius holds the smallest radius among path edges from index 5 on, and
				// preRadius the previous edge's radius; both start at the maximum so the first
				// comparisons cannot fire.
				double minRadius = Double.MAX_VALUE;
				// 一つ前のエッジの半径
				double preRadius = Double.MAX_VALUE;

				for (int m = 0; m < Estack.size(); m++) {

					Node nod = Nstack.get(m);
					Edge ed = Estack.get(m);
					if (m != 0) {
						// Branch count rises by one at an edge turning 60 degrees or more when the
						// previous edge is longer than 3, and otherwise carries over; the first
						// edge keeps its stored count.
						if (ed.GetAngle() >= 60 && Estack.get(m - 1).GetLength() > 3)
							ed.SetBranchCnt((short) (Estack.get(m - 1)
									.GetBranchCnt() + 1));
						else
							ed.SetBranchCnt(Estack.get(m - 1).GetBranchCnt());
					}

					// Only the leaf's accumulated length from Dijkstra is added, once per leaf; a
					// root with no children adds nothing but still counts as a leaf.
					if (m == Estack.size() - 1) {
						// 終端ノードまでの長さを合計に加える (Estack[m]はNstack[m]からNstack[m+1]へ)
						TotalLength += Nstack.get(m + 1).GetTotalLength();
					}
					double angle = ed.GetAngle();
					double radius = ed.GetRadius();
					// The first five edges of a path never update minRadius and are never pruned
					// by the angle or radius rules below.
					if (m > 4) {
						if (minRadius > radius)
							minRadius = radius;
					}
					/*
					 * 確率を計算する
					 */

					String str = "node:" + nod.toString() + "\t" + Integer.toString(m) + "\t"+nod.GetCoordinate().GetX() + "\t" + nod.GetCoordinate().GetY() + "\t"+nod.GetCoordinate().GetZ();
					str += "\t"+ ed.GetBranchCnt() +"\t" + ed.GetLength() + "\t"+ nod.GetTotalLength() 
							+ "\t" + ed.GetRadius() + "\t" + ed.GetAngle() + "\t" + ed.GetWeight();

					/*
					 * 以下、probability の計算
					 */
					ed.Probability = 0;
					// Probability is 0.3 times the weight plus stepped bonuses of 20, 10 or 5 for
					// angle, branch count and radius growth. For example, weight 10, angle 85 and
					// branch count 3 give 3 + 10 + 5 = 18.
					ed.Probability += 0.3 * ed.GetWeight();

					// Angle
					if (ed.GetAngle() > 90) {
						ed.Probability += 20;
					} else if (ed.GetAngle() > 80) {
						ed.Probability += 10;
					} else if (ed.GetAngle() > 70) {
						ed.Probability += 5;
					}
					
					// Branching
					if (ed.GetBranchCnt() > 4) {
						ed.Probability += 20;
					} else if (ed.GetBranchCnt() > 3) {
						ed.Probability += 10;
					} else if (ed.GetBranchCnt() > 2) {
						ed.Probability += 5;
					}

					// Radius
					if (m > 4 && radius - preRadius > 0.9) {
						ed.Probability += 20;
					} else if (m > 4 && radius - preRadius > 0.7) {
						ed.Probability += 10;
					} else if (m > 4 && radius - preRadius > 0.5) {
						ed.Probability += 5;
					}

					// 一つ前のエッジの確率を下回らないようにする
					if (m != 0){
						// Probability never falls along a path: each edge takes at least its
						// predecessor's value.
						Edge pre_ed = Estack.get(m-1);
						if(pre_ed.Probability > ed.Probability)
							ed.Probability = pre_ed.Probability;
					}
					
					/******************** FOR CHECK ********************/

					str += "\t" + ed.Probability;
					
					// An edge already out of the tree, or any edge after a pruned one, is excluded
					// together with the path node it starts from and that node's merged nodes.
					// eliminate then stays set for the rest of the path.
					if (ed.GetIncludedTree() == false || eliminate == true){
						str += "\teliminate edge";
						eliminate = true;
						ed.SetIncludedTree(false);
						nod.SetIncludedTree(false);
						for(int a = 0;a < nod.GetMergedNodeSize();a++)
							nod.GetMergedNode(a).SetIncludedTree(false);

					}

					// From the sixth edge on, an edge is pruned when it turns more than 100
					// degrees, or more than 30 degrees while its radius exceeds minRadius by over
					// 0.6. minRadius already includes this edge, so that difference is never
					// negative. The starting node's edges are painted into SelectedNode.
					if (m > 4 && angle > 100) {
						str += "\teliminate edge:angle";
						eliminate = true;
						ed.SetIncludedTree(false);
						SetSelectedNode(nod);
					} else if (m > 4 && radius - minRadius > 0.6	&& angle > 30) {
						str += "\teliminate edge:Radius";
						// 半径
						eliminate = true;
						ed.SetIncludedTree(false);
						SetSelectedNode(nod);
					}
					IJ.log(str);
					preRadius = radius;
				}

				// The leaf itself is logged with its path index and the number of nodes on the
				// path.
				Node nod = Nstack.get(Nstack.size() - 1);
				String str = "node:" + nod.toString() + "\t" + Integer.toString(Nstack.size()-1) + "\t"+nod.GetCoordinate().GetX() + "\t" + nod.GetCoordinate().GetY() + "\t"+nod.GetCoordinate().GetZ();
				IJ.log(str + "\n\t" + Integer.toString(Nstack.size()));

				// If any pruning happened on the path, both nodes of the last edge, the leaf
				// included, are also dropped from the tree.
				if (eliminate == true) {
					Edge ele = Estack.get(Estack.size()-1);
					ele.GetN2().SetIncludedTree(false);
					ele.GetN1().SetIncludedTree(false);
				}
			}
		}

		// Mean of the Dijkstra path lengths over all leaves found.
		IJ.log("\nAverage Total Length\t" + TotalLength / FLengthCnt);
	}

	/**
	 * For each settled node with a predecessor, each edge to another neighbour gets the angle
	 * Node.CalcAngle computes from predecessor, node and neighbour. All other edges keep 0,
	 * including tree edges leaving the root, which has no predecessor. An edge whose two nodes
	 * both settle with other predecessors is written twice, and the node later in nodelist
	 * decides.
	 */
	private void CalcAngle() {

		for (int i = 0; i < edgelist.size(); i++)
			// 最初に初期値0をすべてのエッジにセットする
			edgelist.get(i).SetAngle(0);

		for (int i = 0; i < nodelist.size(); i++) {
			Node n = nodelist.get(i).GetFrom();
			Node nd = nodelist.get(i);
			if (nodelist.get(i).GetDone() == false || n == null)
				continue;

			/*
			 * 隣接するノードを調べる
			 */
			for (int j = 0; j < nd.GetConnectedNodeSize(); j++) {
				Node nn = nd.GetConnectedNode(j);
				// Skips the edge back to the predecessor.
				if (nn.equals(n))
					continue;

				float angle = Node.CalcAngle(n, nd, nn);

				nd.GetConnectedEdge(j).SetAngle(angle);
			}
		}
	}

	/**
	 * Grows a shortest-path tree from RootNode, with cost length / radius squared summed along the
	 * path and stored as DistFromRoot. Total length and total weight are carried along the chosen
	 * path but do not steer it. The open list is scanned linearly for its minimum. Then it sets
	 * angles, runs DFS when dfsflg is true and rebuilds the tree images. Needs a root found by the
	 * constructor.
	 */
	public void Dijkstra(boolean dfsflg) {

		IJ.log("\nStart Dijkstra\n");

		for (int i = 0; i < nodelist.size(); i++) {
			nodelist.get(i).SetDone(false);
			nodelist.get(i).SetDistFromRoot(Double.MAX_VALUE);
			nodelist.get(i).SetTotalLength(Double.MAX_VALUE);
			nodelist.get(i).SetTotalVesselResistance(Float.MAX_VALUE);
			nodelist.get(i).SetTotalWeight(Double.MAX_VALUE);
			nodelist.get(i).SetFrom(null);
		}
		// Tree flags are rebuilt from scratch, discarding any pruning left by an earlier DFS.
		for (int i = 0; i < edgelist.size(); i++)
			edgelist.get(i).SetIncludedTree(false);
		for (int i = 0; i < nodelist.size(); i++)
			nodelist.get(i).SetIncludedTree(false);

		ArrayList<Node> alist = new ArrayList<Node>();
		RootNode.SetTotalLength(0.0);
		RootNode.SetDistFromRoot(0.0);
		RootNode.SetTotalVesselResistance(0.0f);
		RootNode.SetTotalWeight(0.0);

		alist.add(RootNode);

		while (alist.isEmpty() == false) {
			// The open node with the smallest cost is picked; on a tie the earliest in alist wins.
			double min = alist.get(0).GetDistFromRoot();

			int minindex = 0;
			for (int i = 1; i < alist.size(); i++)
				if (min > alist.get(i).GetDistFromRoot()) {
					min = alist.get(i).GetDistFromRoot();
					minindex = i;
				}

			Node node = alist.get(minindex);
			alist.remove(node);
			// A removed node is final; its edge to its predecessor becomes the tree edge.
			node.SetDone(true);

			// 確定したノードは木に含める
			node.SetIncludedTree(true);
			if (node.GetFrom() != null) {
				Edge e1 = new Edge(node, node.GetFrom());
				// When no matching edge is found, the node stays in the tree without a tree edge
				// to its predecessor.
				Edge e2 = node.CheckIncludedEdge(e1);
				if (e2 != null)
					e2.SetIncludedTree(true);
			}

			int m = node.GetConnectedNodeSize();
			// 各ノードに書き込んでいく
			for (int i = 0; i < m; i++) {
				Node nd = node.GetConnectedNode(i);
				Edge e = node.GetConnectedEdge(i);

				double L = node.GetTotalLength() + e.GetLength();
				double W = node.GetTotalWeight() + e.GetWeight();
				// The cost is summed in float, then widened; an edge of length 10 and radius 2
				// adds 10 / 4 = 2.5.
				float R = (float) (node.GetTotalVesselResistance()
						+ e.GetLength() / (e.GetRadius() * e
								.GetRadius()));
				double Rd = R;

				// Only unsettled nodes whose cost drops are updated; an equal cost keeps the
				// earlier predecessor.
				if (!nd.GetDone() && nd.GetDistFromRoot() > Rd) {

					nd.SetTotalLength(L);
					nd.SetTotalWeight(W);
					nd.SetFrom(node);
					nd.SetTotalVesselResistance(R);
					nd.SetDistFromRoot(Rd);

					// A node sits in alist at most once; a lower cost just changes the value the
					// next minimum scan reads.
					if (alist.contains(nd) == false) {
						alist.add(nd);
					}
				}
			}
		}
		IJ.log("");

		// Angles need the predecessors set above, and DFS reads the angles, so this order matters.
		CalcAngle();
		if (dfsflg)
			DFS();

		// The images are built last so they reflect any pruning by DFS.
		SetTreeData();
	}

	/**
	 * 木に含まれる部分と除去された部分の画像データをセットする
	 */
	private void SetTreeData() {
		// TreeDataの初期化
		for (int k = 0; k < depth; k++)
			for (int j = 0; j < height; j++)
				for (int i = 0; i < width; i++) {
					// Both images are cleared first, since a voxel can switch between kept and
					// removed from one run to the next.
					TreeData[k][j * width + i] = 0;
					RemovedTreeData[k][j * width + i] = 0;
				}

		// Each edge's voxels go to one image by its tree flag.
		for (int i = 0; i < edgelist.size(); i++) {
			Edge e = edgelist.get(i);

			for (int j = 0; j < e.GetCoordinateListSize(); j++) {
				int x = e.GetCoordinateList(j).GetX();
				int y = e.GetCoordinateList(j).GetY();
				int z = e.GetCoordinateList(j).GetZ();

				if (e.GetIncludedTree() == true) {
					TreeData[z][y * width + x] = 255;
				} else
					RemovedTreeData[z][x + y * width] = 255;
			}

		}

		// A kept node also paints its merged nodes into TreeData. A node outside the tree still
		// counts as kept when it is merged and any of its merged nodes is in the tree.
		for (int i = 0; i < nodelist.size(); i++) {
			Node node = nodelist.get(i);
			Point3D pt = node.GetCoordinate();
			short x = (short) pt.GetX();
			short y = (short) pt.GetY();
			short z = (short) pt.GetZ();

			if (node.GetIncludedTree() == true) {
				TreeData[z][y * width + x] = 255;

				for (int j = 0; j < node.GetMergedNodeSize(); j++) {
					short mx = (short) node.GetMergedNode(j).GetCoordinate()
							.GetX();
					short my = (short) node.GetMergedNode(j).GetCoordinate()
							.GetY();
					short mz = (short) node.GetMergedNode(j).GetCoordinate()
							.GetZ();

					TreeData[mz][my * width + mx] = 255;
				}
			} else {
				if (node.GetMerged() == false) {
					RemovedTreeData[z][x + y * width] = 255;
				} else if (node.GetMerged() == true) {
					boolean flg = true;
					for (int j = 0; j < node.GetMergedNodeSize(); j++) {
						if (node.GetMergedNode(j).GetIncludedTree() == true) {
							TreeData[z][x + y * width] = 255;
							flg = false;
							break;
						}
					}
					if (flg == true) {
						RemovedTreeData[z][x + y * width] = 255;
					}

				}
			}
		}
	}

	/*
	 * 腫瘍の場所にどうやって行くか ROOTから腫瘍にたどり着く経路を出す
	 */
	public void GetTumorPass(ImagePlus tumorImg) {
		// Finds the end point nearest the tumour's centroid and paints its root path into a new
		// Tumor_Pass window. The tumour stack must hold 16-bit slices of the graph's size, since
		// slices are cast to short[] and indexed with the graph's width.
		IJ.log("\nstart GetTumorPass\n");

		ImageStack tumorstack = tumorImg.getStack();
		short[][] Tumordata = new short[depth][height * width];
		short[][] ProcessData = new short[depth][height * width];
		// The freshly allocated rows are replaced by the stack's own pixel arrays; ImageStack
		// slices are numbered from 1.
		for (int i = 0; i < depth; i++)
			Tumordata[i] = (short[]) tumorstack.getPixels(i + 1);

		int X = 0, Y = 0, Z = 0;
		int cnt = 0;

		for (int i = 0; i < width; i++)
			for (int j = 0; j < height; j++)
				for (int k = 0; k < depth; k++)
					if (Tumordata[k][i + j * width] != 0) {
						X += i;
						Y += j;
						Z += k;
						cnt++;
					}
		if (cnt == 0) {
			IJ.error("error", "Not found Tumor.");
			return;
		}

		// Integer division truncates the centroid: voxels at x = 3 and x = 4 sum to 7 and give 3.
		X = X / cnt;
		Y = Y / cnt;
		Z = Z / cnt;

		// The search starts from nodelist's first node whatever its type; after that only
		// END_POINT nodes can replace it, by squared distance, with ties keeping the earlier one.
		Node nNode = nodelist.get(0);
		double distNode = (nNode.GetCoordinate().GetX() - X)
				* (nNode.GetCoordinate().GetX() - X)
				+ (nNode.GetCoordinate().GetY() - Y)
				* (nNode.GetCoordinate().GetY() - Y)
				+ (nNode.GetCoordinate().GetZ() - Z)
				* (nNode.GetCoordinate().GetZ() - Z);

		for (int i = 1; i < nodelist.size(); i++) {
			Node n = nodelist.get(i);
			if (n.GetType() == Node.END_POINT) {
				double d = (n.GetCoordinate().GetX() - X)
						* (n.GetCoordinate().GetX() - X)
						+ (n.GetCoordinate().GetY() - Y)
						* (n.GetCoordinate().GetY() - Y)
						+ (n.GetCoordinate().GetZ() - Z)
						* (n.GetCoordinate().GetZ() - Z);

				if (distNode > d) {
					nNode = n;
					distNode = d;
				}
			}
		}

		// Same depth-first walk over tree edges, with the same Nstack and Estack path bookkeeping,
		// as DFS.
		java.util.Stack<Node> stack = new java.util.Stack<Node>();
		java.util.Stack<Node> Nstack = new java.util.Stack<Node>();
		java.util.Stack<Edge> Estack = new java.util.Stack<Edge>();
		java.util.Stack<Short> Dstack = new java.util.Stack<Short>();
		short depth = 0;
		// 未訪問にする
		for (int i = 0; i < nodelist.size(); i++)
			nodelist.get(i).SetVisited(false);

		// Only logged: a node outside the tree is never reached by the walk below, and then
		// nothing is painted.
		if (nNode.GetIncludedTree())
			IJ.log("NearestNode Included in Tree");

		// ROOTノードより深さの数えかたを始める
		stack.push(RootNode);
		Dstack.push(depth);

		while (stack.empty() == false) {
			Node n = stack.pop();
			boolean passFlg = false;
			if (n.equals(nNode))
				passFlg = true;

			depth = (short) (Dstack.pop().shortValue() + 1);
			n.SetVisited(true);

			/*
			 * Estack,Nstackの大きさをdepthにあわせる
			 */
			while (Nstack.size() > (depth - 1)) {
				Nstack.pop();
				Estack.pop();
			}

			/*
			 * 深さ優先探索では親ノードはひとつだけなのでこれでいい
			 * いつスタックからポップされるかわからないのでノードにも深さを入れる
			 */
			Nstack.push(n);

			if (n.GetFrom() != null) {
				Edge e = new Edge(n, n.GetFrom());
				// n.CheckIncludedEdgeは参照を返すので変更可能
				Estack.push(n.CheckIncludedEdge(e));

			}

			/*
			 * 隣接するノードを調べる
			 */

			boolean noadjacent = true;
			for (int i = 0; i < n.GetConnectedNodeSize(); i++) {
				// 一度も訪れてなくて木となるエッジでつながっているノードを探す
				Node nn = n.GetConnectedNode(i);
				Edge e = n.GetConnectedEdge(i);
				if (!nn.GetVisited() && e.GetIncludedTree()) {
					noadjacent = false;
					stack.push(n.GetConnectedNode(i));
					Dstack.push(depth);
				}
			}
			// On reaching the chosen node with no unvisited tree child, the path is painted: each
			// path node but the last, and all voxels of every path edge.
			if (noadjacent == true && passFlg == true) {

				for (int i = 0; i < Estack.size(); i++) {
					Node nd = Nstack.get(i);
					Edge ed = Estack.get(i);

					int x = nd.GetCoordinate().GetX();
					int y = nd.GetCoordinate().GetY();
					int z = nd.GetCoordinate().GetZ();
					ProcessData[z][y * width + x] = 255;

					for (int j = 0; j < ed.GetCoordinateListSize(); j++) {
						x = ed.GetCoordinateList(j).GetX();
						y = ed.GetCoordinateList(j).GetY();
						z = ed.GetCoordinateList(j).GetZ();
						ProcessData[z][y * width + x] = 255;
					}
				}

			}
		}

		ImageStack stack02 = new ImageStack(width, height);
		// this.depth is needed here because the local depth hides the field.
		for (int i = 0; i < this.depth; i++)
			stack02.addSlice(null, ProcessData[i]);

		ImagePlus egmap02 = new ImagePlus("Tumor_Pass", stack02);
		egmap02.show();
	}

	/**
	 * Blob解析で腫瘍の場所にどうやって行くか 根ノードから腫瘍にたどり着く経路を出す
	 * 
	 * @param [in] tumorImg
	 *            腫瘍のイメージデータ
	 * @param [in] r
	 *            腫瘍の予測半径
	 */
	public void GetTumorPass2(ImagePlus tumorImg, short r) {
		// Like GetTumorPass, but paints the root path of each tree end point that has a voxel with
		// a positive blob label within a ball of radius r.
		IJ.log("\nstart GetTumorPass2\n");
		short[][] ProcessData = new short[depth][height * width];

		Blob3D blob = new Blob3D(tumorImg);
		short tumorN = blob.GetNumOfBlob();
		// No blobs means no window at all.
		if (tumorN == 0) {
			IJ.error("error", "Not found Tumor.");
			return;
		}
		IJ.log("Num Of Tumor= " + tumorN);

		/*
		 * 腫瘍の影響を受けるノードか否かのフラグを全探索
		 */
		boolean[] flagTumor = new boolean[nodelist.size()];
		// flagTumor is indexed like nodelist; only END_POINT nodes in the tree are tested.
		for (int i = 0; i < nodelist.size(); i++) {
			if (nodelist.get(i).GetType() != Node.END_POINT
					|| nodelist.get(i).GetIncludedTree() == false)
				continue;

			int px = nodelist.get(i).GetCoordinate().GetX();
			int py = nodelist.get(i).GetCoordinate().GetY();
			int pz = nodelist.get(i).GetCoordinate().GetZ();
			// For each z offset the y range shrinks to floor(sqrt(r*r - Z*Z)) and the x range to
			// floor(sqrt(r*r - Z*Z - Y*Y)); for r = 2, Z = 0 and Y = 1 give x from -1 to 1. One
			// labelled voxel in the volume sets the flag.
			for (int Z = -r; Z <= r; Z++) {
				int YHH = (int) Math.sqrt((r * r) - Z * Z);
				for (int Y = -YHH; Y <= YHH; Y++) {
					int XHH = (int) Math.sqrt((r * r) - Z * Z - Y * Y);
					for (int X = -XHH; X <= XHH; X++) {
						if (((X + px >= 0) && (X + px < width))
								&& ((Y + py >= 0) && (Y + py < height))
								&& ((Z + pz >= 0) && (Z + pz < depth)))
							if (blob.GetLabel(X + px, Y + py, Z + pz) > 0)
								flagTumor[i] = true;
					}
				}
			}
		}

		java.util.Stack<Node> stack = new java.util.Stack<Node>();
		java.util.Stack<Node> Nstack = new java.util.Stack<Node>();
		java.util.Stack<Edge> Estack = new java.util.Stack<Edge>();
		java.util.Stack<Short> Dstack = new java.util.Stack<Short>();
		short depth = 0;
		// 未訪問にする
		for (int i = 0; i < nodelist.size(); i++)
			nodelist.get(i).SetVisited(false);

		// ROOTノードより深さの数えかたを始める
		stack.push(RootNode);
		Dstack.push(depth);

		while (stack.empty() == false) {
			Node n = stack.pop();

			boolean passFlg = false;
			// Only a flagged END_POINT is a target; indexOf scans nodelist for each popped node.
			if (n.GetType() == Node.END_POINT && flagTumor[nodelist.indexOf(n)])
				passFlg = true;

			depth = (short) (Dstack.pop().shortValue() + 1);
			n.SetVisited(true);

			/*
			 * Estack,Nstackの大きさをdepthにあわせる
			 */
			while (Nstack.size() > (depth - 1)) {
				Nstack.pop();
				Estack.pop();
			}

			/*
			 * 深さ優先探索では親ノードはひとつだけなのでこれでいい
			 * いつスタックからポップされるかわからないのでノードにも深さを入れる
			 */
			Nstack.push(n);

			if (n.GetFrom() != null) {
				Edge e = new Edge(n, n.GetFrom());
				// n.CheckIncludedEdgeは参照を返すので変更可能
				Estack.push(n.CheckIncludedEdge(e));

			}

			/*
			 * 隣接するノードを調べる
			 */

			boolean noadjacent = true;
			for (int i = 0; i < n.GetConnectedNodeSize(); i++) {
				// 一度も訪れてなくて木となるエッジでつながっているノードを探す
				Node nn = n.GetConnectedNode(i);
				Edge e = n.GetConnectedEdge(i);
				if (!nn.GetVisited() && e.GetIncludedTree()) {
					noadjacent = false;
					stack.push(n.GetConnectedNode(i));
					Dstack.push(depth);
				}
			}
			// Each target leaf reached adds its own path, so shared stretches near the root are
			// painted again.
			if (noadjacent == true && passFlg == true) {

				for (int i = 0; i < Estack.size(); i++) {
					Node nd = Nstack.get(i);
					Edge ed = Estack.get(i);

					int x = nd.GetCoordinate().GetX();
					int y = nd.GetCoordinate().GetY();
					int z = nd.GetCoordinate().GetZ();
					ProcessData[z][y * width + x] = 255;

					for (int j = 0; j < ed.GetCoordinateListSize(); j++) {
						x = ed.GetCoordinateList(j).GetX();
						y = ed.GetCoordinateList(j).GetY();
						z = ed.GetCoordinateList(j).GetZ();
						ProcessData[z][y * width + x] = 255;
					}
				}

			}
		}

		ImageStack stack02 = new ImageStack(width, height);
		for (int i = 0; i < this.depth; i++)
			stack02.addSlice(null, ProcessData[i]);

		ImagePlus egmap02 = new ImagePlus("Tumor_Pass", stack02);
		egmap02.show();
	}

	/*
	 * 隣接する分岐点ノードをマージする
	 */
	private void MergeNode() {
		// Each junction not yet merged starts a group that grows through connected nodes touching
		// a member, each coordinate differing by at most 1, while memo is being scanned. Only
		// junctions are expanded, so a touching end or root node joins but its neighbours are not
		// followed. A group of more than one goes to Node.MergeNode.
		for (int q = 0; q < nodelist.size(); q++) {
			Node node = nodelist.get(q);

			if ((node.GetType() != Node.JUNCTION)
					|| (node.GetMerged() == true))
				continue;

			ArrayList<Node> memo = new ArrayList<Node>();

			memo.add(node);

			/*
			 * マージするノードが無くなるまで、マージするノードを探し続ける
			 */
			for (int k = 0; k < memo.size(); k++) {
				Node n = memo.get(k);

				if (n.GetType() == Node.JUNCTION) {
					int xn = n.GetCoordinate().GetX();
					int yn = n.GetCoordinate().GetY();
					int zn = n.GetCoordinate().GetZ();
					for (int j = 0; j < n.GetConnectedNodeSize(); j++) {
						Node nn = n.GetConnectedNode(j);
						int xcn = nn.GetCoordinate().GetX();
						int ycn = nn.GetCoordinate().GetY();
						int zcn = nn.GetCoordinate().GetZ();
						int dx = Math.abs(xn - xcn);
						int dy = Math.abs(yn - ycn);
						int dz = Math.abs(zn - zcn);
						// 隣接しているノードのみ統合する
						if ((dx <= 1) && (dy <= 1) && (dz <= 1)) {
							// contains keeps each node once, which also lets the scan end when no
							// new touching node turns up.
							if (!memo.contains(nn))
								memo.add(nn);
						}
					}
				}
			}

			if (memo.size() > 1)
				Node.MergeNode(memo);
		}
	}

	/**
	 * 骨格線を使って曲線が折れ曲がったようなエッジを抽出
	 */
	public void CutBendedEdge() {
		// At each tree leaf, builds the voxel path from the root and marks windows whose
		// SmoothnessFunc score exceeds 0.7 in a CutEdge window; it reads tree flags and
		// predecessors, so Dijkstra must have run.
		IJ.log("\nstart CutBendedEdge\n");
		short[][] ProcessData = new short[depth][height * width];

		java.util.Stack<Node> stack = new java.util.Stack<Node>();
		java.util.Stack<Node> Nstack = new java.util.Stack<Node>();
		java.util.Stack<Edge> Estack = new java.util.Stack<Edge>();
		java.util.Stack<Short> Dstack = new java.util.Stack<Short>();
		short depth = 0;
		// 未訪問にする
		for (int i = 0; i < nodelist.size(); i++)
			nodelist.get(i).SetVisited(false);

		// ROOTノードより深さの数えかたを始める
		stack.push(RootNode);
		Dstack.push(depth);

		while (stack.empty() == false) {
			Node n = stack.pop();

			depth = (short) (Dstack.pop().shortValue() + 1);
			n.SetVisited(true);

			/*
			 * Estack,Nstackの大きさをdepthにあわせる
			 */
			while (Nstack.size() > (depth - 1)) {
				Nstack.pop();
				Estack.pop();
			}

			/*
			 * 深さ優先探索では親ノードはひとつだけなのでこれでいい
			 * いつスタックからポップされるかわからないのでノードにも深さを入れる
			 */
			Nstack.push(n);

			if (n.GetFrom() != null) {
				Edge e = new Edge(n, n.GetFrom());
				// n.CheckIncludedEdgeは参照を返すので変更可能
				Estack.push(n.CheckIncludedEdge(e));

			}

			/*
			 * 隣接するノードを調べる
			 */

			boolean noadjacent = true;
			for (int i = 0; i < n.GetConnectedNodeSize(); i++) {
				// 一度も訪れてなくて木となるエッジでつながっているノードを探す
				Node nn = n.GetConnectedNode(i);
				Edge e = n.GetConnectedEdge(i);
				if (!nn.GetVisited() && e.GetIncludedTree()) {
					noadjacent = false;
					stack.push(n.GetConnectedNode(i));
					Dstack.push(depth);
				}
			}
			/*
			 * 葉の位置にいる場合
			 */
			if (noadjacent == true ) {
				// 根から葉までの点列を順に並べる
				ArrayList<Point3D> nlist = new ArrayList<Point3D>();
				for (int m = 0; m < Estack.size(); m++) {

					Node nd = Nstack.get(m);
					Edge ed = Estack.get(m);
					
					// Each path node's coordinate comes before the voxels of its edge to the next
					// node.
					nlist.add(nd.GetCoordinate());
					// Each edge's voxels are appended starting from the end nearer to its node,
					// which keeps the point list ordered from root to leaf. An edge between two
					// adjacent nodes has no voxels.
					if(ed.GetCoordinateListSize() == 0 || Point3D.Distance(nd.GetCoordinate(), ed.GetCoordinateList(0)) <=
							Point3D.Distance(nd.GetCoordinate(), ed.GetCoordinateList(ed.GetCoordinateListSize()-1))){
						for(int i =0;i<ed.GetCoordinateListSize();i++)
							nlist.add(ed.GetCoordinateList(i));
					}else{
						for(int i = ed.GetCoordinateListSize()-1;i>=0;i--)
							nlist.add(ed.GetCoordinateList(i));
					}
				}
				
				IJ.log("point size :\t"+nlist.size());
				
				// Windows hold 30 points and start every 30 / 5 = 6 points while a full window
				// fits; 70 points give starts 0, 6, ..., 36, seven windows. A path of 30 points or
				// fewer is never tested.
				int cnt = 3;
				int windownum = 30;
				
				double prSmooth = 0.0;
				double CurSmooth = 0.0;
				
				int th = 0;
				for(int i = th;i<nlist.size() - windownum;i+=windownum/5){
					ArrayList<Point3D> list = new ArrayList<Point3D>();
					for(int j =0;j<windownum;j++)
					{
						if(j+i<nlist.size())
							list.add(nlist.get(i+j));
					}
					
					// The log line shows the previous window's score, not the one just computed.
					prSmooth = CurSmooth;
					CurSmooth = SmoothnessFunc(list, cnt);
					IJ.log(""+list.get(0).GetX()+"\t"+list.get(0).GetY()+"\t"+list.get(0).GetZ()+"\t"+i+"\t"+prSmooth);
					// The window starting at 0 is never marked because of i > 1.
					if (CurSmooth > 0.7 && i>1)
						for(int j =0;j<list.size();j++){
							int x = list.get(j).GetX();
							int y = list.get(j).GetY();
							int z = list.get(j).GetZ();
							ProcessData[z][y * width + x] = 255;
						}
				}
			}
		}



		ImageStack stack02 = new ImageStack(width, height);
		for (int i = 0; i < this.depth; i++)
			stack02.addSlice(null, ProcessData[i]);

		ImagePlus egmap02 = new ImagePlus("CutEdge", stack02);
		egmap02.show();

	}

	/**
	 * 点列をCnt個に区切り、区切り点ごとのベクトル差の大きさの和を点数で割った値を返す
	 */
	private double SmoothnessFunc(ArrayList<Point3D> nlist,int Cnt) {
		
		// Steps through the points th = size / Cnt apart, summing the length of Point3D.VectorDif
		// over triples spaced th apart, the last ending at the final point, then divides by the
		// point count. For 30 points and Cnt 3, th is 10 and the triples are (0,10,20) and
		// (10,20,29). Fewer points than Cnt return 0, which also keeps th above 0.
		if(nlist.size()<Cnt){
			IJ.log("nlist size < partitions size.return 0.0");
			return 0.0;
		}
			
		double Smoothness = 0.0;
		int th = nlist.size()/Cnt;
		for(int i = th;i<nlist.size();i+=th)
		{
			if(i+th<nlist.size())
				Smoothness += Point3D.Distance(new Point3D(0,0,0), Point3D.VectorDif(
						nlist.get(i-th),nlist.get(i),nlist.get(i+th)));
			else
				Smoothness += Point3D.Distance(new Point3D(0,0,0), Point3D.VectorDif(
						nlist.get(i-th),nlist.get(i),nlist.get(nlist.size()-1)));
		}
		return Smoothness / nlist.size();
	}

}
