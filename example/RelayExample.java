import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

import bg.market.relay.protocol.ClusterChannel;
import bg.market.relay.protocol.Frame;
import bg.market.relay.protocol.FrameCodec;
import bg.market.relay.protocol.Frames;
import bg.market.relay.protocol.StreamKind;
import bg.market.relay.protocol.TunnelPolicy;
import bg.market.relay.protocol.TunneledHttp;

/**
 * The library's example: two nodes of one cluster and the relay between them, in one process.
 * Node A tunnels a GET to node B through the relay's frames, sealed end to end, and prints the
 * answer. No sockets: each hop is the bytes one side encodes and the next decodes.
 *
 * <p>Usage: {@code RelayExample CLUSTER_SECRET PATH [QUERY]}
 */
public final class RelayExample {

    private RelayExample() {
    }

    public static void main(String[] args) throws Exception {
        // Exit code 2 is for misuse. It is kept apart from 1, which means a refused request, and
        // RelayExampleTest checks for 1.
        if (args.length < 2 || args.length > 3) {
            System.err.println("usage: RelayExample CLUSTER_SECRET PATH [QUERY]");
            System.exit(2);
        }
        byte[] secret = args[0].getBytes(StandardCharsets.UTF_8);
        String query = args.length == 3 ? args[2] : null;
        // Two separate channels, as on two machines. Both derive the same key from the same
        // secret, so B can open what A sealed.
        ClusterChannel nodeA = new ClusterChannel(secret);
        ClusterChannel nodeB = new ClusterChannel(secret);
        String streamId = UUID.randomUUID().toString();

        // Node A: checks its own request against the policy before anything leaves.
        TunneledHttp.Request request = new TunneledHttp.Request("GET", args[1], query,
                Map.of("Accept", "text/plain"), null);
        // The check runs before sealing or encoding. A refused request therefore prints only the
        // refusal line and no hop, which RelayExampleTest asserts exactly.
        refuseUnlessAllowed("node-a", StreamKind.CLUSTER, request);
        byte[] sealedRequest = nodeA.seal("node-a", "node-b", streamId, ClusterChannel.Direction.REQUEST,
                request.toBytes());
        byte[] toRelay = FrameCodec.encode(Frames.send(streamId, "node-b", StreamKind.CLUSTER, sealedRequest));

        // The relay: routes the SEND to its recipient, stamping the sender; it cannot read the payload.
        Frame send = cross("node-a -> relay", toRelay);
        // The relay names the sender and forwards the sealed payload unchanged. The address is
        // loopback because no socket exists here.
        byte[] toNodeB = FrameCodec.encode(Frames.deliver(send.header().streamId(), "node-a", "127.0.0.1",
                send.header().kind(), send.payload()));

        // Node B: opens the request as from the sender the relay named, checks it again, answers.
        Frame deliver = cross("relay -> node-b", toNodeB);
        // The sender comes from the DELIVER header. If it differs from the one sealed in, open
        // throws.
        TunneledHttp.Request received = TunneledHttp.Request.fromBytes(nodeB.open(deliver.header().from(),
                "node-b", deliver.header().streamId(), ClusterChannel.Direction.REQUEST, deliver.payload()));
        // Node B checks again, with the kind the relay delivered, and does not rely on node A's
        // check.
        refuseUnlessAllowed("node-b", deliver.header().kind(), received);
        String served = "served " + target(received);
        TunneledHttp.Response response = new TunneledHttp.Response(200, Map.of("Content-Type", "text/plain"),
                served.getBytes(StandardCharsets.UTF_8));
        byte[] sealedResponse = nodeB.seal("node-b", "node-a", streamId, ClusterChannel.Direction.RESPONSE,
                response.toBytes());
        // replyFrom sets from to node-b, which node A needs to open the reply. A plain reply
        // leaves from null.
        byte[] reply = FrameCodec.encode(Frames.replyFrom(streamId, "node-b", sealedResponse));

        // Node A: opens the reply on its stream and prints it.
        Frame answer = cross("relay -> node-a", reply);
        TunneledHttp.Response opened = TunneledHttp.Response.fromBytes(nodeA.open(answer.header().from(),
                "node-a", answer.header().streamId(), ClusterChannel.Direction.RESPONSE, answer.payload()));
        System.out.println("status " + opened.status());
        System.out.println(new String(opened.body(), StandardCharsets.UTF_8));
    }

    /** Decodes a frame as it arrives and logs its header. */
    private static Frame cross(String hop, byte[] bytes) throws Exception {
        Frame frame = FrameCodec.decode(bytes);
        // FrameHeader.toString prints only the type and stream id, as FrameCodecTest requires.
        System.out.println(hop + ": " + frame.header() + " (" + bytes.length + " bytes)");
        return frame;
    }

    private static void refuseUnlessAllowed(String node, StreamKind kind, TunneledHttp.Request request) {
        if (!TunnelPolicy.allowed(kind, request.method(), request.path(), request.query())) {
            System.err.println(node + ": refused by TunnelPolicy: " + kind + " " + request.method() + " "
                    + target(request));
            System.exit(1);
        }
    }

    /** The request's path, with its query where it has one. */
    private static String target(TunneledHttp.Request request) {
        return request.path() + (request.query() == null ? "" : "?" + request.query());
    }
}
