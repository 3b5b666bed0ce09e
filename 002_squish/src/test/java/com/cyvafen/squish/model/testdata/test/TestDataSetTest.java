/*
 * Exercises TestDataSet's table model. The setup method builds a fixed table of two columns by two
 * rows, and each test changes it while a recording listener captures every change notification.
 * The listener appends each callback's arguments to a public list for that event kind. Assertions
 * compare whole lists, so they check both which events fired and in what order. JUnit creates a
 * fresh instance and reruns setup before each test method, so every test starts from the same
 * headers and cell values.
 */
package com.cyvafen.squish.model.testdata.test;

import com.cyvafen.squish.model.testdata.TestDataChangeListener;
import com.cyvafen.squish.model.testdata.TestDataRow;
import com.cyvafen.squish.model.testdata.TestDataSet;
import com.cyvafen.squish.util.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class TestDataSetTest {
    
    /**
     * Rebuilt by setup before each test, with headers field1 and field2 and rows [value11,
     * value12] and [value21, value22].
     */
    TestDataSet ds;
    
    @Before
    public void setup() {
        ds = new TestDataSet();
        ds.insertColumn(0, "field1");
        ds.insertColumn(1, "field2");
        ds.insertRow(0, new TestDataRow());
        ds.insertRow(1, new TestDataRow());
        ds.get(0).setColumnValue(0, "value11");
        ds.get(0).setColumnValue(1, "value12");
        ds.get(1).setColumnValue(0, "value21");
        ds.get(1).setColumnValue(1, "value22");
    }
    
    /**
     * Only records events and never reacts to them. Each list grows only, so a later assertion
     * sees the full history since registration, not just the latest call.
     */
    class TestDataSetTestListener implements TestDataChangeListener {

        public List<Pair<Integer, String>> changedColumns = new ArrayList<Pair<Integer, String>>();
        public List<Integer> deletedColumns = new ArrayList<Integer>();
        public List<Pair<Integer, String>> insertedColumns = new ArrayList<Pair<Integer, String>>();
        public List<Integer> deletedRows = new ArrayList<Integer>();
        public List<Integer> insertedRows = new ArrayList<Integer>();
        /**
         * Each entry pairs the row object that changed with its column index and new value, so
         * testRows can check that the event carries the exact row instance that was inserted.
         */
        public List<Pair<TestDataRow, Pair<Integer, String>>> changedRows
            = new ArrayList<Pair<TestDataRow, Pair<Integer, String>>>();

        public void columnChanged(int col, String newVal) {
             changedColumns.add(new Pair<Integer, String>(Integer.valueOf(col), newVal));
        }

        public void columnDeleted(int col) {
            deletedColumns.add(Integer.valueOf(col));
        }

        public void columnInserted(int col, String newVal) {
            insertedColumns.add(new Pair<Integer, String>(Integer.valueOf(col), newVal));
        }

        public void rowChanged(TestDataRow row, int col, String newVal) {
            changedRows.add(new Pair<TestDataRow, Pair<Integer, String>>(row, new Pair<Integer, String>(Integer.valueOf(col), newVal)));
        }

        public void rowDeleted(int row) {
            deletedRows.add(Integer.valueOf(row));
        }

        public void rowInserted(int row) {
            insertedRows.add(Integer.valueOf(row));
        }
        
    }
    
    @Test
    public void testEquality() throws Exception {

        // A set with no columns or rows must differ from the populated fixture.
        TestDataSet newds = new TestDataSet();

        Assert.assertFalse(newds.equals(ds));
        
        newds.insertColumn(0, "field1");
        newds.insertColumn(1, "field2");
        
        // Matching headers alone are not enough: equality also covers rows, and the fixture has
        // two rows that newds lacks.
        Assert.assertFalse(newds.equals(ds));
        Assert.assertEquals(ds, ds);
        
        // equals must return false, and not throw, for a foreign type or for null.
        Assert.assertFalse(newds.equals(""));
        Assert.assertFalse(newds.equals(null));
        
    }
    
    @Test
    public void testRows() throws Exception {
        TestDataSetTestListener l = new TestDataSetTestListener();
        ds.addEventListener(l);

        // After this delete the fixture has one row left, so the insert below at index 1 appends.
        ds.deleteRow(1);
        Assert.assertEquals(Arrays.asList(1), l.deletedRows);

        TestDataRow r = new TestDataRow();
        ds.insertRow(1, r);
        Assert.assertEquals(Arrays.asList(1), l.insertedRows);
        
        // The test expects a cell change made through the row to reach the set's listeners as
        // rowChanged, with the very TestDataRow instance r inserted above.
        ds.get(1).setColumnValue(0, "value1");
        Assert.assertEquals(Arrays.asList(new Pair<TestDataRow, Pair<Integer, String>>(r, new Pair<Integer, String>(Integer.valueOf(0), "value1"))), l.changedRows);
        
        // sz is 2 here: one row left after the delete, plus r. insertEmptyRowAtBottom must report
        // that old count as the new row's index.
        int sz = ds.rowCount();
        ds.insertEmptyRowAtBottom();
        Assert.assertEquals(Arrays.asList(1, sz), l.insertedRows);
        // The overload without a row argument reports its index the same way as the explicit
        // insert, here 0.
        ds.insertRow(0);
        Assert.assertEquals(Arrays.asList(1, sz, 0), l.insertedRows);
        
        // Once removed, the listener must receive nothing, so deletedRows still holds only the
        // earlier 1.
        ds.removeEventListener(l);
        ds.deleteRow(1);
        Assert.assertEquals(Arrays.asList(1), l.deletedRows);
    }
    
    @Test
    public void testColumns() throws Exception {
        TestDataSetTestListener l = new TestDataSetTestListener();
        ds.addEventListener(l);

        // Deleting column 1 leaves only column 0.
        ds.deleteColumn(1);
        Assert.assertEquals(Arrays.asList(Integer.valueOf(1)), l.deletedColumns);
        
        // Column 1 no longer exists, so this second delete must fire no event and the list keeps a
        // single entry.
        ds.deleteColumn(1);
        Assert.assertEquals(Arrays.asList(Integer.valueOf(1)), l.deletedColumns);
        
        // With one column left, index 1 is the end, so this appends.
        ds.insertColumn(1, "field4");
        Assert.assertEquals(Arrays.asList(new Pair<Integer, String>(Integer.valueOf(1), "field4")), l.insertedColumns);
        

        ds.insertColumn(0, "field0");
        Assert.assertEquals(Arrays.asList(new Pair<Integer, String>(Integer.valueOf(1), "field4"),
                new Pair<Integer, String>(Integer.valueOf(0), "field0")), l.insertedColumns);

        ds.setHeaderName(0, "mynewvalue");
        Assert.assertEquals(Arrays.asList(new Pair<Integer, String>(Integer.valueOf(0), "mynewvalue")), l.changedColumns);

        // Without a name, insertColumn uses "unnamed". The expected names show a counter suffix
        // for each further nameless insert (unnamed1, unnamed2), even when the same index is
        // reused.
        ds.insertColumn(2);
        Assert.assertEquals(Arrays.asList(new Pair<Integer, String>(Integer.valueOf(1), "field4"),
                new Pair<Integer, String>(Integer.valueOf(0), "field0"),
                new Pair<Integer, String>(Integer.valueOf(2), "unnamed")), l.insertedColumns);

        ds.insertColumn(3);
        Assert.assertEquals(Arrays.asList(new Pair<Integer, String>(Integer.valueOf(1), "field4"),
                new Pair<Integer, String>(Integer.valueOf(0), "field0"),
                new Pair<Integer, String>(Integer.valueOf(2), "unnamed"),
                new Pair<Integer, String>(Integer.valueOf(3), "unnamed1")), l.insertedColumns);

        ds.insertColumn(3);
        Assert.assertEquals(Arrays.asList(new Pair<Integer, String>(Integer.valueOf(1), "field4"),
                new Pair<Integer, String>(Integer.valueOf(0), "field0"),
                new Pair<Integer, String>(Integer.valueOf(2), "unnamed"),
                new Pair<Integer, String>(Integer.valueOf(3), "unnamed1"),
                new Pair<Integer, String>(Integer.valueOf(3), "unnamed2")), l.insertedColumns);

        // Six columns exist here (0..5): the one left after the delete, then field4, field0,
        // unnamed, unnamed1 and unnamed2. Naming index 8 first pads the table with columns 6, 7
        // and 8, each reported as inserted with an empty name. Only then is the header change for
        // 8 reported.
        ds.setHeaderName(8, "header6");
        Assert.assertEquals(Arrays.asList(new Pair<Integer, String>(Integer.valueOf(1), "field4"),
                new Pair<Integer, String>(Integer.valueOf(0), "field0"),
                new Pair<Integer, String>(Integer.valueOf(2), "unnamed"),
                new Pair<Integer, String>(Integer.valueOf(3), "unnamed1"),
                new Pair<Integer, String>(Integer.valueOf(3), "unnamed2"),
                new Pair<Integer, String>(Integer.valueOf(6), ""),
                new Pair<Integer, String>(Integer.valueOf(7), ""),
                new Pair<Integer, String>(Integer.valueOf(8), "")), l.insertedColumns);
        Assert.assertEquals(Arrays.asList(
                new Pair<Integer, String>(Integer.valueOf(0), "mynewvalue"),
                new Pair<Integer, String>(Integer.valueOf(8), "header6")), l.changedColumns);
        
        // After removal, deletedColumns must still hold only the first delete.
        ds.removeEventListener(l);
        ds.deleteColumn(1);
        Assert.assertEquals(Arrays.asList(1), l.deletedColumns);
    }

}
