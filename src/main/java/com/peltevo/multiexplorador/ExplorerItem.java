/*
 * Holds one file or folder entry for the explorer: list position, icon, path, name, owner, type,
 * extra and info strings, date, size, selection state and a trash mark. Position and the explorer
 * reference are fixed at construction, while the other fields change through setters. getFileName
 * and getParentPath split the path string on '/', and duplicate builds a new item with the same
 * values.
 */
package com.peltevo.multiexplorador;

import android.graphics.drawable.Drawable;

/**
 * Elemento del explorador. Contiene la informacion de un archivo o carpeta.
 *
 */
class ExplorerItem {

    /**
     * Index given at construction and never changed afterwards.
     */
    private final int position;
    private String name = "";
    private String owner = "";
    private String path = "";
    private String type = "";
    private String extra = "";
    private String info = "";
    private long date;
    private long size = 0;
    private Drawable icon = null;
    private boolean selected;
    private String trashMark = "";

    final ExploradorActivity explorer;

    ExplorerItem(ExploradorActivity explorer, final int position, final Drawable icon, final String path, final String name,
                 final String owner, final String type, final String extra, final String info, final boolean selected) {
        this.explorer = explorer;
        this.position = position;
        this.icon = icon;
        this.name = name;
        this.owner = owner;
        this.path = path;
        this.type = type;
        this.extra = extra;
        this.info = info;
        this.selected = selected;
    }

    /**
     * Constructor that also sets date; the other constructor leaves date at 0.
     */
    private ExplorerItem(ExploradorActivity explorer, final int position, final Drawable icon, final String path,
                         final String name, final String owner, final String type, final String extra, final String info,
                         final boolean selected, final long date) {
        this.explorer = explorer;
        this.position = position;
        this.icon = icon;
        this.name = name;
        this.owner = owner;
        this.path = path;
        this.type = type;
        this.extra = extra;
        this.info = info;
        this.selected = selected;
        this.date = date;
    }

    final int getPosition() {
        return position;
    }

    void setIcon(Drawable icon) {
        this.icon = icon;
    }

    void setSelected(boolean selected) {
        this.selected = selected;
    }

    final Drawable getIcon() {
        return this.icon;
    }

    private void setOwner(String owner) {
        this.owner = owner;
    }

    final String getName() {
        return this.name;
    }

    final void setPath(String path) {
        this.path = path;
    }

    final String getOwner() {
        return this.owner;
    }

    /**
     * Goes through the public constructor and then sets date and size; the copy shares the same
     * explorer and icon objects, and trashMark is not copied.
     */
    final ExplorerItem duplicate() {
        ExplorerItem ei = new ExplorerItem(explorer, this.getPosition(), this.getIcon(), this.getPath(), this.getName(),
                this.getOwner(), this.getType(), this.getExtra(), this.getInfo(), this.isSelected());
        ei.setDate(this.getDate());
        ei.setSize(this.getSize());
        return ei;
    }

    final String getPath() {
        return this.path;
    }

    /**
     * Strips one trailing slash and returns what follows the last '/': "/a/b/" gives "b",
     * "/a/c.txt" gives "c.txt", and "/" gives an empty string. Null or empty paths are returned
     * unchanged.
     */
    final String getFileName() {
        String s;
        try {
            if (path == null || path.equals("")) {
                return this.path;
            }
            s = this.path;
            if (s.endsWith("/")) {
                s = s.substring(0, s.length() - 1);
            }
            s = s.substring(s.lastIndexOf("/") + 1);
            return s;
        } catch (Exception e) {
            return this.path;
        }
    }

    /**
     * Drops one trailing slash, then keeps the path up to and including its last '/': "/a/b/" and
     * "/a/b.txt" both give "/a/", "/" stays "/", and a path with no slash gives an empty string.
     * Null or empty paths come back as they are.
     */
    final String getParentPath() {
        String s;
        try {
            if (path == null || path.equals("")) {
                return this.path;
            }
            s = this.path;
            if (s.endsWith("/")) {
                if (!s.equals("/")) {
                    s = s.substring(0, s.length() - 1);
                }
            }
            if (s.equals("")) {
                return "/";
            }
            s = s.substring(0, s.lastIndexOf("/") + 1);
            return s;
        } catch (Exception e) {
            return this.path;
        }
    }

    final long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    final long getSize() {
        return this.size;
    }

    public void setSize(long i) {
        this.size = i;
    }

    final String getType() {
        return this.type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /** Parent id of a back entry; it goes into the id slot (type), as SscFolderLoader does. */
    void setParentId(String parentId) {
        this.type = parentId;
    }

    void setTrashMark(String trashMark) {
        this.trashMark = trashMark;
    }

    final String getExtra() {
        return this.extra;
    }

    final String getInfo() {
        return this.info;
    }

    final boolean isSelected() {
        return this.selected;
    }

}
