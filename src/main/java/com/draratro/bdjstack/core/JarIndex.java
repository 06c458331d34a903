package com.draratro.bdjstack.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * The jar index of a jar (META-INF/INDEX.LIST): for each jar it names, the package directories
 * and top-level files that jar holds. The file is a header section ("JarIndex-Version: 1.0"),
 * then one section per jar, its name on the first line and its contents below, sections parted
 * by blank lines.
 */
public class JarIndex {

    private static final String INDEX_NAME = "META-INF/INDEX.LIST";

    /**
     * Jar names in the order the index lists them.
     */
    private ArrayList jarFiles = new ArrayList();
    /**
     * Package directory or file name to the LinkedList of jar names holding it.
     */
    private HashMap indexMap = new HashMap();
    /**
     * Jar name to the LinkedList of what it holds, used by merge.
     */
    private HashMap jarMap = new HashMap();

    /**
     * Reads the index of the jar; null when the jar has none.
     */
    public static JarIndex getJarIndex(JarFile jar) throws IOException {
        JarEntry e = jar.getJarEntry(INDEX_NAME);
        if (e == null) {
            return null;
        }
        JarIndex index = new JarIndex();
        BufferedReader br = new BufferedReader(new InputStreamReader(jar.getInputStream(e), "UTF8"));
        try {
            String line;
            String currentJar = null;
            // Skips the header section, up to its blank line.
            while ((line = br.readLine()) != null && line.trim().length() != 0) {
            }
            while ((line = br.readLine()) != null) {
                line = line.trim();
                if (line.length() == 0) {
                    currentJar = null;
                } else if (currentJar == null) {
                    currentJar = line;
                    index.jarFiles.add(currentJar);
                } else {
                    index.add(line, currentJar);
                }
            }
        } finally {
            br.close();
        }
        return index;
    }

    public String[] getJarFiles() {
        return (String[])jarFiles.toArray(new String[jarFiles.size()]);
    }

    /**
     * The jar names that hold the class or resource name: listed under the name itself (a
     * top-level file), else under its package directory, so "a/b/C.class" is looked up as "a/b".
     * Null when the index lists neither.
     */
    public LinkedList get(String name) {
        LinkedList jars = (LinkedList)indexMap.get(name);
        if (jars == null) {
            int pos = name.lastIndexOf('/');
            if (pos != -1) {
                jars = (LinkedList)indexMap.get(name.substring(0, pos));
            }
        }
        return jars;
    }

    /**
     * Adds this index's contents to toIndex, each jar name prefixed with path (a directory ending
     * in '/', relative to the jar of toIndex; null for none).
     */
    public void merge(JarIndex toIndex, String path) {
        for (int i = 0; i < jarFiles.size(); i++) {
            String jarName = (String)jarFiles.get(i);
            String target = (path == null) ? jarName : path + jarName;
            LinkedList contents = (LinkedList)jarMap.get(jarName);
            if (contents != null) {
                for (int j = 0; j < contents.size(); j++) {
                    toIndex.add((String)contents.get(j), target);
                }
            }
        }
    }

    private void add(String name, String jarName) {
        LinkedList jars = (LinkedList)indexMap.get(name);
        if (jars == null) {
            jars = new LinkedList();
            indexMap.put(name, jars);
        }
        if (!jars.contains(jarName)) {
            jars.add(jarName);
        }
        LinkedList contents = (LinkedList)jarMap.get(jarName);
        if (contents == null) {
            contents = new LinkedList();
            jarMap.put(jarName, contents);
        }
        if (!contents.contains(name)) {
            contents.add(name);
        }
        if (!jarFiles.contains(jarName)) {
            jarFiles.add(jarName);
        }
    }
}
