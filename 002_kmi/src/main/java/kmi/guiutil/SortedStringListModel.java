/*
 * Keeps a Swing list model of strings in ascending compareTo order by inserting each added string
 * at its sorted position, and can optionally refuse strings that are already present.
 */
package kmi.guiutil;

import javax.swing.DefaultListModel;

public class SortedStringListModel extends DefaultListModel {
  boolean _allowDuplicates = true;

  public SortedStringListModel(boolean allowDuplicates) {
    super();
    _allowDuplicates = allowDuplicates;
  }

  /**
   * A linear scan inserts before the first larger element, so equal strings go after existing
   * ones; adding c to [b, d] inserts it at index 1.
   */
  public void addElement(Object ob) {
    boolean inserted = false;
    int idx;
    int size = size();
    String str = (String) ob;

    // Duplicates are dropped silently, and changing the flag affects only later additions.
    if (!_allowDuplicates && contains(str))
      return;

    /* Find the insertion point */
    for (idx = 0; idx < size; idx++) {
      if (str.compareTo((String) elementAt(idx)) < 0) {
        inserted = true;
        insertElementAt(str, idx);
	break;
      }
    }

    /* If it was bigger, add it to the end */
    if (!inserted) {
      super.addElement(str);
    }
  }

  public void addElements(String[] gotLst) {
    for (int idx = 0; idx < gotLst.length; idx++) {
      addElement(gotLst[idx]);
    }
  }

  public void allowDuplicates(boolean allowDuplicates) {
    _allowDuplicates = allowDuplicates;
  }

}
