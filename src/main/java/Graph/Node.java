/*
 * Models a vertex of a 3D graph at integer voxel coordinates, whose identity comes only from those
 * coordinates through equals and hashCode. Each node keeps neighbour nodes and their edges in two
 * lists, which printing and merging pair by index. It also carries scratch fields (distance from
 * root, total length, weight, visited, done, From) that path searches set and read. AddEdge
 * settles two edges that CheckConnectedLoopNode matches by keeping the one CompEdgeWeight returns,
 * and MergeNode collapses a group of nodes onto the member nearest their centroid.
 */
package Graph;

import ij.IJ;

import java.util.ArrayList;

public class Node
{
    private boolean included_tree;
    //各頂点が持つ情報、座標情報
    private Point3D coordinate;
    //頂点の種類
    public static final byte ROOT = 1, END_POINT = 2, JUNCTION = 3;//0はjunctioningかendingか迷ったものに利用する
    /**
     * Holds ROOT, END_POINT, JUNCTION or 0 for undecided; SetType keeps it within 0 to 3.
     */
    private byte type;
    /**
     * MergedNode lists the other members of the group this node was merged with; ConnectedNode
     * holds neighbours, with no two at the same coordinates.
     */
    private ArrayList<Node> MergedNode,
        ConnectedNode;
    /**
     * Edge i is expected to belong to neighbour i, because PrintConnectedNodeList and MergeNode
     * read both lists with the same index.
     */
    private ArrayList<Edge> ConnectedEdge;
    private double Radius;
    private double TotalLength;
    private double DistFromRoot;
    private boolean done = false;
    private Node From = null;
    private boolean visited = false;
    private boolean merged;
    private float TotalVesselResistance = 0;
    private double TotalWeight = 0;

    
    /**
     * TotalLength and DistFromRoot start at Double.MAX_VALUE, so any real distance compares
     * smaller.
     */
    public Node(int x, int y, int z)//type不明
    {
        this.coordinate = new Point3D(x, y, z);
        this.type = 0;
        this.MergedNode = new ArrayList();
        this.ConnectedNode = new ArrayList();
        this.ConnectedEdge = new ArrayList();
        this.TotalLength = Double.MAX_VALUE;
        this.DistFromRoot = Double.MAX_VALUE;
        this.merged = false;
        this.included_tree = false;
    }

    /**
     * Unlike the other constructor, this one leaves TotalLength and DistFromRoot at 0.0; Radius
     * starts at 0.0 in both.
     */
    public Node(int x, int y, int z, byte type)
    {
        this.coordinate = new Point3D(x, y, z);
        this.type = type;
        this.MergedNode = new ArrayList();
        this.ConnectedNode = new ArrayList();
        this.ConnectedEdge = new ArrayList();
        this.merged = false;
        this.included_tree = false;
    }

    public void SetIncludedTree(boolean included_tree)
    {
        this.included_tree = included_tree;
    }

    public boolean GetIncludedTree()
    {
        return this.included_tree;
    }

    public void SetMerged(boolean merged)
    {
        this.merged = merged;
    }

    public boolean GetMerged()
    {
        return this.merged;
    }

    public void AddMergedNode(Node node)
    {
        this.MergedNode.add(node);
    }

    public Node GetMergedNode(int index)
    {
        return this.MergedNode.get(index);
    }

    public int GetMergedNodeSize()
    {
        return this.MergedNode.size();
    }

    public void SetRadius(double radius)
    {
        this.Radius = radius;
    }

    public double GetRadius()
    {
        return this.Radius;
    }

    public void SetTotalVesselResistance(float totalvr)
    {
        this.TotalVesselResistance = totalvr;
    }

    public float GetTotalVesselResistance()
    {
        return this.TotalVesselResistance;
    }

    public int GetConnectedNodeSize()
    {
        return this.ConnectedNode.size();
    }

    public Node GetConnectedNode(int i)
    {
        return this.ConnectedNode.get(i);
    }

    public Edge GetConnectedEdge(int i)
    {
        return this.ConnectedEdge.get(i);
    }

    /**
     * Returns the first stored edge that CheckConnectedLoopNode matches against the given one, or
     * null if none does.
     */
    public Edge CheckIncludedEdge(Edge edge)
    {
        for (int i = 0; i < this.ConnectedEdge.size(); i++)
        {
            if (this.ConnectedEdge.get(i).CheckConnectedLoopNode(edge))
            {
                return this.ConnectedEdge.get(i);
            }
        }
        return null;
    }

    /**
     * Matching is by coordinates, so the stored instance is returned, which may be a different
     * object from the argument.
     */
    public Node CheckIncludedNode(Node node)
    {
        for (int i = 0; i < this.ConnectedNode.size(); i++)
        {
            if (this.ConnectedNode.get(i).equals(node))
            {
                return this.ConnectedNode.get(i);
            }
        }
        return null;
    }

    /**
     * contains uses equals, so a second node at the same coordinates is refused and false is
     * returned.
     */
    public boolean AddNode(Node node)
    {
        if (this.ConnectedNode.contains(node))
        {
            return false;
        }
        this.ConnectedNode.add(node);
        return true;
    }

    /**
     * Removes the first neighbour at the same coordinates; the edge list is not touched.
     */
    public boolean RemoveNode(Node node)
    {
        if (this.ConnectedNode.contains(node))
        {
            this.ConnectedNode.remove(node);
            return true;
        }
        return false;
    }

    /**
     * An out-of-range index returns false instead of throwing.
     */
    public boolean RemoveNode(int index)
    {
        if (index < this.ConnectedNode.size() && index >= 0)
        {
            this.ConnectedNode.remove(index);
            return true;
        }
        return false;
    }

    /**
     * Returns true when the edge ends up stored, either appended or put in place of a matching
     * edge.
     */
    public boolean AddEdge(Edge edge)
    {
        if (this.ConnectedEdge.contains(edge))
        {
            return false;
        }
        for (int i = 0; i < this.ConnectedEdge.size(); i++)
        {
            if (this.ConnectedEdge.get(i).CheckConnectedLoopNode(edge))
            {
                Edge replace = this.ConnectedEdge.get(i).CompEdgeWeight(edge);
                // The existing edge won. The new edge is flagged out of the tree and not added,
                // and the method returns false.
                if (replace.equals(this.ConnectedEdge.get(i)))
                {
                    edge.SetIncludedTree(false);
                    return false;
                }
                // The losing existing edge is flagged out of the tree, and the winner is written
                // back at the same index i, so its position still pairs with ConnectedNode.
                this.ConnectedEdge.get(i).SetIncludedTree(false);
                this.ConnectedEdge.remove(i);
                this.ConnectedEdge.add(i, replace);
                return true;
            }
        }
        this.ConnectedEdge.add(edge);
        return true;
    }

    public boolean RemoveEdge(Edge edge)
    {
        if (this.ConnectedEdge.contains(edge))
        {
            this.ConnectedEdge.remove(edge);
            return true;
        }
        return false;
    }

    public boolean RemoveEdge(int index)
    {
        if (index < this.ConnectedEdge.size() && index >= 0)
        {
            this.ConnectedEdge.remove(index);
            return true;
        }
        return false;
    }

    public Point3D GetCoordinate()
    {
        return this.coordinate;
    }

    /**
     * Values outside 0 to 3 are refused and the type is left unchanged.
     */
    public boolean SetType(byte type)
    {
        if (type >= 0 && type <= 3)
        {
            this.type = type;
            return true;
        }
        return false;
    }

    public byte GetType()
    {
        return this.type;
    }

    public void SetTotalLength(double length)
    {
        this.TotalLength = length;
    }

    public double GetTotalLength()
    {
        return this.TotalLength;
    }

    public void SetTotalWeight(double weight)
    {
        this.TotalWeight = weight;
    }

    public double GetTotalWeight()
    {
        return this.TotalWeight;
    }

    public void SetDistFromRoot(double dist)
    {
        this.DistFromRoot = dist;
    }

    public double GetDistFromRoot()
    {
        return this.DistFromRoot;
    }

    public void SetDone(boolean _done)
    {
        this.done = _done;
    }

    public boolean GetDone()
    {
        return this.done;
    }

    public void SetVisited(boolean bool)
    {
        this.visited = bool;
    }

    public boolean GetVisited()
    {
        return this.visited;
    }

    public void SetFrom(Node from)
    {
        this.From = from;
    }

    public Node GetFrom()
    {
        return this.From;
    }

    public void PrintDistAndRad()
    {
        String info = null;
        // For type 0 none of these branches runs, so info stays null and the logged line starts
        // with the text null.
        if (this.type == ROOT)
        {
            info = "ROOT:      ";
        }
        if (this.type == END_POINT)
        {
            info = "END_POINT: ";
        }
        if (this.type == JUNCTION)
        {
            info = "JUNCTION:  ";
        }
        IJ.log(info + "\t" + this.toString() + "\t" + this.DistFromRoot + "\t" + this.Radius);
    }

    public void PrintConnectedNodeList()
    {
        String info = null;
        // The print is skipped when the lists differ in length, since the loop below reads them
        // pairwise.
        if (this.ConnectedNode.size() != this.ConnectedEdge.size())
        {
            IJ.log("different number of Node and Edge");
            return;
        }
        if (this.type == ROOT)
        {
            info = "ROOT:      " + this.toString();
        }
        if (this.type == END_POINT)
        {
            info = "END_POINT: " + this.toString();
        }
        if (this.type == JUNCTION)
        {
            info = "JUNCTION:  " + this.toString();
        }
        for (int i = 0; i < this.ConnectedNode.size(); i++)
        {
            info += "\t->\t" + this.ConnectedNode.get(i) + this.ConnectedEdge.get(i);
        }
        IJ.log(info);
    }

    //座標が等しいNodeを同一とみなす
    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (obj == null || this.getClass() != obj.getClass())
        {
            return false;
        }
        Node other = (Node) obj;
        // Two nodes are equal when their Point3D coordinates are equal, whatever their type, edges
        // or flags.
        return this.coordinate.equals(other.coordinate);
    }

    //equals()と同時にoverrideする必要がある
    @Override
    public int hashCode()
    {
        int hash = 7;
        // Uses only the coordinate, in step with equals, so equal nodes hash alike in hash-based
        // collections.
        hash = 47 * hash + (this.coordinate != null ? this.coordinate.hashCode() : 0);
        return hash;
    }

    @Override
    public String toString()
    {
        return "" + this.coordinate;
    }

    /*
     * CalcAngle(Node a, Node b, Node c)
     * ベクトルa->bとb->cのなす角を度で返す
     */
    public static float CalcAngle(Node a, Node b, Node c)
    {
        // The angle is measured between the directions a to b and b to c, so a straight run gives
        // 0. For a=(0,0,0), b=(1,0,0), c=(2,0,0) the dot product is 1 over a length product of 1,
        // and acos(1) gives 0; with c=(1,1,0) the dot product is 0 and the result is 90.
        double[] vec_a = new double[3], vec_b = new double[3];
        float cross, angle;

        vec_a[0] = b.coordinate.GetX() - a.coordinate.GetX();
        vec_a[1] = b.coordinate.GetY() - a.coordinate.GetY();
        vec_a[2] = b.coordinate.GetZ() - a.coordinate.GetZ();
        vec_b[0] = c.coordinate.GetX() - b.coordinate.GetX();
        vec_b[1] = c.coordinate.GetY() - b.coordinate.GetY();
        vec_b[2] = c.coordinate.GetZ() - b.coordinate.GetZ();
        // cross holds the product of the two vector lengths; if a equals b or b equals c it is 0,
        // the division is 0/0, and the angle is NaN.
        cross = (float) Math.sqrt((vec_a[0] * vec_a[0] + vec_a[1] * vec_a[1] + vec_a[2] * vec_a[2])
                * (vec_b[0] * vec_b[0] + vec_b[1] * vec_b[1] + vec_b[2] * vec_b[2]));

        angle = (float) (180 / Math.PI * (float) Math.acos((float) (vec_a[0] * vec_b[0] + vec_a[1] * vec_b[1] + vec_a[2] * vec_b[2]) / cross)); // 1[rad] = 57.3[deg]

        return angle;
    }

    /**
     * Collapses the group ResNodeList onto one representative member and always returns true. The
     * list must not be empty: for an empty list the averages become NaN and get(0) below throws
     * IndexOutOfBoundsException.
     */
    public static boolean MergeNode(ArrayList<Node> ResNodeList)
    {
        double x = 0.0, y = 0.0, z = 0.0;
        Node MinNode;
        int index = 0;
        ArrayList<Node> MergedNodeNeighbor = new ArrayList();
        ArrayList<Edge> MergedNodeNeighborEdge = new ArrayList();

        //ある部分を構成するNodeの座標の平均値が代表点の暫定
        for (int i = 0; i < ResNodeList.size(); i++)
        {
            x += ResNodeList.get(i).GetCoordinate().GetX();
            y += ResNodeList.get(i).GetCoordinate().GetY();
            z += ResNodeList.get(i).GetCoordinate().GetZ();
        }
        // Example: members (0,0,0), (2,0,0) and (4,0,0) average to (2,0,0).
        x = x / ResNodeList.size();
        y = y / ResNodeList.size();
        z = z / ResNodeList.size();

        double DistMin = Double.MAX_VALUE, val;
        //上で暫定した代表点のもっとも近いNodeを再探索、それを新たな代表点とする
        for (int i = 0; i < ResNodeList.size(); i++)
        {
            double dx = x - ResNodeList.get(i).GetCoordinate().GetX();
            double dy = y - ResNodeList.get(i).GetCoordinate().GetY();
            double dz = z - ResNodeList.get(i).GetCoordinate().GetZ();
            val = dx * dx + dy * dy + dz * dz;
            // The strict comparison keeps the earliest member on ties; in the example the middle
            // node, at distance 0, becomes the representative.
            if (DistMin > val)
            {
                DistMin = val;
                index = i;
            }
        }
        //新たな代表点
        MinNode = ResNodeList.get(index);

        float Length;
        Node i;

        //代表点以外の点はすべて消去、その点に接続されていた点はすべて代表点と新たにつなげる
        for (int k = 0; k < ResNodeList.size(); k++)
        {
            //ある部分を構成するノード
            i = ResNodeList.get(k);
            // Length is how far this member lies from the representative, and 0 for the
            // representative itself.
            Length = (float) Point3D.Distance(i.GetCoordinate(), MinNode.GetCoordinate());
            for (int l = 0; l < i.GetConnectedNodeSize(); l++)
            {
                //そのノードに接続されているノード
                Node go = i.GetConnectedNode(l);
                //そのノードに接続されているエッジ
                Edge edge = i.GetConnectedEdge(l);
                //元々結んでいたNodeが同じ部分を構成していないなら、そのNodeをMergedNodeNeighbor、接続しているEdgeをMergedNodeNeighborEdgeに保存する。
                if (!ResNodeList.contains(go))
                {
                    MergedNodeNeighbor.add(go);
                    MergedNodeNeighborEdge.add(edge);
                    edge.SetLength(edge.GetLength() + Length);
                }
            }
        }

        //接続を消去、Node、Edgeの削除は実際には行わない
        for (int k = 0; k < ResNodeList.size(); k++)
        {
            i = ResNodeList.get(k);
            // The edge and node at index 0 are removed together, so both lists shrink in step; the
            // representative is cleared too and rebuilt below.
            while (i.GetConnectedNodeSize() > 0)
            {
                i.RemoveEdge(0);
                i.RemoveNode(0);
            }
        }

        //代表点と新たに接続する
        for (int k = 0; k < MergedNodeNeighbor.size(); k++)
        {
            Node go = MergedNodeNeighbor.get(k);
            Edge edge = MergedNodeNeighborEdge.get(k);
            // Only the outside neighbour's first link into the group is removed, together with the
            // edge at the same index, before the loop stops.
            for (int l = 0; l < go.GetConnectedNodeSize(); l++)
            {
                if (ResNodeList.contains(go.GetConnectedNode(l)))
                {
                    go.RemoveNode(l);
                    go.RemoveEdge(l);
                    break;
                }
            }
            // The edge goes to ChangeConnectedNode with the neighbour and the representative, then
            // is added on both sides. AddNode ignores a neighbour already present at those
            // coordinates, and AddEdge may keep one edge of a matching pair and flag the other out
            // of the tree.
            edge.ChangeConnectedNode(go, MinNode);
            MinNode.AddNode(go);
            MinNode.AddEdge(edge);

            go.AddNode(MinNode);
            go.AddEdge(edge);
        }

        // Every member, the representative included, is marked merged and records all other
        // members, so each MergedNode list ends up holding size - 1 nodes.
        for (int k = 0; k < ResNodeList.size(); k++)
        {
            ResNodeList.get(k).SetMerged(true);
            for (int l = 0; l < ResNodeList.size(); l++)
            {
                if (k != l)
                {
                    ResNodeList.get(k).AddMergedNode(ResNodeList.get(l));
                }
            }
        }

        return true;
    }

}
