/*
 * Declares a generic class, parameterized by Node, with no members.
 */
package com.galnoria.collections;

public class Tree<Node>
{
}
