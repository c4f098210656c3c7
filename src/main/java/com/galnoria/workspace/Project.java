package com.galnoria.workspace;

import com.galnoria.workspace.filesystem.File;

import java.util.ArrayList;

/**
 * Represents a Project in the Workspace
 */
public class Project {
    /**
     * Package-private and starts empty, so only com.galnoria.workspace classes add to it.
     */
    ArrayList<File> files = new ArrayList<File>();

}
