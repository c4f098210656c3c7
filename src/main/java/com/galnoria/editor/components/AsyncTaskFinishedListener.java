/*
 * AsyncFileLoader calls this on its loader thread after async loads.
 */
package com.galnoria.editor.components;

public interface AsyncTaskFinishedListener {

	public void onAsyncTaskFinished();
}
