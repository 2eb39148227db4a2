/*
 * Declares an empty abstract type with no members, for subclasses to extend.
 */
package app.editor;

public abstract class AbstractBase {
}
