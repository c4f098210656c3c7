/*
 * Holds an editor state and two sub-state counters that step round in a cycle.
 */
package com.galnoria.editor;

public class EditorUIState {

	private EditorEngine.EditorState state;
	private int editSubState = 0;
	private int maxEditState = 2;
	private int searchSubState = 0;
	private int maxSearchState = 2;
	
	public void resetEditState() {
	}
	
	public void nextEditState() {
		// Wraps modulo maxEditState, so with 2 the counter alternates 0, 1, 0.
		editSubState = (editSubState+1) % maxEditState; 
	}
	
	public void resetSearchState() {
	}
	
	public void nextSearchState() {
		searchSubState = (searchSubState+1) % maxSearchState;
	}

	/**
	 * @return the state
	 */
	public EditorEngine.EditorState getState() {
		return state;
	}
	
}
