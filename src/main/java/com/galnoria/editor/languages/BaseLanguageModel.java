package com.galnoria.editor.languages;

import android.content.Context;

import com.galnoria.editor.autocomplete.PrefixTree;
import com.galnoria.editor.languages.metadata.NaiveTokenizer;
import com.galnoria.editor.languages.metadata.TokenVisitor;
import com.galnoria.parsers.UnifiedToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.antlr.runtime.ANTLRStringStream;
import org.antlr.runtime.CommonToken;
import org.antlr.runtime.Lexer;
import org.antlr.runtime.Token;

/**
 * Shared base for language models: word and line navigation, keyword suggestions, autoclose pairs
 * and tokenizing. Subclasses fill the lists in initModel.
 */
public abstract class BaseLanguageModel implements LanguageModel {
	private static final String TAG = "BaseLanguageModel";

	protected List<String> fileExtensions = new ArrayList<String>();
	protected List<String> keywords = new ArrayList<String>();
	protected List<String> otherSuggestions = new ArrayList<String>();
	protected List<Character> wordSeparators = new ArrayList<Character>();
	protected List<String> commentStart = new ArrayList<String>();
	protected List<String> commentEnd = new ArrayList<String>();
	protected List<String> lineComment = new ArrayList<String>();
	protected List<Character> stringStart = new ArrayList<Character>();
	protected List<Character> stringEnd = new ArrayList<Character>();
	
	protected HashMap<String, String> keywordsMap = new HashMap<String, String>();
	protected HashMap<Character, Character> wordSeparatorsMap = 
		new HashMap<Character, Character>();
	protected HashMap<String, String> commentStartMap = new HashMap<String, String>();
	protected HashMap<String, String> commentEndMap = new HashMap<String, String>();
	
	/**
	 * fillMaps leaves this empty; it holds entries only if a subclass adds them.
	 */
	protected HashMap<String, String> commentPairsMap = new HashMap<String, String>();
	protected HashMap<String, String> lineCommentMap = new HashMap<String, String>();
	
	protected HashMap<Character, Character> stringStartMap = new HashMap<Character, Character>();
	protected HashMap<Character, Character> stringEndMap = new HashMap<Character, Character>();
	
	protected List<Character> commonWordSeparators = new ArrayList<Character>();
	
	/**
	 * Tree that provides contextual suggestions (for example keywords in specified scope)
	 */
	protected PrefixTree suggestionTree = new PrefixTree();
	
	/**
	 * initModel must fill the lists before fillMaps copies them into the lookup maps and the
	 * suggestion tree. initModel runs before subclass field initializers, so values it stores in
	 * initialized subclass fields are overwritten afterwards.
	 */
	public BaseLanguageModel() {
		initCommonWordSeparators();
		initAutoclose();
		initModel();
		fillMaps();
	}

	private void initCommonWordSeparators() {
		
		commonWordSeparators.add(' ');
		commonWordSeparators.add(';');
		commonWordSeparators.add('{');
		commonWordSeparators.add('}');
		commonWordSeparators.add('(');
		commonWordSeparators.add(')');
		commonWordSeparators.add('\r');
		commonWordSeparators.add('\n');
		commonWordSeparators.add('.');
		commonWordSeparators.add('!');
		commonWordSeparators.add('?');
		
		commonWordSeparators.add('\t');
		commonWordSeparators.add('[');
		commonWordSeparators.add(']');
		commonWordSeparators.add('+');
		commonWordSeparators.add('-');
		commonWordSeparators.add('*');
		commonWordSeparators.add('/');
		commonWordSeparators.add('>');
		commonWordSeparators.add('<');
		commonWordSeparators.add('=');
		commonWordSeparators.add(':');
		commonWordSeparators.add('"');
		commonWordSeparators.add('\'');
		commonWordSeparators.add('#');
		commonWordSeparators.add(',');
		commonWordSeparators.add('\uFEFF');
	}

	public abstract void initModel();

	/**
	 * Each map sends a value to itself and serves as a set for fast lookups; duplicates collapse.
	 * Later edits to the lists are not reflected.
	 */
	protected void fillMaps() {
		for (String currKeyword : keywords) {
			keywordsMap.put(currKeyword, currKeyword);
		}

		for (Character currSeparator : wordSeparators) {
			wordSeparatorsMap.put(currSeparator, currSeparator);
		}
		
		for (String curr : commentStart){
			commentStartMap.put(curr, curr);
		}
		
		for (String curr : commentEnd){
			commentEndMap.put(curr, curr);
		}
		
		for (String curr : lineComment){
			lineCommentMap.put(curr, curr);
		}
		
		for (Character curr : stringStart){
			stringStartMap.put(curr, curr);
		}
		
		for (Character curr : stringEnd){
			stringEndMap.put(curr, curr);
		}
		
		//	set up suggestion tree
		suggestionTree.loadWords(keywords);
	}

	/**
	 * Empty text or index <= 0 gives 0; an index at or past the end steps back once only. With
	 * "abc", 3 gives 2 but 5 gives 4, so callers pass an index no greater than the length.
	 */
	private int getSanitizedIndex(CharSequence text, int index) {
		if (text.length() != 0 && index > 0) {
			if (index >= text.length()) {
				// XXX We will try also sanitize index for the case when caret
				// is at the end of the line (somewhere after the last symbol)
				// it is marginal case for the findWordStartIndex()
				index--;
			}
		} else {
			index = 0;
		}
		return index;
	}

	/**
	 * Returns the start of the word left of index, using this language's separators. If space is a
	 * separator, "foo bar" at 7 or 5 gives 4, and at 4 gives 4.
	 */
	public int findWordStart(CharSequence text, int index) {
		int result = index;
		
		HashMap<Character, Character> whitespaces = getWordSeparatorsMap();
		
		if (text.length() == 0) {
			// empty case - nothing to do
			result = 0;
		}
		else{
			// At the text end after a separator the result is the separator's own index, length -
			// 1; getRelevantPrefix relies on this.
			if (result == text.length()){
				if (whitespaces.containsKey(text.charAt(index - 1))){
					//	word separator to the left - do nothing
					result--;
					return result;
				}
				else{
					index--;
				}
			}
			index = getSanitizedIndex(text, index);

			if (index == 0) {
				// nothing to do
				result = index;
			} else {
				if (!whitespaces.containsKey(text.charAt(index - 1))) {
					// go to previous symbol until a word separator
					// XXX there are more sentence limiters, for example `:`,
					// `(`, `)`

					int i = index - 1;
					while (i >= 0 && (!whitespaces.containsKey(text.charAt(i)))) {
						i--;
					}
					if (i < 0) {
						result = 0;
					} else {
						if (whitespaces.containsKey(text.charAt(i))) {
							result = i + 1;
						} else {
							result = i;
						}
					}
				} else {
					if (whitespaces.containsKey(text.charAt(index))) {
						// pass index as a cursor is at the very beginning of
						// the sentence
						result = index;
					} else {
						result = index;
					}
				}
			}
		}

		return result;
	}
	
	/**
	 * Returns the first separator at or after index, or the text length. If space is a separator,
	 * "foo bar" at 1 or 0 gives 3. A separator at index 0 gives 0; after a trailing separator at the
	 * end this returns length - 1.
	 */
	public int findWordEnd(CharSequence text, int index) {
		int result = index;
		
		HashMap<Character, Character> whitespaces = getWordSeparatorsMap();
		
		if (text.length() == 0) {
			// empty case - nothing to do
			result = 0;
		}
		else{
			if (result == text.length()){
				if (whitespaces.containsKey(text.charAt(index - 1))){
					//	word separator to the left - do nothing
					result--;
					return result;
				}
				else{
					index--;
				}
			}
			index = getSanitizedIndex(text, index);

			if (index == 0 && whitespaces.containsKey(text.charAt(index))) {
				// nothing to do
				result = index;
			} else {
				if (!whitespaces.containsKey(text.charAt(index))) {
					// go to following symbol until a word separator
					// XXX there are more sentence limiters, for example `:`,
					// `(`, `)`

					int i = index;
					while (i < text.length() && (!whitespaces.containsKey(text.charAt(i)))) {
						i++;
					}
					if (i > text.length()) {
						result = text.length();
					} else {
						result = i;
					}
				} else {
					if (whitespaces.containsKey(text.charAt(index - 1))) {
						// pass index as a cursor is at the very end of the
						// sentence
						result = index;
					} else {
						result = index;
					}
				}
			}
		}

		return result;
	}	

	
	/**
	 * Returns the start of the line above the caret's line, or 0 if there is none: "a\nb\nc" at 4
	 * gives 2. It stops after crossing two line breaks.
	 */
	public int findPrevLineStart(CharSequence text, int index){
		int res = index;
		if (text.length() == 0){
		//	empty case - nothing to do
			res = 0;
		}
		else{
			int linesLookBack = 2;
			int linesProcessed = 0;
			
			if (res == text.length()){
				// An empty last line after a trailing break counts as one line already crossed.
				if (text.charAt(res-1) == '\n'){
				//	cursor at the end of the last string, so it should not be counted
					linesProcessed++;
				}
				res--;
			}
			res = getSanitizedIndex(text, res);
			
			if (res != 0) {
				// A caret on the break ending its line steps back so that break is not counted.
				if (res > 0 && text.charAt(res) == '\n'){
					//	move cursor out that may be in the very end of the line
					res--;
				}
				while (res >= 0 && linesProcessed < linesLookBack){
					//	move back to line end 
					while (res >= 0 && (text.charAt(res) != '\n' )){
						res--;
					}
					// Running past the text start ends the search there; a break at position 0 is
					// crossed like any other.
					if (res < 0){
						res = 0;
						break;
					}
					else{
						linesProcessed++;
						if (linesProcessed >= linesLookBack){
							//	max number of the string passed
							res++;
							break;
						}
					}
					//	step over the line break
					res--;
				}
				// past a break at position 0, the line above is the first one, starting at 0
				res = Math.max(res, 0);
			}
			
		}
		return res;
	}
	
	/**
	 * Returns the break ending the line after the caret's line, or the length if there is none:
	 * "a\nb\nc" at 0 gives 3. An index equal to the length is returned unchanged.
	 */
	public int findNextLineEnd(CharSequence text, int index){
		int result = index;
		if (text.length() == 0){
			//	empty case - nothing to do
			result = 0;
		}
		else{
			int linesLookForward = 2;
			int linesProcessed = 0;
			 
			if (result != text.length()){
				result = getSanitizedIndex(text, result);
				if (result == text.length()){
					//	nothing to do
				}
				else{
					while (result  < text.length() && linesProcessed  < linesLookForward){
						//	move forward to line end 
						while (result < text.length() && (text.charAt(result) != '\n')){
							result++;
						}
						if (result < text.length()){
							linesProcessed++;
							if (linesProcessed < linesLookForward){
								result++;
							}
							else{
								break;
							}
						}
						else{
							result = text.length();
							break;
						}
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Callers get the live list; editing it does not update keywordsMap or the suggestion tree.
	 */
	@Override
	public List<String> getKeywords() {
		return keywords;
	}

	public List<String> getOtherSuggestions() {
		return otherSuggestions;
	}
	
	/**
	 * The position is ignored here, so these return the same lists as the plain getters.
	 */
	public List<String> getKeywords(int positionIndex) {
		return getKeywords();
	}

	public List<String> getOtherSuggestions(int positionIndex) {
		return getOtherSuggestions();
	}
	
	@Override
	public List<Character> getWordSeparators() {
		return wordSeparators;
	}
	
	@Override
	public boolean containsKeyword(String keyword) {
		return keywordsMap.containsKey(keyword);
	}
	
	@Override
	public boolean containsSeparator(Character keyword) {
		return wordSeparatorsMap.containsKey(keyword);
	}
	
	/**
	 * Only the prefix is lower-cased; keywords are compared as stored. An empty prefix returns
	 * every keyword in list order.
	 */
	public List<String> getSuggestions(String prefix){
		prefix = prefix.toLowerCase();
		List<String> suggestions = new ArrayList<String>();
		
		for (String keyword : keywords) {
			if (keyword.startsWith(prefix)){
				suggestions.add(keyword);
			}
		}
		
		return suggestions;
	}
	
	@Override
	public List<String> getSuggestions(String line, int offsetInLine){
		
		String relevantPrefix = getRelevantPrefix(line, offsetInLine);
		
		return getSuggestions(relevantPrefix);
	}

	/**
	 * offsetInLine must not exceed the line length. If space is a separator, "int fo" at 6 gives
	 * "fo".
	 */
	public String getRelevantPrefix(String line, int offsetInLine) {
		String relevantPrefix;
		int wordStart = findWordStart(line, offsetInLine);
		
		//	XXX check!!!
		if (offsetInLine == line.length() && wordStart < line.length() && 
		wordSeparators.contains(line.charAt(wordStart))){
			//	caret right after a word separator at the line end - empty prefix
			wordStart = offsetInLine;
		}
		
		relevantPrefix = line.substring(wordStart, offsetInLine);
		return relevantPrefix;
	}

	/**
	 * Empty when no tree node matches the prefix. For each child of the prefix node the list gets
	 * the node from getLongestPrefix, then the nodes it put in terminals.
	 */
	public List<PrefixTree.PTreeNode> getWeightedSuggestions(String line, int offsetInLine){
		List<PrefixTree.PTreeNode> suggestions = new ArrayList<PrefixTree.PTreeNode>();
		String relevantPrefix = getRelevantPrefix(line, offsetInLine);
		
		PrefixTree.PTreeNode node = suggestionTree.getNodeForPrefix(relevantPrefix);
		if (node != null){
			PrefixTree.PTreeNode prefixNode = suggestionTree.getLongestPrefix(node, suggestions);
			if (prefixNode.isTerminal()){
				suggestions.add(prefixNode);
			}
			
			List<PrefixTree.PTreeNode> children = prefixNode.getChildrenList();
			List<PrefixTree.PTreeNode> terminals = new ArrayList<PrefixTree.PTreeNode>(); 
			for (int i = 0; i < children.size(); i++) {
				// Cleared per child so each child contributes only its own terminals.
				terminals.clear();
				PrefixTree.PTreeNode currChild = children.get(i);
				PrefixTree.PTreeNode lastPrefixNode = suggestionTree.
					getLongestPrefix(currChild, terminals);
				suggestions.add(lastPrefixNode);
				for (int j = 0; j < terminals.size(); j++) {
					suggestions.add(terminals.get(j));
				}
			}
		}
		
		return suggestions;
	}

	@Override
	public HashMap<Character, Character> getWordSeparatorsMap() {
		return wordSeparatorsMap;
	}
	
	public HashMap<String, String> getKeywordsMap() {
		return keywordsMap;
	}

	public List<String> getFileExtensions() {
		return fileExtensions;
	}
	
	public HashMap<String, String> getLineCommentMap() {
		return lineCommentMap;
	}
	
	public HashMap<Character, Character> getStringStartMap() {
		return stringStartMap;
	}
	
	public HashMap<Character, Character> getStringEndMap() {
		return stringEndMap;
	}
	
	/* (non-Javadoc)
	 * @see com.galnoria.editor.languages.LanguageModel#onPause()
	 */
	public void onPause(){}

	/* (non-Javadoc)
	 * @see com.galnoria.editor.languages.LanguageModel#onResume(android.content.Context)
	 */
	public void onResume(Context context){}
	
	public ArrayList<UnifiedToken> tokenize(String text) {
		return tokenize(text, null);
	}
	
	/**
	 * return tokens list. if visitor is not null, you may get more informations about tokens
	 */
	public ArrayList<UnifiedToken> tokenize(String text, TokenVisitor visitor) {
		NaiveTokenizer tokenizer = new NaiveTokenizer();
		// A null visitor becomes one that ignores tokens and reports offset 0, so the tokenizer
		// always gets a visitor.
		ArrayList<UnifiedToken> tokens = 
				tokenizer.tokenize(text, visitor == null? new TokenVisitor() {
					
					@Override
					public void setOffset(int offset) {
					}
					
					@Override
					public int getOffset() {
						return 0;
					}
					
					@Override
					public void visit(UnifiedToken token) {
					}
				}: visitor, this);
		return tokens;
	}
	
	/**
	 * visitor must not be null and start and end must fit substring bounds. The visitor's offset
	 * is start during the call and restored afterwards.
	 */
	public ArrayList<UnifiedToken> tokenize(String text, TokenVisitor visitor, int start, int end) {

        // Get offset to which we will add our updated offset
        int origOffset = visitor.getOffset();

        // Set starting offset
        visitor.setOffset(start);
        ArrayList<UnifiedToken> tokens = tokenize(text.substring(start, end), visitor);

        // Restore offset
        visitor.setOffset(origOffset);

        return tokens;
    }
	
	public UnifiedToken wrap(Token pToken) {
        UnifiedToken token = new UnifiedToken();
        if (pToken instanceof CommonToken) {
            CommonToken commonToken = (CommonToken) pToken;
            token.beginIndex = commonToken.getStartIndex();
            // ANTLR stop indexes are inclusive, so endIndex is exclusive: start 4, stop 6 gives 4
            // and 7. Other token types keep default indexes.
            token.endIndex = commonToken.getStopIndex() + 1;
        }

        token.kindCategory = UnifiedToken.TokenKindCategory.OTHER;
        return token;
    }

    /**
     * Tokenizes with an ANTLR lexer, wrapping every token. Keywords, comments (opened by one of
     * the model's comment delimiters) and strings (opened by one of its string delimiters) get
     * their kind; the rest stays OTHER.
     */
    protected ArrayList<UnifiedToken> tokenize(Lexer lexer, String text, TokenVisitor visitor) {
        ArrayList<UnifiedToken> tokens = new ArrayList<UnifiedToken>();
        lexer.setCharStream(new ANTLRStringStream(text));
        for (Token pToken = lexer.nextToken(); pToken.getType() != Token.EOF; pToken = lexer.nextToken()) {
            UnifiedToken token = wrap(pToken);
            String image = pToken.getText();
            if (keywordsMap.containsKey(image)) {
                token.kindCategory = UnifiedToken.TokenKindCategory.KEYWORD;
            } else if (startsWithAny(image, lineComment) || startsWithAny(image, commentStart)) {
                token.kindCategory = UnifiedToken.TokenKindCategory.COMMENT;
            } else if (image.length() > 0 && stringStartMap.containsKey(image.charAt(0))) {
                token.kindCategory = UnifiedToken.TokenKindCategory.STRING;
            }
            visitor.visit(token);
            tokens.add(token);
        }
        return tokens;
    }

    private static boolean startsWithAny(String image, List<String> prefixes) {
        for (String prefix : prefixes) {
            if (image.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /*
     * (non-Javadoc)
     * @see LanguageModel#getName()
     */
    public abstract String getName();

    /*
     * (non-Javadoc)
     * @see LanguageModel#isWebBrowserRunable()
     */
    public abstract boolean isWebBrowserRunable();

    /*
     * (non-Javadoc)
     * @see LanguageModel#isSL4ARunable()
     */
    public abstract boolean isSL4ARunable();

    /*
     * (non-Javadoc)
     * @see LanguageModel#isIDEOneRunable()
     */
    public abstract boolean isIDEOneRunable();
    
    /**
     * Runs before initModel, so subclasses can add or change pairs there; the null check keeps an
     * existing map.
     */
    private void initAutoclose() {
    	if (autocloseMap == null) {
    		autocloseMap = new HashMap<Character, String>();
			autocloseMap.put('[', "[]");
			autocloseMap.put('{', "{}");
			autocloseMap.put('(', "()");
			autocloseMap.put('\'', "''");
			autocloseMap.put('\"', "\"\"");
    	}
	}

	protected HashMap<Character, String> autocloseMap = null;

    
    /**
     * Returns the pair to insert for the character at index, such as "()" for '(', or null if it
     * has none. index must lie inside the text.
     */
    public String autoClose(CharSequence text, int index) {
    	if (autocloseMap == null) {
    		initAutoclose();
    	}
    	
		String res = autocloseMap.get(text.charAt(index));
		return res;
	}
    
    public HashMap<String, String> getCommentStartMap() {
		return commentStartMap;
					}
    
    public HashMap<String, String> getCommentEndMap() {
		return commentEndMap;
    }
    
    public HashMap<String, String> getCommentPairsMap() {
    	return commentPairsMap;
    }
}
