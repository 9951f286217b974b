package com.dorvito.batterysaverultra;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Lists the running apps. Since Android 5.1 ActivityManager only lists this app's own processes,
 * so the processes are read from /proc instead.
 */
public class ProcessManager {

    // An app's process name is its package name, optionally followed by ":" and a process suffix,
    // for example com.example.app or com.example.app:service.
    private static final Pattern APP_PROCESS =
            Pattern.compile("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+(:[A-Za-z0-9_.]+)?");

    public static class Process {
        public final String name;

        Process(String name) {
            this.name = name;
        }

        public String getPackageName() {
            return name.split(":")[0];
        }
    }

    /**
     * Daemons, paths and kernel threads (whose cmdline is empty) are left out, and so are processes
     * that are gone by the time they are read.
     */
    public List<Process> getRunningApps() {
        List<Process> apps = new ArrayList<>();
        File[] entries = new File("/proc").listFiles();
        if (entries == null) {
            return apps;
        }
        for (File entry : entries) {
            if (!entry.getName().matches("\\d+")) {
                continue;
            }
            String cmdline;
            try {
                cmdline = new String(Files.readAllBytes(new File(entry, "cmdline").toPath()),
                        StandardCharsets.UTF_8);
            } catch (IOException e) {
                continue;
            }
            // The arguments are separated by NUL characters, and the first one is the process name.
            String name = cmdline.split("\0", 2)[0];
            if (APP_PROCESS.matcher(name).matches()) {
                apps.add(new Process(name));
            }
        }
        return apps;
    }
}
