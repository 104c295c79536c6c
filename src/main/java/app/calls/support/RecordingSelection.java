/*
 * Tracks a list of recordings, the subset whose contact name, lookup key or display name contains
 * the filter text ignoring case, and which entries are selected. setRecordings and setFilterText
 * rebuild the visible list through applyFilter, which keeps only earlier selections that are still
 * visible. checkedCount counts selected entries whose isCompleted is true and is kept in step by
 * each method that adds or removes a selection. Positions passed to getVisibleRecording,
 * isSelectedAt and setSelectedAt index the visible list, not all recordings.
 */
package app.calls.support;

import com.solsalia.callrecordercore.RecordingEntry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RecordingSelection {
	/**
	 * All recordings.
	 */
	private ArrayList allRecordings = new ArrayList();
	/**
	 * All visible recordings.
	 */
	private ArrayList visibleRecordings = new ArrayList();
	/**
	 * Selected recordings.
	 */
	private ArrayList selected = new ArrayList();

	/**
	 * How many selected recordings are completed.
	 */
	private int checkedCount;

	private String filterText = "";

	/**
	 * Example: with filter "an", an entry named "Anna" stays visible and keeps its selection,
	 * while one named "Bob" leaves both lists; checkedCount is recounted from the survivors.
	 */
	private void applyFilter() {
		ArrayList oldSelected = selected;
		selected = new ArrayList();
		checkedCount = 0;

		ArrayList visible = new ArrayList();
		if (allRecordings != null) {
			for (Iterator i = allRecordings.iterator(); i.hasNext();) {
				RecordingEntry entry = (RecordingEntry) i.next();
				// Calls toLowerCase on all three fields, so each entry needs them non-null.
				if (entry.getContactName().toLowerCase()
						.contains(filterText.toLowerCase())
						|| entry.getLookupKey().toLowerCase()
								.contains(filterText.toLowerCase())
						|| entry.getDisplayName().toLowerCase()
								.contains(filterText.toLowerCase())) {
					visible.add(entry);
					if (oldSelected.contains(entry)) {
						selected.add(entry);
						if (entry.isCompleted())
							checkedCount++;
					}
				}
			}
		}
		visibleRecordings = visible;
	}

	public void clearSelection() {
		selected.clear();
		checkedCount = 0;
	}

	public RecordingEntry getVisibleRecording(int position) {
		return (RecordingEntry) visibleRecordings.get(position);
	}

	public int getVisibleCount() {
		return visibleRecordings.size();
	}

	public List getSelectedList() {
		return new ArrayList(selected);
	}

	public int getSelectedCount() {
		return selected.size();
	}

	public boolean hasCheckedRecordings() {
		return checkedCount > 0;
	}

	public boolean hasNoRecordings() {
		return allRecordings == null || allRecordings.isEmpty();
	}

	public boolean isSelectedAt(int position) {
		RecordingEntry entry = (RecordingEntry) visibleRecordings.get(position);
		// A null entry at the position counts as selected.
		return entry == null || selected.contains(entry);
	}

	public boolean isSelected(RecordingEntry entry) {
		return selected.contains(entry);
	}

	public List getVisibleList() {
		// Returns the live list, unlike getSelectedList which copies; applyFilter later swaps in a
		// new list instead of changing this one.
		return visibleRecordings;
	}

	public void selectAll() {
		selected.clear();
		checkedCount = 0;
		// Replaces rather than merges, so selections hidden by the filter are dropped.
		selected.addAll(visibleRecordings);
		for (Iterator i = visibleRecordings.iterator(); i.hasNext();) {
			RecordingEntry entry = (RecordingEntry) i.next();
			if (entry.isCompleted()) {
				checkedCount++;
			}
		}
	}

	public void setRecordings(ArrayList recordings) {
		allRecordings = recordings;
		applyFilter();
	}

	public boolean setFilterText(CharSequence s) {
		String newFilterText = s.toString();
		if (!filterText.equals(newFilterText)) {
			filterText = newFilterText;
			applyFilter();
			return true;
		} else {
			return false;
		}
	}
	public void setSelectedAt(int position, boolean checked) {
		RecordingEntry entry = (RecordingEntry) visibleRecordings.get(position);
		// Going through isSelectedAt means repeating a call with the same value neither adds twice
		// nor miscounts checkedCount.
		if (checked && !this.isSelectedAt(position)) {
			selected.add(entry);
			if (entry.isCompleted()) {
				checkedCount++;
			}
		} else if (!checked && this.isSelectedAt(position)) {
			selected.remove(entry);
			if (entry.isCompleted()) {
				checkedCount--;
			}
		}
	}

	public void toggleSelection(RecordingEntry entry) {
		// Takes the entry itself rather than a visible position, so it can select an entry the
		// filter hides.
		if (selected.contains(entry)) {
			selected.remove(entry);
			if (entry.isCompleted()) {
				checkedCount--;
			}
		} else {
			selected.add(entry);
			if (entry.isCompleted()) {
				checkedCount++;
			}
		}
	}

}
