package io.cyrizo.detective;

/**
 * The detectives that tell what kind of column an element's text belongs to.
 */
public class ColumnDetective {
}
