/*
 * Reads table-diff XML through SAX and feeds each parsed row into a TableDiffModel. A stack of
 * nesting states records whether the parser is inside a context, insertion or deletion block, a
 * row, a cell or a cell property. The open element picks which row kind to build: context,
 * insertion or deletion. Property text gathered between the tags becomes a named value on the
 * current cell, each closed cell joins the current row, and each closed row goes to the model,
 * which may pair it with an earlier row of the opposite kind.
 */
package com.cyvafen.squish.internal.runner.testresult.tablediff;

import com.cyvafen.squish.internal.verificationpoint.Cell;

import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class TableDiffParserHandler extends DefaultHandler {

	/**
	 * States pushed on start tags and popped on the matching end tags. Assertions check the
	 * expected parent state, but only when assertions are enabled.
	 */
	private enum Context {
		None,
		Context,
		Insertion,
		Deletion,
		ContextRow,
		InsertRow,
		DeleteRow,
		Cell,
		CellProperty
	};
	
	private Stack<Context> contexts = new Stack<Context>();

	private static final String TAG_CONTEXT = "context";
	private static final String TAG_INSERTION = "insertion";
	private static final String TAG_DELETION = "deletion";
	private static final String TAG_ROW = "row";
	private static final String TAG_CELL = "cell";
	private static final String TAG_CELL_PROPERTY = "property";
	
	/**
	 * The row, cell and property key under construction; each is set by its start tag and used by
	 * the end tags nested inside it.
	 */
	private AbstractTableDifferenceRow currentCellCollection;
	private Cell currentCell;
	private String currentCellPropertyKey;
	
	/**
	 * Text of the open property element, started empty and added to as characters arrive.
	 */
	private String charDataBuffer;
	
	 // The model to be filled while parsing the xml.
    private final TableDiffModel model;
	
	public TableDiffParserHandler(TableDiffModel model) {
		this.model = model;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {

		if (localName.equals(TAG_CONTEXT)) {

			// Block elements must be top-level, with nothing else open on the stack.
			assert(contexts.isEmpty());
			contexts.push(Context.Context);

		} else if (localName.equals(TAG_INSERTION)) {
			
			assert(contexts.isEmpty());
			contexts.push(Context.Insertion);
			
		} else if (localName.equals(TAG_DELETION)) {
			
			assert(contexts.isEmpty());
			contexts.push(Context.Deletion);

		} else if (localName.equals(TAG_ROW)) {
			
			assert(contexts.peek().equals(Context.Context) ||
					contexts.peek().equals(Context.Insertion) ||
					contexts.peek().equals(Context.Deletion));
			// A missing line attribute gives row number -1; a value that is not an integer throws
			// NumberFormatException out of the parse.
			String linestr = attributes.getValue("line");
			int line = -1;
			if(linestr!=null) line = Integer.valueOf(linestr);

			// The enclosing block decides the row's kind, so one row element yields a context,
			// inserted or deleted row.
			if (contexts.peek().equals(Context.Context)) {
				
				contexts.push(Context.ContextRow);
				this.currentCellCollection = new RowContext(line);
				
			} else if (contexts.peek().equals(Context.Insertion)) {
				
				contexts.push(Context.InsertRow);
				this.currentCellCollection = new RowInsertion(line);
				
			} else if (contexts.peek().equals(Context.Deletion)) {
				
				contexts.push(Context.DeleteRow);
				this.currentCellCollection = new RowDeletion(line);
			}
			
		} else if (localName.equals(TAG_CELL)) {
			
			assert(contexts.peek().equals(Context.ContextRow) ||
					contexts.peek().equals(Context.InsertRow) ||
					contexts.peek().equals(Context.DeleteRow));
			
			contexts.push(Context.Cell);
			// Cells are built here and attached to the current row when they close.
			this.currentCell = new Cell();

			
		} else if (localName.equals(TAG_CELL_PROPERTY)) {
			
			assert(contexts.peek().equals(Context.Cell));
			contexts.push(Context.CellProperty);
			// The buffer is reset because a parser may split one text value across several
			// characters calls.
			this.currentCellPropertyKey = attributes.getValue("name");
			this.charDataBuffer = "";
		}
	}
	
	@Override
	public void characters (char ch[], int start, int length) throws SAXException
	{
		// Text outside a property, such as whitespace between tags, is ignored.
		if(!contexts.isEmpty() && contexts.peek().equals(Context.CellProperty) )
		{
			this.charDataBuffer += new String(ch,start,length);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {

		if (localName.equals(TAG_CONTEXT) ||
			localName.equals(TAG_INSERTION) ||
			localName.equals(TAG_DELETION)) {
			
			// Block ends only pop the state; the rows inside were handed to the model as they
			// closed.
			contexts.pop();
			
		} else if (localName.equals(TAG_ROW)) {
			
			contexts.pop();
			// Each row reaches the model when it closes, so a block may hold several rows.
			this.model.add(this.currentCellCollection);
			// Cleared so a stray cell outside a row fails instead of attaching to the previous
			// row.
			this.currentCellCollection = null;

		} else if (localName.equals(TAG_CELL)) {
			
			contexts.pop();
			// The finished cell joins the open row in document order.
			this.currentCellCollection.addCell(this.currentCell);
			this.currentCell = null;

		} else if (localName.equals(TAG_CELL_PROPERTY)) {
			
			contexts.pop();
			// Stores the text joined from all chunks under the name attribute; an empty element
			// stores an empty string.
			this.currentCell.put(this.currentCellPropertyKey, this.charDataBuffer);
			this.currentCellPropertyKey = null;
			this.charDataBuffer = null;
		}
	}

}
