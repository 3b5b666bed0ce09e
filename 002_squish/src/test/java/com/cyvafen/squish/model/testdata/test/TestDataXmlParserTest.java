package com.cyvafen.squish.model.testdata.test;

import com.cyvafen.squish.model.testdata.TestDataRow;
import com.cyvafen.squish.model.testdata.TestDataSet;
import com.cyvafen.squish.model.testdata.TestDataXmlParser;
import com.cyvafen.squish.util.Pair;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.junit.Assert;
import org.junit.Test;

public class TestDataXmlParserTest {

    private List<Pair<String, TestDataSet>> testParsing_data() {
        List<Pair<String, TestDataSet>> data = new ArrayList<Pair<String, TestDataSet>>();

        data.add(new Pair<String, TestDataSet>("<dataset />", new TestDataSet()));
        data.add(new Pair<String, TestDataSet>("<dataset><separator></separator></dataset>", new TestDataSet()));
        {
            TestDataSet expected = new TestDataSet();
            expected.sep = ',';
            data.add(new Pair<String, TestDataSet>("<dataset><separator>,</separator></dataset>", expected));
        }
        {
            TestDataSet expected = new TestDataSet();
            expected.sep = '\t';

            expected.insertColumn(0, "field1");
            expected.insertColumn(0, "field 2");
            expected.insertColumn(0, "\"field 3\"");

            data.add(new Pair<String, TestDataSet>("<dataset><separator>" + '\u0009' + "</separator><header><field>\"field 3\"</field><field>field 2</field>"
                    + "<field>field1</field></header></dataset>", expected));

        }
        {
            TestDataSet expected = new TestDataSet();
            expected.sep = ',';

            expected.insertColumn(0, "field1");
            expected.insertColumn(1, "field 2");
            expected.insertColumn(2, "\"field 3\"");

            expected.insertRow(0, new TestDataRow());

            data.add(new Pair<String, TestDataSet>("<dataset><separator>,</separator><header>" + "<field>field1</field><field>field 2</field><field>\"field 3\""
                    + "</field></header>" + "<data><record/></data></dataset>", expected));
        }
        {
            TestDataSet expected = new TestDataSet();
            expected.sep = ',';

            expected.insertColumn(0, "field1");
            expected.insertColumn(1, "field 2");
            expected.insertColumn(2, "\"field 3\"");

            TestDataRow row = new TestDataRow();
            row.setColumnValue(0, "value1");
            row.setColumnValue(2, "\"value123\"");
            expected.insertRow(0, row);

            data.add(new Pair<String, TestDataSet>("<dataset><separator>,</separator><header>" + "<field>field1</field><field>field 2</field><field>\"field 3\""
                    + "</field></header>" + "<data><record><field>value1</field><field /><field>\"value123\""
                    + "</field></record></data></dataset>", expected));
        }
        {
            TestDataSet expected = new TestDataSet();
            expected.sep = ',';

            expected.insertColumn(0, "field1");
            expected.insertColumn(1, "field 2");
            expected.insertColumn(2, "\"field 3\"");

            TestDataRow row = new TestDataRow();
            row.setColumnValue(0, "value1");
            row.setColumnValue(2, "\"value123\"");
            expected.insertRow(0, row);

            row = new TestDataRow();
            row.setColumnValue(0, "value54");
            row.setColumnValue(1, "value42");
            row.setColumnValue(2, "\"value542\"");

            expected.insertRow(1, row);

            data.add(new Pair<String, TestDataSet>("<dataset><separator>,</separator><header>" + "<field>field1</field><field>field 2</field><field>\"field 3\""
                    + "</field></header>" + "<data><record><field>value1</field><field /><field>\"value123\""
                    + "</field></record>" + "<record><field>value54</field><field>value42</field><field>\"value542"
                    + "\"</field></record></data></dataset>", expected));
        }

        {

            // what happens when we supply unexpected nodes?
            TestDataSet expected = new TestDataSet();
            data.add(new Pair<String, TestDataSet>("<foobar />", expected));
        }

        return data;
    }

    @Test
    public void testParsing() throws Exception {
        for (Pair<String, TestDataSet> dataset : testParsing_data()) {
            TestDataSet ds = new TestDataSet();
            SAXParser saxParser = SAXParserFactory.newInstance().newSAXParser();
            saxParser.parse(new ByteArrayInputStream(dataset.first.getBytes("UTF-8")), new TestDataXmlParser(ds));

            Assert.assertEquals("TestDataSets not matching for '" + dataset.first + "'", dataset.second, ds);
        }
    }
}
