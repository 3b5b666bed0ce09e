package com.cyvafen.squish.model.spy;

import com.cyvafen.squish.Logging;
import com.cyvafen.squish.model.objectmap.IObjectMap;
import com.cyvafen.squish.model.objectmap.IRealName;
import com.cyvafen.squish.model.objectmap.IRealNameProperty;
import com.cyvafen.squish.model.objectmap.ObjectMapFactory;
import com.cyvafen.squish.model.objectmap.RealNameParsingException;
import com.cyvafen.squish.model.objectmap.SymbolicAndRealNames;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Helpers to resolve nested real names against an object map and to check the map for reference
 * cycles.
 */
public class ObjectMapUtils {
    /**
     * The result lists inner names depth first, and the outer name is always the last element.
     * getSymbolicAndRealNames relies on that order.
     */
    public static List<IRealName> getAllRealNames(IObjectMap map, String realName) throws RealNameParsingException {
        IRealName rn = getNameFromMapOrParse(map, realName);
        List<IRealName> realNames = getAllInnerRealNames(map, rn);
        realNames.add(rn);

        return realNames;
    }

    /**
     * An entry in the map wins. Otherwise the string is parsed as a real name.
     */
    private static IRealName getNameFromMapOrParse(IObjectMap map, String realOrSymbolicName) {
        IRealName rn = map.get(realOrSymbolicName);
        if (rn == null) {
            rn = ObjectMapFactory.createRealNameFromString(realOrSymbolicName);
        }
        return rn;
    }

    public static List<IRealName> getAllInnerRealNames(IObjectMap map, IRealName realName)
			throws RealNameParsingException {
        List<IRealName> realNames = new ArrayList<IRealName>();
		retrieveAllRealNames(map, realName, realNames);
		return realNames;
	}

	public static boolean isSymbolicNameString(String name) {
	    return name.startsWith(":");
	}

	/**
	 * Recursive with no visited set, so a name that references itself would not end. Run
	 * objectMapContainsCycles on a map before calling this. A name referenced twice is added
	 * twice.
	 */
	private static void retrieveAllRealNames(IObjectMap map, IRealName realName, List<IRealName> realNames)
	        throws RealNameParsingException {

		List<IRealNameProperty> pl = realName.getSymbolicNameReferencingProperties();
		for (IRealNameProperty rp : pl) {
			IRealName rn = getNameFromMapOrParse(map, rp.getValue());
			retrieveAllRealNames(map, rn, realNames);

			realNames.add(rn);
		}
	}

    /**
     * If the real name has symbolic name references, resolve these symbolic
     * names @param realName and all symbolic names @param realName
     * references.
     *
     * Create a mapping from all nested real names to symbolic names and resolve
     * the object map for this real name generating a fully nested object map
     * 'block'. Partly properties of this nested object map are resolved to
     * symbolic names or to the property value.
     *
     * This generated object map does not get included into the object map.
     *
     * @param objectMap
     *            The object map
     * @param realName
     *            The real name
     * @return Symbolic name
     */
    public static SymbolicAndRealNames getSymbolicAndRealNames(IObjectMap objectMap, ISpy spyConnection, String realName)
            throws ObjectMapInvalidException {
        return getSymbolicAndRealNames(objectMap, spyConnection, realName, true);
    }

    /**
     * Every entry in objectMap can result in a new group of symbolic names, if
     * it has entries which are reachable from realName.
     *
     * @param objectMap
     * @param realName
     * @param includeSelf
     *            whether realName itself gets a symbolic name
     * @throws ObjectMapInvalidException
     */
	public static SymbolicAndRealNames getSymbolicAndRealNames(IObjectMap objectMap, ISpy spyConnection,
	        String realName, boolean includeSelf) throws ObjectMapInvalidException {
        // The steps run in a fixed order. First a symbolic name is fetched for each real name.
        // Then the references are rewritten. Rewriting first would change the hash codes of the
        // map keys.
        try {
            // Get a list of all (sub) real names, e.g. 'SquishTreeView' and
            // {'SquishTreeView',
            // 'SquishTreeView.container'}
            List<IRealName> allRealNames = getAllRealNames(objectMap, realName);
            // Map between a real name and a symbolic name string,
            // e.g. 'SquishTreeView.container or '<object-id>' -> ':Root.everything'
            Map<IRealName, String> realToSymbolic = new HashMap<IRealName, String>();
            // Map between a symbolic name string and a real name,
            // e.g. ':Root.children_2' -> SquishTreeView.container
            Map<String, IRealName> symbolicAndRealNames = new HashMap<String, IRealName>();

            for (IRealName rn : allRealNames) {
                // Only resolve real names which are not symbolic names, and
                // skip realName itself unless includeSelf is set.
                if (isSymbolicNameString(rn.toString())
                        || (!includeSelf && rn.equals(ObjectMapFactory.createRealNameFromString(realName)))){
                    // Symbolic names already resolve to themselves and need no spy round trip.
                    continue;
                }
                // One synchronous spy query for each name.
                String snString = SpyData.getSymbolicName(spyConnection, rn.toString());
                realToSymbolic.put(rn, snString);
                symbolicAndRealNames.put(snString, rn);
            }

            /*
             * Resolve properties with symbolic name references: Iterate over
             * outer object map, get symbolic name and for every entry, wire the
             * nested objects
             */
            for (IRealName rn : allRealNames) {
                List<IRealNameProperty> pl = rn.getSymbolicNameReferencingProperties();
                for (IRealNameProperty rp : pl) {
                    String rpv = rp.getValue();

                    // The reference is already symbolic, so nothing needs to be replaced.
                    if (isSymbolicNameString(rpv)) {
                        continue;
                    }

                    IRealName currentRealName = ObjectMapFactory.createRealNameFromMultiPropertyString(rpv);

                    // Get the corresponding symbolic name from the map
                    String currentSymbolicName = realToSymbolic.get(currentRealName);
                    // The map is dumped to the log before throwing, to help diagnose the mismatch.
                    if (currentSymbolicName == null) {
                        StringWriter sw = new StringWriter();
                        objectMap.write(sw);
                        Logging.log().warning(String.format(
                                    "A symbolic name for '%s' was not generated/found while trying to replace the value for '%s' on '%s'. "
                                    + "This is either caused by the Spy not retrieving a symbolic name or by ObjectMapUtils.getAllRealNames producing incorrect results. "
                                    + "Input real name: '%s', Object Map: '%s', symbolicAndRealNames: '%s'",
                                currentRealName,
                                rp.getName(),
                                rn.toString(),
                                realName,
                                sw.toString(),
                                symbolicAndRealNames.toString()));
                        throw new ObjectMapInvalidException(new Exception(String.format(
                                "No symbolic name for '%s' while replacing property '%s' on '%s', something went wrong when fetching symbolic names for: '%s'",
                                currentRealName,
                                rp.getName(),
                                rn.toString(),
                                realName)));
                    }

                    /*
                     * IRealName's hash code depends on its properties. Store a
                     * deep copy of the IRealName before modifying the property
                     * and re-insert the symbolic name under that copy.
                     */
                    IRealName orig = rn.deepCopy();
                    // Symbolic name of the unmodified real name
                    String symb = realToSymbolic.get(orig);
                    // Write the symbolic name string into the property
                    rp.setValue(currentSymbolicName);
                    // A lookup by the copy made before the change still finds the symbolic name
                    // after rp changes rn's hash.
                    realToSymbolic.put(orig, symb);
                }
            }
            // Assemble a mapping helper between the real name and
            // its corresponding object map entry
            // The last entry represents our own entry, all other ones are our
            // dependencies

            SymbolicAndRealNames n = new SymbolicAndRealNames();

            n.realName = realName;
            // The last element is the outer name, now rewritten with symbolic references.
            n.realNameWithSymbolicReferences = allRealNames.get(allRealNames.size() - 1).toString();
            if (includeSelf) {
                IRealName tmpRealName = symbolicAndRealNames.get(realName);
                if (tmpRealName == null) {
                    // Parsing as a multi property string may fail, fall back
                    // to a plain real name then
                    try {
                        // Try a lookup under realName as a symbolic key first, then a multi
                        // property parse, then a plain parse.
                        tmpRealName = ObjectMapFactory.createRealNameFromMultiPropertyString(realName);
                    } catch (RealNameParsingException ex) {
                        tmpRealName = ObjectMapFactory.createRealName(realName);
                    }
                }
                if (!realToSymbolic.containsKey(tmpRealName)) {
                    // Thrown as an IOException so the shared catch below wraps it in
                    // ObjectMapInvalidException.
                    throw new IOException(Messages.getString("ObjectMapUtils.invalidNameError"));
                }

                n.symbolicName = realToSymbolic.get(tmpRealName);
            }

            n.symbolicAndRealNames = symbolicAndRealNames;

            return n;
        } catch (IOException e) {
            throw new ObjectMapInvalidException(e);
        } catch (RealNameParsingException e) {
            throw new ObjectMapInvalidException(e);
        }
    }

    /**
     * VISITED means the node is on the current depth first path. COMPLETED means it is fully
     * explored and known to be free of cycles.
     */
    private static enum DiscoveryState {
        VISITED, COMPLETED;
    }

    /**
     * A graph stored as adjacency lists. Every node that can be reached must be added as a vertex
     * first.
     */
    private static class DirectedGraph<T> {

        private final Map<T, List<T>> edges = new HashMap<T, List<T>>();

        public DirectedGraph() {
        }

        public void addVertex(T vertex) {
            // Adding a vertex again drops the edges it already had.
            edges.put(vertex, new LinkedList<T>());
        }

        /**
         * @param srcVertex should be direcly added before as a vertex.
         */
        public void addEdge(T srcVertex, T dstVertex) {
            // Throws NullPointerException when srcVertex was never added.
            edges.get(srcVertex).add(dstVertex);
        }

        public boolean hasCycles() {
            // depth first search algorithm to find cycles using
            // discovery states

            Map<T, DiscoveryState> visitedNodes = new HashMap<T, ObjectMapUtils.DiscoveryState>();
            // The visited map is shared across all roots, so each node is explored once. For V
            // vertices and E edges that is O(V+E).
            return hasCycles(edges.keySet(), visitedNodes);
        }

        /**
         * Depth first search algorithm to find cycles using discovery states.
         */
        public boolean hasCycles(Iterable<T> vertices, Map<T, DiscoveryState> visitedNodes) {

            for (T vertex : vertices) {
                if (findCycle(vertex, visitedNodes)) {
                    return true;
                }
            }
            return false;
        }

        private boolean findCycle(T node, Map<T, DiscoveryState> visitedNodes) {

            // Meeting a VISITED node means a back edge, which is a cycle. A COMPLETED node was
            // already explored.
            if (visitedNodes.containsKey(node)) {
                if (visitedNodes.get(node) == DiscoveryState.COMPLETED) {
                    return false;
                }
                // node is still being visited, so it is reachable from itself
                return true;
            }

            visitedNodes.put(node, DiscoveryState.VISITED);

            // This recursion runs as deep as the longest reference chain.
            if (hasCycles(Collections.unmodifiableList(edges.get(node)), visitedNodes)) {
                return true;
            }

            visitedNodes.put(node, DiscoveryState.COMPLETED);
            return false;
        }
    }

    public static boolean objectMapContainsCycles(IObjectMap map) {
        DirectedGraph<String> objectMapGraph = new DirectedGraph<String>();
        // All vertices are added first, because addEdge needs its source vertex to exist already.
        for (String symbolicName : map) {
            objectMapGraph.addVertex(symbolicName);
        }
        for (String symbolicName : map) {
            IRealName realName = map.get(symbolicName);
            for (IRealNameProperty prop : realName.getSymbolicNameReferencingProperties()) {
                if (prop.referencesSymbolicName(map)) {
                    // Add an edge in the graph because symbolicName is referencing
                    // another symbolic name
                     objectMapGraph.addEdge(prop.getValue(), symbolicName);
                }
            }
        }
        return objectMapGraph.hasCycles();
    }

	public static boolean passesSanityCheck(IObjectMap map) {
	    return !objectMapContainsCycles(map);
	}

	public static boolean injectMissingEntriesIntoOM(SymbolicAndRealNames n, IObjectMap om) {
	    return injectMissingEntriesIntoOM(n, om, false);
	}

	/**
     * @returns true - ObjectMap modified, objects injected
     * @returns false - ObjectMap didn't get modifed
     */
	public static boolean injectMissingEntriesIntoOM(SymbolicAndRealNames n, IObjectMap om, boolean skipRootName) {
		boolean objectMapGotModified = false;
		Map<String, IRealName> names = n.symbolicAndRealNames;

		for (String sn : names.keySet()) {
		    // When skipRootName is true, n.symbolicName must not be null, or this line throws
		    // NullPointerException.
		    if (skipRootName && n.symbolicName.equals(sn)) {
		        continue;
		    }
			if (om.get(sn) == null) {
			    om.put(sn, names.get(sn));
				objectMapGotModified = true;
			}
		}
		return objectMapGotModified;
	}
}
