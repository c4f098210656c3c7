/*
 * Supplies code-completion candidates and builds the scope data they come from.
 * buildSourceMetadata parses Java source with the japa parser, walks its declarations into a
 * JapaScopeAccumulator and writes the scopes through the inherited dbHelper, either inline or
 * queued on storeWork. startAutocomplete fills a PrefixTree with the stored suggestions plus the
 * language model's keywords and other suggestions that match a prefix. getNextSuggestions and
 * getWeightedSuggestions then walk that tree, the former moving the shared currNode cursor. The
 * inherited bufferReferenceIndex is the text position the tree is built for.
 */
package com.galnoria.editor.autocomplete;

import android.content.Context;
import android.util.Log;

import com.galnoria.editor.autocomplete.PrefixTree.PTreeNode;
import com.galnoria.editor.autocomplete.model.dao.ScopeDAO;
import com.galnoria.editor.components.CodeEditorComponent;
import com.galnoria.editor.components.SimpleLayout;
import com.galnoria.editor.languages.BaseLanguageModel;
import com.galnoria.editor.languages.metadata.DeclarationsVisitor;
import com.galnoria.editor.languages.metadata.JapaScopeAccumulator;

import japa.parser.JavaParser;
import japa.parser.ParseException;
import japa.parser.TokenMgrError;
import japa.parser.ast.CompilationUnit;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AutocompleteEngine extends IntervalUpdater implements CodeEditorComponent.SelectionChangedListener {
	private BaseLanguageModel languageModel = null;
	/**
	 * Stays null until buildSuggestionTree runs, so startAutocomplete must come before either
	 * tree-walking method.
	 */
	private PrefixTree suggestionTree;
	/**
	 * Cursor into suggestionTree, moved by each getNextSuggestions call so repeated calls descend
	 * further.
	 */
	private PrefixTree.PTreeNode currNode;
	
	public AutocompleteEngine(Context context) {
		super(context);
	}
	
	/**
	 * Case-insensitive prefix filter over the stored suggestions at the given index; for example,
	 * the prefix "str" keeps both "String" and "strlen". The tree and language model are not
	 * involved here.
	 */
	public ArrayList<String> getSuggestions(String relevantPrefix, int selectionStartIndex) {
		String s = relevantPrefix.toLowerCase();
		ArrayList<String> suggestions = dbHelper.getSuggestions(selectionStartIndex);
		ArrayList<String> relevantSuggestions = new ArrayList<String>();
		
		for (String suggestion : suggestions) {
			if (suggestion.toLowerCase().startsWith(s)) {
				relevantSuggestions.add(suggestion);
			}
		}

		return relevantSuggestions;
	}
	
	/**
	 * Returns at once. The parse runs on the store's minimum-priority thread, after the work asked
	 * for before it, and its only output is the scopes written to the store.
	 */
	public void buildSourceMetadataAsync(final String source, final SimpleLayout layout) {
		Runnable runnable = new Runnable() {
			public void run() {
				buildSourceMetadata(source, layout);
			}
		};
		storeWork.execute(runnable);
	}
	
	/**
	 * Same steps as buildSourceMetadata, plus a log line once the visitor has finished.
	 */
	public void buildMetadataXP(final String source, final SimpleLayout layout) {
    	byte[] textBytes = source.getBytes();
    	ByteArrayInputStream is = new ByteArrayInputStream(textBytes);
    	CompilationUnit cu = null;
    	
    	try {
    		JavaParser.setCacheParser(false);
        	try {
        		cu = JavaParser.parse(is, "UTF-8");
        	}
        	catch (StackOverflowError e) {
        		e.printStackTrace();
        		return;
        	}
        }
        catch (TokenMgrError e) {
        	e.printStackTrace();
        	return;
        }
        catch (ParseException e) {
        	e.printStackTrace();
        	return;
        }
    	
        DeclarationsVisitor visitor = new DeclarationsVisitor();
        JapaScopeAccumulator accumulator = new JapaScopeAccumulator(source, layout);
        
        visitor.visit(cu, accumulator);
        Log.i("TestCodeEditorActivity2", "finished");
        ScopeDAO.saveScopes(this.dbHelper, accumulator);
        
        try {
        	is.close();
        } catch (IOException e) {
        	e.printStackTrace();
        }
    }
	
	/**
	 * A token error, parse exception or stack overflow in the parser is printed and the method
	 * returns without writing any scopes, so the store keeps its earlier data for that source.
	 */
	public void buildSourceMetadata(final String source, final SimpleLayout layout) {
		byte[] textBytes = source.getBytes();
		ByteArrayInputStream is = new ByteArrayInputStream(textBytes);
		CompilationUnit cu = null;
	    	
		try {
			JavaParser.setCacheParser(false);
			try {
				cu = JavaParser.parse(is, "UTF-8");
			} catch (StackOverflowError e) {
				e.printStackTrace();
	        		return;
			}
		} catch (TokenMgrError e) {
			e.printStackTrace();
			return;
		} catch (ParseException e) {
			e.printStackTrace();
			return;
		}
	        
		DeclarationsVisitor visitor = new DeclarationsVisitor();
		JapaScopeAccumulator accumulator = new JapaScopeAccumulator(source, layout);
        
		// The visitor fills the accumulator with the declarations' scopes, which hold positions
		// measured against source and layout.
		visitor.visit(cu, accumulator);
		// Calls ScopeDAO directly, so the disjoint-mode choice made in the inherited saveScopes is
		// not consulted on this path.
		ScopeDAO.saveScopes(this.dbHelper, accumulator);
        
		try {
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
    }
	
	private void buildSuggestionTree(String relevantPrefix, int selectionStartIndex) {
		String s = relevantPrefix.toLowerCase();
		suggestionTree = new PrefixTree();
		
		// A negative reference index means no pending reference, so the selection start is used
		// and also stored in the shared field for later queries.
		if (bufferReferenceIndex < 0)
			bufferReferenceIndex = selectionStartIndex;
		
		ArrayList<String> suggestions = dbHelper.getSuggestions(bufferReferenceIndex);

		if (languageModel != null) {
			// Keywords and other language suggestions are appended after the stored ones, so all
			// three sources pass the same prefix filter.
			suggestions.addAll(languageModel.getKeywords(bufferReferenceIndex));
			suggestions.addAll(languageModel.getOtherSuggestions(bufferReferenceIndex));
		}
		
		for (String suggestion : suggestions) {
			if (suggestion.toLowerCase().startsWith(s)) {
				suggestionTree.addWord(suggestion, false);
			}
		}
		
		// Runs once after every matching word is added with false, rather than on each insertion.
		suggestionTree.recalculateTerminals();
	}
	
	// Builds the suggestion tree for the prefix and starts from its root
	public void startAutocomplete(String relevantPrefix, int selectionStartIndex) {
		buildSuggestionTree(relevantPrefix, selectionStartIndex);
		currNode = suggestionTree.getRoot();
	}
	
	public ArrayList<PTreeNode> getNextSuggestions(PTreeNode startingNode) {
		currNode = startingNode;
		return getNextSuggestions();
	}
	
	/**
	 * Collects, in order: the terminals reported while moving currNode along the tree, the node
	 * reached if it moved and is terminal, then for each child of that node the child if terminal,
	 * the node reached from it and its terminals.
	 */
	public ArrayList<PTreeNode> getNextSuggestions() {
		ArrayList<PTreeNode> suggestions = new ArrayList<PTreeNode>();
		ArrayList<PTreeNode> terminals = new ArrayList<PTreeNode>();
				
		PTreeNode origCurrNode = currNode;
		
		currNode = suggestionTree.getLongestPrefix(currNode, terminals);
		suggestions.addAll(terminals);
		
		if (currNode != origCurrNode && currNode.isTerminal()) {
			suggestions.add(currNode);
		}
		
		// The terminals list is reused across children, so it is cleared before each one.
		for (PTreeNode child : currNode.getChildrenList()) {
			terminals.clear();
			
			if (child.isTerminal()) {
				suggestions.add(child);
			}
			
			PTreeNode nextPrefix = suggestionTree.getLongestPrefix(child, terminals);
			
			suggestions.add(nextPrefix);
			suggestions.addAll(terminals);
		}
				
		// Drops later nodes whose text was already seen and keeps the first one's place; if two
		// nodes both read "get", only the earlier one is returned.
		HashMap<String, PTreeNode> distinctSuggestionsMap = new HashMap<String, PTreeNode>();
		ArrayList<PTreeNode> distinctSuggestions = new ArrayList<PTreeNode>();
		
		for (PTreeNode currSuggestion : suggestions) {
			if (!distinctSuggestionsMap.containsKey(currSuggestion.getText())) {
				distinctSuggestionsMap.put(currSuggestion.getText(), currSuggestion);
				distinctSuggestions.add(currSuggestion);
			}
		}

		return distinctSuggestions;
	}
	
	/**
	 * Returns an empty list when the prefix has no node in the tree. Unlike getNextSuggestions it
	 * neither moves currNode nor removes nodes with repeated text.
	 */
	public List<PTreeNode> getWeightedSuggestions(String line, int offsetInLine, String relevantPrefix) {
		List<PTreeNode> suggestions = new ArrayList<PTreeNode>();
		PTreeNode node = suggestionTree.getNodeForPrefix(relevantPrefix);
		
		if (node != null) {			
			// Terminals met on the way down are appended straight into the result list before the
			// reached node.
			PTreeNode prefixNode = suggestionTree.getLongestPrefix(node, suggestions);
			
			if (prefixNode.isTerminal())
				suggestions.add(prefixNode);
			
			List<PTreeNode> children = prefixNode.getChildrenList();
			List<PTreeNode> terminals = new ArrayList<PTreeNode>();
			
			for (int i = 0; i < children.size(); i++) {
				terminals.clear();
				PTreeNode currChild = children.get(i);
				PTreeNode lastPrefixNode = suggestionTree.getLongestPrefix(currChild, terminals);
				
				suggestions.add(lastPrefixNode);
				
				for (int j = 0; j < terminals.size(); j++) {
					suggestions.add(terminals.get(j));
				}
			}
		}
		
		return suggestions;
	}
	
	public void setLanguageModel(BaseLanguageModel languageModel) {
		this.languageModel = languageModel;
	}
	
}
