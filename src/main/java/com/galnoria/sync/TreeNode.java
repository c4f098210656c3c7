/*
 * Generic tree node holding a payload, a name and its children keyed by name. A new node is its
 * own parent, so getParent on a root returns the root itself rather than null.
 */
package com.galnoria.sync;

import java.util.Collection;
import java.util.HashMap;

public class TreeNode<NodeData>
{

	public TreeNode<NodeData> parent;
	public NodeData data;

	public HashMap<String, TreeNode<NodeData>> children;
	public String name;

	public TreeNode()
	{
		children = new HashMap<String, TreeNode<NodeData>>();
		parent = this;
	}


	public TreeNode<NodeData> getChild(String fileName)
	{
		return children.get(fileName);
	}

	public Collection<TreeNode<NodeData>> getChildren()
	{
		return children.values();
	}

	public String getName()
	{
		return name;
	}

	public TreeNode<NodeData> getParent()
	{
		return parent;
	}
}
