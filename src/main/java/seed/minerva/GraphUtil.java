package seed.minerva;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;

import oneLiners.OneLiners;

import seed.minerva.nodetypes.DoubleArray;
import seed.minerva.nodetypes.DoubleMatrix;
import seed.minerva.nodetypes.DoubleValue;

public class GraphUtil {

    public static final String defaultDotPathWin =
        "C:/Program Files (x86)/Graphviz 2.21/bin/dot";

    public static final String paramLeftToRight = "-Grankdir=LR ";

    public static final String  defaultNodeName = "untitledNode";

    public static final String  defaultGraphName = "untitledGraph";

    /**
     * Returns a set containing all nodes connected to a given node.
     */
    public static Set<Node> connectedNodes(Node node) {
        // Iterative depth-first walk over parents and children both, so edge direction is ignored
        // and the whole undirected component is returned, including the start node.
        Set<Node> ret = new LinkedHashSet<Node>();
        Set<Node> reached = new LinkedHashSet<Node>();
        Stack<Node> ready = new Stack<Node>();
        reached.add(node);
        ready.push(node);
        while (!ready.empty() ) {
            node = ready.pop();
            ret.add(node);
            Set<Node> parents = node.getParents();
            Set<Node> children = node.getChildren();
            for (Node n:parents)
                if (!reached.contains(n)) {
                    // Nodes are marked when pushed, not when popped, so each node enters the stack
                    // at most once even if reachable by many paths.
                    reached.add(n);
                    ready.push(n);
                }
            for (Node n:children)
                if (!reached.contains(n)) {
                    reached.add(n);
                    ready.push(n);
                }
        }
        return ret;
    }

    /**
     * Makes a byte array representing a visualization of the graph in a chosen graphics format.
     * @param g The graph.
     * @param edgeLabels If <code>true</code>, write labels on edges.
     * @param format The graphics format. Should be one of "dot","gif","jpg","png" or "pdf".
     * @return A byte array containing the resulting image.
     */
    public static byte[] createDotGraph(Graph g, boolean edgeLabels, String format)
            throws Exception {

        // The temp file takes the format as its extension and is deleted in the finally block
        // whether reading succeeds or not.
        File tempGraphFile = File.createTempFile("_dotGraph_", "."+format);
        try {
            GraphUtil.createDotImageFile(g, edgeLabels, format, tempGraphFile.getAbsolutePath() );
            return GraphUtil.readBytes(tempGraphFile);
        } finally {
            tempGraphFile.delete();
        }
    }

    /**
     * Write a dot, gif, png, pdf etc file for this model.
     *
     * This method will always throw an exception on failure (unlike the various createDotImageFile() methods)
     *
     * Uses the default dotpath found in the
     * MinervaSettings file, or in the GraphViz installation directory in Windows.
     *
     * Usage example: <br>
     * GraphUtil.createDotImageFile( <InsertGraphHere>, true, "png", "C:\\sample.png");
     *
     * @param g The graph.
     * @param edgeLabels If <code>true</code>, write labels on edges.
     * @param fileFormat The graphics format. Should be one of "dot","gif","jpg","png" or "pdf".
     * @param graphFileName The name for the graph file
     */
    public static void mustCreateDotImageFile(Graph g, boolean edgeLabels, String fileFormat,
                                              String extraParams, String graphFileName) {
        mustCreateDotImageFile(g,edgeLabels,fileFormat,extraParams,graphFileName,true);
    }

    /**
     * Write a dot, gif, png, pdf etc file for this model.
     *
     * This method will always throw an exception on failure (unlike the various createDotImageFile() methods)
     *
     * Uses the default dotpath found in the
     * MinervaSettings file, or in the GraphViz installation directory in Windows.
     *
     * Usage example: <br>
     * GraphUtil.createDotImageFile( <InsertGraphHere>, true, "png", "C:\\sample.png");
     *
     * @param g The graph.
     * @param edgeLabels If <code>true</code>, write labels on edges.
     * @param fileFormat The graphics format. Should be one of "dot","gif","jpg","png" or "pdf".
     * @param graphFileName The name for the graph file
     * @param deleteDotFile If <code>true</code>, delete the intermediate dot file.
     */
    public static void mustCreateDotImageFile(Graph g, boolean edgeLabels, String fileFormat,
                                              String extraParams, String graphFileName,
                                              boolean deleteDotFile) {
        try {
            OneLiners.makePath(graphFileName);
            // A false result is thrown inside the try, so it reaches the caller wrapped in a
            // second RuntimeException.
            if (!createDotImageFile(g,edgeLabels,fileFormat,extraParams,graphFileName,deleteDotFile))
                throw new RuntimeException("Could not create the "+fileFormat+" file "+graphFileName);
        } catch ( Exception ex ) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Write a dot, gif, png, pdf etc file for this model.
     *
     *
     * Uses the default dotpath found in the
     * MinervaSettings file, or in the GraphViz installation directory in Windows.
     *
     * Usage example: <br>
     * GraphUtil.createDotImageFile( <InsertGraphHere>, true, "png", "C:\\sample.png");
     *
     * @param g The graph.
     * @param edgeLabels If <code>true</code>, write labels on edges.
     * @param format The graphics format. Should be one of "dot","gif","jpg","png" or "pdf".
     * @param graphFileName The name for the graph file
     */
    public static void createDotImageFile(Graph g, boolean edgeLabels, String format,
                                          String graphFileName) throws Exception {
        GraphUtil.createDotImageFile(g, edgeLabels, format, null, graphFileName, true);
    }

    public static boolean createDotImageFile(Graph g, boolean edgeLabels, String fileFormat,
                                             String extraParams,
                                             String graphFileName, boolean deleteDotFile)
        throws Exception
    {
        // The default timeout is 30000 ms, applied separately to unflatten and to dot.
        return createDotImageFile(g,edgeLabels,fileFormat,extraParams,graphFileName,deleteDotFile,30000);
    }

    /**
     * Write a dot, gif, png, pdf etc file for this model.
     *
     * The dot program is used as an external process to
     * generate the image
     *
     * @param g The graph.
     * @param edgeLabels If <code>true</code>, write labels on edges.
     * @param fileFormat The graphics format. Should be one of "dot","gif","jpg","png" or "pdf".
     * @param graphFileName The name for the graph file
     */
    public static boolean createDotImageFile(Graph g, boolean edgeLabels, String fileFormat, String extraParams,
                                          String graphFileName, boolean deleteDotFile, long timeout)
                      throws Exception {

         File tempDotFile = File.createTempFile("_dot_",".dot");
         try (FileOutputStream stream = new FileOutputStream(tempDotFile)) {
             GraphUtil.createDotDescription(g, edgeLabels, stream);
         }

         // Determine what dot command to use
         String defaultDotPath = "dot";
         if( new File(defaultDotPathWin).canExecute() )
             defaultDotPath = defaultDotPathWin;
         // The GraphUtil.DotPath setting overrides both the plain "dot" and the Windows install
         // path. If reading it throws a RuntimeException, the earlier choice stands.
         try {
             defaultDotPath = MinervaSettings.instance().getProperty("GraphUtil.DotPath");
         } catch ( RuntimeException ex ) {}

         // minerva.graphUtil.dotCmd takes precedence, with the path chosen above passed as its
         // default.
         String dotPath = MinervaSettings.instance().getProperty("minerva.graphUtil.dotCmd",defaultDotPath);

         { // Determine if we're supposed to use unflatten
             String unflattenPath = MinervaSettings.instance()
                                                   .getProperty("minerva.graphUtil.unflattenCmd","disabled");
             // An empty value or "disabled", in any case, skips unflatten. Only a working
             // unflatten replaces the dot file; on failure the original file is used.
             if ( unflattenPath.length() > 0 && !unflattenPath.equalsIgnoreCase("disabled") )
             {
                 if( MinervaSettings.getDbgLevel() > 3 )
                     System.out.print("Executing GraphViz 'unflatten'...");
                 File tempUnflattenedFile = File.createTempFile("_dot_unflattened_",".dot");

                 String cmd = unflattenPath + " -o " + tempUnflattenedFile.getAbsolutePath() + " "
                        + tempDotFile.getAbsolutePath();
                 Process process = Runtime.getRuntime().exec( new String[] { unflattenPath, "-o",
                         tempUnflattenedFile.getAbsolutePath(), tempDotFile.getAbsolutePath() } );
                 int ret = timedWaitForProcess(process,timeout);
                 if( !new File(tempUnflattenedFile.getAbsolutePath()).canRead()
                     || ret != 0 )
                 {
                     outputProcessFailure(process, cmd, ret);
                     tempUnflattenedFile.delete();
                 }
                 else {
                     tempDotFile.delete();
                     // From here on deleteDotFile applies to the unflattened file, and the
                     // original dot file is already gone.
                     tempDotFile = tempUnflattenedFile;
                     if( MinervaSettings.getDbgLevel() > 3 )
                         System.out.println("OK");
                 }
             }
         }

         (new File(graphFileName)).delete();
         if( extraParams == null ) extraParams = "";
         if( MinervaSettings.getDbgLevel() > 3 )
             System.out.print("Executing GraphViz Dot...");
         String cmd = null;
         cmd = dotPath
               + " -T" + fileFormat + " "
               + extraParams + " "
               + tempDotFile.getAbsolutePath() + " -o "
               + graphFileName;
         // The command runs from an argument array, so paths with spaces need no quoting. The cmd
         // string above is only used in failure messages.
         List<String> cmdArgs = new ArrayList<String>(Arrays.asList(dotPath, "-T" + fileFormat));
         if (extraParams.trim().length() > 0)
             cmdArgs.addAll(Arrays.asList(extraParams.trim().split("\\s+")));
         cmdArgs.addAll(Arrays.asList(tempDotFile.getAbsolutePath(), "-o", graphFileName));
         Process process = Runtime.getRuntime().exec(cmdArgs.toArray(new String[0]));
         int ret = timedWaitForProcess(process, timeout);
         if (new File(graphFileName).canRead()
             && ret == 0)
         {
             // When deleteDotFile is false the temporary dot file is left in the temp directory.
             if (deleteDotFile)
                 tempDotFile.delete();
             // Called after a successful wait so that process resources are released.
             process.destroy();
             return true;
         } else {
             boolean init_rank_fail =
                 outputProcessFailure(process, cmd, ret);
             if (deleteDotFile)
                 tempDotFile.delete();
             // A retry happens only when stderr showed the init_rank error and labels were on. The
             // retry passes edgeLabels false, so it can never retry again.
             if( init_rank_fail && edgeLabels )
             {
                 System.err.println("---------Retry----------");
                 System.err.println(
                     "Trying again without edge labels (this sometimes helps)");
                 // The retry regenerates the dot file from the graph and uses the default 30000 ms
                 // timeout rather than the given one. It keeps its dot file.
                 if( createDotImageFile(g, false, fileFormat,
                                        extraParams, graphFileName,
                                        false) )
                 {
                     System.err.println("GraphViz dot retry OK. Graph has no edge labesl");
                     System.err.println("------------------------");
                     return true;
                 } else
                     return false;
             }
             else
                 return false;
         }
    }

    private static int timedWaitForProcess(Process process, long timeout)
        throws IOException
    {
        // Interrupts the waiting thread once the timeout has passed
        Timer timer = new Timer();
        // The timer interrupts this thread after timeout ms, which breaks waitFor with
        // InterruptedException.
        timer.schedule(new InterruptScheduler(Thread.currentThread()),
                       timeout);
        int ret;
        try {
            process.waitFor();
            ret = process.exitValue();
            if( MinervaSettings.getDbgLevel() > 3 )
                System.out.println("OK");
        } catch ( InterruptedException ex ) {
            // A hung process is killed and -1 is returned, so callers treat a timeout like a
            // non-zero exit.
            process.destroy();
            System.err.println("TIMEOUT: GraphViz dot did not return after "+timeout+" milliseconds" );
            return -1;
        } finally {
            // Cancelling in every path stops the timer thread, so a finished wait is not
            // interrupted later.
            timer.cancel();
        }
        return ret;
    }

    private static boolean outputProcessFailure(Process process, String cmd, int ret) throws IOException  {
        System.err.println("Dot failed to create the outputfile or returned an error:");
        System.err.println("Command executed was: "+cmd);
        System.err.println("Exit value: "+ret);
        System.err.println("--------Stdout----------");

        InputStream out = process.getInputStream();
        BufferedReader reader = new BufferedReader(new InputStreamReader(out));
        // ready() only reports input that is already available, so this drains what the process
        // left without blocking on an open stream.
        while( reader.ready() ) {
            System.err.println(reader.readLine());
        }

        System.err.println("--------Stderr----------");
        out = process.getErrorStream();
        reader = new BufferedReader(new InputStreamReader(out));
        boolean init_rank_fail = false;
        while( reader.ready() ) {
            String line = reader.readLine();
            // matches() needs the whole line to equal the text, not just contain it.
            if( line.matches("Error: trouble in init_rank") )
                init_rank_fail = true;
            System.err.println(line);
        }
        System.err.println("------------------------");

        return init_rank_fail;
    }

    /** Timer task that interrupts the target thread, waking it up
     * from a wait that has taken too long. */
    private static class InterruptScheduler extends TimerTask
    {
        Thread target = null;
        public InterruptScheduler(Thread target) {
            this.target = target;
        }

        public void run() {
            target.interrupt();
        }
    }

    /**
     * Make the graph description written to a string.
     */
    public static String createDotDescriptionString(Graph g, boolean edgeLabels) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        GraphUtil.createDotDescription(g, edgeLabels, bytes);
        return bytes.toString();
    }

    public static String createGMLDescriptionString(Graph g) {
        GMLGenerator gen = new GMLGenerator( (GraphicalModel) g);
        return gen.generate();
    }

    /**
     * Make the graph description in the 'dot' format.
     */
    public static void createDotDescription(Graph g, boolean edgeLabels, OutputStream stream)
    {
        NodeVisitor visitor = new NodeVisitor();
        // topological order preferred, but not necessary since we
        // name instances of the same node according to order of appearance
        g.topologicalSort(visitor);

        String nonObservedNodeAttributes = "[color=lightblue,style=filled]";
        String observedNodeAttributes = "[color=lightgray,style=filled]";
        String   nonProbabilityNodeAttribute = "[shape=box]";

        HashMap<String, Integer> nodeMultiplicity = new HashMap<String, Integer>();
        HashMap<String, Integer> nodeMaxIndex = new HashMap<String, Integer>();
        // table of node names, appended by "_Index" for multiple instances
        HashMap<Node,String> nodeNames = new HashMap<Node,String>();

        PrintWriter out = new PrintWriter(stream);
        // The digraph falls back to "graph" when unnamed, whereas clusters fall back to
        // defaultGraphName.
        out.println("digraph \"" + getName(g.getName(), "graph") + "\" {\n");

        for(Node node:visitor.visitedNodes) {
            String name = getName(node.getName(), defaultNodeName);

            // count instances of the same node (by use of getName() patched with defaultNodeName
            if( nodeMultiplicity.get(name)==null ) {
                nodeMultiplicity.put(name, 1);
            } else {
                nodeMultiplicity.put(name, nodeMultiplicity.get(name)+1);
            }
            // Every name's running index starts at 1 before any node is named.
            nodeMaxIndex.put(name, 1);
        }

        // Iterate over the nodes in topological order and write their descriptions.
        for(Node node:visitor.visitedNodes) {
            String attr = "";
            if( node instanceof ProbabilityNode ) {
                if( ((ProbabilityNode)node).isObserved() )
                    attr = observedNodeAttributes;
                else
                    attr = nonObservedNodeAttributes;
            } else {
                attr = nonProbabilityNodeAttribute;
            }
            // A node may already have been named when it appeared earlier as a child, so the
            // stored name must be reused. Otherwise its edges and its subgraph membership would
            // refer to a different dot node.
            String parentName = nodeNames.get(node);
            if( parentName==null ) {
                parentName = getName(node.getName(), defaultNodeName);

                // append nodename by "_Index" for multiple instances
                if( nodeMultiplicity.get(parentName)>1 ) {
                    // The first copy of a repeated name gets suffix _1, because the index starts
                    // at 1 and is incremented before use. For example, three nodes all named "x"
                    // become "x_1", "x_2", "x_3", while a name used once stays bare.
                    nodeMaxIndex.put(parentName, nodeMaxIndex.get(parentName)+1);
                    parentName = parentName + "_" + (nodeMaxIndex.get(parentName)-1);
                }
                nodeNames.put(node,parentName);
            }

            out.println("   \"" + parentName + "\" "
                        + attr + " "
                        + ";");

            Set<Node> children = node.getChildren();
            for(Node n:children) {
                String childName = nodeNames.get(n);
                // A child is named the first time it is seen, even before its own turn as a
                // parent. Suffix indexes therefore follow order of first appearance, not
                // topological order.
                if( childName==null ) {
                    childName = getName(n.getName(), defaultNodeName);

                    // determine multiplicity
                    Integer nMulti = nodeMultiplicity.get(childName);
                    if( nMulti==null ) {
                        System.err.println("Didn't find '"+childName+"' in the graph node multiplicity list."
                                           +" Which means the graph has gone wrong somewhere.");
                        // With a multiplicity of 0 the name gets no suffix, so the node is still
                        // written, just without an index.
                        nMulti = 0;
                    }

                    // append nodename by "_Index" for multiple instances
                    if( nMulti > 1 ) {
                        nodeMaxIndex.put(childName, nodeMaxIndex.get(childName)+1);
                        childName = childName + "_" + (nodeMaxIndex.get(childName)-1);
                    }
                    nodeNames.put(n,childName);
                }

                // One edge is written per connection from this parent, so a child fed through
                // several connection points gets several parallel edges, each labelled with its
                // connection point.
                for(Connection conn:n.getConnections()) {
                    if( conn.parent==node ) {
                        String label = conn.getConnectionPoint().getName();
                        String edgeAttr = "";
                        if( edgeLabels )
                            edgeAttr = "[label=\"" + label + "\"]";

                        out.println("   \"" + parentName + "\" " + "-> " + "\"" + childName + "\" "
                                    + edgeAttr + " "
                                    + ";");
                    }
                }
            }
        }

        // Handle the graphs:
        HashMap<String, Integer> graphMultiplicity = new HashMap<String, Integer>();
        HashMap<String, Integer> graphMaxIndex = new HashMap<String, Integer>();
        HashMap<Graph, String> graphNames = new HashMap<Graph, String>();

        // The root graph keeps its name without an index and is not counted in the subgraph
        // multiplicities.
        graphNames.put(g,getName(g.getName(), defaultGraphName));
        // init multiplicity counts
        for(Graph subG:g.getAllSubgraphs()) {
            String name = getName(subG.getName(), defaultGraphName);
            if( graphMultiplicity.get(name)==null )
                graphMultiplicity.put(name, 1);
            else
                graphMultiplicity.put(name, graphMultiplicity.get(name)+1);
            graphMaxIndex.put(name, 1);
        }

        // store names
        for(Graph subG:g.getAllSubgraphs()) {
            String name = getName(subG.getName(), defaultGraphName);
            if( graphMultiplicity.get(name)>1 ) {
                // Subgraphs get the same _1, _2 suffix scheme as nodes when names repeat.
                graphMaxIndex.put(name, graphMaxIndex.get(name)+1);
                name = name + "_" + (graphMaxIndex.get(name)-1);
            }
            graphNames.put(subG, name);
        }

        writeRecursiveSubgraphs(g, out, graphNames, nodeNames, 0);

        out.println("}\n");
        out.close();
    }

    private static void writeRecursiveSubgraphs(Graph g, PrintWriter out,
            HashMap<Graph,String> graphNames, HashMap<Node,String> nodeNames, int depth) {

        // Nesting deeper than 100 levels stops with an exception instead of recursing until the
        // stack overflows.
        if( depth > 100 ) {
            throw new RuntimeException("Too many subgraph depths (> 100)");
        }

        String nodes = "";
        for(Node node:g.getNodes()) {
            nodes += " \"" + nodeNames.get(node) + "\";";
        }

        for (int i=0; i<= depth; i++) out.print("\t");
        String name = graphNames.get(g);
        // The "cluster_" prefix makes Graphviz draw the subgraph as a labelled box. Each level is
        // indented by depth+1 tabs.
        out.println("subgraph \"cluster_" + name + "\" { "
            + "label=\"" + name + "\""
            + nodes
        );

        Set<Graph> graphs = g.getGraphChildren();

        for(Graph graph:graphs) {
            writeRecursiveSubgraphs(graph, out, graphNames, nodeNames, depth+1);
        }
        for (int i=0; i<= depth; i++) out.print("\t");
        out.println("}");
    }

    private static String getName(String name, String defaultName) {
        String ret = name;
        // Null and empty names both fall back to the default.
        if (ret == null || ret.equals("")) ret = defaultName;
        return ret;
    }

    /**
     * Return the contents of the given file in a byte array.
     */
    public static byte[] readBytes(File file) throws IOException {
        FileInputStream is = new FileInputStream(file);
        long length = file.length();

        // The byte array is indexed by int, so larger files cannot be held.
        if (length > Integer.MAX_VALUE)
            throw new IOException("The file is too big");

        byte[] bytes = new byte[(int)length];

        int offset = 0;
        int numRead = 0;
        // read() may return fewer bytes than asked, so it loops until the array is full or read()
        // returns -1 at end of stream.
        while ( offset < bytes.length
                && (numRead = is.read(bytes, offset, bytes.length-offset)) >= 0 )
        {
            offset += numRead;
        }

        // Ensure all the bytes have been read in
        if (offset < bytes.length)
            throw new IOException("The file was not completely read: "+file.getName());

        is.close();
        return bytes;
    }

    public static boolean checkUpdate(GraphicalModel g) {
        String keyString;

        System.out.println("Making initial logPDF request... ");
        double logPdf0 = g.logPdf();
        System.out.println("initial logPD = "+logPdf0);

        HashMap<String, Object> objectMap = new HashMap<String, Object>();

        System.out.println("Collecting connection data:");
        // Runs exactly once. The map is filled with the return of every public no-argument,
        // non-void getter whose return type is outside java.lang, keyed by node, connection point
        // and method name.
        for (int i = 0; i < 1; i++) {
            objectMap.clear();
            for (Node n : g.getAllNodes() ) {
                for (Connection c : n.getConnections()) {

                    ConnectionPoint cp = c.getConnectionPoint();

                    Object obj = c.getParentImplementingObject();
                    if (obj == null) {
                        System.out.println(n.getName() + "\t" + cp.getName() + "\t----- No Implementing object -----");
                        continue;
                    }

                    Class parentClass = obj.getClass();
                    for (Method m : parentClass.getMethods()) {

                        if (m.getParameterTypes().length > 0) {
                            continue;
                        }

                        Class retType = m.getReturnType();
                        if (retType == null || retType == void.class) {
                            continue;
                        }

                        Package retPackage = retType.getPackage();
                        if (retPackage != null && retPackage.getName().startsWith("java.lang")) {
                            continue;
                        }

                        Object ret = null;
                        try {
                            ret = m.invoke(obj, null);
                        } catch (IllegalArgumentException ex) {
                            // An exception thrown by the getter is stored as its value, so a
                            // getter that fails the same way both times counts as unchanged.
                            ret = ex;
                        } catch (IllegalAccessException ex) {
                            ret = ex;
                        } catch (InvocationTargetException ex) {
                            ret = ex;
                        }

                        // Keys are built from names only, so two nodes with the same name and
                        // connection point overwrite each other's entry.
                        keyString = n.getName() + "-" + cp.getName()
                            + "-" + m.getName();


                        System.out.println(n.getName() + "\t" + cp.getName()
                            + "\t" + parentClass.getName()
                            + "\t" + m.getName()
                            + "\t" + retType.getName());
                        objectMap.put(keyString, ret);
                    }
                }
            }
        }

        System.out.print("Setting all nodes changes... ");
        // Every stateful node is marked changed and the change broadcast, forcing a full
        // recomputation before the second logPdf.
        for ( Node n : g.getAllNodes()) {
            if ( !(n instanceof StateFullNodeImpl) ) continue;
            ((StateFullNodeImpl)n).setChanged();
        }

        g.broadcastChanges();
        System.out.println("Done.");

        System.out.println("Making second logPDF request... ");
        double logPdf1 = g.logPdf();
        System.out.println("second logPD = "+logPdf1);

        System.out.println("Checking connection data:");
        Object oldRet;
        for (Node n : g.getAllNodes() ) {
            for (Connection c : n.getConnections()) {

                ConnectionPoint cp = c.getConnectionPoint();

                Object obj = c.getParentImplementingObject();
                if (obj == null) {
                    continue;
                }

                Class parentClass = obj.getClass();
                for (Method m : parentClass.getMethods()) {

                    if (m.getParameterTypes().length > 0) {
                        continue;
                    }

                    Class retType = m.getReturnType();
                    if (retType == null || retType == void.class) {
                        continue;
                    }

                    Package retPackage = retType.getPackage();
                    if (retPackage != null && retPackage.getName().startsWith("java.lang")) {
                        continue;
                    }

                    // Methods starting with "sample" are left out of the comparison, and their
                    // first values are never read.
                    if (m.getName().startsWith("sample")) {
                        continue;
                    }

                    keyString = n.getName() + "-" + cp.getName()
                        + "-" + m.getName();
                    oldRet = objectMap.get(keyString);

                    Object ret = null;
                    try {
                        ret = m.invoke(obj, null);
                    } catch (IllegalArgumentException ex) {
                        ret = ex;
                        if (oldRet instanceof IllegalArgumentException) {
                            continue;
                        }
                    } catch (IllegalAccessException ex) {
                        ret = ex;
                        if (oldRet instanceof IllegalAccessException) {
                            continue;
                        }
                    } catch (InvocationTargetException ex) {
                        ret = ex;
                        if (oldRet instanceof InvocationTargetException) {
                            continue;
                        }
                    }

                    if (oldRet == null && ret == null) {
                        continue;
                    }

                    // Wrapping in one-element arrays lets deepEquals compare array returns element
                    // by element where equals would compare identity.
                    if (oldRet != null && ret != null
                            && oldRet.getClass() == ret.getClass()
                            && (oldRet.equals(ret)
                                || Arrays.deepEquals(new Object[]{oldRet}, new Object[]{ret})))
                    {
                        continue;
                    }

                    System.out.println("Found differing return:\nNode: "
                        + n.getName() + "\n"
                        + "ConnectionPoint: " + cp.getName() + "\n"
                        + "ParentImplementingClass: " + parentClass.getName() + "\n"
                        + "Method: " + m.getName() + "\n"
                        + "Return Type: " + retType.getName() + "\n"
                        + "New Returned Object String: " + (ret == null ? "null" : ret.toString()) + "\n"
                        + "Old Returned Object String: " + (oldRet == null ? "null" : oldRet.toString()) + "\n\n");
                }
            }
        }

        // Only an exactly equal logPdf yields true. Differing getters are just printed, and a NaN
        // logPdf always yields false.
        if (logPdf1 == logPdf0) {
            return true;
        }

        return false;
    }

    /**
     * Meant to be called before graph.tidyUp(). The returned
     * object is meant to keep track of the state of the graph
     * we have not yet tidied up.
     */
    public static Object[] postTidyUpCheckInit(GraphicalModel g) {
        // The returned arrays are indexed by the iteration order of getAllNodes(), and
        // postTidyUpCheck relies on the same node set in the same order.
        double logPBeforeTidy = g.logPdf();
        Set<Node> obs = g.getAllNodes();
        double obsBeforeTidy[] = new double[obs.size()];
        double[][][] doubleMatrixBeforeTidy = new double[obs.size()][][];
        int i = 0;
        for(Node n:obs) {
            obsBeforeTidy[i] = 0.0;
            doubleMatrixBeforeTidy[i] = null;
            try {
                // The order of the instanceof tests sets which value is kept when a node is of
                // several of these types.
                if( n instanceof ProbabilityNode )
                    obsBeforeTidy[i] = ((ProbabilityNode)n).logpdf();
                else if( n instanceof DoubleMatrix ) {
                    doubleMatrixBeforeTidy[i] =
                        ((DoubleMatrix)n).getDoubleMatrix();
                }
                else if( n instanceof DoubleArray ) {
                    // Arrays are stored as a one-row matrix and single values as 1x1, which is why
                    // the check reads [i][0] and [i][0][0].
                    doubleMatrixBeforeTidy[i] = new double[][] {
                        ((DoubleArray)n).getDoubleArray()
                    };
                }
                else if( n instanceof DoubleValue ) {
                    doubleMatrixBeforeTidy[i] = new double[][] {
                        {((DoubleValue)n).getDouble()}
                    };
                }

            } catch( RuntimeException err ) {
            }
            i++;
        }
        // The logP is autoboxed to Double, which postTidyUpCheck casts back.
        return new Object[] {
            obsBeforeTidy, doubleMatrixBeforeTidy, logPBeforeTidy
        };
    }

    /**
     * Compare with state before calling tidyUp (provided as <code>testInfo</code>)
     */
    public static void postTidyUpCheck(GraphicalModel g, Object[] testInfo, double maxFractionalDifference) {

        double[] obsBeforeTidy = (double[])testInfo[0];
        double[][][] doubleMatrixBeforeTidy = (double[][][])testInfo[1];
        double logPBeforeTidy = (Double)testInfo[2];

        boolean diff;

        System.out.println("Checking graph logP is still the same (which will repopulate the local graph after tidyUp()). ");
        Set<Node> obs = g.getAllNodes();
        int i = 0;
        double logPAfterTidy = g.logPdf();
        // Symmetric relative difference 2|a-b|/|a+b|. For example, before -100 and after -101 give
        // 2/201, about 0.00995. If a+b is 0 with a != b the result is infinite and fails; if both
        // are 0 it is NaN and the check passes.
        double fdiff = Math.abs(2.0*(logPAfterTidy - logPBeforeTidy)
                                / (logPAfterTidy + logPBeforeTidy));
        if( fdiff > maxFractionalDifference ) {
            i = 0;
            System.err.println("-----------v---------------- Cut here -------------v---------------\n");
            System.err.println("Graph evaluation was too different before and after call to graph.tidyUp(), (see below for *** diff ***):\n");
            // Per-node details are only printed once the overall logP check has failed, and the
            // method then always throws.
            for(Node n:obs) {
                diff = false;
                try {
                    if( n instanceof ProbabilityNode ) {
                        double obsAfterTidy = (n instanceof ProbabilityNode)? ((ProbabilityNode)n).logpdf(): 0.0;
                        System.err.print("ProbabilityNode "+n.getPath()+": before = "+obsBeforeTidy[i]+", after = "+obsAfterTidy);
                        diff = (obsBeforeTidy[i] != obsAfterTidy);
                    }
                    else if( n instanceof DoubleMatrix ) {
                        diff = !Arrays.deepEquals(
                            doubleMatrixBeforeTidy[i],
                            ((DoubleMatrix)n).getDoubleMatrix()
                        );
                        System.err.print("DoubleMatrix "+n.getPath());
                    }
                    else if( n instanceof DoubleArray ) {
                        diff = !Arrays.equals(
                            doubleMatrixBeforeTidy[i][0],
                            ((DoubleArray)n).getDoubleArray());
                        System.err.println("DoubleMatrix "+n.getPath() );
                    }
                    else if( n instanceof DoubleValue ) {
                        diff = doubleMatrixBeforeTidy[i][0][0]
                                != ((DoubleValue)n).getDouble();
                        System.err.print("DoubleMatrix "+n.getPath() );
                    }
                    else {
                        System.err.println("Node "+n.getPath()+": Unknown/Generic type, cannot check");
                    }
                } catch( RuntimeException err ) {
                    System.err.println("Node "+n.getPath()+": Threw exception, cannot check");
                }
                if( diff )
                    System.err.println("  <--- *************** diff ***************");
                else
                    System.err.println();
                i++;
            }
            System.err.println("LogP before = "+logPBeforeTidy+"\n"
                               +"LogP after = "+logPAfterTidy+"\n"
                               +"fration difference = "+fdiff+"\n"
                               +"tolerated frac.diff. = "+maxFractionalDifference+"\n"
                               +"-----------^---------------- Cut here -------------^---------------"
                               );
            throw new RuntimeException("Graph evaluation was too different before and after call to graph.tidyUp(), (see above for *** diff ***):\n");
        }
    }

    public static void aggressiveTidyUpCheck(GraphicalModel g,
                                             double maxFractionalDifference) {
        Set<Node> obs = g.getAllNodes();
        boolean failed = false;
        double origLogP = g.logPdf();
        System.out.println("AggressiveTidyUpCheck: origLogP = "+origLogP);
        for(Node n:obs) {
            System.out.print("\t"+n.getPath()+": ");
            if( n instanceof StateFullNodeImpl ) {
                ((StateFullNodeImpl)n).tidyUp();
                double postTidyLogP = 0.0;
                try {
                    postTidyLogP = g.logPdf();
                } catch(Exception err) {
                    System.out.println("Exception while evaluating graph logP after tidy:"
                                       +err.getMessage());
                    err.printStackTrace();
                    ((StateFullNodeImpl)n).tidyUp();
                    postTidyLogP = g.logPdf();
                    failed = true;
                }

                System.out.print("logP = "+postTidyLogP);
                // Exact equality is tested first, so fDiff is only computed and shown when the
                // values differ. For example, -200 and -202 give a fractional difference of about
                // -0.00995.
                if( postTidyLogP != origLogP ) {
                    double fDiff = 2.0*(postTidyLogP-origLogP)/(postTidyLogP+origLogP);
                    System.out.print(", fDiff = "+fDiff);
                    if( Math.abs(fDiff) > maxFractionalDifference ) {
                        System.out.print("  <--- *************** diff ***************");
                        failed = true;
                    }
                }
            } else {
                System.out.print("Not statefull.");
            }
            System.out.println();
        }

        if( failed )
            throw new RuntimeException("Failure during aggressive graph check.");
    }

    /**
     * Helping function for converting a graph with transient nodes in it to
     * one that is suitable for writing to XML.
     *
     * This makes ass-u-me that all such nodes which need to have their
     * value parent disconnected before writing to file can be identified
     * by being Univariate or Multivariate ProbabilityNodes, except Observed
     * ProbabilityNodes, which serve to transport observed data.
     *
     * This assumption may be broken in the future.
     *
     * @param pullValueBeforeDisconnect When set to true, around the disconnection of a Multivariate or
     * Univariate from its value parent, the
     * Multivariate.getDoubleArray() and Univariate.getDouble() methods are activated,
     * which will make them re-search for their value parent and cache it inside them
     * selves. If false this is not exposed before the value parent is disconnect,
     * and this may have nasty side effects if the graph is changed after setting
     * them to be disconnected and then requests the logpdf or updates new values
     * from issues connects from another graph or entity that is waiting for the
     * values from this graph to be synchronized.
     */
    public static void disconnectActiveFreeNodesFromValueDataSources(GraphicalModel g,
        boolean pullValueBeforeDisconnect
    ) {
        List<ProbabilityNode> obs = g.getActiveProbabilityNodes();
        for (ProbabilityNode n : obs) {
            // Observed nodes keep their value parent because it carries the observed data.
            if ( !n.isActive() || n.isObserved() ) {
                continue;
            }

            if (n instanceof Multivariate) {
                // Reading the value first makes the node resolve its value parent and cache the
                // value before the link is cut.
                if( pullValueBeforeDisconnect ) {
                    ((Multivariate)n).getDoubleArray();
                }
                // Clearing the "value" connection detaches the node from its value parent.
                n.setConnection("value", null);
                System.out.println("Multivariate '"+n.getPath()+"' has been disconencted from it's value parent"
                    +(pullValueBeforeDisconnect? " after loading the value." :"")
                );
            } else if (n instanceof Univariate) {
                if( pullValueBeforeDisconnect ) {
                    ((Univariate)n).getDouble();
                }
                n.setConnection("value", null);
                System.out.println("Univariate '"+n.getPath()+"' has been disconencted from it's value parent."
                    +(pullValueBeforeDisconnect? " after loading the value." :"")
                );
            } else {
                System.out.println("Unrecognised ProbabilityNode '"+n.getPath()+"'. It is niether a Univariate or Multivariate.");
            }
        }
    }

    /** Set all ProbabilityNodes governed by this graph model to be inactive. */
    public final static void disableAll(GraphicalModel graph) {
        for( Node n: graph.getAllNodes() ) {
            // Only ProbabilityNodeImpl instances are switched off; other node types are left
            // unchanged.
            if( n instanceof ProbabilityNodeImpl ) {
                ((ProbabilityNodeImpl)n).setActive(false);
            }
        }

    }

}
