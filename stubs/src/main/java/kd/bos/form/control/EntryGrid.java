// Stand-in for the platform's EntryGrid: the grid of an entry of the same key.
package kd.bos.form.control;

public class EntryGrid extends AbstractGrid {
}
