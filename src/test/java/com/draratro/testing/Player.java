package com.draratro.testing;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs the player stand-in (host.PlayerMain) in a child JVM, as the README's start command does:
 * the stack, its served jars and the stand-ins on -Xbootclasspath/a, the player's security
 * settings, and the native core.
 */
public class Player {
    public int exit;
    public String out;
    public String err;

    /**
     * props are "-Dkey=value" settings for the child VM; args go to PlayerMain after
     * "--disc <disc>".
     */
    public static Player run(File disc, List<String> props, String... args) throws Exception {
        String base = System.getProperty("basedir", ".");
        StringBuilder boot = new StringBuilder(new File(base, "target/classes").getAbsolutePath());
        for (String e : System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"))
                 .split(File.pathSeparator)) {
            if (e.endsWith(".jar") && !e.contains("junit") && !e.contains("hamcrest")) {
                boot.append(File.pathSeparator).append(e);
            }
        }
        List<String> cmd = new ArrayList<String>();
        cmd.add(System.getProperty("java.home") + "/bin/java");
        cmd.add("-Xbootclasspath/a:" + boot);
        cmd.add("-Djava.security.properties=" + new File(base, "stubs/bdj.security").getAbsolutePath());
        cmd.add("-Dbdj.native=" + new File(base, "target/libbdjcore.so").getAbsolutePath());
        cmd.addAll(props);
        cmd.add("-cp");
        cmd.add(disc.getAbsolutePath());
        cmd.add("host.PlayerMain");
        cmd.add("--disc");
        cmd.add(disc.getAbsolutePath());
        cmd.addAll(Arrays.asList(args));
        File outFile = File.createTempFile("player", ".out");
        File errFile = File.createTempFile("player", ".err");
        Process p = new ProcessBuilder(cmd).directory(disc).redirectOutput(outFile).redirectError(errFile).start();
        Player r = new Player();
        if (!p.waitFor(120, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            r.exit = -1;
        } else {
            r.exit = p.exitValue();
        }
        r.out = new String(java.nio.file.Files.readAllBytes(outFile.toPath()));
        r.err = new String(java.nio.file.Files.readAllBytes(errFile.toPath()));
        outFile.delete();
        errFile.delete();
        return r;
    }

    public String toString() {
        return "exit " + exit + "\n--- stdout\n" + out + "\n--- stderr\n" + err;
    }
}
