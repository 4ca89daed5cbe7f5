/*
 * Stand-in for Brirotor Core, written for this project from its callers (not the real library).
 * Core's messaging; the project uses its chat buttons.
 */
package Brirotor.brirotor_core.message;

import org.bukkit.plugin.Plugin;

public final class MessageService {
    private final ChatService chat;

    public MessageService(Plugin core) {
        this.chat = new ChatService(core);
    }

    public ChatService chat() {
        return chat;
    }
}
