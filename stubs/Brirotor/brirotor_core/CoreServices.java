/*
 * Stand-in for Brirotor Core, written for this project from its callers (not the real library).
 * The API implementation: every service is made once, when Core is enabled. ownerDisabled drops
 * what an owner registered. The tutorial entry opens as chat pages from the owner's lang:
 * tutorial.title, then tutorial.page-1, tutorial.page-2, ... while those keys exist.
 */
package Brirotor.brirotor_core;

import Brirotor.brirotor_core._advancedMethods.areaHandler.AreaService;
import Brirotor.brirotor_core._advancedMethods.placeholderHandler.Placeholders;
import Brirotor.brirotor_core._coreMethods.dataStorage.AtomicFiles;
import Brirotor.brirotor_core._coreMethods.dataStorage.DataService;
import Brirotor.brirotor_core._coreMethods.eventRegulator.PriorityService;
import Brirotor.brirotor_core._uiMethods.autoGui.GuiService;
import Brirotor.brirotor_core._uiMethods.settings.ConfigEditor;
import Brirotor.brirotor_core._uiMethods.settings.PlayerPrefs;
import Brirotor.brirotor_core._uiMethods.settings.SettingsService;
import Brirotor.brirotor_core.admin.AdminService;
import Brirotor.brirotor_core.blocks.BlockService;
import Brirotor.brirotor_core.commands.CoreCommands;
import Brirotor.brirotor_core.compat.CompatService;
import Brirotor.brirotor_core.compat.dialog.DialogService;
import Brirotor.brirotor_core.item.LootService;
import Brirotor.brirotor_core.lang.Lang;
import Brirotor.brirotor_core.lang.LangService;
import Brirotor.brirotor_core.message.MessageService;
import Brirotor.brirotor_core.packet.PackageService;
import Brirotor.brirotor_core.runtime.RuntimeService;
import Brirotor.brirotor_core.schedule.TaskService;
import Brirotor.brirotor_core.worldevent.EventService;

import java.nio.file.Path;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class CoreServices implements API {
    private final GuiService gui;
    private final DialogService dialogs;
    private final CompatService compat = new CompatService();
    private final MessageService message;
    private final SettingsService settings;
    private final Placeholders placeholders = new Placeholders();
    private final LangService lang = new LangService();
    private final LootService loot;
    private final AdminService admin = new AdminService();
    private final DataService data;
    private final CoreCommands commands = new CoreCommands();
    private final TaskService tasks = new TaskService();
    private final PriorityService priority = new PriorityService();
    private final AreaService area = new AreaService();
    private final PackageService packages = new PackageService();
    private final BlockService blocks = new BlockService();
    private final RuntimeService runtime = new RuntimeService();
    private final EventService events = new EventService();

    CoreServices(Plugin core) {
        AtomicFiles files = new AtomicFiles();
        Path folder = core.getDataFolder().toPath();
        this.data = new DataService(files);
        this.gui = new GuiService(core);
        this.dialogs = new DialogService(core);
        this.message = new MessageService(core);
        this.settings = new SettingsService(new ConfigEditor(core), new PlayerPrefs(folder.resolve("prefs"), files));
        this.loot = new LootService(folder.resolve("pouches"), files);
    }

    @Override public GuiService gui() { return gui; }
    @Override public DialogService dialogs() { return dialogs; }
    @Override public CompatService compat() { return compat; }
    @Override public MessageService message() { return message; }
    @Override public SettingsService settings() { return settings; }
    @Override public Placeholders placeholders() { return placeholders; }
    @Override public LangService lang() { return lang; }
    @Override public LootService loot() { return loot; }
    @Override public AdminService admin() { return admin; }
    @Override public DataService data() { return data; }
    @Override public CoreCommands command() { return commands; }
    @Override public TaskService tasks() { return tasks; }
    @Override public PriorityService priority() { return priority; }
    @Override public AreaService area() { return area; }
    @Override public PackageService packages() { return packages; }
    @Override public BlockService blocks() { return blocks; }
    @Override public RuntimeService runtime() { return runtime; }
    @Override public EventService events() { return events; }

    @Override public void registerTutorial(Plugin owner) {
        Lang texts = lang.of(owner);
        if (texts == null) throw new IllegalStateException("The tutorial needs the owner's lang registered first");
        gui.registerMenu(owner, "tutorial", texts.ref("tutorial.title"), Material.BOOK, player -> true,
                player -> showTutorial(texts, player), "help", texts.ref("tutorial.title"));
    }

    private static void showTutorial(Lang texts, Player player) {
        texts.send(player, "tutorial.title");
        for (int page = 1; texts.has("tutorial.page-" + page); page++) texts.send(player, "tutorial.page-" + page);
    }

    /** Drops what the owner registered with Core's services (the screens drop their own). */
    void ownerDisabled(Plugin owner) {
        lang.ownerDisabled(owner);
        commands.ownerDisabled(owner);
        placeholders.ownerDisabled(owner);
        area.regions().ownerDisabled(owner);
        area.flags().ownerDisabled(owner);
        packages.clientBiomes().release(owner);
        runtime.context().unregisterOwner(owner);
        events.ownerDisabled(owner);
    }
}
