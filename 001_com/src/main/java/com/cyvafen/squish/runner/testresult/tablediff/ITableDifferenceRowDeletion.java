/*
 * A table difference row of the deletion kind, adding no methods.
 */
package com.cyvafen.squish.runner.testresult.tablediff;

public interface ITableDifferenceRowDeletion extends ITableDifferenceElement {

}
