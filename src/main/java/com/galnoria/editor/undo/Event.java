/*
 * Base type for a history step that reapplies its stored state through redo.
 */
package com.galnoria.editor.undo;

public abstract class Event {

	public abstract void redo();

}
