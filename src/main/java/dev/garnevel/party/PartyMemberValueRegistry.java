/*
 * Keeps named value providers in key order and samples them all for a player into an immutable
 * map. Register and remove hold the lock, while sample copies the entries under the lock and then
 * calls providers outside it. A failing provider is reported to the callback once per
 * registration, until that registration is removed.
 */
package dev.garnevel.party;

import dev.garnevel.api.v1.Subscription;
import dev.garnevel.api.v1.model.PartyMemberData;
import dev.garnevel.api.v1.model.PartyMemberValue;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.BiConsumer;
import java.util.function.Function;

public final class PartyMemberValueRegistry<P> {
    /**
     * reported is an identity set of entries, so a key registered again with a new entry is
     * reported afresh after failing.
     */
    private final Map<String, Entry<P>> entries=new TreeMap<>(); private final Set<Entry<P>> reported=Collections.newSetFromMap(new IdentityHashMap<>()); private final BiConsumer<String,RuntimeException>onFailure;
    public PartyMemberValueRegistry(BiConsumer<String,RuntimeException>onFailure){this.onFailure=Objects.requireNonNull(onFailure);}
    /**
     * Checks run in order: key format, nulls, duplicate key, then the MAX_VALUES limit; a full
     * registry rejects even a valid new key.
     */
    public synchronized Subscription register(String key, PartyMemberValue.Type type, Function<P,Optional<PartyMemberValue>>provider){PartyMemberData.requireKey(key);Entry<P>entry=new Entry<>(Objects.requireNonNull(type),Objects.requireNonNull(provider));if(entries.containsKey(key))throw new IllegalArgumentException("Duplicate member value: "+key);if(entries.size()>=PartyMemberData.MAX_VALUES)throw new IllegalStateException("Member value limit reached");entries.put(key,entry);return()->remove(key,entry);}
    /**
     * The identity check means closing an old subscription cannot remove a newer registration made
     * under the same key.
     */
    private synchronized void remove(String key,Entry<P>entry){if(entries.get(key)==entry)entries.remove(key);reported.remove(entry);}
    /**
     * A provider returning null or a value of the wrong type counts as a failure like a thrown
     * exception; only that key is skipped, and the other keys are still sampled.
     */
    public Map<String,PartyMemberValue>sample(P player){Map<String,Entry<P>> snapshot;synchronized(this){snapshot=new TreeMap<>(entries);}Map<String,PartyMemberValue>result=new LinkedHashMap<>();snapshot.forEach((key,entry)->{try{Optional<PartyMemberValue>value=Objects.requireNonNull(entry.provider.apply(player));if(value.isPresent()){if(value.orElseThrow().type()!=entry.type)throw new IllegalArgumentException("Wrong member value type");result.put(key,value.orElseThrow());}}catch(RuntimeException error){boolean first;synchronized(this){first=reported.add(entry);}if(first)onFailure.accept(key,error);}});return Map.copyOf(result);}
    private record Entry<P>(PartyMemberValue.Type type,Function<P,Optional<PartyMemberValue>>provider){}
}
