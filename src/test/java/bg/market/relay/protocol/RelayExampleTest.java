/*
 * Runs the example in a separate java process and checks its exit code and combined output,
 * covering one allowed request and one refused request.
 */
package bg.market.relay.protocol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** Runs the README's example as its command does, on this build's classes and dependencies. */
class RelayExampleTest {

    private static String run(String... args) throws IOException, InterruptedException {
        // The launcher runs the .java file in source-file mode from a path relative to the working
        // directory, which the child takes from the test, so the test must run from the project
        // root.
        String[] command = new String[4 + args.length];
        command[0] = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        command[1] = "-cp";
        command[2] = System.getProperty("java.class.path");
        command[3] = "example/RelayExample.java";
        System.arraycopy(args, 0, command, 4, args.length);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // All output is read before waitFor so a full pipe cannot block the child, and the
        // returned text puts the exit code on its first line.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return process.waitFor() + "\n" + output;
    }

    @Test
    void carriesAnAllowedRequestToTheOtherNodeAndBack() throws Exception {
        String output = run("cluster-secret", "/api/replication/sales/changes", "since=42");
        assertTrue(output.startsWith("0\n"), output);
        assertTrue(output.contains("Frame[DELIVER stream="), output);
        assertTrue(output.contains("status 200\nserved /api/replication/sales/changes?since=42"), output);
    }

    @Test
    void stopsARefusedRequestBeforeItLeaves() throws Exception {
        String output = run("cluster-secret", "/api/replication/sales/secret");
        // Exit code 1 and only the refusal line: node A stops before any frame is encoded, so no
        // hop is logged.
        assertEquals("1\nnode-a: refused by TunnelPolicy: CLUSTER GET /api/replication/sales/secret\n", output);
    }
}
