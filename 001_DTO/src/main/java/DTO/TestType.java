/*
 * Kinds of test a Test can declare, including None.
 */
package DTO;

public enum TestType {
    Unit,
    Web,
    SD,
    None
}
