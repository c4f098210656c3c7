/*
 * Keeps a back and forward history of editor selections, like browser navigation, with each list
 * capped at 15 entries. addSelectionChanged makes a new selection current, moves the previous
 * current to the end of the back list and clears the forward list. goBack and goForward move one
 * step: they apply the neighbouring command through redo and shift the old current into the
 * opposite list. The two lists and currentSelectionCommand are shared instance state that all
 * three methods keep consistent.
 */
package com.galnoria.editor.undo;

import java.util.LinkedList;

@SuppressWarnings( { "unused", "unchecked" } )
public class EventHistoryHandler {

	private String tag = "EventHistoryHandler";

	private LinkedList<SelectionCommand> selectionCommands = new LinkedList<SelectionCommand>();
	private LinkedList<SelectionCommand> undoneSelectionCommands = new LinkedList<SelectionCommand>();

	// The cap applies to each list separately, and an overflow evicts the entry farthest from the
	// current one.
	private static int MAX_SELECTION_HISTORY_SIZE = 15;

	private SelectionCommand currentSelectionCommand = null;

	public void goBack() {

		if (selectionCommands.size() > 0) {

			SelectionCommand sc = selectionCommands.removeLast();
			sc.redo();

			if (this.currentSelectionCommand != null) {
				// The forward list is filled at its front, so goForward's removeFirst returns the
				// most recently left selection first.
				addLimitedListStart( this.undoneSelectionCommands, this.currentSelectionCommand );
			}
			this.currentSelectionCommand = sc;

		}

	}

	public void goForward() {

		if (undoneSelectionCommands.size() > 0) {

			SelectionCommand sc = undoneSelectionCommands.removeFirst();
			sc.redo();

			if (this.currentSelectionCommand != null) {
				addLimitedListEnd( this.selectionCommands, this.currentSelectionCommand );
			}
			this.currentSelectionCommand = sc;

		}

	}

	public void addSelectionChanged(SelectionCommand sc) {

		// sc must be non-null, and because equals(null) returns false, the first selection is
		// always recorded.
		if (!sc.equals( this.currentSelectionCommand )) {

			this.undoneSelectionCommands.clear();
			if (this.currentSelectionCommand != null) {
				addLimitedListEnd( this.selectionCommands, this.currentSelectionCommand );
			}
			this.currentSelectionCommand = sc;

		}

	}

	private static void addLimitedListEnd(LinkedList<SelectionCommand> list, SelectionCommand sc) {

		list.addLast( sc );
		if (list.size() > MAX_SELECTION_HISTORY_SIZE) {
			list.removeFirst();
		}

	}

	private static void addLimitedListStart(LinkedList<SelectionCommand> list, SelectionCommand sc) {

		list.addFirst( sc );
		if (list.size() > MAX_SELECTION_HISTORY_SIZE) {
			list.removeLast();
		}

	}

}
