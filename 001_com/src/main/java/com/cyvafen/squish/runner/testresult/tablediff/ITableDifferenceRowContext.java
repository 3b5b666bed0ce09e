/*
 * A table difference row of the context kind, adding no methods.
 */
package com.cyvafen.squish.runner.testresult.tablediff;

public interface ITableDifferenceRowContext extends ITableDifferenceElement {

}
