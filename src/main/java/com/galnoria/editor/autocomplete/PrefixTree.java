package com.galnoria.editor.autocomplete;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * Character tree of suggestion words. A node is terminal when a word ends there; terminal flags
 * follow the added words after recalculateTerminals.
 */
public class PrefixTree {

	public static class PTreeNode {
		private final String text;
		private final TreeMap<Character, PTreeNode> children = new TreeMap<Character, PTreeNode>();
		private int wordCount = 0;
		private boolean terminal = false;

		PTreeNode(String text) {
			this.text = text;
		}

		/** True when a word ends at this node. */
		public boolean isTerminal() {
			return terminal;
		}

		/** Children in character order. */
		public List<PTreeNode> getChildrenList() {
			return new ArrayList<PTreeNode>(children.values());
		}

		/** The text from the root to this node. */
		public String getText() {
			return text;
		}
	}

	private PTreeNode root = new PTreeNode("");

	public PTreeNode getRoot() {
		return root;
	}

	public void loadWords(List<String> words) {
		for (String word : words) {
			addWord(word, false);
		}
		recalculateTerminals();
	}

	/**
	 * Adds the word's path; with recalculate false the terminal flags are brought up to date only
	 * by the next recalculateTerminals.
	 */
	public void addWord(String word, boolean recalculate) {
		PTreeNode node = root;
		for (int i = 0; i < word.length(); i++) {
			PTreeNode child = node.children.get(word.charAt(i));
			if (child == null) {
				child = new PTreeNode(word.substring(0, i + 1));
				node.children.put(word.charAt(i), child);
			}
			node = child;
		}
		node.wordCount++;
		if (recalculate) {
			recalculateTerminals();
		}
	}

	public void recalculateTerminals() {
		ArrayList<PTreeNode> pending = new ArrayList<PTreeNode>();
		pending.add(root);
		while (!pending.isEmpty()) {
			PTreeNode node = pending.remove(pending.size() - 1);
			node.terminal = node.wordCount > 0;
			pending.addAll(node.children.values());
		}
	}

	/** The node reached by the prefix, or null when no word has it. */
	public PTreeNode getNodeForPrefix(String prefix) {
		PTreeNode node = root;
		for (int i = 0; i < prefix.length() && node != null; i++) {
			node = node.children.get(prefix.charAt(i));
		}
		return node;
	}

	/**
	 * Walks down from node while the path does not branch, adding the terminal nodes it passes
	 * (node included, the returned one not) to terminals. Returns the node where the path
	 * branches or ends.
	 */
	public PTreeNode getLongestPrefix(PTreeNode node, List<PTreeNode> terminals) {
		PTreeNode curr = node;
		while (curr.children.size() == 1) {
			if (curr.isTerminal()) {
				terminals.add(curr);
			}
			curr = curr.children.firstEntry().getValue();
		}
		return curr;
	}
}
