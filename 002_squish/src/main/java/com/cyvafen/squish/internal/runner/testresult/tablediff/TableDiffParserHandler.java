/*
 * SAX handler that builds a TableDiffModel from a diff document of context, insertion and deletion
 * blocks holding rows, cells and cell properties. A stack of Context values mirrors the open
 * elements, so each start tag knows what kind of row or cell to create. Each end tag pops it and
 * hands the finished object one level up: property into cell, cell into row, row into the model.
 * The handler holds one current row, cell and property at a time.
 */
package com.cyvafen.squish.internal.runner.testresult.tablediff;

import com.cyvafen.squish.internal.table.TableCell;

import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class TableDiffParserHandler extends DefaultHandler {
	
	private enum Context { None, Context, Insertion, Deletion, ContextRow, InsertRow, DeleteRow, Cell, CellProperty };
	private Stack<Context> contexts = new Stack<Context>();

	private static final String TAG_CONTEXT = "context";
	private static final String TAG_INSERTION = "insertion";
	private static final String TAG_DELETION = "deletion";
	private static final String TAG_ROW = "row";
	private static final String TAG_CELL = "cell";
	private static final String TAG_CELL_PROPERTY = "property";

	private AbstractTableDifferenceRow currentCellCollection;
	private TableCell currentCell;
	private String currentCellPropertyKey;
	private String charDataBuffer;

	private final TableDiffModel model;

	public TableDiffParserHandler(TableDiffModel model) {
		super();
		this.model = model;
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
	 */
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		// Unknown tags are neither pushed nor popped, so they leave the stack unchanged.
		if (localName.equals(TAG_CONTEXT)) {
			// Blocks sit at the top level; this assert and the others are checked only when the
			// JVM runs with assertions enabled.
			assert(contexts.isEmpty());
			this.contexts.push(Context.Context);
		} else if (localName.equals(TAG_INSERTION)) {
			assert(contexts.isEmpty());
			this.contexts.push(Context.Insertion);
		} else if (localName.equals(TAG_DELETION)) {
			assert(contexts.isEmpty());
			this.contexts.push(Context.Deletion);
		} else if (localName.equals(TAG_ROW)) {
			assert(contexts.peek().equals(Context.Context) || contexts.peek().equals(Context.Insertion) || contexts.peek().equals(Context.Deletion));
			String linestr = attributes.getValue("line");
			// Rows without a line attribute get -1; a non-numeric value makes Integer.valueOf
			// throw NumberFormatException.
			int line = -1;
			if (linestr != null) {
				line = Integer.valueOf(linestr);
			}
			// The enclosing block decides whether the row becomes a context, insertion or deletion
			// element.
			if (contexts.peek().equals(Context.Context)) {
				this.contexts.push(Context.ContextRow);
				this.currentCellCollection = new RowContext( line ); 
			} else if (contexts.peek().equals(Context.Insertion)) {
				this.contexts.push(Context.InsertRow);
				this.currentCellCollection = new RowInsertion( line ); 
			} else if (contexts.peek().equals(Context.Deletion)) {
				this.contexts.push(Context.DeleteRow);
				this.currentCellCollection = new RowDeletion( line ); 
			}
		} else if (localName.equals(TAG_CELL)) {
			assert(contexts.peek().equals(Context.ContextRow) || contexts.peek().equals(Context.InsertRow) || contexts.peek().equals(Context.DeleteRow));
			this.contexts.push(Context.Cell);
			currentCell = new TableCell();
		} else if (localName.equals(TAG_CELL_PROPERTY)) {
			assert(contexts.peek().equals(Context.Cell));
			this.contexts.push(Context.CellProperty);
			this.currentCellPropertyKey = attributes.getValue("name");
			// Starting from an empty buffer lets characters() append every chunk, since a parser
			// may split one text value over several calls.
			this.charDataBuffer = "";
		}
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#characters(char[], int, int)
	 */
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		// Only text directly inside a property is kept; text between other tags is dropped.
		if (!contexts.isEmpty() && contexts.peek().equals(Context.CellProperty)) {
			charDataBuffer += new String(ch, start, length);
		}
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if (localName.equals(TAG_CONTEXT) || localName.equals(TAG_INSERTION) || localName.equals(TAG_DELETION)) {
			this.contexts.pop();
		} else if (localName.equals(TAG_ROW)) {
			this.contexts.pop();
			// Each row reaches the model when it closes, so a block may hold several rows.
			this.model.add(this.currentCellCollection);
			this.currentCellCollection = null;
		} else if (localName.equals(TAG_CELL)) {
			this.contexts.pop();
			this.currentCellCollection.addCell(this.currentCell);
			this.currentCell = null;
		} else if (localName.equals(TAG_CELL_PROPERTY)) {
			this.contexts.pop();
			// The collected text is stored under the name attribute read at the property's start
			// tag.
			this.currentCell.put(this.currentCellPropertyKey, this.charDataBuffer);
			this.currentCellPropertyKey = null;
			this.charDataBuffer = null;
		}
	}

}
