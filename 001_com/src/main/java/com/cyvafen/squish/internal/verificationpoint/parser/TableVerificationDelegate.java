/*
 * Builds a Table from a table verification. The table element's attributes become table
 * properties, each row becomes a TableVerificationRow, and each cell becomes a Cell. The text of a
 * text element inside a cell is stored on that cell under the key "text". A context stack records
 * the nesting, and character data is kept only while a text element is innermost. Cells and rows
 * are attached to their parent on their end tags, so a cell joins its row only after its text is
 * stored.
 */
package com.cyvafen.squish.internal.verificationpoint.parser;

import com.cyvafen.squish.internal.verificationpoint.Cell;
import com.cyvafen.squish.internal.verificationpoint.Table;
import com.cyvafen.squish.internal.verificationpoint.TableVerificationRow;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class TableVerificationDelegate extends DefaultHandler implements
        IVerificationDelegate {

    private enum Context {
        Verification,
        Table,
        Row,
        Cell,
        CellProperty
    }

    private Stack<Context> contextStack = new Stack<Context>();

    private String currentCellPropertyKey;
    private StringBuilder currentCellPropertyValue;
    private Cell currentCell;
    private TableVerificationRow currentRow;

    /**
     * Filled from the table attributes before the Table is built; each table element adds its
     * attributes to this same map.
     */
    private Map<String, String> tableProperties = new HashMap<String, String>();

    private String objectName;

    private Table table;

    public TableVerificationDelegate(String calleeObjectName) {
        objectName = calleeObjectName;
    }

    @Override
    public String getObjectName() {
        return objectName;
    }

    /**
     * Table verifications carry no expected-failure flag: the constructor takes none, and this
     * setter always throws.
     */
    public void setExpectedFailure(boolean b) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isExpectedFailure() {
        return false;
    }

    public Table getTable() {
        return table;
    }

    @Override
    public void startElement(String uri, String localName, String qName,
            Attributes attributes) throws SAXException {
        if (qName.equals("Verification")) {
            contextStack.push(Context.Verification);
        } else if (qName.equals("table")) {
            contextStack.push(Context.Table);
            // Every attribute is copied under its qualified name, so <table a="1" b="2"> gives
            // {a=1, b=2}.
            for (int i = 0; i < attributes.getLength(); i += 1) {
                tableProperties.put(attributes.getQName(i),
                                    attributes.getValue(i));
            }
            table = new Table(tableProperties);
        } else if (qName.equals("row")) {
            contextStack.push(Context.Row);
            currentRow = new TableVerificationRow();
        } else if (qName.equals("cell")) {
            contextStack.push(Context.Cell);
            this.currentCell = new Cell();
        } else if (qName.equals("text")) {
            // text is the only cell property handled here; other elements inside a cell are not
            // pushed, and their text is ignored.
            contextStack.push(Context.CellProperty);
            currentCellPropertyKey = "text";
            this.currentCellPropertyValue = new StringBuilder();
        }
    }

    @Override
    public void characters(char[] ch, int start, int length)
            throws SAXException {
        if (contextStack.peek() == Context.CellProperty) {
            // Chunks are appended untrimmed, since SAX may split one text node over several calls.
            currentCellPropertyValue.append(new String(ch, start, length));
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName)
            throws SAXException {
        if (qName.equals("Verification")) {
            contextStack.pop();
        } else if (qName.equals("table")) {
            contextStack.pop();
        } else if (qName.equals("row")) {
            // This needs table and currentRow to be set, so a row must sit inside a table. The row
            // is added only after all its cells have been added.
            table.addRow(currentRow);
            currentRow = null;
            contextStack.pop();
        } else if (qName.equals("cell")) {
            currentRow.addCell(currentCell);
            currentCell = null;
            contextStack.pop();
        } else if (qName.equals("text")) {
            currentCell.put(currentCellPropertyKey,
                            currentCellPropertyValue.toString());
            currentCellPropertyKey = null;
            currentCellPropertyValue = null;
            contextStack.pop();
        }
    }
}
