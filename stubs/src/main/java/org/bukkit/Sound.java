// Stand-in for the Bukkit API, not the real one: the sounds that Tpa's config.yml names.
package org.bukkit;

public enum Sound {
    BLOCK_NOTE_BLOCK_BASS,
    BLOCK_NOTE_BLOCK_HAT,
    BLOCK_NOTE_BLOCK_PLING,
    ENTITY_EXPERIENCE_ORB_PICKUP,
    ENTITY_PLAYER_LEVELUP,
    ENTITY_VILLAGER_NO
}
