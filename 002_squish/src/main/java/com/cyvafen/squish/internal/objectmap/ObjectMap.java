/*
 * Keeps a sorted map from symbolic names to real names and tells registered listeners about
 * additions, replacements, removals and renames. Each of put, remove and changeSymbolicName fires
 * one kind of event, but only while notificationsEnabled is true; clear, putAll and setFromMap
 * change the map with no event. read turns tab-separated lines into entries through put, and write
 * emits the same layout in key order. changeSymbolicName also rewrites the referencing properties
 * of other real names that pointed at the old name.
 */
package com.cyvafen.squish.internal.objectmap;

import com.cyvafen.squish.Logging;
import com.cyvafen.squish.model.objectmap.IObjectMap;
import com.cyvafen.squish.model.objectmap.IObjectMapChangeListener;
import com.cyvafen.squish.model.objectmap.IRealName;
import com.cyvafen.squish.model.objectmap.IRealNameProperty;
import com.cyvafen.squish.model.objectmap.ObjectMapFactory;
import com.cyvafen.squish.model.objectmap.RealNameParsingException;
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

public class ObjectMap extends TreeMap<String, RealName> implements com.cyvafen.squish.model.objectmap.IObjectMap {

  private static final long serialVersionUID = 1L;

  /**
   * Listeners in registration order; addObjectMapChangeListener keeps out equal duplicates, so
   * each listener is called once per event.
   */
  private final List<IObjectMapChangeListener> listeners =
      new LinkedList<IObjectMapChangeListener>();

  /**
   * Shared switch read by every notify method; while false, mutations still happen but no listener
   * is called.
   */
  boolean notificationsEnabled = true;

  @Override
public void changeSymbolicName(String oldname, String newname) {
    // Renaming to the same name does nothing, and an unknown oldname returns with no change and no
    // event.
    if (!oldname.equals(newname)) {
      RealName rn = super.get(oldname);
      if (rn == null)
        return;
      // The old key is removed through super, so no entryRemoved event fires and the rename shows
      // up only as symbolicNameChanged; if newname already exists, its entry is replaced without
      // an event.
      super.remove(oldname);
      // Each remaining real name whose referencing properties hold oldname gets them rewritten,
      // e.g. window='dlg' becomes window='main' when renaming dlg to main.
      for (RealName r : values()) {
        if (r.referencesSymbolicName(oldname))
          r.changeSymbolicNameReferences(oldname, newname);
      }
      super.put(newname, rn);
      notifySymbolicNameChanged(oldname, newname);
    }
  }

  private void notifySymbolicNameChanged(String oldname, String newname) {
    if (!notificationsEnabled)
      return; // notifications are off
    for (IObjectMapChangeListener l : listeners) {
      try {
        l.symbolicNameChanged(oldname, newname);
      } catch (Throwable t) {
        Logging.logException(t);
      }
    }
  }

  @Override
public void addObjectMapChangeListener(IObjectMapChangeListener l) {
    if (!listeners.contains(l)) {
      listeners.add(l);
    }
  }

  @Override
public void removeObjectMapChangeListener(IObjectMapChangeListener l) {
    if (listeners.contains(l)) {
      listeners.remove(l);
    }
  }

  @Override
public List<String> findNamesReferencingSymbolicName(String symbolicName) {
    List<String> names = new LinkedList<String>();
    // A key is added once per matching referencing property, so it can appear more than once; the
    // entry named symbolicName itself is skipped.
    for (Map.Entry<String, RealName> entry : super.entrySet()) {
      if (entry.getKey().equals(symbolicName))
        continue;
      for (IRealNameProperty p : entry.getValue().getSymbolicNameReferencingProperties()) {
        if (p.getValue().equals(symbolicName)) {
          names.add(entry.getKey());
        }
      }
    }
    return names;
  }

  @Override
public void clear() {
    super.clear();
  }

  @Override
public boolean containsKey(String key) {
    return super.containsKey(key);
  }

  @Override
public boolean containsValue(IRealName value) {
    return super.containsValue(value);
  }

  @Override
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

  @Override
public Iterator<String> iterator() {
    // iterate over a copy of the keys, so the map can be modified while
    // iterating
    return new TreeSet<String>(super.keySet()).iterator();
  }

  @Override
public int size() {
    return super.size();
  }

  @Override
public IRealName put(String key, IRealName value) {
    // Checked before super.put so the event says whether the key was new (entryAdded) or replaced
    // (realNameChanged). The value must be a RealName or the cast throws ClassCastException; the
    // previous value or null is returned.
    boolean keyExistedAlready = containsKey(key);
    RealName rn = super.put(key, (RealName) value);
    if (!keyExistedAlready) {
      notifyEntryAdded(key, value);
    } else {
      notifyRealNameChanged(key, value);
    }
    return rn;
  }

  private void notifyRealNameChanged(String key, IRealName value) {
    if (!notificationsEnabled)
      return; // notifications are off
    for (IObjectMapChangeListener l : listeners) {
      try {
        l.realNameChanged(key, value);
      } catch (Throwable t) {
        Logging.logException(t);
      }
    }
  }

  private void notifyEntryAdded(String key, IRealName value) {
    if (!notificationsEnabled)
      return; // notifications are off
    for (IObjectMapChangeListener l : listeners) {
      try {
        l.entryAdded(key, value);
      } catch (Throwable t) {
        Logging.logException(t);
      }
    }
  }

  @Override
public IRealName remove(String key) {
    // Listeners are told even when key was absent, receiving a null real name.
    RealName rn = super.remove(key);
    notifyEntryRemoved(key, rn);
    return rn;
  }

  private void notifyEntryRemoved(String key, RealName rn) {
    if (!notificationsEnabled)
      return; // notifications are off
    for (IObjectMapChangeListener l : listeners) {
      try {
        l.entryRemoved(key, rn);
      } catch (Throwable t) {
        Logging.logException(t);
      }
    }
  }

  @Override
public Set<String> symbolicNames() {
    return super.keySet();
  }

  @Override
public void putAll(Map<? extends String, ? extends RealName> m) {
    super.putAll(m);
  }

  public void setFromMap(Map<String, RealName> map) {
    super.clear();
    super.putAll(map);
  }

  @Override
  public ObjectMap deepCopy() {
    ObjectMap clone = new ObjectMap();
    // Iterates the key copy from iterator(), and each value is deep-copied so the clone shares no
    // RealName or property objects; the clone has no listeners, so its put calls notify nobody.
    for (String name : this) {
      clone.put(name, get(name).deepCopy());
    }
    return clone;
  }

  public void setSendNotifications(boolean enable) {
    this.notificationsEnabled = enable;
  }

  @Override
  public void read(Reader r) throws IOException, RealNameParsingException {
    BufferedReader br = new BufferedReader(r);
    String line;
    // Each line is a symbolic name, a tab, then the real name, both unescaped; a line with no tab
    // or nothing after the tab gets an empty real name. Entries go through put, so listeners see
    // each one, and a parse error leaves earlier lines already stored.
    while ((line = br.readLine()) != null) {
      int tabPos = line.indexOf('\t');

      String sn;
      IRealName rn;
      if (tabPos == -1) {
        sn = EscapeUtils.unescape_NL_LF_Tab_With_BS(line);
        rn = ObjectMapFactory.createRealName("");
      } else {
        sn = EscapeUtils.unescape_NL_LF_Tab_With_BS(line.substring(0, tabPos));
        String trimmed = line.trim();
        if (trimmed.length() > tabPos + 1) {
          rn = ObjectMapFactory.createRealNameFromString(
                  EscapeUtils.unescape_NL_LF_Tab_With_BS(trimmed.substring(tabPos + 1)));
        } else {
          rn = ObjectMapFactory.createRealName("");
        }
      }
      put(sn, rn);
    }
  }

  @Override
  public void write(Writer w) throws IOException {
    // Keys come out in the TreeMap's sorted order; the writer is flushed but left open for the
    // caller.
    for (String symbolicName : symbolicNames()) {
      IRealName realName = get(symbolicName);

      w.write(EscapeUtils.escape_NL_LF_Tab_With_BS(symbolicName));
      w.write('\t');
      w.write(EscapeUtils.escape_NL_LF_Tab_With_BS(realName.toString()));
      w.write(System.getProperty("line.separator"));
    }
    w.flush();
  }

}
