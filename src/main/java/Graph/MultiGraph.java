/*
 * Turns a 3D skeleton volume into a graph of Node and Edge objects. The constructor first labels
 * each skeleton voxel in GraphData by how many 26-neighbours it has, creating a node for every end
 * or junction voxel. It then picks one root node near each given root point, and finally calls
 * MakeGraph. MakeGraph traces the path voxels between nodes into edges that carry a path length
 * and voxel coordinates, marking voxels in VisitedPoint so that later traces skip them, and then
 * merges junctions that touch each other. Labelling has to finish before root search and tracing,
 * since both read GraphData.
 */
package Graph;

import ij.IJ;

import java.util.ArrayList;

/**
 * Builds a node/edge graph from a labelled 3D skeleton. Voxels are indexed [z][y * width + x].
 */
public class MultiGraph {
	// コンストラクタ用変数
	private ArrayList<Node> RootNodeList = new ArrayList<Node>();
	final boolean DEBUG = false;
	// 構造体変数
	private ArrayList<Node> nodelist = new ArrayList<Node>();
	private ArrayList<Edge> edgelist = new ArrayList<Edge>();
	private int width, height, depth;
	/**
	 * Per-voxel label, indexed like Skeleton: 0 off the skeleton, otherwise one of the three
	 * constants below.
	 */
	private short[][] GraphData;
	/**
	 * Set for a node's own voxel when tracing starts from that node, and for each path voxel as it
	 * is added to an edge; it is never cleared.
	 */
	private boolean[][] VisitedPoint;

	// ボクセル定義
	private static final short EDGE_POINT = 64;
	/**
	 * These voxel labels are separate from the Node type constants that are passed when nodes are
	 * created.
	 */
	private static final short JUNCTION_POINT = 128;
	private static final short END_POINT = 255;

	/**
	 * Any nonzero Skeleton value counts as skeleton. An empty rootpointlist gives no root nodes,
	 * but the graph is still built.
	 */
	public MultiGraph(short[][] Skeleton, int srcWidth, int srcHeight,
			int srcDepth, ArrayList<Point3D> rootpointlist) {
		width = srcWidth;
		height = srcHeight;
		depth = srcDepth;
		int start_point_x, start_point_y, start_point_z;
		boolean find_start_point = false;

		GraphData = new short[depth][width * height];
		VisitedPoint = new boolean[depth][width * height];

		// 1度ラべリング
		for (int k = 0; k < width; ++k) {
			// Because x is the outermost loop, nodes enter nodelist ordered by x, then y, then z,
			// and MakeGraph and MergeNode later visit them in that order.
			for (int j = 0; j < height; ++j) {
				for (int i = 0; i < depth; ++i) {
					// 骨格が表すピクセルなら
					if (Skeleton[i][j * width + k] != 0) {
						int cnt = 0;
						for (int z = -1; z <= 1; ++z)
							for (int y = -1; y <= 1; ++y)
								for (int x = -1; x <= 1; ++x)
									if (k + x >= 0 && k + x < width && j + y >= 0
											&& j + y < height && i + z >= 0
											&& i + z < depth) {
										if ((x != 0 || y != 0 || z != 0)
												&& Skeleton[i + z][(j + y)
														* width + k + x] != 0) {
											cnt = cnt + 1;
										}
									}
						// cnt is the number of nonzero 26-neighbours inside the volume. Exactly 2
						// means a path voxel and 1 means an end. Anything else, including 0 for an
						// isolated voxel, becomes a junction node.
						if (cnt == 2) {
							GraphData[i][j * width + k] = EDGE_POINT;
						} else if (cnt == 1) {
							nodelist.add(new Node(k, j, i, Node.END_POINT));
							GraphData[i][j * width + k] = END_POINT;
						} else {
							nodelist
									.add(new Node(k, j, i,
											Node.JUNCTION));
							GraphData[i][j * width + k] = JUNCTION_POINT;
						}
					}
				}
			}
		}

		// 各ルート点の近傍からルートノードを探索
		for (int k = 0; k < rootpointlist.size(); k++) {

			int mini = 0;
			int minj = 0;
			int mink = 0;
			// Starting at MAX_VALUE lets the first candidate found always set the minimum.
			int min = Integer.MAX_VALUE;
			find_start_point = false;

			start_point_x = rootpointlist.get(k).GetX();
			start_point_y = rootpointlist.get(k).GetY();
			start_point_z = rootpointlist.get(k).GetZ();

			// Searches a cube of ±5 voxels around the root point and keeps the end point with the
			// smallest Manhattan distance. Among equal distances the first one found wins.
			for (int i = -5; i <= 5; i++)
				for (int j = -5; j <= 5; j++)
					for (int s = -5; s <= 5; s++)
						if (start_point_x + i >= 0
								&& start_point_x + i < width
								&& start_point_y + j >= 0
								&& start_point_y + j < height
								&& start_point_z + s >= 0
								&& start_point_z + s < depth) {
							if (GraphData[start_point_z + s]
									[(start_point_y + j) * width
											+ start_point_x + i] == END_POINT) {
								if (min > Math.abs(i) + Math.abs(j)
										+ Math.abs(s)) {
									min = Math.abs(i) + Math.abs(j)
											+ Math.abs(s);
									mini = i;
									minj = j;
									mink = s;
									find_start_point = true;
								}
							}
						}
			// 始点が見つからなかった
			if (!find_start_point) {
				// Second pass, used when no end voxel lies in the cube: the nearest path voxel is
				// taken by the same Manhattan rule.
				min = Integer.MAX_VALUE;
				for (int i = -5; i <= 5; i++)
					for (int j = -5; j <= 5; j++)
						for (int s = -5; s <= 5; s++)
							if (start_point_x + i >= 0
									&& start_point_x + i < width
									&& start_point_y + j >= 0
									&& start_point_y + j < height
									&& start_point_z + s >= 0
									&& start_point_z + s < depth) {
								if (GraphData[start_point_z + s]
										[(start_point_y + j) * width
												+ start_point_x + i] == EDGE_POINT) {
									if (min > Math.abs(i) + Math.abs(j)
											+ Math.abs(s)) {
										min = Math.abs(i) + Math.abs(j)
												+ Math.abs(s);
										mini = i;
										minj = j;
										mink = s;
										find_start_point = true;
									}
								}
							}
				// 代理始点から始める
				if (find_start_point) {
					// The chosen path voxel is relabelled as a junction and given its own node.
					// The loop below can then make it the root, and tracing treats it as a branch
					// point that splits that path in two.
					GraphData[start_point_z + mink][(start_point_y + minj)
							* width + start_point_x + mini] = JUNCTION_POINT;
					nodelist.add(new Node((start_point_x + mini),
							(start_point_y + minj), (start_point_z + mink),
							Node.JUNCTION));
				}

			}

			// Returning here skips MakeGraph, so no edges are built. Roots found for earlier
			// points remain in RootNodeList.
			if (!find_start_point) {
				IJ.error("Not found Root Node");
				return;
			}

			// Converts the chosen offset to absolute coordinates.
			start_point_x = (start_point_x + mini);
			start_point_y = (start_point_y + minj);
			start_point_z = (start_point_z + mink);

			// 始点ノードのタイプを変更
			for (int i = 0; i < nodelist.size(); ++i) {
				Node n = nodelist.get(i);
				if (n.GetCoordinate().equals(
						new Point3D(start_point_x, start_point_y,
								start_point_z))) {
					n.SetType(Node.ROOT);
					RootNodeList.add(n);
				}
			}
		}// for k

		// ラべリングしたパスをグラフ化
		MakeGraph();

	}

	/**
	 * Edges must exist before merging, because MergeNode walks the connected-node lists.
	 */
	private void MakeGraph() {

		// 各ノードの隣接をチェック
		for (int i = 0; i < nodelist.size(); ++i) {
			// Every node is traced here in nodelist order, including root nodes and any node added
			// for a fallback root.
			SearchConnectedNode(nodelist.get(i));
		}

		// 近接する分岐ノードをマージする
		IJ.log("\nStart Merge\n\n");
		MergeNode();

	}

	/**
	 * Traces every unvisited path that leaves node n and records one edge per path. Node voxels
	 * are marked visited too, so a node processed later does not build a second edge to an
	 * adjacent node voxel.
	 */
	private void SearchConnectedNode(Node n) {
		// 隣接を張ると決定した端点ノードに対して隣接辺を張る
		int crt_x, crt_y, crt_z;
		// 一時保存用に取得
		crt_x = n.GetCoordinate().GetX();
		crt_y = n.GetCoordinate().GetY();
		crt_z = n.GetCoordinate().GetZ();

		VisitedPoint[crt_z][crt_y * width
				+ crt_x] = true;

		for (int i = -1; i <= 1; i++)
			for (int j = -1; j <= 1; j++)
				for (int k = -1; k <= 1; k++)
					if (crt_x + i >= 0 && crt_x + i < width && crt_y + j >= 0
							&& crt_y + j < height && crt_z + k >= 0
							&& crt_z + k < depth) {
						// The && binds only to the path-voxel alternative, so the centre offset is
						// kept out by the visited mark set just above. Any unvisited labelled
						// neighbour starts a new edge.
						if ((i != 0 || j != 0 || k != 0)
								&& (GraphData[crt_z + k]
										[(crt_y + j)
												* width
												+ crt_x + i] == EDGE_POINT && !(VisitedPoint[crt_z + k]
										[(crt_y + j)
												* width + crt_x
												+ i]))
								|| (GraphData[crt_z + k]
										[(crt_y + j)
												* width
												+ crt_x + i] == JUNCTION_POINT && !(VisitedPoint[crt_z + k]
										[(crt_y + j)
												* width + crt_x
												+ i]))
								|| (GraphData[crt_z + k]
										[(crt_y + j)
												* width
												+ crt_x + i] == END_POINT && !(VisitedPoint[crt_z + k]
										[(crt_y + j)
												* width + crt_x
												+ i]))) {
							float length = 0;
							// 開始ノードの隣接点
							int adj_x = crt_x + i, adj_y = crt_y + j, adj_z = crt_z
									+ k;
							// 辺の長さを取得し，Point3Dの配列を取得
							length = (float) Math.sqrt(Math.abs(i)
									+ Math.abs(j) + Math.abs(k));
							boolean flag;
							// 開始ノードに隣接しているか
							boolean found_start;
							int bk_adj_x = 0, bk_adj_y = 0, bk_adj_z = 0;
							Edge e = new Edge();
							// Follows path voxels until a junction or end voxel is reached. If the
							// neighbour is already a node, the edge has no coordinates and only
							// the single step length.
							while (GraphData[adj_z][adj_y * width
									+ adj_x] == EDGE_POINT) {
								// flag stops all three neighbour loops at the first move, so each
								// pass takes one step and the scan order decides between several
								// candidates.
								flag = false;
								found_start = false;
								// 枝を構成する点を登録
								e.AddCoordinateList(new Point3D(adj_x, adj_y,
										adj_z));
								// 訪問済み登録
								VisitedPoint[adj_z][adj_y * width
										+ adj_x] = true;
								// 次の点を探索し，辺の長さを更新
								for (int u = -1; u <= 1 && !flag; u++)
									for (int w = -1; w <= 1 && !flag; w++)
										for (int v = -1; v <= 1 && !flag; v++)
											if (adj_x + u >= 0
													&& adj_x + u < width
													&& adj_y + w >= 0
													&& adj_y + w < height
													&& adj_z + v >= 0
													&& adj_z + v < depth
													&& !(u == 0 && w == 0 && v == 0)) {
												if (GraphData[adj_z + v]
														[(adj_y + w)
																* width
																+ adj_x + u] == EDGE_POINT
														&& !(VisitedPoint[adj_z
																+ v]
																[(adj_y + w)
																		* width
																		+ adj_x
																		+ u])) {
													// Each move adds its step length, including the last
													// step onto the end node. Example: with the start
													// node at (0,0,0), path voxels (1,0,0) and (2,1,0),
													// and a junction at (3,2,0), the length is 1 + √2 +
													// √2 ≈ 3.83 and the edge holds the two path voxels.
													length = (float) (length + Math
															.sqrt(Math.abs(u)
																	+ Math
																			.abs(w)
																	+ Math
																			.abs(v)));
													adj_x = adj_x + u;
													adj_y = adj_y + w;
													adj_z = adj_z + v;
													flag = true;
												} else if ((GraphData[adj_z
														+ v]
														[(adj_y + w)
																* width
																+ adj_x + u] == JUNCTION_POINT || GraphData[adj_z
														+ v]
														[(adj_y + w)
																* width
																+ adj_x + u] == END_POINT)
														&& !(adj_x + u == crt_x
																&& adj_y + w == crt_y && adj_z
																+ v == crt_z)) {
													length = (float) (length + Math
															.sqrt(Math.abs(u)
																	+ Math
																			.abs(w)
																	+ Math
																			.abs(v)));
													adj_x = adj_x + u;
													adj_y = adj_y + w;
													adj_z = adj_z + v;
													flag = true;
												} else if ((GraphData[adj_z + v]
														[(adj_y + w)
																* width
																+ adj_x + u] == JUNCTION_POINT || GraphData[adj_z
														+ v]
														[(adj_y + w)
																* width
																+ adj_x + u] == END_POINT)
														&& (adj_x + u == crt_x
																&& adj_y + w == crt_y && adj_z
																+ v == crt_z)) {
													// Reaching the start node is only recorded, not
													// taken. Any unvisited path voxel or other node
													// anywhere in the neighbourhood is therefore
													// preferred, and the trace steps back into its
													// start, closing a loop edge, only when nothing else
													// is adjacent.
													found_start = true;
													bk_adj_x = u;
													bk_adj_y = w;
													bk_adj_z = v;
												}
											}
								// 次の点がなく開始ノードに隣接していれば開始ノードへ戻る
								if (!flag && found_start) {
									adj_x = adj_x + bk_adj_x;
									adj_y = adj_y + bk_adj_y;
									adj_z = adj_z + bk_adj_z;
								}

							}
							// 分岐点もしくは端点を発見したらノード間の距離を始点に登録
							Node endnode = null;
							if (GraphData[adj_z][adj_y * width
									+ adj_x] == JUNCTION_POINT
									|| GraphData[adj_z][adj_y * width
											+ adj_x] == END_POINT) {
								// Each junction or end voxel got its node in the constructor at
								// the same time as its label, so this lookup is by coordinate over
								// the whole nodelist.
								for (int l = 0; l < nodelist.size(); l++) {
									if (nodelist.get(l).GetCoordinate().equals(
											new Point3D(adj_x, adj_y, adj_z))) {
										endnode = nodelist.get(l);
										break;
									}
								}
								// Both branches register the edge on n and endnode. Only when
								// AddNode returns true is n also added to endnode's neighbours.
								if (!n.AddNode(endnode)) {
									// ChangeConnectedNode also sets the straight-line distance
									// between the two nodes. Edge's weight functions compare that
									// distance with the traced length set here.
									edgelist.add(e);
									edgelist.get(edgelist.size() - 1)
											.ChangeConnectedNode(n, endnode);
									edgelist.get(edgelist.size() - 1)
											.SetLength(length);
									n.AddEdge(edgelist.get(edgelist.size() - 1));
									endnode.AddEdge(edgelist.get(edgelist
											.size() - 1));
								} else {
									edgelist.add(e);
									edgelist.get(edgelist.size() - 1)
											.ChangeConnectedNode(n, endnode);
									edgelist.get(edgelist.size() - 1)
											.SetLength(length);
									n.AddEdge(edgelist.get(edgelist.size() - 1));
									endnode.AddNode(n);
									endnode.AddEdge(edgelist.get(edgelist
											.size() - 1));
								}
							}
						}
					}
	}

	/**
	 * Grows a group from each unmerged junction through 26-adjacent connected nodes. Nodes of any
	 * type can join the group, but only junctions are expanded further. Groups of two or more are
	 * merged.
	 */
	private void MergeNode() {
		for (int i = 0; i < nodelist.size(); ++i) {
			Node tmpn = nodelist.get(i);
			// 未マージの分岐ノードから，座標が隣接する分岐ノードを集めて統合
			if (tmpn.GetType() == Node.JUNCTION && !tmpn.GetMerged()) {
				int x, y, z;
				int ex, ey, ez;
				Node tmpn_1;
				// tmpmergenode grows while the j loop walks it, which gives a breadth-first
				// gather. The contains check keeps each node in it only once.
				ArrayList tmpmergenode = new ArrayList();
				tmpmergenode.add(tmpn);
				for (int j = 0; j < tmpmergenode.size(); ++j) {
					Node tmpn2 = (Node) tmpmergenode.get(j);
					// 3方向以上に分岐しているノードを対象とする
					if (tmpn2.GetType() == Node.JUNCTION) {
						x = tmpn2.GetCoordinate().GetX();
						y = tmpn2.GetCoordinate().GetY();
						z = tmpn2.GetCoordinate().GetZ();
						// 座標が隣接している接続ノードを追加
						for (int k = 0; k < tmpn2.GetConnectedNodeSize(); ++k) {
							tmpn_1 = tmpn2.GetConnectedNode(k);
							ex = tmpn_1.GetCoordinate().GetX();
							ey = tmpn_1.GetCoordinate().GetY();
							ez = tmpn_1.GetCoordinate().GetZ();
							// Nearness is judged by voxel coordinates, not by edge length: a
							// connected node joins the group only when it differs by at most 1 on
							// every axis.
							if (Math.abs(x - ex) <= 1 && Math.abs(y - ey) <= 1
									&& Math.abs(z - ez) <= 1) {
								if (!tmpmergenode.contains(tmpn_1)) {
									tmpmergenode.add(tmpn_1);
								}
							}
						}
					}
				}
				if (tmpmergenode.size() > 1) {
					Node.MergeNode(tmpmergenode);
				}
			}
		}
	}

	public void CompPortalHepaticVessel(Graph_2 portal, Graph_2 hepatic) {
	}

}
