/*
 * Routes party network traffic on the client: snapshots go to PartyClientState, member data goes
 * to PartyMemberDataClient, and outgoing actions go to PartyNetwork.sendToServer.
 */
package dev.garnevel.client;

import dev.garnevel.network.PartyActionPayload;
import dev.garnevel.network.PartyMemberDataPayload;
import dev.garnevel.network.PartyNetwork;
import dev.garnevel.network.PartySnapshotPayload;

public final class PartyNetworkClient {
    private PartyNetworkClient() {
    }

    public static void handle(PartySnapshotPayload payload) {
        PartyClientState.apply(payload);
    }

    public static void send(PartyActionPayload payload) {
        PartyNetwork.sendToServer(payload);
    }

    public static void handleMemberData(PartyMemberDataPayload payload) {
        PartyMemberDataClient.apply(payload);
    }
}
