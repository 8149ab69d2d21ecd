/*
 * Gathers per-player party data on the server and turns it into per-recipient network deltas and
 * change events for listeners. Each player's data is made of status effects, vitals and registered
 * extra values. State is kept per MinecraftServer: sample caches results for the current tick,
 * packet remembers the last snapshot sent to each recipient and when it last got a full delta, and
 * poll compares the previous party views and data with the current ones. clearPlayer and
 * clearServer drop that state when a player or server goes away.
 */
package dev.garnevel.party;

import dev.garnevel.GarneVel;
import dev.garnevel.api.v1.Subscription;
import dev.garnevel.api.v1.model.PartyMemberChange;
import dev.garnevel.api.v1.model.PartyMemberData;
import dev.garnevel.api.v1.model.PartyMemberDataSnapshot;
import dev.garnevel.api.v1.model.PartyMemberValue;
import dev.garnevel.api.v1.model.PartyMemberVitals;
import dev.garnevel.api.v1.model.PartyStatusEffect;
import dev.garnevel.api.v1.model.PartyView;
import dev.garnevel.api.v1.server.GarneVelServerApi;
import dev.garnevel.api.v1.server.PartyMemberServerChangeListener;
import dev.garnevel.api.v1.server.PartyMemberValueProvider;
import dev.garnevel.network.PartyMemberDataDelta;
import dev.garnevel.network.PartyMemberDataPayload;

import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;

public final class PartyMemberDataService {
    /**
     * One registry is shared by every server, and its failure callback logs a failing provider
     * only the first time that registration fails.
     */
    private static final PartyMemberValueRegistry<ServerPlayer> VALUES = new PartyMemberValueRegistry<>((key, error) -> GarneVel.LOGGER.error("Member value provider {} failed", key, error));
    /**
     * Keyed weakly by server, so this map alone does not keep a stopped server's state alive; it
     * is not synchronized.
     */
    private static final Map<MinecraftServer, State> STATES = new WeakHashMap<>();
    private static final CopyOnWriteArrayList<PartyMemberServerChangeListener> LISTENERS = new CopyOnWriteArrayList<>();
    private PartyMemberDataService() {}
    public static Subscription register(String key, PartyMemberValue.Type type, PartyMemberValueProvider provider){ Objects.requireNonNull(provider); return VALUES.register(key,type,provider::value); }
    /**
     * The returned subscription closes only once: the AtomicBoolean makes a second close a no-op,
     * so it cannot remove an equal listener that was added again later.
     */
    public static Subscription listen(PartyMemberServerChangeListener listener){LISTENERS.add(Objects.requireNonNull(listener));AtomicBoolean closed=new AtomicBoolean();return()->{if(closed.compareAndSet(false,true))LISTENERS.remove(listener);};}
    private static State state(MinecraftServer server){return STATES.computeIfAbsent(Objects.requireNonNull(server),ignored->new State());}
    /**
     * The cache is cleared whenever the tick changes, so each player is collected at most once per
     * tick per server; sampleTick starts at Long.MIN_VALUE so the first call always clears, and
     * later calls in the same tick reuse the cached data.
     */
    public static PartyMemberData sample(ServerPlayer player){MinecraftServer server=player.level().getServer();State state=state(server);long tick=server.getTickCount();if(state.sampleTick!=tick){state.sampleTick=tick;state.samples.clear();}return state.samples.computeIfAbsent(player.getUUID(),ignored->collect(player,tick));}
    /**
     * Effect expiry is stored as an absolute tick, for example tick 1000 plus duration 200 gives
     * 1200; effects are sorted by id before being cut to MAX_EFFECTS, so the kept subset is stable
     * between samples.
     */
    private static PartyMemberData collect(ServerPlayer player,long tick){List<PartyStatusEffect>effects=player.getActiveEffects().stream().map(effect->{MobEffect type=effect.getEffect().value();return new PartyStatusEffect(BuiltInRegistries.MOB_EFFECT.getKey(type).toString(),effect.getAmplifier(),tick+effect.getDuration(),effect.isInfiniteDuration(),effect.isAmbient(),effect.isVisible(),effect.showIcon(),type.isBeneficial(),type.getColor());}).sorted(Comparator.comparing(PartyStatusEffect::effectId)).limit(PartyMemberData.MAX_EFFECTS).toList();return new PartyMemberData(effects,new PartyMemberVitals(player.experienceProgress,player.getAirSupply(),player.getMaxAirSupply(),player.isOnFire(),player.getTicksFrozen(),player.getTicksRequiredToFreeze()),VALUES.sample(player));}
    public static Optional<PartyMemberDataSnapshot> snapshot(MinecraftServer server,UUID partyId){return PartyManager.forServer(server).party(partyId).map(party->snapshot(server,party));}
    /**
     * Members without an online player are left out, and the LinkedHashMap keeps the party's
     * member order.
     */
    private static PartyMemberDataSnapshot snapshot(MinecraftServer server,Party party){Map<UUID,PartyMemberData>members=new LinkedHashMap<>();for(PartyMember member:party.members()){ServerPlayer player=server.getPlayerList().getPlayer(member.playerId());if(player!=null)members.put(member.playerId(),sample(player));}return new PartyMemberDataSnapshot(party.id(),server.getTickCount(),members);}
    /**
     * A null party clears the recipient's stored state. A heartbeat forces a full delta once a
     * previous snapshot exists and 100 or more ticks have passed since the last full one, counted
     * from 0 if none is recorded: last full at 400, now 500, gives a full delta. The sent snapshot
     * is stored only when something is sent, and lastFull only when the delta is full.
     */
    public static Optional<PartyMemberDataPayload>packet(ServerPlayer recipient,Party party,boolean force){MinecraftServer server=recipient.level().getServer();State state=state(server);if(party==null){state.sent.remove(recipient.getUUID());state.lastFull.remove(recipient.getUUID());return Optional.empty();}if(!party.contains(recipient.getUUID()))throw new IllegalArgumentException("Recipient is outside party");PartyMemberDataSnapshot current=snapshot(server,party),previous=state.sent.get(recipient.getUUID());boolean heartbeat=previous!=null&&(current.serverTick()-state.lastFull.getOrDefault(recipient.getUUID(),0L))>=100;PartyMemberDataDelta delta=PartyMemberDataDelta.between(previous,current,force||heartbeat);if(delta.isEmpty())return Optional.empty();state.sent.put(recipient.getUUID(),current);if(delta.full())state.lastFull.put(recipient.getUUID(),current.serverTick());return Optional.of(new PartyMemberDataPayload(delta));}
    /**
     * New views and data are stored before publishing. Ids from old and new maps are merged in
     * UUID order, so a party that vanished or appeared is still compared, with the missing side as
     * empty.
     */
    public static void poll(MinecraftServer server){State state=state(server);Map<UUID,PartyView>currentViews=new LinkedHashMap<>();Map<UUID,PartyMemberDataSnapshot>currentData=new LinkedHashMap<>();for(Party party:PartyManager.forServer(server).parties()){GarneVelServerApi.partyById(server,party.id()).ifPresent(view->currentViews.put(party.id(),view));currentData.put(party.id(),snapshot(server,party));}var oldViews=state.views;var oldData=state.data;state.views=currentViews;state.data=currentData;Set<UUID>ids=new TreeSet<>(oldViews.keySet());ids.addAll(currentViews.keySet());for(UUID id:ids){PartyMemberChanges.views(Optional.ofNullable(oldViews.get(id)),Optional.ofNullable(currentViews.get(id)),change->publish(server,change));PartyMemberChanges.data(id,oldData.containsKey(id)?oldData.get(id).members():Map.of(),currentData.containsKey(id)?currentData.get(id).members():Map.of(),change->publish(server,change));}}
    /**
     * Each listener's RuntimeException is caught and logged so the remaining listeners still
     * receive the change.
     */
    private static void publish(MinecraftServer server,PartyMemberChange change){for(PartyMemberServerChangeListener listener:LISTENERS){try{listener.onMemberChanged(server,change);}catch(RuntimeException error){GarneVel.LOGGER.error("Member server listener failed",error);}}}
    /**
     * Uses get rather than state so an unknown server gets no new state.
     */
    public static void clearPlayer(MinecraftServer server,UUID playerId){State state=STATES.get(server);if(state!=null){state.sent.remove(playerId);state.lastFull.remove(playerId);state.samples.remove(playerId);}}
    public static void clearServer(MinecraftServer server){STATES.remove(server);}
    /**
     * views and data start as immutable empty maps and are only ever replaced whole by poll.
     */
    private static final class State{long sampleTick=Long.MIN_VALUE;final Map<UUID,PartyMemberData>samples=new HashMap<>();final Map<UUID,PartyMemberDataSnapshot>sent=new HashMap<>();final Map<UUID,Long>lastFull=new HashMap<>();Map<UUID,PartyView>views=Map.of();Map<UUID,PartyMemberDataSnapshot>data=Map.of();}
}
