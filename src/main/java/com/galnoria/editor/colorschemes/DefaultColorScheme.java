/*
 * Declares no members of its own, so it behaves exactly like its ColorScheme parent.
 */
package com.galnoria.editor.colorschemes;

public class DefaultColorScheme extends ColorScheme {
}
