package com.galnoria.editor.extrakeys;

/**
 * Markup keyboard action
 */
public class ActionKeyDefinition{
}
