/*
 * A sorted map from symbolic names to real names that tells registered listeners about additions,
 * replacements, removals and renames, and that reads and writes itself as one tab-separated line
 * per entry. put, remove and changeSymbolicName fire listener callbacks while notifications are
 * enabled; clear and setFromMap change the map through the superclass and fire none. A rename
 * rewrites matching referencing properties in the other entries before the entry is stored again
 * under its new key. A listener that throws is logged, and the remaining listeners are still
 * called.
 */
package com.cyvafen.squish.internal.objectmap;

import com.cyvafen.squish.Logging;
import com.cyvafen.squish.model.objectmap.IObjectMap;
import com.cyvafen.squish.model.objectmap.IObjectMapChangeListener;
import com.cyvafen.squish.model.objectmap.IRealName;
import com.cyvafen.squish.model.objectmap.IRealNameProperty;
import com.cyvafen.squish.model.objectmap.ObjectMapFactory;
import com.cyvafen.squish.util.EscapeUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class ObjectMap extends TreeMap<String, RealName> implements IObjectMap {

	private static final long serialVersionUID = 1L;

	private final List<IObjectMapChangeListener> listeners = new LinkedList<IObjectMapChangeListener>();
	
	/**
	 * Checked by every notify method; when false the map still changes, but no listener hears of
	 * it.
	 */
	boolean notificationsEnabled = true;
	
	/**
	 * Renames a symbolic name and updates all references to it in other real names.
	 */
	public void changeSymbolicName(String oldname, String newname) {
		// Equal names return early, so a no-op rename fires no notification.
		if(oldname.equals(newname))
			return;
		
		RealName rn = super.get(oldname);
		if(rn != null) {
			// Removing first keeps the renamed entry out of the loop below, so references it holds
			// to its own old name are left unchanged; super.remove fires no removal callback.
			super.remove(oldname);	// replace the key
			
			for(RealName r : this.values()) {
				if(r.referencesSymbolicName(oldname)) {
					r.changeSymbolicNameReferences(oldname, newname);
				}
			}
			// super.put fires no add callback, so listeners see the rename only as one
			// symbolicNameChanged; an unknown old name changes nothing and notifies no one.
			super.put(newname, rn);
			notifySymbolicNameChanged(oldname, newname);
		}
	}
	
	private void notifySymbolicNameChanged(String oldname, String newname) {
		if(notificationsEnabled) {
			 for(IObjectMapChangeListener l : this.listeners) {
				try {
					l.symbolicNameChanged(oldname, newname);
				}
				catch(Throwable t) {
					Logging.logException(t);
				}
			}
		}
	}

	public void addObjectMapChangeListener(IObjectMapChangeListener l) {
		// A listener already registered is not added again, so it is called once per event.
		if(!this.listeners.contains(l))
			this.listeners.add(l);
	}

	public void removeObjectMapChangeListener(IObjectMapChangeListener l) {
		if(this.listeners.contains(l)) {
			this.listeners.remove(l);
		}
	}
	
	/**
	 * Return a list of all names in the object map that reference a symbolic name.
	 */
	public List<String> findNamesReferencingSymbolicName(String symbolicName) {
		List<String> names = new LinkedList<String>();
		
		for(Map.Entry<String,RealName> entry : this.entrySet()) {
			// An entry's own properties are not searched for references to itself.
			if(entry.getKey().equals(symbolicName))
				continue;
			
			// TODO: This current implementation will not find textual references. Only references within
			// multiproperty names are found.
			for(IRealNameProperty p : entry.getValue().getSymbolicNameReferencingProperties()) {
				// A name can appear more than once here, e.g. when both its parent and window
				// properties hold the symbolic name.
				if(p.getValue().equals(symbolicName))
					names.add(entry.getKey());
			}
		}
		
		return names;
	}
	
	@Override
	public void clear() {
		super.clear();
	}
	
	public boolean containsKey(String key) {
		return super.containsKey(key);
	}

	public boolean containsValue(IRealName value) {
		return super.containsValue(value);
	}

	public RealName get(String key) {
		return super.get(key);
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}

	@Override
	public boolean isEmpty() {
		return super.isEmpty();
	}

	public Iterator<String> iterator() {
		// Iterating over a copy of the keys lets callers put or remove entries while looping.
		return new TreeSet<String>(super.keySet()).iterator();
	}

	@Override
	public int size() {
		return super.size();
	}
	
	public IRealName put(String key, IRealName value) {
		// Checked before the put so listeners are told whether the key is new or replaced; value
		// must be a RealName or the cast throws ClassCastException.
		boolean keyExistedAlready = this.containsKey(key);
	
		RealName rn = super.put(key, (RealName) value);
		if(!keyExistedAlready) {
			notifyEntryAdded(key, value);
		} else {
			notifyRealNameChanged(key, value);
		}
		return rn;
	}

	private void notifyRealNameChanged(String key, IRealName value) {
		if(notificationsEnabled) {
			 for(IObjectMapChangeListener l : this.listeners) {
				try {
					l.realNameChanged(key, value);
				}
				catch(Throwable t) {
					Logging.logException(t);
				}
			}
		}
	}

	private void notifyEntryAdded(String key, IRealName value) {
		if(notificationsEnabled) {
			 for(IObjectMapChangeListener l : this.listeners) {
				try {
					l.entryAdded(key, value);
				}
				catch(Throwable t) {
					Logging.logException(t);
				}
			}
		}
	}

	public IRealName remove(String key) {
		RealName rn = super.remove(key);
		// An absent key still notifies listeners, with a null real name.
		notifyEntryRemoved(key, rn);
		return rn;
	}

	private void notifyEntryRemoved(String key, RealName rn) {
		if(notificationsEnabled) {
			 for(IObjectMapChangeListener l : this.listeners) {
				try {
					l.entryRemoved(key, rn);
				}
				catch(Throwable t) {
					Logging.logException(t);
				}
			}
		}
	}

	public Set<String> symbolicNames() {
		return super.keySet();
	}

	@Override
	public void putAll(Map<? extends String, ? extends RealName> m) {
		super.putAll(m);
	}

	public void setFromMap(Map<String, RealName> map) {
		// Replaces the whole content without any notification.
		super.clear();
		super.putAll(map);
	}
	
	public ObjectMap deepCopy() {
		ObjectMap clone = new ObjectMap();
		// Each put fires entryAdded on the clone, which has no listeners yet.
		for(String name : this) {
			clone.put(name, get(name).deepCopy());
		}
		return clone;
	}

	public void setSendNotifications(boolean enable) {
		notificationsEnabled = enable;
	}
	
	public void read(Reader r) throws IOException {
        BufferedReader br = new BufferedReader(r);
        String line;
        while((line = br.readLine()) != null) {
            // Trimming also drops a trailing tab, so "a\t" is read like "a": key "a" with an empty
            // real name; "a\t{x='1'}" splits at the first tab into key "a" and a real name parsed
            // from "{x='1'}".
            line = line.trim();
            int tabPos = line.indexOf('\t');
            final String sn;
            final IRealName rn;
            if(tabPos == -1) {
                sn = EscapeUtils.unescape_NL_LF_Tab_With_BS(line);
                rn = ObjectMapFactory.createRealName("");
            } else {
                sn = EscapeUtils.unescape_NL_LF_Tab_With_BS(line.substring(0,tabPos));
                if(line.length() > tabPos+1) {
                    rn = ObjectMapFactory.createRealNameFromString(EscapeUtils.unescape_NL_LF_Tab_With_BS(line.substring(tabPos+1)));
                } else {
                    rn = ObjectMapFactory.createRealName("");
                }
            }
            // Going through put means listeners are told of each entry as it is read.
            put(sn,rn);
        }
    }
	
	public void write(Writer w) throws IOException {
        for(String symbolicName : symbolicNames()) {
            IRealName realName = get(symbolicName);
            // Escaping keeps tabs and newlines inside a name from breaking the one-line-per-entry
            // format that read expects; entries come out in key order.
            w.write(EscapeUtils.escape_NL_LF_Tab_With_BS(symbolicName));
            w.write('\t');
            w.write(EscapeUtils.escape_NL_LF_Tab_With_BS(realName.toString()));
            w.write('\n');
        }
        // The writer is flushed but left open for the caller to close.
        w.flush();
    }
}
