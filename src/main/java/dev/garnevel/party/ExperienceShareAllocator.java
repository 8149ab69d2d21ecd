/*
 * Splits an experience award into integer shares that always sum to the total. Each leftover point
 * goes to a consecutive recipient, and the next starting position is remembered so the extras
 * rotate across awards.
 */
package dev.garnevel.party;

import java.util.Arrays;

/**
 * Allocates integer experience evenly, rotating leftover points between successive awards.
 */
final class ExperienceShareAllocator {

    private int nextRemainderRecipient;

    int[] split(int totalExperience, int recipientCount) {
        if (totalExperience < 0) {
            throw new IllegalArgumentException("Experience cannot be negative");
        }
        if (recipientCount < 1) {
            throw new IllegalArgumentException("At least one recipient is required");
        }

        int[] shares = new int[recipientCount];
        Arrays.fill(shares, totalExperience / recipientCount);
        int remainder = totalExperience % recipientCount;
        // Example: 10 points over 3 recipients starting at 0 gives 4, 3, 3 and a next start of 1;
        // the next award gives 3, 4, 3. floorMod keeps the start in range when the recipient count
        // changes.
        int start = Math.floorMod(this.nextRemainderRecipient, recipientCount);
        for (int offset = 0; offset < remainder; offset++) {
            shares[(start + offset) % recipientCount]++;
        }
        if (remainder > 0) {
            this.nextRemainderRecipient = (start + remainder) % recipientCount;
        }
        return shares;
    }
}
