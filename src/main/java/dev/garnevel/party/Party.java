/*
 * Holds one party's membership and settings, and round-trips them through a Mojang codec. Members
 * live in an insertion-ordered map keyed by player id; every insert goes through addMember, which
 * enforces the member limit and gives each member a colour index no other member holds. Settings
 * are plain fields kept within the static bounds here, and enforceServerPolicy can later pull them
 * down to what a server permits. Passwords are stored only as a SHA-256 hex digest salted with the
 * party id, so setPassword and passwordMatches must run on the same party.
 */
package dev.garnevel.party;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;

public final class Party {
    /**
     * Bounds for memberLimit; setMemberLimit rejects values outside 2..10, while clampMemberLimit
     * pulls values into that range.
     */
    public static final int MIN_MEMBERS = 2;
    public static final int MAX_MEMBERS = 10;
    public static final int DEFAULT_MEMBER_LIMIT = 8;
    public static final int DEFAULT_INVITE_EXPIRY_SECONDS = 30;
    /**
     * A radius must be a multiple of MIN_XP_SHARE_RADIUS between 16 and 512, as checked by
     * isValidXpShareRadius.
     */
    public static final int MIN_XP_SHARE_RADIUS = 16;
    public static final int DEFAULT_XP_SHARE_RADIUS = 32;
    public static final int MAX_XP_SHARE_RADIUS = 512;

    private final UUID id;
    /**
     * LinkedHashMap keeps join order, which decides which leader defaultName picks and the order
     * CODEC writes members in; replacing an existing key keeps its position.
     */
    private final Map<UUID, PartyMember> members = new LinkedHashMap<>();
    private String name = "";
    private PartyAccess access = PartyAccess.INVITE_ONLY;
    /**
     * Empty string means no password; any other value is the lowercase hex digest from
     * hashPassword.
     */
    private String passwordHash = "";
    private int memberLimit = DEFAULT_MEMBER_LIMIT;
    private boolean friendlyFire;
    private boolean shareExperience = true;
    private boolean memberLocatorEnabled;
    private PartyCategory category = PartyCategory.OTHER;
    private boolean publiclyListed = true;
    private boolean officersCanInvite = true;
    private boolean officersCanKick = true;
    private int inviteExpirySeconds = DEFAULT_INVITE_EXPIRY_SECONDS;
    private int xpShareRadius = DEFAULT_XP_SHARE_RADIUS;

    public Party(UUID id) {
        this.id = id;
    }

    /**
     * Members are written as a list in map order, and access and category as enum names. Every
     * field except id and members is optional, so a missing key decodes to the default given here
     * before fromStorage checks it.
     */
    public static final Codec<Party> CODEC = RecordCodecBuilder.create(instance -> instance.group(
        UUIDUtil.CODEC.fieldOf("id").forGetter(Party::id),
        PartyMember.CODEC.listOf().fieldOf("members").forGetter(party -> List.copyOf(party.members.values())),
        Codec.BOOL.optionalFieldOf("friendly_fire", false).forGetter(Party::friendlyFire),
        Codec.BOOL.optionalFieldOf("share_experience", true).forGetter(Party::shareExperience),
        Codec.STRING.optionalFieldOf("name", "").forGetter(Party::name),
        Codec.STRING.optionalFieldOf("access", PartyAccess.INVITE_ONLY.name()).forGetter(party -> party.access.name()),
        Codec.STRING.optionalFieldOf("password_hash", "").forGetter(Party::passwordHash),
        Codec.INT.optionalFieldOf("member_limit", DEFAULT_MEMBER_LIMIT).forGetter(Party::memberLimit),
        Codec.STRING.optionalFieldOf("category", PartyCategory.OTHER.name()).forGetter(party -> party.category.name()),
        Codec.BOOL.optionalFieldOf("publicly_listed", true).forGetter(Party::publiclyListed),
        Codec.BOOL.optionalFieldOf("officers_can_invite", true).forGetter(Party::officersCanInvite),
        Codec.BOOL.optionalFieldOf("officers_can_kick", true).forGetter(Party::officersCanKick),
        Codec.INT.optionalFieldOf("invite_expiry_seconds", DEFAULT_INVITE_EXPIRY_SECONDS).forGetter(Party::inviteExpirySeconds),
        Codec.INT.optionalFieldOf("xp_share_radius", DEFAULT_XP_SHARE_RADIUS).forGetter(Party::xpShareRadius),
        Codec.BOOL.optionalFieldOf("member_locator_enabled", false).forGetter(Party::memberLocatorEnabled)
    ).apply(instance, Party::fromStorage));

    /**
     * Rebuilds a party from decoded values, clamping or replacing out-of-range input instead of
     * failing where it can.
     */
    private static Party fromStorage(
        UUID id,
        List<PartyMember> members,
        boolean friendlyFire,
        boolean shareExperience,
        String name,
        String access,
        String passwordHash,
        int memberLimit,
        String category,
        boolean publiclyListed,
        boolean officersCanInvite,
        boolean officersCanKick,
        int inviteExpirySeconds,
        int xpShareRadius,
        boolean memberLocatorEnabled
    ) {
        Party party = new Party(id);
        // The limit is set before members are added so addMember does not reject them: a stored
        // limit of 3 with 5 members gives max(3,5)=5, clamped to 5. With more than 10 members the
        // clamp yields 10 and the eleventh addMember throws IllegalStateException. A repeated
        // player id replaces the earlier entry.
        party.memberLimit = clampMemberLimit(Math.max(memberLimit, members.size()));
        members.forEach(party::addMember);
        party.friendlyFire = friendlyFire;
        party.shareExperience = shareExperience;
        // Must follow the member loop, since defaultName reads the leader from members; a blank
        // stored name is replaced by that computed name, so it no longer follows later leader
        // changes.
        party.name = name.isBlank() ? party.defaultName() : name;
        // Unknown access or category names fall back to INVITE_ONLY and OTHER through byName.
        party.access = PartyAccess.byName(access);
        party.passwordHash = passwordHash;
        party.category = PartyCategory.byName(category);
        party.publiclyListed = publiclyListed;
        party.officersCanInvite = officersCanInvite;
        party.officersCanKick = officersCanKick;
        party.inviteExpirySeconds = Party.DEFAULT_INVITE_EXPIRY_SECONDS;
        // A radius of 40 is not a multiple of 16 and becomes 32; 64 is kept.
        party.xpShareRadius = isValidXpShareRadius(xpShareRadius) ? xpShareRadius : DEFAULT_XP_SHARE_RADIUS;
        party.memberLocatorEnabled = memberLocatorEnabled;
        return party;
    }

    public UUID id() {
        return id;
    }

    public Collection<PartyMember> members() {
        return members.values();
    }

    public int memberLimit() {
        return memberLimit;
    }

    /**
     * Throws rather than clamping, and never lets the limit drop below the current member count:
     * with 4 members, 3 is rejected.
     */
    public void setMemberLimit(int memberLimit) {
        if (memberLimit < MIN_MEMBERS || memberLimit > MAX_MEMBERS || memberLimit < size()) {
            throw new IllegalArgumentException("Invalid party member limit");
        }
        this.memberLimit = memberLimit;
    }

    /**
     * Only tightens settings: the limit is lowered, never raised, and each flag moves only toward
     * the restricted state. Returns true if any field was altered.
     */
    public boolean enforceServerPolicy(int maximumPartySize, boolean xpSharingAllowed, boolean friendlyFireProtectionAllowed, boolean memberLocatorAllowed) {
        // maximumPartySize is first forced into 2..10, so 20 gives 10 and 0 gives 2. Members are
        // not removed when the new limit is below size(); hasRoom then stays false.
        int enforcedLimit = Math.max(MIN_MEMBERS, Math.min(MAX_MEMBERS, maximumPartySize));
        boolean changed = false;
        if (memberLimit > enforcedLimit) {
            memberLimit = enforcedLimit;
            changed = true;
        }
        if (!xpSharingAllowed && shareExperience) {
            shareExperience = false;
            changed = true;
        }
        // Disallowing friendly fire protection turns friendly fire on.
        if (!friendlyFireProtectionAllowed && !friendlyFire) {
            friendlyFire = true;
            changed = true;
        }
        if (!memberLocatorAllowed && memberLocatorEnabled) {
            memberLocatorEnabled = false;
            changed = true;
        }
        return changed;
    }

    public String name() {
        // A blank name set through setName is not stored as the default; the fallback is
        // recomputed on each call.
        return name.isBlank() ? defaultName() : name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public PartyAccess access() {
        return access;
    }

    public void setAccess(PartyAccess access) {
        this.access = access;
        // Leaving PASSWORD access wipes the stored hash; switching to PASSWORD keeps any existing
        // hash, so a password still has to be set with setPassword.
        if (access != PartyAccess.PASSWORD) {
            this.passwordHash = "";
        }
    }

    public void setPassword(String password) {
        this.passwordHash = hashPassword(password);
    }

    public boolean hasPassword() {
        return !passwordHash.isEmpty();
    }

    /**
     * Hashes the candidate with the same party id salt and compares both hex strings with
     * MessageDigest.isEqual, which checks the whole arrays rather than returning at the first
     * differing byte. Always false while no password is set.
     */
    public boolean passwordMatches(String password) {
        return hasPassword() && MessageDigest.isEqual(
            passwordHash.getBytes(StandardCharsets.US_ASCII),
            hashPassword(password).getBytes(StandardCharsets.US_ASCII)
        );
    }

    private String passwordHash() {
        return passwordHash;
    }

    private String defaultName() {
        // Takes the first LEADER in join order; with no leader the fixed fallback name is used.
        return members.values().stream()
            .filter(member -> member.role() == PartyRole.LEADER)
            .findFirst()
            .map(member -> "Party von " + member.lastKnownName())
            .orElse("Unbenannte Party");
    }

    // SHA-256 over the party id followed by the password
    private String hashPassword(String password) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(id.toString().getBytes(StandardCharsets.UTF_8));
            // digest(bytes) appends the password after the id and finishes, giving 32 bytes as 64
            // lowercase hex characters; because the id is included, one password hashes
            // differently in different parties.
            return HexFormat.of().formatHex(digest.digest(password.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 is not available", exception);
        }
    }

    public boolean contains(UUID playerId) {
        return members.containsKey(playerId);
    }

    public int size() {
        return members.size();
    }

    public Optional<PartyMember> member(UUID playerId) {
        return Optional.ofNullable(members.get(playerId));
    }

    /**
     * Returns null, not an empty Optional, for a player who is not a member.
     */
    public PartyRole roleOf(UUID playerId) {
        PartyMember member = members.get(playerId);
        return member == null ? null : member.role();
    }

    /**
     * Also false when the limit sits below size(), which enforceServerPolicy can cause.
     */
    public boolean hasRoom() {
        return size() < memberLimit;
    }

    private static int clampMemberLimit(int memberLimit) {
        return Math.max(MIN_MEMBERS, Math.min(MAX_MEMBERS, memberLimit));
    }

    public void addMember(PartyMember member) {
        // A full party still accepts a player whose id is already present, since put then replaces
        // that entry instead of growing the map.
        if (!hasRoom() && !members.containsKey(member.playerId())) {
            throw new IllegalStateException("Party is already full");
        }
        // The stored record carries the colour chosen by colorIndexFor, not necessarily the one
        // the caller passed.
        members.put(member.playerId(), member.withColorIndex(colorIndexFor(member)));
    }

    /**
     * Picks a colour in 0..COLOR_COUNT-1 that no other member holds, ignoring the player's own
     * current entry.
     */
    private int colorIndexFor(PartyMember member) {
        PartyMember existing = members.get(member.playerId());
        int requested = member.colorIndex();
        // An unassigned or out-of-range request keeps the colour the player already had: a
        // re-added player asking for -1 whose old entry held 3 gets 3 back if nobody else holds 3.
        if (!validColor(requested) && existing != null) {
            requested = existing.colorIndex();
        }
        if (validColor(requested) && colorAvailable(requested, member.playerId())) {
            return requested;
        }
        // Otherwise the lowest free index wins: with 0 and 1 held by others, the player gets 2.
        for (int candidate = 0; candidate < PartyMember.COLOR_COUNT; candidate++) {
            if (colorAvailable(candidate, member.playerId())) {
                return candidate;
            }
        }
        throw new IllegalStateException("No party member color is available");
    }

    private boolean colorAvailable(int colorIndex, UUID playerId) {
        // The player's own entry is excluded so re-adding the same player can keep its colour.
        return members.values().stream()
            .noneMatch(existing -> !existing.playerId().equals(playerId) && existing.colorIndex() == colorIndex);
    }

    private static boolean validColor(int colorIndex) {
        return colorIndex >= 0 && colorIndex < PartyMember.COLOR_COUNT;
    }

    /**
     * Returns the removed member or null; the others keep their colours and order.
     */
    public PartyMember removeMember(UUID playerId) {
        return members.remove(playerId);
    }

    public void setRole(UUID playerId, PartyRole role) {
        PartyMember member = members.get(playerId);
        if (member == null) {
            throw new IllegalArgumentException("Player is not in this party");
        }
        // put on an existing key keeps the member's place in join order and its colour.
        members.put(playerId, member.withRole(role));
    }

    /**
     * Players not in the party are ignored without error.
     */
    public void refreshName(UUID playerId, String playerName) {
        PartyMember member = members.get(playerId);
        if (member != null) {
            members.put(playerId, member.withName(playerName));
        }
    }

    public boolean friendlyFire() {
        return friendlyFire;
    }

    public void setFriendlyFire(boolean friendlyFire) {
        this.friendlyFire = friendlyFire;
    }

    public boolean shareExperience() {
        return shareExperience;
    }

    public void setShareExperience(boolean shareExperience) {
        this.shareExperience = shareExperience;
    }

    public boolean memberLocatorEnabled() {
        return memberLocatorEnabled;
    }

    public void setMemberLocatorEnabled(boolean memberLocatorEnabled) {
        this.memberLocatorEnabled = memberLocatorEnabled;
    }

    public PartyCategory category() {
        return category;
    }

    public void setCategory(PartyCategory category) {
        this.category = category;
    }

    public boolean publiclyListed() {
        return publiclyListed;
    }

    public void setPubliclyListed(boolean publiclyListed) {
        this.publiclyListed = publiclyListed;
    }

    public boolean officersCanInvite() {
        return officersCanInvite;
    }

    public void setOfficersCanInvite(boolean officersCanInvite) {
        this.officersCanInvite = officersCanInvite;
    }

    public boolean officersCanKick() {
        return officersCanKick;
    }

    public void setOfficersCanKick(boolean officersCanKick) {
        this.officersCanKick = officersCanKick;
    }

    public int inviteExpirySeconds() {
        return inviteExpirySeconds;
    }

    public void setInviteExpirySeconds(int inviteExpirySeconds) {
        this.inviteExpirySeconds = DEFAULT_INVITE_EXPIRY_SECONDS;
    }

    public void cycleInviteExpiry() {
        inviteExpirySeconds = DEFAULT_INVITE_EXPIRY_SECONDS;
    }

    public int xpShareRadius() {
        return xpShareRadius;
    }

    public void setXpShareRadius(int xpShareRadius) {
        if (!isValidXpShareRadius(xpShareRadius)) {
            throw new IllegalArgumentException("XP share radius must be between 1 and 32 chunks");
        }
        this.xpShareRadius = xpShareRadius;
    }

    /**
     * Steps by 16 and wraps: 16 becomes 32, and 32 or any larger value returns to 16.
     */
    public void cycleXpShareRadius() {
        xpShareRadius = xpShareRadius >= 32 ? MIN_XP_SHARE_RADIUS : xpShareRadius + MIN_XP_SHARE_RADIUS;
    }

    /**
     * Accepts multiples of 16 from 16 to 512: 48 passes, 40 and 528 fail.
     */
    public static boolean isValidXpShareRadius(int xpShareRadius) {
        return xpShareRadius >= MIN_XP_SHARE_RADIUS
            && xpShareRadius <= MAX_XP_SHARE_RADIUS
            && xpShareRadius % MIN_XP_SHARE_RADIUS == 0;
    }
}
