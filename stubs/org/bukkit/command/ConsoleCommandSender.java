// Stand-in for the Minecraft/Paper server API, written for this project (not the real server).
package org.bukkit.command;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import net.kyori.adventure.audience.MessageType;
import net.kyori.adventure.identity.Identity;
import net.kyori.adventure.text.Component;
import standin.PlainText;

/** The server console: prints what it receives as {@code [console] text}; it has every permission. */
public class ConsoleCommandSender implements CommandSender {
    private final List<String> received = Collections.synchronizedList(new ArrayList<>());

    public ConsoleCommandSender() {
    }

    @Override
    public void sendMessage(String message) {
        if (message == null) return;
        String text = PlainText.strip(message);
        received.add(text);
        synchronized (System.out) {
            for (String line : text.split("\n", -1)) System.out.println("[console] " + line);
        }
    }

    @Override
    public void sendMessage(Component message) {
        sendMessage(PlainText.of(message, Locale.US));
    }

    @SuppressWarnings("deprecation")
    @Override
    public void sendMessage(Identity source, Component message, MessageType type) {
        sendMessage(message);
    }

    @Override
    public void sendActionBar(Component message) {
        sendMessage(message);
    }

    /**
     * Every permission is granted here. A Bukkit console is an operator, but it is still refused a
     * registered permission whose default is false or not op, unless that permission is set for
     * it.
     */
    @Override
    public boolean hasPermission(String permission) { return true; }

    @Override
    public boolean isOp() { return true; }

    @Override
    public void setOp(boolean op) {
        throw new UnsupportedOperationException("The console is always an operator");
    }

    @Override
    public List<String> received() { return received; }
}
