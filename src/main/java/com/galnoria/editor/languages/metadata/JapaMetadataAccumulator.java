/*
 * Declares an empty class that holds no state and defines no behavior.
 */
package com.galnoria.editor.languages.metadata;

public class JapaMetadataAccumulator
{
}
