package com.galnoria.workspace.filesystem;

/**
 * Represents file in the workspace
 */
public class File
{
}
