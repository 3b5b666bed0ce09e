/*
 * A table difference row of the insertion kind, adding no methods.
 */
package com.cyvafen.squish.runner.testresult.tablediff;

public interface ITableDifferenceRowInsertion extends ITableDifferenceElement {

}
