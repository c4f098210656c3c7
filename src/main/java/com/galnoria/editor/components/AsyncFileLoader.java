/*
 * Fills an EditText with text read line by line from a file path or a given BufferedReader. It can
 * read on a background thread that posts batches to a Handler, or on the caller's own thread.
 * loadFile clears the editor, creates a LoaderThread, and either starts it or calls its run method
 * directly. In async mode a TextWatcher that interrupts the loader is attached for the length of
 * the load. finishedProcessing then polls the batch counters until the handler has appended the
 * last batch, removes the watcher and notifies the listener.
 */
package com.galnoria.editor.components;

import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import com.galnoria.editor.EditorEngine;
import com.galnoria.util.TextEditorUtils;

import org.apache.commons.io.IOUtils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class AsyncFileLoader {
	private static String TAG = "AsyncFileLoader";
	
	/**
	 * loadFile overwrites this before every load.
	 */
	public boolean loadAsync = true;
	
	public Handler handler;
	public EditText editor;
	public EditorEngine engine;
	public TextWatcher textWatcher;
	public LoaderThread loaderThread;
	public AsyncTaskFinishedListener taskFinishedListener;
	
	/**
	 * textBatchCount is the number of the last batch queued and processedBatchNo the last one
	 * actually appended; both are -1 before any batch. The loader thread writes the first and the
	 * handler's thread the second, so both are volatile.
	 */
	private volatile int textBatchCount = -1;
	private volatile int processedBatchNo = -1;

	/**
	 * appendToEditor sets this to 100 before each sleep.
	 */
	private int sleepAfterAppend = 1;

	// set when reading fails, so that the engine does not take the file as open
	public boolean failed = false;

	
	public AsyncFileLoader(Handler handler, EditText editor, EditorEngine engine) {
		this.editor = editor;
		this.engine = engine;
		this.handler = handler;
	}
	
	public AsyncFileLoader(Handler handler, EditText editor, EditorEngine engine, AsyncTaskFinishedListener taskFinishedListener) {
		this.editor = editor;
		this.engine = engine;
		this.handler = handler;
		this.taskFinishedListener = taskFinishedListener;
	}	
	
	
	/**
	 * Needs exactly one source, either a path or a reader.
	 */
	public class LoaderThread extends Thread {
		String filePath = null;
		BufferedReader in;
		BufferedReader sourceReader = null;
		FileReader fileReader;
		String newline;
		
		StringBuilder stringBuilder;

		public LoaderThread(String path) {
			this.filePath = path;
		}

		public LoaderThread(BufferedReader sourceReader) {
			this.sourceReader = sourceReader;
		}
		
		@Override
		public void run() {
			textWatcher = null;
			if(loadAsync) {
				textWatcher = getInterruptingTextWatcher();				
				// Adding the listener is posted so that the editor is touched only on the
				// handler's thread.
				handler.post(new Runnable() {
					public void run() {						
						editor.addTextChangedListener(textWatcher);
					}
				});
			}

			stringBuilder = new StringBuilder();
			newline = System.getProperty("line.separator");
			
			try {
				// If both sources or neither is set, run returns here, before finishedProcessing.
				if(this.filePath != null && this.sourceReader == null) {
					this.fileReader = new FileReader(filePath);
					this.in = new BufferedReader(fileReader);
				} else if(this.filePath == null && this.sourceReader != null) {
					this.in = this.sourceReader;
					this.fileReader = null;
				} else { // none is given
					return;
				}

				// At end of input the remainder is flushed even when it is empty. An empty file
				// therefore still counts as one batch, appending "".
				while (true) {					
					String line = in.readLine();
					if (line == null) {
						appendToEditor(stringBuilder);
						in.close();
						if(fileReader != null)
							fileReader.close();
						break;
					}
					
					// Each line, the last one included, ends with the platform separator, so the
					// loaded text always ends with one whatever the file had.
					stringBuilder.append(line).append(newline);
					// Example: with lines of 100 characters plus a one-character separator, the
					// builder reaches 5050 after 50 lines and is flushed.
					if(stringBuilder.length() > 5000) {
						appendToEditor(stringBuilder);					
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				IOUtils.closeQuietly(in);
				IOUtils.closeQuietly(fileReader);
				failed = true;
				handler.post(new Runnable() {
					public void run() {
						Toast.makeText(editor.getContext(), "Cannot open file:" + filePath, Toast.LENGTH_SHORT).show();
					}
				});
			}
			finishedProcessing();
		}
		
		private void finishedProcessing() {
			if(loadAsync) {
				// Example: with three batches queued (count 2) and only two appended (processed
				// 1), it sleeps and checks again. An interrupt from the watcher only ends one
				// sleep early.
				while(processedBatchNo < textBatchCount) {
					try {
						Log.d(TAG, "batchNo:"+textBatchCount+":"+processedBatchNo);
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				handler.post(new Runnable() {
					public void run() {
						editor.removeTextChangedListener(textWatcher);
					}
				});
				
				// Runs on the loader thread, and only in async mode. A synchronous load never
				// calls the listener.
				if(taskFinishedListener != null) {
					taskFinishedListener.onAsyncTaskFinished();
				}

				return;
			}
			
		}
		
		/**
		 * Any text change, including the loader's own appends, interrupts whichever thread is
		 * stored in loaderThread. This cuts short its current or next sleep.
		 */
		public TextWatcher getInterruptingTextWatcher() {
			
			TextWatcher watcher = new TextWatcher() {
				
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
				
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
				
				public void afterTextChanged(Editable s) {
					loaderThread.interrupt();					
				}
			};
			return watcher;
		}
		 
	}
	
	/**
	 * The text is copied to a final String before the builder is cleared. This lets the builder be
	 * reused while the posted Runnable still holds that batch.
	 */
	private void appendToEditor(StringBuilder stringBuilder) {
		textBatchCount++;
		final String builderText = stringBuilder.toString();
		stringBuilder.setLength(0);				
		final int currBatchNo = textBatchCount;
				
		if(loadAsync) {
			handler.post(new Runnable(){
				public void run() {					
					editor.append(builderText);
					editor.invalidate();
					editor.requestLayout();
					// Set only after the append, so finishedProcessing waits until this batch is
					// in the editor.
					processedBatchNo = currBatchNo; 
				}
			});
		} else {
			editor.append(builderText);
			editor.invalidate();
			editor.requestLayout();
			processedBatchNo = currBatchNo; 
		}					
							
		// Pauses the reading thread after each batch; an interrupt ends the pause early and is
		// ignored. In a synchronous load this pauses the caller's thread.
		sleepAfterAppend = 100;
		try {
			Thread.sleep(sleepAfterAppend);
		} catch (InterruptedException e1) {
		}
	}
	
	/**
	 * Resets the selection and clears the text before reading, so it must be called on the
	 * editor's thread. With loadAsync false, the whole read runs on the caller's thread and no
	 * watcher is attached.
	 */
	public void loadFile(String path, boolean loadAsync) {	
		loaderThread = new LoaderThread(path);
		loaderThread.setPriority(Thread.MIN_PRIORITY);
		
		TextEditorUtils.resetSelection(editor);
		editor.setText("");
		
		if(loadAsync) {
			this.loadAsync = true;
			loaderThread.start();
		}else {
			this.loadAsync = false;
			loaderThread.run(); // not a thread
		}		
	}

	/**
	 * Same as the path version; the given reader is closed when input ends or on a read failure.
	 */
	public void loadFile(BufferedReader sourceReader, boolean loadAsync) {	
		loaderThread = new LoaderThread(sourceReader);
		loaderThread.setPriority(Thread.MIN_PRIORITY);
		
		TextEditorUtils.resetSelection(editor);
		editor.setText("");
		
		if(loadAsync) {
			this.loadAsync = true;
			loaderThread.start();
		}else {
			this.loadAsync = false;
			loaderThread.run(); // not a thread
		}
		
		
	}

}
