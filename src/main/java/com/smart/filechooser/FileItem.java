/*
 * Represents one row of the file chooser: a name, a display description, an absolute path, and
 * flags telling folder and back entry apart. Ordering is case-insensitive by name, which
 * FileChooser relies on when sorting folders and files.
 */
package com.smart.filechooser;

public class FileItem implements Comparable {

    private String name;
    private String description;
    private String path;
    private boolean folder;
    private boolean backEntry;

    public int compareTo(Object another) {
        return compareByName((FileItem) another);
    }

    public FileItem(String name, String description, String path,
            boolean folder, boolean backEntry) {
        this.name = name;
        this.description = description;
        this.path = path;
        this.folder = folder;
        this.backEntry = backEntry;

    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getPath() {
        return path;
    }

    /**
     * Compares lowercased names, so "b" sorts before "C". A null name on this item throws
     * IllegalArgumentException, while a null name on the other item fails when it is lowercased.
     */
    public int compareByName(FileItem another) {
        if (name != null) {
            return name.toLowerCase().compareTo(
                    another.getName().toLowerCase());
        } else {
            throw new IllegalArgumentException();
        }
    }

    public boolean isFolder() {
        return folder;
    }

    public boolean isBackEntry() {
        return backEntry;
    }
}
