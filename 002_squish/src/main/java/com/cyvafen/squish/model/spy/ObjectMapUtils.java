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
 * Helpers that expand a real name into every real name it references through symbolic-name
 * properties, map those to symbolic names, and check an object map for reference cycles.
 */
public class ObjectMapUtils {

	/**
	 * Returns the referenced names bottom-up with the name for realName itself always last, so
	 * callers can take the final element as the base name.
	 */
	public static List<IRealName> getAllRealNames(IObjectMap map,
			String realName) throws RealNameParsingException {
		IRealName rn = getNameFromMapOrParse(map, realName);
		List<IRealName> realNames = getAllInnerRealNames(map, rn);
		realNames.add(rn);
		return realNames;
	}

	/**
	 * Object map lookup wins; only a name the map does not hold is parsed as a real name string,
	 * which may throw RealNameParsingException.
	 */
	private static IRealName getNameFromMapOrParse(IObjectMap map,
			String realOrSymbolicName) throws RealNameParsingException {
		IRealName rn = map.get(realOrSymbolicName);
		if(rn == null) {
			rn = ObjectMapFactory.createRealNameFromString(realOrSymbolicName);
		}
		return rn;
	}

	public static List<IRealName> getAllInnerRealNames(IObjectMap map,
			IRealName realName) throws RealNameParsingException {
		List<IRealName> realNames = new ArrayList<IRealName>();
		retrieveAllRealNames(map, realName, realNames);
		return realNames;
	}

	public static boolean isSymbolicNameString(String name) {
		return name.startsWith(":");
	}

	/**
	 * Depth-first, post-order: each referenced name is added after everything it references, so
	 * dependencies always come before their dependents. A reference cycle in the map recurses
	 * without end, so callers should check the map with objectMapContainsCycles first.
	 */
	private static void retrieveAllRealNames(IObjectMap map,
			IRealName realName, List<IRealName> realNames)
			throws RealNameParsingException {

		List<IRealNameProperty> pl = realName.getSymbolicNameReferencingProperties();

		for (IRealNameProperty rp : pl) {

			IRealName rn = getNameFromMapOrParse(map, rp.getValue());

			retrieveAllRealNames(map, rn, realNames);

			realNames.add(rn);
		}
	}

	public static SymbolicAndRealNames getSymbolicAndRealNames(
			IObjectMap objectMap, IInspectRunner spyConnection, String realName)
			throws ObjectMapInvalidException {
		return getSymbolicAndRealNames(objectMap, spyConnection, realName, true);
	}

	/**
	 * With includeSelf false, the input name itself gets no symbolic name entry and the result's
	 * symbolicName stays unset.
	 */
	public static SymbolicAndRealNames getSymbolicAndRealNames(
			IObjectMap objectMap, IInspectRunner spyConnection, String realName,
			boolean includeSelf) throws ObjectMapInvalidException {
		try {
			List<IRealName> allRealNames = getAllRealNames(objectMap, realName);
			Map<IRealName, String> realToSymbolic = new HashMap<IRealName, String>();
			Map<String, IRealName> symbolicAndRealNames = new HashMap<String, IRealName>();

			/* First, grab and enter all symbolic names */
			for (IRealName rn : allRealNames) {
				// Names whose text already starts with ':' are symbolic and need no lookup from
				// the Spy.
				if (!isSymbolicNameString(rn.toString())) {
					if (!includeSelf
							&& rn.equals(ObjectMapFactory
									.createRealNameFromString(realName))) {
						continue;
					}
					// Retrieve symbolic name associated with this real name and store it. Also, add it to the mapping
					String snString = getSymbolicName(spyConnection,
							rn.toString());
					realToSymbolic.put(rn, snString);
					symbolicAndRealNames.put(snString, rn);

				}

			}

			/*
			 * Create bottom up, return top-most symbolic name. Bottom-up order
			 * enforced by getAllRealNames(). Last element returned by that
			 * method is our base real name
			 */
			for (IRealName rn : allRealNames) {
				// This loop rewrites property values in place on the names in allRealNames,
				// turning real-name references into symbolic ones; because of the bottom-up order,
				// inner names are rewritten before the names that contain them.
				List<IRealNameProperty> pl = rn
						.getSymbolicNameReferencingProperties();

				for (IRealNameProperty rp : pl) {
					String rpv = rp.getValue();
					if (!isSymbolicNameString(rpv)) {
						// Fetch real name (Parse it from string, don't put a
						// tree representing it) from referencing property value
						// and retrieve symbolic name
						IRealName currentRealName = ObjectMapFactory
								.createRealNameFromMultiPropertyString(rpv);
						// A missing entry here means the first loop skipped or failed to map a
						// referenced name; the whole map is dumped to the log before failing.
						String currentSymbolicName = realToSymbolic
								.get(currentRealName);
						if (currentSymbolicName == null) {
							StringWriter sw = new StringWriter();
							objectMap.write(sw);
							Logging.log()
									.warning(
											String.format(
													"A symbolic name for '%s' was not"
															+ " generated/found while trying to replace the value for '%s' on '%s'. "
															+ "This is either caused by the Spy not retrieving a symbolic name or by "
															+ "ObjectMapUtils.getAllRealNames producing incorrect results. "
															+ "Input real name: '%s', Object Map: '%s', symbolicAndRealNames: '%s'",
													currentRealName,
													rp.getName(), rn.toString(),
													realName, sw.toString(),
													symbolicAndRealNames
															.toString()));
							throw new ObjectMapInvalidException(new Exception(
									String.format(
											"No symbolic name for '%s'"
													+ " while replacing property '%s' on '%s', something went wrong when fetching symbolic names for: '%s'",
											currentRealName, rp.getName(),
											rn.toString(), realName)));
						}
						// rp.setValue mutates rn, which changes its equality and hash; the entry
						// is re-stored under a copy taken before the change so later lookups by
						// the pre-rewrite form still find it.
						IRealName orig = rn.deepCopy();
						String symb = realToSymbolic.get(orig);
						rp.setValue(currentSymbolicName);
						realToSymbolic.put(orig, symb);

					}
					// If the value contains and already is a symbolic name we
					// needn't change anything.
				}
			}

			SymbolicAndRealNames n = new SymbolicAndRealNames();
			n.realName = realName;
			// The last element is the base name, now with its references replaced by symbolic
			// names.
			n.realNameWithSymbolicReferences = allRealNames
					.get(allRealNames.size() - 1).toString();

			if (includeSelf) {
				// Grab global symbolic name corresponding to our passed-in real
				// name
				IRealName tmpRealName = symbolicAndRealNames.get(realName);
				// The map is keyed by symbolic name, so a real name string is usually not found
				// here; it is then parsed first as a multi-property string, falling back to
				// createRealName if that parse fails.
				if (tmpRealName == null) {
					try {
						tmpRealName = ObjectMapFactory
								.createRealNameFromMultiPropertyString(realName);
					} catch (RealNameParsingException e) {
						tmpRealName = ObjectMapFactory
								.createRealName(realName);
					}
				}

				if (!realToSymbolic.containsKey(tmpRealName)) {
					// An IOException is used so the catch below wraps it in
					// ObjectMapInvalidException like the other failures.
					throw new IOException(
							Messages.getString("ObjectMapUtils.invalidNameError"));
				}
				n.symbolicName = realToSymbolic.get(tmpRealName);

			}

			// the final mapping containing all symbolic names needed to
			// reconstruct the real name passed in
			n.symbolicAndRealNames = symbolicAndRealNames;

			return n;

		} catch (IOException e) {
			throw new ObjectMapInvalidException(e);
		} catch (RealNameParsingException e) {

			throw new ObjectMapInvalidException(e);
		}
	}

	/**
	 * VISITED marks a node still on the current DFS path; COMPLETED marks one fully explored
	 * without a cycle.
	 */
	private enum DiscoveryState {
		VISITED, COMPLETED
	}

	/**
	 * Implements a directed graph along with an operation that detects if the
	 * graph contains cycles
	 * 
	 * @param <T>
	 *            type of values that the vertices of the graph represent
	 */
	private static class DirectedGraph<T> {

		/**
		 * Edge table as an adjacency list. Vertices are represented by their
		 * T's
		 */
		private final Map<T, List<T>> edges = new HashMap<T, List<T>>();

		/**
		 * Construct an empty graph
		 */
		public DirectedGraph() {
		}

		/**
		 * Add a new vertex to the graph
		 * 
		 * @param vertex
		 *            data the vertex holds
		 */
		public void addVertex(T vertex) {
			// Re-adding an existing vertex replaces its edge list and drops its outgoing edges.
			edges.put(vertex, new LinkedList<T>());
		}

		/**
		 * Add an edge between vertex <code>srcVertex</code> and
		 * <code>dstVertex</code>
		 * 
		 * @param srcVertex
		 *            data hold by vertex from which the edge departs
		 * @param dstVertex
		 *            data hold by vertex to which the edge points
		 */
		public void addEdge(T srcVertex, T dstVertex) {
			// Both vertices must have been added first; an unknown srcVertex makes edges.get
			// return null and this throws NullPointerException.
			edges.get(srcVertex).add(dstVertex);
		}

		/**
		 * Checks if the graph contains cycles
		 * 
		 * @return if the graph contains cycles
		 */
		public boolean hasCycles() {
			// The visited map is shared across all start vertices, so each vertex is explored at
			// most once overall.
			Map<T, DiscoveryState> visitedNodes = new HashMap<T, DiscoveryState>();
			return hasCycles(edges.keySet(), visitedNodes);
		}

		public boolean hasCycles(Iterable<T> vertices,
				Map<T, DiscoveryState> visitedNodes) {
			for (T vertex : vertices) {
				if (findCycle(vertex, visitedNodes)) {
					return true;
				}
			}
			return false;
		}

		/**
		 * Performs a DFS on a given <code>node</code> in search for a cycle by
		 * visiting and tagging every node starting from <code>node</code> and
		 * looking for nodes that have been "Visited" but not "Completed"
		 * 
		 * @param node
		 *            Node from where the DFS will start
		 * @param visitedNodes
		 *            a {@link HashMap} where every node in the graph will be
		 *            tagged as either visited or completed after running, for
		 *            efficiency
		 * @return if a cycle was found starting from <code>node</code>
		 */
		private boolean findCycle(T node,
				Map<T, DiscoveryState> visitedNodes) {

			if (visitedNodes.containsKey(node)) {
				// A completed node has already been fully explored without
				// finding a cycle. A node that is only visited is still on
				// the current DFS path, so reaching it again closes a cycle.
				if (visitedNodes.get(node) == DiscoveryState.COMPLETED) {
					return false;
				} else {

					return true;
				}
			}

			visitedNodes.put(node, DiscoveryState.VISITED);

			// Recursion depth grows with path length, so very long reference chains can overflow
			// the stack.
			if (hasCycles(Collections.unmodifiableList(edges.get(node)),
					visitedNodes)) {

				return true;
			}

			visitedNodes.put(node, DiscoveryState.COMPLETED);

			return false;
		}

	}

	/**
	 * Checks if symbolic names contained in <code>om</code> reference other
	 * symbolic names in a way that eventually evaluates to a cycle.
	 * 
	 * @param om
	 *            object map to inspect for cycles
	 * @return <code>true</code> if the object map contains cycles;
	 *         <code>false</code> otherwise.
	 */
	public static boolean objectMapContainsCycles(IObjectMap om) {
		DirectedGraph<String> objectMapGraph = new DirectedGraph<String>();
		// populate the Directed graph
		for (String symbolicName : om) {
			objectMapGraph.addVertex(symbolicName);
		}

		for (String symbolicName : om) {

			IRealName realName = om.get(symbolicName);

			for (IRealNameProperty prop : realName
					.getSymbolicNameReferencingProperties()) {

				// If a property has a symbolic name instead of a real name
				if (prop.referencesSymbolicName(om)) {
					// The edge points from the referenced name to the name that references it;
					// cycle detection does not depend on the direction.
					objectMapGraph.addEdge(prop.getValue(), symbolicName);
				}
			}
		}

		return objectMapGraph.hasCycles();
	}

	/**
	 * An object map passes only when it has no symbolic-name reference cycles.
	 */
	public static boolean passesSanityCheck(IObjectMap om) {
		return !objectMapContainsCycles(om);
	}

	/**
	 * Inject all missing real name mappings needed to restore a symbolic name
	 * into object map. Both passed objects get modified
	 * 
	 * @param n
	 *            symbolic name to be restored
	 * @param om
	 *            object map to save mappings to
	 * 
	 * @return <code>true</code> if missing entries were added
	 */
	public static boolean injectMissingEntriesIntoOM(SymbolicAndRealNames n,
			IObjectMap om) {
		return injectMissingEntriesIntoOM(n, om, false);
	}

	/**
	 * Inject all missing real name mappings needed to restore a symbolic name
	 * into object map. Both passed objects get modified
	 * 
	 * @param n
	 *            symbolic name to be restored
	 * @param om
	 *            object map to save mappings to
	 * @param skipRootName
	 *            if <code>true</code>, do not add the root symbolic name
	 *            of the passed in <code>SymbolicAndRealNames</code> to the map
	 * 
	 * @return <code>true</code> if missing entries were added.
	 */
	public static boolean injectMissingEntriesIntoOM(SymbolicAndRealNames n,
			IObjectMap om, boolean skipRootName) {
		boolean objectMapGotModified = false;
		Map<String, IRealName> names = n.symbolicAndRealNames;
		for (String sn : names.keySet()) {
			// With skipRootName true, n.symbolicName must not be null. Existing entries are never
			// overwritten, and only names absent from om are added.
			if (!(skipRootName && n.symbolicName.equals(sn)) && om.get(sn) == null) {
				// This symbolic name isn't in this object map yet, so we
				// add it automatically
				om.put(sn, names.get(sn));
				objectMapGotModified = true;
			}
		}
		return objectMapGotModified;
	}

    /**
     * Wait limit in milliseconds for replies from a runner, 60000 ms, which is 60 seconds in the
     * messages.
     */
    static final int COMMUNICATION_TIMEOUT = 60 * 1000;

    static class WaitObject<T> {
        public boolean condMet = false;
        public T obj = null;
    }

    /**
     * Static and shared by all instances: symbolic names are cached per runner and real name until
     * invalidateCache clears all of them.
     */
    private static Map<IInspectRunner,Map<String,String>> realToSymbolicNamesCache = new HashMap<IInspectRunner,Map<String,String>>();
    private static String checkCache(IInspectRunner spy, String realName) {
        if (!realToSymbolicNamesCache.containsKey(spy))
            return null;
        Map<String,String> cache = realToSymbolicNamesCache.get(spy);
        if (!cache.containsKey(realName))
            return null;
        return cache.get(realName);
    }
    private static void putIntoCache(IInspectRunner spy, String realName, String symbolicName) {
        if (!realToSymbolicNamesCache.containsKey(spy))
            realToSymbolicNamesCache.put(spy, new HashMap<String,String>());
        realToSymbolicNamesCache.get(spy).put(realName, symbolicName);
    }
    public static void invalidateCache() {
        realToSymbolicNamesCache.clear();
    }

    /**
     * Like SpyData.convertName, this blocks for at most COMMUNICATION_TIMEOUT; only answers that arrive
     * are cached.
     */
    public static String getSymbolicName(IInspectRunner spy, String realName) throws IOException {
        String fromCache = checkCache(spy, realName);
        // A cached null cannot be told apart from a missing entry, so a null symbolic name is
        // asked for again each time.
        if (fromCache != null)
            return fromCache;
        final WaitObject<String> lock = new WaitObject<String>();
        ITestSpyEventListener l = new TestSpyEventAdapter() {
            public void symbolicNameReceived(String symbolicName, String nameInSquish) {
                synchronized (lock) {
                    lock.condMet = true;
                    lock.obj = symbolicName;
                    lock.notifyAll();
                }
            }
        };
        spy.addEventListener(l);
        try {
            spy.symbolicName(realName);
            synchronized (lock) {
                if (!lock.condMet)
                    lock.wait(COMMUNICATION_TIMEOUT);
            }
        } catch (InterruptedException e) {
            Logging.logException(e);
        } finally {
            spy.removeEventListener(l);
        }

        if (!lock.condMet)
            throw new IOException("Did not receive response for last symbolicName call."); //$NON-NLS-1$
        putIntoCache(spy, realName, lock.obj);
        return lock.obj;
    }
}
