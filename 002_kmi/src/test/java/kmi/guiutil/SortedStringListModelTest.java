/*
 * Checks that SortedStringListModel keeps its strings sorted and fires one intervalAdded event for
 * each string it stores, at that string's final index.
 */
package kmi.guiutil;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.junit.Test;

public class SortedStringListModelTest {
	/** Each added string is announced once, at the place it takes, whether inserted or appended. */
	@Test
	public void eachAddIsAnnouncedOnce() {
		SortedStringListModel model = new SortedStringListModel(false);
		final List<String> added = new ArrayList<String>();
		model.addListDataListener(new ListDataListener() {
			public void intervalAdded(ListDataEvent e) { added.add(e.getIndex0() + "-" + e.getIndex1()); }
			public void intervalRemoved(ListDataEvent e) { }
			public void contentsChanged(ListDataEvent e) { }
		});
		model.addElements(new String[] { "b", "d", "a", "c", "c" });
		// Traced: b goes to 0, d after it to 1, a before both to 0, c between b and d to 2. The
		// second c is not stored and fires no event.
		assertEquals("[0-0, 1-1, 0-0, 2-2]", added.toString());
		assertEquals("[a, b, c, d]", model.toString());
	}
}
