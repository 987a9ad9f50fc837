/*
 * RootTools command whose output callback reads mount lines one at a time and, for each read-only
 * mount, queues two shell commands into the activity's static lists: one that remounts it
 * read-write and one that remounts it read-only.
 */
package com.peltevo.multiexplorador;

import com.google.common.base.Splitter;

import java.util.ArrayList;

class MountOutputParser extends com.stericson.RootTools.execution.Command {
    final ExploradorActivity activity;

    MountOutputParser(ExploradorActivity activity, int id, String... command) {
        super(id, command);
        this.activity = activity;
    }

    @Override
    public void output(int id, String line) {
        try {
            final ArrayList<String> partesLinea = new ArrayList<String>();
            if (line.trim().equals("")) {
                return;
            }
            // Fields are split on spaces with blanks dropped, so runs of spaces create no empty
            // fields.
            for (final String parte : Splitter.on(' ').trimResults().omitEmptyStrings().split(line)) {
                partesLinea.add(parte);
            }
            // For each read-only mount, queue the commands that remount it read-write and back
            if (partesLinea.get(3).startsWith("ro")) {
                ExploradorActivity.remountRwCommands.add("mount -o rw,remount " + partesLinea.get(0) + " " + partesLinea.get(1));
                ExploradorActivity.remountRoCommands.add("mount -o ro,remount " + partesLinea.get(0) + " " + partesLinea.get(1));
            } else if (ExploradorActivity.extendedMountOutput && partesLinea.get(5).startsWith("(ro")) {
                ExploradorActivity.remountRwCommands.add("mount -o rw,remount " + partesLinea.get(0) + " " + partesLinea.get(2));
                ExploradorActivity.remountRoCommands.add("mount -o ro,remount " + partesLinea.get(0) + " " + partesLinea.get(2));
            }
        } catch (Exception ex) {
        }
    }
}
