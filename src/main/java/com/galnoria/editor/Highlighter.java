/*
 * Turns language-model tokens into spans on a Spannable editor buffer. A pass takes a snapshot of
 * the text and tokenizes it on the caller's thread. It converts each token's index or line/column
 * position into character offsets and queues a TokenHighlight. Batches of more than 50 are applied
 * through uiHandler, or directly when it is null. Styles come from the current ColorScheme wrapped
 * by CharacterStyle.wrap, so removal and scheme swaps find them by their underlying span. Token
 * spans are cleared before each pass, either by highlightTokens itself or earlier by
 * highlightAsync or rehighlight, and needSpanRemoval says which.
 */
package com.galnoria.editor;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.Editable;
import android.text.Layout;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import com.galnoria.editor.autocomplete.IntervalUpdater;
import com.galnoria.editor.autocomplete.model.Scope;
import com.galnoria.editor.colorschemes.ColorScheme;
import com.galnoria.editor.components.AsyncTaskFinishedListener;
import com.galnoria.editor.components.SimpleLayout;
import com.galnoria.editor.languages.BaseLanguageModel;
import com.galnoria.editor.languages.LanguageModel;
import com.galnoria.editor.languages.MultiLanguageModel;
import com.galnoria.editor.languages.metadata.TokenVisitor;
import com.galnoria.parsers.UnifiedToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Highlighter {
	public Handler uiHandler;
	/**
	 * Used as a set: only the keys matter, and every value is null.
	 */
	private HashMap<String, Void> keywords = new HashMap<String, Void>();
	private ColorScheme colorScheme = new ColorScheme();
	protected boolean enabled = true;
	/**
	 * highlightQueue fills on the tokenizing threads. Adds to it, and the moves of its batches into
	 * highlightUIQueue, which is drained where the spans are applied, hold the highlightUIQueue lock.
	 */
	private List<TokenHighlight> highlightQueue = new ArrayList<TokenHighlight>(),
								 highlightUIQueue = new ArrayList<TokenHighlight>();
	// pending rehighlight, queued when a rehighlighted region crosses scope borders
	public Runnable rehighlightJob = null;
	private BaseLanguageModel languageModel;
	/**
	 * Once highlightAsync or rehighlight has removed spans on the calling thread, this is false
	 * and the next highlightTokens skips its own removal.
	 */
	private boolean needSpanRemoval = true;
	
	/**
	 * Offsets are character positions in the editor text with an exclusive end.
	 */
	public class TokenHighlight {
		public int tokenStart, tokenEnd;
		public CharacterStyle tokenStyle;
		
		public TokenHighlight(int tokenStart, int tokenEnd, CharacterStyle tokenStyle) {
			super();
			this.tokenStart = tokenStart;
			this.tokenEnd = tokenEnd;
			this.tokenStyle = tokenStyle;
		}

		@Override
		public String toString() {
			return "s:" + tokenStart + " e:" + tokenEnd;
		}
	}
	
	/**
	 * With a null model nothing is set up; setLanguageModel has to come before any highlighting,
	 * because highlightTokens calls the model without a check.
	 */
	public Highlighter(BaseLanguageModel languageModel) {
		super();
		
		if (languageModel != null) {
			this.languageModel = languageModel;
			refreshLanguageModel();
		}
	}
	
	/**
	 * Applies fixed spans at hardcoded offsets, independent of tokens and of the color scheme.
	 */
	public void testHighlight(Spannable editorText) {
		editorText.setSpan(new ForegroundColorSpan(Color.MAGENTA), 0, 7, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		editorText.setSpan(new BackgroundColorSpan(Color.YELLOW), 8, 19, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		editorText.setSpan(new StyleSpan(Typeface.BOLD), 21, editorText.length()-1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	}
	
	/**
	 * Moves the pending batch into highlightUIQueue under its lock, then applies it through
	 * uiHandler, or at once on this thread when there is none. Each call then sleeps 50 ms. For
	 * example, 500 highlighted tokens flush 9 times at 51 entries and once at the end, which adds
	 * about half a second of sleep.
	 */
	public void flushHighlightQueue(final Spannable editorText) {
		synchronized(highlightUIQueue) {
			highlightUIQueue.addAll(highlightQueue);
			highlightQueue.clear();
		}
		
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				synchronized(highlightUIQueue) {
					for (int i = 0; i < highlightUIQueue.size(); i++) {
						TokenHighlight currHighlight = highlightUIQueue.get(i);
						// The text may have shrunk since it was tokenized, so both ends are
						// clamped to its current length.
						int spanStart = Math.min(currHighlight.tokenStart, editorText.length());
						int spanEnd = Math.min(currHighlight.tokenEnd, editorText.length());
						editorText.setSpan(CharacterStyle.wrap(currHighlight.tokenStyle), 
							spanStart, 
							spanEnd, 
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
					highlightUIQueue.clear();
				}
			}
		};
		if (uiHandler != null) {
			uiHandler.post(runnable);
		} else {
			runnable.run();
		}
		
		try {
			Thread.sleep(50);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null for any category without a case, OTHER included.
	 */
	public CharacterStyle getStyleByTokenKind(UnifiedToken token) {
		CharacterStyle resultStyle = null;
		switch (token.kindCategory) {
		case KEYWORD:
			resultStyle = colorScheme.keywordSpan;
			break;
		case COMMENT:
			resultStyle = colorScheme.commentSpan;
			break;
		case ATTRIBUTE:
			resultStyle = colorScheme.attributeSpan;
			break;
		case STRING:
			resultStyle = colorScheme.stringSpan;
			break;
		}
		return resultStyle;
	}
	
	public void highlightToken(final Spannable editorText, UnifiedToken token, SimpleLayout layout) {
		if (token.kindCategory != UnifiedToken.TokenKindCategory.OTHER) {
			highlightToken(getStyleByTokenKind(token), editorText, token, layout);
		}
	}
	
	public void highlightToken(CharacterStyle style, final Spannable editorText, UnifiedToken token, SimpleLayout layout) {
		if (enabled) {
			int tokenStart = 0, tokenEnd = 0;
			if (token.beginIndex >= 0) {
				tokenStart = token.beginIndex + layout.getFirstLineOffset();
			} else if ((token.beginLine > 0) && (token.beginColumn > 0)) {
				tokenStart = layout.getLineStart(token.beginLine - 1);
				tokenStart += token.beginColumn - 1;
			}

			if (token.endIndex >= 0) {
				tokenEnd = token.endIndex + layout.getFirstLineOffset();
			} else if ((token.endLine > 0) && (token.endColumn >= 0)){
				tokenEnd = layout.getLineStart(token.endLine - 1);
				tokenEnd += token.endColumn;
			} else if (token.length >= 0) {
				tokenEnd = tokenStart + token.length;
			}
			
			synchronized(highlightUIQueue) {
				highlightQueue.add(new TokenHighlight(tokenStart, tokenEnd, CharacterStyle.wrap(style)));
			}
			if (highlightQueue.size() > 50) {
				flushHighlightQueue(editorText);
			}
		}
	}
	
	/**
	 * Uses only 1-based line and column, with the same arithmetic as the fallback above.
	 */
	public void highlightToken(CharacterStyle style, final Spannable editorText, UnifiedToken token, Layout layout) {
		if (enabled) {
			int tokenStart = layout.getLineStart(token.beginLine - 1);
			tokenStart += token.beginColumn - 1;
			
			int tokenEnd = layout.getLineStart(token.endLine - 1);
			tokenEnd += token.endColumn;
	
			synchronized(highlightUIQueue) {
				highlightQueue.add(new TokenHighlight(tokenStart, tokenEnd, CharacterStyle.wrap(style)));
			}
			if (highlightQueue.size() > 50) {
				flushHighlightQueue(editorText);
			}
		}
	}
	
	/**
	 * getSpans returns every span that overlaps the range, so a span reaching outside it is
	 * removed whole. Keyword, string and attribute spans always go. Comment spans go only when
	 * keepCommentSpan is false, and so does any foreground span with the comment color.
	 * Found-text, current-word and bold spans stay.
	 */
	private void removeTokenSpans(Spannable editorText, int spanStart, int spanEnd, boolean keepCommentSpan) {
		CharacterStyle[] spans = editorText.getSpans(spanStart, spanEnd, CharacterStyle.class);
		for (int i = 0; i < spans.length; i++) {
			if (spans[i].getUnderlying().equals(colorScheme.keywordSpan) || 
				spans[i].getUnderlying().equals(colorScheme.stringSpan)  || 
				spans[i].getUnderlying().equals(colorScheme.attributeSpan)) {
				
				editorText.removeSpan(spans[i]);
			} else if (!keepCommentSpan){
				CharacterStyle span = spans[i].getUnderlying();
				if (span.equals(colorScheme.commentSpan)) {
					editorText.removeSpan(spans[i]);
				} else if (span instanceof ForegroundColorSpan) {
					if (colorScheme.commentSpan.getForegroundColor() == ((ForegroundColorSpan)span).getForegroundColor()) {
						editorText.removeSpan(spans[i]);
					}
				}
			}
		}
	}

	private void removeTokenSpans(Spannable editorText, int spanStart, int spanEnd) {
		removeTokenSpans(editorText, spanStart, spanEnd, false);
	}
	
	public ColorScheme getColorScheme() {
		return colorScheme;
	}

	/**
	 * Spans are swapped before the field changes, because replaceSpans recognizes them by the old
	 * scheme's span objects.
	 */
	public void setColorScheme(Spannable editorText, ColorScheme newColorScheme) {
		replaceSpans(editorText, colorScheme, newColorScheme);
		colorScheme = newColorScheme;
	}

	/**
	 * The && chain stops at the first category that matched; current-word is tried only when none
	 * of the others did.
	 */
	private void replaceSpans(Spannable editorText, ColorScheme oldColorScheme, ColorScheme newColorScheme) {
		CharacterStyle[] spans = editorText.getSpans(0, editorText.length(), CharacterStyle.class);
		CharacterStyle currSpan;
		for (int i = 0; i < spans.length; i++) {
			currSpan = spans[i];
			if (!checkAndReplaceSpan(editorText, currSpan, oldColorScheme.keywordSpan, newColorScheme.keywordSpan) &&
				!checkAndReplaceSpan(editorText, currSpan, oldColorScheme.foundTextSpan, newColorScheme.foundTextSpan) &&
				!checkAndReplaceSpan(editorText, currSpan, oldColorScheme.boldSpan, newColorScheme.boldSpan) &&
				!checkAndReplaceSpan(editorText, currSpan, oldColorScheme.commentSpan, newColorScheme.commentSpan) &&
				!checkAndReplaceSpan(editorText, currSpan, oldColorScheme.attributeSpan, newColorScheme.attributeSpan) &&
				!checkAndReplaceSpan(editorText, currSpan, oldColorScheme.stringSpan, newColorScheme.stringSpan)) {
				checkAndReplaceSpan(editorText, currSpan, oldColorScheme.currentWordSpan, newColorScheme.currentWordSpan);
			}
		}
	}

	private boolean checkAndReplaceSpan(Spannable editorText, CharacterStyle currSpan, CharacterStyle oldCategorySpan, CharacterStyle newCategorySpan) {
		boolean result = false;
		// Identity check: only spans that wrap this exact scheme object match, unlike the equals
		// check in removeTokenSpans.
		if (currSpan.getUnderlying() == oldCategorySpan) {
			replaceSpan(editorText, currSpan, newCategorySpan);
			result = true;
		}
		return result;
	}
	
	/**
	 * Keeps the range and flags and changes only the wrapped style.
	 */
	private void replaceSpan(Spannable editorText, CharacterStyle currSpan, CharacterStyle newSpan) {
		int spanStart = editorText.getSpanStart(currSpan);
		int spanEnd = editorText.getSpanEnd(currSpan);
		int spanFlags = editorText.getSpanFlags(currSpan);
		editorText.removeSpan(currSpan);
		editorText.setSpan(CharacterStyle.wrap(newSpan), spanStart, spanEnd, spanFlags);
	}

	public void highlightAsync(final Spannable editorText, final int indexStart, final int indexEnd, final Layout layoutParam, Handler uiHandler) {
		highlightAsync(editorText, indexStart, indexEnd, layoutParam, uiHandler, null);
	}

	/**
	 * Clears the token spans on the calling thread and sets needSpanRemoval to false, so the
	 * background pass does not clear them again. The listener runs on the background thread after
	 * the final flush, which can be before posted batches have been applied.
	 */
	public void highlightAsync(final Spannable editorText, final int indexStart, final int indexEnd, final Layout layoutParam, 
				Handler uiHandler, final AsyncTaskFinishedListener taskFinishedListener) {
		if (enabled) {
			removeTokenSpans(editorText, indexStart, indexEnd);
			needSpanRemoval = false;
	
			Thread highlightThread = new Thread() {
				@Override
				public void run() {
					highlightTokens(editorText, indexStart, indexEnd, layoutParam);
					if (taskFinishedListener != null) {
						taskFinishedListener.onAsyncTaskFinished();
					}
				}
			};
			highlightThread.setPriority(Thread.MIN_PRIORITY);
			highlightThread.start();
		}
	}
	
	public void highlightTokens(final Spannable editorText, final int indexStart, final int indexEnd) {
		highlightTokens(editorText, indexStart, indexEnd, null);
	}

	public void highlightTokens(final Spannable editorText, final int indexStart, final int indexEnd, final Layout layoutParam) {
		highlightTokens(editorText, indexStart, indexEnd, layoutParam, true);
	}
	
	/**
	 * Only the first pass after highlightAsync or rehighlight skips removal, because the flag is
	 * set back to true right after the check. When removal is posted, the 50 ms sleep lets it run
	 * before new highlights are queued.
	 */
	public void highlightTokens(final Spannable editorText, final int indexStart, final int indexEnd, final Layout layoutParam, final boolean accumulateScopes) {
		if (enabled) {
			if (needSpanRemoval) {
				if (uiHandler != null) {
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							removeTokenSpans(editorText, indexStart, indexEnd);
						}
					});
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else {
					removeTokenSpans(editorText, indexStart, indexEnd);
				}
			}
			needSpanRemoval = true;
			
			// Tokens refer to this snapshot, not to the text as it is when the spans are applied.
			String text = editorText.toString();
			
			if (languageModel instanceof MultiLanguageModel) {
				MultiLanguageModel multiModel = (MultiLanguageModel) languageModel;
				// when highlighting the whole text, rebuild the language scopes from scratch
				if (indexStart == 0 && indexEnd == text.length() && accumulateScopes) {
					multiModel.getLanguageScopeAccumulator().clear();
					multiModel.setAccumulateScope(true);
				} else {
					multiModel.setAccumulateScope(false);
				}
			}
			
			// Built from the same snapshot, so line starts match the tokens' line numbers.
			final SimpleLayout layout = new SimpleLayout(text);
			
			languageModel.tokenize(text, new TokenVisitor() {
				private int offset = 0;
				
				// Index positions are shifted by the offset last given to setOffset; line and
				// column positions are left unchanged.
				public void visit(UnifiedToken token) {
					if (offset != 0) {
						if (token.beginIndex >= 0) {
							token.beginIndex += offset;
						}
						if (token.endIndex >= 0) {
							token.endIndex += offset;
						}
					}

					highlightToken(editorText, token, layout);
				}
				
				public void setOffset(int offset) {
					this.offset = offset;
				}
				
				public int getOffset() {
					return this.offset;
				}
			}, indexStart, indexEnd);
			
			// Applies the last partial batch, which holds at most 50 entries.
			flushHighlightQueue(editorText);
			
			// turn off accumulating scope
			if (languageModel instanceof MultiLanguageModel) {
				MultiLanguageModel mlModel = (MultiLanguageModel)languageModel;
				mlModel.setAccumulateScope(false);
			}
		}
	}
	
	public void highlight(Spannable editorText) {
		highlightTokens(editorText, 0, editorText.length(), null);
	}
	
	public void highlight(Spannable editorText, int indexStart, int indexEnd) {
		highlightTokens(editorText, indexStart, indexEnd, null);
	}
	
	public void rehighlight(final Spannable editorText, final int indexStart, final int indexEnd) {
		rehighlight(editorText, indexStart, indexEnd, true);
	}
	
	/**
	 * Runs entirely on the calling thread. Nulling uiHandler makes each flush apply at once
	 * instead of posting, and comment spans are removed too. Scopes are not accumulated.
	 */
	public void rehighlight(final Spannable editorText, final int indexStart, final int indexEnd, boolean checkScopeBorder) {
		if (enabled) {
			removeTokenSpans(editorText, indexStart, indexEnd, false);
			needSpanRemoval = false;

			// highlight synchronously on the calling thread
			Handler origHandler = uiHandler;
			uiHandler = null;
			highlightTokens(editorText, indexStart, indexEnd, null, false);
			uiHandler = origHandler;

			if (checkScopeBorder && languageModel instanceof MultiLanguageModel) {
				// get scopes for the rehighlighted region
				MultiLanguageModel mlModel = (MultiLanguageModel)languageModel;
				IntervalUpdater intervalUpdater = mlModel.getIntervalUpdater();
				ArrayList<Scope> scopes = intervalUpdater.getScopes(indexStart, indexEnd);
				
				// if the region crosses scope borders, queue another rehighlight of it
				if (scopes.size() > 1) {
					// The job passes false for checkScopeBorder, so it cannot queue itself again;
					// this method only stores it.
					rehighlightJob = new Runnable() {
						@Override
						public void run() {
							rehighlight(editorText, indexStart, indexEnd, false);
						}
					};
				}
			}
		}
	}
	
	/**
	 * Not gated by enabled; the new span is also recorded on searchResult.
	 */
	public CharacterStyle highlightFoundText(Editable editorText, SearchResult searchResult) {
		CharacterStyle matchSpan = CharacterStyle.wrap(colorScheme.foundTextSpan);
		
		editorText.setSpan(matchSpan, 
							searchResult.getMatchFrom(), 
							searchResult.getMatchTo(), 
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		searchResult.setMatchSpan(matchSpan);
		return matchSpan;
	}

	public CharacterStyle highlightFoundText(Editable editorText, int indexFrom, int length) {
		CharacterStyle matchSpan = CharacterStyle.wrap(colorScheme.foundTextSpan);
		
		editorText.setSpan(matchSpan, 
							indexFrom, 
							indexFrom + length, 
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return matchSpan;
	}

	/**
	 * Returns null and sets nothing while highlighting is disabled.
	 */
	public CharacterStyle highlightCurrentWord(Editable editorText, int wordStart, int wordEnd) {
		CharacterStyle span = null;
		if (enabled) {
			span = CharacterStyle.wrap(colorScheme.currentWordSpan);
			editorText.setSpan(span, wordStart, wordEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return span;
	}

	/**
	 * Returns the live map, not a copy.
	 */
	public HashMap<String, Void> getKeywords() {
		return keywords;
	}

	public HashMap<Character, Character> getWordSeparators() {
		return languageModel.getWordSeparatorsMap();
	}

	public LanguageModel getLanguageModel() {
		return languageModel;
	}

	public void setLanguageModel(BaseLanguageModel languageModel) {
		this.languageModel = languageModel;
		refreshLanguageModel();
	}
	
	/**
	 * Duplicate keywords from the model collapse into one key.
	 */
	private void refreshLanguageModel() {
		List<String> keywordList = languageModel.getKeywords();
		keywords.clear();
		for (String currKeyword : keywordList) {
			keywords.put(currKeyword, null);
		}
	}

	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * While false, the token and current-word methods do nothing, and spans already in the text
	 * stay.
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}	
}
