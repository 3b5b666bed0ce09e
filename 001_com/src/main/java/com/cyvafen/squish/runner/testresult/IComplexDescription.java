package com.cyvafen.squish.runner.testresult;

/**
 * A structured description of a result, built from the child elements of a typed description.
 */
public interface IComplexDescription {

}
