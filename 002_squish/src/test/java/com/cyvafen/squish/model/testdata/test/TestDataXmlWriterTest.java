/*
 * Table-driven check of TestDataXmlWriter. testXmlWriter_data pairs datasets with the exact XML
 * each must produce, and testXmlWriter writes each one to a byte buffer and compares the decoded
 * text against it. The comparison is by string, so the prolog, self-closing forms and the absence
 * of whitespace between elements all have to match exactly.
 */
package com.cyvafen.squish.model.testdata.test;

import com.cyvafen.squish.model.testdata.TestDataRow;
import com.cyvafen.squish.model.testdata.TestDataSet;
import com.cyvafen.squish.model.testdata.TestDataXmlWriter;
import com.cyvafen.squish.util.Pair;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import junit.framework.Assert;

import org.junit.Test;

public class TestDataXmlWriterTest {

    /**
     * Every set gets an empty row appended at the bottom, and no expected output shows a record
     * for it, so a trailing empty row is left out of the data element.
     */
    private List<Pair<TestDataSet, String>> testXmlWriter_data() {
        List<Pair<TestDataSet, String>> data = new ArrayList<Pair<TestDataSet, String>>();

        {
            TestDataSet ds = new TestDataSet();
            ds.insertEmptyRowAtBottom();
            data.add(new Pair<TestDataSet, String>(ds, "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?><dataset><separator><![CDATA[\t]]></separator>" + "<header/>" + "<data/>"
                    + "</dataset>"));
        }
        {
            TestDataSet ds = new TestDataSet();
            // Only the separator changes, and it is still written inside CDATA like the default
            // tab.
            ds.sep = ',';
            ds.insertEmptyRowAtBottom();
            data.add(new Pair<TestDataSet, String>(ds, "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?><dataset><separator><![CDATA[,]]></separator>" + "<header/>" + "<data/>" + "</dataset>"));
        }
        {
            TestDataSet ds = new TestDataSet();
            ds.insertColumn(0, "field1");
            ds.insertColumn(1, "field 2");
            // Header names, quotes included, are written inside CDATA sections in column order.
            ds.insertColumn(2, "\"field 3\"");

            ds.insertEmptyRowAtBottom();

            data
                    .add(new Pair<TestDataSet, String>(
                            ds,
                            "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?><dataset><separator><![CDATA[\t]]></separator><header><field><![CDATA[field1]]></field><field><![CDATA[field 2]]></field><field><![CDATA[\"field 3\"]]></field></header><data/></dataset>"));
        }

        {
            TestDataSet ds = new TestDataSet();
            ds.insertColumn(0, "field1");
            ds.insertColumn(1, "field 2");
            ds.insertColumn(2, "\"field 3\"");

            TestDataRow row = new TestDataRow();
            row.setColumnValue(0, "123");
            row.setColumnValue(1, "4343 34");
            row.setColumnValue(2, "Jorvik");

            ds.insertRow(0, row);

            row = new TestDataRow();
            // An empty cell value is expected to appear as a bare <field/> rather than an empty
            // CDATA section.
            row.setColumnValue(0, "");
            row.setColumnValue(1, "Quillsoft");
            row.setColumnValue(2, "\"val\"");

            ds.insertRow(1, row);

            // The two filled rows become two records, and this empty bottom row adds none.
            ds.insertEmptyRowAtBottom();

            data
                    .add(new Pair<TestDataSet, String>(
                            ds,
                            "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?><dataset>"
                            + "<separator><![CDATA[\t]]></separator>"
                            + "<header>"
                                + "<field><![CDATA[field1]]></field>"
                                + "<field><![CDATA[field 2]]></field>"
                                + "<field><![CDATA[\"field 3\"]]></field>"
                            + "</header>"
                            + "<data>"
                                + "<record>"
                                    + "<field><![CDATA[123]]></field>"
                                    + "<field><![CDATA[4343 34]]></field>"
                                    + "<field><![CDATA[Jorvik]]></field>"
                                + "</record>"
                                + "<record>"
                                    + "<field/>"
                                    + "<field><![CDATA[Quillsoft]]></field>"
                                    + "<field><![CDATA[\"val\"]]></field>"
                                + "</record>"
                            + "</data>"
                            + "</dataset>"));
        }

        return data;
    }

    @Test
    public void testXmlWriter() throws Exception {
        for (Pair<TestDataSet, String> expected : testXmlWriter_data()) {
            TestDataXmlWriter writer = new TestDataXmlWriter(expected.first);

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // write takes an output stream; the bytes are decoded as UTF-8 below to match the
            // declared encoding.
            writer.write(bos);

            // junit.framework.Assert takes the message first, then the expected value, then the
            // actual one.
            Assert.assertEquals("Xml Generation error for dataset: '" + expected.first.toString() + "'", expected.second, new String(bos.toByteArray(), "UTF-8"));
        }
    }

}
