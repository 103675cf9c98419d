/*
 * Holds a tree of graphs, where each graph owns a set of nodes and child graphs and tracks its
 * parent, its root and a tree UUID shared by every graph in the same tree. Adding or removing a
 * subgraph rewrites the root and tree ID across the moved subtree, and belongsToGraphTree compares
 * those IDs. Every structural change marks the graph and its root as having unbroadcast changes
 * and notifies listeners; broadcastChanges then walks all nodes of the root tree in dependency
 * order to pass change flags down. Lookups resolve dotted names through the tree, and the whole
 * graph is saved and loaded with XStream, optionally zipped and binary.
 */
package seed.minerva;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.binary.BinaryStreamReader;
import com.thoughtworks.xstream.io.binary.BinaryStreamWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * A graph contains the collection of nodes that are linked together to form the overall model.
 * Nodes are connected within a graph through their connection points, and graphs can contain
 * sub-graphs forming a graph tree.
 */
public class GraphImpl implements Graph {
  String name;
  Set<Node> nodes = new LinkedHashSet<Node>();
  /**
   * Null until this graph gains a child or is added under another graph; a lone graph with no
   * children keeps null, so belongsToGraphTree only accepts its own nodes.
   */
  UUID graphTreeID;
  Graph graphParent;
  /**
   * Starts as this graph and is rewritten by _addGraph and removeGraph; setChanged and the
   * traversals all work from here, so they cover the whole tree.
   */
  Graph root;
  Set<Graph> graphChildren = new LinkedHashSet<Graph>();
  ArrayList<GraphChangedListener> graphChangedListeners = new ArrayList<GraphChangedListener>();
  boolean enableListeners = true;
  /**
   * Set by setChanged on this graph and its root, cleared by broadcastChanges.
   */
  boolean hasNonBroadcastedChanges = false;



    public GraphImpl()
    {
        this(null, "Graph");
    }

    public GraphImpl(String name)
    {
        this(null, name);
    }

    /**
     * The root is set to this graph before parentGraph.add runs, so that call can overwrite it
     * with the parent's root.
     */
    public GraphImpl(Graph parentGraph, String name) {
        setName(name);
        this.root = this;
        if (parentGraph != null) {
            parentGraph.add(this);
        }
    }

    public String getName() {
      return name;
    }

    /**
     * Joins names from the root down with dots, e.g. root "Graph" with child "a" gives "Graph.a";
     * getNode and getGraph split on the same dots, which is why setName rejects them.
     */
    public String getPath() {
        return graphParent == null ? name : graphParent.getPath() + "." + name;
    }

    public void setName(String name) {
        if (name.indexOf(".") != -1) {
            throw new MinervaRuntimeException("Dot '.' not allowed in graph names.");
        }
        this.name = name;
    }

    public void addGraph(Graph... graphs) {
        for (Graph g : graphs) {
            _addGraph(g);
        }
    }

    /**
     * A graph can have only one parent, so a subgraph must be removed from its old parent first.
     * The new child and all of its descendants take this graph's root, and a tree ID is created
     * here if this graph has none, then pushed down recursively.
     */
    public void _addGraph(Graph graph) {
        if (((GraphImpl)graph).graphParent != null) {
            throw new MinervaRuntimeException("Can not add graph that is a subgraph of another graph.");
        }

        graphChildren.add(graph);
        ((GraphImpl)graph).graphParent = this;
        ((GraphImpl)graph).root = root;

        for (Graph g : graph.getAllSubgraphs()) {
            ((GraphImpl)g).root = root;
        }

        // Creating the ID lazily means the first child added fixes the tree ID for the whole tree.
        if (graphTreeID == null) {
            graphTreeID = UUID.randomUUID();
        }
        ((GraphImpl) graph).setGraphTreeID(graphTreeID);
        setChanged();
    }

    /**
     * The detached graph becomes the root of its own subtree. If it still has children it gets a
     * fresh UUID shared with them, otherwise its ID becomes null; either way its nodes stop
     * matching the old tree in belongsToGraphTree.
     */
    public void removeGraph(Graph graph) {
        GraphImpl graphImpl = (GraphImpl) graph;
        graphChildren.remove(graphImpl);
        graphImpl.graphParent=null;

        // change the graph tree id of graph child and any nodes it contains.
        if (graphImpl.graphChildren.size() > 0) {
            graphImpl.graphTreeID = UUID.randomUUID();

        // if it has a graph child, reset its graph tree id;
            for (Graph child : graphImpl.graphChildren) {
                ((GraphImpl)child).setGraphTreeID(graphImpl.graphTreeID);
            }
            for (Graph g : graph.getAllSubgraphs()) {
                ((GraphImpl)g).root = graph;
            }
        } else {
            graphImpl.graphTreeID = null;
        }
        graphImpl.root = graph;

        setChanged();


    }

    /**
     * Recurses so every descendant ends up with the same ID as this graph.
     */
    protected void setGraphTreeID(UUID uuid) {
        this.graphTreeID = uuid;
        for (Graph child : graphChildren) {
            ((GraphImpl)child).setGraphTreeID(uuid);
        }
    }

    public UUID getGraphTreeID() {
        return graphTreeID;
    }

    /**
     * Collects this graph's nodes first, then each child's, recursively, keeping insertion order
     * and dropping duplicates.
     */
    public Set<Node> getAllNodes() {
        LinkedHashSet<Node> ret = new LinkedHashSet<Node>();
        ret.addAll(nodes);
        for (Graph child : graphChildren) {
            ret.addAll(child.getAllNodes());
        }
        return ret;
    }

    public Graph getGraphParent() {
        return graphParent;
    }

    public Set<Graph> getGraphChildren() {
        return graphChildren;
    }

    public Graph getRootGraph() {
        return root;
    }

    public void addNode(Node... nodelist) {
        for (Node node : nodelist) {
            _addNode(node);
        }
    }
    /**
     * Refuses a node that already has a graph; removeNode clears that reference so a removed node
     * can be added again.
     */
    private void _addNode(Node node) {
        if (node.getGraph() != null) {
            throw new MinervaRuntimeException("Node already connected to a graph (" + node.getGraph().getName() + ")");
        }
        ((NodeImpl)node).setGraph(this);
        nodes.add(node);
        setChanged();
    }

    public void add(GraphElement... graphElements) {
        for (GraphElement element : graphElements) {
            if (element instanceof Node) {
               _addNode((Node)element);
            } else {
                _addGraph((Graph)element);
            }
        }
    }

    public void connect(Node child, String connectionPointName, Node parent,
			Class parentInterface, Method parentMethod) {
    	((NodeImpl)child)._setConnection(child.getConnectionPoint(connectionPointName), parent, parentInterface, parentMethod);
  }

   public void connect(Node child, ConnectionPoint connectionPoint, Node parent,
			Class parentInterface, Method parentMethod) {
    	((NodeImpl)child)._setConnection(connectionPoint, parent, parentInterface, parentMethod);
  }


    public void connect(Node child, String connectionPointName, Node parent) {
        connect(child, connectionPointName, parent, null, null);
    }

    public void disconnect(Node child, Node parent, String connectionPointName) {
        if (!belongsToGraphTree(child)) {
            throw new MinervaRuntimeException("Nodes must be added to the graph before connections are made.");
        }

        connect(child, connectionPointName, null, null, null);

    }

  /**
   * A node counts as in the tree when it lives in this graph or when its graph carries the same
   * non-null tree ID as this one.
   */
  public boolean belongsToGraphTree(Node node) {
      if (node.getGraph() == null) {
          return false;
      }

      if (node.getGraph() == this) {
          return true;
      }
      if (graphTreeID != null && ((GraphImpl)node.getGraph()).graphTreeID != null) {
          if (((GraphImpl)node.getGraph()).graphTreeID.equals(graphTreeID)) {
              return true;
          } else {
              return false;
          }
      } else {
          return false;
      }
  }

    /**
     * Visits all nodes of the graph tree depth first, starting from the nodes that have no parents.
     * @param visitor
     */
    public void depthFirstTraversal(final GraphVisitor visitor) {
        // Starting points are nodes without parents anywhere in the root tree, not only in this
        // graph.
        ArrayList<Node> topNodes = new ArrayList<Node>();
        Set<Node> nodes = getRootGraph().getAllNodes();
        for (Node node : nodes) {
            if (node.getParents().size() == 0) {
                topNodes.add(node);
            }
        }

        final Set<Node> reached = new LinkedHashSet<Node>();
        final Stack<Node> ready = new Stack<Node>();

        reached.addAll(topNodes);
        for (Node node : topNodes) {
            ready.push(node);
        }

        // The stack makes this depth first: the last start node pushed is popped first. A node can
        // be visited before all of its parents, so this is not a dependency order; the reached set
        // keeps each node to one visit, and isDone stops early.
        while(!ready.empty() && !visitor.isDone()) {
            Node node = ready.pop();

            visitor.visit(node);
            for (Node n : node.getChildren()) {
                if (!reached.contains(n)) {
                    reached.add(n);
                    ready.push(n);

                }
            }
        }
    }

    /**
     * Kahn's algorithm over the whole root tree: a node is visited only after all of its parents.
     * E.g. with A->C and B->C, C starts at in-degree 2 and is queued only once both A and B are
     * visited. Nodes on a cycle never reach zero and are not visited.
     */
    public void topologicalSort(final GraphVisitor visitor) {
        Set<Node> nodes = getRootGraph().getAllNodes();
        if (nodes.size() == 0) {
            return;
        }

        // Capacity equals the node count; each node is queued only when its count reaches zero,
        // which happens once.
        ArrayBlockingQueue<Node> queue = new ArrayBlockingQueue<Node>(nodes.size());
        HashMap<Node, Integer> inDegree = new HashMap<Node, Integer> ();

        // Find all start nodes
        for (Node node : nodes) {
            inDegree.put(node, node.getParents().size());
            if (inDegree.get(node) == 0) {
                queue.add(node);
            }
        }

        while (!queue.isEmpty() && !visitor.isDone()) {
            Node node = queue.poll();


            visitor.visit(node);


            for (Node child : node.getChildren()) {
                int newInDegree = inDegree.get(child) - 1;
                inDegree.put(child, newInDegree);
                if (newInDegree == 0) {
                    queue.add(child);
                }
            }
        }
    }


    public void fastTraversal(GraphVisitor visitor) {
        Graph root = getRootGraph();
        _fastTraversal(root, visitor);
    }

    /**
     * Visits each graph's own nodes and then recurses into its subgraphs, without regard to
     * connections between nodes.
     */
    private void _fastTraversal(Graph g, GraphVisitor visitor) {
        Set<Node> nodes = g.getNodes();
        for (Node node : nodes) {
            visitor.visit(node);
        }
        Set<Graph> children = g.getGraphChildren();
        for (Graph subgraph : children) {
            _fastTraversal(subgraph, visitor);
        }
    }


    /**
     * Visits ancestors in post-order, so each node comes after its own parents; the start node
     * itself is not visited.
     */
    public void depthFirstAncestorTraversal(GraphVisitor visitor, Node startNode) {
        Set<Node> parents = startNode.getParents();
        if (parents == null || parents.size() <= 0) {
            return;
        }
        Set<Node> visited = new HashSet<Node>();
        for (Node node : parents) {
            _depthFirstAncestorTraversal(visitor, node, visited);
        }
    }



    private void _depthFirstAncestorTraversal(GraphVisitor visitor,  Node startNode, Set<Node> visited) {
        // The shared visited set stops a common ancestor in a diamond from being visited twice.
        if (!visited.add(startNode)) {
            return;
        }
        Set<Node> parents = startNode.getParents();
        for (Node node : parents) {
            _depthFirstAncestorTraversal(visitor, node, visited);
        }

        visitor.visit(startNode);
    }

    
    public Set<Node> getNodes() {
      return nodes;
    }

	/**
	 * A dotted name is resolved relative to this graph: "sub.inner.n" looks up subgraph
	 * "sub.inner" via getGraph, then matches "n" among that graph's own nodes only. Throws if no
	 * node matches.
	 */
	public Node getNode(String name) {
      String[] parts = name.split("\\.");
      Graph g = this;
      if (parts.length > 1) {
          g = getGraph(name.substring(0, name.lastIndexOf(".")));
      }

      String nodeName = parts[parts.length - 1];

      for (Node node : g.getNodes()) {
        if(node.getName() != null && node.getName().equals(nodeName)){
          return node;
        }
        
      }
      throw new MinervaRuntimeException("Node " + name + " does not exist.");
	}

    /**
     * Any exception counts as absent, including a missing subgraph on the path.
     */
    public boolean nodeExists(String name) {
        try {
            getNode(name);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Recurses on the prefix before the last dot, so "a.b" finds child "a" of this graph and then
     * child "b" of "a".
     */
    public Graph getGraph(String name) {
      String[] parts = name.split("\\.");
      Graph g = this;
      if (parts.length > 1) {
          g = getGraph(name.substring(0, name.lastIndexOf(".")));
      }

      String graphName = parts[parts.length - 1];

      for (Graph graph : g.getGraphChildren()) {
        if(graph.getName() != null && graph.getName().equals(graphName)){
          return graph;
        }
        
      }
      throw new MinervaRuntimeException("Subgraph " + name + " does not exist.");
    }

    /*
     * Find a graph from its path, which starts with the name of the root graph.
     */
    public Graph getGraphFromPath(String path) {
        // A single part must equal the root's name; otherwise the first part stands for the root
        // and the remaining parts, rejoined with dots, are resolved from the root, e.g.
        // "Graph.a.b" becomes root.getGraph("a.b").
        String [] parts = path.split("\\.");
        if (parts.length == 1) {
            if (getRootGraph().getName().equals(parts[0])) {
                return getRootGraph();
            } else {
                throw new MinervaRuntimeException("Path " + path + " does not correspond to root graph name: " +
                        getRootGraph().getName());
            }
        }
        String graphName = parts[1];
        for (int i=2;i<parts.length;i++) {
            graphName = graphName + "." + parts[i];
        }
        return getRootGraph().getGraph(graphName);
    }

    /**
     * Subgraphs are tried first, so if a subgraph and a node share a name the subgraph is
     * returned; if neither exists, getNode's exception is thrown.
     */
    public GraphElement getGraphElement(String name) {
        Graph g = null;
        try {
            g = getGraph(name);
        } catch (Exception e) {
            // not a graph, look it up as a node below
        }

        if (g == null) {
            return getNode(name);
        } else {
            return g;
        }
    }

    public void removeNode(Node node) {
        // first clear connections to all children and parents
        node.detachNode();
        // remove node from the nodes set and clear it's graph reference.

        nodes.remove(node);
        ((NodeImpl)node).graph = null;
        
        setChanged();
    }

    public boolean hasNonBroadcastedChanges() {
        return hasNonBroadcastedChanges;
    }
    /**
     * Marking the root as well lets a caller check only the root for pending changes; the root !=
     * this guard stops the recursion there. The root's call also notifies the root's listeners,
     * which is where addGraphChangedListener requires them.
     */
    protected void setChanged() {
        this.hasNonBroadcastedChanges = true;
        if (root != null && root != this)
            ((GraphImpl)root).setChanged();
        if (enableListeners) {
            for (GraphChangedListener listener : graphChangedListeners) {
                listener.graphChanged(this);
            }
        }
    }

    public void addGraphChangedListener(GraphChangedListener listener) {
        // A graph that has not been added under another graph still counts as a root here.
        if (root == null || root == this) {
            graphChangedListeners.add(listener);
        } else {
            throw new MinervaRuntimeException("Graph changed listeners should only be added to the root graph, " +
                    "use getRootGraph() to find the root graph of current graph.");
        }
    }

    public void removeGraphChangedListener(GraphChangedListener listener) {
        graphChangedListeners.remove(listener);
    }

    public void enableGraphChangedListeners() {
        this.enableListeners = true;
    }

    public void disableGraphChangedListeners() {
        this.enableListeners = false;
    }

    /**
     * Works in topological order so that every parent is handled before its children. Stateful
     * nodes propagate only their own pending changes and then clear them; other nodes propagate
     * when an ancestor changed.
     */
    public void broadcastChanges() {
        NodeVisitor visitor = new NodeVisitor();
        topologicalSort(visitor);
        for (Node node : visitor.getVisitedNodes()) {
            if (node instanceof StateFull) {
                StateFull stateFullNode = (StateFull) node;
                if ( stateFullNode.hasNonBroadcastedChanges()) {
                    node.propagateAncestorChanged();
                    stateFullNode.clearHasNonBroadcastedChanges();
                }
            } else {
                if (node.isAncestorChanged()) {
                    node.propagateAncestorChanged();
                }
            }
        }
        hasNonBroadcastedChanges = false;


    }

    /**
     * Clears flags only on nodes the topological sort reaches, so nodes on a cycle keep theirs.
     */
    protected void clearAllAncestorChanged() {
        NodeVisitor visitor = new NodeVisitor();
        topologicalSort(visitor);
        for (Node node : visitor.getVisitedNodes()) {
            node.clearAncestorChanged();
        }
    }


    /**
     * Defaults to zipped, text XML, matching the one-argument deserializeState.
     */
    public void serializeState(OutputStream out) throws IOException {
        serializeState(out, true, false);
    }

    public void serializeState(OutputStream out, boolean zip, boolean binary) throws  IOException {

        OutputStream zout;
        // The zip holds one entry, "graph.xml". Closing the zip stream also closes the caller's
        // stream; without zip the caller's stream is left open.
        if (zip) {
            zout = new ZipOutputStream(out);
            ((ZipOutputStream)zout).putNextEntry(new ZipEntry("graph.xml"));
        } else {
            zout = out;
        }
        XStream xstream = new XStream();
        try {
            if (binary) {
                xstream.marshal(this, new BinaryStreamWriter(zout));
            } else {
                xstream.toXML(this, zout);

            }
        } finally {
            if (zip) {
                zout.close();
            }
        }


    }
    public static Graph deserializeState(InputStream in) throws IOException {
        return deserializeState(in, true, false);
    }

    /**
     * The zipped and binary flags must match those used by serializeState, or the stream cannot be
     * read.
     */
    public static Graph deserializeState(InputStream in, boolean zipped, boolean binary) throws IOException {
        return deserializeState(ClassLoader.getSystemClassLoader(), in, zipped, binary);
    }

    public static Graph deserializeState(ClassLoader classLoader, InputStream in, boolean zipped, boolean binary) throws IOException {
        InputStream zin;
        // Only the first zip entry is read, which is where serializeState writes the graph.
        if (zipped) {
            zin = new ZipInputStream(in);
            ((ZipInputStream)zin).getNextEntry();
        } else {
            zin = in;
        }

        Graph graph = null;
        XStream xStream = new XStream();
        xStream.setClassLoader(classLoader);
        // XStream allows no types by default: allow the project's own, which a saved graph holds,
        // and the graph elements of any package, such as a user's own node types
        xStream.allowTypesByWildcard(new String[] {"seed.**", "garlenex.**", "otherSupport.**"});
        xStream.allowTypeHierarchy(GraphElement.class);

        try {
            if (binary) {
                graph = (Graph)xStream.unmarshal(new BinaryStreamReader(zin));
            } else {
                // The cast throws ClassCastException if the stream's top object is not a Graph.
                graph = (Graph) xStream.fromXML(zin);
            }
        } finally {
            if (zipped) {
                zin.close();
            }
        }


        return graph;
    }

    /**
     * Returns all descendants, not this graph, with each child listed after its own subgraphs.
     */
    public Set<Graph> getAllSubgraphs() {
        LinkedHashSet<Graph> ret = new LinkedHashSet<Graph>();
        for (Graph g : graphChildren) {
            ret.addAll(g.getAllSubgraphs());
            ret.add(g);
        }
        return ret;
    }

    /**
     * Can be called after graph node topology is changed to reduce the memory footprint.
     */
    public void tidyUp() {

        // Uses depthFirstTraversal, so only stateful nodes reachable from some parentless node in
        // the root tree are tidied.
        StateFullNodeVisitor visitor = new StateFullNodeVisitor();
        depthFirstTraversal(visitor);
        List<StateFullNodeImpl> nodes = visitor.getVisitedNodes();
        for (StateFullNodeImpl node : nodes) {
            node.tidyUp();
        }
    }

}
