/*
 * Lets requesters show a request by id and reach a Handler.
 */
package com.galnoria.editor.components;

import android.os.Handler;

public interface ActionRequestShower {
	public void showActionRequest(String requestId);
	public Handler getHandler();
}
